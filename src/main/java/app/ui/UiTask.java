/*
 * Runs one of several deferred UI or background actions, chosen by kind, against a target activity
 * or session. Most branches first check that generation (and often the account string in extra)
 * still matches the target's current request, so a late result from an older request is dropped
 * instead of redrawing or changing state. Branch 0 makes blocking partner calls and posts its
 * outcome back through the activity's mainHandler, sometimes as a kind-1 UiTask. Branch 5 checks a
 * saved submission record with the server and hands the result over through runOnMainThread. The
 * other branches update views or fields directly.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ActionClickListener4;
import app.core.ApiResponse;

import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2GoldActivity;
import cn.brarolix.app.v2.V2InvitationActivity;
import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2RealnameActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * One class serves every kind, so the meaning of target, payload and extra depends on kind. Each
 * branch casts them to the types it expects, and a task built with the wrong combination fails
 * with a ClassCastException when run.
 */
public final class UiTask implements Runnable {
    /**
     * Selects the branch in run: 0 to 8 each have their own case, and any other value falls to the
     * referral error branch.
     */
    public final int kind;
    public final Object target;
    /**
     * Request or session number captured when the task was created, compared in run against the
     * target's current value to detect stale work.
     */
    public final long generation;
    public final Object payload;
    public final Object extra;

