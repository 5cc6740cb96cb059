/*
 * Shows the signed-in account's points ledger with category tabs and paging. loadRecords either
 * rebuilds the page and resets the list, or appends the next page starting at offset
 * records.size(). Each load runs on a single-thread executor with the requestId, token and
 * category captured at call time, and isCurrentRequest reports whether those still match.
 * renderRecords redraws entriesLayout from records, totalCount and loading, turning raw numerator
 * strings, UTC timestamps and category codes into display text.
 */
package cn.brarolix.app.v2;

import app.core.ActionClickListener3;
import app.ui.AuthPrefs;
import app.ui.LedgerEvent;
import app.ui.PointsClickListener;
import app.ui.PointsLoadTask;
import app.ui.UiStyles;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class V2PointsActivity extends Activity {
    public static final int DEFAULT_FLAGS = 0;

    /**
     * Cleared of all callbacks and messages in onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker, so loads run one at a time in the order they are queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public SharedPreferences sessionPrefs;
    public LinearLayout recordsLayout;
    public LinearLayout entriesLayout;
    /**
     * Current filter code; the empty string selects every category.
     */
    public String category = "";
    /**
     * Records loaded so far for category; a full load clears it and an append extends it.
     */
    public final ArrayList<LedgerEvent> records = new ArrayList<LedgerEvent>();
    /**
     * Total reported for the category; renderRecords offers more while records.size() is below it.
     */
    public long totalCount;
    /**
     * Each loadRecords call and onDestroy increment it, which invalidates every earlier requestId.
     */
    public volatile long requestSeq;
    /**
     * Set before a load is queued. While it is true, the tabs and the refresh button are disabled,
     * and a progress line replaces the more button.
     */
    public volatile boolean loading;
    /**
     * Set in onDestroy; isCurrentRequest fails once it is true.
     */
    public volatile boolean destroyed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // White bars are paired with the light-bar flags below so the system icons draw dark.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        AuthPrefs.initSession(this);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        sessionPrefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume does a full load, rebuilding the page and fetching again from offset zero.
        loadRecords(false);
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        requestSeq++;
        // shutdownNow interrupts a running load and discards queued ones.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void loadRecords(final boolean append) {
        // The captured id, token and category are what the task receives, so a tab change or
        // refresh after this call cannot alter what this load asks for.
        final long requestId = ++requestSeq;
        final String accessToken = sessionPrefs.getString("accessToken", "");
        final String currentCategory = category;
        // Only a full load rebuilds the view tree and resets the list; an append keeps what is
        // already loaded and shown.
        if (!append) {
            LinearLayout root = UiStyles.createVerticalLayout(this);
            root.setBackground(UiStyles.createPageBackground(this, "profile"));
            LinearLayout header = UiStyles.createHorizontalLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4),
                    UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4));
            Button back = UiStyles.createSecondaryButton(this, "返回");
            back.setContentDescription("返回个人中心");
            back.setOnClickListener(new PointsClickListener(this, 3));
            header.addView(back, new LinearLayout.LayoutParams(
                    UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
            TextView title = createTextView("积分明细", 18, UiStyles.colorInk, true);
            title.setGravity(Gravity.CENTER);
            header.addView(title, new LinearLayout.LayoutParams(0,
                    UiStyles.dpToPx(this, 44), 1));
            Button refresh = UiStyles.createSecondaryButton(this, "刷新");
            refresh.setContentDescription("刷新积分明细");
            refresh.setOnClickListener(new PointsClickListener(this, 4));
            header.addView(refresh, new LinearLayout.LayoutParams(
                    UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
            root.addView(header);
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            recordsLayout = UiStyles.createVerticalLayout(this);
            recordsLayout.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 16),
                    UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 28));
            scroll.addView(recordsLayout);
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            AuthPrefs.setupFullscreenLayout(this, root, false);
            showNotice("正在读取积分明细", "仅展示当前账号自己的积分记录。", false);
            // Reset here so a later append counts from the new first page.
            records.clear();
            totalCount = 0;
        }
        // 令牌含有非空白字符时才发起读取
        int length = accessToken.length();
        int codePoint;
        // Walks by code point. The first non-whitespace character starts the load; an empty or
        // all-whitespace token falls through to the login notice.
        for (int index = 0; index < length; index += Character.charCount(codePoint)) {
            codePoint = accessToken.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                // An append continues after what is held, so 20 held records give offset 20; a
                // full load starts at 0.
                int offset = append ? records.size() : 0;
                // Set before execute, so any render during the load already shows it as in
                // progress.
                loading = true;
                executor.execute(new PointsLoadTask(this, requestId, accessToken, offset, currentCategory));
                return;
            }
        }
        showNotice("请先登录", "登录后查看积分明细。", false);
    }

    public final void showNotice(String title, String message, boolean retry) {
        recordsLayout.removeAllViews();
        LinearLayout card = createCardLayout();
        addWithTopMargin(card, createTextView(title, 22, UiStyles.colorInk, true), 0);
        addWithTopMargin(card, createTextView(message, 14, UiStyles.colorGray, false), 14);
        if (retry) {
            Button again = UiStyles.createPrimaryButton(this, "重新读取");
            again.setOnClickListener(new PointsClickListener(this, 2));
            addWithTopMargin(card, again, 24);
        }
        addWithTopMargin(recordsLayout, card, 0);
    }

    public final void renderRecords() {
        // Returns without drawing while entriesLayout is null.
        if (entriesLayout == null) return;
        entriesLayout.removeAllViews();
        addWithTopMargin(entriesLayout,
                createTextView("积分记录（共 " + totalCount + " 条）", 18, UiStyles.colorInk, true), 0);
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = UiStyles.createHorizontalLayout(this);
        // Pairs of filter code and tab label; the empty code means all categories.
        String[][] options = new String[][]{
                {"", "全部"}, {"consumption", "消费积分"},
                {"qualification", "资格积分"}, {"refund_reversal", "退款冲回"},
                {"manual_deduction", "积分扣减"},
        };
        for (int i = 0; i < options.length; i++) {
            String[] option = options[i];
            Button tab = UiStyles.createSecondaryButton(this, option[1]);
            tab.setEnabled(!loading);
            // The tab whose code equals category is shown in coral, and the rest in slate.
            tab.setTextColor(option[0].equals(category)
                    ? UiStyles.colorCoral : UiStyles.colorSlate);
            tab.setOnClickListener(new ActionClickListener3(this, option, 9));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, UiStyles.dpToPx(this, 44));
            params.rightMargin = UiStyles.dpToPx(this, 8);
            tabs.addView(tab, params);
        }
        tabScroll.addView(tabs);
        addWithTopMargin(entriesLayout, tabScroll, 16);

        // The empty message waits until loading ends, so a category is not shown as empty while
        // its load is still running.
        if (records.isEmpty() && !loading) {
            addWithTopMargin(entriesLayout,
                    createTextView("当前类别暂无积分记录", 13, UiStyles.colorGray, false), 16);
        }
        for (LedgerEvent event : records) {
            LinearLayout row = UiStyles.createVerticalLayout(this);
            row.setPadding(UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 14),
                    UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 14));
            row.setBackground(UiStyles.createCardBackground(this, 16));
            LinearLayout topLine = UiStyles.createHorizontalLayout(this);
            topLine.setGravity(Gravity.CENTER_VERTICAL);
            TextView kind = createTextView(categoryLabel(event.kind), 15,
                    UiStyles.colorInk, true);
            topLine.addView(kind, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Reversal entries get a minus sign and coral; every other entry gets a plus sign in
            // mint.
            boolean reversal = "reversal".equals(event.entryKind);
            TextView amount = createTextView((reversal ? "−" : "+") + formatAmount(event.numerator),
                    17, reversal ? UiStyles.colorCoral : UiStyles.colorMint, true);
            amount.setGravity(Gravity.END);
            topLine.addView(amount);
            row.addView(topLine);
            row.addView(createTextView(formatTime(event.occurredAt), 12, UiStyles.colorGray, false));
            if (event.sourceOrderNo != null && !event.sourceOrderNo.isEmpty()) {
                row.addView(createTextView("订单号 " + event.sourceOrderNo, 12, UiStyles.colorGray, false));
            }
            // Converts basis points to percent by integer division, so 1250 shows as 12% and 99 as
            // 0%.
            String rateText = "费率 " + (event.rateBps / 100) + "%";
            if (event.ruleVersion != null && !event.ruleVersion.isEmpty()) {
                rateText += " · 规则 " + event.ruleVersion;
            }
            row.addView(createTextView(rateText, 12, UiStyles.colorGray, false));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.topMargin = UiStyles.dpToPx(this, 12);
            entriesLayout.addView(row, cardParams);
        }
        // More is offered only when idle and when fewer records are held than totalCount, for
        // example 20 of 45.
        if (loading) {
            addWithTopMargin(entriesLayout,
                    createTextView("正在读取…", 13, UiStyles.colorGray, false), 16);
        } else if (records.size() < totalCount) {
            Button more = UiStyles.createSecondaryButton(this, "加载更多");
            more.setOnClickListener(new PointsClickListener(this, 0));
            addWithTopMargin(entriesLayout, more, 16);
        }
        Button refresh = UiStyles.createSecondaryButton(this, "刷新记录");
        refresh.setEnabled(!loading);
        refresh.setOnClickListener(new PointsClickListener(this, 1));
        addWithTopMargin(entriesLayout, refresh, 10);
    }

    /**
     * Divides the absolute value by 10000, then shows the result as whole units and two-digit
     * hundredths, truncating: "1234567" gives 123, shown as "1.23", and "-50000" gives 5, shown as
     * "-0.05". Null, or anything other than an optional minus and 1 to 100 digits without a
     * leading zero, gives an em dash.
     */
    private static String formatAmount(String numerator) {
        if (numerator == null || !numerator.matches("-?(0|[1-9][0-9]{0,99})")) return "—";
        BigInteger value = new BigInteger(numerator);
        BigInteger scaled = value.abs().divide(BigInteger.valueOf(10000));
        String cents = scaled.remainder(BigInteger.valueOf(100)).toString();
        // Pads a one-digit remainder, so 5 becomes "05".
        if (cents.length() == 1) cents = "0" + cents;
        // The sign comes from the original value because the division worked on the absolute
        // value.
        return (value.signum() < 0 ? "-" : "") + scaled.divide(BigInteger.valueOf(100)) + "." + cents;
    }

    /**
     * Parses the first 19 characters as a UTC time and formats it in Asia/Shanghai, eight hours
     * ahead, so 00:00 UTC shows as 08:00. Any failure, including a null input, returns the value
     * unchanged.
     */
    private static String formatTime(String value) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Truncating drops fractional seconds and any zone suffix, so the remaining time is
            // always read as UTC.
            Date date = parser.parse(value.length() > 19 ? value.substring(0, 19) : value);
            SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            output.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return output.format(date);
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Unknown codes show as given, and null shows a generic label.
     */
    private static String categoryLabel(String kind) {
        if ("consumption".equals(kind)) return "消费积分";
        if ("qualification".equals(kind)) return "资格积分";
        if ("manual_deduction".equals(kind)) return "积分扣减";
        if ("refund_reversal".equals(kind)) return "退款冲回";
        return kind == null ? "积分记录" : kind;
    }

    public final LinearLayout createCardLayout() {
        LinearLayout card = UiStyles.createVerticalLayout(this);
        card.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 22),
                UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 22));
        card.setBackground(UiStyles.createCardBackground(this, 22));
        return card;
    }

    public final TextView createTextView(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setLineSpacing(UiStyles.dpToPx(this, 3), 1f);
        return view;
    }

    /**
     * Children keep their own minimum height here; only width and top margin are set.
     */
    public final void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiStyles.dpToPx(this, topDp);
        parent.addView(child, params);
    }

    /**
     * True only while the page is not destroyed, requestId is the latest issued, and the token
     * still equals the stored one.
     */
    public final boolean isCurrentRequest(final long requestId, final String accessToken) {
        return !destroyed && requestId == requestSeq
                && accessToken.equals(sessionPrefs.getString("accessToken", ""));
    }

}
