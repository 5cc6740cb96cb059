/*
 * Handles clicks for several controls of the preview screen. kind chooses the action, and index
 * means a menu entry, a history position, an image-pick slot, a filter value or a lesson,
 * depending on kind. Each action works through the activity's fields and methods, and state is
 * changed before the page is rebuilt or a navigation is made.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.ArrayList;

public final class PreviewClickListener5 implements View.OnClickListener {
    public final int kind;
    public final V2PreviewActivity activity;
    public final int index;

    public PreviewClickListener5(V2PreviewActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        boolean allowMultiple;
        switch (this.kind) {
            case 0:
                // Entry 1 shows a notice dialog, entry 2 opens feedback, and any other index opens
                // settings.
                if (index == 1) {
                    new AlertDialog.Builder(activity)
                            .setTitle("消息通知")
                            .setMessage("当前没有可显示的站内通知。会员、生成任务及资产状态请在对应页面查看。")
                            .setPositiveButton("知道了", null)
                            .show();
                    return;
                } else {
                    activity.navigateTo(index == 2 ? "feedback" : "settings");
                    return;
                }
            case 1:
                ArrayList historyItems = activity.historyItems;
                // An index out of range removes nothing, but the page is rebuilt either way.
                if (index < historyItems.size()) {
                    historyItems.remove(index);
                }
                activity.rebuildPage();
                return;
            case 2:
                Intent intent = V2PreviewActivity.createPickImageIntent(index);
                // Only slots above 1 allow picking several images. The result comes back under
                // request code 9104.
                if (index > 1) {
                    allowMultiple = true;
                } else {
                    allowMultiple = false;
                }
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", allowMultiple);
                activity.startActivityForResult(intent, 9104);
                return;
            case 3:
                activity.filterMode = index;
                activity.rebuildPage();
                return;
            default:
                activity.lessonIndex = index;
                activity.navigateTo("lesson_detail");
                return;
        }
    }
}
