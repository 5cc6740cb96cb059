/*
 * Builds, entirely in code, a page that shows the signed-in account's referral records and rebind
 * requests. Each resume rebuilds the views, bumps a generation counter and hands the stored access
 * token to a background task on a single-thread executor. isRequestCurrent lets a task's result be
 * dropped when the page has since been reloaded or destroyed, or the token has changed.
 * showMessage replaces the list content with one status card. showRecords appends a card of rebind
 * requests, adding confirm or appeal controls only when the current user is the new or original
 * referrer. submitRequest sends those actions through the same executor.
 */
package cn.brarolix.app.v2;

import app.core.ActionClickListener3;
import app.core.ActionClickListener6;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.ReferralBindTask;
import app.ui.ReferralClickHandler;
import app.ui.RebindConfirmTask;
import app.ui.ReferrerChange;
import app.ui.AuthPrefs;
import app.ui.UiStyles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class V2ReferralActivity extends Activity {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Bound to the main looper; onDestroy removes every callback and message posted to it, so no
     * queued UI update runs on a destroyed page.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so the load task and submitted actions run one at a time in the order
     * they were queued.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Request token: buildPage and onDestroy raise it, and each task carries the value from when
     * it was queued, so any later raise makes that task's result stale. It is volatile so worker
     * threads read the latest value.
     */
    public volatile long generation;
    public volatile boolean destroyed;
    /**
     * While true, submitRequest returns without queuing anything, which blocks a second
     * submission.
     */
    public volatile boolean loading;
    public SharedPreferences prefs;
    public LinearLayout listLayout;
    /**
     * Matched against a record's new or original referrer id in showRecords; while null, no
     * confirm or appeal controls are shown.
     */
    public String currentUserId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xffffffff);
        getWindow().setNavigationBarColor(0xffffffff);
        AuthPrefs.initSession(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Opened in onCreate, which Android runs before onResume, so buildPage can always read it.
        prefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebuilding on every resume reloads data after returning from another screen and makes
        // any older in-flight result stale through the new generation.
        buildPage();
    }

    @Override
    public final void onDestroy() {
        // Setting destroyed and raising generation make isRequestCurrent false for any result that
        // still arrives; shutdownNow then interrupts the running task and drops queued ones.
        destroyed = true;
        generation += 1;
        backgroundExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void buildPage() {
        // Pre-increment: if generation is 3 it becomes 4, and the task carries 4; a later rebuild
        // makes it 5, so that task's result no longer matches.
        long requestId = ++generation;
        // Falls back to an empty string, which the whitespace check below treats as signed out.
        String token = prefs.getString("accessToken", "");
        LinearLayout layout = UiStyles.createVerticalLayout(this);
        layout.setBackground(UiStyles.createPageBackground(this, "profile"));

        LinearLayout topBar = UiStyles.createHorizontalLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4));
        Button back = UiStyles.createSecondaryButton(this, "返回");
        back.setContentDescription("返回个人中心");
        back.setOnClickListener(new ReferralClickHandler(this, 0));
        topBar.addView(back, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));

        TextView title = createTextView("我的推荐", 18, UiStyles.colorInk, true);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives the title all the space left between the two 68dp
        // buttons.
        topBar.addView(title, new LinearLayout.LayoutParams(0, UiStyles.dpToPx(this, 44), 1f));

        Button refresh = UiStyles.createSecondaryButton(this, "刷新");
        refresh.setContentDescription("刷新推荐关系");
        refresh.setOnClickListener(new ReferralClickHandler(this, 1));
        topBar.addView(refresh, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
        layout.addView(topBar);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        listLayout = UiStyles.createVerticalLayout(this);
        listLayout.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 28));
        scroll.addView(listLayout);
        // Zero height with weight 1 makes the scroll area fill the screen below the top bar.
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        AuthPrefs.setupFullscreenLayout(this, layout, false);
        // Placeholder card shown at once, replaced when the load finishes or by the sign-in prompt
        // below.
        showMessage("正在读取推荐关系", "仅读取当前账号自己的推荐记录。", false);

        // Only load when the stored token contains a non-whitespace character
        boolean hasToken = false;
        // Walks by code point so surrogate pairs are tested as one character: "  " leaves hasToken
        // false, while " a" sets it true on 'a'.
        for (int i = 0; i < token.length(); i = token.offsetByCodePoints(i, 1)) {
            int c = token.codePointAt(i);
            if (!Character.isWhitespace(c)) {
                hasToken = true;
                break;
            }
        }
        if (!hasToken) {
            showMessage("请先登录", "登录后查看推荐关系。", false);
            return;
        }
        // The task gets the token and generation it started with so its result can be checked with
        // isRequestCurrent.
        backgroundExecutor.execute(new ReferralBindTask(this, token, requestId));
    }

    public final void showMessage(String title, String message, boolean retry) {
        // Clearing first means each call replaces whatever the list showed before; retry adds a
        // reload button.
        listLayout.removeAllViews();
        LinearLayout card = createCard();
        addWithTopMargin(card, createTextView(title, 22, UiStyles.colorInk, true), 0);
        addWithTopMargin(card, createTextView(message, 14, UiStyles.colorGray, false), 14);
        if (retry) {
            Button button = UiStyles.createPrimaryButton(this, "重新读取");
            button.setOnClickListener(new ReferralClickHandler(this, 2));
            addWithTopMargin(card, button, 24);
        }
        addWithTopMargin(listLayout, card, 0);
    }

    public final LinearLayout createCard() {
        LinearLayout card = UiStyles.createVerticalLayout(this);
        card.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 22), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 22));
        card.setBackground(UiStyles.createCardBackground(this, 22));
        return card;
    }

    public final LinearLayout createLabeledField(EditText field, String label) {
        LinearLayout container = UiStyles.createVerticalLayout(this);
        container.addView(createTextView(label, 13, UiStyles.colorInk, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiStyles.dpToPx(this, 7);
        container.addView(field, params);
        return container;
    }

    public final void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiStyles.dpToPx(this, topDp);
        parent.addView(child, params);
    }

    /**
     * Appends below the current list content instead of clearing it; an empty list adds only a
     * gray one-line notice.
     */
    public final void showRecords(ArrayList<ReferrerChange> records) {
        if (records.isEmpty()) {
            addWithTopMargin(listLayout, createTextView("暂无更换绑定申请记录。", 13, UiStyles.colorGray, false), 16);
            return;
        }
        LinearLayout section = createCard();
        addWithTopMargin(section, createTextView("更换绑定申请", 18, UiStyles.colorInk, true), 0);
        for (ReferrerChange change : records) {
            LinearLayout row = UiStyles.createVerticalLayout(this);
            row.setPadding(UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 14));
            row.setBackground(UiStyles.createCardBackground(this, 16));
            row.addView(createTextView(statusText(change.status), 16, UiStyles.colorInk, true));
            row.addView(createTextView(statusDetail(change.status), 13, UiStyles.colorGray, false));
            row.addView(createTextView("提交时间 " + formatTime(change.submittedAt), 12, UiStyles.colorGray, false));
            // Reasons that are null or empty are left out instead of showing an empty label.
            if (change.submitReason != null && !change.submitReason.isEmpty()) {
                row.addView(createTextView("申请原因：" + change.submitReason, 13, UiStyles.colorSlate, false));
            }
            if (change.effectiveAt != null) {
                row.addView(createTextView("生效时间 " + formatTime(change.effectiveAt), 12, UiStyles.colorGray, false));
            }
            if (change.reviewReason != null && !change.reviewReason.isEmpty()) {
                row.addView(createTextView("审核意见：" + change.reviewReason, 13, UiStyles.colorSlate, false));
            }
            // Confirm is offered only on a pending_confirm request whose new referrer is the
            // signed-in user.
            if ("pending_confirm".equals(change.status) && currentUserId != null && currentUserId.equals(change.newReferrerUserId)) {
                Button confirm = UiStyles.createPrimaryButton(this, "确认换绑");
                confirm.setMinHeight(UiStyles.dpToPx(this, 48));
                confirm.setOnClickListener(new ActionClickListener3(this, change, 13));
                LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                confirmParams.topMargin = UiStyles.dpToPx(this, 12);
                row.addView(confirm, confirmParams);
            }
            // Appeal is offered only on an approved request whose original referrer is the
            // signed-in user; the input view goes to the listener so its text can be read when the
            // button is clicked.
            if ("approved".equals(change.status) && currentUserId != null && currentUserId.equals(change.originalReferrerUserId)) {
                View reason = UiStyles.createInputField(this, "申诉原因", true);
                reason.setContentDescription("申诉原因");
                LinearLayout.LayoutParams reasonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                reasonParams.topMargin = UiStyles.dpToPx(this, 12);
                row.addView(reason, reasonParams);

                Button appeal = UiStyles.createSecondaryButton(this, "申诉");
                appeal.setMinHeight(UiStyles.dpToPx(this, 48));
                appeal.setOnClickListener(new ActionClickListener6(this, reason, change, 10));
                LinearLayout.LayoutParams appealParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                appealParams.topMargin = UiStyles.dpToPx(this, 10);
                row.addView(appeal, appealParams);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = UiStyles.dpToPx(this, 14);
            section.addView(row, rowParams);
        }
        addWithTopMargin(listLayout, section, 16);
    }

    /**
     * A null status gets a fixed label; any unknown status is shown as its raw value.
     */
    private static String statusText(String status) {
        if (status == null) return "未知状态";
        switch (status) {
            case "pending_confirm": return "待新推荐人确认";
            case "pending_review": return "待平台审核";
            case "approved": return "已通过";
            case "rejected": return "未通过";
            case "appealing": return "申诉中";
            case "appeal_upheld": return "申诉成立";
            case "appeal_rejected": return "申诉未成立";
            default: return status;
        }
    }

    /**
     * Returns an empty string for null or unknown statuses, so the row still gets an empty detail
     * line.
     */
    private static String statusDetail(String status) {
        if (status == null) return "";
        switch (status) {
            case "pending_confirm": return "已提交，等待新推荐人在站内确认。";
            case "pending_review": return "新推荐人已确认，等待平台审核。";
            case "approved": return "换绑已生效，之后的新业务按新推荐关系归属。";
            case "rejected": return "平台审核未通过，可按失败原因重新提交。";
            case "appealing": return "原推荐人已申诉，平台正在复核；新推荐关系不受影响。";
            case "appeal_upheld": return "申诉已成立，平台将另行处理；换绑本身不会自动撤销。";
            case "appeal_rejected": return "申诉复核未成立，换绑继续有效。";
            default: return "";
        }
    }

    /**
     * Reads only the first 19 characters ("yyyy-MM-ddTHH:mm:ss") as UTC, so fractions and offsets
     * after them are ignored, then prints in Shanghai time (UTC+8): T16:30:00Z becomes 00:30 on
     * the next day. Any failure, including a null value, returns the input unchanged.
     */
    public static String formatTime(String value) {
        try {
            // Formatters are created on each call, so no SimpleDateFormat instance is shared
            // between calls.
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = input.parse(value.length() > 19 ? value.substring(0, 19) : value);
            SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            output.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return output.format(date);
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * The label takes the remaining width through weight 1, which pushes the value, aligned to the
     * end, to the right edge.
     */
    public final void addInfoRow(LinearLayout parent, String label, String value) {
        LinearLayout row = UiStyles.createHorizontalLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(createTextView(label, 14, UiStyles.colorSlate, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView valueView = createTextView(value, 15, UiStyles.colorInk, true);
        valueView.setGravity(Gravity.END);
        row.addView(valueView);
        addWithTopMargin(parent, row, 14);
    }

    /**
     * Reuses the current generation without raising it, so a rebuild before the result arrives
     * makes it stale; the token is read at submit time for the same check.
     */
    public final void submitRequest(String rebindRequestId, String reason, boolean isConfirm) {
        if (loading) return;
        loading = true;
        long requestId = generation;
        String token = prefs.getString("accessToken", "");
        backgroundExecutor.execute(new RebindConfirmTask(this, token, isConfirm, rebindRequestId, reason, requestId));
    }

    // A result applies only if the page is alive, not reloaded and the session token is unchanged
    public final boolean isRequestCurrent(long requestId, String token) {
        // Example: a task queued with 4 after generation has reached 5 gets false, even if the
        // token is unchanged.
        return !destroyed && requestId == generation && token.equals(prefs.getString("accessToken", ""));
    }

    /**
     * Extra line spacing is 3dp converted to pixels, with the spacing multiplier left at 1.
     */
    public final TextView createTextView(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setLineSpacing(UiStyles.dpToPx(this, 3), 1f);
        return view;
    }
}
