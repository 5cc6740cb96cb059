/*
 * Builds each business tool screen in code at runtime, with no layout resources. onCreate reads
 * the saved tokens and the page key, draws a shared header above two containers, and then either
 * builds a form or queues a load. Its public methods are the interface for the task classes:
 * transport methods for the worker thread and render methods that replace the results area on the
 * UI thread. The access and refresh tokens are plain fields that both threads read and that
 * refreshSession rewrites. One worker thread means requests from a screen run strictly in the
 * order they were queued.
 */
package cn.brarolix.app;

import app.core.ActionClickListener2;
import app.core.ActionClickListener6;
import app.core.ActionClickListener7;
import app.core.ApiClient;
import app.core.ApiResponse;
import app.core.AppUpdateStates;
import app.core.BackgroundTask3;
import app.core.CardRedeemTask;
import app.core.ClickRunner;
import app.core.HttpResult;
import app.core.Lead;
import app.core.PreviewTask;
import app.core.SpinnerSelectionListener;
import app.core.StringPair;
import app.core.StudioLaunchClickListener;
import app.core.TextInsertListener;
import app.core.ToolsActionListener;
import app.core.ToolsInputListener;
import app.core.ToolsInputs;
import app.core.UiStyles;
import app.core.UiTask;
import app.core.VisibilityTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity for the business tool pages. The page extra picks what onCreate builds: topics,
 * review, knowledge, sales, profile, membership (with member_plans, member_detail), the coin pages
 * (coin_wallet, coin_redeem, coin_recharge, coin_history), references and classroom. Network work
 * runs on the single executor and comes back through runOnUiThread.
 */
public final class BusinessToolsActivity extends Activity {
    /**
     * Read once when the class loads. Every request in this activity prefixes its path with this
     * base.
     */
    public static final String apiBaseUrl = ApiClient.getBaseUrl();
    public static final int colorPrimary = UiStyles.accentRose;
    public static final int colorAccent = UiStyles.blue;
    public static final int colorText = UiStyles.textPrimary;
    public static final int colorMuted = UiStyles.textSecondary;
    /**
     * TEXT_PRIMARY and colorText hold the same value under two names, as do TEXT_MUTED and
     * colorMuted.
     */
    public static final int TEXT_PRIMARY = UiStyles.textPrimary;
    public static final int TEXT_MUTED = UiStyles.textSecondary;
    public static final int GREEN_PRIMARY = Color.rgb(31, 157, 107);
    /**
     * ToolsActionListener 3 opens the document picker with 4201 and 7 the image picker with 4202;
     * onActivityResult tells the two answers apart by these codes.
     */
    private static final int REQUEST_KNOWLEDGE_DOCUMENT = 4201;
    private static final int REQUEST_AVATAR_IMAGE = 4202;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, the same cap the v2 knowledge upload uses. A file of
     * exactly this size is accepted.
     */
    private static final int MAX_UPLOAD_BYTES = 8 * 1024 * 1024;
    /**
     * With a single worker, a page load and a later button request never overlap. A long
     * generation call holds up everything queued behind it until it finishes or times out.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used by toastOnUiThread. onDestroy empties its queue, so a message posted late never reaches
     * a destroyed activity.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Key of the page being shown. It is never null after onCreate, because a missing extra
     * becomes membership, and the switches in onCreate, pageTitle, pageSubtitle and resetState
     * rely on that.
     */
    public String page;
    /**
     * Both tokens are written on the UI thread in onCreate and on the worker in refreshSession.
     * Every request reads them.
     */
    public String accessToken;
    public String refreshToken;
    public ProgressBar progressBar;
    public LinearLayout contentLayout;
    public LinearLayout formContainer;
    public LinearLayout sectionContainer;
    /**
     * Set only by the knowledge page. onActivityResult reads it to get the industry that goes with
     * an uploaded document.
     */
    public EditText inputField;
    /**
     * Set only by the review page, before its load task is queued.
     */
    public Spinner topicSpinner;
    /**
     * Shared lists that the task classes can fill. This class only declares them.
     */
    public final ArrayList<StringPair> items = new ArrayList<>();
    public final ArrayList<Lead> entries = new ArrayList<>();

    /**
     * A null page is allowed. onCreate then opens the membership page.
     */
    public static Intent createIntent(Context context, String page) {
        return new Intent(context, BusinessToolsActivity.class).putExtra("page", page);
    }

    /**
     * The member and coin pages are pages of this same activity, opened on top of the page that
     * links to them, so back returns there.
     */
    public static Intent memberIntent(Context context, String sub) {
        return createIntent(context, sub);
    }

