/*
 * Runs the app's main workspace screen, building every view in code and keeping the signed-in
 * session in fields mirrored to shared preferences. onCreate restores the session, shows a splash
 * and, after a delay, posts MainActivityTask code 0 on the main looper. The signed-in shell is
 * built by buildMainLayout (progress bar, content frame, five-slot tab bar), and renderPage
 * rebuilds the content frame for currentTab. Network work runs on one single-thread executor:
 * sendRequest does a plain JSON HTTP call, and requestWithRefresh adds one token refresh and retry
 * on a 401. Listeners and tasks receive the activity plus an integer code that selects their
 * action, so they read and change these public fields directly.
 */
package cn.brarolix.app;

import app.core.ApiClient;
import app.core.ApiResponse;
import app.core.AssetClickListener;
import app.core.AuthModeListener;
import app.core.DateUtils;
import app.core.ActionClickListener2;
import app.core.DismissClickListener;
import app.core.DraftSnippet;
import app.core.FieldFillClickListener;
import app.core.InputActionClickListener;
import app.core.ItemClickListener;
import app.core.ActionClickListener5;
import app.core.MainActivityClickListener;
import app.core.MainActivityTask;
import app.core.BackgroundTask2;
import app.core.TabClickListener;
import app.core.TaskRunnable;
import app.core.UiStyles;
import app.core.UiTask;
import app.core.ActionClickListener3;
import app.core.VisibilityTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Read once when the class initializes. sendRequest appends the path to it with no separator,
     * so every path passed in, such as "/api/v1/auth/session", starts with a slash.
     */
    public static final String apiBaseUrl = ApiClient.getBaseUrl();
    /**
     * Palette copied from UiStyles at class load and shared by every builder below. accentColor is
     * also compared by value in createFeatureTile to choose a title colour.
     */
    public static final int accentColor = UiStyles.accentRose;
    public static final int badgeColor = UiStyles.accentRoseDark;
    public static final int textColor = UiStyles.textPrimary;
    public static final int mutedTextColor = UiStyles.textSecondary;
    public static final int strokeColor = UiStyles.surfaceTint;
    public static final int heroTintColor = UiStyles.backgroundTop;
    /**
     * One worker thread, so queued jobs run one at a time in submission order. reloadData's two
     * tasks, the asset load and every image download therefore queue behind each other, and
     * onDestroy stops this worker.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read on the UI thread by the assets tab. Its size decides whether that tab shows the empty
     * notice or the two-column grid, while the heading uses assetCount instead.
     */
    public final ArrayList<DraftSnippet> assets = new ArrayList<>();
    public SharedPreferences prefs;
    public FrameLayout rootLayout;
    public FrameLayout contentLayout;
    public LinearLayout tabBar;
    public ProgressBar progressBar;
    /**
     * Null means no session: onCreate loads it with a null default, and reloadData and loadAssets
     * do nothing while it is null. sendRequest sends it as a Bearer header only when it is also
     * non-blank.
     */
    public String accessToken;
    /**
     * May be stored as "" by saveSession. requestWithRefresh treats null or blank as "cannot
     * refresh".
     */
    public String refreshToken;
    public String userEmail;
    /**
     * Fallback name used until preferences hold one. The profile tab shows its first character as
     * the avatar initial.
     */
    public String displayName = "笔笔爆用户";
    public String avatarUrl = "";
    /**
     * Index 0 to 4 of the page shown. onCreate and onNewIntent both clamp it into that range, and
     * renderPage and addTabItem compare against it.
     */
    public int currentTab;
    /**
     * Prefilled into the prompt fields on the home and create tabs, into the feature dialog, and
     * passed to CreationStudioActivity intents.
     */
    public String draftPrompt = "";
    public String noteType = "AI 笔记";
    /**
     * Count shown on the assets heading, the profile stats and the recent summary. It is held
     * apart from the assets list, so the two can differ.
     */
    public int assetCount;
    /**
     * Shown verbatim in the profile stats; "--" stays until another value is assigned.
     */
    public String remainingQuota = "--";
    /**
     * False until the first onResume completes. This keeps the onResume that follows onCreate from
     * reloading, while every later resume may reload.
     */
    public boolean resumed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the first request is built, so the executor tasks below run after it.
        app.core.VersionCookieHandler.install();
        // The session is restored before any view is built, so the delayed task and later
        // callbacks see the stored tokens.
        prefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
        accessToken = prefs.getString("accessToken", null);
        refreshToken = prefs.getString("refreshToken", null);
        userEmail = prefs.getString("userEmail", null);
        displayName = prefs.getString("displayName", displayName);
        // Empty string rather than null, so the profile tab's blank check hides the avatar image.
        avatarUrl = prefs.getString("avatarUrl", "");
        // Clamps the requested tab into 0..4. For example, an extra of 7 gives min(4, 7) = 4, and
        // -1 gives max(0, -1) = 0. A missing extra gives 0.
        currentTab = Math.max(0, Math.min(4, getIntent().getIntExtra("selectedTab", 0)));
        // White system bars need the light-bar flags below, or their icons would be drawn white on
        // white.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        // rootLayout is the single container every screen swaps its content into, via
        // removeAllViews then addView.
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);
        rootLayout.removeAllViews();

        // Splash content: art, title, subtitle and status pill, centred on the page background.
        LinearLayout splash = createVerticalLayout();
        splash.setGravity(Gravity.CENTER);
        splash.setPadding(dp(28), dp(28), dp(28), dp(28));
        splash.setBackground(UiStyles.pageBackground());

        ImageView heroArt = createImageView(R.drawable.hero_pen_orbit);
        heroArt.setLayoutParams(new LinearLayout.LayoutParams(dp(172), dp(172)));
        splash.addView(heroArt);

        TextView title = createTitleText(34, "笔笔爆 AI");
        title.setGravity(Gravity.CENTER);
        applyMargins(title, dp(18), dp(4));
        splash.addView(title);

        TextView subtitle = createBodyText(15, mutedTextColor, "AI 内容获客系统 · 原生工作台");
        subtitle.setGravity(Gravity.CENTER);
        splash.addView(subtitle);

        TextView badge = createPillText(Color.argb(235, 255, 255, 255), accentColor, "正在进入工作台");
        applyMargins(badge, dp(28), 0);
        splash.addView(badge);
        rootLayout.addView(splash, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // The splash stays on screen for 1100 ms, and then MainActivityTask code 0 runs on the UI
        // thread. The runnable holds this activity until it fires.
        new Handler(Looper.getMainLooper()).postDelayed(new MainActivityTask(this, 0), 1100L);
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts the running job and discards queued ones, so pending requests and
        // image loads do not run after the activity is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // All three must hold: a second or later resume, a session, and the main shell built
        // (contentLayout set by buildMainLayout). The name and avatar are reread so values written
        // to preferences while paused appear, and then every list is reloaded.
        if (resumed && accessToken != null && contentLayout != null) {
            displayName = prefs.getString("displayName", displayName);
            avatarUrl = prefs.getString("avatarUrl", avatarUrl);
            reloadData();
        }
        // Set after the check, so the first resume only flips the flag.
        resumed = true;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see these extras.
        setIntent(intent);
        // Falls back to the current tab rather than 0 when the extra is absent, and clamps like
        // onCreate.
        currentTab = Math.max(0, Math.min(4, intent.getIntExtra("selectedTab", currentTab)));
        // Redraws only when signed in and the shell exists. Otherwise the new tab is kept for the
        // next render.
        if (accessToken != null && !isBlank(accessToken) && contentLayout != null) renderPage();
    }

    /**
     * Maps an exception to display text. A null or whitespace-only message becomes the generic
     * retry text; for example, an IOException with message "  " shows the fallback.
     */
    public static String errorMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || isBlank(message) ? "请稍后重试" : message;
    }

    // True when the text holds only whitespace code points.
    private static boolean isBlank(String value) {
        int length = value.length();
        // Steps by code point width, so a surrogate pair is tested as one character. An empty
        // string skips the loop and counts as blank.
        for (int i = 0; i < length; ) {
            int codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Queues MainActivityTask codes 3 and 4 and then the asset load. Because the executor is
     * single-threaded they run in that order. The token checks are repeated per call, and
     * loadAssets checks again itself.
     */
    public final void reloadData() {
        if (accessToken != null) executor.execute(new MainActivityTask(this, 3));
        if (accessToken != null) executor.execute(new MainActivityTask(this, 4));
        loadAssets();
    }

    /**
     * Replaces everything in rootLayout with a scrollable login card, and builds each view on
     * every call.
     */
    public final void showLoginPage() {
        rootLayout.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(UiStyles.pageBackground());

        LinearLayout page = createVerticalLayout();
        page.setPadding(dp(24), dp(42), dp(24), dp(28));
        scroll.addView(page, matchWrap());

        LinearLayout hero = createVerticalLayout();
        hero.setPadding(dp(24), dp(24), dp(24), dp(24));
        hero.setBackground(UiStyles.cardBackground(this, 30.0F));
        UiStyles.applyElevation(hero, 7.0F);
        page.addView(hero, matchWrap());

        LinearLayout brand = createHorizontalLayout();
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.addView(createLogoView(dp(54)));
        LinearLayout brandText = createVerticalLayout();
        brandText.addView(createTitleText(26, "笔笔爆 AI"));
        brandText.addView(createBodyText(14, mutedTextColor, "AI 内容获客系统"));
        LinearLayout.LayoutParams brandTextParams = new LinearLayout.LayoutParams(0, -2, 1);
        brandTextParams.setMargins(dp(14), 0, 0, 0);
        brand.addView(brandText, brandTextParams);
        hero.addView(brand);

        TextView slogan = createPillText(Color.rgb(255, 246, 247), accentColor, "AI 内容获客系统");
        applyMargins(slogan, dp(26), dp(12));
        hero.addView(slogan);

        hero.addView(createTitleText(30, "登录"));
        TextView tip = createBodyText(16, mutedTextColor, "使用邮箱密码或邮箱验证码登录，继续生成获客内容。");
        applyMargins(tip, dp(10), dp(22));
        hero.addView(tip);

        // A one-element array gives the tab listener and the login button listener a shared,
        // mutable flag. Both receive this same array, so a mode switched by one is seen by the
        // other. It starts false, meaning password mode.
        final boolean[] codeMode = {false};
        LinearLayout tabs = createHorizontalLayout();
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        tabs.setBackground(roundedBackground(Color.rgb(246, 244, 241), dp(18), Color.TRANSPARENT));
        // The password tab is drawn active to match the initial false mode.
        Button passwordTab = createAuthTab("邮箱密码", true);
        Button codeTab = createAuthTab("邮箱验证码", false);
        tabs.addView(passwordTab, new LinearLayout.LayoutParams(0, dp(46), 1));
        tabs.addView(codeTab, new LinearLayout.LayoutParams(0, dp(46), 1));
        hero.addView(tabs, matchWrap());

        EditText email = createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "邮箱");
        EditText password = createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "密码");
        EditText emailCode = createInputField(InputType.TYPE_CLASS_NUMBER, "邮箱验证码");
        TextView hint = createBodyText(13, mutedTextColor, "支持 QQ、163、Gmail 等常用邮箱，请填写可正常收信的真实邮箱。");
        Button sendCodeButton = createSecondaryButton("发送验证码");
        Button passwordLoginButton = createPrimaryButton("登录");
        Button registerButton = createSecondaryButton("没有账号，注册新用户");
        // Hidden at start to match password mode. Only the email code field and its send button
        // start hidden, and the password field stays visible.
        emailCode.setVisibility(View.GONE);
        sendCodeButton.setVisibility(View.GONE);
        // The label and field order is fixed here. The code field and send button sit directly
        // after the password field so a mode switch can swap them in place.
        TextView emailLabel = createTitleText(15, "邮箱");
        emailLabel.setLayoutParams(marginParams(0, dp(14), dp(8)));
        hero.addView(emailLabel);
        hero.addView(email, new LinearLayout.LayoutParams(-1, dp(54)));
        hero.addView(hint, marginParams(0, dp(8), dp(18)));
        TextView passwordLabel = createTitleText(15, "密码");
        passwordLabel.setLayoutParams(marginParams(0, dp(14), dp(8)));
        hero.addView(passwordLabel);
        hero.addView(password, new LinearLayout.LayoutParams(-1, dp(54)));
        hero.addView(emailCode, new LinearLayout.LayoutParams(-1, dp(54)));
        hero.addView(sendCodeButton, fixedHeightParams(dp(14), 0, 48));
        hero.addView(passwordLoginButton, fixedHeightParams(dp(20), 0, 54));
        hero.addView(registerButton, fixedHeightParams(dp(12), 0, 48));

        // One listener instance serves both tabs and receives every view whose state a mode switch
        // can change.
        AuthModeListener modeListener = new AuthModeListener(this, codeMode, codeTab, password, emailCode,
            sendCodeButton, passwordLoginButton, passwordTab);
        passwordTab.setOnClickListener(modeListener);
        codeTab.setOnClickListener(modeListener);
        // The send-code action receives only the email field, with action code 1.
        sendCodeButton.setOnClickListener(new InputActionClickListener(this, email, 1));
        // The login action receives the email, code and password fields plus the shared mode
        // array.
        passwordLoginButton.setOnClickListener(new ActionClickListener5(this, email, codeMode, emailCode, password));
        registerButton.setOnClickListener(new MainActivityClickListener(this, 4));
        // Added after all listeners are wired.
        rootLayout.addView(scroll);
    }

    /**
     * Appends one tab to tabBar, which must already exist (buildMainLayout creates it). Index 2 is
     * the centre tab, with a larger icon and its own background. For example, with currentTab 2
     * the centre icon is white on the accent gradient with elevation 7, and when inactive it is
     * grey on pale pink with elevation 2.
     */
    public final void addTabItem(int index, int icon, String label) {
        boolean active = currentTab == index;
        boolean center = index == 2;
        LinearLayout item = createVerticalLayout();
        item.setGravity(Gravity.CENTER);
        ImageView iconView = createTintedIcon(icon, active ? (center ? Color.WHITE : accentColor) : Color.rgb(79, 89, 105), center ? dp(25) : dp(22));
        iconView.setPadding(dp(5), dp(5), dp(5), dp(5));
        if (center) {
            iconView.setBackground(active
                ? gradientBackground(accentColor, Color.rgb(255, 112, 101), dp(24))
                : roundedBackground(Color.rgb(255, 241, 246), dp(22), Color.TRANSPARENT));
            UiStyles.applyElevation(iconView, active ? 7.0F : 2.0F);
        } else {
            iconView.setBackground(roundedBackground(active ? Color.rgb(255, 240, 245) : Color.TRANSPARENT,
                dp(16), Color.TRANSPARENT));
        }
        // The centre slot is 46x42 dp against 34x32 dp for the others. Weight 1 on each item makes
        // the five tabs share tabBar's width equally.
        item.addView(iconView, new LinearLayout.LayoutParams(dp(center ? 46 : 34), dp(center ? 42 : 32)));
        TextView text = createBodyText(11, active ? accentColor : Color.rgb(79, 89, 105), label);
        text.setGravity(Gravity.CENTER);
        if (active) text.setTypeface(Typeface.DEFAULT_BOLD);
        item.addView(text);
        // Each tab carries its own index, with listener code 1.
        item.setOnClickListener(new TabClickListener(this, index, 1));
        tabBar.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
    }

    /**
     * Rebuilds the content frame for currentTab and then the tab bar. It returns early before
     * buildMainLayout has run, which also keeps tabBar, set in the same method, from being used
     * while null. Exactly one of the five blocks below matches a clamped currentTab.
     */
    public final void renderPage() {
        if (contentLayout == null) return;
        // Old page views are dropped, so each render builds fresh views and fresh listeners.
        contentLayout.removeAllViews();

        if (currentTab == 0) {
            LinearLayout page = createPageLayout();
            page.addView(createHeader(false));

            FrameLayout hero = new FrameLayout(this);
            hero.setPadding(dp(2), dp(2), dp(2), dp(2));
            hero.setBackground(gradientBackground(Color.rgb(255, 232, 241), heroTintColor, dp(24)));
            hero.setClipToOutline(true);
            hero.setElevation(dp(3));

            LinearLayout heroText = createVerticalLayout();
            // The 120 dp right padding keeps the text clear of the art anchored at the top right.
            heroText.setPadding(dp(18), dp(20), dp(120), dp(18));
            heroText.addView(createHighlightTitle(27, "说一句，AI帮你写成\n能发的笔记", "能发的笔记"));
            TextView subtitle = createBodyText(14, mutedTextColor, "商家获客、个人分享、种草、求助招聘，交给 AI。");
            applyMargins(subtitle, dp(10), 0);
            heroText.addView(subtitle);
            hero.addView(heroText, new FrameLayout.LayoutParams(-1, -2));

            ImageView art = createImageView(R.drawable.hero_ai);
            art.setAlpha(0.94f);
            FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(dp(128), dp(118), Gravity.RIGHT | Gravity.TOP);
            artParams.setMargins(0, dp(30), dp(4), 0);
            hero.addView(art, artParams);

            ImageView sparkle = createTintedIcon(R.drawable.ic_brarolix_sparkle, accentColor, dp(24));
            FrameLayout.LayoutParams sparkleParams = new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.RIGHT | Gravity.TOP);
            sparkleParams.setMargins(0, dp(16), dp(18), 0);
            hero.addView(sparkle, sparkleParams);
            applyMargins(hero, dp(18), dp(14));
            page.addView(hero);

            EditText input = createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                "请输入你的创作需求，越具体越好");
            // Restores the unsent prompt so switching tabs does not lose it.
            if (!isBlank(draftPrompt)) input.setText(draftPrompt);
            input.setMinLines(4);
            page.addView(input, fixedHeightParams(0, 0, 128));
            // These chips receive the input field as their fill target.
            page.addView(createChipRow(new String[]{"门店获客文案", "新品种草", "招聘启事", "本地服务"}, input));

            LinearLayout settings = createVerticalLayout();
            settings.setPadding(dp(14), dp(14), dp(14), dp(14));
            settings.setBackground(roundedBackground(Color.argb(244, 255, 255, 255), dp(18), strokeColor));
            settings.setElevation(dp(4));
            LinearLayout top = createHorizontalLayout();
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(createTitleText(16, "更多创作设置"));
            top.addView(createBodyText(12, mutedTextColor, "（已为你展开）"), weightedParams(dp(8), 0));
            top.addView(createBodyText(18, textColor, "⌄"));
            settings.addView(top);
            // Tapping the settings header uses listener code 6.
            top.setOnClickListener(new MainActivityClickListener(this, 6));
            // The pairs are laid out two per row, reading items[i] and items[i + 1], so the count
            // must stay even. The four entries give two rows.
            String[][] items = {
                {"你的身份", "个人创作者"}, {"行业", "通用行业"},
                {"理想读者", "相关用户"}, {"笔记类型", "自动判断"}
            };
            for (int i = 0; i < items.length; i += 2) {
                LinearLayout row = createHorizontalLayout();
                row.addView(createFormField(items[i][0], items[i][1]), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
                p.setMargins(dp(10), 0, 0, 0);
                row.addView(createFormField(items[i + 1][0], items[i + 1][1]), p);
                settings.addView(row, marginParams(0, dp(10), 0));
            }
            applyMargins(settings, dp(10), 0);
            page.addView(settings);

            Button cta = createPrimaryButton("一键生成笔记  →");
            // The home button uses InputActionClickListener code 2 with this tab's input.
            cta.setOnClickListener(new InputActionClickListener(this, input, 2));
            page.addView(cta, fixedHeightParams(dp(14), 0, 56));

            page.addView(createSectionHeader("灵感推荐", "真实案例，帮你找到创作灵感"));
            page.addView(createShowcaseRow(4));
            contentLayout.addView(wrapInScroll(page));
        }

        // The inspiration tab: header with art, search field with category chips, and six showcase
        // cards.
        if (currentTab == 1) {
            LinearLayout page = createPageLayout();
            page.addView(createHeader(false));

            FrameLayout header = new FrameLayout(this);
            header.setPadding(0, 0, 0, 0);
            LinearLayout headerText = createVerticalLayout();
            headerText.setPadding(0, dp(10), dp(128), dp(10));
            // Only the substring "灵感" gets the accent colour.
            headerText.addView(createHighlightTitle(30, "发现灵感", "灵感"));
            headerText.addView(createBodyText(15, mutedTextColor, "真实案例，帮你找到下一条好内容"));
            header.addView(headerText, new FrameLayout.LayoutParams(-1, -2));
            ImageView art = createImageView(R.drawable.hero_ai);
            art.setAlpha(0.84f);
            header.addView(art, new FrameLayout.LayoutParams(dp(120), dp(106), Gravity.RIGHT | Gravity.TOP));
            applyMargins(header, dp(18), dp(18));
            page.addView(header);

            EditText search = createInputField(InputType.TYPE_CLASS_TEXT, "搜索行业、场景或内容灵感");
            page.addView(search, fixedHeightParams(0, 0, 56));
            page.addView(createChipRow(new String[]{"全部", "时尚穿搭", "餐饮美食", "家居家装", "本地生活"}, search));
            page.addView(createSectionHeader("灵感案例", "来自真实创作场景的精选参考"));
            page.addView(createShowcaseRow(6));
            contentLayout.addView(wrapInScroll(page));
        }

        if (currentTab == 2) {
            LinearLayout page = createPageLayout();

            LinearLayout top = createHorizontalLayout();
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(createLogoView(dp(38)));
            top.addView(createTitleText(24, "创作中心"), weightedParams(dp(10), 0));
            TextView record = createPillText(Color.argb(226, 255, 255, 255), textColor, "◷  创作记录");
            record.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            record.setOnClickListener(new MainActivityClickListener(this, 2));
            top.addView(record);
            page.addView(top);

            // Built before the hero and then restyled below. Later setters win, so the hint, 14 sp
            // text size, minLines 2 and rounded translucent background are what show.
            EditText input = createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                "告诉我你想做什么，例如：写一篇秋冬女装上新笔记");
            if (!isBlank(draftPrompt)) input.setText(draftPrompt);
            input.setMinLines(3);

            FrameLayout hero = new FrameLayout(this);
            hero.setBackground(UiStyles.gradientBackground(28.0F, Color.rgb(255, 246, 249), Color.rgb(248, 247, 255), this));
            hero.setClipToOutline(true);
            UiStyles.applyElevation(hero, 5.0F);

            LinearLayout heroText = createVerticalLayout();
            heroText.setPadding(dp(20), dp(20), dp(118), dp(20));
            heroText.addView(createHighlightTitle(27, "今天想创作什么？", "创作"));
            input.setHint("输入你的内容需求，越具体越好");
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            input.setMinLines(2);
            input.setPadding(dp(14), dp(12), dp(14), dp(12));
            input.setBackground(roundedBackground(Color.argb(220, 255, 255, 255), dp(17), Color.argb(120, 255, 255, 255)));
            heroText.addView(input, fixedHeightParams(dp(14), 0, 82));

            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = createHorizontalLayout();
            chips.setPadding(0, dp(12), 0, dp(12));
            // These chips use FieldFillClickListener code 0, unlike createChipRow's code 1, with
            // the same input as target.
            for (String value : new String[]{"门店获客文案", "新品种草", "招聘启事"}) {
                TextView chip = createPillText(Color.argb(230, 255, 255, 255), Color.rgb(83, 88, 100), value);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                chip.setOnClickListener(new FieldFillClickListener(this, input, value, 0));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(32));
                p.setMargins(0, 0, dp(7), 0);
                chips.addView(chip, p);
            }
            scroll.addView(chips);
            heroText.addView(scroll, matchWrap());

            Button start = createPrimaryButton("开始智能创作  →");
            // The create-tab button uses InputActionClickListener code 0.
            start.setOnClickListener(new InputActionClickListener(this, input, 0));
            heroText.addView(start, new LinearLayout.LayoutParams(-1, dp(52)));
            hero.addView(heroText, new FrameLayout.LayoutParams(-1, -2));

            ImageView art = createImageView(R.drawable.hero_pen_orbit);
            art.setAlpha(0.96f);
            FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(dp(142), dp(142), Gravity.RIGHT | Gravity.TOP);
            artParams.setMargins(0, dp(28), dp(-6), 0);
            hero.addView(art, artParams);
            page.addView(hero, marginParams(0, dp(16), 0));

            LinearLayout grid = createVerticalLayout();
            LinearLayout row1 = createHorizontalLayout();
            // The final argument is the action string given to the tile's listener. "AI 笔记" and
            // "AI 生图" are titles openFeature maps to CreationStudioActivity modes.
            row1.addView(createFeatureTile("AI 笔记", "爆款文案 · 多平台适配", R.drawable.hero_note_orbit,
                Color.rgb(255, 240, 246), Color.rgb(255, 251, 253), accentColor, "AI 笔记"),
                new LinearLayout.LayoutParams(0, dp(188), 1));
            LinearLayout.LayoutParams imageTileParams = new LinearLayout.LayoutParams(0, dp(188), 1);
            imageTileParams.setMargins(dp(10), 0, 0, 0);
            row1.addView(createFeatureTile("AI 生图", "海报 · 商品图 · 参考生图", R.drawable.hero_folder,
                Color.rgb(238, 248, 255), Color.rgb(250, 247, 255), UiStyles.blue, "AI 生图"), imageTileParams);
            grid.addView(row1);

            // The video tile is built inline rather than by createFeatureTile and uses
            // MainActivityClickListener code 5.
            FrameLayout video = new FrameLayout(this);
            video.setBackground(UiStyles.gradientBackground(24.0F, Color.rgb(250, 238, 255), Color.rgb(242, 247, 255), this));
            video.setClipToOutline(true);
            UiStyles.applyElevation(video, 3.0F);
            LinearLayout videoText = createVerticalLayout();
            videoText.setPadding(dp(18), dp(18), dp(150), dp(14));
            TextView videoTitle = createTitleText(22, "AI 视频");
            videoTitle.setTextColor(UiStyles.purple);
            videoText.addView(videoTitle);
            TextView videoSubtitle = createBodyText(12, mutedTextColor, "文生视频 · 图生视频 · 全能参考");
            applyMargins(videoSubtitle, dp(5), 0);
            videoText.addView(videoSubtitle);
            video.addView(videoText, new FrameLayout.LayoutParams(-1, -1));
            ImageView videoArt = createImageView(R.drawable.hero_video_orbit);
            FrameLayout.LayoutParams videoArtParams = new FrameLayout.LayoutParams(dp(150), dp(120), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            videoArtParams.setMargins(0, 0, dp(2), 0);
            video.addView(videoArt, videoArtParams);
            video.setOnClickListener(new MainActivityClickListener(this, 5));
            grid.addView(video, fixedHeightParams(dp(10), 0, 116));
            page.addView(grid, marginParams(0, dp(16), 0));

            HorizontalScrollView tools = new HorizontalScrollView(this);
            tools.setHorizontalScrollBarEnabled(false);
            LinearLayout toolLine = createHorizontalLayout();
            String[][] toolData = {{"选题优化", "灵感选题"}, {"行业知识库", "品牌资料"}, {"内容复盘", "数据优化"}, {"销售助手", "成交话术"}};
            int[] toolIcons = {R.drawable.ic_brarolix_sparkle, R.drawable.ic_brarolix_book,
                R.drawable.ic_brarolix_chart, R.drawable.ic_brarolix_user};
            int[] toolColors = {Color.rgb(255, 177, 65), UiStyles.blue, UiStyles.purple, UiStyles.teal};
            for (int i = 0; i < toolData.length; i++) {
                LinearLayout tile = createVerticalLayout();
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(dp(10), dp(10), dp(10), dp(10));
                tile.setBackground(UiStyles.cardBackground(this, 18.0F));
                UiStyles.applyElevation(tile, 2.0F);
                // The badge background is the tool colour at alpha 40 out of 255, a pale version
                // of the tint.
                FrameLayout badge = createIconBadge(toolIcons[i], Color.argb(40, Color.red(toolColors[i]), Color.green(toolColors[i]), Color.blue(toolColors[i])), toolColors[i], dp(38));
                tile.addView(badge, new LinearLayout.LayoutParams(dp(38), dp(38)));
                TextView label = createTitleText(12, toolData[i][0]);
                label.setGravity(Gravity.CENTER);
                applyMargins(label, dp(7), 0);
                tile.addView(label);
                // The sales tile is relabelled: its listener gets "客户线索", which openFeature routes
                // to the "sales" tools mode. The other labels pass unchanged and match
                // openFeature's "topics", "knowledge" and "review" branches.
                String title = "销售助手".equals(toolData[i][0]) ? "客户线索" : toolData[i][0];
                tile.setOnClickListener(new ItemClickListener(this, title, toolData[i][1], 1));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(98), dp(94));
                p.setMargins(0, 0, dp(9), 0);
                toolLine.addView(tile, p);
            }
            tools.addView(toolLine);
            page.addView(tools, marginParams(0, dp(14), 0));

            LinearLayout continueBlock = createVerticalLayout();
            LinearLayout continueTop = createHorizontalLayout();
            continueTop.setGravity(Gravity.CENTER_VERTICAL);
            continueTop.addView(createTitleText(22, "继续创作"), new LinearLayout.LayoutParams(0, -2, 1));
            TextView all = createBodyText(12, mutedTextColor, "查看全部  ›");
            // "View all" uses listener code 3.
            all.setOnClickListener(new MainActivityClickListener(this, 3));
            continueTop.addView(all);
            continueBlock.addView(continueTop);
            // Fixed sample cards; each uses the same click code through createContentCard.
            continueBlock.addView(createContentCard("秋季上新笔记", "草稿", "最后编辑 · 刚刚",
                R.drawable.showcase_warm_interior, false), fixedHeightParams(dp(12), 0, 76));
            continueBlock.addView(createContentCard("门店短视频", "生成中", "任务进度可在资产页查看",
                R.drawable.showcase_local_cafe_owner, true), fixedHeightParams(dp(9), 0, 76));
            page.addView(continueBlock, marginParams(0, dp(24), dp(12)));
            contentLayout.addView(wrapInScroll(page));
        }

        // The assets tab: filters, sort button and either an empty notice or the asset grid.
        if (currentTab == 3) {
            LinearLayout page = createPageLayout();
            LinearLayout top = createHorizontalLayout();
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(createTitleText(26, "内容资产"), new LinearLayout.LayoutParams(0, -2, 1));
            TextView search = createBodyText(28, textColor, "⌕");
            search.setGravity(Gravity.CENTER);
            top.addView(search, new LinearLayout.LayoutParams(dp(44), dp(44)));
            page.addView(top);

            page.addView(createInputField(InputType.TYPE_CLASS_TEXT, "搜索你的内容资产…"), fixedHeightParams(dp(12), dp(10), 48));
            // A null target is passed, so these filter chips have no field to fill.
            page.addView(createChipRow(new String[]{"笔记", "生图", "视频"}, null), marginParams(0, 0, dp(8)));
            LinearLayout statusLine = createHorizontalLayout();
            statusLine.setGravity(Gravity.CENTER_VERTICAL);
            statusLine.addView(createChipRow(new String[]{"全部", "已发布", "草稿", "收藏"}, null), new LinearLayout.LayoutParams(0, -2, 1));
            Button sort = createSecondaryButton("最新优先 ↻");
            // The sort button uses listener code 1.
            sort.setOnClickListener(new MainActivityClickListener(this, 1));
            LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(dp(118), dp(42));
            sortParams.setMargins(dp(10), 0, 0, 0);
            statusLine.addView(sort, sortParams);
            page.addView(statusLine, marginParams(0, dp(2), dp(10)));
            // The heading uses assetCount, not assets.size().
            page.addView(createTitleText(20, String.format(Locale.CHINA, "共 %d 条资产", assetCount)));

            if (assets.isEmpty()) {
                TextView empty = createBodyText(15, mutedTextColor, "登录后可查看你的真实内容资产。点击刷新会读取线上账户数据。");
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(dp(18), dp(28), dp(18), dp(28));
                empty.setBackground(roundedBackground(Color.WHITE, dp(18), strokeColor));
                applyMargins(empty, dp(16), 0);
                page.addView(empty);
            } else {
                LinearLayout grid = createVerticalLayout();
                // Two cards per row. With an odd count the last row gets an empty spacer of the
                // same weight so the lone card keeps half width; for example, 5 assets give rows
                // (0,1), (2,3), (4, spacer).
                for (int i = 0; i < assets.size(); i += 2) {
                    LinearLayout row = createHorizontalLayout();
                    // The list index is passed on so the cover colour rotates across cards.
                    row.addView(createAssetCard(assets.get(i), i), new LinearLayout.LayoutParams(0, dp(238), 1));
                    if (i + 1 < assets.size()) {
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(238), 1);
                        p.setMargins(dp(10), 0, 0, 0);
                        row.addView(createAssetCard(assets.get(i + 1), i + 1), p);
                    } else {
                        View spacer = new View(this);
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(238), 1);
                        p.setMargins(dp(10), 0, 0, 0);
                        row.addView(spacer, p);
                    }
                    grid.addView(row, marginParams(0, 0, dp(10)));
                }
                page.addView(grid, marginParams(0, dp(10), 0));
            }
            contentLayout.addView(wrapInScroll(page));
        }

        // The profile tab: account card, stats, membership banner, six feature cards, recent
        // summary and logout.
        if (currentTab == 4) {
            LinearLayout page = createPageLayout();
            page.addView(createHeader(true));

            FrameLayout profile = new FrameLayout(this);
            profile.setPadding(dp(18), dp(18), dp(18), dp(18));
            profile.setBackground(gradientBackground(Color.rgb(255, 235, 244), heroTintColor, dp(24)));
            profile.setClipToOutline(true);
            profile.setElevation(dp(4));
            LinearLayout topText = createHorizontalLayout();
            topText.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout avatar = new FrameLayout(this);
            avatar.setBackground(roundedBackground(Color.WHITE, dp(31), Color.WHITE));
            // A blank or null name falls back to a fixed initial. Otherwise the first UTF-16 char
            // of the name is used.
            String initial = displayName == null || isBlank(displayName)
                ? "笔" : displayName.substring(0, 1);
            TextView initialView = createBodyText(22, accentColor, initial);
            initialView.setGravity(Gravity.CENTER);
            initialView.setTypeface(Typeface.DEFAULT_BOLD);
            avatar.addView(initialView, new FrameLayout.LayoutParams(-1, -1));
            // When an avatar URL exists, an image view is layered over the initial in the same
            // frame and filled by TaskRunnable code 4 on the executor. The initial stays
            // underneath, so it shows while the image is unset.
            if (avatarUrl != null && !isBlank(avatarUrl)) {
                ImageView avatarImage = new ImageView(this);
                avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatarImage.setBackground(roundedBackground(Color.TRANSPARENT, dp(31), Color.TRANSPARENT));
                avatarImage.setClipToOutline(true);
                avatar.addView(avatarImage, new FrameLayout.LayoutParams(-1, -1));
                // Copies the field so the task keeps the URL current at render time.
                String url = avatarUrl;
                executor.execute(new TaskRunnable(this, url, avatarImage, 4));
            }
            avatar.setElevation(dp(2));
            avatar.setLayoutParams(new LinearLayout.LayoutParams(dp(62), dp(62)));
            topText.addView(avatar);
            LinearLayout names = createVerticalLayout();
            TextView nameView = createTitleText(21, displayName);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            names.addView(nameView);
            TextView emailView = createBodyText(12, mutedTextColor, userEmail == null ? "已登录账号" : userEmail);
            emailView.setSingleLine(true);
            emailView.setEllipsize(TextUtils.TruncateAt.END);
            names.addView(emailView);
            names.addView(createPillText(Color.argb(235, 255, 255, 255), accentColor, "团队 / 运营版"));
            // The 90 dp right margin leaves room for the art anchored on the right of the card.
            topText.addView(names, weightedParams(dp(14), dp(90)));
            profile.addView(topText, new FrameLayout.LayoutParams(-1, -2));
            ImageView profileArt = createImageView(R.drawable.hero_ai);
            profileArt.setAlpha(0.72f);
            FrameLayout.LayoutParams profileParams = new FrameLayout.LayoutParams(dp(106), dp(96), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            profileParams.setMargins(0, 0, dp(2), 0);
            profile.addView(profileArt, profileParams);
            applyMargins(profile, dp(18), dp(14));
            page.addView(profile);

            LinearLayout stats = createHorizontalLayout();
            stats.setBackground(roundedBackground(Color.WHITE, dp(20), strokeColor));
            stats.setPadding(dp(4), dp(15), dp(4), dp(15));
            stats.setElevation(dp(4));
            // The first and third values are fixed text. Only the asset count and remaining quota
            // come from fields.
            stats.addView(createStatItem("16", "作品"));
            stats.addView(createStatItem(String.valueOf(assetCount), "资产"));
            stats.addView(createStatItem("0", "已发布"));
            stats.addView(createStatItem(remainingQuota, "今日剩余额度"));
            page.addView(stats, matchWrap());

            LinearLayout vip = createHorizontalLayout();
            vip.setGravity(Gravity.CENTER_VERTICAL);
            vip.setPadding(dp(14), dp(14), dp(14), dp(14));
            vip.setBackground(gradientBackground(Color.rgb(255, 248, 241), Color.rgb(255, 238, 247), dp(19)));
            vip.setElevation(dp(3));
            vip.addView(createIconBadge(R.drawable.ic_brarolix_crown, Color.rgb(255, 239, 230), Color.rgb(222, 142, 96), dp(42)),
                new LinearLayout.LayoutParams(dp(42), dp(42)));
            LinearLayout vipText = createVerticalLayout();
            vipText.addView(createTitleText(15, "成为会员，解锁更强 AI 创作能力"));
            vipText.addView(createBodyText(12, mutedTextColor, "更多生成额度 · 专属功能权益"));
            vip.addView(vipText, weightedParams(dp(12), 0));
            vip.addView(createBodyText(24, Color.rgb(210, 142, 112), "›"));
            // The membership banner uses listener code 7.
            vip.setOnClickListener(new MainActivityClickListener(this, 7));
            page.addView(vip, marginParams(0, dp(14), 0));

            LinearLayout functions = createVerticalLayout();
            String[][] rows = {
                {"会员与额度", "查看权益与使用情况", "", "pink"},
                {"内容资产", "作品、图片与视频", "", "violet"},
                {"卡密兑换", "兑换会员与额度", "", "orange"},
                {"使用课堂", "新手教程与技巧", "", "blue"},
                {"帮助与反馈", "问题咨询与建议", "", "mint"},
                {"账户设置", "资料与内容偏好", "", "gray"}
            };
            // Laid out three per row, reading rows[i], rows[i + 1] and rows[i + 2], so the count
            // must be a multiple of three. Six entries give two rows, and only the first row gets
            // a bottom gap.
            for (int i = 0; i < rows.length; i += 3) {
                LinearLayout row = createHorizontalLayout();
                row.addView(createFeatureCard(rows[i]), new LinearLayout.LayoutParams(0, dp(122), 1));
                LinearLayout.LayoutParams middleCardParams = new LinearLayout.LayoutParams(0, dp(122), 1);
                middleCardParams.setMargins(dp(8), 0, dp(8), 0);
                row.addView(createFeatureCard(rows[i + 1]), middleCardParams);
                row.addView(createFeatureCard(rows[i + 2]), new LinearLayout.LayoutParams(0, dp(122), 1));
                functions.addView(row, marginParams(0, 0, i == 0 ? dp(8) : 0));
            }
            page.addView(functions, marginParams(0, dp(14), 0));

            LinearLayout recent = createVerticalLayout();
            recent.setPadding(dp(14), dp(14), dp(14), dp(14));
            recent.setBackground(roundedBackground(Color.WHITE, dp(18), strokeColor));
            recent.setElevation(dp(3));
            LinearLayout recentTop = createHorizontalLayout();
            recentTop.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout recentText = createVerticalLayout();
            recentText.addView(createTitleText(17, "最近创作"));
            recentText.addView(createBodyText(11, mutedTextColor, "记录你的 AI 创作灵感"));
            recentTop.addView(recentText, weightedParams(0, 0));
            recentTop.addView(createBodyText(11, accentColor, "查看全部 ›"));
            recent.addView(recentTop);
            // Zero or a negative count shows the "create first" message. Otherwise the count is
            // embedded, e.g. 3 gives "已有 3 项资产…".
            String recentSummary = assetCount > 0 ? "已有 " + assetCount + " 项资产，前往内容资产查看。" : "暂无内容，先去创作吧。";
            TextView empty = createBodyText(13, Color.rgb(92, 98, 112), recentSummary);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(10), dp(18), dp(10), dp(18));
            empty.setBackground(roundedBackground(Color.rgb(249, 250, 253), dp(14), Color.TRANSPARENT));
            applyMargins(empty, dp(12), 0);
            recent.addView(empty);
            page.addView(recent, marginParams(0, dp(14), 0));

            Button logout = createSecondaryButton("退出登录");
            // Logout uses listener code 0.
            logout.setOnClickListener(new MainActivityClickListener(this, 0));
            page.addView(logout, fixedHeightParams(dp(18), 0, 48));
            contentLayout.addView(wrapInScroll(page));
        }

        // Rebuilt on every render so the active highlight follows currentTab.
        tabBar.removeAllViews();
        addTabItem(0, R.drawable.ic_brarolix_home, "首页");
        addTabItem(1, R.drawable.ic_brarolix_sparkle, "灵感");
        addTabItem(2, R.drawable.ic_brarolix_plus, "创作");
        addTabItem(3, R.drawable.ic_brarolix_folder, "资产");
        addTabItem(4, R.drawable.ic_brarolix_user, "我的");
    }

    /**
     * Sends one request and, on a 401 with a usable refresh token, tries one refresh and one
     * retry. It blocks on network I/O, so it runs on the executor. Any I/O error of the first call
     * or the retry reaches the caller.
     */
    public final ApiResponse requestWithRefresh(String method, String path, JSONObject body, boolean withAuth) throws IOException {
        ApiResponse response = sendRequest(method, path, body, withAuth);
        // A refresh is attempted only for authenticated calls that got 401 and only with a
        // non-blank refresh token. Otherwise the first response passes straight through to the 401
        // check below.
        if (withAuth && response.statusCode == 401 && refreshToken != null && !isBlank(refreshToken)) {
            boolean refreshed = false;
            try {
                JSONObject refreshRequest = new JSONObject();
                refreshRequest.put("refresh_token", refreshToken);
                // The refresh call is sent without the Authorization header, since withAuth is
                // false.
                ApiResponse refresh = sendRequest("POST", "/api/v1/auth/supabase/token?grant_type=refresh_token", refreshRequest, false);
                if (refresh.isSuccessful()) {
                    JSONObject data = new JSONObject(refresh.body);
                    String nextAccess = data.optString("access_token", "");
                    // If the reply omits a new refresh token, the old one is kept.
                    String nextRefresh = data.optString("refresh_token", refreshToken);
                    // A blank access token counts as a failed refresh: nothing is stored and no
                    // retry is made.
                    if (!isBlank(nextAccess)) {
                        accessToken = nextAccess;
                        refreshToken = nextRefresh;
                        // The rotated tokens are persisted before the retry so they survive a
                        // process restart.
                        prefs.edit().putString("accessToken", accessToken).putString("refreshToken", refreshToken).apply();
                        // This session call's response is not checked; a failure here throws into
                        // the catch below before refreshed is set.
                        sendRequest("POST", "/api/v1/auth/session", null, true);
                        refreshed = true;
                    }
                }
            } catch (Exception ignored) {}
            // Retry outside the guarded block so its I/O errors reach the caller.
            if (refreshed) response = sendRequest(method, path, body, true);
        }
        // Reached with 401 when there was no refresh token, the refresh failed, or the retry also
        // returned 401. For example, an expired token plus a rejected refresh gives 401, and
        // MainActivityTask code 2 is posted to the UI thread. The response is still returned.
        if (withAuth && response.statusCode == 401) {
            runOnUiThread(new MainActivityTask(this, 2));
        }
        return response;
    }

    /**
     * Performs one blocking HTTP call and returns status plus body text. Error statuses do not
     * throw; only connection and stream failures raise IOException.
     */
    public final ApiResponse sendRequest(String method, String path, JSONObject body, boolean withAuth) throws IOException {
        URL url = new URL(apiBaseUrl + path);
        HttpURLConnection connection = ApiClient.openConnection(url.toString());
        connection.setRequestMethod(method);
        // Waits 12 s to connect and 20 s between reads before failing.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "BrarolixNativeAndroid/1.0.25");
        // The Authorization header is sent only when asked for and when the token is non-blank.
        if (withAuth && accessToken != null && !isBlank(accessToken)) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        if (body != null) {
            // Output must be enabled before getOutputStream, and the body is fully written and
            // closed before getResponseCode reads the reply.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
                writer.write(body.toString());
            }
        }
        // This call completes the exchange and yields the status, so it must follow any body
        // write.
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which can be null; the body
        // then stays "".
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String responseText = "";
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            responseText = builder.toString();
        }
        connection.disconnect();
        return new ApiResponse(status, 1, responseText);
    }

    /**
     * Installs a new session. The fields are set first because requestWithRefresh reads
     * accessToken for the session call. If that call throws, the fields keep the new values but
     * nothing is written to preferences.
     */
    public final void saveSession(String email, String token, String refreshTokenValue) throws IOException {
        accessToken = token;
        refreshToken = refreshTokenValue;
        userEmail = email;
        String activationMessage = null;
        requestWithRefresh("POST", "/api/v1/auth/session", null, true);
        prefs.edit()
            .putString("accessToken", accessToken)
            .putString("refreshToken", refreshToken == null ? "" : refreshToken)
            .putString("userEmail", userEmail)
            .apply();
        try {
            // Sent with an empty JSON object, through sendRequest directly, so a 401 here gets no
            // refresh or retry.
            ApiResponse activationResponse = sendRequest("POST", "/api/v1/partner/pending-invitation/activate", new JSONObject(), true);
            JSONObject activation = new JSONObject(activationResponse.body).optJSONObject("data");
            // A message is built only for a successful reply whose data object has step "bound". A
            // named referrer adds that name, and an empty one gives the short form.
            if (activationResponse.isSuccessful() && activation != null
                && "bound".equals(activation.optString("step", ""))) {
                String referrer = activation.optString("referrerDisplayName", "");
                activationMessage = referrer.isEmpty() ? "已绑定推荐人。" : "已绑定推荐人：" + referrer + "。";
            }
        } catch (Exception ignored) {}
        // Always posts BackgroundTask2 code 4 to the UI thread, with the message or null.
        runOnUiThread(new BackgroundTask2(this, activationMessage, 4));
    }

    /**
     * A blank prompt only shows a toast and starts nothing. Otherwise the loading bar is shown and
     * BackgroundTask2 code 2 runs on the executor.
     */
    public final void startGeneration(String prompt) {
        if (isBlank(prompt)) {
            showToast("先输入创作需求");
            return;
        }
        setLoading(true);
        executor.execute(new BackgroundTask2(this, prompt, 2));
    }

    /**
     * Skipped with no session; otherwise the loading bar is shown before MainActivityTask code 5
     * is queued.
     */
    public final void loadAssets() {
        if (accessToken == null) return;
        setLoading(true);
        executor.execute(new MainActivityTask(this, 5));
    }

    /**
     * Dispatches by exact title: the three AI titles open CreationStudioActivity with a mode and
     * the current draft, and five tool titles open BusinessToolsActivity with a mode. Any other
     * title, such as a feature card's name, falls through to a prompt dialog.
     */
    public final void openFeature(String title, String subtitle) {
        if ("AI 笔记".equals(title)) {
            startActivity(CreationStudioActivity.createIntent(this, "note", draftPrompt));
            return;
        }
        if ("AI 生图".equals(title)) {
            startActivity(CreationStudioActivity.createIntent(this, "image", draftPrompt));
            return;
        }
        if ("AI 视频".equals(title)) {
            startActivity(CreationStudioActivity.createIntent(this, "video", draftPrompt));
            return;
        }
        if ("选题优化".equals(title)) {
            startActivity(BusinessToolsActivity.createIntent(this, "topics"));
            return;
        }
        if ("内容复盘".equals(title)) {
            startActivity(BusinessToolsActivity.createIntent(this, "review"));
            return;
        }
        if ("行业知识库".equals(title)) {
            startActivity(BusinessToolsActivity.createIntent(this, "knowledge"));
            return;
        }
        if ("客户线索".equals(title)) {
            startActivity(BusinessToolsActivity.createIntent(this, "sales"));
            return;
        }
        if ("全能参考".equals(title)) {
            startActivity(BusinessToolsActivity.createIntent(this, "references"));
            return;
        }
        // Fallback path: a modal with a prompt field prefilled from draftPrompt, plus cancel and
        // generate buttons.
        EditText input = createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            "输入你想生成的内容，例如：奶茶店秋季新品活动");
        if (!isBlank(draftPrompt)) input.setText(draftPrompt);
        input.setMinLines(3);
        LinearLayout content = createDialogContainer(title, subtitle);
        content.addView(input, fixedHeightParams(dp(16), 0, 116));
        LinearLayout buttons = createHorizontalLayout();
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = createSecondaryButton("取消");
        Button generate = createPrimaryButton("生成内容");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(46), 1));
        LinearLayout.LayoutParams generateParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        generateParams.setMargins(dp(10), 0, 0, 0);
        buttons.addView(generate, generateParams);
        content.addView(buttons, marginParams(0, dp(16), 0));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        cancel.setOnClickListener(new DismissClickListener(dialog, 0));
        // The generate button receives the field, the dialog and the title, with code 2.
        generate.setOnClickListener(new ActionClickListener2(this, input, dialog, title, 2));
        dialog.show();
    }

    /**
     * Shows a modal with a title, message and one dismiss button, using dismiss code 3.
     */
    public final void showInfoDialog(String title, String message) {
        LinearLayout content = createDialogContainer(title, message);
        Button ok = createPrimaryButton("知道了");
        content.addView(ok, fixedHeightParams(dp(16), 0, 46));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        ok.setOnClickListener(new DismissClickListener(dialog, 3));
        dialog.show();
    }

    /**
     * Returns a padded rounded panel holding a title and body. Callers append their own inputs and
     * buttons and pass it to AlertDialog.Builder.setView.
     */
    public final LinearLayout createDialogContainer(String title, String message) {
        LinearLayout content = createVerticalLayout();
        content.setPadding(dp(20), dp(20), dp(20), dp(20));
        content.setBackground(roundedBackground(Color.WHITE, dp(24), strokeColor));
        content.addView(createTitleText(20, title));
        TextView body = createBodyText(14, Color.rgb(82, 88, 100), message);
        body.setLineSpacing(dp(3), 1);
        applyMargins(body, dp(10), 0);
        content.addView(body);
        return content;
    }

    /**
     * Goes through runOnUiThread, so executor code can call it. On the UI thread it runs at once;
     * elsewhere it is queued.
     */
    public final void setLoading(boolean loading) {
        runOnUiThread(new VisibilityTask(this, loading, 1));
    }

    /**
     * Thread-independent form of showToast; showToast itself must run on the UI thread.
     */
    public final void postToast(String message) {
        runOnUiThread(new BackgroundTask2(this, message, 0));
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Minimum sizes and padding are zeroed so the 46 dp height given by the caller, not the Button
     * defaults, decides the tab size.
     */
    public final Button createAuthTab(String text, boolean active) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setTextColor(active ? accentColor : mutedTextColor);
        button.setBackground(roundedBackground(active ? Color.WHITE : Color.TRANSPARENT, dp(15), Color.TRANSPARENT));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /**
     * The icon box is sizePx minus 14 dp and centred in a 12 dp rounded tile. For example, a 40 dp
     * badge at density 1 gives 40 - 14 = 26 px, and max(18, 26) = 26 px for the icon. The
     * LinearLayout params set by createTintedIcon are replaced by addView's FrameLayout params.
     */
    public final FrameLayout createIconBadge(int icon, int background, int tint, int sizePx) {
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(roundedBackground(background, dp(12), Color.TRANSPARENT));
        ImageView iconView = createTintedIcon(icon, tint, Math.max(dp(18), sizePx - dp(14)));
        badge.addView(iconView, new FrameLayout.LayoutParams(sizePx - dp(14), sizePx - dp(14), Gravity.CENTER));
        return badge;
    }

    public final ImageView createTintedIcon(int icon, int tint, int sizePx) {
        ImageView view = new ImageView(this);
        view.setImageResource(icon);
        view.setColorFilter(tint);
        // CENTER leaves the drawable unscaled inside the view; the colour filter recolours it to
        // the tint.
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setAdjustViewBounds(false);
        // Default params for LinearLayout parents. Callers adding it elsewhere pass their own
        // params, which replace these.
        view.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        return view;
    }

    public final ImageView createImageView(int resId) {
        ImageView view = new ImageView(this);
        view.setImageResource(resId);
        view.setAdjustViewBounds(true);
        // FIT_CENTER with adjusted bounds keeps the art's aspect ratio; several callers switch to
        // CENTER_CROP for photos.
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    public final TextView createTitleText(int sp, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(textColor);
        // Bold sans-serif with no font padding and slightly tight letter spacing for every
        // heading.
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setIncludeFontPadding(false);
        view.setLetterSpacing(-0.018f);
        return view;
    }

    public final TextView createBodyText(int sp, int color, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        UiStyles.applyTextStyle(view, sp, color);
        return view;
    }

    public final TextView createPillText(int background, int color, String text) {
        TextView view = createBodyText(13, color, text);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(dp(12), dp(6), dp(12), dp(6));
        // Every pill gets the 1 dp stroke in strokeColor, because that colour is never transparent
        // here.
        view.setBackground(roundedBackground(background, dp(16), strokeColor));
        return view;
    }

    public final Button createPrimaryButton(String text) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        // Minimum sizes and padding are zeroed so caller params set the height, as in the other
        // button builders.
        button.setBackground(UiStyles.accentGradient(this, 18.0F));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setGravity(Gravity.CENTER);
        button.setElevation(dp(5));
        return button;
    }

    public final Button createSecondaryButton(String text) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTextColor(textColor);
        button.setBackground(roundedBackground(Color.WHITE, dp(16), strokeColor));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /**
     * Builds a rounded text field. The multi-line flag picks both line mode and gravity: for
     * example, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE gives a multi-line field aligned to the
     * top, and TYPE_CLASS_NUMBER gives a single-line, vertically centred one.
     */
    public final EditText createInputField(int inputType, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.5f);
        field.setTextColor(textColor);
        field.setHintTextColor(Color.rgb(166, 168, 176));
        field.setInputType(inputType);
        field.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        field.setGravity((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0 ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        field.setPadding(dp(16), dp(12), dp(16), dp(12));
        field.setBackground(UiStyles.cardBackground(this, 18.0F));
        field.setMinHeight(dp(52));
        return field;
    }

    /**
     * The strokeColor parameter hides the field of the same name. A 1 dp border is drawn only when
     * it is not Color.TRANSPARENT, so passing transparent means no border.
     */
    public final GradientDrawable roundedBackground(int color, int radiusPx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        if (strokeColor != Color.TRANSPARENT) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Static, so it takes its radius in pixels already converted by the caller. The two colours
     * run from top-left to bottom-right.
     */
    public static GradientDrawable gradientBackground(int start, int end, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{start, end}
        );
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    public final LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
     */
    public static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * Mixed units: margins are pixels (callers pass dp(...)) but the height is in dp and converted
     * here. For example, fixedHeightParams(dp(14), 0, 56) gives a 56 dp tall row with a 14 dp top
     * gap.
     */
    public final LinearLayout.LayoutParams fixedHeightParams(int topMargin, int bottomMargin, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(heightDp));
        params.setMargins(0, topMargin, 0, bottomMargin);
        return params;
    }

    /**
     * Zero width with weight 1, so the view takes the space its siblings leave. Margins are in
     * pixels.
     */
    public static LinearLayout.LayoutParams weightedParams(int leftMargin, int rightMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(leftMargin, 0, rightMargin, 0);
        return params;
    }

    /**
     * Full width, wrap height, right margin always 0; all three arguments are pixels.
     */
    public static LinearLayout.LayoutParams marginParams(int left, int top, int bottom) {
        LinearLayout.LayoutParams params = matchWrap();
        params.setMargins(left, top, 0, bottom);
        return params;
    }

    /**
     * Replaces any existing layout params with full-width LinearLayout params. It only suits views
     * later added to a LinearLayout with plain addView(view).
     */
    public static void applyMargins(View view, int top, int bottom) {
        view.setLayoutParams(marginParams(0, top, bottom));
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(18) = 49.5, which
     * rounds to 50.
     */
    public final int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * The first chip is drawn selected (accent fill, white text) and the rest white. Every chip
     * gets FieldFillClickListener code 1 with the given target, which may be null, as on the
     * assets tab.
     */
    public final HorizontalScrollView createChipRow(String[] values, EditText target) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = createHorizontalLayout();
        row.setPadding(0, dp(14), 0, dp(12));
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            TextView chip = createPillText(i == 0 ? accentColor : Color.WHITE,
                i == 0 ? Color.WHITE : Color.rgb(90, 94, 105), value);
            chip.setOnClickListener(new FieldFillClickListener(this, target, value, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(0, 0, dp(10), 0);
            row.addView(chip, params);
        }
        scroll.addView(row);
        return scroll;
    }

    public final LinearLayout createPageLayout() {
        LinearLayout page = createVerticalLayout();
        // The page itself can take focus in touch mode.
        page.setFocusableInTouchMode(true);
        page.setPadding(dp(18), dp(20), dp(18), dp(30));
        return page;
    }

    /**
     * Each tab page is wrapped in a vertical scroller with no scrollbar or overscroll glow. The
     * UiTask is queued with post, so it runs on the UI thread after the current work, when the
     * page has been added.
     */
    public final ScrollView wrapInScroll(LinearLayout page) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(page, matchWrap());
        scroll.post(new UiTask(page, scroll, 4));
        return scroll;
    }

    /**
     * Colours only the first occurrence of highlight. If it is absent the text stays plain. For
     * example, "发现灵感" with "灵感" gives start 2 and colours indices 2 to 4.
     */
    public final TextView createHighlightTitle(int sp, String text, String highlight) {
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(highlight);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(accentColor), start, start + highlight.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView view = createTitleText(sp, "");
        view.setText(spannable);
        view.setLineSpacing(dp(2), 1.0f);
        return view;
    }

    /**
     * Builds the signed-in shell: a 2 dp progress bar, a content frame with height 0 and weight 1
     * that fills the remaining height, and a 76 dp tab bar. contentLayout and tabBar must be set
     * before renderPage, which returns early or fails without them.
     */
    public final void buildMainLayout() {
        rootLayout.removeAllViews();
        LinearLayout shell = createVerticalLayout();
        shell.setBackground(UiStyles.pageBackground());

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Indeterminate and hidden; only setLoading's task is handed the visibility change.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        shell.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(2)));

        contentLayout = new FrameLayout(this);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        shell.addView(contentLayout, contentParams);

        tabBar = createHorizontalLayout();
        tabBar.setGravity(Gravity.CENTER);
        tabBar.setPadding(dp(10), dp(8), dp(10), dp(7));
        tabBar.setBackground(roundedBackground(Color.argb(250, 255, 255, 255), dp(22), Color.rgb(238, 236, 242)));
        UiStyles.applyElevation(tabBar, 14.0F);
        shell.addView(tabBar, new LinearLayout.LayoutParams(-1, dp(76)));
        rootLayout.addView(shell);
        renderPage();
    }

    public final LinearLayout createSectionHeader(String title, String subtitle) {
        LinearLayout section = createVerticalLayout();
        section.addView(createTitleText(22, title));
        section.addView(createBodyText(13, mutedTextColor, subtitle));
        applyMargins(section, dp(28), dp(12));
        return section;
    }

    /**
     * Shows the first count samples, capped at six, two per row. With an odd count the last card
     * is alone and, at weight 1, takes the full row width. For example, count 4 gives rows (0,1)
     * and (2,3).
     */
    public final LinearLayout createShowcaseRow(int count) {
        LinearLayout grid = createVerticalLayout();
        String[][] data = {
            {"时尚穿搭", "早秋通勤穿搭灵感"},
            {"餐饮美食", "四川火锅店季节上新"},
            {"家居家装", "奶油风客厅装修灵感"},
            {"本地生活", "社区咖啡店日常分享"},
            {"美妆护肤", "玫瑰精华焕亮肌肤"},
            {"专业服务", "企业财税咨询服务"}
        };
        for (int i = 0; i < Math.min(count, data.length); i += 2) {
            LinearLayout row = createHorizontalLayout();
            row.addView(createShowcaseCard(i, data[i][0], data[i][1]), new LinearLayout.LayoutParams(0, dp(154), 1));
            if (i + 1 < Math.min(count, data.length)) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(154), 1);
                params.setMargins(dp(12), 0, 0, 0);
                row.addView(createShowcaseCard(i + 1, data[i + 1][0], data[i + 1][1]), params);
            }
            grid.addView(row, marginParams(0, 0, dp(12)));
        }
        return grid;
    }

    /**
     * The image is picked by index modulo six, and the image array is in the same order as
     * createShowcaseRow's data, so each card shows its matching picture.
     */
    public final FrameLayout createShowcaseCard(int index, String tag, String title) {
        FrameLayout card = new FrameLayout(this);
        card.setBackground(roundedBackground(Color.WHITE, dp(18), Color.TRANSPARENT));
        card.setClipToOutline(true);
        card.setElevation(dp(4));
        int[] images = {
            R.drawable.showcase_autumn_fashion,
            R.drawable.showcase_sichuan_hotpot,
            R.drawable.showcase_warm_interior,
            R.drawable.showcase_local_cafe_owner,
            R.drawable.showcase_rose_serum,
            R.drawable.showcase_business_consulting
        };
        ImageView image = createImageView(images[index % images.length]);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(image, new FrameLayout.LayoutParams(-1, -1));

        View shade = new View(this);
        // A darker-to-the-lower-right overlay sits between photo and text so the white title stays
        // readable.
        shade.setBackground(gradientBackground(Color.argb(10, 0, 0, 0), Color.argb(170, 0, 0, 0), dp(18)));
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout textBox = createVerticalLayout();
        textBox.setGravity(Gravity.BOTTOM);
        textBox.setPadding(dp(12), dp(12), dp(12), dp(12));
        TextView pill = createPillText(Color.argb(245, 255, 255, 255), accentColor, tag);
        textBox.addView(pill);
        TextView titleText = createTitleText(15, title);
        titleText.setTextColor(Color.WHITE);
        titleText.setShadowLayer(6f, 0, 2, Color.argb(170, 0, 0, 0));
        textBox.addView(titleText);
        TextView action = createBodyText(12, Color.WHITE, "用同款灵感创作 →");
        action.setShadowLayer(6f, 0, 2, Color.argb(170, 0, 0, 0));
        textBox.addView(action);
        card.addView(textBox, new FrameLayout.LayoutParams(-1, -1));
        // The card passes its title to ActionClickListener3 with code 3.
        card.setOnClickListener(new ActionClickListener3(this, title, 3));
        return card;
    }

    /**
     * The profile variant only shrinks the logo from 38 to 34 dp; the membership pill uses
     * listener code 10 on every tab.
     */
    public final LinearLayout createHeader(boolean profile) {
        LinearLayout header = createHorizontalLayout();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(createLogoView(dp(profile ? 34 : 38)));
        LinearLayout text = createVerticalLayout();
        text.addView(createTitleText(18, "笔笔爆 AI+"));
        text.addView(createBodyText(12, mutedTextColor, "让好内容，带来好生意"));
        header.addView(text, weightedParams(dp(8), 0));
        TextView vip = createPillText(Color.argb(225, 255, 255, 255), badgeColor, "会员有礼  ›");
        vip.setOnClickListener(new MainActivityClickListener(this, 10));
        header.addView(vip);
        return header;
    }

    public final ImageView createLogoView(int sizePx) {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        return logo;
    }

    /**
     * The title uses textColor when the given colour equals accentColor, otherwise the given
     * colour. So the note tile, passed accentColor, shows the default text colour, and the image
     * tile shows blue.
     */
    public final FrameLayout createFeatureTile(String title, String subtitle, int icon,
                                               int startColor, int endColor, int titleColor, String action) {
        FrameLayout tile = new FrameLayout(this);
        tile.setBackground(UiStyles.gradientBackground(24.0F, startColor, endColor, this));
        tile.setClipToOutline(true);
        UiStyles.applyElevation(tile, 3.0F);

        LinearLayout text = createVerticalLayout();
        text.setPadding(dp(16), dp(16), dp(10), dp(10));
        TextView titleText = createTitleText(21, title);
        titleText.setTextColor(titleColor == accentColor ? textColor : titleColor);
        text.addView(titleText);
        TextView subtitleText = createBodyText(11, mutedTextColor, subtitle);
        applyMargins(subtitleText, dp(5), 0);
        text.addView(subtitleText);
        tile.addView(text, new FrameLayout.LayoutParams(-1, -2));

        ImageView art = createImageView(icon);
        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(dp(132), dp(118), Gravity.RIGHT | Gravity.BOTTOM);
        // Negative margins push the art 4 dp past the bottom-right corner, and the outline clip
        // trims the overflow.
        artParams.setMargins(0, 0, dp(-4), dp(-4));
        tile.addView(art, artParams);

        TextView arrow = createPillText(Color.argb(205, 255, 255, 255), textColor, "→");
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.RIGHT | Gravity.TOP);
        buttonParams.setMargins(0, dp(12), dp(12), 0);
        tile.addView(arrow, buttonParams);
        tile.setOnClickListener(new ItemClickListener(this, action, subtitle, 0));
        return tile;
    }

    public final LinearLayout createStatItem(String value, String label) {
        LinearLayout item = createVerticalLayout();
        item.setGravity(Gravity.CENTER);
        item.addView(createTitleText(24, value));
        TextView text = createBodyText(12, mutedTextColor, label);
        text.setGravity(Gravity.CENTER);
        item.addView(text);
        // Weight 1 with zero width, so the four stat items split the row equally.
        item.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        return item;
    }

    /**
     * A label over a value drawn as a box. Both are TextViews, not editable fields, and taps go to
     * ItemClickListener code 2 with the label and value.
     */
    public final LinearLayout createFormField(String label, String value) {
        LinearLayout field = createVerticalLayout();
        field.addView(createBodyText(11, mutedTextColor, label));
        TextView input = createBodyText(13, Color.rgb(78, 84, 96), value);
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setBackground(roundedBackground(Color.WHITE, dp(13), strokeColor));
        field.addView(input);
        field.setOnClickListener(new ItemClickListener(this, label, value, 2));
        return field;
    }

    /**
     * The blue flag switches the status pill from accent-on-pink to blue-on-pale-blue. Every card
     * uses the same click code 8 whatever it shows.
     */
    public final LinearLayout createContentCard(String title, String badge, String meta, int image, boolean blue) {
        LinearLayout card = createHorizontalLayout();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(10), dp(8), dp(12), dp(8));
        card.setBackground(UiStyles.cardBackground(this, 18.0F));
        UiStyles.applyElevation(card, 2.0F);
        ImageView thumb = createImageView(image);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setClipToOutline(true);
        thumb.setBackground(roundedBackground(Color.WHITE, dp(12), Color.TRANSPARENT));
        card.addView(thumb, new LinearLayout.LayoutParams(dp(76), dp(56)));
        LinearLayout text = createVerticalLayout();
        LinearLayout titleRow = createHorizontalLayout();
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(createTitleText(14, title));
        TextView status = createPillText(blue ? Color.rgb(232, 244, 255) : Color.rgb(255, 238, 243), blue ? UiStyles.blue : accentColor, badge);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        // marginParams' first argument is the left margin, giving a 7 dp gap after the title in
        // this horizontal row.
        titleRow.addView(status, marginParams(dp(7), 0, 0));
        text.addView(titleRow);
        TextView metaText = createBodyText(11, UiStyles.textHint, meta);
        applyMargins(metaText, dp(5), 0);
        text.addView(metaText);
        card.addView(text, weightedParams(dp(12), 0));
        card.addView(createBodyText(25, UiStyles.textHint, "›"));
        card.setOnClickListener(new MainActivityClickListener(this, 8));
        return card;
    }

    /**
     * Builds one grid card. The cover colour cycles with index % 3 (0 pink, 1 blue, 2 violet), so
     * index 4 gives 4 % 3 = 1 and a blue cover.
     */
    public final LinearLayout createAssetCard(DraftSnippet asset, int index) {
        LinearLayout card = createVerticalLayout();
        card.setPadding(dp(8), dp(8), dp(8), dp(10));
        card.setBackground(UiStyles.cardBackground(this, 18.0F));
        UiStyles.applyElevation(card, 3.0F);
        FrameLayout cover = new FrameLayout(this);
        int background;
        if (index % 3 == 0) background = Color.rgb(255, 235, 242);
        else if (index % 3 == 1) background = Color.rgb(236, 244, 255);
        else background = Color.rgb(242, 238, 255);
        cover.setBackground(gradientBackground(background, Color.WHITE, dp(14)));
        // "video" and "image" get their own icon and label; any other type, including null, is
        // shown as a note.
        int badgeIcon = "video".equals(asset.type) ? R.drawable.ic_brarolix_video
            : "image".equals(asset.type) ? R.drawable.ic_brarolix_image : R.drawable.ic_brarolix_pen;
        FrameLayout iconBadge = createIconBadge(badgeIcon, Color.argb(230, 255, 255, 255), accentColor, dp(44));
        cover.addView(iconBadge, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
        // An image asset with a non-blank URL gets a full-size image view over the icon badge,
        // filled on the executor. Other types keep just the badge.
        if ("image".equals(asset.type)) {
            String imageUrl = asset.url;
            if (!isBlank(imageUrl)) {
                ImageView cloudImage = new ImageView(this);
                cloudImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cloudImage.setClipToOutline(true);
                cover.addView(cloudImage, new FrameLayout.LayoutParams(-1, -1));
                executor.execute(new TaskRunnable(this, imageUrl, cloudImage, 4));
            }
        }
        card.addView(cover, new LinearLayout.LayoutParams(-1, dp(138)));
        String badge = "video".equals(asset.type) ? "视频" : "image".equals(asset.type) ? "生图" : "笔记";
        LinearLayout meta = createHorizontalLayout();
        meta.setGravity(Gravity.CENTER_VERTICAL);
        TextView typeBadge = createPillText(Color.rgb(255, 239, 244), accentColor, badge);
        typeBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        meta.addView(typeBadge);
        String createdAt = asset.createdAt;
        String date = "刚刚";
        // A blank createdAt shows "刚刚" instead of a formatted date.
        if (!isBlank(createdAt)) {
            date = DateUtils.toIsoDate(createdAt);
        }
        meta.addView(createBodyText(9, UiStyles.textHint, date), weightedParams(dp(6), 0));
        card.addView(meta, marginParams(0, dp(8), 0));
        TextView title = createTitleText(13, asset.title);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, marginParams(0, dp(5), 0));
        // The status line is the same fixed text for every asset.
        TextView status = createBodyText(9, Color.rgb(28, 172, 112), "● 已完成");
        card.addView(status, marginParams(0, dp(4), 0));
        card.setOnClickListener(new AssetClickListener(this, asset, 0));
        return card;
    }

    /**
     * value holds title, description, an unread third slot and a tone. The tone picks tint and
     * badge background, and an unknown tone such as "pink" falls back to accent on pale pink. The
     * title picks the icon, with the settings icon for unmatched titles.
     */
    public final LinearLayout createFeatureCard(String[] value) {
        LinearLayout card = createVerticalLayout();
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.setBackground(roundedBackground(Color.WHITE, dp(18), strokeColor));
        card.setElevation(dp(2));
        int tint;
        String tone = value[3];
        if ("violet".equals(tone)) {
            tint = Color.rgb(140, 92, 222);
        } else if ("orange".equals(tone)) {
            tint = Color.rgb(232, 152, 79);
        } else if ("blue".equals(tone)) {
            tint = Color.rgb(74, 154, 231);
        } else if ("mint".equals(tone)) {
            tint = Color.rgb(66, 184, 164);
        } else if ("gray".equals(tone)) {
            tint = Color.rgb(104, 112, 126);
        } else {
            tint = accentColor;
        }
        int iconResId;
        if ("会员与额度".equals(value[0])) {
            iconResId = R.drawable.ic_brarolix_crown;
        } else if ("内容资产".equals(value[0])) {
            iconResId = R.drawable.ic_brarolix_folder;
        } else if ("卡密兑换".equals(value[0])) {
            iconResId = R.drawable.ic_brarolix_ticket;
        } else if ("使用课堂".equals(value[0])) {
            iconResId = R.drawable.ic_brarolix_video;
        } else if ("帮助与反馈".equals(value[0])) {
            iconResId = R.drawable.ic_brarolix_help;
        } else {
            iconResId = R.drawable.ic_brarolix_settings;
        }
        int bg;
        if ("violet".equals(tone)) {
            bg = Color.rgb(244, 238, 255);
        } else if ("orange".equals(tone)) {
            bg = Color.rgb(255, 244, 232);
        } else if ("blue".equals(tone)) {
            bg = Color.rgb(236, 246, 255);
        } else if ("mint".equals(tone)) {
            bg = Color.rgb(233, 251, 248);
        } else if ("gray".equals(tone)) {
            bg = Color.rgb(243, 244, 247);
        } else {
            bg = Color.rgb(255, 239, 244);
        }
        FrameLayout icon = createIconBadge(iconResId, bg, tint, dp(40));
        card.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView titleText = createTitleText(13, value[0]);
        applyMargins(titleText, dp(8), 0);
        card.addView(titleText);
        TextView descText = createBodyText(9, mutedTextColor, value[1]);
        descText.setLineSpacing(dp(1), 1);
        card.addView(descText);
        // The whole row array is passed to ActionClickListener3 with code 4.
        card.setOnClickListener(new ActionClickListener3(this, value, 4));
        return card;
    }
}
