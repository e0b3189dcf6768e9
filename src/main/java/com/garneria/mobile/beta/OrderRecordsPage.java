/*
 * Shows the signed-in member's saved order action records, loading them on one background thread
 * and building cards on the main thread. show either reloads a page that is already on screen or
 * builds and presents a new one. refresh fetches the list through OrderActionDraft.listAccount,
 * and render rebuilds the rows from the records field using the filter, search text and limit. A
 * generation counter goes up on each load and on detach, so background results that arrive late
 * are dropped. current() checks that the activity still shows this view for the same owner and
 * language. remove asks for confirmation, clears one record in the background, then reloads.
 */
package com.garneria.mobile.beta;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lists the current member's saved order action records. */
final class OrderRecordsPage {
/**
 * One static single-thread executor serves every page, so loads and clears run one at a time in
 * the order they were submitted.
 */
private static final ExecutorService IO = Executors.newSingleThreadExecutor();
	/**
	 * Page size: limit starts here, goes back here on a new search or filter, and grows by this
	 * much on each "more" press.
	 */
	private static final int PAGE = 20;
	final MainActivity activity;
	final String owner, language;
	final EditText query;
	private final Map<String, TextView> filters = new LinkedHashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Debounced search target: it returns to the first page before rendering, so a new query never
	 * keeps an enlarged limit.
	 */
	private final Runnable search = () -> {
		limit = PAGE;
		render();
	};
	/**
	 * Read on the IO thread in remove and written by the attach callbacks, hence atomic.
	 */
	private final AtomicBoolean attached = new AtomicBoolean();
	final View view;
	private final LinearLayout rows;
	private final TextView status, count;
	private final View refresh;
	private final Button more;
	private JSONArray records = new JSONArray();
	/**
	 * Must equal one of the three tab ids so that one tab starts out selected.
	 */
	private String filter = "attention";
	/**
	 * generation is captured as a token by background work and compared when the result arrives;
	 * any later load or a detach makes older tokens stale.
	 */
	private int limit = PAGE, generation;
	/**
	 * loading blocks overlapping refreshes; clearing disables the buttons and refreshes while a
	 * removal runs.
	 */
	private boolean loading, loaded, clearing;

	static void show(MainActivity activity) {
		// When requireMember returns false, show stops here; the lambda passed to it re-enters
		// show.
		if(!activity.requireMember(() -> show(activity)))return;
		// If the overlay on screen is already a current page of this class, it is reloaded instead
		// of stacking a second one.
		if(activity.detail != null && activity.detail.getTag() instanceof OrderRecordsPage page&&page.current()){page.refresh("");return;}
		OrderRecordsPage page = new OrderRecordsPage(activity);
		activity.presentOverlay(page.view, "", false);
		page.refresh("");
	}

	private OrderRecordsPage(MainActivity activity) {
		this.activity = activity;
		// Owner and language are fixed at construction; current() compares them with the live
		// values, so a member or language switch makes this page stale.
		owner = activity.memberOwner(activity.memberSession);
		language = activity.lang;
		var root = new LinearLayout(activity) {
			@Override protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				attached.set(true);
				// Posted so the reload runs after attachment completes; skipped while a load is
				// already running.
				post(() -> {
					if(current()&&!loading)refresh("");
				});
			}

			@Override protected void onDetachedFromWindow() {
				attached.set(false);
				// Bumping generation discards any in-flight load or clear, and resetting the flags
				// lets a reattach start a fresh load.
				generation++;
				loading = clearing = false;
				handler.removeCallbacks(search);
				super.onDetachedFromWindow();
			}
		};
		root.setOrientation(LinearLayout.VERTICAL);
		activity.heading(root, copy("nav"));
		var intro = activity.column();
		intro.addView(InteriorPages.subtitle(activity, copy("intro")));
		var capacity = activity.text(copy("capacity"), 11, false);
		capacity.setTextColor(0xff66636e);
		intro.addView(capacity);
		activity.addCard(root, intro);

