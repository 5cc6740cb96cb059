/*
 * Handles clicks around a note input field by the action code fixed at construction. Code 0
 * focuses the field and asks for the soft keyboard, and code 2 opens the reference picker for the
 * field. Code 1 and any other code store the field text as the activity's creationSeed and then
 * navigate to note_input.
 */
package app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class NoteInputClickListener implements View.OnClickListener {
    public final int action;
    public final V2PreviewActivity activity;
    public final EditText inputField;

    public NoteInputClickListener(V2PreviewActivity activity, EditText inputField, int action) {
        this.action = action;
        this.activity = activity;
        this.inputField = inputField;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                inputField.requestFocus();
                // getSystemService may return null, in which case only the focus request takes
                // effect.
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                if (inputMethodManager != null) {
                    // Flag value 1 is InputMethodManager.SHOW_IMPLICIT.
                    inputMethodManager.showSoftInput(inputField, 1);
                    return;
                }
                return;
            }
            case 1: {
                activity.creationSeed = inputField.getText().toString().trim();
                activity.navigateTo("note_input");
                return;
            }
            case 2: {
                activity.showReferencePicker(inputField);
                return;
            }
            default: {
                // Unlike case 1, the text is stored untrimmed here, so leading and trailing spaces
                // are kept.
                activity.creationSeed = inputField.getText().toString();
                activity.navigateTo("note_input");
                return;
            }
        }
    }
}
