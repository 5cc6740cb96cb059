package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.core.ActionClickListener4;
import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Show listener that attaches the click listener of the dialog's positive button.
 */
public final class DialogShowListener implements
        DialogInterface.OnShowListener {
    public final V2PreviewActivity activity;
    public final AlertDialog dialog;
    public final EditText nameEdit;
    public final EditText emailEdit;
    public final EditText codeEdit;
    public final EditText noteEdit;

    /**
     * Constructs a DialogShowListener instance.
     *
     * @param dialog the dialog instance
     * @param nameEdit the nameEdit view
     * @param emailEdit the emailEdit view
     * @param codeEdit the codeEdit view
     * @param noteEdit the noteEdit view
     * @param activity the activity instance
     */
    public DialogShowListener(AlertDialog dialog,
            EditText nameEdit, EditText emailEdit,
            EditText codeEdit, EditText noteEdit,
            V2PreviewActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.nameEdit = nameEdit;
        this.emailEdit = emailEdit;
        this.codeEdit = codeEdit;
        this.noteEdit = noteEdit;
    }

    /**
     * The click listener is set in onShow because getButton returns null before the dialog is
     * shown. A listener set on the button itself replaces AlertDialog's dismiss-on-click, so the
     * dialog stays open while ActionClickListener4 handles the click.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new ActionClickListener4(dialog, nameEdit, emailEdit,
                        codeEdit, noteEdit, activity));
    }
}
