/*
 * Lets window content extend under system bars by disabling decor inset fitting.
 */
package app.ui;

import android.view.Window;

public abstract class EdgeToEdgeHelper {

    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

}
