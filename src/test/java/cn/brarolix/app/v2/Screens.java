/*
 * Opens v2 screens the way the app does, from V2PreviewActivity's settings page or MainActivity's
 * create tab, and builds whatever activity they started from the recorded intent. Activities built
 * through started keep their controller in a weak map, which leaveAndReturn needs to drive their
 * lifecycle. await and type poll through Host.waitFor and rethrow a timeout with the screen's
 * text. button and input look once, without waiting.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import cn.brarolix.app.Host;
import cn.brarolix.app.MainActivity;

/** Opening the v2 screens the way the app opens them, and finding what a person sees on them. */
final class Screens {
    /**
     * Only started adds entries. Weak keys let an entry go once its activity is no longer
     * reachable.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    private Screens() {
    }

    /** On V2PreviewActivity's settings page ("我的"), taps the row or button with this label. */
    static <T extends Activity> T open(String label, Class<T> type) {
        // The extra opens the shell on its settings page; the component is set explicitly by
        // package and class name.
        Intent start = new Intent().putExtra("screen", "settings");
        start.setClassName("cn.brarolix.app", V2PreviewActivity.class.getName());
        V2PreviewActivity settings = Robolectric.buildActivity(V2PreviewActivity.class, start).setup().get();
        TextView view = await(settings, label);
        // Menu rows carry the listener on the row around the label.
        (view instanceof Button ? view : (View) view.getParent()).performClick();
        // The tap must have started an activity of the given type; started asserts that and builds
        // it.
        return started(settings, type);
    }

    /** From MainActivity's start (signed in), 创作 → AI 视频: the intent it opens the v2 shell with. */
    static Intent aiVideoIntent() {
        // The caller must have signed in already, or the tabs this waits for never appear.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View mainRoot = root(main);
        Host.waitFor("main tabs", () -> Host.find(mainRoot, "创作") != null);
        Taps.tap(mainRoot, "创作");
        Host.waitFor("AI 视频 card", () -> Host.find(mainRoot, "AI 视频") != null);
        Taps.tap(mainRoot, "AI 视频");
        // The tap on the AI video card must start the v2 shell, as asserted below.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(V2PreviewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the activity of this type that the given one started last. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next started intent off the queue, so each call consumes one.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume; the controller is kept so leaveAndReturn can
        // drive it later.
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The person leaves the screen for another app and comes back. */
    static void leaveAndReturn(Activity activity) {
        // Only activities built by started have a controller here; for any other the lookup gives
        // null and the call throws. restart then start then resume is the order a screen coming
        // back to the front receives.
        controllers.get(activity).pause().stop().restart().start().resume();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static String text(Activity activity) {
        return Host.screenText(root(activity));
    }

    private static void waitOn(Activity activity, String what, BooleanSupplier condition) {
        try {
            Host.waitFor(what, condition);
        } catch (AssertionError e) {
            // The timeout message is kept, followed by the whole screen text.
            throw new AssertionError(e.getMessage() + " on:\n" + text(activity));
        }
    }

    /** Waits until the screen shows these words, and returns the first view showing them. */
    static TextView await(Activity activity, String words) {
        waitOn(activity, words, () -> Host.find(root(activity), words) != null);
        // The condition only reports presence, so the view is looked up again after the wait.
        return Host.find(root(activity), words);
    }

    /** The shown button whose text is exactly this. */
    static Button button(Activity activity, String label) {
        for (TextView view : Host.textViews(root(activity))) {
            // contentEquals compares the CharSequence directly, without turning it into a String
            // first; the first exact Button match wins.
            if (view instanceof Button && label.contentEquals(view.getText())) return (Button) view;
        }
        throw new AssertionError("no button " + label + " on:\n" + text(activity));
    }

    /** Types into the shown input whose hint holds these words, once it is shown. */
    static void type(Activity activity, String hint, String value) {
        // Polls until the input appears, then looks it up once more to type into it.
        waitOn(activity, "input " + hint, () -> input(activity, hint) != null);
        input(activity, hint).setText(value);
    }

    /**
     * Returns null when nothing matches, so it can serve as a wait condition.
     */
    private static EditText input(Activity activity, String hint) {
        for (TextView view : Host.textViews(root(activity))) {
            if (view instanceof EditText && view.getHint() != null && view.getHint().toString().contains(hint)) return (EditText) view;
        }
        return null;
    }
}
