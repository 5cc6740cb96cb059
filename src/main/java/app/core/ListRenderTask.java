/*
 * Rebuilds the activity's section container on the UI thread from a JSON array. Mode 0 lays the
 * array out as stored library documents, and any other mode lays it out as topic suggestions. Each
 * run clears the loading state and removes every existing child view first, so one call replaces
 * whatever was shown before. A null or empty array produces only a section title and one hint
 * line. Entries that are not JSON objects are skipped. Cards are attached through
 * AppUpdateStates.addPanel. Each topic card also gets a button that starts the studio flow with
 * that card's title.
 */
package app.core;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import cn.brarolix.app.BusinessToolsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ListRenderTask implements Runnable {
    public final JSONArray items;
    public final BusinessToolsActivity activity;
    /**
     * Only 0 selects the library layout; every other value, negative ones included, falls through
     * to the topic layout.
     */
    public final int mode;

    public ListRenderTask(BusinessToolsActivity activity, JSONArray items, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: /* library */
                BusinessToolsActivity ui = activity;
                ui.setLoading(false);
                // Clearing before adding stops repeated renders from stacking duplicate cards.
                ui.sectionContainer.removeAllViews();
                ui.sectionContainer.addView(ui.createSectionTitle("已入库资料"));
                int muted = BusinessToolsActivity.colorMuted;
                // A null array and an empty array are treated the same, and the loop below is
                // skipped.
                if (items == null || items.length() == 0) {
                    ui.sectionContainer.addView(ui.createTextView("还没有行业资料。添加真实业务经验后，生成内容会自动检索使用。", 13, muted, false));
                    break;
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject document = items.optJSONObject(i);
                    // Skipped entries make fewer cards than items.length() without causing any
                    // error.
                    if (document == null) continue;
                    LinearLayout card = ui.createCard();
                    // The title falls back to file_name and then to a placeholder only when a key
                    // is absent; an empty-string title is shown as empty.
                    card.addView(ui.createTextView(document.optString("title", document.optString("file_name", "未命名资料")), 15, BusinessToolsActivity.colorText, true));
                    String status = document.optString("status");
                    // A status other than "ready" is shown raw, so "parsing" appears as "parsing".
                    // The processing placeholder appears only when the status key is missing.
                    String statusText = "ready".equals(status) ? "已入库" : document.optString("status", "处理中");
                    // Only the "ready" status gets the green colour. A missing chunk_count shows
                    // as 0 fragments.
                    card.addView(ui.createTextView(statusText + " · " + document.optInt("chunk_count", 0) + " 个知识片段", 11, "ready".equals(status) ? Color.rgb(31, 157, 107) : muted, false));
                    AppUpdateStates.addPanel(ui, 9, 0, ui.sectionContainer, card);
                }
                break;

            default: /* topics */
                BusinessToolsActivity ui2 = activity;
                JSONArray topics = this.items;
                ui2.setLoading(false);
                ui2.sectionContainer.removeAllViews();
                ui2.sectionContainer.addView(ui2.createSectionTitle("为你优化的选题推荐"));
                int muted2 = BusinessToolsActivity.colorMuted;
                if (topics == null || topics.length() == 0) {
                    ui2.sectionContainer.addView(ui2.createTextView("接口没有返回可用选题，请稍后换一个更具体的方向重试。", 13, muted2, false));
                    break;
                }
                for (int i = 0; i < topics.length(); i++) {
                    JSONObject topic = topics.optJSONObject(i);
                    if (topic == null) continue;
                    String topicTitle = topic.optString("title", "未命名选题");
                    String reason = topic.optString("reason", "");
                    String audience = topic.optString("audience", "相关用户");
                    LinearLayout card = ui2.createCard();
                    // The number comes from the raw array index, so index 0 shows as "01". A
                    // skipped null entry leaves a gap in the numbering, for example 01 then 03.
                    card.addView(ui2.createTextView(String.format("%02d  %s", i + 1, topicTitle), 16, BusinessToolsActivity.colorText, true));
                    card.addView(ui2.createTextView("推荐理由：" + reason, 12, muted2, false));
                    card.addView(ui2.createTextView("适合人群：" + audience, 11, BusinessToolsActivity.colorAccent, false));
                    View useTopic = ui2.createSecondaryButton("用这个生成笔记  →");
                    // Each listener captures its own card's topicTitle, so every button launches
                    // with the title shown on that card.
                    useTopic.setOnClickListener(new StudioLaunchClickListener(ui2, topicTitle, 2));
                    card.addView(useTopic, ui2.sizedParams(ui2.dp(10), 0, 42));
                    AppUpdateStates.addPanel(ui2, 10, 0, ui2.sectionContainer, card);
                }
                break;
        }
    }
}
