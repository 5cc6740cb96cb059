/*
 * Code that runs later can hold this supplier and check the session at the moment it needs the
 * token, rather than when the supplier was created.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Supplier;

/** Supplies the token only while it is still the signed-in access token, otherwise null. */
public final class TokenMatchSupplier implements Supplier {
    public final int mode;
    public final V2PreviewActivity activity;
    public final String token;

    public TokenMatchSupplier(V2PreviewActivity activity, String token, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final Object get() {
        switch (this.mode) {
            case 0:
                // Both branches perform the same comparison, so mode does not change the result. A
                // missing preference reads as an empty string, so the stored side is never null,
                // but token must not be null.
                return this.token.equals(this.activity.prefs.getString("accessToken", "")) ? this.token : null;
            default:
                return this.token.equals(this.activity.prefs.getString("accessToken", "")) ? this.token : null;
        }
    }
}
