/*
 * Wires the Save button of the lead follow-up dialog once the dialog has been shown, when its
 * buttons first exist. The tap goes to an ActionClickListener2 (code 0), which receives the
 * activity, the note field, the dialog and the lead.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.brarolix.app.BusinessToolsActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final BusinessToolsActivity activity;
    public final Lead lead;
    public final EditText input;

    public DialogShowListener(BusinessToolsActivity businessToolsActivity, AlertDialog alertDialog, EditText editText, Lead lead) {
        this.activity = businessToolsActivity;
        this.dialog = alertDialog;
        this.input = editText;
        this.lead = lead;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // -1 is DialogInterface.BUTTON_POSITIVE, the Save button created with a null listener in
        // ClickHandler.
        this.dialog.getButton(-1).setOnClickListener(new ActionClickListener2(activity, this.input, this.dialog, this.lead, 0));
    }
}
