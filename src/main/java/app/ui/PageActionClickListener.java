/*
 * One listener class dispatches a click to one of two activity methods. The target and payload are
 * stored as Object and cast back at click time according to kind.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Clicks of the v2 shell's own pages, chosen by kind. Kind 0 clears the local pending
 * registration of an email (target: form, payload: email) and shows the verification step again;
 * any other kind loads the next page of the asset list (target: the list).
 */
public final class PageActionClickListener implements View.OnClickListener {
    public final int kind;
    public final V2PreviewActivity activity;
    public final Object target;
    public final Object payload;

    public PageActionClickListener(V2PreviewActivity activity, Object target, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The casts are unchecked. A listener built with the wrong object types constructs
                // without error and throws ClassCastException only when the button is tapped.
                activity.restartVerification((LinearLayout) target, (String) payload);
                return;
            default:
                activity.loadMoreAssets((LinearLayout) target);
                return;
        }
    }
}
