/*
 * Finishes a send-code request by re-enabling its button and showing a message. Mode 0 reports the
 * code as sent, while every other mode also clears the activity's dirty flag and reports that the
 * earlier request was not resumed.
 */
package app.ui;

import android.widget.Button;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class CodeSendTask implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final Button button;

    public CodeSendTask(V2PreviewActivity activity, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.button.setEnabled(true);
                this.activity.showMessage("验证码已发送，请查看邮箱");
                break;
            default:
                this.activity.dirty = false;
                this.button.setEnabled(true);
                this.activity.showMessage("原请求暂未恢复，请稍后重试；不会创建新任务");
        }
    }
}
