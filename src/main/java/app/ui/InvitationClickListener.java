/*
 * One listener class serves several buttons, each built with a fixed mode. A click either reloads
 * the invitation activity or finishes it.
 */
package app.ui;

import android.view.View;

import cn.brarolix.app.v2.V2InvitationActivity;

/**
 * Buttons of the referrer screen. Mode 1 checks the account again; mode 0 (done) and mode 2
 * (back) and any other mode close the screen.
 */
public final class InvitationClickListener implements View.OnClickListener {

    public final V2InvitationActivity activity;

    public final int mode;

    public InvitationClickListener(V2InvitationActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Only mode 1 is handled separately. Any other value falls through to finish, so a new
        // button needs no new case in order to close the screen.
        switch (mode) {
            case 1:
                activity.reload();
                return;
            default:
                activity.finish();
        }
    }
}
