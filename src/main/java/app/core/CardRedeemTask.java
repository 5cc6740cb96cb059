/*
 * Runs one of two card-redemption steps chosen by mode. Mode 0 posts the code to the redeem
 * endpoint and then hands control to the UI thread, either with a follow-up task or with a failure
 * toast. Any other mode runs directly and clears the loading state, then shows the stored text as
 * a toast.
 */
package app.core;

import cn.brarolix.app.BusinessToolsActivity;

import org.json.JSONObject;

public final class CardRedeemTask implements Runnable {
   public final int mode;
   public final BusinessToolsActivity activity;
   public final String code;

   public CardRedeemTask(BusinessToolsActivity activity, String code, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.code = code;
   }

   @Override
   public final void run() {
      String text = this.code;
      BusinessToolsActivity businessToolsActivity = this.activity;
      switch(this.mode) {
         case 0: {
            try {
               JSONObject body = new JSONObject();
               body.put("code", text);
               // Only the code is sent, as a JSON object with a single "code" field; the last
               // argument is passed as null.
               ApiResponse response = businessToolsActivity.request("POST", "/api/v1/card-codes/redeem", body, null);
               // An unsuccessful response is turned into an exception so that it reaches the same
               // catch branch as network errors, and the server message is shown.
               if (!response.isSuccess()) {
                  throw new IllegalStateException(response.message());
               }
               // BackgroundTask3 mode 12 runs only after a successful response, and runOnUiThread
               // puts it on the main thread.
               businessToolsActivity.runOnUiThread(new BackgroundTask3(businessToolsActivity, 12));
            } catch (Exception e) {
               businessToolsActivity.toastOnUiThread("兑换失败：" + BusinessToolsActivity.errorMessage(e));
            }
            break;
         }
         // Any mode other than 0 lands here: loading is switched off first, then the text field is
         // shown as a toast.
         default: {
            businessToolsActivity.setLoading(false);
            businessToolsActivity.toast(text);
         }
      }

   }
}
