/*
 * Runs a registration UI step on the activity, chosen by mode. Mode 0 shows or hides the progress
 * bar according to the visible flag. Any other mode ends loading, shows a success toast only when
 * the flag is set, and opens MainActivity.
 */
package app.core;

import android.content.Intent;

import cn.brarolix.app.MainActivity;
import cn.brarolix.app.RegisterActivity;

public final class RegisterUiTask implements Runnable {
   public final int mode;
   public final RegisterActivity activity;
   public final boolean visible;

   public RegisterUiTask(RegisterActivity activity, boolean visible, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.visible = visible;
   }

   @Override
   public final void run() {
      RegisterActivity registerActivity = this.activity;
      switch(this.mode) {
         case 0:
            // 0 is View.VISIBLE and 8 is View.GONE, so a hidden bar also takes no layout space.
            registerActivity.progressBar.setVisibility(visible ? 0 : 8);
            break;
         default:
            registerActivity.setLoading(false);
            // Here the boolean only controls whether the success toast appears; navigation happens
            // either way.
            if (visible) {
               registerActivity.showToast("注册绑定成功");
            }

            registerActivity.startActivity((new Intent(registerActivity, MainActivity.class)).addFlags(335544320));
            // finishAffinity closes this activity and the ones below it in the same task, so the
            // registration screens are not left behind MainActivity.
            registerActivity.finishAffinity();
      }

   }
}
