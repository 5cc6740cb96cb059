/*
 * Creates request sessions that carry a token and the factory's generation, so later checks can
 * tell whether the session still belongs to the current login.
 */
package app.ui;

public final class AuthSessionFactory {
    public long generation;

    public synchronized JobTracker newSession(String value) {
        // Rejects null and blank tokens; an empty string also fails, because allMatch on an empty
        // code point stream is true.
        if (value == null || value.codePoints().allMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("Authenticated generation required");
        }
        JobTracker session = new JobTracker();
        session.factory = this;
        session.version = generation;
        session.token = value;
        return session;
    }
}
