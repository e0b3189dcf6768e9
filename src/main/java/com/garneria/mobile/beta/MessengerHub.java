/*
 * Builds and runs the messages tab. It draws a conversations or notifications page, filters the
 * inbox rows by search text and unread state, and polls the chat "rooms" endpoint every 15 seconds
 * while active. Network calls run one at a time on a single background executor, and their results
 * come back through activity.ui. Each result is dropped if the member or language changed in the
 * meantime. view() builds the page from the cached vault copy, resume() and pause() start and stop
 * polling, and close() ends it for good. Mutable state such as inbox, unread, checked and the busy
 * flags is shared by the UI callbacks and the poll loop.
 */
package com.garneria.mobile.beta;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessengerHub {
  final MainActivity activity;
  /**
   * Requests queue in submission order, so only one chat read or write runs at a time; after
   * close() shuts it down, any further execute call is rejected with RejectedExecutionException.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Main-looper handler that carries the poll runnable and the deferred first refresh from view().
   */
  final Handler timer = new Handler(Looper.getMainLooper());
  View page;
  LinearLayout list;
  TextView status, unreadSummary, allFilter, unreadFilter, inboxSummary;
  EditText search;
  JSONObject inbox = new JSONObject();
  String owner = "", language = "";
  /**
   * busy keeps refresh to one rooms read in flight and openBusy does the same for open(). active
   * is set by resume/pause and gates non-forced polls, and closed is terminal. notifications
   * selects the tab, connected becomes true after a successful read, and refreshAfterFlight
   * records a reconnect that arrived while busy.
   */
  boolean openBusy = false, busy = false, active = false, closed = false, notifications = false, connected = false, refreshAfterFlight = false;
  String query = "";
  boolean unreadOnly = false;
  int unread = 0;
  /**
   * checked is the wall-clock time a fetch last started, with 0 forcing the next poll past the 15
   * second throttle; nextPollAt is the uptime of the queued poll, or 0 when none is queued.
   */
  long checked = 0L, nextPollAt = 0L;
  MessengerCopy copy;
  String copyLang = "";

  MessengerHub(MainActivity activity) { this.activity = activity; }
  /**
   * The MessengerCopy instance is cached and rebuilt only when activity.lang differs from
   * copyLang, so a language switch takes effect on the next lookup.
   */
  String localize(String key) {
    if (copy == null || !copyLang.equals(activity.lang)) {
      copy = new MessengerCopy(activity, activity.lang);
      copyLang = activity.lang;
    }
    return copy.get(key);
  }
  /**
   * The refresh item calls refresh(true), which bypasses both the 15 second throttle and the
   * active check.
   */
  void menu() {
    ActionSheet.show(activity, activity.lang, activity.t("more"),
        new ActionSheet.Item("support", localize("newSupport"), AccountEdition.copy(activity.lang,
            "向官方客服发起会话", "向官方客服發起會話", "Start a conversation with support",
            "Inicia una conversación con atención al cliente", "Ouvrir une conversation avec l’assistance", "Gespräch mit dem Kundenservice starten"),
            () -> open("support", "")).tag("menu-inbox-support"),
        new ActionSheet.Item("bags", localize("directory"), AccountEdition.copy(activity.lang,
            "查看可联系的商家", "查看可聯絡的商家", "Browse merchants you can contact",
            "Ver comercios con los que puedes contactar", "Voir les vendeurs à contacter", "Kontaktierbare Händler ansehen"),
            this::directory).tag("menu-inbox-directory"),
        new ActionSheet.Item("refresh", localize("refresh"), AccountEdition.copy(activity.lang,
            "更新会话和未读消息", "更新會話及未讀訊息", "Update conversations and unread messages",
            "Actualizar conversaciones y mensajes sin leer", "Actualiser les conversations et les messages non lus", "Gespräche und ungelesene Nachrichten aktualisieren"),
            () -> refresh(true)).tag("menu-inbox-refresh"));
  }

  /**
   * Rebuilds the whole page on every call and returns the scroll wrapper that is also stored in
   * page. The inbox is seeded from the vault cache, so rows can appear before the network answers.
   */
  View view() {
    String next = activity.memberOwner(activity.memberSession);
    // owner still holds the previous member here, because it is only overwritten two lines below;
    // a member switch therefore drops the old search and unread filter.
    if (!owner.equals(next)) { query = ""; unreadOnly = false; }
    language = activity.lang;
    owner = next;
    JSONObject vault = next.isEmpty() ? null : MessengerVault.read(activity, owner, "inbox");
    inbox = vault == null ? new JSONObject() : vault;
    LinearLayout page = activity.column();
    page.setFocusableInTouchMode(true);
    page.requestFocus();
    LinearLayout tabs = new LinearLayout(activity);
    String[] labels = {"conversations", "notifications"};
    for (int i = 0; i < labels.length; i++) {
      boolean kind = i == 1;
      // The notifications label gets the unread report count appended when it is positive, for
      // example label plus " 3".
      TextView tab = SocialUi.tab(activity, activity.lang, localize(labels[i]) + (kind && ReportUpdateState.unread(PrivateHistory.read(activity)) > 0 ? " " + ReportUpdateState.unread(PrivateHistory.read(activity)) : ""),
          notifications == kind, () -> {});
      tab.setTextSize(14f);
      tab.setMinimumHeight(activity.dp(48));
      tab.setTag("messages-tab-" + labels[i]);
      // The click only flips the mode and asks the activity to refresh the page, because the
      // search and filter controls exist only in conversations mode.
      tab.setOnClickListener(v -> { notifications = kind; activity.refreshMessagesPage(); });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
      params.rightMargin = i == 0 ? activity.dp(8) : 0;
      tabs.addView(tab, params);
    }
    tabs.setTag("messages-sections");
    page.addView(tabs);
    LinearLayout supportSummary = new LinearLayout(activity);
    supportSummary.setGravity(Gravity.CENTER_VERTICAL);
    supportSummary.setPadding(activity.dp(14), activity.dp(4), activity.dp(8), activity.dp(4));
    supportSummary.setMinimumHeight(activity.dp(56));
    supportSummary.setBackground(AccountEdition.surface(activity, 0xfffff4bd, 15, false));
    inboxSummary = activity.text(localize("supportName"), 13, true);
    inboxSummary.setTag("messages-summary");
    inboxSummary.setPadding(0, 0, activity.dp(8), 0);
    supportSummary.addView(inboxSummary, new LinearLayout.LayoutParams(0, -2, 1));
    View composeIcon = InnerControls.icon(activity, "support", localize("newSupport"), false,
        () -> open("support", ""));
    composeIcon.setTag("messages-quick-support");
    supportSummary.addView(composeIcon, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
    LinearLayout.LayoutParams summaryLayout = new LinearLayout.LayoutParams(-1, -2);
    summaryLayout.topMargin = activity.dp(10);
    summaryLayout.bottomMargin = activity.dp(4);
    page.addView(supportSummary, summaryLayout);
    // In notifications mode these fields are nulled, so render() and the text watcher skip the
    // filter UI.
    if (!notifications) {
    search = new ContentField(activity);
    search.setHint(ExperienceCopy.t(activity.lang, "searchChats"));
    search.setText(query);
    search.setTextSize(14f);
    search.setSingleLine();
    search.setPadding(activity.dp(16), 0, activity.dp(16), 0);
    search.setTextColor(0xff211f24);
    search.setBackground(AccountEdition.surface(activity, 0xffffffff, 14, true));
    search.setCompoundDrawables(new MaisonUi.IconDrawable(activity, "search", 0xff66636e), null, null, null);
    search.setCompoundDrawablePadding(activity.dp(10));
    search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
    search.setTag("messages-search");
    LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(-1, -2);
    searchLayout.topMargin = activity.dp(9);
    searchLayout.bottomMargin = activity.dp(5);
    page.addView(search, searchLayout);
    search.setMinimumHeight(activity.dp(48));
    search.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
    LinearLayout filterRow = new LinearLayout(activity);
    allFilter = AppSurfaces.pill(activity, ExperienceCopy.t(activity.lang, "all"), !unreadOnly);
    unreadFilter = AppSurfaces.pill(activity, ExperienceCopy.t(activity.lang, "unread"), unreadOnly);
    allFilter.setTag("messages-filter-all");
    unreadFilter.setTag("messages-filter-unread");
    // The pills change only unreadOnly and re-render from the in-memory inbox; they make no
    // network call.
    allFilter.setOnClickListener(v -> { unreadOnly = false; render(); });
    unreadFilter.setOnClickListener(v -> { unreadOnly = true; render(); });
    filterRow.addView(allFilter);
    LinearLayout.LayoutParams unreadFilterLayout = new LinearLayout.LayoutParams(-2, -2);
    unreadFilterLayout.leftMargin = activity.dp(8);
    filterRow.addView(unreadFilter, unreadFilterLayout);
    unreadSummary = activity.text("", 11, false);
    unreadSummary.setTag("messages-unread-summary");
    unreadSummary.setVisibility(View.GONE);
    filterRow.addView(unreadSummary, new LinearLayout.LayoutParams(0, -2, 1));
    StudioUi.filter(activity, allFilter, !unreadOnly);
    StudioUi.filter(activity, unreadFilter, unreadOnly);
    LinearLayout.LayoutParams filterLayout = new LinearLayout.LayoutParams(-1, -2);
    filterLayout.bottomMargin = activity.dp(10);
    page.addView(filterRow, filterLayout);
    } else { search = null; allFilter = null; unreadFilter = null; unreadSummary = null; }
    status = activity.text("", 12, false); status.setTextColor(0xff66636e);
    status.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
    status.setBackground(AccountEdition.surface(activity, 0xfffff5d8, 12, false));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setVisibility(View.GONE);
    // The status strip shows error text, so tapping it forces a retry.
    status.setOnClickListener(v -> refresh(true));
    page.addView(status);
    list = activity.column(); list.setBackgroundColor(Color.TRANSPARENT); list.setClipToOutline(false); page.addView(list);
    // Only a signed-out guest on the conversations tab gets the login prompt; its action asks for
    // membership and then shows messages again.
    if (!activity.memberSigned() && !notifications) {
      list.addView(AccountEdition.empty(activity, "messages", localize("login"),
          localize("guestHint"), localize("login"), () -> activity.requireMember(activity::showMessages)));
    } else {
      // The forced refresh is posted rather than called, so it runs after view() has returned.
      render(); MessageAlerts.offerPermission(activity); timer.post(() -> refresh(true));
    }
    this.page = activity.scroll(page);
    this.page.setTag("messenger-inbox");
    NativePages.name(this.page, activity.messengerText("messages"));
    // The watcher is attached after setText(query) ran, so restoring the saved query does not
    // trigger an extra render.
    if (search != null) search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
      // Each keystroke stores the query and re-renders locally, without a fetch.
      @Override public void onTextChanged(CharSequence s,int a,int b,int c){ query = s.toString(); render(); }
      @Override public void afterTextChanged(Editable s){}
    });
    return this.page;
  }

  /**
   * Clears and redraws the list from current state. Notifications mode shows two fixed rows plus
   * recent requests. Conversations mode shows a loading placeholder, or filtered conversation
   * rows, an empty state or a support shortcut, and then updates the badge.
   */
  void render() {
    if (list == null) return; list.removeAllViews();
    if (inboxSummary != null) inboxSummary.setText(localize("supportName"));
    if (notifications) {
      View row = MessageRows.row(activity, localize("newReports"), activity.messageReportSummary(), "",
          ReportUpdateState.unread(PrivateHistory.read(activity)), true, activity::memberHistory);
      MessageRows.kind(activity, row, "history");
      MessageRows.add(activity, list, row);
      row = MessageRows.row(activity, localize("requestUpdates"), activity.messageRequestSummary(), "", 0, true,
          () -> activity.memberList("requests"));
      MessageRows.kind(activity, row, "published");
      MessageRows.add(activity, list, row);
      JSONArray items = activity.ownedRequests();
      // At most three owned requests are listed; with 5 items, only indexes 0 to 2 appear.
      for (int i = 0; i < Math.min(3, items.length()); i++) {
        JSONObject item = items.optJSONObject(i); if (item == null) continue;
        JSONObject details = item.optJSONObject("details");
        String title = details == null ? "" : details.optString("title");
        // The summary is the stage text for the status, plus " · " and the body of the last review
        // note when notes exist.
        String summary = activity.productText("stage_" + item.optString("status"));
        JSONArray notes = item.optJSONArray("review_notes");
        if (notes != null && notes.length() > 0) {
          JSONObject note = notes.optJSONObject(notes.length() - 1);
          if (note != null) summary = summary + " · " + note.optString("body");
        }
        MessageRows.add(activity, list, MessageRows.row(activity, title, summary,
            MessageRows.time(item.optLong("updated_at")), 0, true, () -> activity.memberList("requests")));
      }
      // Returning here skips updateMessageBadge, so the notifications tab leaves the badge as it
      // was.
      return;
    }
    JSONArray items = inbox.optJSONArray("items");
    // The placeholder appears only while a signed-in member has no cached items, no successful
    // read and no fetch started since checked was last reset. A fetch stamps checked, so a later
    // render shows the empty state instead.
    if (items == null && !connected && activity.memberSigned() && checked == 0L) {
      list.addView(AccountEdition.loading(activity, AccountEdition.copy(activity.lang,
          "正在读取消息", "正在讀取訊息", "Loading conversations", "Cargando conversaciones",
          "Chargement des conversations", "Gespräche werden geladen")));
      return;
    }
    // Sums unread across every item before any filter applies, so the badge counts the whole
    // inbox; negatives clamp to zero, so 2, -1 and 3 give 5.
    unread = 0; for (int i=0;items != null && i<items.length();i++) {
      JSONObject item = items.optJSONObject(i); if (item != null) unread += Math.max(0, item.optInt("unread"));
    }
    if (inboxSummary != null) inboxSummary.setText(localize("supportName") + (unread > 0 ? " · " + unread + " " + ExperienceCopy.t(activity.lang, "unread") : ""));
    if (allFilter != null) {
      StudioUi.filter(activity, allFilter, !unreadOnly);
      unreadFilter.setText(ExperienceCopy.t(activity.lang, "unread"));
      StudioUi.filter(activity, unreadFilter, unreadOnly);
      if (unreadSummary != null) unreadSummary.setText(unread > 0 ? unread + " " + ExperienceCopy.t(activity.lang, "unread") : "");
    }
    // The query is lowercased with Locale.ROOT and matched as a substring of the lowercased name
    // plus preview, so matching ignores case.
    String filter = query.trim().toLowerCase(Locale.ROOT); int shown = 0; boolean support = false;
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i); if (item == null) continue;
      int count = Math.max(0, item.optInt("unread"));
      boolean official = item.optBoolean("official");
      // support is set before the filters run, so an existing official support room suppresses the
      // synthetic support card even when that room is filtered out.
      if (official && item.optString("kind").equals("support")) support = true;
      String name = official ? localize("supportName") : item.optString("peer_name");
      // Localize the server's English "Customer " prefix
      if (name.startsWith("Customer ")) name = localize("customer") + " " + name.substring(9);
      JSONObject latest = item.optJSONObject("last");
      JSONObject contextObject = item.optJSONObject("context");
      // With no last message the preview is the empty-help text; a last message with empty text
      // but photos shows the photos label.
      String preview = latest == null ? localize("emptyHelp") : latest.optString("text");
      if (latest != null && preview.isEmpty() && latest.optBoolean("has_photos")) preview = localize("photos");
      String context = contextObject == null ? "" : contextObject.optString("title");
      // A non-empty context title is prefixed as "title · preview", except for the one fixed title
      // compared here.
      if (!context.isEmpty() && !context.equals("EXAMPLESHOP")) preview = context + " · " + preview;
      // Filters run after name and preview are built, so search matches the strings actually
      // displayed, including the localized support name and context prefix.
      if (unreadOnly && count == 0) continue;
      if (!filter.isEmpty() && !(name + " " + preview).toLowerCase(Locale.ROOT).contains(filter)) continue;
      View card = MessageRows.row(activity, name, preview,
          MessageRows.time(latest == null ? item.optLong("updated_at") : latest.optLong("time")),
          count, official, () -> thread(item.optString("id")));
      JSONObject profile = item.optJSONObject("peer_profile");
      if (!official && profile != null) MessageRows.avatar(activity, card, profile.optString("avatar"));
      card.setTag("conversation-" + item.optString("id"));
      MessageRows.add(activity, list, card); shown++;
    }
    // When filters hide every row, the action clears the query, the unread flag and the search
    // box, then renders. Clearing the box also fires the watcher. With no filters, the action
    // starts a support conversation instead.
    if (shown == 0) {
      boolean conditioned = unreadOnly || !filter.isEmpty();
      View empty = AccountEdition.empty(activity, "messages", ExperienceCopy.t(activity.lang,
          filter.isEmpty() ? (unreadOnly ? "noUnread" : "noChats") : "noMatch"),
          conditioned ? "" : ExperienceCopy.t(activity.lang, "noChatsBody"),
          ExperienceCopy.t(activity.lang, conditioned ? "clearSearch" : "support"),
          conditioned ? () -> { query = ""; unreadOnly = false; if (search != null) search.setText(""); render(); }
              : () -> open("support", ""));
      empty.setTag(conditioned ? "messages-empty-filter" : "conversation-new-support");
      list.addView(empty);
    } else if (!support && !unreadOnly && filter.isEmpty()) {
      View card = MessageRows.row(activity, localize("supportName"),
          connected ? localize(inbox.optBoolean("online") ? "online" : "offline") : localize("newSupport"),
          "", 0, true, () -> open("support", ""));
      card.setTag("conversation-new-support");
      LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(-1, -2);
      cardLayout.bottomMargin = activity.dp(9);
      list.addView(card, 0, cardLayout);
    }
    activity.updateMessageBadge(unread);
  }
  /**
   * An empty value hides the strip; any other text shows it.
   */
  void setStatus(String value) { if (status != null) { status.setText(value); status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); } }
  /**
   * Pending polls are cancelled first, so at most one is queued. A poll is queued only while
   * active and not closed, and negative delays clamp to 0.
   */
  void schedule(long delay) { timer.removeCallbacks(poll); nextPollAt = 0L; if (active && !closed) { nextPollAt = SystemClock.uptimeMillis() + Math.max(0L, delay); timer.postDelayed(poll, Math.max(0L, delay)); } }
  /**
   * Called after every fetch with the next poll delay.
   */
  void afterRefresh(long delay) {
    // A reconnect requested while a refresh was running forces an immediate new poll
    if (refreshAfterFlight) { refreshAfterFlight = false; checked = 0L; schedule(0L); }
    else schedule(delay);
  }
  /**
   * Resets per-account state only when the owner or language differs: the search, filter, throttle
   * stamp, connection flag and badge are cleared, and the inbox is reloaded from the new owner's
   * vault.
   */
  void identity(String candidate, String candidateLanguage) {
    if (owner.equals(candidate) && language.equals(candidateLanguage)) return;
    owner = candidate; language = candidateLanguage; query = ""; unreadOnly = false; checked = 0L; connected = false; unread = 0;
    JSONObject vault = candidate.isEmpty() ? null : MessengerVault.read(activity, owner, "inbox");
    inbox = vault == null ? new JSONObject() : vault;
    if (search != null) search.setText("");
    activity.updateMessageBadge(0);
  }
  /**
   * A single runnable instance, so removeCallbacks(poll) can cancel whichever poll is queued.
   */
  final Runnable poll = () -> refresh(false);
  /**
   * A non-forced poll needs active; any call stops when closed or busy.
   */
  void refresh(boolean force) {
    if (closed || busy || !active && !force) return;
    identity(activity.memberOwner(activity.memberSession), activity.lang);
    // A signed-out member still keeps a poll every 15 seconds, so signing in is picked up.
    if (!activity.memberSigned()) { connected = false; unread = 0; activity.updateMessageBadge(0); schedule(15_000L); return; }
    long elapsed = System.currentTimeMillis() - checked;
    // Throttle: if the last fetch began 6000 ms ago, this schedules the rest, 9000 ms. A negative
    // elapsed time, from the clock moving back, falls through and fetches.
    if (!force && elapsed >= 0L && elapsed < 15_000L) { schedule(15_000L - elapsed); return; }
    // Setting busy and cancelling the queued poll keeps a second fetch from starting while this
    // one runs; checked is stamped at the start, not on success.
    busy = true; checked = System.currentTimeMillis(); timer.removeCallbacks(poll); nextPollAt = 0L;
    // Owner and language are captured so the result can be matched against the identity current
    // when it returns.
    String capturedOwner = activity.memberOwner(activity.memberSession), capturedLanguage = activity.lang;
    io.execute(() -> {
      try {
        JSONObject value = activity.memberApi.chatRead("rooms", capturedLanguage, capturedOwner, new JSONObject());
        // A failed cache write is ignored, so a storage error does not turn a successful read into
        // the error path.
        try { MessengerVault.save(activity, capturedOwner, "inbox", value); } catch (Exception ignored) {}
        activity.ui(() -> {
          busy = false;
          if (closed) return;
          // The identity changed during the fetch, so the result is discarded and a fresh poll
          // runs immediately for the new identity.
          if (!capturedOwner.equals(activity.memberOwner(activity.memberSession)) || !capturedLanguage.equals(activity.lang)) { checked = 0L; afterRefresh(0L); return; }
          inbox = value; connected = true; activity.refreshHistory(false); MessageAlerts.observe(activity, capturedOwner, capturedLanguage, value);
          JSONArray values = value.optJSONArray("items"); int count = 0;
          // Recounts unread from the fresh value with the same clamping render() uses.
          for (int i=0;values != null && i<values.length();i++) { JSONObject item = values.optJSONObject(i); if (item != null) count += Math.max(0,item.optInt("unread")); }
          unread = count; activity.updateMessageBadge(count);
          // The list is redrawn only when the messages page is visible and built; the badge is
          // updated either way.
          if (activity.messagesVisible() && list != null) { render(); setStatus(""); }
          // Success polls again in 15 seconds, while the error path backs off to 20.
          afterRefresh(15_000L);
        });
      } catch (Exception error) {
        activity.ui(() -> {
          busy=false; if (closed) return; connected=false;
          // The error text appears only for the same identity on a visible page; render runs first
          // so the list reflects connected=false.
          if (capturedOwner.equals(activity.memberOwner(activity.memberSession)) && capturedLanguage.equals(activity.lang) && activity.messagesVisible() && status != null) { render(); setStatus(new MessengerCopy(activity, capturedLanguage).error(error)); }
          afterRefresh(20_000L);
        });
      }
    });
  }
  /**
   * Clears the throttle. While a fetch runs, the reconnect is deferred through refreshAfterFlight,
   * which afterRefresh turns into an immediate poll.
   */
  void reconnect() { if (closed || !active) return; checked = 0L; if (busy) refreshAfterFlight = true; else refresh(true); }

  /**
   * If requireMember returns false, the call stops here, handing the same open request to it as a
   * callback.
   */
  void open(String kind, String context) {
    if (!activity.requireMember(() -> open(kind, context))) return;
    String capturedOwner = activity.memberOwner(activity.memberSession), capturedLanguage = activity.lang;
    // Repeated taps while a room is opening only repeat the toast.
    if (openBusy) { activity.toast(activity.t("preparing")); return; }
    openBusy = true; activity.toast(activity.t("preparing"));
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject().put("kind", kind).put("context", context);
        // A response without room.id throws a JSONException and takes the error path.
        String id = activity.memberApi.chatWrite("open", body, capturedLanguage, capturedOwner)
            .getJSONObject("room").getString("id");
        // The chat screen opens only if the member and language are unchanged.
        activity.ui(() -> { openBusy=false; if (capturedOwner.equals(activity.memberOwner(activity.memberSession)) && capturedLanguage.equals(activity.lang)) thread(id); });
      } catch (Exception error) {
        activity.ui(() -> { openBusy=false; if (!capturedOwner.equals(activity.memberOwner(activity.memberSession))) return;
          // A consent rejection shows a dialog. Agreeing sends accept with ChatActivity.POLICY,
          // then retries open if the identity is unchanged. Other errors become a toast.
          if (error instanceof NativeApi.Rejected && ((NativeApi.Rejected)error).reason.equals("chat_consent_required")) {
            new AppDialogs.Builder(activity).setTitle(activity.messengerText("consentTitle")).setMessage(activity.messengerText("consent"))
                .setNegativeButton(activity.t("cancel"), null).setPositiveButton(activity.messengerText("agree"), (dialog,which)->io.execute(()->{
                  try { activity.memberApi.chatWrite("accept", new JSONObject().put("version",ChatActivity.POLICY), capturedLanguage, capturedOwner);
                    activity.ui(()->{ if(capturedOwner.equals(activity.memberOwner(activity.memberSession)) && capturedLanguage.equals(activity.lang)) open(kind,context); });
                  } catch (Exception consentError) { activity.ui(()->activity.toast(new MessengerCopy(activity, capturedLanguage).error(consentError))); }
                })).show();
          } else activity.toast(new MessengerCopy(activity, capturedLanguage).error(error));
        });
      }
    });
  }

  void thread(String id) {
    // The id must be exactly 32 lowercase hex characters and the member signed in; otherwise the
    // call does nothing.
    if (!id.matches("[a-f0-9]{32}") || !activity.memberSigned()) return;
    activity.startActivity(new Intent(activity, ChatActivity.class).putExtra("room", id)
        .putExtra("owner", activity.memberOwner(activity.memberSession)).putExtra("lang", activity.lang));
  }
  /**
   * Loads the seller list and shows it as an overlay with one button per seller, which opens a
   * seller conversation by handle. A response without items throws and becomes a toast.
   */
  void directory() {
    if (!activity.requireMember(this::directory)) return;
    String capturedOwner = activity.memberOwner(activity.memberSession), capturedLanguage = activity.lang;
    io.execute(() -> {
      try {
        JSONArray sellers = activity.memberApi.chatRead("sellers", capturedLanguage, capturedOwner, new JSONObject()).getJSONArray("items");
        activity.ui(() -> {
          if (!capturedOwner.equals(activity.memberOwner(activity.memberSession)) || !capturedLanguage.equals(activity.lang)) return;
          LinearLayout layout = activity.column(); activity.heading(layout, localize("directory"));
          if (sellers.length() == 0) activity.note(layout, localize("empty"));
          for (int i=0;i<sellers.length();i++) { JSONObject seller = sellers.optJSONObject(i); if (seller != null) layout.addView(activity.button(seller.optString("display_name"), false, () -> open("seller", seller.optString("handle")))); }
          activity.presentOverlay(activity.scroll(layout), "", false);
        });
      } catch (Exception error) { activity.ui(()->activity.toast(new MessengerCopy(activity, capturedLanguage).error(error))); }
    });
  }
  /**
   * Polls right away, though as a non-forced refresh it still respects the 15 second throttle.
   */
  void resume() { if (closed) return; active = true; schedule(0L); }
  void pause() { active = false; nextPollAt = 0L; timer.removeCallbacks(poll); }
  /**
   * Terminal: after shutdown a running task may still finish, but its callbacks check closed and
   * stop.
   */
  void close() { closed = true; pause(); io.shutdown(); }
}
