/*
 * Sends one piece of content's title, body and engagement counts to the growth-loop feedback
 * endpoint, then hands the returned feedback object to the UI thread for display. It is meant to
 * run off the main thread. Any failure ends in a toast posted to the UI thread instead of the
 * render.
 */
package app.core;

import cn.brarolix.app.BusinessToolsActivity;

import org.json.JSONObject;

public final class FeedbackTask implements Runnable {
    public final BusinessToolsActivity activity;
    public final String title;
    public final String content;
    public final int reads;
    public final int likes;
    public final int favorites;
    public final int comments;

    public FeedbackTask(BusinessToolsActivity activity, String title, String content, int reads, int likes, int favorites, int comments) {
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.reads = reads;
        this.likes = likes;
        this.favorites = favorites;
        this.comments = comments;
    }

    @Override
    public final void run() {
        // The fields are copied into locals once, so the request uses the values fixed at
        // construction.
        BusinessToolsActivity ui = activity;
        String titleValue = title, bodyValue = content;
        int read = reads, like = likes, favorite = favorites, comment = comments;
        try {
            JSONObject request = new JSONObject();
            request.put("contentTitle", titleValue);
            request.put("contentBody", bodyValue);
            request.put("reads", read);
            request.put("likes", like);
            request.put("favorites", favorite);
            request.put("comments", comment);
            // The industry label is a constant, so every feedback request is tagged with the same
            // industry no matter which activity sent it.
            request.put("industry", "内容获客运营");
            HttpResult result = ui.sendWithRefresh("POST", "/api/v1/growth-loop/feedback", request, null);
            if (!result.isSuccess()) { throw new IllegalStateException(result.errorMessage()); }
            // A missing "data" object, or a "data" object without "feedback", leaves feedback
            // null, and null is still passed to the render task.
            JSONObject data = new JSONObject(result.body).optJSONObject("data");
            JSONObject feedback = data == null ? null : data.optJSONObject("feedback");
            ui.runOnUiThread(new BusinessToolsRenderTask(ui, feedback, 3));
        } catch (Exception error) {
            // This catch covers a non-success result, a malformed response body and JSON building
            // errors.
            ui.toastOnUiThread("复盘失败：" + BusinessToolsActivity.errorMessage(error));
        }
    }
}
