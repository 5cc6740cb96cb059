/*
 * Keeps a counter label showing the current text length against a fixed maximum.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class CounterTextWatcher implements TextWatcher {

    public final TextView textView;

    public final int maxLength;

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // With 12 characters typed and maxLength 200, the label reads "12/200". The length is not
        // capped, so 205 characters shows "205/200".
        this.textView.setText(charSequence.length() + "/" + this.maxLength);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        
    }

    public CounterTextWatcher(TextView textView, int maxLength) {
        
        this.textView = textView;
        this.maxLength = maxLength;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        
    }
}
