package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import cn.brarolix.app.Host;

@RunWith(RobolectricTestRunner.class)
public class V2RealnameActivityTest {
    @Test
    public void submitsNameDocumentAndNumberThenShowsReview() throws Exception {
        Accounts user = Accounts.create("小周").signIn();
        V2RealnameActivity screen = Screens.open("实名认证", V2RealnameActivity.class);
        Screens.await(screen, "未认证");
        Screens.type(screen, "真实姓名", "周小明");
        Screens.button(screen, "护照").performClick();
        Screens.type(screen, "证件号码", "E12345678");
        Screens.button(screen, "提交实名认证").performClick();
        Screens.await(screen, "审核中，请耐心等待");
        assertEquals("实名认证已提交，请等待审核", ShadowToast.getTextOfLatestToast());
        Screens.await(screen, "护照");
        JSONObject realname = user.call("GET", "/api/v1/partner/realname/status", null)
                .getJSONObject("data").getJSONObject("realname");
        assertEquals("pending", realname.getString("status"));
        assertEquals("passport", realname.getString("documentType"));
        assertEquals("周小明", realname.getString("realName"));
    }

    @Test
    public void emptyFieldsAreCaughtAndARejectionShowsItsReasonWithTheFormAgain() throws Exception {
        Accounts user = Accounts.create("小吴").signIn();
        V2RealnameActivity screen = Screens.open("实名认证", V2RealnameActivity.class);
        Screens.await(screen, "未认证");
        Screens.type(screen, "真实姓名", "吴");
        Screens.button(screen, "提交实名认证").performClick();
        Screens.await(screen, "请填写真实姓名与证件号码。");
        Screens.type(screen, "证件号码", "110101199001011234");
        Screens.button(screen, "提交实名认证").performClick();
        Screens.await(screen, "审核中");
        Host.server().reviewRealname(user.email, false, "姓名与证件不符");
        Screens.button(screen, "刷新").performClick();
        Screens.await(screen, "未通过原因：姓名与证件不符");
        Screens.await(screen, "身份证");
        Screens.button(screen, "提交实名认证");
    }
}
