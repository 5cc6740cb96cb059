/*
 * Wraps a session id and token taken from the agent center activity as a Supplier. Each get asks
 * the activity whether that pair is still current and yields null for a stale pair.
 */
package app.ui;

import cn.brarolix.app.v2.V2AgentCenterActivity;

import java.util.function.Supplier;

public final class AccountTokenSupplier implements Supplier {
  public final int kind;

  public final V2AgentCenterActivity activity;

  public final long sessionId;

  public final String token;

  public AccountTokenSupplier(V2AgentCenterActivity activity, long sessionId, String token, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.sessionId = sessionId;
    this.token = token;
  }

  // Hands out the token only while it still belongs to the current session.
  @Override
  public final Object get() {
    // All three branches run the same check, so kind does not change the result.
    switch (kind) {
      case 0:
        return activity.isSessionCurrent(sessionId, token) ? token : null;
      case 1:
        return activity.isSessionCurrent(sessionId, token) ? token : null;
      default:
        return activity.isSessionCurrent(sessionId, token) ? token : null;
    }
  }
}
