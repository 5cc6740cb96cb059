/*
 * Runs V2PreviewActivity with no stored session, so open() asserts that it starts on the login
 * page. Tests cover password and e-mail code login, refused logins, registration with a scanned
 * invite from an agent or from a plain account, and a registration record left pending in
 * SharedPreferences. Registration is done step by step as a user would do it: verifyEmail() fills
 * step 1 using the server's captcha and mailed code, scanInvite() answers the QR scan with an
 * invite code, and fillAccount() completes step 2. Sessions and bindings are then read back from
 * the server.
 */
package cn.brarolix.app.v2;

import static cn.brarolix.app.v2.Taps.button;
import static cn.brarolix.app.v2.Taps.input;
import static cn.brarolix.app.v2.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.ui.ApiClient;
import app.ui.AppHelpers;
import cn.brarolix.app.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import stubs.StandInServer;

/** V2PreviewActivity opened with no stored session: login by password or e-mail code, and registration. */
@RunWith(RobolectricTestRunner.class)
public class V2PreviewLoginTest {
    private final StandInServer server = Host.server();
    private V2PreviewActivity activity;
    private View root;

    private void open() {
        activity = Robolectric.buildActivity(V2PreviewActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        assertEquals("login", activity.currentPage);
    }

    private void waitForHome() {
        // Both the home page and a topic have to appear, so the page's data has loaded.
        Host.waitFor("home with topics", () -> "home".equals(activity.currentPage)
                && Host.find(activity.contentLayout, "客户最常问的 3 个问题") != null);
    }

    @Test
    public void passwordLoginStoresTheSessionAndOpensHome() throws Exception {
        String userId = server.createAccount("v2-pw-login@example.com", "secret-123", "小李");
        open();
        input(root, "请输入邮箱").setText("v2-pw-login@example.com");
        input(root, "请输入密码").setText("secret-123");
        // The agreement checkbox has to be ticked first, or login is refused before any request is
        // sent.
        Taps.checkBox(root).setChecked(true);
        button(root, "登录").performClick();
        waitForHome();
        assertEquals("v2-pw-login@example.com", activity.prefs.getString("userEmail", ""));
        // Asks the server which user the stored token belongs to, which proves the session belongs
        // to the created account.
        assertEquals(userId, new JSONObject(ApiClient.post("/api/v1/auth/session", activity.currentToken(), null).body)
                .getJSONObject("data").getString("userId"));
    }

    @Test
    public void codeLoginUsesTheMailedCode() throws Exception {
        server.createAccount("v2-code-login@example.com", "secret-123", "小王");
        open();
        tap(root, "验证码登录");
        input(root, "请输入邮箱").setText("v2-code-login@example.com");
        button(root, "发送验证码").performClick();
        Host.waitFor("code sent", () -> "验证码已发送，请查看邮箱".equals(ShadowToast.getTextOfLatestToast()));
        // The code is taken from the server's record of the mail it sent.
        input(root, "6 位邮箱验证码").setText(server.lastEmailCode("v2-code-login@example.com"));
        Taps.checkBox(root).setChecked(true);
        button(root, "验证码登录").performClick();
        waitForHome();
        assertEquals("v2-code-login@example.com", activity.prefs.getString("userEmail", ""));
    }

    @Test
    public void codeForAnUnknownEmailLeadsToRegistration() {
        open();
        tap(root, "验证码登录");
        input(root, "请输入邮箱").setText("nobody-yet@example.com");
        button(root, "发送验证码").performClick();
        // For an unknown address, sending a code opens a dialog rather than a toast, and its
        // positive button leads to registration.
        Host.waitFor("otp_disabled dialog", () -> Taps.dialog() != null);
        AlertDialog dialog = Taps.dialog();
        assertEquals("请确认登录或注册入口", Shadows.shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("register page", () -> "register".equals(activity.currentPage));
        assertNotNull(Host.find(root, "步骤 1 / 2 · 邮箱验证"));
    }

    @Test
    public void refusedLoginsKeepTheFormAndSayWhy() {
        server.createAccount("refused@example.com", "secret-123", "小赵");
        open();
        input(root, "请输入邮箱").setText("refused@example.com");
        Button login = button(root, "登录");
        login.performClick();
        // The agreement check comes first: with the box unticked, this toast appears even though
        // the password is still empty.
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        Taps.checkBox(root).setChecked(true);
        login.performClick();
        // With the box ticked, an empty password is the next refusal, still made without a
        // request.
        assertEquals("请填写邮箱和密码", ShadowToast.getTextOfLatestToast());
        input(root, "请输入密码").setText("wrong-pass");
        login.performClick();
        Host.waitFor("server message", () -> "登录失败：邮箱或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses, the button is enabled again with its original label, the page
        // stays on login, and no token is stored.
        assertTrue(login.isEnabled());
        assertEquals("登录", login.getText().toString());
        assertEquals("login", activity.currentPage);
        assertEquals(null, activity.currentToken());
    }

    /** Step 1 as a person does it: nickname, e-mail, the captcha the page shows and the code mailed. */
    private void verifyEmail(String nickname, String email) {
        // Waits until the captcha view exists and shows an image, so the server has issued the
        // captcha whose code lastCaptchaCode() returns.
        Host.waitFor("captcha image", () -> findCaptcha(root) != null && ((ImageView) findCaptcha(root)).getDrawable() != null);
        input(root, "昵称").setText(nickname);
        input(root, "常用邮箱").setText(email);
        input(root, "4 位图片验证码").setText(server.lastCaptchaCode());
        button(root, "发送邮箱验证码").performClick();
        // Waits until the server has sent a code to this address.
        Host.waitFor("e-mail code", () -> server.lastEmailCode(email) != null);
        input(root, "6 位邮箱验证码").setText(server.lastEmailCode(email));
        button(root, "验证邮箱并继续").performClick();
        Host.waitFor("step 2", () -> Host.find(root, "步骤 2 / 2 · 创建账号") != null);
    }

    private static View findCaptcha(View view) {
        // A depth-first search by content description that returns the first matching ImageView.
        if (view instanceof ImageView && "图片验证码，点击刷新".contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findCaptcha(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void fillAccount(String phone, String password) {
        input(root, "请输入联系手机号").setText(phone);
        input(root, "至少 8 位字符").setText(password);
        input(root, "再次输入密码").setText(password);
        // Fills the phone number, the password and its repeat, then submits step 2.
        button(root, "完成注册并进入工作台").performClick();
    }

    @Test
    public void registrationWithAScannedInviteBindsTheInviter() throws Exception {
        String inviteCode = Accounts.agent("邀请人老周", "first").inviteCode();
        open();
        tap(root, "没有账号？立即注册");
        verifyEmail("新人小陈", "newcomer@example.com");
        // The preview must name the inviter and their level, and say the binding happens at first
        // login and cannot be changed.
        scanInvite(inviteCode, "推荐人：邀请人老周（一级代理）\n注册后首次登录自动绑定，不可更改。");

        fillAccount("13800000001", "password-1");
        waitForHome();
        assertEquals("注册绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("新人小陈", activity.prefs.getString("displayName", ""));
        // The server lists the inviter as this account's referrer.
        assertEquals("邀请人老周", Taps.data("/api/v1/partner/referral/current", activity.currentToken()).getString("referrerDisplayName"));
        assertNotNull(Host.login("newcomer@example.com", "password-1").getString("access_token"));
    }

    @Test
    public void registrationFromTheAppStartWithAPlainAccountsCodeBindsNoOneAndSaysWhy() throws Exception {
        String inviteCode = Accounts.create("普通用户老吴").inviteCode();
        Host.signIn("v2-leaving@example.com", "secret-123");
        // The app is opened with the AI video intent and the user then logs out, so registration
        // starts from a running app rather than from a fresh login screen.
        activity = Robolectric.buildActivity(V2PreviewActivity.class, Screens.aiVideoIntent()).setup().get();
        root = activity.getWindow().getDecorView();
        tap(activity.bottomBar, "我的");
        Host.waitFor("settings", () -> Host.find(root, "退出登录") != null);
        tap(root, "退出登录");
        tap(root, "没有账号？立即注册");
        verifyEmail("新人小吴", "newcomer-plain@example.com");
        scanInvite(inviteCode, "推荐人：普通用户老吴（）\n该邀请码的邀请人暂无推荐权限，注册后将不绑定推荐人。");

        fillAccount("13800000003", "password-3");
        waitForHome();
        // The toast gives the reason and says the binding will be retried at the next login.
        Host.waitFor("the reason and the retry notice", () -> "该邀请码的邀请人暂无推荐权限。请重新核实推荐人，下次登录时会自动重试。"
                .equals(ShadowToast.getTextOfLatestToast()));
        // No referrer is bound on the server.
        assertTrue(Taps.data("/api/v1/partner/referral/current", activity.currentToken()).isNull("referrerUserId"));
    }

    private void scanInvite(String inviteCode, String preview) {
        tap(root, "扫一扫邀请二维码");
        ShadowActivity.IntentForResult scan = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(V2QrScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan must be started with request code 9107. The result below is returned for that
        // same intent.
        assertEquals(9107, scan.requestCode);
        // Answers the scan with an invite_code extra.
        Shadows.shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("invite_code", inviteCode));
        Host.waitFor("inviter preview", () -> Host.find(root, preview) != null);
    }

    @Test
    public void pendingRegistrationRecordIsShownClearedAndSettledByTheServer() {
        String email = "pending@example.com";
        SharedPreferences recovery = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("brarolix-registration-recovery", 0);
        // The key is "pending:" plus the SHA-256 hex of the address, so it matches the record the
        // screen looks up for this e-mail.
        String key = "pending:" + AppHelpers.sha256Hex(email);
        // An earlier attempt whose result never came back left its record.
        recovery.edit().putBoolean(key, true).commit();
        open();
        tap(root, "没有账号？立即注册");
        input(root, "昵称").setText("待定");
        input(root, "常用邮箱").setText(email);
        button(root, "发送邮箱验证码").performClick();
        // Sending a code warns about the pending request rather than sending one.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("该邮箱有待确认的注册请求"));
        button(root, "验证邮箱并继续").performClick();
        // The verify step shows that the result is still unconfirmed instead of moving on.
        assertNotNull(Host.find(root, "注册结果待确认"));
        button(root, "清除本机记录并重新验证").performClick();
        // Clearing removes the local record, so verification can start again.
        assertFalse(recovery.contains(key));

        verifyEmail("待定", email);
        // The address gets an account elsewhere before this registration completes: 409.
        server.createAccount(email, "secret-123", "别人");
        fillAccount("13800000002", "password-2");
        // The conflict is shown on the page, no recovery record is left, and no session is stored.
        Host.waitFor("409 result", () -> Host.find(root, "该邮箱已注册") != null);
        assertFalse(recovery.contains(key));
        assertEquals(null, activity.currentToken());
    }
}
