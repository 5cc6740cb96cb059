/*
 * Parses and strictly checks one page of a member list from a decoded JSON map, and throws the
 * same IllegalArgumentException at the first mismatch. The constructor checks the response against
 * the caller's expected user id, relation filter and cursor. It then reads the level, revision,
 * server time, an optional upstream account and up to 20 member rows built through AccountProfile.
 * Rows must arrive in strictly ascending user id order after the cursor, and a next cursor is
 * accepted only for a full page ending at its last row, so pages chain by passing nextCursor back
 * as expectedCursor.
 */
package app.ui;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MembersResponse {
    /**
     * Unmodifiable list of the validated AccountProfile rows, kept in the order the server sent
     * them.
     */
    public final List items;
    public final String nextCursor;
    public final String level;
    public final String upstreamUserId;
    public final String upstreamLabel;
    public final boolean upstreamActive;
    public final String revision;

    public MembersResponse(Object raw, String expectedUserId, String expectedRelation, String expectedCursor) {
        if (!(raw instanceof Map)) throw error();
        Map json = (Map) raw;
        // expectedCursor may be null for the first page; if it is given it must be a lowercase
        // UUID like every other id here.
        if (!isUuid(expectedUserId)
                || !"members".equals(json.get("kind"))
                || !expectedUserId.equals(json.get("userId"))
                || !isValidScope(expectedRelation)
                || (expectedCursor != null && !isUuid(expectedCursor))) {
            throw error();
        }
        level = getRequiredString("level", json);
        String responseRelation = getRequiredString("relation", json);
        revision = getRequiredString("revision", json);
        // The level must be first or second, the relation must echo the requested one, and the
        // revision must be exactly 64 lowercase hex characters.
        if (!Arrays.asList("first", "second").contains(level)
                || !expectedRelation.equals(responseRelation)
                || !revision.matches("[a-f0-9]{64}")
                || !"current_members_posted_contributions".equals(json.get("scope"))) {
            throw error();
        }
        Object serverTime = json.get("serverTime");
        if (!(serverTime instanceof Number)) throw error();
        double serverTimeNumber = ((Number) serverTime).doubleValue();
        // whole, non-negative milliseconds within the representable date range
        if (!Double.isFinite(serverTimeNumber) || serverTimeNumber < 0 || serverTimeNumber > 8640000000000000.0
                || Math.floor(serverTimeNumber) != serverTimeNumber) {
            throw error();
        }
        ((Number) serverTime).longValue();

        // The upstream key must be present even when its value is null; null means there is no
        // upstream and leaves both fields null and the account inactive.
        if (!json.containsKey("upstream")) throw error();
        Object upstreamValue = json.get("upstream");
        if (upstreamValue == null) {
            upstreamUserId = null;
            upstreamLabel = null;
            upstreamActive = false;
        } else {
            if (!(upstreamValue instanceof Map)) throw error();
            Map upstream = (Map) upstreamValue;
            upstreamUserId = getRequiredString("userId", upstream);
            upstreamLabel = getRequiredString("label", upstream);
            // An upstream is allowed only on a second-level response, must be a UUID other than
            // the requested user, and needs a valid label and a boolean active flag.
            if (!"second".equals(level)
                    || !isUuid(upstreamUserId)
                    || expectedUserId.equals(upstreamUserId)
                    || !isValidLabel(upstreamLabel)
                    || !(upstream.get("active") instanceof Boolean)) throw error();
            upstreamActive = Boolean.TRUE.equals(upstream.get("active"));
        }

        if (!(json.get("items") instanceof List)) throw error();
        List rawItems = (List) json.get("items");
        if (rawItems.size() > 20) throw error();
        ArrayList parsed = new ArrayList();
        // Seeded with the cursor, so the first row of a later page must sort after the previous
        // page's last id.
        String previousUserId = expectedCursor == null ? "" : expectedCursor;
        for (Object item : rawItems) {
            if (!(item instanceof Map)) throw error();
            Map row = (Map) item;
            AccountProfile profile = new AccountProfile(row);
            // rows must be strictly ascending by user id
            if (!isUuid(profile.userId)
                    || expectedUserId.equals(profile.userId)
                    || profile.userId.compareTo(previousUserId) <= 0
                    || !isValidLabel(profile.label)
                    || !isUuid(profile.parentUserId)
                    || profile.userId.equals(profile.parentUserId)
                    || !isValidScope(profile.relation)
                    || "all".equals(profile.relation)
                    || !(expectedRelation.equals("all") || expectedRelation.equals(profile.relation))
                    || ("second".equals(level) && !"direct".equals(profile.relation))) {
                throw error();
            }
            // Second-team rows must name someone other than the requested user as parent, and
            // every other relation must name the requested user.
            boolean secondTeam = "second-team".equals(profile.relation);
            boolean parentIsUser = expectedUserId.equals(profile.parentUserId);
            if ((secondTeam && parentIsUser) || (!secondTeam && !parentIsUser)) {
                throw error();
            }
            // Expected level by relation: second maps to second, peer maps to first, and anything
            // else maps to none.
            String expectedLevel = "second".equals(profile.relation)
                    ? "second"
                    : "peer".equals(profile.relation) ? "first" : "none";
            if (!expectedLevel.equals(profile.level)
                    || profile.ownCoinMinor == null
                    || !profile.ownCoinMinor.matches("(0|[1-9][0-9]{0,99})")
                    || profile.teamCoinMinor == null
                    || !profile.teamCoinMinor.matches("(0|[1-9][0-9]{0,99})")) {
                throw error();
            }
            String numerator = getRequiredString("contributionNumerator", row);
            if (numerator == null || !numerator.matches("(0|[1-9][0-9]{0,99})")) throw error();
            // Only second and peer rows may carry a non-zero team amount.
            if (!("second".equals(profile.relation) || "peer".equals(profile.relation)) && !"0".equals(profile.teamCoinMinor)) {
                throw error();
            }
            // BigInteger division truncates, so a numerator of 123456789 gives 12345, and the
            // formatted result must equal the row's contributionPoints string exactly.
            String visibleContribution = new BigInteger(getRequiredString("contributionNumerator", row))
                    .divide(BigInteger.valueOf(10000)).toString();
            if (!TeamSnapshot.formatMinorAmount(visibleContribution).equals(profile.contributionPoints)) throw error();
            parsed.add(profile);
            previousUserId = profile.userId;
        }
        if (!json.containsKey("nextCursor")) throw error();
        Object nextCursorValue = json.get("nextCursor");
        // a cursor is only valid after a full page and must point at its last row
        if (nextCursorValue != null
                && (!(nextCursorValue instanceof String)
                || !isUuid((String) nextCursorValue)
                || rawItems.size() != 20
                || !nextCursorValue.equals(previousUserId))) {
            throw error();
        }
        nextCursor = (String) nextCursorValue;
        items = Collections.unmodifiableList(parsed);
    }

    public static IllegalArgumentException error() {
        return new IllegalArgumentException("Member read unavailable");
    }

    /**
     * Returns the value only when it is a String; a missing key or any other type throws the
     * shared error.
     */
    public static String getRequiredString(String key, Map row) {
        if (!(row.get(key) instanceof String)) throw error();
        return (String) row.get(key);
    }

    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, so an uppercase UUID fails.
     */
    public static boolean isUuid(String value) {
        return value != null && value.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    public static boolean isValidScope(String value) {
        return Arrays.asList("all", "direct", "second", "second-team", "peer").contains(value);
    }

    /**
     * A label must be non-empty, have no whitespace that trim would remove at either end, hold at
     * most 40 code points (a surrogate pair counts once) and contain no ASCII control character or
     * DEL.
     */
    public static boolean isValidLabel(String value) {
        return value != null && !value.isEmpty() && value.equals(value.trim())
                && value.codePointCount(0, value.length()) <= 40
                && !value.matches("(?s).*[\\x00-\\x1f\\x7f].*");
    }
}
