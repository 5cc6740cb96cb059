/*
 * Builds a screen that checks the stored session token and then lets the signed-in account confirm
 * a referrer by invitation code or link. Each reload bumps requestSeq and rebuilds the whole view
 * tree. Background work runs on the single-thread executor with the requestId and token captured
 * at its start. isCurrentRequest reports whether that captured pair still matches: the page is
 * still resumed, no newer reload or stop has happened, and the stored token is unchanged.
 * showNotice and showBindingState each clear contentLayout and draw one card, so only one state is
 * on screen at a time.
 */
package cn.brarolix.app.v2;

import app.core.ActionClickListener6;
import app.ui.AsyncActionRunnable;
import app.ui.AuthPrefs;
import app.ui.CallbackQueue;
import app.ui.InvitationBindTask;
import app.ui.InvitationClickListener;
import app.ui.InvitationClickListener2;
import app.ui.PrefsRefreshListener;
import app.ui.UiStyles;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 原生「确认推荐关系」页。
 */
public final class V2InvitationActivity extends Activity {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Main-thread handler; onDestroy removes everything posted to it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so the token check and bind submissions run one at a time in the order
     * they are queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Registered on sessionPrefs in onCreate and unregistered in onDestroy, so it stays attached
     * across stop and resume.
     */
    public final PrefsRefreshListener prefsListener = new PrefsRefreshListener(this, 2);

