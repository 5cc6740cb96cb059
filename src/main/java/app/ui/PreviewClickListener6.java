/*
 * Handles four preview-screen buttons, chosen by mode. Mode 0 copies the title, body and the
 * activity's cover text to the clipboard, mode 1 saves the draft in the background, mode 2 hands
 * the text to the activity's share method, and any other mode opens NoteCoverActivity. The save
 * and cover paths read both inputs through AppUpdateStates.readText and act only when each one
 * holds at least one non-whitespace code point.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.core.AppUpdateStates;
import cn.brarolix.app.v2.NoteCoverActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewClickListener6 implements View.OnClickListener {

    public final int mode;

    public final V2PreviewActivity activity;
    public final EditText titleInput;
    public final EditText bodyInput;

    public PreviewClickListener6(V2PreviewActivity activity, EditText titleInput, EditText bodyInput, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.titleInput = titleInput;
        this.bodyInput = bodyInput;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                activity.getClass();
                // Title, body and cover text are separated by blank lines.
                String copyText = titleInput.getText() + "\n\n" + bodyInput.getText() + "\n\n" + activity.coverText;
                ((ClipboardManager) activity.getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("示例应用", copyText));
                activity.showMessage("已复制到剪贴板");
                break;
            case 1:
                activity.getClass();
                Button button = (Button) v;
                String title = AppUpdateStates.readText(titleInput);
                String body = AppUpdateStates.readText(bodyInput);

                boolean hasVisibleTitle = false;
                // Steps by code point so a surrogate pair is tested as one character, and stops at
                // the first non-whitespace one.
                for (int index = 0; index < title.length(); index += Character.charCount(title.codePointAt(index))) {
                    if (!Character.isWhitespace(title.codePointAt(index))) {
                        hasVisibleTitle = true;
                        break;
                    }
                }
                boolean hasVisibleBody = false;
                // The body is scanned only when the title passed, so hasVisibleBody stays false if
                // either field is blank, and one message covers both cases.
                if (hasVisibleTitle) {
                    for (int index = 0; index < body.length(); index += Character.charCount(body.codePointAt(index))) {
                        if (!Character.isWhitespace(body.codePointAt(index))) {
                            hasVisibleBody = true;
                            break;
                        }
                    }
                }

                if (!hasVisibleBody) {
                    activity.showMessage("请填写标题与正文");
                } else {
                    String draft = title + "\n" + body;
                    // A draft equal to activity.savedDraft gets a message and is not sent again.
                    if (draft.equals(activity.savedDraft)) {
                        activity.showMessage("这份新稿已经保存，可在资产查看");
                    } else {
                        // With a null token nothing more happens on this click and the button
                        // stays enabled.
                        String token = activity.requireAccessToken();
                        if (token != null) {
                            JobTracker session = activity.eventBus.newSession(token);
                            String tags = activity.coverText;
                            // A missing industry entry is sent as an empty string.
                            String industry = (String) activity.cache.getOrDefault("所属行业", "");
                            // The button is disabled and relabelled before the task is queued, so
                            // it cannot start a second save while one is running; PreviewTask2
                            // gets the button, the draft and the tracker made for this token.
                            button.setEnabled(false);
                            button.setText("保存中");
                            activity.backgroundExecutor.execute(new PreviewTask2(activity, session, title, body, industry, tags, token, draft, button));
                        }
                    }
                }
                break;
            case 2:
                activity.getClass();
                // The cover text is appended to the body after a blank line, and the third
                // argument is passed as an empty string.
                activity.shareContent(titleInput.getText().toString(), bodyInput.getText().toString() + "\n\n" + activity.coverText, "");
                break;
            default:
                activity.getClass();
                String noteTitle = AppUpdateStates.readText(titleInput);
                String noteBody = AppUpdateStates.readText(bodyInput);

                boolean hasVisibleTitle2 = false;
                for (int index = 0; index < noteTitle.length(); index += Character.charCount(noteTitle.codePointAt(index))) {
                    if (!Character.isWhitespace(noteTitle.codePointAt(index))) {
                        hasVisibleTitle2 = true;
                        break;
                    }
                }
                boolean hasVisibleBody2 = false;
                if (hasVisibleTitle2) {
                    for (int index = 0; index < noteBody.length(); index += Character.charCount(noteBody.codePointAt(index))) {
                        if (!Character.isWhitespace(noteBody.codePointAt(index))) {
                            hasVisibleBody2 = true;
                            break;
                        }
                    }
                }

                if (!hasVisibleBody2) {
                    activity.showMessage("请先填写笔记标题和正文");
                } else {
                    // The checked text is stored on the activity as well as sent in the extras.
                    activity.noteTitle = noteTitle;
                    activity.noteBody = noteBody;
                    // Unlike the save path, a missing industry here falls back to a non-empty
                    // default.
                    activity.startActivity(new Intent(activity, NoteCoverActivity.class).putExtra("title", noteTitle).putExtra("body", noteBody).putExtra("tags", activity.coverText).putExtra("industry", (String) activity.cache.getOrDefault("所属行业", "图文笔记")));
                }
                break;
        }
    }
}
