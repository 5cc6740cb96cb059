/*
 * Mode 0 gathers referral data through PartnerClient, namely the referral, the rebind status,
 * optional growth and the session user id. It posts all of them through mainHandler to
 * V2ActionTask kind 7. A growth failure only leaves growth null, whereas a failure anywhere else
 * posts mode 2, which goes to the default branch and shows the load-failed message. Mode 1 clears
 * loading, shows a toast and rebuilds the page. Both UI modes first check isRequestCurrent.
 */
package app.ui;

import android.os.Handler;
import android.widget.Toast;

import cn.brarolix.app.v2.V2ReferralActivity;

import java.util.ArrayList;

/**
 * Runnable whose behaviour depends on mode. Mode 0 loads the referral data. Mode 1 and every other
 * value apply a UI result only while requestId and accessToken are still current for the
 * activity.
 */
public final class ReferralBindTask implements Runnable {
    public final int mode;
    public final V2ReferralActivity activity;
    public final long requestId;
    public final String accessToken;

    public ReferralBindTask(V2ReferralActivity activity, long requestId, String accessToken, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.accessToken = accessToken;
    }

    /**
     * The argument order differs from the four-argument constructor. This one always builds the
     * loading task, mode 0.
     */
    public ReferralBindTask(V2ReferralActivity activity, String accessToken, long requestId) {
        this.mode = 0;
        this.activity = activity;
        this.accessToken = accessToken;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Handler handler = activity.mainHandler;
                try {
                    PartnerClient partner = new PartnerClient(new ApiClient(), accessToken);
                    StringTriple referral = partner.getReferral();
                    ArrayList rebindStatus = partner.getRebindStatus();
                    // Growth is optional: null is passed on when its request fails.
                    StringPair growth = null;
                    try {
                        growth = partner.getGrowth();
                    } catch (Exception e) {
                        // ignored
                    }
                    // The session user id comes from a second PartnerClient built on TokenSupplier
                    // kind 2, not from the access-token client.
                    TokenSupplier config = new TokenSupplier(activity, requestId, accessToken, 2);
                    PartnerClient client = new PartnerClient(config, null);
                    String result = client.getSessionUserId();
                    handler.post(new V2ActionTask(activity, requestId, accessToken, result, referral, rebindStatus, growth, 7));
                } catch (Exception e3) {
                    // Mode 2 has no case of its own, so it reaches the default branch.
                    handler.post(new ReferralBindTask(activity, requestId, accessToken, 2));
                }
                break;
            }
            case 1: {
                if (activity.isRequestCurrent(requestId, accessToken)) {
                    activity.loading = false;
                    Toast.makeText(activity, "更换绑定申请已提交，等待新推荐人确认", Toast.LENGTH_LONG).show();
                    activity.buildPage();
                }
                break;
            }
            default: {
                if (activity.isRequestCurrent(requestId, accessToken)) {
                    activity.showMessage("推荐关系暂未读取成功", "请检查网络后重试；未读取成功不代表没有推荐人。", true);
                }
                break;
            }
        }
    }
}
