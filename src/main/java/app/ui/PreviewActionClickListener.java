/*
 * Handles two preview actions, chosen by kind. Kind 0 opens an info dialog for a stored asset, and
 * any other kind submits a published-content review. The Object fields hold different types per
 * kind: kind 0 needs Strings for all of them, while the other kind needs EditTexts and a Button in
 * source, so each constructor call must match its kind.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewActionClickListener implements View.OnClickListener {
    public final int kind;
    public final V2PreviewActivity activity;
    public final Object title;
    public final Object body;
    public final Object detail;
    public final Object state;
    public final Object mediaId;
    public final Object fileName;
    public final Object source;
    public final android.widget.LinearLayout layout;

    public PreviewActionClickListener(V2PreviewActivity activity, Object title, Object body, Object detail, Object state, Object mediaId, Object fileName, Object source, android.widget.LinearLayout layout, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.detail = detail;
        this.state = state;
        this.mediaId = mediaId;
        this.fileName = fileName;
        this.source = source;
        this.layout = layout;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
            case 0:
                {
                    String source = (String) this.source;
                    // Stops if the layout no longer belongs to the current session for this
                    // source.
                    if (!activity.isCurrentSession(layout, source)) break;
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                            .setTitle((String) title).setMessage((String) body + "\n" + (String) detail).setNegativeButton("关闭", null);
                    String accessToken = activity.prefs.getString("accessToken", "");

                    android.widget.LinearLayout contentLayout = activity.contentLayout;
                    boolean activityState = (!activity.isFinishing() && !activity.isDestroyed());
                    // A non-null approved value means the asset may be used, so the dialog offers
                    // "用于创作". Otherwise a state of "failed" swaps the message and offers
                    // re-import. Any other state just shows the dialog with its close button.
                    if (AppHelpers.pickApprovedValue((String) state, (String) mediaId, (String) fileName, source, accessToken, layout, contentLayout, activityState) != null) {
                        builder.setPositiveButton("用于创作", new PreviewDialogClickListener(layout, activity, (String) state, (String) mediaId, (String) fileName, source));
                    } else if ("failed".equals(state)) {
                        builder.setMessage((String) body + "\n" + (String) detail + "\n这份资料尚未成功入库，不能用于创作。请检查文件后重新导入。").setPositiveButton("重新导入", new DialogClickListener(activity, source, layout, 0));
                    }
                    builder.show();
                    break;
                }
            default:
                {
                    // The title is checked after trim and code point scanning, but the body is
                    // sent exactly as typed.
                    String savedTitle = ((EditText) title).getText().toString(), savedBody = ((EditText) body).getText().toString();
                    String normalizedTitle = savedTitle.trim();
                    boolean blank = true;
                    // trim removes only characters up to U+0020, so this loop also catches other
                    // Unicode whitespace: a title made of a single U+3000 survives trim, yet every
                    // code point is whitespace and it stays blank.
                    for (int i = 0; i < normalizedTitle.length(); ) {
                        int codePoint = normalizedTitle.codePointAt(i);
                        if (!Character.isWhitespace(codePoint)) {
                            blank = false;
                            break;
                        }
                        i += Character.charCount(codePoint);
                    }
                    if (blank) {
                        activity.showToast("请填写已发布内容标题");
                        break;
                    }
                    // 取不到访问令牌时不提交。
                    final String accessToken = activity.requireAccessToken();
                    if (accessToken == null) break;
                    final Button submitButton = (Button) source;
                    // Disables the button before queuing the task so a second tap cannot submit
                    // twice. The task receives the button to restore it later.
                    submitButton.setEnabled(false);
                    submitButton.setText("正在复盘…");
                    activity.backgroundExecutor.execute(new ActivityTask(activity, normalizedTitle, savedBody, (EditText) detail, (EditText) state, (EditText) mediaId, (EditText) fileName, accessToken, submitButton, layout));
                    break;
                }
        }
    }
}
