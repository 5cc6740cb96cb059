/*
 * Static helpers for login sessions, plus a few unrelated UI and parsing utilities. initSession
 * must run first: it opens the two preference stores, builds the shared SessionManager and prunes
 * renewal records. Until then currentSession returns null, and clearStaleSessions reads
 * renewalPrefs directly. refreshAccessToken compares the caller's token with currentSession and
 * checks rejection flags stored under sessionKey digests. Under the manager's lock it either
 * returns a still-valid stored token or renews it, and it flags the session rejected whenever the
 * tokens disagree. The other methods validate invite codes and bind results, load overview data on
 * two threads, mask secrets, build status text, map file types and set up full-screen layouts.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.core.BitmapWriter;
import app.core.FileStreamWriter;
import app.core.TaskRunnable;
import app.core.AppUpdateStates;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AuthPrefs {

    /**
     * Source of the access and refresh tokens read by currentSession; it stays null until
     * initSession runs, and while it is null currentSession returns null.
     */
    public static volatile SharedPreferences nativeSessionPrefs;
    public static volatile SessionManager sessionManager;
    /**
     * Holds entries keyed by sessionKey digests, both the key itself and the key plus ".rejected";
     * clearStaleSessions removes every entry that does not belong to the current session.
     */
    public static volatile SharedPreferences renewalPrefs;
    /**
     * Registered on nativeSessionPrefs by initSession; keeping it in a static final field holds a
     * strong reference, which matters because SharedPreferences keeps its listeners only weakly.
     */
    public static final PrefsChangeListener sessionListener = new PrefsChangeListener();
    public static final float[] arrowPoints = {.50f, .17f, .83f, .17f, .50f, .83f};
    public static final float[] checkPoints = {.16f, .30f, .30f, .66f, .79f, .66f};

    /** 邀请码只接受官方注册页链接或受限 token。 */
    public static String parseInviteCode(String inviteCode) {
        // The 256-character limit is tested before trimming, so surrounding whitespace counts
        // toward it.
        if (inviteCode == null || inviteCode.length() > 256) return null;
        String value = inviteCode.trim();
        try {
            // Only https links are parsed as URIs. Any other text goes straight to the bare-token
            // pattern below, so an http link fails that pattern because of its ':' and '/'.
            if (value.startsWith("https://")) {
                URI inviteUri = new URI(value);
                boolean officialRegister = Arrays.asList("sample-app.example", "www.sample-app.example", "sample-site.example", "www.sample-site.example",
                        "partner-site-cn.example", "www.partner-site-cn.example", "partner-site.example", "www.partner-site.example").contains(inviteUri.getHost())
                        && inviteUri.getUserInfo() == null && inviteUri.getPort() == -1 && inviteUri.getFragment() == null
                        && "/register".equals(inviteUri.getRawPath()) && inviteUri.getRawQuery() != null
                        && inviteUri.getRawQuery().matches("invite=[A-Za-z0-9_-]{1,64}");
                if (!officialRegister) {
                    return null;
                }
                // Drops the "invite=" prefix so the bare token goes through the same final check
                // as a pasted code.
                value = inviteUri.getRawQuery().substring("invite=".length());
            }
        } catch (Exception rejected) {
            // A malformed link throws URISyntaxException, which counts as rejection.
            return null;
        }
        // The token must be 1 to 64 letters, digits, '_' or '-'. It is uppercased with the root
        // locale so the result does not depend on the device language, e.g. "ab_12" becomes
        // "AB_12".
        return value.matches("[A-Za-z0-9_-]{1,64}") ? value.toUpperCase(Locale.ROOT) : null;
    }

    /** 绑定结果须同时满足状态码、标记、UUID 格式、用户一致与合格结果。 */
    public static boolean isBoundResult(int code, boolean followBound, boolean namedInvite,
                                 String scanVerification, String inviterId, String expectedInviterId,
                                 String userId, String verifyResult) {
        // expectedInviterId is compared with userId. inviterId is only checked for shape: a UUID
        // in either case, with version digit 1 to 5 and variant 8, 9, a or b. A null inviterId or
        // userId gives false.
        return code == 201 && followBound && namedInvite
                && "bound".equals(scanVerification)
                && inviterId != null && inviterId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[1-5][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                && userId != null && userId.equals(expectedInviterId)
                && "qualified".equals(verifyResult);
    }

    /**
     * Two daemon threads run in parallel, one filling access and one filling overview. Each gets
     * its own failure slot and the same two-count latch. The caller waits at most 60 seconds for
     * both, then parses the payload together with the fresh access value.
     */
    public static AccountOverview loadGoldData(BitmapWriter usesAuth, FileStreamWriter reads, SessionTokens decodePayload) {
        try {
            AtomicReference<String> access = new AtomicReference<>();
            AtomicReference<IntStringPair> overview = new AtomicReference<>();
            AtomicReference<Exception> sessionFailure = new AtomicReference<>(), overviewFailure = new AtomicReference<>();
            CountDownLatch loaded = new CountDownLatch(2);
            Thread session = new Thread(new TaskRunnable(new FileStreamWriter(access, usesAuth, 1), sessionFailure, loaded, 8), "gold-session"); session.setDaemon(true);
            Thread accountOverview = new Thread(new TaskRunnable(new FileStreamWriter(overview, reads, 2), overviewFailure, loaded, 8), "gold-overview"); accountOverview.setDaemon(true);
            session.start(); accountOverview.start();
            // A timeout throws even if one task has finished; because the threads are daemons,
            // they do not keep the JVM alive on their own.
            if (!loaded.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("爆爆金读取超时");
            }
            // When both tasks failed, the session failure is the one rethrown; either way the
            // original exception propagates unwrapped.
            if (sessionFailure.get() != null) throw sessionFailure.get();
            if (overviewFailure.get() != null) throw overviewFailure.get();
            String freshAccess = access.get();
            IntStringPair payload = overview.get();
            // A task that ends with neither a value nor a recorded failure is still treated as an
            // unconfirmed read.
            if (freshAccess == null || payload == null) throw new IllegalStateException("爆爆金读取未确认");
            return OverviewParser.parseOverview(payload.code, payload.message, freshAccess);
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    /** 初始化会话桥接，已初始化时直接返回。 */
    public synchronized static void initSession(Activity context) {
        if (sessionManager != null) return;
        // The method is synchronized, so concurrent first calls create a single SessionManager.
        // The stores come from the application context so they are not tied to this activity.
        Context app = context.getApplicationContext();
        nativeSessionPrefs = app.getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE);
        renewalPrefs = app.getSharedPreferences("brarolix-session-renewal", Context.MODE_PRIVATE);
        // The manager is assigned only after both stores, so a non-null sessionManager, as tested
        // in refreshAccessToken, means the stores are already set.
        sessionManager = new SessionManager(new SessionStore(), new SessionTokens(), new SessionTokens(), new ClockSource(0));
        nativeSessionPrefs.registerOnSharedPreferenceChangeListener(sessionListener);
        clearStaleSessions();
    }

    /** 用会话摘要隔离拒绝标记，旧登录状态不能影响新登录。 */
    public static String sessionKey(StringPair session) {
        try {
            // Access and refresh tokens are joined with a NUL so that ("ab","c") and ("a","bc")
            // hash differently. The key is "session." followed by 64 lowercase hex digits.
            byte[] fingerprint = MessageDigest.getInstance("SHA-256")
                    .digest((session.first + "\0" + session.second).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("session.");
            // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as "ff" instead
            // of a sign-extended value.
            for (byte part : fingerprint) key.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return key.toString();
        } catch (Exception unavailableDigest) {
            // Any failure, including a null session dereferenced above, surfaces as
            // IllegalStateException.
            throw new IllegalStateException("登录状态不可读");
        }
    }

    public static String maskSecret(String value) {
        // Null gives an empty string. Trimmed, uppercased values of up to six characters come back
        // whole. Longer ones show six dots plus the last six characters, e.g. " abcdefgh" gives
        // "••••••CDEFGH".
        if (value == null) return "";
        String cleaned = value.trim().toUpperCase(Locale.ROOT);
        return cleaned.length() <= 6 ? cleaned : "••••••" + cleaned.substring(cleaned.length() - 6);
    }

    public static String statusMessage(String stage, String plan, Object result) {
        // Only two exact combinations get a specific message: keyword-fallback with result FALSE,
        // or completed with result TRUE. Any other stage, plan or non-Boolean result gets the
        // pending text.
        if (!"ready".equals(stage)) return "资料处理结果待确认，请刷新知识库查看";
        if ("keyword-fallback".equals(plan) && Boolean.FALSE.equals(result)) return "已按关键词模式入库，本次未消耗知识库额度";
        if ("completed".equals(plan) && Boolean.TRUE.equals(result)) return "向量处理完成，已按规则使用知识库额度";
        return "资料处理结果待确认，请刷新知识库查看";
    }

    /** 仅保留当前会话摘要及其拒绝标记，删除其余续期记录。 */
    public static void clearStaleSessions() {
        StringPair current = AuthPrefs.currentSession();
        // 未登录 session 是空串，空串摘要不保留任何记录。
        String retained = current == null || current.first.isEmpty() ? null : sessionKey(current);
        SharedPreferences.Editor edit = renewalPrefs.edit();
        // Removals go to a separate editor while the loop walks the snapshot from getAll. When no
        // key is retained, every entry is removed.
        for (String name : renewalPrefs.getAll().keySet()) {
            if (retained == null || (!name.equals(retained) && !name.equals(retained + ".rejected"))) edit.remove(name);
        }
        // apply persists in the background; reads through renewalPrefs see the removals
        // immediately.
        edit.apply();
    }

    public static boolean isSessionRejected(String seen) {
        StringPair session = AuthPrefs.currentSession();
        // Returns true unless seen equals the current access token and that session has no
        // rejected flag. A missing store and a null or empty seen both count as rejected, so a
        // token from an earlier login never passes.
        return session == null || seen == null || seen.isEmpty() || !seen.equals(session.first)
                || renewalPrefs.getBoolean(sessionKey(session) + ".rejected", false);
    }

    /** 后台串行续期；主线程调用直接失败。 */
    public static String refreshAccessToken(String failedToken, String repairedPeerToken) throws LoginExpiredException {
        try {
            // A null or empty token is returned as is, without touching any session state.
            if (failedToken == null || failedToken.isEmpty()) return failedToken;
            // Renewal may block on the manager lock, so calls from the main looper are refused.
            if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("登录续期须在后台执行");
            SessionManager manager = sessionManager;
            if (manager == null) {
                throw new LoginExpiredException();
            }
            // Locking the shared manager serialises renewals across threads, so only one refresh
            // for the session runs at a time.
            synchronized (manager) {
                StringPair key = AuthPrefs.currentSession();
                // Throws AccountSwitchedException when the caller's token is no longer the current
                // access token.
                if (key == null || failedToken.isEmpty() || !failedToken.equals(key.first)) {
                    throw new AccountSwitchedException();
                }
                // A session already flagged rejected fails at once, without another renewal
                // attempt.
                if (renewalPrefs.getBoolean(sessionKey(key) + ".rejected", false)) {
                    throw new LoginExpiredException();
                }
                // before.payload is the value that every stored and renewed token must repeat. An
                // unparsable token or an empty payload rejects the session.
                LabeledValue before = SessionTokens.parseSession(failedToken);
                if (before == null || ((String) before.payload).isEmpty()) {
                    SessionStore.markRejected(key);
                    throw new LoginExpiredException();
                }
                StringTriple stored;
                try {
                    stored = SessionStore.load(key);
                } catch (LoginExpiredException loadExpired) {
                    SessionStore.markRejected(key);
                    throw loadExpired;
                }
                // With nothing stored, the current access and refresh tokens and the parsed
                // payload seed the record.
                if (stored == null) stored = new StringTriple(failedToken, key.second, (String) before.payload);
                LabeledValue storedAccess = SessionTokens.parseSession(stored.first);
                // The stored record must carry the same payload both in its third field and inside
                // its parsed access token.
                if (storedAccess == null || !((String) before.payload).equals(stored.third) || !((String) before.payload).equals((String) storedAccess.payload)) {
                    SessionStore.markRejected(key);
                    throw new LoginExpiredException();
                }
                // The stored token is reused when its timestamp is more than 30 beyond the clock
                // and the caller did not name it as the peer token to replace. For example, with
                // the clock at 1000, a timestamp of 1031 returns the stored token and 1030 goes on
                // to renewal.
                if ((repairedPeerToken == null || !repairedPeerToken.equals(stored.first)) && storedAccess.timestamp > ((ClockSource) manager.clock).getAsLong() + 30) {
                    if (!key.matches(AuthPrefs.currentSession())) throw new AccountSwitchedException();
                    // 存储的 access token 未临近过期，且不是调用方指明的 token，直接返回。
                    return stored.first;
                }
                if (stored.second == null || stored.second.isEmpty()) {
                    SessionStore.markRejected(key);
                    throw new LoginExpiredException();
                }
                StringTriple vaulted;
                try {
                    vaulted = SessionTokens.refreshSession(stored.second, (String) before.payload);
                } catch (LoginExpiredException expired) {
                    // The session is flagged only if it is still current, so a failure that
                    // finishes after an account switch does not mark anything.
                    if (key.matches(AuthPrefs.currentSession())) SessionStore.markRejected(key);
                    throw expired;
                }
                if (!key.matches(AuthPrefs.currentSession())) throw new AccountSwitchedException();
                LabeledValue fresh = SessionTokens.parseSession(vaulted.first);
                // The renewed set must include a refresh token, repeat the payload in both places
                // and expire beyond clock plus 30, the same margin as the reuse test. Otherwise
                // the session is rejected rather than saved.
                if (vaulted.second == null || vaulted.second.isEmpty() || fresh == null
                        || !((String) before.payload).equals(vaulted.third) || !((String) before.payload).equals((String) fresh.payload)
                        || fresh.timestamp <= ((ClockSource) manager.clock).getAsLong() + 30) {
                    SessionStore.markRejected(key);
                    throw new LoginExpiredException();
                }
                SessionStore.save(key, vaulted);
                // 续期 token 先保存，再确认会话未切换后返回。
                if (!key.matches(AuthPrefs.currentSession())) throw new AccountSwitchedException();
                return vaulted.first;
            }
        } catch (Throwable failure) {
            // LoginExpiredException and any other failure propagate unchanged through rethrow.
            throw rethrow(failure);
        }
    }

    /**
     * Rounds, then clamps to 0..Integer.MAX_VALUE: -3.7 gives 0, 2.5 gives 3, 1e12 gives
     * 2147483647, and NaN rounds to 0.
     */
    public static int toClampedInt(double value) { return (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.round(value))); }

    /** 设置白色系统栏与全屏内容布局，可选用 ScrollView 包裹页面。 */
    public static void setupFullscreenLayout(Activity creating, LinearLayout page, boolean contentSurface) {
        creating.getWindow().setStatusBarColor(Color.WHITE);
        creating.getWindow().setNavigationBarColor(Color.WHITE);
        creating.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 30 and later the helper takes over fitsSystemWindows; the legacy flags below are
        // still set on every version.
        if (Build.VERSION.SDK_INT >= 30) EdgeToEdgeHelper.disableFitsSystemWindows(creating.getWindow());
        // Content is laid out behind the status and navigation bars, with dark icons so they stay
        // visible on the white bars; insets are left to the host's listener.
        creating.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        FrameLayout host = new FrameLayout(creating);
        host.setBackgroundColor(Color.WHITE);
        if (contentSurface) {
            // fillViewport stretches a short page to full height. The page matches the parent's
            // width and wraps its height so it can scroll.
            ScrollView scroller = new ScrollView(creating); scroller.setFillViewport(true); scroller.setVerticalScrollBarEnabled(false); scroller.addView(page, new FrameLayout.LayoutParams(-1, -2));
            host.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        } else host.addView(page, new FrameLayout.LayoutParams(-1, -1));
        host.setOnApplyWindowInsetsListener(new ClickListener(0));
        creating.setContentView(host);
        // Asks for insets so the listener set above runs once the host is attached.
        host.requestApplyInsets();
    }

    /** 读取当前的 access / refresh token，缺失值为空串；未初始化时返回 null。 */
    public static StringPair currentSession() {
        return nativeSessionPrefs == null ? null : new StringPair(nativeSessionPrefs.getString("accessToken", ""), nativeSessionPrefs.getString("refreshToken", ""));
    }

    /** 先按扩展名、再按 MIME 类型判定文件类型，无法识别时为 8。 */
    public static int resolveFileType(String displayName, String contentType) {
        String name = displayName == null ? "" : displayName.trim();
        // Keeps only the last path segment for either separator, so "dir\\a.pdf" yields "a.pdf".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(slash + 1);
        int dot = base.lastIndexOf('.');
        // The dot must be neither first nor last, so ".env" and "a." have no extension and fall
        // through to the MIME check.
        if (dot > 0 && dot < base.length() - 1) {
            String ext = base.substring(dot + 1).toUpperCase(Locale.ROOT);
            // Type 8 is the unknown fallback and is never matched by name; any other type matches
            // when its name equals the uppercased extension.
            for (int type : AppUpdateStates.values(8)) if (type != 8 && FileTypeUtils.getFileTypeName(type).equals(ext)) return type;
        }
        String mime = contentType == null ? "" : contentType;
        int parameter = mime.indexOf(';');
        // Parameters are dropped and case is ignored, so "Text/Plain; charset=utf-8" maps to 5.
        if (parameter >= 0) mime = mime.substring(0, parameter);
        return switch (mime.trim().toLowerCase(Locale.ROOT)) {
            case "application/pdf" -> 1;
            case "application/msword" -> 2;
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> 3;
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> 4;
            case "text/plain" -> 5;
            case "text/markdown", "text/x-markdown" -> 6;
            case "application/csv", "text/csv" -> 7;
            default -> 8;
        };
    }

    /** 不经包装地重新抛出受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates even when it is
        // checked. Callers write "throw rethrow(x)" so the path visibly ends there; no value is
        // ever returned.
        throw (T) thrown;
    }

}
