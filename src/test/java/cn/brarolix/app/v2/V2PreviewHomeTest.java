/*
 * Runs V2PreviewActivity with a session already signed in through Host. The tests cover the AI
 * video entry and the home page, the focus-gated 60-second refresh, profile and avatar edits,
 * token renewal and refusal, invite and logout, and the update check. open() keeps the
 * ActivityController, so a test can send focus changes or reopen the screen. Card codes are
 * redeemed directly on the server with the activity's own token, so the screen only learns the new
 * balance when it refreshes.
 */
package cn.brarolix.app.v2;

import static cn.brarolix.app.v2.Taps.input;
import static cn.brarolix.app.v2.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import app.core.MediaUtils;
import app.ui.ApiClient;
import cn.brarolix.app.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** V2PreviewActivity with a stored session: home, settings and profile, logout, the update check. */
@RunWith(RobolectricTestRunner.class)
public class V2PreviewHomeTest {
    private final StandInServer server = Host.server();
    /**
     * Kept so tests can send window focus changes after setup.
     */
    private ActivityController<V2PreviewActivity> controller;
    private V2PreviewActivity activity;
    private View root;

    /**
     * Replaces activity and root on every call, so after a second open() all later lookups point
     * at the new activity.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    private void openSettings(String email) throws Exception {
        Host.signIn(email, "secret-123");
        open(new Intent());
        tap(activity.bottomBar, "我的");
        // Waits until the e-mail address appears inside the content layout, which shows the
        // profile card has loaded.
        Host.waitFor("profile card", () -> Host.find(activity.contentLayout, email) != null);
    }

    private void redeem(String code, long coins) throws Exception {
        // Registers the card with its coin value and then redeems it outside the UI. The screen
        // keeps showing its old balance until its own refresh runs.
        server.addCardCode(code, coins);
        ApiClient.post("/api/v1/card-codes/redeem", activity.currentToken(), new JSONObject().put("code", code));
    }

    @Test
    public void aiVideoOpensThePreviewWhoseHomeShowsTopicsPointsAndQuota() throws Exception {
        Host.signIn("home@example.com", "secret-123");
        open(Screens.aiVideoIntent());
        // The AI video intent opens on the video_input page rather than on home.
        assertEquals("video_input", activity.currentPage);

        tap(activity.bottomBar, "首页");
        Host.waitFor("home data", () -> Host.find(activity.contentLayout, "当前剩余  0 爆爆币") != null
                && Host.find(activity.contentLayout, "通用行业客户最常问的 3 个问题") != null);
        assertNotNull(Host.find(activity.contentLayout, "我的额度"));
        tap(activity.contentLayout, "通用行业客户最常问的 3 个问题");
        // Tapping a topic moves to note_input and keeps the topic text as creationSeed.
        assertEquals("note_input", activity.currentPage);
        assertEquals("通用行业客户最常问的 3 个问题", activity.creationSeed);
    }

    @Test
    public void homeRefreshesEverySixtySecondsOnlyWhileFocused() throws Exception {
        Host.signIn("tick@example.com", "secret-123");
        open(new Intent());
        Host.waitFor("first balance", () -> Host.find(activity.contentLayout, "当前剩余  0 爆爆币") != null);
        // The periodic refresh is checked only after the window reports focus.
        controller.windowFocusChanged(true);
        redeem("TICK-CARD-1", 120);
        // After 59 seconds the balance is still 0. One more second reaches 60, and the refresh
        // then shows the 120 coins.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNotNull(Host.find(activity.contentLayout, "当前剩余  0 爆爆币"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.waitFor("refreshed balance", () -> Host.find(activity.contentLayout, "当前剩余  120 爆爆币") != null);

        controller.windowFocusChanged(false);
        redeem("TICK-CARD-2", 30);
        // 61 seconds pass without focus. autoSave turning false shows that a tick ran, yet the
        // balance stays at 120 and the second card's 30 coins are not shown.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Host.waitFor("tick ran", () -> !activity.autoSave);
        assertNotNull(Host.find(activity.contentLayout, "当前剩余  120 爆爆币"));
    }

    @Test
    public void profileCardEditAndAvatarReachTheServer() throws Exception {
        openSettings("profile@example.com");
        tap(root, "编辑资料");
        // The edit form is the latest AlertDialog, and its fields are found by their hints.
        AlertDialog sheet = Taps.dialog();
        View form = sheet.getWindow().getDecorView();
        input(form, "昵称").setText("石头");
        input(form, "行业").setText("餐饮");
        input(form, "默认创作目标").setText("引流到店");
        input(form, "默认表达语气").setText("亲切");
        sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("saved", () -> "账号资料已同步".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject profile = Taps.data("/api/v1/profile", activity.currentToken()).getJSONObject("profile");
        // The four fields are joined with | so one assertion covers all of them.
        assertEquals("石头|餐饮|引流到店|亲切", profile.getString("displayName") + "|" + profile.getString("industry")
                + "|" + profile.getString("defaultGoal") + "|" + profile.getString("defaultTone"));
        // nameView can be null until the card is rebuilt, so the wait checks for that first.
        Host.waitFor("new name", () -> activity.nameView != null && "石头".equals(activity.nameView.getText().toString()));

        activity.avatarView.performClick();
        // The avatar click starts a picker for a result. The test answers it with a file URI, so
        // no real picker runs.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        File image = File.createTempFile("avatar", ".png");
        // Fixed Base64 bytes are written to a .png temp file, so the upload sends real file
        // content.
        Files.write(image.toPath(), Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0));
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Host.waitFor("avatar updated", () -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
        Host.waitFor("avatar shown", () -> activity.avatarView.getDrawable() != null);
        // The server's avatarUrl is read back, and the stored avatarUrl pref must come to equal
        // it.
        String uploaded = Taps.data("/api/v1/profile", activity.currentToken()).getJSONObject("profile").getString("avatarUrl");
        Host.waitFor("stored avatar", () -> uploaded.equals(activity.prefs.getString("avatarUrl", "")));
    }

    @Test
    public void profileSaveRenewsARefusedTokenOnceAndRetries() throws Exception {
        openSettings("renew@example.com");
        // Expiring the stored session makes the first save request fail. The success toast and the
        // server's industry value then show that the activity renewed the token and retried the
        // save.
        Host.expireStoredSession();
        tap(root, "编辑资料");
        AlertDialog sheet = Taps.dialog();
        input(sheet.getWindow().getDecorView(), "行业").setText("美业");
        sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("saved", () -> "账号资料已同步".equals(ShadowToast.getTextOfLatestToast()));
        // A separate login supplies a token for reading the profile back, independent of the
        // activity's state.
        String renewed = Host.login("renew@example.com", "secret-123").getString("access_token");
        assertEquals("美业", Taps.data("/api/v1/profile", renewed).getJSONObject("profile").getString("industry"));
    }

    @Test
    public void aSessionTheServerRefusesReturnsToLogin() throws Exception {
        openSettings("refused-session@example.com");
        Host.expireStoredSession();
        // A refresh token the server does not know makes renewal fail too, so the session must be
        // dropped.
        activity.prefs.edit().putString("refreshToken", "no-such-refresh-token").commit();
        tap(root, "编辑资料");
        AlertDialog sheet = Taps.dialog();
        input(sheet.getWindow().getDecorView(), "行业").setText("美业");
        sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the refusal", () -> activity.currentToken() == null);
        tap(activity.bottomBar, "首页");
        // Once the token is gone, the next tab tap leads to the login page.
        assertEquals("login", activity.currentPage);
        assertNotNull(Host.find(root, "请输入邮箱"));
    }

    @Test
    public void inviteOpensInvitationAndLogoutReturnsToLogin() throws Exception {
        openSettings("v2-logout@example.com");
        tap(root, "邀请好友");
        assertEquals(V2InvitationActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(root, "退出登录");
        assertEquals("login", activity.currentPage);
        assertNull(activity.currentToken());
        // Logout clears both the access token and the refresh token.
        assertNull(activity.prefs.getString("refreshToken", null));
        assertNotNull(Host.find(root, "请输入邮箱"));
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
    }

    @Test
    public void updateCheckShowsUpToDateOrTheUpdateDialog() throws Exception {
        // The host installs the app unsigned; give it one signer as a device would.
        SigningInfo signing = new SigningInfo();
        // Gives the package exactly one signature so getSigningSha256 has a signer to hash. The
        // release below is published with that same value.
        Shadows.shadowOf(signing).setSignatures(new Signature[]{new Signature("3082010a0282010100")});
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("cn.brarolix.app").signingInfo = signing;
        String signer = MediaUtils.getSigningSha256(RuntimeEnvironment.getApplication());
        try {
            server.setRelease(25, "1.0.25", signer, false);
            openSettings("update@example.com");
            // Waits for the cold-start check to finish, so it cannot overlap the manual check.
            Host.waitFor("the cold-start check", () -> !activity.refreshing);
            tap(root, "检查更新");
            Host.waitFor("manual result", () -> Taps.dialog() != null
                    && "当前已是最新版本。".contentEquals(Shadows.shadowOf(Taps.dialog()).getMessage()));

            // Reopening the activity runs the cold-start check again, which now finds 1.0.41 and
            // opens the update dialog with its notes.
            server.setRelease(41, "1.0.41", signer, false, "新增视频模板");
            open(new Intent());
            Host.waitFor("update dialog", () -> activity.dialogOpen);
            AlertDialog update = Taps.dialog();
            assertEquals("发现新版本 1.0.41", Shadows.shadowOf(update).getTitle().toString());
            assertTrue(Shadows.shadowOf(update).getMessage().toString().startsWith("新增视频模板"));
            update.dismiss();
            // Idling the main looper lets the dismiss handling run, so dialogOpen has been reset
            // before the assertion.
            ShadowLooper.idleMainLooper();
            assertFalse(activity.dialogOpen);
        } finally {
            // Restores the release without a signer, so later tests are unaffected.
            server.setRelease(25, "1.0.25", null, false);
        }
    }
}
