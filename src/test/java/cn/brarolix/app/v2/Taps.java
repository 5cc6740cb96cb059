/*
 * Helpers that act on a given root view, without waiting: each looks through Host.textViews once
 * and throws an AssertionError when nothing matches. tap climbs from the matching text to the
 * nearest ancestor with a click listener. dialog first runs pending main-thread work, and data
 * reads the data object of a GET answer.
 */
package cn.brarolix.app.v2;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.brarolix.app.Host;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.ApiClient;

/** What a person does on the v2 screens: type into a field, tap a button, a row or a checkbox. */
final class Taps {
    private Taps() {
    }

    /** The shown input whose hint contains the words. */
    static EditText input(View root, String hint) {
        // Matches the first EditText whose hint contains the words, not one that only equals them.
        for (TextView view : Host.textViews(root)) {
            if (view instanceof EditText && view.getHint() != null && view.getHint().toString().contains(hint)) return (EditText) view;
        }
        throw new AssertionError("no input " + hint);
    }

    /** The last shown button labelled exactly so (a tab and a submit button may share a label). */
    static Button button(View root, String label) {
        Button found = null;
        // The loop keeps overwriting found, so the last matching Button wins; this way a submit
        // button beats a tab with the same label shown earlier.
        for (TextView view : Host.textViews(root)) {
            if (view instanceof Button && view.getText().toString().equals(label)) found = (Button) view;
        }
        if (found == null) throw new AssertionError("no button " + label);
        return found;
    }

    /** Taps the first text shown exactly so, through the nearest view that takes the tap. */
    static void tap(View root, String text) {
        View view = null;
        for (TextView candidate : Host.textViews(root)) {
            // Only the first match is kept, though the loop goes on to the end.
            if (view == null && candidate.getText().toString().equals(text)) view = candidate;
        }
        if (view == null) throw new AssertionError("nothing shows " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static CheckBox checkBox(View root) {
        // Depth-first: the root itself, then each child in order; null when there is no CheckBox.
        if (root instanceof CheckBox) return (CheckBox) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                CheckBox box = checkBox(((ViewGroup) root).getChildAt(i));
                if (box != null) return box;
            }
        }
        return null;
    }

    /** The latest alert dialog, once its show callbacks have run. */
    static AlertDialog dialog() {
        // Runs the main looper's pending tasks so the dialog has finished showing before it is
        // returned.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** data of a GET the server answers for this token. */
    static JSONObject data(String path, String token) throws Exception {
        // The body is parsed as JSON and its data object returned; a body without one throws
        // JSONException.
        return new JSONObject(ApiClient.get(path, token).body).getJSONObject("data");
    }
}
