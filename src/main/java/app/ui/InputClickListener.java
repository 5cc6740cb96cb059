/*
 * Reads the text field when the button is clicked. Mode 0 passes the raw text straight to
 * submitSalesAssistant. Other modes trim the text, reject blank input with a message, require an
 * access token, and then hand the work to PreviewActionTask on the activity's background executor.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.AppUpdateStates;

import cn.brarolix.app.v2.V2PreviewActivity;

// Click handler on the preview screen: mode 0 submits the sales assistant request, any other mode starts the text analysis.
public final class InputClickListener implements View.OnClickListener {
    public final int mode;
    public final V2PreviewActivity activity;
    public final EditText input;
    public final Button button;
    public final LinearLayout layout;

    public InputClickListener(V2PreviewActivity activity, EditText input, Button button, LinearLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.button = button;
        this.layout = layout;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            case 0:
                // The text is passed untrimmed, so any blank check is left to
                // submitSalesAssistant.
                activity.submitSalesAssistant(input.getText().toString(), button, layout);
                return;
            default: {
                String text = AppUpdateStates.trimmedText(input);
                if (isBlank(text)) {
                    activity.showMessage("\u8bf7\u5148\u8f93\u5165\u884c\u4e1a\u3001\u4ea7\u54c1\u6216\u60f3\u6cd5");
                    return;
                }
                // A null token ends the click without starting any work.
                String accessToken = activity.requireAccessToken();
                if (accessToken != null) {
                    String style = activity.timeRange;
                    // The button is disabled and relabelled before the task is queued, so repeat
                    // clicks cannot start a second analysis while this one is pending.
                    button.setEnabled(false);
                    button.setText("\u6b63\u5728\u5206\u6790\u2026");
                    PreviewActionTask task = new PreviewActionTask(activity, text, style, accessToken, button, layout);
                    activity.backgroundExecutor.execute(task);
                }
                return;
            }
        }
    }

    /**
     * Walks the string by code point, so a surrogate pair counts as one character; "  " and ""
     * return true, " a" returns false.
     */
    private static boolean isBlank(String text) {
        int length = text.length();
        int i = 0;
        while (i < length) {
            int codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
