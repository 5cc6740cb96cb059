/*
 * Starts opening a file when its button is tapped. The activity's isValidRequest check on the
 * container, file id and path gates the action; when it passes, the button is disabled and a
 * V2ActionTask carrying the URL, the file identity and the MIME type is queued on the activity's
 * secondary queue under "open-file".
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

public final class FileOpenClickListener implements View.OnClickListener {
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final long fileId;
    public final String filePath;
    public final String fileUrl;
    public final JSONObject fileInfo;
    public final Button openButton;

    public FileOpenClickListener(V2PreviewActivity activity, LinearLayout container, long fileId, String filePath, String fileUrl, JSONObject fileInfo, Button openButton) {
        this.activity = activity;
        this.container = container;
        this.fileId = fileId;
        this.filePath = filePath;
        this.fileUrl = fileUrl;
        this.fileInfo = fileInfo;
        this.openButton = openButton;
    }

    @Override
    public final void onClick(View view) {
        // optString returns an empty string when "mime" is absent, so the task can receive an
        // empty type.
        String mime = this.fileInfo.optString("mime");
        if (activity.isValidRequest(container, fileId, filePath)) {
            openButton.setEnabled(false);
            V2ActionTask task = new V2ActionTask(activity, this.fileUrl, container, fileId, filePath, openButton, mime);
            activity.secondaryTaskQueue.enqueue("open-file", task);
        }
    }
}
