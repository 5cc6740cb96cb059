/*
 * Opens HTTP connections to paths resolved by one shared settings object, and returns that
 * object's base address as text.
 */
package app.core;

import java.net.HttpURLConnection;
import java.net.URI;

public abstract class ApiClient {
    public static final LinkScanner settings = new LinkScanner(0);

    public static HttpURLConnection openConnection(String relativePath) {
        try {
            // settings turns the path into an absolute URL string, which is parsed as a URI and
            // opened. Any throwable, including the checked IOException, reaches the caller
            // unchanged and unwrapped.
            return (HttpURLConnection) URI.create(settings.resolveUrl(relativePath)).toURL().openConnection();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static HttpURLConnection openConnection2(String url) {
        return openConnection(url);
    }

    public static String getBaseUrl() {
        // settings.value must hold a URI; any other type makes this cast throw ClassCastException.
        return ((URI) settings.value).toString();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
