/*
 * Routes a real-name page button by mode: mode 1 closes the page, and mode 0 or any other mode
 * reloads the verification status.
 */
package app.ui;

import android.view.View;

import cn.brarolix.app.v2.V2RealnameActivity;

public final class RealnameActionClickListener implements View.OnClickListener {
    public final int mode;
    public final V2RealnameActivity activity;

    public RealnameActionClickListener(V2RealnameActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
            activity.loadStatus();
            break;
            case 1:
                activity.finish();
                break;
            default:
            activity.loadStatus();
            break;
        }
    }
}
