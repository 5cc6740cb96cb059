/*
 * Builds a form screen for AI image, note or video creation in code, then uses a JSON HTTP API to
 * upload reference media and follow video jobs. onCreate reads the stored session tokens and
 * builds one of three layouts based on the mode extra; a "video" mode is forwarded to
 * V2PreviewActivity instead. Buttons hand their inputs to listener objects that call back into
 * this activity. A single-thread executor runs background work, and results come back to the main
 * thread through runOnUiThread or mainHandler. Requests go through sendRequest; requestWithRetry
 * and uploadReferenceAsset refresh the tokens once after a 401 and save the new pair.
 */
package cn.brarolix.app;

import app.core.ActionClickListener3;
import app.core.ActionClickListener4;
import app.core.ActionClickListener5;
import app.core.ActivityClickListener;
import app.core.ApiClient;
import app.core.ApiResponse;
import app.core.AppUpdateStates;
import app.core.AssetPage;
import app.core.CreationStudioTask;
import app.core.MediaPreparedListener;
import app.core.ModelRunnable;
import app.core.PickerClickListener;
import app.core.ProgressRunnable;
import app.core.StatusRunnable;
import app.core.StatusUpdateTask;
import app.core.TabClickListener;
import app.core.TaskRunnable;
import app.core.UiStyles;
import app.core.VideoStatusPoller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.brarolix.app.v2.V2PreviewActivity;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final Activity whose public fields and helpers are shared with the listener and runnable classes
 * it creates, so those objects read and change its state directly.
 */
public final class CreationStudioActivity extends Activity {
    /**
     * Read once when the class is initialized; every request path below is appended to this base.
     */
    public static final String apiBaseUrl = ApiClient.getBaseUrl();
    /**
     * Palette values copied from UiStyles, used for titles, hints, borders and the highlighted
     * tab.
     */
    public static final int accentColor = UiStyles.accentRose;
    public static final int primaryTextColor = UiStyles.textPrimary;
    public static final int secondaryTextColor = UiStyles.textSecondary;
    public static final int strokeColor = UiStyles.surfaceTint;
    /**
     * The three request codes tell onActivityResult which picker returned; any other code is
     * ignored there.
     */
    private static final int REQUEST_REFERENCE_IMAGE = 2401;
    private static final int REQUEST_REFERENCE_VIDEO = 2402;
    private static final int REQUEST_REFERENCE_AUDIO = 2403;
    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes, the read limit toDataUrl passes to readBytes for an
     * image.
     */
    private static final int MAX_REFERENCE_IMAGE_BYTES = 15 * 1024 * 1024;
    /**
     * pollVideoStatus stops queuing work once pollCount reaches this value, so counts 0 through 59
     * are the only ones that run.
     */
    private static final int MAX_VIDEO_POLL_COUNT = 60;
    /**
     * One worker thread, so background tasks submitted here run one at a time in submission order;
     * onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main looper; handleVideoStatus uses it to schedule the next poll, and onDestroy
     * clears its pending callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String mode;
    public String topic;
    public String accessToken;
    public String refreshToken;
    public ProgressBar progressBar;
    public LinearLayout contentLayout;
    public LinearLayout resultLayout;
    public ImageView referenceImageView;
    public TextView referenceHint;
    public TextView referenceVideoStatus;
    public TextView referenceAudioStatus;
    public Spinner modeSpinner;
    public Spinner modelSpinner;
    public Spinner formatSpinner;
    public Spinner ratioSpinner;
    public Spinner durationSpinner;
    /**
     * Models in the same order as the model spinner's positions; updateModelOptions indexes this
     * list by spinner position.
     */
    public final ArrayList<AssetPage> modelList = new ArrayList<>();
    /**
     * Filled by onActivityResult with up to 3 images, or up to 30 when mode is "video";
     * referenceUri holds the first entry.
     */
    public final ArrayList<Uri> referenceImages = new ArrayList<>();
    public final ArrayList<Uri> referenceVideos = new ArrayList<>();
    public final ArrayList<Uri> referenceAudios = new ArrayList<>();
    /**
     * First picked image, the one decoded for the preview; it is reset to null when decoding
     * fails.
     */
    public Uri referenceUri;

    /**
     * Builds the launch intent for a creation mode, sending "video" to a different screen so
     * callers need not check the mode themselves.
     */
    public static Intent createIntent(Context context, String mode, String topic) {
        if ("video".equals(mode)) return newVideoIntent(context, topic);
        // A null topic is stored as "" so onCreate gets a non-null extra; mode is passed as given,
        // and onCreate falls back to "note" only when it is absent.
        return new Intent(context, CreationStudioActivity.class).putExtra("mode", mode).putExtra("topic", topic == null ? "" : topic);
    }

