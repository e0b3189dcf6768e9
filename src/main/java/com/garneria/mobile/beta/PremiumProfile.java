/*
 * Builds the member profile screen as one scrollable column of cards, assembled from helpers on
 * the hosting MainActivity and shared UI classes. create reads the session's profile object to
 * pick the display name, handle and avatar. It then appends, in order, the identity panel with its
 * counters, a sync bar or retry card, trade shortcuts, membership, two service grids, a
 * collapsible list of extra shortcuts and recommendations. create decides the compact form from a
 * font scale above 1.3 and passes it to statistic, which draws each counter as a centred tile or a
 * full-width row. TradeRows keeps the trade shortcuts in a list and regroups them into equal-width
 * rows whenever the measured width supports a different column count.
 */
package com.garneria.mobile.beta;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Has only static builders and one nested layout class, with no instance state of its own.
 */
final class PremiumProfile {
    /**
     * syncing takes precedence over the two error flags: a thin progress bar replaces the retry
     * card even if retryableSyncError or authRequired is also true. A negative favoriteCount is
     * shown as a dash. The result is the content column wrapped by activity.scroll.
     */
    static View create(MainActivity activity, boolean syncing, boolean retryableSyncError,
                       boolean authRequired, int favoriteCount) {
        LinearLayout content = activity.column();
        content.setTag("member-profile");
        content.setBackgroundColor(0xfff8f6f0);
        final boolean signed = activity.memberSigned();
        // With no session, profile is null, rawUser becomes empty and every profile-based branch
        // below falls back to guest values.
        JSONObject profile = activity.memberSession == null ? null : activity.memberSession.optJSONObject("profile");
        String rawUser = profile == null ? "" : profile.optString("username");
        String name = profile == null ? activity.memberText("guest") : profile.optString("name");
        // optString yields "" for a missing key, so name falls back to the username, then to the
        // guest text; e.g. name "" and username "ana" gives "ana".
        if (name.isEmpty()) name = rawUser.isEmpty() ? activity.memberText("guest") : rawUser;
        // Signed-out users always see the localized guest label, overriding whatever the session
        // profile held.
        if (!signed) name = MaisonCommerce.c(activity, "访客", "訪客", "Guest", "Visitante", "Invité", "Gast");

        LinearLayout accountPanel = activity.column();
        accountPanel.setTag("profile-identity-panel");
        accountPanel.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(12));
        accountPanel.setBackground(AccountEdition.surface(activity, 0xffffd326, 16, false));
        FrameLayout messageAction = new FrameLayout(activity);
        messageAction.addView(new ShopStyle.Icon(activity, "messages", 0xff211f24),
                new FrameLayout.LayoutParams(activity.dp(22), activity.dp(22), Gravity.CENTER));
        messageAction.setContentDescription(activity.messengerText("messages"));
        messageAction.setOnClickListener(view -> activity.openMessages());
        messageAction.setFocusable(true);
        // Gives the message button its touch feedback on top of the yellow panel.
        InnerSurface.touch(activity, messageAction, 0xffffe27b, 11);
        messageAction.setTag("profile-open-messages");
        LinearLayout idRow = new LinearLayout(activity);
        idRow.setGravity(Gravity.CENTER_VERTICAL);
        idRow.setPadding(activity.dp(2), activity.dp(4), 0, activity.dp(10));
        // The letter avatar is built from the resolved name when signed in, and from "O"
        // otherwise.
        TextView avatarView = AccountEdition.avatar(activity, activity.lang, signed ? name : "O", 23);
        View avatar = avatarView;
        avatarView.setTag("member-avatar");
        avatarView.setContentDescription(PlatformCopy.get(activity.lang, "avatar"));
        // Signed-out taps open sign-in; memberAuth(false) is the same call the login button uses,
        // while register passes true.
        avatarView.setOnClickListener(view -> {
            if (signed) activity.editProfile(); else activity.memberAuth(false);
        });
        // A profile picture replaces the letter avatar when one is set.
        if (signed && profile != null && !profile.optString("avatar").isEmpty()) {
            // This branch only runs when signed, so the image's click goes straight to the profile
            // editor without the signed check. Both avatar forms carry the same tag, and only one
            // is added to the row.
            ImageView avatarImage = activity.image(profile.optString("avatar"), 120);
            avatar = avatarImage;
            avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarImage.setBackground(ShopStyle.bg(activity, 0xfff5eedc, 30));
            avatarImage.setClipToOutline(true);
            avatarImage.setTag("member-avatar");
            avatarImage.setContentDescription(PlatformCopy.get(activity.lang, "avatar"));
            avatarImage.setOnClickListener(view -> activity.editProfile());
            idRow.addView(avatar, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
        } else
            idRow.addView(avatar, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));
        LinearLayout idText = activity.column();
        idText.setPadding(activity.dp(13), 0, activity.dp(8), 0);
        TextView title = activity.text(name, 20, true);
        title.setTextColor(0xff211f24);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        idText.addView(title);
        // Shows the handle with an "@" prefix, or a welcome line when signed out or the profile has
        // no username.
        TextView detail = activity.text(!signed || rawUser.isEmpty() ? PremiumCopy.t(activity.lang, "welcome") : "@" + rawUser, 11, false);
        detail.setTextColor(0xff4f3c11);
        detail.setPadding(0, activity.dp(4), 0, 0);
        idText.addView(detail);
        // Weight 1 with zero width lets the name column take whatever space is left between the
        // 52dp avatar and the 48dp message button.
        idRow.addView(idText, new LinearLayout.LayoutParams(0, -2, 1));
        idRow.addView(messageAction, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        idRow.setFocusable(true);
        // The whole row is focusable, so its description combines the name with the localized
        // profile label for accessibility services.
        idRow.setContentDescription(name + ". " + PlatformCopy.get(activity.lang, "profile"));
        idRow.setOnClickListener(view -> {
            if (signed) activity.editProfile();
            else activity.memberAuth(false);
        });
        accountPanel.addView(idRow);
        // For guests the login and register buttons go into the identity panel, between the
        // identity row and the counters.
        if (!signed) {
            LinearLayout authActions = activity.column();
            Button login = activity.button(activity.memberText("login"), true, () -> activity.memberAuth(false));
            Button register = activity.button(activity.memberText("register"), false, () -> activity.memberAuth(true));
            authActions.addView(InnerControls.actions(activity, login, register));
            activity.addCard(accountPanel, authActions);
        }

        // Large font scales list the counters in one column instead of a grid.
        boolean compact = activity.getResources().getConfiguration().fontScale > 1.3f;
        // In the non-compact case the grid type matters, since statistic checks for
        // AdaptiveUi.Grid to add cells through cell() instead of addView.
        LinearLayout stats = compact ? activity.column()
                : new AdaptiveUi.Grid(activity, 3, () -> activity.dp(72), 4);
        stats.setPadding(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(5));
        stats.setBackground(ShopStyle.bg(activity, 0xffffffff, 12));
        // The dash marks an unknown count: -1 shows "—", while 0 shows "0".
        statistic(activity, stats, favoriteCount < 0 ? "—" : String.valueOf(favoriteCount),
                ExperienceCopy.t(activity.lang, "saved"), "saved", "profile-count-saved",
                () -> activity.memberFavorites(), compact);
        statistic(activity, stats, activity.reportHistoryCountLabel(),
                ExperienceCopy.t(activity.lang, "myReports"), "history", "profile-count-reports",
                () -> activity.memberHistory(), compact);
        // Until the profile lists are ready the request count shows a dash instead of reading
        // ownedRequests.
        statistic(activity, stats, activity.profileListsReady() ? String.valueOf(activity.ownedRequests().length()) : "—",
                ExperienceCopy.t(activity.lang, "myRequests"), "sell", "profile-count-requests",
                () -> activity.memberList("requests"), compact);
        // The counters end the identity panel, and the panel becomes the first card in content.
        accountPanel.addView(stats);
        activity.addCard(content, accountPanel);
        // The bar spans the full width (-1) at 2dp high, directly under the identity card.
        if (syncing) {
            ProgressBar progress = new ProgressBar(activity, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            content.addView(progress, new LinearLayout.LayoutParams(
                    -1, activity.dp(2)));
        } else if (retryableSyncError || authRequired) {
            LinearLayout sync = activity.column();
            activity.note(sync, RefinedCopy.t(activity.lang, "syncRetry"));
            // Retry calls refreshMember(true), which is expected to redraw this screen with new
            // sync flags.
            Button retry = activity.button(activity.t("retry"), false, () ->
                    activity.refreshMember(true));
            InnerControls.quiet(retry);
            sync.addView(retry);
            activity.addCard(content, sync);
        }

        LinearLayout trade = activity.column();
        trade.setPadding(0, activity.dp(10), 0, activity.dp(4));
        LinearLayout members = new LinearLayout(activity);
        members.setGravity(Gravity.CENTER_VERTICAL);
        members.addView(activity.text(MaisonCommerce.c(activity, "我的交易", "我的交易",
                        "Orders & selling", "Pedidos y ventas", "Achats et ventes", "Käufe & Verkäufe"),
                16, true), new LinearLayout.LayoutParams(0, -2, 1));
        trade.addView(members);
        // Each trade column needs at least 130dp; TradeRows works out how many of the four cells
        // fit per row.
        TradeRows actions = new TradeRows(activity, 130);
        actions.cell(AccountEdition.feature(activity, MarketCopy.text(activity.lang, "bought"), "bought", "account-purchases",
                () -> activity.market().list("bought")));
        actions.cell(AccountEdition.feature(activity, MaisonCommerce.c(
                        activity, "我的寄卖", "我的寄賣", "My submissions", "Mis envíos",
                        "Mes dépôts", "Meine Einreichungen"),
                "sell", "account-selling-requests", () -> activity.memberList("requests")));
        actions.cell(AccountEdition.feature(activity, MerchantCopy.t(activity, "desk"), "bags",
                "account-merchant-workspace", () -> MerchantDesk.home(activity)));
        actions.cell(AccountEdition.feature(activity, OrderRecordsCopy.t(activity.lang, "title"),
                "parcel", "account-order-records", () -> OrderRecordsPage.show(activity)));
        trade.addView(actions);
        activity.addCard(content, trade);
        activity.addCard(content, MaisonMembership.compact(activity));
        // The second numeric argument grows from 135 to 220 above font scale 1.3, the same
        // threshold that switches the counters to compact rows.
        AtelierUi.Grid actions2 = new AtelierUi.Grid(activity, 2,
                activity.getResources().getConfiguration().fontScale > 1.3f ? 220 : 135, 10, false);
        actions2.cell(MaisonCommerce.miniService(activity, MaisonCommerce.c(activity, "卖一件好物", "賣一件好物",
                        "Sell a piece", "Vende una pieza", "Vendre une pièce", "Ein Stück verkaufen"),
                MaisonCommerce.c(activity, "照片提交 · 审核跟进", "照片提交 · 審核跟進",
                        "Photos · review · progress", "Fotos y revisión", "Photos et suivi", "Fotos und Prüfung"),
                "sell", "profile-consign", () -> activity.memberApplication("sell")));
        actions2.cell(MaisonCommerce.miniService(activity, MaisonCommerce.c(activity, "会员免费分析", "會員免費分析",
                        "Member photo analysis", "Análisis para miembros", "Analyse membre", "Fotoanalyse"),
                MaisonCommerce.c(activity, "30张照片 · 完整报告", "30張照片 · 完整報告",
                        "30 photos · full report", "30 fotos e informe", "30 photos et rapport", "30 Fotos und Bericht"),
                "camera", "account-photo-studio", activity::showAi));
        activity.addCard(content, actions2);

        LinearLayout services = activity.column();
        services.setPadding(0, activity.dp(8), 0, activity.dp(4));
        services.addView(activity.text(MaisonCommerce.c(activity, "常用服务", "常用服務",
                "Your services", "Tus servicios", "Vos services", "Ihre Services"), 16, true));
        // Same font scale threshold as above, here raising the value from 70 to 128 for the
        // four-column service grid.
        AtelierUi.Grid rows = new AtelierUi.Grid(activity, 4,
                activity.getResources().getConfiguration().fontScale > 1.3f ? 128 : 70, 6, false);
        rows.cell(AccountEdition.feature(activity, MarketCopy.text(activity.lang, "following"), "following",
                "mine-following", () -> activity.market().list("following")));
        rows.cell(AccountEdition.feature(activity, MarketCopy.text(activity.lang, "history"), "history",
                "mine-history", () -> activity.market().list("history")));
        rows.cell(AccountEdition.feature(activity, ExperienceCopy.t(activity.lang, "saved"), "saved",
                "mine-saved", () -> activity.memberFavorites()));
        rows.cell(AccountEdition.feature(activity, PremiumCopy.t(activity.lang, "mine"), "messages",
                "account-moments", () -> ClubActivity.open(activity, "mine")));
        rows.cell(AccountEdition.feature(activity, RefinedCopy.t(activity.lang, "support"), "support",
                "account-service-4", () -> activity.messenger().open("support", "")));
        rows.cell(AccountEdition.feature(activity, ExperienceCopy.t(activity.lang, "uploads"), "upload",
                "account-service-2", () -> MerchantTools.transfers(activity)));
        rows.cell(AccountEdition.feature(activity, MerchantCopy.t(activity, "drafts"), "draft", "account-drafts",
                () -> MerchantDesk.drafts(activity)));
        rows.cell(AccountEdition.feature(activity, NativePageCopy.get(activity.lang, "settings"), "settings",
                "account-settings", activity::memberSettings));
        services.addView(rows);

        // Extra shortcuts stay hidden until the "more" row toggles them.
        LinearLayout moreRows = activity.column();
        moreRows.setVisibility(View.GONE);
        // Market shortcuts fill moreRows first, and the learning row is appended after them.
        activity.market().shortcuts(moreRows);
        moreRows.addView(NativePages.row(activity, activity.messengerText("learning"), "", "journal", activity::openLearning));
        // The toggle flips moreRows between VISIBLE and GONE, so the first tap expands it and the
        // next collapses it; moreRows is added right after this row, so it opens beneath it.
        View more = NativePages.row(activity, MaisonCommerce.c(
                        activity, "更多服务", "更多服務", "More services", "Más servicios",
                        "Autres services", "Weitere Services"),
                "", "more", () -> moreRows.setVisibility(
                        moreRows.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        more.setTag("account-trade-more");
        services.addView(more);
        services.addView(moreRows);
        activity.addCard(content, services);

        // Recommendations come last, after all service cards.
        MaisonCommerce.recommendations(activity, content, 4);
        return activity.scroll(content);
    }

    /**
     * iconName is only drawn in the compact form; tag, click action and focusability are set in
     * both forms.
     */
    static void statistic(MainActivity activity, LinearLayout row, String value, String label,
                           String iconName, String tag, Runnable action, boolean compact) {
        if (!compact) {
            LinearLayout cell = activity.column();
            cell.setTag(tag);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(activity.dp(3), activity.dp(6), activity.dp(3), activity.dp(6));
            cell.setMinimumHeight(activity.dp(56));
            // Adds touch feedback to the tile with the 10 passed as its second value.
            AccountEdition.touch(cell, 0, 10);
            TextView number = activity.text(value, 20, true);
            number.setGravity(Gravity.CENTER);
            cell.addView(number);
            TextView title = activity.text(label, 11, false);
            title.setTextColor(0xff66636e);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, activity.dp(4), 0, 0);
            cell.addView(title);
            cell.setFocusable(true);
            // The description reads "label value", so screen readers announce e.g. "Saved 3".
            cell.setContentDescription(label + " " + value);
            cell.setOnClickListener(view -> action.run());
            // create passes a plain column only when compact, so the weighted addView path here
            // serves callers that pass a non-grid row with compact false.
            if (row instanceof AdaptiveUi.Grid) ((AdaptiveUi.Grid) row).cell(cell);
            else row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            return;
        }
        // Compact form: one full-width row with icon, label, value and chevron.
        LinearLayout cell = new LinearLayout(activity);
        cell.setTag(tag);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(8));
        cell.setMinimumHeight(activity.dp(44));
        AccountEdition.touch(cell, 0, 8);
        cell.addView(new ShopStyle.Icon(activity, iconName, 0xff795800),
                new LinearLayout.LayoutParams(activity.dp(19), activity.dp(19)));
        TextView title = activity.text(label, 13, false);
        title.setTextColor(0xff66636e);
        title.setPadding(activity.dp(10), 0, activity.dp(10), 0);
        // Weight 1 on the label pushes the value and chevron to the right edge.
        cell.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        cell.addView(activity.text(value, 16, true));
        ShopStyle.Icon arrow = new ShopStyle.Icon(activity, "chevron", 0xffa89d84);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(activity.dp(12), activity.dp(12));
        arrowParams.leftMargin = activity.dp(10);
        cell.addView(arrow, arrowParams);
        cell.setFocusable(true);
        cell.setContentDescription(label + ". " + value);
        cell.setOnClickListener(view -> action.run());
        // Full width (-1) so compact counters stack one per line in the column.
        row.addView(cell, new LinearLayout.LayoutParams(-1, -2));
    }

    // Lays its cells out in rows of equal-width columns, rebuilding the rows
    // whenever the available width yields a different column count (1 to 4).
    private static final class TradeRows extends LinearLayout {
        final MainActivity activity;
        /**
         * Holds every cell in insertion order; it is the source for each rebuild because the row
         * views are discarded and recreated.
         */
        final ArrayList<View> cells = new ArrayList<View>();
        final int minimum;
        /**
         * -1 means no layout yet, which forces the next measure to rebuild the rows.
         */
        int columns = -1;

        TradeRows(MainActivity activity, int minimum) {
            super(activity);
            this.activity = activity;
            this.minimum = minimum;
            setOrientation(VERTICAL);
            setTag("profile-trade-equal-rows");
        }

        /**
         * Resetting columns makes the next measure rebuild even if the column count is unchanged,
         * and requestLayout schedules that measure.
         */
        void cell(View value) {
            cells.add(value);
            columns = -1;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The 3dp gap is used both between columns and between rows.
            int gap = activity.dp(3);
            // Padding is subtracted, and the result is kept at least 1 so the division below never
            // works on a zero or negative width.
            int width = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight());
            // n columns fit when n*minimum + (n-1)*gap <= width, which is where width + gap comes
            // from; e.g. 360dp gives 363/133 = 2 columns and 600dp gives 603/133 = 4, clamped to
            // 1..4.
            int next = Math.max(1, Math.min(4, (width + gap)
                    / (activity.dp(minimum) + gap)));
            if (next != columns) {
                // Focus is captured before the cells are detached so it can be restored after the
                // rebuild.
                View focused = findFocus();
                // Each cell is removed from its old row first, because Android refuses to add a
                // view that still has a parent.
                for (View value : cells) {
                    if (value.getParent() instanceof ViewGroup)
                        ((ViewGroup) value.getParent()).removeView(value);
                }
                removeAllViews();
                columns = next;
                // Rows step by the column count; e.g. 4 cells in 3 columns give rows [0,1,2] and
                // [3, Space, Space].
                for (int start = 0; start < cells.size(); start += columns) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setBaselineAligned(false);
                    row.setGravity(Gravity.TOP);
                    row.setTag("profile-trade-equal-row");
                    for (int column = 0; column < columns; column++) {
                        int index = start + column;
                        // Space fills the last row so its real cells keep the same width as the
                        // cells above.
                        View value = index < cells.size() ? cells.get(index)
                                : new Space(activity);
                        // Zero width with weight 1 makes the columns equal, and MATCH_PARENT
                        // height lets cells stretch to the row's height.
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                0, LayoutParams.MATCH_PARENT, 1);
                        // Only the gaps between columns get a margin, so the last column sits
                        // flush with the right edge.
                        if (column < columns - 1) param.rightMargin = gap;
                        row.addView(value, param);
                    }
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // A bottom gap is added under every row except the last.
                    if (start + columns < cells.size()) param.bottomMargin = gap;
                    addView(row, param);
                }
                // Focus is requested in a post, after the reparented view has been laid out in its
                // new row.
                if (focused != null)
                    focused.post(() -> focused.requestFocus());
            }
            // The rows are rebuilt before super.onMeasure so the new children are measured in this
            // same pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
