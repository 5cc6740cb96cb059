/*
 * Sends a sales lead to the sales-assistant endpoint and saves the returned analysis back onto the
 * lead; mode chooses between this network step and a UI-thread recovery step. The network step
 * POSTs the lead's message, source and name. It copies four text fields and the nextQuestions
 * array from the response into a PATCH of the lead, then posts a PreviewStatusTask on success or a
 * PreviewErrorTask carrying the exception on any failure. Mode 0 re-enables the button with a
 * refresh label.
 */
package app.ui;

import android.widget.Button;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import app.core.ApiResponse;

import java.util.UUID;

import org.json.JSONObject;

public final class SalesAssistantTask implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final JSONObject lead;
    public final String authToken;
    public final Button button;

    /**
     * Argument order decides the mode: (container, lead, authToken) builds mode 0 and (lead,
     * authToken, container) builds mode 1.
     */
    public SalesAssistantTask(V2PreviewActivity activity, LinearLayout container, JSONObject lead, String authToken, Button button) {
        this.mode = 0;
        this.activity = activity;
        this.container = container;
        this.lead = lead;
        this.authToken = authToken;
        this.button = button;
    }

    public SalesAssistantTask(V2PreviewActivity activity, JSONObject lead, String authToken, LinearLayout container, Button button) {
        this.mode = 1;
        this.activity = activity;
        this.lead = lead;
        this.authToken = authToken;
        this.container = container;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Touches the button only while isAssetDetailCurrent accepts this container, lead and
                // token.
                if (activity.isAssetDetailCurrent(container, lead, authToken)) {
                    button.setEnabled(true);
                    button.setText("刷新任务及退款状态");
                    // The message asks the user to refresh the existing task rather than generate
                    // again, since its status is unknown.
                    activity.showMessage("状态暂时无法确认，原任务保留，请重试刷新，不要再次生成");
                }
                return;
            default:
                // Asks the assistant about the lead, then stores its answer on the lead
                try {
                    JSONObject request = new JSONObject();
                    request.put("message", lead.optString("message"));
                    request.put("scene", lead.optString("source"));
                    request.put("productContext", lead.optString("name"));
                    // Each run creates a new random key for the POST, so running this task again
                    // sends a different key; the PATCH below passes null instead.
                    String requestKey = UUID.randomUUID().toString();
                    ApiResponse response = ApiClient.requestWithRefresh("POST", "/api/v1/sales-assistant", request, authToken, requestKey);
                    // A non-success status is turned into an exception so that the single catch
                    // posts the error to the UI thread.
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    // getJSONObject throws if the body lacks a "data" object, and that also ends
                    // in the catch.
                    JSONObject data = new JSONObject(response.body).getJSONObject("data");
                    JSONObject update = new JSONObject();
                    update.put("leadId", lead.optString("id"));
                    String[] keys = {"intent", "stage", "reply", "risk"};
                    for (int i = 0; i < 4; i++) {
                        String name = keys[i];
                        // optString gives an empty string for a missing field, so the PATCH always
                        // carries all four keys.
                        update.put(name, data.optString(name));
                    }
                    // optJSONArray returns null when nextQuestions is absent, and JSONObject.put
                    // with a null value removes the key, so the PATCH then leaves it out.
                    update.put("nextQuestions", data.optJSONArray("nextQuestions"));
                    ApiResponse patchResponse = ApiClient.requestWithRefresh("PATCH", "/api/v1/sales-leads", update, authToken, null);
                    if (!patchResponse.isSuccessStatus()) {
                        throw new IllegalStateException(patchResponse.errorMessage());
                    }
                    activity.runOnUiThread(new PreviewStatusTask(activity, container, 6));
                } catch (Exception e) {
                    activity.runOnUiThread(new PreviewErrorTask(activity, button, e, 8));
                }
                return;
        }
    }
}
