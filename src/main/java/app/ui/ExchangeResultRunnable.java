/*
 * Applies the outcome of a redeem request to the preview page's button, its pending flag and a
 * toast.
 */
package app.ui;

import android.widget.Button;

import cn.brarolix.app.v2.V2PreviewActivity;

// 兑换请求结束后回到主线程，页面仍在时按结果更新按钮和提示。
public final class ExchangeResultRunnable implements Runnable {
    public final V2PreviewActivity activity;
    public final boolean retryable;
    public final Button button;
    public final Exception error;

    public ExchangeResultRunnable(V2PreviewActivity activity, boolean retryable, Button button, Exception error) {
        this.activity = activity;
        this.retryable = retryable;
        this.button = button;
        this.error = error;
    }

    @Override
    public final void run() {
        // Skips every update once the page is finishing or destroyed, so it never touches views
        // that are being torn down.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // 结果未确认时标记为待核对，并禁用按钮防止重复提交。
        activity.redeemPending = !retryable;
        button.setEnabled(retryable);
        button.setText(retryable ? "立即兑换" : "结果待确认，请核对权益");
        // A retryable failure appends the error text, for example "兑换未通过：" plus the message.
        activity.showToast(retryable ? "兑换未通过：".concat(V2PreviewActivity.errorMessageOf(error)) : "未收到完整兑换确认，请先核对钱包或会员权益，勿重复提交");
    }
}
