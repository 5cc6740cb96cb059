/*
 * Fills an input with a preset value on click and records that value as activity.draftPrompt, so
 * the chosen text survives even without an input field.
 */
package app.core;

import android.view.View;
import android.widget.EditText;

import cn.brarolix.app.MainActivity;

public final class FieldFillClickListener implements View.OnClickListener {
    public final EditText editText;
    public final int mode;
    public final MainActivity activity;
    public final String value;

    public FieldFillClickListener(MainActivity activity, EditText editText, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.editText = editText;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        String nextValue = this.value;
        EditText input = this.editText;
        // Mode 0 assumes editText is non-null. Other modes accept null and then only store the
        // draft and confirm the choice with a toast.
        switch (mode) {
            case 0:
                input.setText(nextValue);
                // Moves the cursor to the end of the inserted text.
                input.setSelection(input.length());
                activity.draftPrompt = nextValue;
                return;
            default:
                if (input != null) {
                    input.setText(nextValue);
                    input.setSelection(input.getText().length());
                    activity.draftPrompt = nextValue;
                } else {
                    activity.draftPrompt = nextValue;
                    activity.showToast("已选择：" + nextValue);
                }
        }
    }
}
