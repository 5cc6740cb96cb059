/*
 * Tests the cover screen end to end. Each test first writes a new account's tokens straight into
 * the session preferences. openFromNoteResult then generates a note in V2PreviewActivity, taps
 * "做封面" and builds NoteCoverActivity from the intent the preview tried to start, so the cover
 * screen gets exactly the extras the preview passes. The tests then check template and layout
 * choices, and that saving to the gallery enables publishing and records a complete download. They
 * also check that publishing copies the post text and targets the publishing app. Finally, a
 * rejected session, a missing publishing app, a missing extra or a cleared token must each end
 * with publishing blocked or the screen finished.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import app.core.DownloadHistory;
import app.ui.AppHelpers;

import cn.brarolix.app.Gallery;
import cn.brarolix.app.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import stubs.StandInServer;

/** The cover job: NoteCoverActivity opened from V2PreviewActivity's note result ("做封面"). */
@RunWith(RobolectricTestRunner.class)
public class NoteCoverActivityTest {
    private StandInServer server;
    private String email;
    private SharedPreferences prefs;

    @Before
    public void logIn() throws Exception {
        server = Host.server();
        email = "cover-" + UUID.randomUUID() + "@example.com";
        server.createAccount(email, "secret123", "封面");
        // Tokens come from a real login against the server, so later requests from the screens are
        // accepted until a test expires or clears them.
        JSONObject tokens = Host.login(email, "secret123");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the session is stored before any activity in the test
        // is built.
        prefs.edit().putString("accessToken", tokens.getString("access_token"))
                .putString("refreshToken", tokens.getString("refresh_token")).putString("userEmail", email).commit();
    }

