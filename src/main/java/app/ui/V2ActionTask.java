/*
 * Runnable that carries the arguments for several background and view jobs in eight untyped fields
 * and picks its body by kind. Each constructor stores its arguments in its own slot order, and
 * run() casts the fields back in the order that kind expects. Kinds 0, 1, 2, 4 and 6 do blocking
 * work: loading artwork, checking and resubmitting a request, fetching stats, probing a content
 * URI and submitting a rebind. They hand results on through consumers, runOnUiThread,
 * runOnMainThread or a Handler. Kinds 3, 5 and the default change views directly. Most kinds first
 * check a token or session with the activity, so a result from an older request is dropped.
 */
package app.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2RealnameActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

import app.core.ActionClickListener5;
import app.core.ActionClickListener6;
import app.core.ApiResponse;
import app.core.BitmapWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * A task is immutable once built, and the same object can be posted or run again; each run()
 * repeats the whole branch.
 */
public final class V2ActionTask implements Runnable {
    /**
     * Selects the branch in run(). The constructors with a V2PreviewActivity and a Button or extra
     * String fix it at 1 and 4; the others take it as an argument.
     */
    public final int kind;
    /**
     * What each of these slots holds depends on kind, not on its name. For example, executor is a
     * request key String for kind 1 and a balance TextView for kind 3.
     */
    public final Object payload;
    public final Object context;
    public final Object callback;
    /**
     * Request generation compared by the currency checks; kind 0 compares it directly with
     * JobTracker.version.
     */
    public final long token;
    public final Object helper;
    public final Object executor;
    public final Object handler;


    /**
     * Builds a kind 1 task that checks the download owner and resubmits the saved request; the
     * button is only used to reset the UI on failure.
     */
    public V2ActionTask(V2PreviewActivity activity, JobTracker authSession, String owner, String requestKey, JSONObject request, long token, Button button) {
        this.kind = 1;
        this.context = activity;
        this.payload = authSession;
        this.helper = owner;
        this.executor = requestKey;
        this.callback = request;
        this.token = token;
        this.handler = button;
    }

    /**
     * Slot order read by kinds 2 and 3. For kind 2, first is the cache key, view the stats layout
     * and second the status TextView. For kind 3, first and view are the two balance TextViews and
     * second an AccountOverview.
     */
    public V2ActionTask(V2PreviewActivity activity, LinearLayout layout, long token, String key, Object first, View view, Object second, int kind) {
        this.kind = kind;
        this.context = activity;
        this.payload = layout;
        this.token = token;
        this.helper = key;
        this.executor = first;
        this.callback = view;
        this.handler = second;
    }

    /**
     * Field layout read by kind 0. The target must be the JobTracker, data the cached HashMap,
     * first the BitmapWriter, second the ExecutorService, and third and fourth two
     * ResultConsumer2 objects.
     */
    public V2ActionTask(Object target, Serializable data, Object first, Object second, long token, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.context = target;
        this.payload = data;
        this.helper = first;
        this.executor = second;
        this.token = token;
        // third receives the finished UiTask, while fourth is only carried inside that UiTask.
        this.callback = third;
        this.handler = fourth;
    }

    /**
     * Slot order read by kinds 5 and 6 and the default branch, which all take the session key from
     * payload and the activity from context.
     */
    public V2ActionTask(Activity activity, long token, String key, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.context = activity;
        this.token = token;
        this.payload = key;
        this.helper = first;
        this.executor = second;
        this.callback = third;
        this.handler = fourth;
    }

    /**
     * Builds a kind 4 task that probes a content URI and passes the outcome, with the remaining
     * arguments, to OpenFileRunnable.
     */
    public V2ActionTask(V2PreviewActivity activity, String uriString, LinearLayout layout, long token, String key, Button button, String extra) {
        this.kind = 4;
        this.context = activity;
        this.payload = uriString;
        this.helper = layout;
        this.token = token;
        this.executor = key;
        this.callback = button;
        this.handler = extra;
    }



