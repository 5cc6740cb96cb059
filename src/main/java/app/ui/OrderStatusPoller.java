/*
 * Polls asset status on the activity's main handler every 15 seconds. Each pass runs the asset
 * poller once when the window has focus, the filter is 全部, and at least one asset is pending,
 * processing or queued, then reposts itself.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

public final class OrderStatusPoller implements Runnable {

    public final V2PreviewActivity activity;
    public final LinearLayout host;
    public final JobTracker tracker;

    public OrderStatusPoller(V2PreviewActivity uiContext, LinearLayout contentHost, JobTracker jobTracker) {
        activity = uiContext;
        host = contentHost;
        tracker = jobTracker;
    }

    @Override
    public final void run() {
        String[] labels = V2PreviewActivity.planLabels;
        JobTracker trackerRef = tracker;
        V2PreviewActivity context = activity;
        // Returning here skips the repost below, which is the only way this loop stops.
        if (!context.canRefreshAssets(host, trackerRef)) return;
        if (context.hasWindowFocus() && context.selectedFilter.equals("全部")) {
            for (int i = 0; i < context.allAssets.length(); i++) {
                JSONObject item = context.allAssets.optJSONObject(i);
                if (item != null && Collections.unmodifiableList(Arrays.asList("pending", "processing", "queued"))
                        .contains(item.optString("status"))) {
                    context.assetPoller.run();
                    // One refresh per pass is enough, however many assets are still in progress.
                    break;
                }
            }
        }
        context.mainHandler.postDelayed(this, 15000L);
    }
}
