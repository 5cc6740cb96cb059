package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class FeedItem {
    public final long versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;
    public final String signerSha256;
    public final int minSdk;
    public final List releaseNotes;
    public final boolean mandatory;

    /**
     * sha256 and signerSha256 are lower-cased with Locale.ROOT, so the result does not depend on the device locale. A
     * null sha256 or signerSha256 throws NullPointerException.
     */
    public FeedItem(long versionCode, String versionName, String apkUrl, String sha256, String signerSha256, int minSdk, ArrayList releaseNotes, boolean mandatory) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        Locale locale = Locale.ROOT;
        this.sha256 = sha256.toLowerCase(locale);
        this.signerSha256 = signerSha256.toLowerCase(locale);
        this.minSdk = minSdk;
        // The list is a read-only view, so later changes to the passed list still show through.
        this.releaseNotes = Collections.unmodifiableList(releaseNotes);
        this.mandatory = mandatory;
    }
}