    /**
     * Falls back to a generic retry text when the exception has no message or the message is
     * blank.
     */
    public static String errorMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || isBlank(message) ? "请稍后重试" : message;
    }

    /**
     * The trimmed text as a whole number. Empty or non-numeric text, and numbers beyond the int
     * range, give 0.
     */
    public static int parseIntText(EditText input) {
        String text = input.getText().toString().trim();
        try {
            // Examples: " 42 " gives 42, "4.5" gives 0, "-3" gives -3, and "2147483648" is one
            // past the int range and gives 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /**
     * Margins are in pixels; callers pass dp(...). The width matches the parent and the height
     * wraps.
     */
    public static LinearLayout.LayoutParams topBottomParams(int top, int bottom) {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, the same codes used throughout this class.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, top, 0, bottom);
        return params;
    }

    /**
     * TL_BR runs the two colors from the top-left corner to the bottom-right. The radius is in
     * pixels, so callers pass dp(...).
     */
    public static GradientDrawable roundedGradient(int start, int end, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    // True when the value holds only whitespace code points (or nothing).
    private static boolean isBlank(String value) {
        int length = value.length();
        int codePoint;
        // Steps by code point, so a surrogate pair is tested as one character.
        // Character.isWhitespace is false for a no-break space, so a string of only those is not
        // blank.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) return false;
        }
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same preferences file refreshSession writes, so a renewed token is picked up
        // by the next screen that opens.
        SharedPreferences prefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
        // Either token may be null when the user is signed out. Requests then go out without
        // Authorization, and refreshSession returns false straight away.
        accessToken = prefs.getString("accessToken", null);
        refreshToken = prefs.getString("refreshToken", null);
        page = getIntent().getStringExtra("page");
        // The page must not be null: a switch on a null String throws NullPointerException, and
        // the switch below and pageTitle both switch on it.
        if (page == null) page = "membership";
        getWindow().setStatusBarColor(Color.WHITE);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives dark icons so they stay visible on the white bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(UiStyles.pageBackground());
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the content to at least the screen height when a page is short.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        contentLayout = createVerticalLayout();
        contentLayout.setPadding(dp(18), dp(14), dp(18), dp(32));
        scroll.addView(contentLayout, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scroll);
        // Added after the scroll view so the 3 dp bar draws on top of the content at the top edge.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        // Full width, 3 dp tall, and pinned to the top edge by gravity.
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(-1, dp(3));
        progressParams.gravity = Gravity.TOP;
        root.addView(progressBar, progressParams);
        setContentView(root);
        LinearLayout header = createHorizontalLayout();
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_brarolix_back);
        back.setColorFilter(TEXT_PRIMARY);
        back.setPadding(dp(8), dp(8), dp(8), dp(8));
        // ToolsActionListener closes the activity for any action outside 0 to 11.
        back.setOnClickListener(new ToolsActionListener(this, 12));
        header.addView(back, new LinearLayout.LayoutParams(dp(42), dp(48)));
        LinearLayout titles = createVerticalLayout();
        titles.addView(createTextView(pageTitle(), 22, TEXT_PRIMARY, true));
        titles.addView(createTextView(pageSubtitle(), 12, TEXT_MUTED, false), topBottomParams(dp(2), 0));
        // Zero width with weight 1 lets the titles take whatever width is left after the 42 dp
        // back button.
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        contentLayout.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // Page inputs live in formContainer and load results in sectionContainer below it. The
        // profile page builds its whole form in formContainer once the profile has loaded.
        formContainer = createVerticalLayout();
        contentLayout.addView(formContainer, topBottomParams(dp(14), 0));
        sectionContainer = createVerticalLayout();
        contentLayout.addView(sectionContainer, topBottomParams(dp(16), 0));
        // Every branch adds only to formContainer or sectionContainer. The header above is built
        // once and never rebuilt.
        switch (page) {
            case "topics":
                buildTopicsPage();
                return;
            case "review":
                buildReviewPage();
                return;
            case "knowledge":
                buildKnowledgePage();
                return;
            case "sales":
                buildSalesPage();
                return;
            case "profile":
                // A placeholder in formContainer while the profile load runs on the worker.
                formContainer.addView(createTextView("正在读取账号资料…", 13, colorMuted, false));
                setLoading(true);
                executor.execute(new BackgroundTask3(this, 11));
                return;
            case "coin_wallet":
                setLoading(true);
                executor.execute(new BackgroundTask3(this, 1));
                return;
            case "coin_history":
                setLoading(true);
                executor.execute(new BackgroundTask3(this, 0));
                return;
            case "coin_redeem":
                // The form goes into formContainer right away. The membership load that follows is
                // the same task the default branch uses, and resetState stops after the status
                // card for coin_redeem, so the form and the card do not overlap.
                buildRedeemForm();
                setLoading(true);
                executor.execute(new BackgroundTask3(this, 19));
                return;
            case "references":
                buildReferencesPage();
                return;
            case "classroom":
                buildClassroomPage();
                return;
            default:
                // membership, member_plans, member_detail and coin_recharge all render from the
                // membership load (BackgroundTask3 19) through applyResult.
                setLoading(true);
                executor.execute(new BackgroundTask3(this, 19));
        }
    }

    /**
     * Pending posts are dropped first, then shutdownNow interrupts whatever the single worker is
     * running, before the activity is torn down.
     */
    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * 4201 uploads the picked document with the industry typed on the knowledge page; 4202
     * re-encodes the picked image as JPEG and uploads it as the avatar. A cancelled pick or any
     * other request code does nothing. Reading fails with a toast when the file is empty, larger
     * than 8 MiB or, for the avatar, not an image.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a code other than RESULT_OK, and a provider may answer OK
        // without a Uri. Both cases end here without a toast.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQUEST_KNOWLEDGE_DOCUMENT) {
            try {
                // The whole file is read here on the UI thread before any task is queued. The task
                // receives the bytes, not the Uri.
                byte[] bytes = readBytes(uri);
                String fileName = displayName(uri);
                // A missing or blank display name becomes knowledge- followed by the current time
                // in milliseconds, so the upload always has a file name.
                if (fileName == null || isBlank(fileName)) fileName = "knowledge-" + System.currentTimeMillis();
                // The type may be null when the provider reports none. It is passed on as it is.
                String mime = getContentResolver().getType(uri);
                setLoading(true);
                // The industry is read from the knowledge page's field at the moment the file
                // comes back.
                executor.execute(new PreviewTask(this, fileName, mime, bytes, AppUpdateStates.readText(inputField)));
            } catch (Exception error) {
                toast("资料读取失败：" + errorMessage(error));
            }
            return;
        }
        if (requestCode == REQUEST_AVATAR_IMAGE) {
            try {
                byte[] bytes = readBytes(uri);
                // decodeByteArray returns null for bytes it cannot decode, and that null becomes
                // the error toast below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) throw new IllegalStateException("所选文件不是可用的图片");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The upload is always this re-encoded JPEG, never the original bytes. JPEG keeps
                // no alpha channel, so transparent areas do not survive.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                setLoading(true);
                executor.execute(new UiTask(this, output.toByteArray(), 0));
            } catch (Exception error) {
                toast("头像读取失败：" + errorMessage(error));
            }
        }
    }

    private byte[] readBytes(Uri uri) throws IOException {
        // Both streams close through try-with-resources, even when a check below throws. A null
        // stream is allowed there and is simply not closed.
        try (InputStream stream = getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (stream == null) throw new IllegalStateException("所选文件无法读取");
            byte[] buffer = new byte[8192];
            int read;
            // Only -1 ends the loop. A zero-byte read keeps it going.
            while ((read = stream.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                // The cap is checked after each chunk of at most 8192 bytes, so an oversized file
                // stops within one chunk past the limit and is never loaded whole. For example, a
                // 9 MiB file throws as soon as the buffer passes 8,388,608 bytes.
                if (output.size() > MAX_UPLOAD_BYTES) throw new IllegalStateException("文件请控制在 8MB 以内");
            }
            if (output.size() == 0) throw new IllegalStateException("不能上传空文件");
            return output.toByteArray();
        }
    }

    // The picker's display name, or null when the provider gives none.
    private String displayName(Uri uri) {
        // Only DISPLAY_NAME is requested. An empty cursor, a null cell or a provider that throws
        // all give null, and a null cursor is skipped by try-with-resources.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (RuntimeException error) {
            return null;
        }
        return null;
    }

    private String pageTitle() {
        // Membership and any unknown key fall to the default title.
        switch (page) {
            case "topics": return "选题优化";
            case "review": return "内容复盘";
            case "knowledge": return "行业知识库";
            case "sales": return "客户线索";
            case "profile": return "账号资料";
            case "member_plans": return "会员套餐";
            case "member_detail": return "权益明细";
            case "coin_wallet": return "爆爆币钱包";
            case "coin_redeem": return "卡密兑换";
            case "coin_recharge": return "爆爆币充值";
            case "coin_history": return "爆爆币明细";
            case "references": return "全能参考";
            case "classroom": return "使用课堂";
            default: return "会员与额度";
        }
    }

    private String pageSubtitle() {
        // Uses the same keys and the same default as pageTitle, so a new page needs a case in both
        // switches.
        switch (page) {
            case "topics": return "输入行业或想法，按时间窗口生成可直接写的选题";
            case "review": return "录入已发布内容的数据，获得评分和修改建议";
            case "knowledge": return "把真实业务经验入库，生成内容时自动检索使用";
            case "sales": return "记录真实咨询，AI 帮你给出成交建议";
            case "profile": return "昵称、头像和默认创作偏好";
            case "member_plans": return "通过官方会员卡密开通或续期";
            case "member_detail": return "当前会员状态与各项剩余额度";
            case "coin_wallet": return "爆爆币可用于生图、视频等消耗";
            case "coin_redeem": return "支持会员卡密和爆爆币卡密";
            case "coin_recharge": return "选择面额，获取官方充值卡后兑换";
            case "coin_history": return "爆爆币的获得与消耗记录";
            case "references": return "用参考图、参考视频复刻好内容";
            case "classroom": return "几分钟学会每个创作工具";
            default: return "会员权益、创作额度与爆爆币";
        }
    }

    private void buildTopicsPage() {
        LinearLayout card = createCard();
        card.addView(createTextView("行业 / 产品 / 想法", 13, TEXT_PRIMARY, true));
        EditText industry = createEditText("例如：社区烘焙店、少儿编程、家装设计", false);
        // sizedParams takes margins in pixels and the height in dp: here 7 dp above and 48 dp
        // tall.
        card.addView(industry, sizedParams(dp(7), 0, 48));
        card.addView(createChipRow(new String[]{"餐饮门店", "美业护肤", "教育培训", "本地家政"}, industry));
        card.addView(createTextView("时间窗口", 13, TEXT_PRIMARY, true), topBottomParams(dp(4), 0));
        // Spinner positions are 0 to 2 in this order.
        Spinner window = createSpinner(new String[]{"今天", "近7天", "近30天"});
        card.addView(window, sizedParams(dp(7), 0, 48));
        Button generate = createPrimaryButton("生成优化选题");
        // The listener gets the field and spinner objects, not their current values. Nothing loads
        // on this page until the button is tapped.
        generate.setOnClickListener(new ActionClickListener6(this, industry, window, 0));
        card.addView(generate, sizedParams(dp(16), 0, 52));
        formContainer.addView(card);
        sectionContainer.addView(createTextView("生成的选题会显示在这里，可一键带入 AI 笔记。", 12, colorMuted, false));
    }

    /**
     * The published list loads without the loading bar: BackgroundTask3 4 never clears it.
     */
    private void buildReviewPage() {
        LinearLayout card = createCard();
        card.addView(createTextView("选择已发布内容", 13, TEXT_PRIMARY, true));
        // Starts with a single manual-entry item. Selections go to SpinnerSelectionListener mode 0
        // together with the title and body fields.
        topicSpinner = createSpinner(new String[]{"手动录入已发布内容"});
        card.addView(topicSpinner, sizedParams(dp(7), 0, 48));
        EditText title = createEditText("已发布内容标题", false);
        EditText content = createEditText("正文内容，可选", true);
        // The listener holds the field objects, so it is safe to attach it before the fields are
        // added to the card.
        topicSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(0, new ToolsInputs(this, title, content)));
        card.addView(createTextView("标题与正文", 13, TEXT_PRIMARY, true), topBottomParams(dp(12), 0));
        card.addView(title, sizedParams(dp(7), 0, 48));
        card.addView(content, sizedParams(dp(8), 0, 108));
        card.addView(createTextView("发布后数据", 13, TEXT_PRIMARY, true), topBottomParams(dp(12), 0));
        EditText reads = createNumberField("阅读");
        EditText likes = createNumberField("点赞");
        EditText favorites = createNumberField("收藏");
        EditText comments = createNumberField("评论");
        // Two rows of two fields with equal weight. The second field in each row has an 8 dp left
        // margin, which is the gap between them.
        LinearLayout firstRow = createHorizontalLayout();
        firstRow.addView(reads, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams likesParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        likesParams.setMargins(dp(8), 0, 0, 0);
        firstRow.addView(likes, likesParams);
        card.addView(firstRow, topBottomParams(dp(7), 0));
        LinearLayout secondRow = createHorizontalLayout();
        secondRow.addView(favorites, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams commentsParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        commentsParams.setMargins(dp(8), 0, 0, 0);
        secondRow.addView(comments, commentsParams);
        card.addView(secondRow, topBottomParams(dp(8), 0));
        Button analyse = createPrimaryButton("开始复盘");
        analyse.setOnClickListener(new ActionClickListener7(this, title, content, reads, likes, favorites, comments, 0));
        card.addView(analyse, sizedParams(dp(16), 0, 52));
        formContainer.addView(card);
        sectionContainer.addView(createTextView("复盘评分和修改建议会显示在这里。", 12, colorMuted, false));
        // topicSpinner is assigned above, before this task is queued, so the task finds it already
        // set.
        executor.execute(new BackgroundTask3(this, 4));
    }

    private void buildKnowledgePage() {
        LinearLayout card = createCard();
        card.addView(createTextView("行业 / 业务名称", 13, TEXT_PRIMARY, true));
        // Kept in a field, unlike the local fields on other pages, because onActivityResult needs
        // the industry after the picker returns.
        inputField = createEditText("例如：社区烘焙店", false);
        card.addView(inputField, sizedParams(dp(7), 0, 48));
        card.addView(createChipRow(new String[]{"餐饮门店", "美业护肤", "教育培训", "本地家政"}, inputField));
        card.addView(createTextView("资料内容", 13, TEXT_PRIMARY, true), topBottomParams(dp(4), 0));
        EditText body = createEditText("粘贴真实业务经验、常见问答、产品说明等", true);
        card.addView(body, sizedParams(dp(7), 0, 140));
        Button save = createPrimaryButton("文本入库");
        // Mode 1 of ToolsInputListener receives the body field. The industry stays reachable
        // through inputField.
        save.setOnClickListener(new ToolsInputListener(this, body, 1));
        card.addView(save, sizedParams(dp(16), 0, 52));
        Button pick = createSecondaryButton("上传文档（txt / md / pdf / Word / Excel）");
        pick.setOnClickListener(new ToolsActionListener(this, 3));
        card.addView(pick, sizedParams(dp(10), 0, 46));
        formContainer.addView(card);
        // Loading is switched on here on the UI thread before the task is queued, so the bar
        // appears even if the load finishes quickly.
        setLoading(true);
        executor.execute(new BackgroundTask3(this, 8));
    }

    private void buildSalesPage() {
        LinearLayout card = createCard();
        card.addView(createTextView("录入客户咨询", 13, TEXT_PRIMARY, true));
        EditText name = createEditText("客户昵称", false);
        EditText source = createEditText("来源，例如：小红书私信", false);
        EditText message = createEditText("客户咨询内容", true);
        card.addView(name, sizedParams(dp(7), 0, 48));
        card.addView(source, sizedParams(dp(8), 0, 48));
        card.addView(message, sizedParams(dp(8), 0, 108));
        Button add = createPrimaryButton("保存客户线索");
        // The arguments are name, message, source, which is not the order the fields are added to
        // the card.
        add.setOnClickListener(new ActionClickListener2(this, name, message, source, 1));
        card.addView(add, sizedParams(dp(16), 0, 52));
        formContainer.addView(card);
        // loadSales is public, so it can be called again later to reload the list.
        loadSales();
    }

    private void buildRedeemForm() {
        LinearLayout card = createCard();
        card.addView(createTextView("输入卡密", 13, TEXT_PRIMARY, true));
        EditText code = createEditText("输入会员或爆爆币卡密", false);
        // A single line keeps Enter from putting a newline into the code.
        code.setSingleLine(true);
        card.addView(code, sizedParams(dp(7), 0, 48));
        Button redeem = createPrimaryButton("立即兑换");
        redeem.setOnClickListener(new ToolsInputListener(this, code, 0));
        card.addView(redeem, sizedParams(dp(14), 0, 52));
        card.addView(createTextView("兑换成功后，权益与额度会立即写入当前账号。", 11, TEXT_MUTED, false), topBottomParams(dp(10), 0));
        formContainer.addView(card);
    }

    private void buildReferencesPage() {
        sectionContainer.addView(createSectionTitle("选择参考方式"));
        // mode picks the studio tool (image, video or note). launchMode is passed unchanged to
        // StudioLaunchClickListener.
        addLaunchCard("参考图生图", "上传 1 张参考图重绘成你的产品画面，或上传 1-3 张做画风参考。", "去生成图片", "image", 0);
        addLaunchCard("全能参考视频", "图片、视频、音频都可作为参考素材，支持数量以所选模型能力为准。", "去生成视频", "video", 1);
        addLaunchCard("参考爆款写笔记", "把看到的好内容拆成主题和卖点，写进创作主题里，生成你自己的笔记。", "去写笔记", "note", 0);
    }

    private void buildClassroomPage() {
        sectionContainer.addView(createSectionTitle("新手课程"));
        addLaunchCard("第 1 课 · 一键写笔记", "填写创作主题、行业和目标受众，点一键生成；标题、正文和标签会同步到内容资产。", "去写一篇", "note", 0);
        addLaunchCard("第 2 课 · AI 生图", "画面描述越具体越好：主体、风格、光影和用途。需要保留构图时选参考图重绘。", "去生成图片", "image", 1);
        addLaunchCard("第 3 课 · AI 视频", "描述镜头、动作和节奏；图生视频可选首帧，生成后可直接播放和保存。", "去生成视频", "video", 0);
        LinearLayout tips = createCard();
        tips.addView(createTextView("第 4 课 · 经营工具", 15, TEXT_PRIMARY, true));
        tips.addView(createTextView("选题优化帮你找到值得写的方向；内容复盘根据真实数据给出修改建议；行业知识库让生成内容用上你的真实经验；客户线索帮你整理咨询并给出成交建议。", 12, TEXT_MUTED, false), topBottomParams(dp(6), 0));
        sectionContainer.addView(tips, topBottomParams(dp(10), 0));
    }

    // A card whose button opens CreationStudioActivity in the given mode through StudioLaunchClickListener.
    private void addLaunchCard(String title, String description, String action, String mode, int launchMode) {
        LinearLayout card = createCard();
        card.addView(createTextView(title, 15, TEXT_PRIMARY, true));
        card.addView(createTextView(description, 12, TEXT_MUTED, false), topBottomParams(dp(6), 0));
        // Two spaces and an arrow are added after every action label.
        Button button = createSecondaryButton(action + "  →");
        button.setOnClickListener(new StudioLaunchClickListener(this, mode, launchMode));
        card.addView(button, sizedParams(dp(10), 0, 42));
        sectionContainer.addView(card, topBottomParams(dp(10), 0));
    }

    // ---- transport (worker thread only) ----

    /**
     * One round trip with the stored access token and no retry. The Idempotency-Key header is sent
     * only when the key is non-null.
     */
    public final HttpResult sendRequest(String method, String path, JSONObject body, String idempotencyKey) throws IOException {
        // authenticated is true, so the bearer header is sent whenever a non-blank token is
        // stored.
        return exchange(method, path, body, idempotencyKey, true);
    }

    /**
     * On a 401 the tokens are refreshed once and the request is repeated with the same
     * Idempotency-Key, so a call that reached the server before the 401 can be matched to its
     * retry. The second answer is returned whatever its code.
     */
    public final HttpResult sendWithRefresh(String method, String path, JSONObject body, String idempotencyKey) throws IOException {
        // The retry happens only when refreshSession succeeds. Otherwise the first 401 result is
        // returned. For example, a POST answered 401 leads to a refresh that stores a new pair,
        // and then the POST is sent again and its answer is returned, whether 200 or another 401.
        HttpResult result = sendRequest(method, path, body, idempotencyKey);
        if (result.code == 401 && refreshSession()) {
            result = sendRequest(method, path, body, idempotencyKey);
        }
        return result;
    }

    // sendWithRefresh for callers that read an ApiResponse.
    public final ApiResponse request(String method, String path, JSONObject body, String idempotencyKey) throws IOException {
        HttpResult result = sendWithRefresh(method, path, body, idempotencyKey);
        // Status and body are copied across without parsing, so a non-JSON body still produces a
        // response.
        return new ApiResponse(result.code, 0, result.body);
    }

    /**
     * Returns false, leaving both tokens unchanged, when there is no refresh token, the server
     * rejects the refresh, the reply lacks a non-blank access_token, or anything throws. The
     * refresh call itself is sent without Authorization. If the reply omits refresh_token, the old
     * one is kept. The new pair is written to the preferences onCreate reads.
     */
    public final boolean refreshSession() {
        // isBlank covers both the empty and the whitespace-only token.
        if (refreshToken == null || isBlank(refreshToken)) return false;
        try {
            JSONObject body = new JSONObject();
            body.put("refresh_token", refreshToken);
            HttpResult result = exchange("POST", "/api/v1/auth/supabase/token?grant_type=refresh_token", body, null, false);
            // Any non-success status, including another 401, ends the refresh before the tokens
            // are touched.
            if (!result.isSuccess()) return false;
            JSONObject data = new JSONObject(result.body);
            String nextAccess = data.optString("access_token", "");
            String nextRefresh = data.optString("refresh_token", refreshToken);
            if (isBlank(nextAccess)) return false;
            // The fields are set before the session call below, and exchange reads accessToken, so
            // that call already carries the new token.
            accessToken = nextAccess;
            refreshToken = nextRefresh;
            // apply writes asynchronously. Later requests use the in-memory fields, not the stored
            // copy.
            getSharedPreferences("brarolix-native-session", MODE_PRIVATE).edit().putString("accessToken", accessToken).putString("refreshToken", refreshToken).apply();
            // The status of the session call is ignored. An IOException from it still lands in the
            // catch, though, and makes refreshSession return false even though the new tokens are
            // already stored.
            exchange("POST", "/api/v1/auth/session", null, null, true);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    // Multipart POST of the image as field "file"; the answer carries data.avatarUrl.
    public final HttpResult uploadAvatar(String mimeType, byte[] bytes) throws IOException {
        // mimeType must be non-null. image/png gives avatar.png, image/webp gives avatar.webp, and
        // anything else gives avatar.jpg.
        String extension = mimeType.contains("png") ? ".png" : mimeType.contains("webp") ? ".webp" : ".jpg";
        return upload("/api/v1/profile/avatar", null, "avatar" + extension, mimeType, bytes);
    }

    // Multipart POST of the document as field "file" with the industry as field "industry".
    public final HttpResult uploadKnowledge(String fileName, String mimeType, byte[] bytes, String industry) throws IOException {
        return upload("/api/v1/knowledge/import", industry, fileName, mimeType, bytes);
    }

    /**
     * Error bodies are read from the error stream for status 400 and above. Lines are joined
     * without separators. Authorization is added only when authenticated is true and the token is
     * non-blank. Calls block for up to 15 s to connect and 180 s to read, since topics, reviews and
     * sales advice are generated while the call waits.
     */
    private HttpResult exchange(String method, String path, JSONObject body, String idempotencyKey, boolean authenticated) throws IOException {
        HttpURLConnection connection = ApiClient.openConnection(apiBaseUrl + path);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(180000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "BrarolixNativeAndroid/1.0.25");
        if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        if (authenticated && accessToken != null && !isBlank(accessToken)) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        // With a null body no output is opened and no Content-Type is sent, as in the session
        // call.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the writer closes the request body before readResult asks for the response
            // code.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
                writer.write(body.toString());
            }
        }
        return readResult(connection);
    }

    // An industry of null leaves that field out of the form.
    private HttpResult upload(String path, String industry, String fileName, String mimeType, byte[] bytes) throws IOException {
        // Each upload gets a new boundary built from the current time in milliseconds, and that
        // exact string separates the parts below.
        String boundary = "----BrarolixAndroid" + System.currentTimeMillis();
        HttpURLConnection connection = ApiClient.openConnection(apiBaseUrl + path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        // The read timeout here is 300 s, compared with 180 s for JSON calls.
        connection.setReadTimeout(300000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "BrarolixNativeAndroid/1.0.25");
        // upload itself makes no 401 retry. The token that is current when it starts is the only
        // one it sends.
        if (accessToken != null && !isBlank(accessToken)) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream output = connection.getOutputStream()) {
            if (industry != null) {
                // The industry part, when present, comes before the file part.
                output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"industry\"\r\n\r\n" + industry + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Double quotes are removed from the file name so it cannot end the quoted filename
            // early. For example, my"file.pdf is sent as myfile.pdf.
            output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName.replace("\"", "") + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            output.write(bytes);
            output.write("\r\n".getBytes(StandardCharsets.UTF_8));
            // A CRLF after the bytes, then the boundary followed by two dashes, closes the
            // multipart body.
            output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return readResult(connection);
    }

    private HttpResult readResult(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it has not gone yet and waits for the status line.
        int statusCode = connection.getResponseCode();
        // getErrorStream can be null, for instance when an error has no body. The result body is
        // then empty and the status code is kept.
        InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        StringBuilder builder = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
        }
        connection.disconnect();
        return new HttpResult(statusCode, builder.toString());
    }

    // ---- UI state (main thread unless noted) ----

    // Safe from any thread: the change is posted to the UI thread.
    public final void setLoading(boolean loading) {
        runOnUiThread(new VisibilityTask(this, loading, 0));
    }

    public final void toast(String message) {
        // Toast needs a Looper thread, so call this on the UI thread only. Workers use
        // toastOnUiThread instead.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Safe from any thread: ends the loading state, then shows the message.
    public final void toastOnUiThread(String message) {
        mainHandler.post(new CardRedeemTask(this, message, 1));
    }

    public final void redeemCode(String code) {
        // This runs on the UI thread. A null code would throw in isBlank, while a blank one gets
        // the prompt and queues nothing.
        if (isBlank(code)) {
            toast("请先输入卡密");
            return;
        }
        // The bar is turned on before queuing, so it shows for the whole redeem round trip.
        setLoading(true);
        executor.execute(new CardRedeemTask(this, code, 0));
    }

    public final void loadSales() {
        setLoading(true);
        executor.execute(new BackgroundTask3(this, 7));
    }

    /**
     * Replaces the results with the title, the message and a retry button. retry runs on the UI
     * thread when tapped, so it must hand any network work to the executor itself.
     */
    public final void showError(String title, String message, Runnable retry) {
        setLoading(false);
        // Only the results area is replaced. The form in formContainer keeps what the user typed.
        sectionContainer.removeAllViews();
        sectionContainer.addView(createSectionTitle(title));
        sectionContainer.addView(createTextView(message, 12, colorMuted, false));
        Button retryButton = createSecondaryButton("重新加载");
        // retry is wrapped here, not run. ClickRunner receives it together with mode 0.
        retryButton.setOnClickListener(new ClickRunner(retry, 0));
        sectionContainer.addView(retryButton, sizedParams(dp(12), 0, 44));
    }

    // The membership load's answer; growth and boosters are null when their request failed.
    public final void applyResult(JSONObject membership, JSONObject growth, JSONObject boosters) {
        // Delegates unchanged, so applyResult and resetState draw exactly the same thing.
        resetState(membership, growth, boosters);
    }

    /**
     * Rebuilds the membership-group page from the given answers, each of which may be null: the
     * status card shows "暂未读取" for what is missing, and plans, coin amounts and navigation are
     * always shown, so BackgroundTask3 9 can put its retry card above them.
     */
    public final void resetState(JSONObject membership, JSONObject growth, JSONObject boosters) {
        setLoading(false);
        sectionContainer.removeAllViews();
        // optJSONObject gives null for a missing or non-object value, so a malformed section shows
        // as not read rather than throwing.
        JSONObject current = membership == null ? null : membership.optJSONObject("currentMembership");
        JSONObject usage = membership == null ? null : membership.optJSONObject("usage");
        JSONObject points = growth == null ? null : growth.optJSONObject("points");
        // The status card comes first on every page in the membership group.
        sectionContainer.addView(createStatusCard(current, points));
        switch (page) {
            case "member_plans":
                addPlans();
                return;
            case "member_detail":
                addQuotaDetail(current, usage);
                addBoosters(boosters);
                return;
            case "coin_recharge":
                addCoinAmounts();
                return;
            // coin_redeem stops after the status card because its redeem form is already in
            // formContainer.
            case "coin_redeem":
                return;
            default:
                // Membership and any unrecognised key get the full page: shortcut buttons, quotas,
                // boosters, plans and coin amounts.
                LinearLayout actions = createCard();
                actions.addView(createTextView("会员与爆爆币", 15, TEXT_PRIMARY, true));
                actions.addView(createButtonRow(createActionButton("会员套餐", 0), createActionButton("权益明细", 2)), topBottomParams(dp(10), 0));
                actions.addView(createButtonRow(createActionButton("爆爆币钱包", 1), createActionButton("卡密兑换", 4)), topBottomParams(dp(8), 0));
                sectionContainer.addView(actions, topBottomParams(dp(10), 0));
                addQuotaDetail(current, usage);
                addBoosters(boosters);
                addPlans();
                addCoinAmounts();
        }
    }

    /**
     * The coin wallet: balance and lifetime spending from data.points, then recharge, redeem and
     * history. A null growth (failed load) shows a not-read text instead of a zero balance.
     */
    public final void showBalance(JSONObject growth) {
        setLoading(false);
        sectionContainer.removeAllViews();
        JSONObject points = growth == null ? null : growth.optJSONObject("points");
        LinearLayout card = createCard();
        card.setBackground(roundedGradient(Color.rgb(255, 238, 244), Color.rgb(238, 248, 255), dp(22)));
        card.addView(createTextView("爆爆币余额", 13, TEXT_MUTED, false));
        // has together with isNull tells a missing or null balance, shown as not read, apart from
        // a real 0, which is shown as 0.
        if (points == null || !points.has("balance") || points.isNull("balance")) {
            card.addView(createTextView("余额暂未读取", 22, TEXT_PRIMARY, true), topBottomParams(dp(6), 0));
            card.addView(createTextView("联网后重新打开此页即可同步。", 11, TEXT_MUTED, false), topBottomParams(dp(4), 0));
        } else {
            // optLong converts a numeric string to a number, and anything non-numeric shows as 0.
            card.addView(createTextView(String.valueOf(points.optLong("balance")), 32, colorPrimary, true), topBottomParams(dp(6), 0));
            String spent = points.has("lifetimeSpent") && !points.isNull("lifetimeSpent") ? String.valueOf(points.optLong("lifetimeSpent")) : "—";
            card.addView(createTextView("累计消耗 " + spent, 12, TEXT_MUTED, false), topBottomParams(dp(4), 0));
        }
        sectionContainer.addView(card);
        // Actions 8 and 9 are the same ToolsActionListener codes the membership pages use for
        // recharge and redeem.
        sectionContainer.addView(createButtonRow(createActionButton("充值", 8), createActionButton("卡密兑换", 9)), topBottomParams(dp(12), 0));
        Button history = createSecondaryButton("收支明细");
        history.setOnClickListener(new ToolsActionListener(this, 10));
        sectionContainer.addView(history, sizedParams(dp(8), 0, 46));
    }

    /**
     * The coin history: one row per data.points.transactions entry, newest as the server orders
     * them. Each row shows description, signed amount and createdAt.
     */
    public final void showTransactions(JSONObject growth) {
        setLoading(false);
        sectionContainer.removeAllViews();
        sectionContainer.addView(createSectionTitle("收支记录"));
        JSONObject points = growth == null ? null : growth.optJSONObject("points");
        if (points == null) {
            sectionContainer.addView(createTextView("明细暂未读取，联网后重新打开此页即可同步。", 12, TEXT_MUTED, false));
            return;
        }
        JSONArray transactions = points.optJSONArray("transactions");
        if (transactions == null || transactions.length() == 0) {
            sectionContainer.addView(createTextView("还没有爆爆币收支记录。", 12, TEXT_MUTED, false));
            return;
        }
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject entry = transactions.optJSONObject(i);
            // Entries that are not objects are skipped, so one bad entry does not empty the list.
            if (entry == null) continue;
            long amount = entry.optLong("amount");
            LinearLayout row = createCard();
            LinearLayout line = createHorizontalLayout();
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(createTextView(entry.optString("description", "爆爆币变动"), 14, TEXT_PRIMARY, true), new LinearLayout.LayoutParams(0, -2, 1));
            // Only positive amounts get a plus sign and green. Zero and negatives use the spending
            // color: 50 shows as +50 in green, -20 as -20, and 0 as 0.
            line.addView(createTextView(amount > 0 ? "+" + amount : String.valueOf(amount), 15, amount > 0 ? GREEN_PRIMARY : colorPrimary, true));
            row.addView(line);
            // createdAt is shown exactly as the server sent it, with no formatting.
            row.addView(createTextView(entry.optString("createdAt", ""), 11, TEXT_MUTED, false), topBottomParams(dp(4), 0));
            sectionContainer.addView(row, topBottomParams(dp(8), 0));
        }
    }

    private LinearLayout createStatusCard(JSONObject current, JSONObject points) {
        LinearLayout card = createCard();
        card.setBackground(roundedGradient(Color.rgb(255, 238, 244), Color.rgb(238, 248, 255), dp(22)));
        if (current == null) {
            card.addView(createTextView("会员状态暂未读取", 17, TEXT_PRIMARY, true));
        } else {
            String status = current.optString("status", "");
            // Any status other than the three known ones shows a generic label, and so does a
            // missing status.
            String statusText = "active".equals(status) ? "会员中" : "trialing".equals(status) ? "试用中" : "expired".equals(status) ? "已到期" : "查看权益";
            card.addView(createTextView(current.optString("name", "普通用户") + " · " + statusText, 17, TEXT_PRIMARY, true));
            // expiresAt wins and expires_at is the fallback. If both are missing the string is
            // empty and the line is left out.
            String expires = current.optString("expiresAt", current.optString("expires_at", ""));
            if (!isBlank(expires)) card.addView(createTextView("到期时间：" + expires, 12, TEXT_MUTED, false), topBottomParams(dp(4), 0));
        }
        // The growth balance comes first, then the membership's coinRemaining. For example, a
        // balance of 120 and coinRemaining of 80 shows 120. With neither, the not-read text is
        // shown.
        String coins = points != null && points.has("balance") && !points.isNull("balance") ? "爆爆币余额 " + points.optLong("balance")
            : current != null && current.has("coinRemaining") && !current.isNull("coinRemaining") ? "爆爆币余额 " + current.optLong("coinRemaining") : "爆爆币余额暂未读取";
        card.addView(createTextView(coins, 13, colorPrimary, true), topBottomParams(dp(8), 0));
        return card;
    }

    // Remaining against total for notes and AI images, then today's remaining generations.
    private void addQuotaDetail(JSONObject current, JSONObject usage) {
        LinearLayout card = createCard();
        card.addView(createTextView("创作额度", 15, TEXT_PRIMARY, true));
        card.addView(createTextView("AI 笔记：" + quotaText(current, "noteRemaining", usage, "noteQuota"), 12, TEXT_MUTED, false), topBottomParams(dp(6), 0));
        card.addView(createTextView("AI 生图：" + quotaText(current, "aiImageRemaining", usage, "aiImageQuota"), 12, TEXT_MUTED, false), topBottomParams(dp(4), 0));
        card.addView(createTextView("今日剩余：" + quotaText(current, "dailyRemaining", null, null), 12, TEXT_MUTED, false), topBottomParams(dp(4), 0));
        sectionContainer.addView(card, topBottomParams(dp(10), 0));
    }

    // "12 / 30" with a quota, "12" without, "未读取" when the remaining value is missing.
    private static String quotaText(JSONObject current, String remainingKey, JSONObject usage, String quotaKey) {
        if (current == null || !current.has(remainingKey) || current.isNull(remainingKey)) return "未读取";
        String remaining = String.valueOf(current.optLong(remainingKey));
        // Passing a null usage or key, as the daily line does, always returns the remaining count
        // alone.
        if (usage == null || quotaKey == null || !usage.has(quotaKey) || usage.isNull(quotaKey)) return remaining;
        return remaining + " / " + usage.optLong(quotaKey);
    }

    // data.boosters[] of the quota-boosters answer: name and remaining per booster pack.
    private void addBoosters(JSONObject boosters) {
        JSONArray list = boosters == null ? null : boosters.optJSONArray("boosters");
        // A missing or empty list adds no card at all, unlike the quota card, which shows
        // placeholders.
        if (list == null || list.length() == 0) return;
        LinearLayout card = createCard();
        card.addView(createTextView("额度加油包", 15, TEXT_PRIMARY, true));
        for (int i = 0; i < list.length(); i++) {
            JSONObject booster = list.optJSONObject(i);
            if (booster == null) continue;
            card.addView(createTextView(booster.optString("name", "加油包") + " · 剩余 " + booster.optLong("remaining"), 12, TEXT_MUTED, false), topBottomParams(dp(6), 0));
        }
        sectionContainer.addView(card, topBottomParams(dp(10), 0));
    }

    private void addPlans() {
        sectionContainer.addView(createSectionTitle("会员套餐"), topBottomParams(dp(14), 0));
        // The plan names and texts are fixed in the app. No plan data comes from the server.
        String[][] plans = {
            {"体验会员", "先试用：AI 笔记与 AI 生图基础额度"},
            {"月度会员", "按月开通：更多笔记与生图额度，解锁经营工具"},
            {"年度会员", "全年权益：最高额度与优先生成"}
        };
        for (String[] plan : plans) {
            LinearLayout card = createCard();
            card.addView(createTextView(plan[0], 15, TEXT_PRIMARY, true));
            card.addView(createTextView(plan[1], 12, TEXT_MUTED, false), topBottomParams(dp(4), 0));
            sectionContainer.addView(card, topBottomParams(dp(8), 0));
        }
        Button redeem = createPrimaryButton("用会员卡密开通");
        // The plan cards have no listeners. Only this button acts, with the same action 9 that the
        // coin redeem buttons use.
        redeem.setOnClickListener(new ToolsActionListener(this, 9));
        sectionContainer.addView(redeem, sizedParams(dp(12), 0, 50));
    }

    private void addCoinAmounts() {
        sectionContainer.addView(createSectionTitle("爆爆币面额"), topBottomParams(dp(14), 0));
        // Fixed denominations. Every row's button uses the same action 5, so the chosen amount is
        // not passed on.
        int[] amounts = {100, 500, 1000, 3000};
        for (int amount : amounts) {
            LinearLayout row = createCard();
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(createTextView(amount + " 爆爆币", 15, TEXT_PRIMARY, true), new LinearLayout.LayoutParams(0, -2, 1));
            Button get = createSecondaryButton("获取充值卡");
            get.setOnClickListener(new ToolsActionListener(this, 5));
            row.addView(get, new LinearLayout.LayoutParams(dp(112), dp(40)));
            sectionContainer.addView(row, topBottomParams(dp(8), 0));
        }
        Button redeem = createPrimaryButton("输入卡密兑换");
        redeem.setOnClickListener(new ToolsActionListener(this, 9));
        sectionContainer.addView(redeem, sizedParams(dp(12), 0, 50));
    }

    private Button createActionButton(String text, int action) {
        Button button = createSecondaryButton(text);
        button.setOnClickListener(new ToolsActionListener(this, action));
        return button;
    }

    private LinearLayout createButtonRow(Button left, Button right) {
        LinearLayout row = createHorizontalLayout();
        // Equal weights split the width in half. The 10 dp left margin on the right button is the
        // gap between them.
        row.addView(left, new LinearLayout.LayoutParams(0, dp(46), 1));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        rightParams.setMargins(dp(10), 0, 0, 0);
        row.addView(right, rightParams);
        return row;
    }

    // ---- view helpers ----

    /**
     * Rounds to the nearest pixel. For example, 18 dp at density 2.75 is 49.5, which becomes 50
     * px.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The margins are already in pixels and callers pass dp(...). Only the height is given in dp
     * and converted here.
     */
    public final LinearLayout.LayoutParams sizedParams(int topMargin, int bottomMargin, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(heightDp));
        params.setMargins(0, topMargin, 0, bottomMargin);
        return params;
    }

    public final TextView createSectionTitle(String text) {
        TextView title = createTextView(text, 17, TEXT_PRIMARY, true);
        title.setPadding(0, dp(4), 0, dp(8));
        return title;
    }

    public final TextView createTextView(String text, float sp, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView.setTextColor(color);
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    public final LinearLayout createCard() {
        LinearLayout layout = createVerticalLayout();
        layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        layout.setBackground(UiStyles.cardBackground(this, 22));
        UiStyles.applyElevation(layout, 4);
        return layout;
    }

    public final LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final Button createPrimaryButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // setAllCaps(false) keeps the label as written, since many themes capitalise button text
        // by default.
        button.setAllCaps(false);
        button.setBackground(UiStyles.accentGradient(this, 19));
        UiStyles.applyElevation(button, 6);
        return button;
    }

    public final Button createSecondaryButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTextColor(colorPrimary);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setBackground(UiStyles.cardBackground(this, 22));
        return button;
    }

    /**
     * Multi-line fields get 4 minimum lines and top gravity.
     */
    public final EditText createEditText(String hint, boolean multiline) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setHintTextColor(Color.rgb(170, 172, 180));
        editText.setTextColor(TEXT_PRIMARY);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setPadding(dp(14), dp(10), dp(14), dp(10));
        editText.setBackground(UiStyles.cardBackground(this, 18));
        // The multi-line flag lets Enter insert newlines. Without it the field takes one line of
        // input.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        editText.setGravity(multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        // The 4 minimum lines set the empty height, while callers' sizedParams fix the actual
        // height.
        if (multiline) editText.setMinLines(4);
        return editText;
    }

    private EditText createNumberField(String hint) {
        EditText editText = createEditText(hint, false);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        return editText;
    }

    /**
     * Adds a label and a one-line field holding value to formContainer and returns the field.
     */
    public final EditText addInputField(String label, String value) {
        formContainer.addView(createTextView(label, 13, TEXT_PRIMARY, true), topBottomParams(dp(12), 0));
        // The label also serves as the hint, so it shows again when the user clears the field.
        EditText field = createEditText(label, false);
        field.setText(value);
        formContainer.addView(field, sizedParams(dp(6), 0, 48));
        return field;
    }

    /**
     * A card with the title and one bullet line per array entry. A null or empty array shows a
     * "暂无" line instead.
     */
    public final View createBulletCard(String title, JSONArray lines) {
        LinearLayout card = createCard();
        card.addView(createTextView(title, 15, TEXT_PRIMARY, true));
        if (lines == null || lines.length() == 0) {
            card.addView(createTextView("暂无", 12, TEXT_MUTED, false), topBottomParams(dp(6), 0));
        } else {
            for (int i = 0; i < lines.length(); i++) {
                // optString turns a non-string entry into its text form, so 3 shows as "• 3".
                card.addView(createTextView("• " + lines.optString(i), 13, Color.rgb(73, 83, 104), false), topBottomParams(dp(6), 0));
            }
        }
        // The params are set on the card itself. Callers add it with a plain addView and still get
        // the 10 dp top margin.
        card.setLayoutParams(topBottomParams(dp(10), 0));
        return card;
    }

    private Spinner createSpinner(String[] labels) {
        Spinner spinner = new Spinner(this);
        spinner.setPadding(dp(10), 0, dp(8), 0);
        spinner.setBackground(UiStyles.cardBackground(this, 18));
        // The platform's simple item layouts are used for both the closed spinner and its
        // drop-down.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    // Example chips that fill the target field with their text (TextInsertListener 0).
    private HorizontalScrollView createChipRow(String[] values, EditText target) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = createHorizontalLayout();
        row.setPadding(0, dp(10), 0, dp(10));
        for (String value : values) {
            TextView chip = createTextView(value, 12, Color.rgb(90, 94, 105), false);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            chip.setBackground(UiStyles.cardBackground(this, 14));
            chip.setOnClickListener(new TextInsertListener(target, value, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // Every chip gets an 8 dp right margin, including the last one, which leaves a gap at
            // the end of the scroll.
            params.setMargins(0, 0, dp(8), 0);
            row.addView(chip, params);
        }
        scroll.addView(row);
        return scroll;
    }
}
