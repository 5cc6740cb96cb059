/*
 * Handles clicks for five forms, with the mode value choosing which: published-content analysis
 * (0), registration (1), feedback (2), email login (3) and, for any other value, a wallet overview
 * reload. Each constructor packs its form's widgets and values into the same six generic fields,
 * so a field's runtime type depends on the mode and onClick casts it back. In modes 0 to 3 the
 * click first checks the inputs for non-whitespace text. It then either shows a toast and stops,
 * or marks the screen busy and hands a task to the host activity's executor. No task is submitted
 * until every check in its mode passes.
 */
package app.core;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ActivityTask;
import app.ui.AuthPrefs;
import app.ui.SupabaseLoginTask;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.RegisterActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

/** 按模式码分派的多个表单按钮点击处理。 */
public final class ActionClickListener7 implements View.OnClickListener {

    /**
     * Selects the branch in onClick: 0 to 3 pick a form, and any other value reloads the wallet
     * overview.
     */
    public final int mode;

    /**
     * Cast in onClick to the activity type the mode expects, so a host of another type throws
     * ClassCastException.
     */
    public final Activity activity;

    public final View firstView;

    public final View secondView;

    /**
     * Cast to EditText in modes 0 to 3, and passed on as a plain TextView only in the wallet mode.
     */
    public final TextView titleField;

    /**
     * Declared as Object because, across the modes, this field and the next two hold views,
     * Strings or one-element arrays.
     */
    public final Object thirdView;

    public final Object fourthView;

    public final Object fifthView;

    /**
     * Used for mode 0 and the wallet mode. The arguments fill fields by position rather than by
     * name: the fourthView argument fills thirdView, fifthView fills fourthView and thirdView
     * fills fifthView. In mode 0 the order is title, content, then the reads, likes, favorites and
     * comments inputs. In the wallet mode the first, second and last View arguments must be
     * LinearLayouts.
     */
    public ActionClickListener7(Activity activity, View firstView, View secondView, TextView titleField, TextView fourthView,
                         TextView fifthView, View thirdView, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstView = firstView;
        this.secondView = secondView;
        this.titleField = titleField;
        this.thirdView = fourthView;
        this.fourthView = fifthView;
        this.fifthView = thirdView;
    }

    /**
     * Mode 1 (registration): the email and nickname are handed to the background task unchanged.
     */
    public ActionClickListener7(RegisterActivity registerActivity, EditText passwordInput,
                         EditText repeatPasswordInput, EditText inviteCodeInput, String email,
                         String nickname, EditText phoneInput) {
        // The phone input goes in thirdView and the two strings in fourthView and fifthView, which
        // case 1 casts back to EditText and String.
        this.mode = 1;
        this.activity = registerActivity;
        this.firstView = passwordInput;
        this.secondView = repeatPasswordInput;
        this.titleField = inviteCodeInput;
        this.fourthView = email;
        this.fifthView = nickname;
        this.thirdView = phoneInput;
    }

    /**
     * Builds the login listener (mode 3). codeMode is kept as the caller's array and codeMode[0]
     * is read on each click: true takes the secret from codeInput, false from passwordInput.
     */
    public ActionClickListener7(V2PreviewActivity previewActivity, CheckBox agreementCheckbox, EditText emailInput,
                         boolean[] codeMode, EditText codeInput, EditText passwordInput, Button submitButton) {
        this.mode = 3;
        this.activity = previewActivity;
        this.thirdView = agreementCheckbox;
        this.firstView = emailInput;
        this.fourthView = codeMode;
        this.secondView = codeInput;
        this.titleField = passwordInput;
        this.fifthView = submitButton;
    }

    /**
     * Mode 2 (feedback): category[0] is likewise read at click time, so a later change by the
     * caller still takes effect.
     */
    public ActionClickListener7(V2PreviewActivity previewActivity, String[] category, EditText titleInput, EditText contentInput,
                         EditText contactInput, Button submitButton, LinearLayout resultPanel) {
        this.mode = 2;
        this.activity = previewActivity;
        this.thirdView = category;
        this.firstView = titleInput;
        this.secondView = contentInput;
        this.titleField = contactInput;
        // The submit button goes in fourthView and the result panel in fifthView. Case 2 disables
        // the button and passes both to the task.
        this.fourthView = submitButton;
        this.fifthView = resultPanel;
    }

