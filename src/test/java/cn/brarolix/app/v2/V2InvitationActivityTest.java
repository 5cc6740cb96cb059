/*
 * Exercises V2InvitationActivity through the Accounts and Screens helpers. One test binds a member
 * by pasting the invite link exactly as the server issued it to the referrer. The other shows that
 * a refused bind leaves a local pending marker until the person chooses to stop retrying. Both
 * confirm through the positive button of the latest AlertDialog, and both check the binding with
 * the server's referral/current endpoint rather than trusting the screen alone.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class V2InvitationActivityTest {
    /**
     * Presses the positive button of the most recent AlertDialog. It must be called right after
     * the action that opens the confirmation, or it would press an older dialog.
     */
    private static void confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void referrersOwnInviteLinkBindsTheAccountAndShowsTheReceipt() throws Exception {
        Accounts referrer = Accounts.agent("推荐人", "first");
        Accounts member = Accounts.create("小陈").signIn();
        V2InvitationActivity screen = Screens.open("邀请好友", V2InvitationActivity.class);
        Screens.await(screen, "与你的推荐人连接");
        // The link exactly as the server hands it to the referrer (agent center, poster, QR).
        Screens.type(screen, "粘贴邀请码或邀请链接", referrer.referral().getString("inviteLink"));
        Screens.button(screen, "确认绑定当前账号").performClick();
        confirmDialog();
        Screens.await(screen, "推荐回执已确认");
        JSONObject current = member.call("GET", "/api/v1/partner/referral/current", null).getJSONObject("data");
        assertEquals(referrer.userId(), current.getString("referrerUserId"));
        // A confirmed bind must leave no pending invitation entry behind.
        assertTrue(screen.pendingPrefs.getAll().isEmpty());
    }

    @Test
    public void refusedBindKeepsTheLocalMarkerUntilThePersonStopsRetrying() throws Exception {
        Accounts first = Accounts.agent("甲", "first");
        Accounts second = Accounts.agent("乙", "first");
        Accounts member = Accounts.create("小林").signIn();
        // The member is already bound to the first agent, so the server will refuse a bind to the
        // second agent.
        member.bindTo(first);
        V2InvitationActivity screen = Screens.open("邀请好友", V2InvitationActivity.class);
        // A link on another host is rejected on the device as an invalid code, before any
        // confirmation dialog appears, which is why no confirmDialog() follows.
        Screens.type(screen, "粘贴邀请码或邀请链接", "https://evil.example/register?invite=" + second.inviteCode());
        Screens.button(screen, "确认绑定当前账号").performClick();
        Screens.await(screen, "请填写有效邀请码");

        Screens.type(screen, "粘贴邀请码或邀请链接", second.inviteCode());
        Screens.button(screen, "确认绑定当前账号").performClick();
        confirmDialog();
        Screens.await(screen, "推荐关系尚未确认");
        SharedPreferences pending = screen.getSharedPreferences("brarolix-pending-invitation", Context.MODE_PRIVATE);
        // The refused code is kept under the member's user id.
        assertEquals(second.inviteCode(), pending.getString(member.userId(), ""));
        // This only checks that the retry button is present; it is not clicked.
        Screens.button(screen, "重试确认推荐关系");
        // The field now holds the pending code and is disabled, so no other code can be entered
        // while the marker exists.
        assertFalse(Screens.await(screen, second.inviteCode()).isEnabled());

        Screens.button(screen, "停止本机重试").performClick();
        confirmDialog();
        Screens.await(screen, "本机待办已移除");
        // Stopping removes only the local marker.
        assertFalse(pending.contains(member.userId()));
        Screens.button(screen, "确认绑定当前账号");
        JSONObject current = member.call("GET", "/api/v1/partner/referral/current", null).getJSONObject("data");
        // The earlier binding to the first agent is unchanged on the server.
        assertEquals(first.userId(), current.getString("referrerUserId"));
    }
}
