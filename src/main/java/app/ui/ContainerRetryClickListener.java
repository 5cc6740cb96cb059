/*
 * Reloads a failed list in place: after a token check, it swaps the container's content for a
 * loading line and starts a background fetch into that container.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Retry button of a list that could not be read. Kind 1 reads the feedback tickets again, kind 2
 * (and any other) the sales leads, into the same container.
 */
public final class ContainerRetryClickListener implements View.OnClickListener {
    public final int kind;
    public final V2PreviewActivity activity;
    public final LinearLayout container;

    public ContainerRetryClickListener(V2PreviewActivity activity, LinearLayout container, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        String token = activity.requireAccessToken();
        // Returns before touching the container, so its current content stays.
        if (token == null) {
            return;
        }
        // Cleared first, so the loading line replaces whatever the list was showing.
        container.removeAllViews();
        container.addView(UiStyles.createTextView(activity, "正在重新读取…", 13.0F, UiStyles.colorGray, false));
        switch (kind) {
            case 1:
                // Kind 1 maps to fetch mode 2, and every other kind maps to fetch mode 0.
                activity.backgroundExecutor.execute(new ApiFetchTask(activity, container, token, 2));
                return;
            default:
                activity.backgroundExecutor.execute(new ApiFetchTask(activity, container, token, 0));
                return;
        }
    }
}
