/*
 * Shows a cover-picking screen that checks a stored session token and the intent's title, body and
 * tags, loads template styles from a JSON asset, builds its whole view tree in code, and draws
 * cover bitmaps on a canvas for a large preview and a row of four thumbnails. Identity strings
 * from AppHelpers.buildPostSignature tie a saved image Uri to the text, style and layout it was
 * drawn from, and publishing is enabled only while that identity matches the current one and the
 * Uri still opens. Saving runs on a single-thread executor through CoverSaveTask, with the
 * selection captured when the save is queued. Instance state carries the session identity,
 * selection and saved Uri across recreation, and onResume and saveCoverToAlbum recheck the token.
 */
package cn.brarolix.app.v2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.AppHelpers;
import app.ui.CoverSaveTask;
import app.ui.CoverSelectClickListener;
import app.ui.ExchangeClickListener;
import app.ui.UiStyles;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick a cover template and layout, save the rendered cover to the album and then
 * go on to publishing.
 */
public final class NoteCoverActivity extends Activity {
  public static final int DEFAULT_SELECTION = 0;
  /**
   * Request code that onRequestPermissionsResult matches; a granted answer retries
   * saveCoverToAlbum.
   */
  private static final int REQUEST_SAVE_COVER = 9450;

  /**
   * One worker thread, so queued save tasks run one after another; it is shut down in onDestroy.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public SharedPreferences prefs;
  public String accessToken;
  public String title;
  public String body;
  public String tags;
  public String industry;
  public JSONArray styles;
  public LinearLayout contentLayout;
  public ImageView previewView;
  public LinearLayout styleRow;
  public LinearLayout layoutRow;
  public TextView statusText;
  public Button downloadButton;
  public Button publishButton;
  public Uri savedImageUri;
  /**
   * Empty whenever savedImageUri is null; it is compared with currentIdentity to decide whether
   * the saved file still matches what is shown.
   */
  public String savedIdentity = "";
  /**
   * Clamped in onCreate to a valid index into styles; layoutIndex is clamped to 0..2, one per
   * layout button.
   */
  public int styleIndex;
  public int layoutIndex;
  /**
   * First style shown in the thumbnail row; refreshOptions wraps it modulo the style count.
   */
  public int styleOffset;
  /**
   * Set when a save is queued; while it is true, saveCoverToAlbum returns at once.
   */
  public boolean saving;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE);
    // A missing key gives an empty token, which the loop below treats as no session.
    accessToken = prefs.getString("accessToken", "");
    // The session needs a token with at least one non-whitespace code point.
    boolean hasToken = false;
    int length = accessToken.length();
    for (int offset = 0; offset < length; ) {
      int codePoint = accessToken.codePointAt(offset);
      if (!Character.isWhitespace(codePoint)) {
        hasToken = true;
        break;
      }
      // Steps by charCount so a surrogate pair, such as an emoji, advances two chars as one code
      // point.
      offset += Character.charCount(codePoint);
    }
    if (!hasToken) {
      finish();
      return;
    }
    // On recreation, the identity stored by onSaveInstanceState must match the one built from the
    // current token, so state saved under another token is never restored.
    String sessionIdentity = AppHelpers.buildPostSignature(accessToken, "session", "", 0, 0);
    if (savedInstanceState != null
        && !sessionIdentity.equals(
            savedInstanceState.getString("sessionIdentity", ""))) {
      finish();
      return;
    }
    title = getIntent().getStringExtra("title");
    body = getIntent().getStringExtra("body");
    tags = getIntent().getStringExtra("tags");
    industry = getIntent().getStringExtra("industry");
    // Title, body and tags are required; industry only falls back to a default label.
    if (title == null || body == null || tags == null) {
      finish();
      return;
    }
    if (industry == null) {
      industry = "图文笔记";
    }
    try {
      // The result is discarded; any exception it throws sends control to the catch below and
      // closes the screen.
      AppHelpers.buildPostText(title, body, tags);
      // Reads the whole asset in 4096-byte chunks, then decodes it as UTF-8 and parses a JSON
      // array; any IO or JSON error finishes the activity.
      try (InputStream input = getAssets().open("note-cover-styles.json");
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
        styles = new JSONArray(output.toString(StandardCharsets.UTF_8.name()));
      }
    } catch (Exception error) {
      finish();
      return;
    }
    if (savedInstanceState != null) {
      styleIndex = savedInstanceState.getInt("style");
      layoutIndex = savedInstanceState.getInt("layout");
    }
    // Clamps restored indices, e.g. with 5 styles a restored 7 becomes 4, and layout 5 becomes 2.
    styleIndex = Math.max(0, Math.min(styleIndex, styles.length() - 1));
    layoutIndex = Math.max(0, Math.min(layoutIndex, 2));

    LinearLayout outer = UiStyles.createVerticalLayout(this);
    outer.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {0xFFFFF2F6, 0xFFF7FBFF, 0xFFFFFFFF}));
    outer.setFitsSystemWindows(true);
    getWindow().setStatusBarColor(0xFFFFF6F9);
    getWindow().setNavigationBarColor(0xFFFFFFFF);
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

    LinearLayout header = UiStyles.createHorizontalLayout(this);
    header.setGravity(android.view.Gravity.CENTER_VERTICAL);
    header.setPadding(dp(12), dp(4), dp(16), dp(4));
    TextView back = createTextView("‹", 34, false);
    back.setGravity(android.view.Gravity.CENTER);
    back.setContentDescription("返回编辑笔记");
    // Back, swap, download and publish all use ExchangeClickListener with this activity and differ
    // only by the integer 0 to 3.
    back.setOnClickListener(new ExchangeClickListener(this, 0));
    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView heading = createTextView("选择笔记封面", 21, true);
    heading.setGravity(android.view.Gravity.CENTER);
    header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // An empty 48dp view matching the back button's width keeps the weighted heading centred.
    header.addView(new View(this), new LinearLayout.LayoutParams(dp(48), 1));
    outer.addView(header);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(false);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    contentLayout = UiStyles.createVerticalLayout(this);
    contentLayout.setPadding(dp(18), dp(12), dp(18), dp(18));
    scroll.addView(contentLayout);
    // Zero height with weight 1 lets the scroll area take whatever space the header and the action
    // panel added later leave.
    outer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout flow = UiStyles.createHorizontalLayout(this);
    flow.setGravity(android.view.Gravity.CENTER);
    // Step indicator: the cover step is filled coral with white bold text, the finished copy step
    // is coral text, the rest are grey.
    String[] flowLabels = new String[] {"文案 ✓", "—", "封面", "—", "发布"};
    for (String flowLabel : flowLabels) {
      TextView flowItem =
          createTextView(flowLabel, 13, "封面".equals(flowLabel));
      flowItem.setGravity(android.view.Gravity.CENTER);
      flowItem.setPadding(dp(12), dp(9), dp(12), dp(9));
      if ("封面".equals(flowLabel)) {
        flowItem.setTextColor(0xFFFFFFFF);
        flowItem.setBackground(createRoundedBackground(UiStyles.colorCoral, 0, 18));
      } else {
        flowItem.setTextColor("文案 ✓".equals(flowLabel) ? UiStyles.colorCoral : 0xFF93959D);
      }
      flow.addView(flowItem);
    }
    contentLayout.addView(flow, createTopMarginParams(0));

    LinearLayout card = UiStyles.createVerticalLayout(this);
    card.setPadding(dp(6), dp(6), dp(6), dp(6));
    card.setGravity(android.view.Gravity.CENTER);
    card.setBackground(createRoundedBackground(0xFFFFFFFF, 0, 22));
    card.setElevation(dp(3));
    previewView = new ImageView(this);
    previewView.setAdjustViewBounds(true);
    previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    previewView.setContentDescription("当前笔记封面预览，3比4");
    // Example: an 800dp tall screen gives 800 - 430 = 370, so the preview is 370 by 277dp; a 640dp
    // screen gives 210, clamped up to 250 by 187dp.
    int screenHeightDp =
        (int) (getResources().getDisplayMetrics().heightPixels
            / getResources().getDisplayMetrics().density);
    int previewHeight = Math.max(250, Math.min(370, screenHeightDp - 430));
    int previewWidth = previewHeight * 3 / 4;
    card.addView(previewView, new LinearLayout.LayoutParams(dp(previewWidth), dp(previewHeight)));
    LinearLayout.LayoutParams cardParams =
        new LinearLayout.LayoutParams(-2, -2);
    cardParams.gravity = android.view.Gravity.CENTER;
    cardParams.topMargin = dp(20);
    contentLayout.addView(card, cardParams);

    LinearLayout optionsTitleRow = UiStyles.createHorizontalLayout(this);
    optionsTitleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
    TextView optionsTitle = createTextView("模板风格", 17, true);
    optionsTitleRow.addView(
        optionsTitle, new LinearLayout.LayoutParams(0, -2, 1));
    TextView swap = createTextView("↻ 换一组", 13, false);
    swap.setTextColor(0xFF7C7F88);
    swap.setGravity(android.view.Gravity.CENTER);
    swap.setMinHeight(dp(48));
    swap.setPadding(dp(10), 0, 0, 0);
    swap.setOnClickListener(new ExchangeClickListener(this, 1));
    optionsTitleRow.addView(swap);
    contentLayout.addView(
        optionsTitleRow,
        createTopMarginParams(10));

    // Both rows start empty and are filled by refreshOptions, reached through resetPreview.
    styleRow = UiStyles.createHorizontalLayout(this);
    contentLayout.addView(styleRow, createTopMarginParams(0));

    layoutRow = UiStyles.createHorizontalLayout(this);
    layoutRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
    contentLayout.addView(layoutRow, createTopMarginParams(16));

    LinearLayout action = UiStyles.createVerticalLayout(this);
    action.setPadding(dp(16), dp(8), dp(16), dp(14));
    action.setBackground(createRoundedBackground(0xFFFFFFFF, 0, 22));
    action.setElevation(dp(8));
    statusText = createTextView("请先保存当前封面到相册", 12, false);
    statusText.setGravity(android.view.Gravity.CENTER);
    statusText.setMinHeight(dp(30));
    action.addView(statusText);
    LinearLayout buttons = UiStyles.createHorizontalLayout(this);
    downloadButton = createButton("↓ 下载封面", false);
    downloadButton.setOnClickListener(new ExchangeClickListener(this, 2));
    LinearLayout.LayoutParams downloadParams =
        new LinearLayout.LayoutParams(0, dp(52), 1);
    downloadParams.setMarginEnd(dp(10));
    buttons.addView(downloadButton, downloadParams);
    publishButton = createButton("↗ 立即发布", true);
    publishButton.setOnClickListener(new ExchangeClickListener(this, 3));
    buttons.addView(
        publishButton, new LinearLayout.LayoutParams(0, dp(52), 1));
    action.addView(buttons, createTopMarginParams(6));
    TextView hint = createTextView("复制文案后打开小红书，由你确认发布", 11, false);
    hint.setTextColor(0xFF92959B);
    hint.setGravity(android.view.Gravity.CENTER);
    action.addView(hint, createTopMarginParams(9));
    outer.addView(action);
    setContentView(outer);
    // Runs only after every view field is assigned, since it touches them all; it also clears
    // savedImageUri, so the restore below must come after it.
    resetPreview();
    if (savedInstanceState != null && savedInstanceState.getString("savedUri") != null) {
      savedImageUri = Uri.parse(savedInstanceState.getString("savedUri"));
      savedIdentity = savedInstanceState.getString("savedIdentity", "");
      // Publishing is re-enabled only when the restored file still opens and its identity equals
      // the current text and selection; otherwise the restored link is dropped.
      String capturedIdentity = currentIdentity();
      if (isSavedUriReadable()
          && capturedIdentity != null
          && capturedIdentity.equals(savedIdentity)) {
        publishButton.setEnabled(true);
        publishButton.setAlpha(1f);
        statusText.setTextColor(0xFF269451);
        statusText.setText("✓ 封面已保存到相册");
      } else {
        savedImageUri = null;
        savedIdentity = "";
      }
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Closes the screen once the stored token no longer equals the one read in onCreate.
    if (prefs != null && !isSessionValid()) {
      finish();
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored so onCreate can refuse to restore state under a different token.
    outState.putString(
        "sessionIdentity",
        AppHelpers.buildPostSignature(accessToken, "session", "", 0, 0));
    outState.putInt("style", styleIndex);
    outState.putInt("layout", layoutIndex);
    // The Uri and its identity are written only after a save, and onCreate rechecks both before
    // trusting them.
    if (savedImageUri != null) {
      outState.putString("savedUri", savedImageUri.toString());
      outState.putString("savedIdentity", savedIdentity);
    }
  }

  @Override
  public final void onDestroy() {
    // shutdown accepts no new tasks but lets an already queued task run to completion.
    executor.shutdown();
    super.onDestroy();
  }

  public final void resetPreview() {
    // Any call drops the link to the saved file and disables publishing, then redraws the preview
    // at 540 by 720 px and rebuilds the option rows.
    savedIdentity = "";
    savedImageUri = null;
    publishButton.setEnabled(false);
    publishButton.setAlpha(0.45f);
    statusText.setTextColor(0xFF858894);
    statusText.setText("请下载当前封面，保存成功后即可发布");
    previewView.setImageBitmap(renderCover(540, styleIndex, layoutIndex));
    refreshOptions();
  }

  /** Identifies the current title, body, tags, style and layout of the cover. */
  public final String currentIdentity() {
    return AppHelpers.buildPostSignature(title, body, tags, styleIndex, layoutIndex);
  }

  /** Checks that the saved cover Uri can still be opened. */
  public final boolean isSavedUriReadable() {
    if (savedImageUri == null) {
      return false;
    }
    // The stream is opened only to test access and is closed at once; a null stream or any
    // resolver exception counts as unreadable.
    try (InputStream input = getContentResolver().openInputStream(savedImageUri)) {
      return input != null;
    } catch (Exception error) {
      return false;
    }
  }

  /** Rebuilds the four visible template thumbnails and the layout choices. */
  public final void refreshOptions() {
    styleRow.removeAllViews();
    layoutRow.removeAllViews();
    for (int visible = 0; visible < 4; visible++) {
      // Example: with 6 styles and offset 4 the row shows styles 4, 5, 0, 1; with 3 styles and
      // offset 0 it shows 0, 1, 2, 0.
      int actualIndex = (styleOffset + visible) % styles.length();
      LinearLayout option = UiStyles.createVerticalLayout(this);
      option.setGravity(android.view.Gravity.CENTER);
      option.setPadding(dp(3), dp(3), dp(3), dp(3));
      // The selected style gets a tinted fill and coral border; others get a transparent fill and
      // a transparent border, which still occupies 1dp because its colour is not 0.
      option.setBackground(
          createRoundedBackground(
              actualIndex == styleIndex ? 0xFFFFF1F4 : 0x00FFFFFF,
              actualIndex == styleIndex ? UiStyles.colorCoral : 0x00FFFFFF,
              12));
      ImageView thumb = new ImageView(this);
      thumb.setAdjustViewBounds(true);
      // Thumbnails are drawn at 180 by 240 px with the current layout, so they preview the chosen
      // layout too.
      thumb.setImageBitmap(renderCover(180, actualIndex, layoutIndex));
      option.addView(thumb, new LinearLayout.LayoutParams(-1, dp(105)));
      TextView label =
          createTextView(
              styles.optJSONObject(actualIndex).optString("resultLabel")
                  + (actualIndex == styleIndex ? " ✓" : ""),
              11,
              actualIndex == styleIndex);
      label.setMaxLines(2);
      label.setGravity(android.view.Gravity.CENTER);
      label.setMinHeight(dp(32));
      option.addView(label);
      option.setContentDescription(
          styles.optJSONObject(actualIndex).optString("label")
              + (actualIndex == styleIndex ? "，已选" : ""));
      // The third argument is 0 here and 1 for the layout buttons below.
      option.setOnClickListener(new CoverSelectClickListener(this, actualIndex, 0));
      LinearLayout.LayoutParams optionParams =
          new LinearLayout.LayoutParams(0, -2, 1);
      if (visible > 0) {
        optionParams.setMarginStart(dp(6));
      }
      styleRow.addView(option, optionParams);
    }
    TextView typesetting =
        createTextView("排版", 14, true);
    layoutRow.addView(typesetting, new LinearLayout.LayoutParams(dp(42), -2));
    String[] layouts = new String[] {"左上", "居中", "标签"};
    for (int option = 0; option < layouts.length; option++) {
      TextView button = createTextView(layouts[option], 14, layoutIndex == option);
      button.setGravity(android.view.Gravity.CENTER);
      button.setMinHeight(dp(48));
      button.setTextColor(layoutIndex == option ? UiStyles.colorCoral : 0xFF636773);
      button.setBackground(
          createRoundedBackground(
              layoutIndex == option ? 0xFFFFEFF3 : 0xFFFFFFFF,
              layoutIndex == option ? UiStyles.colorCoral : 0xFFE5E5EB,
              12));
      button.setOnClickListener(new CoverSelectClickListener(this, option, 1));
      LinearLayout.LayoutParams buttonParams =
          new LinearLayout.LayoutParams(0, dp(48), 1);
      // Every layout button, the first included, gets a start margin that also separates it from
      // the label.
      buttonParams.setMarginStart(dp(6));
      layoutRow.addView(button, buttonParams);
    }
  }

  /** Draws a 3:4 cover for the given style and layout, scaled from a 1080 px wide canvas. */
  public final Bitmap renderCover(int outputWidth, int styleIndex, int layoutIndex) {
    JSONObject style = styles.optJSONObject(styleIndex);
    // Height is width times 4 over 3 in integer math: 540 gives 720 and 180 gives 240.
    Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputWidth * 4 / 3, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // All drawing below uses a 1080 by 1440 coordinate space; for 540 px output the scale is 0.5.
    float scale = outputWidth / 1080f;
    canvas.scale(scale, scale);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.parseColor(style.optString("background")));
    canvas.drawRect(0, 0, 1080, 1440, paint);
    paint.setColor(Color.parseColor(style.optString("panel")));
    canvas.drawRoundRect(48, 48, 1032, 1392, 36, 36, paint);
    int accent = Color.parseColor(style.optString("accent"));
    paint.setColor(accent);
    // Alpha 35 out of 255 makes the two accent circles, placed partly off the top-right and
    // bottom-left corners, faint.
    paint.setAlpha(35);
    canvas.drawCircle(1040, 40, 310, paint);
    canvas.drawCircle(20, 1410, 280, paint);
    paint.setAlpha(255);
    // Layout 2 draws a wide accent banner behind the industry label with white text; the other
    // layouts draw a thin accent bar above accent-coloured text.
    RectF frame =
        layoutIndex == 2 ? new RectF(80, 110, 1000, 265) : new RectF(92, 110, 260, 128);
    canvas.drawRoundRect(frame, layoutIndex == 2 ? 20 : 9, layoutIndex == 2 ? 20 : 9, paint);
    TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    labelPaint.setTextSize(34);
    labelPaint.setColor(layoutIndex == 2 ? 0xFFFFFFFF : accent);
    labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    // Cuts the industry label to 16 UTF-16 chars.
    String safeIndustry = industry.length() > 16 ? industry.substring(0, 16) : industry;
    canvas.drawText(safeIndustry, 110, layoutIndex == 2 ? 205 : 204, labelPaint);

    TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    titlePaint.setColor(Color.parseColor(style.optString("text")));
    titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
    String printableTitle = title;
    // Titles over 120 code points become 119 code points plus an ellipsis; offsetByCodePoints
    // keeps surrogate pairs whole.
    if (printableTitle.codePointCount(0, printableTitle.length()) > 120) {
      printableTitle = printableTitle.substring(0, printableTitle.offsetByCodePoints(0, 119)) + "…";
    }
    StaticLayout chosenLayout = null;
    // Tries sizes 108, 105 and so on down to 30, which is 27 layouts, and stops at the first under
    // 620 high; if none fits, the size-30 layout is used even though it is taller.
    for (int fontSize = 108; fontSize >= 30; fontSize -= 3) {
      titlePaint.setTextSize(fontSize);
      StaticLayout titleLayout =
          StaticLayout.Builder.obtain(printableTitle, 0, printableTitle.length(), titlePaint, 860)
              .setAlignment(
                  layoutIndex == 1
                      ? Layout.Alignment.ALIGN_CENTER
                      : Layout.Alignment.ALIGN_NORMAL)
              .setIncludePad(false)
              .setLineSpacing(14, 1)
              .build();
      chosenLayout = titleLayout;
      if (titleLayout.getHeight() < 620) {
        break;
      }
    }
    // Centred layout places the block in the middle of a 620-high band from 300, e.g. height 400
    // gives 300 + 110 = 410; other layouts start at 310.
    float titleTop = layoutIndex == 1 ? 300 + (620 - chosenLayout.getHeight()) / 2f : 310;
    canvas.save();
    canvas.translate(110, titleTop);
    chosenLayout.draw(canvas);
    canvas.restore();

    // Keeps the summary between 790 and 1050: title top 310 with height 300 gives 675, raised to
    // 790; height 600 gives 975.
    float summaryTop = Math.min(1050, Math.max(790, titleTop + chosenLayout.getHeight() + 65));
    paint.setColor(accent);
    paint.setAlpha(22);
    canvas.drawRoundRect(92, summaryTop - 25, 988, summaryTop + 235, 24, 24, paint);
    paint.setAlpha(255);
    TextPaint summaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    summaryPaint.setTextSize(34);
    summaryPaint.setColor(Color.parseColor(style.optString("muted")));
    // Runs of whitespace, newlines included, become single spaces, so the summary flows as one
    // paragraph cut to three lines with an ending ellipsis.
    String summary = body.replaceAll("\\s+", " ");
    StaticLayout summaryLayout =
        StaticLayout.Builder.obtain(summary, 0, summary.length(), summaryPaint, 850)
            .setMaxLines(3)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false)
            .setLineSpacing(8, 1)
            .build();
    canvas.save();
    canvas.translate(125, summaryTop);
    summaryLayout.draw(canvas);
    canvas.restore();

    paint.setColor(accent);
    canvas.drawRoundRect(110, 1300, 600, 1310, 5, 5, paint);
    canvas.save();
    // Rotation by minus 8 degrees about 875, 1260 applies only to the decorative card and its
    // three bars, since save and restore bracket it.
    canvas.rotate(-8f, 875, 1260);
    paint.setAlpha(50);
    canvas.drawRoundRect(785, 1185, 980, 1345, 20, 20, paint);
    paint.setAlpha(255);
    canvas.drawRoundRect(805, 1215, 947, 1225, 5, 5, paint);
    canvas.drawRoundRect(805, 1245, 920, 1255, 5, 5, paint);
    canvas.drawRoundRect(805, 1275, 935, 1285, 5, 5, paint);
    canvas.restore();
    return bitmap;
  }

  public final void saveCoverToAlbum() {
    if (!isSessionValid() || saving) {
      return;
    }
    String currentPreview = currentIdentity();
    // If the same identity is already saved and its file still opens, only the status changes and
    // nothing is queued.
    if (isSavedUriReadable() && currentPreview != null && currentPreview.equals(savedIdentity)) {
      statusText.setText("当前封面已保存到相册，无需重复下载");
      return;
    }
    saving = true;
    downloadButton.setEnabled(false);
    publishButton.setEnabled(false);
    statusText.setText("正在生成封面并保存到相册…");
    // The selection and its identity are captured now and passed to the task, so taps made while
    // it runs don't change what it was given.
    int selectedStyle = styleIndex;
    int selectedLayout = layoutIndex;
    String expectedIdentity = currentIdentity();
    executor.execute(new CoverSaveTask(this, selectedStyle, selectedLayout, expectedIdentity));
  }

  public final boolean isSessionValid() {
    // Valid only while the activity is alive and the stored token still equals the one read in
    // onCreate.
    return !isFinishing() && !isDestroyed() && accessToken.equals(prefs.getString("accessToken", ""));
  }

  @Override
  public final void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_SAVE_COVER) {
      // An empty result array, as from a cancelled request, counts as denied.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        saveCoverToAlbum();
      } else {
        statusText.setText("未获得保存权限，封面尚未保存，可允许权限后重试");
      }
    }
  }

  public final int dp(int value) {
    // Rounds to the nearest pixel, e.g. 6dp at density 2.75 is 16.5, giving 17.
    return Math.round(
        value * getResources().getDisplayMetrics().density);
  }

  public final Button createButton(String text, boolean primary) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    // Sets both the TextView and the View minimum height, so a 52dp floor holds under either
    // check.
    button.setMinHeight(dp(52));
    button.setMinimumHeight(dp(52));
    button.setPadding(dp(8), dp(8), dp(8), dp(8));
    button.setGravity(android.view.Gravity.CENTER);
    // With no state list animator, the button shows no press elevation animation over its flat
    // background.
    button.setStateListAnimator(null);
    button.setTextColor(primary ? 0xFFFFFFFF : UiStyles.colorCoral);
    GradientDrawable background;
    if (primary) {
      background =
          new GradientDrawable(
              GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFFF8A7A, 0xFFFF416B});
      background.setCornerRadius(dp(14));
    } else {
      background = createRoundedBackground(0xFFFFFFFF, UiStyles.colorCoral, 14);
    }
    button.setBackground(background);
    return button;
  }

  public final TextView createTextView(String text, int sizeSp, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(UiStyles.colorInk);
    if (bold) {
      view.setTypeface(Typeface.DEFAULT_BOLD);
    }
    return view;
  }

  public final GradientDrawable createRoundedBackground(
      int fillColor, int strokeColor, int radiusDp) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(fillColor);
    background.setCornerRadius(dp(radiusDp));
    // Only a stroke colour of exactly 0 skips the 1dp border.
    if (strokeColor != 0) {
      background.setStroke(dp(1), strokeColor);
    }
    return background;
  }

  public final LinearLayout.LayoutParams createTopMarginParams(int dpTop) {
    // Full width and content height, with only the top margin set.
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(dpTop);
    return params;
  }
}
