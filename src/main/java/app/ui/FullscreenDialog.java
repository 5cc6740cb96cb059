/*
 * Hosts the video player while it plays fullscreen. On dismiss it moves the player back into the
 * inline container at its old index with its old layout params, replacing the placeholder that
 * held its place.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class FullscreenDialog extends Dialog {
    public final VideoPreviewView player;
    public final ViewGroup container;
    public final View placeholder;
    public final int index;
    public final ViewGroup.LayoutParams params;

    public FullscreenDialog(VideoPreviewView player, Context context, ViewGroup container, View placeholder, int index,
                     ViewGroup.LayoutParams params) {
        super(context);
        this.player = player;
        this.container = container;
        this.placeholder = placeholder;
        this.index = index;
        this.params = params;
    }

    @Override
    public final void dismiss() {
        // Only the dialog registered as the player's callback restores the player; any other
        // dismiss just closes.
        if (player.callback != this) {
            super.dismiss();
            return;
        }
        player.callback = null;
        player.pendingStart = false;
        if (player.loaded && player.videoView.isReady()) player.videoView.pause();
        player.inert = true;
        // Marking the player inert and retaining the texture lets it be detached and re-added
        // without losing its frame; the finally block resets both even if re-adding throws.
        player.videoView.setRetainTextureOnDetach(true);
        try {
            ViewParent dialogParent;
            if ((dialogParent = player.getParent()) instanceof ViewGroup)
                ((ViewGroup) dialogParent).removeView(player);
            container.removeView(placeholder);
            if (container.isAttachedToWindow()) {
                player.fullscreenButton.setContentDescription("全屏播放");
                // The index is clamped, e.g. 3 with 2 children left appends at position 2.
                container.addView(player, Math.min(index, container.getChildCount()), params);
            } else {
                player.releaseResources();
            }
        } finally {
            player.videoView.setRetainTextureOnDetach(false);
            player.inert = false;
        }
        player.updatePlayIcon();
        super.dismiss();
    }
}
