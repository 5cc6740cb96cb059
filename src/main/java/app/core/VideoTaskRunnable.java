/*
 * Submits a video generation task from the creation screen and is meant to run off the UI thread.
 * It uploads the chosen reference media through the activity and builds the request body from
 * mode, ratio, duration and route. It then posts the body with retry and passes the returned data
 * object to the activity's status handler. Any failure on this path, including a failed upload or
 * a non-success response, is reported once through postError.
 */
package app.core;

import android.net.Uri;
import android.widget.Spinner;

import cn.brarolix.app.CreationStudioActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoTaskRunnable implements Runnable {
    public final CreationStudioActivity activity;
    public final String prompt;
    public final boolean withImage;
    public final boolean withReferences;
    public final String mode;
    public final Spinner ratioSpinner;
    public final int durationSeconds;
    public final AssetPage route;

    public VideoTaskRunnable(
            CreationStudioActivity activity,
            String prompt,
            boolean withImage,
            boolean withReferences,
            String mode,
            Spinner ratioSpinner,
            int durationSeconds,
            AssetPage route) {
        this.activity = activity;
        this.prompt = prompt;
        this.withImage = withImage;
        this.withReferences = withReferences;
        this.mode = mode;
        this.ratioSpinner = ratioSpinner;
        this.durationSeconds = durationSeconds;
        this.route = route;
    }

    @Override
    public void run() {
        try {
            JSONObject body = new JSONObject();
            body.put("prompt", prompt);
            ArrayList imageReferences = this.activity.referenceImages;
            // With withImage set, only the first reference image is uploaded for
            // firstImageAssetId; an empty list throws here and ends in the catch below.
            String firstImageAssetId = this.withImage
                    ? this.activity.uploadReferenceAsset((Uri)imageReferences.get(0), "image", 20971520, true)
                    : null;
            JSONArray imageAssetIds = new JSONArray();
            // Uploads run one at a time in list order, so the ids keep the order of the picked
            // media, and one failed upload aborts the whole submission.
            if (this.withReferences) {
                for (Uri uri : (ArrayList<Uri>)imageReferences) {
                    imageAssetIds.put(this.activity.uploadReferenceAsset(uri, "image", 20971520, true));
                }
            }
            JSONArray videoAssetIds = new JSONArray();
            if (this.withReferences) {
                // Videos and audio go through the same upload call with their own media type
                // string and numeric argument.
                for (Uri uri : (ArrayList<Uri>)this.activity.referenceVideos) {
                    videoAssetIds.put(this.activity.uploadReferenceAsset(uri, "video", 209715200, true));
                }
            }
            JSONArray audioAssetIds = new JSONArray();
            if (this.withReferences) {
                for (Uri uri : (ArrayList<Uri>)this.activity.referenceAudios) {
                    audioAssetIds.put(this.activity.uploadReferenceAsset(uri, "audio", 52428800, true));
                }
            }
            body.put("mode", mode);
            // The ratio is the spinner's selected item at the moment this task runs, not when it
            // was queued.
            body.put("ratio", ratioSpinner.getSelectedItem().toString());
            body.put("quality", "720p");
            body.put("durationSeconds", durationSeconds);
            body.put("model", route.model);
            body.put("routeId", route.routeId);
            body.put("referenceImageAssetIds", imageAssetIds);
            body.put("referenceImageMentions", new JSONArray());
            body.put("referencedAssetIds", new JSONArray());
            body.put("referenceVideoAssetIds", videoAssetIds);
            body.put("referenceVideoMentions", new JSONArray());
            body.put("referenceAudioAssetIds", audioAssetIds);
            // firstImageAssetId is added only when an image was uploaded and the upload returned
            // an id.
            if (firstImageAssetId != null) {
                body.put("firstImageAssetId", firstImageAssetId);
            }
            body.put("generateAudio", false);
            body.put("seed", -1);
            body.put("watermark", false);
            ApiResponse response = this.activity.requestWithRetry("POST", "/api/v1/videos", body, true);
            // A non-success status becomes an exception carrying the server's error message, so it
            // reaches postError like any other failure.
            if (!response.isSuccessStatus()) {
                throw new IllegalStateException(response.extractErrorMessage());
            }
            JSONObject payload = new JSONObject(response.body);
            JSONObject data = payload.optJSONObject("data");
            // A success response without a data object is treated as a failure.
            if (data == null) {
                throw new IllegalStateException("\u89c6\u9891\u4efb\u52a1\u8fd4\u56de\u4e3a\u7a7a");
            }
            this.activity.handleVideoStatus(data, route, durationSeconds);
        }
        catch (Exception exception) {
            this.activity.postError("\u89c6\u9891\u4efb\u52a1\u63d0\u4ea4\u5931\u8d25", exception);
        }
    }
}