    /**
     * Opens the V2 preview screen on its "video_input" view, passing the topic as creation_seed.
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance on the back stack instead of stacking
     * a new one.
     */
    public static Intent newVideoIntent(Context context, String topic) {
        return new Intent(context, V2PreviewActivity.class)
                .putExtra("screen", "video_input")
                .putExtra("creation_seed", topic == null ? "" : topic)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Joins up to three text blocks with a blank line between them: primary through
     * AppUpdateStates.trimmedText, then secondary trimmed. extra is added only when it has a
     * non-whitespace character, so an extra of "  " adds nothing, while " 促销 " adds "\n\n促销".
     */
    public static String combineInputs(EditText primary, EditText secondary, String extra) { StringBuilder builder = new StringBuilder(AppUpdateStates.trimmedText(primary)); builder.append("\n\n"); builder.append(secondary.getText().toString().trim()); if (!isBlank(extra)) { builder.append("\n\n"); builder.append(extra.trim()); } return builder.toString(); }

    // True when the value holds only whitespace code points (or nothing).
    private static boolean isBlank(String value) { int length = value.length(); int codePoint; for (int i = 0; i < length; i += Character.charCount(codePoint)) { codePoint = value.codePointAt(i); if (!Character.isWhitespace(codePoint)) return false; } return true; }

    /**
     * Builds the whole screen in code: a scrolling content column, a thin progress bar over the
     * top, and a fixed tab bar at the bottom. It then adds a header and one mode-specific card.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any layout work, so a video-mode launch never shows this activity's UI and
        // goes straight to newVideoIntent.
        if ("video".equals(getIntent().getStringExtra("mode"))) {
            startActivity(newVideoIntent(this, getIntent().getStringExtra("topic")));
            finish();
            return;
        }
        // Tokens from the private session store. Either can be null, and sendRequest only adds an
        // Authorization header when the access token is non-blank.
        SharedPreferences prefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
        accessToken = prefs.getString("accessToken", null);
        refreshToken = prefs.getString("refreshToken", null);
        mode = getIntent().getStringExtra("mode");
        topic = getIntent().getStringExtra("topic");
        // A missing mode falls through to the note layout, and any mode other than "image" or
        // "video" does the same.
        if (mode == null) mode = "note";
        if (topic == null) topic = "";
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        FrameLayout root = new FrameLayout(this); root.setBackground(UiStyles.pageBackground());
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        // Bottom padding of 104dp is larger than the 72dp tab bar laid over the scroll view, so
        // the last card can scroll clear of the bar.
        contentLayout = createVerticalLayout(); contentLayout.setPadding(dp(18), dp(14), dp(18), dp(104)); scroll.addView(contentLayout, new LinearLayout.LayoutParams(-1, -2)); root.addView(scroll);
        // Indeterminate and hidden by default; status updates posted through postStatus are how
        // loading is shown.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setIndeterminate(true); progressBar.setVisibility(View.GONE); FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(-1, dp(3)); progressParams.gravity = Gravity.TOP; root.addView(progressBar, progressParams);
        LinearLayout tabs = createHorizontalLayout(); tabs.setGravity(Gravity.CENTER); tabs.setPadding(dp(8), dp(7), dp(8), dp(7)); tabs.setBackgroundColor(Color.WHITE);
        String[] labels = {"首页", "灵感", "创作", "资产", "我的"}; String[] glyphs = {"⌂", "✦", "+", "□", "♙"};
        // Index 2 is this creation screen. It is drawn larger in the accent color and gets no
        // click listener, while each other tab passes its index to TabClickListener.
        for (int i = 0; i < labels.length; i += 1) {
            LinearLayout item = createVerticalLayout(); item.setGravity(Gravity.CENTER); TextView icon = createTextView(glyphs[i], i == 2 ? 26 : 22, i == 2 ? accentColor : Color.rgb(82, 88, 102), true); icon.setGravity(Gravity.CENTER); item.addView(icon, new LinearLayout.LayoutParams(-1, dp(30))); TextView label = createTextView(labels[i], 11, i == 2 ? accentColor : Color.rgb(82, 88, 102), i == 2); label.setGravity(Gravity.CENTER); item.addView(label); if (i != 2) item.setOnClickListener(new TabClickListener(this, i, 0)); tabs.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
        UiStyles.applyElevation(tabs, 10.0F);
        // setContentView runs only after the tab bar is attached. The header and cards added
        // afterwards go into contentLayout, which is already part of the view tree.
        FrameLayout.LayoutParams tabsParams = new FrameLayout.LayoutParams(-1, dp(72)); tabsParams.gravity = Gravity.BOTTOM; root.addView(tabs, tabsParams); setContentView(root);
        // The back arrow passes action 0 to ActivityClickListener. The title, subtitle and hero
        // image each pick one of three variants from mode, with the note variant as the default.
        LinearLayout header = createHorizontalLayout(); header.setGravity(Gravity.CENTER_VERTICAL); ImageView back = new ImageView(this); back.setImageResource(R.drawable.ic_brarolix_back); back.setColorFilter(primaryTextColor); back.setPadding(dp(8), dp(8), dp(8), dp(8)); back.setOnClickListener(new ActivityClickListener(this, 0)); header.addView(back, new LinearLayout.LayoutParams(dp(42), dp(48))); LinearLayout titles = createVerticalLayout(); titles.addView(createTextView("image".equals(mode) ? "AI 生图" : "video".equals(mode) ? "AI 视频" : "AI 笔记", 24, primaryTextColor, true)); titles.addView(createTextView("image".equals(mode) ? "用文字和灵感，生成高质量图片" : "video".equals(mode) ? "用动态的方式，讲述更大的故事" : "让好想法，变成好内容", 12, secondaryTextColor, false), createMargins(0, 2)); header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1)); ImageView heroArt = new ImageView(this); heroArt.setImageResource("image".equals(mode) ? R.drawable.hero_folder : "video".equals(mode) ? R.drawable.hero_video_orbit : R.drawable.hero_note_orbit); heroArt.setScaleType(ImageView.ScaleType.CENTER_INSIDE); header.addView(heroArt, new LinearLayout.LayoutParams(dp(82), dp(82))); contentLayout.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // Image mode: prompt, generation method, reference picker, ratio and style, brand, then a
        // submit button. Each branch ends by adding a hidden result card.
        if ("image".equals(mode)) {
            // The prompt is prefilled with topic only when topic is not blank. modeSpinner is kept
            // in a field while ratio and style stay local, so the button listener receives ratio
            // and style along with prompt and brand.
            LinearLayout card = createCard(); EditText prompt = createEditText("描述画面、主体、风格、光影和用途，越具体越好", true); if (!isBlank(topic)) prompt.setText(topic); EditText brand = createEditText("行业或品牌，例如：女装门店", false); brand.setText("通用行业"); Spinner ratio = createSpinner(new String[]{"9:16", "1:1", "3:4", "16:9"}); Spinner style = createSpinner(new String[]{"高级商业摄影", "清透生活方式", "杂志海报", "真实门店场景"}); modeSpinner = createSpinner(new String[]{"文生图", "参考图重绘", "风格参考"}); card.addView(createLabeledRow("画面描述", prompt)); card.addView(createLabeledRow("生成方式", modeSpinner)); card.addView(createReferenceCard("参考图改造需 1 张；画风参考支持 1-3 张")); card.addView(createPairRow(ratio, "视觉风格", style)); card.addView(createLabeledRow("行业 / 品牌", brand)); Button imageButton = createPrimaryButton("开始生成图片"); imageButton.setOnClickListener(new ActionClickListener5(this, prompt, brand, ratio, style, 0)); card.addView(imageButton, createParams(56, 16)); contentLayout.addView(card, createMargins(0, 18)); addResultCard("真实生成结果会在这里预览，可保存到手机相册。"); return;
        }
        // Video form: the model, ratio and duration spinners start with one placeholder entry
        // each, and updateModelOptions replaces the ratio and duration adapters later.
        if ("video".equals(mode)) {
            // This card includes the image reference card and the video and audio pickers.
            // createReferenceCard and createReferencePicker set referenceHint and the two status
            // fields, which updateModelOptions then rewrites with each model's limits.
            LinearLayout card = createCard(); EditText prompt = createEditText("描述镜头、动作、光影和节奏，让 AI 帮你生成视频", true); if (!isBlank(topic)) prompt.setText(topic); modelSpinner = createSpinner(new String[]{"正在读取可用模型…"}); formatSpinner = createSpinner(new String[]{"文生视频", "图生视频", "全能参考"}); ratioSpinner = createSpinner(new String[]{"正在读取画面比例…"}); durationSpinner = createSpinner(new String[]{"正在读取可用时长…"}); card.addView(createLabeledRow("视频画面描述", prompt)); card.addView(createLabeledRow("生成方式", formatSpinner)); card.addView(createReferenceCard("图生视频可选首帧；全能参考支持 1-30 张，以所选模型能力为准")); card.addView(createReferencePicker(REQUEST_REFERENCE_VIDEO, "全能参考视频", "支持模型可上传 1-3 个参考视频", "video/*")); card.addView(createReferencePicker(REQUEST_REFERENCE_AUDIO, "全能参考音频", "支持模型可上传 1-3 个参考音频", "audio/*")); card.addView(createLabeledRow("视频模型", modelSpinner)); card.addView(createPairRow(ratioSpinner, "视频时长", durationSpinner)); TextView estimate = createTextView("预计消耗将按后台所选模型实时计算；提交前页面会显示模型名称。", 12, secondaryTextColor, false); estimate.setLineSpacing(dp(2), 1); card.addView(estimate, createMargins(0, 12)); Button videoButton = createPrimaryButton("开始生成视频"); videoButton.setOnClickListener(new ActionClickListener3(this, prompt, 2)); card.addView(videoButton, createParams(56, 16)); contentLayout.addView(card, createMargins(0, 18)); addResultCard("视频任务提交后会自动查询进度，完成后可直接播放和保存。");
            // Queued on the single worker thread after the form exists, so any UI it later updates
            // is already attached.
            executor.execute(new CreationStudioTask(this, 0));
            return;
        }
        // Note layout: a multi-line topic plus four single-line fields with editable defaults. All
        // five inputs are passed to ActionClickListener4.
        LinearLayout card = createCard(); EditText body = createEditText("写清产品、活动或想表达的内容", true); if (!isBlank(topic)) body.setText(topic); EditText brand = createEditText("行业，例如：餐饮门店", false); brand.setText("通用行业"); EditText identity = createEditText("你的身份，例如：门店主理人", false); identity.setText("个人创作者"); EditText audience = createEditText("目标读者，例如：附近顾客", false); audience.setText("潜在客户"); EditText goal = createEditText("目标，例如：获取客户线索", false); goal.setText("获取客户线索"); card.addView(createLabeledRow("创作主题 / 简要描述你想写的内容", body)); card.addView(createFieldRow("创作身份", "♙", identity), createMargins(0, 12)); card.addView(createFieldRow("所属行业", "◇", brand), createMargins(0, 8)); card.addView(createFieldRow("目标受众", "♧", audience), createMargins(0, 8)); card.addView(createFieldRow("笔记类型", "▣", goal), createMargins(0, 8)); Button noteButton = createPrimaryButton("✦  一键生成"); noteButton.setOnClickListener(new ActionClickListener4(this, body, brand, identity, audience, goal, 0)); card.addView(noteButton, createParams(54, 14)); contentLayout.addView(card, createMargins(0, 18)); addResultCard("生成后，标题、正文、标签和复制操作会显示在这里。");
    }

    /**
     * Pending delayed polls are removed first, then the worker is interrupted. Otherwise a queued
     * poll could start new work after the activity is gone.
     */
    @Override public final void onDestroy() { mainHandler.removeCallbacksAndMessages(null); executor.shutdownNow(); super.onDestroy(); }

    /**
     * The left column is always labeled "画面比例". rightTitle only names the right spinner.
     */
    public final LinearLayout createPairRow(Spinner left, String rightTitle, Spinner right) { LinearLayout row = createHorizontalLayout(); LinearLayout first = createVerticalLayout(); first.addView(createTextView("画面比例", 13, primaryTextColor, true)); first.addView(left, createParams(48, 7)); LinearLayout second = createVerticalLayout(); second.addView(createTextView(rightTitle, 13, primaryTextColor, true)); second.addView(right, createParams(48, 7)); row.addView(first, new LinearLayout.LayoutParams(0, -2, 1)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(dp(10), 0, 0, 0); row.addView(second, params); row.setLayoutParams(createMargins(0, 12)); return row; }
    /**
     * Multi-line inputs get 108dp and everything else 48dp. createEditText sets minLines to 4 for
     * multi-line fields, which is what the minLines > 1 check detects.
     */
    public final LinearLayout createLabeledRow(String title, View input) { LinearLayout layout = createVerticalLayout(); layout.addView(createTextView(title, 13, primaryTextColor, true)); layout.addView(input, createParams(input instanceof EditText && ((EditText) input).getMinLines() > 1 ? 108 : 48, 7)); return layout; }
    /**
     * Restyles the given EditText in place, replacing its background, padding and text size. The
     * input's look after this call comes from the row, not from createEditText.
     */
    public final LinearLayout createFieldRow(String title, String glyph, EditText input) { LinearLayout row = createHorizontalLayout(); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(createTextView(title, 13, primaryTextColor, false), new LinearLayout.LayoutParams(dp(78), -2)); TextView icon = createTextView(glyph, 18, primaryTextColor, false); icon.setGravity(Gravity.CENTER); row.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(44))); input.setBackgroundColor(Color.TRANSPARENT); input.setPadding(dp(4), 0, dp(4), 0); input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); row.addView(input, new LinearLayout.LayoutParams(0, dp(44), 1)); TextView arrow = createTextView("›", 22, secondaryTextColor, false); arrow.setGravity(Gravity.CENTER); row.addView(arrow, new LinearLayout.LayoutParams(dp(24), dp(44))); row.setPadding(dp(12), 0, dp(8), 0); row.setBackground(createRoundedBackground(Color.rgb(252, 252, 254), 15, strokeColor)); return row; }
    /**
     * Assigns referenceImageView and referenceHint, which onActivityResult and updateModelOptions
     * later change. The preview starts as a placeholder drawable until an image is picked.
     */
    public final LinearLayout createReferenceCard(String hint) { LinearLayout card = createVerticalLayout(); card.setPadding(dp(14), dp(14), dp(14), dp(14)); card.setBackground(createRoundedBackground(Color.rgb(255, 248, 251), 18, strokeColor)); referenceImageView = new ImageView(this); referenceImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE); referenceImageView.setImageResource(R.drawable.hero_folder); referenceImageView.setPadding(dp(22), dp(6), dp(22), dp(6)); card.addView(referenceImageView, new LinearLayout.LayoutParams(-1, dp(112))); referenceHint = createTextView(hint, 12, secondaryTextColor, false); referenceHint.setGravity(Gravity.CENTER); card.addView(referenceHint, createMargins(0, 8)); Button pick = createPrimaryButton("选择手机图片"); pick.setOnClickListener(new ActivityClickListener(this, 4)); card.addView(pick, createParams(48, 12)); card.setLayoutParams(createMargins(0, 12)); return card; }
    /**
     * A request code of REQUEST_REFERENCE_VIDEO binds the status text to referenceVideoStatus, and
     * any other code binds it to referenceAudioStatus. The mime type and request code go to
     * PickerClickListener.
     */
    public final LinearLayout createReferencePicker(int requestCode, String title, String hint, String mime) { LinearLayout card = createVerticalLayout(); card.setPadding(dp(14), dp(13), dp(14), dp(13)); card.setBackground(createRoundedBackground(Color.argb(238, 255, 255, 255), 18, strokeColor)); card.addView(createTextView(title, 15, primaryTextColor, true)); TextView status = createTextView(hint, 12, secondaryTextColor, false); status.setLineSpacing(dp(2), 1); card.addView(status, createMargins(0, 5)); if (requestCode == REQUEST_REFERENCE_VIDEO) referenceVideoStatus = status; else referenceAudioStatus = status; Button pick = createSecondaryButton(requestCode == REQUEST_REFERENCE_VIDEO ? "选择参考视频" : "选择参考音频"); pick.setOnClickListener(new PickerClickListener(this, mime, requestCode)); card.addView(pick, createParams(46, 10)); card.setLayoutParams(createMargins(0, 10)); return card; }

    /**
     * Assigns resultLayout and adds it hidden. showVideoProgress and showVideoResult later clear
     * it, refill it and make it visible.
     */
    public final void addResultCard(String hint) { resultLayout = createVerticalLayout(); resultLayout.setPadding(dp(18), dp(18), dp(18), dp(18)); resultLayout.setBackground(UiStyles.cardBackground(this, 26.0F)); UiStyles.applyElevation(resultLayout, 4.0F); ImageView hero = new ImageView(this); hero.setImageResource("image".equals(mode) ? R.drawable.hero_folder : "video".equals(mode) ? R.drawable.hero_video_orbit : R.drawable.hero_note_orbit); hero.setScaleType(ImageView.ScaleType.CENTER_INSIDE); resultLayout.addView(hero, new LinearLayout.LayoutParams(dp(64), dp(54))); resultLayout.addView(createTextView("结果预览", 18, primaryTextColor, true), createMargins(0, 10)); resultLayout.addView(createTextView(hint, 14, secondaryTextColor, false), createMargins(0, 8)); resultLayout.setVisibility(View.GONE); contentLayout.addView(resultLayout, createMargins(0, 16)); }

    /**
     * Out-of-range positions or an empty model list leave the spinners unchanged. Ratios fall back
     * to 9:16, 16:9 and 1:1, and durations fall back to "5 秒". Durations of 5 and 10 become "5 秒" and
     * "10 秒". A value of 0 or less for maxReferenceVideos or maxReferenceAudios shows the "not supported" text.
     */
    public final void updateModelOptions(int position) { if (modelList.isEmpty() || position < 0 || position >= modelList.size()) return; AssetPage model = modelList.get(position); List<String> ratios = model.ratios.isEmpty() ? Arrays.asList("9:16", "16:9", "1:1") : model.ratios; ArrayList<String> durations = new ArrayList<>(); for (Object seconds : model.durations) durations.add(seconds + " 秒"); if (durations.isEmpty()) durations.add("5 秒"); ratioSpinner.setAdapter(createAdapter(ratios)); durationSpinner.setAdapter(createAdapter(durations)); if (referenceHint != null) referenceHint.setText("当前模型：图片最多 " + model.maxReferenceImages + " 张"); if (referenceVideoStatus != null) referenceVideoStatus.setText(model.maxReferenceVideos > 0 ? "当前模型：参考视频最多 " + model.maxReferenceVideos + " 个" : "当前模型不支持参考视频"); if (referenceAudioStatus != null) referenceAudioStatus.setText(model.maxReferenceAudios > 0 ? "当前模型：参考音频最多 " + model.maxReferenceAudios + " 个" : "当前模型不支持参考音频"); }

    // Shows the finished video, reports failure, or updates progress and polls again in 5 seconds.
    public final void handleVideoStatus(JSONObject job, AssetPage model, int durationSeconds) { String status = job.optString("status", "processing"); String videoUrl = job.optString("videoUrl", ""); String jobId = job.optString("jobId", ""); int progress = job.optInt("progress", 0); if (isBlank(videoUrl) && !"completed".equals(status)) { if ("failed".equals(status)) { postError("视频生成失败", new IllegalStateException(job.optString("errorMessage", job.optString("note", "请稍后重试")))); return; } runOnUiThread(new ProgressRunnable(this, progress, 0)); if (!isBlank(jobId)) mainHandler.postDelayed(new ModelRunnable(this, jobId, model, durationSeconds), 5000L); return; } runOnUiThread(new StatusRunnable(this, videoUrl, 0)); }
    /**
     * Does nothing once the activity is finishing or pollCount reaches MAX_VIDEO_POLL_COUNT.
     * Otherwise it queues one VideoStatusPoller carrying the current poll and error counts.
     */
    public final void pollVideoStatus(String jobId, AssetPage model, int durationSeconds, int pollCount, int errorCount) { if (!isFinishing() && pollCount < MAX_VIDEO_POLL_COUNT) executor.execute(new VideoStatusPoller(this, model, jobId, durationSeconds, pollCount, errorCount)); }

    /**
     * Must run on the main thread because it rebuilds views. It clears any loading state, replaces
     * the result card with a spinner header and three steps (the first two active), and shows the
     * server status text last.
     */
    public final void showVideoProgress(String status) { postStatus(null, false); resultLayout.setVisibility(View.VISIBLE); resultLayout.removeAllViews(); LinearLayout header = createHorizontalLayout(); header.setGravity(Gravity.CENTER_VERTICAL); ProgressBar loading = new ProgressBar(this); header.addView(loading, new LinearLayout.LayoutParams(dp(48), dp(48))); LinearLayout info = createVerticalLayout(); info.addView(createTextView("视频生成中", 20, primaryTextColor, true)); info.addView(createTextView("请保持网络连接，完成后自动显示结果", 12, secondaryTextColor, false), createMargins(0, 4)); LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1); infoParams.setMargins(dp(14), 0, 0, 0); header.addView(info, infoParams); resultLayout.addView(header); resultLayout.addView(createStepRow("1", "任务已提交", true), createMargins(0, 18)); resultLayout.addView(createStepRow("2", "video".equals(mode) ? "AI 正在生成视频" : "image".equals(mode) ? "AI 正在绘制图片" : "AI 正在生成笔记", true), createMargins(0, 8)); resultLayout.addView(createStepRow("3", "完成并同步到内容资产", false), createMargins(0, 8)); resultLayout.addView(createTextView(status, 13, secondaryTextColor, false), createMargins(0, 14)); }
    /**
     * With a URL, shows an inline player plus download (action 1) and asset-list (action 2)
     * buttons. A blank URL means the job finished without a playable link, so only a note and an
     * asset button (action 3) are shown.
     */
    public final void showVideoResult(String url) { postStatus(null, false); resultLayout.setVisibility(View.VISIBLE); resultLayout.removeAllViews(); resultLayout.addView(createBadge("视频生成完成 · 已同步内容资产")); if (!isBlank(url)) { VideoView videoView = new VideoView(this); MediaController controller = new MediaController(this); controller.setAnchorView(videoView); videoView.setMediaController(controller); videoView.setVideoURI(Uri.parse(url)); videoView.setOnPreparedListener(new MediaPreparedListener(videoView, 0)); resultLayout.addView(videoView, createParams(420, 14)); Button save = createPrimaryButton("下载到手机"); save.setOnClickListener(new ActionClickListener3(this, url, 1)); Button assets = createSecondaryButton("查看内容资产"); assets.setOnClickListener(new ActivityClickListener(this, 2)); resultLayout.addView(createButtonRow(assets, save), createMargins(0, 14)); } else { resultLayout.addView(createTextView("任务已完成，视频正在写入资产库。请到内容资产刷新查看。", 14, secondaryTextColor, false), createMargins(0, 12)); Button assets = createSecondaryButton("前往内容资产"); assets.setOnClickListener(new ActivityClickListener(this, 3)); resultLayout.addView(assets, createParams(48, 14)); } }

    /**
     * Handles all three pickers. A cancelled or empty result or an unknown code returns early.
     * Video and audio keep at most 3 picks and only update their status line. Images keep at most
     * 3 picks, or 30 in video mode, and the first one is decoded for the preview. Persistable read
     * permission is requested for each URI, and a failure there is ignored. If the preview cannot
     * be decoded, the image list and referenceUri are cleared and a toast asks the user to pick
     * again.
     */
    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (resultCode != RESULT_OK || data == null || (requestCode != REQUEST_REFERENCE_IMAGE && requestCode != REQUEST_REFERENCE_VIDEO && requestCode != REQUEST_REFERENCE_AUDIO)) return; if (requestCode == REQUEST_REFERENCE_VIDEO || requestCode == REQUEST_REFERENCE_AUDIO) { ArrayList<Uri> target = requestCode == REQUEST_REFERENCE_VIDEO ? referenceVideos : referenceAudios; target.clear(); if (data.getClipData() != null) { int limit = Math.min(3, data.getClipData().getItemCount()); for (int i = 0; i < limit; i += 1) target.add(data.getClipData().getItemAt(i).getUri()); } else if (data.getData() != null) target.add(data.getData()); for (Uri uri : target) { try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {} } TextView status = requestCode == REQUEST_REFERENCE_VIDEO ? referenceVideoStatus : referenceAudioStatus; if (status != null) status.setText(target.isEmpty() ? "尚未选择素材" : "已选择 " + target.size() + " 个素材"); return; } referenceImages.clear(); if (data.getClipData() != null) { int limit = Math.min("video".equals(mode) ? 30 : 3, data.getClipData().getItemCount()); for (int i = 0; i < limit; i += 1) referenceImages.add(data.getClipData().getItemAt(i).getUri()); } else if (data.getData() != null) { referenceImages.add(data.getData()); } if (referenceImages.isEmpty()) return; referenceUri = referenceImages.get(0); for (Uri uri : referenceImages) { try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {} } try (InputStream stream = getContentResolver().openInputStream(referenceUri)) { Bitmap bitmap = BitmapFactory.decodeStream(stream); if (bitmap == null) throw new IllegalStateException("图片无法读取"); referenceImageView.clearColorFilter(); referenceImageView.setImageBitmap(bitmap); referenceHint.setText(referenceImages.size() == 1 ? "参考图已选择，可继续生成" : "已选择 " + referenceImages.size() + " 张参考图，可用于全能参考"); } catch (Exception error) { referenceUri = null; referenceImages.clear(); showToast("参考图读取失败，请重新选择"); } }

    /**
     * Returns to MainActivity on the chosen tab. CLEAR_TOP with SINGLE_TOP reuses the existing
     * instance, and finish removes this screen from the stack.
     */
    public final void openTab(int tab) { Intent intent = new Intent(this, MainActivity.class); intent.putExtra("selectedTab", tab); intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(intent); finish(); }
    public final void showToast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    public final LinearLayout createCard() { LinearLayout layout = createVerticalLayout(); layout.setPadding(dp(16), dp(16), dp(16), dp(16)); layout.setBackground(UiStyles.cardBackground(this, 28)); UiStyles.applyElevation(layout, 4); return layout; }
    public final LinearLayout createHorizontalLayout() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }
    public final LinearLayout createVerticalLayout() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Both children use width 0 with weights 1 and 1.25, so the right button gets about 56% of the
     * space left after its 10dp margin.
     */
    public final LinearLayout createButtonRow(Button left, Button right) { LinearLayout row = createHorizontalLayout(); row.addView(left, new LinearLayout.LayoutParams(0, dp(50), 1)); LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, dp(50), 1.25f); rightParams.setMargins(dp(10), 0, 0, 0); row.addView(right, rightParams); return row; }
    /**
     * Full width, fixed height in dp, top margin only; for example, createParams(56, 16) gives a
     * 56dp-tall row placed 16dp below the previous view.
     */
    public final LinearLayout.LayoutParams createParams(int height, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(height)); params.setMargins(0, dp(topDp), 0, 0); return params; }
    /**
     * Full width, wrap-content height; only the left and top margins can be set, and the right and
     * bottom are always 0.
     */
    public final LinearLayout.LayoutParams createMargins(int leftDp, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(dp(leftDp), dp(topDp), dp(0), dp(0)); return params; }
    /**
     * Converts dp to pixels using the screen density, rounded to the nearest pixel; at density
     * 2.75, dp(18) is 49.5, which rounds to 50.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    public final TextView createTextView(String text, int sp, int color, boolean bold) { TextView textView = new TextView(this); textView.setText(text); textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); textView.setTextColor(color); if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return textView; }
    public final TextView createBadge(String text) { TextView badge = createTextView(text, 12, accentColor, true); badge.setGravity(Gravity.CENTER); badge.setPadding(dp(12), dp(8), dp(12), dp(8)); badge.setBackground(createRoundedBackground(Color.rgb(255, 242, 246), 16, strokeColor)); return badge; }
    public final LinearLayout createStepRow(String number, String text, boolean active) { LinearLayout row = createHorizontalLayout(); row.setGravity(Gravity.CENTER_VERTICAL); TextView numberView = createTextView(number, 12, active ? Color.WHITE : secondaryTextColor, true); numberView.setGravity(Gravity.CENTER); numberView.setBackground(createRoundedBackground(active ? accentColor : Color.rgb(242, 243, 247), 14, Color.TRANSPARENT)); row.addView(numberView, new LinearLayout.LayoutParams(dp(28), dp(28))); row.addView(createTextView(text, 14, active ? primaryTextColor : secondaryTextColor, active), createMargins(10, 0)); return row; }
    /**
     * Copies items into an unmodifiable list; a null entry throws NullPointerException before any
     * adapter is set.
     */
    public final Spinner createSpinner(String[] items) { Spinner spinner = new Spinner(this); spinner.setPadding(dp(10), 0, dp(8), 0); spinner.setBackground(UiStyles.cardBackground(this, 18)); ArrayList<String> list = new ArrayList<>(items.length); for (String item : items) { Objects.requireNonNull(item); list.add(item); } spinner.setAdapter(createAdapter(Collections.unmodifiableList(list))); return spinner; }
    public final ArrayAdapter<String> createAdapter(List<String> items) { ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); return adapter; }
    /**
     * Multi-line fields get at least 4 lines and top gravity; createLabeledRow relies on that
     * minLines value to give them a taller row.
     */
    public final EditText createEditText(String hint, boolean multiline) { EditText editText = new EditText(this); editText.setHint(hint); editText.setHintTextColor(Color.rgb(170, 172, 180)); editText.setTextColor(primaryTextColor); editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); editText.setPadding(dp(14), dp(10), dp(14), dp(10)); editText.setBackground(UiStyles.cardBackground(this, 18)); editText.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)); editText.setGravity(multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL); if (multiline) editText.setMinLines(4); return editText; }
    public final Button createPrimaryButton(String text) { Button button = new Button(this); button.setText(text); button.setTextColor(Color.WHITE); button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setAllCaps(false); button.setBackground(UiStyles.accentGradient(this, 19)); UiStyles.applyElevation(button, 6); return button; }
    public final Button createSecondaryButton(String text) { Button button = new Button(this); button.setText(text); button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); button.setTextColor(accentColor); button.setAllCaps(false); button.setGravity(Gravity.CENTER); button.setBackground(UiStyles.cardBackground(this, 22)); return button; }
    /**
     * A stroke color of Color.TRANSPARENT (0) means no border, which is how createStepRow draws
     * its filled number circles.
     */
    public final GradientDrawable createRoundedBackground(int color, int cornerDp, int strokeColor) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(cornerDp)); if (strokeColor != Color.TRANSPARENT) drawable.setStroke(dp(1), strokeColor); return drawable; }
    /**
     * Safe to call from the worker thread: the update is wrapped in StatusUpdateTask and run on
     * the UI thread. A null message with loading false is how the show methods clear loading.
     */
    public final void postStatus(String message, boolean loading) { runOnUiThread(new StatusUpdateTask(this, loading, message)); }
    /**
     * Sends the title and exception to TaskRunnable on the UI thread, so callers on the worker
     * thread can report failure directly.
     */
    public final void postError(String title, Exception error) { runOnUiThread(new TaskRunnable(this, title, error, 3)); }

    /**
     * Streams the content URI in 16 KB chunks and checks the running total after each read. With
     * maxBytes 20,000, the second 16,384-byte chunk brings the total to 32,768 and throws before
     * that chunk is written. A file of exactly maxBytes is accepted.
     */
    public final byte[] readBytes(Uri uri, int maxBytes) throws IOException { try (InputStream stream = getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) { if (stream == null) throw new IllegalStateException("无法读取所选文件"); byte[] buffer = new byte[16384]; int total = 0; int read; while ((read = stream.read(buffer)) >= 0) { total += read; if (total > maxBytes) throw new IllegalStateException("所选素材超过大小限制，请选择更小的文件"); output.write(buffer, 0, read); } return output.toByteArray(); } }
    /**
     * Any MIME type that is missing or not an image is labeled image/jpeg. Base64 NO_WRAP keeps
     * the data URL on one line.
     */
    public final String toDataUrl(Uri uri) throws IOException { String mime = getContentResolver().getType(uri); return "data:" + (mime == null || !mime.startsWith("image/") ? "image/jpeg" : mime) + ";base64," + Base64.encodeToString(readBytes(uri, MAX_REFERENCE_IMAGE_BYTES), Base64.NO_WRAP); }
    /**
     * Posts the file as multipart form data: a "kind" field, then the file part, then the closing
     * boundary. The MIME type falls back by kind, and the extension is chosen by the first
     * matching substring, so "audio/mpeg" with kind audio becomes ".mp3" while "video/mpeg"
     * becomes ".mpeg". A 401 triggers one session refresh and a single retry with retry set to
     * false, which stops any further recursion. It returns data.assetId and throws when the status
     * is not a success or the id is blank.
     */
    public final String uploadReferenceAsset(Uri uri, String kind, int maxBytes, boolean retry) throws IOException, JSONException { byte[] bytes = readBytes(uri, maxBytes); String mime = getContentResolver().getType(uri); if (mime == null || isBlank(mime)) mime = "image".equals(kind) ? "image/jpeg" : "video".equals(kind) ? "video/mp4" : "audio/mpeg"; String extension; if (mime.contains("png")) extension = ".png"; else if (mime.contains("webp")) extension = ".webp"; else if (mime.contains("mp4")) extension = ".mp4"; else if (mime.contains("quicktime")) extension = ".mov"; else if (mime.contains("wav")) extension = ".wav"; else if (mime.contains("mpeg")) extension = "audio".equals(kind) ? ".mp3" : ".mpeg"; else if (mime.contains("aac")) extension = ".aac"; else if ("image".equals(kind)) extension = ".jpg"; else if ("video".equals(kind)) extension = ".mp4"; else extension = ".mp3"; String boundary = "----StudiokitAndroid" + System.currentTimeMillis(); HttpURLConnection connection = ApiClient.openConnection2(apiBaseUrl + "/api/v1/videos/assets"); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setConnectTimeout(15000); connection.setReadTimeout(300000); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Authorization", "Bearer " + accessToken); connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary); try (OutputStream output = connection.getOutputStream()) { output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n" + kind + "\r\n").getBytes(StandardCharsets.UTF_8)); output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"studiokit-reference-" + kind + extension + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8)); output.write(bytes); output.write("\r\n".getBytes(StandardCharsets.UTF_8)); output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8)); } int statusCode = connection.getResponseCode(); InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream(); StringBuilder builder = new StringBuilder(); if (stream != null) { try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) builder.append(line); } } connection.disconnect(); if (statusCode == 401 && retry && refreshSession()) return uploadReferenceAsset(uri, kind, maxBytes, false); ApiResponse response = new ApiResponse(statusCode, 0, builder.toString()); if (!response.isSuccessStatus()) throw new IllegalStateException(response.extractErrorMessage()); JSONObject data = new JSONObject(response.body).optJSONObject("data"); String assetId = data == null ? "" : data.optString("assetId", ""); if (!isBlank(assetId)) return assetId; throw new IllegalStateException("参考图上传未得到服务器确认"); }

    /**
     * Returns false without any network call when there is no usable refresh token. On success it
     * saves both tokens; a response without refresh_token keeps the old one. It then calls the
     * session endpoint with the new access token and ignores that call's result. Any exception is
     * treated as a failed refresh.
     */
    public final boolean refreshSession() { if (refreshToken == null || isBlank(refreshToken)) return false; try { JSONObject body = new JSONObject(); body.put("refresh_token", refreshToken); ApiResponse response = sendRequest("POST", "/api/v1/auth/supabase/token?grant_type=refresh_token", body, false, null); if (!response.isSuccessStatus()) return false; JSONObject data = new JSONObject(response.body); String nextAccess = data.optString("access_token", ""); String nextRefresh = data.optString("refresh_token", refreshToken); if (isBlank(nextAccess)) return false; accessToken = nextAccess; refreshToken = nextRefresh; getSharedPreferences("brarolix-native-session", MODE_PRIVATE).edit().putString("accessToken", accessToken).putString("refreshToken", refreshToken).apply(); sendRequest("POST", "/api/v1/auth/session", null, true, null); return true; } catch (Exception error) { return false; } }
    /**
     * A generation call gets a random Idempotency-Key, and the one retry after a 401 and
     * successful refresh sends the same key. Non-generation calls send none. If the refresh fails,
     * the original 401 response is returned.
     */
    public final ApiResponse requestWithRetry(String method, String path, JSONObject body, boolean generation) throws IOException { String idempotency = generation ? UUID.randomUUID().toString() : null; ApiResponse response = sendRequest(method, path, body, true, idempotency); if (response.statusCode == 401 && refreshSession()) { response = sendRequest(method, path, body, true, idempotency); } return response; }
    /**
     * Content-Type is set and the JSON written only when a body is given. Status 400 and above
     * reads the error stream, and a null stream leaves the body empty. Lines are joined without
     * their line breaks, which is harmless for JSON. The status code is returned rather than
     * thrown, so callers decide what counts as failure.
     */
    public final ApiResponse sendRequest(String method, String path, JSONObject body, boolean authenticated, String idempotencyKey) throws IOException { HttpURLConnection connection = ApiClient.openConnection2(apiBaseUrl + path); connection.setRequestMethod(method); connection.setConnectTimeout(15000); connection.setReadTimeout(180000); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "StudiokitNativeAndroid/1.0.25"); if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey); if (authenticated && accessToken != null && !isBlank(accessToken)) connection.setRequestProperty("Authorization", "Bearer " + accessToken); if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) { writer.write(body.toString()); } } int statusCode = connection.getResponseCode(); InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream(); StringBuilder builder = new StringBuilder(); if (stream != null) { try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) builder.append(line); } } connection.disconnect(); return new ApiResponse(statusCode, 0, builder.toString()); }
    /**
     * A data URL is decoded from the text after its first comma; with no comma, indexOf gives -1
     * and the whole string is decoded. Any other source is fetched over HTTP. Every exception, and
     * any undecodable content, yields null.
     */
    public static Bitmap loadBitmap(String source) { try { if (source.startsWith("data:")) { byte[] bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT); return BitmapFactory.decodeByteArray(bytes, 0, bytes.length); } HttpURLConnection connection = ApiClient.openConnection2(source); connection.setConnectTimeout(15000); connection.setReadTimeout(60000); try (InputStream stream = connection.getInputStream()) { return BitmapFactory.decodeStream(stream); } finally { connection.disconnect(); } } catch (Exception error) { return null; } }
}
