/*
 * Drives the two-step email registration screen, with each mode doing one step. Mode 0 reacts to a
 * sent email code and then queues the captcha reload, which is the default mode, on the activity's
 * executor. That default mode downloads the image captcha and posts either UiTask mode 6 with the
 * bitmap or mode 2 with an error toast back to the UI thread. Mode 1 rebuilds the page as step 2
 * and wires the invite-code field and the final register button. Modes 3 and 4 end loading and
 * send the user to the login dialog.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AuthPrefs;

import cn.brarolix.app.RegisterActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;

public final class RegisterStepTask implements Runnable {
   public final int mode;
   public final RegisterActivity activity;

   public RegisterStepTask(RegisterActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      RegisterActivity registerActivity = this.activity;
      switch(this.mode) {
         case 0: {
            registerActivity.setLoading(false);
            registerActivity.captchaInput.setText("");
            registerActivity.showToast("验证码已发送，请查看邮箱");
            // A fresh captcha is fetched after every code send, and it is fetched on the executor
            // because the default mode does blocking network I/O.
            registerActivity.executor.execute(new RegisterStepTask(registerActivity, 5));
            break;
         }
         case 1: {
            registerActivity.setLoading(false);
            // Email and nickname are read before buildPage runs, so they are taken from the step-1
            // fields and then captured by the register button's listener below.
            String email = AppUpdateStates.readText(registerActivity.emailInput);
            String nickname = registerActivity.nicknameInput.getText().toString().trim();
            registerActivity.buildPage();
            registerActivity.showStepHeader("完成注册", "邮箱已验证，请设置登录密码和联系手机号。", "步骤 2 / 2 · 创建账号");
            LinearLayout verifiedEmailCard = new LinearLayout(registerActivity);
            // Orientation 1 stacks the label above the email, in a vertical layout.
            verifiedEmailCard.setOrientation(1);
            verifiedEmailCard.setPadding(registerActivity.toPx(14), registerActivity.toPx(12), registerActivity.toPx(14), registerActivity.toPx(12));
            verifiedEmailCard.setBackground(UiStyles.gradientBackground(18.0F, Color.rgb(255, 247, 250), Color.rgb(246, 250, 255), registerActivity));
            verifiedEmailCard.addView(registerActivity.createTextView("已验证邮箱", 11, RegisterActivity.bodyColor, false));
            verifiedEmailCard.addView(registerActivity.createTextView(email, 15, RegisterActivity.titleColor, true), registerActivity.verticalMarginParams(4, 0));
            registerActivity.contentLayout.addView(verifiedEmailCard);
            EditText phoneInput = registerActivity.createInput("手机号", false);
            EditText passwordInput = registerActivity.createInput("至少 8 位密码", true);
            EditText confirmPasswordInput = registerActivity.createInput("再次输入密码", true);
            registerActivity.contentLayout.addView(registerActivity.labeledField(phoneInput, "手机号"));
            registerActivity.contentLayout.addView(registerActivity.labeledField(passwordInput, "登录密码"));
            registerActivity.contentLayout.addView(registerActivity.labeledField(confirmPasswordInput, "确认密码"));
            // A non-empty inviteCode means the user arrived with a preset inviter. In that case
            // the field shows a masked value and is locked, so the real code never appears in the
            // input.
            boolean noInviteCode = registerActivity.inviteCode.isEmpty();
            EditText inviteInput = registerActivity.createInput("选填，粘贴邀请码或邀请链接", false);
            if (!noInviteCode) {
               inviteInput.setText(AuthPrefs.maskSecret(registerActivity.inviteCode));
               inviteInput.setEnabled(false);
               inviteInput.setFocusable(false);
            }

            registerActivity.contentLayout.addView(registerActivity.labeledField(inviteInput, "推荐人（选填）"));
            // Stored on the activity so that other steps can read or update this input after the
            // page is built.
            registerActivity.inviteCodeInput = inviteInput;
            // With a preset code the hint starts empty, and resolveInviter is then called to fill
            // it in. RegisterTask writes to this same inviteHintView, either with the inviter it
            // looks up or with a fallback text.
            TextView hintView = registerActivity.createTextView(noInviteCode ? "无邀请码也可以注册；通过邀请链接或扫码进入会自动填写推荐人。" : "", 13, RegisterActivity.bodyColor, false);
            registerActivity.inviteHintView = hintView;
            registerActivity.contentLayout.addView(hintView, registerActivity.verticalMarginParams(8, 0));
            if (!noInviteCode) {
               registerActivity.resolveInviter(registerActivity.inviteCode);
            }

            GradientDrawable secondaryButtonBg = UiStyles.cardBackground(registerActivity, 19.0F);
            View scanInviteButton = registerActivity.createButton("扫一扫邀请二维码", RegisterActivity.accentColor, secondaryButtonBg);
            scanInviteButton.setOnClickListener(new ActionClickListener(registerActivity, 0));
            registerActivity.contentLayout.addView(scanInviteButton, registerActivity.fieldLayoutParams(48, 12));
            View registerButton = registerActivity.createButton("完成注册并进入工作台", -1, UiStyles.accentGradient(registerActivity, 19.0F));
            UiStyles.applyElevation(registerButton, 6.0F);
            // The listener captures the three password and phone inputs, the invite input, and the
            // email and nickname values taken above. It is wired here after all the fields exist.
            registerButton.setOnClickListener(new ActionClickListener7(registerActivity, passwordInput, confirmPasswordInput, inviteInput, email, nickname, phoneInput));
            registerActivity.contentLayout.addView(registerButton, registerActivity.fieldLayoutParams(56, 16));
            break;
         }
         case 2: {
            registerActivity.showToast("图片验证码加载失败，点击图片重试");
            break;
         }
         case 3: {
            registerActivity.setLoading(false);
            registerActivity.showLoginDialog("账号已创建，请去登录。");
            break;
         }
         case 4: {
            registerActivity.setLoading(false);
            registerActivity.showLoginDialog("注册已完成，但登录令牌为空，请返回登录页");
            break;
         }
         // Every mode other than 0 to 4 falls through to this captcha download. Mode 5 is the
         // value that mode 0 queues.
         default: {
            HttpURLConnection connection = null;
            try {
               // Appending the current time as the v parameter makes each request URL different,
               // so a cached image is not reused when the captcha is refreshed.
               connection = ApiClient.openConnection(RegisterActivity.baseUrl + "/api/v1/auth/register-code/captcha?v=" + System.currentTimeMillis());
               connection.setConnectTimeout(12000);
               connection.setReadTimeout(20000);
               connection.setRequestProperty("User-Agent", "VendorNativeAndroid/1.0.25");
               // Status codes of 400 and above are treated as failure before the body is read.
               // They raise the exception that leads to the mode 2 toast.
               if (connection.getResponseCode() >= 400) {
                  throw new IllegalStateException("图片验证码加载失败");
               }

               Bitmap bitmap;
               try (InputStream stream = connection.getInputStream()) {
                  // decodeStream returns null for data it cannot decode, and that case is turned
                  // into an exception below. The stream is closed by try-with-resources before the
                  // check.
                  bitmap = BitmapFactory.decodeStream(stream);
               }

               if (bitmap == null) {
                  throw new IllegalStateException("图片验证码解析失败");
               }

               // The decoded bitmap is passed to UiTask mode 6 on the UI thread, since views may
               // only be updated there.
               registerActivity.runOnUiThread(new UiTask(registerActivity, bitmap, 6));
            } catch (Exception e) {
               // Every failure, including a timeout, an HTTP error or a bad image, ends in the
               // same mode 2 toast, which tells the user to tap the image to retry.
               registerActivity.runOnUiThread(new RegisterStepTask(registerActivity, 2));
            } finally {
               // The connection is released in finally, whether or not the download succeeded.
               if (connection != null) {
                  connection.disconnect();
               }
            }
         }
      }

   }
}
