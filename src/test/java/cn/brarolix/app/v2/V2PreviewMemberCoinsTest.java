/*
 * Drives V2PreviewActivity through its signed-in membership and coin pages. The tests click views
 * found by their exact text, wait for text or toasts through Host.waitFor, and check
 * activity.currentPage and the balances the shared server holds. Each test signs in through Host
 * before start builds the activity, so the session already exists when the first page loads. tap,
 * shown and typeInto all act on the activity that start stored last. The failure test expires the
 * stored session before starting and signs in again before the retry, so only the retry can
 * succeed.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import cn.brarolix.app.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/** V2PreviewActivity, logged in: membership pages, the coin wallet and redeem, qualification redeem. */
@RunWith(RobolectricTestRunner.class)
public class V2PreviewMemberCoinsTest {
    /**
     * The shared server from Host: tests seed card and qualification codes into it and read coin
     * balances back from it.
     */
    private final StandInServer server = Host.server();
    private V2PreviewActivity activity;

    /** Clicks the first shown view whose text is exactly text, or its nearest clickable parent. */
    static void click(View root, String text) {
        for (TextView view : Host.textViews(root)) {
            if (!text.contentEquals(view.getText())) continue;
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
            return;
        }
        // Putting the whole screen text in the failure message shows which labels were there when
        // the wanted one was not.
        throw new AssertionError("nothing to click named " + text + " in:\n" + Host.screenText(root));
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast passes only while no later toast
        // has replaced it.
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private V2PreviewActivity start(Intent intent) {
        activity = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup().get();
        return activity;
    }

    private void tap(String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    private void shown(String words) {
        // Polls until Host.find locates the words inside contentLayout, which lets asynchronous
        // loads finish before the test reads the screen.
        Host.waitFor(words, () -> Host.find(activity.contentLayout, words) != null);
    }

    private void typeInto(String hint, String text) {
        ((EditText) Host.find(activity.contentLayout, hint)).setText(text);
    }

    @Test
    public void memberCenterDetailTabsAndPlansShowTheFreePlan() throws Exception {
        Host.signIn("member13@example.com", "secret-123");
        start(new Intent());
        tap("我的");
        tap("会员中心");
        // Waiting for the loaded quota first means the screen text read next already holds the
        // server's plan data.
        shown("剩余 5 / 5");
        String screen = Host.screenText(activity.contentLayout);
        assertTrue(screen, screen.contains("免费版") && screen.contains("长期有效") && screen.contains("剩余 3 / 3") && screen.contains("爆爆币余额 0"));
        String[] tabs = {"图片额度", "视频额度", "笔记额度"};
        String[] notes = {"AI 图片按张计算", "AI 视频按时长", "笔记创作按次计算"};
        // Every quota tab stays on the member_detail page and only swaps its explanatory note,
        // while the remaining count stays 5 / 5.
        for (int i = 0; i < tabs.length; i++) {
            tap(tabs[i]);
            assertEquals("member_detail", activity.currentPage);
            shown(notes[i]);
            shown("剩余 5 / 5");
        }
        tap("返回会员中心");
        assertEquals("member_center", activity.currentPage);
        tap("查看会员方案");
        screen = Host.screenText(activity.contentLayout);
        assertTrue(screen, screen.contains("月度会员") && screen.contains("季度会员") && screen.contains("年度会员"));
        tap("使用卡密开通");
        assertEquals("coin_redeem", activity.currentPage);
    }

    @Test
    public void walletRedeemHistoryAndRecharge() throws Exception {
        Host.signIn("coins13@example.com", "secret-123");
        start(new Intent());
        tap("我的");
        tap("爆爆币钱包");
        shown("0 爆爆币");
        tap("卡密兑换");
        // An unknown code is refused with a toast, and the balance stays at 0.
        typeInto("粘贴官方发放的完整卡密", "NOPE-1313");
        tap("立即兑换");
        waitForToast("兑换未通过：卡密不存在，请核对后重试");

        // The code is seeded in upper case but typed in lower case, so the redeem only succeeds if
        // the code is matched without regard to case; it credits 300.
        server.addCardCode("COIN-1313-0300", 300);
        typeInto("粘贴官方发放的完整卡密", "coin-1313-0300");
        tap("立即兑换");
        shown("+300 爆爆币");
        assertEquals("300 爆爆币", activity.contentLayout.<TextView>findViewWithTag("coin_success_balance").getText().toString());
        assertEquals("以到账记录为准", activity.contentLayout.<TextView>findViewWithTag("coin_success_expiry").getText().toString());
        assertEquals(300, server.coinBalance("coins13@example.com"));

        // Back from the success page lands on the wallet, which must now read the new balance of
        // 300.
        activity.onBackPressed();
        assertEquals("coin_wallet", activity.currentPage);
        shown("300 爆爆币");
        tap("明细");
        shown("卡密兑换");
        shown("+300");
        // The spending tab is empty because the redeem credit is the account's only entry.
        tap("支出");
        shown("暂无爆爆币明细");
        activity.onBackPressed();
        tap("充值");
        shown("如何充值");
        tap("卡密兑换");
        assertEquals("coin_redeem", activity.currentPage);
    }

    @Test
    public void failedLoadsShowTheirFailureStatesAndTheWalletRetries() throws Exception {
        Host.signIn("expired13@example.com", "secret-123");
        // With the stored session expired, both the member center load and the wallet load fail
        // and show their failure text instead of data.
        Host.expireStoredSession();
        start(new Intent().putExtra("screen", "member_center"));
        shown("会员信息暂未读取");
        activity.navigateTo("coin_wallet");
        shown("余额暂未读取");
        shown("爆爆币读取失败，点击重试");

        // A fresh sign-in before tapping the retry label lets the reload succeed, showing a
        // balance of 0.
        Host.signIn("fresh13@example.com", "secret-123");
        tap("爆爆币读取失败，点击重试");
        shown("0 爆爆币");
    }

    @Test
    public void qualificationRedeemOpenedFromThePointsPage() throws Exception {
        Host.signIn("agent13@example.com", "secret-123");
        // The qualification code is seeded before the points page opens; its "first" tier is what
        // the final check shows as 已开通一级代理.
        server.addQualificationCode("BA1-1313-0001", "first");
        V2PointsActivity points = Robolectric.buildActivity(V2PointsActivity.class).setup().get();
        Host.waitFor("points button", () -> Host.find(points.getWindow().getDecorView(), "前往卡密兑换") != null);
        click(points.getWindow().getDecorView(), "前往卡密兑换");
        // The intent the points page started is used to build the shell, so the shell opens
        // directly on qualification_redeem.
        start(Shadows.shadowOf(points).getNextStartedActivity());
        assertEquals("qualification_redeem", activity.currentPage);

        // A code without the BA1 form is refused as the wrong kind of card.
        typeInto("例如 BA1-XXXX-XXXX", "VIP-0001");
        tap("确认开通");
        waitForToast("请输入官方代理资格卡；会员卡和爆爆币卡请使用原兑换入口");
        // A code in the BA1 form that the server does not hold is refused as unavailable.
        typeInto("例如 BA1-XXXX-XXXX", "BA1-9999-0000");
        tap("确认开通");
        waitForToast("该资格卡不可用或已被兑换，请在个人中心核对当前代理身份。");
        // Lower case with a space in place of the first hyphen still matches the seeded code,
        // which checks that input is normalised; this attempt goes through the 核对资格卡 button.
        typeInto("例如 BA1-XXXX-XXXX", "ba1 1313-0001");
        tap("核对资格卡");
        waitForToast("资格已绑定当前账号，返回个人中心即可查看");
        shown("已开通一级代理");
    }
}
