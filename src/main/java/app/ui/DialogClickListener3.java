/*
 * Routes a click by the action code fixed at construction: codes 0 and 1 both run the dialog's
 * positiveAction, and any other code dismisses the dialog first and then runs afterDismiss.
 */
package app.ui;

import android.view.View;

public final class DialogClickListener3 implements View.OnClickListener {
    public final int action;
    public final DetailDialog dialog;

    public DialogClickListener3(DetailDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.dialog.positiveAction.run();
                return;
            case 1:
                this.dialog.positiveAction.run();
                return;
            default:
                this.dialog.dismiss();
                this.dialog.afterDismiss.run();
                return;
        }
    }
}
