/*
 * Checks buildPostText. The title is trimmed, and title, body and tags are joined with blank
 * lines. Tags the body already contains are dropped, and "##b" and "b" both become a single "#b".
 * Blank tags add nothing, and a blank title or body throws.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AppHelpersTest {
    @Test
    public void postTextAppendsOnlyTagsTheBodyLacks() {
        assertEquals("标题\n\n正文 #a\n\n#b", AppHelpers.buildPostText(" 标题 ", "正文 #a", "#a ##b b"));
        assertEquals("标题\n\n正文", AppHelpers.buildPostText("标题", "正文", "  "));
    }

    @Test
    public void postTextRefusesBlankTitleOrBody() {
        assertThrows(IllegalArgumentException.class, () -> AppHelpers.buildPostText(" ", "正文", ""));
        assertThrows(IllegalArgumentException.class, () -> AppHelpers.buildPostText("标题", "\n", ""));
    }
}
