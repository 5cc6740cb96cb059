/*
 * Handles a tap on a content item: mode 0 starts a new creation seeded from that content, and any
 * other mode hands the content, fallback and kind to the activity's share handler.
 */
package app.ui;

import android.view.View;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class CreateModeClickListener implements View.OnClickListener {
    public final int mode;

    public final V2PreviewActivity activity;
    public final String content;
    public final String fallback;
    public final String kind;

    public CreateModeClickListener(V2PreviewActivity activity, String content, String fallback, String kind, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.content = content;
        this.fallback = fallback;
        this.kind = kind;
    }

    // True when the text holds no code point other than whitespace.
    private static boolean isBlank(String text) {
        int length = text.length();
        int codePoint;
        // An empty string skips the loop and counts as blank; stepping by charCount keeps a
        // surrogate pair together as one code point.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }

    @Override public final void onClick(View view) {
                        switch (mode) {
                            case 0: {
                                // Blank content is replaced by the fallback as the seed, and both
                                // prompts and the active draft are cleared so the input page
                                // starts empty. The kind picks the page: "video" opens
                                // video_input, "image" opens image_input, and any other value,
                                // null included, opens note_input.
                                activity.creationSeed = isBlank(content) ? fallback : content;
                                activity.draftPrompt = "";
                                activity.creationPrompt = "";
                                activity.activeDraft = null;
                                activity.navigateTo("video".equals(kind) ? "video_input" : "image".equals(kind) ? "image_input" : "note_input");
                                break;
                            }
                            default: {
                                activity.shareContent(content, fallback, kind);
                                break;
                            }
                        }
                    
    }
}
