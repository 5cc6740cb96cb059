/*
 * Wraps a UI action so that a reply arriving after the user left the page or switched account is
 * dropped. The check runs when the task runs, not when it was posted.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

/** Runs a UI update only while the page it was made for is still on screen for the same token. */
public final class PageGuardTask implements Runnable {
    public final V2PreviewActivity activity;
    public final LinearLayout page;
    public final String token;
    public final Runnable action;

    public PageGuardTask(V2PreviewActivity activity, LinearLayout page, String token, Runnable action) {
        this.activity = activity;
        this.page = page;
        this.token = token;
        this.action = action;
    }

    @Override
    public final void run() {
        // isCurrentSession gets both the page and the token, so a reply is dropped if either one
        // has changed.
        if (activity.isCurrentSession(page, token)) {
            action.run();
        }
    }
}
