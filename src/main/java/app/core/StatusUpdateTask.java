/*
 * Applies a finished background step to an activity's UI; which constructor built the task decides
 * what it does. Mode 0 shows or hides CreationStudioActivity's progress bar and, when showing it,
 * fills resultLayout with a spinner and a status text. Mode 1 hands a generated bitmap to
 * V2PreviewActivity. It then either moves from the progress page to the result page or shows a
 * message.
 */
package app.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class StatusUpdateTask implements Runnable {
    public final int mode;
    public final Activity activity;
    public final Object data;
    public final boolean visible;

    public StatusUpdateTask(CreationStudioActivity activity, boolean visible, String status) {
        this.mode = 0;
        this.activity = activity;
        this.visible = visible;
        this.data = status;
    }

    /**
     * The third argument is stored in visible and copied to activity.loading when the task runs.
     */
    public StatusUpdateTask(V2PreviewActivity activity, Bitmap bitmap, boolean cancelled) {
        this.mode = 1;
        this.activity = activity;
        this.data = bitmap;
        this.visible = cancelled;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CreationStudioActivity activity = (CreationStudioActivity) this.activity;
                activity.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                // When visible is false, only the progress bar is hidden and resultLayout keeps
                // the views it already has.
                if (visible && activity.resultLayout != null) {
                    activity.resultLayout.setVisibility(View.VISIBLE);
                    activity.resultLayout.removeAllViews();
                    LinearLayout row = activity.createHorizontalLayout();
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    android.widget.ProgressBar progress = new android.widget.ProgressBar(activity);
                    row.addView(progress, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
                    ViewGroup column = activity.createVerticalLayout();
                    String status = (String) data;
                    column.addView(activity.createTextView(status == null ? "处理中…" : status, 20, CreationStudioActivity.primaryTextColor, true));
                    column.addView(activity.createTextView("真实任务处理中，完成后自动进入结果页", 13, CreationStudioActivity.secondaryTextColor, false), activity.createMargins(0, 5));
                    // A width of 0 with weight 1 gives the text column all the width left after
                    // the 48 dp spinner and the 14 dp margin.
                    LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    columnParams.setMargins(activity.dp(14), 0, 0, 0);
                    row.addView(column, columnParams);
                    activity.resultLayout.addView(row);
                }
                break;
            }
            default: {
                V2PreviewActivity activity = (V2PreviewActivity) this.activity;
                activity.resultBitmap = (Bitmap) data;
                activity.loading = visible;
                activity.imageGenerating = false;
                // The result page opens only while the user is still on "image_progress". From any
                // other page the bitmap is kept and only a message is shown.
                if (!"image_progress".equals(activity.currentPage)) {
                    activity.showMessage("图片已生成，可在内容资产查看");
                } else {
                    activity.currentPage = "image_result";
                    activity.rebuildPage();
                }
                break;
            }
        }
    }
}
