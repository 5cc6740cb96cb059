/*
 * Handles clicks for four screens, choosing the behavior from mode: a creation-studio note
 * request, an email registration step, a nickname dialog confirmation and a real-name submission.
 * Each branch reads its text inputs, validates them, updates the UI and then hands the work to a
 * task run by an executor held by the activity. The general constructor takes its views and mode
 * from the caller, while the dialog constructor fixes mode 2. The stored fields are typed loosely
 * and each branch casts them to the types it needs, so the views passed in must match the chosen
 * mode.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.AppHelpers;
import app.ui.PreviewTask5;
import app.ui.PreviewSyncTask;

import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2RealnameActivity;

public final class ActionClickListener4 implements android.view.View.OnClickListener {
  /**
   * Values 0, 1 and 2 select the matching case below; every other value falls to the real-name
   * branch.
   */
  public final int mode;
  public final Activity activity;
  public final EditText nameField;
  public final EditText emailField;
  public final TextView codeField;
  public final View imageView;
  /**
   * Holds an EditText in mode 0, a Button in mode 1, an AlertDialog in mode 2 and a String array
   * of document types otherwise; a mismatch surfaces as a ClassCastException only when clicked.
   */
  public final Object target;

  public ActionClickListener4(
      Activity activity,
      EditText nameField,
      EditText emailField,
      TextView codeField,
      View imageView,
      Object target,
      int mode) {
    this.mode = mode;
    this.activity = activity;
    this.nameField = nameField;
    this.emailField = emailField;
    this.codeField = codeField;
    this.imageView = imageView;
    this.target = target;
  }

  /**
   * Maps the profile dialog's four inputs onto the generic fields: nickname to nameField, industry
   * to emailField, goal to codeField and tone to imageView, with the dialog itself kept in target
   * so case 2 can dismiss it.
   */
  public ActionClickListener4(
      AlertDialog dialog,
      EditText nickname,
      EditText industry,
      EditText goal,
      EditText tone,
      V2PreviewActivity activity) {
    mode = 2;
    this.activity = activity;
    nameField = nickname;
    target = dialog;
    emailField = industry;
    codeField = goal;
    imageView = tone;
  }

  @Override
  public final void onClick(View clickNow) {
    switch (mode) {
      case 0:
        {
          CreationStudioActivity register = (CreationStudioActivity) activity;
          String requirement = AppUpdateStates.readText(nameField);
          // Scans by code point so a surrogate pair is tested as one character; usage becomes true
          // at the first non-whitespace one, so an empty or all-whitespace requirement shows the
          // toast instead.
          boolean usage = false;
          for (int cp, i = 0, codepointCount = requirement.length();
              i < codepointCount;
              i += Character.charCount(cp)) {
            cp = requirement.codePointAt(i);
            if (!Character.isWhitespace(cp)) {
              usage = true;
              break;
            }
          }
          if (usage) {
            register.postStatus("正在生成笔记…", true);
            // Kind 2 of BackgroundTask receives the requirement text plus the four other inputs,
            // cast here to EditText where needed.
            register.executor.execute(
                new BackgroundTask(
                    register,
                    requirement,
                    emailField,
                    (EditText) codeField,
                    (EditText) imageView,
                    (EditText) target,
                    2));
          } else {
            register.showToast("请先填写创作需求");
          }
          return;
        }
      case 1:
        {
          V2PreviewActivity activity = (V2PreviewActivity) this.activity;
          String name = AppUpdateStates.readText(nameField);
          String email = AppUpdateStates.readText(emailField);
          EditText imageCodeInput = (EditText) codeField;
          String imageCode = AppUpdateStates.readText(imageCodeInput);
          boolean pending = false;
          // The recovery flag is looked up only when the email has a non-whitespace character; the
          // key is "pending:" plus the SHA-256 hex of the email exactly as read, so any difference
          // in the text yields a different key.
          for (int cp, i = 0, codepointCount = email.length();
              i < codepointCount;
              i += Character.charCount(cp)) {
            cp = email.codePointAt(i);
            if (!Character.isWhitespace(cp)) {
              pending =
                  activity
                      .getSharedPreferences("brarolix-registration-recovery", 0)
                      .getBoolean("pending:" + AppHelpers.sha256Hex(email), false);
              break;
            }
          }
          // A pending registration blocks the request entirely, before the name or image code are
          // checked.
          if (pending) {
            activity.showMessage(
                "该邮箱有待确认的注册请求，请先登录；点击“验证邮箱并继续”可查看恢复入口。");
            return;
          }
          // Requires a non-blank name and email plus a four-digit image code.
          boolean ok = false;
          for (int codepoint, i = 0, codepointCount = name.length();
              i < codepointCount;
              i += Character.charCount(codepoint)) {
            codepoint = name.codePointAt(i);
            if (!Character.isWhitespace(codepoint)) {
              for (int cp, j = 0, emailCount = email.length();
                  j < emailCount;
                  j += Character.charCount(cp)) {
                cp = email.codePointAt(j);
                if (!Character.isWhitespace(cp)) {
                  // Reached only when both name and email hold a non-whitespace character; matches
                  // needs the whole string to be four ASCII digits, so "0427" passes while "427"
                  // or "04270" leave ok false.
                  ok = imageCode.matches("\\d{4}");
                  break;
                }
              }
              break;
            }
          }
          if (ok) {
            Button button = (Button) target;
            // The button is disabled and relabelled before queuing, so further clicks on it cannot
            // start a second request.
            button.setEnabled(false);
            button.setText("发送中…");
            activity.backgroundExecutor.execute(
                new PreviewTask5(
                    activity,
                    email,
                    name,
                    imageCode,
                    button,
                    imageCodeInput,
                    (ImageView) imageView));
            return;
          }
          activity.showMessage("请填写昵称、邮箱和 4 位图片验证码");
          return;
        }
      case 2:
        {
          V2PreviewActivity activity = (V2PreviewActivity) this.activity;
          String text = AppUpdateStates.readText(nameField);
          for (int cp, i = 0, codepointCount = text.length();
              i < codepointCount;
              i += Character.charCount(cp)) {
            cp = text.codePointAt(i);
            if (!Character.isWhitespace(cp)) {
              ((AlertDialog) target).dismiss();
              // These values are taken straight from the fields with getText rather than through
              // readText.
              String displayName = nameField.getText().toString();
              String industry = emailField.getText().toString();
              String defaultGoal = ((EditText) codeField).getText().toString();
              String defaultTone = ((EditText) imageView).getText().toString();
              String token = activity.requireAccessToken();
              if (token != null) {
                activity.backgroundExecutor.execute(
                    new BackgroundTask(
                        activity,
                        displayName,
                        industry,
                        defaultGoal,
                        defaultTone,
                        token,
                        8));
              }
              return;
            }
          }
          // Reached for an empty or all-whitespace nickname; the dialog stays open.
          activity.showMessage("昵称不能为空");
          return;
        }
      default:
        {
          V2RealnameActivity activity = (V2RealnameActivity) this.activity;
          Button submitButton = (Button) imageView;
          String[] documentTypes = (String[]) target;
          // The loading flag makes the click a no-op while a submission is running; it is set
          // before the task is queued.
          if (!activity.loading) {
            String realName = AppUpdateStates.readText(nameField);
            String idNumber = AppUpdateStates.readText(emailField);
            // Only empty values are rejected here, through isEmpty, rather than by the code-point
            // whitespace scans of the other branches.
            if (!realName.isEmpty() && !idNumber.isEmpty()) {
              activity.loading = true;
              submitButton.setEnabled(false);
              submitButton.setText("正在提交…");
              // The request id and stored token are captured at submission time; a missing token
              // is passed as an empty string.
              long requestId = activity.requestId;
              String accessToken = activity.prefs.getString("accessToken", "");
              // Only the first document type is sent; an empty array throws
              // ArrayIndexOutOfBoundsException.
              String documentType = documentTypes[0];
              activity.executor.execute(
                  new PreviewSyncTask(
                      activity,
                      accessToken,
                      realName,
                      documentType,
                      idNumber,
                      requestId,
                      emailField,
                      submitButton,
                      codeField));
            } else {
              // The error text goes into codeField, which serves as this screen's status line.
              codeField.setText("请填写真实姓名与证件号码。");
            }
          }
          return;
        }
    }
  }
}
