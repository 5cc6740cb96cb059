/*
 * Click listener for the preview editor with two behaviours chosen by kind. Kind 0 switches an
 * editor frame between a collapsed height and a share of the screen height. Any other kind inserts
 * a mention for a video reference once its upload has finished. Fields are reused by kind: dialogs
 * holds the toggle button for kind 0 and a dialog array otherwise, and index is a height in dp or
 * a list position.
 */
package app.ui;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class V2ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object dialogs;
    public final V2PreviewActivity activity;
    public final int index;
    public final Object extra;
    public final EditText input;

    /**
     * Only element 0 of dialogs is read, and it may be null.
     */
    public V2ClickHandler(V2PreviewActivity activity, int index, EditText input, String mention, AlertDialog[] dialogs) {
        this.kind = 1;
        this.activity = activity;
        this.index = index;
        this.input = input;
        this.extra = mention;
        this.dialogs = dialogs;
    }

    public V2ClickHandler(V2PreviewActivity activity, FrameLayout frame, int collapsedDp, Button button, EditText input) {
        this.kind = 0;
        this.activity = activity;
        this.extra = frame;
        this.index = collapsedDp;
        this.dialogs = button;
        this.input = input;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                // Toggle the editor between its collapsed height and 46% of the screen height.
                FrameLayout frameLayout = (FrameLayout) this.extra;
                float collapsedDp = this.index;
                // The current height is compared with the collapsed height in pixels. If they are
                // equal the frame expands, and any other height collapses it. Example: if the
                // collapsed size is 240 px and the frame is 240 high, it grows to round(2000 *
                // 0.46) = 920 px on a screen 2000 px tall.
                boolean expand = frameLayout.getLayoutParams().height == UiStyles.dpToPx(this.activity, collapsedDp);
                frameLayout.getLayoutParams().height = expand
                        ? Math.round(this.activity.getResources().getDisplayMetrics().heightPixels * 0.46f)
                        : UiStyles.dpToPx(this.activity, collapsedDp);
                // requestLayout is needed because the existing params object was changed in place.
                frameLayout.requestLayout();
                ((Button) this.dialogs).setText(expand ? "\u2199 收起" : "\u2922 放大");
                this.input.requestFocus();
                break;
            }
            default: {
                V2PreviewActivity previewActivity = this.activity;
                int position = this.index;
                EditText editText = this.input;
                String mention = (String) this.extra;
                AlertDialog[] alertDialogs = (AlertDialog[]) this.dialogs;
                // The position must be a valid index into videoRefs, or the lookup throws.
                Uri uri = (Uri) previewActivity.videoRefs.get(position);
                // Upload states are keyed by the URI's string form.
                UploadState state = (UploadState) previewActivity.uploadStates.get(uri.toString());
                // Insert the mention only once the upload finished with a non-blank result.
                if (state != null && state.status == 1) {
                    String remoteId = state.url;
                    int length = remoteId.length();
                    int codePoint;
                    // The url is walked by code point, so a surrogate pair is checked as one
                    // character. The first non-whitespace one triggers the insert and returns.
                    for (int offset = 0; offset < length; offset += Character.charCount(codePoint)) {
                        codePoint = remoteId.codePointAt(offset);
                        if (!Character.isWhitespace(codePoint)) {
                            V2PreviewActivity.insertMention(editText, mention);
                            AlertDialog alertDialog = alertDialogs[0];
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            editText.requestFocus();
                            return;
                        }
                    }
                }
                // For the message, status 2 gives the failed text and every other case gives the
                // still-uploading text. That includes a missing state and status 1 with a blank
                // url. The position is shown 1-based, so position 0 reads as 1.
                UploadState current = (UploadState) previewActivity.uploadStates.get(((Uri) previewActivity.videoRefs.get(position)).toString());
                String label = V2PreviewActivity.mediaKindLabel("video");
                previewActivity.showMessage(current != null && current.status == 2
                        ? label + (position + 1) + "上传失败，请点视频重试或删除。"
                        : label + (position + 1) + "还在上传，请稍等。");
                break;
            }
        }
    }
}
