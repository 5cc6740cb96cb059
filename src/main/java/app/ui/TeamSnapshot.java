/*
 * Builds an immutable team summary from an already parsed JSON map. Every field is checked against
 * the expected user and the totals are cross-checked before anything is kept. Counts, coin amounts
 * and display strings must agree with each other, and any mismatch, missing key or wrong type
 * throws the same teamReadError. The static helpers do the typed field reads and the hundredths
 * formatting that the constructor compares the server's strings against.
 */
package app.ui;

import java.math.BigInteger;
import java.util.Map;

public final class TeamSnapshot {
    public final String teamId;
    public final String level;
    public final long serverTimeMillis;
    public final long directOrdinaryCount;
    public final long directSecondCount;
    public final long introducedPeerCount;
    public final long secondTeamOrdinaryCount;
    public final long eligibleMemberCount;
    /**
     * Coin amounts are kept as decimal digit strings in minor units, so values up to 100 digits
     * keep full precision.
     */
    public final String ownCoinMinor;
    public final String directOrdinaryCoinMinor;
    public final String secondOwnCoinMinor;
    public final String secondTeamOrdinaryCoinMinor;
    public final String teamCoinMinor;
    public final String consumptionPoints;
    public final String points;
    /**
     * True exactly when exactNumerator is negative, and the server's own flag must agree.
     */
    public final boolean reconciliationRequired;
    public final long pendingSettlementCount;
    public final String settlementMessage;

    /**
     * Expects source to be a Map whose numeric values are Number instances, such as Long or
     * Double.
     */
    public TeamSnapshot(Object source, String expectedUserId) {
        Map<String, Object> root = asMap(source);
        // userId must equal expectedUserId exactly, so a case difference is rejected even though
        // the pattern itself ignores case.
        if (expectedUserId == null || !expectedUserId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                || !"team".equals(root.get("kind")) || !expectedUserId.equals(root.get("userId"))) {
            throw teamReadError();
        }
        teamId = expectedUserId;
        level = getStringField("level", root);
        if (!level.equals("first") && !level.equals("second")) {
            throw teamReadError();
        }
        // Must be a non-negative whole number no greater than 8640000000000000.
        serverTimeMillis = parseNonNegativeLong(root.get("serverTime"));
        if (serverTimeMillis > 8640000000000000L) {
            throw teamReadError();
        }
        if (!"posted_isolated_ledger".equals(root.get("totalsScope"))
                || !"active_current_attribution".equals(root.get("countsScope"))) {
            throw teamReadError();
        }
        // The key must be present, even though a JSON null value is allowed.
        if (!root.containsKey("upstreamUserId")) {
            throw teamReadError();
        }
        Object upstream = root.get("upstreamUserId");
        // A non-null upstream must be a UUID-shaped string that differs from the user's own id.
        if (upstream != null && (!(upstream instanceof String)
                || !((String) upstream).matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                || expectedUserId.equals(upstream))) {
            throw teamReadError();
        }
        if (level.equals("first") && upstream != null) {
            throw teamReadError();
        }

        Map<String, Object> team = asMap(root.get("currentTeam"));
        Map<String, Object> totals = asMap(root.get("attributedConsumption"));
        directOrdinaryCount = parseNonNegativeLong(team.get("directOrdinary"));
        directSecondCount = parseNonNegativeLong(team.get("directSecond"));
        introducedPeerCount = parseNonNegativeLong(team.get("introducedPeers"));
        secondTeamOrdinaryCount = parseNonNegativeLong(team.get("secondTeamOrdinary"));
        eligibleMemberCount = parseNonNegativeLong(team.get("eligibleMembers"));
        // introducedPeers is left out of the total, so 3 direct ordinary, 1 direct second and 2
        // second-team ordinary must report 6 eligible members whatever the peer count.
        if (eligibleMemberCount != directOrdinaryCount + directSecondCount + secondTeamOrdinaryCount) {
            throw teamReadError();
        }

        ownCoinMinor = getDigitsField("ownCoinMinor", totals);
        directOrdinaryCoinMinor = getDigitsField("directOrdinaryCoinMinor", totals);
        secondOwnCoinMinor = getDigitsField("secondOwnCoinMinor", totals);
        secondTeamOrdinaryCoinMinor = getDigitsField("secondTeamOrdinaryCoinMinor", totals);
        teamCoinMinor = getDigitsField("teamCoinMinor", totals);
        // ownCoinMinor is not part of the team total, and BigInteger keeps 100-digit sums exact.
        if (!new BigInteger(teamCoinMinor).equals(
                new BigInteger(directOrdinaryCoinMinor)
                        .add(new BigInteger(secondOwnCoinMinor))
                        .add(new BigInteger(secondTeamOrdinaryCoinMinor)))) {
            throw teamReadError();
        }

        // A second-level team may only have direct ordinary members, so every second-tier count
        // and coin total must be zero.
        if (level.equals("second") && (directSecondCount != 0 || introducedPeerCount != 0
                || secondTeamOrdinaryCount != 0 || !secondOwnCoinMinor.equals("0")
                || !secondTeamOrdinaryCoinMinor.equals("0"))) {
            throw teamReadError();
        }

        // Numerators carry four more decimal places than the displayed hundredths.
        consumptionPoints = getStringField("consumptionPoints", root);
        String consumptionNumerator = getDigitsField("consumptionNumerator", root);
        // Division truncates, so a numerator of 1234567 divides to 123 and must display as 1.23; a
        // server string of 1.24 is rejected.
        if (!consumptionPoints.equals(formatHundredths(new BigInteger(consumptionNumerator)
                .divide(BigInteger.valueOf(10_000L))))) {
            throw teamReadError();
        }

        Map<String, Object> settlement = asMap(root.get("pointBalance"));
        String exactNumerator = getStringField("exactNumerator", settlement);
        // Unlike the other numerators this one may be negative, and pointsClickable must be the
        // Boolean false.
        if (!exactNumerator.matches("-?(0|[1-9][0-9]{0,99})")
                || !Boolean.FALSE.equals(settlement.get("pointsClickable"))) {
            throw teamReadError();
        }
        points = getStringField("points", settlement);
        // A numerator of -5000 is flagged for reconciliation yet displays as 0.00, because
        // BigInteger division truncates toward zero.
        reconciliationRequired = new BigInteger(exactNumerator).signum() < 0;
        if (!points.equals(formatHundredths(new BigInteger(exactNumerator).divide(BigInteger.valueOf(10_000L))))
                || !Boolean.valueOf(reconciliationRequired).equals(settlement.get("reconciliationRequired"))) {
            throw teamReadError();
        }

        pendingSettlementCount = parseNonNegativeLong(root.get("pendingSettlementCount"));
        // Without settlementStatus, a fixed message is used and the constructor returns early;
        // every path assigns settlementMessage exactly once.
        if (!root.containsKey("settlementStatus")) {
            settlementMessage = "\u6838\u7b97\u72b6\u6001\u672a\u786e\u8ba4\uff1b\u5f53\u524d\u4ec5\u5c55\u793a\u5df2\u5165\u8d26\u79ef\u5206\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0\u3002";
            return;
        }
        Map<String, Object> status = asMap(root.get("settlementStatus"));
        if (!"captured_queue_only".equals(status.get("scope"))
                || !(status.get("unattributed") instanceof Boolean)) {
            throw teamReadError();
        }
        long pendingCount = parseNonNegativeLong(status.get("pendingCount"));
        long heldCount = parseNonNegativeLong(status.get("heldCount"));
        // Three cases select different messages: both counts zero, only held items, or some
        // pending; the last two embed the counts.
        if (pendingCount == 0 && heldCount == 0) {
            settlementMessage = "\u5f53\u524d\u6d88\u8d39\u5df2\u6838\u7b97\uff0c\u4ec5\u5c55\u793a\u5df2\u5165\u8d26\u79ef\u5206\u3002";
        } else if (pendingCount == 0) {
            settlementMessage = "\u672c\u56e2\u961f " + heldCount
                    + " \u6761\u6d88\u8d39\u56e0\u539f\u59cb\u8bb0\u5f55\u5df2\u6309 7 \u5929\u89c4\u5219\u6e05\u7406\u3001\u65e0\u6cd5\u91cd\u65b0\u6838\u7b97\uff1b\u5df2\u5165\u8d26\u79ef\u5206\u4e0d\u53d7\u5f71\u54cd\u3002";
        } else {
            settlementMessage = pendingCount + " \u6761\u5f85\u6838\u7b97 \u00b7 " + heldCount
                    + " \u6761\u5f85\u5bf9\u8d26\u3002\u5f53\u524d\u79ef\u5206\u53ef\u80fd\u7ee7\u7eed\u8c03\u6574\uff0c\u9000\u6b3e\u4f1a\u51b2\u56de\u539f\u79ef\u5206\u3002";
        }
    }

