/*
 * Shows or hides the progress bar of one of two activity types, with mode choosing which. The
 * activity passed in must match the mode, because each branch casts it.
 */
package app.core;

import android.app.Activity;
import android.view.View;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.MainActivity;

public final class VisibilityTask implements Runnable {
   public final int mode;
   public final Activity activity;
   public final boolean visible;

   public VisibilityTask(Activity activity, boolean visible, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.visible = visible;
   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0:
            ((BusinessToolsActivity)this.activity).progressBar.setVisibility(this.visible ? 0 : 8);
            break;
         default:
            // MainActivity's bar may still be null, so this branch checks it before setting
            // visibility, where 0 shows the bar and 8 hides it.
            View progressView = ((MainActivity)this.activity).progressBar;
            if (progressView != null) {
               progressView.setVisibility(this.visible ? 0 : 8);
            }
      }

   }
}
