/*
 * Loads a user's invitation details and hands the outcome to the activity's main handler. Mode 0
 * fetches invitations through PartnerClient, decodes an optional QR image and posts an
 * InviteCardUpdater with the parsed values; any exception in that path posts a mode 1 instance of
 * this class instead. Mode 1 runs on the handler and rebuilds the container as a retry prompt
 * whose button is wired to ActionClickListener6 with code 3. Both modes carry the session id and
 * token captured at construction, and the retry view checks them against the activity's current
 * session.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import app.core.ActionClickListener6;

import cn.brarolix.app.v2.V2AgentCenterActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class InviteLoader2 implements Runnable {
    /**
     * 0 loads, 1 renders the retry view; the constructor chosen, by argument order, fixes it.
     */
    public final int mode;
    public final cn.brarolix.app.v2.V2AgentCenterActivity activity;
    public final long sessionId;
    public final String accessToken;
    public final String userId;
    public final android.widget.LinearLayout container;

    public InviteLoader2(cn.brarolix.app.v2.V2AgentCenterActivity activity, long sessionId, String accessToken, String userId, android.widget.LinearLayout container) {
        this.mode = 0;
        this.activity = activity;
        this.sessionId = sessionId;
        this.accessToken = accessToken;
        this.userId = userId;
        this.container = container;
    }

    /**
     * Only the argument order separates this constructor from the one above. Passing container
     * before userId selects mode 1, the retry view.
     */
    public InviteLoader2(cn.brarolix.app.v2.V2AgentCenterActivity activity, long sessionId, String accessToken, android.widget.LinearLayout container, String userId) {
        this.mode = 1;
        this.activity = activity;
        this.sessionId = sessionId;
        this.accessToken = accessToken;
        this.container = container;
        this.userId = userId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Loads the invitation data and posts either the result or the retry state.
                Handler handler = activity.mainHandler;
                try {
                    AccountTokenSupplier supplier = new AccountTokenSupplier(activity, sessionId, accessToken, 0);
                    JSONObject response = new PartnerClient(supplier, userId).getInvitations(activity.pendingLoad);
                    JSONObject policy = response.getJSONObject("invitationPolicy");
                    JSONObject referral = response.getJSONObject("referral");
                    // When canInvite is false, the code, link, QR and poster values stay empty
                    // strings, while currentMembers is read from the policy in either case.
                    boolean canInvite = policy.getBoolean("canInvite");
                    String inviteCode = canInvite ? policy.getString("inviteCode") : "";
                    String inviteLink = canInvite ? referral.getString("inviteLink") : "";
                    long currentMembers = policy.getLong("currentMembers");
                    String qrCode = canInvite ? referral.optString("qrCodeUrl", "") : "";
                    String posterApi = canInvite ? referral.optString("posterApi", "") : "";
                    Bitmap qrBitmap = null;
                    // An empty or blank QR value skips decoding and leaves qrBitmap null.
                    if (qrCode != null && !qrCode.isBlank()) {
                        // For a value like data:image/png;base64,XYZ only the text after the first
                        // comma is decoded; a value with no comma is decoded whole. A Base64 error
                        // is swallowed, so the card is still posted with a null bitmap.
                        try {
                            // Strips a data URI prefix before decoding the Base64 image.
                            byte[] bytes = Base64.decode((qrCode.contains(",")
                                    ? qrCode.substring(qrCode.indexOf(',') + 1) : qrCode)
                                    .getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                            qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        } catch (Exception ignored) {
                        }
                    }
                    handler.post(new InviteCardUpdater(activity, sessionId, accessToken, container, canInvite, currentMembers,
                            inviteCode, inviteLink, qrBitmap, posterApi));
                } catch (Exception e) {
                    // A failed request, or a missing key that makes getJSONObject, getBoolean,
                    // getString or getLong throw, lands here, so partial data is never posted; the
                    // retry view is posted instead.
                    handler.post(new InviteLoader2(activity, sessionId, accessToken, container, userId));
                }
                return;
            }
            default: {
                // Shows the unconfirmed state with a retry button.
                // Skipped if the session or token changed while loading, so a late failure does not
                // overwrite another session's container.
                if (activity.isSessionCurrent(sessionId, accessToken)) {
                    // Clearing first makes the retry view replace whatever the container held,
                    // such as a loading state.
                    container.removeAllViews();
                    activity.addWithTopMargin(container,
                            activity.createText("邀请信息暂未确认", 18, UiStyles.colorInk, true), 0);
                    activity.addWithTopMargin(container,
                            activity.createText("未读取成功不会显示分享链接或零成员。", 13, UiStyles.colorGray, false), 12);
                    View retryButton = UiStyles.createSecondaryButton(activity, "重试推荐信息");
                    retryButton.setOnClickListener(new ActionClickListener6(activity, container, userId, 3));
                    activity.addWithTopMargin(container, retryButton, 16);
                }
                return;
            }
        }
    }
}
