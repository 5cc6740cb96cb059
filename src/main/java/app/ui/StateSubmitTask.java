/*
 * Runs on a worker thread for one request, identified by requestedAt. It first settles which token
 * and action to send: initialize may become recover, and draw may become recover when a token is
 * already pending. It then sends the request through the API with the cancel token and maps the
 * response to a client state: result, revealing, world or uncertain. Fields shared on GoldClient
 * are written only under its monitor, after isCurrent is checked again. publishSnapshot runs
 * outside the lock after each batch of changes. The stored pending token is cleared only after the
 * server has answered.
 */
package app.ui;

import android.os.SystemClock;

import java.util.concurrent.Callable;

/**
 * Background step of a draw: loads or creates the pending request token, sends the draw or
 * recover request and applies the server's answer to the client's state. Every state change is
 * skipped once the request is no longer current.
 */
public final class StateSubmitTask implements Callable<Object> {

    /**
     * The client whose fields this task changes; its own store field is the persistent storage of
     * pending requests.
     */
    public final GoldClient store;
    public final String action;
    /**
     * Once isCurrent(requestedAt) is false, a newer request has taken over, and every later step
     * returns without touching state.
     */
    public final long requestedAt;
    /**
     * After this queue is drained, isDone is true and the task stops before sending.
     */
    public final CallbackQueue cancelToken;

    public StateSubmitTask(
            GoldClient store, String action, long requestedAt, CallbackQueue cancelToken) {
        this.store = store;
        this.action = action;
        this.requestedAt = requestedAt;
        this.cancelToken = cancelToken;
    }

