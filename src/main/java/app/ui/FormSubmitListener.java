/*
 * Handles the submit click for one of two forms on V2PreviewActivity, with the mode chosen by
 * which constructor built the listener. The constructor that takes the button before the code
 * field sets mode 1, and the one that takes the layout first sets mode 0. Both modes require
 * non-blank fields, disable the submit button and hand a task to activity.backgroundExecutor, or
 * show a toast when input is incomplete. Mode 0 first checks a stored pending flag for the email
 * and may show a registration result without submitting.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.AppUpdateStates;
import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Click listener for form submit.
 */
public final class FormSubmitListener implements
        View.OnClickListener {
    /**
     * Set only by the constructors; 1 selects the second case in onClick, and any other value the
     * default branch.
     */
    public final int mode;
    public final V2PreviewActivity activity;
    public final EditText nameEdit;
    public final EditText emailEdit;
    public final Button submitButton;
    public final EditText codeEdit;
    public final LinearLayout formLayout;

    /**
     * Constructs a FormSubmitListener instance.
     *
     * @param activity the activity instance
     * @param nameEdit the nameEdit view
     * @param emailEdit the emailEdit view
     * @param submitButton the submitButton view
     * @param codeEdit the codeEdit view
     * @param formLayout the formLayout view
     */
    public FormSubmitListener(V2PreviewActivity activity,
            EditText nameEdit, EditText emailEdit,
            Button submitButton, EditText codeEdit,
            LinearLayout formLayout) {
        mode = 1;
        this.activity = activity;
        this.nameEdit = nameEdit;
        this.emailEdit = emailEdit;
        this.submitButton = submitButton;
        this.codeEdit = codeEdit;
        this.formLayout = formLayout;
    }

    /**
     * Constructs a FormSubmitListener instance.
     *
     * @param activity the activity instance
     * @param formLayout the formLayout view
     * @param nameEdit the nameEdit view
     * @param emailEdit the emailEdit view
     * @param codeEdit the codeEdit view
     * @param submitButton the submitButton view
     */
    public FormSubmitListener(V2PreviewActivity activity,
            LinearLayout formLayout, EditText nameEdit,
            EditText emailEdit, EditText codeEdit,
            Button submitButton) {
        // Only the parameter order tells this constructor from the other, and that order alone
        // decides the mode.
        mode = 0;
        this.activity = activity;
        this.formLayout = formLayout;
        this.nameEdit = nameEdit;
        this.emailEdit = emailEdit;
        this.codeEdit = codeEdit;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            default:
                String name = AppUpdateStates
                        .readText(nameEdit);
                String email = AppUpdateStates
                        .readText(emailEdit);
                String code = AppUpdateStates.readText(
                        codeEdit);
                // The scan skips leading whitespace; finding a non-whitespace code point proves
                // the email is not blank, while a blank email falls through to the toast.
                int length1 = email.length();
                for (int index1 = 0; index1 < length1;) {
                    int character = email.codePointAt(
                            index1);
                    if (Character.isWhitespace(character)) {
                        index1 += Character.charCount(
                                character);
                    } else {
                        // For a non-blank email, a true flag stored under "pending:" plus the
                        // SHA-256 hex of the email in a private preferences file shows result 3
                        // and returns, skipping the name and code checks.
                        if (activity.getSharedPreferences(
                                "brarolix-registration-recovery",
                                Context.MODE_PRIVATE)
                                .getBoolean(
                                        "pending:"
                                                + AppHelpers.sha256Hex(
                                                        email),
                                        false)) {
                            activity.showRegisterResult(3,
                                    formLayout, email, "");
                            return;
                        }
                        break;
                    }
                }
                int length2 = name.length();
                // Nested scans test the name and then the email for content; only reaching the
                // innermost else means both are non-blank.
                for (int index2 = 0; index2 < length2;) {
                    int character1 = name.codePointAt(
                            index2);
                    if (Character.isWhitespace(character1)) {
                        index2 += Character.charCount(
                                character1);
                    } else {
                        int length3 = email.length();
                        for (int index3 = 0; index3 < length3;) {
                            int character2 = email.codePointAt(
                                    index3);
                            if (Character.isWhitespace(character2)) {
                                index3 += Character.charCount(
                                        character2);
                            } else {
                                // \d matches ASCII digits here, so the code must be exactly six of
                                // them; otherwise the breaks lead to the toast.
                                if (!code.matches("\\d{6}")) {
                                    break;
                                }
                                // A disabled button ignores further taps while the task is
                                // pending.
                                submitButton.setEnabled(false);
                                submitButton.setText("\u9a8c\u8bc1\u4e2d\u2026");
                                PreviewActionTask task1 =
                                        new PreviewActionTask(
                                        activity, email,
                                        code, formLayout, name,
                                        submitButton);
                                // The verification runs on the activity's executor, and the return
                                // skips the toast.
                                activity.backgroundExecutor.execute(task1);
                                return;
                            }
                        }
                        // Reached when the email is blank or the code check failed; it ends the
                        // name scan and falls to the toast.
                        break;
                    }
                }
                activity.showToast("\u8bf7\u8f93\u5165\u5b8c\u6574\u4fe1\u606f\u548c 6 \u4f4d\u90ae\u7bb1\u9a8c\u8bc1\u7801");
                break;
            case 1:
                String name1 = AppUpdateStates
                        .readText(nameEdit);
                // The same non-blank tests as the default branch, with the code-point advance in
                // the for header.
                int length4 = name1.length();
                for (int index4 = 0; index4 < length4;
                        index4 += Character.charCount(
                                name1.codePointAt(index4))) {
                    if (!Character.isWhitespace(
                            name1.codePointAt(index4))) {
                        String email1 = AppUpdateStates
                                .readText(emailEdit);
                        int length5 = email1.length();
                        for (int index5 = 0; index5 < length5;
                                index5 += Character.charCount(
                                        email1.codePointAt(index5))) {
                            if (!Character.isWhitespace(
                                    email1.codePointAt(index5))) {
                                // A null token ends the click with the button still enabled and no
                                // toast.
                                String token = activity.requireAccessToken();
                                if (token == null) {
                                    return;
                                }
                                submitButton.setEnabled(false);
                                // Only the name is trimmed here; the code and email are passed as
                                // readText returns them.
                                PreviewTask2 task2 = new PreviewTask2(
                                        activity,
                                        nameEdit.getText().toString().trim(),
                                        AppUpdateStates.readText(
                                                codeEdit),
                                        AppUpdateStates.readText(
                                                emailEdit),
                                        token,
                                        submitButton, nameEdit,
                                        emailEdit, formLayout);
                                activity.backgroundExecutor.execute(task2);
                                return;
                            }
                        }
                        // Reached only when the email is blank, leading to the toast.
                        break;
                    }
                }
                activity.showToast("\u8bf7\u586b\u5199\u5ba2\u6237\u6635\u79f0\u548c\u54a8\u8be2\u5185\u5bb9");
                break;
        }
    }
}
