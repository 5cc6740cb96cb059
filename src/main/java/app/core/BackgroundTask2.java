/*
 * Runs one of several jobs for MainActivity, chosen by the action code. Actions 1 to 3 make
 * blocking network calls through activity.requestWithRefresh and then post their UI follow-up with
 * runOnUiThread. Actions 0, 4 and the default branch work directly on views, so they must run on
 * the UI thread. In every network branch, both exceptions and unsuccessful responses end in the
 * single catch, which reports through activity.postToast with a prefix for that action. The text
 * field is an email, a prompt, a redeem code or a message, depending on the action.
 */
package app.core;

import android.widget.Toast;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.MainActivity;

import java.util.Locale;

import org.json.JSONObject;

public final class BackgroundTask2 implements Runnable {
    /**
     * Selects the branch in run(): 0 shows a toast, 1 sends an email code, 2 generates content, 3
     * redeems a code, 4 returns to tab 0, and any other value opens the membership screen (this
     * class posts itself with 5 for that).
     */
    public final int action;
    public final MainActivity activity;
    /**
     * Actions 1 to 3 call trim() inside their try block, so a null text there ends as a caught
     * NullPointerException and a failure toast.
     */
    public final String text;

    public BackgroundTask2(MainActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.setLoading(false);
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                return;
            case 1:
                try {
                    String normalizedEmail = text.trim();
                    JSONObject body = new JSONObject();
                    body.put("email", normalizedEmail);
                    body.put("create_user", false);
                    ApiResponse response = activity.requestWithRefresh("POST", "/api/v1/auth/supabase/otp", body, false);
                    // Turning an unsuccessful response into an exception lets the one catch block
                    // report server errors and transport errors the same way.
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException(response.getErrorMessage());
                    }
                    // The UI follow-up is posted only after the server accepted the request.
                    activity.runOnUiThread(new MainActivityTask(activity, 8));
                    return;
                } catch (Exception error) {
                    activity.postToast("验证码发送失败：" + MainActivity.errorMessage(error));
                    return;
                }
            case 2:
                try {
                    String userPrompt = text.trim();
                    JSONObject body = new JSONObject();
                    body.put("topic", userPrompt);
                    body.put("industry", "通用行业");
                    body.put("identity", "个人创作者");
                    // Falls back to "自动判断" when noteType is null or only whitespace.
                    body.put("noteType", activity.noteType != null && hasVisibleText(activity.noteType) ? activity.noteType : "自动判断");
                    body.put("purpose", "获客内容");
                    ApiResponse response = activity.requestWithRefresh("POST", "/api/v1/contents", body, true);
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException(response.getErrorMessage());
                    }
                    activity.runOnUiThread(new MainActivityTask(activity, 7));
                    return;
                } catch (Exception error) {
                    activity.postToast("生成失败：" + MainActivity.errorMessage(error));
                    return;
                }
            case 3:
                try {
                    String redeemCode = text.trim();
                    JSONObject body = new JSONObject();
                    // The prefix test upper-cases with Locale.ROOT, so a lowercase "bbai-coin-…"
                    // code also goes to the quota booster endpoint, whatever the device locale.
                    body.put("code", redeemCode);
                    // Coin codes go to the quota booster endpoint, all others are card codes
                    ApiResponse response = activity.requestWithRefresh(
                            "POST",
                            redeemCode.toUpperCase(Locale.ROOT).startsWith("BBAI-COIN") ? "/api/v1/quota-boosters" : "/api/v1/card-codes/redeem",
                            body,
                            true
                    );
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException(response.getErrorMessage());
                    }
                    // If the success body is not valid JSON, this line throws and the user sees
                    // the failure toast even though the server reported success.
                    JSONObject responseJson = new JSONObject(response.body);
                    JSONObject data = responseJson.optJSONObject("data");
                    // This default text stays when "data" or "redemption" is missing, or when
                    // redemption has neither coinAmount nor a non-blank planName.
                    String redeemMessage = "兑换成功，权益与额度已更新";
                    if (data != null) {
                        JSONObject redemption = data.optJSONObject("redemption");
                        // coinAmount takes precedence over planName; for example {"coinAmount":50}
                        // produces "兑换成功：已增加 50 爆爆币".
                        if (redemption != null && redemption.has("coinAmount")) {
                            redeemMessage = "兑换成功：已增加 " + redemption.optInt("coinAmount", 0) + " 爆爆币";
                        } else if (redemption != null && hasVisibleText(redemption.optString("planName", ""))) {
                            redeemMessage = "兑换成功：" + redemption.optString("planName");
                        }
                    }
                    // Action 5 is not a named case, so it falls to the default branch, which
                    // toasts this message, reloads and opens the membership screen.
                    activity.runOnUiThread(new BackgroundTask2(activity, redeemMessage, 5));
                    return;
                } catch (Exception error) {
                    activity.postToast("卡密兑换失败：" + MainActivity.errorMessage(error));
                    return;
                }
            case 4:
                // Sets the tab before rebuilding the layout so the rebuilt layout uses tab 0, then
                // reloads data. A toast appears only when text is non-null.
                activity.setLoading(false);
                activity.currentTab = 0;
                activity.buildMainLayout();
                activity.reloadData();
                if (text != null) {
                    activity.showToast(text);
                    return;
                }
                return;
            default:
                activity.setLoading(false);
                activity.showToast(text);
                activity.reloadData();
                activity.startActivity(BusinessToolsActivity.createIntent(activity, "membership"));
        }
    }

    // True when the text contains at least one non-whitespace code point
    private static boolean hasVisibleText(String text) {
        // Steps by Character.charCount so a surrogate pair is read as one code point. An empty
        // string returns false.
        int length = text.length();
        for (int index = 0; index < length; ) {
            int codePoint = text.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
            index += Character.charCount(codePoint);
        }
        return false;
    }
}
