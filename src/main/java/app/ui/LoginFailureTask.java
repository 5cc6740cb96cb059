/*
 * Runnable with two jobs, chosen by the constructor that built it. Kind 0 updates a points
 * balance: when flag is false and a cache key exists, it first shows the cached growth response.
 * It then fetches /api/v1/growth, caches the body under that key and shows it. Kind 1 re-enables
 * the login button after a failed login and shows the error message. Both act only while the
 * activity still shows the same page and the stored access token equals the captured one.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.core.ApiResponse;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.io.Serializable;

public final class LoginFailureTask implements Runnable {

  public final int kind;

  public final V2PreviewActivity activity;

  public final LinearLayout page;

  public final String accessToken;

  public final View view;

  public final boolean flag;

  /**
   * Holds the cache key String for kind 0 and the login Exception for kind 1; run casts it to
   * match.
   */
  public final Serializable value;

  public LoginFailureTask(
      V2PreviewActivity activity,
      LinearLayout page,
      String accessToken,
      boolean flag,
      String value,
      LinearLayout view) {
    this.kind = 0;
    this.activity = activity;
    this.page = page;
    this.accessToken = accessToken;
    this.flag = flag;
    this.value = value;
    this.view = view;
  }

  public LoginFailureTask(
      V2PreviewActivity activity,
      LinearLayout page,
      String accessToken,
      Button view,
      boolean flag,
      Exception value) {
    this.kind = 1;
    this.activity = activity;
    this.page = page;
    this.accessToken = accessToken;
    this.view = view;
    this.flag = flag;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        if (activity.contentLayout == page
            && accessToken.equals(activity.prefs.getString("accessToken", ""))) {
          String cacheKey = (String) value;
          PartnerClient responseCache = activity.responseCache;
          // Shows the cached balance first, then refreshes it; failures are ignored.
          try {
            String cached;
            // The cache is read only when flag is false and a key exists; otherwise only the
            // network result is shown.
            if (!flag && cacheKey != null) {
              cached = responseCache.getCached(cacheKey);
            } else {
              cached = null;
            }
            LinearLayout layout = (LinearLayout) view;
            if (cached != null) {
              // A cached body that fails to render is ignored, so the fetch below still runs.
              try {
                activity.updatePointsBalance(page, layout, accessToken, cached);
              } catch (Exception ignored) {
              }
            }
            ApiResponse response = ApiClient.get("/api/v1/growth", accessToken);
            if (!response.isSuccessStatus()) {
              return;
            }
            String body = response.body;
            // Reached only on a success status, so failed replies are never cached or shown; a
            // null key skips caching but still updates the view.
            if (cacheKey != null) {
              responseCache.putCached(cacheKey, body);
            }
            activity.updatePointsBalance(page, layout, accessToken, body);
          } catch (Exception ignored) {
          }
        }
        return;
      default:
        // UI work is skipped if the activity is closing, the user left the login page or the token
        // changed in the meantime.
        if (!activity.isFinishing()
            && !activity.isDestroyed()
            && activity.contentLayout == page
            && "login".equals(activity.currentPage)
            && accessToken.equals(activity.prefs.getString("accessToken", ""))) {
          Button button = (Button) view;
          button.setEnabled(true);
          // flag selects which of two labels the button gets back.
          button.setText(flag ? "\u9a8c\u8bc1\u7801\u767b\u5f55" : "\u767b\u5f55");
          activity.showMessage(
              "\u767b\u5f55\u5931\u8d25\uff1a".concat(V2PreviewActivity.errorMessageOf((Exception) value)));
        }
        return;
    }
  }
}
