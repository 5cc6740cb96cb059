/*
 * Runs registration as a new user meets it with Robolectric: MainActivity's login form starts
 * RegisterActivity, whose intent is then built into a live activity. Step 1 takes nickname, email
 * and a four-digit image captcha, mails a code and checks it; step 2 takes phone, password,
 * confirmation and an optional invite. Codes are read back from the server so tests can type
 * correct or surely wrong ones, and results are checked through toasts, dialogs, started intents,
 * the session preferences and the server's records.
 */
package cn.brarolix.app;

import static cn.brarolix.app.MainActivityTest.click;
import static cn.brarolix.app.MainActivityTest.input;
import static cn.brarolix.app.MainActivityTest.session;
import static cn.brarolix.app.MainActivityTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brarolix.app.v2.V2QrScanActivity;
import stubs.StandInServer;

/** Registration as a new user reaches it: from the login page's register entry to the workspace. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private final StandInServer server = Host.server();
    private RegisterActivity activity;
    private View root;

    /** Opens RegisterActivity the way the login page does, and waits for the first captcha. */
    private void openFromLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View mainRoot = main.getWindow().getDecorView();
        Host.waitFor("the login form", () -> MainActivityTest.onLoginForm(mainRoot));
        click(mainRoot, "没有账号，注册新用户");
        // The click starts the activity synchronously, so the intent is popped at once without
        // waiting.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // RegisterActivity is built from the very intent MainActivity started, extras included.
        activity = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        root = activity.getWindow().getDecorView();
        // The captcha image loads after setup, so the test waits for a drawable before any step
        // reads its code.
        Host.waitFor("the captcha image", () -> activity.captchaImage.getDrawable() != null);
    }

    /** Taps the captcha image and waits for the new one to be shown. */
    private void reloadCaptcha() {
        Drawable shown = activity.captchaImage.getDrawable();
        activity.captchaImage.performClick();
        // Compared by identity: a new Drawable object means the reload finished, even if the new
        // digits equal the old.
        Host.waitFor("a new captcha", () -> activity.captchaImage.getDrawable() != shown);
    }

    /** Step 1 through the form: nickname, email, captcha, send, then the mailed code. */
    private void verifyEmail(String nickname, String email) {
        input(root, "你的昵称").setText(nickname);
        input(root, "常用邮箱").setText(email);
        // The code behind the image the server issued last, which is the one on screen after
        // openFromLogin or reloadCaptcha.
        input(root, "4 位数字").setText(server.lastCaptchaCode());
        click(root, "发送邮箱验证码");
        waitForToast("验证码已发送，请查看邮箱");
        // Read only after the toast, since the server has the mailed code only once the send
        // succeeds.
        input(root, "6 位邮箱验证码").setText(server.lastEmailCode(email));
        click(root, "验证邮箱，下一步");
        Host.waitFor("step 2", () -> Host.find(root, "步骤 2 / 2") != null);
    }

    private void complete(String phone, String password) {
        input(root, "手机号").setText(phone);
        input(root, "至少 8 位密码").setText(password);
        input(root, "再次输入密码").setText(password);
        click(root, "完成注册并进入工作台");
    }

    /** The invite code of an account, as the server hands it out on /api/v1/growth. */
    private String inviteCodeOf(String email, String password) throws Exception {
        // Logs in anew to get a token for the inviter; the invite code sits under
        // data.referral.inviteCode.
        String token = Host.login(email, password).getString("access_token");
        return Host.call("GET", "/api/v1/growth", null, token).getJSONObject("data").getJSONObject("referral").getString("inviteCode");
    }

    @Test
    public void registrationCreatesAccountStoresSessionAndOpensWorkspace() {
        openFromLogin();
        verifyEmail("新用户小李", "new-user@example.com");
        complete("13800000000", "password-123");
        // Completion starts MainActivity and finishes the register screen, so the test waits for
        // the started intent.
        Host.waitFor("the workspace intent", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        server.userId("new-user@example.com");
        assertEquals("new-user@example.com", session().getString("userEmail", null));
        assertEquals("新用户小李", session().getString("displayName", null));
        assertFalse(session().getString("accessToken", "").isEmpty());
        // Starting MainActivity from that intent must open the workspace straight away, using the
        // session registration stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View mainRoot = main.getWindow().getDecorView();
        Host.waitFor("the workspace", () -> MainActivityTest.inWorkspace(mainRoot));
    }

    @Test
    public void wrongCaptchaOrCodeShowsServerMessage() {
        openFromLogin();
        String stale = server.lastCaptchaCode();
        // Reloads until the server issues different digits, since a reload may repeat the previous
        // code and the stale one must be invalid.
        do reloadCaptcha(); while (stale.equals(server.lastCaptchaCode()));
        input(root, "你的昵称").setText("小马");
        input(root, "常用邮箱").setText("wrong-codes@example.com");
        click(root, "发送邮箱验证码");
        // With the captcha empty, the check is local and the toast is set at once.
        assertEquals("请填写昵称、邮箱和 4 位图片验证码", ShadowToast.getTextOfLatestToast());
        // The image shown now is the new one; the old code no longer counts.
        input(root, "4 位数字").setText(stale);
        click(root, "发送邮箱验证码");
        waitForToast("图形验证码错误或已过期，请刷新后重试");
        reloadCaptcha();
        input(root, "4 位数字").setText(server.lastCaptchaCode());
        click(root, "发送邮箱验证码");
        waitForToast("验证码已发送，请查看邮箱");
        String code = server.lastEmailCode("wrong-codes@example.com");
        // A code surely unlike the mailed one, so the server refuses it.
        input(root, "6 位邮箱验证码").setText(code.equals("000000") ? "111111" : "000000");
        click(root, "验证邮箱，下一步");
        waitForToast("邮箱验证码错误或已过期");
        // A refused email code leaves the form on step 1.
        assertTrue(Host.find(root, "步骤 1 / 2") != null);
    }

    @Test
    public void completionChecksFieldsAndSendsTakenEmailToLogin() {
        openFromLogin();
        verifyEmail("小黄", "taken@example.com");
        input(root, "手机号").setText("13700000000");
        input(root, "至少 8 位密码").setText("password-1");
        // Both passwords pass the length rule, so this refusal can only be the mismatch.
        input(root, "再次输入密码").setText("password-2");
        click(root, "完成注册并进入工作台");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        input(root, "至少 8 位密码").setText("short");
        input(root, "再次输入密码").setText("short");
        click(root, "完成注册并进入工作台");
        assertEquals("请填写手机号，密码至少 8 位", ShadowToast.getTextOfLatestToast());
        // The invite field is checked in the app before anything is sent, and a blank field is
        // allowed.
        input(root, "选填，粘贴邀请码或邀请链接").setText("not a code");
        complete("13700000000", "password-123");
        assertEquals("请填写有效邀请码或官方邀请链接，也可以留空", ShadowToast.getTextOfLatestToast());
        input(root, "选填，粘贴邀请码或邀请链接").setText("");
        // Someone registers the address between the email check and the completion: 409.
        server.createAccount("taken@example.com", "other-pass-1", "别人");
        complete("13700000000", "password-123");
        Host.waitFor("the login dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该邮箱已注册，请直接登录", Shadows.shadowOf(dialog).getMessage().toString());
        // The dialog's positive button sends the user back to log in and closes this screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the screen to close", () -> activity.isFinishing());
    }

    @Test
    public void scannedInviteOfAnAccountThatCannotInviteShowsSoAndBindsNoOne() throws Exception {
        server.createAccount("inviter@example.com", "secret-123", "邀请人老王");
        String inviteCode = inviteCodeOf("inviter@example.com", "secret-123");
        openFromLogin();
        verifyEmail("被邀请的小刘", "invitee@example.com");
        click(root, "扫一扫邀请二维码");
        Intent scan = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(V2QrScanActivity.class.getName(), scan.getComponent().getClassName());
        // Stands in for the scanner's reply: RESULT_OK with the invite code in "invite_code".
        Shadows.shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("invite_code", inviteCode));
        // The scanned code does not appear as typed text, and the field is locked against editing.
        assertNotEquals(inviteCode, activity.inviteCodeInput.getText().toString());
        assertFalse(activity.inviteCodeInput.isEnabled());
        // The preview names the inviter and says this inviter has no referral rights, so
        // registration will bind no referrer.
        Host.waitFor("the inviter preview", () -> Host.find(root, "推荐人：邀请人老王（）\n该邀请码的邀请人暂无推荐权限，注册后将不绑定推荐人。") != null);
        complete("13900000000", "password-456");
        Host.waitFor("the workspace intent", () -> activity.isFinishing());
        // No bind success toast follows registration.
        assertNotEquals("注册绑定成功", ShadowToast.getTextOfLatestToast());
        // The server confirms the new account, using its stored token, has no referrer.
        assertTrue(Host.call("GET", "/api/v1/partner/referral/current", null, session().getString("accessToken", ""))
                .getJSONObject("data").isNull("referrerUserId"));
    }
}
