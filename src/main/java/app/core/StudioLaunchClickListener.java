/*
 * Opens the creation studio from a BusinessToolsActivity, building the Intent with
 * CreationStudioActivity.createIntent. The mode decides which createIntent argument receives the
 * stored text.
 */
package app.core;

import android.content.Context;
import android.view.View;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.CreationStudioActivity;

/** 带来源类型与内容参数的 OnClickListener，用于跳转到创作中心。 */
public final class StudioLaunchClickListener implements View.OnClickListener {

    public final int mode;

    public final BusinessToolsActivity activity;

    public final String text;

    public StudioLaunchClickListener(BusinessToolsActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        Context context = this.activity;
        switch (mode) {
            // Modes 0 and 1 pass the text as the first argument with "" as the second.
            case 0: {
                context.getClass();
                context.startActivity(CreationStudioActivity.createIntent(context, text, ""));
                break;
            }
            case 1: {
                context.getClass();
                context.startActivity(CreationStudioActivity.createIntent(context, text, ""));
                break;
            }
            // Any other mode passes a fixed "note" first and the text as the second argument.
            default: {
                context.getClass();
                context.startActivity(CreationStudioActivity.createIntent(context, "note", text));
                break;
            }
        }
    }
}