    public static long parseNonNegativeLong(Object value) {
        if (!(value instanceof Number)) {
            throw teamReadError();
        }
        Number number = (Number) value;
        // The checks run on the double value: Double 3.0 returns 3, while 2.5, -1, NaN and
        // 9007199254740992 are rejected.
        double dimension = number.doubleValue();
        // Only whole numbers a double can hold exactly are accepted.
        if (!Double.isFinite(dimension) || dimension < 0 || dimension > 9_007_199_254_740_991d
                || Math.floor(dimension) != dimension) {
            throw teamReadError();
        }
        return number.longValue();
    }

    public static String getDigitsField(String key, Map<?, ?> root) {
        String value = getStringField(key, root);
        // Leading zeros are refused, so 007 fails while 0 and 7 pass; at most 100 digits are
        // allowed.
        if (!value.matches("(0|[1-9][0-9]{0,99})")) {
            throw teamReadError();
        }
        return value;
    }

    /**
     * 12345 formats as 123.45 and 5 as 0.05; null or non-digit input throws.
     */
    public static String formatMinorAmount(String minor) {
        if (minor == null || !minor.matches("(0|[1-9][0-9]{0,99})")) {
            throw teamReadError();
        }
        return formatHundredths(new BigInteger(minor));
    }

    /**
     * Returns rather than throws, so callers write throw teamReadError() and every failure carries
     * the same message.
     */
    public static IllegalArgumentException teamReadError() {
        return new IllegalArgumentException("Team read unavailable");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw teamReadError();
        }
        return (Map<String, Object>) value;
    }

    public static String formatHundredths(BigInteger minor) {
        // The sign is applied once to the whole string: -5 gives whole 0 and fraction 5 padded to
        // 05, so -0.05; 100 gives 1.00 after padding fraction 0.
        BigInteger absolute = minor.abs();
        BigInteger whole = absolute.divide(BigInteger.valueOf(100));
        String fraction = absolute.remainder(BigInteger.valueOf(100)).toString();
        return (minor.signum() < 0 ? "-" : "") + whole + "."
                + (fraction.length() == 1 ? "0" : "") + fraction;
    }

    public static String getStringField(String key, Map<?, ?> root) {
        // A missing key, a JSON null or a non-String value all throw.
        Object value = root.get(key);
        if (!(value instanceof String)) {
            throw teamReadError();
        }
        return (String) value;
    }
}
