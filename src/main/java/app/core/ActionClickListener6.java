/*
 * Dispatches a click to one of eleven behaviours, codes 0 to 9 plus a default, chosen by the
 * action code fixed at construction. Each branch casts the host activity and the two untyped
 * payloads to the types it expects, so a listener built with a payload that does not match its
 * action fails with ClassCastException on click. Some branches finish their work inline: clipboard
 * copies, dialogs and navigation. Others disable a button or set a loading state, then hand a task
 * to the activity's executor.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.DialogChoiceListener;
import app.ui.DialogClickListener2;
import app.ui.JobTracker;
import app.ui.PreviewTask5;
import app.ui.ReferrerChange;
import app.ui.StringPair;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2InvitationActivity;
import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

import org.json.JSONObject;

public final class ActionClickListener6 implements View.OnClickListener {
    public final Activity activity;
    /**
     * Type and meaning depend on action, for example a StringPair, a LinearLayout, a JSON snapshot
     * or an EditText; it is cast inside each branch.
     */
    public final Object payloadA;
    /**
     * Second payload, also cast per action: a Button, a String, a Spinner, an AlertDialog and so
     * on.
     */
    public final Object payloadB;
    public final int action;
    public ActionClickListener6(Activity activity, Object moment, Object text, int action) {
        this.action = action;
        this.activity = activity;
        this.payloadA = moment;
        this.payloadB = text;
    }
    /**
     * Host and payloads are read fresh on each click and nothing is cached between clicks, so the
     * same listener can fire repeatedly.
     */
    @Override public final void onClick(View view) {
final Activity host = this.activity;
 switch (action) {
case 9: {
// Copies the second element of the pair to the clipboard under a fixed label, then replaces the
// text of the Button payload so the result shows on screen as well as in a toast.
V2ReferralActivity activity=(V2ReferralActivity)host; ClipboardManager clip=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE); clip.setPrimaryClip(ClipData.newPlainText("DemoApp\u9080\u8bf7\u94fe\u63a5", ((StringPair)payloadA).second)); ((Button)payloadB).setText("\u5df2\u590d\u5236\u9080\u8bf7\u94fe\u63a5"); Toast.makeText( activity, "\u9080\u8bf7\u94fe\u63a5\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
 break;
}
            case 3: {
((V2AgentCenterActivity)host).showInviteSection((LinearLayout)payloadA, (String)payloadB);
 break;
}
            case 8: {
// Returns without doing anything when no access token is available or the button is already
// disabled. Disabling the button before queueing PreviewTask5 keeps a second click from starting
// another task. jobId and model are read with optString, so a missing key gives an empty string
// rather than an exception.
V2PreviewActivity activity=(V2PreviewActivity)host; final String token = activity.requireAccessToken(); if (token==null) { return; }  Object snapshot=payloadA; final Button button=(Button)payloadB; if(!button.isEnabled()) { return; } LinearLayout contents=activity.contentLayout; final JSONObject current=(JSONObject)snapshot; final String job=current.optString("jobId"),model=current.optString("model"); button.setEnabled(false);button.setText("\u6b63\u5728\u6838\u5bf9\u539f\u4efb\u52a1\u2026"); activity.backgroundExecutor.execute(new PreviewTask5(activity,job,model,current,token,contents,button));
 break;
}
            case 1: {
// notes are copied as text; other assets with a non-blank url are downloaded
MainActivity activity = (MainActivity) host; DraftSnippet pair=(DraftSnippet) payloadA; boolean note = "note".equals(pair.type); String caption = pair.title;
 // Notes, and any asset whose url is empty or only whitespace, skip the download and fall through
 // to the copy below.
 if (!note) { String text = pair.url; int length = text.length(); int index = 0;
 // Walks code points until the first non-whitespace one, which makes the url count as non-blank.
 // The download is then tried and the method returns, so the copy below never runs for it. Video
 // assets get an .mp4 suffix and every other type gets .png. Any exception from the downloader
 // becomes a toast instead of leaving the click handler.
 while (index < length) { int codePoint = text.codePointAt(index); if (!Character.isWhitespace(codePoint)) { try { AssetDownloader.downloadAsset(activity, text, caption, "video".equals(pair.type) ? ".mp4" : ".png", activity.accessToken); activity.showToast("\u5df2\u63d0\u4ea4\u4e0b\u8f7d\u8bf7\u6c42\uff0c\u6587\u4ef6\u68c0\u67e5\u901a\u8fc7\u540e\u5f00\u59cb\u4fdd\u5b58"); } catch (Exception error) { activity.showToast("\u4e0b\u8f7d\u5931\u8d25\uff1a".concat(MainActivity.errorMessage(error))); } return; } index += Character.charCount(codePoint); } }
 // The clip text is the title, a blank line, then payloadB. A null title or payloadB shows up as
 // the word null. When the clipboard service is unavailable, the else branch shows a failure toast
 // instead.
 String content = caption + "\n\n" +(String)payloadB; ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE); if (clipboard != null) { clipboard.setPrimaryClip(ClipData.newPlainText("DemoApp\u8d44\u4ea7", content==null?"":content)); activity.showToast("\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f"); }
 else { activity.showToast("\u590d\u5236\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"); }
 break;
}
            case 4: {
// Does nothing while the activity's binding flag is set. Otherwise a confirmation dialog opens.
// Only the positive button carries a DialogChoiceListener built from the Button and string
// payloads; the negative button's null listener just closes the dialog.
final V2InvitationActivity activity=(V2InvitationActivity)host; if (activity.binding) { break; } new AlertDialog.Builder(activity) .setTitle("\u505c\u6b62\u672c\u673a\u91cd\u8bd5\uff1f") .setMessage("\u53ea\u79fb\u9664\u6b64\u8d26\u53f7\u5728\u672c\u673a\u4fdd\u5b58\u7684\u5f85\u786e\u8ba4\u7801\uff0c\u4e0d\u4f1a\u64a4\u9500\u670d\u52a1\u5668\u4e0a\u53ef\u80fd\u5df2\u7ecf\u751f\u6548\u7684\u5f52\u5c5e\u3002\u66f4\u6362\u63a8\u8350\u4eba\u8bf7\u5728\u201c\u6211\u7684\u63a8\u8350\u201d\u63d0\u4ea4\u7533\u8bf7\u3002") .setNegativeButton("\u7ee7\u7eed\u4fdd\u7559", null) .setPositiveButton("\u79fb\u9664\u672c\u673a\u5f85\u529e",new DialogChoiceListener(activity,(Button)payloadA,(String)payloadB,0))
 .show();
 break;
}
            case 5: {
// Navigates to the creation screen only when canRefreshAssets returns true for the given layout
// and tracker.
V2PreviewActivity activity=(V2PreviewActivity)host; if (activity.canRefreshAssets((LinearLayout)payloadA,(JobTracker)payloadB)) { activity.navigateTo("creation"); }
 break;
}
            case 0: {
// The spinner position indexes a three-entry array, so it must be 0, 1 or 2: position 0 gives
// today, 1 gives 7days and 2 gives 30days.
BusinessToolsActivity activity=(BusinessToolsActivity)host; String industry =AppUpdateStates.readText((EditText)payloadA); int length = industry.length(); int index = 0;
 // The industry text passed to TaskRunnable is exactly what readText returned; only the emptiness
 // test looks past whitespace. Loading is switched on before the task is queued.
 while (index < length) { int codePoint = industry.codePointAt(index); if (!Character.isWhitespace(codePoint)) { final String window = new String[]{"today","7days","30days"}[((Spinner)payloadB).getSelectedItemPosition()]; activity.setLoading(true); activity.executor.execute(new TaskRunnable((Object) activity,(Object) industry,(Object) window,0)); return; } index += Character.charCount(codePoint); }
 // Reached only when the industry text is empty or all whitespace.
 activity.toast("\u8bf7\u5148\u8f93\u5165\u884c\u4e1a\u3001\u4ea7\u54c1\u6216\u60f3\u6cd5");
 break;
}
            case 6: {
// Three known category strings each choose their own option list. Any other category falls to the
// fourth list. The array shown in the dialog is the same one handed to DialogClickListener2,
// together with the category and the target TextView.
final V2PreviewActivity activity=(V2PreviewActivity)host; final String category=(String)payloadA;TextView target=(TextView)payloadB;String[] options; switch (category) { case "\u521b\u4f5c\u8eab\u4efd": options=new String[]{"\u4e2a\u4eba\u521b\u4f5c\u8005","\u65c5\u884c\u535a\u4e3b","\u5546\u5bb6","\u5185\u5bb9\u8fd0\u8425"}; break; case "\u6240\u5c5e\u884c\u4e1a": options=new String[]{"\u901a\u7528\u884c\u4e1a","\u65c5\u6e38 \u00b7 \u751f\u6d3b\u65b9\u5f0f","\u9910\u996e\u7f8e\u98df","\u65f6\u5c1a\u7a7f\u642d","\u5bb6\u5c45\u5bb6\u88c5"}; break; case "\u76ee\u6807\u53d7\u4f17": options=new String[]{"\u76f8\u5173\u7528\u6237","\u6f5c\u5728\u5ba2\u6237","\u5e74\u8f7b\u4eba\uff0818-35\u5c81\uff09","\u672c\u5730\u6d88\u8d39\u8005"}; break; default: options=new String[]{"\u81ea\u52a8\u5224\u65ad","\u56fe\u6587\u7b14\u8bb0","\u4ea7\u54c1\u79cd\u8349","\u7ebf\u7d22\u83b7\u5ba2","\u7ecf\u9a8c\u5206\u4eab"}; break; } new AlertDialog.Builder(activity) .setTitle(category) .setItems(options, new DialogClickListener2(activity,category,options,target)) .setNegativeButton("\u53d6\u6d88", null) .show();
 break;
}
            case 7: {
// Passes the image Uri and its title straight to the activity's delete dialog.
final V2PreviewActivity activity=(V2PreviewActivity)host;Uri image=(Uri)payloadA;String title=(String)payloadB;activity.showDeleteDialog(image,title);
 break;
}
            case 2: {
// When the code holds a non-whitespace code point, the input dialog is dismissed before loading
// starts and BackgroundTask2 is queued with mode 3. Otherwise the dialog stays open and a toast
// asks for input.
MainActivity activity = (MainActivity)host; AlertDialog dialog = (AlertDialog)payloadB; String code = AppUpdateStates.readText((EditText)payloadA); int length = code.length(); int index = 0;
 while (index < length) { int codePoint = code.codePointAt(index); if (!Character.isWhitespace(codePoint)) { dialog.dismiss(); activity.setLoading(true); activity.executor.execute(new BackgroundTask2(activity, code, 3)); return; } index += Character.charCount(codePoint); }
 activity.showToast("\u8bf7\u5148\u8f93\u5165\u5361\u5bc6");
 break;
}
            default: {
// The reason is trimmed, and a blank reason never reaches submitRequest, which is always called
// with false here.
V2ReferralActivity activity=(V2ReferralActivity)host; String reason=((EditText)payloadA).getText().toString().trim(); if (reason.isEmpty()) { Toast.makeText(activity, "\u8bf7\u586b\u5199\u7533\u8bc9\u539f\u56e0", Toast.LENGTH_SHORT).show(); } else { activity.submitRequest(((ReferrerChange)payloadB).requestId, reason, false); }
 break;
}
}
}
}
