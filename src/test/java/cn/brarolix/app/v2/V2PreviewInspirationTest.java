/*
 * Drives V2PreviewActivity's inspiration tab for a signed-in account: favouriting a showcase, the
 * favourites page, sharing, 做同款, and a favourite the server does not confirm. openInspiration()
 * signs in, opens the tab and waits for the synced count of 0, so every test starts with no
 * favourites. shown() waits only for text inside the content layout.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import cn.brarolix.app.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.StandInServer;

/** V2PreviewActivity's inspiration pages, logged in: showcases, favourites, "做同款" and share. */
@RunWith(RobolectricTestRunner.class)
public class V2PreviewInspirationTest {
    /**
     * The prompt of the hotpot showcase. Both the shared text and the 做同款 input are compared
     * against it.
     */
    private static final String HOTPOT_PROMPT = "川味火锅新品海报，红油翻滚，热气升腾，暖色灯光";
    private final StandInServer server = Host.server();
    private V2PreviewActivity activity;
    private View root;

    private void openInspiration(String email) throws Exception {
        Host.signIn(email, "secret-123");
        activity = Robolectric.buildActivity(V2PreviewActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        V2PreviewMemberCoinsTest.click(root, "灵感");
        shown("已同步 0 个收藏");
    }

    private void shown(String words) {
        Host.waitFor(words, () -> Host.find(activity.contentLayout, words) != null);
    }

    @Test
    public void showcasesFavouritesSameStyleAndShare() throws Exception {
        openInspiration("inspire13@example.com");
        shown("温馨家居改造");
        V2PreviewMemberCoinsTest.click(root, "收藏");
        // After the favourite, the synced count reads 1 and the button reads 已收藏.
        shown("已同步 1 个收藏");
        shown("已收藏");

        V2PreviewMemberCoinsTest.click(root, "我的收藏");
        assertEquals("inspiration_favorites", activity.currentPage);
        shown("川味火锅上新");
        // Only favourited showcases appear on the list, so another showcase must be absent.
        assertNull(Host.find(activity.contentLayout, "玫瑰精华分享"));
        V2PreviewMemberCoinsTest.click(root, "已收藏");
        // Unfavouriting from the list empties it and shows the empty notice.
        shown("还没有收藏，去灵感页保存喜欢的案例吧");

        activity.onBackPressed();
        shown("已同步 0 个收藏");
        V2PreviewMemberCoinsTest.click(root, "分享");
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        // Share wraps the send intent in a chooser. Its text is the title, a blank line, then the
        // prompt.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("川味火锅上新\n\n" + HOTPOT_PROMPT, send.getStringExtra(Intent.EXTRA_TEXT));

        V2PreviewMemberCoinsTest.click(root, "做同款");
        assertEquals("image_input", activity.currentPage);
        // 做同款 opens image input in style_reference mode with the prompt already filled in.
        assertEquals("style_reference", activity.generationMode);
        assertEquals(HOTPOT_PROMPT, ((EditText) Host.find(activity.contentLayout, HOTPOT_PROMPT)).getText().toString());
    }

    @Test
    public void aFavouriteTheServerDoesNotConfirmIsReported() throws Exception {
        openInspiration("unconfirmed13@example.com");
        // Expiring the session makes the favourite request fail, so its result is never confirmed.
        Host.expireStoredSession();
        V2PreviewMemberCoinsTest.click(root, "收藏");
        V2PreviewMemberCoinsTest.waitForToast("收藏状态未确认，请刷新查看后再操作");
        shown("收藏暂时无法同步，请刷新后重试");
        for (TextView view : Host.textViews(activity.contentLayout)) {
            // Every 收藏 button is disabled while the state is unconfirmed, so no further toggle can
            // be sent.
            if ("收藏".contentEquals(view.getText())) assertFalse(view.isEnabled());
        }
    }
}
