/*
 * Runs one client's gold draw session. It checks its configuration and any restored receipt, runs
 * each submission as a numbered round on a fresh single-thread worker with a timeout on a shared
 * scheduler, and publishes state snapshots to a sink. start, invalidate and close each increment
 * generation, so a round number captured earlier fails isCurrent once a newer round, an
 * invalidation or close happens. close is final: after it, start does nothing and the scheduler is
 * shut down.
 */
package app.ui;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class GoldClient implements AutoCloseable {

    public static final Set SUCCESS_CODES = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"accepted", "replayed", "already_drawn"})));
    /**
     * A receipt's animal must be one of these six values, as checked in validateReceipt.
     */
    public static final Set ANIMALS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"pig", "cow", "sheep", "chicken", "tiger", "deer"})));
    /**
     * Maps server reason codes to user-facing messages; it is filled in the static block at the
     * end and is read-only afterwards.
     */
    public static final Map ERROR_MESSAGES;

    public final String clientId;
    public final PendingRequestStore store;
    public final PartnerClient api;
    public final ClockSource clockSource;
    public final UuidSupplier uuidSupplier;
    public final RunnableConsumer runner;
    public final StateUpdateConsumer sink;
    public final int timeoutMs;
    /**
     * One timer thread is shared by every round for timeouts; unlike the per-round worker, it is
     * shut down only by close.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(3));

    public String state = "locked";
    public String pendingToken;
    public DraftRecord receipt;
    public String lastMessage = "";
    public long phaseDeadline = -1;

    /**
     * Round counter: start, invalidate and close each increment it, so any round number captured
     * earlier stops matching.
     */
    public long generation;
    public boolean busy;
    /**
     * Set by start and cleared by invalidate and close; while it is true, further start calls are
     * ignored.
     */
    public boolean active;
    public boolean closed;
    public ExecutorService executor;
    public FutureTask task;
    public ScheduledFuture timeoutFuture;
    public CallbackQueue resultHolder;

    public boolean cancelled;
    public long snapshotSeq;

    public GoldClient(String clientId, PendingRequestStore store, PartnerClient api, ClockSource clockSource, UuidSupplier uuidSupplier, RunnableConsumer runner, StateUpdateConsumer sink, int timeoutMs, DraftRecord receipt) {
        // clientId must be UUID-shaped hex in either case, and timeoutMs must be 1–60000. runner
        // and sink are not checked here.
        if (clientId == null || !clientId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") || store == null || api == null || clockSource == null || uuidSupplier == null || timeoutMs < 1 || timeoutMs > 60000) {
            throw new IllegalArgumentException("Invalid gold client configuration");
        }

        this.clientId = clientId;
        this.store = store;
        this.api = api;
        this.clockSource = clockSource;
        this.uuidSupplier = uuidSupplier;
        this.runner = runner;
        this.sink = sink;
        this.timeoutMs = timeoutMs;

        if (receipt != null) {
            validateReceipt(receipt);
            this.receipt = receipt;
            this.state = "result";
        }
    }

    public static boolean isValidToken(String token) {
        return token != null && token.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * Ends the current round without closing the client, so start may run again afterwards. It
     * cancels the pending timeout without interrupting it and lets the old worker finish its task,
     * while any isCurrent check for the old round now fails.
     */
    public final void invalidate() {
        active = false;
        generation++;

        if (timeoutFuture != null) timeoutFuture.cancel(false);
        if (resultHolder != null) resultHolder.drain();
        if (executor != null) executor.shutdown();
    }

    /**
     * True only for the round number start handed out most recently, while that round is active
     * and the client open. For example, if start gives round 3 and invalidate bumps generation to
     * 4, isCurrent(3) is false.
     */
    public final synchronized boolean isCurrent(long round) {
        return !closed && generation == round && active;
    }

    @Override
    public final void close() {
        // Runs at most once under the lock. Unlike invalidate, it interrupts the running task and
        // forces both the worker and the shared scheduler down, and the closed flag makes later
        // start calls return at once.
        synchronized (this) {
            if (closed) return;
            closed = true;
            active = false;
            generation++;

            if (timeoutFuture != null) timeoutFuture.cancel(false);
            if (resultHolder != null) resultHolder.drain();
            if (task != null) task.cancel(true);
            if (executor != null) executor.shutdownNow();

            scheduler.shutdownNow();
        }
    }

    public final void publishSnapshot() {
        ConfigSnapshot update;
        long sequence;

        // The snapshot and its sequence number are taken together under the lock, so sequence
        // order matches snapshot order.
        synchronized (this) {
            if (closed) return;
            update = new ConfigSnapshot(this);
            sequence = ++snapshotSeq;
        }

        try {
            // A null runner throws here. The catch swallows it, so nothing is published. Exceptions
            // from sink are swallowed too.
            runner.getClass();

            synchronized (this) {
                // Drops this snapshot if close ran or a newer publishSnapshot call has since taken
                // a sequence number, so a superseded state is skipped.
                if (closed || snapshotSeq != sequence) return;
            }

            sink.accept(update);
        } catch (Exception ignored) {
        }
    }

    public final synchronized ConfigSnapshot snapshot() {
        return new ConfigSnapshot(this);
    }

    public final void start(String inviteToken) {
        synchronized (this) {
            // Ignored while closed or while a round is active; invalidate must run before another
            // start takes effect.
            if (closed || active) return;

            active = true;
            cancelled = false;
            // Both tasks below carry this round number, which is the value isCurrent compares
            // against generation.
            final long round = ++generation;

            CallbackQueue callbacks = new CallbackQueue(0);
            this.resultHolder = callbacks;

            // Each round gets its own worker and callback queue, replacing the previous ones in
            // these fields, and these are what invalidate and close shut down or drain.
            ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
            this.executor = worker;

            task = new FutureTask(new StateSubmitTask(this, inviteToken, round, callbacks));
            // The timeout is scheduled before the task starts, and both happen under the lock, so
            // isCurrent, which needs the same lock, cannot observe a half-set-up round.
            timeoutFuture = scheduler.schedule(new SessionTask(this, round, 1), timeoutMs, TimeUnit.MILLISECONDS);

            worker.execute(task);
        }
    }

    public final void validateReceipt(DraftRecord response) {
        String idempotencyKey = response.key;
        // Receipt rules: key is UUID-shaped, userId equals clientId, and animal is one of ANIMALS.
        if (!((idempotencyKey != null && idempotencyKey.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) && clientId.equals(response.userId) && ANIMALS.contains(response.animal))) {
            throw new IllegalArgumentException("Invalid receipt");
        }

        long executedAtMillis = response.timestamp;
        // The upper bound is 2^53 − 1, the largest integer a JavaScript number holds exactly.
        if (executedAtMillis < 0 || executedAtMillis > 9007199254740991L) {
            throw new IllegalArgumentException("Invalid receipt");
        }

        Instant executedAt = Instant.ofEpochMilli(executedAtMillis);
        // Checked at UTC+8: the time must fall on day 15 between 21:00 and 21:29. period must
        // equal the four-digit year and two-digit month, e.g. month 6 gives "-06".
        OffsetDateTime beijing = executedAt.atOffset(ZoneOffset.ofHours(8));
        String asset = String.format(Locale.ROOT, "%04d-%02d", beijing.getYear(), beijing.getMonthValue());

        // Example: 13:10 UTC on the 15th is 21:10 at UTC+8 and passes if period names that month,
        // while 21:30 fails because the minute must stay below 30. The year bounds keep %04d to
        // exactly four digits.
        if (beijing.getYear() < 1 || beijing.getYear() > 9999 || beijing.getDayOfMonth() != 15 || beijing.getHour() != 21 || beijing.getMinute() >= 30 || !asset.equals(response.period)) {
            throw new IllegalArgumentException("Invalid receipt");
        }
    }

    static {
        // Messages are in Chinese; outside_window describes the same 21:00–21:30 window on day 15
        // that validateReceipt enforces.
        Map map = new HashMap();
        map.put("not_first_agent", "很遗憾，非一级代理无权限参与抽取。");
        map.put("inactive", "代理资格尚未生效。");
        map.put("outside_window", "活动于北京时间每月15日21:00–21:30开放。");
        map.put("insufficient_gold", "爆爆金不足，参与一次需要300,000爆爆金。");
        map.put("invalid_balance", "余额暂未确认，请稍后再试。");
        map.put("profile_missing", "账号资料暂未确认，请稍后再试。");
        map.put("prize_pool_unconfigured", "奖池暂未准备好，请稍后再试。");
        ERROR_MESSAGES = Collections.unmodifiableMap(map);
    }
}
