/*
 * A spinner selection listener with two modes. In mode 0, target is a ToolsInputs, and picking a
 * template fills its title and content fields from the activity's items. In any other mode, target
 * is a SpinnerHolder, and the position is passed to updateModelOptions.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.CreationStudioActivity;

import java.util.ArrayList;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Object target;
    @Override
    public final void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long n) {
        switch (mode) {
            case 0: {
                final ToolsInputs toolInputs = (ToolsInputs)target;
                final BusinessToolsActivity tools = toolInputs.activity;
                // Position 0 is skipped and position p reads items[p-1], so the adapter's first
                // row has no entry in items; p = 1 reads items.get(0).
                if (position > 0) {
                    final ArrayList items = tools.items;
                    // A position beyond items.size() leaves the inputs unchanged and does not
                    // throw.
                    if (position <= items.size()) {
                        final StringPair pair = (StringPair) items.get(position - 1);
                        final String title = pair.title();
                        toolInputs.titleInput.setText(title);
                        toolInputs.contentInput.setText(pair.content());
                    }
                }
                break;
            }
            default: {
                ((CreationStudioActivity) ((SpinnerHolder)target).activity).updateModelOptions(position);
                break;
            }
        }
    }

    public SpinnerSelectionListener(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    private void onSelectionIgnored(final AdapterView<?> adapterView) {
    }

    private void onSelectionCleared(final AdapterView<?> adapterView) {
    }

    /**
     * Clearing the selection leaves the current inputs and options as they are.
     */
    @Override
    public final void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
