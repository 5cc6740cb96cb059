/*
 * Re-scales the text spans in a TextView after each edit, using a scale factor held in a shared
 * one-element array.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewTextWatcher implements TextWatcher {

    public final V2PreviewActivity activity;

    public final float[] values;

    public final TextView textView;

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // values[0] is read on every edit rather than copied at construction, so whoever owns the
        // array can change the scale later and the next edit uses the new value.
        float value = this.values[0];
        this.activity.getClass();
        V2PreviewActivity.scaleTextSpans(this.textView, value);
    }

    public PreviewTextWatcher(V2PreviewActivity activity, TextView textView, float[] values) {
        
        this.activity = activity;
        this.textView = textView;
        this.values = values;
    }
}
