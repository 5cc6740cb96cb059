/*
 * Handles clicks on the main screen, choosing behaviour by the action code given at construction
 * and acting directly on shared MainActivity fields. Several codes switch to tab 3, rerender and
 * then reload assets. Others start other activities, open a feature, or build a settings dialog
 * whose start button runs a MainActivityTask. Any code above 10 behaves like 10.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.RegisterActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                // Logout clears in-memory credentials and the asset list, then wipes every stored
                // preference. All persisted values are lost, not only tokens, before the login
                // page shows.
                mainActivity.accessToken = null;
                mainActivity.refreshToken = null;
                mainActivity.userEmail = null;
                mainActivity.assets.clear();
                mainActivity.assetCount = 0;
                mainActivity.prefs.edit().clear().apply();
                mainActivity.showLoginPage();
                return;
            case 1:
                mainActivity.loadAssets();
                return;
            case 2:
                // currentTab is set before renderPage so the rerender draws tab 3; loadAssets then
                // refreshes its contents. Codes 2, 3 and 8 do the same thing.
                mainActivity.currentTab = 3;
                mainActivity.renderPage();
                mainActivity.loadAssets();
                return;
            case 3:
                mainActivity.currentTab = 3;
                mainActivity.renderPage();
                mainActivity.loadAssets();
                return;
            case 4:
                mainActivity.startActivity(new Intent(mainActivity, RegisterActivity.class));
                return;
            case 5:
                mainActivity.openFeature("AI \u89c6\u9891", "\u6587\u751f\u89c6\u9891 \u00b7 \u56fe\u751f\u89c6\u9891 \u00b7 \u5168\u80fd\u53c2\u8003");
                return;
            case 6:
                // The task with code 6, which switches to tab 2, is built now but is handed only
                // to the start button's listener.
                MainActivityTask wrapper = new MainActivityTask(mainActivity, 6);
                ViewGroup root = mainActivity.createDialogContainer("\u521b\u4f5c\u8bbe\u7f6e", "\u5f53\u524d\u8bbe\u7f6e\uff1a\n\u8eab\u4efd\uff1a\u4e2a\u4eba\u521b\u4f5c\u8005\n\u884c\u4e1a\uff1a\u901a\u7528\u884c\u4e1a\n\u7406\u60f3\u8bfb\u8005\uff1a\u76f8\u5173\u7528\u6237\n\u7b14\u8bb0\u7c7b\u578b\uff1a\u81ea\u52a8\u5224\u65ad\n\n\u8fd9\u4e9b\u5b57\u6bb5\u4f1a\u968f\u751f\u6210\u8bf7\u6c42\u4e00\u8d77\u63d0\u4ea4\uff0c\u5e2e\u52a9\u5185\u5bb9\u66f4\u8d34\u8fd1\u4f60\u7684\u4f7f\u7528\u573a\u666f\u3002");
                LinearLayout actionRow = mainActivity.createHorizontalLayout();
                // 16 is Gravity.CENTER_VERTICAL.
                actionRow.setGravity(16);
                View closeBtn = mainActivity.createSecondaryButton("\u5173\u95ed");
                View startBtn = mainActivity.createPrimaryButton("\u5f00\u59cb\u521b\u4f5c");
                // Both buttons get width 0 and weight 1, so they split the row equally; the start
                // button also gets a 10dp left margin.
                actionRow.addView(closeBtn, new LinearLayout.LayoutParams(0, mainActivity.dp(46), 1.0f));
                LinearLayout.LayoutParams rowParams2 = new LinearLayout.LayoutParams(0, mainActivity.dp(46), 1.0f);
                rowParams2.setMargins(mainActivity.dp(10), 0, 0, 0);
                actionRow.addView(startBtn, rowParams2);
                root.addView(actionRow, MainActivity.marginParams(0, mainActivity.dp(16), 0));
                // The dialog is created before the listeners, because both listeners are
                // constructed with this dialog reference.
                AlertDialog dialog = new AlertDialog.Builder(mainActivity).setView(root).create();
                closeBtn.setOnClickListener(new DismissClickListener(dialog, 4));
                startBtn.setOnClickListener(new ActionClickListener3(dialog, wrapper, 5));
                dialog.show();
                return;
            case 7:
                mainActivity.startActivity(BusinessToolsActivity.createIntent(mainActivity, "membership"));
                return;
            case 8:
                mainActivity.currentTab = 3;
                mainActivity.renderPage();
                mainActivity.loadAssets();
                return;
            case 9:
                // Code 9 only rerenders, without reloading any data.
                mainActivity.renderPage();
                return;
            case 10:
            default:
                mainActivity.startActivity(BusinessToolsActivity.createIntent(mainActivity, "membership"));
                return;
        }
    }
}
