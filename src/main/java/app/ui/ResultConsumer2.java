/*
 * Receives results for a GoldFixtureView: kind 0 treats the value as a Runnable and posts it to
 * the view's main handler, while any other kind applies a FlaggedMap load result to the view's
 * bitmap cache and state.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;

import java.util.function.Consumer;

public final class ResultConsumer2 implements Consumer {
    public final int kind;
    public final GoldFixtureView owner;

    public ResultConsumer2(GoldFixtureView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0: {
                owner.mainHandler.post((Runnable) value);
                return;
            }
            default: {
                FlaggedMap result = (FlaggedMap) value;
                // A result arriving after detachment is dropped without touching the cache or
                // flags.
                if (!owner.isAttachedToWindow()) {
                    return;
                }
                // Bitmaps are merged only for an enabled result; loadFailed is then set to the
                // inverse of ready before the views refresh.
                if (result.enabled) {
                    owner.bitmapCache.putAll(result.values);
                }
                owner.ready = result.enabled;
                owner.loadFailed = !owner.ready;
                if (owner.qaRunId != null && !owner.qaRunId.isEmpty()) {
                    Log.d("ExampleGoldArtworkQA", "run=" + owner.qaRunId + " ready="
                        + owner.ready + " uptime=" + SystemClock.uptimeMillis());
                }
                owner.refreshViews();
                return;
            }
        }
    }
}
