/*
 * Sends JSON requests and multipart uploads over HttpURLConnection and wraps the status, a kind
 * code and the whole body text in an ApiResponse. The convenience methods all funnel into request
 * or upload, which set the headers and timeouts and then share readResponse for reading and
 * disconnecting. requestWithRefresh wraps request with a one-time token renewal. Failures of every
 * type are rethrown as they are through rethrow, so checked IOExceptions reach callers without
 * being declared.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON client of the v2 screens. Every method is static and blocking, so it must run off the UI
 * thread; instances only let callers reach it through a field. Paths go through
 * app.core.ApiClient.openConnection, and I/O errors leave unchecked the same way.
 */
public final class ApiClient {

    public ApiClient() {
    }

    /** GET with the token as Bearer, when one is given. */
    public static ApiResponse get(String path, String token) {
        return request("GET", path, null, token, null);
    }

    /** POST of a JSON body; a null body sends no payload. */
    public static ApiResponse post(String path, String token, JSONObject body) {
        return request("POST", path, body, token, null);
    }

    /**
     * This overload is picked by argument count: without a body it is a GET, the same as get.
     */
    public static ApiResponse request(String path, String token) {
        return request("GET", path, null, token, null);
    }

    /**
     * With a body it is a POST, the same as post; a null body still sends a POST, with no payload.
     */
    public static ApiResponse request(String path, String token, JSONObject body) {
        return request("POST", path, body, token, null);
    }

    /**
     * One round trip without retry. A status of 400 or more is read from the error stream. The
     * Idempotency-Key header goes out only when the key is not blank, and such generation calls
     * wait longer for the answer.
     */
    public static ApiResponse request(String method, String path, JSONObject body, String token, String idempotencyKey) {
        try {
            HttpURLConnection connection = app.core.ApiClient.openConnection(path);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            // The read timeout is 180 s with an idempotency key and 20 s without one; connecting
            // always gets 15 s.
            connection.setReadTimeout(hasText(idempotencyKey) ? 180000 : 20000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "BrarolixNativeAndroid/1.0.25");
            if (hasText(idempotencyKey)) connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            // A blank or whitespace-only token sends no Authorization header at all.
            if (hasText(token)) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                // setDoOutput must come before getOutputStream; the body is written as UTF-8 JSON,
                // and the stream is closed before the response is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // The 3 is passed to ApiResponse as its kind; upload passes 2 instead.
            return readResponse(connection, 3);
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves unchanged; rethrow never returns, and the
            // throw here only satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    /**
     * Sends with the session's current access token. On a 401 the token is renewed once (passing
     * the used token forces the renewal) and the request is sent again with the same key.
     */
    public static ApiResponse requestWithRefresh(String method, String path, JSONObject body, String token, String idempotencyKey) {
        try {
            // The first lookup passes no used token; only the retry passes the token that was
            // rejected.
            String access = AuthPrefs.refreshAccessToken(token, null);
            ApiResponse response = request(method, path, body, access, idempotencyKey);
            // At most one retry, and only if a token was actually sent; a second 401 is returned
            // as it is.
            if (response.statusCode == 401 && hasText(access)) {
                // The retry uses the same method, body and idempotency key, so both sends carry
                // one key.
                response = request(method, path, body, AuthPrefs.refreshAccessToken(token, access), idempotencyKey);
            }
            return response;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Multipart upload of one knowledge document with its industry. */
    public static ApiResponse uploadKnowledge(String fileName, String mimeType, byte[] bytes, String industry, String token) {
        return upload("/api/v1/knowledge/import", "industry", industry, fileName, mimeType, bytes, token);
    }

    /** Multipart upload of the avatar image; the answer carries data.avatarUrl. */
    public static ApiResponse uploadAvatar(String mimeType, String token, byte[] bytes) {
        // The extension follows the MIME type: anything not naming png or webp becomes .jpg, so
        // image/heic gives avatar.jpg.
        String extension = mimeType.contains("png") ? ".png" : mimeType.contains("webp") ? ".webp" : ".jpg";
        return upload("/api/v1/profile/avatar", null, null, "avatar" + extension, mimeType, bytes, token);
    }

    /**
     * GET of an image, relative to the service or absolute. The token is sent only to the service
     * itself. A failure status or undecodable bytes throw.
     */
    public static Bitmap fetchCaptchaImage(String pathOrUrl, String token) {
        try {
            String url = app.core.ApiClient.settings.resolveUrl(pathOrUrl);
            HttpURLConnection connection = app.core.ApiClient.openConnection(url);
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", "image/*");
                // Checking the resolved URL keeps the bearer token off other hosts.
                if (hasText(token) && app.core.ApiClient.settings.isSameOrigin(url)) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                int status = connection.getResponseCode();
                // The status is checked before the body is read, so an error page is never handed
                // to the image decoder.
                if (status >= 400) throw new IllegalStateException("图片读取失败（" + status + "）");
                Bitmap bitmap;
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
                if (bitmap == null) throw new IllegalStateException("图片无法解析");
                return bitmap;
            } finally {
                // Disconnects on the normal return and on every throw.
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static ApiResponse upload(String path, String fieldName, String fieldValue, String fileName, String mimeType, byte[] bytes, String token) {
        try {
            // The time suffix makes the boundary differ between uploads; the boundary must not
            // occur inside the file bytes.
            String boundary = "----BrarolixAndroid" + System.currentTimeMillis();
            HttpURLConnection connection = app.core.ApiClient.openConnection(path);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "BrarolixNativeAndroid/1.0.25");
            if (hasText(token)) connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream output = connection.getOutputStream()) {
                // The extra text field goes first, and only when both its name and value are
                // given; the avatar upload sends only the file part.
                if (fieldName != null && fieldValue != null) {
                    output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"\r\n\r\n" + fieldValue + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                // Double quotes are removed from the file name so that it cannot end the quoted
                // filename parameter early.
                output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName.replace("\"", "") + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                output.write(bytes);
                // The closing boundary ends with two dashes to mark the last part.
                output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            return readResponse(connection, 2);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Reads the whole body (error stream from 400 on, which may be null) and disconnects.
    private static ApiResponse readResponse(HttpURLConnection connection, int kind) throws java.io.IOException {
        try {
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (stream != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = stream) {
                    // Copies in 8 KB chunks until the end of the stream, then decodes the bytes as
                    // UTF-8 whatever charset the response declares.
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) buffer.write(chunk, 0, read);
                }
                text = buffer.toString(StandardCharsets.UTF_8.name());
            }
            return new ApiResponse(status, kind, text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Whitespace-only counts as empty, so a blank key neither adds the header nor lengthens the
     * timeout.
     */
    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Sneaky throw: T is inferred as RuntimeException at each call, so the compiler demands no
     * throws clause, while the unchecked cast lets the original exception object be thrown as it
     * is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
