/*
 * Drives V2PreviewActivity's creation screens by tapping and filling its real views under
 * Robolectric, then checks the results both on screen and through direct server calls. Each test
 * signs an account in with Host and builds the activity, either fresh or from a
 * CreationStudioActivity intent that seeds a video prompt. The private helpers poll with
 * Host.waitFor until a text, page or toast appears; on timeout they rethrow with the current page
 * and the screen's text, so a failure shows where the flow stopped. Dialog choices are made by
 * item index, and the expected server metadata is what ties each index to its option.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.PreviewClickListener;
import app.ui.VideoPreviewView;
import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.GalleryTransferService;
import cn.brarolix.app.Host;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Topic search, AI note, AI image and AI video in V2PreviewActivity, driven through its views
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewCreationTest {
    /**
     * Set by every test before any helper runs, because root(), the wait helpers and get() all
     * read it; tests that rebuild the activity must reassign it.
     */
    private V2PreviewActivity activity;

    /** Logs an account in (stored session) and opens the shell on its cold-start page. */
    private V2PreviewActivity start(String email) throws Exception {
        // The session is stored before the activity is built, so the activity starts already
        // signed in.
        Host.signIn(email, "secret-123");
        activity = Robolectric.buildActivity(V2PreviewActivity.class).setup().windowFocusChanged(true).get();
        return activity;
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /** Waits for a shown text or hint containing the words; a timeout shows the screen. */
    private TextView shown(String words) {
        try {
            // Host.find is run again after the wait instead of keeping a value from the lambda,
            // which is why the view returned below is looked up a second time.
            Host.waitFor(words, () -> Host.find(root(), words) != null);
        } catch (AssertionError e) {
            // The message includes the page name and a dump of every shown text, so a wrong page
            // or a missing label can be told apart without rerunning.
            throw new AssertionError(e.getMessage() + " on " + activity.currentPage + ":\n" + Host.screenText(root())
                    + "toast: " + ShadowToast.getTextOfLatestToast());
        }
        return Host.find(root(), words);
    }

    /** Waits for the page; a timeout shows the screen and the last toast. */
    private void page(String name) {
        try {
            Host.waitFor(name, () -> name.equals(activity.currentPage));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on " + activity.currentPage + ":\n" + Host.screenText(root())
                    + "toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits for the toast; a timeout names the last toast shown. */
    private void toast(String text) {
        try {
            // String.valueOf turns a missing toast into the text "null", so comparing before any
            // toast has appeared fails instead of throwing.
            Host.waitFor(text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** A GET straight to the server with the stored session, as the app would send it. */
    private JSONObject get(String path) throws Exception {
        // The access token comes from the activity's own prefs, so the server sees the same
        // account the screen is using; an empty token is sent if none is stored.
        return Host.call("GET", path, null, activity.prefs.getString("accessToken", ""));
    }

    /** The first shown view whose text is exactly the label. */
    private TextView exact(String label) {
        // Unlike shown(), this does not wait and matches whole text only, so it suits labels that
        // are already on screen and are not unique as substrings.
        for (TextView view : Host.textViews(root())) {
            if (view.getText().toString().equals(label)) return view;
        }
        throw new AssertionError("no " + label + " on " + activity.currentPage + ":\n" + Host.screenText(root()));
    }

    @Test
    public void topicSearchSendsThePickedPeriodAndACardOpensTheNotePage() throws Exception {
        start("topics@example.com");
        ((View) shown("7日计划").getParent()).performClick();
        shown("输入行业、产品或想法").setText("社区烘焙");
        exact("搜索").performClick();
        TextView card = shown("7days实测");
        ((View) card.getParent().getParent()).performClick();
        assertEquals("note_input", activity.currentPage);
        assertTrue(shown("创作需求").getParent() != null);
    }

    @Test
    public void noteIsGeneratedFromThePickedAnswersSharedAndHandedToTheCoverScreen() throws Exception {
        start("notes@example.com");
        exact("笔记").performClick();
        ((View) exact("所属行业").getParent()).performClick();
        // Each setting row opens a list dialog, and clickOnItem picks an entry by its zero-based
        // position; later assertions expect these picks to produce the industry that is shown and
        // the tag set.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((View) exact("笔记类型").getParent()).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shown("成都火锅店").setText("社区烘焙 周末试吃");
        exact("✦  一键生成").performClick();
        shown("#餐饮美食 #线索获客");
        assertEquals("note_result", activity.currentPage);
        assertTrue(shown("（餐饮美食）").getText().toString().contains("线索获客清单"));

        exact("分享").performClick();
        // The share action goes through a chooser, so the text to share lives in the wrapped
        // intent under EXTRA_INTENT and not in the started intent itself.
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The first argument is the assertion message, so a failure prints the whole shared text.
        assertTrue(shared, shared.contains("社区烘焙") && shared.contains("（餐饮美食）") && shared.contains("#线索获客"));

        exact("做封面").performClick();
        Intent cover = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteCoverActivity.class.getName(), cover.getComponent().getClassName());
        assertEquals("餐饮美食", cover.getStringExtra("industry"));
        assertTrue(cover.getStringExtra("body").contains("（餐饮美食）"));

        // The generated note is a content asset; its detail page (opened as an asset row opens it) exports it as a text file.
        JSONObject note = get("/api/v1/content-assets?status=all").getJSONObject("data").getJSONArray("assets").getJSONObject(0);
        new PreviewClickListener(activity, note, 2).onClick(null);
        exact("导出 TXT").performClick();
        // A one-slot array lets the polling lambda keep the matched request, since a lambda can
        // only capture effectively final locals.
        ShadowActivity.IntentForResult[] save = new ShadowActivity.IntentForResult[1];
        Host.waitFor("save dialog", () -> (save[0] = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null
                && Intent.ACTION_CREATE_DOCUMENT.equals(save[0].intent.getAction()));
        File file = File.createTempFile("note", ".txt");
        // Answering the save dialog with a file Uri makes the app write the export into this temp
        // file.
        Shadows.shadowOf(activity).receiveResult(save[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The write may finish after receiveResult returns, so the file is read only once it is
        // non-empty.
        Host.waitFor("exported file", () -> file.length() > 0);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The expected text begins with the requirement followed by a blank line and contains the
        // tags, e.g. "社区烘焙 周末试吃\n\n…#餐饮美食 #线索获客".
        assertTrue(text, text.startsWith("社区烘焙 周末试吃\n\n") && text.contains("#餐饮美食 #线索获客"));

        // Building the cover screen from the exact intent that was captured checks that its extras
        // are enough to open it.
        NoteCoverActivity coverScreen = Robolectric.buildActivity(NoteCoverActivity.class, cover).setup().get();
        assertNotNull(Host.find(coverScreen.getWindow().getDecorView(), "选择笔记封面"));
    }

    /** A real PNG file of the given size, as a picker would hand it over. */
    private static Uri pngFile(int width, int height) throws Exception {
        File file = File.createTempFile("reference", ".png");
        // An all-black RGB image is enough, since the tests only need a decodable PNG of known
        // size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    @Test
    public void imageIsGeneratedWithTheChosenOptionsAndSavedToTheGallery() throws Exception {
        start("images@example.com");
        exact("创作").performClick();
        ((View) exact("AI 图片").getParent()).performClick();
        ((View) shown("标准生图 · 10 爆爆币/张").getParent()).performClick();
        // Picking item 1 of the route dialog is what yields the routeId image-hd checked below.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        exact("参考生图").performClick();
        exact("+").performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // Handing back a file Uri stands in for the system picker returning a chosen image.
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pngFile(64, 48)));
        shown("参考图片 1/3");
        ((View) exact("3:4").getParent()).performClick();
        exact("2K").performClick();
        ((View) exact("清晰度").getParent()).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shown("描述画面主体").setText("@图1 的面包放在木桌上，清晨阳光");
        exact("✦  生成图片").performClick();
        shown("已同步到内容资产");
        assertEquals("image_result", activity.currentPage);
        JSONObject record = get("/api/v1/content-assets/history?feature=all").getJSONObject("data").getJSONArray("records").getJSONObject(0);
        JSONObject metadata = record.getJSONObject("metadata");
        assertEquals("image-hd|3:4|style_reference", metadata.getString("routeId") + "|" + metadata.getString("ratio") + "|" + metadata.getString("generationMode"));
        // The stored record's width has to match the bitmap the result page shows.
        assertEquals(activity.resultBitmap.getWidth(), record.getJSONObject("image").getInt("width"));

        exact("保存到相册").performClick();
        // Saving asks for confirmation first; the positive button starts the transfer service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("transfer started", () -> Shadows.shadowOf(activity).peekNextStartedService() != null);
        Intent transfer = Shadows.shadowOf(activity).getNextStartedService();
        // Robolectric only records started services, so the test runs GalleryTransferService
        // itself with flags 0 and start id 1 to produce the toast below.
        Robolectric.buildService(GalleryTransferService.class, transfer).create().startCommand(0, 1);
        toast("已保存到相册 · 星记");
    }

    /** Picks one file through the picker the "+" of a reference row opens (request 9103). */
    private void pickReference(int plus, Uri file) {
        List<TextView> adds = new ArrayList<>();
        // Every "+" is collected in screen order, so plus selects which reference row is picked
        // into.
        for (TextView view : Host.textViews(root())) if (view.getText().toString().equals("+")) adds.add(view);
        adds.get(plus).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // Only the newest pending request is answered, so each call must follow exactly one "+"
        // tap.
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** The player under view, or null. */
    private static VideoPreviewView videoView(View view) {
        // Searches depth-first and returns the first player found; non-group views end the loop at
        // once.
        if (view instanceof VideoPreviewView) return (VideoPreviewView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoPreviewView found = videoView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static Uri file(String suffix, String content) throws Exception {
        File file = File.createTempFile("reference", suffix);
        // The files hold plain text only; the app is given them by suffix, as with a picked video
        // or audio file.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    @Test
    public void videoFromTheStudioSeedIsSubmittedWithReferencesPolledAndPlayed() throws Exception {
        Host.signIn("videos@example.com", "secret-123");
        // Card code, redemption and picks are set up before submitting so the job can be paid for;
        // the redeem call goes directly to the server rather than through the screen.
        Host.server().addCardCode("VIDEO-CARD-1", 200);
        Intent intent = CreationStudioActivity.createIntent(RuntimeEnvironment.getApplication(), "video", "春季新品上市");
        activity = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup().windowFocusChanged(true).get();
        Host.call("POST", "/api/v1/card-codes/redeem", new JSONObject().put("code", "VIDEO-CARD-1"), activity.prefs.getString("accessToken", ""));
        ((View) shown("极速视频").getParent()).performClick();
        // The picks below map to the metadata asserted later: route item 1 to video-pro-1,
        // duration item 1 to 10 seconds, ratio item 3 to 3:4 and quality item 1 to 1080p.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        exact("全能参考").performClick();
        ((View) exact("视频时长").getParent()).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((View) exact("画面比例").getParent()).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ((View) exact("清晰度").getParent()).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickReference(0, pngFile(32, 32));
        // A picked image leaves the video count at 0/3, and the mp4 raises it to 1/3, so each file
        // lands in its own row.
        shown("参考视频 0/3");
        pickReference(1, file(".mp4", "mp4 bytes"));
        shown("参考视频 1/3");
        pickReference(2, file(".mp3", "mp3 bytes"));
        // Submitting before all three uploads report status 1 would race them, so the test waits
        // for that first.
        Host.waitFor("uploads", () -> activity.uploadStates.size() == 3 && activity.uploadStates.values().stream().allMatch(state -> state.status == 1));
        EditText prompt = (EditText) shown("春季新品上市");
        prompt.setText(prompt.getText() + "，参考 ");
        // Putting the cursor at the end makes the inserted reference go there: "春季新品上市，参考 " plus
        // "@图1 " gives the asserted text.
        prompt.setSelection(prompt.length());
        exact("@ 引用素材").performClick();
        // The reference is chosen from the dialog's own window, since it is not part of the
        // activity's view tree.
        Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "@图1").performClick();
        assertEquals("春季新品上市，参考 @图1 ", prompt.getText().toString());
        exact("✦  生成视频").performClick();
        page("video_result");
        JSONObject record = get("/api/v1/content-assets/history?feature=video_generation").getJSONObject("data").getJSONArray("records").getJSONObject(0);
        JSONObject metadata = record.getJSONObject("metadata");
        assertEquals("video-pro-1|10|3:4|1080p", metadata.getString("model") + "|" + metadata.getInt("durationSeconds") + "|"
                + metadata.getString("ratio") + "|" + metadata.getString("quality"));
        // The result page's player takes the job's video; once the system hands it a surface, a tap plays it.
        VideoPreviewView player = videoView(root());
        // The player must be bound to the same URL the server stored for the job.
        assertEquals(metadata.getString("videoUrl"), player.videoUrl);
        // ShadowMediaPlayer needs media info registered for the source before it can prepare; this
        // gives a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.videoUrl), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Robolectric never creates a surface, so the callback that the system would make is fired
        // by hand to start loading.
        player.videoView.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        Host.waitFor("video prepared", () -> player.loaded);
        player.playButton.performClick();
        assertTrue(player.videoView.isPlaying());
    }

    @Test
    public void aRefusedVideoRequestIsRecoveredAfterARestartAndResubmittedAsItWas() throws Exception {
        Host.signIn("video-pending@example.com", "secret-123");
        Intent intent = CreationStudioActivity.createIntent(RuntimeEnvironment.getApplication(), "video", "门店开业当天");
        ActivityController<V2PreviewActivity> first = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup().windowFocusChanged(true);
        activity = first.get();
        shown("极速视频");
        exact("✦  生成视频").performClick();
        toast("视频提交未获确认，请在资产中核对任务状态");
        // Destroying the first controller ends that screen, so whatever survives the restart can
        // only come from stored state.
        first.pause().stop().destroy();

        activity = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup().windowFocusChanged(true).get();
        // The restarted activity built from the same intent has to offer the unconfirmed request
        // back, ending with its original prompt.
        shown("上次请求未送达服务器");
        assertTrue(shown("可原样重新提交").getText().toString().endsWith("门店开业当天"));
        Host.server().addCardCode("PENDING-CARD-1", 100);
        Host.call("POST", "/api/v1/card-codes/redeem", new JSONObject().put("code", "PENDING-CARD-1"), activity.prefs.getString("accessToken", ""));
        exact("恢复上次请求").performClick();
        // Resumed from the input page, the finished job is announced there (the result page opens only from the progress page).
        toast("视频已生成，可在内容资产查看");
        JSONObject record = get("/api/v1/content-assets/history?feature=video_generation").getJSONObject("data").getJSONArray("records").getJSONObject(0);
        assertEquals("门店开业当天", record.getString("prompt"));
        // The coins are redeemed only after the restart, so the resubmitted job is paid from this
        // card, leaving 70 on the server.
        assertEquals(70, Host.server().coinBalance("video-pending@example.com"));
    }

    @Test
    public void aPollErrorAfterLongProgressIsRetriedAndTheVideoStillArrives() throws Exception {
        Host.signIn("video-slow@example.com", "secret-123");
        Host.server().addCardCode("SLOW-CARD-1", 100);
        Intent intent = CreationStudioActivity.createIntent(RuntimeEnvironment.getApplication(), "video", "新品试穿");
        activity = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup().windowFocusChanged(true).get();
        Host.call("POST", "/api/v1/card-codes/redeem", new JSONObject().put("code", "SLOW-CARD-1"), activity.prefs.getString("accessToken", ""));
        shown("极速视频");
        // Six polls answer "processing", the seventh fails once, the eighth finishes the job.
        Host.server().slowVideoJobs(8, 7);
        try {
            exact("✦  生成视频").performClick();
            Host.waitFor("the result or the give-up", () -> {
                // Each check advances the main looper by a second, so the app's poll timers fire
                // without real waiting.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // The result page means success and the assets page means the app gave up, so
                // either ends the wait and the assertion below tells them apart.
                return "video_result".equals(activity.currentPage) || "assets".equals(activity.currentPage);
            });
        } finally {
            // finally puts the server's job setting back even if the wait fails, so the slow
            // schedule does not carry over into later tests.
            Host.server().slowVideoJobs(2, 0);
        }
        // The latest toast is the failure message, showing why the result page was not reached.
        assertEquals(String.valueOf(ShadowToast.getTextOfLatestToast()), "video_result", activity.currentPage);
    }

    @Test
    public void theNextAccountSeesNoneOfTheVideoRequestLeftByTheOneWhoLoggedOut() throws Exception {
        Host.server().createAccount("video-next@example.com", "secret-123", "小周");
        Host.signIn("video-former@example.com", "secret-123");
        Intent intent = CreationStudioActivity.createIntent(RuntimeEnvironment.getApplication(), "video", "周年庆活动");
        activity = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup().windowFocusChanged(true).get();
        shown("极速视频");
        exact("图生视频").performClick();
        // A single uploaded first frame is needed before an image-to-video request can be sent.
        pickReference(0, pngFile(32, 32));
        Host.waitFor("upload", () -> activity.uploadStates.size() == 1 && activity.uploadStates.values().iterator().next().status == 1);
        exact("✦  生成视频").performClick();
        toast("视频提交未获确认，请在资产中核对任务状态");
        // The former account now has a stored request offered for recovery, which is the state the
        // next account must not inherit.
        shown("恢复上次请求");

        Taps.tap(activity.bottomBar, "我的");
        shown("退出登录");
        Taps.tap(root(), "退出登录");
        Taps.input(root(), "请输入邮箱").setText("video-next@example.com");
        Taps.input(root(), "请输入密码").setText("secret-123");
        Taps.checkBox(root()).setChecked(true);
        Taps.button(root(), "登录").performClick();
        page("home");
        exact("创作").performClick();
        ((View) exact("AI 视频").getParent()).performClick();
        shown("参考图片 0/");
        // Waiting until the stored-request check has run makes the null below mean nothing was
        // offered, rather than that the check had not happened yet.
        Host.waitFor("the stored request checked", () -> activity.accountFetched);
        // Nothing containing "上次请求" may be shown to the new account.
        assertEquals(null, Host.find(root(), "上次请求"));
    }

    @Test
    public void inputsAreCheckedBeforeAnyRequestIsSent() throws Exception {
        start("checks@example.com");
        exact("搜索").performClick();
        toast("请先输入行业、产品或想法");
        exact("笔记").performClick();
        exact("✦  一键生成").performClick();
        toast("请先填写创作需求");
        exact("创作").performClick();
        ((View) exact("AI 图片").getParent()).performClick();
        shown("标准生图 · 10 爆爆币/张");
        shown("描述画面主体").setText("@图1 放在窗台上");
        exact("✦  生成图片").performClick();
        // A prompt that references @图1 with no reference picked is refused before sending.
        toast("图片引用已失效，请重新选择参考图片");
        exact("参考生图").performClick();
        shown("描述画面主体").setText("放在窗台上");
        exact("✦  生成图片").performClick();
        toast("请先选择 3 张以内的参考图片");
        // navigateTo jumps straight to the video input page without using the tab path.
        activity.navigateTo("video_input");
        shown("极速视频");
        exact("图生视频").performClick();
        shown("描述镜头").setText("镜头缓慢推近");
        exact("✦  生成视频").performClick();
        toast("图生视频需要选择 1 张首帧图片");
        // A history total of 0 confirms that none of the refused inputs reached the server.
        assertEquals(0, get("/api/v1/content-assets/history?feature=all").getJSONObject("data").getInt("total"));
    }

    @Test
    public void anExpiredAccessTokenIsRenewedOnceAndTheNoteStillArrives() throws Exception {
        start("note-renew@example.com");
        // Only the stored access token is expired, so the note arriving means the app renewed it
        // and retried the request.
        Host.expireStoredSession();
        exact("笔记").performClick();
        shown("成都火锅店").setText("夏季减脂训练营");
        exact("✦  一键生成").performClick();
        page("note_result");
        assertTrue(shown("夏季减脂训练营").isShown());
    }

    @Test
    public void aRefusedImageReturnsToTheInputPageWithTheServerReason() throws Exception {
        start("quota@example.com");
        // Three cover requests are made directly beforehand to spend the account's allowance, so
        // the app's own image request is refused with the server's reason.
        for (int i = 0; i < 3; i++) Host.call("POST", "/api/v1/covers", new JSONObject().put("prompt", "今日额度 " + i), activity.prefs.getString("accessToken", ""));
        exact("创作").performClick();
        ((View) exact("AI 图片").getParent()).performClick();
        shown("标准生图 · 10 爆爆币/张");
        shown("描述画面主体").setText("一杯拿铁");
        exact("✦  生成图片").performClick();
        toast("图片生成失败：今日额度已用完，爆爆币余额不足，请兑换卡密后继续");
        assertEquals("image_input", activity.currentPage);
        // The generate button must be enabled again after the refusal, so the user can retry.
        assertTrue(exact("✦  生成图片").isEnabled());
    }
}