    @Override
    public final void run() {
        // Each case casts the fields to the types its constructor stored; a kind paired with the
        // wrong constructor throws ClassCastException.
        switch (this.kind) {
            case 0: {
                JobTracker session = (JobTracker) this.context;
                HashMap cached = (HashMap) this.payload;
                BitmapWriter writer = (BitmapWriter) this.helper;
                ExecutorService executorService = (ExecutorService) this.executor;
                // Results go into a new map, and cached is only read from, never written.
                HashMap map = new HashMap();
                boolean complete;
                try {
                    String[] keys = JobTracker.assetNames;
                    // The bound is fixed at 12, so JobTracker.assetNames must hold at least 12
                    // entries. Entries past index 11 are ignored.
                    for (int i = 0; i < 12; i++) {
                        String key = keys[i];
                        // An interrupt means the job was cancelled. It returns without delivering
                        // anything, but the finally block still shuts the executor down.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        Object value = cached.get(key);
                        if (value == null) {
                            // Only keys missing from the cache, or cached as null, are loaded
                            // through the writer's GoldFixtureView.
                            value = ((GoldFixtureView) writer.bitmap).loadArtwork(key);
                        }
                        map.put(key, value);
                    }
                    complete = true;
                } catch (Exception | OutOfMemoryError e) {
                    map.clear();
                    complete = false;
                } finally {
                    // The shutdown runs on success, failure and early return. It stops new
                    // submissions, but tasks already running keep going.
                    executorService.shutdown();
                }
                if (!Thread.currentThread().isInterrupted()) {
                    boolean current = false;
                    // The version is read while holding the session's monitor. A newer request
                    // that raised version makes this result stale, so with token 5 and version 6
                    // nothing is delivered.
                    synchronized (session) {
                        if (session.version == token) {
                            current = true;
                        }
                    }
                    if (current) {
                        // The flag and the map are wrapped with the handler consumer in a kind 3
                        // UiTask, which is passed to the callback consumer instead of being run
                        // here.
                        UiTask uiTask = new UiTask(session, token, (ResultConsumer2) this.handler, new FlaggedMap(complete, map), 3);
                        ((ResultConsumer2) this.callback).accept(uiTask);
                    }
                }
                break;
            }
            case 1: {
                JobTracker authSession = (JobTracker) this.payload;
                String owner = (String) this.helper;
                String requestKey = (String) this.executor;
                JSONObject request = (JSONObject) this.callback;
                V2PreviewActivity activity = (V2PreviewActivity) this.context;
                try {
                    // When the auth session is no longer current, nothing happens at all, not even
                    // the button reset.
                    if (activity.isResultCurrent(authSession)) {
                        // The saved owner must match the account that verifyDownloadOwner reports
                        // for this key. A null owner throws here and takes the same failure path.
                        if (!owner.equals(activity.verifyDownloadOwner(requestKey))) {
                            // The mismatch is thrown rather than handled inline, so it ends in the
                            // same catch as a failed submission.
                            throw new IllegalStateException("请登录原账号后恢复此请求");
                        }
                        activity.handleVideoSubmission(request, owner, requestKey, authSession, token);
                    }
                } catch (Exception e) {
                    // Every failure posts CodeSendTask kind 1 with the button through
                    // runOnMainThread, keyed by the same authSession.
                    activity.runOnMainThread(authSession, new CodeSendTask(activity, (Button) this.handler, 1));
                }
                break;
            }
            case 2: {
                V2PreviewActivity activity = (V2PreviewActivity) this.context;
                LinearLayout container = (LinearLayout) this.payload;
                String contentId = (String) this.helper;
                // Nothing is done when the container has moved on to another load, token or
                // content id.
                if (activity.isCurrentLoad(container, token, contentId)) {
                    LinearLayout statsLayout = (LinearLayout) this.callback;
                    String cacheKey = (String) this.executor;
                    TextView statusView = (TextView) this.handler;
                    PartnerClient partnerClient = activity.responseCache;
                    boolean shown = false;
                    // Show cached stats first, then refresh them from the server.
                    try {
                        // A null cache key turns off both the cache read and the later cache
                        // write.
                        String cachedJson = cacheKey == null ? null : partnerClient.getCached(cacheKey);
                        if (cachedJson != null) {
                            // A cached body that fails to apply is ignored and shown stays false,
                            // so a later network failure still shows the error.
                            try {
                                activity.applyStatsJson(container, statsLayout, statusView, token, contentId, cachedJson);
                                shown = true;
                            } catch (Exception ignored) {
                            }
                        }
                        ApiResponse response = ApiClient.get("/api/v1/content-assets/summary", contentId);
                        // A non-success status is thrown into the outer catch, just like a network
                        // exception.
                        if (!response.isSuccessStatus()) {
                            throw new IllegalStateException("作品统计未同步");
                        }
                        String body = response.body;
                        if (cacheKey != null) {
                            // The raw body is cached before it is applied, so a body that later
                            // fails to apply is still served from the cache next time.
                            partnerClient.putCached(cacheKey, body);
                        }
                        activity.applyStatsJson(container, statsLayout, statusView, token, contentId, body);
                    } catch (Exception e) {
                        // The error runnable, AsyncActionRunnable kind 2, is posted only when
                        // nothing was shown. When cached stats are already on screen, a failed
                        // refresh leaves them in place.
                        if (!shown) {
                            activity.runOnUiThread(new AsyncActionRunnable(activity, container, token, contentId, statusView, statsLayout, 2));
                        }
                    }
                }
                break;
            }
            case 3: {
                V2PreviewActivity activity = (V2PreviewActivity) this.context;
                LinearLayout container = (LinearLayout) this.payload;
                String contentId = (String) this.helper;
                // The balance is written only while this render is still current for the container
                // and content id.
                if (activity.isCurrentRender(container, token, contentId)) {
                    AccountOverview accountOverview = (AccountOverview) this.handler;
                    V2PreviewActivity.showBalance((TextView) this.executor, (TextView) this.callback, accountOverview.availableGold, accountOverview.active, accountOverview.level);
                }
                break;
            }
            case 4: {
                String uriString = (String) this.payload;
                V2PreviewActivity activity = (V2PreviewActivity) this.context;
                boolean readable = true;
                try {
                    // The descriptor is opened read-only only to test that the URI can still be
                    // opened, then closed at once without reading. A null descriptor or any
                    // exception counts as unreadable.
                    ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(Uri.parse(uriString), "r");
                    if (descriptor == null) {
                        readable = false;
                    } else {
                        descriptor.close();
                    }
                } catch (Exception e) {
                    readable = false;
                }
                // The outcome is posted either way, with helper, executor, callback and handler
                // passed back as layout, key, button and extra.
                activity.runOnUiThread(new OpenFileRunnable(activity, (LinearLayout) this.helper, token, (String) this.executor, (Button) this.callback, readable, uriString, (String) this.handler));
                break;
            }
            case 5: {
                V2RealnameActivity activity = (V2RealnameActivity) this.context;
                String sessionKey = (String) this.payload;
                EditText editText = (EditText) this.helper;
                Button button = (Button) this.executor;
                TextView messageView = (TextView) this.callback;
                Exception error = (Exception) this.handler;
                // Only the request that matches both token and session key may reset the form. An
                // older one leaves the loading flag and the views unchanged.
                if (activity.isCurrentRequest(token, sessionKey)) {
                    activity.loading = false;
                    editText.setText("");
                    button.setEnabled(true);
                    button.setText("提交实名认证");
                    // A generic message is shown when the exception carries none.
                    messageView.setText(error.getMessage() == null ? "提交失败，请稍后重试" : error.getMessage());
                }
                break;
            }
            case 6: {
                String sessionKey = (String) this.payload;
                String inviteCode = (String) this.helper;
                String reason = (String) this.executor;
                V2ReferralActivity activity = (V2ReferralActivity) this.context;
                Handler mainHandler = activity.mainHandler;
                try {
                    // The rebind is submitted on this thread with a new client, without any
                    // currency check. Success posts ReferralBindTask kind 1, and failure posts
                    // AsyncActionRunnable kind 4 carrying the exception.
                    new PartnerClient(new ApiClient(), sessionKey).submitRebind(inviteCode, reason);
                    mainHandler.post(new ReferralBindTask(activity, token, sessionKey, 1));
                } catch (Exception e) {
                    mainHandler.post(new AsyncActionRunnable(activity, token, sessionKey, (Button) this.callback, (TextView) this.handler, e, 4));
                }
                break;
            }
            // Builds the referral page: the status card, an optional invite card, then either an
            // agent notice or the rebind form, followed by the records list.
            default: {
                String sessionKey = (String) this.payload;
                V2ReferralActivity activity = (V2ReferralActivity) this.context;
                if (activity.isRequestCurrent(token, sessionKey)) {
                    activity.currentUserId = (String) this.helper;
                    // Earlier content is cleared first, so running the task again does not stack a
                    // second set of cards.
                    activity.listLayout.removeAllViews();
                    LinearLayout card = activity.createCard();
                    activity.addWithTopMargin(card, activity.createTextView("当前推荐关系", 18, UiStyles.colorInk, true), 0);
                    StringTriple status = (StringTriple) this.executor;
                    String role = status.first;
                    // A role of "first" or "second" maps to the two agent labels. Any other value,
                    // null included, gets the ordinary-user label.
                    String otherRole = "second".equals(role) ? "二级代理" : "普通用户";
                    activity.addInfoRow(card, "我的身份", "first".equals(role) ? "一级代理" : otherRole);
                    String referrer = status.second;
                    // A null referrer shows a placeholder text, while a null bound time leaves its
                    // row out entirely.
                    activity.addInfoRow(card, "当前推荐人", referrer == null ? "暂无推荐人" : referrer);
                    String boundAt = status.third;
                    if (boundAt != null) {
                        activity.addInfoRow(card, "绑定时间", V2ReferralActivity.formatTime(boundAt));
                    }
                    activity.addWithTopMargin(card, activity.createTextView("推荐关系以服务端为准；注册后首次登录生效。", 12, UiStyles.colorGray, false), 16);
                    activity.addWithTopMargin(activity.listLayout, card, 0);
                    StringPair invite = (StringPair) this.handler;
                    // The invite card needs a non-null pair with a non-empty code, and
                    // invite.first must not be null when invite is set.
                    if (invite != null && !invite.first.isEmpty()) {
                        LinearLayout inviteCard = activity.createCard();
                        activity.addWithTopMargin(inviteCard, activity.createTextView("我的邀请码", 18, UiStyles.colorInk, true), 0);
                        TextView codeView = activity.createTextView(invite.first, 26, UiStyles.colorCoral, true);
                        // The code and the link are made selectable; the button passes the pair to
                        // ActionClickListener6 kind 9.
                        codeView.setTextIsSelectable(true);
                        activity.addWithTopMargin(inviteCard, codeView, 12);
                        TextView linkView = activity.createTextView(invite.second, 12, UiStyles.colorGray, false);
                        linkView.setTextIsSelectable(true);
                        activity.addWithTopMargin(inviteCard, linkView, 8);
                        Button copyButton = UiStyles.createSecondaryButton(activity, "复制邀请链接");
                        copyButton.setMinHeight(UiStyles.dpToPx(activity, 48));
                        copyButton.setOnClickListener(new ActionClickListener6(activity, invite, copyButton, 9));
                        activity.addWithTopMargin(inviteCard, copyButton, 16);
                        activity.addWithTopMargin(activity.listLayout, inviteCard, 16);
                    }
                    String currentRole = status.first;
                    ArrayList records = (ArrayList) this.callback;
                    // Only a role of exactly "none" gets the rebind form. Any other value, null
                    // included, gets the notice that agent accounts cannot change binding.
                    if (!"none".equals(currentRole)) {
                        activity.addWithTopMargin(activity.listLayout, activity.createTextView("代理账号不可更换绑定；如需调整归属请联系平台。", 13, UiStyles.colorGray, false), 16);
                        activity.showRecords(records);
                    } else {
                        LinearLayout rebindCard = activity.createCard();
                        activity.addWithTopMargin(rebindCard, activity.createTextView("更换绑定", 18, UiStyles.colorInk, true), 0);
                        activity.addWithTopMargin(rebindCard, activity.createTextView("提交后需新推荐人在站内确认，再经平台单人审核后生效。不设时间窗口、消费或次数限制。", 13, UiStyles.colorGray, false), 12);
                        EditText codeInput = UiStyles.createInputField(activity, "新推荐人的邀请码", false);
                        codeInput.setContentDescription("新推荐人邀请码");
                        activity.addWithTopMargin(rebindCard, activity.createLabeledField(codeInput, "新推荐人邀请码"), 16);
                        EditText reasonInput = UiStyles.createInputField(activity, "更换原因（选填）", true);
                        reasonInput.setContentDescription("更换原因");
                        activity.addWithTopMargin(rebindCard, activity.createLabeledField(reasonInput, "更换原因（选填）"), 12);
                        TextView errorView = activity.createTextView("", 13, UiStyles.colorCoral, false);
                        activity.addWithTopMargin(rebindCard, errorView, 12);
                        Button submitButton = UiStyles.createPrimaryButton(activity, "提交更换绑定申请");
                        submitButton.setMinHeight(UiStyles.dpToPx(activity, 52));
                        // The form's views are handed to ActionClickListener5. errorView starts
                        // empty, and both branches end by calling showRecords with the same list.
                        submitButton.setOnClickListener(new ActionClickListener5(activity, codeInput, errorView, submitButton, reasonInput));
                        activity.addWithTopMargin(rebindCard, submitButton, 24);
                        activity.addWithTopMargin(activity.listLayout, rebindCard, 16);
                        activity.showRecords(records);
                    }
                }
                break;
            }
        }
    }
}
