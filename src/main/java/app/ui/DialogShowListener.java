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
    public final EditText industryEdit;
    public final EditText goalEdit;
    public final EditText toneEdit;

    /**
     * Constructs a DialogShowListener instance.
     *
     * @param dialog the dialog instance
     * @param nameEdit the nameEdit view
     * @param industryEdit the industryEdit view
     * @param goalEdit the goalEdit view
     * @param toneEdit the toneEdit view
     * @param activity the activity instance
     */
    public DialogShowListener(AlertDialog dialog,
            EditText nameEdit, EditText industryEdit,
            EditText goalEdit, EditText toneEdit,
            V2PreviewActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.nameEdit = nameEdit;
        this.industryEdit = industryEdit;
        this.goalEdit = goalEdit;
        this.toneEdit = toneEdit;
    }

    /**
     * The click listener is set in onShow because getButton returns null before the dialog is
     * shown. A listener set on the button itself replaces AlertDialog's dismiss-on-click, so the
     * dialog stays open while ActionClickListener4 handles the click.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new ActionClickListener4(dialog, nameEdit, industryEdit,
                        goalEdit, toneEdit, activity));
    }
}
