/*
 * Background loader for a preview-screen panel tied to one render, identified by container,
 * session id and text. It may first show a validated cached snapshot, then asks whether gold is
 * enabled and posts FeatureStateUpdater with a fresh preview bitmap. When gold is enabled and the
 * text is not blank, it loads the account overview, writes it back to the cache and posts
 * V2ActionTask code 3. Any exception in these steps posts AsyncActionRunnable code 3, with a flag
 * saying whether a snapshot was already put on screen.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.BitmapWriter;
import app.core.FileStreamWriter;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PreviewLoader2 implements Runnable {

    public final V2PreviewActivity activity;

    public final LinearLayout container;

    public final long sessionId;

    public final String text;

    public final boolean skipCache;

    public final String cacheKey;

    public final LinearLayout previewContainer;

    public final Button leadingButton;

    public final Button trailingButton;

    public final TextView titleLabel;

    public final TextView subtitleLabel;

    public final ImageView imageView;

    public PreviewLoader2(
            V2PreviewActivity activity,
            LinearLayout container,
            long sessionId,
            String text,
            boolean skipCache,
            String cacheKey,
            LinearLayout previewContainer,
            Button leadingButton,
            Button trailingButton,
            TextView titleLabel,
            TextView subtitleLabel,
            ImageView imageView) {
        this.activity = activity;
        this.container = container;
        this.sessionId = sessionId;
        this.text = text;
        this.skipCache = skipCache;
        this.cacheKey = cacheKey;
        this.previewContainer = previewContainer;
        this.leadingButton = leadingButton;
        this.trailingButton = trailingButton;
        this.titleLabel = titleLabel;
        this.subtitleLabel = subtitleLabel;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        // A render that is no longer current is dropped before any work or UI update.
        if (!activity.isCurrentRender(this.container, this.sessionId, this.text)) {
            return;
        }
        // Set only after the snapshot's UI update is posted, then handed to the failure runnable.
        AtomicBoolean snapshotShown = new AtomicBoolean(false);
        PartnerClient store = activity.responseCache;
        try {
            // Show the cached snapshot first, then load fresh data.
            if (!this.skipCache && this.cacheKey != null) {
                String snapshot = store.getCached(this.cacheKey);
                if (snapshot != null) {
                    try {
                        JSONObject object = new JSONObject(snapshot);
                        boolean goldEnabled = object.optBoolean("enabled", false);
                        String availableGold = object.optString("availableGold", "");
                        boolean active = object.optBoolean("active", false);
                        String level = object.optString("level", "none");
                        // All four keys must exist even though opt defaults were read above; a
                        // single missing key rejects the snapshot.
                        if (!object.has("enabled") || !object.has("availableGold")
                                || !object.has("active") || !object.has("level")) {
                            throw new IllegalStateException("snapshot incomplete");
                        }
                        // Example: enabled with "120" passes, while "12.5" or "-3" is rejected;
                        // when gold is disabled, availableGold is not checked.
                        if (goldEnabled && !availableGold.matches("[0-9]+")) {
                            throw new IllegalStateException("snapshot gold invalid");
                        }
                        if (!"first".equals(level) && !"second".equals(level) && !"none".equals(level)) {
                            throw new IllegalStateException("snapshot level invalid");
                        }
                        Bitmap bitmap = activity.capturePreview();
                        activity.runOnUiThread(new ResultUpdater(activity, this.container, this.sessionId,
                                this.text, this.previewContainer, this.leadingButton, this.trailingButton,
                                this.titleLabel, this.subtitleLabel, this.imageView, bitmap, goldEnabled,
                                availableGold, active, level));
                        snapshotShown.set(true);
                    } catch (Exception ignored) {
                        // An unusable snapshot falls through to a fresh load.
                    }
                }
            }

            // This call and the bitmap below run even after a snapshot was shown, so the screen
            // gets a second, fresh update.
            boolean goldEnabled = PartnerClient.isGoldEnabled(
                    new ResultSupplier(activity, this.container, this.sessionId, this.text, 0));
            Bitmap bitmap = activity.capturePreview();
            activity.runOnUiThread(new FeatureStateUpdater(activity, this.container, this.sessionId, this.text,
                    this.previewContainer, this.leadingButton, goldEnabled, this.trailingButton, this.titleLabel,
                    bitmap, this.imageView));
            if (!goldEnabled) {
                // When gold is disabled, the cache is not rewritten, so an earlier snapshot stays
                // stored.
                return;
            }

            // Nothing more to load for a blank text.
            int length = text.length();
            boolean blank = true;
            // Scans by code point, and the first non-whitespace one ends the scan, so empty or
            // all-whitespace text stays blank.
            for (int index = 0; index < length; ) {
                int codePoint = text.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    blank = false;
                    break;
                }
                index += Character.charCount(codePoint);
            }
            if (blank) {
                return;
            }

            ResultSupplier check = new ResultSupplier(activity, this.container, this.sessionId, text, 1);
            // Any exception from this load reaches the outer catch after FeatureStateUpdater was
            // already posted.
            AccountOverview status = AuthPrefs.loadGoldData(new BitmapWriter(check),
                    new FileStreamWriter(activity, text, 3), new SessionTokens());
            if (this.cacheKey != null) {
                // If building the JSON throws, for example because status is null, json stays null
                // and null is still passed to putCached.
                String json = null;
                try {
                    json = new JSONObject().put("enabled", goldEnabled).put("availableGold", status.availableGold)
                            .put("active", status.active).put("level", status.level).toString();
                } catch (Exception ignored) {
                }
                store.putCached(this.cacheKey, json);
            }
            activity.runOnUiThread(new V2ActionTask(activity, this.container, this.sessionId, text,
                    this.titleLabel, this.subtitleLabel, status, 3));
        } catch (Exception e) {
            // The failure runnable receives snapshotShown, which is true only when a valid
            // snapshot's update was posted.
            activity.runOnUiThread(new AsyncActionRunnable(activity, this.container, this.sessionId, this.text,
                    snapshotShown, this.titleLabel, 3));
        }
    }
}
