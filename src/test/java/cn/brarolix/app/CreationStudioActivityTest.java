/*
 * Drives CreationStudioActivity under Robolectric against the StandInServer that Host starts. Each
 * test signs in a fresh account, opens MainActivity on its create tab, taps a feature tile and
 * builds the studio from the intent MainActivity started. Before each test, a JVM-wide
 * ResponseCache reads the headers of every HttpURLConnection request and records the method, path
 * and Idempotency-Key of the app's Studiokit requests. It always declines to answer from cache, so
 * every request still reaches the server. Tests find inputs by hint and buttons by text, pump the
 * main looper with Host.waitFor, then check screen text, toasts, the clipboard, the recorded keys
 * and the server's own history.
 */
package cn.brarolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.CacheResponse;
import java.net.CacheRequest;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.StandInServer;

/** The note and image jobs of CreationStudioActivity, opened from MainActivity's create tab. */
@RunWith(RobolectricTestRunner.class)
public class CreationStudioActivityTest {
    /** Path and Idempotency-Key of each request the app sends, seen through the JDK's ResponseCache hook. */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private StandInServer server;
    /**
     * A random address per test, so createAccount never meets an address that an earlier test made
     * on the one shared server.
     */
    private String email;

    @Before
    public void logIn() throws Exception {
        // The first call starts the server and sets the base-address property, so it must come
        // before signIn and before any screen is built.
        server = Host.server();
        email = "studio-" + UUID.randomUUID() + "@example.com";
        // Stores tokens in the session prefs, where the studio built later finds them; these
        // requests are made before the cache hook is installed.
        Host.signIn(email, "secret123");
        ResponseCache.setDefault(new ResponseCache() {
            @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Null when the request has no key; it is then recorded as "-".
                List<String> key = headers.get("Idempotency-Key");
                // Only the studio's own requests: other tests' screens may still be working in the background.
                if (String.valueOf(headers.get("User-Agent")).contains("Studiokit")) {
                    // Each entry reads like "POST /api/v1/contents <key>"; sentTo depends on the
                    // key being the last space-separated word.
                    sent.add(method + " " + uri.getPath() + " " + (key == null ? "-" : key.get(0)));
                }
                // Returning null means there is no cached answer, so the connection goes on to the
                // server; the hook only observes.
                return null;
            }

            @Override public CacheRequest put(URI uri, URLConnection connection) {
                // Nothing is ever stored, so no later request can be served from an earlier body.
                return null;
            }
        });
    }

    @After
    public void tearDown() {
        // The default cache is static JVM state; clearing it stops this test's hook from recording
        // into a finished test's list.
        ResponseCache.setDefault(null);
    }

    /** MainActivity on its create tab, then a tap on the feature tile; returns the studio it opens. */
    private CreationStudioActivity openFromCreateTab(String tile) {
        // The selectedTab extra of 2 opens MainActivity straight on the create tab, so no tab tap
        // is needed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selectedTab", 2)).setup().get();
        View root = main.getWindow().getDecorView();
        // The tab's heading and the tile may appear only after loads finish, so the wait needs
        // both to be shown.
        Host.waitFor("the create tab", () -> Host.find(root, "今天想创作什么") != null && Host.find(root, tile) != null);
        View view = Host.find(root, tile);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Robolectric records the started intent instead of launching it, so the studio is built
        // from this intent below.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CreationStudioActivity.class.getName(), intent.getComponent().getClassName());
        try {
            // MainActivity's own loads run one after another on its executor: let them end first.
            main.executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Built from the captured intent, the studio receives exactly the extras the tile put on
        // it.
        return Robolectric.buildActivity(CreationStudioActivity.class, intent).setup().get();
    }

    private static void click(View root, String words) {
        TextView view = Host.find(root, words);
        // On failure, the message includes every shown text, so a renamed label is easy to spot.
        assertNotNull("no view showing " + words + " in\n" + Host.screenText(root), view);
        view.performClick();
    }

    /**
     * The hint must belong to a shown EditText; any other match fails the cast, and a missing one
     * throws on null.
     */
    private static void type(View root, String hint, String text) {
        ((EditText) Host.find(root, hint)).setText(text);
    }

    /**
     * Returns the keys of POST requests to exactly this path, in send order; for example, "POST
     * /api/v1/contents abc" gives "abc". The trailing space keeps longer paths such as
     * "/api/v1/contents/x" out.
     */
    private List<String> sentTo(String path) {
        List<String> out = new ArrayList<>();
        // Iterating a synchronized list needs its lock held by hand, because background threads
        // may add to it meanwhile.
        synchronized (sent) {
            for (String line : sent) if (line.startsWith("POST " + path + " ")) out.add(line.substring(line.lastIndexOf(' ') + 1));
        }
        return out;
    }

    private String clipboardText() {
        ClipData clip = ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Empty when nothing has been copied yet, so the assertion messages stay readable.
        return clip == null ? "" : clip.getItemAt(0).getText().toString();
    }

    @Test
    public void noteFromTopicShowsTitleBodyTagsAndCopies() {
        CreationStudioActivity studio = openFromCreateTab("AI 笔记");
        View root = studio.getWindow().getDecorView();
        type(root, "写清产品", "社区烘焙店周末新品试吃");
        type(root, "餐饮门店", "烘焙");
        type(root, "门店主理人", "店长");
        type(root, "附近顾客", "附近宝妈");
        click(root, "一键生成");
        Host.waitFor("the note", () -> Host.find(root, "生成完成") != null);
        String screen = Host.screenText(root);
        // The note must carry the typed topic, the role and the industry tag.
        assertTrue(screen, screen.contains("社区烘焙店周末新品试吃") && screen.contains("作为店长") && screen.contains("#烘焙 #线索获客"));
        assertTrue(screen, !screen.contains("##"));
        List<String> keys = sentTo("/api/v1/contents");
        // Exactly one generation request, with a key shaped like a UUID string, which is 36
        // characters of hex and dashes.
        assertEquals(1, keys.size());
        assertTrue(keys.get(0), keys.get(0).matches("[0-9a-f-]{36}"));

        ((EditText) Host.find(root, "作为店长")).setText("改过的正文");
        // The body is edited first, so the copy must read the current field rather than the
        // generated reply.
        click(root, "复制内容");
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        // "(?s)" lets ".*" run across newlines; title, edited body and tags are joined by blank
        // lines.
        assertTrue(clipboardText(), clipboardText().matches("(?s)社区烘焙店周末新品试吃\n\n改过的正文\n\n#烘焙 #线索获客.*"));
    }

    @Test
    public void emptyTopicIsCaughtBeforeAnyRequest() {
        CreationStudioActivity studio = openFromCreateTab("AI 笔记");
        View root = studio.getWindow().getDecorView();
        // A topic made only of spaces and a newline must count as empty.
        type(root, "写清产品", "  \n ");
        click(root, "一键生成");
        assertEquals("请先填写创作需求", ShadowToast.getTextOfLatestToast());
        // Validation stops the job before any request, so the recorder saw none.
        assertTrue(sentTo("/api/v1/contents").isEmpty());
    }

    @Test
    public void expiredTokenRefreshesOnceAndRetriesWithTheSameKey() {
        CreationStudioActivity studio = openFromCreateTab("AI 笔记");
        View root = studio.getWindow().getDecorView();
        // Taken before the server is told to refuse it, so it can be compared with the refreshed
        // token later.
        String before = studio.accessToken;
        Host.expireStoredSession();
        type(root, "写清产品", "夏季减脂训练营");
        click(root, "一键生成");
        Host.waitFor("the note", () -> Host.find(root, "生成完成") != null);
        List<String> keys = sentTo("/api/v1/contents");
        // Two posts: the refused one, then the retry after the refresh, both carrying the same
        // key.
        assertEquals(2, keys.size());
        assertEquals(keys.get(0), keys.get(1));
        // Only one refresh call, so the retry does not loop.
        assertEquals(1, sentTo("/api/v1/auth/supabase/token").size());
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE)
                .getString("accessToken", "");
        // The new token is saved to prefs and also held by the running studio.
        assertNotEquals(before, stored);
        assertEquals(stored, studio.accessToken);
    }

    @Test
    public void failedGenerationShowsTheServerMessage() {
        CreationStudioActivity studio = openFromCreateTab("AI 笔记");
        View root = studio.getWindow().getDecorView();
        Host.expireStoredSession();
        // A refresh token the server does not know makes the refresh fail, so the refused reply's
        // message is what gets shown.
        studio.refreshToken = "unknown";
        type(root, "写清产品", "招聘启事");
        click(root, "一键生成");
        Host.waitFor("the error", () -> Host.find(root, "笔记生成失败") != null);
        assertTrue(Host.screenText(root), Host.screenText(root).contains("登录已失效，请重新登录"));
        // Only the first post is recorded: a failed refresh brings no retry.
        assertEquals(1, sentTo("/api/v1/contents").size());
    }

    @Test
    public void imageWithStyleReferencesIsShownAndSavedToTheGallery() throws Exception {
        // Installed before the save, so the app's MediaStore insert lands in this provider.
        Gallery gallery = Gallery.install();
        CreationStudioActivity studio = openFromCreateTab("AI 生图");
        View root = studio.getWindow().getDecorView();
        type(root, "描述画面", "秋冬女装新品海报");
        // Index 2 is the mode the server later records as style_reference; with no picture chosen
        // yet, generating must be refused locally.
        studio.modeSpinner.setSelection(2);
        click(root, "生成图片");
        assertEquals("请先选择参考图片", ShadowToast.getTextOfLatestToast());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A tiny 8×8 PNG; its size lets the test tell the picked image apart from the generated
        // one.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowContentResolver resolver = Shadows.shadowOf(studio.getContentResolver());
        // The provider only answers the MIME type; the bytes come from the suppliers registered on
        // the resolver.
        Robolectric.setupContentProvider(PickedImages.class, "cn.brarolix.test.picker");
        Uri first = Uri.parse("content://cn.brarolix.test.picker/1"), second = Uri.parse("content://cn.brarolix.test.picker/2");
        resolver.registerInputStreamSupplier(first, () -> new ByteArrayInputStream(png.toByteArray()));
        resolver.registerInputStreamSupplier(second, () -> new ByteArrayInputStream(png.toByteArray()));
        click(root, "选择手机图片");
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(studio).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Intent picked = new Intent();
        // Two URIs in ClipData form the reply of a multi-select document picker.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        picked.setClipData(clip);
        // Delivers the reply to the studio's onActivityResult, as a closed picker would.
        Shadows.shadowOf(studio).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertTrue(Host.screenText(root), Host.screenText(root).contains("已选择 2 张参考图"));
        // Mode 1 allows at most one reference, as the toast shows, so two pictures must be refused
        // before any cover request.
        studio.modeSpinner.setSelection(1);
        click(root, "生成图片");
        assertEquals("参考图改造只能使用 1 张参考图", ShadowToast.getTextOfLatestToast());
        assertTrue(sentTo("/api/v1/covers").isEmpty());

        studio.modeSpinner.setSelection(2);
        click(root, "生成图片");
        // Also ends on any failure text, so a failed generation fails the next assertion at once
        // rather than timing out.
        Host.waitFor("the image", () -> Host.find(root, "图片生成完成") != null || Host.find(root, "失败") != null);
        assertNotNull(Host.screenText(root), Host.find(root, "图片生成完成"));
        ImageView shown = findImage(studio.resultLayout);
        assertNotNull(shown);
        // Wider than 8 pixels, so the shown bitmap is the server's result, not the picked
        // reference.
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() > 8);
        assertTrue(sentTo("/api/v1/covers").get(0).matches("[0-9a-f-]{36}"));
        // Read straight from the server with the studio's token, to check what the request
        // carried.
        JSONObject record = Host.call("GET", "/api/v1/content-assets/history?feature=cover_generation", null, studio.accessToken)
                .getJSONObject("data").getJSONArray("records").getJSONObject(0);
        assertEquals("style_reference", record.getJSONObject("metadata").getString("generationMode"));
        // The stored prompt holds text added after the typed description, so the expected value is
        // longer than what was typed.
        assertEquals("秋冬女装新品海报，高级商业摄影", record.getString("prompt"));

        click(root, "下载到相册");
        // Ends on the success toast or on a save-failure text, whichever comes first.
        Host.waitFor("the save", () -> "图片已保存到相册 Brarolix".equals(ShadowToast.getTextOfLatestToast()) || Host.find(root, "保存图片失败") != null);
        assertEquals(Host.screenText(root), "图片已保存到相册 Brarolix", ShadowToast.getTextOfLatestToast());
        assertEquals(1, gallery.rows.size());
        assertEquals("Pictures/Brarolix", gallery.rows.get(0).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", gallery.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        // 0x89 is the first byte of the PNG signature, so the file written is a PNG.
        assertEquals((byte) 0x89, gallery.bytes(0)[0]);
    }

    /** The document provider behind the picker's answer: it names the type; the bytes are registered on the resolver. */
    public static final class PickedImages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * No rows are served; the picker flow reads only the type and the registered streams.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Depth first; returns the first ImageView whose drawable is a BitmapDrawable, which skips
     * icons drawn with other drawables.
     */
    private static ImageView findImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable) return (ImageView) child;
            if (child instanceof ViewGroup && findImage((ViewGroup) child) != null) return findImage((ViewGroup) child);
        }
        return null;
    }
}
