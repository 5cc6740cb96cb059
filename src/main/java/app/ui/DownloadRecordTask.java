/*
 * Background and UI-thread steps for the preview screen's download records, in one Runnable whose
 * mode chooses the step. Modes 0 and 3 check that the request is still valid, read the record
 * owner and history, and then post either a result step or a failure step (mode 1 or 4) through
 * runOnUiThread. Mode 2 writes a count into a metric view. Each UI step checks again that its
 * container, request and token are still current before touching views, so a result that arrives
 * after the page changes or the user signs out is dropped.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import app.core.DownloadHistory;

import java.util.ArrayList;
import java.util.Locale;

public final class DownloadRecordTask implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    /**
     * Holds the request id for modes 0, 1, 3 and 4, but for mode 2 it holds the count to display.
     */
    public final long downloadId;
    public final String token;
    public final LinearLayout resultLayout;

    public DownloadRecordTask(V2PreviewActivity activity, LinearLayout container, long downloadId, String token, LinearLayout resultLayout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.container = container;
        this.downloadId = downloadId;
        this.token = token;
        this.resultLayout = resultLayout;
    }

    /**
     * Builds mode 2, where downloadId carries the count to show; the parameter order differs from
     * the main constructor so the two overloads can be told apart.
     */
    public DownloadRecordTask(V2PreviewActivity activity, LinearLayout container, String token, LinearLayout resultLayout, long downloadId) {
        this.mode = 2;
        this.activity = activity;
        this.container = container;
        this.token = token;
        this.resultLayout = resultLayout;
        this.downloadId = downloadId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Reads recent records and the total count, then renders them on the UI thread
                V2PreviewActivity previewActivity = this.activity;
                LinearLayout containerLayout = this.container;
                long requestId = this.downloadId;
                String accessToken = this.token;
                // An outdated request does no reading at all and posts nothing.
                if (previewActivity.isValidRequest(containerLayout, requestId, accessToken)) {
                    try {
                        String owner = previewActivity.verifyDownloadOwner(accessToken);
                        ArrayList recent = DownloadHistory.getRecent(previewActivity, owner, previewActivity.historyLimit);
                        int count;
                        // Loading under the DownloadHistory class lock keeps this read from
                        // overlapping other code that synchronizes on the same class while it
                        // changes the history.
                        synchronized (DownloadHistory.class) {
                            count = DownloadHistory.load(previewActivity, owner).length();
                        }
                        previewActivity.runOnUiThread(new DownloadRecordsRenderer(previewActivity, containerLayout, requestId, accessToken, this.resultLayout, count, recent));
                    } catch (Exception e) {
                        previewActivity.runOnUiThread(new DownloadRecordTask(previewActivity, containerLayout, requestId, accessToken, this.resultLayout, 1));
                    }
                }
                return;
            }
            case 1: {
                // Shows the read failure with a retry button
                V2PreviewActivity previewActivity = this.activity;
                if (previewActivity.isValidRequest(this.container, this.downloadId, this.token)) {
                    LinearLayout linearLayout = this.resultLayout;
                    linearLayout.removeAllViews();
                    // The text tells the user that the records could not be read, not that there
                    // are no downloads.
                    linearLayout.addView(UiStyles.createTextView(previewActivity, "记录暂时无法读取，不代表没有下载。", 14.0f, UiStyles.colorGray, false));
                    View button = UiStyles.createSecondaryButton(previewActivity, "刷新下载记录");
                    button.setOnClickListener(new NavigationClickListener(previewActivity, 6));
                    linearLayout.addView(button, previewActivity.createLayoutParams(-1, 44, 0, 12, 0, 0));
                }
                return;
            }
            case 2: {
                V2PreviewActivity previewActivity = this.activity;
                // This mode checks the current content layout and the activity's lifecycle
                // directly instead of calling isValidRequest, then compares the token with the
                // stored access token, so a count for a replaced page or session is not shown.
                if (previewActivity.contentLayout == this.container && !previewActivity.isFinishing() && !previewActivity.isDestroyed()) {
                    String string = previewActivity.prefs.getString("accessToken", "");
                    if (this.token.equals(string)) {
                        // The value view is found by its tag; if the layout has no such view, the
                        // count is silently dropped.
                        TextView textView = (TextView) this.resultLayout.findViewWithTag("metric:value");
                        if (textView != null) {
                            // Example: a count of 12345 is shown as "12,345", grouped by the
                            // Chinese locale.
                            textView.setText(String.format(Locale.CHINA, "%,d", Long.valueOf(this.downloadId)));
                        }
                    }
                }
                return;
            }
            case 3: {
                // Reads only the record count
                V2PreviewActivity previewActivity = this.activity;
                LinearLayout containerLayout = this.container;
                LinearLayout targetLayout = this.resultLayout;
                long requestId = this.downloadId;
                String accessToken = this.token;
                if (previewActivity.isValidRequest(containerLayout, requestId, accessToken)) {
                    try {
                        String owner = previewActivity.verifyDownloadOwner(accessToken);
                        int count;
                        synchronized (DownloadHistory.class) {
                            // Only the number of stored records is needed here, so no recent list
                            // is read.
                            count = DownloadHistory.load(previewActivity, owner).length();
                        }
                        previewActivity.runOnUiThread(new V2UpdateTask(previewActivity, containerLayout, requestId, accessToken, targetLayout, count));
                    } catch (Exception e) {
                        previewActivity.runOnUiThread(new DownloadRecordTask(previewActivity, containerLayout, requestId, accessToken, targetLayout, 4));
                    }
                }
                return;
            }
            // Mode 4, and any other mode value, shows the count as unconfirmed instead of zero and
            // updates the content description so screen readers announce that the read failed.
            default: {
                if (this.activity.isValidRequest(this.container, this.downloadId, this.token)) {
                    LinearLayout linearLayout = this.resultLayout;
                    TextView textView = (TextView) linearLayout.findViewWithTag("metric:value");
                    if (textView != null) {
                        textView.setText("待确认");
                    }
                    linearLayout.setContentDescription("下载记录，读取失败");
                }
                return;
            }
        }
    }
}
