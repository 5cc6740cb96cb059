/*
 * Drives MainActivity's five tabs under Robolectric, each test opening the activity on one tab
 * through the "selectedTab" extra after logIn has made a fresh account on the server and written
 * its tokens into the session preferences. Helpers find views by their shown text, click the
 * nearest clickable ancestor, wait on conditions through Host.waitFor and pop the intents the
 * activity starts, in order. Each test then checks both the screen (toasts, texts, bitmaps) and
 * the server's own records, read back through Host.call with the same token.
 */
package cn.brarolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import stubs.StandInServer;

/** MainActivity's five tabs, each job from the activity's start, with an account logged in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {
    /**
     * The server, the account email and its access token, all set by logIn before every test.
     */
    StandInServer server;
    String email;
    String token;

    @Before
    public void logIn() throws Exception {
        server = Host.server();
        // A random UUID in the address keeps each test's account apart from accounts other tests
        // made on the same server, so lists and quotas start empty.
        email = "tabs-" + UUID.randomUUID() + "@example.com";
        server.createAccount(email, "secret-pass-1", "小红");
        JSONObject login = Host.login(email, "secret-pass-1");
        token = login.getString("access_token");
        // commit writes synchronously, so the tokens are in the preferences before start() builds
        // the activity that reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE).edit()
                .putString("accessToken", token).putString("refreshToken", login.getString("refresh_token"))
                .putString("userEmail", email).commit();
    }

    static MainActivity start(int tab) {
        // setup() runs create, start and resume; the wait for the "我的" label in the tab bar
        // ensures the full layout, not a splash, is up before a test touches views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("selectedTab", tab)).setup().get();
        Host.waitFor("the main layout", () -> activity.tabBar != null && Host.find(activity.tabBar, "我的") != null);
        return activity;
    }

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Clicks the view showing the words, or its nearest clickable parent (cards and tiles). */
    static void click(View root, String words) {
        View view = Host.find(root, words);
        assertNotNull("no view showing " + words, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static Intent next(MainActivity activity) {
        // peekNextStartedActivity waits without consuming; getNextStartedActivity then pops it, so
        // the next call sees the following intent.
        Host.waitFor("a started activity", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search for any ImageView whose drawable is a BitmapDrawable; a placeholder
     * drawable of another type does not count.
     */
    static boolean showsBitmap(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (showsBitmap(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    @Test
    public void homeOneClickNoteBecomesAnAsset() throws Exception {
        MainActivity activity = start(0);
        View root = root(activity);
        Host.find(root, "请输入你的创作需求").setText("社区烘焙店周末新品");
        click(root, "一键生成笔记");
        // After generating, the activity moves itself to tab 3, the assets tab, where the new note
        // shows its prompt as title.
        Host.waitFor("the new note on the assets tab", () -> activity.currentTab == 3 && Host.find(root, "社区烘焙店周末新品") != null);
        assertEquals("已生成并保存到内容资产", ShadowToast.getTextOfLatestToast());
        // The account is fresh, so the only asset on the server is this note and index 0 is it.
        JSONObject held = Host.call("GET", "/api/v1/content-assets?status=all", null, token);
        assertEquals("社区烘焙店周末新品", held.getJSONObject("data").getJSONArray("assets").getJSONObject(0).getString("title"));
    }

    @Test
    public void homeEmptyPromptGoesToCreateAndARefusalShowsTheServerMessage() throws Exception {
        MainActivity activity = start(0);
        // With the prompt box empty, the click makes no server call: it switches to tab 2 and
        // shows a hint toast.
        click(root(activity), "一键生成笔记");
        Host.waitFor("the create tab", () -> activity.currentTab == 2 && Host.find(root(activity), "创作中心") != null);
        assertEquals("先输入创作需求，也可以到创作页选择能力", ShadowToast.getTextOfLatestToast());
        // Five contents made straight on the server use up this account's daily quota (the me tab
        // shows 5 remaining for a fresh one), so the sixth from the app is refused.
        for (int i = 0; i < 5; i++) Host.call("POST", "/api/v1/contents", new JSONObject().put("topic", "第" + i + "篇"), token);
        click(activity.tabBar, "首页");
        Host.find(root(activity), "请输入你的创作需求").setText("第六篇");
        click(root(activity), "一键生成笔记");
        // The toast is the app's "生成失败：" prefix followed by the server's refusal message, and the
        // activity stays on tab 0.
        Host.waitFor("the refusal", () -> "生成失败：今日额度已用完，爆爆币余额不足，请兑换卡密后继续".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.currentTab);
    }

    @Test
    public void inspirationCardSendsItsPromptToCreate() {
        MainActivity activity = start(1);
        // Clicking an inspiration card fills the create tab's input with the card's title and
        // switches to tab 2.
        click(root(activity), "四川火锅店季节上新");
        Host.waitFor("the create tab", () -> activity.currentTab == 2);
        assertEquals("四川火锅店季节上新", Host.find(root(activity), "输入你的内容需求").getText().toString());
    }

    @Test
    public void createTabOpensStudioVideoAndTools() {
        MainActivity activity = start(2);
        View root = root(activity);
        Host.find(root, "输入你的内容需求").setText("秋冬女装上新");
        click(root, "开始智能创作");
        // Each click starts one activity, and next() pops them in the order they were started, so
        // every intent is checked against the click just made.
        Intent note = next(activity);
        assertEquals(CreationStudioActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("note", note.getStringExtra("mode"));
        assertEquals("秋冬女装上新", note.getStringExtra("topic"));
        // The image and video entries reuse the topic still typed in the input, under different
        // extras: "topic" for the studio, "creation_seed" for the video screen.
        click(root, "AI 生图");
        Intent image = next(activity);
        assertEquals("image", image.getStringExtra("mode"));
        assertEquals("秋冬女装上新", image.getStringExtra("topic"));
        click(root, "AI 视频");
        Intent video = next(activity);
        assertEquals(cn.brarolix.app.v2.V2PreviewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("video_input", video.getStringExtra("screen"));
        assertEquals("秋冬女装上新", video.getStringExtra("creation_seed"));
        // Each pair is a tool's label and the "page" extra BusinessToolsActivity receives for it.
        String[][] tools = {{"选题优化", "topics"}, {"行业知识库", "knowledge"}, {"内容复盘", "review"}, {"销售助手", "sales"}};
        for (String[] tool : tools) {
            click(root, tool[0]);
            Intent page = next(activity);
            assertEquals(BusinessToolsActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(tool[1], page.getStringExtra("page"));
        }
    }

    @Test
    public void assetsGridAndDetailCopyDownloadReuseDelete() throws Exception {
        // A note and a cover are made before the activity starts, so the first load of the grid
        // holds both and the count reads 2.
        Host.call("POST", "/api/v1/contents", new JSONObject().put("topic", "奶茶店秋季新品"), token);
        Host.call("POST", "/api/v1/covers", new JSONObject().put("prompt", "海边日落海报").put("title", "日落海报"), token);
        MainActivity activity = start(3);
        View root = root(activity);
        Host.waitFor("the grid", () -> Host.find(root, "日落海报") != null && Host.find(root, "奶茶店秋季新品") != null);
        assertNotNull(Host.find(root, "共 2 条资产"));
        // The card date is compared in the Asia/Shanghai zone, so the check holds whatever zone
        // the JVM runs in.
        assertNotNull(Host.find(root, LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()));
        // The cover's image arrives after its card, so the test waits until some ImageView holds a
        // bitmap.
        Host.waitFor("the image cover", () -> showsBitmap(root));

        click(root, "奶茶店秋季新品");
        Host.waitFor("the detail", () -> Host.find(root, "资产详情") != null);
        // For a note, 下载 copies the text rather than downloading: the title, a blank line, then
        // the body, which quotes the topic.
        click(root, "下载");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("奶茶店秋季新品\n\n") && copied.contains("今天聊聊「奶茶店秋季新品」"));
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        click(root, "再次使用");
        Intent reuse = next(activity);
        assertEquals("note", reuse.getStringExtra("mode"));
        assertEquals("奶茶店秋季新品", reuse.getStringExtra("topic"));

        // "‹" leads back from the detail to the grid, where the cover's card can be opened.
        click(root, "‹");
        click(root, "日落海报");
        // For an image asset, 下载 queues one DownloadManager request, counted through the shadow.
        click(root, "下载");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Host.waitFor("the queued download", () -> Shadows.shadowOf(downloads).getRequestCount() == 1);
        click(root, "删除");
        // Deletion asks first; only the dialog's positive button sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the grid without it", () -> "资产已删除".equals(ShadowToast.getTextOfLatestToast()) && Host.find(root, "共 1 条资产") != null);
        assertNull(Host.find(root, "日落海报"));
        assertEquals(0, Host.call("GET", "/api/v1/content-assets/history", null, token).getJSONObject("data").getInt("total"));
    }

    @Test
    public void deletingAnAssetGoneFromTheServerShowsItsRefusal() throws Exception {
        // The note is deleted on the server behind the open detail's back, so the app's own delete
        // gets a refusal whose message follows "删除失败：".
        String id = Host.call("POST", "/api/v1/contents", new JSONObject().put("topic", "旧笔记"), token).getJSONObject("data").getString("id");
        MainActivity activity = start(3);
        Host.waitFor("the grid", () -> Host.find(root(activity), "旧笔记") != null);
        click(root(activity), "旧笔记");
        Host.call("DELETE", "/api/v1/content-assets", new JSONObject().put("assetId", id).put("assetKind", "note"), token);
        click(root(activity), "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the refusal", () -> "删除失败：资产不存在或已删除".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void meTabShowsTheServerProfileAndOpensItsCards() throws Exception {
        // A generated cover supplies real PNG bytes, fetched from its signed URL, to upload as the
        // avatar.
        JSONObject cover = Host.call("POST", "/api/v1/covers", new JSONObject().put("prompt", "头像"), token);
        byte[] png = new URL(cover.getJSONObject("data").getJSONObject("image").getString("signedUrl")).openStream().readAllBytes();
        HttpURLConnection upload = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/profile/avatar").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Authorization", "Bearer " + token);
        // The multipart body is written by hand with the boundary "xx": one part named "file",
        // then the closing boundary line.
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        try (OutputStream out = upload.getOutputStream()) {
            out.write("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(png);
            out.write("\r\n--xx--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, upload.getResponseCode());
        MainActivity activity = start(4);
        View root = root(activity);
        // The quota number is the first child of the label's parent, the figure beside "今日剩余额度"; a
        // fresh account shows 5.
        Host.waitFor("name, quota and avatar", () -> Host.find(root, "小红") != null && Host.find(root, "今日剩余额度") != null
                && "5".equals(((TextView) ((ViewGroup) Host.find(root, "今日剩余额度").getParent()).getChildAt(0)).getText().toString())
                && showsBitmap(root));
        // Each pair is a card's label and the "page" extra its BusinessToolsActivity intent
        // carries.
        String[][] cards = {{"会员与额度", "membership"}, {"使用课堂", "classroom"}, {"账户设置", "profile"}};
        for (String[] card : cards) {
            click(root, card[0]);
            Intent page = next(activity);
            assertEquals(BusinessToolsActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(card[1], page.getStringExtra("page"));
        }
    }

    /**
     * Opens the redeem dialog, types the code and submits; returns the dialog's decor view so a
     * caller can check whether it is still shown.
     */
    static View redeem(MainActivity activity, String code) {
        click(root(activity), "卡密兑换");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Host.find(dialog, "输入会员或爆爆币卡密").setText(code);
        click(dialog, "立即兑换");
        return dialog;
    }

    @Test
    public void cardCodesGoByPrefixAndShowTheServerRefusal() throws Exception {
        MainActivity activity = start(4);
        redeem(activity, "BBAI-COIN-NOPE");
        Host.waitFor("the refusal", () -> "卡密兑换失败：卡密不存在，请核对后重试".equals(ShadowToast.getTextOfLatestToast()));
        // The email inside the code keeps it unique to this test's account.
        server.addCardCode("BBAI-COIN-" + email, 100);
        // The code was added in upper case but is typed in lower case, and it still redeems.
        redeem(activity, "bbai-coin-" + email);
        Host.waitFor("the coins", () -> "兑换成功：已增加 100 爆爆币".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, server.coinBalance(email));
        // A coin redemption leaves one quota booster record on the server and then opens the
        // membership page.
        assertEquals(1, Host.call("GET", "/api/v1/quota-boosters", null, token).getJSONObject("data").getInt("total"));
        assertEquals("membership", next(activity).getStringExtra("page"));
        server.addPlanCode("VIP-" + email, "月度会员", 30);
        redeem(activity, "VIP-" + email);
        Host.waitFor("the plan", () -> "兑换成功：月度会员".equals(ShadowToast.getTextOfLatestToast()));
        // Whitespace only is refused in the app with no server call, so the toast is set at once
        // and the dialog stays open.
        View dialog = redeem(activity, "  ");
        assertEquals("请先输入卡密", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShown());
    }

    @Test
    public void feedbackIsSubmitted() throws Exception {
        MainActivity activity = start(4);
        click(root(activity), "帮助与反馈");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Host.find(dialog, "问题标题").setText("生成失败");
        click(dialog, "提交反馈");
        // With only the title filled, the app refuses locally and sends nothing.
        assertEquals("请填写标题和问题描述", ShadowToast.getTextOfLatestToast());
        Host.find(dialog, "详细描述").setText("点了生成没有反应");
        Host.find(dialog, "联系方式").setText("wx-123");
        click(dialog, "提交反馈");
        // The receipt appears in the latest dialog, which may differ from the form's.
        Host.waitFor("the receipt", () -> Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "反馈已提交") != null);
        JSONObject ticket = Host.call("GET", "/api/v1/feedback", null, token).getJSONObject("data").getJSONArray("tickets").getJSONObject(0);
        assertEquals("生成失败", ticket.getString("title"));
        assertEquals("点了生成没有反应", ticket.getString("content"));
        assertEquals("wx-123", ticket.getString("contact"));
    }
}