    @Override
    public final Object call() {
        // The action can be rewritten from initialize or draw to recover. The catch block reads
        // both values to choose how to recover.
        String submittedToken = null, submittedAction = action;
        DraftRecord received = null;
        try {
            if ("initialize".equals(submittedAction)) {
                String stored =
                        store.store.getPendingRequest(store.clientId);
                // isCurrent is checked again after each outside call, and once more inside every
                // synchronized block, because another request may become current between those two
                // points.
                if (!store.isCurrent(requestedAt)) {
                    return null;
                }
                // With no pending token, initialize only marks the client busy and publishes;
                // nothing is sent to the server.
                if (stored == null) {
                    synchronized (store) {
                        if (!store.isCurrent(requestedAt)) {
                            return null;
                        }
                        store.busy = true;
                        store.invalidate();
                    }
                    store.publishSnapshot();
                    return null;
                }
                // An invalid stored value throws ProcessingException, which the catch treats as a
                // storage failure and clears busy.
                if (!GoldClient.isValidToken(stored)) {
                    throw new ProcessingException();
                }
                // A stored token found at initialize is recovered rather than redrawn, and the
                // state meanwhile is uncertain.
                submittedToken = stored;
                submittedAction =
                        "recover";
                synchronized (store) {
                    if (!store.isCurrent(requestedAt)) {
                        return null;
                    }
                    store.busy = true;
                    store.pendingToken = stored;
                    store.receipt = null;
                    store.state = "uncertain";
                }
            } else if ("draw".equals(submittedAction)) {
                String stored =
                        store.store.getPendingRequest(store.clientId);
                if (!store.isCurrent(requestedAt)) {
                    return null;
                }
                if (stored == null) {
                    String generated =
                            (String) store.uuidSupplier.get();
                    if (!GoldClient.isValidToken(generated)) {
                        throw new ProcessingException();
                    }
                    // The token put returns is taken as the one in storage. If it is not the
                    // generated one, the stored token is recovered: generated A but returned B
                    // means recover B.
                    stored =
                    store.store.putPendingRequest(
                                    store.clientId,
                                    generated);
                    submittedToken = stored;
                    // Reading the token back checks that it was saved before any request is sent.
                    if (!GoldClient.isValidToken(stored)
                            || !stored.equals(
                                    store.store.getPendingRequest(
                                            store.clientId))) {
                        throw new ProcessingException();
                    }

                    submittedAction =
                            stored.equals(generated)
                                    ? "draw"
                                    : "recover";
                } else {
                    if (!GoldClient.isValidToken(stored)) {
                        throw new ProcessingException();
                    }
                    submittedAction =
                            "recover";
                }

                submittedToken = stored;
                synchronized (store) {
                    if (!store.isCurrent(requestedAt)) {
                        return null;
                    }
                    store.pendingToken = stored;
                    // A fresh draw shows requesting and a recover shows uncertain. Any earlier
                    // message is cleared.
                    store.state =
                            "draw".equals(submittedAction)
                                    ? "requesting"
                                    : "uncertain";
                    store.lastMessage = "";
                }
            } else {
                synchronized (store) {
                    // Any other action resends with the token the client holds at this moment,
                    // which may be null.
                    submittedToken = store.pendingToken;
                }
            }
            store.publishSnapshot();

            // Stops before the network call if the request was superseded or the cancel queue was
            // drained.
            if (!store.isCurrent(requestedAt)
                    || cancelToken.isDone()) return null;

            PreviewItem response = store.api.fetchGoldRecord(submittedAction, submittedToken,
                    cancelToken);
            if (!store.isCurrent(requestedAt)) {
                return null;
            }

            // A recover succeeds only with kind "recovered"; a draw needs a kind in
            // SUCCESS_CODES. Both need status 200.
            if (response.statusCode == 200
                    && ("recover".equals(submittedAction)
                            ? "recovered".equals(
                                    response.kind)
                            : GoldClient.SUCCESS_CODES.contains(response.kind))) {
                // On success, a draw without a record throws. A recover without one stays
                // uncertain and keeps its token.
                received = response.record;
                if (received == null) {
                    if (!"recover".equals(submittedAction)) {
                        throw new IllegalStateException();
                    }
                    synchronized (store) {
                        if (!store.isCurrent(requestedAt)) {
                            return null;
                        }
                        store.state =
                                "uncertain";
                        store.lastMessage =
                                "服务器暂未查到原记录，仍需确认；不会重新抽取。";
                        store.invalidate();
                    }
                    store.publishSnapshot();
                    return null;
                }
                // validateReceipt runs before any state change, so an exception from it reaches
                // the catch with state untouched.
                store.validateReceipt(received);
                boolean submittedCommitted = false;
                synchronized (store) {
                    if (!store.isCurrent(requestedAt)) {
                        return null;
                    }
                    // cancel(false) stops a timeout that has not run yet, without interrupting one
                    // that is already running.
                    store.cancelled = true;
                    if (store.timeoutFuture != null) {
                        store.timeoutFuture.cancel(false);
                    }
                    // The receipt is set before clearPending, so it is held even while clearing is
                    // slow or fails, and it is set again afterwards.
                    store.receipt = response.record;
                }
                try {
                    // A clearing failure is swallowed. The result is still shown, with a message
                    // that the local id was not cleared.
                    submittedCommitted = store.store.clearPending(store.clientId,
                            submittedToken);
                } catch (Exception ignored) {
                }
                synchronized (store) {
                    if (!store.isCurrent(requestedAt)) {
                        return null;
                    }
                    store.receipt = response.record;
                    store.pendingToken = null;
                    store.phaseDeadline = -1L;
                    store.state = "result";
                    store.lastMessage = "";
                    if ("accepted".equals(response.kind)) {
                        try {
                            long uptimeMillis = SystemClock.uptimeMillis();
                            if (uptimeMillis < 0L) {
                                throw new IllegalStateException();
                            }
                            // An accepted result gets a 6000 ms reveal phase: uptime 10000 gives a
                            // deadline of 16000. A negative uptime or an overflow leaves the state
                            // at result, with a message.
                            store.phaseDeadline = Math.addExact(uptimeMillis, 6000L);
                            store.state = "revealing";
                        } catch (Exception ignored) {
                            store.lastMessage = "结果已由服务器确认，动效计时暂不可用。";
                        }
                    }
                    if (!submittedCommitted) {
                        store.lastMessage =
                                "结果已由服务器确认，本地编号尚未清理；重进将查询原结果。";
                    }
                    store.invalidate();
                }
                store.publishSnapshot();
                return null;
            } else {
                // 403 is expected for not_first_agent or inactive, 503 for
                // prize_pool_unconfigured, and 409 for any other code. For example, inactive with
                // status 403 qualifies.
                int expected =
                        "not_first_agent".equals(response.errorCode)
                                        || "inactive".equals(
                                                response.errorCode)
                                ? 403
                                : "prize_pool_unconfigured".equals(
                                                response.errorCode)
                                        ? 503
                                        : 409;
                // Only a draw rejection with that exact status, not acceptanceUnknown, with a known
                // message clears the token. Anything else, including a failed commit, throws and
                // keeps the token.
                if ("draw".equals(submittedAction)
                        && response.statusCode
                                == expected
                        && !response.acceptanceUnknown
                        && GoldClient.ERROR_MESSAGES.containsKey(
                                response.errorCode)) {
                    synchronized (store) {
                        if (!store.isCurrent(requestedAt)) {
                            return null;
                        }
                        store.cancelled = true;
                        if (store.timeoutFuture != null) {
                            store.timeoutFuture.cancel(false);
                        }
                    }
                    // If clearing returns false, control falls through to the throw, and the catch
                    // keeps the valid token as uncertain.
                    if (store.store.clearPending(
                            store.clientId, submittedToken)) {
                        synchronized (store) {
                            if (!store.isCurrent(requestedAt)) {
                                return null;
                            }
                            store.state = "world";
                            store.pendingToken = null;
                            store.lastMessage = (String) GoldClient.ERROR_MESSAGES.get(response.errorCode);
                            store.invalidate();
                        }
                        store.publishSnapshot();
                        return null;
                    }
                }
                // Reached for every other response: recover rejections, unexpected statuses,
                // unknown codes and failed clears.
                throw new IllegalStateException();
            }
        } catch (Exception error) {
            synchronized (store) {
                if (!store.isCurrent(requestedAt)) {
                    return null;
                }
                // A valid token with any error other than ProcessingException keeps the token and
                // sets uncertain, so the next run recovers. Once initialize has found a token, the
                // action is already recover, so only earlier failures count as initialize.
                if (GoldClient.isValidToken(submittedToken)
                        && !(error instanceof ProcessingException)
                        && !"initialize".equals(submittedAction)) {
                    store.pendingToken = submittedToken;
                    store.state = "uncertain";
                    store.lastMessage =
                            "正在确认原结果，请勿重复提交；恢复网络后查询同一请求。";
                } else {
                    // Storage failures and unusable tokens end the busy state, so the user can try
                    // again after local storage is restored.
                    store.busy = false;
                    store.lastMessage =
                            "无法安全保存或读取原请求编号，请恢复本地存储后再试。";
                }
                store.invalidate();
            }
            store.publishSnapshot();
        }
        return null;
    }

}
