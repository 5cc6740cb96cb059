/*
 * Sends one status request for a video job and schedules the next step on the activity's
 * mainHandler. Mode 0 reads the job's data object and then takes one of three paths: it reports a
 * failure, shows progress and comes back after 5 seconds, or hands the video URL to
 * StatusRunnable. A failed request, a non-success response or missing data comes back after 6
 * seconds instead.
 */
package app.core;

import android.net.Uri;

import cn.brarolix.app.CreationStudioActivity;

/**
 * Polls a video job's status. Mode 0 performs one request. Modes 1 and 2 are the delayed
 * re-entries that hand back to pollVideoStatus with attempt + 1 and the error count.
 */
public final class VideoStatusPoller implements Runnable {
    public final int mode;
    public final CreationStudioActivity activity;
    public final AssetPage request;
    public final String jobId;
    public final int durationSeconds;
    public final int attempt;
    public final int errorCount;

    public VideoStatusPoller(CreationStudioActivity activity, AssetPage request, String jobId, int durationSeconds, int attempt, int errorCount) {
        this.mode = 0;
        this.activity = activity;
        this.request = request;
        this.jobId = jobId;
        this.durationSeconds = durationSeconds;
        this.attempt = attempt;
        this.errorCount = errorCount;
    }

    /**
     * This constructor takes jobId before request, the reverse of the first constructor, and takes
     * mode from its last argument.
     */
    public VideoStatusPoller(CreationStudioActivity activity, String jobId, AssetPage request, int durationSeconds, int attempt, int errorCount, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.jobId = jobId;
        this.request = request;
        this.durationSeconds = durationSeconds;
        this.attempt = attempt;
        this.errorCount = errorCount;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AssetPage page = this.request;
                String taskJobId = this.jobId;
                int seconds = this.durationSeconds;
                int retryCount = this.attempt;
                CreationStudioActivity source = this.activity;
                android.os.Handler handler = source.mainHandler;
                try {
                    // Quality is fixed at 720p. model and jobId are URL-encoded, and
                    // durationSeconds is an int, so it needs no encoding.
                    String path = "/api/v1/videos/status?model=" + Uri.encode(page.model) + "&jobId=" + Uri.encode(taskJobId) + "&quality=720p&durationSeconds=" + seconds;
                    ApiResponse response = source.requestWithRetry("GET", path, null, false);
                    // Throwing here and at the missing-data check sends both cases into the catch,
                    // so they count as errors and are retried like network failures.
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }
                    org.json.JSONObject data = new org.json.JSONObject(response.body).optJSONObject("data");
                    if (data == null) {
                        throw new IllegalStateException("暂未读取到任务进度");
                    }
                    String status = data.optString("status", "processing");
                    String videoUrl = data.optString("videoUrl", "");
                    int progress = data.optInt("progress", 0);
                    // A job is done once it has a videoUrl or its status is "completed". Status
                    // "processing" with no URL polls again, while "completed" with an empty URL
                    // still reaches StatusRunnable with "".
                    if (videoUrl.isBlank() && !"completed".equals(status)) {
                        if ("failed".equals(status)) {
                            // A failed job stops polling here because nothing is rescheduled. The
                            // message uses errorMessage, then note, then a fixed text.
                            source.postError("视频生成失败", new IllegalStateException(data.optString("errorMessage", data.optString("note", "请稍后重试"))));
                            return;
                        }
                        source.runOnUiThread(new ProgressRunnable(source, progress, 1));
                        // errorCount passes on unchanged, so a successful poll does not reset it:
                        // errors in rounds 2 and 7 leave it at 2.
                        handler.postDelayed(new VideoStatusPoller(source, taskJobId, page, seconds, retryCount, errorCount, 1), 5000);
                        return;
                    }
                    source.runOnUiThread(new StatusRunnable(source, videoUrl, 1));
                } catch (Exception error) {
                    // Errors retry after 6 seconds while fewer than 5 errors came before. The
                    // sixth error is reported and polling stops.
                    if (errorCount < 5) {
                        handler.postDelayed(new VideoStatusPoller(source, taskJobId, page, seconds, retryCount, errorCount + 1, 2), 6000);
                    } else {
                        source.postError("视频进度查询失败", error);
                    }
                }
                break;
            }
            // Both the progress path (mode 1) and the error path (mode 2) increase attempt, so it
            // counts every round, not only failures; errorCount counts the failures alone.
            case 1: {
                activity.pollVideoStatus(jobId, request, durationSeconds, attempt + 1, errorCount);
                break;
            }
            default: {
                activity.pollVideoStatus(jobId, request, durationSeconds, attempt + 1, errorCount);
                break;
            }
        }
    }
}
