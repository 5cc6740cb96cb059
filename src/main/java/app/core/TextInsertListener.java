/*
 * Handles a click that writes a fixed text into an EditText, with mode choosing how. Mode 0
 * replaces the whole content. Mode 1 inserts the text at the selection as a mention followed by a
 * space, and the default mode replaces the content and puts the cursor at the end.
 */
package app.core;

import android.view.View;
import android.widget.EditText;

public final class TextInsertListener implements android.view.View.OnClickListener {
   public final int mode;
   public final EditText editor;
   public final String text;

   public TextInsertListener(EditText editor, String text, int mode) {
      this.mode = mode;
      this.editor = editor;
      this.text = text;
   }

   @Override
   public final void onClick(View v) {
      switch(this.mode) {
         case 0: {
            editor.setText(text);
            break;
         }
         case 1: {
            // Selection positions can be -1 when the field has none, so both are clamped, and end
            // is never before start.
            int start = Math.max(0, editor.getSelectionStart());
            int end = Math.max(start, editor.getSelectionEnd());
            // Replace a directly preceding '@' together with the selection
            if (start > 0 && editor.getText().charAt(start - 1) == '@') {
               start--;
            }
            editor.getText().replace(start, end, text + " ");
            editor.setSelection(text.length() + start + 1);
            editor.requestFocus();
            break;
         }
         default: {
            editor.setText(text);
            editor.setSelection(editor.length());
         }
      }

   }
}
