/*
 * A Runnable that shows a load error on a BusinessToolsActivity, with the mode choosing the
 * screen: profile (0), knowledge base (1) or, for any other value, customer leads. Every branch
 * turns the exception into text with errorMessage and offers a retry.
 */
package app.core;

import android.view.View;

import cn.brarolix.app.BusinessToolsActivity;

/** 按模式码在 BusinessToolsActivity 上展示加载错误的 Runnable。 */
public final class ErrorRenderTask implements Runnable {

    public final int mode;

    public final BusinessToolsActivity activity;

    public final Exception error;

    public ErrorRenderTask(BusinessToolsActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        BusinessToolsActivity businessToolsActivity = this.activity;
        switch (mode) {
            case 0: {
                // Rebuilds the form area in place with a message and a retry button wired to
                // ToolsActionListener mode 6, and ends the loading state.
                String message = BusinessToolsActivity.errorMessage(error);
                businessToolsActivity.setLoading(false);
                businessToolsActivity.formContainer.removeAllViews();
                businessToolsActivity.formContainer.addView(businessToolsActivity.createSectionTitle("资料暂时无法加载"));
                businessToolsActivity.formContainer.addView(businessToolsActivity.createTextView(message, 12.0F, BusinessToolsActivity.colorMuted, false));
                View retryButton = businessToolsActivity.createSecondaryButton("重新加载");
                retryButton.setOnClickListener(new ToolsActionListener(businessToolsActivity, 6));
                businessToolsActivity.formContainer.addView(retryButton,
                        businessToolsActivity.sizedParams(businessToolsActivity.dp(12), 0, 44));
                return;
            }
            case 1: {
                // The knowledge base and leads errors go through showError, with BackgroundTask3
                // modes 14 and 15 as the retry actions.
                businessToolsActivity.showError("知识库暂时无法加载",
                        BusinessToolsActivity.errorMessage(error), new BackgroundTask3(businessToolsActivity, 14));
                return;
            }
            default: {
                businessToolsActivity.showError("客户线索暂时无法加载",
                        BusinessToolsActivity.errorMessage(error), new BackgroundTask3(businessToolsActivity, 15));
                return;
            }
        }
    }
}
