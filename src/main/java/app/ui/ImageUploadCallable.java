/*
 * Resolves an image for the preview page on a worker thread, reusing an earlier upload when there
 * is one. It returns either the found path or the upload result.
 */
package app.ui;

import android.net.Uri;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.io.IOException;

import org.json.JSONException;

public final class ImageUploadCallable implements java.util.concurrent.Callable<Object> {
    public final V2PreviewActivity activity;
    public final JobTracker session;
    public final Uri uri;
    public final String mimeType;

    public ImageUploadCallable(V2PreviewActivity activity, JobTracker session, Uri uri, String mimeType) {
        this.activity = activity;
        this.session = session;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    @Override
    public final Object call() throws LoginExpiredException, IOException, JSONException {
        // Fails fast if the session is no longer current, before any lookup or network work is
        // done.
        if (!activity.isResultCurrent(session)) throw new IllegalStateException("会话已变化");

        // A non-null path means this uri was already uploaded, so no second upload is made.
        String localPath = activity.findUploadedAsset(uri);
        if (localPath != null) {
            return localPath;
        } else {
            return activity.uploadReferenceAsset(uri, "image", mimeType);
        }
    }
}
