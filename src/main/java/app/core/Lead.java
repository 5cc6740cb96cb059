/*
 * An immutable customer lead built from a JSON object, with a default for each missing field so no
 * field ends up null.
 */
package app.core;

import org.json.JSONObject;

public final class Lead {
    public final String id;
    public final String name;
    public final String source;
    public final String message;
    public final String level;
    public final String stage;
    public final String recommendedReply;

    public Lead(final String id, final String name, final String source, final String message, final String level, final String stage, final String recommendedReply) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.message = message;
        this.level = level;
        this.stage = stage;
        this.recommendedReply = recommendedReply;
    }

    public static Lead fromJson(final JSONObject jsonObject) {
        // Missing id, message, level and recommendedReply become empty strings, while name, source
        // and stage fall back to fixed Chinese labels.
        return new Lead(jsonObject.optString("id", ""), jsonObject.optString("name", "未命名客户"), jsonObject.optString("source", "手动录入"), jsonObject.optString("message", ""), jsonObject.optString("level", ""), jsonObject.optString("stage", "新线索"), jsonObject.optString("recommendedReply", ""));
    }
}
