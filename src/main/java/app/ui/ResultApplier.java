/*
 * Applies the outcome of a video input request to the activity when that request is still the
 * latest. It copies the submission flag, storage key and draft JSON, marks the account as fetched
 * and rebuilds the page if video input is showing.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

public final class ResultApplier implements Runnable {
  public final V2PreviewActivity activity;

  public final long requestId;

  public final boolean submissionNotFound;

  public final String storageKey;

  public final JSONObject draftJson;

  public ResultApplier(
      V2PreviewActivity activity, long requestId, boolean submissionNotFound, String storageKey, JSONObject draftJson) {
    this.activity = activity;
    this.requestId = requestId;
    this.submissionNotFound = submissionNotFound;
    this.storageKey = storageKey;
    this.draftJson = draftJson;
  }

  @Override
  public final void run() {
    // Pending is cleared before the staleness check, so even a superseded reply ends the pending
    // state.
    activity.videoRequestPending = false;
    // Results of an outdated request are dropped.
    if (requestId != activity.videoRequestId) {
      return;
    }

    activity.submissionNotFound = submissionNotFound;
    activity.draftAccountKey = storageKey;
    activity.draftJson = draftJson;
    activity.accountFetched = true;
    activity.videoRequestPending = false;
    // The page is rebuilt only while video input is shown; otherwise the new values stay in the
    // activity fields.
    if ("video_input".equals(activity.currentPage)) {
      activity.rebuildPage();
    }
  }
}
