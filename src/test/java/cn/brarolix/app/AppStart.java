/*
 * Runs one chosen activity under Robolectric with native graphics, after setting up the server
 * through Host.server(). It gives background work about three seconds to finish, renders the
 * window to a PNG file, and prints the activity, any activity it started, and every on-screen text
 * line.
 */
package cn.brarolix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start on the Robolectric host (README, "Start"): starts the stand-in server, points the
 * base-address setting at it, runs an activity (MainActivity unless -Dstart.activity names another,
 * with -Dstart.extras=key=value,...), lets the main looper run, then writes a screenshot and prints
 * the texts on the screen. Not a test of its own: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Called before the activity is built, so the activity starts with the server already set
        // up.
        Host.server();
        String name = System.getProperty("start.activity", "cn.brarolix.app.MainActivity");
        Intent intent = new Intent();
        intent.setClassName("cn.brarolix.app", name);
        // start.extras is split on commas, and each pair is split at its first '='. Pieces without
        // '=' or starting with it are skipped, including the empty default, and values stay
        // strings, so "a=b=c" gives key a and value "b=c".
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int split = pair.indexOf('=');
            if (split > 0) intent.putExtra(pair.substring(0, split), pair.substring(split + 1));
        }
        // An unknown class name throws ClassNotFoundException here and ends the run. The cast is
        // unchecked, so a non-Activity name fails only when the activity is built.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Thirty rounds of a 100 ms sleep plus a 100 ms main-looper idle give background threads
        // about three seconds to post results back to the main thread.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 1080 × 2160, so the drawing matches
        // the bitmap size exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2160);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("start.screenshot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("activity: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "") + "; screenshot: " + file);
        // peekNextStartedActivity reads the next started intent without removing it from the
        // queue.
        Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("started: " + next.getComponent());
        // "(?m)^" matches every line start, so each line of screen text gets the prefix.
        System.out.print(Host.screenText(root).replaceAll("(?m)^", "text: "));
    }
}
