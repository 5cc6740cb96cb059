/*
 * Switches tabs on click. Kind 0 calls CreationStudioActivity.openTab, and any other kind sets
 * MainActivity.currentTab and renders the page again. The activity must be the class that the kind
 * expects, or the cast throws.
 */
package app.core;

import android.app.Activity;
import android.view.View;

import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.MainActivity;

public final class TabClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final int index;

    public TabClickListener(Activity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                ((CreationStudioActivity) activity).openTab(index);
                break;
            }
            default: {
                MainActivity main = (MainActivity) activity;
                main.currentTab = index;
                main.renderPage();
                // Tab index 3 also calls loadAssets, after the page has been rendered.
                if (index == 3) {
                    main.loadAssets();
                }
                break;
            }
        }
    }
}
