package cn.brarolix.app.v2;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import app.ui.AuthPrefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import cn.brarolix.app.Host;

/** Accounts on the stand-in server for the v2 screen tests, set up through its HTTP API. */
final class Accounts {
    private static int next;

    final String email;
    final String token;
    final String refreshToken;

    private Accounts(String email, JSONObject login) {
        this.email = email;
        this.token = login.optString("access_token");
        this.refreshToken = login.optString("refresh_token");
    }

    /** A new account, logged in on the server (not yet in the app). */
    static Accounts create(String nickname) throws Exception {
        String email = "v2-" + (++next) + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Host.server().createAccount(email, "secret-123", nickname);
        JSONObject body = new JSONObject().put("email", email).put("password", "secret-123");
        return new Accounts(email, call("POST", "/api/v1/auth/supabase/token?grant_type=password", null, body));
    }

    /** A new account made an agent of the given level ("first" or "second") with a qualification card. */
    static Accounts agent(String nickname, String level) throws Exception {
        Accounts account = create(nickname);
        String code = "Q" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
        Host.server().addQualificationCode(code, level);
        account.call("POST", "/api/v1/baobao-gold/qualification-redeem",
                new JSONObject().put("requestId", UUID.randomUUID().toString()).put("code", code));
        return account;
    }

    /** Stores this account's session where the app reads it, as the app's login does. */
    Accounts signIn() {
        // Each test has a new Robolectric application, while the app's session bridge is static
        // (once per process on a device): let the next screen bind it to this application.
        AuthPrefs.sessionManager = null;
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE).edit()
                .putString("accessToken", token).putString("refreshToken", refreshToken)
                .putString("userEmail", email).putString("displayName", email).putString("avatarUrl", "").commit();
        return this;
    }

    String userId() {
        return Host.server().userId(email);
    }

    JSONObject growth() throws Exception {
        return call("GET", "/api/v1/growth", null).getJSONObject("data");
    }

    String inviteCode() throws Exception {
        return growth().getJSONObject("referral").getString("inviteCode");
    }

    /** Binds this account to the referrer's invite code. */
    void bindTo(Accounts referrer) throws Exception {
        call("POST", "/api/v1/growth/invitations", new JSONObject().put("inviteCode", referrer.inviteCode()));
    }

    /** Writes AI notes past the daily free quota, so each paid one posts points to the referrer. */
    void writePaidNotes(int paid) throws Exception {
        String code = "C" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
        Host.server().addCardCode(code, 2L * paid);
        call("POST", "/api/v1/card-codes/redeem", new JSONObject().put("code", code));
        for (int i = 0; i < 5 + paid; i++) call("POST", "/api/v1/contents", new JSONObject().put("topic", "春季穿搭 " + i));
    }

    JSONObject call(String method, String path, JSONObject body) throws Exception {
        return call(method, path, token, body);
    }

    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in != null) in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        if (status >= 400) throw new IllegalStateException(method + " " + path + " -> " + status + " " + text);
        return new JSONObject(text);
    }
}
