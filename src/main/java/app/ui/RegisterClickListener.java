/*
 * On click, validates the registration form and, if it passes, disables the submit button and
 * starts an ActivityTask on the activity's background executor. Checks run in order: matching
 * passwords, then the invite code, then a non-blank phone and a password of at least 8 chars; each
 * failure shows a toast and returns. The invite code is the activity's own when set. Otherwise it
 * is defaultInvite when skipInvite is true, or else the invite field parsed by
 * AuthPrefs.parseInviteCode.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.AppUpdateStates;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class RegisterClickListener implements View.OnClickListener {
    public final V2PreviewActivity activity;
    public final EditText passwordField;
    public final EditText confirmField;
    public final String defaultInvite;
    public final boolean skipInvite;
    public final EditText inviteField;
    public final LinearLayout container;
    public final String email;
    public final String nickname;
    public final EditText phoneField;
    public final String ticket;
    public final Button submitButton;

    public RegisterClickListener(V2PreviewActivity activity, EditText passwordField, EditText confirmField, String defaultInvite,
                                  boolean skipInvite, EditText inviteField, LinearLayout container, String email, String nickname,
                                  EditText phoneField, String ticket, Button submitButton) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.defaultInvite = defaultInvite;
        this.skipInvite = skipInvite;
        this.inviteField = inviteField;
        this.container = container;
        this.email = email;
        this.nickname = nickname;
        this.phoneField = phoneField;
        this.ticket = ticket;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        if (passwordField.getText().toString().equals(this.confirmField.getText().toString())) {
            // An empty activity.inviteCode with skipInvite true keeps defaultInvite; with
            // skipInvite false the code is replaced from the field below.
            String inviteCode = activity.inviteCode.isEmpty() ? defaultInvite : activity.inviteCode;
            if (activity.inviteCode.isEmpty() && !this.skipInvite) {
                String inviteText = AppUpdateStates.readText(inviteField);
                // An empty field is allowed and sends an empty code, while non-empty text that
                // parseInviteCode rejects (returns null) stops registration.
                inviteCode = inviteText.isEmpty() ? "" : AuthPrefs.parseInviteCode(inviteText);
                if (inviteCode == null) {
                    activity.showToast("请填写有效邀请码或官方邀请链接，也可以留空");
                    return;
                }
            }
            String rawPhone = phoneField.getText().toString();
            String password = passwordField.getText().toString();
            // The phone is trimmed before both the blank check and submission.
            String phone = rawPhone.trim();
            int length = phone.length();
            int i = 0;
            // Scans for the first non-whitespace code point, since trim removes only chars up to
            // U+0020; a phone of only U+3000 spaces still counts as blank.
            while (true) {
                if (i < length) {
                    int codePointAt = phone.codePointAt(i);
                    if (!Character.isWhitespace(codePointAt)) {
                        // The password length is checked only once a visible phone char is found,
                        // and both failures fall through to the same toast.
                        if (password.length() >= 8) {
                            // Disabling the button before the task is queued keeps a second tap
                            // from starting another registration.
                            submitButton.setEnabled(false);
                            submitButton.setText("注册中…");
                            // The saved accessToken, or an empty string when none is stored, goes
                            // with the task.
                            ActivityTask task = new ActivityTask(activity, email, inviteCode, ticket, nickname, phone, password, container,
                                    activity.prefs.getString("accessToken", ""), submitButton);
                            activity.backgroundExecutor.execute(task);
                            return;
                        }
                        break;
                    }
                    i += Character.charCount(codePointAt);
                } else {
                    break;
                }
            }
            activity.showToast("请填写手机号，密码至少 8 位");
            return;
        }
        activity.showToast("两次输入的密码不一致");
    }
}
