/*
 * Shows the gold screen. onCreate calls loadGold, which closes any previous data session, checks
 * for a stored access token and hands a setup task tagged with a fresh request id to a
 * single-thread executor. While loading, or when logged out, a status screen with an optional
 * retry button and a back button fills the window. isRequestCurrent tells whether a request id is
 * still the newest one on a live, unfinishing activity; loadGold and onDestroy bump requestId so
 * earlier work stops matching. onResume resets the data session when one exists, and onDestroy
 * closes it.
 */
package cn.brarolix.app.v2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.PrefsRefreshListener;
import app.ui.GoldFixtureView;
import app.ui.UiStyles;
import app.ui.DispatchTask;
import app.ui.ChestSession;
import app.ui.TokenSupplier;
import app.ui.AuthPrefs;
import app.ui.GoldClickListener;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class V2GoldActivity extends Activity {
  public static final int STABILITY;

  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  public final HashSet<String> pendingKeys = new HashSet<>();

  public final PrefsRefreshListener prefsListener = new PrefsRefreshListener(this, 1);

  public GoldFixtureView chestView;

  public ChestSession dataSession;

  public SharedPreferences prefs;

  public volatile long requestId;
  public volatile boolean destroyed;

  static {
    STABILITY = 0;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AuthPrefs.initSession(this);
    getWindow().setStatusBarColor(0xFFFFFFFF);
    getWindow().setNavigationBarColor(0xFFFFFFFF);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    prefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
    prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    // prefs is assigned just above, and loadGold reads it.
    loadGold();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Null-checked because loadGold clears it and it may not be set yet.
    if (dataSession != null) {
      dataSession.reset();
    }
  }

  @Override
  public final void onDestroy() {
    destroyed = true;
    // Makes any pending request id stale before the session is closed and the executor is
    // interrupted.
    ++requestId;
    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }
    if (dataSession != null) {
      dataSession.close();
    }
    executor.shutdownNow();
    mainHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  public final void loadGold() {
    // Pre-increment so this load's id is the newest one; work from an earlier call no longer
    // passes isRequestCurrent.
    final long currentRequestId = ++requestId;
    // The old session is closed and dropped before the new load starts, so two sessions never stay
    // open at once.
    if (dataSession != null) {
      dataSession.close();
      dataSession = null;
    }
    chestView = null;
    final String activeToken = prefs.getString("accessToken", "");
    // Only an absent or empty token counts as logged out here; a token of only whitespace goes on
    // to the setup task.
    if (activeToken == null || activeToken.isEmpty()) {
      showStatus("请先登录", "返回个人中心，使用原账号登录后继续。", false);
      return;
    }
    showStatus("正在开启爆爆金", "正在同步账号与收藏记录…", false);
    // The setup task and its dispatcher both carry the same request id.
    final TokenSupplier setupTask = new TokenSupplier(this, currentRequestId, activeToken, 0);
    executor.execute(new DispatchTask(this, setupTask, currentRequestId));
  }

  public final int dpToPx(int dp) {
    // Rounds to the nearest pixel; for example, 18dp at density 2.75 is 49.5, which becomes 50.
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  public final void showStatus(String title, String body, boolean allowRetry) {
    LinearLayout root = UiStyles.createVerticalLayout(this);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(24));
    root.setBackgroundColor(UiStyles.colorBlush);

    TextView titleView = new TextView(this);
    titleView.setText(title);
    titleView.setTextSize(24);
    titleView.setTextColor(UiStyles.colorInk);
    titleView.setGravity(Gravity.CENTER);
    root.addView(titleView);

    TextView bodyView = new TextView(this);
    bodyView.setText(body);
    bodyView.setTextSize(14);
    bodyView.setTextColor(UiStyles.colorGray);
    bodyView.setGravity(Gravity.CENTER);
    bodyView.setPadding(0, dpToPx(18), 0, dpToPx(28));
    root.addView(bodyView);

    if (allowRetry) {
      Button retry = UiStyles.createPrimaryButton(this, "重新连接");
      retry.setOnClickListener(new GoldClickListener(this, 0));
      root.addView(retry, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          dpToPx(52)
      ));
    }

    Button back = new Button(this);
    back.setText("返回个人中心");
    back.setOnClickListener(new GoldClickListener(this, 1));
    root.addView(back);
    AuthPrefs.setupFullscreenLayout(this, root, true);
  }

  public final boolean isRequestCurrent(long expectedRequestId) {
    // isFinishing also rejects an activity that is closing but not yet destroyed.
    return !destroyed && !isFinishing() && expectedRequestId == requestId;
  }
}
