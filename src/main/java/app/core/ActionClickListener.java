/*
 * Handles clicks for several buttons on the registration screen, each listener created with an
 * action code that picks what the click does. Code 0 opens the QR scanner for a result, and code 1
 * queues a registration step on the activity's executor. Code 2 checks nickname, email and a
 * 4-digit captcha before queuing the request that sends the email code. Code 3 checks the 6-digit
 * email code before queuing the verification task. Any other code closes the activity.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import cn.brarolix.app.RegisterActivity;
import cn.brarolix.app.v2.V2QrScanActivity;

public final class ActionClickListener implements android.view.View.OnClickListener {
    /**
     * Fixed at construction; only 0 to 3 have their own branch, every other value finishes the
     * activity.
     */
    public final int action;
    public final RegisterActivity activity;

    public ActionClickListener(RegisterActivity registerActivity, int i) {
        this.action = i;
        this.activity = registerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Request code 4001 marks this launch so the activity's result callback can tell
                // the scan result apart.
                activity.startActivityForResult(new Intent(activity, V2QrScanActivity.class), 4001);
                return;
            case 1:
                activity.executor.execute(new RegisterStepTask(activity, 5));
                return;
            case 2:
                String nickname = AppUpdateStates.trimmedText(activity.nicknameInput);
                String email = AppUpdateStates.trimmedText(activity.emailInput);
                String captChaCode = AppUpdateStates.trimmedText(activity.captchaInput);
                boolean z = false;
                int i = 0;
                // Sets z on the first code point that is not whitespace, so an empty or
                // all-whitespace nickname fails; stepping by charCount keeps surrogate pairs
                // whole.
                while (i < nickname.length()) {
                    int codePointAt = nickname.codePointAt(i);
                    if (!Character.isWhitespace(codePointAt)) {
                        z = true;
                        break;
                    }
                    i += Character.charCount(codePointAt);
                }
                if (z) {
                    z = false;
                    int i2 = 0;
                    while (i2 < email.length()) {
                        int codePointAt2 = email.codePointAt(i2);
                        if (!Character.isWhitespace(codePointAt2)) {
                            z = true;
                            break;
                        }
                        i2 += Character.charCount(codePointAt2);
                    }
                    // matches() must cover the whole string and \d is ASCII-only by default, so
                    // "12a4" or "123" is rejected with the same toast.
                    if (z && captChaCode.matches("\\d{4}")) {
                        // The loading state is switched on here on the UI thread, before the
                        // request is handed to the background executor.
                        activity.setLoading(true);
                        activity.executor.execute(new ActivityTask(activity, email, nickname, captChaCode, 4));
                        return;
                    }
                    activity.showToast("请填写昵称、邮箱和 4 位图片验证码");
                    return;
                }
                activity.showToast("请填写昵称、邮箱和 4 位图片验证码");
                return;
            case 3:
                String emailText = AppUpdateStates.trimmedText(activity.emailInput);
                String verificationCode = AppUpdateStates.trimmedText(activity.emailCodeInput);
                // Exactly six ASCII digits; anything else shows a toast and queues no request.
                if (!verificationCode.matches("\\d{6}")) {
                    activity.showToast("请输入 6 位邮箱验证码");
                    return;
                } else {
                    activity.setLoading(true);
                    // The first value passed is the email field's text.
                    activity.executor.execute(new TaskRunnable((Object) activity, (Object) emailText, (Object) verificationCode, 5));
                    return;
                }
            default:
                activity.finish();
                return;
        }
    }
}
