/*
 * Starts the preview screen's background loads for one mode, queuing a task only when the stored
 * access token has at least one non-whitespace code point. Modes 0 and default increment
 * lastTimestamp and queue a DownloadRecordTask on secondaryTaskQueue, under "downloads" or
 * "history". Mode 1 increments startTime, builds a cache key and resets a metric view before it
 * queues a V2ActionTask on pageLoadQueue under "assets". Each task receives the incremented
 * counter value. The counter is bumped even when the token is blank and nothing is queued.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewLoader implements Runnable {
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final LinearLayout summaryContainer;

    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                String token = activity.prefs.getString("accessToken", "");
                // The incremented value is captured before the token check, so a blank token still
                // advances lastTimestamp.
                long timestamp = activity.lastTimestamp += 1L;
                int length = token.length();
                int codePoint;
                // Only load when the token has non-whitespace content
                for (int index = 0; index < length; index += Character.charCount(codePoint)) {
                    codePoint = token.codePointAt(index);
                    if (!Character.isWhitespace(codePoint)) {
                        // The two layouts are passed in the opposite order from the default
                        // branch, and with mode 3 instead of 0. The break makes sure at most one
                        // task is queued.
                        DownloadRecordTask task = new DownloadRecordTask(activity, this.container, timestamp, token, summaryContainer, 3);
                        activity.secondaryTaskQueue.enqueue("downloads", task);
                        break;
                    }
                }
                return;
            }
            case 1: {
                long generation = activity.startTime += 1L;
                String token = activity.prefs.getString("accessToken", "");
                // The key is derived from the token, so a different token gives a different cache
                // key for the same "assets-summary" suffix.
                String cacheKey = V2PreviewActivity.buildKeyWithSuffix(token, "assets-summary");
                View container = this.container;
                // The metric value view is looked up by tag and may be absent. It is then left
                // alone, but the task still receives the null reference.
                TextView valueView = (TextView) container.findViewWithTag("metric:value");
                if (valueView != null) {
                    valueView.setText("\u2014");
                }
                // The container's accessibility description is switched to a "reading" state
                // before the token check. It is replaced with a "log in to view" text only when
                // the token turns out blank.
                container.setContentDescription("我的作品，正在读取");
                int length = token.length();
                int codePoint;
                for (int index = 0; index < length; index += Character.charCount(codePoint)) {
                    codePoint = token.codePointAt(index);
                    if (!Character.isWhitespace(codePoint)) {
                        V2ActionTask task = new V2ActionTask(activity, summaryContainer, generation, token, cacheKey, container, valueView, 2);
                        activity.pageLoadQueue.enqueue("assets", task);
                        return;
                    }
                }
                container.setContentDescription("我的作品，登录后查看");
                return;
            }
            default: {
                String token = activity.prefs.getString("accessToken", "");
                long timestamp = activity.lastTimestamp += 1L;

                int length = token.length();
                int index = 0;
                LinearLayout container;

                // Loops until it finds a non-whitespace code point, which breaks out to the
                // loading path. Reaching the end, including for an empty token, shows a login
                // prompt in place of the list.
                while (true) {
                    container = this.container;
                    if (index < length) {
                        int codePoint = token.codePointAt(index);
                        if (!Character.isWhitespace(codePoint)) {
                            break;
                        }

                        index += Character.charCount(codePoint);
                    } else {
                        container.removeAllViews();
                        container.addView(UiStyles.createTextView(activity, "登录后查看本机下载记录", 14.0F, UiStyles.colorGray, false));
                        return;
                    }
                }

                // A 13sp loading line replaces any earlier contents before the history task is
                // queued under "history".
                container.removeAllViews();
                container.addView(UiStyles.createTextView(activity, "正在读取本机记录…", 13.0F, UiStyles.colorGray, false));
                DownloadRecordTask task = new DownloadRecordTask(activity, summaryContainer, timestamp, token, container, 0);
                activity.secondaryTaskQueue.enqueue("history", task);
                return;
            }
        }
    }

    public PreviewLoader(V2PreviewActivity activity, LinearLayout container, LinearLayout summaryContainer, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.container = container;
        this.summaryContainer = summaryContainer;
    }
}
