/*
 * Builds the merchant workspace screens: a desk home, a searchable and filterable inventory list,
 * and a paged order list. Each builds its static layout on the UI thread and presents it as an
 * overlay tagged merchant-workspace. It then fetches data on the shared pool through
 * memberApi.deskRead and posts the result back with activity.ui. Results and errors are applied
 * only if current() still finds the same view, language and member owner, so loads that finish
 * after navigation, a language switch or a session change are dropped. Writes go through mutate,
 * which disables the workspace, calls deskWrite and then reruns the page's loader.
 */
package com.garneria.mobile.beta;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MerchantDesk {
  /**
   * Two worker threads shared by every screen here, so a read and a write started from different
   * pages can run at the same time.
   */
  private static final ExecutorService IO = Executors.newFixedThreadPool(2);
  // Views with a write in flight; blocks a second write from the same workspace.
  private static final Set<View> WRITING = Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Callback the pager uses to ask its screen to reload at a given page number.
   */
  private interface PageChange { void go(int page); }
  static String t(MainActivity activity, String key) { return MerchantCopy.t(activity, key); }
  /**
   * True only when the view is still the activity's detail view and both language and member owner
   * match the values captured when the screen was built; every async callback checks this before
   * touching views.
   */
  private static boolean current(MainActivity activity, View view, String owner, String lang) {
    return activity.detail == view && lang.equals(activity.lang) && owner.equals(activity.memberOwner(activity.memberSession));
  }
  /**
   * Random 32-character hex token sent with visibility writes: the UUID's 36-character text form
   * minus its four dashes.
   */
  private static String nonce() { return UUID.randomUUID().toString().replace("-", ""); }
  /**
   * Returns the scroll root that current() later compares against activity.detail.
   */
  private static View show(MainActivity activity, LinearLayout outer, boolean replace) {
    View root = activity.scroll(outer);
    root.setTag("merchant-workspace");
    activity.presentOverlay(root, "", replace);
    return root;
  }
  /**
   * A Rejected error whose reason is upgrade_unavailable shows the unsupported message, and any
   * other exception shows the generic load error; a retry button is appended either way.
   */
  private static void failure(MainActivity activity, LinearLayout outer, TextView status, Exception error, Runnable retry) {
    status.setText(t(activity, error instanceof NativeApi.Rejected
      && ((NativeApi.Rejected) error).reason.equals("upgrade_unavailable") ? "unsupported" : "loadError"));
    outer.addView(activity.button(activity.t("retry"), true, retry));
  }

  static void home(MainActivity activity) {
    // With no member signed in, this method is handed to requireMember as the continuation and
    // nothing is built now.
    if (!activity.requireMember(() -> home(activity))) return;
    // Owner and language are captured before any async work so that later callbacks can detect a
    // changed session or language.
    String owner = activity.memberOwner(activity.memberSession);
    String lang = activity.lang;
    LinearLayout outer = activity.column();
    activity.heading(outer, t(activity, "desk"));
    activity.note(outer, t(activity, "platformOnly"));
    LinearLayout tasks = activity.card();
    tasks.addView(activity.button(t(activity, "new"), true, () -> activity.memberApplication("sell")));
    tasks.addView(NativePages.row(activity, t(activity, "drafts"), "", "history", () -> drafts(activity)));
    tasks.addView(NativePages.row(activity, t(activity, "merchant"), "", "published", () -> activity.memberApplication("merchant")));
    View orderRecordsRow = NativePages.row(activity, OrderRecordsCopy.t(lang, "title"), "", "history",
      () -> OrderRecordsPage.show(activity));
    orderRecordsRow.setTag("merchant-order-records");
    tasks.addView(orderRecordsRow);
    activity.addCard(outer, tasks);
    TextView status = activity.text(activity.t("preparing"), 14, false);
    outer.addView(status);
    // Shown at once with only the task card and a preparing status; the workbench data is appended
    // below when the read returns.
    View root = show(activity, outer, false);
    IO.execute(() -> {
      try {
        // getJSONObject throws if workbench or counts is missing, which routes to the failure
        // branch instead of showing a partial screen.
        JSONObject workbench = activity.memberApi.deskRead(
          "workbench", new JSONObject(), lang, owner).getJSONObject("workbench");
        JSONObject counts = workbench.getJSONObject("counts");
        activity.ui(() -> {
          if (!current(activity, root, owner, lang)) return;
          status.setText("");
          MerchantMetricsView.append(activity, outer, workbench.optJSONObject("merchant_metrics"), false);
          // Tapping a metric opens the matching list: to_ship and aftersales open orders at page
          // one, and any other key opens inventory filtered by that key.
          MerchantVisuals.metrics(activity, outer, counts, key -> {
            if (key.equals("to_ship") || key.equals("aftersales")) orders(activity, 1, false);
            else inventory(activity, key, "", 1, false);
          });
          InteriorPages.section(activity, outer, InteriorPages.c(activity, "tools"));
          LinearLayout tools = InteriorPages.rows(activity);
          tools.addView(NativePages.row(activity, t(activity, "items"), "", "bags", () -> inventory(activity)));
          NativePages.divider(activity, tools);
          tools.addView(NativePages.row(activity, t(activity, "orders"), "", "parcel", () -> orders(activity, 1, false)));
          NativePages.divider(activity, tools);
          tools.addView(NativePages.row(activity, activity.productText("retryRequest"), "", "history",
            () -> activity.memberList("requests")));
          activity.addCard(outer, tools);
          JSONObject application = workbench.optJSONObject("merchant_application");
          if (application != null) activity.note(outer, t(activity, "merchant") + " · " + t(activity, application.optString("status")));
          // Refresh and retry both go back first and then call home again, since home always
          // presents with replace set to false.
          Button refresh = activity.button(activity.t("refresh"), false, () -> { activity.onBackPressed(); home(activity); });
          InnerControls.quiet(refresh);
          outer.addView(refresh);
        });
      } catch (Exception error) {
        activity.ui(() -> {
          // The error is shown only while this screen is still current.
          if (current(activity, root, owner, lang)) failure(activity, outer, status, error, () -> {
            activity.onBackPressed(); home(activity);
          });
        });
      }
    });
  }

  static void drafts(MainActivity activity) { ListingDraftsPage.show(activity); }

  /**
   * Default entry: all items, no query, first page, presented as a new overlay rather than a
   * replacement.
   */
  static void inventory(MainActivity activity) { inventory(activity, "all", "", 1, false); }
  static void inventory(MainActivity activity, String tab, String query, int page, boolean replace) {
    // After sign-in, the continuation opens the default inventory, not the requested tab, query or
    // page.
    if (!activity.requireMember(() -> inventory(activity))) return;
    String owner = activity.memberOwner(activity.memberSession);
    String lang = activity.lang;
    LinearLayout outer = activity.column();
    activity.heading(outer, t(activity, "items"));
    outer.addView(InteriorPages.subtitle(activity, InteriorPages.c(activity, "inventoryIntro")));
    // memberField adds the field to outer; it is removed there so it can be given a new parent in
    // the custom search row, since a view cannot be added while it still has a parent.
    EditText keyword = activity.memberField(outer, t(activity, "search"), false, 80);
    keyword.setText(query);
    keyword.setSingleLine();
    keyword.setTag("merchant-search");
    outer.removeView(keyword);
    keyword.setBackgroundColor(Color.TRANSPARENT);
    keyword.setPadding(activity.dp(10), activity.dp(12), activity.dp(8), activity.dp(12));
    LinearLayout searchRow = new LinearLayout(activity);
    searchRow.setGravity(Gravity.CENTER_VERTICAL);
    searchRow.setBackground(ShopStyle.outline(activity, 0xffffffff, 11));
    searchRow.setPadding(activity.dp(12), 0, activity.dp(2), 0);
    searchRow.addView(new ShopStyle.Icon(activity, "search", -10067090),
      new LinearLayout.LayoutParams(activity.dp(20), activity.dp(20)));
    searchRow.addView(keyword, new LinearLayout.LayoutParams(0, -2, 1));
    // A search keeps the current tab, trims the text and restarts at page one, replacing the
    // current overlay instead of stacking another.
    View find = InnerControls.icon(activity, "chevron", t(activity, "find"), false,
      () -> inventory(activity, tab, keyword.getText().toString().trim(), 1, true));
    find.setTag("merchant-search-submit");
    searchRow.addView(find, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
    outer.addView(searchRow);
    keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // The keyboard's search action behaves like the find button; other editor actions return false
    // and are left to the system.
    keyword.setOnEditorActionListener((textView, action, event) -> {
      if (action != EditorInfo.IME_ACTION_SEARCH) return false;
      inventory(activity, tab, keyword.getText().toString().trim(), 1, true);
      return true;
    });
    LinearLayout tabs = new LinearLayout(activity);
    HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
    tabScroll.setHorizontalScrollBarEnabled(false);
    tabScroll.setClipToPadding(false);
    tabScroll.setPadding(0, activity.dp(7), 0, activity.dp(7));
    // Filter keys sent to the server; quote is labelled with the quoteFilter copy key, and each
    // other key is its own label key.
    String[] keys = {"all", "reviewing", "rejected", "published", "off_shelf", "sold", "quote"};
    for (String key : keys) {
      TextView choice = SocialUi.tab(activity, lang, t(activity, key.equals("quote") ? "quoteFilter" : key),
        tab.equals(key), () -> inventory(activity, key, query, 1, true));
      choice.setTag("merchant-filter-" + key);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
      params.rightMargin = activity.dp(6);
      tabs.addView(choice, params);
      if (tab.equals(key)) {
        // Posted so it runs after layout, when the selected tab's getLeft is known; it scrolls
        // that tab into view with a 10dp lead, clamped at zero.
        tabScroll.post(() -> tabScroll.scrollTo(Math.max(0, choice.getLeft() - activity.dp(10)), 0));
      }
    }
    tabScroll.addView(tabs);
    outer.addView(tabScroll);
    LinearLayout toolbar = new LinearLayout(activity);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    TextView status = activity.text(activity.t("preparing"), 12, false);
    status.setTextColor(-10067090);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    toolbar.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
    // Refresh reloads the exact tab, query and page being shown.
    View refresh = InnerControls.icon(activity, "refresh", activity.t("refresh"), false,
      () -> inventory(activity, tab, query, page, true));
    refresh.setTag("merchant-inventory-refresh");
    toolbar.addView(refresh, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
    outer.addView(toolbar);
    // Built here instead of through show() so that the floating new-listing action is attached to
    // the root before presentOverlay.
    View root = activity.scroll(outer);
    root.setTag("merchant-workspace");
    NativePages.action(root, t(activity, "new"), () -> activity.memberApplication("sell"));
    activity.presentOverlay(root, "", replace);
    IO.execute(() -> {
      try {
        // Page is sent as a string; filter and q are the tab and query passed in by the caller.
        JSONObject result = activity.memberApi.deskRead("inventory", new JSONObject()
          .put("filter", tab).put("q", query).put("page", String.valueOf(page)), lang, owner);
        // getJSONArray throws when items is absent, so a malformed response shows the error and
        // retry instead of an empty list.
        JSONArray items = result.getJSONArray("items");
        activity.ui(() -> {
          if (!current(activity, root, owner, lang)) return;
          status.setText(t(activity, "total") + " · " + result.optInt("total"));
          for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            LinearLayout card = InteriorPages.compactCard(activity);
            card.setTag("merchant-item-" + item.optString("request_id"));
            MerchantVisuals.item(activity, card, item);
            Button preview = activity.button(t(activity, "preview"), false, () -> activity.product(item));
            Button edit = activity.button(WorkflowCopy.t(lang, "edit"), false,
              () -> MerchantTools.edit(activity, item.optString("request_id"), false));
            InteriorPages.action(preview);
            InteriorPages.action(edit);
            // Preview is enabled only for items that are publicly available and have a non-empty
            // platform listing id; edit is disabled once an item's state is sold.
            preview.setEnabled(item.optBoolean("public_available")
              && !item.optString("platform_listing").isEmpty());
            edit.setEnabled(!item.optString("state").equals("sold"));
            LinearLayout editRow = new LinearLayout(activity);
            editRow.setGravity(Gravity.CENTER_VERTICAL);
            editRow.addView(InnerControls.actions(activity, preview, edit),
              new LinearLayout.LayoutParams(0, -2, 1));
            InteriorPages.gap(activity, card, editRow, 9);
            // A pause or resume button appears only when the server allows one; when both flags
            // are set, can_pause wins.
            if (item.optBoolean("can_pause") || item.optBoolean("can_resume")) {
              boolean pause = item.optBoolean("can_pause");
              Button toggle = activity.button(t(activity, pause ? "pause" : "resumeItem"), false, () -> new AppDialogs
                .Builder(activity).setMessage(t(activity, pause ? "pauseConfirm" : "resumeConfirm"))
                .setNegativeButton(activity.t("cancel"), null)
                .setPositiveButton(activity.t("ok"), (dialog, value) -> {
                  try {
                    // The write carries the listing id, the item's revision, the target state
                    // (off_shelf to pause, published to resume) and a fresh nonce; afterwards the
                    // same tab, query and page are reloaded.
                    mutate(activity, "visibility", new JSONObject()
                      .put("listing_id", item.optString("platform_listing"))
                      .put("revision", item.optInt("revision"))
                      .put("state", pause ? "off_shelf" : "published").put("nonce", nonce()),
                      root, owner, lang, () -> inventory(activity, tab, query, page, true));
                  } catch (JSONException ignored) {}
                }).show());
              toggle.setTag("merchant-visibility-" + item.optString("platform_listing"));
              InnerControls.quiet(toggle);
              InteriorPages.action(toggle);
              card.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
            }
            activity.addCard(outer, card);
          }
          if (items.length() == 0) {
            // An empty result under a filter or query offers to clear back to all items; an empty
            // result without them offers to start a new listing.
            boolean filtered = !tab.equals("all") || !query.isEmpty();
            View empty = AppSurfaces.empty(activity, "bags", InteriorPages.c(activity,
              filtered ? "emptySearch" : "noInventory"),
              InteriorPages.c(activity, filtered ? "emptySearchHint" : "inventoryHint"),
              filtered ? ExperienceCopy.t(lang, "clearSearch") : t(activity, "new"),
              filtered ? () -> inventory(activity, "all", "", 1, true) : () -> activity.memberApplication("sell", true));
            empty.setTag("merchant-inventory-empty");
            activity.addCard(outer, empty);
          } else {
            pager(activity, outer, result, nextPage -> inventory(activity, tab, query, nextPage, true));
          }
        });
      } catch (Exception error) {
        activity.ui(() -> {
          if (current(activity, root, owner, lang)) failure(activity, outer, status, error,
            () -> inventory(activity, tab, query, page, true));
        });
      }
    });
  }
  /**
   * Reads page and pages from the response, each defaulting to 1. Previous is enabled only above
   * page one and next only below the last page: page 2 of 3 enables both, and page 3 of 3 enables
   * only previous. Each button calls back with the current page plus or minus one.
   */
  private static void pager(MainActivity activity, LinearLayout outer, JSONObject page, PageChange go) {
    int current = page.optInt("page", 1);
    int pages = page.optInt("pages", 1);
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, activity.dp(12), 0, activity.dp(4));
    View previous = InnerControls.icon(activity, "back", t(activity, "previous"), false, () -> go.go(current - 1));
    View next = InnerControls.icon(activity, "chevron", t(activity, "next"), false, () -> go.go(current + 1));
    previous.setTag("merchant-page-previous");
    next.setTag("merchant-page-next");
    previous.setEnabled(current > 1);
    next.setEnabled(current < pages);
    row.addView(previous, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
    TextView position = activity.text(current + " / " + pages, 12, true);
    position.setGravity(Gravity.CENTER);
    // The spoken label repeats the position with a localized page word.
    position.setTextColor(-10067090); position
      .setContentDescription(t(activity, "page") + " " + current + " / " + pages);
    row.addView(position, new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(next, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
    outer.addView(row);
  }

  static void orders(MainActivity activity, int page, boolean replace) {
    // Unlike inventory, the sign-in continuation keeps the requested page and replace flag.
    if (!activity.requireMember(() -> orders(activity, page, replace))) return;
    String owner = activity.memberOwner(activity.memberSession);
    String lang = activity.lang;
    LinearLayout outer = activity.column();
    activity.heading(outer, t(activity, "orders"));
    activity.note(outer, t(activity, "platformOnly"));
    TextView status = activity.text(activity.t("preparing"), 14, false);
    outer.addView(status);
    View root = show(activity, outer, replace);
    IO.execute(() -> {
      try {
        JSONObject result = activity.memberApi.deskRead("orders", new JSONObject()
          .put("page", String.valueOf(page)), lang, owner);
        activity.ui(() -> {
          if (!current(activity, root, owner, lang)) return;
          status.setText(t(activity, "total") + " " + result.optInt("total"));
          // optJSONArray is used here, so a missing items array shows the empty state rather than
          // an error.
          JSONArray items = result.optJSONArray("items");
          for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject order = items.optJSONObject(index);
            if (order == null) continue;
            LinearLayout card = activity.card();
            MerchantVisuals.order(activity, card, order);
            card.addView(activity.button(t(activity, "orders") + " ›", true,
              () -> PlusScreens.order(activity, order.optString("id"))));
            activity.addCard(outer, card);
          }
          if (items == null || items.length() == 0) {
            View empty = AppSurfaces.empty(activity, "parcel", InteriorPages.c(activity, "noOrders"),
              InteriorPages.c(activity, "ordersHint"), t(activity, "items"), () -> inventory(activity));
            empty.setTag("merchant-orders-empty");
            activity.addCard(outer, empty);
          } else pager(activity, outer, result, nextPage -> orders(activity, nextPage, true));
        });
      } catch (Exception error) {
        activity.ui(() -> {
          if (current(activity, root, owner, lang)) failure(activity, outer, status, error,
            () -> orders(activity, page, true));
        });
      }
    });
  }
  static void ship(MainActivity activity, JSONObject order) {
    // The order id fills both the id and the token positions, and the full order object is passed
    // along; respond instead passes a separate token and no order.
    OrderActionPage.show(activity, "ship", order.optString("id"), order.optString("id"), order);
  }
  static void respond(MainActivity activity, String id, String token) {
    OrderActionPage.show(activity, "respond", id, token, null);
  }
  private static void mutate(MainActivity activity, String route, JSONObject body, View view,
      String owner, String lang, Runnable reload) {
    // Skips the write when the screen is no longer current or the view already has a write in
    // progress; the set's add both tests for and claims the in-flight slot.
    if (!current(activity, view, owner, lang) || !WRITING.add(view)) return;
    // The whole view tree is disabled during the write; the reload on completion builds fresh
    // views rather than re-enabling these.
    disable(view, true);
    IO.execute(() -> {
      try {
        activity.memberApi.deskWrite(route, body, lang, owner);
        activity.ui(() -> {
          // The in-flight mark is cleared on the UI thread in both outcomes, even if the screen
          // has changed since.
          WRITING.remove(view);
          if (current(activity, view, owner, lang)) { activity.toast(t(activity, "saved")); reload.run(); }
        });
      } catch (Exception error) {
        activity.ui(() -> {
          WRITING.remove(view);
          // On failure the page still reloads to show the server's state: a Rejected error asks
          // for review, and any other exception reports an uncertain outcome.
          if (current(activity, view, owner, lang)) {
            activity.toast(t(activity, error instanceof NativeApi.Rejected
              ? "reviewRequired" : "uncertain")); reload.run();
          }
        });
      }
    });
  }
  /**
   * Recursively sets enabled to the opposite of value on the view and every descendant.
   */
  private static void disable(View view, boolean value) {
    view.setEnabled(!value);
    if (view instanceof ViewGroup) for (int index = 0;
        index < ((ViewGroup) view).getChildCount(); index++) {
      disable(((ViewGroup) view).getChildAt(index), value);
    }
  }
  /**
   * True if any returns entry has a state outside resolved, rejected and withdrawn, including a
   * missing state, which optString reads as empty. Null entries and a missing array count as
   * nothing open.
   */
  static boolean openAftersales(JSONObject order) {
    JSONArray events = order.optJSONArray("returns");
    for (int index = 0; events != null && index < events.length(); index++) {
      JSONObject event = events.optJSONObject(index);
      if (event != null && !Arrays.asList("resolved", "rejected", "withdrawn")
          .contains(event.optString("state"))) return true;
    }
    return false;
  }
  private MerchantDesk() {}
}