    @Override
    public final void onClick(View view) {
        // Starts as the empty invite code, which case 1 keeps when the invite field is left blank.
        String inviteCode = "";
        // Scan position used by case 0 for the title and by case 1 for the registration ticket.
        int offset = 0;
        Activity host = this.activity;
        switch (mode) {
            case 0: {
                BusinessToolsActivity businessToolsActivity = (BusinessToolsActivity) host;
                // The getClass() result is unused; the call only dereferences the host, so a null
                // host throws NullPointerException before any field is read.
                businessToolsActivity.getClass();
                String publishedTitle = AppUpdateStates.readText((EditText) firstView);
                int length = publishedTitle.length();
                // Skips whitespace one code point at a time, and the first non-whitespace one
                // sends the form. Stepping by charCount keeps a two-char supplementary character
                // from being split. Example: a title of three spaces ends the loop with offset 3
                // and reaches the toast below.
                while (offset < length) {
                    int codePoint = publishedTitle.codePointAt(offset);
                    if (Character.isWhitespace(codePoint)) {
                        offset += Character.charCount(codePoint);
                    } else {
                        // Only the title is required. The content may be blank, and the four
                        // counts are read as they are.
                        String publishedContent = AppUpdateStates.readText((EditText) secondView);
                        int reads = BusinessToolsActivity.parseIntText((EditText) titleField);
                        int likes = BusinessToolsActivity.parseIntText((EditText) thirdView);
                        int favorites = BusinessToolsActivity.parseIntText((EditText) fourthView);
                        int comments = BusinessToolsActivity.parseIntText((EditText) fifthView);
                        // The loading state is set before the task is queued.
                        businessToolsActivity.setLoading(true);
                        FeedbackTask analysisTask = new FeedbackTask(businessToolsActivity, publishedTitle,
                                publishedContent, reads, likes, favorites, comments);
                        businessToolsActivity.executor.execute(analysisTask);
                        return;
                    }
                }
                businessToolsActivity.toast("请填写已发布内容标题");
                return;
            }
            case 1: {
                RegisterActivity registerActivity = (RegisterActivity) host;
                registerActivity.getClass();
                EditText passwordInput = (EditText) firstView;
                // The passwords are compared before the invite code or phone is looked at, so a
                // mismatch is reported even when other fields are also wrong.
                if (!passwordInput.getText().toString().equals(((EditText) secondView).getText().toString())) {
                    registerActivity.showToast("两次输入的密码不一致");
                    return;
                }
                // An invite code already held by the activity wins over the text field, which is
                // then not read at all.
                String parsedInviteCode = !registerActivity.inviteCode.isEmpty() ? registerActivity.inviteCode : "";
                if (registerActivity.inviteCode.isEmpty()) {
                    String rawCode = AppUpdateStates.readText((EditText) titleField);
                    // A blank field leaves inviteCode as "" and is accepted. Only non-empty text
                    // goes through parseInviteCode, and a null result from it is rejected below.
                    if (!rawCode.isEmpty()) {
                        inviteCode = AuthPrefs.parseInviteCode(rawCode);
                    }
                    if (inviteCode == null) {
                        registerActivity.showToast("请填写有效邀请码或官方邀请链接，也可以留空");
                        return;
                    }
                } else {
                    inviteCode = parsedInviteCode;
                }
                // phone is sent to the task as typed; the trimmed copy is used only for the blank
                // check.
                String phone = ((EditText) thirdView).getText().toString();
                String password = passwordInput.getText().toString();
                String trimmedPhone = phone.trim();
                int length = trimmedPhone.length();
                int phoneIndex = 0;
                // trim removes only characters up to U+0020, and this loop also skips other
                // whitespace code points, so a phone made only of ideographic spaces still counts
                // as blank. A blank phone and a short password share the same toast.
                while (phoneIndex < length) {
                    int codePoint = trimmedPhone.codePointAt(phoneIndex);
                    if (Character.isWhitespace(codePoint)) {
                        phoneIndex += Character.charCount(codePoint);
                    } else {
                        // The length counts UTF-16 units, so "1234567" is rejected and "12345678"
                        // passes.
                        if (password.length() < 8) {
                            registerActivity.showToast("请填写手机号，密码至少 8 位");
                            return;
                        }
                        String registrationTicket = registerActivity.registrationTicket;
                        int ticketLength = registrationTicket.length();
                        // offset is still 0 here because mode 0 never runs in the same call. A
                        // blank registrationTicket sends the user back to the register step instead
                        // of submitting.
                        while (offset < ticketLength) {
                            int codePoint2 = registrationTicket.codePointAt(offset);
                            if (Character.isWhitespace(codePoint2)) {
                                offset += Character.charCount(codePoint2);
                            } else {
                                registerActivity.setLoading(true);
                                // BackgroundTask gets mode 3 and the email and nickname captured
                                // at construction.
                                BackgroundTask task = new BackgroundTask(registerActivity,
                                        (String) fourthView, (String) fifthView, phone, password, inviteCode,
                                        3);
                                registerActivity.executor.execute(task);
                                return;
                            }
                        }
                        registerActivity.showToast("邮箱验证已失效，请重新验证");
                        registerActivity.buildRegisterStep();
                        return;
                    }
                }
                registerActivity.showToast("请填写手机号，密码至少 8 位");
                return;
            }
            case 2: {
                V2PreviewActivity previewActivity = (V2PreviewActivity) host;
                previewActivity.getClass();
                String selectedType = ((String[]) thirdView)[0];
                EditText titleInput = (EditText) firstView;
                String title = AppUpdateStates.readText(titleInput);
                EditText contentInput = (EditText) secondView;
                String content = AppUpdateStates.readText(contentInput);
                int titleLength = title.length();
                int index = 0;
                while (index < titleLength) {
                    int codePoint = title.codePointAt(index);
                    if (Character.isWhitespace(codePoint)) {
                        index += Character.charCount(codePoint);
                    } else {
                        int contentLength = content.length();
                        int contentIndex = 0;
                        // Both title and content must be non-blank. The break below leaves the
                        // outer loop and falls through to the same toast.
                        while (contentIndex < contentLength) {
                            int codePoint2 = content.codePointAt(contentIndex);
                            if (Character.isWhitespace(codePoint2)) {
                                contentIndex += Character.charCount(codePoint2);
                            } else {
                                // requireAccessToken is called only after both texts pass. A null
                                // result ends the click with nothing queued and the button left as
                                // it was.
                                String accessToken = previewActivity.requireAccessToken();
                                if (accessToken == null) {
                                    return;
                                }
                                String contact = AppUpdateStates.readText((EditText) titleField);
                                Button replicateButton = (Button) fourthView;
                                // The button is disabled and relabelled before queuing, and
                                // ActivityTask receives it along with both inputs and the result
                                // panel.
                                replicateButton.setEnabled(false);
                                replicateButton.setText("正在提交…");
                                ActivityTask task = new ActivityTask(previewActivity, selectedType, title,
                                        content, contact, accessToken, replicateButton,
                                        titleInput, contentInput, (LinearLayout) fifthView);
                                previewActivity.backgroundExecutor.execute(task);
                                return;
                            }
                        }
                        break;
                    }
                }
                previewActivity.showToast("请填写反馈标题和内容");
                return;
            }
            case 3: {
                V2PreviewActivity previewActivity = (V2PreviewActivity) host;
                previewActivity.getClass();
                // The agreement box is checked before the texts, so it is reported first even when
                // the fields are empty.
                if (!((CheckBox) thirdView).isChecked()) {
                    previewActivity.showToast("请先阅读并同意用户协议和隐私政策");
                    return;
                }
                String email = ((EditText) firstView).getText().toString();
                boolean otpMode = ((boolean[]) fourthView)[0];
                String secret = (otpMode ? ((EditText) secondView).getText() : ((EditText) titleField).getText())
                        .toString();
                // Both values are trimmed, and the trimmed forms go to the task. The loops below
                // also reject strings made only of other whitespace code points.
                String trimmedEmail = email.trim();
                String trimmedSecret = secret.trim();
                int length = trimmedEmail.length();
                int index = 0;
                while (index < length) {
                    int codePoint = trimmedEmail.codePointAt(index);
                    if (Character.isWhitespace(codePoint)) {
                        index += Character.charCount(codePoint);
                    } else {
                        int secretLength = trimmedSecret.length();
                        int secretIndex = 0;
                        while (secretIndex < secretLength) {
                            int codePoint2 = trimmedSecret.codePointAt(secretIndex);
                            if (Character.isWhitespace(codePoint2)) {
                                secretIndex += Character.charCount(codePoint2);
                            } else {
                                Button submitButton = (Button) fifthView;
                                submitButton.setEnabled(false);
                                submitButton.setText("登录中…");
                                LinearLayout resultContainer = previewActivity.contentLayout;
                                // Falls back to "" when no accessToken key is stored.
                                String accessToken = previewActivity.prefs.getString("accessToken", "");
                                SupabaseLoginTask task = new SupabaseLoginTask(previewActivity, trimmedEmail,
                                        otpMode, trimmedSecret, resultContainer, accessToken, submitButton);
                                previewActivity.backgroundExecutor.execute(task);
                                return;
                            }
                        }
                        break;
                    }
                }
                // The message names the field the current mode needs, and it appears when either
                // the email or the secret is blank.
                previewActivity.showToast(otpMode ? "请填写邮箱和验证码" : "请填写邮箱和密码");
                return;
            }
            default: {
                // No input checks here: every click reloads the wallet overview, passing true as
                // the last argument.
                LinearLayout resultPanel = (LinearLayout) firstView;
                LinearLayout fragmentLayout = (LinearLayout) secondView;
                TextView titleField2 = this.titleField;
                TextView fourthField = (TextView) thirdView;
                TextView fifthField = (TextView) fourthView;
                LinearLayout container = (LinearLayout) fifthView;
                ((V2PreviewActivity) host).loadWalletOverview(resultPanel, fragmentLayout, titleField2,
                        fourthField, fifthField, container, true);
                return;
            }
        }
    }
}
