/*
 * Groups the store, the two token holders and a clock into one object that a renewal receives
 * whole. All four references are final and set once.
 */
package app.ui;

/**
 * The parts one token renewal needs. AuthPrefs also locks on the instance, so renewals run one
 * at a time.
 */
public final class SessionManager {
    public final SessionStore store;
    public final SessionTokens accessTokens;
    public final SessionTokens refreshTokens;
    /** A ClockSource giving epoch seconds; token expiry is compared against it. */
    public final Object clock;

    /**
     * The clock is passed in as a ClockSource but kept as Object, so code that reads it must cast
     * it back.
     */
    public SessionManager(SessionStore store, SessionTokens accessTokens, SessionTokens refreshTokens, ClockSource clock) {
        this.store = store;
        this.accessTokens = accessTokens;
        this.refreshTokens = refreshTokens;
        this.clock = clock;
    }
}
