/*
 * Two UI jobs for the preview screen, selected by constructor. Mode 0 looks up an upload's state
 * by key. If the upload is finished, it hands the media uri and kind to the activity; if it is
 * still uploading, it shows a please-wait message. Mode 1 writes a balance and note into the
 * activity's balance views, but only while the captured layout and access token are still current.
 */
package app.ui;

import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.Locale;

public final class PreviewUiTask implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    /**
     * This is the content LinearLayout in mode 1 and the media Uri in mode 0. Likewise, key is the
     * access token in mode 1 and the upload key in mode 0.
     */
    public final Object target;
    public final String key;
    public final int number;
    public final String text;

    public PreviewUiTask(V2PreviewActivity activity, LinearLayout container, String accessToken, int balance, String note) {
        this.mode = 1;
        this.activity = activity;
        this.target = container;
        this.key = accessToken;
        this.number = balance;
        this.text = note;
    }

    public PreviewUiTask(V2PreviewActivity activity, String uploadKey, Uri uri, String kind, int index) {
        this.mode = 0;
        this.activity = activity;
        this.key = uploadKey;
        this.target = uri;
        this.text = kind;
        this.number = index;
    }

    @Override
    public void run() {
        final UploadState state;
        switch (this.mode) {
            case 0:
                state = (UploadState) this.activity.uploadStates.get(this.key);
                // status 2: upload finished, status 0: still uploading
                if (state != null && state.status == 2) {
                    this.activity.handleUploadedMedia((Uri) this.target, this.text);
                } else if (state != null && state.status == 0) {
                    this.activity.showMessage(V2PreviewActivity.mediaKindLabel(this.text) + this.number + "还在上传，请稍等。");
                }
                return;
            default:
                // Views are updated only if the layout captured at construction is still the
                // activity's content and the activity is neither finishing nor destroyed.
                if (activity.contentLayout == (LinearLayout) this.target && !activity.isFinishing() && !activity.isDestroyed()) {
                    String token = activity.prefs.getString("accessToken", "");
                    if (this.key.equals(token)) {
                        TextView balanceView = activity.balanceView;
                        if (balanceView != null) {
                            balanceView.setTextSize(43.0F);
                            activity.balanceView.setTextColor(UiStyles.colorCoral);
                            TextView amountView = activity.balanceView;
                            // Digits are grouped with commas under Locale.CHINA, so 1234567
                            // becomes "1,234,567".
                            String amount = String.format(Locale.CHINA, "%,d", this.number);
                            SpannableString amountText = new SpannableString(amount.concat(" 爆爆币"));
                            // The span starts after the number, so only " 爆爆币" is drawn at 15dp
                            // against the 43sp number.
                            amountText.setSpan(new AbsoluteSizeSpan(15, true), amount.length(), amountText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            amountView.setText(amountText);
                        }
                        // Each balance view is null-checked separately, so a missing one does not
                        // stop the others from updating.
                        TextView noteView = activity.balanceNoteView;
                        if (noteView != null) {
                            noteView.setText(this.text);
                        }
                        TextView changeView = activity.balanceChangeView;
                        if (changeView != null) {
                            // The change line is reset to a dash rather than showing a difference.
                            changeView.setText("—");
                        }
                    }
                }
                return;
        }
    }
}
