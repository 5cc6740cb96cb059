/*
 * Finishes one of two follow-ups. Mode 0 rebuilds the agent center's real-name status block. Any
 * other mode clears a pending invitation preference and posts the outcome back to the invitation
 * screen.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2InvitationActivity;

public final class ResultUpdateTask implements Runnable {

    public final Object payload;

    public final String token;

    public final Object target;

    public final long id;

    public final Activity activity;

    public final int mode;

    public ResultUpdateTask(Activity activity, long id, String token, Object target, Object payload, int mode) {
        
        this.mode = mode;
        this.activity = activity;
        this.id = id;
        this.token = token;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                V2AgentCenterActivity activity2 = (V2AgentCenterActivity)activity;
                // The block is rebuilt only for the current session and token. A stale result
                // leaves the layout untouched.
                if (!activity2.isSessionCurrent(id, token)) return;
                LinearLayout linearLayout = (LinearLayout)target;
                linearLayout.removeAllViews();
                activity2.addWithTopMargin(linearLayout, activity2.createText("实名状态", 18, UiStyles.colorInk, true), 0);
                TextFields textFields = (TextFields)payload;
                String status = textFields.title;
                // A null status, or one other than the three handled values, shows the unverified
                // label.
                String statusLabel = "未认证";
                if (status != null) {
                    switch (status) {
                        case "verified": {
                            statusLabel = "已认证";
                            break;
                        }
                        case "pending": {
                            statusLabel = "审核中";
                            break;
                        }
                        case "rejected": {
                            statusLabel = "未通过";
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Only "verified" is shown in mint. Pending, rejected and unknown statuses all use
                // coral.
                int statusColor = "verified".equals(status) ? UiStyles.colorMint : UiStyles.colorCoral;
                activity2.addWithTopMargin(linearLayout, activity2.createText(statusLabel, 20, statusColor, true), 12);
                if ("rejected".equals(status)) {
                    // The rejection reason is taken from the key field of the TextFields payload.
                    // The reason line is added only when the status is "rejected" and that field
                    // is non-null.
                    String reason = textFields.key;
                    if (reason != null) {
                        String reasonText = "未通过原因：".concat(reason);
                        activity2.addWithTopMargin(linearLayout, activity2.createText(reasonText, 13, UiStyles.colorCoral, false), 8);
                    }
                }
                // Verified users get a "view" label and everyone else gets a "go to verification"
                // label. Both use the same click listener in mode 1, bound to this session id and
                // token.
                String buttonText = "verified".equals(status) ? "查看实名认证" : "前往实名认证";
                Button button = UiStyles.createSecondaryButton(activity2, buttonText);
                button.setMinHeight(UiStyles.dpToPx(activity2, 48));
                button.setOnClickListener(new AgentRealnameClickListener(activity2, id, token, 1));
                activity2.addWithTopMargin(linearLayout, button, 16);
                return;
            }
            default: {
                V2InvitationActivity activity3 = (V2InvitationActivity)activity;
                boolean removed;
                if (activity3.isCurrentRequest(id, token)) {
                    SharedPreferences sharedPreferences = activity3.pendingPrefs;
                    String prefKey = (String)payload;
                    String storedValue = sharedPreferences.getString(prefKey, "");
                    // The key is removed only when the request is still current, the stored value
                    // equals target, and commit succeeds. Example: a stored value "abc" with
                    // target "abd" leaves the preference in place and sets removed to false.
                    if (((String)target).equals(storedValue) && activity3.pendingPrefs.edit().remove(prefKey).commit()) {
                        removed = true;
                    } else {
                        removed = false;
                    }
                } else {
                    removed = false;
                }
                // The outcome is posted even when nothing was removed, so the invitation screen
                // always gets a response for this request.
                Runnable runnable = new ActivityActionRunnable(activity3, id, token, removed, 0);
                activity3.mainHandler.post(runnable);
            }
        }
    }
}