    private static void click(View root, String words) {
        View view = Host.find(root, words);
        // The failure message includes the whole screen text, so a renamed label shows up in the
        // test report.
        assertNotNull("no view showing " + words + " in\n" + Host.screenText(root), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // performClick goes to the first view, from the match upward, that has a click listener.
        // Labels usually sit inside a clickable row or card, not on the clickable view itself.
        view.performClick();
    }

    /** Writes a note in the v2 shell, waits for its result page and taps "做封面". */
    private NoteCoverActivity openFromNoteResult() {
        V2PreviewActivity preview = Robolectric.buildActivity(V2PreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), V2PreviewActivity.class).putExtra("screen", "note_input")).setup().get();
        View root = preview.getWindow().getDecorView();
        // Generation and the result page load later, so each step waits for its label before
        // typing or tapping.
        Host.waitFor("the note input", () -> Host.find(root, "✦  一键生成") != null);
        ((EditText) Host.find(root, "成都火锅店")).setText("社区烘焙店周末新品试吃");
        click(root, "✦  一键生成");
        Host.waitFor("the note result", () -> Host.find(root, "做封面") != null);
        click(root, "做封面");
        // Robolectric records started activities instead of launching them. The recorded intent is
        // checked for its target class and then used to build the cover screen.
        Intent intent = Shadows.shadowOf(preview).getNextStartedActivity();
        assertEquals(NoteCoverActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoteCoverActivity.class, intent).setup().get();
    }

    @Test
    public void coverIsChosenSavedToTheGalleryAndPublished() throws Exception {
        Gallery gallery = Gallery.install();
        NoteCoverActivity cover = openFromNoteResult();
        View root = cover.getWindow().getDecorView();
        assertNotNull(Host.find(root, "清新粉封面 ✓"));
        // Publishing stays disabled until the current cover has been saved.
        assertFalse(cover.publishButton.isEnabled());
        click(root, "海盐蓝封面");
        click(root, "居中");
        assertNotNull(Host.find(root, "海盐蓝封面 ✓"));
        // After tapping "居中", layoutIndex is 1, and the template tick has moved to "海盐蓝封面".
        assertEquals(1, cover.layoutIndex);
        click(root, "换一组");
        // "换一组" replaces the template set, bringing "暗夜黑封面" on screen.
        assertNotNull(Host.find(root, "暗夜黑封面"));

        click(root, "下载封面");
        // Waits until the activity's saving flag clears before reading the result.
        Host.waitFor("the save", () -> !cover.saving);
        assertEquals("✓ 封面已保存到相册", cover.statusText.getText().toString());
        assertTrue(cover.publishButton.isEnabled());
        assertEquals(1, gallery.rows.size());
        // 0x89 is the first byte of the PNG signature, so the gallery row holds PNG data.
        assertEquals((byte) 0x89, gallery.bytes(0)[0]);
        // Download history is kept per server user id, and the newest entry, the last in the
        // array, must be complete.
        JSONArray history = DownloadHistory.load(cover, server.userId(email));
        assertEquals("complete", history.getJSONObject(history.length() - 1).getString("state"));

        click(root, "立即发布");
        // Publishing first copies the post text to the clipboard under the label "小红书笔记". The text
        // must equal AppHelpers.buildPostText of the screen's title, body and tags, and it starts
        // with the note's topic and a blank line.
        ClipData clip = ((ClipboardManager) cover.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("小红书笔记", clip.getDescription().getLabel().toString());
        assertEquals(AppHelpers.buildPostText(cover.title, cover.body, cover.tags), clip.getItemAt(0).getText().toString());
        assertTrue(clip.getItemAt(0).getText().toString().startsWith("社区烘焙店周末新品试吃\n\n"));
        // The publish intent carries a custom-scheme URI and is restricted to one package, so only
        // that app can take it.
        Intent publish = Shadows.shadowOf(cover).getNextStartedActivity();
        assertEquals("xhsdiscover://post", publish.getDataString());
        assertEquals("com.xingin.xhs", publish.getPackage());

        // Another layout is another cover: it has to be saved again before publishing.
        click(root, "标签");
        assertFalse(cover.publishButton.isEnabled());
        assertEquals("请下载当前封面，保存成功后即可发布", cover.statusText.getText().toString());
    }

    @Test
    public void saveFailsWhenTheServerRejectsTheSession() {
        Gallery gallery = Gallery.install();
        NoteCoverActivity cover = openFromNoteResult();
        // The session is invalidated only after the screen has opened, so it is the save request
        // that meets the rejection.
        Host.expireStoredSession();
        click(cover.getWindow().getDecorView(), "下载封面");
        Host.waitFor("the save", () -> !cover.saving);
        assertEquals("保存失败，请重试", cover.statusText.getText().toString());
        assertFalse(cover.publishButton.isEnabled());
        // A failed save leaves the gallery empty and publishing disabled.
        assertEquals(0, gallery.rows.size());
    }

    @Test
    public void withoutThePublishingAppACopiedNoticeIsShown() {
        Gallery.install();
        NoteCoverActivity cover = openFromNoteResult();
        click(cover.getWindow().getDecorView(), "下载封面");
        Host.waitFor("the save", () -> !cover.saving);
        // With checkActivities(true), Robolectric throws for intents no registered activity
        // resolves, so the publishing app cannot be started. The screen must then fall back to the
        // "文案已复制" dialog.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(cover.getWindow().getDecorView(), "立即发布");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("文案已复制", Shadows.shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void screenClosesWithoutSessionOrNoteAndWhenTheTokenChanges() {
        // A complete note has title, body and tags; the untagged copy lacks only tags, and the
        // screen finishes during its setup.
        Intent note = new Intent(RuntimeEnvironment.getApplication(), NoteCoverActivity.class)
                .putExtra("title", "标题").putExtra("body", "正文").putExtra("tags", "#标签");
        Intent untagged = new Intent(note);
        untagged.removeExtra("tags");
        assertTrue(Robolectric.buildActivity(NoteCoverActivity.class, untagged).setup().get().isFinishing());
        ActivityController<NoteCoverActivity> open = Robolectric.buildActivity(NoteCoverActivity.class, note).setup();
        assertFalse(open.get().isFinishing());
        // No industry extra is given, so industry falls back to "图文笔记".
        assertEquals("图文笔记", open.get().industry);
        // An empty stored token is caught on resume. The open screen finishes, and a new screen
        // built afterwards finishes at once.
        prefs.edit().putString("accessToken", "").commit();
        open.pause().resume();
        assertTrue(open.get().isFinishing());
        assertTrue(Robolectric.buildActivity(NoteCoverActivity.class, note).setup().get().isFinishing());
    }
}
