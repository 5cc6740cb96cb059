/*
 * Builds the JSON body that completes a code-based registration, posts it and maps the reply into
 * a FieldOptions result. The constructor captures all fields, register reads them, and the
 * instance holds no other state.
 */
package app.ui;

import app.core.ApiResponse;
import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterCompletion {
  public final V2PreviewActivity activity;

  public final String email;

  public final String ticket;

  public final String nickname;

  public final String phoneNumber;

  public final String password;

  public final String inviteCode;

  public RegisterCompletion(
      V2PreviewActivity activity,
      String email,
      String ticket,
      String nickname,
      String phoneNumber,
      String password,
      String inviteCode) {
    this.activity = activity;
    this.email = email;
    this.ticket = ticket;
    this.nickname = nickname;
    this.phoneNumber = phoneNumber;
    this.password = password;
    this.inviteCode = inviteCode;
  }

  /**
   * Posts the completion request without an access token and turns the reply into a
   * FieldOptions. A failure status gives success false with the server's error message. A
   * success body that is not valid JSON throws JSONException.
   */
  public final FieldOptions register() throws JSONException {
    JSONObject request = new JSONObject();
    request.put("email", email);
    request.put("ticket", ticket);
    request.put("nickname", nickname);
    request.put("phoneNumber", phoneNumber);
    request.put("password", password);
    // inviteCode is sent only when non-null and non-empty; otherwise the key is left out rather
    // than sent blank.
    if (inviteCode != null && !inviteCode.isEmpty()) {
      request.put("inviteCode", inviteCode);
    }

    ApiResponse response = ApiClient.post("/api/v1/auth/register-code/complete", null, request);
    if (!response.isSuccessStatus()) {
      String errorMessage = response.extractErrorMessage();
      return new FieldOptions(response.statusCode, false, null, null, null, errorMessage, false);
    }

    JSONObject body = new JSONObject(response.body);
    // A reply without a data object gives empty tokens and user id and sessionFailed false.
    JSONObject data = body.optJSONObject("data");
    String accessToken = data == null ? "" : data.optString("accessToken", "");
    String refreshToken = data == null ? "" : data.optString("refreshToken", "");
    // success is true only for a JSON boolean true; the string "true" or a missing key gives false
    // even on a success status.
    boolean success = Boolean.TRUE.equals(body.opt("success"));
    String userId = data != null ? data.optString("userId", "") : "";
    boolean sessionFailed = data != null && data.optBoolean("sessionFailed", false);
    // The error message is empty on this path; success and sessionFailed carry the outcome.
    return new FieldOptions(response.statusCode, success, userId, accessToken, refreshToken, "", sessionFailed);
  }
}
