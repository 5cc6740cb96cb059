/*
 * Runs one of three background jobs and posts the result to the UI thread. The constructor that is
 * called sets mode, and the shared fields hold different values per mode. In mode 0 mediaType
 * carries the access token. In mode 1 jobId is the token, button is the download URL and view is
 * an optional Bitmap. In mode 2 jobId, model and mediaType are the email, nickname and captcha
 * code. Each mode catches its own failures and posts a matching UI task, so run never throws to
 * the executor for an Exception.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.core.ActivityTask;
import app.core.ApiResponse;
import app.core.DownloadHistory;
import app.core.MediaUtils;
import app.core.StreamException;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONObject;

// Background work for the preview screen: mode 0 checks a video job's status, mode 1 saves a result
// to the gallery, any other mode sends a registration code.
public final class PreviewTask5 implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final String jobId;
    public final String model;
    public final String mediaType;
    public final Object button;
    public final Object payload;
    public final Object view;

    /**
     * Mode 1: a non-null Bitmap in view is saved directly; a null one makes run download from the
     * URL held in button.
     */
    public PreviewTask5(V2PreviewActivity activity, String jobId, String model, String mediaType, String payload, Bitmap view, String button) {
        mode = 1;
        this.activity = activity;
        this.jobId = jobId;
        this.model = model;
        this.mediaType = mediaType;
        this.payload = payload;
        this.view = view;
        this.button = button;
    }

    public PreviewTask5(V2PreviewActivity activity, String jobId, String model, String mediaType, Button button, EditText payload, ImageView view) {
        mode = 2;
        this.activity = activity;
        this.jobId = jobId;
        this.model = model;
        this.mediaType = mediaType;
        this.button = button;
        this.payload = payload;
        this.view = view;
    }

    /**
     * Mode 0: the JSONObject supplies the quality and duration for the status query.
     */
    public PreviewTask5(V2PreviewActivity activity, String jobId, String model, JSONObject payload, String mediaType, LinearLayout view, Button button) {
        mode = 0;
        this.activity = activity;
        this.jobId = jobId;
        this.model = model;
        this.payload = payload;
        this.mediaType = mediaType;
        this.view = view;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                JSONObject payload = (JSONObject) this.payload;
                String accessToken = this.mediaType;
                LinearLayout container = (LinearLayout) this.view;
                Button button = (Button) this.button;
                try {
                    // Both ids are percent-encoded; quality falls back to "720p" and duration to
                    // 5. For example, jobId "a b" becomes "a%20b".
                    String path = "/api/v1/videos/status?jobId=" + Uri.encode(jobId) + "&model=" + Uri.encode(model)
                            + "&quality=" + Uri.encode(payload.optString("quality", "720p"))
                            + "&durationSeconds=" + payload.optInt("durationSeconds", 5);
                    ApiResponse response = ApiClient.get(path, accessToken);
                    if (!response.isSuccess()) {
                        throw new IllegalStateException("\u4efb\u52a1\u72b6\u6001\u6682\u672a\u786e\u8ba4");
                    }
                    JSONObject json = new JSONObject(response.body);
                    JSONObject data = json.optJSONObject("data");
                    // The reply must echo this job's id and model, so a reply for another job is
                    // treated as a failure.
                    if (!json.optBoolean("success") || data == null
                            || !jobId.equals(data.optString("jobId")) || !model.equals(data.optString("model"))) {
                        throw new IllegalStateException("\u4efb\u52a1\u54cd\u5e94\u672a\u5339\u914d");
                    }
                    String status = data.optString("status");
                    String videoUrl = data.optString("videoUrl", "");
                    // Only the statuses processing, completed and failed are accepted; any other
                    // status goes to the failure path.
                    if (!Arrays.asList("processing", "completed", "failed").contains(status)) {
                        throw new IllegalStateException("\u4efb\u52a1\u72b6\u6001\u672a\u786e\u8ba4");
                    }
                    String url = "";
                    if (videoUrl.startsWith("https://") || videoUrl.startsWith("http://")) {
                        url = videoUrl;
                    }
                    // A completed job must come with a usable video URL.
                    if ("completed".equals(status) && isBlank(url)) {
                        throw new IllegalStateException("\u89c6\u9891\u7ed3\u679c\u5c1a\u672a\u8bfb\u53d6");
                    }
                    activity.runOnUiThread(new MediaTask(activity, container, payload, accessToken, status, url, data, button, 2));
                } catch (Exception e) {
                    // Every failure in the status check, including a non-success response, is
                    // handed to SalesAssistantTask with the same container, payload, token and
                    // button.
                    activity.runOnUiThread(new SalesAssistantTask(activity, container, payload, accessToken, button));
                }
                return;
            }
            case 1: {
                String accessToken = this.jobId;
                String payload = (String) this.payload;
                String url = (String) this.button;
                String message = "\u672a\u80fd\u4fdd\u5b58\u5230\u76f8\u518c\uff0c\u8bf7\u786e\u8ba4\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u540e\u91cd\u8bd5";
                String userId = null;
                String entryId = null;
                Uri uri = null;
                boolean recorded;
                try {
                    // The token must match the one stored in prefs. A mismatch aborts while
                    // entryId is still null, so no history entry is created.
                    if (!accessToken.equals(activity.prefs.getString("accessToken", ""))) {
                        throw new IllegalStateException();
                    }
                    userId = activity.verifyDownloadOwner(accessToken);
                    // The account may have changed while the user id was being resolved.
                    if (!accessToken.equals(activity.prefs.getString("accessToken", ""))) {
                        throw new IllegalStateException();
                    }
                    // The entry is created before the download so that a later failure can mark it
                    // failed.
                    entryId = DownloadHistory.addEntry(activity.getApplicationContext(), userId, model, mediaType, payload);
                    activity.runOnUiThread(new PreviewTask3(activity, accessToken, 2));
                    Bitmap bitmap = (Bitmap) this.view;
                    if (bitmap == null) {
                        Context context = activity.getApplicationContext();
                        int attempt = 0;
                        // The first timeout on a video download whose exception has no suppressed
                        // exceptions sleeps 1.5 s and retries; a second timeout is rethrown. A
                        // timeout on any other media type is rethrown at once.
                        while (true) {
                            try {
                                uri = MediaUtils.downloadAsset(context, url, mediaType, accessToken, userId, entryId);
                                break;
                            } catch (SocketTimeoutException e) {
                                // A video download is retried once after a timeout.
                                if (!"video".equals(mediaType) || attempt == 1 || e.getSuppressed().length > 0) {
                                    throw e;
                                }
                                Thread.sleep(1500L);
                                attempt++;
                            }
                        }
                    } else {
                        uri = MediaUtils.saveBitmap(activity.getApplicationContext(), bitmap, userId, entryId);
                    }
                    // If this update throws, uri is already set, so the catch leaves the entry
                    // alone and recorded becomes false.
                    DownloadHistory.updateEntry(activity, userId, entryId, "complete", uri, 0L);
                    recorded = true;
                } catch (Exception e) {
                    // The checks run in order: a timeout, a StreamException, a socket or
                    // unknown-host error, and a SecurityException each set their own message. A
                    // remaining error with no entry gets the account message; any other error
                    // keeps the default message.
                    if (e instanceof SocketTimeoutException) {
                        message = "\u4e0b\u8f7d\u539f\u6587\u4ef6\u8d85\u65f6\uff0c\u8bf7\u6362\u4e2a\u7f51\u7edc\u540e\u91cd\u8bd5";
                    } else if (e instanceof StreamException) {
                        // A StreamException's own message is shown to the user as it is.
                        message = e.getMessage();
                    } else if (e instanceof SocketException || e instanceof UnknownHostException) {
                        message = "\u4e0b\u8f7d\u8fde\u63a5\u4e2d\u65ad\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
                    } else if (e instanceof SecurityException) {
                        message = "\u7cfb\u7edf\u62d2\u7edd\u5199\u5165\u76f8\u518c\uff0c\u8bf7\u68c0\u67e5\u5e94\u7528\u6743\u9650";
                    } else if (entryId == null) {
                        message = "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u4e0b\u8f7d\u8d26\u53f7\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5";
                    }
                    // A file that was already saved is never marked failed.
                    if (uri == null && entryId != null) {
                        try {
                            DownloadHistory.updateEntry(activity, userId, entryId, "failed", null, 0L);
                        } catch (Exception ignored) {
                        }
                    }
                    recorded = false;
                }
                // A saved file with an updated record, a saved file whose record update failed,
                // and a failure each get a different text.
                String result = uri != null
                        ? recorded ? "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c \u00b7 \u661f\u8bb0"
                        : "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c\uff0c\u4f46\u4e0b\u8f7d\u8bb0\u5f55\u672a\u66f4\u65b0\uff0c\u8bf7\u52ff\u91cd\u590d\u4fdd\u5b58"
                        : message;
                activity.runOnUiThread(new PreviewStateRunner(activity, accessToken, result, 1));
                return;
            }
            default: {
                String email = this.jobId;
                String nickname = this.model;
                String captchaCode = this.mediaType;
                Button button = (Button) this.button;
                EditText input = (EditText) this.payload;
                ImageView captchaImage = (ImageView) this.view;
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("nickname", nickname);
                    body.put("captchaCode", captchaCode);
                    // No access token is sent, since registration happens before login.
                    ApiResponse response = ApiClient.request("/api/v1/auth/register-code/send", null, body);
                    if (!response.isSuccess()) {
                        // The server's error message becomes the exception message that is passed
                        // to ActivityTask mode 18.
                        throw new IllegalStateException(response.errorMessage());
                    }
                    activity.runOnUiThread(new ActivityTask(activity, button, input, captchaImage, 17));
                } catch (Exception e) {
                    activity.runOnUiThread(new ActivityTask(activity, button, e, captchaImage, 18));
                }
                return;
            }
        }
    }

    private static boolean isBlank(String text) {
        int length = text.length();
        int i = 0;
        while (i < length) {
            int codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