    /**
     * The fourth parameter is typed String, so this overload applies only when extra is a String.
     * A call such as the one in branch 0 that passes a TeamSnapshot fourth resolves to the Object
     * overload below, where the argument order is extra before payload.
     */
    public UiTask(Activity activity, long generation, Object payload, String extra, int kind) {
        this.kind = kind;
        target = activity;
        this.generation = generation;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Always builds a kind-5 task: extra is the account string checked by verifyDownloadOwner, and
     * the JobTracker becomes the payload used by runOnMainThread.
     */
    public UiTask(V2PreviewActivity activity, String extra, JobTracker session, long generation) {
        kind = 5;
        this.target = activity;
        this.extra = extra;
        this.payload = session;
        this.generation = generation;
    }

    /**
     * Unlike the Activity overload, the third argument here is stored in extra and the fourth in
     * payload.
     */
    public UiTask(Object target, long generation, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Every branch returns after its own work, so no case falls through into the next.
     */
    @Override
    public final void run() {
        // Set only in branch 3, where it carries the result of the version check out of the
        // synchronized block.
        boolean flag = false;
        switch (kind) {
            case 0: {
                String extra = (String) this.extra;
                CallbackQueue payload = (CallbackQueue) this.payload;
                V2AgentCenterActivity activity = (V2AgentCenterActivity) target;
                // Every outcome of this branch, including failures, is posted to this handler
                // instead of touching views here.
                Handler mainHandler = activity.mainHandler;
                try {
                    // Gold disabled posts status variant 0. Otherwise a level of "none" posts
                    // variant 1, and a real level loads the team and posts a kind-1 UiTask. Any
                    // exception along the way posts variant 2.
                    if (!PartnerClient.isGoldEnabled(new AccountTokenSupplier(activity, generation, extra, 1))) {
                        mainHandler.post(new AgentStatusTask(activity, generation, extra, 0));
                    } else {
                        AccountTokenSupplier request = new AccountTokenSupplier(activity, generation, extra, 2);
                        // A client built with a null user id first looks up the session user id,
                        // and a second client bound to that id makes the overview and team calls.
                        String sessionUserId = new PartnerClient(request, null).getSessionUserId();
                        PartnerClient partner = new PartnerClient(request, sessionUserId);
                        if ("none".equals(partner.getOverview(payload).level)) {
                            mainHandler.post(new AgentStatusTask(activity, generation, extra, 1));
                        } else {
                            TeamSnapshot team = partner.getTeam(payload);
                            // The TeamSnapshot is the fourth argument, which selects the Object
                            // constructor and stores the team in payload, as branch 1 expects.
                            mainHandler.post(new UiTask(activity, generation, extra, team, 1));
                        }
                    }
                } catch (Exception ex) {
                    // Catching Exception covers failures in any of the three partner calls, so the
                    // screen always receives one of the three status variants or the team view.
                    mainHandler.post(new AgentStatusTask(activity, generation, extra, 2));
                }
                return;
            }
            case 1: {
                String extra = (String) this.extra;
                V2AgentCenterActivity activity = (V2AgentCenterActivity) this.target;
                // A newer load or a changed account makes this a no-op, which leaves whatever the
                // newer request drew.
                if (activity.isSessionCurrent(this.generation, extra)) {
                    activity.memberContainer.removeAllViews();
                    TeamSnapshot team = (TeamSnapshot) this.payload;
                    // Only the exact level "first" counts as first level. Any other non-"none"
                    // level gets the second-level tag, the 25% rate and no second-level rows.
                    boolean isFirstLevel = "first".equals(team.level);
                    LinearLayout layout = activity.createCard();
                    layout.setBackground(UiStyles.createBorderedGradient(24f, Color.rgb(255, 242, 247), Color.rgb(239, 247, 255), activity));
                    TextView tag = activity.createText(isFirstLevel ? "一级代理" : "二级代理", 12, UiStyles.colorAmber, true);
                    activity.addWithTopMargin(layout, tag, 0);
                    TextView title = activity.createText("每一份成长，都有记录", 22, UiStyles.colorInk, true);
                    activity.addWithTopMargin(layout, title, 12);
                    TextView label = activity.createText("已入账积分", 13, UiStyles.colorGray, false);
                    activity.addWithTopMargin(layout, label, 24);
                    TextView bigNumber = activity.createText(team.points, 36, UiStyles.colorInk, true);
                    bigNumber.setTextIsSelectable(false);
                    bigNumber.setClickable(false);
                    activity.addWithTopMargin(layout, bigNumber, 4);
                    TextView note = activity.createText("仅展示 · 不可提现", 12, UiStyles.colorGray, false);
                    activity.addWithTopMargin(layout, note, 4);
                    // Pinning the zone means serverTimeMillis is always shown in Beijing time,
                    // whatever the device's own zone is.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                    TextView updTime = activity.createText("更新于 " + sdf.format(new Date(team.serverTimeMillis)) + " 北京时间", 11, UiStyles.colorGray, false);
                    activity.addWithTopMargin(layout, updTime, 18);
                    activity.addWithTopMargin(activity.memberContainer, layout, 0);
                    // The warning is added directly to memberContainer, between the points card
                    // and the settlement message.
                    if (team.reconciliationRequired) {
                        TextView reconWarning = activity.createText("账本正在核对，请联系客服。", 13, UiStyles.colorCoral, false);
                        activity.addWithTopMargin(activity.memberContainer, reconWarning, 12);
                    }
                    TextView settlement = activity.createText(team.settlementMessage, 13, UiStyles.colorSlate, false);
                    activity.addWithTopMargin(activity.memberContainer, settlement, 12);
                    
                    LinearLayout inviteSection = activity.createCard();
                    activity.addWithTopMargin(activity.memberContainer, inviteSection, 16);
                    String teamId = team.teamId;
                    activity.showInviteSection(inviteSection, teamId);
                    
                    LinearLayout realNameSection = activity.createCard();
                    activity.addWithTopMargin(activity.memberContainer, realNameSection, 16);
                    activity.showRealNameSection(realNameSection);
                    
                    LinearLayout teamSection = activity.createCard();
                    TextView secondHeader = activity.createText("我的团队", 18, UiStyles.colorInk, true);
                    activity.addWithTopMargin(teamSection, secondHeader, 0);
                    activity.addStatRow(teamSection, "团队成员", String.valueOf(team.eligibleMemberCount) + " 人", "");
                    activity.addStatRow(teamSection, "直属普通用户", String.valueOf(team.directOrdinaryCount) + " 人", "");
                    // The three second-level statistics only make sense for a first-level agent,
                    // so second-level agents see just members and direct ordinary users.
                    if (isFirstLevel) {
                        activity.addStatRow(teamSection, "直属二级代理", String.valueOf(team.directSecondCount) + " 人", "");
                        activity.addStatRow(teamSection, "二级团队用户", String.valueOf(team.secondTeamOrdinaryCount) + " 人", "");
                        activity.addStatRow(teamSection, "已推荐同级", String.valueOf(team.introducedPeerCount) + " 人", "");
                    }
                    activity.addWithTopMargin(activity.memberContainer, teamSection, 16);
                    
                    // The user id and level are stored before the member list card is attached
                    // and loadMembers runs.
                    activity.userId = teamId;
                    activity.isSuperAgent = isFirstLevel;
                    activity.memberListLayout = activity.createCard();
                    activity.addWithTopMargin(activity.memberContainer, activity.memberListLayout, 16);
                    
                    LinearLayout spendSection = activity.createCard();
                    activity.addWithTopMargin(spendSection, activity.createText("团队有效消耗", 18, UiStyles.colorInk, true), 0);
                    activity.addWithTopMargin(spendSection, activity.createText("单位：爆爆币", 12, UiStyles.colorGray, false), 4);
                    // The rate label shown depends only on isFirstLevel: 45% for first level, 25%
                    // otherwise.
                    activity.addStatRow(spendSection, "直属普通用户", TeamSnapshot.formatMinorAmount(team.directOrdinaryCoinMinor), isFirstLevel ? "45%" : "25%");
                    if (isFirstLevel) {
                        activity.addStatRow(spendSection, "二级代理本人", TeamSnapshot.formatMinorAmount(team.secondOwnCoinMinor), "级差 20%");
                        activity.addStatRow(spendSection, "二级团队普通用户", TeamSnapshot.formatMinorAmount(team.secondTeamOrdinaryCoinMinor), "级差 20%");
                    }
                    activity.addStatRow(spendSection, "本人消耗", TeamSnapshot.formatMinorAmount(team.ownCoinMinor), "不计本人积分");
                    activity.addStatRow(spendSection, "团队合计", TeamSnapshot.formatMinorAmount(team.teamCoinMinor), "");
                    activity.addStatRow(spendSection, "消耗贡献积分", team.consumptionPoints, "");
                    TextView formula = activity.createText("各来源的积分按当时生效的规则计算，2026年11月19日前级差为25%，之后为20%。", 12, UiStyles.colorGray, false);
                    activity.addWithTopMargin(spendSection, formula, 20);
                    TextView freeNote = activity.createText("免费额度与失败退款不计入。身份升级、归属调整仅影响之后的贡献，历史记录保留。", 12, UiStyles.colorGray, false);
                    activity.addWithTopMargin(spendSection, freeNote, 20);
                    long pendingSettlementCount = team.pendingSettlementCount;
                    // A count of zero or less hides the warning. For example, 3 yields "有 3
                    // 条记录等待核对入账。".
                    if (pendingSettlementCount > 0L) {
                        TextView pendingWarning = activity.createText("有 " + pendingSettlementCount + " 条记录等待核对入账。", 12, UiStyles.colorCoral, false);
                        activity.addWithTopMargin(spendSection, pendingWarning, 12);
                    }
                    activity.addWithTopMargin(activity.memberContainer, spendSection, 16);
                    
                    // Action code 3 on the shared click listener decides what this button opens.
                    View enterButton = UiStyles.createPrimaryButton(activity, "进入爆爆金收藏世界");
                    enterButton.setOnClickListener(new AgentCenterClickListener(activity, 3));
                    activity.addWithTopMargin(activity.memberContainer, enterButton, 20);
                    activity.addWithTopMargin(activity.memberContainer, activity.createText("爆爆金与积分独立记账", 12, UiStyles.colorGray, false), 10);
                    // Runs last, after userId, isSuperAgent and the empty memberListLayout card
                    // are in place and every card is attached.
                    activity.loadMembers(false);
                }
                return;
            }
            case 2: {
                V2GoldActivity activity = (V2GoldActivity) this.target;
                TokenSupplier payload = (TokenSupplier) this.payload;
                String extra = (String) this.extra;
                // The request must still be current and the token supplier must yield a non-null
                // token before any gold view or session is created.
                if (activity.isRequestCurrent(generation) && payload.get() != null) {
                    PartnerClient partner = new PartnerClient(payload, extra);
                    GoldFixtureView fixtureView = new GoldFixtureView(activity, "locked", null, new GoldActionRunnable(activity, 1), null, true);
                    activity.chestView = fixtureView;
                    // The same PartnerClient is passed twice, and the event consumer receives
                    // generation and the new view so gold events can be tied to this request.
                    activity.dataSession = new ChestSession(extra, new PendingRequestStore(activity), partner, partner, new ClockSource(1), new UuidSupplier(), new CallbackConsumer(0, activity), new GoldEventConsumer(activity, generation, fixtureView));
                    AuthPrefs.setupFullscreenLayout(activity, fixtureView, true);
                    ChestSession dataSession = activity.dataSession;
                    // Binding continues only if the view is in qaMode, a session exists and no
                    // controller is attached yet. Otherwise an IllegalStateException escapes run.
                    if (!fixtureView.qaMode || dataSession == null || fixtureView.controller != null) {
                        throw new IllegalStateException("Invalid account binding");
                    }
                    fixtureView.controller = dataSession;
                    PreviewState record;
                    // The initial PreviewState is captured while holding the session's lock, so it
                    // is built from one consistent view of the session.
                    synchronized (dataSession) {
                        record = new PreviewState(dataSession);
                    }
                    fixtureView.bindRecord(record);
                    // Loading starts only after the controller and initial record are bound to the
                    // view.
                    activity.dataSession.startLoading();
                }
                return;
            }
            case 3: // Delivers the result only while the session generation is unchanged
            {
                JobTracker session = (JobTracker) this.target;
                // The version is read under the session's lock, but the consumer is called after
                // the lock is released.
                synchronized (session) {
                    if (session.version == generation) {
                        flag = true;
                    }
                }
                if (flag) {
                    ((ResultConsumer2) this.extra).accept((FlaggedMap) this.payload);
                }
                return;
            }
            case 4: {
                V2InvitationActivity activity = (V2InvitationActivity) this.target;
                // Drops the code if the request or account has changed since the task was posted.
                if (activity.isCurrentRequest(this.generation, (String) this.extra)) {
                    activity.pendingCode = (String) this.payload;
                    // Redraws the binding UI after pendingCode is stored, so the redraw can use
                    // the new code.
                    activity.showBindingState(null, false);
                }
                return;
            }case 5: {
                String extra = (String) this.extra;
                JobTracker session = (JobTracker) this.payload;
                V2PreviewActivity activity = (V2PreviewActivity) this.target;
                try {
                    // Any exception here or below, including JSON parse errors and network
                    // failures, goes to the catch and posts PreviewTask action 7 instead of a
                    // result.
                    String storageKey = activity.verifyDownloadOwner(extra);
                    SharedPreferences sp = activity.getSharedPreferences("brarolix-video-submission-v1", 0);
                    String savedJson = sp.getString(storageKey, "");
                    // Scans by code point and treats a missing or whitespace-only record as empty.
                    // For example, "  \n" leaves isBlank true, json becomes null, no server call
                    // is made, and the result reports submissionNotFound false.
                    boolean isBlank = true;
                    int length = savedJson.length();
                    int i = 0;
                    while (true) {
                        if (i < length) {
                            int codePoint = savedJson.codePointAt(i);
                            if (!Character.isWhitespace(codePoint)) {
                                isBlank = false;
                                break;
                            }
                            i += Character.charCount(codePoint);
                        } else {
                            break;
                        }
                    }
                    JSONObject json = isBlank ? null : new JSONObject(savedJson);
                    // A stored record must carry a UUID-shaped requestId (hex groups 8-4-4-4-12,
                    // version digit 1–8, variant digit 8, 9, a or b, case-insensitive). Otherwise
                    // it is left in place and the error path runs.
                    if (json != null && !json.optString("requestId").matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
                        throw new IllegalStateException("原请求记录需人工确认");
                    }
                    boolean submissionNotFound = false;
                    if (json != null) {
                        // Sends the saved record itself as the request body, so the server looks
                        // up the same requestId.
                        ApiResponse res = ApiClient.requestWithRefresh("POST", "/api/v1/videos/submission", json, extra, "");
                        JSONObject resJson = new JSONObject(res.body);
                        JSONObject data = resJson.optJSONObject("data");
                        // The reply counts only if HTTP status, the success flag, a data object
                        // and an echoed requestId equal to the saved one are all present. Anything
                        // else throws and is treated as unchecked.
                        if (res.isSuccessStatus() && resJson.optBoolean("success") && data != null && json.optString("requestId").equals(data.optString("requestId"))) {
                            // The saved record is cleared only when found is true and
                            // submissionUnknown is explicitly false, because a missing
                            // submissionUnknown defaults to true.
                            if (data.optBoolean("found") && !data.optBoolean("submissionUnknown", true)) {
                                activity.clearConfirmedSubmission(activity.getSharedPreferences("brarolix-video-submission-v1", 0), storageKey, json.getString("requestId"));
                                json = null;
                            } else {
                                // A missing found defaults to true, so submissionNotFound is set only when the
                                // server explicitly answers found=false. A found-but-unknown reply
                                // keeps the record and leaves submissionNotFound false.
                                submissionNotFound = !data.optBoolean("found", true);
                            }
                        } else {
                            throw new IllegalStateException("原请求暂未核对");
                        }
                    }
                    // Both the cleared case (json null) and the kept case pass through the
                    // session, together with storageKey and generation, so the main-thread step
                    // can apply the outcome.
                    activity.runOnMainThread(session, new ResultApplier(activity, generation, submissionNotFound, storageKey, json));
                } catch (Exception ex) {
                    activity.runOnMainThread(session, new PreviewTask(activity, 7));
                }
                return;
            }case 6: {
                V2PreviewActivity activity = (V2PreviewActivity) this.target;
                JSONObject payload = (JSONObject) this.payload;
                String extra = (String) this.extra;
                // The draft is applied only if no newer request has replaced videoRequestId.
                if (generation == activity.videoRequestId) {
                    // The draft JSON and its account key are replaced together, so the draft never
                    // carries another account's key.
                    activity.draftJson = payload;
                    activity.draftAccountKey = extra;
                }
                return;
            }
            case 7: {
                V2RealnameActivity activity = (V2RealnameActivity) this.target;
                String extra = (String) this.extra;
                EditText input = (EditText) this.payload;
                // A stale request leaves loading, the input and the status untouched.
                if (activity.isCurrentRequest(generation, extra)) {
                    // Clears loading before loadStatus starts a new status request.
                    activity.loading = false;
                    input.setText("");
                    Toast.makeText(activity, "实名认证已提交，请等待审核", 1).show();
                    activity.loadStatus();
                }
                return;
            }
            case 8: {
                String extra = (String) this.extra;
                V2RealnameActivity activity = (V2RealnameActivity) this.target;
                if (activity.isCurrentRequest(this.generation, extra)) {
                    activity.listContainer.removeAllViews();
                    LinearLayout card = activity.createCard();
                    TextView t = activity.createTextView("实名状态", 18, UiStyles.colorInk, true);
                    activity.addWithTopMargin(card, t, 0);
                    
                    TextFields info = (TextFields) this.payload;
                    // Serves as the label for a null status and for any value other than verified,
                    // pending or rejected.
                    String statusCnt = "未认证";
                    String status = info.title;
                    if (status != null) {
                        switch (status) {
                            case "verified":
                                statusCnt = "已认证";
                                break;
                            case "pending":
                                statusCnt = "审核中";
                                break;
                            case "rejected":
                                statusCnt = "未通过";
                                break;
                        }
                    }
                    // Only "verified" is shown in mint. Pending, rejected and unknown statuses all
                    // use coral.
                    TextView statusText = activity.createTextView(statusCnt, 26, "verified".equals(status) ? UiStyles.colorMint : UiStyles.colorCoral, true);
                    activity.addWithTopMargin(card, statusText, 12);
                    // The name row needs a non-empty info.url. The type, time and reason rows
                    // below only need non-null fields.
                    if (info.url != null && !info.url.isEmpty()) {
                        activity.addInfoRow(card, "真实姓名", info.url);
                    }
                    if (info.code != null) {
                        // Any non-null code other than "passport" is shown as the ID-card type.
                        String documentType = "passport".equals(info.code) ? "护照" : "身份证";
                        activity.addInfoRow(card, "证件类型", documentType);
                    }
                    if (info.label != null) {
                        // Both times go through V2RealnameActivity.formatTime before display.
                        activity.addInfoRow(card, "提交时间", V2RealnameActivity.formatTime(info.label));
                    }
                    if (info.note != null) {
                        activity.addInfoRow(card, "审核时间", V2RealnameActivity.formatTime(info.note));
                    }
                    if ("rejected".equals(status) && info.key != null) {
                        TextView reason = activity.createTextView("未通过原因：" + info.key, 13, UiStyles.colorCoral, false);
                        activity.addWithTopMargin(card, reason, 14);
                    }
                    TextView privacy = activity.createTextView("证件号码仅用于本次提交，由服务端加密保存；应用内不存储、不回显。", 12, UiStyles.colorGray, false);
                    activity.addWithTopMargin(card, privacy, 16);
                    activity.addWithTopMargin(activity.listContainer, card, 0);
                    
                    // Verified and pending users get no form, and only pending adds a tip. A
                    // rejected, unknown or null status shows the submission form.
                    if ("verified".equals(status) || "pending".equals(status)) {
                        if ("pending".equals(status)) {
                            TextView pendingTip = activity.createTextView("审核中，请耐心等待；审核结果以服务端为准。", 13, UiStyles.colorGray, false);
                            activity.addWithTopMargin(activity.listContainer, pendingTip, 16);
                        }
                    } else {
                        LinearLayout form = activity.createCard();
                        TextView formHead = activity.createTextView("提交实名认证", 18, UiStyles.colorInk, true);
                        activity.addWithTopMargin(form, formHead, 0);
                        
                        EditText nameInput = UiStyles.createInputField(activity, "真实姓名", false);
                        nameInput.setContentDescription("真实姓名");
                        activity.addWithTopMargin(form, activity.createFieldRow(nameInput, "真实姓名"), 16);
                        
                        // A one-element array starting at "id_card", shared by both type listeners
                        // and the submit listener, so they all work on the same selected type.
                        String[] certTypeRef = {"id_card"};
                        ViewGroup typeGroup = UiStyles.createHorizontalLayout(activity);
                        Button idBtn = UiStyles.createSecondaryButton(activity, "身份证");
                        Button passBtn = UiStyles.createSecondaryButton(activity, "护照");
                        idBtn.setOnClickListener(new DocumentTypeClickListener(certTypeRef, idBtn, passBtn, 0));
                        passBtn.setOnClickListener(new DocumentTypeClickListener(certTypeRef, passBtn, idBtn, 1));
                        // Highlights the ID-card button at the start to match the default value in
                        // certTypeRef.
                        idBtn.setTextColor(UiStyles.colorCoral);
                        typeGroup.addView(idBtn, new LinearLayout.LayoutParams(0, UiStyles.dpToPx(activity, 48), 1f));
                        typeGroup.addView(passBtn, new LinearLayout.LayoutParams(0, UiStyles.dpToPx(activity, 48), 1f));
                        
                        TextView docLabel = activity.createTextView("证件类型", 13, UiStyles.colorInk, true);
                        activity.addWithTopMargin(form, docLabel, 16);
                        activity.addWithTopMargin(form, typeGroup, 8);
                        
                        EditText docNo = UiStyles.createInputField(activity, "证件号码", false);
                        docNo.setContentDescription("证件号码");
                        docNo.setInputType(129);
                        activity.addWithTopMargin(form, activity.createFieldRow(docNo, "证件号码"), 16);
                        
                        TextView msg = activity.createTextView("", 13, UiStyles.colorCoral, false);
                        activity.addWithTopMargin(form, msg, 12);
                        
                        Button submitBtn = UiStyles.createPrimaryButton(activity, "提交实名认证");
                        submitBtn.setMinHeight(UiStyles.dpToPx(activity, 52));
                        // Action code 3 on the listener, given the name and number inputs, the
                        // message view, the button itself and the shared type array.
                        submitBtn.setOnClickListener(new ActionClickListener4(activity, nameInput, docNo, msg, submitBtn, certTypeRef, 3));
                        activity.addWithTopMargin(form, submitBtn, 24);
                        activity.addWithTopMargin(activity.listContainer, form, 16);
                    }
                }
                return;
            }
            default: {
                V2ReferralActivity activity = (V2ReferralActivity) this.target;
                String extra = (String) this.extra;
                // Here payload holds the failure, cast to Exception.
                Throwable error = (Exception) this.payload;
                // Error handling runs only for the current request and account, so an old failure
                // neither resets loading nor shows a toast.
                if (activity.isRequestCurrent(generation, extra)) {
                    activity.loading = false;
                    String message = error.getMessage();
                    // Exceptions without a message fall back to a generic "please retry later"
                    // text, so the toast is never empty.
                    if (message == null) {
                        message = "操作失败，请稍后重试";
                    }
                    Toast.makeText(activity, message, 1).show();
                }
                return;
            }
        }
    }
}
