/*
 * Shows one export confirmation on the UI thread, but only if the activity is still alive and
 * still signed in with the token that was captured when the export was queued.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * UI-thread notice after an export file was written (MediaTask). Mode 0 confirms a saved file; any
 * other mode confirms a saved note text. Nothing is shown once the account has changed.
 */
public final class ExportSavedTask implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final String token;

    public ExportSavedTask(V2PreviewActivity activity, String token, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        // If the stored access token differs from the captured one, the account changed after the
        // export started, so the message would describe another session's file and is dropped.
        if (activity.isFinishing() || activity.isDestroyed() || !token.equals(activity.prefs.getString("accessToken", ""))) {
            return;
        }
        // Only mode 0 gets the file text. Every other value, including ones no caller uses, gets
        // the note-text message.
        switch (mode) {
            case 0:
                activity.showMessage("已导出到所选位置，可在下载记录查看");
                return;
            default:
                activity.showMessage("笔记文案已导出");
                return;
        }
    }
}