    public SharedPreferences sessionPrefs;
    public SharedPreferences pendingPrefs;
    public LinearLayout contentLayout;
    /**
     * Generation counter: reload and onStop increment it, so any requestId captured earlier stops
     * matching in isCurrentRequest. It is volatile so a read from the worker thread sees the
     * latest value.
     */
    public volatile long requestSeq;
    /**
     * True between onResume and onStop; isCurrentRequest fails while it is false.
     */
    public volatile boolean resumed;
    /**
     * Queue tied to the current load; it is drained and replaced on each reload, drained on stop,
     * and handed to the bind task.
     */
    public CallbackQueue currentCall;
    /**
     * Guards submitBinding against a second submit while one is in flight; reload resets it.
     */
    public boolean binding;
    /**
     * Key into pendingPrefs for the pending record and the draft; reload clears it to null, and
     * submitBinding does nothing while it is null.
     */
    public String pendingCode;
    public String accessToken;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthPrefs.initSession(this);
        sessionPrefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
        pendingPrefs = getSharedPreferences("brarolix-pending-invitation", MODE_PRIVATE);
        sessionPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        reload();
    }

    @Override
    public final void onStop() {
        // 停止后使进行中的请求失效。
        resumed = false;
        // Bumping the counter makes every requestId handed out so far fail isCurrentRequest.
        requestSeq++;
        // Read into a local once, so the null check and the drain use the same reference.
        CallbackQueue queued = currentCall;
        if (queued != null) queued.drain();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        sessionPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        // shutdownNow interrupts a running task and discards queued ones.
        executor.shutdownNow();
        // A null token removes every pending callback and message on this handler.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void reload() {
        // Pre-increment stores the new value and captures it, so this load's id is the only one
        // that can pass isCurrentRequest until the next bump.
        long requestId = ++requestSeq;
        // Drains the previous load's queue before replacing it.
        if (currentCall != null) currentCall.drain();
        currentCall = new CallbackQueue(0);
        binding = false;
        pendingCode = null;
        // Token snapshot used by this load and by submitBinding; it is empty when no token is
        // stored.
        accessToken = sessionPrefs.getString("accessToken", "");

        LinearLayout root = UiStyles.createVerticalLayout(this);
        root.setBackground(UiStyles.createPageBackground(this, "profile"));
        LinearLayout header = UiStyles.createHorizontalLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4),
                UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4));
        Button back = UiStyles.createSecondaryButton(this, "返回");
        back.setContentDescription("返回推荐绑定入口");
        back.setOnClickListener(new InvitationClickListener(this, 2));
        header.addView(back, new LinearLayout.LayoutParams(
                UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
        TextView title = createTextView("确认推荐人", 18, UiStyles.colorInk, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(
                0, UiStyles.dpToPx(this, 44), 1f));
        header.addView(new View(this), new LinearLayout.LayoutParams(
                UiStyles.dpToPx(this, 68), 1));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        contentLayout = UiStyles.createVerticalLayout(this);
        contentLayout.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 24),
                UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 28));
        scroll.addView(contentLayout);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        AuthPrefs.setupFullscreenLayout(this, root, false);

        // Placeholder for the account check; it depends on contentLayout, which is assigned above.
        showNotice("正在确认当前账号", "推荐关系与网页端共用同一份记录。", false);
        // 令牌含有非空白字符时才发起校验
        int length = accessToken.length();
        int codePoint;
        // Walks by code point so a surrogate pair counts as one character. The first
        // non-whitespace one starts the check: " ab" starts at index 1, while "" or " \t" falls
        // through to the login notice.
        for (int index = 0; index < length; index += Character.charCount(codePoint)) {
            codePoint = accessToken.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                // The task gets the requestId and token captured now rather than the fields, so a
                // later reload cannot change what it checks against.
                executor.execute(new InvitationBindTask(this, requestId, accessToken, 1));
                return;
            }
        }
        showNotice("请先登录", "返回个人中心，登录后再确认推荐人。", false);
    }

    /**
     * Clears contentLayout first, so each call replaces whatever state was drawn; retry adds a
     * second button below the text.
     */
    public final void showNotice(String heading, String detail, boolean retry) {
        contentLayout.removeAllViews();
        LinearLayout card = createCardLayout();
        addWithTopMargin(card, createTextView(heading, 24, UiStyles.colorInk, true), 0);
        addWithTopMargin(card, createTextView(detail, 14, UiStyles.colorGray, false), 14);
        if (retry) {
            Button again = UiStyles.createPrimaryButton(this, "重新确认账号");
            again.setOnClickListener(new InvitationClickListener(this, 1));
            addWithTopMargin(card, again, 24);
        }
        addWithTopMargin(contentLayout, card, 0);
    }

    /**
     * When completed is true, this draws the receipt card and returns early. Otherwise it draws
     * the input form, and a non-null status replaces the default helper text.
     */
    public final void showBindingState(String status, boolean completed) {
        contentLayout.removeAllViews();
        LinearLayout card = createCardLayout();
        addWithTopMargin(card, createTextView(completed ? "推荐回执已确认" : "与你的推荐人连接", 24, UiStyles.colorInk, true), 0);
        String detail = completed
                ? "服务器已返回该账号的有效回执。重复确认不会重复绑定或发放奖励。"
                : "粘贴推荐人提供的邀请码或示例邀请链接，确认后绑定当前登录账号。";
        addWithTopMargin(card, createTextView(detail, 14, UiStyles.colorGray, false), 12);
        if (completed) {
            addWithTopMargin(card, createTextView(
                    "若管理员之后调整过归属，本次恢复不会改回旧推荐人。当前归属以后台为准。",
                    13, UiStyles.colorSlate, false), 18);
            Button done = UiStyles.createPrimaryButton(this, "完成，返回账户");
            done.setOnClickListener(new InvitationClickListener(this, 0));
            addWithTopMargin(card, done, 28);
            addWithTopMargin(contentLayout, card, 0);
            return;
        }

        // A non-empty value stored under pendingCode marks an unfinished binding. The stored text
        // fills the locked input, and the submit button switches to its retry label.
        String markedReferrer = pendingPrefs.getString(pendingCode, "");
        boolean hasPending = !markedReferrer.isEmpty();
        addWithTopMargin(card, createTextView("邀请码 / 邀请链接", 13, UiStyles.colorInk, true), 24);
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setTextSize(15);
        input.setTextColor(UiStyles.colorInk);
        input.setHintTextColor(UiStyles.colorGray);
        input.setHint("粘贴邀请码或邀请链接");
        input.setContentDescription("接收方邀请码或邀请链接");
        input.setBackground(UiStyles.createCardBackground(this, 16));
        input.setPadding(UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 12),
                UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 12));
        input.setMinHeight(UiStyles.dpToPx(this, 56));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Caps typed or pasted input at 256 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        // With no pending record, a draft saved under "draft:" plus pendingCode refills the field.
        input.setText(hasPending ? markedReferrer : pendingPrefs.getString("draft:" + pendingCode, ""));
        input.setEnabled(!hasPending);
        addWithTopMargin(card, input, 8);

        String helper = status != null ? status : (hasPending
                ? "有一笔待确认记录。请重试原邀请码，不会重新创建账号。"
                : "已有归属可在“我的推荐”申请更换绑定（需新推荐人确认与平台审核）；推荐注册本身不发奖励。");
        TextView helperView = createTextView(helper, 13, UiStyles.colorSlate, false);
        helperView.setContentDescription(hasPending ? "推荐绑定待确认" : "推荐绑定说明");
        addWithTopMargin(card, helperView, 16);
        Button submit = UiStyles.createPrimaryButton(this, hasPending ? "重试确认推荐关系" : "确认绑定当前账号");
        submit.setMinHeight(UiStyles.dpToPx(this, 52));
        submit.setOnClickListener(new InvitationClickListener2(this, input, helperView,
                hasPending, submit));
        addWithTopMargin(card, submit, 24);

        if (hasPending) {
            Button clear = UiStyles.createSecondaryButton(this, "停止本机重试");
            clear.setMinHeight(UiStyles.dpToPx(this, 48));
            // Shown only when there is a pending record; its listener receives the stored value
            // and the button itself.
            clear.setOnClickListener(new ActionClickListener6(this, clear, markedReferrer, 4));
            addWithTopMargin(card, clear, 12);
        }
        addWithTopMargin(contentLayout, card, 0);
        addWithTopMargin(contentLayout, createTextView(
                "稍后处理不影响原有创作、会员和资产。网络中断时，可回到这里继续确认；不会自动重试。",
                12, UiStyles.colorGray, false), 20);
    }

    /**
     * Snapshots requestSeq, accessToken and pendingCode before checking them, so the task works
     * with the same values the check approved.
     */
    public final void submitBinding(String code, EditText input, Button submit) {
        long requestId = requestSeq;
        String token = accessToken;
        String referrer = pendingCode;
        // Drops the tap if a submit is already running, if there is no pendingCode, or if the page
        // has stopped, reloaded or changed token since this state was drawn.
        if (binding || referrer == null || !isCurrentRequest(requestId, token)) return;
        // The flag is set and the controls are disabled before the hand-off, so a second tap
        // cannot queue a duplicate request.
        binding = true;
        input.setEnabled(false);
        submit.setEnabled(false);
        submit.setText("正在确认…");
        executor.execute(new AsyncActionRunnable(this, requestId, token, referrer, code, currentCall, 0));
    }

    public final LinearLayout createCardLayout() {
        LinearLayout card = UiStyles.createVerticalLayout(this);
        card.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 24),
                UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 24));
        card.setBackground(UiStyles.createCardBackground(this, 24));
        return card;
    }

    public final TextView createTextView(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setLineSpacing(UiStyles.dpToPx(this, 3), 1f);
        return view;
    }

    public final void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        // Forces buttons to 52dp through both the TextView and the View minimums. This also raises
        // the 48dp set on the clear button to 52dp.
        if (child instanceof Button) {
            ((Button) child).setMinHeight(UiStyles.dpToPx(this, 52));
            ((Button) child).setMinimumHeight(UiStyles.dpToPx(this, 52));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiStyles.dpToPx(this, topDp);
        parent.addView(child, params);
    }

    /**
     * A logout or account switch that changes the stored token fails the check even when requestId
     * still matches.
     */
    public final boolean isCurrentRequest(long requestId, String token) {
        return resumed && requestId == requestSeq
                && token.equals(sessionPrefs.getString("accessToken", ""));
    }

}
