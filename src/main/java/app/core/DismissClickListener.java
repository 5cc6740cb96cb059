/*
 * Closes the dialog it was built with when clicked. Every kind value, listed or not, takes the
 * same dismiss path, so kind does not change the behaviour.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import cn.brarolix.app.MainActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class DismissClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final int kind;
    public DismissClickListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }
    @Override public void onClick(View v) {
 switch (kind) {
case 0: {
dialog.dismiss();
 break;
}
case 1: {
dialog.dismiss();
 break;
}
case 2: {
dialog.dismiss();
 break;
}
case 3: {
dialog.dismiss();
 break;
}
case 4: {
dialog.dismiss();
 break;
}
default: {
dialog.dismiss();
 break;
}
}
}
}
