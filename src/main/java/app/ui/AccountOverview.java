/*
 * Validates a decoded account-overview map in one constructor pass and keeps only checked values
 * in final fields. Every failed check throws the same exception from invalidResponse, which hides
 * which field failed. The static readers do the type and range checks, while isDrawWindow and
 * monthKey tie draw times to the day-15 window and to the month at UTC+8. Checks run in order:
 * identity, gold and expiry, the current draw, the derived block reason against the server's
 * advisory block, the six-entry collection, the point balance, and then the optional review, whose
 * failures leave currentDrawReview null instead of rejecting the overview.
 */
package app.ui;

import java.math.BigInteger;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable validated account overview parsed from a decoded response map.
 */
public final class AccountOverview {
    /** Account UUID. */
    public final String userId;
    /** Server timestamp. */
    public final long serverTime;
    /** Resolved account level. */
    public final String level;
    /** Current agent activation state. */
    public final boolean active;
    /** Exact available BigInt gold amount. */
    public final String availableGold;
    /** Copied validated current draw record. */
    public final DraftRecord currentDraw;
    /** Advisory block reason. */
    public final String drawBlockReason;
    /** Advisory draw eligibility flag. */
    public final boolean eligible;
    /** Immutable collection projection. */
    public final List collection;
    /** Review state of the current draw; null for absent or unsafe sidecar. */
    public final ImportTarget currentDrawReview;

    /**
     * Only these six animals are accepted for a draw or a collection entry; with the size and
     * uniqueness checks below, the collection must hold each exactly once.
     */
    public static final Set ANIMALS =
            Collections.unmodifiableSet(new HashSet(Arrays.asList(
            new String[] { "pig", "cow", "sheep", "chicken", "tiger",
            "deer" })));
    /**
     * Minimum available gold for a draw; below it the block reason becomes insufficient_gold.
     */
    public static final BigInteger MIN_DRAW_GOLD =
            BigInteger.valueOf(300000L);
    /**
     * 2^53 - 1, the largest integer a JavaScript number holds exactly; available gold above it is
     * rejected.
     */
    public static final BigInteger MAX_SAFE_INT =
            BigInteger.valueOf(9007199254740991L);