		var controls = activity.column();
		query = activity.memberField(controls, copy("search"), false, 120);
		query.setTag("order-records-search");
		query.setSingleLine();
		query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		query.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence value, int start, int before, int count) {
				// Each keystroke cancels the pending search and reschedules it 150 ms later, so
				// typing three letters quickly causes one render.
				handler.removeCallbacks(search);
				handler.postDelayed(search, 150);
			}
			@Override public void afterTextChanged(Editable value) {}
		});
		query.setOnEditorActionListener((field, action, event) -> {
			// Returning false for other actions leaves them to the field's default handling.
			if(action != EditorInfo.IME_ACTION_SEARCH)return false;
			handler.removeCallbacks(search);
			limit = PAGE;
			render();
			return true;
		});
		var scroll = new HorizontalScrollView(activity);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setClipToPadding(false);
		var row = new LinearLayout(activity);
		scroll.addView(row);
		for(var id:new String[]{"attention","all","confirmed"}){
			// The click lambda given here does nothing; the listener set on the next line handles
			// clicks.
			var tab = SocialUi.tab(activity, language, copy(id), id.equals(filter), () -> {});
			tab.setTag("order-records-filter-"+id);
			// Clicks on a stale page are ignored.
			tab.setOnClickListener(v -> {if(!current())return;filter=id;limit=PAGE;render();});
			var margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); margin.rightMargin = activity.dp(8); row.addView(tab,margin);
			filters.put(id, tab);
		}
		gap(controls, scroll, 12);
		activity.addCard(root, controls);

		status = activity.text("", 13, false);
		status.setTag("order-records-status");
		status.setTextColor(0xff66636e);
		status.setVisibility(View.GONE);
		status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
		gap(root, status, 8);
		count = activity.text("", 12, false);
		count.setTag("order-records-count");
		count.setTextColor(0xff66636e);
		var result = new LinearLayout(activity); result.setGravity(Gravity.CENTER_VERTICAL);
		result.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		refresh = InnerControls.icon(activity, "refresh", copy("refresh"), false, () -> refresh(""));
		refresh.setTag("order-records-refresh");
		result.addView(refresh, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
		root.addView(result);
		rows = activity.column();
		rows.setTag("order-records-items");
		gap(root, rows, 0);
		// Raises the cap without reloading, for example from 20 to 40 shown cards.
		more = activity.button(copy("more"), false, () -> {limit += PAGE;render();});
		more.setTag("order-records-more");
		gap(root, more, 8);
		activity.note(root, OrderActionCopy.t(language, "local"));

		view = activity.scroll(root);
		view.setTag(this);
		NativePages.name(view, copy("nav"));
		// First render happens before any load: loaded is false, so the count line and empty state
		// stay hidden.
		render();
	}

	private String copy(String key) {
		return OrderRecordsCopy.t(language, key);
	}
	/**
	 * An empty value hides the status line instead of leaving a blank gap.
	 */
	private void statusText(String value) {status.setText(value);status.setVisibility(value.isEmpty()?View.GONE:View.VISIBLE);}
	private void gap(LinearLayout parent, View child, int top) {
		var params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = activity.dp(top); parent.addView(child, params);
	}

	private boolean current() {
		return !activity.isFinishing() && !activity.isDestroyed()
				&& activity.detail == view
				&& owner.equals(activity.memberOwner(activity.memberSession))
				&& language.equals(activity.lang);
	}

	/** Pending/problem records and stale acknowledgements outrank ordinary confirmations. */
	private static boolean attention(JSONObject record) {
		// A record needs attention when its phase is anything but "confirmed", or when it is
		// confirmed but flagged as edited.
		return !record.optString("phase").equals("confirmed") || record.optBoolean("edited");
	}

	private void refresh(String notice) {
		// No new load while the page is stale, a load is running, or a removal is pending.
		if(!current()||loading||clearing)return;
		loading = true; refresh.setEnabled(false); statusText(notice.isEmpty()?copy("loading"):notice);
		int token = ++generation;
		IO.execute(() -> {
			try {
				var loaded = OrderActionDraft.listAccount(activity.getApplicationContext(), owner);
				// The result applies only if no newer load or detach happened; the notice, which
				// may be empty, replaces the loading text.
				activity.ui(() ->{if(token == generation&&current()){loading=false;this.loaded=true;refresh.setEnabled(true);records=loaded;statusText(notice);render();}});
			} catch(Exception ignored) {
				// On failure the previous records stay shown and loaded keeps its old value.
				activity.ui(() ->{if(token == generation&&current()){loading=false;refresh.setEnabled(true);statusText(copy("loadError"));render();}});
			}
		});
	}

	private void render() {
		if(rows == null)return;
		rows.removeAllViews();
		// An empty needle matches every record, because contains("") is true.
		String needle = query.getText().toString().trim().toLowerCase(Locale.ROOT);
		var visible = new ArrayList<JSONObject>();
		int attention = 0, confirmed = 0;
		for(int i = 0; i < records.length(); i++) {
			var record = records.optJSONObject(i); if(record == null)continue;
			// Tab counts are taken before the filter and search checks, so they do not change as
			// the user types.
			boolean pending = attention(record); if(pending)attention++; else confirmed++;
			if(!(filter.equals("all")||filter.equals("attention")&&pending||filter.equals("confirmed")&&!pending))continue;
			// Search looks at the sale key and the summary together, lower-cased with the root
			// locale.
			var summary = (record.optString("sale") + " " + record.optString("summary")).toLowerCase(Locale.ROOT);
			if(summary.contains(needle))visible.add(record);
		}
		for(var entry:filters.entrySet()){var value=entry.getValue();value.setText(copy(entry.getKey()) + " · " + (entry.getKey().equals("all") ? records.length() : entry.getKey().equals("attention") ? attention : confirmed));value.setTextColor(entry.getKey().equals(filter)?0xff211f24:0xff66636e);value.setSelected(entry.getKey().equals(filter));}
		// Uncertain records rank 0, other attention records 1, plain confirmations 2; within a
		// rank newer time comes first, so an uncertain record saved at 100 sorts before a rejected
		// one saved at 900.
		visible.sort((left, right) -> {
			int leftPhase = left.optString("phase").equals("uncertain") ? 0 : attention(left) ? 1 : 2;
			int rightPhase = right.optString("phase").equals("uncertain") ? 0 : attention(right) ? 1 : 2;
			if(leftPhase != rightPhase)return Integer.compare(leftPhase, rightPhase);
			return Long.compare(right.optLong("time"), left.optLong("time"));
		});
		// With limit 20 and 45 matches, 20 cards are shown and "more" stays visible.
		int shown = Math.min(limit, visible.size());
		count.setText(loaded ? String.format(MarketPresentation.locale(language), copy("count"), shown, visible.size()) : "");
		count.setVisibility(loaded ? View.VISIBLE : View.GONE);
				// The empty state tells apart having no records at all, which also adds
				// recommendations, from having records that match nothing.
				if(loaded && visible.isEmpty()) {
					gap(rows, AppSurfaces.empty(activity, "parcel", copy(records.length() == 0 ? "empty" : "noMatch"), records.length() == 0 ? InteriorPages.c(activity, "ordersHint") : "", MarketCopy.text(language, "browse"), () -> activity.marketCatalog("")), 12);
					if(records.length() == 0)MaisonCommerce.recommendations(activity, rows, 4);
				}
				for(int i = 0; i < shown; i++)card(visible.get(i));
				more.setVisibility(shown >= visible.size() ? View.GONE : View.VISIBLE);
				more.setEnabled(!clearing);
	}

	private void card(JSONObject record) {
		String phase = record.optString("phase"), key = record.optString("sale"), action = record.optString("action"), target = record.optString("target");
		var card = InteriorPages.compactCard(activity); card.setTag("order-record-" + key + "-" + action + "-" + target);
		card.addView(activity.text(OrderActionPage.title(language, action), 15, true));
		// Confirmed records say "newer" when edited and "acknowledged" otherwise; any other phase
		// uses its phase_ text.
		var badge = InteriorPages.status(activity, phase.equals("confirmed") && record.optBoolean("edited") ? copy("newer") : phase.equals("confirmed") ? copy("acknowledged") : OrderActionCopy.t(language, "phase_" + phase), phase.equals("confirmed") ? "ready" : phase.equals("rejected") || phase.equals("unreadable") ? "failed" : phase.equals("uncertain") ? "pending" : "");
		badge.setTextColor(phase.equals("confirmed") ? 0xff24533c : phase.equals("rejected") || phase.equals("unreadable") ? 0xff8f392f : phase.equals("uncertain") ? 0xff715715 : 0xff66636e);
		badge.setBackground(ShopStyle.bg(activity, phase.equals("uncertain") ? 0xfffff4bd : 0xfff6f7fa, 8)); badge.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4));
		var params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = activity.dp(8); card.addView(badge, params);
		// Shows the first 12 characters of the sale key upper-cased, while the content description
		// reads the whole key.
		var rawSale = activity.text(OrderCopy.t(language, "reference") + " · #" + key.substring(0, 12).toUpperCase(Locale.ROOT), 12, false);
		rawSale.setContentDescription(OrderCopy.t(language, "reference") + " " + key);
		rawSale.setTextIsSelectable(true);
		gap(card, rawSale, 10);
		String summary = record.optString("summary").trim();
		if(!summary.isEmpty()) { var value=activity.text(summary,14,false); value.setTag("order-record-summary");value.setMaxLines(3);value.setEllipsize(android.text.TextUtils.TruncateAt.END);gap(card,value,8); }
		// A missing or zero time leaves out the saved-at line.
		long time = record.optLong("time"); if(time > 0) { var value=activity.text(copy("savedAt")+" · "+ChinaTime.format(time,"yyyy-MM-dd HH:mm"),11,false); value.setTextColor(0xff66636e);gap(card,value,8); }
		if(phase.equals("uncertain")||phase.equals("unreadable"))activity.note(card, copy(phase.equals("uncertain")?"pending":"unreadable"));
		var open = activity.button(copy("open"), false, () -> {if(current()&&!clearing)OrderActionPage.show(activity,action,key,target,null);}); open.setTag("order-record-open-" + key + "-" + action + "-" + target);
		var remove = activity.button(copy("remove"), false, () -> remove(record)); remove.setTag("order-record-remove-" + key + "-" + action + "-" + target);
		// Removal stays off for uncertain and unreadable records as well as during a clear.
		InnerControls.quiet(remove); open.setEnabled(!clearing); remove.setEnabled(!clearing&&!phase.equals("uncertain")&&!phase.equals("unreadable"));
		gap(card, InnerControls.actions(activity, open, remove), 12);
		activity.addCard(rows, card);
	}

	private void remove(JSONObject record) {
		if(!current()||clearing)return;
		// A JSON round trip snapshots the record for the clear; if that fails, nothing happens.
		final JSONObject stableRecord; try { stableRecord = new JSONObject(record.toString()); } catch(JSONException ignored) { return; }
		new AppDialogs.Builder(activity).destructive().setMessage(OrderActionCopy.t(language, "clearConfirm")).setNegativeButton(activity.t("cancel"), null).setPositiveButton(activity.t("ok"), (dialog,which)->{
			// Rendering here disables every card's buttons; the token is the current generation,
			// not a new one, so only a detach or later load voids it.
			if(!current()||clearing)return; clearing=true;render();final int token=generation;IO.execute(()->{try{
				// clearing must be false before refresh runs, since refresh returns early while it
				// is set; applied picks the "cleared" or "changed" notice.
				if(!attached.get())return;var applied=OrderActionDraft.clearListed(activity.getApplicationContext(),owner,stableRecord);activity.ui(()->{if(token==generation&&current()){clearing=false;refresh(copy(applied?"cleared":"changed"));}});
			}catch(Exception ignored){activity.ui(()->{if(token==generation&&current()){clearing=false;statusText(copy("loadError"));render();}});}});
		}).show();
	}
}
