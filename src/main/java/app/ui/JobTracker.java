/*
 * Holds a job's version counter, its pending Future and ExecutorService, and the session factory
 * and token set for it. cancelAll bumps the version and stops both.
 */
package app.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class JobTracker {
    public static final String[] assetNames = {"app-world-background", "chest-closed", "chest-open", "pen-key", "prize-bubble-v24",
            "animal-pig", "animal-cow", "animal-sheep", "animal-chicken", "animal-tiger", "animal-deer", "gold-bar"};
    public long version;
    public Object pendingTask;
    public Object executor;
    /** Set by AuthSessionFactory.newSession: the factory, and the access token the job runs under. */
    public AuthSessionFactory factory;
    public String token;

    public synchronized void cancelAll() {
        // The version goes up on every call, even when nothing is pending or running.
        this.version++;
        Future future = (Future) this.pendingTask;
        if (future != null) {
            // cancel(true) interrupts a running task; shutdownNow also interrupts running work and
            // drops queued tasks.
            future.cancel(true);
        }
        ExecutorService executorService = (ExecutorService) this.executor;
        if (executorService != null) {
            executorService.shutdownNow();
        }
        this.pendingTask = null;
        this.executor = null;
    }
}
