/*
 * Runnable that applies a failed favorite sync to the UI. It first drops out if its request is no
 * longer current for the container or was cancelled. Otherwise it resets the expanded, membership
 * and selection state, shows a retry message, marks the metric value as unconfirmed, and
 * re-renders the inspiration list only when that page is current.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FavoriteSyncTask implements Runnable {
  public final V2PreviewActivity activity;
  public final LinearLayout container;
  public final long requestTime;
  public final String contentId;
  public final AtomicBoolean cancelled;
  public final TextView statusView;
  public final LinearLayout metricsRow;
  public final LinearLayout inspirationRow;

  public FavoriteSyncTask(
      V2PreviewActivity owner,
      LinearLayout root,
      long startedAt,
      String id,
      AtomicBoolean stop,
      TextView status,
      LinearLayout metrics,
      LinearLayout showcase) {
    activity = owner;
    container = root;
    requestTime = startedAt;
    contentId = id;
    cancelled = stop;
    statusView = status;
    metricsRow = metrics;
    inspirationRow = showcase;
  }

  @Override
  public final void run() {
    // The stale-request check runs before the cancel flag, so a superseded request never touches
    // shared activity state.
    if (!activity.isCurrentRequest(container, requestTime, contentId)) return;
    if (cancelled.get()) return;
    activity.expanded = false;
    activity.isMember = false;
    activity.selectedIds.clear();
    statusView.setText("收藏暂时无法同步，请刷新后重试");
    if (metricsRow != null) {
      // Looks up the value label by its tag inside the row; a missing row or label is skipped
      // silently.
      TextView value = metricsRow.findViewWithTag("metric:value");
      if (value != null) value.setText("待确认");
    }
    if (inspirationRow != null && "inspiration".equals(activity.currentPage)) activity.renderShowcaseList(inspirationRow, activity.inspirationQuery);
  }
}
