/*
 * Runs one of three account actions chosen by kind. The class does not pick a thread: the requests
 * run on whatever thread calls run, and every UI change is handed to activity.runOnUiThread. The
 * OTP path posts the email with create_user false and, depending on the response, goes on to a
 * TaskRunnable, a CodeSendTask or a PreviewErrorTask. The balance path reads growth points and
 * passes the balance and lifetime spending to PreviewUiTask. A balance failure comes back into
 * this class through the four-argument constructor, whose default branch changes the view only if
 * the container, the activity lifecycle and the stored token still match.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.core.ApiResponse;
import app.core.TaskRunnable;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.Locale;

import org.json.JSONObject;

/**
 * kind 0 requests an email OTP, kind 1 loads the coin balance, and other kinds show the balance
 * failure state. The emailOrToken field holds the address for kind 0. For kinds 1 and 2 it is the token
 * sent with the request and compared with the stored accessToken.
 */
public final class AccountTask implements Runnable {
    public final int kind;
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final String emailOrToken;
    public final Button button;

    /**
     * Builds the failure-display task: kind is fixed at 2, so run goes to the default branch.
     */
    public AccountTask(V2PreviewActivity activity, LinearLayout container, String token, Button button) {
        this.kind = 2;
        this.activity = activity;
        this.container = container;
        this.emailOrToken = token;
        this.button = button;
    }

    /**
     * General constructor. Any kind other than 0 or 1 also goes to the default branch.
     */
    public AccountTask(V2PreviewActivity activity, String emailOrToken, LinearLayout container, Button button, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.emailOrToken = emailOrToken;
        this.container = container;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", emailOrToken);
                    body.put("create_user", false);
                    ApiResponse result = ApiClient.post("/api/v1/auth/supabase/otp", null, body);
                    boolean userExists = false;
                    // On a 422, the body's error_code is read, falling back to code when
                    // error_code is absent. A match sets userExists, which sends control to
                    // TaskRunnable kind 10 instead of the throw. An unparsable body leaves the
                    // flag false, so the response is then judged by isSuccessStatus alone.
                    if (result.statusCode == 422) {
                        try {
                            JSONObject json = new JSONObject(result.body);
                            userExists = "otp_disabled".equals(json.optString("error_code", json.optString("code", "")));
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    // The flag is checked before the status, so a 422 carrying that code never
                    // reaches the throw below.
                    if (userExists) {
                        activity.runOnUiThread(new TaskRunnable(activity, container, button, 10));
                    } else if (!result.isSuccessStatus()) {
                        throw new IllegalStateException(result.extractErrorMessage());
                    } else {
                        activity.runOnUiThread(new CodeSendTask(activity, button, 0));
                    }
                } catch (Exception e) {
                    // Thrown status errors and JSON errors both end here, and PreviewErrorTask
                    // kind 5 gets the exception on the UI thread.
                    activity.runOnUiThread(new PreviewErrorTask(activity, button, e, 5));
                }
                break;
            }
            case 1: {
                try {
                    ApiResponse result = ApiClient.get("/api/v1/growth", emailOrToken);
                    if (!result.isSuccessStatus()) {
                        throw new IllegalStateException(result.extractErrorMessage());
                    }
                    JSONObject body = new JSONObject(result.body);
                    JSONObject data = body.optJSONObject("data");
                    // A missing data object and a missing points object both become null, so one
                    // check covers both.
                    JSONObject points = data != null ? data.optJSONObject("points") : null;
                    if (points == null) {
                        throw new IllegalStateException("爆爆币账户返回为空");
                    }
                    int balance = AppHelpers.toCoinBalance(points.opt("balance"));
                    // An absent or JSON-null lifetimeSpent shows a dash. Otherwise the value is
                    // grouped with the CHINA locale, e.g. 12345 becomes 12,345.
                    String spentLifetime = points.has("lifetimeSpent") && !points.isNull("lifetimeSpent")
                            ? String.format(Locale.CHINA, "%,d", AppHelpers.toCoinBalance(points.opt("lifetimeSpent"))) : "—";
                    activity.runOnUiThread(new PreviewUiTask(activity, container, emailOrToken, balance, spentLifetime));
                } catch (Exception e) {
                    // Show the failure state on the UI thread
                    activity.runOnUiThread(new AccountTask(activity, container, emailOrToken, button));
                }
                break;
            }
            default: {
                // Drops a stale failure: nothing changes if the activity has switched its
                // contentLayout, is finishing or destroyed, or now stores a different accessToken
                // than the one used for the request.
                if (activity.contentLayout == container && !activity.isFinishing() && !activity.isDestroyed()
                        && emailOrToken.equals(activity.prefs.getString("accessToken", ""))) {
                    // balanceView and button are each null-checked, so a page without them still
                    // runs the rest of the branch.
                    if (activity.balanceView != null) {
                        activity.balanceView.setTextSize(16.0f);
                        activity.balanceView.setTextColor(UiStyles.colorGray);
                        activity.balanceView.setText("余额暂未读取");
                    }
                    if (button != null) {
                        button.setText("爆爆币读取失败，点击重试");
                        button.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
    }
}
