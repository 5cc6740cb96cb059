/*
 * Handles one status response for a video job, together with everything needed to poll that job
 * again. Stale responses are ignored and a failed status returns the progress page to input.
 * Otherwise, while the response has no usable URL and is not completed, a VideoStatusPoller is
 * scheduled 5 seconds later if there is a non-blank jobId and fewer than 60 polls. Any other
 * response stores the result URL and record id on the activity. Pages change only when the
 * activity is on video_progress; elsewhere the user just gets a message.
 */
package app.ui;

import app.core.LinkScanner;
import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

public final class VideoPollTask implements Runnable {
    public final V2PreviewActivity activity;
    public final long taskId;
    public final JSONObject response;
    public final boolean canRetry;
    public final int pollCount;
    public final String model;
    public final int durationSeconds;
    public final String quality;
    public final String accessToken;
    public final JobTracker tracker;
    public final int errorCount;

    public VideoPollTask(V2PreviewActivity activity, long taskId, JSONObject response, boolean canRetry, int pollCount, String model, int durationSeconds, String quality, String accessToken, JobTracker tracker, int errorCount) {
        this.activity = activity;
        this.taskId = taskId;
        this.response = response;
        this.canRetry = canRetry;
        this.pollCount = pollCount;
        this.model = model;
        this.durationSeconds = durationSeconds;
        this.quality = quality;
        this.accessToken = accessToken;
        this.tracker = tracker;
        this.errorCount = errorCount;
    }

    @Override
    public void run() {
        // Responses for an older request are dropped; taskId must equal videoRequestId.
        if (taskId != activity.videoRequestId) {
            return;
        }
        // A missing status defaults to processing, so a response with no status keeps polling as
        // long as it has a job id.
        final String status = response.optString("status", "processing");
        final String videoUrl = V2PreviewActivity.optNonBlankString("videoUrl", "", response);
        final String jobId = V2PreviewActivity.optNonBlankString("jobId", "", response);
        // Blankness is judged by code points. One non-whitespace code point makes the URL usable,
        // while "" or "   " stays blank.
        boolean blankVideoUrl = true;
        int i = 0;
        while (i < videoUrl.length()) {
            final int codePoint = videoUrl.codePointAt(i);
            if (Character.isWhitespace(codePoint)) {
                i += Character.charCount(codePoint);
            } else {
                blankVideoUrl = false;
                break;
            }
        }
        // A video URL or a completed status leads to the result handling below.
        if (blankVideoUrl && !"completed".equals(status)) {
            if ("failed".equals(status)) {
                if ("video_progress".equals(activity.currentPage)) {
                    activity.currentPage = "video_input";
                    activity.rebuildPage();
                }
                // The error text prefers errorMessage, then note, then a default.
                activity.showMessage("视频生成失败：" + response.optString("errorMessage", response.optString("note", "请稍后重试")));
                return;
            }
            int codePoint5;
            // The first non-whitespace code point of jobId decides the outcome. Under 60 polls a
            // new poll is scheduled (pollCount 59 still schedules), and at 60 or more the break
            // falls through to the assets fallback. An empty or all-whitespace jobId skips polling
            // altogether.
            for (int i2 = 0; i2 < jobId.length(); i2 += Character.charCount(codePoint5)) {
                codePoint5 = jobId.codePointAt(i2);
                if (!Character.isWhitespace(codePoint5)) {
                    if (pollCount < 60) {
                        activity.mainHandler.postDelayed(new VideoStatusPoller(activity, jobId, model, durationSeconds, quality, accessToken, tracker, taskId, pollCount, errorCount, 1), 5000L);
                        return;
                    }
                    break;
                }
            }
            if ("video_progress".equals(activity.currentPage)) {
                activity.currentPage = "assets";
                activity.rebuildPage();
            }
            activity.showMessage("任务仍需在内容资产确认，不要重复提交；稍后刷新查看结果");
            return;
        }
        // A record id is kept only when status is completed and recordId is a String accepted by
        // assetDownloadPath. It also needs either assetUpdated equal to TRUE, or, with
        // assetUpdated absent, canRetry set, submissionAccepted TRUE, submissionUnknown FALSE and
        // a String requestId that also passes assetDownloadPath.
        String recordId2 = "";
        // This check uses optString with no default, so a response with a URL but no status keeps
        // an empty record id.
        if ("completed".equals(response.optString("status"))) {
            final Object recordValue2 = response.opt("recordId");
            if (recordValue2 instanceof String) {
                try {
                    LinkScanner.assetDownloadPath((String) recordValue2);
                    if (response.has("assetUpdated")) {
                        if (Boolean.TRUE.equals(response.opt("assetUpdated"))) {
                            recordId2 = (String) recordValue2;
                        }
                    } else if (canRetry && Boolean.TRUE.equals(response.opt("submissionAccepted")) && Boolean.FALSE.equals(response.opt("submissionUnknown"))) {
                        final Object requestValue2 = response.opt("requestId");
                        if (requestValue2 instanceof String) {
                            LinkScanner.assetDownloadPath((String) requestValue2);
                            recordId2 = (String) recordValue2;
                        }
                    }
                } catch (IllegalArgumentException e2) {
                    // Failed validation of either id leaves no record id rather than aborting the
                    // result handling.
                    recordId2 = "";
                }
            }
        }
        // hasVideoRecord becomes true exactly when the kept recordId is non-blank.
        activity.videoRecordId = recordId2;
        int j2 = 0;
        boolean blankAssetId2 = true;
        while (j2 < recordId2.length()) {
            final int codePoint6 = recordId2.codePointAt(j2);
            if (Character.isWhitespace(codePoint6)) {
                j2 += Character.charCount(codePoint6);
            } else {
                blankAssetId2 = false;
                break;
            }
        }
        activity.hasVideoRecord = !blankAssetId2;
        int codePoint7;
        // A non-blank URL is stored as the result. It moves video_progress to video_result, and on
        // any other page only a message is shown.
        for (int k2 = 0; k2 < videoUrl.length(); k2 += Character.charCount(codePoint7)) {
            codePoint7 = videoUrl.codePointAt(k2);
            if (!Character.isWhitespace(codePoint7)) {
                activity.resultVideoUrl = videoUrl;
                if (!"video_progress".equals(activity.currentPage)) {
                    activity.showMessage("视频已生成，可在内容资产查看");
                } else {
                    activity.currentPage = "video_result";
                    activity.rebuildPage();
                }
                return;
            }
        }
        // A completed job without a usable URL sends the progress page to assets instead.
        if ("video_progress".equals(activity.currentPage)) {
            activity.currentPage = "assets";
            activity.rebuildPage();
        }
        activity.showMessage("视频已完成，请在内容资产中查看");
    }
}
