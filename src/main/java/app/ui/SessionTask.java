/*
 * Kind 0 reports a ChestSession load failure for token. Any other kind times out a GoldClient
 * phase, but only while the client is still current for token and not cancelled. The timeout
 * advances generation and ends the active phase under the client lock, then publishes a snapshot
 * after the lock is released.
 */
package app.ui;

public final class SessionTask implements Runnable {
    public final int kind;
    public final AutoCloseable target;
    public final long token;

    public SessionTask(AutoCloseable owner, long token, int kind) {
        this.kind = kind;
        this.target = owner;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ChestSession) target).onLoadFailed(token);
                break;
            default:
                GoldClient client = (GoldClient) target;
                synchronized (client) {
                    if (!client.isCurrent(token) || client.cancelled) {
                        return;
                    }
                    client.generation += 1L;
                    client.active = false;
                    client.phaseDeadline = -1L;
                    String body;
                    // A valid pending token leaves busy set and marks the state uncertain.
                    // Otherwise busy is cleared and the state is left unchanged.
                    if (GoldClient.isValidToken(client.pendingToken)) {
                        body = "正在确认原结果，请勿重复提交；恢复网络后查询同一请求。";
                        client.state = "uncertain";
                    } else {
                        body = "原请求准备超时，请恢复后核对原编号。";
                        client.busy = false;
                    }
                    client.lastMessage = body;
                    // Pending results are drained, the task is interrupted and the executor is
                    // stopped while the lock is still held. publishSnapshot runs after the lock is
                    // released.
                    client.resultHolder.drain();
                    client.task.cancel(true);
                    client.executor.shutdownNow();
                } // end synchronized
                client.publishSnapshot();
                break;
        }
    }
}
