/*
 * Click listener with two roles set by constructor: opening the system document picker from the
 * creation screen, or marking one item in a row as selected and reporting its position. index
 * serves both as the picker's request code and as the selected position.
 */
package app.core;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.UiStyles;

import cn.brarolix.app.CreationStudioActivity;

import java.util.function.Consumer;

public final class PickerClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback host;
    public final int index;
    public final Object callback;

    public PickerClickListener(CreationStudioActivity host, String type, int request) {
        this.kind = 0;
        this.host = host;
        this.callback = type;
        this.index = request;
    }

    public PickerClickListener(LinearLayout group, int selected, Consumer callback) {
        this.kind = 1;
        this.host = group;
        this.index = selected;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0: {
                CreationStudioActivity activity = (CreationStudioActivity)this.host;
                String type = (String)this.callback;
                // Multiple selection is allowed, and the result returns to the activity's
                // onActivityResult with this request code.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType(type);
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                activity.startActivityForResult(intent, this.index);
                break;
            }
            default: {
                LinearLayout group = (LinearLayout)this.host;
                int selected = this.index;
                // Each item must be a LinearLayout with its label at child 0 and an indicator at
                // child 1; INVISIBLE rather than GONE keeps each item's size when its indicator is
                // hidden.
                for (int i = 0; i < group.getChildCount(); i++) {
                    LinearLayout item = (LinearLayout)group.getChildAt(i);
                    TextView label = (TextView)item.getChildAt(0);
                    label.setTextColor(i == selected ? UiStyles.colorCoral : UiStyles.colorGray);
                    UiStyles.applyFont(label, i == selected);
                    item.getChildAt(1).setVisibility(i == selected ? View.VISIBLE : View.INVISIBLE);
                }
                // The callback runs after restyling and receives the index boxed as an Integer.
                Consumer callback = (Consumer)this.callback;
                callback.accept(selected);
                break;
            }
        }
    }
}
