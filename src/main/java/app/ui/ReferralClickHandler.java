/*
 * Click handler for the referral screen. Mode 0 closes the activity, while mode 1 and every other
 * mode rebuild the page through buildPage, so the only real difference is between 0 and the rest.
 */
package app.ui;

import android.view.View;

import cn.brarolix.app.v2.V2ReferralActivity;

public final class ReferralClickHandler implements View.OnClickListener {
    public final int mode;
    public final V2ReferralActivity activity;

    public ReferralClickHandler(V2ReferralActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                activity.buildPage();
                break;
            }
            default: {
                activity.buildPage();
                break;
            }
        }
    }
}
