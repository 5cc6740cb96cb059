/*
 * Installs a process-wide cookie handler that wraps the previous one and keeps cookies away from
 * one fixed version-check URI.
 */
package app.core;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

// Passes cookies to the delegate for every URI except the exempt one
public final class VersionCookieHandler extends CookieHandler {
   public static final int MODE = 0;
   public final CookieHandler delegate;
   public final URI exemptUri;

   public VersionCookieHandler(CookieHandler delegate, URI exemptUri) {
      this.delegate = delegate;
      this.exemptUri = exemptUri;
   }

   /**
    * Synchronized and idempotent: a second call finds the wrapper already installed and does
    * nothing. When no default exists, an accept-all CookieManager with its default store becomes
    * the delegate.
    */
   public static synchronized void install() {
      CookieHandler current = CookieHandler.getDefault();
      if (!(current instanceof VersionCookieHandler)) {
         CookieHandler delegate = current == null ? new CookieManager(null, CookiePolicy.ACCEPT_ALL) : current;
         // The exempt URI is built from a base-URL system property plus the android version.json
         // path, and it falls back to a fixed base when the property is unset.
         CookieHandler.setDefault(new VersionCookieHandler(delegate, URI.create(System.getProperty("brarolix.baseUrl", "https://vendor.example") + "/downloads/android/version.json")));
      }

   }

   @Override
   public final Map get(URI uri, Map requestHeaders) throws IOException {
      // Returning an empty map means no Cookie header is added for that URI. The match uses
      // URI.equals, so the same path with a query string is not exempt.
      return this.exemptUri.equals(uri) ? Collections.emptyMap() : this.delegate.get(uri, requestHeaders);
   }

   @Override
   public final void put(URI uri, Map responseHeaders) throws IOException {
      // Cookies set by the exempt URI's response are dropped rather than stored in the delegate.
      if (!this.exemptUri.equals(uri)) {
         this.delegate.put(uri, responseHeaders);
      }

   }
}
