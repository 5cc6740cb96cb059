/*
 * Records every activity this application creates and, after each test, stops and awaits each
 * public ExecutorService field those activities hold, while onCreate unbinds the AuthPrefs session
 * bridge before any activity runs.
 */
package cn.brarolix.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.ui.AuthPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.TestLifecycleApplication;

/**
 * The application under Robolectric. A phone keeps one Application per process, while the host
 * makes a new one for each test in the same JVM; the session bridge that AuthPrefs binds once per
 * process is therefore bound anew here, to this test's preferences. At a test's end the
 * executors of its activities are stopped, so that no late result of theirs reaches the next test.
 */
public class HostApplication extends Application implements TestLifecycleApplication {
    /**
     * Filled by the lifecycle callback in onCreate and never cleared; it holds every activity this
     * application instance created, destroyed ones included.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the callbacks are registered and before any activity starts, so the first
        // AuthPrefs use in this test finds no bridge left from an earlier one.
        AuthPrefs.sessionManager = null;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        for (Activity activity : activities) {
            // getFields sees only public fields, declared or inherited, so only executors exposed
            // that way are stopped.
            for (Field field : activity.getClass().getFields()) {
                if (!ExecutorService.class.isAssignableFrom(field.getType())) continue;
                try {
                    ExecutorService executor = (ExecutorService) field.get(activity);
                    executor.shutdownNow();
                    // shutdownNow interrupts running tasks; the wait of up to 10 seconds per
                    // executor lets a task that ignores the interrupt end before the next test
                    // begins.
                    executor.awaitTermination(10, TimeUnit.SECONDS);
                } catch (ReflectiveOperationException | InterruptedException e) {
                    // afterTest declares no checked exceptions, so a failed reflective read or an
                    // interrupted wait is rethrown unchecked and fails the run.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
