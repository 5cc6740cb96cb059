package app.ui;

import cn.brarolix.app.v2.V2PointsActivity;

public final class PointsSyncTask implements Runnable {
    public final V2PointsActivity activity;
    public final long requestId;
    public final String accessToken;
    public final int offset;

    public PointsSyncTask(V2PointsActivity activity, long requestId, String accessToken, int offset) {
        this.activity = activity;
        this.requestId = requestId;
        this.accessToken = accessToken;
        this.offset = offset;
    }

    @Override
    public final void run() {
        // Results for a request or token that is no longer current are ignored.
        if (activity.isCurrentRequest(requestId, accessToken)) {
            activity.loading = false;
            // A failed first page (offset 0) shows a retry notice instead of rendering, so
            // unread points are never shown as zero.
            if (offset == 0) {
                activity.showNotice("积分明细暂未同步",
                        "请检查网络后重试。未读取成功不会显示为零。",
                        true);
            } else {
                activity.renderRecords();
            }
        }
    }
}
