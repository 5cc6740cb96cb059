/*
 * Shows the signed-in account's real-name verification status. Each onResume rebuilds the whole
 * page through loadStatus and shows a loading card. If a non-blank access token is stored, it also
 * runs a RealnameLoadTask on a single background thread with a new request id. isCurrentRequest
 * reports whether a result for a given id and token is still wanted: it turns false once the
 * activity is destroyed, a newer load has started, or the stored token has changed. The remaining
 * methods are layout helpers for message cards, label/value rows and labelled inputs, plus
 * formatTime, which converts UTC timestamps to Shanghai local time.
 */
package cn.brarolix.app.v2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.RealnameLoadTask;
import app.ui.UiStyles;
import app.ui.RealnameActionClickListener;
import app.ui.AuthPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class V2RealnameActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so loads run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public LinearLayout listContainer;
    public SharedPreferences prefs;
    public volatile boolean loading;
    public volatile boolean destroyed;
    /**
     * Incremented for each load and again on destroy; only the id equal to the latest value counts
     * as current.
     */
    public volatile long requestId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        AuthPrefs.initSession(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        prefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onCreate sets no content view, so the page first appears here, and it is rebuilt on
        // every resume.
        loadStatus();
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        // Bumping requestId makes any load still running stale. shutdownNow interrupts the running
        // task and drops queued ones, and removing callbacks discards anything already posted to
        // the main looper.
        requestId++;
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void loadStatus() {
        // Pre-increment gives this load a new id. For example, requestId 3 becomes 4 and 4 is
        // passed to the task, so a task still holding 3 is no longer current.
        long currentRequest = ++requestId;
        // A missing token reads as empty, which the blank check below sends to the login message.
        String token = prefs.getString("accessToken", "");
        LinearLayout page = UiStyles.createVerticalLayout(this);
        page.setBackground(UiStyles.createPageBackground(this, "profile"));
        LinearLayout header = UiStyles.createHorizontalLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4));
        Button back = UiStyles.createSecondaryButton(this, "返回");
        back.setContentDescription("返回个人中心");
        back.setOnClickListener(new RealnameActionClickListener(this, 1));
        header.addView(back, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
        TextView title = V2RealnameActivity.this.createTextView("实名认证", 18, UiStyles.colorInk, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, UiStyles.dpToPx(this, 44), 1f));
        Button reload = UiStyles.createSecondaryButton(this, "刷新");
        reload.setContentDescription("刷新实名状态");
        reload.setOnClickListener(new RealnameActionClickListener(this, 2));
        header.addView(reload, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
        page.addView(header);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        // listContainer is replaced on every call, and showMessage and the other helpers write
        // into the newest one.
        listContainer = UiStyles.createVerticalLayout(this);
        listContainer.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 28));
        scrollView.addView(listContainer);
        page.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        AuthPrefs.setupFullscreenLayout(this, page, false);

        showMessage("正在读取实名状态", "仅读取当前账号自己的实名记录。", false);
        // Load only when the token contains at least one non-whitespace code point
        int length = token.length();
        int codePoint;
        // Stepping by charCount keeps surrogate pairs whole. For example, a token made only of
        // spaces and tabs never matches and falls through to the login message.
        for (int index = 0; index < length; index += Character.charCount(codePoint)) {
            codePoint = token.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                executor.execute(new RealnameLoadTask(this, token, currentRequest));
                return;
            }
        }
        showMessage("请先登录", "登录后查看实名状态。", false);
    }

    public static String formatTime(String isoTime) {
        try {
            // Formatters are created per call, so no SimpleDateFormat state is shared between
            // threads. Only the first 19 characters are parsed, read as UTC. For example, 23:30:00
            // UTC prints as 07:30 of the next day in Asia/Shanghai (UTC+8). Any failure, including
            // null input, returns the input unchanged.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(isoTime.length() > 19 ? isoTime.substring(0, 19) : isoTime);
            SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            output.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return output.format(date);
        } catch (Exception ignored) { return isoTime; }
    }

    public final void showMessage(String title, String message, boolean showRetry) {
        // Replaces everything in listContainer with one card, so loadStatus must have created
        // listContainer first. Retry uses action 0, distinct from back (1) and refresh (2).
        listContainer.removeAllViews();
        LinearLayout card = createCard();
        V2RealnameActivity.this.addWithTopMargin(card, V2RealnameActivity.this.createTextView(title, 22, UiStyles.colorInk, true), 0);
        V2RealnameActivity.this.addWithTopMargin(card, V2RealnameActivity.this.createTextView(message, 14, UiStyles.colorGray, false), 14);
        if (showRetry) {
            View retry = UiStyles.createPrimaryButton(this, "重新读取");
            retry.setOnClickListener(new RealnameActionClickListener(this, 0));
            V2RealnameActivity.this.addWithTopMargin(card, retry, 24);
        }
        V2RealnameActivity.this.addWithTopMargin(listContainer, card, 0);
    }

    public final LinearLayout createCard() {
        LinearLayout card = UiStyles.createVerticalLayout(this);
        card.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 22), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 22));
        card.setBackground(UiStyles.createCardBackground(this, 22));
        return card;
    }

    public final void addInfoRow(LinearLayout parent, String label, String value) {
        LinearLayout row = UiStyles.createHorizontalLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The label takes the remaining width through weight 1, while the bold value keeps its
        // natural width and is aligned to the end.
        row.addView(V2RealnameActivity.this.createTextView(label, 14, UiStyles.colorSlate, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView valueView = V2RealnameActivity.this.createTextView(value, 15, UiStyles.colorInk, true);
        valueView.setGravity(Gravity.END);
        row.addView(valueView);
        V2RealnameActivity.this.addWithTopMargin(parent, row, 14);
    }

    public final LinearLayout createFieldRow(EditText input, String label) {
        LinearLayout row = UiStyles.createVerticalLayout(this);
        row.addView(V2RealnameActivity.this.createTextView(label, 13, UiStyles.colorInk, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The input fills the row width and sits 7dp below its bold label.
        params.topMargin = UiStyles.dpToPx(this, 7);
        row.addView(input, params);
        return row;
    }

    public final void addWithTopMargin(LinearLayout parent, View child, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is given in dp and converted to pixels; every child added this way is full
        // width and wraps its height.
        params.topMargin = UiStyles.dpToPx(this, marginDp);
        parent.addView(child, params);
    }

    public final TextView createTextView(String text, int textSp, int textColor, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(textSp);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        textView.setLineSpacing(UiStyles.dpToPx(this, 3), 1f);
        return textView;
    }

    public final boolean isCurrentRequest(long expectedRequestId, String token) {
        // True only if the activity is not destroyed, the id is still the latest, and the stored
        // token equals the one the load used, so logging out or switching accounts mid-request
        // makes it false. The token argument must be non-null.
        return !destroyed && expectedRequestId == requestId && token.equals(prefs.getString("accessToken", ""));
    }

}
