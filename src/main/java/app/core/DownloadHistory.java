/*
 * Keeps a download history per owner as a JSON array string in private SharedPreferences, under
 * the key that ownerKey builds. Each synchronized method loads the whole array, changes it and
 * writes it back with save while it holds the class lock. load, save and syncWithManager take no
 * lock of their own. addEntry appends an entry in state "saving", tags it with runId and returns
 * its id, which updateEntry and setMime later use to find it. The two readers first save
 * "interrupted" for every entry that MediaUtils.isSavingAnother flags, then report states from
 * newest to oldest.
 */
package app.core;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DownloadHistory {
    private static final String PREFS = "brarolix-device-download-history-v1";
    /**
     * A new value is generated per process. Entries store the runId that created them, and
     * MediaUtils.isSavingAnother compares it with the current one.
     */
    public static final String runId = java.util.UUID.randomUUID().toString();

    /**
     * Returns the newest state per assetId. The first pass saves the interrupted markers, so
     * getRecent and later calls read the same state.
     */
    public static synchronized HashMap<String, String> getAssetStates(Context context, String ownerSub)
        throws JSONException {
        JSONArray array = load(context, ownerSub);
        boolean changed = false;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            if (MediaUtils.isSavingAnother(
                item.optString("state"),
                item.optString("run"),
                runId
            )) {
                item.put("state", "interrupted");
                changed = true;
            }
        }
        if (changed) {
            save(context, ownerSub, array);
        }
        HashMap<String, String> states = new HashMap<>();
        // Newest entries come last, so walking backwards keeps the latest state per asset
        for (int index = array.length() - 1; index >= 0; index--) {
            JSONObject item = array.getJSONObject(index);
            String assetId = item.optString("assetId");
            // addEntry stores assetId only when MediaUtils.isUuid accepts it. Entries stored
            // without one read back as the empty string and are skipped here.
            if (assetId.isBlank()) {
                continue;
            }
            String state = item.optString("state");
            if (MediaUtils.isSavingAnother(
                state,
                item.optString("run"),
                runId
            )) {
                state = "interrupted";
            } else {
                state = switch (state) {
                    case "complete", "manager", "failed", "saving", "interrupted" -> state;
                    default -> "unknown";
                };
            }
            // putIfAbsent keeps the first value seen, which is the newest one. With entries [A
            // failed, A complete] in that order, the backward walk sees complete first, so A maps
            // to complete.
            states.putIfAbsent(assetId, state);
        }
        return states;
    }

    /**
     * String.matches needs the whole value to match, so "image/png" passes while "image/svg+xml"
     * throws before anything is loaded. Only the first entry with this id changes, and an unknown
     * id throws without saving.
     */
    public static synchronized void setMime(Context context, String ownerSub, String id, String mime) throws JSONException {
        if (!mime.matches("image/(png|jpeg|webp|gif)|video/(mp4|webm)")) {
            throw new IllegalArgumentException("Unknown media MIME");
        }
        JSONArray array = load(context, ownerSub);
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            if (id.equals(item.optString("id"))) {
                item.put("mime", mime);
                save(context, ownerSub, array);
                return;
            }
        }
        throw new IllegalStateException("Download history entry unavailable");
    }

    /**
     * The kind switch runs before array.put, so an unknown kind throws and nothing is stored. The
     * returned random UUID is the handle that updateEntry and setMime use.
     */
    public static synchronized String addEntry(
        Context context,
        String ownerSub,
        String title,
        String kind,
        String assetId
    ) throws JSONException {
        JSONArray array = load(context, ownerSub);
        JSONObject item = new JSONObject();
        if (assetId != null && MediaUtils.isUuid(assetId)) {
            item.put("assetId", assetId);
        }
        String id = java.util.UUID.randomUUID().toString();
        // A null or all-whitespace title becomes a fixed default. Any other title is cut to its
        // first 200 char units, so a 250-character title keeps characters 0 to 199.
        item.put("id", id)
            .put("title", title == null || title.codePoints().allMatch(Character::isWhitespace)
                ? "笔笔爆资产"
                : title.substring(0, Math.min(title.length(), 200)))
            .put("mime", switch (kind) {
                case "image" -> "image/png";
                case "video" -> "video/mp4";
                case "note" -> "text/plain";
                default -> throw new IllegalArgumentException("Unknown download kind");
            })
            .put("kind", kind)
            .put("createdAt", System.currentTimeMillis())
            .put("state", "saving")
            .put("run", runId);
        array.put(item);
        save(context, ownerSub, array);
        return id;
    }

    /**
     * Overwrites state, uri and managerId on the first entry with this id and stores a null uri as
     * an empty string. syncWithManager later reads managerId back with optLong.
     */
    public static synchronized void updateEntry(
        Context context,
        String ownerSub,
        String id,
        String state,
        Uri uri,
        long managerId
    ) throws JSONException {
        JSONArray array = load(context, ownerSub);
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            if (id.equals(item.optString("id"))) {
                item.put("state", state)
                    .put("uri", uri == null ? "" : uri.toString())
                    .put("managerId", managerId);
                save(context, ownerSub, array);
                return;
            }
        }
        throw new IllegalStateException("Download history entry unavailable");
    }

    /**
     * Lowercasing with Locale.ROOT lets differently cased spellings of one id share a key. load
     * and save both go through here, so an owner that fails MediaUtils.isUuid throws before
     * storage is touched.
     */
    public static String ownerKey(String ownerSub) {
        if (!MediaUtils.isUuid(ownerSub)) {
            throw new IllegalArgumentException("Download owner unconfirmed");
        }
        return "owner:" + ownerSub.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns up to limit entries, newest first: with five entries and limit 3 it returns indexes
     * 4, 3 and 2. The second loop's state changes and the syncWithManager results exist only in
     * the returned objects, because nothing is saved after that loop.
     */
    public static synchronized ArrayList<JSONObject> getRecent(Context context, String ownerSub, int limit)
        throws JSONException {
        if (limit < 1) {
            throw new IllegalArgumentException("Invalid history limit");
        }
        JSONArray array = load(context, ownerSub);
        ArrayList<JSONObject> results = new ArrayList<>();
        boolean changed = false;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            if (MediaUtils.isSavingAnother(
                item.optString("state"),
                item.optString("run"),
                runId
            )) {
                item.put("state", "interrupted");
                changed = true;
            }
        }
        if (changed) {
            save(context, ownerSub, array);
        }
        for (int index = array.length() - 1; index >= 0 && results.size() < limit; index--) {
            JSONObject item = array.getJSONObject(index);
            String state = item.optString("state");
            if (MediaUtils.isSavingAnother(
                state,
                item.optString("run"),
                runId
            )) {
                state = "interrupted";
            } else {
                state = switch (state) {
                    case "complete", "manager", "failed", "saving", "interrupted" -> state;
                    default -> "unknown";
                };
            }
            // Writing the normalised state back lets the next line test it, so only entries stored
            // as "manager" are synced.
            item.put("state", state);
            if ("manager".equals(item.optString("state"))) {
                syncWithManager(context, item);
            }
            results.add(item);
        }
        return results;
    }

    public static JSONArray load(Context context, String ownerSub) throws JSONException {
        return new JSONArray(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(ownerKey(ownerSub), "[]")
        );
    }

    public static void save(Context context, String ownerSub, JSONArray array) {
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ownerKey(ownerSub), array.toString())
            .commit()) {
            throw new IllegalStateException("Download history storage unavailable");
        }
    }

    /**
     * Sets item's state from DownloadManager's row for managerId. Successful becomes "complete",
     * failed becomes "failed", paused becomes "paused", and any other status, such as pending,
     * becomes "running". With no row the state is "missing". A RuntimeException sets "unknown" and
     * an empty uri. Nothing is saved here.
     */
    public static void syncWithManager(Context context, JSONObject item) throws JSONException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long managerId = item.optLong("managerId");
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(managerId))) {
            if (cursor == null || !cursor.moveToFirst()) {
                item.put("state", "missing");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            String state = switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL -> "complete";
                case DownloadManager.STATUS_FAILED -> "failed";
                case DownloadManager.STATUS_PAUSED -> "paused";
                default -> "running";
            };
            item.put("state", state);
            @SuppressWarnings("deprecation")
            Uri uri = "complete".equals(state) ? manager.getUriForDownloadedFile(managerId) : null;
            String mime = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
            // The manager's media type replaces the stored mime only when it passes the same
            // whitelist that setMime uses.
            if (mime != null && mime.matches("image/(png|jpeg|webp|gif)|video/(mp4|webm)")) {
                item.put("mime", mime);
            }
            item.put("uri", uri == null ? "" : uri.toString());
        } catch (RuntimeException error) {
            item.put("state", "unknown").put("uri", "");
        }
    }
}
