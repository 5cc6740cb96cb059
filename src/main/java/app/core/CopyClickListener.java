/*
 * Copies the combined title, body and content of the creation studio editor to the clipboard and
 * confirms with a toast. Mode 0 shows one toast, and any other mode adds a second toast about
 * pasting into a publishing platform.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;

import cn.brarolix.app.CreationStudioActivity;

public final class CopyClickListener implements View.OnClickListener {
   public final int mode;
   public final CreationStudioActivity activity;
   public final EditText titleInput;
   public final EditText bodyInput;
   public final String content;

   public CopyClickListener(CreationStudioActivity activity, EditText titleInput, EditText bodyInput, String content, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.titleInput = titleInput;
      this.bodyInput = bodyInput;
      this.content = content;
   }

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
      case 0: {
         // combineInputs builds the copied text from both fields and the content string.
         String copyText = CreationStudioActivity.combineInputs(titleInput, bodyInput, content);
         ClipboardManager clipboard = (ClipboardManager)activity.getSystemService("clipboard");
         // Without a clipboard service the copy is skipped, but the success toast still shows.
         if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("笔笔爆内容", copyText));
         }

         activity.showToast("已复制到剪贴板");
         break;
      }
      default: {
         // Same copy as mode 0; only the extra hint toast differs.
         String copyText = CreationStudioActivity.combineInputs(titleInput, bodyInput, content);
         ClipboardManager clipboard = (ClipboardManager)activity.getSystemService("clipboard");
         if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("笔笔爆内容", copyText));
         }

         activity.showToast("已复制到剪贴板");
         activity.showToast("已复制当前编辑内容，可粘贴到发布平台");
      }
      }

   }
}
