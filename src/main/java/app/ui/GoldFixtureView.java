/*
 * Hosts a full-screen treasure-chest screen that runs in one of two modes. In the local fixture
 * mode, a phase string moves through locked, opening, world, revealing and result on fixed timers,
 * and a "recorded" flag is kept in private SharedPreferences. In QA mode, prefs stay null, and
 * phase, balance and button state come from PreviewState records passed to bindRecord and from a
 * ChestSession controller. Artwork is decoded into a shared bitmap cache, both on the calling
 * thread and through a background JobTracker reload. refreshViews re-renders every label and
 * enable flag from phase, ready and loadFailed after each change.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ActionClickListener3;
import app.core.AppUpdateStates;
import app.core.BitmapWriter;
import app.core.ClickRunner;

import cn.brarolix.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoldFixtureView extends LinearLayout {
    /**
     * Kept in the same order as the animal switch in refreshQaViews, which maps each key to the
     * label at the same index.
     */
    public static final String[] ANIMAL_KEYS = {"pig", "cow", "sheep", "chicken", "tiger", "deer"};
    public static final String[] ANIMAL_LABELS = {"猪", "牛", "羊", "鸡", "虎", "鹿"};

    /**
     * Runs the timed phase transitions and refreshTask on the UI thread; onDetachedFromWindow
     * clears every pending message on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by artwork name without folder or extension. It is read and written on the UI thread
     * by getArtwork, and startLoading hands its worker a copy.
     */
    public final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    public final JobTracker artworkLoader = new JobTracker();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Null in QA mode, so every prefs access below sits behind a qaMode check or short-circuit.
     */
    public final SharedPreferences prefs;
    public final String entryMode;
    public final String qaRunId;
    public final boolean qaMode;
    public final TextView headlineView;
    public final TextView hintView;
    public final TextView balanceLabel;
    public final TextView balanceValue;
    public final TextView footerView;
    public final Button actionButton;
    public final ChestStageView boxView;
    public final ImageView backIcon;
    public final Button rulesButton;
    public final Button collectionButton;
    public final FrameTickTask refreshTask = new FrameTickTask(this,0);
    /**
     * One of "locked", "opening", "world", "revealing" or "result" in fixture mode; in QA mode it
     * is whatever ChestViewState.status carries.
     */
    public String phase;
    /**
     * ready gates almost every control; loadFailed turns the action button into a retry button
     * while ready is false.
     */
    public boolean ready;
    public boolean loadFailed;
    public PreviewState pendingRecord;
    public ChestViewState state;
    /**
     * Set by the sweep animator's listener, cycling 0 to 1; it stays 0 when system animations are
     * off.
     */
    public float animProgress;
    public ChestSession controller;
    public ValueAnimator sweepAnimator;
    /**
     * Both timestamps use the SystemClock.uptimeMillis base so they line up with
     * Handler.postAtTime deadlines.
     */
    public long openingStartMillis;
    public long revealStartMillis;
    public DetailDialog dialog;

    public GoldFixtureView(Context context, String status, String entryMode, Runnable back, String isolatedQaRunId, boolean brarolixQaMode) {
        super(context);
        // The isolated fixture flow may only be constructed in a debuggable build.
        if (!brarolixQaMode && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) throw new IllegalStateException("Gold fixtures are debug-only");
        qaMode = brarolixQaMode;
        this.entryMode = entryMode;
        String preferenceName = "baobao-gold-isolated-fixture";
        if (isolatedQaRunId != null && !isolatedQaRunId.isEmpty()) {
            // Only 1 to 64 letters, digits, underscores or hyphens are allowed, so a run id of
            // "run_7" gives the preference file "baobao-gold-isolated-fixture-run_7". A null or
            // empty id keeps the base name.
            if (!isolatedQaRunId.matches("[A-Za-z0-9_-]{1,64}")) {
                throw new IllegalArgumentException("Invalid isolated QA run");
            }
            preferenceName = preferenceName + "-" + isolatedQaRunId;
        }
        qaRunId = isolatedQaRunId;
        prefs = brarolixQaMode ? null : context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // In fixture mode, a stored recorded flag jumps straight to "result" unless the caller
        // asked for "world". For example, status "locked" with recorded true starts in "result".
        // In QA mode the passed status is used as is, and prefs is never touched.
        phase = !brarolixQaMode && prefs.getBoolean("recorded", false) && !"world".equals(status) ? "result" : status;
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(UiStyles.colorBlush);
        setPadding(dp(10), 0, dp(10), dp(12));
        // These three are decoded synchronously into the cache here. onDraw reads
        // "app-world-background" straight from the cache, so it must be present before the first
        // draw.
        getArtwork("app-world-background");
        getArtwork("chest-closed");
        getArtwork("pen-key");
        TextView banner = createText(brarolixQaMode
                ? "账号数据以服务器记录为准 · 虚拟收藏"
                : "隔离视觉样例 · 无真实扣币或开奖", 10, UiStyles.colorGray, false);
        banner.setGravity(Gravity.CENTER);

        LinearLayout topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        backIcon = UiStyles.createIconView(context, R.drawable.ic_phosphor_caret_right);
        backIcon.setRotation(180f);
        backIcon.setContentDescription("返回个人中心");
        backIcon.setFocusable(true);
        backIcon.setPadding(dp(10), dp(10), dp(10), dp(10));
        backIcon.setOnClickListener(new ActionClickListener3(this, back, 8));
        topBar.addView(backIcon, new LayoutParams(dp(44), dp(44)));
        topBar.addView(createText("爆爆金", 16, UiStyles.colorInk, true), new LayoutParams(0, -2, 1f));
        rulesButton = createButton("活动规则", new ViewStateTask(this,0));
        topBar.addView(rulesButton, new LayoutParams(dp(72), dp(44)));
        collectionButton = createButton("我的收藏", new ViewStateTask(this,1));
        topBar.addView(collectionButton, new LayoutParams(dp(72), dp(44)));
        addView(topBar);

        headlineView = createText("", 21, UiStyles.colorInk, true);
        headlineView.setGravity(Gravity.CENTER);
        headlineView.setPadding(0, 0, 0, 0);
        addView(headlineView, new LayoutParams(-1, -2));

        SpannableString price = new SpannableString("一级代理专属 · 每次消耗300,000爆爆金");
        String priceText = price.toString();
        int priceStart = priceText.indexOf("300,000");
        // The span runs from the number to the end of the text, so both the amount and the
        // currency word after it are coloured.
        price.setSpan(new ForegroundColorSpan(UiStyles.colorCoral), priceStart, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView priceView = createText("", 11, UiStyles.colorGray, false);
        priceView.setText(price);
        priceView.setGravity(Gravity.CENTER);
        addView(priceView, new LayoutParams(-1, dp(21)));

        boxView = new ChestStageView(this,context);
        addView(boxView, new LayoutParams(-1, -2, 1f));

        hintView = createText("", 11, UiStyles.colorSlate, false);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(dp(6), dp(3), dp(6), dp(2));
        addView(hintView, new LayoutParams(-1, -2));

        LinearLayout stats = new LinearLayout(context);
        stats.setGravity(Gravity.CENTER_VERTICAL);
        stats.setPadding(dp(10), dp(6), dp(12), dp(6));
        stats.setBackground(UiStyles.createCardBackground(context, 19));
        ImageView medal = new ImageView(context);
        medal.setImageBitmap(getArtwork("gold-balance-medallion-v22"));
        medal.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stats.addView(medal, new LayoutParams(dp(48), dp(54)));
        LinearLayout balanceText = new LinearLayout(context);
        balanceText.setOrientation(LinearLayout.VERTICAL);
        balanceLabel = createText(brarolixQaMode ? "账号余额" : "示例余额", 11, UiStyles.colorGray, false);
        balanceText.addView(balanceLabel);
        balanceValue = createText(brarolixQaMode ? "待确认" : "600,000", 24, UiStyles.colorInk, true);
        balanceValue.setSingleLine(true);
        // Shrinks the balance in 1 sp steps from 24 down to 14 sp so long amounts stay on one
        // line.
        balanceValue.setAutoSizeTextTypeUniformWithConfiguration(14, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        balanceText.addView(balanceValue, new LayoutParams(-1, dp(34)));
        stats.addView(balanceText, new LayoutParams(dp(90), -2));

        actionButton = new Button(context);
        actionButton.setAllCaps(false);
        actionButton.setTextSize(18);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTypeface(null, Typeface.BOLD);
        actionButton.setSingleLine(true);
        actionButton.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        actionButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        actionButton.setPadding(dp(16), 0, dp(16), 0);
        actionButton.setBackground(makeGlassRipple(context, getArtwork("action-glass-v22")));
        // Clearing the tint keeps the theme's button tint from recolouring the glass bitmap.
        actionButton.setBackgroundTintList(null);
        UiStyles.applyElevation(actionButton, 2);
        actionButton.setOutlineProvider(new ClipOutlineProvider(1));
        actionButton.setClipToOutline(true);
        Drawable giftIcon = context.getDrawable(R.drawable.ic_phosphor_gift);
        giftIcon.setBounds(0, 0, dp(23), dp(23));
        actionButton.setCompoundDrawables(giftIcon, null, null, null);
        actionButton.setCompoundDrawablePadding(dp(6));
        actionButton.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
        actionButton.setOnClickListener(view -> onActionClicked());
        stats.addView(actionButton, new LayoutParams(0, dp(58), 1f));
        addView(stats, new LayoutParams(-1, dp(78)));

        footerView = createText("抽奖动画 6 秒 · 精彩即将揭晓", 11, UiStyles.colorGray, false);
        footerView.setGravity(Gravity.CENTER);
        addView(footerView, new LayoutParams(-1, dp(20)));
        // The notice banner is appended last, below the footer, and only in fixture mode.
        if (!brarolixQaMode) addView(banner, new LayoutParams(-1, dp(16)));
        // Runs once every view field is assigned. refreshViews returns early while headlineView is
        // still null.
        refreshViews();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view reattached after a failed or cancelled load starts a fresh load here.
        if (!ready) startLoading();
        // With system animations disabled, the sweep stays frozen at 0, and one redraw shows that
        // static frame.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            animProgress = 0f;
            boxView.invalidate();
            return;
        }
        // A new 12-second linear loop is created on each attach; the detach path cancels it.
        sweepAnimator = ValueAnimator.ofFloat(0f, 1f);
        sweepAnimator.setDuration(12_000);
        sweepAnimator.setInterpolator(new LinearInterpolator());
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.addUpdateListener(new ProgressAnimationListener(this));
        sweepAnimator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        if (controller != null) controller.close();
        // In QA mode, detaching drops the session, record and state and falls back to "locked". A
        // later click therefore does nothing until a new controller and record arrive.
        if (qaMode) {
            controller = null;
            pendingRecord = null;
            state = null;
            phase = "locked";
            refreshQaViews();
        }
        artworkLoader.cancelAll();
        if (dialog != null) dialog.dismiss();
        // Removes the delayed phase transitions and any queued refreshTask, so none fire after
        // detach.
        mainHandler.removeCallbacksAndMessages(null);
        if (sweepAnimator != null) sweepAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap background = bitmapCache.get("app-world-background");
        float width = getWidth();
        float height = getHeight();
        // Center-crop scaling: the larger ratio makes the bitmap cover both dimensions. For
        // example, a 1080x2000 view and a 540x900 bitmap give scale max(2, 2.22) = 2.22, so the
        // bitmap is drawn 1200x2000 starting at x = -60, and 60 px is cut from each side.
        float scale = Math.max(width / background.getWidth(), height / background.getHeight());
        float backgroundWidth = background.getWidth() * scale;
        float backgroundHeight = background.getHeight() * scale;
        canvas.drawBitmap(background, null, new RectF((width - backgroundWidth) / 2, (height - backgroundHeight) / 2, (width + backgroundWidth) / 2, (height + backgroundHeight) / 2), paint);
    }

    public final void startLoading() {
        // Resetting the flags and refreshing first shows the "preparing" text and disables the
        // controls while the worker runs.
        ready = false;
        loadFailed = false;
        refreshViews();
        JobTracker loader = artworkLoader;
        HashMap<String, Bitmap> cache = bitmapCache;
        BitmapWriter decoder = new BitmapWriter(this);
        ResultConsumer2 onLoaded = new ResultConsumer2(this, 0);
        ResultConsumer2 onFailed = new ResultConsumer2(this, 1);
        // Holding the tracker's lock makes cancelling the old job, reading its version, and
        // installing the new executor and task one step for any code that locks the same tracker.
        synchronized (loader) {
            loader.cancelAll();
            // Read after cancelAll, this generation is passed to the task together with both
            // result callbacks.
            long generation = loader.version;
            // The worker decodes into a copy so the UI thread keeps sole use of the cache.
            HashMap<String, Bitmap> snapshot = new HashMap<>(cache);
            // Each load gets its own single-thread executor, which is stored on the tracker so a
            // later cancelAll can reach it.
            ExecutorService service = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
            loader.executor = service;
            loader.pendingTask = service.submit(new V2ActionTask(loader, snapshot, decoder, service, generation, onLoaded, onFailed, 0));
        }
    }

    public final void refreshQaViews() {
        boolean locked = "locked".equals(phase);
        // Here "opening" also covers "locked", so both phases hide the footer and show the key
        // instructions.
        boolean opening = locked || "opening".equals(phase);
        boolean recordedResult = state != null && state.worldRecord != null && !"revealing".equals(phase);
        headlineView.setText(opening ? "滑动笔钥匙 · 开启宝箱" : "result".equals(phase) ? "已获得虚拟收藏" : "开启盲盒 · 解锁珍藏世界");
        balanceLabel.setText(state == null ? "账号余额" : state.balanceLabel);
        balanceValue.setText(state == null ? "待确认" : state.balanceText);
        actionButton.setText(state == null ? "正在读取账号" : state.actionLabel);
        if (!ready) actionButton.setText(loadFailed ? "重新加载展示素材" : "正在准备素材");
        // Enabled either to retry a failed load or, once ready, when the current state reports
        // needsSync; otherwise it is dimmed to 65% alpha.
        actionButton.setEnabled(loadFailed || (ready && state != null && state.needsSync));
        actionButton.setAlpha(actionButton.isEnabled() ? 1f : 0.65f);
        rulesButton.setEnabled(ready);
        collectionButton.setEnabled(ready && state != null);
        backIcon.setContentDescription("result".equals(phase) ? "返回盲盒世界" : "返回个人中心");
        footerView.setVisibility(opening ? View.GONE : View.VISIBLE);
        footerView.setText(recordedResult ? "原收藏结果已确认 · 不会再次抽取" : "revealing".equals(phase) ? "正在揭晓 · 动画不决定收藏结果" : "抽奖动画 6 秒 · 精彩即将揭晓");
        String animalName = "";
        // An unknown animal leaves the animal name empty.
        if (state != null && state.worldRecord != null && state.worldRecord.animal != null) switch (state.worldRecord.animal) {
            case "pig": animalName = "猪"; break;
            case "cow": animalName = "牛"; break;
            case "sheep": animalName = "羊"; break;
            case "chicken": animalName = "鸡"; break;
            case "tiger": animalName = "虎"; break;
            case "deer": animalName = "鹿"; break;
        }
        // A non-empty server message takes priority over every phase hint, and the not-ready texts
        // below override both.
        hintView.setText(state != null && !state.message.isEmpty() ? state.message : opening ? "将笔钥匙滑入锁心 · 开箱动画1秒" : "revealing".equals(phase) ? "结果已确认 · 正在展示6秒揭晓动画" : "result".equals(phase) ? animalName + " · 虚拟收藏已记录，无需填写地址" : "北京时间每月15日21:00–21:30 · 每月一次");
        // The hint's second part is appended only in the result phase.
        if ("result".equals(phase) && state != null && state.hint != null) hintView.append(" · " + state.hint.second);
        if (!ready) hintView.setText(loadFailed ? "展示素材未加载完成，请重试" : "正在准备展示素材，请稍候");
        boxView.setContentDescription(opening ? "玻璃宝箱与笔钥匙，滑动或双击开启" : "result".equals(phase) ? animalName + "虚拟收藏" : "猪、牛、羊、鸡、虎、鹿六种虚拟收藏");
        // Tapping the chest works only in the locked phase, with artwork ready and a state that
        // needs sync, which mirrors the action button's case-1 path.
        boxView.setClickable(locked && ready && state != null && state.needsSync);
        boxView.invalidate();
    }

    public final void onActionClicked() {
        // While artwork is missing, a click only retries, and only after a failure; during a load
        // it is ignored.
        if (!ready) {
            if (loadFailed) startLoading();
            return;
        }
        if (qaMode) {
            // Codes not handled by the switch, and any click without a controller or a syncing
            // state, do nothing.
            if (controller != null && state != null && state.needsSync) {
                switch (AppUpdateStates.ordinal(state.actionType)) {
                    case 1:
                        controller.startOpening();
                        break;
                    case 2:
                        controller.resolvePending();
                        // A draw blocked with "not_first_agent" also opens the permission dialog
                        // after resolving.
                        if ("not_first_agent".equals(state.drawBlockReason)) showDialog("permission");
                        break;
                    case 3: {
                        // The session and the client are locked one after the other, never nested.
                        ChestSession session = controller;
                        GoldClient client;
                        // The session is locked only long enough to take its current client; the
                        // client is then locked separately.
                        synchronized (session) {
                            if (!session.isReady()) return;
                            client = session.current;
                        }
                        synchronized (client) {
                            // The move to "result" happens only for an open client in "world" that
                            // holds a receipt. Setting phaseDeadline to -1 clears its timer, and
                            // the snapshot is published after the lock is released.
                            if (client.closed || !"world".equals(client.state) || client.receipt == null) return;
                            client.state = "result";
                            client.phaseDeadline = -1;
                        }
                        client.publishSnapshot();
                        break;
                    }
                    case 4:
                        showDialog("collection");
                        break;
                    case 5: {
                        ChestSession session = controller;
                        GoldClient client;
                        synchronized (session) {
                            if (!session.isReady()) return;
                            client = session.current;
                        }
                        synchronized (client) {
                            // Recovery starts only for an open, busy, inactive client in
                            // "uncertain" with a valid pending token. start("recover") runs
                            // outside the client lock.
                            if (client.closed || !client.busy || client.active
                                    || !"uncertain".equals(client.state)
                                    || !GoldClient.isValidToken(client.pendingToken)) return;
                        }
                        client.start("recover");
                        break;
                    }
                    case 6:
                        controller.reset();
                        break;
                }
            }
            return;
        }
        if ("locked".equals(phase)) {
            // The opening phase lasts exactly 1 s: ViewStateTask 2 is scheduled at the uptime
            // deadline openingStartMillis + 1000.
            phase = "opening";
            openingStartMillis = SystemClock.uptimeMillis();
            SystemClock.uptimeMillis();
            mainHandler.postAtTime(new ViewStateTask(this,2), (openingStartMillis) + 1_000);
            refreshViews();
        } else if ("world".equals(phase)) {
            // Once recorded, "world" only switches to the stored result and schedules no reveal.
            if (prefs.getBoolean("recorded", false)) {
                phase = "result";
                refreshViews();
            } else if ("first".equals(entryMode)) {
                // The flag is written before the 6 s reveal starts, so leaving mid-reveal still
                // counts as recorded and reopens in "result".
                prefs.edit().putBoolean("recorded", true).apply();
                phase = "revealing";
                revealStartMillis = SystemClock.uptimeMillis();
                SystemClock.uptimeMillis();
                mainHandler.postAtTime(new ViewStateTask(this,3), (revealStartMillis) + 6_000);
                refreshViews();
            } else {
                // Entry modes other than "first" cannot draw and get the permission dialog
                // instead.
                showDialog("permission");
            }
        } else if ("result".equals(phase)) {
            showDialog("collection");
        }
    }

    /**
     * Only one dialog exists at a time. A request while one is showing is ignored, even for a
     * different mode.
     */
    public final void showDialog(String mode) {
        if (!ready) return;
        if (dialog == null || !dialog.isShowing()) {
            // QA mode passes the live state and a ViewStateTask callback. Fixture mode passes only
            // a recorded flag, which is true when prefs say so or the phase is already "result".
            dialog = qaMode
                    ? new DetailDialog(getContext(), mode, false, state, this::getArtwork, new ViewStateTask(this,4), true)
                    : new DetailDialog(getContext(), mode, prefs.getBoolean("recorded", false) || "result".equals(phase), null, this::getArtwork, null, false);
            // The background sweep is paused while the dialog is open.
            if (sweepAnimator != null && sweepAnimator.isStarted()) sweepAnimator.pause();
            dialog.setOnDismissListener(new DismissCallback(this,0));
            dialog.show();
        }
    }

    public final Button createButton(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextSize(11);
        button.setAllCaps(false);
        button.setTextColor(UiStyles.colorSlate);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(new ClickRunner(action, 1));
        return button;
    }

    public final TextView createText(String text, int size, int color, boolean bold) {
        return UiStyles.createTextView(getContext(), text, size, color, bold);
    }

    public final int dp(float value) {
        return UiStyles.dpToPx(getContext(), value);
    }

    public final Bitmap getArtwork(String key) {
        // containsKey is used rather than a null check, so each key is decoded at most once per
        // cache.
        if (bitmapCache.containsKey(key)) {
            return bitmapCache.get(key);
        }
        // loadArtwork throws rather than returning null, so a failed key is never cached and the
        // next call retries the decode.
        Bitmap bitmap = loadArtwork(key);
        bitmapCache.put(key, bitmap);
        return bitmap;
    }

    public final Bitmap loadArtwork(String key) {
        try (InputStream input = getContext().getAssets().open("baobao-gold/" + key + ".png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves both dimensions, so a 2172x724 asset decodes to 1086x362,
            // using a quarter of the memory.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) throw new IllegalStateException("Invalid gold artwork: " + key);
            if (qaRunId != null && !qaRunId.isEmpty()) {
                // The ui= field tells whether this decode ran on the main thread, which
                // distinguishes constructor preloads from worker decodes.
                Log.d("BrarolixGoldArtworkQA", "run=" + qaRunId + " decoded=" + key
                        + " ui=" + (Looper.myLooper() == Looper.getMainLooper())
                        + " uptime=" + SystemClock.uptimeMillis());
            }
            return bitmap;
        } catch (IOException exception) {
            throw new IllegalStateException("Missing gold artwork: " + key, exception);
        }
    }

    public static RippleDrawable makeGlassRipple(Context context, Bitmap source) {
        // Crop the glass panel out of the full artwork, which is laid out on a 2172x724 grid.
        int left = Math.round(source.getWidth() * 50f / 2172f);
        int top = Math.round(source.getHeight() * 82f / 724f);
        int width = Math.round(source.getWidth() * 2072f / 2172f);
        int height = Math.round(source.getHeight() * 547f / 724f);
        BitmapDrawable shape = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(source, left, top, width, height));
        shape.setGravity(Gravity.FILL);
        shape.setFilterBitmap(true);
        // The ripple is white at alpha 45 of 255 over the cropped glass.
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(45, 255, 255, 255)), shape, null);
    }

    public final void refreshViews() {
        if (headlineView == null) return;
        if (qaMode) {
            refreshQaViews();
            return;
        }
        boolean locked = "locked".equals(phase);
        boolean opening = locked || "opening".equals(phase);
        // A phase of "result", or "world" with the stored flag, counts as recorded for the footer
        // text.
        boolean recorded = "result".equals(phase) || ("world".equals(phase) && prefs.getBoolean("recorded", false));
        footerView.setVisibility(opening ? View.GONE : View.VISIBLE);
        footerView.setText(recorded ? "本月收藏已记录 · 返回后可再次查看" : "revealing".equals(phase) ? "正在揭晓 · 动画不决定收藏结果" : "抽奖动画 6 秒 · 精彩即将揭晓");
        headlineView.setText(opening ? "滑动笔钥匙 · 开启宝箱" : "result".equals(phase) ? "已获得虚拟收藏" : "开启盲盒 · 解锁珍藏世界");
        // The first matching phase picks the text. For example, "world" with the flag set reads
        // "查看本月收藏", and without it reads "立即抽奖".
        String actionText = opening ? "开启宝箱" : "revealing".equals(phase) ? "正在揭晓" : "result".equals(phase) ? "确认收藏" : prefs.getBoolean("recorded", false) ? "查看本月收藏" : "立即抽奖";
        actionButton.setText(actionText);
        if (!ready) actionButton.setText(loadFailed ? "重新加载展示素材" : "正在准备素材");
        backIcon.setContentDescription("result".equals(phase) ? "返回盲盒世界" : "返回个人中心");
        // The button is disabled during the two timed phases so a tap cannot cut them short; after
        // a load failure it stays enabled for retry.
        actionButton.setEnabled((ready && !"opening".equals(phase) && !"revealing".equals(phase)) || loadFailed);
        actionButton.setAlpha(actionButton.isEnabled() ? 1f : 0.65f);
        rulesButton.setEnabled(ready);
        collectionButton.setEnabled(ready);
        String hintText = opening ? "将笔钥匙滑入锁心 · 开箱动画1秒" : "revealing".equals(phase) ? "6秒展示动画 · 固定样例，不是真实开奖" : "result".equals(phase) ? "猪 · 虚拟收藏已记录，无需填写地址" : "北京时间每月15日21:00–21:30 · 每月一次";
        hintView.setText(hintText);
        if (!ready) hintView.setText(loadFailed ? "展示素材未加载完成，请重试" : "正在准备展示素材，请稍候");
        boxView.setContentDescription(opening ? "玻璃宝箱与笔钥匙，滑动或双击开启" : "result".equals(phase) ? "猪虚拟收藏" : "猪、牛、羊、鸡、虎、鹿六种虚拟收藏");
        // The chest is tappable only in the locked phase once artwork is ready.
        boxView.setClickable(locked && ready);
        boxView.invalidate();
    }

    public final void bindRecord(PreviewState record) {
        // Records with enabled set are ignored, as is every call outside QA mode.
        if (!qaMode || record == null || record.enabled) return;
        // The view state is mutated here, so callers must hop to the UI thread first.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("UI dispatch required");
        String oldPhase = phase;
        // A change counts only when a previous record exists and its draft or changed field
        // differs; the first record never counts as a change.
        boolean recordChanged = pendingRecord != null && (pendingRecord.draft != record.draft || pendingRecord.changed != record.changed);
        pendingRecord = record;
        state = new ChestViewState(record);
        phase = state.status;
        if (!phase.equals(oldPhase)) {
            // The start time is stamped only on entering a phase, so repeated records in the same
            // phase keep the original timing.
            if ("opening".equals(phase)) openingStartMillis = SystemClock.uptimeMillis();
            if ("revealing".equals(phase)) revealStartMillis = SystemClock.uptimeMillis();
            if ("world".equals(phase)) SystemClock.uptimeMillis();
            if ("result".equals(phase)) SystemClock.uptimeMillis();
        }
        // Removing before reposting keeps at most one refreshTask queued, and leaves none outside
        // the opening and revealing phases.
        mainHandler.removeCallbacks(refreshTask);
        if ("opening".equals(phase) || "revealing".equals(phase)) mainHandler.post(refreshTask);
        // An open dialog is closed when the record changes so it does not keep showing the older
        // state.
        if (recordChanged && dialog != null && dialog.isShowing()) dialog.dismiss();
        refreshViews();
    }
}
