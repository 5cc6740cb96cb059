/*
 * Rebuilds the download records list from data that was already fetched. It first asks the
 * activity whether the page, request id and access token are still the ones in force, and does
 * nothing if they are not, so a late result cannot overwrite a newer screen. It then clears the
 * container and writes a summary with the total. Next comes one card per record with a state
 * label, a kind label and the creation time, plus an open button for finished files. Last come
 * buttons for more records and for refresh.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.core.DateUtils;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.time.Instant;
import java.util.ArrayList;

import org.json.JSONObject;

public final class DownloadRecordsRenderer implements Runnable {
  public final V2PreviewActivity activity;

  public final LinearLayout page;

  /**
   * Request id and token captured when the fetch began; run compares them with the activity before
   * touching any view.
   */
  public final long requestId;

  public final String accessToken;

  public final LinearLayout listContainer;

  /**
   * Full record count, which can be larger than records.size() when only a first batch was loaded.
   */
  public final int total;

  /**
   * Holds JSONObject elements; the loop below casts the list without a check.
   */
  public final ArrayList records;

  public DownloadRecordsRenderer(
      V2PreviewActivity activity,
      LinearLayout page,
      long requestId,
      String accessToken,
      LinearLayout listContainer,
      int total,
      ArrayList records) {
    this.activity = activity;
    this.page = page;
    this.requestId = requestId;
    this.accessToken = accessToken;
    this.listContainer = listContainer;
    this.total = total;
    this.records = records;
  }

  @Override
  public final void run() {
    LinearLayout page = this.page;
    String accessToken = this.accessToken;
    V2PreviewActivity activity = this.activity;
    long requestId = this.requestId;
    if (!activity.isValidRequest(page, requestId, accessToken)) {
      return;
    }

    ViewGroup list = this.listContainer;
    // Clearing first makes a repeated run replace the list rather than append a second copy.
    list.removeAllViews();
    int total = this.total;
    // The summary line embeds total, not the number of records actually shown.
    String summary = "\u672c\u673a\u5171 " + total + " \u6761\u4e0b\u8f7d\u8bb0\u5f55";
    int gray = UiStyles.colorGray;
    list.addView(
        UiStyles.createTextView(activity, summary, 13.0F, gray, false),
        activity.createMarginParams(0, 0, 0, 12));
    ArrayList records = this.records;
    // With no records, the empty-state label is added and the loop adds nothing, but the refresh
    // button below is still appended.
    if (records.isEmpty()) {
      list.addView(
          activity.createTextView("\u6682\u65e0\u672c\u673a\u4e0b\u8f7d\u8bb0\u5f55", 15.0F, gray),
          activity.createMarginParams(0, 24, 0, 24));
    }

    for (JSONObject record : (ArrayList<JSONObject>) records) {
      ViewGroup row = activity.createPaddedCard(18, 16);
      row.addView(
          UiStyles.createTextView(activity, record.optString("title"), 16.0F, UiStyles.colorInk, true));
      String state = record.optString("state");
      String uri = record.optString("uri");
      String stateLabel;
      // A missing state reads as an empty string from optString and falls to the default label, as
      // does any unknown value.
      switch (state) {
        case "interrupted":
          stateLabel = "\u4fdd\u5b58\u4e2d\u65ad\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u540e\u91cd\u65b0\u4e0b\u8f7d";
          break;
        case "failed":
          stateLabel = "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u8fd4\u56de\u8d44\u4ea7\u91cd\u65b0\u4e0b\u8f7d";
          break;
        case "paused":
          stateLabel = "\u7b49\u5f85\u7ee7\u7eed";
          break;
        case "saving":
          stateLabel = "\u4fdd\u5b58\u4e2d";
          break;
        case "complete":
          stateLabel = "\u5df2\u4fdd\u5b58";
          break;
        case "missing":
          stateLabel = "\u7cfb\u7edf\u8bb0\u5f55\u5df2\u79fb\u9664";
          break;
        case "running":
          stateLabel = "\u4e0b\u8f7d\u4e2d";
          break;
        default:
          stateLabel = "\u72b6\u6001\u5f85\u786e\u8ba4\uff0c\u8bf7\u67e5\u770b\u7cfb\u7edf\u4e0b\u8f7d";
          break;
      }
      // Only the failed state gets the coral color; every other state is gray.
      row.addView(
          UiStyles.createTextView(
              activity, stateLabel, 12.0F, "failed".equals(state) ? UiStyles.colorCoral : UiStyles.colorGray, false),
          activity.createMarginParams(0, 8, 0, 0));

      // A missing createdAt yields 0, which formats as the epoch start in DateUtils.shanghaiZone.
      long createdAt = record.optLong("createdAt");
      String createdText =
          Instant.ofEpochMilli(createdAt).atZone(DateUtils.shanghaiZone).format(DateUtils.minuteFormatter);
      String kind = record.optString("kind");
      String kindLabel;
      switch (kind) {
        case "note":
          kindLabel = "\u7b14\u8bb0 \u00b7 TXT";
          break;
        case "image":
          kindLabel = "\u56fe\u7247";
          break;
        case "video":
          kindLabel = "\u89c6\u9891";
          break;
        default:
          kindLabel = "\u6587\u4ef6";
          break;
      }
      row.addView(
          UiStyles.createTextView(activity, kindLabel + " \u00b7 " + createdText, 11.0F, UiStyles.colorGray, false),
          activity.createMarginParams(0, 6, 0, 0));

      if ("complete".equals(state) && uri != null && uri.startsWith("content://") && uri.length() > 10) {
        Button openButton = UiStyles.createSecondaryButton(activity, "\u6253\u5f00\u6587\u4ef6");
        openButton.setOnClickListener(
            new FileOpenClickListener(activity, page, requestId, accessToken, uri, record, openButton));
        row.addView(openButton, activity.createLayoutParams(-1, 44, 0, 12, 0, 0));
      }
      list.addView(row, activity.createMarginParams(0, 0, 0, 12));
    }

    // With 20 records loaded and total 35 the more-records button is shown; with 35 of 35 it is
    // not.
    if (records.size() < total) {
      View moreButton = UiStyles.createSecondaryButton(activity, "\u66f4\u591a\u4e0b\u8f7d\u8bb0\u5f55");
      moreButton.setOnClickListener(new NavigationClickListener(activity, 7));
      list.addView(moreButton, activity.createLayoutParams(-1, 44, 0, 8, 0, 0));
    }

    // The refresh button is added in every case, including the empty list.
    View refreshButton = UiStyles.createSecondaryButton(activity, "\u5237\u65b0\u4e0b\u8f7d\u8bb0\u5f55");
    refreshButton.setOnClickListener(new NavigationClickListener(activity, 6));
    list.addView(refreshButton, activity.createLayoutParams(-1, 44, 0, 12, 0, 0));
  }
}
