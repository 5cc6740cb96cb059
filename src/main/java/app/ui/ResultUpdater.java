/*
 * Applies a finished lookup result to a panel, but only if the activity confirms that the
 * container, record id and token still belong to the current render. It shows the panel and shows
 * the primary button only when the feature is enabled. It also sets any image, then either shows
 * the "not open" title or passes the message and flags to showBalance.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class ResultUpdater implements Runnable {
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final long recordId;
    public final String token;
    public final LinearLayout panel;
    public final Button primaryButton;
    public final Button secondaryButton;
    public final TextView titleView;
    public final TextView detailView;
    public final ImageView imageView;
    public final Bitmap bitmap;
    public final boolean enabled;
    public final String message;
    public final boolean fullscreen;
    public final String note;

    public ResultUpdater(V2PreviewActivity activity, LinearLayout container, long recordId, String token, LinearLayout panel,
                  Button primaryButton, Button secondaryButton, TextView titleView, TextView detailView, ImageView imageView,
                  Bitmap bitmap, boolean enabled, String message, boolean fullscreen, String note) {
        this.activity = activity;
        this.container = container;
        this.recordId = recordId;
        this.token = token;
        this.panel = panel;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.titleView = titleView;
        this.detailView = detailView;
        this.imageView = imageView;
        this.bitmap = bitmap;
        this.enabled = enabled;
        this.message = message;
        this.fullscreen = fullscreen;
        this.note = note;
    }

    @Override
    public final void run() {
        // A stale result, e.g. one for an older record id or a token that has since changed, is
        // dropped with no change to the views.
        if (activity.isCurrentRender(container, recordId, token)) {
            this.panel.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            secondaryButton.setVisibility(View.VISIBLE);
            // A null bitmap keeps whatever image is already shown.
            if (bitmap != null) this.imageView.setImageBitmap(this.bitmap);
            // When the feature is disabled, the detail view and message are left untouched.
            if (!enabled) titleView.setText("功能暂未开放");
            else
                V2PreviewActivity.showBalance(titleView, detailView, message, fullscreen, note);
        }
    }
}
