/*
 * Holds registration follow-ups that carry a text value. Mode 0 looks up the inviter for an invite
 * code off the UI thread, then posts UiTask mode 8 on success or this class's default mode on
 * failure. Modes 1 and 2 end loading and open the login dialog with a message. The default mode
 * writes a masked fallback hint into the activity's inviteHintView.
 */
package app.core;

import android.widget.TextView;

import app.ui.ApiClient;
import app.ui.QrCodeDecoder;
import app.ui.PartnerClient;
import app.ui.AuthPrefs;

import cn.brarolix.app.RegisterActivity;

public final class RegisterTask implements Runnable {
   public final int mode;
   public final RegisterActivity activity;
   public final String text;

   public RegisterTask(RegisterActivity activity, String text, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.text = text;
   }

   @Override
   public final void run() {
      String text = this.text;
      switch(this.mode) {
         case 0: {
            try {
               // This is a network lookup, so the whole mode must run off the main thread; only
               // its results are posted back with runOnUiThread.
               QrCodeDecoder inviter = PartnerClient.resolveInvitation(new ApiClient(), text);
               activity.runOnUiThread(new UiTask(activity, inviter, 8));
            } catch (Exception e) {
               // On failure the same invite code is re-posted with mode 3, which lands in the
               // default branch and shows the masked code with an unconfirmed-inviter note.
               activity.runOnUiThread(new RegisterTask(activity, text, 3));
            }
            break;
         }
         case 1: {
            activity.setLoading(false);
            // Fall back to the default message when the given text is blank
            int index = 0;
            int length = text.length();
            while (true) {
               if (index >= length) {
                  text = "该邮箱已注册，请直接去登录。";
                  break;
               }
               int codePoint = text.codePointAt(index);
               if (!Character.isWhitespace(codePoint)) {
                  break;
               }
               index += Character.charCount(codePoint);
            }
            activity.showLoginDialog(text);
            break;
         }
         case 2: {
            activity.setLoading(false);
            activity.showLoginDialog(text);
            break;
         }
         default: {
            TextView hintView = activity.inviteHintView;
            // The hint view is null-checked because it exists only after step 2 of the page has
            // been built.
            if (hintView != null) {
               hintView.setText("邀请码：" + AuthPrefs.maskSecret(text) + "\n邀请人信息暂未确认，注册后以服务器记录为准。");
            }
         }
      }

   }
}
