package cn.brarolix.app.v2;

import static org.junit.Assert.assertNotNull;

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

import cn.brarolix.app.Host;

/** Opening the v2 screens the way the app opens them, and finding what a person sees on them. */
final class Screens {
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    private Screens() {
    }

    /** The settings page of V2PreviewActivity (the "我的" menu), logged in as stored in prefs. */
    static V2PreviewActivity settings() {
        Intent start = new Intent().putExtra("screen", "settings");
        start.setClassName("cn.brarolix.app", V2PreviewActivity.class.getName());
        return Robolectric.buildActivity(V2PreviewActivity.class, start).setup().get();
    }

    /** Taps the settings row or button with this label and builds the screen it starts. */
    static <T extends Activity> T open(String label, Class<T> type) {
        V2PreviewActivity settings = settings();
        Host.waitFor(label, () -> Host.find(root(settings), label) != null);
        TextView view = Host.find(root(settings), label);
        // Menu rows carry the listener on the row around the label.
        (view instanceof Button ? view : (View) view.getParent()).performClick();
        return started(settings, type);
    }

    /** Builds the activity of this type that the given one started last. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The person leaves the screen for another app and comes back. */
    static void leaveAndReturn(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static String text(Activity activity) {
        return Host.screenText(root(activity));
    }

    /** Waits until the screen shows these words, and returns the first view showing them. */
    static TextView await(Activity activity, String words) {
        try {
            Host.waitFor(words, () -> Host.find(root(activity), words) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on:\n" + text(activity));
        }
        return Host.find(root(activity), words);
    }

    /** The shown button whose text is exactly this. */
    static Button button(Activity activity, String label) {
        for (TextView view : Host.textViews(root(activity))) {
            if (view instanceof Button && label.contentEquals(view.getText())) return (Button) view;
        }
        throw new AssertionError("no button " + label + " on:\n" + text(activity));
    }

    /** Types into the shown input whose hint holds these words, once it is shown. */
    static void type(Activity activity, String hint, String value) {
        try {
            Host.waitFor("input " + hint, () -> input(activity, hint) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on:\n" + text(activity));
        }
        input(activity, hint).setText(value);
    }

    private static EditText input(Activity activity, String hint) {
        for (TextView view : Host.textViews(root(activity))) {
            if (view instanceof EditText && view.getHint() != null && view.getHint().toString().contains(hint)) return (EditText) view;
        }
        return null;
    }
}
