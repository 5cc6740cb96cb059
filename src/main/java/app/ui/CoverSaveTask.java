/*
 * Checks the signed-in session with the server, renders the cover at 1080, records a history
 * entry, writes the bitmap to the gallery and marks the entry complete or failed. Any exception
 * thrown inside the work is caught, so the bitmap is still recycled and a TaskRunnable is still
 * posted to the UI thread, with a null uri when nothing was saved.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import app.core.ApiResponse;
import app.core.DownloadHistory;
import app.core.MediaUtils;
import app.core.TaskRunnable;

import cn.brarolix.app.v2.NoteCoverActivity;

import org.json.JSONObject;

// Renders the note cover, saves it to the gallery and records the download for the signed-in user.
public final class CoverSaveTask implements Runnable {
    public final NoteCoverActivity activity;
    public final int styleIndex;
    public final int layoutIndex;
    public final String title;

    public CoverSaveTask(NoteCoverActivity activity, int styleIndex, int layoutIndex, String title) {
        this.activity = activity;
        this.styleIndex = styleIndex;
        this.layoutIndex = layoutIndex;
        this.title = title;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        Uri uri = null;
        try {
            String userId = null;
            String entryId = null;
            try {
                ApiResponse response = ApiClient.request("/api/v1/auth/session", activity.accessToken, null);
                JSONObject json = new JSONObject(response.body);
                JSONObject data = json.optJSONObject("data");
                // A missing data object yields an empty user id, which then fails the UUID check
                // below.
                userId = data == null ? "" : data.optString("userId");
                // Failing here throws while entryId is still null, so the catch block touches no
                // history entry.
                if (!response.isSuccess() || !json.optBoolean("success") || !MediaUtils.isUuid(userId) || !activity.isSessionValid()) {
                    throw new IllegalStateException();
                }
                bitmap = activity.renderCover(1080, styleIndex, layoutIndex);
                // Holding the DownloadHistory class lock serializes this addEntry with any other
                // code that locks the same class object.
                synchronized (DownloadHistory.class) {
                    entryId = DownloadHistory.addEntry(activity, userId, activity.title, "image", null);
                }
                // The session is checked again because rendering and recording take time; a
                // failure from here on marks the new entry failed.
                if (!activity.isSessionValid()) {
                    throw new IllegalStateException();
                }
                uri = MediaUtils.saveBitmap(activity.getApplicationContext(), bitmap, userId, entryId);
                // An error while marking the entry complete is swallowed so the saved uri is still
                // reported.
                try {
                    DownloadHistory.updateEntry(activity, userId, entryId, "complete", uri, 0L);
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                if (entryId != null) {
                    try {
                        DownloadHistory.updateEntry(activity, userId, entryId, "failed", null, 0L);
                    } catch (Exception ignored) {
                    }
                }
            }
        } finally {
            // Recycling in finally frees the pixel memory on every path, including a failed save.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        this.activity.runOnUiThread(new TaskRunnable(activity, uri, title, 6));
    }
}
