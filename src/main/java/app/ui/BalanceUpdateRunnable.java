/*
 * Writes a fetched quota balance into the preview screen's quota card. It does so only if the
 * activity still shows the same content layout, is neither finishing nor destroyed, and still
 * stores the access token captured when the request began. Every field is captured at construction
 * and read once in run, so a late result from a replaced page or an earlier login changes no
 * views.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class BalanceUpdateRunnable implements Runnable {
    public final V2PreviewActivity activity;
    public final LinearLayout layout;
    public final String token;
    public final TextView titleView;
    public final String title;
    public final LinearLayout row;
    public final int level;
    public final TextView balanceView;
    public final String balance;
    public final TextView percentView;
    public final boolean showPercent;

    public BalanceUpdateRunnable(V2PreviewActivity activity, LinearLayout layout, String token, TextView titleView, String title, LinearLayout row, int level, TextView balanceView, String balance, TextView percentView, boolean showPercent) {
        this.activity = activity;
        this.layout = layout;
        this.token = token;
        this.titleView = titleView;
        this.title = title;
        this.row = row;
        this.level = level;
        this.balanceView = balanceView;
        this.balance = balance;
        this.percentView = percentView;
        this.showPercent = showPercent;
    }

    @Override
    public final void run() {
        // If any one of the four checks fails, the captured views may belong to a replaced page or
        // another account, so the method returns before writing anything.
        if (activity.contentLayout != layout
                || activity.isFinishing()
                || activity.isDestroyed()
                || !token.equals(activity.prefs.getString("accessToken", ""))) {
            return;
        }
        titleView.setText(title);
        V2PreviewActivity.setQuotaValue(level, row, "我的额度", "查看明细 ›");
        balanceView.setText(V2PreviewActivity.highlightNumbers("当前剩余  " + balance));
        // With showPercent true and level 37 this shows "37%"; with showPercent false it shows a
        // dash whatever level is.
        percentView.setText(showPercent ? level + "%" : "—");
    }
}