    /**
     * Validates a pre-decoded response.
     *
     * @param expectedUserId the expected user identifier
     * @param response decoded original response
     */
    public AccountOverview(String expectedUserId, Map response) {
        // The expected id must itself be a UUID, and the response must be of kind overview for
        // that same user, before any other field is read.
        if (!isUuid(expectedUserId)
                || !"overview".equals(readString("kind", response))
                || !expectedUserId.equals(
                readString("userId", response))) {
            throw invalidResponse();
        }
        userId = expectedUserId;
        // asTimestamp rejects missing, negative, fractional or too-large values, so serverTime is
        // a whole non-negative millisecond count.
        serverTime = asTimestamp(response.get("serverTime"));
        level = readString("level", response);
        // Level must be one of three values; it later selects both the block reason and whether a
        // point balance must be present.
        if (!Arrays.asList(new String[] { "none", "first", "second" })
                .contains(level)) {
            throw invalidResponse();
        }
        active = readBoolean("active", response);
        // poolReady is used only as the last test of the block reason.
        boolean poolReady = readBoolean("poolReady", response);
        String available = readString("availableGold", response);
        // The pattern accepts 0 or up to 100 digits with no leading zero, so "007" and "-5" fail;
        // expiredGold is only checked, never kept.
        if (!available.matches("(0|[1-9][0-9]{0,99})") || !readString(
                "expiredGold", response).matches("(0|[1-9][0-9]{0,99})")) {
            throw invalidResponse();
        }
        String expiringSoon = readString("expiringSoonGold", response);
        if (!expiringSoon.matches("(0|[1-9][0-9]{0,99})")) {
            throw invalidResponse();
        }
        availableGold = available;
        // Parsing happens only after the pattern check, so these BigInteger constructors cannot
        // throw NumberFormatException.
        BigInteger availableValue = new BigInteger(availableGold);
        BigInteger expiringSoonValue = new BigInteger(expiringSoon);
        // Available gold must fit a safe integer, the amount expiring soon cannot exceed it, and
        // the cost must be exactly the string 300000, equal to MIN_DRAW_GOLD.
        if (availableValue.compareTo(MAX_SAFE_INT) > 0
                || expiringSoonValue.compareTo(availableValue) > 0
                || !"300000".equals(readString("costGold", response))) {
            throw invalidResponse();
        }
        // nextExpiryAt must be present but may be null; null is allowed only with zero available
        // gold, while a non-null expiry needs a positive balance and must lie from serverTime up
        // to one 365-day year (31536000000 ms) plus one millisecond later.
        Object nextExpiry = requireField("nextExpiryAt", response);
        Long nextExpiryAt = nextExpiry == null ? null
                : asTimestamp(nextExpiry);
        if (nextExpiryAt == null) {
            if (availableValue.signum() != 0) {
                throw invalidResponse();
            }
        } else if (availableValue.signum() == 0
                || nextExpiryAt < serverTime
                || nextExpiryAt > serverTime + 31536000001L) {
            throw invalidResponse();
        }
        // Expiring-soon gold must be positive exactly when an expiry exists within 30 days
        // (2592000000 ms) of serverTime; for example, an expiry 40 days out with expiringSoonGold
        // 5 is rejected, and so is one 10 days out with 0.
        if ((expiringSoonValue.signum() > 0) != (nextExpiryAt != null
                && nextExpiryAt <= serverTime
                + 2592000000L)) {
            throw invalidResponse();
        }

        // A present currentDraw must belong to this user, name a known animal, be accepted inside
        // a draw window no later than serverTime, and carry a period equal to the month key of
        // both its acceptance time and serverTime, so only a draw from the current month passes.
        Object rawDraw = requireField("currentDraw", response);
        if (rawDraw == null) {
            currentDraw = null;
        } else {
            Map rawDrawMap = asMap(rawDraw);
            String id = readString("id", rawDrawMap);
            String drawUser = readString("userId", rawDrawMap);
            String animal = readString("animal", rawDrawMap);
            String period = readString("period", rawDrawMap);
            long acceptedAt = asTimestamp(rawDrawMap.get("acceptedAt"));
            if (!isUuid(id) || !userId.equals(drawUser)
                    || !ANIMALS.contains(animal)
                    || acceptedAt > serverTime
                    || !isDrawWindow(acceptedAt)
                    || !period.equals(monthKey(acceptedAt))
                    || !period.equals(monthKey(serverTime))) {
                throw invalidResponse();
            }
            currentDraw = new DraftRecord(id, userId, animal, period,
                    acceptedAt);
        }
        // The first failing condition wins, in this order, so a user who has already drawn gets
        // already_drawn even when also inactive; null means every condition passed.
        drawBlockReason = currentDraw != null ? "already_drawn"
                : !"first".equals(level) ? "not_first_agent"
                : !active ? "inactive"
                : !isDrawWindow(serverTime) ? "outside_window"
                : availableValue.compareTo(MIN_DRAW_GOLD) < 0
                ? "insufficient_gold"
                : !poolReady ? "prize_pool_unconfigured" : null;
        eligible = drawBlockReason == null;
        // The server's drawAvailability block must be marked advisory and agree exactly with the
        // local eligibility and reason, including a present null reason when eligible.
        Map availability = asMap(response.get("drawAvailability"));
        if (!readBoolean("advisory", availability)
                || readBoolean("eligible", availability) != eligible
                || !Objects.equals(drawBlockReason,
                requireField("reason", availability))) {
            throw invalidResponse();
        }

        ArrayList safeCollection = new ArrayList();
        HashSet safeAnimals = new HashSet();
        // With no current draw nothing needs matching; otherwise one collection entry must confirm
        // the draw.
        boolean matchingProjection = currentDraw == null;
        // The collection must be a list of exactly six entries.
        Object rawCollection = response.get("collection");
        if (!(rawCollection instanceof List)
                || ((List) rawCollection).size() != 6) {
            throw invalidResponse();
        }
        Iterator collectionIterator = ((List) rawCollection).iterator();
        while (collectionIterator.hasNext()) {
            Map entry = asMap(collectionIterator.next());
            String animal = readString("animal", entry);
            // count goes through asLong, so it is a whole non-negative number up to 2^53 - 1.
            long count = asLong(entry.get("count"));
            // latestAcceptedAt must be present; it must be null exactly when count is zero, and
            // otherwise lie in a draw window no later than serverTime.
            Object latest = requireField("latestAcceptedAt", entry);
            Long latestAcceptedAt = latest == null ? null
                    : asTimestamp(latest);
            // HashSet.add returns false for a repeat, so a duplicate animal is rejected.
            if (!ANIMALS.contains(animal) || !safeAnimals.add(animal)) {
                throw invalidResponse();
            }
            if (count == 0L) {
                if (latestAcceptedAt != null) {
                    throw invalidResponse();
                }
            } else if (latestAcceptedAt == null) {
                throw invalidResponse();
            } else if (latestAcceptedAt > serverTime
                    || !isDrawWindow(latestAcceptedAt)) {
                throw invalidResponse();
            }
            safeCollection.add(new TimestampedText(count, animal));
            // The current draw is confirmed when its animal's entry has a positive count and a
            // latest acceptance time equal to the draw's timestamp.
            if (currentDraw != null && animal.equals(currentDraw.animal)
                    && count > 0L && latestAcceptedAt != null
                    && latestAcceptedAt == currentDraw.timestamp) {
                matchingProjection = true;
            }
        }
        // For example, a current pig draw whose pig entry shows count 0 or a different latest time
        // fails here.
        if (!matchingProjection) {
            throw invalidResponse();
        }
        // The list is wrapped so callers cannot add or remove entries.
        collection = Collections.unmodifiableList(safeCollection);

        // pointBalance must be present: null for level none, an object otherwise.
        Object rawPoints = requireField("pointBalance", response);
        if ("none".equals(level)) {
            if (rawPoints != null) {
                throw invalidResponse();
            }
        } else {
            Map points = asMap(rawPoints);
            String numerator = readString("exactNumerator", points);
            // The numerator may be negative, and pointsClickable must be false.
            if (!numerator.matches("-?(0|[1-9][0-9]{0,99})")
                    || readBoolean("pointsClickable", points)) {
                throw invalidResponse();
            }
            BigInteger numeratorValue = new BigInteger(numerator);
            // BigInteger.divide truncates toward zero, and the result prints as hundreds with a
            // two-digit remainder: 1234567 gives whole 123 and "1.23", and -1234567 gives "-1.23";
            // a numerator from -9999 to -1 gives "0.00" with no sign.
            BigInteger whole = numeratorValue
                    .divide(BigInteger.valueOf(10000L));
            BigInteger absWhole = whole.abs();
            String cents = absWhole.remainder(BigInteger.valueOf(100L))
                    .toString();
            // Pads a single-digit remainder, so 5 becomes "05".
            if (cents.length() == 1) {
                cents = "0" + cents;
            }
            String formatted = (whole.signum() < 0 ? "-" : "")
                    + absWhole.divide(BigInteger.valueOf(100L)) + "."
                    + cents;
            // The server's points string must equal this formatting, and reconciliationRequired
            // must be true exactly when the numerator is negative.
            if (!formatted.equals(readString("points", points))
                    || readBoolean("reconciliationRequired", points)
                    != (numeratorValue.signum() < 0)) {
                throw invalidResponse();
            }
        }

        // The review is considered only when a current draw exists; any non-matching shape leaves
        // reviewTarget null.
        ImportTarget reviewTarget = null;
        // Each RuntimeException in this block, such as asTimestamp rejecting reviewedAt, is
        // caught, so the overview still succeeds with a null review.
        try {
            if (currentDraw != null) {
                Object rawReview = null;
                boolean rawReviewSeen = false;
                // An absent key and a present null value both end with no review target.
                if (response.keySet()
                        .contains("currentDrawReview")) {
                    rawReview = response.get("currentDrawReview");
                    rawReviewSeen = true;
                }
                if (rawReviewSeen && rawReview instanceof Map) {
                    Map review = (Map) rawReview;
                    Set keys = review.keySet();
                    // The map must have exactly the keys drawId, reviewId and reviewedAt, and
                    // drawId must equal the current draw's key.
                    if (keys.size() == 3
                            && keys.containsAll(Arrays.asList(new String[] {
                                    "drawId", "reviewId", "reviewedAt" }))
                            && currentDraw.key.equals(
                            review.get("drawId"))) {
                        Object reviewId = review.get("reviewId");
                        Object reviewedAt = review.get("reviewedAt");
                        // Both null yields a target holding only the draw key, with no review id
                        // or time.
                        if (reviewId == null && reviewedAt == null) {
                            reviewTarget = new ImportTarget(
                                    currentDraw.key, null, null);
                        } else if (reviewId instanceof String
                                && isUuid((String) reviewId)) {
                            // A UUID review id needs reviewedAt between the draw's timestamp and
                            // serverTime inclusive; an out-of-range time leaves the target null,
                            // and an invalid one throws into the surrounding catch.
                            long reviewTime = asTimestamp(reviewedAt);
                            if (reviewTime >= currentDraw.timestamp
                                    && reviewTime <= serverTime) {
                                reviewTarget = new ImportTarget(
                                        currentDraw.key,
                                        (String) reviewId, reviewTime);
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // The overview remains valid even when its optional sidecar is unsafe.
        }
        currentDrawReview = reviewTarget;
    }

    /** Creates the uniform invalid-response error. */
    public static IllegalArgumentException invalidResponse() {
        // A single fixed message, so no caller learns which check failed.
        return new IllegalArgumentException("Account overview unavailable");
    }

    /** Casts a required JSON object. */
    public static Map asMap(Object rawValue) {
        // Rejects null and any non-map value, such as a list where an object is expected.
        if (!(rawValue instanceof Map)) {
            throw invalidResponse();
        }
        return (Map) rawValue;
    }

    /** Reads a field that must be present, possibly with a null value. */
    public static Object requireField(String name, Map source) {
        // containsKey lets a key that holds null pass and return null, while a missing key throws.
        if (!source.containsKey(name)) {
            throw invalidResponse();
        }
        return source.get(name);
    }

    /** Reads and validates a JSON boolean. */
    public static boolean readBoolean(String name, Map source) {
        // A missing key or null value is not a Boolean and is rejected.
        Object value = source.get(name);
        if (!(value instanceof Boolean)) {
            throw invalidResponse();
        }
        return (Boolean) value;
    }

    /** Reads and validates a non-negative safe integer. */
    public static long asLong(Object rawValue) {
        // Only boxed primitive number types pass; BigInteger, BigDecimal and numeric strings are
        // rejected.
        if (!(rawValue instanceof Byte) && !(rawValue instanceof Short)
                && !(rawValue instanceof Integer)
                && !(rawValue instanceof Long)
                && !(rawValue instanceof Float)
                && !(rawValue instanceof Double)) {
            throw invalidResponse();
        }
        double doubleValue = ((Number) rawValue).doubleValue();
        // The value must be finite, non-negative, at most 2^53 - 1 and whole: 3.0 gives 3, while
        // 3.5, -1 and NaN are rejected.
        if (!Double.isFinite(doubleValue) || doubleValue < 0.0d
                || doubleValue > 9.007199254740991E15d
                || Math.floor(doubleValue) != doubleValue) {
            throw invalidResponse();
        }
        return ((Number) rawValue).longValue();
    }

    /** Reads and validates a JavaScript Date timestamp. */
    public static long asTimestamp(Object rawValue) {
        long value = asLong(rawValue);
        // 8640000000000000 ms is the largest time a JavaScript Date accepts, so larger safe
        // integers fail.
        if (value > 8640000000000000L) {
            throw invalidResponse();
        }
        return value;
    }

    /** Checks for the draw window: the 15th, 21:00 to 21:29 at UTC+8. */
    public static boolean isDrawWindow(long timestamp) {
        OffsetDateTime value;
        try {
            // Conversion errors become the uniform invalid-response error.
            value = Instant.ofEpochMilli(timestamp)
                    .atOffset(ZoneOffset.ofHours(8));
        } catch (Exception ignored) {
            throw invalidResponse();
        }
        // The year must be 1 to 9999, and the local time must fall on day 15 from 21:00 up to but
        // not including 21:30.
        return value.getYear() >= 1 && value.getYear() <= 9999
                && value.getDayOfMonth() == 15
                && value.getHour() == 21 && value.getMinute() < 30;
    }

    /** Formats the yyyy-MM period at UTC+8. */
    public static String monthKey(long timestamp) {
        OffsetDateTime value;
        try {
            value = Instant.ofEpochMilli(timestamp)
                    .atOffset(ZoneOffset.ofHours(8));
        } catch (Exception ignored) {
            throw invalidResponse();
        }
        // Years outside 1 to 9999 are rejected, so the key always has four year digits.
        if (value.getYear() < 1 || value.getYear() > 9999) {
            throw invalidResponse();
        }
        // Locale.ROOT keeps ASCII digits; year 123, month 3 gives "0123-03".
        return String.format(Locale.ROOT, "%04d-%02d", value.getYear(),
                value.getMonthValue());
    }

    /** Reads and validates a required string. */
    public static String readString(String name, Map source) {
        // Missing keys, null and non-string values all fail.
        Object value = source.get(name);
        if (!(value instanceof String)) {
            throw invalidResponse();
        }
        return (String) value;
    }

    /** Checks whether a value is a UUID string. */
    public static boolean isUuid(String value) {
        // Checks only the case-insensitive 8-4-4-4-12 hex layout; version and variant digits are
        // not checked.
        return value != null && value.matches(
                "(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}"
                        + "-[a-f0-9]{12}");
    }

}
