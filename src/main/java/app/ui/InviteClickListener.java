/*
 * Handles clicks on invite buttons in the agent center, with the constructor deciding the action.
 * The first constructor copies the link to the clipboard, relabels the button and shows a toast.
 * The second disables the button and queues an ActivityTask in mode 5 on the activity's executor.
 * Both actions run only while the captured session id and token still pass the activity's
 * isSessionCurrent check.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.core.ActivityTask;

import cn.brarolix.app.v2.V2AgentCenterActivity;

public final class InviteClickListener implements View.OnClickListener {
    public final V2AgentCenterActivity activity;
    public final String link;
    public final String token;
    public final Button button;
    /**
     * Fixed by the constructor: 0 copies the link, 1 queues the poster task. The two constructors
     * differ only in the order of the link and button parameters.
     */
    public final int mode;
    public final long sessionId;

    public InviteClickListener(V2AgentCenterActivity activity, long sessionId, String token, String link, Button button) {
        this.mode = 0;
        this.activity = activity;
        this.sessionId = sessionId;
        this.token = token;
        this.link = link;
        this.button = button;
    }

    public InviteClickListener(V2AgentCenterActivity activity, long sessionId, String token, Button button, String link) {
        this.mode = 1;
        this.activity = activity;
        this.sessionId = sessionId;
        this.token = token;
        this.button = button;
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            case 0:
                // Clicks are ignored once the session id and token no longer match the current
                // session.
                if (this.activity.isSessionCurrent(this.sessionId, this.token)) {
                    ClipboardManager manager = (ClipboardManager) this.activity.getSystemService(V2AgentCenterActivity.CLIPBOARD_SERVICE);
                    manager.setPrimaryClip(ClipData.newPlainText("星禾邀请链接", this.link));
                    this.button.setText("已复制邀请链接");
                    Toast.makeText(this.activity, "邀请链接已复制", Toast.LENGTH_SHORT).show();
                }

                break;
            case 1:
                if (this.activity.isSessionCurrent(this.sessionId, this.token)) {
                    // Disabling the button first means further taps on it are not delivered while
                    // the queued task is pending.
                    this.button.setEnabled(false);
                    this.button.setText("正在下载海报…");
                    ActivityTask task = new ActivityTask(this.activity, this.token, this.link, this.button, 5);
                    this.activity.executor.execute(task);
                }

                break;
        }
    }
}
