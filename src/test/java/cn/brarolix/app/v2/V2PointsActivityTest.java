/*
 * Checks V2PointsActivity in two cases: an agent whose bound member has written 21 paid notes, and
 * an account with no agent level. rows() counts ledger rows by their 订单号 prefix. That count
 * separates the 20-row first page from the 21 rows shown after 加载更多, and it also checks the
 * category filters.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cn.brarolix.app.Host;

@RunWith(RobolectricTestRunner.class)
public class V2PointsActivityTest {
    private static int rows(V2PointsActivity screen) {
        int rows = 0;
        // Any text view starting with "订单号 ", including the trailing space, counts as one row.
        for (TextView view : Host.textViews(Screens.root(screen))) if (view.getText().toString().startsWith("订单号 ")) rows++;
        return rows;
    }

    @Test
    public void agentSeesTotalLedgerRowsPagesAndCategories() throws Exception {
        Accounts agent = Accounts.agent("积分代理", "first").signIn();
        Accounts member = Accounts.create("小何");
        member.bindTo(agent);
        member.writePaidNotes(21);

        V2PointsActivity screen = Screens.open("积分明细", V2PointsActivity.class);
        Screens.await(screen, "积分记录（共 21 条）");
        // 21 notes of 2 coins at 25% (before 2026-11-19) or 20%: 10.50 or 8.40 points in all.
        Screens.await(screen, System.currentTimeMillis() < 1795017600000L ? "10.50" : "8.40");
        // The first page holds 20 rows, and the 21st only appears after 加载更多.
        assertEquals(20, rows(screen));
        Screens.await(screen, "费率 ");
        Screens.button(screen, "加载更多").performClick();
        Host.waitFor("21 rows", () -> rows(screen) == 21);

        Screens.button(screen, "资格积分").performClick();
        Screens.await(screen, "当前类别暂无积分记录");
        // The qualification category has no rows for these notes.
        assertEquals(0, rows(screen));
        Screens.button(screen, "消费积分").performClick();
        // Switching category reloads from the first page, so the count goes back to 20, not 21.
        Host.waitFor("consumption rows", () -> rows(screen) == 20);
        Screens.await(screen, "消费积分");
    }

    @Test
    public void accountWithoutAgentLevelIsSentToQualificationRedeem() throws Exception {
        Accounts.create("普通用户").signIn();
        V2PointsActivity screen = Screens.open("积分明细", V2PointsActivity.class);
        Screens.await(screen, "尚未开通代理身份");
        Screens.button(screen, "前往卡密兑换").performClick();
        // peek leaves the intent queued, so Screens.started can still launch it afterwards.
        Intent next = Shadows.shadowOf(screen).peekNextStartedActivity();
        assertEquals("qualification_redeem", next.getStringExtra("screen"));
        Screens.await(Screens.started(screen, V2PreviewActivity.class), "代理资格兑换");
    }
}
