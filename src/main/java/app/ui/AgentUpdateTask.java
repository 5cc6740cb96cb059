/*
 * Applies the result of a member-list request to V2AgentCenterActivity. Mode 0 carries a
 * MembersResponse and mode 1 carries an Exception. Both paths act only if the session and token
 * are still current and the sequence equals activity.requestId, so a reply to a superseded request
 * is dropped.
 */
package app.ui;

import cn.brarolix.app.v2.V2AgentCenterActivity;

public final class AgentUpdateTask implements Runnable {

    public final long sequence;

    public final String token;

    public final long sessionId;

    public final V2AgentCenterActivity activity;

    public final Object payload;

    public final int mode;

    public AgentUpdateTask(V2AgentCenterActivity activity, long sessionId, String token, long sequence, Object payload, int mode) {
        
        this.mode = mode;
        this.activity = activity;
        this.sessionId = sessionId;
        this.token = token;
        this.sequence = sequence;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MembersResponse membersResponse = (MembersResponse) this.payload;
                if (activity.isSessionCurrent(sessionId, token) && sequence == activity.requestId) {
                    activity.memberPage = membersResponse;
                    // Items are appended rather than replaced, so successive pages build up one
                    // list.
                    activity.members.addAll(membersResponse.items);
                    activity.showMemberList(null, false);
                }
                return;
            }
            default: {
                Exception e = (Exception) this.payload;
                if (activity.isSessionCurrent(sessionId, token) && sequence == activity.requestId) {
                    String message = e.getMessage();
                    String ownershipChangedMessage = "成员归属已变化，请刷新列表后重新读取。";
                    // Only an exact match with this message counts as an ownership change. In that
                    // case the page and list are cleared, because the loaded members no longer
                    // apply.
                    boolean ownershipChanged = ownershipChangedMessage.equals(message);
                    if (ownershipChanged) {
                        activity.memberPage = null;
                        activity.members.clear();
                    }
                    // Any other error keeps the loaded members and shows a generic retry message.
                    String syncFailureMessage = !ownershipChanged ? "成员明细暂未同步。未读取成功不代表没有成员，请重试。" : ownershipChangedMessage;
                    activity.showMemberList(syncFailureMessage, false);
                }
            }
        }
    }
}
