/*
 * Tests MainActivity's login, stored session and logout with Robolectric, starting it as the
 * launcher does and reading the session preferences and toasts. Static helpers here find inputs by
 * hint, click by exact text, wait for toasts and read the shared session preferences;
 * RegisterActivityTest imports them. storeSession writes a server login into the preferences
 * before start so the activity opens with it, and waitForWork uses the activity's executor to know
 * queued work is done.
 */
package cn.brarolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import stubs.StandInServer;

/** The launcher's login, saved session and logout, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final StandInServer server = Host.server();
    private MainActivity activity;

    /**
     * The same preferences file and keys that the tab and register tests read and write.
     */
    static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE);
    }

    /** The first shown input whose hint is exactly the given text. */
    static EditText input(View root, String hint) {
        // Host.textViews yields text views in a fixed order, so the first matching hint wins when
        // two inputs share it.
        for (TextView view : Host.textViews(root)) {
            if (view instanceof EditText && view.getHint() != null && hint.equals(view.getHint().toString())) return (EditText) view;
        }
        throw new AssertionError("no input " + hint + " in:\n" + Host.screenText(root));
    }

    /** Clicks the first shown clickable view (or the parent of a label) whose text is exactly the given text. */
    static void click(View root, String text) {
        for (TextView view : Host.textViews(root)) {
            // contentEquals compares against any CharSequence, so a styled (spanned) text still
            // matches by its characters.
            if (!text.contentEquals(view.getText())) continue;
            // Only one level up: a label whose direct parent has no listener is skipped and the
            // search goes on.
            View target = view.hasOnClickListeners() ? view : (View) view.getParent();
            if (target.hasOnClickListeners()) {
                target.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to click named " + text + " in:\n" + Host.screenText(root));
    }

    static void waitForToast(String text) {
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static boolean onLoginForm(View root) {
        // The register link appears only on the login form, so its presence marks that screen.
        return Host.find(root, "没有账号，注册新用户") != null;
    }

    static boolean inWorkspace(View root) {
        // Both workspace labels must show and the login link must not, so a screen with both
        // layers up does not count as the workspace.
        return Host.find(root, "一键生成笔记") != null && Host.find(root, "首页") != null && !onLoginForm(root);
    }

    /** Starts the app as the launcher does and waits out the splash. */
    View start(String until, Predicate<View> shown) {
        // No intent extras, the same start the launcher gives; the splash then decides between
        // login and workspace.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Host.waitFor(until, () -> shown.test(root));
        return root;
    }

    /** Waits until the app's single worker has run everything queued so far. */
    void waitForWork() {
        // The marker is queued behind all earlier tasks; on one worker thread they run in order,
        // so its completion means all of them have finished.
        Future<?> marker = activity.executor.submit(() -> { });
        Host.waitFor("queued work", marker::isDone);
    }

    /** A new account's server login, stored as the app stores its session; returns the access token. */
    String storeSession(String email, String password, String name) throws Exception {
        // displayName and avatarUrl start empty, so a later name in the preferences can only have
        // come from the app's profile call.
        server.createAccount(email, password, name);
        JSONObject tokens = Host.login(email, password);
        session().edit().putString("accessToken", tokens.getString("access_token"))
                .putString("refreshToken", tokens.getString("refresh_token")).putString("userEmail", email)
                .putString("displayName", "").putString("avatarUrl", "").commit();
        return tokens.getString("access_token");
    }

    @Test
    public void passwordLoginOpensWorkspaceAndStoresSession() {
        server.createAccount("pw-login@example.com", "secret-123", "小林");
        View root = start("the login form", MainActivityTest::onLoginForm);
        // The email is typed with spaces around it and stored without them, as the next assertions
        // show.
        input(root, "邮箱").setText(" pw-login@example.com ");
        input(root, "密码").setText("secret-123");
        click(root, "登录");
        Host.waitFor("the workspace", () -> inWorkspace(root));
        SharedPreferences prefs = session();
        assertEquals("pw-login@example.com", prefs.getString("userEmail", null));
        assertFalse(prefs.getString("accessToken", "").isEmpty());
        assertFalse(prefs.getString("refreshToken", "").isEmpty());
        Host.waitFor("the profile name", () -> "小林".equals(session().getString("displayName", null)));
    }

    @Test
    public void loginFormCatchesEmptyFieldsAndShowsServerMessages() {
        server.createAccount("pw-wrong@example.com", "secret-123", "小周");
        View root = start("the login form", MainActivityTest::onLoginForm);
        input(root, "邮箱").setText("pw-wrong@example.com");
        click(root, "登录");
        // With the password empty, the check is local and the toast is set at once, so no wait is
        // needed.
        assertEquals("请填写邮箱和密码", ShadowToast.getTextOfLatestToast());
        input(root, "密码").setText("wrong-pass");
        click(root, "登录");
        waitForToast("登录失败：邮箱或密码错误");
        assertTrue(onLoginForm(root));
        // A refused login stores no access token.
        assertNull(session().getString("accessToken", null));

        click(root, "邮箱验证码");
        input(root, "邮箱").setText("nobody@example.com");
        click(root, "发送验证码");
        waitForToast("验证码发送失败：该邮箱尚未注册，请先注册账号");
        input(root, "邮箱").setText("pw-wrong@example.com");
        click(root, "发送验证码");
        waitForToast("验证码已发送，请查看邮箱");
        click(root, "验证码登录");
        assertEquals("请填写邮箱和验证码", ShadowToast.getTextOfLatestToast());
        String code = server.lastEmailCode("pw-wrong@example.com");
        // Chooses a six-digit code sure to differ from the real one, whatever the server sent.
        input(root, "邮箱验证码").setText(code.equals("000000") ? "111111" : "000000");
        click(root, "验证码登录");
        waitForToast("验证码登录失败：验证码错误或已过期");
        assertTrue(onLoginForm(root));
    }

    @Test
    public void emailCodeLoginOpensWorkspace() {
        server.createAccount("code-login@example.com", "secret-123", "小陈");
        View root = start("the login form", MainActivityTest::onLoginForm);
        click(root, "邮箱验证码");
        input(root, "邮箱").setText("code-login@example.com");
        click(root, "发送验证码");
        waitForToast("验证码已发送，请查看邮箱");
        input(root, "邮箱验证码").setText(server.lastEmailCode("code-login@example.com"));
        click(root, "验证码登录");
        Host.waitFor("the workspace", () -> inWorkspace(root));
        assertEquals("code-login@example.com", session().getString("userEmail", null));
        assertFalse(session().getString("accessToken", "").isEmpty());
    }

    @Test
    public void savedSessionOpensWorkspaceAndRefreshesOnceAfter401() throws Exception {
        String stale = storeSession("saved@example.com", "secret-123", "小赵");
        Host.expireStoredSession();
        AtomicInteger refreshes = new AtomicInteger();
        // Counts every write of accessToken; the write in storeSession came before registration,
        // so only the app's refreshes are counted.
        SharedPreferences.OnSharedPreferenceChangeListener counter = (prefs, key) -> {
            if ("accessToken".equals(key)) refreshes.incrementAndGet();
        };
        session().registerOnSharedPreferenceChangeListener(counter);
        View root = start("the workspace", MainActivityTest::inWorkspace);
        // The profile call gets a 401, refreshes, and its retry brings the server's name.
        Host.waitFor("the profile name", () -> "小赵".equals(session().getString("displayName", null)));
        // Draining the worker first means a second refresh, if any were queued, would already be
        // counted when the total is checked.
        waitForWork();
        Host.waitFor("the stored token", () -> refreshes.get() > 0);
        // Exactly one refresh, though the app makes more than one call after the 401.
        assertEquals(1, refreshes.get());
        assertNotEquals(stale, session().getString("accessToken", null));
        assertTrue(inWorkspace(root));
    }

    @Test
    public void failedRefreshClearsSessionAndShowsLogin() throws Exception {
        storeSession("lapsed@example.com", "secret-123", "小吴");
        // A refresh token the server does not know, so the refresh after the expired access token
        // fails.
        session().edit().putString("refreshToken", "no-such-refresh-token").commit();
        Host.expireStoredSession();
        View root = start("the login form", MainActivityTest::onLoginForm);
        // showedToast looks at every toast shown, not just the latest, so a later toast cannot
        // hide the notice.
        Host.waitFor("the expiry notice", () -> ShadowToast.showedToast("登录状态已过期，请重新登录"));
        assertTrue(onLoginForm(root));
        assertNull(session().getString("accessToken", null));
        assertNull(session().getString("refreshToken", null));
    }

    @Test
    public void logoutFromMeTabShowsLoginAndClearsSession() throws Exception {
        storeSession("logout@example.com", "secret-123", "小郑");
        View root = start("the workspace", MainActivityTest::inWorkspace);
        click(root, "我的");
        Host.waitFor("the me tab", () -> Host.find(root, "退出登录") != null);
        assertTrue(Host.screenText(root).contains("logout@example.com"));
        click(root, "退出登录");
        assertTrue(onLoginForm(root));
        // Logout removes every key from the session preferences, not only the tokens.
        assertTrue(session().getAll().isEmpty());
    }
}
