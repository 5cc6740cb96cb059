package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.ui.AuthPrefs;
import app.ui.PreviewClickListener;
import cn.brarolix.app.Host;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreviewCreationTest {
    private V2PreviewActivity activity;

    private V2PreviewActivity start(String email) throws Exception {
        // AuthPrefs keeps the session prefs of the first activity of the process in statics; each test has a new application.
        AuthPrefs.sessionManager = null;
        Host.signIn(email, "secret-123");
        activity = Robolectric.buildActivity(V2PreviewActivity.class).setup().get();
        return activity;
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private TextView shown(String words) {
        try {
            Host.waitFor(words, () -> Host.find(root(), words) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on " + activity.currentPage + ":\n" + Host.screenText(root())
                    + "toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        return Host.find(root(), words);
    }

    /** A GET to the server with the stored session, as the app would send it. */
    private JSONObject get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().baseUrl() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + activity.prefs.getString("accessToken", ""));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The first shown view whose text is exactly the label. */
    private TextView exact(String label) {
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
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((View) exact("笔记类型").getParent()).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shown("成都火锅店").setText("社区烘焙 周末试吃");
        exact("✦  一键生成").performClick();
        shown("#餐饮美食 #线索获客");
        assertEquals("note_result", activity.currentPage);
        assertTrue(shown("（餐饮美食）").getText().toString().contains("线索获客清单"));

        exact("分享").performClick();
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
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
        Host.waitFor("save dialog", () -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult save = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        File file = File.createTempFile("note", ".txt");
        Shadows.shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.waitFor("exported file", () -> file.length() > 0);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("社区烘焙 周末试吃\n\n") && text.contains("#餐饮美食 #线索获客"));
    }
}
