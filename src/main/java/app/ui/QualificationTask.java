/*
 * Redeems a code in two stages. The background stage (kind 0) checks that gold is enabled, cleans
 * and hashes the code, and reserves an intent id in shared preferences. It then calls the partner
 * API and posts a kind 1 copy of itself to the UI thread with the returned tier. Any failure posts
 * an ActivityTask instead. The UI stage updates the button only if the activity is alive and the
 * stored access token still equals the one the task began with.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

import app.core.ActivityTask;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Kind 0 redeems a qualification code in the background, keeping a pending intent id per user and
 * code so a retry reuses it. Kind 1 shows the granted agent level if the same account is still
 * signed in.
 */
public final class QualificationTask implements Runnable {

    /**
     * The two constructors differ only in parameter order, and that order alone sets the kind.
     */
    public final int kind;
    public final V2PreviewActivity activity;
    public final String accessToken;
    public final Button button;
    /**
     * For kind 0 this holds the code as entered. For kind 1 it holds the tier the server returned.
     */
    public final String tier;

    public QualificationTask(
            V2PreviewActivity activity, String accessToken, String tier, Button button) {
        kind = 0;
        this.activity = activity;
        this.accessToken = accessToken;
        this.tier = tier;
        this.button = button;
    }

    public QualificationTask(
            V2PreviewActivity activity, String accessToken, Button button, String tier) {
        kind = 1;
        this.activity = activity;
        this.accessToken = accessToken;
        this.button = button;
        this.tier = tier;
    }

    @Override
    public final void run() {
        String redeemed = tier;
        switch (kind) {
            case 0:
        try {
            // If gold is not enabled for this token, the task throws into the error path.
            if (!PartnerClient.isGoldEnabled(
                    new TokenMatchSupplier(activity, accessToken, 0))) {
                throw new IllegalStateException();
            }
            TokenMatchSupplier sessionSupplier =
                    new TokenMatchSupplier(activity, accessToken, 1);
            PartnerClient secureApi =
                    new PartnerClient(
                            sessionSupplier,
                            null);
            String userId = secureApi.getSessionUserId();
            // Uppercases the code and strips hyphens, spaces, CR, LF and tabs, so "ab-12 cd"
            // becomes "AB12CD". The hash of this form keys the pending intent, so different
            // spellings of one code share a key.
            String cleaned = redeemed.toUpperCase(Locale.ROOT).replaceAll("[- \\r\\n\\t]", "");
            MessageDigest sha256 =
                    MessageDigest.getInstance("SHA-256");
            StringBuilder hexEncoder = new StringBuilder();
            for (byte value : sha256.digest(cleaned.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 255 makes each byte unsigned, so every byte gives two lowercase hex
                // digits and the 32-byte digest gives 64 characters.
                hexEncoder.append(String.format(
            Locale.ROOT,
                        "%02x",
                        value & 255));
            }
            String key =
                    "qualification.pending.v1."
                            + userId
                            + "."
                            + hexEncoder;
            SharedPreferences pendingPrefs =
                    activity.getSharedPreferences(
                            "brarolix-qualification-intents",
                            Context.MODE_PRIVATE);
            // Reusing a stored id means a retry after a failure sends the same intent id for the
            // same user and code.
            String intentId = pendingPrefs.getString(key, null);
            if (intentId == null) {
                intentId =
                        UUID.randomUUID().toString();
            }
            // commit writes synchronously. The request is never sent unless the id was saved.
            if (!pendingPrefs.edit().putString(key, intentId).commit()) {
                throw new IllegalStateException();
            }
            String redeemedTier =
                    secureApi.redeemQualification(
                            intentId, cleaned, userId);
            // A null session after the call counts as a failure, so the pending id stays for a
            // retry.
            if (sessionSupplier
                    .get()
                    == null) {
                throw new IllegalStateException();
            }
            // Removes the key only while it still holds this id, so a different id written in the
            // meantime is kept.
            if (intentId.equals(pendingPrefs.getString(key, null))) {
                pendingPrefs.edit().remove(key).apply();
            }
            activity.runOnUiThread(
                    new QualificationTask(
                            activity,
                            accessToken,
                            button,
                            redeemedTier));
        } catch (Exception error) {
            activity.runOnUiThread(
                    new ActivityTask(
                            activity,
                            accessToken,
                            error,
                            button,
                            16));
        }
                break;
            default:
        // Skips all UI changes if the activity is finishing or destroyed, or if the signed-in
        // token changed since the task began.
        boolean selected =
                !activity.isFinishing()
                        && !activity.isDestroyed()
                        && accessToken.equals(
                                activity.prefs.getString(
                                        "accessToken",
                                        ""));
        if (selected) {
            activity.redeemPending = false;
            button.setEnabled(false);
            // A tier of "first" shows the first-level label. Any other tier, including null, shows
            // the second-level label.
            button.setText(
                    "已开通"
                            + ("first".equals(redeemed)
                                    ? "一级"
                                    : "二级")
                            + "代理");
            activity.showMessage(
                    "资格已绑定当前账号，返回个人中心即可查看");
        }
            break;
        }
    }

}
