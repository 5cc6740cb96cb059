/*
 * Exercises the v2 shell's tool pages against the server from Host. Each test signs in a new
 * random account, starts V2PreviewActivity, reaches a page by tapping labels, and fills fields
 * found by their hint. It then checks screen text, toasts, dialogs and what the server holds
 * through GET calls made with the account's token. tap clears the toast shadow before each click,
 * so toast and dialog checks see only what that click caused. pick answers the document picker the
 * activity started, registering the bytes with the content resolver so the activity can read them.
 * The token field feeds held, and the renewal test swaps it for the renewed access token.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.brarolix.app.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The tool pages of the v2 shell, logged in, each reached the way its code reaches it (home tool
 * tiles, the settings menu for the lessons), against the stand-in server: knowledge, content
 * review, help tickets, sales leads and lessons.
 */
@RunWith(RobolectricTestRunner.class)
public class V2PreviewToolsTest {
    private V2PreviewActivity activity;
    /**
     * The signed-in account's access token, used by held so server reads see only this test's
     * data; the renewal test replaces it with the renewed token.
     */
    private String token;

    /** A new account signed in, and the shell started on the page the intent names (home without). */
    private void start(Intent intent) throws Exception {
        // A random address gives every test an account with no knowledge documents, leads or
        // tickets, even though the server is shared.
        token = Host.signIn("v2tools-" + UUID.randomUUID() + "@example.com", "secret-123").getString("access_token");
        activity = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup().get();
    }

