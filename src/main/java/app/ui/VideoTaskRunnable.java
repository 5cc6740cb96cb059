/*
 * Each kind first updates the preview page's state, and only acts while requestId still equals the
 * page's videoRequestId.
 */
package app.ui;

import app.core.ActivityTask;
import app.core.DateUtils;
import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Callbacks for a video request on the preview page; each acts only while the request is still the latest one.
 */
public final class VideoTaskRunnable implements Runnable {
    public final int kind;
    public final V2PreviewActivity activity;
    public final long requestId;

    public VideoTaskRunnable(V2PreviewActivity activity, long requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                V2PreviewActivity page = activity;
                long id = requestId;
                // Kinds 0, 2 and the default run the asset poller before the id check, so assets
                // refresh even for stale requests.
                ActivityTask poller = page.assetPoller;
                if (poller != null) poller.run();
                // Clears dirty and leaves the progress screen for the input screen, then tells the
                // user to check the task status in assets.
                if (id == page.videoRequestId) {
                    page.dirty = false;
                    if ("video_progress".equals(page.currentPage)) {
                        page.currentPage = "video_input";
                        page.rebuildPage();
                    }
                    page.showToast("视频提交未获确认，请在资产中核对任务状态");
                }
                break;
            }
            case 1: {
                V2PreviewActivity page = activity;
                // Kind 1 drops the saved draft only for the current request.
                if (requestId == page.videoRequestId) page.draftJson = null;
                break;
            }
            case 2: {
                V2PreviewActivity page = activity;
                long id = requestId;
                ActivityTask poller = page.assetPoller;
                if (poller != null) poller.run();
                if (id == page.videoRequestId) {
                    page.dirty = false;
                    if ("video_progress".equals(page.currentPage)) {
                        page.currentPage = "video_input";
                        page.rebuildPage();
                    }
                    // Same return to input as kind 0, but the message says the original request is
                    // still being confirmed.
                    page.showToast("原请求正在后台确认，可继续创建新任务");
                }
                break;
            }
            default: {
                V2PreviewActivity page = activity;
                long id = requestId;
                ActivityTask poller = page.assetPoller;
                if (poller != null) poller.run();
                if (id == page.videoRequestId) {
                    page.dirty = false;
                    // Stamps the submit time as HH:mm in the zone DateUtils.shanghaiZone, and
                    // rebuilds the page only if it is on the progress screen, so the time shows
                    // there.
                    page.videoSubmitTime = java.time.LocalTime.now(DateUtils.shanghaiZone).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
                    if ("video_progress".equals(page.currentPage)) page.rebuildPage();
                }
                break;
            }
        }
    }
}
