/*
 * Deferred status check for the preview page, which acts only if isCurrentRequest still matches
 * the layout, timestamp and value captured when the runnable was built. Mode 0 only collapses the
 * view. Every other mode also clears isMember and shows a toast asking the user to refresh before
 * doing anything else. In both modes, listAdapter is run after favoritesSkipCache is set.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class StatusCheckRunnable implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final LinearLayout layout;
    public final long timestamp;
    public final String value;

    public StatusCheckRunnable(V2PreviewActivity activity, LinearLayout layout, long timestamp, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public final void run() {
                switch (mode) {
                    case 0: {
                        if (activity.isCurrentRequest(layout, timestamp, value)) {
                            // Collapses the view. When listAdapter is set, favoritesSkipCache is raised
                            // before it runs, so the run sees the flag.
                            activity.expanded = false;
                            // With no listAdapter the check only collapses the view and nothing is
                            // refreshed.
                            if (activity.listAdapter != null) {
                                activity.favoritesSkipCache = true;
                                activity.listAdapter.run();
                                break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    default: {
                        // Here the favourite state is treated as unknown: membership is reset to
                        // false and the user is told to refresh before acting again.
                        if (activity.isCurrentRequest(layout, timestamp, value)) {
                            activity.expanded = false;
                            activity.isMember = false;
                            activity.showToast("收藏状态未确认，请刷新查看后再操作");
                            if (activity.listAdapter != null) {
                                activity.favoritesSkipCache = true;
                                activity.listAdapter.run();
                                break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
    }
}
