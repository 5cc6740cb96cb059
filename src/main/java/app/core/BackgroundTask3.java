/*
 * Runs one step of the business tools screen per kind. Some kinds fetch JSON from the app's API
 * through sendWithRefresh and hand the parsed result to a render task via runOnUiThread. Others
 * update views or show a toast, then queue a follow-up load on activity.executor. Steps chain by
 * constructing new instances of this class: for instance, kind 12 queues kind 19, which falls to
 * default and loads membership, growth and boosters together, and a failure there posts kind 9 for
 * a retry card. The activity's items and entries lists are shared state that kinds 4 and 7 refill
 * on the worker before posting the step that reads them.
 */
package app.core;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import cn.brarolix.app.BusinessToolsActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask3 implements Runnable {
    /**
     * Picks the branch in run(). Kinds 0, 1, 4, 7, 8 and 11, and any value outside 0 to 18, send
     * network requests. The remaining kinds build views or queue further work.
     */
    public final int kind;
    public final BusinessToolsActivity activity;

    public BackgroundTask3(final BusinessToolsActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Each kind is one network load or one UI step of the business tools screen.
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    // Kinds 0 and 1 send the same growth request and differ only in the render
                    // kind (1 or 2) and the fallback step (2 or 6). An unsuccessful status still
                    // renders with growth as null. Only an exception, such as a JSON parse
                    // failure, takes the fallback.
                    final HttpResult growthResult = activity.sendWithRefresh("GET", "/api/v1/growth", null, null);
                    JSONObject growth = null;
                    if (growthResult.isSuccess()) {
                        growth = new JSONObject(growthResult.body).optJSONObject("data");
                    }
                    activity.runOnUiThread(new BusinessToolsRenderTask(activity, growth, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new BackgroundTask3(activity, 2));
                }
                return;
            case 1:
                try {
                    final HttpResult growthResult = activity.sendWithRefresh("GET", "/api/v1/growth", null, null);
                    JSONObject growth = null;
                    if (growthResult.isSuccess()) {
                        growth = new JSONObject(growthResult.body).optJSONObject("data");
                    }
                    activity.runOnUiThread(new BusinessToolsRenderTask(activity, growth, 2));
                } catch (Exception e) {
                    activity.runOnUiThread(new BackgroundTask3(activity, 6));
                }
                return;
            case 2:
                // Posted by kind 0 when the growth load throws, and passes null as the transaction
                // data.
                activity.showTransactions(null);
                return;
            case 3:
                // Ends the current loading state, shows a toast, then turns loading back on before
                // queuing kind 11. Kind 11 reloads the profile and renders either it or an error.
                activity.setLoading(false);
                activity.toast("头像已更新");
                activity.setLoading(true);
                activity.executor.execute(new BackgroundTask3(activity, 11));
                return;
            case 4:
                try {
                    final HttpResult assetsResult = activity.sendWithRefresh("GET", "/api/v1/content-assets?status=published", null, null);
                    // An unsuccessful response returns before items is cleared and posts nothing,
                    // so the earlier list and picker remain.
                    if (!assetsResult.isSuccess()) {
                        return;
                    }
                    final JSONObject data = new JSONObject(assetsResult.body).optJSONObject("data");
                    JSONArray assets = null;
                    if (data != null) {
                        assets = data.optJSONArray("assets");
                    }
                    // items is refilled before the titles are posted, so the UiTask receives
                    // titles that match the list.
                    activity.items.clear();
                    final ArrayList<String> titles = new ArrayList<>();
                    // The first title is a fixed manual-entry choice, so titles sit one position
                    // after items. With two assets, titles has three entries and titles.get(1) is
                    // the title of items.get(0).
                    titles.add("手动录入已发布内容");
                    if (assets != null) {
                        for (int i = 0; i < assets.length(); ++i) {
                            final JSONObject asset = assets.optJSONObject(i);
                            if (asset != null) {
                                // A missing title falls back to a fixed placeholder and a missing
                                // body to an empty string. Null array entries are skipped in both
                                // lists, which keeps the offset at exactly one.
                                final String title = asset.optString("title", "未命名笔记");
                                activity.items.add(new StringPair(title, asset.optString("body", "")));
                                titles.add(title);
                            }
                        }
                    }
                    activity.runOnUiThread(new UiTask(activity, titles, 1));
                } catch (Exception e) {
                    // a failed load leaves the picker as it was
                }
                return;
            case 5:
                activity.toast("资料已入库");
                activity.setLoading(true);
                activity.executor.execute(new BackgroundTask3(activity, 8));
                return;
            case 6:
                activity.showBalance(null);
                return;
            case 7:
                try {
                    final HttpResult leadsResult = activity.sendWithRefresh("GET", "/api/v1/sales-leads", null, null);
                    if (!leadsResult.isSuccess()) {
                        // Throwing sends a failed status into the same catch as network and parse
                        // errors, which posts ErrorRenderTask kind 2.
                        throw new IllegalStateException(leadsResult.errorMessage());
                    }
                    final JSONObject data = new JSONObject(leadsResult.body).optJSONObject("data");
                    JSONArray leads = null;
                    if (data != null) {
                        leads = data.optJSONArray("leads");
                    }
                    // entries is cleared only after the response has parsed, then filled with Lead
                    // objects, which the cast in kind 10 relies on.
                    activity.entries.clear();
                    if (leads != null) {
                        for (int i = 0; i < leads.length(); ++i) {
                            final JSONObject leadJson = leads.optJSONObject(i);
                            if (leadJson != null) {
                                activity.entries.add(Lead.fromJson(leadJson));
                            }
                        }
                    }
                    // Kind 10 is posted only after the loop finishes, so the rendering reads the
                    // complete list.
                    activity.runOnUiThread(new BackgroundTask3(activity, 10));
                } catch (Exception ex) {
                    activity.runOnUiThread(new ErrorRenderTask(activity, ex, 2));
                }
                return;
            case 8:
                try {
                    final HttpResult knowledgeResult = activity.sendWithRefresh("GET", "/api/v1/knowledge", null, null);
                    if (!knowledgeResult.isSuccess()) {
                        throw new IllegalStateException(knowledgeResult.errorMessage());
                    }
                    final JSONObject data = new JSONObject(knowledgeResult.body).optJSONObject("data");
                    JSONArray documents = null;
                    if (data != null) {
                        documents = data.optJSONArray("documents");
                    }
                    // A missing documents array is passed on as null, and ListRenderTask kind 0
                    // receives it either way. Thrown errors, including a failed status, go to
                    // ErrorRenderTask kind 1.
                    activity.runOnUiThread(new ListRenderTask(activity, documents, 0));
                } catch (Exception ex) {
                    activity.runOnUiThread(new ErrorRenderTask(activity, ex, 1));
                }
                return;
            case 9:
                // Posted when the default branch throws. It resets the activity state with nulls
                // before building the retry card.
                activity.resetState(null, null, null);
                final LinearLayout retryCard = activity.createCard();
                retryCard.addView(activity.createTextView("实时权益暂未读取", 14.0f, BusinessToolsActivity.TEXT_PRIMARY, true));
                retryCard.addView(activity.createTextView("会员套餐与爆爆币面额仍可查看；联网后点击重试同步余额和额度。", 11.0f, BusinessToolsActivity.TEXT_MUTED, false));
                final View retryButton = activity.createSecondaryButton("重新读取账号权益");
                retryButton.setOnClickListener(new ToolsActionListener(activity, 11));
                retryCard.addView(retryButton, activity.sizedParams(activity.dp(10), 0, 44));
                // Inserting at index 0 places the retry card above anything already in
                // sectionContainer. Its button reruns the load through ToolsActionListener kind
                // 11.
                activity.sectionContainer.addView(retryCard, 0, BusinessToolsActivity.topBottomParams(activity.dp(8), activity.dp(8)));
                return;
            case 10:
                // Rebuilds the leads section from entries after kind 7 has filled it. Clearing
                // sectionContainer first keeps repeated loads from duplicating cards.
                activity.setLoading(false);
                activity.sectionContainer.removeAllViews();
                activity.sectionContainer.addView(activity.createSectionTitle("我的客户线索"));
                // With no leads, the section shows only its title and a hint text, and no cards.
                if (activity.entries.isEmpty()) {
                    activity.sectionContainer.addView(activity.createTextView("还没有客户线索。可在上方手动录入真实咨询，平台评论和私信不会被自动读取。", 12.0f, BusinessToolsActivity.TEXT_MUTED, false));
                    return;
                }
                for (final Lead lead : (ArrayList<Lead>) activity.entries) {
                    final LinearLayout card = activity.createCard();
                    final LinearLayout horizontalLayout = activity.createHorizontalLayout();
                    horizontalLayout.setGravity(16);
                    horizontalLayout.addView(activity.createTextView(lead.name, 15.0f, BusinessToolsActivity.TEXT_PRIMARY, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
                    // the badge shows the stage when no level is set
                    horizontalLayout.addView(activity.createTextView(isBlank(lead.level) ? lead.stage : lead.level, 11.0f, BusinessToolsActivity.GREEN_PRIMARY, true));
                    card.addView(horizontalLayout);
                    card.addView(activity.createTextView(lead.source + " · " + lead.message, 12.0f, BusinessToolsActivity.TEXT_MUTED, false));
                    // The suggested-reply line appears only when a reply exists. The same test
                    // switches the secondary button between its two labels.
                    if (!isBlank(lead.recommendedReply)) {
                        card.addView(activity.createTextView("AI 建议回复：" + lead.recommendedReply, 12.0f, Color.rgb(73, 83, 104), false));
                    }
                    final LinearLayout horizontalLayout2 = activity.createHorizontalLayout();
                    final View secondaryButton = activity.createSecondaryButton(isBlank(lead.recommendedReply) ? "生成成交建议" : "换一种说法");
                    final View primaryButton = activity.createPrimaryButton("保存跟进");
                    // ClickHandler kind 0 is attached to the secondary button and kind 1 to the
                    // save button, and both carry this lead.
                    secondaryButton.setOnClickListener(new ClickHandler(activity, lead, 0));
                    primaryButton.setOnClickListener(new ClickHandler(activity, lead, 1));
                    horizontalLayout2.addView(secondaryButton, new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f));
                    final LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f);
                    saveParams.setMargins(activity.dp(8), 0, 0, 0);
                    horizontalLayout2.addView(primaryButton, saveParams);
                    // addPanel is called with the card and its button row first, then with
                    // sectionContainer and the card.
                    AppUpdateStates.addPanel(activity, 10, 0, card, horizontalLayout2);
                    AppUpdateStates.addPanel(activity, 9, 0, activity.sectionContainer, card);
                }
                return;
            case 11:
                try {
                    // A missing profile object is handled like a failed request. Both throw so
                    // that ErrorRenderTask kind 0 reports them, and only a non-null profile
                    // reaches BusinessToolsRenderTask kind 0.
                    final HttpResult profileResult = activity.sendWithRefresh("GET", "/api/v1/profile", null, null);
                    if (!profileResult.isSuccess()) {
                        throw new IllegalStateException(profileResult.errorMessage());
                    }
                    final JSONObject data = new JSONObject(profileResult.body).optJSONObject("data");
                    JSONObject profile = null;
                    if (data != null) {
                        profile = data.optJSONObject("profile");
                    }
                    if (profile == null) {
                        throw new IllegalStateException("个人资料返回为空");
                    }
                    activity.runOnUiThread(new BusinessToolsRenderTask(activity, profile, 0));
                } catch (Exception ex) {
                    activity.runOnUiThread(new ErrorRenderTask(activity, ex, 0));
                }
                return;
            case 12:
                activity.toast("兑换成功，正在刷新权益");
                activity.setLoading(true);
                // 19 is not a case label, so this runs the default branch, which reloads
                // membership, growth and boosters.
                activity.executor.execute(new BackgroundTask3(activity, 19));
                return;
            case 13:
                activity.toast("客户线索已保存");
                // Kinds 13, 15, 17 and 18 all end in loadSales. Kinds 13, 17 and 18 show a toast
                // first.
                activity.loadSales();
                return;
            case 14:
                activity.setLoading(true);
                // Kinds 5 and 14 both queue kind 8, the knowledge list reload. Kind 5 also shows a
                // toast first.
                activity.executor.execute(new BackgroundTask3(activity, 8));
                return;
            case 15:
                activity.loadSales();
                return;
            case 16:
                // Clears the loading state and shows a toast. No reload is queued.
                activity.setLoading(false);
                activity.toast("账号资料已保存并同步");
                return;
            case 17:
                activity.toast("成交建议已生成并保存");
                activity.loadSales();
                return;
            case 18:
                activity.toast("本次跟进已保存");
                activity.loadSales();
                return;
            default:
                try {
                    // All three requests are sent in order before any status is checked, so a
                    // membership failure still makes the growth and boosters calls. Membership is
                    // required, while growth and boosters become null when their request is
                    // unsuccessful.
                    final HttpResult membershipResult = activity.sendWithRefresh("GET", "/api/v1/membership", null, null);
                    final HttpResult growthResult = activity.sendWithRefresh("GET", "/api/v1/growth", null, null);
                    final HttpResult boostersResult = activity.sendWithRefresh("GET", "/api/v1/quota-boosters", null, null);
                    if (!membershipResult.isSuccess()) {
                        throw new IllegalStateException(membershipResult.errorMessage());
                    }
                    final JSONObject membership = new JSONObject(membershipResult.body).optJSONObject("data");
                    JSONObject growth;
                    if (growthResult.isSuccess()) {
                        growth = new JSONObject(growthResult.body).optJSONObject("data");
                    }
                    else {
                        growth = null;
                    }
                    JSONObject boosters = null;
                    if (boostersResult.isSuccess()) {
                        boosters = new JSONObject(boostersResult.body).optJSONObject("data");
                    }
                    activity.runOnUiThread(new ActivityTask(activity, membership, growth, boosters, 0));
                } catch (Exception ex) {
                    // Any exception here, including a membership failure or bad JSON, posts kind
                    // 9, which shows the retry card instead of ActivityTask.
                    activity.runOnUiThread(new BackgroundTask3(activity, 9));
                }
                return;
        }
    }

    // True when the text holds only whitespace code points.
    private static boolean isBlank(final String text) {
        int index = 0;
        while (index < text.length()) {
            final int codePoint = text.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            // The index advances by the code point's char count, two for a supplementary
            // character, so codePointAt always lands on a boundary.
            index += Character.charCount(codePoint);
        }
        // This line is also reached straight away for an empty string, which therefore counts as
        // blank.
        return true;
    }
}
