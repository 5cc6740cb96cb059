/*
 * Handles clicks on preview items backed by a JSON payload, with kind picking the action. Kind 0
 * reuses the item's prompt and task for a new image, and kind 1 passes the item's id to
 * submitGeneration with a toggle flag. Kind 2 opens the asset detail page, and kind 3 submits the
 * item's caseId. Any other kind asks for delete confirmation when the item has a real id, and
 * otherwise says the demo asset can't be deleted.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.core.DialogActionListener;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

public final class PreviewClickListener implements View.OnClickListener {
    public final int kind;
    public final V2PreviewActivity activity;
    public final JSONObject payload;

    public PreviewClickListener(V2PreviewActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> {
                activity.getClass();
                // Both fields get the same prompt. optString yields an empty string when "prompt"
                // is absent.
                activity.creationSeed = activity.draftPrompt = payload.optString("prompt");
                // "参考图改造" maps to image_edit and "参考生图" maps to style_reference. Any other task,
                // including a missing one, falls back to text_to_image. historyItems is cleared
                // before navigating so the image input page starts without earlier history.
                activity.generationMode = "参考图改造".equals(payload.optString("task")) ? "image_edit" : "参考生图".equals(payload.optString("task")) ? "style_reference" : "text_to_image";
                activity.historyItems.clear();
                activity.navigateTo("image_input");
            }
            case 1 -> {
                activity.getClass();
                // The flag is true when the id is not yet in selectedIds and false when it is.
                activity.submitGeneration(payload.optString("id"), !activity.selectedIds.contains(payload.optString("id")));
            }
            case 2 -> {
                activity.assetDetail = payload;
                activity.navigateTo("asset_detail");
            }
            case 3 -> {
                activity.getClass();
                // Unlike kind 1, the flag here is always false.
                activity.submitGeneration(payload.optString("caseId"), false);
            }
            default -> {
                activity.getClass();

                // hasVisible becomes true only for a non-null payload whose id holds at least one
                // non-whitespace code point. The loop steps by Character.charCount so a surrogate
                // pair counts as one code point. For example, an id of "  " or a missing id stays
                // false, while " a" is true.
                boolean hasVisible = false;
                if (payload != null) {
                    String id = payload.optString("id");
                    int length = id.length();
                    int i = 0;
                    while (i < length) {
                        int codePoint = id.codePointAt(i);
                        if (!Character.isWhitespace(codePoint)) {
                            hasVisible = true;
                            break;
                        }
                        i += Character.charCount(codePoint);
                    }
                }

                if (hasVisible) {
                    // Cancelling does nothing. Confirming passes the payload to
                    // DialogActionListener with kind 1.
                    new AlertDialog.Builder(activity)
                            .setTitle("删除这条资产？")
                            .setMessage("删除后将从内容资产中移除，请确认后继续。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", new DialogActionListener(activity, payload, 1))
                            .show();
                } else {
                    activity.showMessage("当前演示资产不可删除");
                }
            }
        }
    }
}
