/*
 * Installs the dialog's positive-button click handler once the dialog appears, wiring it to an
 * ActionClickListener5 built from the activity, input field, dialog, details and container with
 * action code 6.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.ActionClickListener5;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final V2PreviewActivity activity;
    public final AlertDialog dialog;
    public final EditText inputField;
    public final JSONObject details;
    public final LinearLayout container;

    public DialogShowListener2(V2PreviewActivity activity, AlertDialog dialog, EditText inputField, JSONObject details, LinearLayout container) {
        this.activity = activity;
        this.dialog = dialog;
        this.inputField = inputField;
        this.details = details;
        this.container = container;
    }

    /**
     * AlertDialog.getButton returns its buttons only after the dialog has been created, so the
     * handler is set in onShow rather than when this listener is built.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Replacing the positive button's click listener here bypasses the dialog's
        // automatic dismiss, so the new listener decides when to close.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener5(activity, this.inputField, dialog, this.details, this.container, 6));
    }
}
