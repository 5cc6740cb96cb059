/*
 * Handles a tap on a dialog list entry and applies it to the owning activity; mode chooses how
 * owner, payload and key are cast and used. Mode 0 starts binding a referrer on the invitation
 * screen's executor. Modes 1 and 2 store a chosen option on the preview screen, and any other mode
 * removes an attached media file. Every preview branch ends with rebuildPage so the page shows the
 * new state.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import cn.brarolix.app.v2.V2InvitationActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; a branch throws ClassCastException if owner, payload or key
     * lack the types it casts to.
     */
    public final int mode;
    public final Activity owner;
    public final Object payload;
    public final Object key;

    public DialogChoiceListener(Activity owner, Object payload, Object key, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        switch (this.mode) {
            case 0: {
                V2InvitationActivity invitationActivity = (V2InvitationActivity) this.owner;
                View button = (Button) this.payload;
                String markedReferrer = (String) this.key;
                String code = invitationActivity.pendingCode;
                String accessToken = invitationActivity.accessToken;
                long sequence = invitationActivity.requestSeq;
                // The binding flag is set here, before the task runs, so repeated taps cannot
                // queue a second bind task; disabling the button blocks further presses as well.
                if (!invitationActivity.binding) {
                    invitationActivity.binding = true;
                    button.setEnabled(false);
                    // The token, the pending code and the sequence number are read at tap time and
                    // passed to the task as they were then.
                    invitationActivity.executor.execute(new ResultUpdateTask(invitationActivity, sequence, accessToken, markedReferrer, code, 1));
                }
                return;
            }
            case 1: {
                // The key names which video option the chosen entry sets
                V2PreviewActivity previewActivity = (V2PreviewActivity) this.owner;
                if ("durations".equals(this.key)) {
                    // optInt gives 0 when the index is past the array's end or the entry is not
                    // numeric, so such a tap sets a zero duration.
                    previewActivity.durationSeconds = ((JSONArray) this.payload).optInt(index);
                } else if ("ratios".equals(this.key)) {
                    previewActivity.videoRatio = ((JSONArray) this.payload).optString(index);
                } else {
                    // Any key other than "durations" or "ratios" sets videoQuality.
                    previewActivity.videoQuality = ((JSONArray) this.payload).optString(index);
                }
                previewActivity.rebuildPage();
                return;
            }
            case 2: {
                V2PreviewActivity previewActivity = (V2PreviewActivity) this.owner;
                // In this mode key holds the option list and payload holds the setter that
                // receives the chosen string, the reverse of mode 1.
                String choice = ((JSONArray) this.key).optString(index);
                ((Consumer) this.payload).accept(choice);
                previewActivity.rebuildPage();
                return;
            }
            default: {
                // Removes an attached file and its @-references from the prompt
                V2PreviewActivity previewActivity = (V2PreviewActivity) this.owner;
                Uri removeAt = (Uri) this.payload;
                // Upload states are keyed by the Uri's string form, while the media list holds the
                // Uri itself, so each is removed separately.
                previewActivity.uploadStates.remove(removeAt.toString());
                String mediaKind = (String) this.key;
                previewActivity.listFor(mediaKind).remove(removeAt);
                // Only "image" and "video" kinds rewrite the prompt; any other kind changes just
                // the state map and the list.
                if ("image".equals(mediaKind)) {
                    previewActivity.creationPrompt = previewActivity.creationPrompt.replaceAll("@图[0-9]+", "");
                }
                if ("video".equals(mediaKind)) {
                    previewActivity.creationPrompt = previewActivity.creationPrompt.replaceAll("@视频[0-9]+", "");
                }
                previewActivity.rebuildPage();
                return;
            }
        }
    }

    /**
     * Shortcut for mode 1, where key names the option being set and payload holds its choices.
     */
    public DialogChoiceListener(V2PreviewActivity activity, String key, JSONArray payload) {
        this.mode = 1;
        this.owner = activity;
        this.key = key;
        this.payload = payload;
    }
}
