/*
 * Handles a dialog button on the preview activity in one of two modes, chosen by which constructor
 * built it. Mode 0 disables the action button and runs a BackgroundTask with a Uri on the I/O
 * executor. Mode 1 asks AppHelpers.pickApprovedValue for an industry and, if one comes back,
 * stores it in the activity cache and opens the note input page. payload is typed Comparable so it
 * can hold either a Uri or a String; each mode casts it back to its own type.
 */
package app.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import app.core.BackgroundTask;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final V2PreviewActivity activity;
    public final String keyword;
    public final String title;
    public final String subject;
    public final Comparable payload;
    public final LinearLayout container;

    /**
     * Mode 1 constructor; payload is a String here, and onClick casts it back before passing it to
     * pickApprovedValue.
     */
    public PreviewDialogClickListener(LinearLayout container, V2PreviewActivity activity, String keyword, String title, String subject, String payload) {
        this.mode = 1;
        this.activity = activity;
        this.keyword = keyword;
        this.title = title;
        this.subject = subject;
        this.payload = payload;
        this.container = container;
    }

    /**
     * Mode 0 constructor; payload is the Uri later handed to the BackgroundTask.
     */
    public PreviewDialogClickListener(V2PreviewActivity activity, String keyword, LinearLayout container, Uri payload, String title, String subject) {
        this.mode = 0;
        this.activity = activity;
        this.keyword = keyword;
        this.container = container;
        this.payload = payload;
        this.title = title;
        this.subject = subject;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        switch (mode) {
            case 0:
                // The task runs only when isCurrentSession accepts this container and keyword;
                // otherwise the click does nothing.
                if (activity.isCurrentSession(container, keyword)) {
                    View submitButton = activity.actionButton;
                    // actionButton can be null, so it is checked first. It is disabled before the
                    // task is queued, so it cannot be tapped again until something re-enables it.
                    if (submitButton != null) {
                        submitButton.setEnabled(false);
                    }
                    BackgroundTask task = new BackgroundTask(activity, keyword, container, (Uri) payload, title, subject);
                    activity.ioExecutor.execute(task);
                }
                return;
            // The page only changes when an industry is resolved; a null result keeps the current
            // page and leaves the note answers unchanged.
            default: {
                String token = activity.prefs.getString("accessToken", "");
                LinearLayout pageRoot = activity.contentLayout;
                // The token, the current content layout and this liveness flag are read at click
                // time. They are then passed with the dialog values to pickApprovedValue, which
                // decides the result from them.
                boolean alive = !activity.isFinishing() && !activity.isDestroyed();
                String industry = AppHelpers.pickApprovedValue(keyword, title, subject, (String) payload, token, container, pageRoot, alive);
                if (industry != null) {
                    // The value is stored before navigateTo runs, so it is already in the cache by
                    // the time the note input page is opened.
                    activity.cache.put("\u6240\u5c5e\u884c\u4e1a", industry);
                    activity.navigateTo("note_input");
                }
                return;
            }
        }
    }
}
