/*
 * Drives V2GoldActivity under Robolectric against the server that Host.server() returns. setUp
 * signs in a fresh random account for every test, so balances and pending records never carry over
 * from one test to the next. The helpers set up agent status and gold, start the activity, and
 * find enabled buttons by their exact text. Every screen test first passes through loaded(), which
 * waits until either the open-chest button or the recovery button is present. Each outcome is
 * checked on both sides: on the screen, and through the server's overview or the pending
 * SharedPreferences file.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

import app.ui.GoldFixtureView;
import cn.brarolix.app.Host;
import stubs.StandInServer;

/**
 * The gold chest screen against the stand-in server: load, open and draw, recovery of a pending
 * request, dialogs. The server accepts draws only in its real-clock window (the 15th, 21:00–21:29
 * at UTC+8); outside it the refusal is what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class V2GoldActivityTest {
    StandInServer server;
    String email, token;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        // A random address per test keeps accounts apart. The same address is later passed to
        // server.addGold and server.userId, so it must stay the one that is signed in.
        email = "gold-" + UUID.randomUUID() + "@example.com";
        // This token authorises the direct Host.call requests made outside the UI, such as the
        // balance check in availableGold().
        token = Host.signIn(email, "pass1234").getString("access_token");
    }

    /**
     * Opens the app's own preference files directly, so a test can seed or inspect what the
     * activity persists, such as the pending-draw file.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Makes the account an active first-level agent holding 600,000 gold. */
    void firstAgentWithGold() throws Exception {
        // Eight characters of a random UUID make the code unique per run, so it cannot clash with
        // a code an earlier test already redeemed.
        String code = "GOLD-" + UUID.randomUUID().toString().substring(0, 8);
        // The code is registered at level "first" before the redeem call, because the server must
        // know the code first.
        server.addQualificationCode(code, "first");
        // Each redeem gets a new requestId. The response is not checked, so a failed redeem only
        // shows up later as a missing agent state.
        Host.call("POST", "/api/v1/baobao-gold/qualification-redeem",
                new JSONObject().put("requestId", "q-" + UUID.randomUUID()).put("code", code), token);
        // 600,000 is two draws at the 300,000 per draw that the rules dialog states. Other tests
        // expect exactly this figure to be unchanged after a refused or recovered draw.
        server.addGold(email, 600_000);
    }

    String availableGold() throws Exception {
        // Reads the raw balance string from the server, such as "600000" with no grouping, so a
        // test can prove no gold was spent without relying on what the screen shows.
        return Host.call("GET", "/api/v1/baobao-gold/overview", null, token).getJSONObject("data").getString("availableGold");
    }

    static boolean inDrawWindow() {
        // Uses the device clock at UTC+8 and matches only the 15th, hour 21, minutes 0–29. For
        // example, 21:29 on the 15th counts as inside the window and 21:30 does not.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(8));
        return now.getDayOfMonth() == 15 && now.getHour() == 21 && now.getMinute() < 30;
    }

    static V2GoldActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its decor view exists for the lookups that follow. A null intent gives a plain start.
        return Robolectric.buildActivity(V2GoldActivity.class, intent).setup().get();
    }

    static View loaded(V2GoldActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Either button means loading has finished: 开启宝箱 for a normal account, or 查询原结果 while a
        // pending request is being recovered.
        Host.waitFor("the account overview", () -> button(root, "开启宝箱") != null || button(root, "查询原结果") != null);
        return root;
    }

    /** The enabled button with exactly this text, or null. */
    static Button button(View root, String text) {
        for (TextView view : Host.textViews(root)) {
            // Only enabled buttons match, so a disabled button counts as absent and a waitFor on
            // it keeps waiting. The text must match exactly, with no trimming.
            if (view instanceof Button && view.getText().toString().equals(text) && view.isEnabled()) return (Button) view;
        }
        return null;
    }

    static View dialogRoot() {
        // Takes the most recent dialog Robolectric has recorded and asserts that it is still
        // showing. Calling this after that dialog has closed therefore fails instead of returning
        // a stale view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void opensFromProfileAndLoadsOverviewIntoChestView() throws Exception {
        firstAgentWithGold();
        // The gold entry is reached from the preview activity's settings page.
        V2PreviewActivity preview = Robolectric.buildActivity(V2PreviewActivity.class,
                new Intent().putExtra("screen", "settings")).setup().get();
        View page = preview.getWindow().getDecorView();
        Host.waitFor("the gold entry", () -> button(page, "进入爆爆金") != null);
        button(page, "进入爆爆金").performClick();
        // Robolectric only records the started intent and does not launch it, so the test captures
        // the intent and starts V2GoldActivity with it by hand.
        Intent next = Shadows.shadowOf(preview).getNextStartedActivity();
        assertEquals(V2GoldActivity.class.getName(), next.getComponent().getClassName());

        String text = Host.screenText(loaded(start(next)));
        // The screen text is joined with newlines, so this checks that the balance label is
        // immediately followed by the grouped figure 600,000.
        assertTrue(text, text.contains("可用爆爆金\n600,000\n"));
        assertTrue(text, text.contains("滑动笔钥匙 · 开启宝箱"));
    }

    @Test
    public void closedConfigNoLoginAndFailedConnectionShowStatus() {
        // The feature is switched back on in finally, so a failure here cannot leave gold disabled
        // for later tests that share the server.
        server.setGoldEnabled(false);
        try {
            View root = start(null).getWindow().getDecorView();
            Host.waitFor("the closed notice", () -> Host.find(root, "爆爆金暂未开放") != null);
        } finally {
            server.setGoldEnabled(true);
        }
        SharedPreferences session = prefs("brarolix-native-session");
        // With an empty stored token the login prompt is checked straight away with no wait, so it
        // must appear during setup itself.
        session.edit().putString("accessToken", "").commit();
        assertNotNull(Host.find(start(null).getWindow().getDecorView(), "请先登录"));

        // A malformed token makes the overview request fail. The screen shows this as a reconnect
        // button rather than as a login prompt.
        session.edit().putString("accessToken", "not.a.token").commit();
        V2GoldActivity activity = start(null);
        View root = activity.getWindow().getDecorView();
        Host.waitFor("the connection notice", () -> button(root, "重新连接") != null);
        // A new login replaces the token; the screen loads again by itself.
        session.edit().putString("accessToken", token).commit();
        // 重新连接 is never clicked, so the screen has to notice the new token and reload by itself.
        loaded(activity);
    }

    @Test
    public void dragKeyOpensChestAndDrawOutsideWindowIsRefused() throws Exception {
        // Skips rather than fails when the real clock falls inside the window, because then the
        // server would accept the draw and spend gold.
        assumeFalse("the server accepts draws in its window", inDrawWindow());
        firstAgentWithGold();
        V2GoldActivity activity = start(null);
        View root = loaded(activity);
        // The key's place is known once the chest has been laid out and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2160);
        // Drawing onto a bitmap-backed canvas runs the chest's drawing code, after which the box
        // has a size and the key has a position.
        root.draw(new Canvas(Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888)));
        GoldFixtureView chest = activity.chestView;
        View box = chest.boxView;
        // The drag starts at 80% of the box's width and height and moves dp(80) to the left. For
        // example, on a 1000-pixel box where dp(80) is 240, it runs from x 800 to 560 at y 800.
        float x = box.getWidth() * .8f, y = box.getHeight() * .8f, to = x - chest.dp(80);
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one down time and are 50 ms apart, and all are sent to the box
        // itself, so they form a single drag.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, y, 0));
        Host.waitFor("the world after the opening", () -> button(root, "立即抽奖") != null);

        button(root, "立即抽奖").performClick();
        Host.waitFor("the refusal", () -> Host.find(root, "活动于北京时间每月15日21:00–21:30开放。") != null);
        // The refused draw must leave the balance at 600000 and leave no pending record behind.
        assertEquals("600000", availableGold());
        assertTrue(prefs("brarolix-gold-pending-v1").getAll().isEmpty());
    }

    @Test
    public void pendingRequestIsRecoveredNeverRedrawn() throws Exception {
        firstAgentWithGold();
        // Pending records are keyed by "pending:" plus the server's user id, so the key has to use
        // the id of the account that is signed in.
        String key = "pending:" + server.userId(email);
        // Seeds a request id the server has never seen, as if the reply to a draw had been lost.
        prefs("brarolix-gold-pending-v1").edit().putString(key, "lost-request-1").commit();
        View root = loaded(start(null));
        // The server holds no draw for this id, so the screen keeps asking and never draws.
        assertNotNull(Host.find(root, "服务器暂未查到原记录，仍需确认；不会重新抽取。"));
        button(root, "查询原结果").performClick();
        // After the retry the same recovery button comes back, so the screen still has no result
        // and has not started a new draw.
        Host.waitFor("the second recovery", () -> button(root, "查询原结果") != null);
        // The unknown id stays stored unchanged while the server has no record of it.
        assertEquals("lost-request-1", prefs("brarolix-gold-pending-v1").getString(key, null));
        assertEquals("600000", availableGold());
    }

    @Test
    public void rulesCollectionAndPermissionDialogs() {
        // Uses the fresh account from setUp, which is not an agent and holds no gold.
        View root = loaded(start(null));
        button(root, "活动规则").performClick();
        assertNotNull(Host.find(dialogRoot(), "每次消耗300,000爆爆金"));
        // Confirming the rules dialog must close it.
        button(dialogRoot(), "我知道了").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        button(root, "我的收藏").performClick();
        assertNotNull(Host.find(dialogRoot(), "已收藏 0 / 6 种"));
        ((View) Host.find(dialogRoot(), "虎").getParent()).performClick();
        assertNotNull(Host.find(dialogRoot(), "虎 · 虚拟收藏"));
        assertNotNull(Host.find(dialogRoot(), "尚未收藏"));
        button(dialogRoot(), "返回收藏").performClick();
        assertNotNull(Host.find(dialogRoot(), "已收藏 0 / 6 种"));
        button(dialogRoot(), "关闭").performClick();

        // Not an agent: the draw opens the permission page instead of asking the server.
        button(root, "开启宝箱").performClick();
        // Here a plain click on 开启宝箱 reaches the draw view, with no drag on the key.
        Host.waitFor("the world", () -> button(root, "立即抽奖") != null);
        button(root, "立即抽奖").performClick();
        assertNotNull(Host.find(dialogRoot(), "暂无抽取权限"));
        // The permission dialog appears first, and the reason for the refusal then also appears on
        // the screen itself.
        Host.waitFor("the block reason", () -> Host.find(root, "很遗憾，非一级代理无权限参与抽取。") != null);
    }
}
