/*
 * Handles a button click by reading an EditText and validating it before one of three actions:
 * opening the AI note feature, sending an email code in the background, or starting generation.
 * Blank input is rejected with a toast, and in the generation mode it also sends the user to tab
 * 2.
 */
package app.core;

import android.view.View;
import android.widget.EditText;

import cn.brarolix.app.MainActivity;

public final class InputActionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;
    public final EditText input;

    public InputActionClickListener(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        String input1;
        EditText input3 = this.input;
        switch (mode) {
            case 0:
                // The trimmed text is stored as the draft even when it turns out blank.
                String projectName = input3.getText().toString().trim();
                activity.draftPrompt = projectName;
                if (!hasVisibleText(projectName)) {
                    activity.showToast("先输入创作需求");
                    return;
                } else {
                    activity.openFeature("AI 笔记", "爆款文案 · 多平台适配");
                    return;
                }
            case 1:
                // The email is passed untrimmed here; BackgroundTask2 trims it before sending.
                input1 = input3.getText().toString();
                if (!hasVisibleText(input1)) {
                    activity.showToast("请先填写邮箱");
                    return;
                } else {
                    // Loading is shown before the request is queued. The request runs on
                    // activity.executor so the UI thread is not blocked.
                    activity.setLoading(true);
                    activity.executor.execute(new BackgroundTask2(activity, input1, 1));
                    return;
                }
            default:
                input1 = input3.getText().toString().trim();
                if (!hasVisibleText(input1)) {
                    // Switches to tab 2 and clears the draft, then re-renders before showing the
                    // hint.
                    activity.currentTab = 2;
                    activity.draftPrompt = "";
                    activity.renderPage();
                    activity.showToast("先输入创作需求，也可以到创作页选择能力");
                    return;
                } else {
                    activity.draftPrompt = input1;
                    // BackgroundTask2 action 2 sends noteType, so it is set before
                    // generation starts.
                    activity.noteType = "AI 笔记";
                    activity.startGeneration(input1);
                    return;
                }
        }
    }

    // True when the text contains at least one non-whitespace code point
    private static boolean hasVisibleText(String text) {
        // Catches more than trim() does: text of only U+3000 ideographic spaces survives trim(),
        // but Character.isWhitespace rejects every character, so it counts as blank.
        int length = text.length();
        for (int index = 0; index < length; ) {
            int codePoint = text.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
            index += Character.charCount(codePoint);
        }
        return false;
    }
}
