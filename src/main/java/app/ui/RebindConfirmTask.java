package app.ui;

import android.os.Handler;

import app.core.ApiResponse;
import cn.brarolix.app.v2.V2ReferralActivity;

import org.json.JSONObject;

/**
 * Handles rebind and confirm-bind actions in {@link V2ReferralActivity}.
 */
public final class RebindConfirmTask implements Runnable {
    /**
     * Runs the rebind call and posts the outcome to the activity's mainHandler in both success and
     * failure.
     */
    public final V2ReferralActivity activity;
    public final String accessToken;
    public final boolean confirm;
    public final String rebindRequestId;
    public final String reason;
    public final long requestId;

    public RebindConfirmTask(V2ReferralActivity activity, String accessToken, boolean confirm, String rebindRequestId, String reason, long requestId) {
        this.activity = activity;
        this.accessToken = accessToken;
        this.confirm = confirm;
        this.rebindRequestId = rebindRequestId;
        this.reason = reason;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        Handler handler = activity.mainHandler;
        try {
            PartnerClient partner = new PartnerClient(new ApiClient(), accessToken);
            // When confirm is true, the rebind request ID is posted to the confirm endpoint with
            // the partner token. When false, an appeal against that request is submitted with the reason.
            if (confirm) {
                JSONObject body = new JSONObject();
                body.put("requestId", rebindRequestId);
                String token = (String) partner.value;
                ApiResponse result = ApiClient.post("/api/v1/partner/rebind/confirm", token, body);
                // A non-success response is thrown so it shares the error path with network and
                // JSON failures.
                if (!result.isSuccessStatus()) {
                    throw new IllegalStateException(result.extractErrorMessage());
                }
            } else {
                partner.submitRebindAppeal(rebindRequestId, reason);
            }
            // Reached only when no call above threw.
            handler.post(new ActivityActionRunnable(activity, requestId, accessToken, confirm, 1));
        } catch (Exception e) {
            // The exception itself is handed to the UI task.
            handler.post(new UiTask(activity, requestId, accessToken, e, 9));
        }
    }
}
