/*
 * Maps a fixed action code to one tools-screen command. Seven codes open a member section through
 * memberIntent, two open the system document picker and two queue BackgroundTask3 with different
 * values. One shows a hint toast, and any other code finishes the activity.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import cn.brarolix.app.BusinessToolsActivity;

public final class ToolsActionListener implements View.OnClickListener {
    public final BusinessToolsActivity activity;
    public final int action;
    public ToolsActionListener(BusinessToolsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override public final void onClick(View view) {
switch (action) {
            case 0: activity.startActivity(BusinessToolsActivity.memberIntent(activity, "member_plans")); break;
            case 1: activity.startActivity(BusinessToolsActivity.memberIntent(activity, "coin_wallet")); break;
            case 2: activity.startActivity(BusinessToolsActivity.memberIntent(activity, "member_detail")); break;
            case 3: {
                // an industry or business name is required before a document can be picked
                if (activity.inputField.getText().toString().trim().length() < 2) {
                        activity.toast("\u5148\u586b\u5199\u771f\u5b9e\u884c\u4e1a\u6216\u4e1a\u52a1\u540d\u79f0");
                        return;
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "text/markdown", "application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
                activity.startActivityForResult(intent, 4201);
                break;
            }
            // Codes 4 and 9 open the same coin_redeem section.
            case 4: activity.startActivity(BusinessToolsActivity.memberIntent(activity, "coin_redeem")); break;
            case 5: activity.toast("\u83b7\u53d6\u5b98\u65b9\u5145\u503c\u5361\u540e\uff0c\u53ef\u5728\u4e0b\u65b9\u8f93\u5165\u5361\u5bc6\u5151\u6362"); break;
            // Loading is switched on before queueing; codes 6 and 11 differ only in the value
            // given to BackgroundTask3.
            case 6: activity.setLoading(true); activity.executor.execute(new BackgroundTask3(activity, 11)); break;
            // Image-only picker; its result returns with request code 4202, which keeps it apart
            // from the document picker's 4201.
            case 7: { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*"); activity.startActivityForResult(intent, 4202); break; }
            case 8: activity.startActivity(BusinessToolsActivity.memberIntent(activity, "coin_recharge")); break;
            case 9: activity.startActivity(BusinessToolsActivity.memberIntent(activity, "coin_redeem")); break;
            case 10: activity.startActivity(BusinessToolsActivity.memberIntent(activity, "coin_history")); break;
            case 11: activity.setLoading(true); activity.executor.execute(new BackgroundTask3(activity, 19)); break;
 // Any code not listed above, negative ones included, finishes the activity.
 default: activity.finish(); break;
}
    }
}
