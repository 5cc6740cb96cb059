/*
 * Builds, records and hands off a video-generation request for the activity's current session.
 * Except in text_to_video mode, reference images are uploaded in parallel on exportExecutor. In
 * omni_reference mode, video and audio references are then reused or uploaded one at a time. The
 * JSON request is saved in SharedPreferences under the account key while holding activity.lock,
 * and only after that are UiTask and handleVideoSubmission run. isResultCurrent is checked
 * repeatedly so a changed session stops the work, and any exception posts VideoTaskRunnable code 0
 * instead.
 */
package app.ui;

import android.content.SharedPreferences;
import android.net.Uri;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoSubmitTask implements Runnable {
    public final V2PreviewActivity activity;
    public final JobTracker session;
    public final String mode;
    public final ArrayList referenceImages;
    public final String prompt;
    public final String ratio;
    public final String quality;
    public final int durationSeconds;
    public final JSONObject modelConfig;
    public final long generation;
    public final String accountId;
    public final ArrayList videoUris;
    public final ArrayList audioUris;

    public VideoSubmitTask(V2PreviewActivity activity, JobTracker session, String mode, ArrayList referenceImages, String accountId, ArrayList videoUris, ArrayList audioUris, String prompt, String ratio, String quality, int durationSeconds, JSONObject modelConfig, long generation) {
        this.activity = activity;
        this.session = session;
        this.mode = mode;
        this.referenceImages = referenceImages;
        this.accountId = accountId;
        this.videoUris = videoUris;
        this.audioUris = audioUris;
        this.prompt = prompt;
        this.ratio = ratio;
        this.quality = quality;
        this.durationSeconds = durationSeconds;
        this.modelConfig = modelConfig;
        this.generation = generation;
    }

    @Override
    public void run() {
        // If the session is no longer current, nothing runs and no failure is reported.
        if (activity.isResultCurrent(session)) {
            try {
                final JSONArray imageAssetIds = new JSONArray();
                final JSONArray videoAssetIds = new JSONArray();
                final JSONArray audioAssetIds = new JSONArray();
                if (!"text_to_video".equals(mode)) {
                    ArrayList tasks = new ArrayList();
                    final Iterator iterator = referenceImages.iterator();
                    while (iterator.hasNext()) {
                        tasks.add(new ImageUploadCallable(activity, session, (Uri) iterator.next(), accountId));
                    }
                    // invokeAll blocks until every upload finishes, and reading the futures in
                    // list order keeps imageAssetIds in referenceImages order. A failed upload
                    // makes get throw ExecutionException, which reaches the catch below.
                    final Iterator imageUploads = activity.exportExecutor.invokeAll(tasks).iterator();
                    while (imageUploads.hasNext()) {
                        imageAssetIds.put(((Future) imageUploads.next()).get());
                    }
                }
                if ("omni_reference".equals(mode)) {
                    final Iterator videos = videoUris.iterator();
                    while (videos.hasNext()) {
                        final Uri videoUri = (Uri) videos.next();
                        // The session is checked again before each sequential upload so a change
                        // stops the list midway. The thrown exception is reported through the
                        // catch.
                        if (!activity.isResultCurrent(session)) {
                            throw new IllegalStateException("会话已变化");
                        }
                        // A null lookup means the URI has no uploaded asset yet, so it is uploaded
                        // now.
                        String videoAssetId = activity.findUploadedAsset(videoUri);
                        if (videoAssetId == null) {
                            videoAssetId = activity.uploadReferenceAsset(videoUri, "video", accountId);
                        }
                        videoAssetIds.put(videoAssetId);
                    }
                    final Iterator audios = audioUris.iterator();
                    while (audios.hasNext()) {
                        final Uri audioUri = (Uri) audios.next();
                        if (!activity.isResultCurrent(session)) {
                            throw new IllegalStateException("会话已变化");
                        }
                        String audioAssetId = activity.findUploadedAsset(audioUri);
                        if (audioAssetId == null) {
                            audioAssetId = activity.uploadReferenceAsset(audioUri, "audio", accountId);
                        }
                        audioAssetIds.put(audioAssetId);
                    }
                }
                final JSONObject request = new JSONObject();
                request.put("prompt", prompt);
                request.put("mode", mode);
                request.put("ratio", ratio);
                request.put("quality", quality);
                request.put("durationSeconds", durationSeconds);
                request.put("model", modelConfig.optString("model"));
                request.put("routeId", modelConfig.optString("routeId"));
                if ("image_to_video".equals(mode) || "first_last_frame".equals(mode)) {
                    // JSONArray.optString returns "" for a missing index. So image_to_video sends
                    // the first image id and first_last_frame sends indices 0 and 1, with "" when
                    // too few images were uploaded.
                    request.put("firstImageAssetId", imageAssetIds.optString(0));
                }
                if ("first_last_frame".equals(mode)) {
                    request.put("lastImageAssetId", imageAssetIds.optString(1));
                }
                // Uploaded image ids go into this list only in omni_reference mode. Other modes
                // send an empty array and pass their images through the first and last fields.
                request.put("referenceImageAssetIds", "omni_reference".equals(mode) ? imageAssetIds : new JSONArray());
                final JSONArray imageMentions = new JSONArray();
                if ("omni_reference".equals(mode)) {
                    // Each image number parsed from the prompt, bounded by the image count,
                    // becomes a mention. For example, 2 gives referenceImageNumber 2 with title
                    // "图2".
                    for (int imageNumber : MediaRefParser.parseImageRefs(referenceImages.size(), prompt)) {
                        imageMentions.put(new JSONObject().put("referenceImageNumber", imageNumber).put("title", "图" + imageNumber));
                    }
                }
                request.put("referenceImageMentions", imageMentions);
                request.put("referencedAssetIds", new JSONArray());
                request.put("referenceVideoAssetIds", videoAssetIds);
                final JSONArray videoMentions = new JSONArray();
                if ("omni_reference".equals(mode)) {
                    // Video mentions follow the same pattern, bounded by the number of video URIs.
                    for (int videoNumber : MediaRefParser.parseVideoRefs(videoUris.size(), prompt)) {
                        videoMentions.put(new JSONObject().put("referenceVideoNumber", videoNumber).put("title", "视频" + videoNumber));
                    }
                }
                request.put("referenceVideoMentions", videoMentions);
                request.put("referenceAudioAssetIds", audioAssetIds);
                // Audio generation and watermark are off, and seed is fixed at -1 on every
                // request.
                request.put("generateAudio", false);
                request.put("seed", -1);
                request.put("watermark", false);
                // This is the last session check before the account lookup and persistence.
                // Returning here skips the failure callback.
                if (!activity.isResultCurrent(session)) {
                    return;
                }
                final String accountKey = activity.verifyDownloadOwner(accountId);
                final SharedPreferences configuredPreferences = activity.getSharedPreferences("brarolix-video-submission-v1", 0);
                // Each submission gets a fresh UUID requestId, which also becomes the archive key
                // suffix when a later request replaces this one.
                request.put("requestId", UUID.randomUUID().toString());
                if (activity.isResultCurrent(session)) {
                    // The lock makes the read, archive and overwrite of the per-account slot one
                    // step relative to other code synchronising on activity.lock. For example,
                    // account key "k" whose stored request has requestId "r1" is archived to
                    // "k:r1".
                    synchronized (activity.lock) {
                        final String json = configuredPreferences.getString(accountKey, "");
                        final SharedPreferences.Editor editor = configuredPreferences.edit();
                        // A stored previous request is kept under its own requestId before the slot is overwritten.
                        int i = 0;
                        while (i < json.length()) {
                            final int codePoint = json.codePointAt(i);
                            if (!Character.isWhitespace(codePoint)) {
                                editor.putString(accountKey + ":" + new JSONObject(json).getString("requestId"), json);
                                break;
                            }
                            i += Character.charCount(codePoint);
                        }
                        // commit is synchronous, and the archive entry and the new slot are
                        // written in the same commit. A false result throws, so nothing is
                        // submitted unless the request was recorded first.
                        if (!editor.putString(accountKey, request.toString()).commit()) {
                            throw new IllegalStateException("请求记录未保存，本次未提交");
                        }
                    }
                    // UiTask code 6 is queued for the main thread before handleVideoSubmission
                    // runs here.
                    activity.runOnMainThread(session, new UiTask(activity, generation, request, accountKey, 6));
                    activity.handleVideoSubmission(request, accountKey, accountId, session, generation);
                }
            } catch (Exception ignoredSubmissionFailure) {
                // Every failure, including a session change or a failed upload or commit, is
                // reported as VideoTaskRunnable code 0 through runOnMainThread for this session.
                activity.runOnMainThread(session, new VideoTaskRunnable(activity, generation, 0));
            }
        }
    }
}
