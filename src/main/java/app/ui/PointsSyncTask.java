package app.ui;

import cn.brarolix.app.v2.V2PointsActivity;

public final class PointsSyncTask implements Runnable {
    public final V2PointsActivity activity;
    public final long accountId;
    public final String label;
    public final int mode;

    public PointsSyncTask(V2PointsActivity activity, long accountId, String label, int mode) {
        this.activity = activity;
        this.accountId = accountId;
        this.label = label;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Results for an account or label that is no longer current are ignored.
        if (activity.isCurrentRequest(accountId, label)) {
            activity.loadingMore = false;
            // Mode 0 is the failed-read path. It shows a retry notice instead of rendering, so
            // unread points are never shown as zero.
            if (mode == 0) {
                activity.showNotice("积分明细暂未同步",
                        "请检查网络后重试。未读取成功不会显示为零。",
                        true);
            } else {
                activity.renderRecords();
            }
        }
    }
}
