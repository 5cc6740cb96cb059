/*
 * Resets a two-field form after its action finishes: it enables the button and clears the content
 * and title fields before handing the container back to the activity. Kind 0 is the feedback path,
 * which also restores the button label and shows a confirmation before onFeedbackSubmitted. Every
 * other kind calls onFormReset without a message.
 */
package app.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewFormResetTask implements Runnable {
    public final int kind;
    public final V2PreviewActivity activity;
    public final Button button;
    public final EditText contentField;
    public final EditText titleField;
    public final LinearLayout container;

    public PreviewFormResetTask(V2PreviewActivity activity, Button button, EditText contentField, EditText titleField, LinearLayout container, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
        this.contentField = contentField;
        this.titleField = titleField;
        this.container = container;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                button.setEnabled(true);
                button.setText("提交反馈");
                contentField.setText("");
                titleField.setText("");
                activity.showMessage("反馈已提交");
                // The fields are cleared before the callback, so the activity receives the
                // container with an empty form.
                activity.onFeedbackSubmitted(container);
                return;
            default:
                button.setEnabled(true);
                contentField.setText("");
                titleField.setText("");
                // The default path leaves the button label untouched and shows no message.
                activity.onFormReset(container);
                return;
        }
    }
}
