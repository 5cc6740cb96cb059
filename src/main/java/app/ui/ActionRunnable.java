/*
 * Runs one of four actions on the owning DetailDialog, picked by the integer kind fixed at
 * construction: close it, close it and then run its callback, scroll its content back to the top,
 * or refresh it.
 */
package app.ui;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final DetailDialog owner;

    public ActionRunnable(DetailDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                this.owner.dismiss();
                return;
            }
            case 1: {
                this.owner.dismiss();
                // The callback is read only after dismiss() and may be null, in which case closing
                // is the whole action.
                ViewStateTask callback = this.owner.callback;
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            case 2: {
                this.owner.scroll.scrollTo(0, 0);
                return;
            }
        }
        // Any kind other than 0, 1 or 2 lands here; CollectionClickListener passes kind 3 for its
        // back action.
        this.owner.refresh();
    }
}
