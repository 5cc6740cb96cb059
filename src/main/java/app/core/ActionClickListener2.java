/*
 * A single click handler that several screens share, switching on mode to act for
 * BusinessToolsActivity, MainActivity or V2PreviewActivity. The constructors fill three untyped
 * slots (view, dialog, button), and each branch of onClick casts them to the types that mode
 * expects, so a mode must be paired with matching objects. Branches that take input check it first
 * and show a toast on failure, which leaves any dialog open for correction. Only after the input
 * passes do they dismiss dialogs, change loading state and hand work to an executor.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.DialogChoiceListener;
import app.ui.JobTracker;
import app.ui.PreviewActionTask;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class ActionClickListener2
        implements View.OnClickListener {

    /**
     * Chooses the branch in onClick; any value not matched by cases 0 to 8, including 9, runs the
     * default branch.
     */
    public final int mode;

    public final Activity activity;

    /**
     * The three slots hold different kinds of object per mode, such as EditTexts, a dialog, a
     * Lead, a String, a JSONArray or an AlertDialog holder array.
     */
    public final Object view;
    public final Object dialog;
    public final Object button;

    /**
     * General form: the caller must pass slot objects whose runtime types match what the chosen
     * mode casts them to, or onClick throws ClassCastException.
     */
    public ActionClickListener2(Activity a, Object v, Object d, Object b, int m) {
        mode = m;
        activity = a;
        view = v;
        dialog = d;
        button = b;
    }

    /**
     * Mode 3: the layout is kept so onClick can check that the preview still shows that same
     * content before it clicks the login button.
     */
    public ActionClickListener2(V2PreviewActivity a, AlertDialog d, LinearLayout l, Button b) {
        mode = 3;
        activity = a;
        dialog = d;
        view = l;
        button = b;
    }

    /**
     * Mode 9: the industry field goes in view, the material field in dialog and the submit button
     * in button.
     */
    public ActionClickListener2(V2PreviewActivity a, EditText e, EditText c, Button b, LinearLayout l) {
        mode = 9;
        activity = a;
        view = e;
        dialog = c;
        button = b;
    }

    // True when every code point of the text is whitespace
    private static boolean isBlank(String s) {
        int length = s.length();
        int codePoint;
        // Advancing by Character.charCount treats a surrogate pair as one code point; an empty
        // string skips the loop and counts as blank.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = s.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                final BusinessToolsActivity tools = (BusinessToolsActivity) activity;
                final String selected = AppUpdateStates.readText((EditText) view);
                // A blank follow-up keeps the dialog open; when the text is valid, the dialog
                // closes and the Lead held in the button slot goes to TaskRunnable mode 2.
                if (isBlank(selected)) {
                    tools.toast("请先填写跟进内容");
                    return;
                }
                ((AlertDialog) dialog).dismiss();
                tools.setLoading(true);
                tools.executor.execute(new TaskRunnable(tools, (Lead) button, selected, 2));
                return;
            }
            case 1: {
                final BusinessToolsActivity tools = (BusinessToolsActivity) activity;
                final EditText nameInput = (EditText) view;
                final String nickname = AppUpdateStates.readText(nameInput);
                if (isBlank(nickname)) {
                    tools.toast("请填写客户昵称和咨询内容");
                    return;
                }
                final EditText messageInput = (EditText) dialog;
                final String content = AppUpdateStates.readText(messageInput);
                if (isBlank(content)) {
                    tools.toast("请填写客户昵称和咨询内容");
                    return;
                }
                // The name is read again after validation; the third EditText (button slot)
                // supplies an optional extra value that is not checked.
                final String name = AppUpdateStates.readText(nameInput);
                final String extra = AppUpdateStates.readText((EditText) button);
                final String message = messageInput.getText().toString().trim();
                tools.setLoading(true);
                tools.executor.execute(new ActivityTask(tools, name, extra, message, 1));
                return;
            }
            case 2: {
                final MainActivity main = (MainActivity) activity;
                final String trim = ((EditText) view).getText().toString().trim();
                // Trimmed text is stored as the draft and sent with the button-slot string as a
                // prefix, e.g. prefix "X" and input " cat " give "X：cat".
                if (!isBlank(trim)) {
                    main.draftPrompt = trim;
                    ((AlertDialog) dialog).dismiss();
                    main.startGeneration((String) button + "：" + trim);
                    return;
                }
                main.showToast("先输入创作需求");
                return;
            }
            case 3: {
                final V2PreviewActivity preview = (V2PreviewActivity) activity;
                ((AlertDialog) dialog).dismiss();
                if (!preview.isFinishing() && !preview.isDestroyed()
                        && preview.contentLayout == (LinearLayout) view
                        && "login".equals(preview.currentPage)) {
                    final Button loginButton = (Button) button;
                    if (loginButton.isAttachedToWindow()) {
                        loginButton.performClick();
                    }
                }
                return;
            }
            case 4: {
                V2PreviewActivity.insertMention((EditText) view, (String) dialog);
                // The dialog is read from a one-element array when the click happens, so a dialog
                // stored there after construction is still found; a null entry is skipped.
                final AlertDialog shown = ((AlertDialog[]) button)[0];
                if (shown != null) {
                    shown.dismiss();
                }
                ((EditText) view).requestFocus();
                return;
            }
            case 5: {
                ((V2PreviewActivity) activity).assetsLoading = true;
                ((V2PreviewActivity) activity).resetPendingTask((LinearLayout) view, (JobTracker) dialog, (LinearLayout) button);
                return;
            }
            case 6: {
                ((V2PreviewActivity) activity).aspectRatio = (String) view;
                final LinearLayout options = (LinearLayout) dialog;
                // Each option row's second child holds its label, and the row equal to the button
                // slot is marked selected while all others are cleared.
                for (int i = 0; i < options.getChildCount(); i++) {
                    LinearLayout l = (LinearLayout) options.getChildAt(i);
                    ((V2PreviewActivity) activity).updateOptionState(l, ((TextView) l.getChildAt(1)).getText().toString(), l == (LinearLayout) button);
                }
                return;
            }
            case 7: {
                final JSONArray jsonArray = (JSONArray) view;
                final String[] array = new String[jsonArray.length()];
                // Labels are built per index from the raw JSON values. The same jsonArray goes to
                // DialogChoiceListener, so a chosen index can map back to its raw value.
                for (int n = 0; n < array.length; n++) {
                    array[n] = V2PreviewActivity.qualityLabel(jsonArray.optString(n));
                }
                new AlertDialog.Builder(activity).setTitle((String) dialog).setItems(array, new DialogChoiceListener((V2PreviewActivity) activity, (Consumer) button, jsonArray, 2)).show();
                return;
            }
            case 8: {
                ((V2PreviewActivity) activity).showInFrame((FrameLayout) view, (String) dialog, (String) button);
                return;
            }
            default: {
                final V2PreviewActivity preview = (V2PreviewActivity) activity;
                final String s = ((EditText) view).getText().toString();
                final String s2 = ((EditText) dialog).getText().toString();
                final String trim2 = s.trim();
                final String trim3 = s2.trim();
                // The industry name needs at least two characters after trimming, so "A " becomes
                // "A" and is rejected.
                if (trim2.length() < 2) {
                    preview.showToast("请填写真实行业或业务名称");
                    return;
                }
                if (isBlank(trim3)) {
                    preview.showToast("请先粘贴要入库的资料");
                    return;
                }
                final String requireAccessToken = preview.requireAccessToken();
                // With no access token the branch returns without a toast of its own and without
                // disabling the button.
                if (requireAccessToken == null) {
                    return;
                }
                final LinearLayout contentLayout = preview.contentLayout;
                final Button button2 = (Button) button;
                // Disabling the button and changing its text before queuing the task stops a
                // second tap from starting another upload.
                button2.setEnabled(false);
                button2.setText("正在入库…");
                preview.backgroundExecutor.execute(new PreviewActionTask(preview, requireAccessToken, contentLayout, trim3, trim2, button2));
                return;
            }
        }
    }
}
