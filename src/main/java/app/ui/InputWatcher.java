/*
 * Text watcher that mirrors each edit of a field into the activity: kind 0 stores the full text in
 * draftPrompt, and any other kind stores it in creationPrompt. Only onTextChanged acts; the other
 * callbacks and the private helpers have empty bodies.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class InputWatcher implements TextWatcher {
  public final int kind;

  public final V2PreviewActivity activity;

  public InputWatcher(V2PreviewActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  private final void handleBeforeEdit(Editable editable) {}

  private final void handleAfterEdit(Editable editable) {}

  private final void handleChangeStart(CharSequence text, int start, int before, int count) {}

  private final void handleChangeEnd(CharSequence text, int start, int before, int count) {}

  @Override
  public final void afterTextChanged(Editable editable) {}

  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}

  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count) {
    switch (kind) {
      case 0:
        // The whole text is copied on every change, so the activity field matches the input after
        // each keystroke.
        activity.draftPrompt = text.toString();
        return;
      default:
        activity.creationPrompt = text.toString();
        return;
    }
  }
}
