/*
 * Shows a long toast on the given activity: mode 0 reports a download that did not start, and any
 * other mode a download that was queued but not recorded locally.
 */
package app.core;

import android.app.Activity;
import android.widget.Toast;

public final class ToastRunnable implements Runnable {
   public final int mode;
   public final Activity activity;

   public ToastRunnable(Activity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0:
         Toast.makeText(this.activity, "下载未开始，文件不可用或格式异常，请重试", 1).show();
         break;
      default:
         Toast.makeText(this.activity, "下载已提交，但本机记录保存失败，请查看系统下载，勿重复提交", 1).show();
      }

   }
}
