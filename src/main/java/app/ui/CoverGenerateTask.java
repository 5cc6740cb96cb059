/*
 * Builds a cover-generation request from the values captured at construction and posts it to the
 * covers endpoint. It then decodes the returned base64 image into a Bitmap and hands that to the
 * main thread. The activity's isResultCurrent check against the shared JobTracker runs twice:
 * before the request is built and again just before the network call, so a superseded job posts
 * nothing. On success a StatusUpdateTask gets the bitmap and whether the response carried a
 * non-blank asset id. Any exception, including a failed status or an unusable image, becomes an
 * ErrorToastTask, and both go through runOnMainThread with the same tracker.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import app.core.ApiResponse;
import app.core.StatusUpdateTask;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoverGenerateTask implements Runnable {
    public final V2PreviewActivity activity;
    public final JobTracker jobs;
    public final String title;
    public final String style;
    public final String generationMode;
    /**
     * Raw list whose elements are cast to Uri one by one when encoded; an element of another type
     * throws ClassCastException, which run reports as an error toast.
     */
    public final ArrayList referenceImages;
    public final String ratio;
    public final String routeId;
    public final String quality;
    public final String resolution;
    public final String token;

    public CoverGenerateTask(V2PreviewActivity activity, JobTracker jobs, String title, String style, String generationMode, ArrayList referenceImages,
                             String ratio, String routeId, String quality, String resolution, String token) {
        this.activity = activity;
        this.jobs = jobs;
        this.title = title;
        this.style = style;
        this.generationMode = generationMode;
        this.referenceImages = referenceImages;
        this.ratio = ratio;
        this.routeId = routeId;
        this.quality = quality;
        this.resolution = resolution;
        this.token = token;
    }

    /** Returns true when the text holds at least one non-whitespace code point. */
    private static boolean hasVisibleText(String text) {
        if (text == null) {
            return false;
        }
        int length = text.length();
        int codePoint;
        // Steps by code point, so a surrogate pair is tested as one character; for "  a", i goes
        // 0, 1, 2 and the method returns true at 'a'.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void run() {
        if (activity.isResultCurrent(jobs)) {
            try {
                JSONObject request = new JSONObject();
                // The title field is cut to at most 36 UTF-16 chars while the full text goes as
                // the prompt; a 50-char title sends chars 0 to 35.
                request.put("title", title.substring(0, Math.min(36, title.length())));
                request.put("prompt", title);
                // brand is always sent as the fixed value 通用行业 ("general industry").
                request.put("brand", "通用行业");
                request.put("style", style);
                request.put("generationMode", generationMode);
                // Every mode other than text_to_image encodes and attaches the reference images;
                // an empty list still sends an empty array.
                if (!"text_to_image".equals(generationMode)) {
                    JSONArray references = new JSONArray();
                    for (Object uri : referenceImages) {
                        references.put(activity.encodeReferenceImage((Uri) uri));
                    }
                    request.put("referenceImages", references);
                }
                request.put("ratio", ratio);
                request.put("batchSize", 1);
                request.put("imageRouteId", routeId);
                // quality and resolution are sent only when non-empty, so an empty value leaves
                // the key out of the request.
                if (!quality.isEmpty()) {
                    request.put("quality", quality);
                }
                if (!resolution.isEmpty()) {
                    request.put("resolution", resolution);
                }
                request.put("renderMode", "ai_image");
                // Rechecked after the reference images are encoded, so a job cancelled while the
                // request was built never reaches the server.
                if (activity.isResultCurrent(jobs)) {
                    ApiResponse response = activity.apiClient.requestWithRefresh("POST", "/api/v1/covers", request, token, UUID.randomUUID().toString());
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    JSONObject image = data == null ? null : data.optJSONObject("image");
                    // The image comes from data.image, falling back to the first entry of
                    // data.images; a missing data, image or dataUrl all end as an empty string.
                    if (image == null && data != null) {
                        JSONArray images = data.optJSONArray("images");
                        image = images == null ? null : images.optJSONObject(0);
                    }
                    String dataUrl = image == null ? "" : image.optString("dataUrl", "");
                    Bitmap bitmap = null;
                    if (hasVisibleText(dataUrl)) {
                        try {
                            // Strip a data-URL prefix ("data:...;base64,") before decoding
                            byte[] bytes = Base64.decode((dataUrl.contains(",") ? dataUrl.substring(dataUrl.indexOf(',') + 1)
                                    : dataUrl).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                            // decodeByteArray returns null for bytes that aren't an image, and
                            // malformed base64 makes Base64.decode throw IllegalArgumentException;
                            // both leave bitmap null.
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        } catch (Exception decodeError) {
                            bitmap = null;
                        }
                    }
                    // An empty dataUrl or an undecodable image turns a successful HTTP response
                    // into an error toast.
                    if (bitmap == null) {
                        throw new IllegalStateException("图片生成完成，但未返回可预览结果");
                    }
                    JSONObject asset = data == null ? null : data.optJSONObject("asset");
                    Object assetId = asset == null ? null : asset.opt("id");
                    // hasAsset is true only when asset.id is a String with visible text; a numeric
                    // id or a blank string gives false.
                    final boolean hasAsset = (assetId instanceof String) && hasVisibleText((String) assetId);
                    activity.runOnMainThread(jobs, new StatusUpdateTask(activity, bitmap, hasAsset));
                }
            } catch (Exception e) {
                // Failures in building, sending or parsing all land here; when the first
                // isResultCurrent check fails, nothing is posted at all.
                activity.runOnMainThread(jobs, new ErrorToastTask(activity, e, 1));
            }
        }
    }
}
