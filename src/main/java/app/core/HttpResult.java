/*
 * Holds an HTTP status code and raw body, treats 200 to 299 as success, and pulls a readable error
 * message from a JSON body.
 */
package app.core;

import org.json.JSONObject;

public final class HttpResult {
    public final int code;
    public final String body;

    public HttpResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccess() {
        return this.code >= 200 && this.code < 300;
    }

    public final String errorMessage() {
        try {
            // An error object gives its message, and any other non-null error value gives its
            // string form. A body that is not JSON gives the code, e.g. 502 with HTML gives
            // "请求失败（502）".
            final Object opt = new JSONObject(this.body).opt("error");
            if (opt instanceof JSONObject) {
                return ((JSONObject)opt).optString("message", "请求失败");
            }
            if (opt != null) {
                return String.valueOf(opt);
            }
            return "请求失败";
        }
        catch (Exception ex) {
            return "请求失败（" + this.code + "）";
        }
    }
}
