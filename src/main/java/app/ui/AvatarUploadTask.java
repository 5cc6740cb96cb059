/*
 * Runs one of two avatar jobs, chosen by mode. Mode 0 asks the preview activity to show its delete
 * dialog for the uri and file name. Any other mode reads the image through the content resolver,
 * uploads it, and saves the returned avatar URL in the activity's preferences. It then hands that
 * URL to a PreviewTask3 on the UI thread. Any exception in the upload path is caught and shown
 * through an ErrorToastTask on the UI thread, so it never leaves run.
 */
package app.ui;

import android.net.Uri;

import app.core.ApiResponse;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class AvatarUploadTask implements Runnable {
    public final V2PreviewActivity activity;
    public final Uri uri;
    public final String fileName;
    /**
     * 0 selects the delete dialog; every other value selects the upload path.
     */
    public final int mode;

    public AvatarUploadTask(V2PreviewActivity activity, Uri uri, String fileName, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                activity.showDeleteDialog(uri, fileName);
                return;
            default:
                // Try-with-resources closes both streams, including when the size check or the
                // null check throws.
                try (InputStream input = activity.getContentResolver().openInputStream(uri);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    if (input == null) {
                        throw new IllegalStateException("头像文件无法读取");
                    }
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        bytes.write(buffer, 0, read);
                        // The check runs after each chunk is written, so reading stops as soon as
                        // the total passes 8 * 1024 * 1024 = 8,388,608 bytes. A file of exactly
                        // that size passes; one more byte fails.
                        if (bytes.size() > 8 * 1024 * 1024) {
                            throw new IllegalStateException("头像文件请控制在 8MB 以内");
                        }
                    }
                    // When the resolver reports no type, the upload is labelled image/jpeg.
                    String mimeType = activity.getContentResolver().getType(uri);
                    if (mimeType == null) {
                        mimeType = "image/jpeg";
                    }
                    ApiResponse response = ApiClient.uploadAvatar(mimeType, fileName, bytes.toByteArray());
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }
                    // A missing data object or avatarUrl field yields an empty string. An empty
                    // string skips the preference write below but is still passed to the UI task.
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    String avatarUrl = data == null ? "" : data.optString("avatarUrl", "");
                    // store the URL only when it contains a non-whitespace character
                    int length = avatarUrl.length();
                    int codePoint;
                    for (int index = 0; index < length; index += Character.charCount(codePoint)) {
                        codePoint = avatarUrl.codePointAt(index);
                        if (!Character.isWhitespace(codePoint)) {
                            activity.prefs.edit().putString("avatarUrl", avatarUrl).apply();
                            break;
                        }
                    }
                    activity.runOnUiThread(new PreviewTask3(activity, avatarUrl, 1));
                } catch (Exception cause) {
                    activity.runOnUiThread(new ErrorToastTask(activity, cause, 0));
                }
        }
    }
}
