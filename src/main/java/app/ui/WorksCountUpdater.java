/*
 * Applies a loaded works count to the UI when the activity still treats the load as current for
 * this list container, work id and folder. The count is shown with grouping separators in the
 * China locale, so 12345 becomes 12,345. The summary view's accessibility description uses the raw
 * count.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.Locale;

public final class WorksCountUpdater implements Runnable {
    public final V2PreviewActivity activity;
    public final LinearLayout listContainer;
    public final long workId;
    public final String folder;
    public final TextView countView;
    public final long count;
    public final LinearLayout summaryView;

    public WorksCountUpdater(V2PreviewActivity activity, LinearLayout listContainer, long workId, String folder, TextView countView,
                             long count, LinearLayout summaryView) {
        this.activity = activity;
        this.listContainer = listContainer;
        this.workId = workId;
        this.folder = folder;
        this.countView = countView;
        this.count = count;
        this.summaryView = summaryView;
    }

    @Override
    public final void run() {
        if (this.activity.isCurrentLoad(listContainer, this.workId, folder)) {
            // countView is optional, but summaryView must be non-null.
            if (this.countView != null) {
                this.countView.setText(String.format(Locale.CHINA, "%,d", Long.valueOf(this.count)));
            }
            this.summaryView.setContentDescription("我的作品，" + this.count + "篇笔记");
        }
    }
}
