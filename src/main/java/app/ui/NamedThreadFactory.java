/*
 * Builds named daemon threads, with the name picked by kind. Daemon threads do not keep the
 * process alive when the app exits.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                // Kinds 0 to 3 each have their own name; kind 4 and any larger or negative kind
                // fall through to the request name.
                Thread thread = new Thread(runnable, "brarolix-gold-account-deadline");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "brarolix-gold-account-read");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                Thread thread = new Thread(runnable, "brarolix-gold-artwork");
                thread.setDaemon(true);
                return thread;
            }
            case 3: {
                Thread thread = new Thread(runnable, "brarolix-gold-deadline");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "brarolix-gold-request");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
