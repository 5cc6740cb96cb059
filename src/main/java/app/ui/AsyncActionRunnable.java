/*
 * Runs one of five actions chosen by taskType, with each action's arguments packed into six
 * loosely typed fields that run() casts back to the types the chosen case needs. There are three
 * constructors: the first sets every field and the type directly, the second always builds the
 * coin-redemption result (type 1), and the third maps card, product id and title for the preview
 * sync-failure cases. Most cases first ask the owning activity whether the request sequence and
 * token are still current. Results from a superseded request are then dropped rather than
 * overwriting newer UI state.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2InvitationActivity;
import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AsyncActionRunnable implements Runnable {
    // Selects which action run() performs
    public final int taskType;
    /**
     * Each case casts this to a concrete activity class, so a mismatched activity fails with
     * ClassCastException inside run().
     */
    public final Activity activity;
    /**
     * Reused per case: request sequence in case 0 and the default case, redeemed coin count in
     * case 1, and the id passed to isCurrentLoad or isCurrentRender in cases 2 and 3.
     */
    public final long amount;
    /**
     * Reused per case: request token in case 0 and the default case, a string parsed by
     * Instant.parse in case 1, and the string passed to the activity's currency checks in cases 2
     * and 3.
     */
    public final String expiry;
    /**
     * Untyped slot whose required runtime type depends on taskType: for example, a String open id
     * in case 0 but a Button in case 1 and the default case.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    /**
     * The caller must supply objects whose runtime types match the casts that run() performs for
     * the given taskType.
     */
    public AsyncActionRunnable(Activity activity, long amount, String expiry, Object primary, Object secondary, Object tertiary, int taskType) {
        this.taskType = taskType;
        this.activity = activity;
        this.amount = amount;
        this.expiry = expiry;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * Builds the redemption-success action. A null balance is rendered as not yet synced, and the
     * string stored in expiry is what case 1 parses as the expiry instant.
     */
    public AsyncActionRunnable(V2PreviewActivity activity, Button button, LinearLayout layout, long amount, Long balance, String requestToken) {
        this.taskType = 1;
        this.activity = activity;
        this.primary = button;
        this.secondary = layout;
        this.amount = amount;
        this.tertiary = balance;
        this.expiry = requestToken;
    }

    /**
     * Fills the slots that cases 2 and 3 pass to the activity's currency checks; secondary and
     * tertiary are cast differently by each of those cases.
     */
    public AsyncActionRunnable(V2PreviewActivity activity, LinearLayout card, long productId, String title, Object preview, View removeButton, int taskType) {
        this.taskType = taskType;
        this.activity = activity;
        this.primary = card;
        this.amount = productId;
        this.expiry = title;
        this.secondary = preview;
        this.tertiary = removeButton;
    }

    @Override public void run() {
        switch (taskType) {
            case 0:
                V2InvitationActivity invitation = (V2InvitationActivity) this.activity;
                long sequence = this.amount;
                String requestToken = this.expiry;
                String openId = (String) this.primary;
                String inviteCode = (String) this.secondary;
                CallbackQueue info = (CallbackQueue) this.tertiary;
                Handler handler = invitation.mainHandler;
                try {
                    // A stale request returns before touching the pending store, so nothing is
                    // posted to the handler.
                    if (!invitation.isCurrentRequest(sequence, requestToken)) return;
                    // Stores the invite code as pending under the open id and drops its draft
                    // entry before binding. commit() reports failure synchronously, so a false
                    // result is thrown into the catch, which posts status 2.
                    if (!invitation.pendingPrefs.edit().putString(openId, inviteCode).remove("draft:" + openId).commit()) {
                        throw new IllegalStateException("Pending store unavailable");
                    }
                    // The supplier gets the same sequence and token, tying the client to this
                    // request.
                    PartnerClient client = new PartnerClient(new InvitationSupplier(invitation, sequence, requestToken, 0), openId);
                    client.bindInvitation(inviteCode, info);
                    // The pending entry is cleared only if this request is still current and the
                    // stored code is still the one just bound, so a newer code written for the
                    // same open id is left untouched.
                    if (invitation.isCurrentRequest(sequence, requestToken)
                            && inviteCode.equals(invitation.pendingPrefs.getString(openId, ""))) {
                        if (!invitation.pendingPrefs.edit().remove(openId).commit()) {
                            throw new IllegalStateException("Pending store unavailable");
                        }
                        handler.post(new InvitationBindTask(invitation, sequence, requestToken, 0));
                    }
                } catch (Exception ignored) {
                    handler.post(new InvitationBindTask(invitation, sequence, requestToken, 2));
                }
                break;
            case 1:
                // All view updates are skipped once the activity is finishing or destroyed.
                if (!((V2PreviewActivity) this.activity).isFinishing() && !((V2PreviewActivity) this.activity).isDestroyed()) {
                    ((V2PreviewActivity) this.activity).redeemPending = false;
                    Button button = (Button) this.primary;
                    button.setEnabled(false);
                    button.setText("兑换成功");
                    LinearLayout layout = (LinearLayout) this.secondary;
                    // A null result layout means only a toast is shown. Otherwise the button is
                    // hidden and the tagged views inside the layout are filled.
                    if (layout != null) {
                        button.setVisibility(View.GONE);
                        TextView amountView = (TextView) layout.findViewWithTag("coin_success_amount");
                        TextView balanceView = (TextView) layout.findViewWithTag("coin_success_balance");
                        TextView expiryView = (TextView) layout.findViewWithTag("coin_success_expiry");
                        Long remaining = (Long) this.tertiary;
                        String redeemedExpiry = this.expiry;
                        long redeemedCoins = this.amount;
                        // A negative count selects the fixed confirmation text with no number and
                        // no size span. For example, 12345 becomes "+12,345 " plus the unit, and
                        // the span shrinks everything from the unit's first index to the end to
                        // 0.48 size.
                        SpannableString coinAmountText = new SpannableString(redeemedCoins >= 0
                                ? "+" + String.format(Locale.US, "%,d", redeemedCoins) + " 爆爆币"
                                : "爆爆币兑换已确认");
                        int unitStart = coinAmountText.toString().indexOf("爆爆币");
                        if (redeemedCoins >= 0 && unitStart >= 0) coinAmountText.setSpan(new RelativeSizeSpan(0.48f), unitStart, coinAmountText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        amountView.setText(coinAmountText);
                        if (remaining == null) {
                            balanceView.setText("余额暂未同步，请在钱包刷新查看");
                        } else {
                            String coinText = String.format(Locale.US, "%,d", remaining);
                            SpannableString text = new SpannableString(coinText + " 爆爆币");
                            // Only the digits get the rose color; the unit text keeps the view's
                            // own color.
                            text.setSpan(new ForegroundColorSpan(UiStyles.colorRose), 0, coinText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            balanceView.setText(text);
                        }
                        // This fallback stays if the expiry string is null or not an ISO instant,
                        // because Instant.parse then throws and the empty catch leaves it
                        // unchanged.
                        String expiryText = "以到账记录为准";
                        try {
                            Instant expiresAt = Instant.parse(redeemedExpiry);
                            long remainingSeconds = Duration.between(Instant.now(), expiresAt).getSeconds();
                            // Round up to whole days
                            long days = Math.max(0, (remainingSeconds + 86399) / 86400);
                            // The date uses the device's default zone, so the shown day can differ
                            // between time zones for the same instant.
                            expiryText = days + " 天\n有效至 " + expiresAt.atZone(ZoneId.systemDefault()).toLocalDate();
                        } catch (Exception ignored) {
                        }
                        expiryView.setText(expiryText);
                        layout.setVisibility(View.VISIBLE);
                    } else ((V2PreviewActivity) this.activity).showToast("卡密兑换成功，会员权益已更新");
                }
                break;
            case 2:
                // Updates the badge and description only if this load is still the current one for
                // the card.
                if (((V2PreviewActivity) this.activity).isCurrentLoad((LinearLayout) this.primary, this.amount, this.expiry)) {
                    TextView syncBadge = (TextView) this.secondary;
                    if (syncBadge != null) syncBadge.setText("待同步");
                    ((LinearLayout) this.tertiary).setContentDescription("我的作品，读取失败，重新进入个人中心重试");
                }
                break;
            case 3:
                V2PreviewActivity activity = (V2PreviewActivity) this.activity;
                // Shows the retry state only while this render is current and the shared flag is
                // still false. Once any holder of the flag sets it, the failure text is skipped.
                if (activity.isCurrentRender((LinearLayout) this.primary, this.amount, this.expiry) && !((AtomicBoolean) this.secondary).get()) {
                    TextView retry = (TextView) this.tertiary;
                    retry.setText("同步失败 · 点击重试");
                    retry.setOnClickListener(new NavigationClickListener(activity, 9));
                }
                break;
            default:
                V2ReferralActivity referralActivity = (V2ReferralActivity) this.activity;
                long requestSequence = this.amount;
                String currentToken = this.expiry;
                Button submitButton = (Button) this.primary;
                TextView statusText = (TextView) this.secondary;
                Exception error = (Exception) this.tertiary;
                // Errors from superseded requests are ignored so they cannot reset the loading
                // flag or button of a newer submission.
                if (referralActivity.isRequestCurrent(requestSequence, currentToken)) {
                    referralActivity.loading = false;
                    submitButton.setEnabled(true);
                    submitButton.setText("提交更换绑定申请");
                    // Falls back to the generic failure text when the exception carries no
                    // message.
                    statusText.setText(error.getMessage() == null ? "提交失败，请稍后重试" : error.getMessage());
                }
                break;
        }
    }
}
