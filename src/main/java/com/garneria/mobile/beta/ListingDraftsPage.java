/*
 * Shows the signed-in member's locally saved listing drafts as a scrollable page with search,
 * group filter chips and per-draft resume or remove actions. Each reload runs on a background pool
 * through ListingDraft.list and returns to the UI thread, where render rebuilds the cards from the
 * cached records. Cover previews are decoded one at a time only for covers on screen. A generation
 * counter, bumped by each reload and by detaching, makes late results from any worker drop
 * themselves. The page listens to ListingTransfer while attached and disables creation and removal
 * while a transfer is active.
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class ListingDraftsPage implements ListingTransfer.Observer {
 /**
  * A pool of two threads shared by every page instance runs the draft list, read and remove calls;
  * photo decoding has its own single thread so previews never run in parallel with each other.
  */
 private static final ExecutorService IO = Executors.newFixedThreadPool(2);
 private static final ExecutorService PHOTOS = Executors.newSingleThreadExecutor();
 final MainActivity activity;final String owner;final String language;final ScrollView view;final EditText query;
 private final Button create;private final TextView status;private final TextView count;private final View refresh;
 private final LinearLayout rows;private final Map<String, TextView> filters = new LinkedHashMap<>();
 /**
  * Both maps are keyed by imageKey and rebuilt on every render, so they only point at the cover
  * frames currently shown.
  */
 private final Map<String, FrameLayout> covers = new HashMap<>();private final Map<String, JSONObject> coverRows = new HashMap<>();
 /**
  * The bitmap cache outlives renders and is emptied only by clearImages; pending keys stop a cover
  * being queued twice, and failed keys stop retries until the next clearImages.
  */
 private final Map<String, Bitmap> images = new HashMap<>();private final Set<String> pendingImages = new HashSet<>();private final Set<String> failedImages = new HashSet<>();
 private final Handler handler = new Handler(Looper.getMainLooper());private final Runnable search = this::render;
 private final AtomicBoolean attached = new AtomicBoolean();
 private final ViewTreeObserver.OnScrollChangedListener scrolled = this::visibleCovers;
 /**
  * Worker threads read generation to spot stale work, which is why it is volatile; records holds
  * the last successful load and starts empty.
  */
 private volatile int generation;private boolean loading;private boolean loaded;private JSONArray records = new JSONArray();
 private String filter = "all";private boolean working;private AlertDialog confirmation;
 private ListingDraftsPage(MainActivity host){activity = host;owner = activity.memberOwner(activity.memberSession);language = activity.lang;
  // The anonymous root tracks attachment so the page registers with ListingTransfer only while it
  // is on screen.
  LinearLayout root = new LinearLayout(activity){@Override protected void onAttachedToWindow(){super.onAttachedToWindow();
    attached.set(true);ListingTransfer.observe(ListingDraftsPage.this);
    // Checks are posted so they run after attachment finishes; the scroll listener is removed
    // before being added so repeated attaches never register it twice.
    post(() -> {if (!attached.get()) return;
      if (current()) {view.getViewTreeObserver().removeOnScrollChangedListener(scrolled);
        view.getViewTreeObserver().addOnScrollChangedListener(scrolled);if (!loading) refresh("");return;}
      // When the member or language changed while the page was off screen, the stale rows are
      // wiped instead of reloaded, because this page is bound to its original owner and language.
      if (!owner.equals(activity.memberOwner(activity.memberSession)) || !language.equals(activity.lang)){rows.removeAllViews();
        records = new JSONArray();count.setVisibility(android.view.View.GONE);statusText(copy("accountChanged"));}
    });}
   @Override protected void onDetachedFromWindow(){attached.set(false);ListingTransfer.remove(ListingDraftsPage.this);
    // Bumping generation here invalidates every load, resume, remove or preview still in flight,
    // and clearImages recycles the cached bitmaps.
    generation++;loading = false;working = false;handler.removeCallbacks(search);if (confirmation != null) confirmation.dismiss();
    view.getViewTreeObserver().removeOnScrollChangedListener(scrolled);clearImages();super.onDetachedFromWindow();}};
  root.setOrientation(LinearLayout.VERTICAL);activity.heading(root, copy("nav"));
  LinearLayout intro = activity.column();intro.addView(InteriorPages.subtitle(activity, copy("intro")));
  TextView local = activity.text(copy("local"), 11, false);local.setTextColor(0xFF66636E);intro.addView(local);
  create = activity.button(MerchantCopy.t(language, "new"), true,
   () -> {if (current() && !loading && !working) activity.memberApplication("sell", true);});
  create.setTag("listing-drafts-new");gap(intro, create, 10);activity.addCard(root, intro);
  LinearLayout tools = activity.column();query = activity.memberField(tools, copy("search"), false, 120);
  query.setTag("listing-drafts-search");query.setSingleLine();query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
  query.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter){}
   // Typing waits 150 ms after the last keystroke before filtering, while the keyboard search
   // action filters at once.
   @Override public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter){handler.removeCallbacks(search);handler.postDelayed(search, 150);}
   @Override public void afterTextChanged(Editable value){}});
  query.setOnEditorActionListener((field, action, event) -> {if (action != EditorInfo.IME_ACTION_SEARCH) return false;
   handler.removeCallbacks(search);render();return true;});
  HorizontalScrollView strip = new HorizontalScrollView(activity);strip.setHorizontalScrollBarEnabled(false);strip.setClipToPadding(false);
  LinearLayout chips = new LinearLayout(activity);strip.addView(chips);
  for (String value : new String[] {"all", "editable", "pending", "unreadable"}) {String key = value;
   // The tab's own callback does nothing; the click listener set just after switches the filter
   // and re-renders, and it is ignored while an action is running.
   TextView chip = SocialUi.tab(activity, language, copy(key), key.equals(filter), () -> {});chip.setTag("listing-drafts-filter-" + key);
   chip.setOnClickListener(action -> {if (!current() || working) return;filter = key;render();});
   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);params.rightMargin = activity.dp(8);
   chips.addView(chip, params);filters.put(key, chip);}
  gap(tools, strip, 10);activity.addCard(root, tools);
  status = activity.text("", 13, false);status.setTag("listing-drafts-status");status.setTextColor(0xFF66636E);
  status.setVisibility(android.view.View.GONE);status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
  gap(root, status, 8);
  count = activity.text("", 12, false);count.setTextColor(0xFF66636E);count.setTag("listing-drafts-count");
  LinearLayout meta = new LinearLayout(activity);meta.setGravity(Gravity.CENTER_VERTICAL);meta.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
  refresh = InnerControls.icon(activity, "refresh", copy("refresh"), false, () -> refresh(""));refresh.setTag("listing-drafts-refresh");
  meta.addView(refresh, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));root.addView(meta);
  rows = activity.column();rows.setTag("listing-drafts-items");gap(root, rows, 0);view = activity.scroll(root);view.setTag(this);
  NativePages.name(view, copy("nav"));NativePages.action(view, copy("help"), this::info);
  view.addOnLayoutChangeListener((scrollView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> visibleCovers());
  render();}
 /**
  * requireMember is handed this same call, and show returns whenever requireMember reports false.
  */
 static void show(MainActivity activity){if (!activity.requireMember(() -> show(activity))) return;
  if (activity.detail != null && activity.detail.getTag() instanceof ListingDraftsPage) {ListingDraftsPage page = (ListingDraftsPage) activity.detail.getTag();
    // A page that is already shown and current is reused and just reloaded. If the selling wizard
    // is shown and revealListingDrafts succeeds, the page now held in detail is reloaded.
    // Otherwise a new page is presented as an overlay, with the wizard flag passed along.
    if (page.current()) {page.refresh("");return;}}boolean wizard = activity.detail != null
    && Arrays.asList("selling-wizard", "selling-entry").contains(String.valueOf(activity.detail.getTag()));
  if (wizard && activity.revealListingDrafts()) {((ListingDraftsPage) activity.detail.getTag()).refresh("");return;}
  ListingDraftsPage page = new ListingDraftsPage(activity);activity.presentOverlay(page.view, "", wizard);page.refresh("");}
 private String copy(String key){return ListingDraftCopy.t(language, key);}private void gap(LinearLayout parent, View child, int dp){
  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);params.topMargin = activity.dp(dp);parent.addView(child, params);}
 private void statusText(String value){status.setText(value);status.setVisibility(value.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);}
 /**
  * The page counts as current only while the activity is alive, this page is the visible detail,
  * and the member and language match those captured at construction; async callbacks use this to
  * give up.
  */
 private boolean current(){return !activity.isFinishing() && !activity.isDestroyed() && activity.detail == view && owner.equals(activity.memberOwner(activity.memberSession))
   && language.equals(activity.lang);}
 /**
  * Transfer updates for another owner, or arriving while a load or action is running, are ignored.
  * A finished transfer triggers a reload, and a running one shows the busy message and re-renders
  * so controls are disabled.
  */
 @Override public void changed(JSONObject state){if (state == null || !owner.equals(state.optString("owner"))
   || !current() || loading || working) return;if (!state.optBoolean("running")) refresh("");
  else {statusText(copy("transferBusy"));render();}}
 private void info(){if (!current()) return;new AppDialogs.Builder(activity).setTitle(copy("help"))
  .setMessage(MerchantCopy.t(language, "kept") + "\n\n" + copy("pendingHelp") + "\n\n" + MerchantCopy.t(language, "unreadable"))
  .setPositiveButton(activity.t("close"), null).show();}
 /**
  * Any open selling flow is detached from the activity and asked to finish its draft first, so the
  * list read afterwards includes it; the continuation is skipped if the page stopped being current
  * meanwhile.
  */
 private void settle(Runnable after){if (activity.selling == null){after.run();return;}
  SellingFlow flow = activity.selling;activity.selling = null;flow.finishDraft(() -> {if (current()) after.run();});}
 /**
  * An empty status value shows the generic preparing text during the load and hides the status
  * line once it succeeds; a non-empty one stays visible both during and after the load.
  */
 private void refresh(String statusValue){if (!current() || loading || working) return;
  loading = true;refresh.setEnabled(false);create.setEnabled(false);statusText(statusValue.isEmpty() ? activity.t("preparing") : statusValue);
  // Results that arrive after a newer load or a detach are dropped
  int marker = ++generation;settle(() -> {if (marker != generation || !current()) return;
   IO.execute(() -> {try {JSONArray loadedRecords = ListingDraft.list(activity.getApplicationContext(), owner, "");
     // Bitmaps are dropped on success because the new records may point at different photos under
     // the same cover slots.
     activity.ui(() -> {if (marker != generation || !current()) return;clearImages();loading = false;loaded = true;records = loadedRecords;
      statusText(statusValue);refresh.setEnabled(true);render();});
    } catch (Exception ignored) {activity.ui(() -> {if (marker != generation || !current()) return;
      // On failure the old records stay in place and only the error text changes, so the list
      // still shows what was there before.
      pendingImages.clear();loading = false;refresh.setEnabled(true);statusText(copy("loadError"));render();});}});});}
 private static String group(JSONObject record){
  // Unreadable wins over pending, so a record flagged both is grouped as unreadable; anything
  // unflagged is editable.
  if (record.optBoolean("unreadable")) return "unreadable";if (record.optBoolean("pending")) return "pending";return "editable";}
 private String imageKey(JSONObject record){return record.optString("nonce") + ":" + record.optString("marker");}private void render(){
  // Each render starts from the cached records; an empty needle matches every record.
  if (rows == null) return;rows.removeAllViews();covers.clear();coverRows.clear();String needle = query.getText().toString().trim().toLowerCase(Locale.ROOT);
  Map<String, Integer> totals = new HashMap<>();List<JSONObject> visible = new ArrayList<>();int active = 0;
  for (int index = 0; index < records.length(); index++) {JSONObject record = records.optJSONObject(index);if (record == null) continue;
   // Only records whose nonce is exactly 32 lowercase hex characters count toward the limit of 20,
   // which gates the create button.
   String group = group(record);totals.put(group, totals.getOrDefault(group, 0) + 1);if (record.optString("nonce").matches("[a-f0-9]{32}")) active++;
   boolean selected = filter.equals("all") || filter.equals(group);
   // Search text falls back to the title when the record has no search field.
   boolean matches = record.optString("search", record.optString("title")).toLowerCase(Locale.ROOT).contains(needle);
   if (selected && matches) visible.add(record);}
  for (Map.Entry<String, TextView> entry : filters.entrySet()) {String key = entry.getKey();TextView chip = entry.getValue();
   // The all chip shows the raw array length, while the other chips show per-group totals counted
   // above.
   chip.setText(copy(key) + " \u00b7 " + (key.equals("all") ? records.length() : totals.getOrDefault(key, 0)));
   chip.setSelected(key.equals(filter));chip.setEnabled(!working);chip.setTextColor(key.equals(filter) ? 0xFF211F24 : 0xFF66636E);}
  count.setText(loaded ? String.format(MarketPresentation.locale(language), copy("count"), records.length(), 20) : "");
  count.setVisibility(loaded ? android.view.View.VISIBLE : android.view.View.GONE);boolean transferBusy = ListingTransfer.active();
  create.setEnabled(loaded && !loading && !working && active < 20 && !transferBusy);
  // Hints are shown only when no other status is visible, so an error or result message is never
  // overwritten; for example, with 20 active drafts the limit text appears.
  if (loaded && status.getVisibility() == android.view.View.GONE) {if (transferBusy) statusText(copy("transferBusy"));
   else if (active >= 20) statusText(MerchantCopy.t(language, "draftLimit"));}
  // Empty text tells an empty store apart from a filter or search that hides every record.
  if (loaded && visible.isEmpty()) activity.note(rows, copy(records.length() == 0 ? "empty" : "noMatch"));
  for (JSONObject record : visible) card(record);viewPostCovers();}
 private void card(JSONObject record){String nonce = record.optString("nonce");String kind = record.optString("kind");String group = group(record);
  // A blank title is replaced by a label chosen from the draft kind.
  String title = record.optString("title").trim();if (title.isEmpty()) title = copy(kind.equals("merchant") ? "merchant" : kind.equals("sell") ? "item" : "title");
  LinearLayout card = InteriorPages.compactCard(activity);card.setTag("merchant-draft-" + (nonce.isEmpty() ? "legacy" : nonce));
  MerchantVisuals.draft(activity, card, record, title);((TextView) card.findViewWithTag("merchant-card-title")).setMaxLines(2);
  ((TextView) card.findViewWithTag("merchant-card-title")).setEllipsize(TextUtils.TruncateAt.END);FrameLayout cover = (FrameLayout) card.findViewWithTag("merchant-cover-placeholder");
  // The placeholder is registered for lazy loading, and an already cached bitmap is shown right
  // away so re-renders do not flicker.
  cover.setTag("listing-draft-cover-" + nonce);String key = imageKey(record);covers.put(key, cover);coverRows.put(key, record);
  Bitmap image = images.get(key);if (image != null) showCover(cover, image);
  TextView badge = InteriorPages.status(activity, copy(group) + (kind.equals("sell") || kind.equals("merchant") ? " \u00b7 " + copy(kind.equals("merchant") ? "merchant" : "item") : ""), group.equals("pending") ? "pending" : group.equals("unreadable") ? "failed" : "");
  badge.setTextColor(group.equals("pending") ? 0xFF715715 : group.equals("unreadable") ? 0xFFBD3529 : 0xFF66636E);badge.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4));
  badge.setBackground(ShopStyle.bg(activity, group.equals("pending") ? 0xFFFFF4BD : 0xFFF6F7FA, 8));
  LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);badgeParams.topMargin = activity.dp(8);card.addView(badge, badgeParams);
  String amount = record.optString("amount");if (!amount.isEmpty()) {String code = record.optString("currency");
   // Only a three-letter uppercase code is formatted as money; otherwise the raw amount is shown
   // with a missing-currency note.
   gap(card, activity.text(code.matches("[A-Z]{3}") ? activity.money(code, amount) : amount + " \u00b7 " + copy("currencyMissing"), 14, true), 8);}
  // Unreadable drafts get an explanation and no buttons. Pending drafts get a verify button, and
  // their remove button stays disabled, as it does while any transfer is active.
  if (group.equals("unreadable")) {activity.note(card, MerchantCopy.t(language, "unreadable"));}
  else {if (group.equals("pending")) activity.note(card, copy("pendingHelp"));
   Button resume = activity.button(group.equals("pending") ? copy("verify") : MerchantCopy.t(language, "resume"), false, () -> resume(record));
   resume.setTag("merchant-draft-resume-" + nonce);Button delete = activity.button(activity.productText("remove"), false, () -> remove(record));
   delete.setTag("merchant-draft-remove-" + nonce);InnerControls.quiet(delete);resume.setEnabled(!working);
   delete.setEnabled(!working && !group.equals("pending") && !ListingTransfer.active());gap(card, InnerControls.actions(activity, resume, delete), 10);}
  activity.addCard(rows, card);}
 private void resume(JSONObject record){if (!current() || working) return;
  // While a transfer runs, resuming opens the transfer screen instead. working is set and the
  // cards re-rendered so every button is disabled during the read.
  if (ListingTransfer.active()) {MerchantTools.transfers(activity);return;}working = true;render();
  // The marker takes the current generation without bumping it, so only a detach or a new load
  // cancels this read.
  int marker = generation;settle(() -> IO.execute(() -> {try {
     // A draft missing from storage is treated like any read failure and reported as a load error.
     JSONObject draft = ListingDraft.read(activity, owner, record.getString("nonce"));if (draft == null) throw new IOException("Draft removed");
     activity.ui(() -> {if (marker != generation || !current()) return;working = false;
      activity.selling = new SellingFlow(activity, draft.optString("kind"), owner);activity.selling.restoreDraft(draft);});
    } catch (Exception ignored) {activity.ui(() -> {if (marker != generation || !current()) return;
      working = false;statusText(copy("loadError"));render();});}}));}
 private void remove(JSONObject record){if (!current() || working) return;
  if (ListingTransfer.active()) {statusText(copy("transferBusy"));render();return;}JSONObject selected;
  // The record is copied through a JSON string so the dialog keeps its own snapshot; if that copy
  // fails, nothing happens.
  try {selected = new JSONObject(record.toString());} catch (Exception ignored) {return;}
  AlertDialog dialog = new AppDialogs.Builder(activity).destructive().setTitle(activity.productText("remove"))
   .setMessage(copy("removeConfirm") + "\n\n" + selected.optString("title"))
   .setNegativeButton(activity.t("cancel"), null).setPositiveButton(activity.t("ok"), (dialogInterface, which) -> {
    // Conditions are checked again on confirm because the page, the running action or a transfer
    // may have changed while the dialog was open.
    if (!current() || working) return;if (ListingTransfer.active()) {statusText(copy("transferBusy"));render();return;}
    working = true;render();int marker = generation;
    // A detached page skips the removal entirely; detaching has already reset working.
    IO.execute(() -> {try {if (!attached.get()) return;boolean owned = ListingDraft.clearListed(activity, owner, selected);
      activity.ui(() -> {if (marker != generation || !current()) return;working = false;
       // working must be cleared before refresh, which refuses to run while it is set; the reload
       // then shows whether the draft was removed or had changed.
       refresh(copy(owned ? "removed" : "changed"));});} catch (Exception ignored) {
       activity.ui(() -> {if (marker != generation || !current()) return;
        working = false;statusText(copy("loadError"));render();});}});}).create();
  // Only the dialog still stored as the confirmation clears it, so a newer dialog is never
  // forgotten.
  dialog.setOnDismissListener(finished -> {if (confirmation == dialog) confirmation = null;});confirmation = dialog;dialog.show();}
 /**
  * Posting waits until the new cards are laid out, so their on-screen bounds are known.
  */
 private void viewPostCovers(){if (view != null) view.post(this::visibleCovers);}private void visibleCovers(){if (!current() || !attached.get()) return;
  for (Map.Entry<String, FrameLayout> entry : covers.entrySet()) {String key = entry.getKey();JSONObject record = coverRows.get(key);
   // Covers are skipped when unreadable, without photos, already loaded, queued, failed before, or
   // not on screen at all.
   Rect visible = new Rect();if (record.optBoolean("unreadable") || record.optInt("photo_count") == 0 || images.containsKey(key)
     || pendingImages.contains(key) || failedImages.contains(key) || !entry.getValue().getGlobalVisibleRect(visible)) continue;
   // The key is marked pending before queuing, so scroll events that arrive before the decode
   // finishes do not queue it again.
   pendingImages.add(key);int marker = generation;
   // The worker re-checks attachment and generation before decoding, so stale queued jobs cost
   // nothing; previews are requested at 96 dp.
   PHOTOS.execute(() -> {Bitmap bitmap = null;try {if (attached.get()
        && marker == generation) bitmap = ListingDraft.preview(activity.getApplicationContext(), owner, record, activity.dp(96));} catch (Exception ignored) {}
     // A bitmap that comes back after the page went stale is recycled instead of cached; a null
     // result marks the key failed.
     Bitmap completed = bitmap;activity.ui(() -> {if (marker != generation || !current()) {
       if (completed != null) completed.recycle();return;}pendingImages.remove(key);if (completed == null) {failedImages.add(key);return;}
      // The cover is looked up again because a render since queuing may have replaced the frame
      // for this key.
      images.put(key, completed);FrameLayout target = covers.get(key);if (target != null) showCover(target, completed);});});}}
 /**
  * The photo replaces the placeholder children and is hidden from accessibility services.
  */
 private void showCover(FrameLayout target, Bitmap image){target.removeAllViews();ImageView picture = new ImageView(activity);
  picture.setScaleType(ImageView.ScaleType.FIT_CENTER);picture.setImageBitmap(image);picture.setTag("listing-draft-local-photo");
  picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);target.addView(picture, new FrameLayout.LayoutParams(-1, -1));}
 /**
  * Frames are emptied before their bitmaps are recycled, so no ImageView keeps drawing a recycled
  * bitmap; clearing the failed set lets those covers be tried again.
  */
 private void clearImages(){for (FrameLayout target : covers.values()) target.removeAllViews();for (Bitmap image : images.values()) if (!image.isRecycled()) image.recycle();
  images.clear();pendingImages.clear();failedImages.clear();}
}
