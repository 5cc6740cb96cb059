/*
 * Builds a full-screen dialog with a fixed header and a scrolling content column, then fills the
 * column with one page chosen by mode. Every page starts through setHeader, which clears the
 * column and sets the back action. The page is then assembled from the card, rule, image and
 * button helpers, all sized in dp. refreshState appends an acceptance card to whatever page is
 * showing. The collection page takes each tile's collected flag either from state or from the
 * fixture flag.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Function;

/**
 * Full-screen page over the gold chest view. mode picks what refresh builds: "rules", "collection"
 * (six animal tiles, each opening its detail through CollectionClickListener) or "permission".
 * available is true when account data backs the page, so collection counts come from state;
 * otherwise recorded marks the fixture's pig as collected. The header back button runs
 * positiveAction, which setHeader replaces on every page.
 */
public final class DetailDialog extends Dialog {
    /** Parallel to animalTitles, in the order of GoldFixtureView.ANIMAL_KEYS and ANIMAL_LABELS. */
    public static final String[] animalNames = GoldFixtureView.ANIMAL_KEYS;
    /**
     * Indices must match animalNames; both arrays are the same array objects as in
     * GoldFixtureView.
     */
    public static final String[] animalTitles = GoldFixtureView.ANIMAL_LABELS;

    public final String mode;
    public final boolean recorded;
    /**
     * May be null; showCollection checks for null before reading counts.
     */
    public final ChestViewState state;
    /**
     * Looks up a bitmap by art key, such as chest-closed or animal- followed by an animal name.
     */
    public final Function<String, Bitmap> artwork;
    public final ViewStateTask callback;
    public final boolean available;
    public final Button backButton;
    public final TextView titleView;
    public final ScrollView scroll;
    public final LinearLayout content;
    /** Runs after the account-sync button has closed the dialog. Null outside QA mode. */
    public final Runnable afterDismiss;
    /**
     * Not final, because every page sets its own value.
     */
    public Runnable positiveAction;

    public DetailDialog(Context context, String mode, boolean recorded, ChestViewState state,
            Function<String, Bitmap> artwork, ViewStateTask callback, boolean available) {
        super(context);
        this.mode = mode;
        this.recorded = recorded;
        this.state = state;
        this.artwork = artwork;
        this.callback = callback;
        this.available = available;
        // The same object as callback, so the sync button appears only when a callback was given.
        this.afterDismiss = callback;
        // Must run before setContentView, because Android requires window features to be requested
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = UiStyles.createVerticalLayout(context);
        root.setBackgroundColor(UiStyles.colorBlush);
        LinearLayout header = UiStyles.createHorizontalLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpToPx(10.0f), dpToPx(6.0f), dpToPx(16.0f), dpToPx(6.0f));
        backButton = new Button(context);
        backButton.setAllCaps(false);
        backButton.setTextSize(13);
        backButton.setTextColor(UiStyles.colorSlate);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setMinWidth(0);
        backButton.setMinimumWidth(0);
        // Kind 0 of the shared click listener; the close button uses kind 1 and the sync button
        // kind 2.
        backButton.setOnClickListener(new DialogClickListener3(this, 0));
        header.addView(backButton, new LinearLayout.LayoutParams(-2, dpToPx(44.0f)));
        titleView = createText("", 16, UiStyles.colorInk, true);
        titleView.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives the title all the space left beside the back button.
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(header, new LinearLayout.LayoutParams(-1, dpToPx(56.0f)));

