package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Polls the video progress again while fewer than five attempts were made; after that it leaves
 * the progress page for the asset list and reports the error. Only the latest request is handled.
 */
public final class RetryProgressTask implements Runnable {

    public final V2PreviewActivity activity;
    public final long token;
    public final int attempt;
    public final String assetId;
    public final String assetType;
    public final int pageIndex;
    public final String fileName;
    public final String mimeType;
    public final JobTracker source;
    public final Exception error;

    public RetryProgressTask(
            V2PreviewActivity a,
            long t,
            int attempt,
            String id,
            String type,
            int page,
            String name,
            String mime,
            JobTracker source,
            Exception error) {
        this.activity = a;
        this.token = t;
        this.attempt = attempt;
        assetId = id;
        assetType = type;
        pageIndex = page;
        fileName = name;
        mimeType = mime;
        this.source = source;
        this.error = error;
    }

    @Override
    public final void run() {
        // Only the latest request is handled; tasks from older requests return without effect.
        if (token != activity.lastRequestTime) {
            return;
        }
        // Attempts below 5 repoll after 6 seconds, passing the attempt count on unchanged.
        if (attempt < 5) {
            activity.mainHandler.postDelayed(
                    new VideoStatusPoller(
                            activity, assetId, assetType, pageIndex, fileName, mimeType, source, token, attempt, 0),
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
