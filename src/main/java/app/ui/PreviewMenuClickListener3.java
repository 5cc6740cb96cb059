/*
 * Click handler for preview-page menu entries; mode picks the behaviour and the entry's data is
 * read by position from a string array. Mode 0 opens the avatar picker or a preferences dialog, or
 * navigates to the route in items[3]. Mode 1 seeds an image creation from items[0] and items[1].
 * Any other mode seeds a note creation through the activity's cache. Fields on the activity are
 * always written before navigateTo, so the target page can read them.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.HashMap;

public final class PreviewMenuClickListener3 implements View.OnClickListener {
    public final int mode;
    public final V2PreviewActivity activity;
    public final String[] items;

    public PreviewMenuClickListener3(V2PreviewActivity activity, String[] items, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
                switch (mode) {
                    case 0: {
                        // items[1] is compared with two fixed labels; any other label falls
                        // through to navigateTo(items[3]), so those entries need a route at index
                        // 3.
                        if ("个人头像".equals(items[1])) {
                            activity.openAvatarPicker();
                            return;
                        } else if ("偏好设置".equals(items[1])) {
                            LinearLayout sheetRoot = UiStyles.createVerticalLayout(activity);
                            int sheetPad = UiStyles.dpToPx(activity, 18.0f);
                            sheetRoot.setPadding(sheetPad, UiStyles.dpToPx(activity, 4.0f), sheetPad, 0);
                            EditText nickname = UiStyles.createInputField(activity, "昵称", false);
                            // Only the nickname is pre-filled from prefs; industry, goal and tone
                            // start empty.
                            nickname.setText(activity.prefs.getString("displayName", ""));
                            EditText industry = UiStyles.createInputField(activity, "行业", false);
                            EditText goal = UiStyles.createInputField(activity, "默认创作目标", false);
                            EditText tone = UiStyles.createInputField(activity, "默认表达语气", false);
                            sheetRoot.addView(nickname, UiStyles.createFullWidthParams(activity, 50));
                            sheetRoot.addView(industry, activity.createLayoutParams(-1, 50, 0, 8, 0, 0));
                            sheetRoot.addView(goal, activity.createLayoutParams(-1, 50, 0, 8, 0, 0));
                            sheetRoot.addView(tone, activity.createLayoutParams(-1, 50, 0, 8, 0, 0));
                            // The save button gets no click listener here; instead
                            // DialogShowListener receives the dialog and all four fields once the
                            // dialog is shown.
                            final AlertDialog sheetDialog = new AlertDialog.Builder(activity)
                                    .setTitle("资料与创作偏好")
                                    .setView(sheetRoot)
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("保存", null)
                                    .create();
                            // Registered before show() so that it fires for this showing.
                            sheetDialog.setOnShowListener(new DialogShowListener(sheetDialog, nickname, industry, goal, tone, activity));
                            sheetDialog.show();
                            return;
                        } else {
                            activity.navigateTo(items[3]);
                            return;
                        }
                    }
                    case 1: {
                        // Clears the old draft prompt and builds a seed such as items {"A", "B"}
                        // giving "B，A配图".
                        activity.draftPrompt = "";
                        activity.creationSeed = items[1] + "，" + items[0] + "配图";
                        activity.navigateTo("image_input");
                        return;
                    }
                    default: {
                        // On lesson 4, mode 2 goes straight to review without touching the cache or
                        // the seed.
                        if (activity.lessonIndex == 4) {
                            activity.navigateTo("review");
                            return;
                        }
                        // Each click overwrites the same three cache keys, so earlier values for
                        // them are replaced rather than kept.
                        HashMap<String, String> cache = activity.cache;
                        cache.put("所属行业", items[1]);
                        cache.put("创作身份", "商家");
                        cache.put("创作目标", items[2]);
                        // items needs at least six entries; for example items[0] "X" and items[5]
                        // "Y" give the seed "X：Y".
                        activity.creationSeed = items[0] + "：" + items[5];
                        activity.navigateTo("note_input");
                        return;
                    }
                }
    }
}
