/*
 * Posts a finished request's outcome back to one of two pages, chosen by kind: kind 0 updates the
 * invitation page's binding state and any other kind updates the referral page. Each branch casts
 * the stored activity to its page type, so the kind must match the activity passed in.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import cn.brarolix.app.v2.V2InvitationActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

public final class ActivityActionRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final long id;
    public final String message;
    public final boolean success;

    public ActivityActionRunnable(Activity activity, long id, String message, boolean success, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
        this.message = message;
        this.success = success;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
        V2InvitationActivity self = (V2InvitationActivity) activity;
        // A result whose id and message no longer match the page's current request is dropped, so
        // a late reply cannot overwrite newer state.
        if (!self.isCurrentRequest(id, message)) return;
        self.binding = false;
        String text = success ? "本机待办已移除；服务器已有归属不受影响。"
                : "本机待办未移除，请重试。";
        self.showBindingState(text, false);
        break;
            default:
        V2ReferralActivity referral = (V2ReferralActivity) activity;
        // On the referral page a stale result does nothing at all: loading stays set and no toast
        // appears.
        if (referral.isRequestCurrent(id, message)) {
            referral.loading = false;
            Toast.makeText(referral, success ? "已确认换绑，等待平台审核" : "申诉已提交", Toast.LENGTH_LONG).show();
            referral.buildPage();
        }
        break;
        }
    }
}
