/*
 * Runs one login attempt as a Runnable. Mode 0 verifies an emailed one-time code; any other mode
 * signs in with email and password. Both post a JSON body through requestWithRefresh and read
 * access_token and refresh_token from the response. saveSession is called only when the access
 * token contains a non-whitespace character. Every failure, including a non-success response or a
 * blank token, ends as a toast through postToast rather than an exception.
 */
package app.core;

import cn.brarolix.app.MainActivity;

import org.json.JSONObject;

public final class AuthTask implements Runnable {
    public final MainActivity activity;
    public final String account;
    public final String credential;
    public final int mode;
    public AuthTask(MainActivity activity, String email, String password, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.account = email;
        this.credential = password;
    }
    @Override public void run() {
final MainActivity activity=this.activity; final String email=this.account; final String secret=this.credential;
switch (mode) {
        case 0: {
try {
 // Both the email and the code are trimmed, and the same trimmed email is what saveSession stores.
 JSONObject payload=new JSONObject(); payload.put("email", email.trim()); payload.put("token", secret.trim()); payload.put("type","email"); ApiResponse response = activity.requestWithRefresh("POST", "/api/v1/auth/supabase/verify",payload,false); if (!response.isSuccessful()) { throw new IllegalStateException(response.getErrorMessage()); } JSONObject data=new JSONObject(response.body); String token=data.optString("access_token", ""), refresh=data.optString("refresh_token", "");
 int length = token.length(); int index = 0;
 while (index < length) { int codePoint = token.codePointAt(index); if (!Character.isWhitespace(codePoint)) { activity.saveSession(email.trim(), token, refresh);
 return; } index += Character.charCount(codePoint); }
 // Reached when the token is empty or all whitespace; the throw is caught just below and becomes
 // the failure toast.
 throw new IllegalStateException("\u9a8c\u8bc1\u6210\u529f\u4f46\u7f3a\u5c11\u8bbf\u95ee\u4ee4\u724c"); } catch (Exception error) { activity.postToast("\u9a8c\u8bc1\u7801\u767b\u5f55\u5931\u8d25\uff1a".concat(MainActivity.errorMessage(error))); }
 break;
}
        default: {
// Unlike the code path, the password is sent untrimmed, so any spaces the user typed are kept.
try { JSONObject payload=new JSONObject(); payload.put("email", email.trim()); payload.put("password", secret); ApiResponse response = activity.requestWithRefresh("POST", "/api/v1/auth/supabase/token?grant_type=password",payload,false); if (!response.isSuccessful()){ throw new IllegalStateException(response.getErrorMessage()); } JSONObject data=new JSONObject(response.body); String token=data.optString("access_token", ""), refresh=data.optString("refresh_token", "");
 int length = token.length(); int index = 0;
 while (index < length) { int codePoint = token.codePointAt(index); if (!Character.isWhitespace(codePoint)) { activity.saveSession(email.trim(), token, refresh);
 return; } index += Character.charCount(codePoint); }
 throw new IllegalStateException("\u767b\u5f55\u8fd4\u56de\u7f3a\u5c11\u8bbf\u95ee\u4ee4\u724c"); } catch (Exception error) { activity.postToast("\u767b\u5f55\u5931\u8d25\uff1a".concat(MainActivity.errorMessage(error))); }
 break;
}
}
}
}