    /** Starts on home and opens the tool tile. */
    private void openTool(String tile) throws Exception {
        start(new Intent());
        Host.waitFor("home tools", () -> exact(tile) != null);
        tap(tile);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private TextView exact(String label) {
        // Matches the whole text exactly, so a label that only contains the wanted words does not
        // count.
        for (TextView view : Host.textViews(root())) if (view.getText().toString().equals(label)) return view;
        return null;
    }

    /** Clicks the nearest clickable view around the first shown text that is exactly the label. */
    private void tap(String label) {
        View view = exact(label);
        assertNotNull("no " + label + " in\n" + Host.screenText(root()), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Clearing toasts first means any toast read right after the click came from this click,
        // which the tests that read getTextOfLatestToast directly rely on.
        ShadowToast.reset();
        view.performClick();
    }

    private void waitText(String words) {
        Host.waitFor(words, () -> Host.find(root(), words) != null);
    }

    private void waitToast(String text) {
        // Waits for any toast and then compares it, so a different toast fails at once with its
        // text instead of timing out.
        Host.waitFor("toast " + text, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private String screen() {
        return Host.screenText(root());
    }

    private EditText field(String hint) {
        for (TextView view : Host.textViews(root())) {
            // Matches by substring of the hint, so a short hint such as 来源，如 finds a longer one;
            // String.valueOf keeps a field without a hint from throwing.
            if (view instanceof EditText && String.valueOf(view.getHint()).contains(hint)) return (EditText) view;
        }
        throw new AssertionError("no input " + hint);
    }

    /** Waits for the dialog of that title (failing early on a toast) and returns it. */
    private AlertDialog dialog(String title) {
        // The wait also ends on any toast, because && binds tighter than ||; the assertNull that
        // follows then fails with the toast's text instead of running out the wait.
        Host.waitFor("dialog " + title, () -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(ShadowToast.getTextOfLatestToast());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the document picker (request 9102) with a file of those bytes. */
    private void pick(String name, byte[] bytes) {
        // Takes the pending request for a result; the request-code check makes sure it is the
        // document picker and not another launch.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9102, started.requestCode);
        // A random path segment keeps every uri distinct, and the file name is the last segment,
        // so the activity sees "menu.txt" as the name.
        Uri uri = Uri.parse("content://documents/" + UUID.randomUUID() + "/" + name);
        Shadows.shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Clearing dialogs ensures that dialog() next finds the confirmation raised by this
        // result, not an earlier dialog.
        ShadowAlertDialog.reset();
        Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** What the server holds: data.key of a GET with this test's token. */
    private JSONArray held(String path, String key) {
        try {
            // Returns data.<key> of the JSON reply; checked exceptions are wrapped so held can run
            // inside waitFor lambdas.
            return Host.call("GET", path, null, token).getJSONObject("data").getJSONArray(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void knowledgeImportsPastedTextAndAPickedFileIntoTheList() throws Exception {
        openTool("知识库");
        waitText("还没有行业资料");
        tap("导入资料");
        field("行业或业务名称").setText("川味火锅");
        field("粘贴产品介绍").setText("招牌锅底：牛油红汤，现炒。");
        tap("文本资料入库");
        AlertDialog result = dialog("资料已提交");
        assertEquals("已按关键词模式入库，本次未消耗知识库额度", Shadows.shadowOf(result).getMessage().toString());
        // The negative button of the result dialog keeps the user on the import page, which the
        // next wait confirms.
        result.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor("import page again", () -> "knowledge_import".equals(activity.currentPage));
        field("行业或业务名称").setText("川味火锅");
        tap("选择文件导入");
        pick("menu.txt", "菜单：毛肚、鸭肠".getBytes(StandardCharsets.UTF_8));
        AlertDialog confirm = dialog("导入知识库");
        assertEquals("将「menu.txt」导入「川味火锅」知识库？", Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the same dialog returns to the list, which must then show the
        // file's entry.
        dialog("资料已提交").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("updated list", () -> "knowledge".equals(activity.currentPage) && exact("menu") != null);
        // The title is the file name without its extension; 24 B is the UTF-8 size of the picked
        // text, 8 characters at 3 bytes each.
        assertTrue(screen(), screen().contains("menu\nTXT · 24 B · "));
        // The pasted text is listed under that fixed name; 39 B is 13 characters at 3 UTF-8 bytes
        // each.
        assertTrue(screen(), screen().contains("sampleapp-knowledge\nTXT · 39 B · "));
        JSONArray documents = held("/api/v1/knowledge", "documents");
        // Both documents are held under the typed industry, one from the pasted text and one from
        // the picked file.
        assertEquals(2, documents.length());
        assertEquals("川味火锅", documents.getJSONObject(0).getString("industry"));
        assertEquals("川味火锅", documents.getJSONObject(1).getString("industry"));
    }

    @Test
    public void knowledgeImportChecksTheIndustryTheMaterialAndTheFileSize() throws Exception {
        openTool("知识库");
        tap("导入资料");
        // A single character padded with spaces is refused as an industry name.
        field("行业或业务名称").setText(" 店 ");
        field("粘贴产品介绍").setText("周末限量");
        tap("文本资料入库");
        assertEquals("请填写真实行业或业务名称", ShadowToast.getTextOfLatestToast());
        tap("选择文件导入");
        // The file route checks the industry too, and it refuses before any picker is started.
        assertEquals("请先填写行业或业务名称", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());
        field("行业或业务名称").setText("火锅");
        // Text made only of spaces and a line break counts as no material.
        field("粘贴产品介绍").setText(" \n ");
        tap("文本资料入库");
        assertEquals("请先粘贴要入库的资料", ShadowToast.getTextOfLatestToast());
        tap("选择文件导入");
        // One byte more than 8 × 1024 × 1024, so the refusal only comes after the confirmation;
        // afterwards the button is enabled again and nothing is stored.
        pick("big.pdf", new byte[8 * 1024 * 1024 + 1]);
        dialog("导入知识库").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("入库失败：资料文件请控制在 8MB 以内");
        assertTrue(exact("选择文件导入").isEnabled());
        assertEquals(0, held("/api/v1/knowledge", "documents").length());
    }

    @Test
    public void reviewScoresThePublishedContentAndSuggestsTitlesAndBody() throws Exception {
        openTool("内容复盘");
        field("已发布内容标题").setText("秋季新品上市");
        field("正文").setText("三款新口味，欢迎到店品尝");
        field("阅读").setText("1000");
        field("点赞").setText("50");
        field("收藏").setText("40");
        field("评论").setText("10");
        tap("生成优化建议");
        waitText("内容综合评分");
        // The body 三款新口味，欢迎到店品尝 counts as 12 characters, comma included, which is the length the
        // body suggestion quotes.
        assertTrue(screen(), screen().contains("内容综合评分 64\n已生成针对标题与正文的优化建议\n标题怎么改\n3 条\n1. 「秋季新品上市」的 3 个真相"));
        assertTrue(screen(), screen().contains("正文怎么改\n2 条\n1. 正文偏短（12 字），补充具体案例和数据"));
        assertNotNull(exact("重新生成优化建议"));
    }

    @Test
    public void feedbackTicketIsSentTheFormResetsAndTheHistoryShowsIt() throws Exception {
        openTool("帮助反馈");
        waitText("暂无反馈记录");
        tap("产品建议");
        field("问题标题").setText("希望支持导出 PDF");
        field("详细描述").setText("笔记能导出成 PDF 就好了");
        field("联系方式").setText("wx: shop123");
        tap("提交反馈");
        waitToast("反馈已提交");
        waitText("希望支持导出 PDF");
        // A successful submit empties the title and description fields, while the new ticket
        // appears in the history.
        assertEquals("", field("问题标题").getText().toString());
        assertEquals("", field("详细描述").getText().toString());
        assertTrue(screen(), screen().contains("希望支持导出 PDF\n笔记能导出成 PDF 就好了\n处理中 · "));
        assertFalse(screen(), screen().contains("回复："));
        JSONObject ticket = held("/api/v1/feedback", "tickets").getJSONObject(0);
        assertEquals("suggestion", ticket.getString("category"));
        assertEquals("wx: shop123", ticket.getString("contact"));
        // Tapping the 产品建议 chip is stored as category suggestion, and sourcePath records that the
        // ticket came from the Android page.
        assertEquals("/android/feedback", ticket.getString("sourcePath"));
    }

    @Test
    public void salesLeadGetsAdviceAFollowUpAndTheAssistantAnswersFreeText() throws Exception {
        // The sales lead form and the reply assistant are on the page the 内容复盘 tile opens, below
        // the review form.
        openTool("内容复盘");
        waitText("暂无客户线索");
        field("客户昵称").setText("王女士");
        field("来源，如").setText("小红书私信");
        field("客户的咨询内容").setText("生日蛋糕多少钱？");
        tap("保存线索");
        Host.waitFor("lead row", () -> exact("生成成交建议") != null);
        assertEquals("", field("客户昵称").getText().toString());
        assertTrue(screen(), screen().contains("王女士\n生日蛋糕多少钱？\n当前阶段：新线索"));
        tap("生成成交建议");
        // Generating advice moves the lead's stage shown on its row from 新线索 to 意向确认.
        waitText("当前阶段：意向确认");
        assertTrue(screen(), screen().contains("建议回复：您好，您说的「生日蛋糕多少钱？」我明白了。"));
        tap("保存跟进");
        AlertDialog followUp = dialog("保存客户跟进");
        ((EditText) Host.find(followUp.getWindow().getDecorView(), "记录本次跟进内容")).setText("已发价目表");
        followUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("跟进已保存");
        waitText("最近跟进：已发价目表");
        // The follow-up dialog closes after the save succeeds.
        assertFalse(followUp.isShowing());
        JSONObject lead = held("/api/v1/sales-leads", "leads").getJSONObject(0);
        // The server holds the intent, stage and status that the advice and follow-up produced for
        // the lead.
        assertEquals("询价", lead.getString("intent"));
        assertEquals("待跟进", lead.getString("stage"));
        assertEquals("following", lead.getString("status"));
        // The reply assistant works on free text and stores no lead; it classifies the message and
        // suggests a reply and follow-up questions.
        field("客户说了什么").setText("能不能便宜点？");
        tap("生成回复建议");
        waitText("客户阶段：议价");
        assertTrue(screen(), screen().contains("意向：价格异议\n建议回复\n您好，您说的「能不能便宜点？」我明白了。"));
        assertTrue(screen(), screen().contains("可以继续追问\n2 条\n1. 您之前了解过的方案大概是什么价位？"));
    }

    @Test
    public void lessonsOpenFromTheSettingsMenuSwitchTabsFilterCoursesAndOpenPractice() throws Exception {
        Host.signIn("v2lessons-" + UUID.randomUUID() + "@example.com", "secret-123");
        // Starts on the AI video screen and switches through the bottom bar, because the lessons
        // are reached from the 我的 page's menu.
        activity = Robolectric.buildActivity(V2PreviewActivity.class, Screens.aiVideoIntent()).setup().get();
        Taps.tap(activity.bottomBar, "我的");
        waitText("使用课堂");
        tap("使用课堂");
        waitText("更多课程");
        assertTrue(screen(), screen().contains("爆款标题怎么写\n写作 · 通用行业\n讲解\n练习\n要点\n标题决定打开率"));
        tap("练习");
        assertTrue(screen(), screen().contains("练习任务\n为我的门店写 5 个带数字和利益点的标题\n创作目标：获取客户线索"));
        tap("复盘");
        // The 复盘 tab filters the list, so a course from another category is not shown.
        assertNull(exact("评论区转化"));
        tap("发布后复盘");
        assertTrue(screen(), screen().startsWith("‹\n发布后复盘\n复盘 · 内容获客运营"));
        tap("去复盘");
        assertEquals("review", activity.currentPage);
        activity.onBackPressed();
        // The 全部 tab together with the search word 评论 leaves the matching course and hides the
        // others.
        tap("全部");
        field("搜索课程").setText("评论");
        assertNotNull(exact("评论区转化"));
        assertNull(exact("封面与配图"));
        tap("评论区转化");
        tap("去练习");
        assertEquals("note_input", activity.currentPage);
        // Opening practice seeds the note creation page with the task text and presets its
        // industry and goal fields in activity.cache.
        assertEquals("评论区转化：写 3 条引导咨询的置顶评论", activity.creationSeed);
        assertEquals("通用行业|获取客户线索", activity.cache.get("所属行业") + "|" + activity.cache.get("创作目标"));
    }

    @Test
    public void blankFieldsAreCaughtBeforeAnyRequest() throws Exception {
        // Every check below must fail before any request, which the zero counts of leads and
        // tickets on the server confirm.
        openTool("内容复盘");
        waitText("暂无客户线索");
        field("阅读").setText("100");
        tap("生成优化建议");
        assertEquals("请填写已发布内容标题", ShadowToast.getTextOfLatestToast());
        field("客户昵称").setText("王女士");
        field("客户的咨询内容").setText("  ");
        tap("保存线索");
        assertEquals("请填写客户昵称和咨询内容", ShadowToast.getTextOfLatestToast());
        tap("生成回复建议");
        assertEquals("请先填写客户消息", ShadowToast.getTextOfLatestToast());
        assertEquals(0, held("/api/v1/sales-leads", "leads").length());
        // navigateTo goes straight to the feedback page without a tile tap.
        activity.navigateTo("feedback");
        field("问题标题").setText("生成失败");
        tap("提交反馈");
        assertEquals("请填写反馈标题和内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, held("/api/v1/feedback", "tickets").length());
    }

    @Test
    public void anExpiredTokenIsRenewedOnceForTheLeadAdviceWhileAFailedTicketKeepsTheForm() throws Exception {
        openTool("内容复盘");
        waitText("暂无客户线索");
        field("客户昵称").setText("李先生");
        field("客户的咨询内容").setText("怎么预约到店？");
        tap("保存线索");
        Host.waitFor("lead row", () -> exact("生成成交建议") != null);
        // Expiring the stored session makes the advice call get renewed once before it succeeds.
        Host.expireStoredSession();
        tap("生成成交建议");
        // the renewed pair is kept apart from the login pair, keyed by it (AuthPrefs, SessionStore)
        Host.waitFor("renewed session", () -> activity.getSharedPreferences("brarolix-session-renewal", 0).getAll().size() == 1);
        // The single stored renewal entry is a JSON string with the renewed "access" token; later
        // held calls need it because the login token has expired.
        token = new JSONObject((String) activity.getSharedPreferences("brarolix-session-renewal", 0).getAll().values().iterator().next()).getString("access");
        // Waits until the server's lead has a non-empty intent, which shows the renewed advice
        // call reached it.
        Host.waitFor("advice stored", () -> !"".equals(held("/api/v1/sales-leads", "leads").optJSONObject(0).optString("intent")));
        assertEquals("成交意向", held("/api/v1/sales-leads", "leads").getJSONObject(0).getString("intent"));
        // The renewal raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.navigateTo("feedback");
        field("问题标题").setText("生成失败");
        field("详细描述").setText("点了生成没有反应");
        tap("提交反馈");
        // a plain call is not renewed: the stored login token answers 401 and its message is shown
        waitToast("反馈未提交成功：登录已失效，请重新登录");
        // A failed submit keeps what was typed and enables the button again, so the user can
        // resend.
        assertEquals("点了生成没有反应", field("详细描述").getText().toString());
        assertTrue(exact("提交反馈").isEnabled());
    }
}
