/*
 * Downloads image and video assets: downloadAsset checks the extension, resolves the URL and
 * queues a BackgroundTask on one shared worker thread. downloadWithManager fetches the URL once to
 * check the media, then hands the same URL to the system DownloadManager, which fetches it again
 * to save it. A bearer token is refreshed and attached only for same-origin URLs, on both
 * requests. With a record id, the history entry gets the checked MIME type and then the manager's
 * id, or a failed state if queuing fails.
 */
package app.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import app.ui.LoginExpiredException;
import app.ui.AuthPrefs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public abstract class AssetDownloader {
   /**
    * A single thread, so queued downloads run one at a time in submission order.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();

   public static void downloadAsset(Activity activity, String url, String title, String extension, String accessToken) {
      // Only ".png" and ".mp4" pass; anything else throws before any work is queued.
      if (!".png".equals(extension) && !".mp4".equals(extension)) {
         throw new IllegalArgumentException("Unsupported asset kind");
      } else {
         String absoluteUrl = ApiClient.settings.resolveUrl(url);
         executor.execute(new BackgroundTask(activity, absoluteUrl, title, extension, accessToken, null, 0));
      }
   }

   public static void downloadWithManager(Activity activity, String url, String title, String extension, String accessToken, String recordId) throws LoginExpiredException, IOException, JSONException {
      String token = accessToken;
      AuthPrefs.initSession(activity);
      LinkScanner settings = ApiClient.settings;
      // The access token is only refreshed and sent for the app's own origin
      if (settings.isSameOrigin(url) && accessToken != null && !accessToken.trim().isEmpty()) {
         token = AuthPrefs.refreshAccessToken(accessToken, null);
      }

      HttpURLConnection connection = ApiClient.openConnection(url);
      TimedEntry result;
      try {
         // Redirects are not followed, so a 3xx reply fails the 200 check below.
         connection.setInstanceFollowRedirects(false);
         connection.setConnectTimeout(12000);
         connection.setReadTimeout(60000);
         // Asks for an uncompressed body, so the bytes and Content-Length given to validateMedia
         // describe the file itself.
         connection.setRequestProperty("Accept-Encoding", "identity");
         if (settings.isSameOrigin(url) && token != null && !token.trim().isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
         }

         if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("Download not accepted");
         }

         // validateMedia sees status, content type, declared length, expected extension and the
         // stream, and returns the MIME type and extension used below.
         try (BufferedInputStream stream = new BufferedInputStream(connection.getInputStream())) {
            result = MediaUtils.validateMedia(connection.getResponseCode(), connection.getContentType(), connection.getHeaderField("Content-Length"), extension, stream);
         }
      } finally {
         // The connection is closed whether the check passed or threw.
         connection.disconnect();
      }

      String mimeType = result.mimeType;
      if (recordId != null) {
         DownloadHistory.setMime(activity, "", recordId, mimeType);
      }

      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
      request.setTitle(title);
      request.setMimeType(mimeType);
      request.setNotificationVisibility(1);
      // Random UUID name plus the extension returned by the check, so repeated downloads never
      // overwrite each other.
      String fileName = "brarolix-" + UUID.randomUUID() + result.extension;
      // API 29 and above save to the public Downloads folder; older versions use the app's own
      // external Downloads folder.
      if (Build.VERSION.SDK_INT >= 29) {
         request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
      } else {
         request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
      }

      if (settings.isSameOrigin(url) && token != null && !token.trim().isEmpty()) {
         request.addRequestHeader("Authorization", "Bearer ".concat(token));
      }

      long newId;
      try {
         newId = ((DownloadManager)activity.getSystemService("download")).enqueue(request);
      } catch (RuntimeException e) {
         if (recordId != null) {
            DownloadHistory.updateEntry(activity, "", recordId, "failed", null, 0L);
         }
         throw e;
      }

      if (recordId != null) {
         try {
            DownloadHistory.updateEntry(activity, "", recordId, "manager", null, newId);
         } catch (Exception e) {
            activity.runOnUiThread(new ToastRunnable(activity, 1));
         }
      }
   }
}
