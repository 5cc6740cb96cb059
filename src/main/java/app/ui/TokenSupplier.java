/*
 * Returns the captured access token only while the request it belongs to is still current in one
 * of three activities chosen by kind, and null otherwise, so callers can skip stale work.
 */
package app.ui;

import android.app.Activity;

import cn.brarolix.app.v2.V2GoldActivity;
import cn.brarolix.app.v2.V2PointsActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

import java.util.function.Supplier;

public final class TokenSupplier implements Supplier<String> {
    public final int kind;
    public final Activity activity;
    public final long recordId;
    public final String token;

    public TokenSupplier(Activity activity, long recordId, String token, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.recordId = recordId;
        this.token = token;
    }

    @Override
    public final String get() {
        String fallback = null;
        switch (kind) {
            case 0: {
                V2GoldActivity activity = (V2GoldActivity) this.activity;

                // For the gold screen the check is inline: the activity is not destroyed, the
                // request id matches and the stored token is unchanged.
                if (!activity.destroyed && recordId == activity.requestId && token.equals(activity.prefs.getString("accessToken", "")))
                    return token;
                else
                    return fallback;
            }
            case 1: {
                V2PointsActivity activity = (V2PointsActivity) this.activity;

                if (activity.isCurrentRequest(recordId, token)) return token;
                else return fallback;
            }
            // Any kind other than 0 or 1 is treated as the referral screen; an activity of another
            // type makes the cast throw ClassCastException.
            default: {
                V2ReferralActivity activity = (V2ReferralActivity) this.activity;

                if (activity.isRequestCurrent(recordId, token)) return token;
                else return fallback;
            }
        }
    }
}
