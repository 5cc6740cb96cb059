/*
 * Runnable with two kinds that apply a finished request to an activity's views after checking the
 * request is still current. Kind 0 appends a page of point records and, on the first page,
 * rebuilds the total card. Kind 1 writes a download count into a metric view. Fields are shared by
 * kind: text is the total String or the container, and result is the LabeledValue or the metric
 * layout.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PointsActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.ArrayList;

public final class V2UpdateTask implements Runnable {
    public final int kind;
    public final Object text;
    public final Activity activity;
    public final long token;
    public final Object result;
    public final int count;
    public final String key;

    /**
     * count is the page offset, and 0 marks the first page.
     */
    public V2UpdateTask(V2PointsActivity pointsActivity, long token, String key, LabeledValue labeledValue, int count, String total) {
        this.kind = 0;
        this.activity = pointsActivity;
        this.token = token;
        this.key = key;
        this.result = labeledValue;
        this.count = count;
        this.text = total;
    }

    public V2UpdateTask(V2PreviewActivity previewActivity, LinearLayout container, long token, String key, LinearLayout metricLayout, int count) {
        this.kind = 1;
        this.activity = previewActivity;
        this.text = container;
        this.token = token;
        this.key = key;
        this.result = metricLayout;
        this.count = count;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                V2PointsActivity pointsActivity = (V2PointsActivity) this.activity;
                LabeledValue labeledValue = (LabeledValue) this.result;
                int offset = this.count;
                String total = (String) this.text;
                // A stale response changes nothing, not even the loading flag.
                if (pointsActivity.isCurrentRequest(token, key)) {
                    pointsActivity.loading = false;
                    // totalCount is taken from labeledValue.timestamp. The payload must be an
                    // ArrayList, and it is appended to records, so earlier pages stay.
                    pointsActivity.totalCount = labeledValue.timestamp;
                    pointsActivity.records.addAll((ArrayList) labeledValue.payload);
                    // A later page only renders again, so offset 20 keeps the existing cards.
                    // Offset 0 clears recordsLayout and rebuilds the header card.
                    if (offset != 0) {
                        pointsActivity.renderRecords();
                    } else {
                        pointsActivity.recordsLayout.removeAllViews();
                        LinearLayout card = pointsActivity.createCardLayout();
                        pointsActivity.addWithTopMargin(card, pointsActivity.createTextView("总积分", 18, UiStyles.colorInk, true), 0);
                        pointsActivity.addWithTopMargin(card, pointsActivity.createTextView("已入账积分总额，数据以服务器账本为准。", 12, UiStyles.colorGray, false), 6);
                        if (total == null) {
                            // A null total is shown as a dash instead of an empty line.
                            total = "—";
                        }
                        pointsActivity.addWithTopMargin(card, pointsActivity.createTextView(total, 36, UiStyles.colorInk, true), 12);
                        pointsActivity.addWithTopMargin(card, pointsActivity.createTextView("仅展示 · 不可提现", 12, UiStyles.colorGray, false), 12);
                        pointsActivity.addWithTopMargin(pointsActivity.recordsLayout, card, 0);
                        // entriesLayout must be replaced before renderRecords, so that the rows
                        // land in the new card and not in the removed one.
                        pointsActivity.entriesLayout = pointsActivity.createCardLayout();
                        pointsActivity.addWithTopMargin(pointsActivity.recordsLayout, pointsActivity.entriesLayout, 16);
                        pointsActivity.renderRecords();
                    }
                }
                break;
            default:
                V2PreviewActivity previewActivity = (V2PreviewActivity) this.activity;
                LinearLayout container = (LinearLayout) this.text;
                LinearLayout metricLayout = (LinearLayout) this.result;
                int downloads = this.count;
                // A stale request returns before any view is touched.
                if (previewActivity.isValidRequest(container, token, key)) {
                    // The value view is found by its tag. If it is absent, only the content
                    // description is updated.
                    TextView textView = (TextView) metricLayout.findViewWithTag("metric:value");
                    if (textView != null) {
                        textView.setText(Integer.toString(downloads));
                    }
                    metricLayout.setContentDescription("下载记录，本机 " + downloads + " 条");
                } else {
                    return;
                }
                break;
        }
    }
}
