/*
 * Holds an HTTP status code and body, plus a kind code that picks how an error message is pulled
 * from a JSON body. Success means a 2xx status. Each message accessor parses the body again on
 * every call, and falls back to fixed text built from the status code when parsing fails or no
 * message field is found.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiResponse {
    public final int statusCode;
    public final String body;
    public final int kind;

    public ApiResponse(int statusCode, int kind, String body) {
        this.kind = kind;
        this.statusCode = statusCode;
        // kind 4 keeps a null body as it is
        this.body = kind == 4 ? body : (body == null ? "" : body);
    }

    public boolean isSuccessful() {
        // The range is half-open: 204 succeeds, while 199 and 300 do not.
        return statusCode >= 200 && statusCode < 300;
    }

    public String extractErrorMessage() {
        switch (kind) {
            case 0:
                try {
                    Object error = new JSONObject(body).opt("error");
                    if (error instanceof JSONObject) {
                        // Kind 0 prefers error.message, then a string error; for example,
                        // {"error":"bad"} yields bad.
                        return ((JSONObject) error).optString("message", "请求失败（" + statusCode + "）");
                    }
                    if (error instanceof String) {
                        return (String) error;
                    }
                } catch (Exception ignored) {
                }
                return "请求失败（" + statusCode + "）";
            case 2:
                try {
                    Object error = new JSONObject(body).opt("error");
                    if (error instanceof JSONObject) {
                        // Kind 2 differs from kind 0 only here: an error object without a message
                        // yields the fallback text without the status code.
                        return ((JSONObject) error).optString("message", "请求失败");
                    }
                    if (error instanceof String) {
                        return (String) error;
                    }
                } catch (Exception ignored) {
                }
                return "请求失败（" + statusCode + "）";
            default:
                try {
                    JSONObject obj = new JSONObject(body);
                    JSONObject errorObj = obj.optJSONObject("error");
                    // For other kinds, an error object supplies message. Otherwise the top-level
                    // message is used, then msg. A string error is consulted only when that result
                    // is blank, so {"msg":" ","error":"x"} yields x.
                    String msg = errorObj != null ? errorObj.optString("message", "") : obj.optString("message", obj.optString("msg", ""));
                    if (isBlank(msg) && obj.opt("error") instanceof String) {
                        msg = obj.optString("error", "");
                    }
                    if (!isBlank(msg)) return msg;
                } catch (Exception ignored) {
                }
                return "请求失败（" + statusCode + "）";
        }
    }

    public String getErrorMessage() {
        if (body == null) return "请求失败（" + statusCode + "）";
        try {
            JSONObject obj = new JSONObject(body);
            // The lookup order differs from extractErrorMessage: msg, then error_description, then
            // error as a string or its message. Only JSONException is caught here.
            if (obj.has("msg")) return obj.getString("msg");
            if (obj.has("error_description")) return obj.getString("error_description");
            Object errObj = obj.opt("error");
            if (errObj instanceof String) return (String) errObj;
            if (errObj instanceof JSONObject) {
                JSONObject o = (JSONObject) errObj;
                if (o.has("message")) return o.getString("message");
            }
        } catch (JSONException ignored) {
        }
        return "请求失败（" + statusCode + "）";
    }

    public boolean isSuccessStatus() {
        return statusCode >= 200 && statusCode < 300;
    }

    public boolean isSuccess() {
        return isSuccessful();
    }

    public String errorMessage() {
        return extractErrorMessage();
    }

    public String message() {
        return extractErrorMessage();
    }

    // True when the text holds only whitespace code points.
    private static boolean isBlank(String text) {
        int length = text.length();
        int codePoint;
        // Steps by charCount so a surrogate pair is tested as one code point; an empty string is
        // blank.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }
}
