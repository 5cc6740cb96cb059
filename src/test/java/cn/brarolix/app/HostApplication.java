package cn.brarolix.app;

import android.app.Application;

import app.ui.AuthPrefs;

/**
 * The application under Robolectric. A phone keeps one Application per process, while the host
 * makes a new one for each test in the same JVM; the session bridge that AuthPrefs binds once per
 * process is therefore bound anew here, to this test's preferences.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AuthPrefs.sessionManager = null;
    }
}
