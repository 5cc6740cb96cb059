/*
 * Loads the real-name verification status for the real-name screen in two steps chosen by mode.
 * Mode 0 calls the partner API and posts the outcome to the activity's main handler: a UiTask on
 * success, or a mode 1 RealnameLoadTask on failure. Mode 1 shows a retry message only if
 * isCurrentRequest still accepts its request id and token.
 */
package app.ui;

import android.os.Handler;

import cn.brarolix.app.v2.V2RealnameActivity;

public final class RealnameLoadTask implements Runnable {
    public final int mode;
    public final V2RealnameActivity activity;
    public final long requestId;
    public final String token;

    /**
     * The two constructors differ only in argument order: (requestId, token) builds the failure
     * step and (token, requestId) builds the fetch step.
     */
    public RealnameLoadTask(V2RealnameActivity activity, long requestId, String token) {
        this.mode = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.token = token;
    }

    public RealnameLoadTask(V2RealnameActivity activity, String token, long requestId) {
        this.mode = 0;
        this.activity = activity;
        this.token = token;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Fetches the status in the background and posts the result or the failure
                Handler handler = activity.mainHandler;
                try {
                    // Any exception, whether from building the clients or from the status call,
                    // reaches the catch and becomes the failure step.
                    handler.post(new UiTask(activity, requestId, token, new PartnerClient(new ApiClient(), token).getRealnameStatus(), 8));
                } catch (Exception e) {
                    handler.post(new RealnameLoadTask(activity, requestId, token));
                }
                return;
            }
            default: {
                if (activity.isCurrentRequest(this.requestId, this.token)) {
                    // The message says the status could not be read, not that the user is
                    // unverified.
                    activity.showMessage("实名信息暂未读取成功", "请检查网络后重试；未读取成功不代表未认证。", true);
                }
                return;
            }
        }
    }
}
