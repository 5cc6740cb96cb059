/*
 * Turns a PreviewState into the fixed values the chest screen shows: balance text, history,
 * status, message, a receipt hint, and one action with its label and type code. All values are
 * computed once in the constructor, and the only method looks up a timestamp in the history. When
 * the preview's enabled flag is set, every account-derived value is withheld and the signed-out
 * message is shown.
 */
package app.ui;

import java.util.List;
import java.util.Objects;

@SuppressWarnings({"IfCanBeSwitch", "unchecked", "rawtypes"})
public final class ChestViewState {
    public final List history;
    public final String status;
    public final String message;
    public final String balanceText;
    public final String balanceLabel;
    public final String drawBlockReason;
    public final String actionLabel;
    public final int actionType;
    public final boolean canOpen;
    public final DraftRecord worldRecord;
    public final StringTriple hint;
    public final boolean needsSync;

    public ChestViewState(PreviewState preview) {
        // ready needs the ready name, account data and a client snapshot. canOpen also needs
        // changed to be false, so stale account data shows a sync prompt instead of the balance.
        boolean ready = !preview.enabled && "ready".equals(preview.name) && preview.draft != null && preview.statusInfo != null;
        this.canOpen = ready && !preview.changed;
        ConfigSnapshot snapshot = preview.statusInfo;
        this.worldRecord = preview.enabled || snapshot == null ? null : snapshot.source;
        StringTriple hint;
        // The hint starts as unknown and is upgraded only when the shown record is proven to be
        // the account's current draw and its review data is consistent. A confirmed snapshot gets
        // no hint at all.
        if (worldRecord != null && !preview.enabled && snapshot != null && !snapshot.confirmed) {
            hint = new StringTriple("unknown", "受理状态待确认", "请同步账号读取受理状态，不会重新抽取或扣金。");
            if (canOpen && snapshot.restored) {
                AccountOverview account = preview.draft;
                DraftRecord current = account.currentDraw;
                long serverTime = account.serverTime;
                long recordTime = worldRecord.timestamp;
                String recordKey = worldRecord.key;
                // The account's current draw must be the same record as the one shown
                boolean matches;
                // serverTime must lie within 0..8640000000000000, and the draw must not be later
                // than serverTime. The user id, key, period, animal and timestamp must all equal
                // those of the shown record.
                if (current != null && serverTime >= 0L && serverTime <= 8640000000000000L
                        && current.timestamp <= serverTime
                        && account.userId.equals(worldRecord.userId)
                        && account.userId.equals(current.userId)
                        && Objects.equals(current.key, recordKey)
                        && Objects.equals(current.period, worldRecord.period)
                        && Objects.equals(current.animal, worldRecord.animal)
                        && current.timestamp == recordTime) {
                    try {
                        // The draw must also belong to the month of serverTime, and an exception
                        // from monthKey counts as no match.
                        matches = AccountOverview.monthKey(serverTime).equals(current.period);
                    } catch (RuntimeException e) {
                        matches = false;
                    }
                } else {
                    matches = false;
                }
                if (matches && account.currentDrawReview != null) {
                    String drawKey = (String) account.currentDrawReview.container;
                    boolean validKey = AccountOverview.isUuid(drawKey);
                    String acceptanceId = (String) account.currentDrawReview.token;
                    boolean consistent;
                    // The review's key must be a UUID equal to the record key, and recordTime must
                    // not be after serverTime.
                    if (validKey && drawKey.equals(recordKey) && serverTime >= 0L && serverTime <= 8640000000000000L
                            && recordTime >= 0L && recordTime <= serverTime) {
                        Long acceptedAt = (Long) account.currentDrawReview.prompt;
                        // No acceptance id together with no acceptance time means pending. A UUID
                        // acceptance id needs a time between recordTime and serverTime. Example:
                        // with recordTime 1000 and serverTime 5000, an acceptedAt of 3000 gives
                        // accepted, while 6000 keeps the unknown hint.
                        consistent = acceptanceId == null
                                ? acceptedAt == null
                                : AccountOverview.isUuid(acceptanceId) && acceptedAt != null
                                        && acceptedAt.longValue() >= recordTime && acceptedAt.longValue() <= serverTime;
                    } else {
                        consistent = false;
                    }
                    if (consistent) {
                        hint = acceptanceId == null
                                ? new StringTriple("pending", "收藏待受理", "收藏已记录，等待后台受理。")
                                : new StringTriple("accepted", "收藏已受理", "后台已受理本次虚拟收藏，无需收货地址。");
                    }
                }
            }
        } else {
            hint = null;
        }
        this.hint = hint;
        this.history = canOpen ? preview.draft.collection : null;
        // Inserts thousands separators
        this.balanceText = canOpen
                ? preview.draft.availableGold.replaceAll("\\B(?=(\\d{3})+(?!\\d))", ",")
                : !preview.enabled && preview.changed ? "待同步" : "待确认";
        this.balanceLabel = canOpen ? "可用爆爆金" : !preview.enabled && preview.changed ? "余额待同步" : "账号余额";
        // Without a snapshot, or when enabled is set, the status is treated as locked.
        this.status = !preview.enabled && snapshot != null ? snapshot.state : "locked";
        if (preview.enabled) {
            this.message = "账号已退出，请重新确认。";
        } else {
            String label = preview.label;
            // A non-empty label overrides the snapshot's last message.
            if (!label.isEmpty())
                this.message = label;
            else
                this.message = snapshot == null ? "" : snapshot.lastMessage;
        }
        // Uses ready, not canOpen, so the block reason stays even when the account data is marked
        // changed.
        this.drawBlockReason = ready ? preview.draft.drawBlockReason : null;
        String label;
        int type;
        // Type codes pair with labels: 1 for every reading or in-progress label, 2 open, 3 draw, 4
        // and 5 view a record, 6 query an uncertain result, and 7 read the account again. The
        // error case is checked first, so a kept result can still be viewed.
        if (!preview.enabled && "error".equals(preview.name)) {
            DraftRecord record = preview.statusInfo == null ? null : preview.statusInfo.source;
            boolean hasResult = record != null;
            type = hasResult ? 5 : 7;
            label = hasResult ? "查看收藏" : "重新读取账号";
        } else if (!ready) {
            type = 1;
            label = "正在读取账号";
        } else if ("locked".equals(this.status)) {
            type = 2;
            label = "开启宝箱";
        } else if ("opening".equals(this.status)) {
            type = 1;
            label = "正在开启";
        } else if ("requesting".equals(this.status)) {
            type = 1;
            label = "正在确认";
        } else if ("revealing".equals(this.status)) {
            type = 1;
            label = "正在揭晓";
        } else if ("uncertain".equals(this.status)) {
            type = 6;
            label = "查询原结果";
        } else if ("result".equals(this.status)) {
            type = 5;
            label = "查看收藏";
        } else if ("world".equals(this.status)) {
            // In world, a shown record wins over a pending sync, and a draw is offered only when
            // neither applies.
            if (worldRecord != null) {
                type = 4;
                label = "查看本月收藏";
            } else if (preview.changed) {
                type = 7;
                label = "重新读取账号";
            } else {
                type = 3;
                label = "立即抽奖";
            }
        } else {
            // Any unrecognised status falls back to the reading label.
            type = 1;
            label = "正在读取账号";
        }
        this.actionType = type;
        this.actionLabel = label;
        // No sync prompt is shown for type 1 actions, while the banner is shown, or when enabled
        // is set.
        this.needsSync = !preview.enabled && !preview.showBanner && actionType != 1;
    }

    // Returns the timestamp of the first history entry whose text equals value. It returns -1 when
    // there is no history or no entry matches, and history is non-null only when canOpen was true.
    public long findValue(String value) {
        if (history == null)
            return -1;
        for (TimestampedText entry : (List<TimestampedText>) history)
            if (entry.text.equals(value))
                return entry.timestamp;
        return -1;
    }
}
