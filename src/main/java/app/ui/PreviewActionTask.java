/*
 * Background worker for the preview screen that runs one of four network actions, picked by the
 * constructor that built it, and hands each result or error to a UI-thread runnable. The
 * constructors differ only in parameter order, and path, text and token mean different things per
 * mode. Mode 0 uploads knowledge text, mode 1 requests topic suggestions, mode 2 redeems a code
 * and mode 3 verifies an email registration code.
 */
package app.ui;

import android.widget.Button;
import android.widget.LinearLayout;

import app.core.ActivityTask;
import app.core.ApiResponse;
import app.core.PreviewTask;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PreviewActionTask implements Runnable {

    public final int mode;

    public final V2PreviewActivity previewActivity;

    public final String text;

    public final LinearLayout container;

    public final String path;

    public final String token;

    public final Button button;

    /**
     * Mode 0 constructor; path is the content uploaded, and text is both the isCurrentSession key
     * and the upload's last argument.
     */
    public PreviewActionTask(V2PreviewActivity previewActivity, String text, LinearLayout container, String path, String token, Button button) {
        mode = 0;
        this.previewActivity = previewActivity;
        this.text = text;
        this.container = container;
        this.path = path;
        this.token = token;
        this.button = button;
    }

    /**
     * Mode 1 constructor; text fills both idea and industry, and path becomes the period.
     */
    public PreviewActionTask(V2PreviewActivity previewActivity, String text, String path, String token, Button button, LinearLayout container) {
        mode = 1;
        this.previewActivity = previewActivity;
        this.text = text;
        this.path = path;
        this.token = token;
        this.button = button;
        this.container = container;
    }

    /**
     * Mode 2 constructor; path is the endpoint to post to, and text is the code being redeemed.
     */
    public PreviewActionTask(V2PreviewActivity previewActivity, String text, String path, String token, LinearLayout container, Button button) {
        mode = 2;
        this.previewActivity = previewActivity;
        this.text = text;
        this.path = path;
        this.token = token;
        this.container = container;
        this.button = button;
    }

    /**
     * Mode 3 constructor; text is the email and path the verification code, and null is passed as
     * the token for this request.
     */
    public PreviewActionTask(V2PreviewActivity previewActivity, String text, String path, LinearLayout container, String token, Button button) {
        mode = 3;
        this.previewActivity = previewActivity;
        this.text = text;
        this.path = path;
        this.container = container;
        this.token = token;
        this.button = button;
    }

    @Override
    public final void run() {
        V2PreviewActivity activity = previewActivity;
        String accessToken = token;
        String requestPayload = path;
        switch (mode) {
            case 0:
                // A stale session skips the upload entirely, with no UI callback.
                if (activity.isCurrentSession(container, text)) {
                    try {
                        // The content is sent as a UTF-8 text/plain file; success posts
                        // PreviewTask code 5 with the response, and any failure posts code 6 with
                        // the exception.
                        byte[] bytes = requestPayload.getBytes(StandardCharsets.UTF_8);
                        ApiResponse uploadResponse = ApiClient.uploadKnowledge(
                                "sampleapp-knowledge.txt",
                                "text/plain",
                                bytes,
                                accessToken,
                                text
                        );
                        if (!uploadResponse.isSuccessStatus()) {
                            throw new IllegalStateException(uploadResponse.extractErrorMessage());
                        }

                        activity.runOnUiThread(new PreviewTask(activity, text, container, button, uploadResponse, 5));
                    } catch (Exception uploadError) {
                        activity.runOnUiThread(new PreviewTask(activity, text, container, button, uploadError, 6));
                    }
                }
                return;
            case 1:
                try {
                    JSONObject requestBody = new JSONObject();
                    requestBody.put("idea", text);
                    requestBody.put("industry", text);
                    requestBody.put("goal", "优化选题");
                    requestBody.put("period", requestPayload);

                    ApiResponse response = ApiClient.post(
                            "/api/v1/topics",
                            accessToken,
                            requestBody
                    );
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }

                    JSONObject dataObject = new JSONObject(response.body).optJSONObject("data");
                    // A missing data object or topics array passes null on to ActivityTask code
                    // 15.
                    Object responseObject = dataObject != null ? dataObject.optJSONArray("topics") : null;
                    activity.runOnUiThread(new ActivityTask(activity, button, container, responseObject, 15));
                } catch (Exception requestError) {
                    // Errors here post PreviewErrorTask code 6, not the PreviewTask used by mode
                    // 0's error path.
                    activity.runOnUiThread(new PreviewErrorTask(activity, button, requestError, 6));
                }
                return;
            case 2:
                boolean clientError = false;
                try {
                    JSONObject requestBody = new JSONObject();
                    requestBody.put("code", text);

                    ApiResponse response = ApiClient.post(
                            requestPayload,
                            accessToken,
                            requestBody
                    );
                    if (!response.isSuccessStatus()) {
                        int statusCode = response.statusCode;
                        // Only 4xx replies mark a client error, so 404 sets the flag, while 500 or
                        // a network exception before any reply leaves it false for
                        // ExchangeResultRunnable.
                        if (statusCode >= 400 && statusCode < 500) {
                            clientError = true;
                        }
                        throw new IllegalStateException(response.extractErrorMessage());
                    }

                    // These defaults stand when the redemption block is absent or unparsable; that
                    // parse error is swallowed, so a successful redemption is still reported.
                    long goldAmount = -1L;
                    String expiresAt = "";
                    try {
                        JSONObject dataObject = new JSONObject(response.body).optJSONObject("data");
                        JSONObject redemptionObject = dataObject == null ? null : dataObject.optJSONObject("redemption");
                        if (redemptionObject != null) {
                            goldAmount = redemptionObject.optLong("coinAmount", -1L);
                            expiresAt = redemptionObject.optString("expiresAt", "");
                        }
                    } catch (Exception ignored) {
                    }

                    Long accountBalance = null;
                    // The balance is fetched on this thread only when a container is given;
                    // otherwise null goes to AsyncActionRunnable.
                    if (container != null) {
                        accountBalance = activity.fetchBalance(accessToken);
                    }
                    activity.runOnUiThread(new AsyncActionRunnable(activity, button, container, goldAmount, accountBalance, expiresAt));
                } catch (Exception requestError) {
                    activity.runOnUiThread(new ExchangeResultRunnable(activity, clientError, button, requestError));
                }
                return;
            default:
                try {
                    JSONObject requestBody = new JSONObject();
                    requestBody.put("email", text);
                    requestBody.put("code", requestPayload);

                    ApiResponse response = ApiClient.post(
                            "/api/v1/auth/register-code/verify",
                            null,
                            requestBody
                    );
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }

                    JSONObject dataObject = new JSONObject(response.body).optJSONObject("data");
                    String ticket = dataObject != null ? dataObject.optString("ticket", "") : "";
                    // Continue only with a non-blank ticket.
                    int length = ticket.length();
                    int codePoint;
                    // Example: an empty or all-space ticket falls through to the throw below,
                    // which this same try catches; " ab" succeeds, and the ticket is forwarded
                    // untrimmed.
                    for (int index = 0; index < length; index += Character.charCount(codePoint)) {
                        codePoint = ticket.codePointAt(index);
                        if (!Character.isWhitespace(codePoint)) {
                            // On success, the stored token and the email travel with the ticket to
                            // PreviewTask.
                            activity.runOnUiThread(new PreviewTask(activity, container, accessToken, text, ticket));
                            return;
                        }
                    }
                    throw new IllegalStateException("邮箱验证成功，但未返回注册凭证");
                } catch (Exception verifyError) {
                    // Failures, including a blank ticket, post PreviewErrorTask code 7.
                    activity.runOnUiThread(new PreviewErrorTask(activity, button, verifyError, 7));
                }
                return;
        }
    }
}
