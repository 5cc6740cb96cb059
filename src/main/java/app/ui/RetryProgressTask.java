package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Polls the video progress again while fewer than five errors came before this one; after that it
 * leaves the progress page for the asset list and reports the error. Only the latest request is
 * handled.
 */
public final class RetryProgressTask implements Runnable {

    public final V2PreviewActivity activity;
    public final long taskId;
    public final int attempt;
    public final String jobId;
    public final String model;
    public final int durationSeconds;
    public final String quality;
    public final String accessToken;
    public final JobTracker source;
    public final Exception error;
    public final int errorCount;

    public RetryProgressTask(
            V2PreviewActivity activity,
            long taskId,
            int attempt,
            String jobId,
            String model,
            int durationSeconds,
            String quality,
            String accessToken,
            JobTracker source,
            Exception error,
            int errorCount) {
        this.activity = activity;
        this.taskId = taskId;
        this.attempt = attempt;
        this.jobId = jobId;
        this.model = model;
        this.durationSeconds = durationSeconds;
        this.quality = quality;
        this.accessToken = accessToken;
        this.source = source;
        this.error = error;
        this.errorCount = errorCount;
    }

    @Override
    public final void run() {
        // Only the latest request is handled; tasks from older requests return without effect.
        if (taskId != activity.videoRequestId) {
            return;
        }
        // Below 5 earlier errors it repolls after 6 seconds, passing the attempt count on unchanged
        // and the error count increased by one.
        if (errorCount < 5) {
            activity.mainHandler.postDelayed(
                    new VideoStatusPoller(
                            activity, jobId, model, durationSeconds, quality, accessToken, source, taskId, attempt, errorCount + 1, 0),
                    6000L);
        } else {
            // The page is left only if progress is still showing, so a page the user moved to
            // stays.
            if ("video_progress".equals(activity.currentPage)) {
                activity.currentPage = "assets";
                activity.rebuildPage();
            }
            // The error text is appended so the user can tell why the progress is unknown.
            activity.showMessage("进度暂时无法读取，请在内容资产确认任务，勿重复提交："
                    .concat(V2PreviewActivity.errorMessageOf(error)));
        }
    }

}
