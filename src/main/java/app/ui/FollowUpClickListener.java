package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

/**
 * Mode 0 runs a SalesAssistantTask for the row on the activity's background executor. Every other mode
 * opens the follow-up save dialog.
 */
public final class FollowUpClickListener implements View.OnClickListener {
    public final int mode;

    public final V2PreviewActivity activity;
    public final JSONObject data;
    public final LinearLayout container;

    public FollowUpClickListener(V2PreviewActivity activity, JSONObject data,
                          LinearLayout container, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
        this.container = container;
    }

    @Override
    public final void onClick(View button) {
        switch (mode) {
            case 0: {
                Button adviceButton = (Button) button;
                String token = activity.requireAccessToken();
                // A null token stops here, before the button is disabled, so the button stays
                // usable.
                if (token == null) return;
                // The button is disabled before the job is queued, so repeated taps cannot queue a
                // second job.
                adviceButton.setEnabled(false);
                SalesAssistantTask assistantTask = new SalesAssistantTask(activity, data,
                        token, this.container, adviceButton);
                activity.backgroundExecutor.execute(assistantTask);
                return;
            }
            default: {
                EditText input = UiStyles.createInputField(activity, "记录本次跟进内容", true);
                // The save button gets a null listener here. Saving is left to
                // DialogShowListener2, which receives the dialog, input, data and container once
                // the dialog is shown.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("保存客户跟进")
                        .setView(input).setNegativeButton("取消", null)
                        .setPositiveButton("保存", null).create();
                dialog.setOnShowListener(new DialogShowListener2(activity, dialog, input, this.data, this.container));
                dialog.show();
                return;
            }
        }
    }
}
