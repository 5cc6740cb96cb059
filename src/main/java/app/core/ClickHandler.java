/*
 * Reacts to taps on a sales lead's controls. Mode 0 turns on the activity's loading state and
 * hands a UiTask (code 2) for the lead to the activity's executor, so the work runs off the UI
 * thread. Any other mode opens a follow-up dialog with a text field, Cancel and Save buttons, and
 * DialogShowListener.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import cn.brarolix.app.BusinessToolsActivity;

public final class ClickHandler implements View.OnClickListener {
    public final BusinessToolsActivity activity;
    public final Lead lead;
    public final int mode;

    public ClickHandler(BusinessToolsActivity activity, Lead lead, int type) {
        this.mode = type;
        this.activity = activity;
        this.lead = lead;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                activity.setLoading(true);
                activity.executor.execute(new UiTask(activity, lead, 2));
                return;
            }
            default: {
                EditText editText = activity.createEditText("记录本次跟进内容", true);
                AlertDialog create = new AlertDialog.Builder(activity).setTitle("保存客户跟进").setView(editText).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
                // Dialog buttons exist only once the dialog is shown, so the save handler is
                // attached in the show listener; replacing the button's own click listener also
                // stops AlertDialog from dismissing itself on that tap.
                create.setOnShowListener(new DialogShowListener(activity, create, editText, lead));
                create.show();
                return;
            }
        }
    }
}
