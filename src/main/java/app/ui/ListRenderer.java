/*
 * Rebuilds a LinearLayout from a JSONArray in one of three layouts chosen by kind: kind 0 shows
 * numbered topic cards, kind 1 shows feedback records with a status line, and any other kind shows
 * customer lead cards with two follow-up actions. Each run first removes all existing children, so
 * repeated runs replace rather than append. Array entries that are not JSON objects are skipped in
 * every layout. Each layout can show an empty-state message, but the condition that triggers it
 * differs per kind.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.DateUtils;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ListRenderer implements Runnable {
    public final int kind;
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final JSONArray items;

    public ListRenderer(V2PreviewActivity activity, LinearLayout container, JSONArray items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.container = container;
        this.items = items;
    }

    @Override
    public void run() {
        JSONArray result = items;
        switch (kind) {
            case 0: {
                container.removeAllViews();
        // index + 1 is the displayed rank, and skipped entries still advance index, so numbering
        // follows array positions: a non-object at position 0 makes the first card read 2.
        for (int index = 0; index < result.length(); index += 1) {
            JSONObject item = result.optJSONObject(index);
            if (item == null) {
                continue;
            }
            // A missing title falls back to a placeholder meaning untitled topic, and a missing
            // reason falls back to one meaning today's recommendation.
            String topic = item.optString("title", "未命名选题");
            View row = activity.createTopicCard(
                    index + 1,
                    topic,
                    item.optString("reason", "今日推荐")
            );
            row.setOnClickListener(new PreviewClickListener7(activity, topic, 8));
            container.addView(row, activity.createMarginParams(0, 0, 0, 9));
        }
        // Checked on child count after the loop, so an array holding only non-object entries still
        // gets the empty message.
        if (container.getChildCount() == 0) {
            container.addView(UiStyles.createTextView(activity,
                    "暂无推荐。输入行业或想法，生成你的选题。",
                    13,
                    UiStyles.colorGray,
                    false), activity.createMarginParams(0, 18, 0, 18));
        }
        return;
            }
            case 1: {
                container.removeAllViews();
        // Checked on array length before the loop, so unlike kind 0 an array of only non-object
        // entries leaves the container empty with no message.
        if (result.length() == 0) {
            container.addView(UiStyles.createTextView(activity, "暂无反馈记录", 13, UiStyles.colorGray, false));
        }
        for (int index = 0; index < result.length(); index += 1) {
            JSONObject item = result.optJSONObject(index);
            if (item == null) {
                continue;
            }
            ViewGroup row = activity.createPaddedCard(18, 14);
            row.addView(UiStyles.createTextView(activity, item.optString("title"), 16, UiStyles.colorInk, true));
            row.addView(UiStyles.createTextView(activity, item.optString("content"), 13, UiStyles.colorSlate, false),
                    activity.createMarginParams(0, 8, 0, 0));
            // Known statuses map to resolved, in progress and closed labels; any other value,
            // including the empty string optString returns for a missing key, shows the pending
            // label.
            String status = item.optString("status");
            String statusText;
            if ("resolved".equals(status)) {
                statusText = "已解决";
            } else if ("reviewing".equals(status)) {
                statusText = "处理中";
            } else if ("closed".equals(status)) {
                statusText = "已关闭";
            } else {
                statusText = "待处理";
            }
            row.addView(UiStyles.createTextView(activity,
                    statusText + " · " + DateUtils.toIsoDate(item.optString("createdAt")),
                    11,
                    UiStyles.colorGray,
                    false), activity.createMarginParams(0, 10, 0, 0));
            // optString yields an empty string for a missing key, so the reply line appears only
            // when adminNote has visible text.
            if (!item.optString("adminNote").isBlank()) {
                row.addView(UiStyles.createTextView(activity, "回复：" + item.optString("adminNote"), 13,
                        UiStyles.colorSlate, false), activity.createMarginParams(0, 10, 0, 0));
            }
            container.addView(row, activity.createMarginParams(0, 0, 0, 10));
        }
        return;
            }
            default: {
                container.removeAllViews();
        // This kind alone tolerates a null array; it shows the empty message and returns before
        // the loop.
        if (result == null || result.length() == 0) {
            container.addView(UiStyles.createTextView(activity, "暂无客户线索，可先录入一条真实咨询。", 13,
                    UiStyles.colorGray, false));
            return;
        }
        for (int index = 0; index < result.length(); index += 1) {
            JSONObject item = result.optJSONObject(index);
            if (item == null) {
                continue;
            }
            ViewGroup row = activity.createPaddedCard(16, 12);
            row.addView(UiStyles.createTextView(activity, item.optString("name"), 16, UiStyles.colorInk, true));
            row.addView(UiStyles.createTextView(activity, item.optString("message"), 13, UiStyles.colorSlate, false),
                    activity.createMarginParams(0, 6, 0, 0));
            // The stage, recommended reply and latest follow-up lines are each added only when
            // non-blank, so card height varies per lead.
            if (!item.optString("stage").isBlank()) {
                row.addView(UiStyles.createTextView(activity, "当前阶段：" + item.optString("stage"), 12,
                        UiStyles.colorGray, false), activity.createMarginParams(0, 6, 0, 0));
            }
            if (!item.optString("recommendedReply").isBlank()) {
                row.addView(UiStyles.createTextView(activity,
                        "建议回复：" + item.optString("recommendedReply"), 13, UiStyles.colorSlate, false),
                        activity.createMarginParams(0, 8, 0, 0));
            }
            if (!item.optString("followupNote").isBlank()) {
                row.addView(UiStyles.createTextView(activity, "最近跟进：" + item.optString("followupNote"),
                        13, UiStyles.colorSlate, false), activity.createMarginParams(0, 8, 0, 0));
            }
            // Both buttons get the same item and container; code 0 goes to the first button
            // (generate closing advice) and 1 to the second (save follow-up).
            ViewGroup actions = activity.buildActionBar(new String[]{"生成成交建议", "保存跟进"}, 1);
            actions.getChildAt(0).setOnClickListener(new FollowUpClickListener(activity, item, container, 0));
            actions.getChildAt(1).setOnClickListener(new FollowUpClickListener(activity, item, container, 1));
            row.addView(actions, activity.createMarginParams(0, 10, 0, 0));
            container.addView(row, activity.createMarginParams(0, 0, 0, 10));
        }
        return;
            }
        }
    }
}
