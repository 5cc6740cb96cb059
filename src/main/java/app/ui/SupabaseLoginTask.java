/*
 * Sends the email with either a one-time code to the verify endpoint or a password to the
 * password-grant token endpoint, then reads the access and refresh tokens from the JSON reply. It
 * then calls the session endpoint with the access token. The login is accepted only when the token
 * reply's user id matches that session's user id and the account email matches the one entered,
 * ignoring case.
 */
package app.ui;

import android.widget.Button;
import android.widget.LinearLayout;

import app.core.ApiResponse;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

/**
 * Runs off the UI thread. It logs in by password or one-time code, checks the returned account,
 * and always hands the outcome to the UI thread: an AccountActionTask on success, or a
 * LoginFailureTask carrying the error.
 */
public final class SupabaseLoginTask implements Runnable {
    public final V2PreviewActivity activity;
    public final String email;
    /**
     * True selects code verification; false means secret is a password.
     */
    public final boolean otpMode;
    public final String secret;
    public final LinearLayout container;
    public final String hint;
    public final Button loginButton;

    public SupabaseLoginTask(V2PreviewActivity activity, String email, boolean otpMode,
                             String secret, LinearLayout container, String hint, Button loginButton) {
        this.activity = activity;
        this.email = email;
        this.otpMode = otpMode;
        this.secret = secret;
        this.container = container;
        this.hint = hint;
        this.loginButton = loginButton;
    }

    @Override
    public void run() {
        ApiClient api = activity.apiClient;
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            String path;
            if (otpMode) {
                body.put("token", secret);
                body.put("type", "email");
                path = "/api/v1/auth/supabase/verify";
            } else {
                body.put("password", secret);
                path = "/api/v1/auth/supabase/token?grant_type=password";
            }
            // The second argument is null here; on the session call below it carries the access
            // token.
            ApiResponse r = api.post(path, null, body);
            if (!r.isSuccessStatus()) {
                throw new IllegalStateException(r.extractErrorMessage());
            }
            // A missing refresh token becomes an empty string and is passed on as is.
            JSONObject token = new JSONObject(r.body);
            String access = token.optString("access_token", "");
            String refresh = token.optString("refresh_token", "");
            // The access token must contain at least one non-whitespace code point.
            boolean blank = true;
            for (int index = 0; index < access.length(); ) {
                int codePoint = access.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    blank = false;
                    break;
                }
                index += Character.charCount(codePoint);
            }
            if (blank) {
                throw new IllegalStateException("登录返回缺少访问令牌");
            }
            // The session reply is parsed by parseSessionUserId, and the result is compared with
            // the user id from the token reply.
            String sessionUserId = V2PreviewActivity.parseSessionUserId(api.post("/api/v1/auth/session", access, null));
            JSONObject user = token.optJSONObject("user");
            String accountEmail = user == null ? "" : user.optString("email", "");
            String id = user == null ? "" : user.optString("id", "");
            // The id must be UUID-shaped, in any case, with version digit 1-5 and variant 8, 9, a
            // or b. A missing user leaves both strings empty, which fails.
            if (user == null
                    || !id.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[1-5][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                    || !id.equals(sessionUserId)
                    || !email.equalsIgnoreCase(accountEmail)) {
                throw new IllegalStateException("登录账号尚未确认，请重新登录");
            }
            activity.runOnUiThread(new AccountActionTask(
                activity, container, hint, access, refresh, accountEmail, loginButton, otpMode));
            return;
        } catch (Exception error) {
            activity.runOnUiThread(new LoginFailureTask(activity, container, hint, loginButton, otpMode, error));
        }
    }
}
