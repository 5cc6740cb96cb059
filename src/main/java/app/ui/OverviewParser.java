/*
 * Parses an account overview response strictly. Android's JsonReader reads the body into plain
 * maps, lists, strings, Long or Double numbers, booleans and nulls. Only a single root object with
 * success set to true is accepted, and its data field is wrapped in an AccountOverview. Every
 * rejection, from the status and size checks to malformed JSON, surfaces as one generic
 * IllegalArgumentException.
 */
package app.ui;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class OverviewParser {

    /**
     * Both sets are read-only, so adding or removing a code means editing these lists.
     */
    public static final Set<String> acceptedOutcomes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("accepted", "replayed", "already_drawn", "recovered")));
    public static final Set<String> failureReasons = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("not_first_agent", "inactive", "outside_window", "insufficient_gold", "invalid_balance", "profile_missing", "request_conflict", "prize_pool_unconfigured")));

    public static AccountOverview parseOverview(int statusCode, String body, String userId) {

        // Size is measured in UTF-8 bytes, not chars, so 30000 three-byte characters (90000 bytes)
        // are refused.
        if (statusCode != 200 || body == null || body.getBytes(StandardCharsets.UTF_8).length > 65536) {
            throw new IllegalArgumentException("Account overview unavailable");
        }
        JsonReader jsonReader;
        try {
            jsonReader = new JsonReader(new StringReader(body));
            try {
                // Strict mode makes input such as comments or unquoted names fail instead of being
                // tolerated.
                jsonReader.setLenient(false);
                Serializable value = readJsonValue(jsonReader, 0);
                if (value instanceof Map) {
                    Map<?, ?> root = (Map<?, ?>) value;
                    // END_DOCUMENT rules out trailing content after the root object, and success
                    // must be the Boolean true, not a string such as "true".
                    if (jsonReader.peek() == JsonToken.END_DOCUMENT && Boolean.TRUE.equals(root.get("success"))) {
                        return new AccountOverview(userId, AccountOverview.asMap(root.get("data")));
                    }
                    throw new IllegalArgumentException();
                }
                throw new IllegalArgumentException();
            } finally {
                jsonReader.close();
            }
        } catch (Exception exception) {
            throw new IllegalArgumentException("Account overview unavailable");
        }
    }

    public static Serializable readJsonValue(JsonReader jsonReader, int depth) throws IOException {

        // The root is depth 0, so containers may nest until a value would sit at depth 33, which
        // is refused.
        if (depth > 32) {
            throw new IllegalArgumentException("Account overview unavailable");
        }
        switch (jsonReader.peek()) {
            case BEGIN_OBJECT:
                HashMap hashMap = new HashMap();
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    // A name read twice keeps its later value because HashMap.put replaces the
                    // earlier one.
                    hashMap.put(jsonReader.nextName(), readJsonValue(jsonReader, depth + 1));
                }
                jsonReader.endObject();
                return hashMap;
            case BEGIN_ARRAY:
                ArrayList arrayList = new ArrayList();
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    arrayList.add(readJsonValue(jsonReader, depth + 1));
                }
                jsonReader.endArray();
                return arrayList;
            case STRING:
                return jsonReader.nextString();
            case NUMBER:
                // Numbers are read as text: 42 becomes Long 42, while 1.5, 1e3 or an integer too
                // large for long fall back to Double.
                String text = jsonReader.nextString();
                try {
                    return Long.valueOf(text);
                } catch (NumberFormatException ignored) {
                    return Double.valueOf(text);
                }
            case BOOLEAN:
                return jsonReader.nextBoolean();
            case NULL:
                jsonReader.nextNull();
                return null;
            default:
                throw new IllegalArgumentException("Account overview unavailable");
        }
    }

    public static String requireString(JSONObject object, String key) {
        // Only a real String passes; numbers, JSON null and missing keys all throw.
        Object opt = object.opt(key);
        if (opt instanceof String) {
            return (String) opt;
        }
        throw new IllegalArgumentException("Invalid gold response");
    }
}