        scroll = new ScrollView(context);
        // Stretches the content to at least the viewport height, so short pages still fill the
        // screen.
        scroll.setFillViewport(true);
        content = UiStyles.createVerticalLayout(context);
        content.setPadding(dpToPx(18.0f), dpToPx(8.0f), dpToPx(18.0f), dpToPx(28.0f));
        scroll.addView(content, new ScrollView.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll area take all the height below the 56 dp header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // -1 is MATCH_PARENT, so the page covers the whole chest view.
            window.setBackgroundDrawable(new ColorDrawable(UiStyles.colorBlush));
            window.setLayout(-1, -1);
        }
        // Runs last, once every view field is assigned, because refresh writes into titleView,
        // backButton and content.
        refresh();
    }

    /** Starts a new page: sets the header, clears the content and scrolls back to the top. */
    public final void setHeader(String title, String backLabel, Runnable back) {
        positiveAction = back;
        titleView.setText(title);
        backButton.setText(backLabel);
        content.removeAllViews();
        // Posted, so the scroll reset runs on a later turn of the message queue, after the caller
        // has added the new page's views.
        scroll.post(new ActionRunnable(this, 2));
    }

    public final TextView createText(String text, int size, int color, boolean bold) {
        return UiStyles.createTextView(getContext(), text, size, color, bold);
    }

    /** Adds the artwork named artKey, fitted into a full-width box heightDp high. */
    public final void addImageSection(int heightDp, LinearLayout parent, String artKey, String description) {
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(artwork.apply(artKey));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(description);
        image.setPadding(0, dpToPx(8.0f), 0, dpToPx(8.0f));
        parent.addView(image, new LinearLayout.LayoutParams(-1, dpToPx(heightDp)));
    }

    public final LinearLayout createCardLayout() {
        LinearLayout card = UiStyles.createVerticalLayout(getContext());
        // 16 dp padding on every side; the collection tiles override it with a larger bottom
        // padding.
        card.setPadding(dpToPx(16.0f), dpToPx(16.0f), dpToPx(16.0f), dpToPx(16.0f));
        card.setBackground(UiStyles.createCardBackground(getContext(), 20.0f));
        return card;
    }

    public final int dpToPx(float value) {
        // Converts with the dialog's context, so sizes follow the screen density.
        return UiStyles.dpToPx(getContext(), value);
    }

    /** Rebuilds the page of this dialog's mode. Unknown modes show the rules. */
    public final void refresh() {
        // Only the exact strings match, so a null or unknown mode falls through to the rules page;
        // every branch uses ActionRunnable kind 0 as its back action.
        if ("collection".equals(mode)) {
            setHeader("我的收藏", "关闭", new ActionRunnable(this, 0));
            showCollection();
        } else if ("permission".equals(mode)) {
            setHeader("参与资格", "关闭", new ActionRunnable(this, 0));
            addImageSection(180, content, "chest-closed", "玻璃宝箱");
            content.addView(createText("暂无抽取权限", 25, UiStyles.colorInk, true));
            LinearLayout card = createCardLayout();
            // The headline text comes from ChestSession by key; the rest of this page is fixed
            // here.
            card.addView(createText(ChestSession.messageFor("not_first_agent"), 16, UiStyles.colorCoral, true));
            TextView detail = createText("爆爆金收藏抽取仅对一级代理开放，且代理资格需已生效。仍可查看活动规则与珍藏图鉴。",
                    13, UiStyles.colorSlate, false);
            detail.setPadding(0, dpToPx(8.0f), 0, 0);
            card.addView(detail);
            addCard(card);
            addCloseButton();
        } else {
            setHeader("活动规则", "关闭", new ActionRunnable(this, 0));
            addImageSection(180, content, "chest-closed", "玻璃宝箱");
            content.addView(createText("爆爆金收藏规则", 25, UiStyles.colorInk, true));
            addRule("参与资格", "仅一级代理可参与，代理资格需已生效。");
            addRule("开放时间", "北京时间每月15日21:00–21:30开放，每月一次。");
            addRule("消耗", "每次消耗300,000爆爆金，爆爆金不足时无法参与。");
            addRule("收藏内容", "猪、牛、羊、鸡、虎、鹿六种虚拟收藏之一，无需填写收货地址，不可转赠、不可提现。");
            addRule("结果确认", "收藏结果以服务器记录为准，开箱与揭晓动画不决定收藏结果。网络中断后可查询原结果，不会重新抽取或重复扣金。");
            addCloseButton();
        }
    }

    /**
     * Adds the acceptance card of the shown world record. Nothing is added when the record has no
     * hint; an unknown acceptance offers an account sync, which closes the dialog first.
     */
    public final void refreshState() {
        // hint.first is the status key, second is the title and third is the detail text.
        StringTriple hint = state.hint;
        if (hint == null) return;
        // Appends to the current page rather than clearing it.
        LinearLayout card = createCardLayout();
        // Only accepted is drawn in mint; any other status, including unknown, is drawn in amber.
        card.addView(createText(hint.second, 16,
                "accepted".equals(hint.first) ? UiStyles.colorMint : UiStyles.colorAmber, true));
        TextView detail = createText(hint.third, 13, UiStyles.colorSlate, false);
        detail.setPadding(0, dpToPx(6.0f), 0, 0);
        card.addView(detail);
        if ("unknown".equals(hint.first) && afterDismiss != null) {
            Button sync = UiStyles.createSecondaryButton(getContext(), "同步账号");
            // Kind 2 selects the sync action on the shared listener.
            sync.setOnClickListener(new DialogClickListener3(this, 2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(44.0f));
            params.topMargin = dpToPx(12.0f);
            card.addView(sync, params);
        }
        addCard(card);
    }

    public final void showCollection() {
        content.addView(createText("珍藏图鉴", 25, UiStyles.colorInk, true));
        // Account counts are known only with a loaded collection; findValue gives -1 without one.
        boolean known = !available || (state != null && state.history != null);
        int collectedKinds = 0;
        boolean[] collected = new boolean[animalNames.length];
        // Counts the collected kinds while filling the flag array, so the summary can be built
        // before any tile exists.
        for (int i = 0; i < animalNames.length; i++) {
            // The fixture records only the pig, the first animal.
            collected[i] = available ? state != null && state.findValue(animalNames[i]) > 0 : recorded && i == 0;
            if (collected[i]) collectedKinds++;
        }
        TextView summary = createText(known ? "已收藏 " + collectedKinds + " / " + animalNames.length + " 种" : "收藏数量待确认",
                14, UiStyles.colorGray, false);
        summary.setPadding(0, dpToPx(8.0f), 0, dpToPx(6.0f));
        content.addView(summary);
        // row is assigned on every even index before any tile is added, so it is never null when a
        // tile is placed.
        LinearLayout row = null;
        for (int i = 0; i < animalNames.length; i++) {
            // Two tiles per row.
            if (i % 2 == 0) {
                row = UiStyles.createHorizontalLayout(getContext());
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = dpToPx(10.0f);
                content.addView(row, rowParams);
            }
            LinearLayout tile = createCardLayout();
            tile.setPadding(dpToPx(10.0f), dpToPx(10.0f), dpToPx(10.0f), dpToPx(12.0f));
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            addImageSection(96, tile, "animal-" + animalNames[i], animalTitles[i] + "虚拟收藏");
            TextView title = createText(animalTitles[i], 16, UiStyles.colorInk, true);
            title.setGravity(Gravity.CENTER);
            tile.addView(title, new LinearLayout.LayoutParams(-1, -2));
            TextView status = createText(collected[i] ? "已收藏" : "尚未收藏", 12,
                    collected[i] ? UiStyles.colorCoral : UiStyles.colorGray, false);
            status.setGravity(Gravity.CENTER);
            status.setPadding(0, dpToPx(4.0f), 0, 0);
            tile.addView(status, new LinearLayout.LayoutParams(-1, -2));
            // Uncollected tiles stay clickable but are drawn at 72 percent opacity.
            tile.setAlpha(collected[i] ? 1f : 0.72f);
            tile.setClickable(true);
            tile.setContentDescription(animalTitles[i] + (collected[i] ? "，已收藏" : "，尚未收藏"));
            // The listener receives the tile's index and its collected flag as they stood when the
            // page was built.
            tile.setOnClickListener(new CollectionClickListener(this, i, collected[i]));
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, -2, 1f);
            // Inner 5 dp margins on each tile make a 10 dp gap between the two tiles of a row.
            if (i % 2 == 0) tileParams.rightMargin = dpToPx(5.0f);
            else tileParams.leftMargin = dpToPx(5.0f);
            row.addView(tile, tileParams);
        }
        TextView note = createText("点击查看收藏详情。正式收藏以服务器记录为准。", 12, UiStyles.colorGray, false);
        note.setPadding(dpToPx(4.0f), dpToPx(20.0f), dpToPx(4.0f), 0);
        content.addView(note);
    }

    public final void addRule(String title, String text) {
        LinearLayout card = createCardLayout();
        // A bold title over smaller slate detail text with a 6 dp gap, the same layout as the
        // acceptance card.
        card.addView(createText(title, 16, UiStyles.colorInk, true));
        TextView detail = createText(text, 13, UiStyles.colorSlate, false);
        detail.setPadding(0, dpToPx(6.0f), 0, 0);
        card.addView(detail);
        addCard(card);
    }

    /**
     * Cards always go into the page column at full width, with a 14 dp gap above each one.
     */
    public final void addCard(LinearLayout card) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dpToPx(14.0f);
        content.addView(card, params);
    }

    /** The bottom button runs positiveAction, the same as the header back button. */
    public final void addCloseButton() {
        Button close = UiStyles.createPrimaryButton(getContext(), "我知道了");
        close.setOnClickListener(new DialogClickListener3(this, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(50.0f));
        params.topMargin = dpToPx(22.0f);
        content.addView(close, params);
    }
}
