package app.ui;

import java.util.Map;

/**
 * Mapped account profile DTO.
 */
public final class AccountProfile {
    /** Immutable userId value. */
    public final String userId;
    /** Immutable label value. */
    public final String label;
    /** Immutable level value. */
    public final String level;
    /** Immutable relation value. */
    public final String relation;
    /** Immutable parentUserId value. */
    public final String parentUserId;
    /** Immutable ownCoinMinor value. */
    public final String ownCoinMinor;
    /** Immutable teamCoinMinor value. */
    public final String teamCoinMinor;
    /** Immutable contributionPoints value. */
    public final String contributionPoints;

    /**
     * Constructs a mapped immutable instance.
     *
     * @param values validated source values
     */
    public AccountProfile(Map values) {
        // Each of the eight keys is read with MembersResponse.getRequiredString in declaration
        // order. Coin amounts and contribution points stay strings and are not parsed into
        // numbers.
        userId = MembersResponse.getRequiredString(
                "userId", values);
        label = MembersResponse.getRequiredString(
                "label", values);
        level = MembersResponse.getRequiredString(
                "level", values);
        relation = MembersResponse.getRequiredString(
                "relation", values);
        parentUserId = MembersResponse.getRequiredString(
                "parentUserId", values);
        ownCoinMinor = MembersResponse.getRequiredString(
                "ownCoinMinor", values);
        teamCoinMinor = MembersResponse.getRequiredString(
                "teamCoinMinor", values);
        contributionPoints =
                MembersResponse.getRequiredString(
                        "contributionPoints", values);
    }
}
