/*
 * Background task that sets or clears a favorite on an inspiration case through the API and
 * reports the outcome on the UI thread. The reply counts as success only with a success HTTP
 * status, a true success flag and a data object matching this owner, case and state. Anything
 * else, including network or JSON errors, ends in StatusCheckRunnable code 1, while success posts
 * code 0; both carry the container, task id and token.
 */
package app.ui;

import android.widget.LinearLayout;

import app.core.ApiResponse;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

public final class FavoriteUpdateTask implements Runnable {

    public final V2PreviewActivity activity;

    public final String caseId;

    public final boolean favorite;

    public final String sessionToken;

    public final String ownerId;

    public final LinearLayout container;

    public final long taskId;

    public FavoriteUpdateTask(
            V2PreviewActivity activity,
            String caseId,
            boolean favorite,
            String sessionToken,
            String ownerId,
            LinearLayout container,
            long taskId) {
        this.activity = activity;
        this.caseId = caseId;
        this.favorite = favorite;
        this.sessionToken = sessionToken;
        this.ownerId = ownerId;
        this.container = container;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        try {
            JSONObject requestBody = new JSONObject().put("caseId", this.caseId).put("favorite", this.favorite);
            ApiResponse response = ApiClient.post("/api/v1/inspiration/favorites", this.sessionToken, requestBody);
            JSONObject rootObject = new JSONObject(response.body);
            // optJSONObject yields null for a missing or non-object data field, which the check
            // below treats as failure.
            JSONObject dataObject = rootObject.optJSONObject("data");
            // The server must echo back exactly the requested state.
            if (!response.isSuccessStatus() || !rootObject.optBoolean("success") || dataObject == null
                    || !this.ownerId.equals(dataObject.optString("ownerId"))
                    || !this.caseId.equals(dataObject.optString("caseId"))
                    || this.favorite != dataObject.optBoolean("favorite")) {
                // Thrown only to reach the shared failure path in the catch.
                throw new IllegalStateException();
            }
            activity.runOnUiThread(new StatusCheckRunnable(activity, this.container, this.taskId, this.sessionToken, 0));
        } catch (Exception e) {
            activity.runOnUiThread(new StatusCheckRunnable(activity, this.container, this.taskId, this.sessionToken, 1));
        }
    }
}
