/*
 * Drives each business tool page end to end under Robolectric. A test logs a fresh account into
 * the server from Host.server() and opens MainActivity on a tab. It then taps a card, builds the
 * BusinessToolsActivity that the tap started, and fills inputs found by hint. Buttons are tapped
 * by exact label, and the test waits for screen text, toasts or dialogs before checking both the
 * screen and the server's data through Host.call. The helpers share the email, token and
 * controller fields set by login and mainOn, so login runs first in every test. The later tests
 * build pages straight from createIntent to check input rules and session renewal.
 */
package cn.brarolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.StandInServer;

/**
 * The business tool pages, each opened from MainActivity the way its code opens them (create tab
 * tiles, me tab cards, the member and coin buttons), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessToolsActivityTest {
    /**
     * email and token are set by login and replaced whenever login runs again. Direct Host.call
     * requests use token as the access token.
     */
    private String email;
    private String token;
    /**
     * Kept so a test can pause and resume MainActivity after a tool page has changed data.
     */
    private ActivityController<MainActivity> mainController;

    /** A fresh account logged in on the server, its session stored where the app reads it. */
    private void login() throws Exception {
        StandInServer server = Host.server();
        // A random address on every call keeps each login's account apart from earlier ones, even
        // within one test.
        email = "bt-" + UUID.randomUUID() + "@example.com";
        server.createAccount(email, "secret123", "小店主");
        JSONObject session = Host.login(email, "secret123");
        token = session.getString("access_token");
        store(token, session.getString("refresh_token"));
    }

    private static void store(String access, String refresh) {
        // commit writes synchronously, so the tokens are in place before the next activity is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("brarolix-native-session", 0).edit()
                .putString("accessToken", access).putString("refreshToken", refresh).commit();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The first shown text that is exactly the label, or null. */
    private static TextView exact(View root, String label) {
        // Matching is exact, not by substring, so a label that also appears inside a longer text
        // is not mistaken for it.
        for (TextView view : Host.textViews(root)) if (view.getText().toString().equals(label)) return view;
        return null;
    }

    /** Clicks the nearest clickable view around the first shown text that is exactly the label. */
    private static void tap(Activity activity, String label) {
        View view = exact(root(activity), label);
        // The assertion message lists the whole screen when the label is missing. The loop below
        // then climbs the parents until one has a click listener, since a label is often a plain
        // text inside a clickable card.
        assertNotNull("no " + label + " in\n" + Host.screenText(root(activity)), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Toasts are reset before the click, so a later getTextOfLatestToast can only show a toast
        // that this click caused.
        ShadowToast.reset();
        view.performClick();
    }

    private static void waitText(Activity activity, String words) {
        Host.waitFor(words, () -> Host.find(root(activity), words) != null);
    }

    private static void waitToast(String text) {
        // The wait also ends on any toast holding the failure word. The following assertEquals
        // then fails with that toast's text instead of timing out.
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast())
                || String.valueOf(ShadowToast.getTextOfLatestToast()).contains("失败"));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The first shown input whose hint holds the words. */
    private static EditText field(Activity activity, String hint) {
        for (TextView view : Host.textViews(root(activity))) {
            // String.valueOf turns a missing hint into the text "null", so inputs without a hint
            // do not match ordinary hint words.
            if (view instanceof EditText && String.valueOf(view.getHint()).contains(hint)) return (EditText) view;
        }
        throw new AssertionError("no input " + hint);
    }

    /** The views of the type under root, depth first. */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            // Each view is added before its children, giving depth-first preorder across the whole
            // tree.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** Builds the activity that the given one started last. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next start in order.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The page is built from the very intent the tap sent, so it receives the same extras as
        // it would in the app.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Starts MainActivity with the stored session and opens the tab. */
    private MainActivity mainOn(String tab) {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Tabs may appear only after MainActivity finishes loading, so the test waits for the
        // label before tapping it.
        Host.waitFor("main tabs", () -> exact(root(main), tab) != null);
        tap(main, tab);
        return main;
    }

    /** Taps the card on MainActivity and returns the tool page it starts. */
    private static BusinessToolsActivity open(MainActivity main, String card) {
        Host.waitFor(card, () -> exact(root(main), card) != null);
        tap(main, card);
        return next(main, BusinessToolsActivity.class);
    }

    private BusinessToolsActivity openFromMain(String tab, String card) {
        return open(mainOn(tab), card);
    }

    /** Answers the pick the page asked for (request code) with a document holding the bytes. */
    private static void pick(BusinessToolsActivity tools, int requestCode, byte[] bytes) {
        // The pick request must carry the expected request code and ACTION_OPEN_DOCUMENT. The
        // answer is a new content URI, whose stream the shadow content resolver serves with the
        // given bytes.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(tools).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Intent asked = started.intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        Uri uri = Uri.parse("content://documents/picked-" + UUID.randomUUID());
        Shadows.shadowOf(tools.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // receiveResult delivers RESULT_OK with the URI to the page, as a document picker would.
        Shadows.shadowOf(tools).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void topicsPageMakesTopicCardsThatOpenTheNoteStudio() throws Exception {
        login();
        BusinessToolsActivity tools = openFromMain("创作", "选题优化");
        field(tools, "例如：社区烘焙店").setText("社区烘焙店");
        // Selects the second entry of the first spinner inside formContainer before generating.
        views(tools.formContainer, Spinner.class).get(0).setSelection(1);
        tap(tools, "生成优化选题");
        waitText(tools, "为你优化的选题推荐");
        String screen = Host.screenText(root(tools));
        assertTrue(screen, screen.contains("01  社区烘焙店新手最容易踩的 3 个坑"));
        assertTrue(screen, screen.contains("推荐理由：避坑类内容收藏率高，适合7days先发"));
        // Only the intent is checked, and the studio activity itself is never built.
        tap(tools, "用这个生成笔记  →");
        Intent studio = Shadows.shadowOf(tools).getNextStartedActivity();
        assertEquals(CreationStudioActivity.class.getName(), studio.getComponent().getClassName());
    }

    @Test
    public void reviewPageScoresAPickedPublishedContent() throws Exception {
        login();
        // A content asset is posted through the API first, so the page's published list has an
        // entry to pick.
        Host.call("POST", "/api/v1/content-assets", new JSONObject().put("title", "秋季新品上市").put("body", "三款新口味，欢迎到店品尝"), token);
        BusinessToolsActivity tools = openFromMain("创作", "内容复盘");
        // The spinner holds two entries once the list has loaded; index 1 is the asset just
        // posted.
        Host.waitFor("published list", () -> tools.topicSpinner.getAdapter().getCount() == 2);
        tools.topicSpinner.setSelection(1);
        EditText title = field(tools, "已发布内容标题");
        // The title fills in from the picked asset, which may happen after setSelection returns,
        // hence the wait.
        Host.waitFor("picked title", () -> title.getText().toString().equals("秋季新品上市"));
        assertEquals("三款新口味，欢迎到店品尝", field(tools, "正文内容").getText().toString());
        field(tools, "阅读").setText("1000");
        field(tools, "点赞").setText("50");
        field(tools, "收藏").setText("40");
        field(tools, "评论").setText("10");
        tap(tools, "开始复盘");
        waitText(tools, "内容综合表现");
        String screen = Host.screenText(root(tools));
        // The expected interaction rate of 10.0% equals (50 + 40 + 10) / 1000 from the inputs
        // above; the score of 64 is asserted as shown.
        assertTrue(screen, screen.contains("64\n / 100\n表现正常"));
        for (String card : new String[]{"表现好的地方", "需要改的地方", "标题怎么改", "正文怎么改"}) assertTrue(card, screen.contains(card));
        assertTrue(screen, screen.contains("• 互动率 10.0%，高于一般水平"));
    }

    @Test
    public void knowledgePageStoresPastedTextAndAPickedDocument() throws Exception {
        login();
        BusinessToolsActivity tools = openFromMain("创作", "行业知识库");
        waitText(tools, "还没有行业资料");
        field(tools, "例如：社区烘焙店").setText("社区烘焙店");
        field(tools, "粘贴真实业务经验").setText("每天早上七点出炉，周末限量。");
        tap(tools, "文本入库");
        waitToast("资料已入库");
        waitText(tools, "已入库 · 1 个知识片段");
        tap(tools, "上传文档（txt / md / pdf / Word / Excel）");
        // 4201 is the request code of the document pick, and 2000 zero bytes stand as the uploaded
        // file.
        pick(tools, 4201, new byte[2000]);
        // Splitting on the status prefix yields three pieces when the prefix occurs twice, that
        // is, once per stored document.
        Host.waitFor("two documents", () -> Host.screenText(root(tools)).split("已入库 · ").length == 3);
        // The server's document list is read directly, checking count, order and fields regardless
        // of what the screen shows.
        JSONArray documents = Host.call("GET", "/api/v1/knowledge", null, token).getJSONObject("data").getJSONArray("documents");
        assertEquals(2, documents.length());
        assertEquals(3, documents.getJSONObject(0).getInt("chunk_count"));
        assertEquals("社区烘焙店", documents.getJSONObject(0).getString("industry"));
        assertTrue(documents.getJSONObject(1).getString("file_name").startsWith("demoapp-"));
    }

    @Test
    public void salesPageAddsALeadAsksTheAssistantAndSavesAFollowUp() throws Exception {
        login();
        BusinessToolsActivity tools = openFromMain("创作", "销售助手");
        waitText(tools, "还没有客户线索");
        field(tools, "客户昵称").setText("王女士");
        field(tools, "来源，例如").setText("小红书私信");
        field(tools, "客户咨询内容").setText("生日蛋糕多少钱？");
        tap(tools, "保存客户线索");
        waitToast("客户线索已保存");
        waitText(tools, "小红书私信 · 生日蛋糕多少钱？");
        // the server's first suggestion came with the lead, so the assistant gives another wording
        tap(tools, "换一种说法");
        waitToast("成交建议已生成并保存");
        waitText(tools, "AI 建议回复：您好，您说的");
        assertTrue(Host.screenText(root(tools)).contains("AI 建议回复：您好，您说的「生日蛋糕多少钱？」我明白了。"));
        tap(tools, "保存跟进");
        Host.waitFor("follow-up dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog's input lives in the dialog's own window, not under the activity root, so it
        // is searched from the dialog's decor view.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Host.find(dialog.getWindow().getDecorView(), "记录本次跟进内容")).setText("已发价目表");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("本次跟进已保存");
        // The first lead is read back to check the saved note, the intent the server assigned to
        // the inquiry, and the source typed on the page.
        JSONObject lead = Host.call("GET", "/api/v1/sales-leads", null, token).getJSONObject("data").getJSONArray("leads").getJSONObject(0);
        assertEquals("已发价目表", lead.getString("followupNote"));
        assertEquals("询价", lead.getString("intent"));
        assertEquals("小红书私信", lead.getString("source"));
    }

    @Test
    public void profilePageLoadsSavesAndUploadsTheAvatar() throws Exception {
        login();
        // City and tone are set through PATCH before the page opens, so the form must show server
        // values.
        Host.call("PATCH", "/api/v1/profile", new JSONObject().put("city", "杭州").put("defaultTone", "亲切"), token);
        MainActivity main = mainOn("我的");
        BusinessToolsActivity tools = open(main, "账户设置");
        waitText(tools, "基本资料与默认创作偏好");
        // The profile form is expected to hold exactly 11 inputs.
        assertEquals(11, Host.textViews(tools.formContainer).stream().filter(view -> view instanceof EditText).count());
        assertEquals("小店主", field(tools, "昵称").getText().toString());
        assertEquals("杭州", field(tools, "城市").getText().toString());
        assertEquals("亲切", field(tools, "默认表达语气").getText().toString());
        field(tools, "业务 / 品牌名称").setText("麦香小屋");
        tap(tools, "保存账号资料");
        waitToast("账号资料已保存并同步");
        JSONObject profile = Host.call("GET", "/api/v1/profile", null, token).getJSONObject("data").getJSONObject("profile");
        assertEquals("麦香小屋", profile.getString("businessName"));
        assertEquals("杭州", profile.getString("city"));
        tap(tools, "更换头像");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // 4202 is the avatar pick's request code. An 8 × 8 PNG is sent, and its width of 8 later
        // identifies it on the me tab.
        pick(tools, 4202, png.toByteArray());
        waitToast("头像已更新");
        // The stored avatarUrl must equal the server's value and contain the avatar path.
        String avatar = tools.getSharedPreferences("brarolix-native-session", 0).getString("avatarUrl", "");
        assertEquals(Host.call("GET", "/api/v1/profile", null, token).getJSONObject("data").getJSONObject("profile").getString("avatarUrl"), avatar);
        assertTrue(avatar, avatar.contains("/api/v1/profile/avatar/"));
        // back on the me tab the new avatar is drawn over the initial
        mainController.pause().resume();
        Host.waitFor("avatar on the me tab", () -> views(root(main), ImageView.class).stream().anyMatch(view ->
                view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 8));
    }

    @Test
    public void membershipPageShowsPlanQuotaAndBoosters() throws Exception {
        login();
        String booster = "BBAI-COIN-" + UUID.randomUUID();
        // A card worth 120 is added on the server and redeemed through the API, so the page has a
        // booster and a coin balance to show.
        Host.server().addCardCode(booster, 120);
        Host.call("POST", "/api/v1/quota-boosters", new JSONObject().put("code", booster), token);
        BusinessToolsActivity tools = openFromMain("我的", "会员与额度");
        waitText(tools, "免费版 · 会员中");
        String screen = Host.screenText(root(tools));
        assertTrue(screen, screen.contains("爆爆币余额 120"));
        assertTrue(screen, screen.contains("AI 笔记：5 / 5"));
        assertTrue(screen, screen.contains("AI 生图：3 / 3"));
        assertTrue(screen, screen.contains("爆爆币加油包 · 剩余 120"));
    }

    @Test
    public void membershipLoadThatFailsShowsTheRetryCardAndRetryReloads() throws Exception {
        login();
        MainActivity main = mainOn("我的");
        // MainActivity's own loads end first, so none of them renews the session below
        main.executor.submit(() -> { }).get();
        // the session ends on the server and can't be renewed: the load fails
        Host.expireStoredSession();
        // An unknown refresh token means the session cannot be renewed either, so the membership
        // load must fail.
        store(token, "unknown-refresh-token");
        BusinessToolsActivity tools = open(main, "会员与额度");
        waitText(tools, "实时权益暂未读取");
        assertTrue(Host.screenText(root(tools)).contains("会员状态暂未读取"));
        // A second login creates a new account and session. Assigning accessToken on the page lets
        // the retry use it without rebuilding the page.
        login();
        tools.accessToken = token;
        tap(tools, "重新读取账号权益");
        waitText(tools, "免费版 · 会员中");
        // After the retry, the failure card is gone, and Host.find returns null for the missing
        // text.
        assertEquals(null, Host.find(root(tools), "实时权益暂未读取"));
    }

    @Test
    public void coinPagesShowWalletRedeemACardAndListTheHistory() throws Exception {
        login();
        BusinessToolsActivity membership = openFromMain("我的", "会员与额度");
        waitText(membership, "免费版 · 会员中");
        tap(membership, "爆爆币钱包");
        BusinessToolsActivity wallet = next(membership, BusinessToolsActivity.class);
        waitText(wallet, "累计消耗 0");
        tap(wallet, "卡密兑换");
        BusinessToolsActivity redeem = next(wallet, BusinessToolsActivity.class);
        waitText(redeem, "免费版 · 会员中");
        // An unknown card must fail with the server's message shown in the toast.
        field(redeem, "输入会员或爆爆币卡密").setText("NOT-A-CARD");
        tap(redeem, "立即兑换");
        waitToast("兑换失败：卡密不存在，请核对后重试");
        String card = "COIN-" + UUID.randomUUID();
        Host.server().addCardCode(card, 300);
        // The real card is entered lower-cased and padded with spaces, and the test still expects
        // success and a balance of 300.
        field(redeem, "输入会员或爆爆币卡密").setText(" " + card.toLowerCase() + " ");
        tap(redeem, "立即兑换");
        waitToast("兑换成功，正在刷新权益");
        waitText(redeem, "爆爆币余额 300");
        assertEquals(300, Host.server().coinBalance(email));
        // The history and recharge pages are both started from the wallet page, whose activity
        // stays live alongside the redeem page.
        tap(wallet, "收支明细");
        BusinessToolsActivity history = next(wallet, BusinessToolsActivity.class);
        waitText(history, "+300");
        assertTrue(Host.screenText(root(history)).contains("卡密兑换"));
        tap(wallet, "充值");
        BusinessToolsActivity recharge = next(wallet, BusinessToolsActivity.class);
        waitText(recharge, "3000 爆爆币");
        tap(recharge, "获取充值卡");
        // No wait is used, since the toast is expected right after the synchronous click.
        assertEquals("获取官方充值卡后，可在下方输入卡密兑换", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referencesAndClassroomAreStaticPagesThatOpenTheStudio() throws Exception {
        login();
        // openFeature is called directly with an empty second argument rather than through a tap,
        // then the started page is built from its intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openFeature("全能参考", "");
        BusinessToolsActivity references = next(main, BusinessToolsActivity.class);
        assertTrue(Host.screenText(root(references)).contains("全能参考视频"));
        tap(references, "去生成图片  →");
        // The mode extra of the studio intent tells the two static pages apart: image from
        // references and note from the classroom.
        assertEquals("image", Shadows.shadowOf(references).getNextStartedActivity().getStringExtra("mode"));
        BusinessToolsActivity classroom = openFromMain("我的", "使用课堂");
        assertTrue(Host.screenText(root(classroom)).contains("第 4 课 · 经营工具"));
        tap(classroom, "去写一篇  →");
        assertEquals("note", Shadows.shadowOf(classroom).getNextStartedActivity().getStringExtra("mode"));
    }

    /** A tool page built from the intent MainActivity sends, for the rule tests. */
    private static BusinessToolsActivity page(String page) {
        return Robolectric.buildActivity(BusinessToolsActivity.class,
                BusinessToolsActivity.createIntent(RuntimeEnvironment.getApplication(), page)).setup().get();
    }

    @Test
    public void knowledgeIndustryNeedsTwoCharactersAndABody() throws Exception {
        login();
        // Page keys such as knowledge, topics, sales, review, coin_redeem and profile are passed
        // through page to createIntent.
        BusinessToolsActivity tools = page("knowledge");
        waitText(tools, "还没有行业资料");
        // A one-character industry is refused by both the text entry and the upload. The upload
        // starts no picker, as the null check below shows.
        field(tools, "例如：社区烘焙店").setText("店");
        field(tools, "粘贴真实业务经验").setText("周末限量");
        tap(tools, "文本入库");
        assertEquals("请填写真实行业或业务名称", ShadowToast.getTextOfLatestToast());
        tap(tools, "上传文档（txt / md / pdf / Word / Excel）");
        assertEquals("先填写真实行业或业务名称", ShadowToast.getTextOfLatestToast());
        assertEquals(null, Shadows.shadowOf(tools).getNextStartedActivityForResult());
        field(tools, "例如：社区烘焙店").setText("烘焙");
        // A body of only spaces and newlines counts as empty.
        field(tools, "粘贴真实业务经验").setText(" \n ");
        tap(tools, "文本入库");
        assertEquals("请先输入要入库的资料", ShadowToast.getTextOfLatestToast());
        // No document reaches the server after all three refusals.
        assertEquals(0, Host.call("GET", "/api/v1/knowledge", null, token).getJSONObject("data").getJSONArray("documents").length());
    }

    @Test
    public void blankRequiredFieldsAreCaughtBeforeAnyRequest() throws Exception {
        login();
        BusinessToolsActivity topics = page("topics");
        tap(topics, "生成优化选题");
        assertEquals("请先输入行业、产品或想法", ShadowToast.getTextOfLatestToast());
        BusinessToolsActivity sales = page("sales");
        waitText(sales, "还没有客户线索");
        field(sales, "客户昵称").setText("王女士");
        field(sales, "客户咨询内容").setText("   ");
        tap(sales, "保存客户线索");
        assertEquals("请填写客户昵称和咨询内容", ShadowToast.getTextOfLatestToast());
        BusinessToolsActivity review = page("review");
        field(review, "阅读").setText("100");
        tap(review, "开始复盘");
        assertEquals("请填写已发布内容标题", ShadowToast.getTextOfLatestToast());
        BusinessToolsActivity redeem = page("coin_redeem");
        tap(redeem, "立即兑换");
        assertEquals("请先输入卡密", ShadowToast.getTextOfLatestToast());
        // No lead exists after the refused save, so the check happened before any request.
        assertEquals(0, Host.call("GET", "/api/v1/sales-leads", null, token).getJSONObject("data").getJSONArray("leads").length());
    }

    @Test
    public void anExpiredAccessTokenIsRenewedOnceAndTheUploadRetried() throws Exception {
        login();
        BusinessToolsActivity tools = page("knowledge");
        waitText(tools, "还没有行业资料");
        // The stored session is expired on the server while the page stays open, so the text save
        // must still succeed afterwards.
        Host.expireStoredSession();
        field(tools, "例如：社区烘焙店").setText("社区烘焙店");
        field(tools, "粘贴真实业务经验").setText("每天早上七点出炉");
        tap(tools, "文本入库");
        waitToast("资料已入库");
        waitText(tools, "已入库 · 1 个知识片段");
        String renewed = tools.getSharedPreferences("brarolix-native-session", 0).getString("accessToken", "");
        // The renewed token must differ from the login token, and the same value must appear in
        // preferences and on the page.
        assertTrue(!renewed.equals(token) && renewed.equals(tools.accessToken));
    }

    @Test
    public void aProfileThatFailsToLoadShowsTheServerMessageAndRetryReloads() throws Exception {
        login();
        String access = token;
        Host.expireStoredSession();
        // The expired access token is paired with an unknown refresh token, so the profile load
        // fails and shows the server's message.
        store(access, "unknown-refresh-token");
        BusinessToolsActivity tools = page("profile");
        waitText(tools, "资料暂时无法加载");
        assertTrue(Host.screenText(root(tools)).contains("登录已失效，请重新登录"));
        login();
        // The page's token is replaced directly, so the retry button reloads with the new session.
        tools.accessToken = token;
        tap(tools, "重新加载");
        waitText(tools, "基本资料与默认创作偏好");
        assertEquals("小店主", field(tools, "昵称").getText().toString());
    }
}
