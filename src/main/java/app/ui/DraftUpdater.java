/*
 * Copies a finished note result from title, body and draft into fields of the activity and then
 * restores the button. The mode picks one of two outcomes: a fresh generation or a save as a new
 * draft. Each instance carries its inputs in final fields, so run() only applies values that were
 * fixed when it was built.
 */
package app.ui;

import android.widget.Button;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class DraftUpdater implements Runnable {
    public final V2PreviewActivity activity;
    public final String title;
    public final String body;
    public final String draft;
    public final Button button;

    public final int mode;

    @Override
    public final void run() {
        // Mode 0 stores draft as the cover text and clears the generating flag. Any other mode
        // stores draft as the saved draft and leaves that flag as it is.
        switch (mode) {
            case 0: {
                activity.noteTitle = title;
                activity.noteBody = body;
                activity.coverText = draft;
                activity.noteGenerating = false;
                button.setEnabled(true);
                button.setText("✦  一键生成");
                // If the user has left the input page, the result is kept but only announced with
                // a message, so the page they are viewing is not replaced.
                if (!"note_input".equals(activity.currentPage)) {
                    activity.showMessage("笔记已生成，可在内容资产查看");
                    return;
                }
                activity.currentPage = "note_result";
                activity.rebuildPage();
                break;
            }
            default: {
                activity.noteTitle = title;
                activity.noteBody = body;
                activity.savedDraft = draft;
                button.setEnabled(true);
                button.setText("已保存");
                activity.showMessage("已保存为新稿，原生成内容仍保留");
                break;
            }
        }
    }

    public DraftUpdater(V2PreviewActivity activity, String title, String body, String draft, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.draft = draft;
        this.button = button;
    }
}
