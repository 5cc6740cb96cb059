package app.ui;

public final class PreviewState {
  public final String name;
  public final String label;
  public final AccountOverview draft;
  public final boolean enabled;
  public final ConfigSnapshot statusInfo;
  public final boolean showBanner;
  public final boolean changed;

  /**
   * changed is true while the snapshot state is "requesting" or "uncertain", or when its source
   * differs from the draft's current draw or there is no draw. It is false with no snapshot or no
   * source.
   */
  public PreviewState(ChestSession session) {
    name = session.status;
    label = session.message;
    draft = session.accountInfo;
    enabled = session.closed;
    statusInfo = session.current == null ? null : session.current.snapshot();
    // && binds tighter than ||, so the banner needs the session open and either loading or a
    // locked snapshot.
    showBanner = !enabled && (session.loading || statusInfo != null && statusInfo.locked);
    boolean stateChanged = false;
    if (statusInfo != null) {
      if (!"requesting".equals(statusInfo.state) && !"uncertain".equals(statusInfo.state)) {
        if (statusInfo.source == null)
          stateChanged = false;
        else if (draft == null || draft.currentDraw == null) stateChanged = true;
        else stateChanged = !statusInfo.source.key.equals(draft.currentDraw.key);
      } else stateChanged = true;
    }
    changed = stateChanged;
  }
}
