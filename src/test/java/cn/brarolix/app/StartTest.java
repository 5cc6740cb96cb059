/*
 * Checks where the app's two entry activities land. MainActivity with no stored session must show
 * the login form, and V2PreviewActivity must open the page named by its "screen" extra and show
 * the "creation_seed" text there.
 */
package cn.brarolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensOnTheLoginFormWithoutSession() {
        // Unlike the second test, no Host.signIn is made here, so the launcher starts with no
        // session.
        Host.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor("login form", () -> Host.find(activity.getWindow().getDecorView(), "没有账号，注册新用户") != null);
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "邮箱"));
    }

    @Test
    public void previewOpensOnThePageItsExtrasName() throws Exception {
        Host.signIn("start@example.com", "secret-123");
        Intent intent = new Intent().putExtra("screen", "video_input").putExtra("creation_seed", "春季穿搭");
        V2PreviewActivity activity = Robolectric.buildActivity(V2PreviewActivity.class, intent).setup().get();
        // Waits until the seed text is rendered before checking currentPage, so the page must also
        // have put the seed into its content.
        Host.waitFor("video input", () -> Host.find(activity.getWindow().getDecorView(), "春季穿搭") != null);
        assertEquals("video_input", activity.currentPage);
    }
}
