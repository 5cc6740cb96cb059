/*
 * Restores a button after a failed background action and tells the user why, showing a
 * kind-specific prefix followed by V2PreviewActivity.errorMessageOf(error). Every kind re-enables
 * the button. Kinds 0, 2, 3, 4, 6 and 7 also put back its idle label, while kinds 1 and 5 and any
 * other kind leave the text as it was. As a Runnable that touches views, it must run on the main
 * thread.
 */
package app.ui;

import android.widget.Button;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewErrorTask implements Runnable {
    public final int kind;
    public final V2PreviewActivity activity;
    public final Button button;
    public final Exception error;

    public PreviewErrorTask(V2PreviewActivity activity, Button button, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
        this.error = error;
    }

    @Override
    public final void run() {
        // kind picks the message: 0 feedback submission, 1 a save, 2 note generation, 3 a review,
        // 4 saving a new draft, 5 sending a verification code, 6 topic generation, 7 email
        // verification, and any other value a general generation failure.
        switch (this.kind) {
            case 0:
                button.setEnabled(true);
                button.setText("提交反馈");
                activity.showMessage("反馈未提交成功：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
            case 1:
                button.setEnabled(true);
                // With no label reset here, whatever text the button showed while busy stays on
                // it.
                activity.showMessage("保存失败：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
            case 2:
                // Only the generation failure also clears the activity's noteGenerating flag.
                activity.noteGenerating = false;
                button.setEnabled(true);
                button.setText("✦  一键生成");
                activity.showMessage("笔记生成失败：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
            case 3:
                button.setEnabled(true);
                button.setText("生成优化建议");
                activity.showMessage("复盘失败：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
            case 4:
                button.setEnabled(true);
                button.setText("保存新稿");
                activity.showMessage("保存失败：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
            case 5:
                button.setEnabled(true);
                // As with kind 1, only the enabled state is restored and the label is left
                // unchanged.
                activity.showMessage("验证码发送失败：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
            case 6:
                button.setEnabled(true);
                button.setText("搜索");
                activity.showMessage("选题生成失败：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
            case 7:
                button.setEnabled(true);
                button.setText("验证邮箱并继续");
                activity.showMessage("验证失败：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
            default:
                button.setEnabled(true);
                activity.showMessage("生成失败：".concat(V2PreviewActivity.errorMessageOf(error)));
                return;
        }
    }
}
