/*
 * Fills the invite card container with results fetched elsewhere, after isSessionCurrent confirms
 * that the session id and token captured at request time still hold. The container is cleared
 * first and gets a heading. It then shows either an unavailable notice, or the member count, a
 * selectable invite code and link, an optional QR image, copy and share buttons, an optional
 * poster button and two fixed notes. Each button listener gets the same session id and token.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2AgentCenterActivity;

public final class InviteCardUpdater implements Runnable {
  public final V2AgentCenterActivity activity;

  /**
   * Session id and token captured with the request; a mismatch at run time marks the result as
   * stale, and it is dropped.
   */
  public final long sessionId;

  public final String token;

  public final LinearLayout container;

  public final boolean available;

  public final long memberCount;

  public final String inviteCode;

  public final String inviteLink;

  /**
   * May be null, in which case the QR image and its caption are skipped.
   */
  public final Bitmap qrBitmap;

  /**
   * Null or empty skips the poster download button.
   */
  public final String posterUrl;

  public InviteCardUpdater(
      V2AgentCenterActivity activity,
      long sessionId,
      String token,
      LinearLayout container,
      boolean available,
      long memberCount,
      String inviteCode,
      String inviteLink,
      Bitmap qrBitmap,
      String posterUrl) {
    this.activity = activity;
    this.sessionId = sessionId;
    this.token = token;
    this.container = container;
    this.available = available;
    this.memberCount = memberCount;
    this.inviteCode = inviteCode;
    this.inviteLink = inviteLink;
    this.qrBitmap = qrBitmap;
    this.posterUrl = posterUrl;
  }

  @Override
  public final void run() {
    if (!activity.isSessionCurrent(sessionId, token)) {
      return;
    }

    // Clearing first lets a repeated run replace the card instead of stacking another copy.
    container.removeAllViews();
    activity.addWithTopMargin(
        container, activity.createText("\u9080\u8bf7\u4e0e\u63a8\u8350\u5165\u53e3", 18, UiStyles.colorInk, true), 0);
    // When unavailable, only the heading and a notice are shown: no code, link, QR or buttons.
    if (!available) {
      activity.addWithTopMargin(
          container,
          activity.createText(
              "\u63a8\u8350\u5165\u53e3\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6838\u5bf9\u8eab\u4efd\u4e0e\u9080\u8bf7\u7801\u72b6\u6001\u3002",
              13, UiStyles.colorGray, false),
          12);
      return;
    }

    String memberText = "\u5f53\u524d\u76f4\u5c5e\u6210\u5458 " + this.memberCount + " \u4eba";
    int gray = UiStyles.colorGray;
    activity.addWithTopMargin(container, activity.createText(memberText, 13, gray, false), 10);
    TextView codeView = activity.createText(inviteCode, 26, UiStyles.colorCoral, true);
    // Code and link are selectable so the user can copy them by hand as well as through the
    // button.
    codeView.setTextIsSelectable(true);
    activity.addWithTopMargin(container, codeView, 14);
    TextView linkView = activity.createText(inviteLink, 12, gray, false);
    linkView.setTextIsSelectable(true);
    activity.addWithTopMargin(container, linkView, 8);

    if (qrBitmap != null) {
      ImageView qrView = new ImageView(activity);
      qrView.setImageBitmap(qrBitmap);
      qrView.setContentDescription("\u4e13\u5c5e\u9080\u8bf7\u94fe\u63a5\u4e8c\u7ef4\u7801");
      qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      qrView.setAdjustViewBounds(true);
      // The QR is a fixed 220 dp square converted by dpToPx; on a screen of density 3 that is 660
      // px per side.
      float qrSize = 220;
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(UiStyles.dpToPx(activity, qrSize), UiStyles.dpToPx(activity, qrSize));
      params.topMargin = UiStyles.dpToPx(activity, 14);
      params.gravity = Gravity.CENTER_HORIZONTAL;
      container.addView(qrView, params);
      activity.addWithTopMargin(
          container,
          activity.createText(
              "\u626b\u7801\u6ce8\u518c\uff0c\u63a8\u8350\u4eba\u81ea\u52a8\u586b\u5199\uff0c\u4e0d\u53ef\u66f4\u6539\u3002",
              12, gray, false),
          8);
    }

    // Minimum height in dp applied to each action button below.
    float buttonHeight = 48;
    Button copyButton = UiStyles.createSecondaryButton(activity, "\u590d\u5236\u9080\u8bf7\u94fe\u63a5");
    copyButton.setMinHeight(UiStyles.dpToPx(activity, buttonHeight));
    // Copy and poster buttons use two different InviteClickListener constructors, told apart by
    // argument order: link then button here, button then URL for the poster.
    copyButton.setOnClickListener(new InviteClickListener(activity, sessionId, token, inviteLink, copyButton));
    activity.addWithTopMargin(container, copyButton, 16);

    Button shareButton = UiStyles.createSecondaryButton(activity, "\u5206\u4eab\u9080\u8bf7\u94fe\u63a5");
    shareButton.setMinHeight(UiStyles.dpToPx(activity, buttonHeight));
    shareButton.setOnClickListener(new InviteShareListener(activity, sessionId, token, inviteLink));
    activity.addWithTopMargin(container, shareButton, 10);

    if (posterUrl != null && !posterUrl.isEmpty()) {
      Button posterButton = UiStyles.createSecondaryButton(activity, "\u4e0b\u8f7d\u9080\u8bf7\u6d77\u62a5");
      posterButton.setMinHeight(UiStyles.dpToPx(activity, buttonHeight));
      posterButton.setOnClickListener(new InviteClickListener(activity, sessionId, token, posterButton, posterUrl));
      activity.addWithTopMargin(container, posterButton, 10);
    }

    // The two closing notes appear whenever the entry is available, with or without the QR image
    // or the poster button.
    activity.addWithTopMargin(
        container,
        activity.createText(
            "\u63a8\u8350\u6ce8\u518c\u672c\u8eab\u4e0d\u53d1\u5956\u52b1\u3002\u79ef\u5206\u3001\u7206\u7206\u5e01\u3001\u7206\u7206\u91d1\u72ec\u7acb\u8bb0\u8d26\uff1b\u5df2\u6709\u5f52\u5c5e\u53ef\u5728\u201c\u6211\u7684\u63a8\u8350\u201d\u7533\u8bf7\u66f4\u6362\u7ed1\u5b9a\u3002",
            12, gray, false),
        12);
    activity.addWithTopMargin(
        container,
        activity.createText(
            "\u4e8c\u7ea7\u8865\u5dee\u5347\u7ea7\u4e00\u7ea7\uff1a\u539f\u63a8\u8350\u4eba\u83b7\u5f97 5,820 \u7206\u7206\u91d1\uff0c\u5347\u7ea7\u4e0d\u4ea7\u751f\u63a8\u5e7f\u79ef\u5206\u3002\u6309\u5347\u7ea7\u751f\u6548\u65f6\u7684\u63a8\u8350\u5173\u7cfb\u8ba1\u7b97\uff0c\u65e0\u63a8\u8350\u4eba\u4e0d\u53d1\u653e\u3002",
            12, gray, false),
        12);
  }
}
