/*
 * Handles button and chip clicks for several screens by branching on kind, with four untyped slots
 * whose meaning each branch sets by casting. Form branches read their inputs on the UI thread. On
 * bad input they show a toast, a status line or a field error. Otherwise they switch the screen
 * into a loading or status state and hand the work to the host's executor. Selection branches call
 * the supplied callback, then restyle every child of a row so only the tapped one looks selected.
 * Any kind other than 0 to 7 falls into the default branch, which the referral constructor reaches
 * with kind 8.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.CallbackConsumer;
import app.ui.PreviewResultConsumer;
import app.ui.AuthPrefs;
import app.ui.UiStyles;
import app.ui.V2ActionTask;

import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionClickListener5 implements View.OnClickListener {
    /**
     * Character class of whitespace code points: the ASCII controls tab through carriage return,
     * space, no-break space, the Unicode space separators, the line and paragraph separators and
     * the byte order mark.
     */
    private static final String WHITESPACE = "[\\x09-\\x0D\\x20\\xA0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]";
    /**
     * Matches a leading or a trailing run of those characters, so replaceAll with an empty string
     * trims both ends; two spaces, then a b, then an ideographic space becomes a b.
     */
    private static final String TRIM = "^" + WHITESPACE + "+|" + WHITESPACE + "+$";

    /**
     * Selects the onClick branch and so fixes which type each of the four slots below must hold.
     */
    public final int kind;
    public final Activity host;
    /**
     * The slots are cast in onClick according to kind, so a slot holding the wrong type fails with
     * ClassCastException only when the view is clicked.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Login form: the parameter order differs from the slot order, putting the one-element mode
     * flag in third and the code field in second, which is what branch 1 reads.
     */
    public ActionClickListener5(MainActivity host, EditText first, boolean[] third, EditText second, EditText fourth) {
        this.kind = 1;
        this.host = host;
        this.first = first;
        this.third = third;
        this.second = second;
        this.fourth = fourth;
    }

    /**
     * Referral form, kind 8: status label in third, submit button in fourth and reason field in
     * second, matching the default branch.
     */
    public ActionClickListener5(V2ReferralActivity host, EditText first, TextView third, Button fourth, EditText second) {
        this.kind = 8;
        this.host = host;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
        this.second = second;
    }

    /**
     * General form; the caller must pass slot contents whose types match the casts in that kind's
     * branch.
     */
    public ActionClickListener5(Activity host, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.host = host;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    // True when the text holds only whitespace code points.
    private static boolean isBlank(String text) {
        // An empty string skips the loop and counts as blank; stepping by charCount treats a
        // surrogate pair as one code point.
        int length = text.length();
        int offset = 0;
        while (offset < length) {
            int codePoint = text.codePointAt(offset);
            // Character.isWhitespace is narrower than the WHITESPACE class: no-break space and
            // narrow no-break space are not whitespace here, so a field holding only those is not
            // blank.
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            // Image generation on the creation screen: needs a non-blank prompt, then passes
            // mode-specific reference checks.
            case 0: {
                CreationStudioActivity host = (CreationStudioActivity) this.host;
                String prompt = AppUpdateStates.trimmedText((EditText) this.first);
                if (isBlank(prompt)) {
                    host.showToast("\u8bf7\u5148\u586b\u5199\u753b\u9762\u63cf\u8ff0");
                    return;
                }
                AdapterView modeSpinner = host.modeSpinner;
                String mode;
                // Without a mode spinner the default mode string is used, and that mode is the
                // only one that skips the reference check below.
                if (modeSpinner == null) {
                    mode = "\u6587\u751f\u56fe";
                } else {
                    mode = modeSpinner.getSelectedItem().toString();
                }
                // Every mode except the default one needs referenceUri set; otherwise only a toast
                // is shown.
                if (!"\u6587\u751f\u56fe".equals(mode) && host.referenceUri == null) {
                    host.showToast("\u8bf7\u5148\u9009\u62e9\u53c2\u8003\u56fe\u7247");
                } else {
                    // Count limits are checked against referenceImages: the redraw mode allows one
                    // image and the style mode three, so two images in redraw mode show the toast
                    // and queue nothing.
                    boolean redraw = "\u53c2\u8003\u56fe\u91cd\u7ed8".equals(mode);
                    ArrayList references = host.referenceImages;
                    if (redraw && references.size() > 1) {
                        host.showToast("\u53c2\u8003\u56fe\u6539\u9020\u53ea\u80fd\u4f7f\u7528 1 \u5f20\u53c2\u8003\u56fe");
                    } else if ("\u98ce\u683c\u53c2\u8003".equals(mode) && references.size() > 3) {
                        host.showToast("\u753b\u98ce\u53c2\u8003\u6700\u591a\u4f7f\u7528 3 \u5f20\u56fe\u7247");
                    } else {
                        // Status is posted before queuing; the task receives the spinners and
                        // field themselves rather than their values, so it reads them when it
                        // runs.
                        host.postStatus("\u6b63\u5728\u751f\u6210\u56fe\u7247\u2026", true);
                        BackgroundTask task = new BackgroundTask(host, prompt, (Spinner) this.fourth, (EditText) this.second, mode, (Spinner) this.third);
                        host.executor.execute(task);
                    }
                }
                return;
            }
            // Login: the one-element flag, shared with whatever toggles it, is read at click time
            // and decides between code and password sign-in.
            case 1: {
                MainActivity host2 = (MainActivity) this.host;
                // Email and secret are passed as typed, untrimmed; isBlank only rejects empty or
                // all-whitespace input.
                String email = ((EditText) this.first).getText().toString();
                boolean codeLogin = ((boolean[]) this.third)[0];
                Executor executor = host2.executor;
                if (codeLogin) {
                    String code = ((EditText) this.second).getText().toString();
                    if (isBlank(email) || isBlank(code)) {
                        host2.showToast("\u8bf7\u586b\u5199\u90ae\u7bb1\u548c\u9a8c\u8bc1\u7801");
                        return;
                    }
                    host2.setLoading(true);
                    // AuthTask's last argument marks the credential kind: 0 for a code, 1 for a
                    // password.
                    executor.execute(new AuthTask(host2, email, code, 0));
                    return;
                }
                String password = ((EditText) this.fourth).getText().toString();
                if (isBlank(email) || isBlank(password)) {
                    host2.showToast("\u8bf7\u586b\u5199\u90ae\u7bb1\u548c\u5bc6\u7801");
                    return;
                }
                host2.setLoading(true);
                executor.execute(new AuthTask(host2, email, password, 1));
                return;
            }
            // Feedback submission: contact may be blank, but title and description may not.
            case 2: {
                MainActivity host3 = (MainActivity) this.host;
                String title = AppUpdateStates.trimmedText((EditText) this.first);
                String description = AppUpdateStates.trimmedText((EditText) this.second);
                String contact = AppUpdateStates.trimmedText((EditText) this.third);
                // The dialog is dismissed only after validation passes, so invalid input leaves it
                // open alongside the toast.
                if (isBlank(title) || isBlank(description)) {
                    host3.showToast("\u8bf7\u586b\u5199\u6807\u9898\u548c\u95ee\u9898\u63cf\u8ff0");
                    return;
                }
                ((AlertDialog) this.fourth).dismiss();
                host3.setLoading(true);
                ActivityTask task = new ActivityTask(host3, title, description, contact, 3);
                host3.executor.execute(task);
                return;
            }
            // Chip selection: the callback receives this chip's value first, then each child of
            // the row is restyled, matched by identity against fourth.
            case 3: {
                V2PreviewActivity host4 = (V2PreviewActivity) this.host;
                ((CallbackConsumer) this.first).accept((String) this.second);
                LinearLayout group = (LinearLayout) this.third;
                // Every child of the row must be a TextView, or the cast fails partway through the
                // loop.
                for (int i = 0; i < group.getChildCount(); i++) {
                    TextView child = (TextView) group.getChildAt(i);
                    boolean selected = child == (TextView) this.fourth;
                    child.setTextColor(selected ? UiStyles.colorCoral : UiStyles.colorGray);
                    child.setSelected(selected);
                    child.setBackground(host4.chipBackground(selected));
                }
                return;
            }
            case 4: {
                V2PreviewActivity host5 = (V2PreviewActivity) this.host;
                ((Consumer) this.first).accept((String) this.second);
                LinearLayout group = (LinearLayout) this.third;
                for (int i = 0; i < group.getChildCount(); i++) {
                    TextView child = (TextView) group.getChildAt(i);
                    boolean selected = child == (TextView) this.fourth;
                    child.setSelected(selected);
                    // -1 is opaque white as an int color, used for text on the selected chip's
                    // gradient.
                    child.setTextColor(selected ? -1 : UiStyles.colorGray);
                    child.setBackground(selected
                            ? UiStyles.createPrimaryGradient(host5, 20.0F)
                            : UiStyles.createSolidDrawable(Color.rgb(241, 242, 249), UiStyles.dpToPx(host5, 20.0F)));
                }
                return;
            }
            // Card selection: each child must be a FrameLayout whose first child is the label,
            // styled from the card's new selected state.
            case 5: {
                V2PreviewActivity host6 = (V2PreviewActivity) this.host;
                ((PreviewResultConsumer) this.first).accept((String) this.second);
                LinearLayout group = (LinearLayout) this.third;
                for (int i = 0; i < group.getChildCount(); i++) {
                    FrameLayout child = (FrameLayout) group.getChildAt(i);
                    child.setSelected(child == (FrameLayout) this.fourth);
                    host6.styleCardLabel((TextView) child.getChildAt(0), child.isSelected());
                }
                return;
            }
            // Follow-up dialog: blank content sets an error on the field and keeps the dialog
            // open.
            case 6: {
                V2PreviewActivity host7 = (V2PreviewActivity) this.host;
                EditText input = (EditText) this.first;
                String content = AppUpdateStates.trimmedText(input);
                if (isBlank(content)) {
                    input.setError("\u8bf7\u586b\u5199\u8ddf\u8fdb\u5185\u5bb9");
                    return;
                }
                String token = host7.currentToken();
                // With no current token the click does nothing further.
                if (token != null) {
                    AlertDialog dialog = (AlertDialog) this.second;
                    // Disabling the positive button before queuing stops repeated taps from
                    // starting a second task for the same content.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    BackgroundTask task = new BackgroundTask(host7, (JSONObject) this.third, content, token, dialog, (LinearLayout) this.fourth);
                    host7.backgroundExecutor.execute(task);
                }
                return;
            }
            // Export: a note is saved as text built here, while any other type needs a completed
            // asset record to download.
            case 7: {
                V2PreviewActivity host8 = (V2PreviewActivity) this.host;
                String type = (String) this.first;
                boolean isNote = "note".equals(type);
                String title = (String) this.second;
                JSONObject asset = (JSONObject) this.fourth;
                JSONArray tags = null;
                if (isNote) {
                    if (asset != null) {
                        tags = asset.optJSONArray("tags");
                    }
                    ArrayList<String> tagList = new ArrayList<>();
                    if (tags != null) {
                        for (int i = 0; i < tags.length(); i++) {
                            // Only string entries of the tags array are kept; numbers, objects or
                            // nulls in it are skipped.
                            if (tags.opt(i) instanceof String) {
                                tagList.add(tags.optString(i));
                            }
                        }
                    }
                    // File name: trimmed title without reserved or control characters, at most 80 chars.
                    String cleaned = (title == null ? "" : title)
                            .replaceAll(TRIM, "")
                            .replaceAll("[<>:\"/\\\\|?*]", "_")
                            .replaceAll("[\\x00-\\x1F]", "")
                            .replaceAll(WHITESPACE + "+", " ");
                    // Because control characters are removed before whitespace runs are collapsed,
                    // a tab or newline inside the title disappears instead of becoming a space; a
                    // title of space, a/b?c, space becomes a_b_c.
                    String fileName = cleaned.substring(0, Math.min(cleaned.length(), 80));
                    // Cutting at 80 chars can split a surrogate pair; dropping a trailing high
                    // surrogate keeps the name well-formed text.
                    if (!fileName.isEmpty() && Character.isHighSurrogate(fileName.charAt(fileName.length() - 1))) {
                        fileName = fileName.substring(0, fileName.length() - 1);
                    }
                    // A title that cleans to nothing falls back to a fixed name.
                    if (fileName.isEmpty()) {
                        fileName = "\u7b14\u8bb0\u6587\u6848";
                    }
                    ArrayList<String> hashtags = new ArrayList<>();
                    ArrayList<String> sections = new ArrayList<>();
                    // Blank tags are dropped and the rest become hashtags, so tags x, a single
                    // space and y give #x #y.
                    for (String tag : tagList) {
                        if (tag == null) {
                            tag = "";
                        }
                        String trimmed = tag.replaceAll(TRIM, "");
                        if (!trimmed.isEmpty()) {
                            hashtags.add("#".concat(trimmed));
                        }
                    }
                    // Title, the body text from third and the hashtags form the sections. Empty
                    // ones are skipped and the rest are joined by blank lines plus a final
                    // newline. So title T, an empty body and the tags above give T, a blank line,
                    // #x #y and a newline.
                    String[] parts = {
                            (title == null ? "" : title).replaceAll(TRIM, ""),
                            ((String) this.third).replaceAll(TRIM, ""),
                            String.join(" ", hashtags)
                    };
                    for (int i = 0; i < 3; i++) {
                        String part = parts[i];
                        if (!part.isEmpty()) {
                            sections.add(part);
                        }
                    }
                    host8.saveTextExport(title, "note", String.join("\n\n", sections) + "\n", null, fileName.concat(".txt"));
                } else if (asset != null && "completed".equals(asset.optString("status"))) {
                    try {
                        host8.exportAsset(title, type, LinkScanner.assetDownloadPath(asset.optString("id")), null);
                    } catch (IllegalArgumentException e) {
                        host8.showToast("\u672a\u83b7\u5f97\u6709\u6548\u8d44\u4ea7\u8bb0\u5f55\uff0c\u8bf7\u5728\u5185\u5bb9\u8d44\u4ea7\u4e2d\u5237\u65b0\u786e\u8ba4");
                        host8.openSection("assets");
                    }
                } else {
                    host8.showToast("\u6b64\u8d44\u4ea7\u5c1a\u672a\u751f\u6210\u5b8c\u6210\uff0c\u8bf7\u5237\u65b0\u539f\u4efb\u52a1\u786e\u8ba4");
                }
                return;
            }
            // Referral change, reached for kind 8 and for any other kind not listed above.
            default: {
                V2ReferralActivity host9 = (V2ReferralActivity) this.host;
                EditText codeInput = (EditText) this.first;
                TextView status = (TextView) this.third;
                Button submit = (Button) this.fourth;
                EditText reasonInput = (EditText) this.second;
                // While a submission is in flight the loading flag makes further taps do nothing.
                if (!host9.loading) {
                    String code = AppUpdateStates.trimmedText(codeInput);
                    // A null from parseInviteCode means the code is not valid, and only the status
                    // text changes.
                    if (AuthPrefs.parseInviteCode(code) == null) {
                        status.setText("\u8bf7\u586b\u5199\u65b0\u63a8\u8350\u4eba\u7684\u6709\u6548\u9080\u8bf7\u7801\u3002");
                    } else {
                        // Setting loading and disabling the button before queuing is what makes
                        // the guard above reject resubmission.
                        host9.loading = true;
                        submit.setEnabled(false);
                        submit.setText("\u6b63\u5728\u63d0\u4ea4\u2026");
                        long userId = host9.generation;
                        // A missing token is sent as an empty string, userId is taken from the
                        // host's generation field, and the invite code is parsed again for the
                        // task.
                        String token = host9.prefs.getString("accessToken", "");
                        String reason = AppUpdateStates.trimmedText(reasonInput);
                        host9.backgroundExecutor.execute(new V2ActionTask(host9, token, AuthPrefs.parseInviteCode(code), reason, userId, submit, status, 6));
                    }
                }
                return;
            }
        }
    }
}
