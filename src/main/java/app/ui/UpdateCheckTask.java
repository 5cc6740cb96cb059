/*
 * Checks for an app update in two steps carried by the same class. The constructor that takes a
 * source string sets the check step. That step reads the local signing hash, fetches the release
 * JSON, turns it into a FeedItem, maps the verdict to a numbered state and records check times and
 * pending-update values in SharedPreferences. It then posts a new instance built for the UI step,
 * carrying the result, through runOnUiThread. The UI step shows a new-version dialog for state 2
 * and, for manual checks only, an informational dialog for any other state.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import app.core.AppUpdateStates;
import app.core.DialogActionListener;
import app.core.FeedItem;
import app.core.MediaUtils;
import app.core.TaggedValue;
import app.core.VersionCookieHandler;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    /**
     * 1 for the check step and 0 for the UI step. Each constructor fixes the value, and run
     * switches on it, so any value other than 0 runs the check.
     */
    public final int mode;
    public final V2PreviewActivity activity;
    public final SharedPreferences prefs;
    /**
     * A String label in the check step, used only in the log, or a TaggedValue result in the UI
     * step. Each branch casts it to the type its constructor stored.
     */
    public final Object source;
    public final boolean manual;
    public final LinearLayout container;

    public UpdateCheckTask(V2PreviewActivity activity, SharedPreferences prefs, String source, boolean manual, LinearLayout container) {
        mode = 1;
        this.activity = activity;
        this.prefs = prefs;
        this.source = source;
        this.manual = manual;
        this.container = container;
    }

    public UpdateCheckTask(V2PreviewActivity activity, boolean manual, LinearLayout container, TaggedValue originalResult, SharedPreferences prefs) {
        mode = 0;
        this.activity = activity;
        this.manual = manual;
        this.container = container;
        source = originalResult;
        this.prefs = prefs;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                {
                    // The flag is cleared before any early return, so it never stays set once a
                    // result arrives, even when the activity is closing.
                    activity.refreshing = false;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // A manual result is dropped when the activity's content layout is no longer
                    // the container this check started from, compared by reference.
                    if (manual && activity.contentLayout != container) {
                        return;
                    }
                    TaggedValue result = (TaggedValue) source;
                    int resultState = result.tag;
                    // Only state 2 leads to the update dialog. Other states show a message only
                    // for manual checks; automatic checks end silently.
                    if (resultState != 2) {
                        if (manual) {
                            Log.d("AppUpdate", "update manual result shown state=".concat(AppUpdateStates.valueOf(resultState)));
                            String message;
                            // The message is picked by AppUpdateStates.ordinal, not the raw tag.
                            // Case 1 and any unlisted value fall to the network-error text.
                            switch (AppUpdateStates.ordinal(resultState)) {
                                case 0:
                                    message = "当前为测试版本，正式版下载待开放。";
                                    break;
                                case 2:
                                    message = "当前已是最新版本。";
                                    break;
                                case 3:
                                    message = "新版本暂不支持当前安卓系统，请继续使用当前版本。";
                                    break;
                                case 4:
                                    message = "正式版下载暂未开放，请稍后再试。";
                                    break;
                                default:
                                    message = "暂时无法检查更新，请检查网络后重试。";
                                    break;
                            }
                            new AlertDialog.Builder(activity)
                                .setTitle("检查更新")
                                .setMessage(message)
                                .setPositiveButton("知道了", null)
                                .show();
                        }
                        return;
                    }
                    FeedItem item = (FeedItem) result.value;
                    boolean mandatory = item != null && item.mandatory;
                    // Automatic prompts for optional updates wait until the stored laterUntil
                    // time; with nothing stored, the default 0 is always in the past. Manual
                    // checks and mandatory updates skip this wait.
                    if (!manual && !mandatory && System.currentTimeMillis() < prefs.getLong("laterUntil", 0L)) {
                        Log.d("AppUpdate", "update dialog suppressed: laterUntil not expired mandatory=" + mandatory);
                        return;
                    }
                    String notes;
                    // Without release notes a default line is shown. Otherwise each release note becomes
                    // one line.
                    if (item.releaseNotes.isEmpty()) {
                        notes = "体验新版功能与优化。";
                    } else {
                        notes = String.join("\n", item.releaseNotes);
                    }
                    StringBuilder message = new StringBuilder();
                    message.append(notes);
                    message.append("\n\n下载后按手机提示确认安装，账号数据保持同步。");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("发现新版本 ".concat(item.versionName))
                        .setMessage(message.toString());
                    // A mandatory update gets no postpone button, only the download button.
                    if (!mandatory) {
                        builder.setNegativeButton("稍后提醒", new DialogActionListener(item, prefs, 4));
                    }
                    builder.setPositiveButton("下载更新", new UpdateDialogListener(activity, item, 0));
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new DismissCallback(activity, 1));
                    // The open-dialog flag is set, and the dismiss callback attached, before the
                    // dialog is shown.
                    activity.dialogOpen = true;
                    Log.d("AppUpdate", "update dialog shown version=" + item.versionName
                        + " code=" + item.versionCode + " mandatory=" + mandatory);
                    dialog.show();
                    break;
                }
            default:
                {
                    // If reading the signing hash fails, it stays null, and the release comparison
                    // below then gives state 6.
                    String sha256 = null;
                    try {
                        sha256 = MediaUtils.getSigningSha256(activity);
                    } catch (Exception ignored) {}
                    String packageName = activity.getPackageName();
                    boolean trustedAppId = "cn.brarolix.app".equals(packageName);
                    int sdk = Build.VERSION.SDK_INT;
                    TaggedValue result;
                    // A package name other than the expected one gives state 1 without any network
                    // request.
                    if (!trustedAppId) {
                        result = new TaggedValue(1, (Object) null);
                    } else {
                        // State 6 is returned without fetching when the default CookieHandler is
                        // not a VersionCookieHandler.
                        if (!(CookieHandler.getDefault() instanceof VersionCookieHandler)) {
                            result = new TaggedValue(6, (Object) null);
                        } else {
                            try {
                                // The base address comes from the brarolix.baseUrl system property
                                // when it is set. A null fetch result gives state 5.
                                String json = MediaUtils.fetchJson(app.core.ApiClient.openConnection(System.getProperty("brarolix.baseUrl", "https://updates.example") + "/downloads/android/version.json"));
                                if (json == null) {
                                    result = new TaggedValue(5, (Object) null);
                                } else {
                                    JSONObject object = new JSONObject(json);
                                    // Only an explicit false for published counts as unpublished.
                                    // A missing key makes opt return null, and parsing continues.
                                    if (Boolean.FALSE.equals(object.opt("published"))) {
                                        result = new TaggedValue(5, (Object) null);
                                    } else {
                                        // Copies the top-level keys into a map and turns each
                                        // JSONArray value into an ArrayList of its elements.
                                        // Values nested deeper stay as JSON types.
                                        HashMap values = new HashMap();
                                        Iterator keys = object.keys();
                                        while (keys.hasNext()) {
                                            String key = (String) keys.next();
                                            Object value = object.get(key);
                                            if (value instanceof JSONArray) {
                                                ArrayList items = new ArrayList();
                                                JSONArray array = (JSONArray) value;
                                                for (int index = 0; index < array.length(); index++) {
                                                    items.add(array.get(index));
                                                }
                                                value = items;
                                            }
                                            values.put(key, value);
                                        }
                                        FeedItem feedItem = MediaUtils.parseRelease(values);
                                        // The release counts only if the local signing hash is 64
                                        // hex digits and equals the release sha256 ignoring case. Any
                                        // mismatch gives state 6.
                                        if (feedItem != null && sha256 != null && sha256.matches("[a-fA-F0-9]{64}")
                                            && feedItem.sha256.equalsIgnoreCase(sha256)) {
                                            // Verdicts 1 to 5 become state names and then a state
                                            // number via AppUpdateStates.valueOf. Any other
                                            // verdict throws NullPointerException, which the catch
                                            // below turns into state 6.
                                            int verdict = MediaUtils.checkRelease(feedItem, packageName, sdk);
                                            String verdictName;
                                            switch (verdict) {
                                                case 1:
                                                    verdictName = "AVAILABLE";
                                                    break;
                                                case 2:
                                                    verdictName = "UP_TO_DATE";
                                                    break;
                                                case 3:
                                                    verdictName = "INCOMPATIBLE";
                                                    break;
                                                case 4:
                                                    verdictName = "QA_BUILD";
                                                    break;
                                                case 5:
                                                    verdictName = "UNPUBLISHED";
                                                    break;
                                                default:
                                                    throw new NullPointerException();
                                            }
                                            result = new TaggedValue(AppUpdateStates.valueOf(verdictName), feedItem);
                                        } else {
                                            result = new TaggedValue(6, (Object) null);
                                        }
                                    }
                                }
                            } catch (Exception error) {
                                result = new TaggedValue(6, (Object) null);
                            }
                        }
                    }
                    long nowMillis = System.currentTimeMillis();
                    int resultTag = result.tag;
                    // lastCheck is stamped for every state except 6.
                    if (resultTag != 6) {
                        prefs.edit().putLong("lastCheck", nowMillis).apply();
                    }
                    FeedItem item = (FeedItem) result.value;
                    // State 3 records lastUpToDateAt and drops the pending values. State 2 with an
                    // item stores its version code and mandatory flag. Other states except 6 drop
                    // the pending values, and state 6 leaves them as they were.
                    if (resultTag == 3) {
                        prefs.edit().putLong("lastUpToDateAt", nowMillis).remove("pendingUpdateCode").remove("pendingUpdateMandatory").apply();
                    } else if (resultTag == 2 && item != null) {
                        prefs.edit().putLong("pendingUpdateCode", item.versionCode).putBoolean("pendingUpdateMandatory", item.mandatory).apply();
                    } else if (resultTag != 6) {
                        prefs.edit().remove("pendingUpdateCode").remove("pendingUpdateMandatory").apply();
                    }
                    long remoteCode = item == null ? -1 : item.versionCode;
                    Log.d(
                        "AppUpdate",
                        new StringBuilder()
                            .append("update check result state=")
                            .append(AppUpdateStates.valueOf(resultTag))
                            .append(" remoteCode=")
                            .append(remoteCode)
                            .append(" localCode=")
                            .append(40)
                            .append(" mandatory=")
                            .append(item != null && item.mandatory)
                            .append(" source=")
                            .append((String) source)
                            .toString()
                    );
                    // A new task in mode 0 carries the result, the manual flag, the container and
                    // the prefs to the UI thread.
                    activity.runOnUiThread(new UpdateCheckTask(activity, manual, container, result, prefs));
                    break;
                }
        }
    }
}
