/*
 * One Runnable class handles all three steps. The worker step builds the request, posts it, and
 * hands either the parsed data object or the caught exception to a new instance of itself on the
 * UI thread. The UI steps re-enable the button, restore its label, and show the reply or the
 * error, and they skip all of this when the session check fails.
 */
package app.ui;

import android.widget.Button;
import android.widget.LinearLayout;

import app.core.ApiResponse;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Free-text sales assistant of the review page. Mode 0 asks POST /api/v1/sales-assistant on a
 * worker; mode 1 shows the answer and mode 2 the failure, each only while the page is current.
 */
public final class AssistantReplyTask implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final LinearLayout page;
    public final String token;
    /**
     * Holds a String message in mode 0, the response's data object in mode 1, and the caught
     * Exception in any other mode.
     */
    public final Object payload;
    public final Button button;
    public final LinearLayout result;

    public AssistantReplyTask(V2PreviewActivity activity, LinearLayout page, String token, String message, Button button, LinearLayout result) {
        this(activity, page, token, message, button, result, 0);
    }

    public AssistantReplyTask(V2PreviewActivity activity, LinearLayout page, String token, Object payload, Button button, LinearLayout result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.page = page;
        this.token = token;
        this.payload = payload;
        this.button = button;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    JSONObject request = new JSONObject();
                    request.put("message", (String) payload);
                    request.put("scene", "客户咨询");
                    request.put("productContext", "");
                    // Each tap gets a fresh random key; requestWithRefresh reuses it for its token
                    // retry, and because a key is present the request gets the longer read
                    // timeout.
                    ApiResponse response = ApiClient.requestWithRefresh("POST", "/api/v1/sales-assistant", request, token, UUID.randomUUID().toString());
                    // A failure status becomes an exception, so it takes the same error path as a
                    // network failure.
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }
                    // A body that is not JSON, or that has no data object, throws a JSONException
                    // and also ends in mode 2.
                    JSONObject data = new JSONObject(response.body).getJSONObject("data");
                    activity.runOnUiThread(new AssistantReplyTask(activity, page, token, data, button, result, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new AssistantReplyTask(activity, page, token, e, button, result, 2));
                }
                return;
            case 1:
                // The page and token must still be current; otherwise the reply is dropped and the
                // button is left as it is.
                if (!activity.isCurrentSession(page, token)) return;
                button.setEnabled(true);
                button.setText("生成回复建议");
                activity.showAssistantReply(result, (JSONObject) payload);
                return;
            default:
                if (!activity.isCurrentSession(page, token)) return;
                button.setEnabled(true);
                button.setText("生成回复建议");
                activity.showMessage("生成失败：".concat(V2PreviewActivity.errorMessageOf((Exception) payload)));
                return;
        }
    }
}
