/*
 * Coordinates one account's chest screen: it loads account data on a background executor, keeps a
 * current GoldClient across load, error and ready states, and publishes immutable PreviewState
 * snapshots to a CallbackConsumer. Every load is tagged with a request id, and onLoadFailed checks
 * that id through isCurrent and ignores a stale one. Session fields change under the session's
 * monitor, client phase changes happen under the GoldClient's own monitor, and notifications are
 * sent only after the session lock is released. Once close runs, the session stays closed.
 */
package app.ui;

import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"unchecked", "rawtypes", "ResultOfMethodCallIgnored", "IgnoredException", "Convert2Lambda"})
public final class ChestSession implements AutoCloseable {
    public final String accountId;
    public final PendingRequestStore config;
    public final PartnerClient cache;
    public final PartnerClient client;
    public final ClockSource clockSource;
    public final UuidSupplier uuidSupplier;
    public final int timeoutMs;
    public final CallbackConsumer executor;
    public final GoldEventConsumer listener;
    // Each session owns one scheduler thread for load timeouts, and close stops it with
    // shutdownNow.
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(0));
    public GoldClient current;
    public GoldClient pending;
    public AccountOverview accountInfo;
    public ScheduledFuture timeoutFuture;
    public ExecutorService loader;
    public Future loadFuture;
    public CallbackQueue loadTask;
    public boolean loading;
    // Raised on each load start, on cancellation and on close, so a callback holding an older
    // value fails isCurrent.
    public long requestId;
    // pendingSequence and pending hold the sequence and client saved when a load starts;
    // onLoadFailed restores them when that client already holds a record.
    public long pendingSequence;
    public long sequence;
    // Raised for every published snapshot and on close, so each dispatched PreviewState carries a
    // larger number than the one before.
    public long generation;
    public boolean closed;
    public String status = "idle";
    public String message = "";

    public ChestSession(String accountId, PendingRequestStore config, PartnerClient cache, PartnerClient client, ClockSource clockSource, UuidSupplier uuidSupplier, CallbackConsumer executor, GoldEventConsumer listener) {
        // Only a hyphenated 8-4-4-4-12 hex id, in either letter case, is accepted. A null
        // accountId throws NullPointerException here instead.
        if (!accountId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IllegalArgumentException("Invalid account client configuration");
        this.accountId = accountId;
        this.config = config;
        this.cache = cache;
        this.client = client;
        this.clockSource = clockSource;
        this.uuidSupplier = uuidSupplier;
        // Loads time out after 15 seconds, and no constructor argument changes this.
        this.timeoutMs = 15000;
        this.executor = executor;
        this.listener = listener;
    }

    // Maps a draw block reason to the text shown to the user. A null or unknown reason falls back
    // to the prompt to read the account again.
    public static String messageFor(String reason) {
        if ("not_first_agent".equals(reason))
            return "很遗憾，非一级代理无权限参与抽取。";
        if ("inactive".equals(reason))
            return "代理资格尚未生效。";
        if ("outside_window".equals(reason))
            return "活动于北京时间每月15日21:00–21:30开放。";
        if ("insufficient_gold".equals(reason))
            return "爆爆金不足，参与一次需要300,000爆爆金。";
        if ("prize_pool_unconfigured".equals(reason))
            return "奖池暂未准备好，请稍后再试。";
        if ("already_drawn".equals(reason))
            return "本月收藏已记录，请查看原结果。";
        return "账号资格暂未确认，请重新读取。";
    }

    // True only for the load still running, because a new load, a cancellation and close each
    // change requestId or one of the flags.
    public synchronized boolean isCurrent(long currentRequestId) {
        return !closed && loading && requestId == currentRequestId;
    }

    public void startLoading() {
        synchronized (this) {
            // A ready session is not reloaded here. reset clears the status first when a reload is
            // wanted.
            if (closed || loading) return;
            if ("ready".equals(status)) {
                return;
            }
            loading = true;
            status = "loading";
            message = "正在读取账号与本月收藏记录。";
            // Example: with requestId 3, this load becomes 4, and both the timeout task and the
            // loader task carry 4.
            long currentRequestId = ++requestId;
            pendingSequence = sequence;
            pending = current;
            {
                // Each load gets a fresh callback queue and a fresh single-thread loader, because
                // cancelLoading drains and shuts down the previous ones.
                loadTask = new CallbackQueue(0);
                loader = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
                // The timeout is scheduled before the load is submitted, and both carry the same
                // request id.
                timeoutFuture = scheduler.schedule(new SessionTask(this, currentRequestId, 0), timeoutMs, TimeUnit.MILLISECONDS);
                loadFuture = loader.submit(new DispatchTask(this, currentRequestId, loadTask, 0));
            }
        }
        // Sent after the lock is released so the consumer never runs while the session monitor is
        // held.
        notifyChanged();
    }

    public void reset() {
        synchronized (this) {
            if (closed || loading) return;
            GoldClient goldClient = current;
            if (goldClient != null) {
                ConfigSnapshot snapshot = goldClient.snapshot();
                String state = snapshot.state;
                // reset is refused while the client is locked or in the middle of a draw (opening,
                // requesting, uncertain or revealing).
                if (snapshot.locked || "opening".equals(state) || "requesting".equals(state) || "uncertain".equals(state) || "revealing".equals(state)) {
                    return;
                }
            }
            accountInfo = null;
            // Leaving the ready status is required, because startLoading returns early while
            // status is ready.
            status = "idle";
            message = "";
        }
        startLoading();
    }

    public synchronized boolean isReady() {
        return !closed && "ready".equals(status) && current != null && accountInfo != null;
    }

    // Runs only when the session is ready and its client is in the world state. It first decides
    // whether to show a message instead of acting. Otherwise it moves a busy client holding a
    // receipt to result, then either republishes an existing record or starts a new draw.
    public void resolvePending() {
        GoldClient active;
        AccountOverview account;
        boolean shouldPublish = false;
        synchronized (this) {
            if (!isReady() || !"world".equals(current.snapshot().state)) return;
            active = current;
            account = accountInfo;
            ConfigSnapshot snapshot = active == null ? null : active.snapshot();
            // A client found mid-request asks the user to refresh instead of acting.
            if (snapshot != null && ("requesting".equals(snapshot.state) || "uncertain".equals(snapshot.state))) {
                message = "原结果已恢复，请刷新账号数据后进入本月活动。";
                shouldPublish = true;
            } else {
                DraftRecord source = snapshot == null ? null : snapshot.source;
                // A restored record that differs from the account's current draw, or an account
                // with no current draw, means the local result and the account data disagree, so
                // the user is asked to refresh.
                if (source != null && (account == null || account.currentDraw == null || !source.key.equals(account.currentDraw.key))) {
                    message = "原结果已恢复，请刷新账号数据后进入本月活动。";
                    shouldPublish = true;
                } else if (active.snapshot().source == null && !account.eligible) {
                    message = messageFor(account.drawBlockReason);
                    shouldPublish = true;
                } else {
                    message = "";
                }
            }
        }
        if (shouldPublish) {
            notifyChanged();
            return;
        }
        // The client's own monitor guards its phase fields. The checks are repeated because the
        // client may have changed after the session lock was released.
        synchronized (active) {
            if (active.closed || !active.busy || active.active || !"world".equals(active.state)) return;
            if (active.receipt != null) {
                active.state = "result";
                // -1 clears the phase deadline once the client shows its result.
                active.phaseDeadline = -1L;
            }
        }
        // An existing record is only shown again; a new draw starts only when there is no record.
        if (active.snapshot().source != null)
            active.publishSnapshot();
        else
            active.start("draw");
    }

    public void onLoadFailed(long currentRequestId) {
        synchronized (this) {
            if (!isCurrent(currentRequestId)) return;
            // The client of the failed load is closed unless it is the client saved when the load
            // started.
            if (current != null && current != pending) current.close();
            // A saved client that already holds a record is kept with its sequence, so a confirmed
            // result survives a failed reload. Otherwise both clients are dropped and the sequence
            // moves on.
            if (pending != null && pending.snapshot().source != null) {
                current = pending;
                sequence = pendingSequence;
            } else {
                if (pending != null) pending.close();
                current = null;
                sequence++;
            }
            pending = null;
            accountInfo = null;
            status = "error";
            message = "账号数据暂未确认，请恢复网络后重新读取；已确认结果保留，不会使用样例余额或重新抽取。";
            // cancelLoading raises requestId, so a timeout or load callback for this request that
            // arrives later fails isCurrent.
            cancelLoading();
            if (loadFuture != null) loadFuture.cancel(true);
            if (loader != null) loader.shutdownNow();
        }
        notifyChanged();
    }

    // Takes no lock of its own; onLoadFailed calls it while holding the session monitor. shutdown
    // lets a running load finish, and onLoadFailed follows it with cancel and shutdownNow.
    public void cancelLoading() {
        loading = false;
        requestId++;
        if (timeoutFuture != null) timeoutFuture.cancel(false);
        if (loadTask != null) loadTask.drain();
        if (loader != null) loader.shutdown();
    }

    // Moves a ready session's client from locked to opening, with a deadline one second ahead, and
    // then publishes the client's snapshot outside both locks. A closed client, one that is not
    // busy or already active, or any other state leaves the client untouched.
    public void startOpening() {
        GoldClient active;
        synchronized (this) {
            if (!isReady()) return;
            active = current;
        }
        synchronized (active) {
            if (active.closed || !active.busy || active.active || !"locked".equals(active.state)) return;
            {
                try {
                    // Throws if clockSource is null. The catch then leaves the client locked.
                    active.clockSource.getClass();
                    long now = SystemClock.uptimeMillis();
                    // A negative uptime is rejected before the deadline is computed.
                    if (now < 0) return;
                    // Example: an uptime of 5000 gives a phaseDeadline of 6000. On overflow addExact
                    // throws and the open is skipped.
                    active.phaseDeadline = Math.addExact(now, 1000L);
                    active.state = "opening";
                } catch (Exception ex) {
                    return;
                }
            }
        }
        active.publishSnapshot();
    }

    // Builds the snapshot and its generation number together under the lock so they match, then
    // hands them to the consumer. An exception from the consumer is swallowed, so the caller's
    // state change stands.
    public void notifyChanged() {
        long generationId;
        PreviewState state;
        synchronized (this) {
            if (closed) return;
            state = new PreviewState(this);
            generationId = ++generation;
        }
        try {
            executor.accept(new DispatchTask(this, generationId, state, 1));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            // A second close does nothing.
            if (closed) return;
            closed = true;
            loading = false;
            // Raising requestId, together with closed, makes isCurrent false for any load still in
            // flight.
            requestId++;
            generation++;
            if (timeoutFuture != null) timeoutFuture.cancel(false);
            if (loadTask != null) loadTask.drain();
            if (loadFuture != null) loadFuture.cancel(true);
            if (loader != null) loader.shutdownNow();
            scheduler.shutdownNow();
            if (current != null) current.close();
            // pending is closed only when it is a different object from current, so no client is
            // closed twice here.
            if (pending != null && pending != current) pending.close();
            current = null;
            pending = null;
            accountInfo = null;
            status = "idle";
            message = "";
        }
    }

}
