/*
 * Dialog click handler shared by two screens, with the mode fixed by the constructor used. Mode 0
 * confirms an invitation binding by handing the code, input field and submit button to
 * V2InvitationActivity.submitBinding. Mode 1 stores the picked plan label in the preview
 * activity's cache under the code and shows it in the plan view.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.brarolix.app.v2.V2InvitationActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.HashMap;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final int mode;

    public final Activity activity;

    public final String code;

    public final Object payload;

    public final TextView targetView;

    public DialogClickListener2(V2InvitationActivity activity, String code, EditText codeInput, Button submitButton, TextView statusLabel) {
        this.mode = 0;
        this.activity = activity;
        this.code = code;
        this.payload = codeInput;
        this.targetView = submitButton;
    }

    public DialogClickListener2(V2PreviewActivity activity, String code, String[] planLabels, TextView planView) {
        this.mode = 1;
        this.activity = activity;
        this.code = code;
        this.payload = planLabels;
        this.targetView = planView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                EditText codeInput = (EditText) payload;
                Button submitButton = (Button) targetView;
                ((V2InvitationActivity) activity).submitBinding(code, codeInput, submitButton);
                return;
            default:
                HashMap cache = ((V2PreviewActivity) activity).cache;
                String[] planLabels = (String[]) payload;
                // The dialog must deliver which as a list-item index into planLabels, since a
                // dialog button's negative which would be out of range; for example, which 2
                // stores and shows planLabels[2].
                cache.put(code, planLabels[which]);
                targetView.setText(planLabels[which]);
                return;
        }
    }
}
