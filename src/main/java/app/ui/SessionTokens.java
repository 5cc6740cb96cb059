/*
 * Handles login tokens. One method reads the expiry and user id from a JWT-shaped token with no
 * network call. The other exchanges a refresh token for a new pair and checks that both the
 * refresh response and a follow-up user lookup name the expected user. Status codes meaning the
 * login is no longer valid raise LoginExpiredException; other failures raise IllegalStateException
 * with a message for the user.
 */
package app.ui;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.core.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionTokens {

    // Reads expiry and subject from the token payload; the signature is not checked here.
    public static LabeledValue parseSession(String token) {
        if (token == null || token.length() > 32768) return null;
        // Limit -1 keeps trailing empty parts, so "a.b." still counts as three parts.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            JSONObject p = new JSONObject(new String(
                    Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            Object exp = p.opt("exp");
            String user = p.optString("sub", "");
            // sub must be a UUID in 8-4-4-4-12 hex form, in any letter case.
            if (!(exp instanceof Number) || !user.matches("(?i)[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) return null;
            double at = ((Number) exp).doubleValue();
            // exp must be a whole, non-negative number no larger than 2^53-1, so the cast to long
            // is exact; e.g. 1.5 or NaN returns null.
            if (!Double.isFinite(at) || at != Math.rint(at) || at < 0 || at > 9007199254740991d) return null;
            return new LabeledValue((long) at, user);
        } catch (Exception e) { return null; }
    }

    public static StringTriple refreshSession(String refreshToken, String expectedUserId) throws LoginExpiredException, JSONException {
        ApiResponse refreshResp = ApiClient.request("POST", "/api/v1/auth/supabase/token?grant_type=refresh_token", new JSONObject().put("refresh_token", refreshToken), null, null);
        if (refreshResp.statusCode == 400 || refreshResp.statusCode == 401 || refreshResp.statusCode == 403) throw new LoginExpiredException();
        if (!refreshResp.isSuccessStatus()) throw new IllegalStateException("登录服务暂时不可用，请稍后重试");
        JSONObject refreshed = new JSONObject(refreshResp.body);
        JSONObject user = refreshed.optJSONObject("user");
        String newAccess = refreshed.optString("access_token", "");
        String newRefresh = refreshed.optString("refresh_token", "");
        // A response for another user, or with an empty access or refresh token, is treated as an
        // expired login.
        if (user == null || !expectedUserId.equals(user.optString("id", "")) || newAccess.isEmpty() || newRefresh.isEmpty()) throw new LoginExpiredException();
        ApiResponse userResp = ApiClient.request("GET", "/api/v1/auth/supabase/user", null, newAccess, null);
        if (userResp.statusCode == 401 || userResp.statusCode == 403) throw new LoginExpiredException();
        if (!userResp.isSuccessStatus()) throw new IllegalStateException("登录状态暂未确认，请稍后重试");
        if (!expectedUserId.equals(new JSONObject(userResp.body).optString("id", ""))) throw new LoginExpiredException();
        return new StringTriple(newAccess, newRefresh, expectedUserId);
    }
}
