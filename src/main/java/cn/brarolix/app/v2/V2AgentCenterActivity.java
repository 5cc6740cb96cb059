/*
 * Shows the agent center screen: a header with back and refresh buttons over a scrolling
 * container, which is filled with status cards, a paged member list with relation filter tabs, and
 * invite and real-name sections. reload rebuilds the page, clears cached member state and hands
 * the access token to a background task on a single-thread executor, and loadMembers fetches
 * member pages the same way. Each background job is given sessionId and the token, and member
 * fetches also get requestId. isSessionCurrent tells whether a captured session id and token are
 * still the live ones. reload, loadMembers and onDestroy bump these counters, so work started
 * earlier stops matching.
 */
package cn.brarolix.app.v2;

import app.core.ActionClickListener3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.CallbackQueue;
import app.ui.AgentCenterClickListener;
import app.ui.AsyncRequestTask;
import app.ui.UiTask;
import app.ui.RealNameTask;
import app.ui.InviteLoader2;
import app.ui.PrefsRefreshListener;
import app.ui.AccountProfile;
import app.ui.MembersResponse;
import app.ui.TeamSnapshot;
import app.ui.UiStyles;
import app.ui.AuthPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class V2AgentCenterActivity extends Activity {
  public static final int STABILITY;

  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * A single thread, so background tasks run one at a time in the order they are submitted;
   * onDestroy stops it with shutdownNow.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Rows drawn by showMemberList. Cleared by reload and by a non-append loadMembers, and left as
   * they are when a page is appended.
   */
  public final ArrayList<AccountProfile> members = new ArrayList<>();

  public final PrefsRefreshListener prefsListener = new PrefsRefreshListener(this, 0);

  public SharedPreferences prefs;
  public LinearLayout memberContainer;
  public LinearLayout memberListLayout;

  /**
   * Queues handed to the current page load and the current member fetch. Each is drained before it
   * is replaced and again in onDestroy.
   */
  public CallbackQueue pendingLoad;
  public CallbackQueue pendingMembers;

  /**
   * Last member page, read for the upstream block, the next cursor and the revision. It is null
   * until a page is known.
   */
  public MembersResponse memberPage;
  public String userId;
  /**
   * Filter key sent with member requests. reload resets it to all, and a tab is drawn selected
   * when its key equals it.
   */
  public String selectedFilter = "all";
  /**
   * When true, the five-tab filter row is used and the upstream block is hidden; otherwise only
   * all and direct are offered.
   */
  public boolean isSuperAgent;

  /**
   * Volatile so a check on another thread sees the latest value. sessionId marks a whole page load
   * and requestId marks one member fetch.
   */
  public volatile boolean destroyed;
  public volatile long sessionId;
  public volatile long requestId;

  static {
    STABILITY = 0;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(0xFFFFFFFF);
    getWindow().setNavigationBarColor(0xFFFFFFFF);
    AuthPrefs.initSession(this);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // prefs is assigned here and used by reload from onResume, so onCreate must run first; the
    // listener is removed again in onDestroy.
    prefs = getSharedPreferences("brarolix-native-session", MODE_PRIVATE);
    prefs.registerOnSharedPreferenceChangeListener(prefsListener);
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Every resume rebuilds the page and refetches, which makes anything still running from the
    // previous load stale.
    reload();
  }

  public final void reload() {
    // Pre-increment so the task below captures the new id; any task holding an older id fails
    // isSessionCurrent.
    final long currentSessionId = ++sessionId;

    if (pendingLoad != null) pendingLoad.drain();
    // Also makes an in-flight member fetch stale, since its captured requestId no longer matches.
    ++requestId;
    if (pendingMembers != null) pendingMembers.drain();

    // With memberListLayout and userId reset, showMemberList and loadMembers do nothing until both
    // are set again.
    memberListLayout = null;
    memberPage = null;
    userId = null;
    selectedFilter = "all";
    members.clear();

    pendingLoad = new CallbackQueue(0);

    // A missing token reads as the empty string, which the check below treats as logged out.
    final String activeToken = prefs.getString("accessToken", "");

    LinearLayout root = UiStyles.createVerticalLayout(this);
    root.setBackground(UiStyles.createPageBackground(this, "profile"));

    LinearLayout header = UiStyles.createHorizontalLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4));

    Button backButton = UiStyles.createSecondaryButton(this, "返回");
    backButton.setContentDescription("返回个人中心");
    backButton.setOnClickListener(new AgentCenterClickListener(this, 0));
    header.addView(backButton, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));

    TextView title = createText("代理中心", 18, UiStyles.colorInk, true);
    title.setGravity(Gravity.CENTER);
    header.addView(title, new LinearLayout.LayoutParams(0, UiStyles.dpToPx(this, 44), 1));

    Button refreshHeader = UiStyles.createSecondaryButton(this, "刷新");
    refreshHeader.setContentDescription("刷新团队账本");
    refreshHeader.setOnClickListener(new AgentCenterClickListener(this, 1));
    header.addView(refreshHeader, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
    root.addView(header);

    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    memberContainer = UiStyles.createVerticalLayout(this);
    memberContainer.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 28));
    scrollView.addView(memberContainer);
    root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // The root is installed before showMessage, which writes into the memberContainer created just
    // above.
    AuthPrefs.setupFullscreenLayout(this, root, false);

    showMessage("正在同步团队账本", "使用当前账号确认代理身份与有效消耗。", false);

    // A token made only of whitespace counts as logged out
    boolean hasActiveToken = false;
    // Walks by code point, so a surrogate pair counts as one character. For example, a token of
    // two spaces and a tab ends false, while " a" stops at a and ends true.
    for (int index = 0; index < activeToken.length(); ) {
      int codePoint = activeToken.codePointAt(index);
      if (!Character.isWhitespace(codePoint)) {
        hasActiveToken = true;
        break;
      }
      index += Character.charCount(codePoint);
    }

    if (!hasActiveToken) {
      showMessage("请先登录", "使用现有笔笔爆账号登录后查看团队。", false);
      return;
    }

    // Only reached with a usable token; the task gets this load's session id, token and queue.
    executor.execute(new UiTask(this, currentSessionId, activeToken, pendingLoad, 0));
  }

  /**
   * Redraws the whole member section from the current fields. loading disables the tabs and
   * buttons, and a non-null errorMessage is shown in coral only when not loading.
   */
  public final void showMemberList(String errorMessage, boolean loading) {
    if (memberListLayout == null) return;
    memberListLayout.removeAllViews();
    addWithTopMargin(memberListLayout, createText("成员明细", 18, UiStyles.colorInk, true), 0);

    // The upstream block is only for non-super agents and only once a page has arrived; the id and
    // status lines also need upstreamUserId.
    if (!isSuperAgent && memberPage != null) {
      String upstreamTitle = "我的上级 · " + (memberPage.upstreamLabel != null ? memberPage.upstreamLabel : "当前没有绑定上级");
      addWithTopMargin(memberListLayout, createText(upstreamTitle, 14, UiStyles.colorInk, true), 14);
      if (memberPage.upstreamUserId != null) {
        addWithTopMargin(memberListLayout, createText(memberPage.upstreamUserId, 11, UiStyles.colorGray, false), 4);
        addWithTopMargin(memberListLayout, createText(memberPage.upstreamActive ? "身份已生效" : "身份当前未生效", 11, UiStyles.colorGray, false), 4);
      }
    }

    HorizontalScrollView tabScroll = new HorizontalScrollView(this);
    tabScroll.setHorizontalScrollBarEnabled(false);
    LinearLayout tabRow = UiStyles.createHorizontalLayout(this);
    String[] tabKeys = isSuperAgent
        ? new String[]{"all", "direct", "second", "second-team", "peer"}
        : new String[]{"all", "direct"};
    for (final String tabKey : tabKeys) {
      String tabLabel;
      switch (tabKey) {
        case "direct":
          tabLabel = "直属用户";
          break;
        case "second":
          tabLabel = "二级代理";
          break;
        case "second-team":
          tabLabel = "二级团队用户";
          break;
        case "peer":
          tabLabel = "已推荐同级";
          break;
        default:
          tabLabel = "全部成员";
          break;
      }
      Button tabButton = UiStyles.createSecondaryButton(this, tabLabel);
      tabButton.setEnabled(!loading);
      tabButton.setSelected(tabKey.equals(selectedFilter));
      tabButton.setTextColor(tabKey.equals(selectedFilter) ? UiStyles.colorCoral : UiStyles.colorSlate);
      // Each tab's listener is given this activity and the tab's key.
      tabButton.setOnClickListener(new ActionClickListener3(this, tabKey, 6));
      LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UiStyles.dpToPx(this, 44));
      tabParams.rightMargin = UiStyles.dpToPx(this, 8);
      tabRow.addView(tabButton, tabParams);
    }
    tabScroll.addView(tabRow);
    addWithTopMargin(memberListLayout, tabScroll, 16);

    addWithTopMargin(memberListLayout, createText("当前成员 · 仅展示对你已入账贡献的消耗。二级行含团队小计，勿与团队用户行重复相加。离开者历史贡献保留在总账。", 12, UiStyles.colorGray, false), 14);

    for (AccountProfile account : members) {
      LinearLayout memberCard = createCard();
      addWithTopMargin(memberCard, createText(account.label, 15, UiStyles.colorInk, true), 0);
      addWithTopMargin(memberCard, createText(account.userId, 11, UiStyles.colorGray, false), 4);

      String relationLabel;
      // Same key-to-label mapping as the tabs; any other relation falls back to 全部成员. relation
      // must be non-null, because a switch on a null string throws.
      switch (account.relation) {
        case "direct":
          relationLabel = "直属用户";
          break;
        case "second":
          relationLabel = "二级代理";
          break;
        case "second-team":
          relationLabel = "二级团队用户";
          break;
        case "peer":
          relationLabel = "已推荐同级";
          break;
        default:
          relationLabel = "全部成员";
          break;
      }
      addWithTopMargin(memberCard, createText(relationLabel, 12, UiStyles.colorCoral, true), 6);
      addStatRow(memberCard, "本人贡献消耗", TeamSnapshot.formatMinorAmount(account.ownCoinMinor) + " 币", "");
      // The team subtotal row appears only on second and peer rows, in line with the notice above
      // about not adding it to team-user rows again.
      if ("second".equals(account.relation) || "peer".equals(account.relation)) {
        addStatRow(memberCard, "历史团队贡献", TeamSnapshot.formatMinorAmount(account.teamCoinMinor) + " 币", "");
      }
      addStatRow(memberCard, "已入账贡献积分", account.contributionPoints, "");
      if ("peer".equals(account.relation)) {
        addWithTopMargin(memberCard, createText("同级当前不产生收益；仅保留升级前历史贡献。", 11, UiStyles.colorGray, false), 10);
      }
      addWithTopMargin(memberListLayout, memberCard, 14);
    }

    // Only one trailing line is shown: loading wins over an error, and the empty notice appears
    // only when neither applies.
    if (loading) {
      addWithTopMargin(memberListLayout, createText("正在读取成员明细…", 13, UiStyles.colorGray, false), 16);
    } else if (errorMessage != null) {
      addWithTopMargin(memberListLayout, createText(errorMessage, 13, UiStyles.colorCoral, false), 16);
    } else if (members.isEmpty()) {
      addWithTopMargin(memberListLayout, createText("当前类别暂无成员", 13, UiStyles.colorGray, false), 16);
    }

    Button reloadButton = UiStyles.createSecondaryButton(this, "刷新成员列表");
    reloadButton.setEnabled(!loading);
    reloadButton.setOnClickListener(new AgentCenterClickListener(this, 4));
    addWithTopMargin(memberListLayout, reloadButton, 16);

    // The paging button appears only when the last page had no error and returned a next cursor.
    if (errorMessage == null && memberPage != null && memberPage.nextCursor != null) {
      Button moreButton = UiStyles.createSecondaryButton(this, "加载更多成员");
      moreButton.setEnabled(!loading);
      moreButton.setOnClickListener(new AgentCenterClickListener(this, 5));
      addWithTopMargin(memberListLayout, moreButton, 10);
    }
  }

  /**
   * Reads sessionId without incrementing it, so the loader joins the current page load and a later
   * reload makes its capture stale.
   */
  public final void showInviteSection(LinearLayout inviteLayout, String userId) {
    final long currentSessionId = sessionId;
    final String activeToken = prefs.getString("accessToken", "");
    inviteLayout.removeAllViews();
    addWithTopMargin(inviteLayout, createText("邀请与推荐入口", 18, UiStyles.colorInk, true), 0);
    addWithTopMargin(inviteLayout, createText("正在确认推荐权限…", 13, UiStyles.colorGray, false), 12);
    executor.execute(new InviteLoader2(this, currentSessionId, activeToken, userId, inviteLayout));
  }

  public final void showMessage(String title, String message, boolean retry) {
    memberContainer.removeAllViews();
    LinearLayout card = createCard();
    card.setPadding(UiStyles.dpToPx(this, 22), UiStyles.dpToPx(this, 30), UiStyles.dpToPx(this, 22), UiStyles.dpToPx(this, 30));
    addWithTopMargin(card, createText(title, 22, UiStyles.colorInk, true), 0);
    addWithTopMargin(card, createText(message, 14, UiStyles.colorGray, false), 14);
    if (retry) {
      Button retryButton = UiStyles.createPrimaryButton(this, "重新读取");
      retryButton.setOnClickListener(new AgentCenterClickListener(this, 2));
      addWithTopMargin(card, retryButton, 24);
    }
    addWithTopMargin(memberContainer, card, 0);
  }

  /**
   * Fetches one page of members for the current filter. With append false it starts over; with
   * append true it continues from memberPage.nextCursor. It is a no-op until both the member section
   * and the user id exist.
   */
  public final void loadMembers(boolean append) {
    if (memberListLayout == null || userId == null) return;
    // Bumping requestId makes an earlier member fetch stale even within the same session.
    final long currentRequestId = ++requestId;
    final long currentSessionId = sessionId;
    final String activeToken = prefs.getString("accessToken", "");
    final String userIdNow = userId;
    final String tabNow = selectedFilter;
    // Example: append true with nextCursor "c2" sends "c2" and memberPage.revision. append true
    // with no page, or with a null cursor, sends neither, like a first page but without clearing
    // the rows.
    final String pageCursor = append && memberPage != null ? memberPage.nextCursor : null;
    // The revision is sent only together with a cursor. A first page sends neither, and a non-null
    // cursor implies memberPage is non-null.
    final String ledgerRevision = pageCursor == null ? null : memberPage.revision;

    if (pendingMembers != null) pendingMembers.drain();
    CallbackQueue currentQueue = new CallbackQueue(0);
    pendingMembers = currentQueue;

    // A fresh list drops the old page and rows before the loading view is drawn, so only the
    // progress line shows under the tabs.
    if (!append) {
      memberPage = null;
      members.clear();
    }
    showMemberList(null, true);

    executor.execute(new AsyncRequestTask(this, currentSessionId, activeToken, currentRequestId, userIdNow, tabNow, pageCursor, ledgerRevision, currentQueue));
  }

  public final void showRealNameSection(LinearLayout targetLayout) {
    // Like the invite section, this captures the current session without bumping it.
    final long currentSessionId = sessionId;
    final String activeToken = prefs.getString("accessToken", "");
    targetLayout.removeAllViews();
    addWithTopMargin(targetLayout, createText("实名状态", 18, UiStyles.colorInk, true), 0);
    addWithTopMargin(targetLayout, createText("正在读取实名状态…", 13, UiStyles.colorGray, false), 12);
    executor.execute(new RealNameTask(this, activeToken, currentSessionId, targetLayout));
  }

  public final LinearLayout createCard() {
    LinearLayout card = UiStyles.createVerticalLayout(this);
    card.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 22), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 22));
    card.setBackground(UiStyles.createCardBackground(this, 22.0F));
    return card;
  }

  /**
   * note must be non-null, and an empty note adds no second line. The value is right-aligned and
   * capped at 172dp wide so a long value wraps instead of squeezing the label.
   */
  public final void addStatRow(LinearLayout parent, String label, String value, String note) {
    LinearLayout row = UiStyles.createHorizontalLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout left = UiStyles.createVerticalLayout(this);
    left.addView(createText(label, 14, UiStyles.colorSlate, false));
    if (!note.isEmpty()) addWithTopMargin(left, createText(note, 11, UiStyles.colorGray, false), 3);
    row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    TextView rightText = createText(value, 17, UiStyles.colorInk, true);
    rightText.setGravity(Gravity.END);
    rightText.setMaxWidth(UiStyles.dpToPx(this, 172));
    row.addView(rightText);
    addWithTopMargin(parent, row, 18);
  }

  /**
   * Every child stretches to the parent's width, and topDp is converted to pixels, so 0 adds no
   * gap.
   */
  public final void addWithTopMargin(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    );
    layoutParams.topMargin = UiStyles.dpToPx(this, topDp);
    parent.addView(child, layoutParams);
  }

  public final TextView createText(String value, int sizeSp, int color, boolean strong) {
    TextView textView = new TextView(this);
    textView.setText(value);
    textView.setTextSize(sizeSp);
    textView.setTextColor(color);
    textView.setTypeface(Typeface.create("sans-serif", strong ? Typeface.BOLD : Typeface.NORMAL));
    // Adds 3dp of extra spacing between lines with no multiplier change.
    textView.setLineSpacing(UiStyles.dpToPx(this, 3), 1f);
    return textView;
  }

  /**
   * True only while the activity is alive, no reload or destroy has bumped sessionId since the
   * capture, and the stored token still equals the captured one, so a logout or account switch
   * also makes it false.
   */
  public final boolean isSessionCurrent(long expectedSessionId, String expectedToken) {
    return !destroyed && expectedSessionId == sessionId && expectedToken.equals(prefs.getString("accessToken", ""));
  }

  /**
   * From Android Q it inserts a Downloads entry through MediaStore and returns a display path.
   * Earlier versions write into the app-specific external Downloads folder, replacing any file of
   * that name, and return its absolute path. It throws IllegalStateException when the entry, the
   * stream or the folder cannot be obtained, and IOException from the write.
   */
  public final String saveInvitePoster(byte[] svgBytes) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, "brarolix-invite-poster.svg");
      values.put(MediaStore.Downloads.MIME_TYPE, "image/svg+xml");
      values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
      Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IllegalStateException("无法创建下载文件");
      try (OutputStream output = getContentResolver().openOutputStream(uri)) {
        if (output == null) throw new IllegalStateException("无法写入下载文件");
        output.write(svgBytes);
      }
      return "下载/brarolix-invite-poster.svg";
    } else {
      File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
      if (directory == null) throw new IllegalStateException("存储不可用");
      File file = new File(directory, "brarolix-invite-poster.svg");
      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(svgBytes);
      }
      return file.getAbsolutePath();
    }
  }

  @Override
  public final void onDestroy() {
    // The flag and counters change first, so any later check by a running task fails before the
    // queues are drained and the executor is interrupted.
    destroyed = true;
    ++sessionId;
    ++requestId;
    if (pendingLoad != null) pendingLoad.drain();
    if (pendingMembers != null) pendingMembers.drain();
    prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    executor.shutdownNow();
    // Passing null removes every pending callback and message on this handler.
    mainHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
