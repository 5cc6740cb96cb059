package cn.brarolix.app;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * What the Robolectric host needs to run the app against the stand-in server: one server for the
 * JVM, the base-address setting pointed at it, PATCH on the JVM's HttpURLConnection (Android's
 * supports it, the JDK's refuses it), and a wait that lets the main looper run while background
 * work finishes.
 */
public final class Host {
    private static StandInServer server;

    private Host() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            allowPatch();
            server = StandInServer.start(0);
            System.setProperty("brarolix.baseUrl", server.baseUrl());
        }
        return server;
    }

    private static void allowPatch() {
        try {
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            if (!Arrays.asList(methods).contains("PATCH")) methods[methods.length - 1] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
