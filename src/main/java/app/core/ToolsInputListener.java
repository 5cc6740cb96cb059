/*
 * Action 1 uploads the typed text as a generated plain-text file tagged with the industry from the
 * activity's input field. Every other action trims the text and passes it to redeemCode.
 */
package app.core;

import android.view.View;
import android.widget.EditText;

import cn.brarolix.app.BusinessToolsActivity;

import java.nio.charset.StandardCharsets;

public final class ToolsInputListener implements View.OnClickListener {
    public final BusinessToolsActivity activity;
    public final EditText textInput;
    public final int action;
    public ToolsInputListener(BusinessToolsActivity activity, EditText input, int action) {
        this.action = action;
        this.activity = activity;
        this.textInput = input;
    }
    @Override public final void onClick(View view) {
 switch (action) {
case 1: {
// The industry must be at least two characters long as returned by readText, or the upload stops
// with a toast.
final String industry = AppUpdateStates.readText(activity.inputField),body = AppUpdateStates.readText(textInput); if (industry.length()<2) { activity.toast("\u8bf7\u586b\u5199\u771f\u5b9e\u884c\u4e1a\u6216\u4e1a\u52a1\u540d\u79f0"); return; }
                int length = body.length();
                int index = 0;
                while (index < length) {
                    int codePoint = body.codePointAt(index);
                    if (!Character.isWhitespace(codePoint)) {
                        // The file name is demoapp- followed by the current millisecond clock and
                        // .txt. The body is encoded as UTF-8 bytes and sent as text/plain.
                        final String title = "demoapp-" + System.currentTimeMillis() + ".txt";
                        final byte[] data = body.getBytes(StandardCharsets.UTF_8); activity.setLoading(true); activity.executor.execute(new PreviewTask(activity, title, "text/plain", data, industry));
                        return;
                    }
                    index += Character.charCount(codePoint);
                }
                // Reached only when the body is empty or all whitespace.
                activity.toast("\u8bf7\u5148\u8f93\u5165\u8981\u5165\u5e93\u7684\u8d44\u6599");
 break;
}
            case 0: {
// Case 0 and the default branch do the same thing.
activity.redeemCode(textInput.getText().toString().trim());
 break;
}
            default: {
activity.redeemCode(textInput.getText().toString().trim());
 break;
}
}
}
}
