/*
 * Polls a video job's status on the server until something stops it. A mode 2 poller makes one GET
 * on the status endpoint and passes either the data to a VideoPollTask or the error to a
 * RetryProgressTask, each through runOnMainThread. Modes 0 and 1 only queue a new mode 2 poller on
 * pollExecutor with attempt increased by one. Every step first checks that item is still the
 * current result and that taskId still equals videoTaskId, so a replaced task stops polling.
 */
package app.ui;

import android.net.Uri;

import app.core.ApiResponse;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

public final class VideoStatusPoller implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final JobTracker item;
    public final long taskId;
    public final String model;
    public final String jobId;
    public final String quality;
    public final int durationSeconds;
    public final String accessToken;
    public final int attempt;
    public final int errorCount;

    /**
     * This constructor always builds a mode 2 poller, the one that makes the request.
     */
    public VideoStatusPoller(V2PreviewActivity activity, JobTracker item, long taskId, String model, String jobId, String quality, int durationSeconds, String accessToken, int attempt, int errorCount) {
        this.mode = 2;
        this.activity = activity;
        this.item = item;
        this.taskId = taskId;
        this.model = model;
        this.jobId = jobId;
        this.quality = quality;
        this.durationSeconds = durationSeconds;
        this.accessToken = accessToken;
        this.attempt = attempt;
        this.errorCount = errorCount;
    }

    /**
     * This constructor takes the mode explicitly and uses its own parameter order, with jobId
     * before model.
     */
    public VideoStatusPoller(V2PreviewActivity activity, String jobId, String model, int durationSeconds, String quality, String accessToken, JobTracker item, long taskId, int attempt, int errorCount, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.model = model;
        this.jobId = jobId;
        this.durationSeconds = durationSeconds;
        this.quality = quality;
        this.accessToken = accessToken;
        this.item = item;
        this.taskId = taskId;
        this.attempt = attempt;
        this.errorCount = errorCount;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
            case 1: {
                // 任务仍有效时，以下一次尝试重新排队查询
                int nextAttempt = attempt + 1;
                // A stale item or task id ends the chain here without queueing anything.
                if (activity.isResultCurrent(item) && taskId == activity.videoTaskId) {
                    activity.pollExecutor.execute(new VideoStatusPoller(activity, item, taskId, model, jobId, quality, durationSeconds, accessToken, nextAttempt, errorCount));
                }
                return;
            }
            default: {
                if (activity.isResultCurrent(item) && taskId == activity.videoTaskId) {
                    Exception error;
                    try {
                        // model, jobId and quality are URL-encoded, so spaces or '&' in a value
                        // cannot break the query; the integer duration needs no encoding.
                        String path = "/api/v1/videos/status?model=" + Uri.encode(model) + "&jobId="
                                + Uri.encode(jobId) + "&quality=" + Uri.encode(quality) + "&durationSeconds="
                                + durationSeconds;
                        ApiResponse response = ApiClient.get(path, accessToken);
                        // A failed response becomes an exception carrying the server's message, so
                        // it takes the same path as a network error.
                        if (!response.isSuccess()) {
                            throw new IllegalStateException(response.errorMessage());
                        }
                        // A missing or non-object "data" also counts as failure, and a body that
                        // is not JSON throws JSONException, which is caught below.
                        JSONObject data = new JSONObject(response.body).optJSONObject("data");
                        if (data == null) {
                            throw new IllegalStateException("\u6682\u672a\u8bfb\u53d6\u5230\u4efb\u52a1\u8fdb\u5ea6");
                        }
                        // Checked again after the request, because the task may have been replaced
                        // while it was in flight. A stale poll posts neither a result nor an
                        // error.
                        if (!activity.isResultCurrent(item) || taskId != activity.videoTaskId) {
                            return;
                        }
                        activity.runOnMainThread(item, new VideoPollTask(activity, taskId, data, false, attempt, model, durationSeconds, quality, accessToken, item, errorCount));
                        return;
                    } catch (Exception e) {
                        error = e;
                    }
                    // Every exception from the request goes to RetryProgressTask with the
                    // unchanged attempt and errorCount, leaving any retry decision to that task.
                    activity.runOnMainThread(item, new RetryProgressTask(activity, taskId, attempt, jobId, model, durationSeconds, quality, accessToken, item, error, errorCount));
                }
                return;
            }
        }
    }
}
