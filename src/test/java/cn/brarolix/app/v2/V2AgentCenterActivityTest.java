/*
 * Tests V2AgentCenterActivity, opened from the settings page through Screens, with each account
 * and team built on the server through Accounts before the screen opens. The checks compare
 * Host.screenText output, where shown texts appear one per line in view order, so the expected
 * strings chain neighbouring labels with newlines. They cover the ledger and team counts, the
 * invite link (copy, share, QR code and poster download), the real-name entry, member paging and
 * filters with a reload on resume, and an account that has no agent level.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import cn.brarolix.app.Host;

@RunWith(RobolectricTestRunner.class)
public class V2AgentCenterActivityTest {
    private static int memberCards(V2AgentCenterActivity screen) {
        // Each member card shows this spend label once, so counting the labels counts the cards.
        int cards = 0;
        for (TextView view : Host.textViews(Screens.root(screen))) if (view.getText().toString().equals("本人贡献消耗")) cards++;
        return cards;
    }

    private static String scan(ImageView view) throws Exception {
        // The drawable must be a BitmapDrawable, or the cast throws.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Packs the ARGB pixels into a luminance source that ZXing can binarize and decode. When
        // no code is found, decode throws.
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void ledgerInviteEntryAndRealnameCardOfAFirstLevelAgent() throws Exception {
        // Only the agent signs in; the other accounts exist only on the server.
        Accounts agent = Accounts.agent("一级代理人", "first").signIn();
        Accounts direct = Accounts.create("直属小马");
        direct.bindTo(agent);
        direct.writePaidNotes(3);
        // A second-level agent bound directly counts as the second direct member.
        Accounts.agent("二级小牛", "second").bindTo(agent);
        String link = agent.referral().getString("inviteLink");

        V2AgentCenterActivity screen = Screens.open("代理中心", V2AgentCenterActivity.class);
        Screens.await(screen, "直属小马");
        Screens.await(screen, "二级小牛");
        String text = Screens.text(screen);
        assertTrue(text, text.contains("一级代理\n"));
        // Two members: one ordinary user and one second-level agent, as bound above.
        assertTrue(text, text.contains("团队成员\n2 人\n直属普通用户\n1 人\n直属二级代理\n1 人"));
        // Three paid notes of 2 coins: the member's spend on its card and in the team's spend.
        assertTrue(text, text.contains("直属小马\n" + direct.userId() + "\n直属用户\n本人贡献消耗\n6.00 币"));
        // The ordinary-user share row shows 6.00, the same spend as the member's own card.
        assertTrue(text, text.contains("直属普通用户\n45%\n6.00\n"));
        assertTrue(text, text.contains("当前直属成员 2 人\n" + agent.inviteCode() + "\n" + link));
        ArrayList<View> qr = new ArrayList<>();
        // The QR image is found by its content description, not by text.
        Screens.root(screen).findViewsWithText(qr, "专属邀请链接二维码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(link, scan((ImageView) qr.get(0)));

        Screens.button(screen, "复制邀请链接").performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Screens.button(screen, "分享邀请链接").performClick();
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        ShadowContentResolver downloads = Shadows.shadowOf(screen.getContentResolver());
        // With no media provider on the host, the first inserted entry is numbered 1.
        ByteArrayOutputStream poster = new ByteArrayOutputStream();
        // The poster write to the first Downloads entry lands in this stream, so its text can be
        // checked.
        downloads.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), poster);
        Screens.button(screen, "下载邀请海报").performClick();
        // Waits until the toast names the saved poster file.
        Host.waitFor("poster toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("brarolix-invite-poster.svg"));
        assertEquals("brarolix-invite-poster.svg", downloads.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The poster text must include the agent's invite code.
        assertTrue(poster.toString(StandardCharsets.UTF_8.name()).contains("邀请码 " + agent.inviteCode()));

        Screens.await(screen, "未认证");
        Screens.button(screen, "前往实名认证").performClick();
        // The tap must start V2RealnameActivity; it is built and waited on until its submit label
        // shows.
        Screens.await(Screens.started(screen, V2RealnameActivity.class), "提交实名认证");
    }

    @Test
    public void memberListPagesFiltersReloadsOnResumeAndReportsAChangedTeam() throws Exception {
        Accounts agent = Accounts.agent("团队长", "first").signIn();
        // Twenty-one users plus one second-level agent make 22 members, while the first page shows
        // 20 and keeps the load-more button.
        for (int i = 0; i < 21; i++) Accounts.create("成员" + i).bindTo(agent);
        Accounts.agent("二级代理人", "second").bindTo(agent);

        V2AgentCenterActivity screen = Screens.open("代理中心", V2AgentCenterActivity.class);
        Screens.await(screen, "加载更多成员");
        assertEquals(20, memberCards(screen));
        Screens.button(screen, "加载更多成员").performClick();
        Host.waitFor("22 members", () -> memberCards(screen) == 22);
        // Once all 22 are shown, the load-more button is gone.
        assertEquals(null, Host.find(Screens.root(screen), "加载更多成员"));

        Screens.button(screen, "二级代理").performClick();
        // The second-level filter leaves a single card.
        Host.waitFor("second-level tab", () -> memberCards(screen) == 1);
        Screens.await(screen, "二级代理人");
        Screens.button(screen, "全部成员").performClick();
        Screens.await(screen, "加载更多成员");
        // A member is bound after the first page has loaded, so the next page request meets a team
        // that changed since.
        Accounts.create("新成员").bindTo(agent);
        Screens.button(screen, "加载更多成员").performClick();
        Screens.await(screen, "成员归属已变化");

        // Coming back to the front reloads the list, which now counts 21 plus 1 plus 1, that is 23
        // members.
        Screens.leaveAndReturn(screen);
        Screens.await(screen, "当前直属成员 23 人");
    }

    @Test
    public void accountWithoutAgentLevelIsTold() throws Exception {
        // A plain account with no agent level, signed in so the settings page can open the center.
        Accounts.create("普通用户").signIn();
        V2AgentCenterActivity screen = Screens.open("代理中心", V2AgentCenterActivity.class);
        Screens.await(screen, "代理身份尚未开通");
    }
}
