/*
 * Tests V2PreviewActivity's asset pages against the server. Each test signs a new account in and
 * seeds covers, notes or video jobs with Host.call and that account's token. It then opens the
 * activity on the page named by the "screen" extra. tap and confirm click a view or the latest
 * dialog's positive button, then idle the main looper so the click's immediate effects are
 * visible. Work that finishes later is awaited with Host.waitFor. The tests cover filtering,
 * search, paging, periodic refresh of running jobs, the detail actions, the gallery transfer
 * service and the local download history with its paging.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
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

import app.core.DownloadHistory;
import cn.brarolix.app.GalleryTransferService;
import cn.brarolix.app.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Content assets, asset detail, the gallery transfer and the download history of V2PreviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class PreviewAssetsTest {
    /**
     * Access token of the account made by signIn; the seeding helpers send it with every request.
     */
    private String token;
    /**
     * Kept, along with activity, from open so tests can drive lifecycle events such as
     * windowFocusChanged.
     */
    private ActivityController<V2PreviewActivity> controller;
    private V2PreviewActivity activity;

    private void signIn() throws Exception {
        token = Host.signIn("assets-" + UUID.randomUUID() + "@example.com", "secret-123").getString("access_token");
    }

    private View open(String screen) {
        // The intent names only the "screen" extra, so each test chooses its starting page.
        controller = Robolectric.buildActivity(V2PreviewActivity.class, new Intent().putExtra("screen", screen)).setup();
        activity = controller.get();
        return activity.getWindow().getDecorView();
    }

    private JSONObject cover(String title) throws Exception {
        // Returns the reply's data object. The gallery-failure test reads recordId from it to
        // delete the cover on the server.
        return Host.call("POST", "/api/v1/covers", new JSONObject().put("prompt", title + "的画面").put("title", title).put("resolution", "64"), token)
                .getJSONObject("data");
    }

    private String note(String topic) throws Exception {
        // Returns the new note's id, which the delete test later sends as assetId.
        return Host.call("POST", "/api/v1/contents", new JSONObject().put("topic", topic), token).getJSONObject("data").getString("id");
    }

    /** Submits a video job (coins from a card code the test adds); it runs until its status is polled twice. */
    private String videoJob(String prompt) throws Exception {
        // A new 100-coin card is redeemed before each job so the account can submit it. "CARD"
        // plus 8 UUID characters keeps codes distinct across calls.
        String code = "CARD" + UUID.randomUUID().toString().substring(0, 8);
        Host.server().addCardCode(code, 100);
        Host.call("POST", "/api/v1/card-codes/redeem", new JSONObject().put("code", code), token);
        // A 5-second job on route "video-fast"; the returned jobId is what the status polls use.
        return Host.call("POST", "/api/v1/videos", new JSONObject().put("prompt", prompt).put("routeId", "video-fast").put("durationSeconds", 5), token)
                .getJSONObject("data").getString("jobId");
    }

    /**
     * Whole-text match, needed where one label is the start of others, such as "海报1" among "海报10"
     * to "海报25".
     */
    private static TextView exact(View root, String text) {
        for (TextView view : Host.textViews(root)) if (view.getText().toString().equals(text)) return view;
        return null;
    }

    /** Clicks the view showing the text, or its nearest ancestor that takes clicks (rows, cards, tabs). */
    private static void tap(View root, String text) {
        View view = exact(root, text);
        // Falls back to Host.find only when no text view shows exactly this text.
        if (view == null) view = Host.find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idles the main looper so work posted by the click runs before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Clicks the positive button of the most recently shown dialog, whichever screen opened
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsEveryKindWithThumbnailsAndFiltersByStatusAndType() throws Exception {
        signIn();
        cover("橙色海报");
        note("周末探店");
        videoJob("城市夜景延时");
        View root = open("assets");
        // All three kinds must be listed together, and the video's status line must read as
        // running.
        Host.waitFor("all three kinds", () -> Host.find(root, "周末探店") != null && Host.find(root, "城市夜景延时") != null
                && Host.find(root, "橙色海报") != null);
        assertNotNull(Host.find(root, "视频 · 生成中"));
        // A loaded thumbnail is recognized by its content description; see thumbnailShown.
        Host.waitFor("the thumbnail", () -> thumbnailShown(root));

        // Status and type filters combine. After "已完成" and then "视频", the only video is still
        // running, so the empty-list message shows.
        tap(root, "生成中");
        assertNotNull(Host.find(root, "城市夜景延时"));
        assertNull(Host.find(root, "周末探店"));
        tap(root, "已完成");
        assertNotNull(Host.find(root, "周末探店"));
        assertNull(Host.find(root, "城市夜景延时"));
        tap(root, "笔记");
        assertNotNull(Host.find(root, "周末探店"));
        assertNull(Host.find(root, "橙色海报"));
        tap(root, "视频");
        assertNotNull(Host.find(root, "还没有符合条件的内容"));
    }

    @Test
    public void searchShowsOnlyTheAssetsWhoseTextHoldsTheWords() throws Exception {
        signIn();
        cover("橙色海报");
        note("周末探店");
        note("露营清单");
        View root = open("assets");
        Host.waitFor("the list", () -> Host.find(root, "露营清单") != null);
        ((EditText) Host.find(root, "搜索标题或描述")).setText("探店");
        // Advances the main looper 300 ms so a search that is posted with a delay after typing can
        // fire.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Host.waitFor("the match", () -> Host.find(root, "周末探店") != null);
        assertNull(Host.find(root, "露营清单"));
        assertNull(Host.find(root, "橙色海报"));
    }

    private static boolean thumbnailShown(View root) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Searches content descriptions, not displayed text.
        root.findViewsWithText(found, "资产图片已加载", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty();
    }

    @Test
    public void moreRowsLoadOnRequestAndTheSavedNotesFollowTheHistory() throws Exception {
        signIn();
        String code = "CARD" + UUID.randomUUID().toString().substring(0, 8);
        Host.server().addCardCode(code, 300);
        Host.call("POST", "/api/v1/card-codes/redeem", new JSONObject().put("code", code), token);
        // This makes 26 assets. The first page holds 24, showing "海报25" but neither "海报1" nor the
        // note. "加载更多" loads the other two and then disappears.
        for (int i = 1; i <= 25; i++) cover("海报" + i);
        note("最后的笔记");
        View root = open("assets");
        Host.waitFor("the first page", () -> Host.find(root, "加载更多") != null);
        assertNotNull(Host.find(root, "海报25"));
        assertNull(exact(root, "海报1"));
        assertEquals(24, activity.allAssets.length());
        tap(root, "加载更多");
        Host.waitFor("the rest", () -> Host.find(root, "最后的笔记") != null && Host.find(root, "加载更多") == null);
        assertEquals(26, activity.allAssets.length());
        assertNotNull(exact(root, "海报1"));
    }

    @Test
    public void aRunningJobRefreshesTheListEveryFifteenSeconds() throws Exception {
        signIn();
        String jobId = videoJob("海浪慢镜头");
        View root = open("assets");
        controller.windowFocusChanged(true);
        Host.waitFor("the running job", () -> Host.find(root, "视频 · 生成中") != null);
        // Per videoJob, two status polls finish the job. These are made directly, so the list
        // keeps showing it as running until it reloads on its own.
        Host.call("GET", "/api/v1/videos/status?jobId=" + jobId, null, token);
        Host.call("GET", "/api/v1/videos/status?jobId=" + jobId, null, token);
        Host.waitFor("a moment", () -> true);
        assertNotNull(Host.find(root, "视频 · 生成中"));
        // Advancing the clock 15 seconds triggers the list's own reload, which now sees the
        // finished video.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Host.waitFor("the finished job", () -> Host.find(root, "视频 · 已完成") != null);
    }

    @Test
    public void profileShowsTheWorksSummary() throws Exception {
        signIn();
        note("第一篇");
        note("第二篇");
        cover("一张图");
        View root = open("settings");
        Host.waitFor("works count", () -> {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            // The summary counts only the two notes, not the cover, and is matched by content
            // description.
            root.findViewsWithText(found, "我的作品，2篇笔记", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
    }

    @Test
    public void detailRefreshesARunningJobUntilItCanBeSaved() throws Exception {
        signIn();
        videoJob("山间云雾");
        View root = open("assets");
        Host.waitFor("the job", () -> Host.find(root, "山间云雾") != null);
        tap(root, "山间云雾");
        assertEquals("asset_detail", activity.currentPage);
        tap(root, "保存到相册");
        // Saving a job that is still running is refused with a toast instead of a dialog.
        assertEquals("此资产尚未生成完成，请刷新原任务确认", ShadowToast.getTextOfLatestToast());
        tap(root, "刷新任务及退款状态");
        // The first refresh is one status poll. When it returns, the button is enabled again and
        // the job is still running.
        Host.waitFor("first check", () -> exact(root, "刷新任务及退款状态") != null && exact(root, "刷新任务及退款状态").isEnabled());
        assertNotNull(Host.find(root, "视频 · 生成中"));
        tap(root, "刷新任务及退款状态");
        // The second poll finishes the job, after which the refresh button is gone from the detail
        // page.
        Host.waitFor("the finished video", () -> Host.find(root, "视频 · 已完成") != null);
        assertNull(exact(root, "刷新任务及退款状态"));
        tap(root, "保存到相册");
        // Once finished, saving opens the confirmation dialog titled "保存到相册".
        assertEquals("保存到相册", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void sameStyleFromTheDetailOpensTheInputPageWithThePrompt() throws Exception {
        signIn();
        videoJob("山间云雾");
        View root = open("assets");
        Host.waitFor("the job", () -> Host.find(root, "山间云雾") != null);
        tap(root, "山间云雾");
        tap(root, "做同款");
        assertEquals("video_input", activity.currentPage);
        // The input page's prompt field, found by its tag in contentLayout, holds the job's
        // prompt.
        assertEquals("山间云雾", ((android.widget.EditText) activity.contentLayout.findViewWithTag("video:prompt")).getText().toString());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheAssetOrReportsTheRefusal() throws Exception {
        signIn();
        note("要删的笔记");
        String gone = note("已不在的笔记");
        View root = open("assets");
        Host.waitFor("the notes", () -> Host.find(root, "要删的笔记") != null);
        tap(root, "要删的笔记");
        tap(root, "删除");
        confirm();
        // After the confirmed delete the screen returns to the list, which still holds the other
        // note.
        Host.waitFor("the list without it", () -> "assets".equals(activity.currentPage) && Host.find(root, "已不在的笔记") != null
                && Host.find(root, "要删的笔记") == null);
        assertEquals("资产已删除", ShadowToast.getTextOfLatestToast());
        // The server now reports one remaining asset under status=all.
        assertEquals(1, Host.call("GET", "/api/v1/content-assets?status=all", null, token).getJSONObject("data").getInt("total"));

        tap(root, "已不在的笔记");
        // The note is deleted on the server after its detail page opened. The screen's own delete
        // is then refused, and it stays on the detail page with a toast.
        Host.call("DELETE", "/api/v1/content-assets", new JSONObject().put("assetId", gone).put("assetKind", "note"), token);
        tap(root, "删除");
        confirm();
        Host.waitFor("the refusal", () -> "删除结果未确认，请刷新资产核对后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("asset_detail", activity.currentPage);
    }

    @Test
    public void noteExportsToTheChosenFile() throws Exception {
        signIn();
        note("露营装备清单");
        View root = open("assets");
        Host.waitFor("the note", () -> Host.find(root, "露营装备清单") != null);
        tap(root, "露营装备清单");
        tap(root, "导出 TXT");
        // Export goes through the document picker. The intent is ACTION_CREATE_DOCUMENT with
        // request code 9106 and a suggested name of the title plus ".txt".
        Host.waitFor("save dialog", () -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult save = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals(9106, save.requestCode);
        assertEquals("露营装备清单.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File file = File.createTempFile("note", ".txt");
        // Delivering a file Uri as the picker result makes the activity write the note into that
        // file.
        Shadows.shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.waitFor("the written file", () -> file.length() > 0);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file starts with the title, a blank line and the generated body, and contains the
        // topic as a hashtag.
        assertTrue(text, text.startsWith("露营装备清单\n\n今天聊聊「露营装备清单」") && text.contains("#露营装备清单"));
    }

    @Test
    public void galleryTransferSavesTheDownloadAndRecordsItThenHistoryOpensIt() throws Exception {
        signIn();
        cover("晚霞");
        View root = open("assets");
        Host.waitFor("the image", () -> Host.find(root, "晚霞") != null);
        tap(root, "晚霞");
        tap(root, "保存到相册");
        confirm();
        // Saving starts GalleryTransferService instead of writing directly. Robolectric only
        // records started services, so the test builds and runs it itself.
        Intent start = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(GalleryTransferService.class.getName(), start.getComponent().getClassName());
        ServiceController<GalleryTransferService> service = Robolectric.buildService(GalleryTransferService.class, start).create().startCommand(0, 1);
        controller.windowFocusChanged(true);
        // Focus returns to the window, and the toast is read once paused is false.
        Host.waitFor("the transfer", () -> !activity.paused);
        assertEquals("已保存到相册 · 星记", ShadowToast.getTextOfLatestToast());
        Host.waitFor("the service stops", () -> Shadows.shadowOf(service.get()).isStoppedBySelf());
        // History is kept under the server user id of the email stored in the activity's prefs. It
        // must hold one complete entry named after the cover's title plus ".png".
        JSONArray entries = DownloadHistory.load(activity, Host.server().userId(activity.prefs.getString("userEmail", "")));
        assertEquals(1, entries.length());
        assertEquals("complete", entries.getJSONObject(0).getString("state"));
        assertEquals("晚霞.png", entries.getJSONObject(0).getString("title"));

        activity.onBackPressed();
        // Back on the list, the image shows as finished and marked saved.
        Host.waitFor("the saved mark", () -> Host.find(root, "图片 · 已完成") != null && Host.find(root, "· 已保存") != null);
        tap(root, "下载记录");
        Host.waitFor("the history", () -> Host.find(root, "打开文件") != null);
        assertNotNull(Host.find(root, "本机共 1 条下载记录"));
        tap(root, "打开文件");
        Host.waitFor("the viewer", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening the entry views the Uri recorded in history with the image/png type.
        assertEquals(entries.getJSONObject(0).getString("uri"), view.getDataString());
        assertEquals("image/png", view.getType());
    }

    @Test
    public void galleryTransferOfAnAssetGoneFromTheServerIsRecordedAsFailed() throws Exception {
        signIn();
        String recordId = cover("被删的图").getString("recordId");
        View root = open("assets");
        Host.waitFor("the image", () -> Host.find(root, "被删的图") != null);
        tap(root, "被删的图");
        // Deleting the cover on the server before the save makes the transfer fail. The history
        // must then show a failed entry without an "打开文件" action.
        Host.call("DELETE", "/api/v1/content-assets", new JSONObject().put("assetId", recordId).put("assetKind", "image"), token);
        tap(root, "保存到相册");
        confirm();
        Robolectric.buildService(GalleryTransferService.class, Shadows.shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Host.waitFor("the transfer", () -> !activity.paused);
        activity.navigateTo("download_history");
        Host.waitFor("the failed entry", () -> Host.find(root, "保存失败，请返回资产重新下载") != null);
        assertNull(Host.find(root, "打开文件"));
    }

    @Test
    public void historyShowsFiftyEntriesThenMoreOnRequest() throws Exception {
        signIn();
        View root = open("home");
        String owner = Host.server().userId(activity.prefs.getString("userEmail", ""));
        // Entries are added straight to local history for this owner. With 51, the first page
        // shows 50 and offers "更多下载记录".
        for (int i = 1; i <= 51; i++) DownloadHistory.addEntry(activity, owner, "文件" + i, "note", null);
        activity.navigateTo("download_history");
        Host.waitFor("the history", () -> Host.find(root, "更多下载记录") != null);
        assertNotNull(Host.find(root, "本机共 51 条下载记录"));
        tap(root, "更多下载记录");
        // exact is used so "文件1" is not satisfied by "文件10" or "文件51".
        Host.waitFor("every entry", () -> Host.find(root, "更多下载记录") == null && exact(root, "文件1") != null && exact(root, "文件51") != null);
        // An entry added afterwards appears only once "刷新下载记录" is tapped, raising the count to 52.
        DownloadHistory.addEntry(activity, owner, "文件52", "note", null);
        tap(root, "刷新下载记录");
        Host.waitFor("the new entry", () -> Host.find(root, "本机共 52 条下载记录") != null);
    }
}
