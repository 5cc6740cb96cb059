package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.brarolix.app.Host;

@RunWith(RobolectricTestRunner.class)
public class V2ReferralActivityTest {
    private static JSONObject onlyRequest(Accounts account) throws Exception {
        return account.call("GET", "/api/v1/partner/rebind/status", null).getJSONObject("data")
                .getJSONArray("requests").getJSONObject(0);
    }

    @Test
    public void rebindIsRequestedConfirmedByTheNewReferrerAndAppealedByTheOriginalOne() throws Exception {
        Accounts original = Accounts.agent("原代理", "first");
        Accounts next = Accounts.agent("新代理", "first");
        Accounts member = Accounts.create("小郑").signIn();
        member.bindTo(original);

        V2ReferralActivity screen = Screens.open("我的推荐", V2ReferralActivity.class);
        Screens.await(screen, original.userId());
        Screens.await(screen, member.inviteCode());
        // The new referrer's code as a person might paste it: in lower case.
        Screens.type(screen, "新推荐人的邀请码", next.inviteCode().toLowerCase());
        Screens.type(screen, "更换原因", "搬家到新城市");
        Screens.button(screen, "提交更换绑定申请").performClick();
        Screens.await(screen, "待新推荐人确认");
        assertEquals("更换绑定申请已提交，等待新推荐人确认", ShadowToast.getTextOfLatestToast());
        assertEquals(next.userId(), onlyRequest(member).getString("newReferrerUserId"));

        next.signIn();
        screen = Screens.open("我的推荐", V2ReferralActivity.class);
        Screens.await(screen, "复制邀请链接").performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://partner-site.example/register?invite=" + next.inviteCode(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Screens.await(screen, "确认换绑").performClick();
        Screens.await(screen, "待平台审核");
        assertEquals("已确认换绑，等待平台审核", ShadowToast.getTextOfLatestToast());

        String requestId = onlyRequest(member).getString("id");
        Host.server().reviewRebind(requestId, true, "核实无误");
        original.signIn();
        screen = Screens.open("我的推荐", V2ReferralActivity.class);
        Screens.await(screen, "已通过");
        Screens.type(screen, "申诉原因", "该用户仍在我的门店消费");
        Screens.button(screen, "申诉").performClick();
        Screens.await(screen, "申诉中");
        assertEquals("申诉已提交", ShadowToast.getTextOfLatestToast());
        JSONObject request = onlyRequest(original);
        assertEquals("appealing", request.getString("status"));
        assertEquals("该用户仍在我的门店消费", request.getString("appealReason"));
    }

    @Test
    public void invalidCodeServerRefusalAndBlankAppealReasonAreShown() throws Exception {
        Accounts original = Accounts.agent("原代理", "first");
        Accounts member = Accounts.create("小冯").signIn();
        member.bindTo(original);
        V2ReferralActivity screen = Screens.open("我的推荐", V2ReferralActivity.class);
        Screens.await(screen, "更换绑定");
        Screens.type(screen, "新推荐人的邀请码", "https://evil.example/register?invite=ABC");
        Screens.button(screen, "提交更换绑定申请").performClick();
        Screens.await(screen, "请填写新推荐人的有效邀请码。");
        Screens.type(screen, "新推荐人的邀请码", original.inviteCode());
        Screens.button(screen, "提交更换绑定申请").performClick();
        Screens.await(screen, "新推荐人不能是自己或当前推荐人");
        assertEquals("提交更换绑定申请", Screens.button(screen, "提交更换绑定申请").getText().toString());

        Accounts next = Accounts.agent("新代理", "first");
        member.call("POST", "/api/v1/partner/rebind/submit", new JSONObject().put("newReferrerInviteCode", next.inviteCode()));
        next.call("POST", "/api/v1/partner/rebind/confirm", new JSONObject().put("requestId", onlyRequest(member).getString("id")));
        Host.server().reviewRebind(onlyRequest(member).getString("id"), true, "");
        original.signIn();
        screen = Screens.open("我的推荐", V2ReferralActivity.class);
        Screens.await(screen, "代理账号不可更换绑定");
        Screens.await(screen, "已通过");
        Screens.button(screen, "申诉").performClick();
        assertEquals("请填写申诉原因", ShadowToast.getTextOfLatestToast());
        assertEquals("approved", onlyRequest(original).getString("status"));
    }
}
