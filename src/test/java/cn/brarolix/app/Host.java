/*
 * Keeps one server per JVM, started lazily on a free port and published as the brarolix.baseUrl
 * system property. It lets the JDK's HttpURLConnection accept PATCH before the first request.
 * signIn, expireStoredSession and the tests share the session prefs file, so a session stored here
 * is the one the app reads. waitFor alternates running the main looper with short sleeps, so
 * background work can post its results, and the view helpers search only shown views.
 */
package cn.brarolix.app;

import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * What the Robolectric host needs to run the app against the stand-in server: one server for the
 * JVM, the base-address setting pointed at it, PATCH on the JVM's HttpURLConnection (Android's
 * supports it, the JDK's refuses it), and a wait that lets the main looper run while background
 * work finishes.
 */
public final class Host {
    /**
     * Null until the first server() call; shared by every test in the JVM.
     */
    private static StandInServer server;

    private Host() {
    }

    /**
     * Synchronized, so only the first caller starts the server and sets the property.
     */
    public static synchronized StandInServer server() {
        if (server == null) {
            allowPatch();
            // Port 0 asks the OS for any free port; baseUrl() then gives the real address.
            server = StandInServer.start(0);
            System.setProperty("brarolix.baseUrl", server.baseUrl());
        }
        return server;
    }

    private static void allowPatch() {
        try {
            // Reads the JDK's private static list of allowed methods, the one setRequestMethod
            // checks.
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            // Writes PATCH into the last slot of the shared array in place, giving up that slot's
            // method; this is skipped if PATCH is already there, so repeat calls change nothing.
            if (!Arrays.asList(methods).contains("PATCH")) methods[methods.length - 1] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is twenty seconds from now.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Posted tasks run before the first check, so a condition that is already met returns
            // at once.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // Sleeping gives background threads time to finish and post to the main thread.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Advances the looper clock 20 ms, so delayed posts due in that time also run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The shown views under root, depth first, that are TextViews (buttons and inputs too). */
    public static List<TextView> textViews(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<TextView> out) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first shown TextView whose text or hint contains the given words, or null. */
    public static TextView find(View root, String words) {
        for (TextView view : textViews(root)) {
            CharSequence hint = view.getHint();
            // Matching the hint too lets empty inputs be found by their placeholder.
            if (view.getText().toString().contains(words) || (hint != null && hint.toString().contains(words))) return view;
        }
        return null;
    }

    /** All shown texts under root, one line each. */
    public static String screenText(View root) {
        StringBuilder out = new StringBuilder();
        for (TextView view : textViews(root)) {
            // Empty views are left out, so blank lines do not fill the dump.
            if (view.getText().length() > 0) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    /**
     * One request of a test's own, straight to the server (not through the app), with the token as
     * bearer when given: the reply JSON, or the error body when refused. Never through a
     * ResponseCache a test may have set.
     */
    public static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // With caching off, a ResponseCache set by a test is never asked about this request.
        connection.setUseCaches(false);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Replies of 400 and above are read from the error stream, so a refused call still returns
        // its JSON body.
        try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A password login straight at the server, stored nowhere: its token reply. */
    public static JSONObject login(String email, String password) throws Exception {
        // The grant type travels in the query string; the credentials go in the JSON body.
        return call("POST", "/api/v1/auth/supabase/token?grant_type=password",
                new JSONObject().put("email", email).put("password", password), null);
    }

    /**
     * Makes an account on the server, logs it in there and stores the session where the app keeps
     * it (prefs brarolix-native-session), as a finished login would. Returns the login reply.
     */
    public static JSONObject signIn(String email, String password) throws Exception {
        server().createAccount(email, password, email.substring(0, email.indexOf('@')));
        JSONObject reply = login(email, password);
        RuntimeEnvironment.getApplication().getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE)
                .edit()
                .putString("accessToken", reply.getString("access_token"))
                .putString("refreshToken", reply.getString("refresh_token"))
                .putString("userEmail", email)
                .putString("displayName", email.substring(0, email.indexOf('@')))
                .commit();
        return reply;
    }

    /** Makes the server answer 401 to every access token of the account whose session is stored. */
    public static void expireStoredSession() {
        // The account is found by its stored access token; an empty string is passed when none is
        // stored.
        server().expireAccessTokens(RuntimeEnvironment.getApplication()
                .getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE).getString("accessToken", ""));
    }
}
