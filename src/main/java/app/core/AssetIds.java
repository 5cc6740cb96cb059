package app.core;

import java.util.UUID;
import java.util.regex.Pattern;

/** Asset record ids of the content-assets API: canonical UUID text. */
public abstract class AssetIds {
    private static final Pattern UUID_TEXT = Pattern.compile("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** The id as a UUID; throws IllegalArgumentException for a missing or malformed id. */
    public static UUID parse(String id) {
        if (id == null || !UUID_TEXT.matcher(id.trim()).matches()) {
            throw new IllegalArgumentException("Invalid asset id");
        }
        return UUID.fromString(id.trim());
    }
}
