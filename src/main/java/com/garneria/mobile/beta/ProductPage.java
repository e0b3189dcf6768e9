/*
 * Builds and keeps current an Android product detail screen from a JSON item. The screen is a
 * column holding a navigation strip, a scrolling body (summary, gallery, content cards) and a
 * bottom action dock. The gallery loads the item and reports back through the Observer callbacks.
 * Those callbacks update a private copy of the item and a state value, then rebuild all or part of
 * the page through render, freshness, fillSpecifications and actions. Before each rebuild the page
 * records the scroll position relative to a named section. It restores that position on the next
 * pre-draw, unless another render or a new touch has happened in between. Width or font-scale
 * changes post a single rebuild, and detaching dismisses the specs sheet and releases the
 * activity's gallery reference.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProductPage implements ProductGallery.Observer {
	/**
	 * The page starts in LOADING for public items and in LOCAL for all others. READY follows fresh
	 * data or an accepted price change, UNAVAILABLE follows a NativeApi.Rejected failure, and
	 * STALE follows any other failure.
	 */
	private enum State {
		LOCAL,
		LOADING,
		READY,
		STALE,
		UNAVAILABLE
	}

	/** Scroll position relative to a named section, captured before a re-render. */
	private final class Anchor {
		String name = "overview";
		int offset;
		int epoch = touchEpoch;
	}

	private final MainActivity activity;
	private final ProductGallery gallery;
	/**
	 * Sections are added in top-to-bottom order, and remember relies on this: the last entry whose
	 * top is at or above the scroll position wins. The map is cleared and refilled on every
	 * render.
	 */
	private final LinkedHashMap<String, View> anchors = new LinkedHashMap<>();
	/**
	 * Holds the saved URL only when its listing id matches the item's platform_listing, otherwise
	 * an empty string. favorite() uses it to override the url of the favorited copy.
	 */
	private final String savedUrl;
	final LinearLayout view;
	final ScrollView scroll;
	private final LinearLayout lead;
	private final LinearLayout content;
	private final LinearLayout navigation;
	private final LinearLayout dock;
	private JSONObject current;
	private State state;
	private boolean expanded;
	private boolean attached;
	private boolean arrangePending;
	/**
	 * Incremented by every render. A pending restoration compares its captured value against this
	 * one and gives up if a newer render has happened.
	 */
	private int generation;
	/**
	 * Incremented on each ACTION_DOWN on the scroll view, so a touch after an Anchor was captured
	 * cancels its restoration.
	 */
	private int touchEpoch;
	/**
	 * A value of -1 means no positive-width layout has been seen yet. The first such layout only
	 * records width and font scale and does not re-render.
	 */
	private int lastWidth = -1;
	private float lastFont;
	private TextView freshness;
	private View refresh;
	private Dialog specsDialog;
	private LinearLayout specsBody;
	private ViewTreeObserver observer;
	private ViewTreeObserver.OnPreDrawListener restoration;
	/**
	 * Highest revision accepted from priceChanged, or 0 if none. ready refuses items with an older
	 * revision, so a late fetch cannot overwrite a confirmed price.
	 */
	private int confirmedPriceRevision;
	/**
	 * quoteContext and quoteStatus point at the price card and its status row from the latest
	 * render. freshness() toggles their visibility.
	 */
	private LinearLayout quoteContext;
	private LinearLayout quoteStatus;

	ProductPage(MainActivity activity, JSONObject item) {
		this(activity, item, "");
	}

	ProductPage(MainActivity activity, JSONObject item, String savedUrl) {
		this.activity = activity;
		// The item is copied so that the put calls in priceChanged never write into the caller's
		// object.
		current = copy(item);
		String listing = SavedContent.listingId(savedUrl);
		this.savedUrl = !listing.isEmpty() && listing.equals(current.optString("platform_listing"))
				? savedUrl
				: "";
		// Only public items start in LOADING. Other items stay LOCAL unless an Observer callback
		// changes the state.
		state = publicItem() ? State.LOADING : State.LOCAL;
		view = activity.column();
		view.setBackgroundColor(0xfff8f6f0);
		view.setTag("product-detail");
		NativePages.name(view, NativePageCopy.get(activity.lang, "item"));
		LinearLayout body = activity.column();
		body.setPadding(
				activity.dp(14),
				activity.dp(10),
				activity.dp(14),
				activity.dp(20)
		);
		scroll = activity.scroll(body);
		scroll.setTag("product-detail-scroll");
		lead = activity.column();
		lead.setTag("product-summary");
		body.addView(lead);
		// The gallery is built from the same copy and reports back to this page. It is also
		// registered on the activity, and re-registered on each attach.
		gallery = new ProductGallery(activity, current, this);
		activity.productGallery = gallery;
		body.addView(gallery.view);
		content = activity.column();
		body.addView(content);
		navigation = activity.column();
		view.addView(navigation);
		// Zero height with weight 1 makes the scroll view fill the space between the navigation
		// strip and the dock.
		view.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0,
				1
		));
		dock = new LinearLayout(activity);
		dock.setTag("product-action-bar");
		dock.setGravity(Gravity.CENTER_VERTICAL);
		dock.setBackground(CommerceUi.surface(activity, 0xffffffff, 0, true));
		dock.setPadding(
				activity.dp(16),
				activity.dp(10),
				activity.dp(16),
				activity.dp(10)
		);
		view.addView(dock);
		// Each new touch invalidates any pending scroll restoration.
		scroll.setOnTouchListener((touched, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				touchEpoch++;
			}
			// Returning false leaves the touch to the scroll view's own handling; the listener
			// only counts presses.
			return false;
		});
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				attached = true;
				ProductPage.this.activity.productGallery = gallery;
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				attached = false;
				cancelRestore();
				if (specsDialog != null) {
					specsDialog.dismiss();
				}
				// The field is cleared only if it still points at this page's gallery, so a
				// gallery that another page registered in the meantime is kept.
				if (ProductPage.this.activity.productGallery == gallery) {
					ProductPage.this.activity.productGallery = null;
				}
			}
		});
		// Re-render once when the width or font scale changes.
		view.addOnLayoutChangeListener((touched, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			int width = right - left;
			float font = activity.getResources().getConfiguration().fontScale;
			// Zero or negative widths, such as during a detached layout, are ignored entirely.
			if (width <= 0) {
				return;
			}
			if (lastWidth < 0) {
				lastWidth = width;
				lastFont = font;
				return;
			}
			// The font tolerance is 0.01. For example, with the width unchanged at 1080, a font
			// scale moving from 1.0 to 1.15 triggers a render, while moving from 1.0 to 1.005 does
			// not.
			if (width == lastWidth && Math.abs(font - lastFont) < 0.01f) {
				return;
			}
			// While a render is already posted, further changes are ignored. lastWidth and
			// lastFont keep the values recorded when that render was posted.
			if (arrangePending) {
				return;
			}
			lastWidth = width;
			lastFont = font;
			arrangePending = true;
			this.view.post(() -> {
				arrangePending = false;
				// The posted render is skipped if the page was detached before it ran.
				if (attached) {
					render(true);
				}
			});
		});
		// The first render does not try to preserve scroll, because nothing has been laid out yet.
		render(false);
	}

	/**
	 * Makes a deep copy by writing the object to text and parsing it back. If that fails, the
	 * result is an empty object.
	 */
	private static JSONObject copy(JSONObject source) {
		try {
			return new JSONObject(source.toString());
		} catch (JSONException error) {
			return new JSONObject();
		}
	}

	private boolean own() {
		JSONObject profile = activity.memberSession == null
				? null
				: activity.memberSession.optJSONObject("profile");
		return ListingActions.own(profile, current);
	}

	private boolean reference() {
		return current.optString("kind").equals("reference");
	}

	/**
	 * An item is public only if it is not a reference, its platform_listing is exactly 32
	 * lowercase hex characters, and it is not inactive. An uppercase or 31-character id makes the
	 * item LOCAL.
	 */
	private boolean publicItem() {
		return !reference()
				&& current.optString("platform_listing").matches("[a-f0-9]{32}")
				&& !ListingActions.inactive(current);
	}

	/**
	 * Only the status text, the open specs sheet and the dock are refreshed; the rest of the page
	 * stays as rendered. The scroll anchor is still captured and restored around these height
	 * changes.
	 */
	@Override
	public void loading() {
		Anchor anchor = remember();
		state = State.LOADING;
		freshness();
		fillSpecifications();
		actions();
		restore(anchor);
	}

	@Override
	public void ready(JSONObject item) {
		// Example: after a price change at revision 7, a loaded item at revision 6 (or with no
		// revision, which reads as 0) goes to failed and becomes STALE, and current keeps the
		// confirmed price.
		if (confirmedPriceRevision > 0
				&& item.optInt("revision") < confirmedPriceRevision) {
			failed(new IOException("Stale price revision"));
			return;
		}
		current = copy(item);
		state = State.READY;
		render(true);
	}

	@Override
	public void failed(Exception error) {
		// current is left unchanged on failure; only the state and the rendering change.
		state = error instanceof NativeApi.Rejected ? State.UNAVAILABLE : State.STALE;
		render(true);
	}

	@Override
	public void priceChanged(JSONObject change) {
		// The change is ignored if it belongs to another listing or has a revision older than the
		// one shown. An equal revision is accepted.
		if (!current.optString("platform_listing").equals(change.optString("listing_id"))
				|| change.optInt("revision") < current.optInt("revision")) {
			return;
		}
		// The revision is recorded before the fields are copied, so a later ready carrying an
		// older revision is refused.
		confirmedPriceRevision = change.optInt("revision");
		try {
			for (String key : new String[] {
					"amount",
					"currency",
					"revision",
					"state",
					"public_available",
					"price_status"
			}) {
				// Every one of the six keys must be present in change. A missing key throws, which
				// ends the copy there and returns before the state change and re-render.
				current.put(key, change.get(key));
			}
		} catch (JSONException ignored) {
			return;
		}
		state = State.READY;
		render(true);
	}

	/**
	 * Rebuilds the summary, content cards, navigation and dock from current and state. The anchor
	 * is captured before views are removed, and generation is bumped so restorations still pending
	 * from earlier renders are dropped.
	 */
	private void render(boolean preserve) {
		Anchor anchor = preserve ? remember() : null;
		generation++;
		lead.removeAllViews();
		content.removeAllViews();
		navigation.removeAllViews();
		anchors.clear();
		// The overview section goes in first so it is the fallback anchor when nothing below it
		// has reached the top.
		anchors.put("overview", lead);
		// Owners still see the full page when their listing is unavailable.
		boolean unavailable = state == State.UNAVAILABLE && !own();
		LinearLayout info = ProductScreen.section(activity);
		info.setPadding(
				activity.dp(14),
				activity.dp(9),
				activity.dp(14),
				activity.dp(14)
		);
		info.setTag("product-information");
		anchors.put("info", info);
		LinearLayout priceCard = ProductScreen.section(activity);
		quoteContext = priceCard;
		priceCard.setTag("product-quote-context");
		LinearLayout heading = new LinearLayout(activity);
		heading.setGravity(Gravity.CENTER_VERTICAL);
		TextView brand = activity.text(MaisonCommerce.brandLabel(
				current.optString("brand")
		), 11, true);
		brand.setTag("product-brand");
		brand.setTextColor(0xff66636e);
		brand.setLetterSpacing(.08f);
		brand.setSingleLine();
		brand.setEllipsize(TextUtils.TruncateAt.END);
		heading.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		View share = CommerceUi.icon(activity, "share",
				MaisonCommerce.c(activity, "分享商品", "分享商品", "Share item",
						"Compartir artículo", "Partager l’article", "Artikel teilen"),
				() -> ShareStudio.product(activity, current));
		share.setTag("product-share");
		heading.addView(share, new LinearLayout.LayoutParams(
				activity.dp(48), activity.dp(48)));
		info.addView(heading);
		// Badge text is chosen in this order: the unavailable badge, then the saved badge (public,
		// not owned, not yet READY), then the inactive state label, then references or available.
		String badgeText = ListingActions.inactive(current)
				? MerchantCopy.t(activity, ListingActions.state(current))
				: ShopCopy.get(activity.lang, reference() ? "references" : "available");
		if (unavailable) {
			badgeText = DetailExperienceCopy.t(activity.lang, "unavailableBadge");
		} else if (publicItem() && !own() && state != State.READY) {
			badgeText = DetailExperienceCopy.t(activity.lang, "savedBadge");
		}
		TextView badge = activity.text(badgeText, 10, true);
		badge.setTag("product-state-badge");
		badge.setTextColor(0xff211f24);
		badge.setPadding(activity.dp(8), activity.dp(5), activity.dp(8),
				activity.dp(5));
		badge.setBackground(CommerceUi.surface(activity, 0xfffff4bd, 4, false));
		LinearLayout.LayoutParams badgeLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		badgeLayout.topMargin = activity.dp(6);
		info.addView(badge, badgeLayout);
		TextView title = activity.text(MaisonCommerce.itemCaption(current), 22, true);
		title.setTag("product-title");
		title.setContentDescription(ProductPresentation.title(current));
		title.setTextColor(0xff211f24);
		title.setLineSpacing(activity.dp(2), 1);
		title.setPadding(0, activity.dp(7), 0, activity.dp(7));
		info.addView(title);
		if (!unavailable) {
			String raw = current.optString("amount");
			// An item counts as priced only when it is not a reference and has a non-empty amount.
			// Priced items get large text with a bound display amount; others get the series or
			// quote label at size 15.
			boolean priced = !reference() && !raw.isEmpty();
			String money = reference()
					? ShopCopy.get(activity.lang, "series")
					: (priced
							? activity.shopMoney(current.optString("currency"), raw)
							: PlatformCopy.get(activity.lang, "quote"));
			TextView price = activity.text(money, priced ? 23 : 15, true);
			price.setTag("product-price");
			// The price is greyed while a public item viewed by a non-owner has no live data yet.
			price.setTextColor(state == State.READY || own() || !publicItem()
					? 0xff211f24
					: 0xff66636e);
			info.addView(price);
			if (priced) {
				DisplayMoney.bind(activity, price, current.optString("currency"), raw);
				// When the preferred display currency differs from the item's, a note shows the
				// merchant's original amount in its own currency.
				if (!DisplayMoney.preferred(activity).equals(current.optString("currency"))) {
					CommerceUi.note(activity, priceCard,
							DisplayMoney.copy(activity.lang, "商家原价 · ", "商家原價 · ",
									"Original quote · ", "Precio original · ",
									"Prix d’origine · ", "Originalpreis · ")
									+ activity.money(current.optString("currency"), raw));
				}
			}
			if (priced && current.has("platform_listing")) {
				CommerceUi.note(activity, priceCard, PlatformCopy.get(activity.lang, "amount"));
				CommerceUi.note(activity, priceCard, PlatformCopy.get(activity.lang, "delivery"));
			}
			if (!current.optString("image_note").isEmpty()) {
				CommerceUi.note(activity, priceCard, current.optString("image_note"));
			}
		}
		LinearLayout statusRow = new LinearLayout(activity);
		quoteStatus = statusRow;
		statusRow.setGravity(Gravity.CENTER_VERTICAL);
		statusRow.setPadding(0, activity.dp(10), 0, 0);
		freshness = activity.text("", 11, false);
		freshness.setTag("product-detail-status");
		freshness.setTextColor(0xff66636e);
		statusRow.addView(freshness, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		refresh = CommerceUi.icon(activity, "refresh", activity.t("refresh"),
				gallery::retry);
		refresh.setTag("product-detail-refresh");
		statusRow.addView(refresh, new LinearLayout.LayoutParams(
				activity.dp(48), activity.dp(48)));
		priceCard.addView(statusRow);
		freshness();
		activity.addCard(lead, info);
		activity.addCard(content, priceCard);
		// The protection card appears only for live public items viewed by non-owners.
		if (publicItem() && !own() && state == State.READY) {
			activity.addCard(content, ProductProtection.create(activity));
		}
		// After a failed load, a contact card lets the user reach support about this item.
		if (state == State.STALE || state == State.UNAVAILABLE) {
			LinearLayout contactCard = ProductScreen.section(activity);
			contactCard.addView(NativePages.row(activity, UiCopy.get(activity.lang, "contact"),
					"", "support", () -> {
						activity.overlay(SupportScreen.create(activity, current));
					}));
			activity.addCard(content, contactCard);
		}
		// specCard stays null when the page is unavailable or the item has no platform_listing,
		// and desc stays null when the page is unavailable. Both are passed as they are to the
		// navigation builder.
		LinearLayout specCard = null;
		LinearLayout desc = null;
		if (!unavailable) {
			if (current.has("platform_listing")) {
				if (!ListingActions.inactive(current)) {
					VariantTools.section(activity, current, content);
				}
				specCard = ProductScreen.section(activity);
				specCard.setTag("product-facts");
				anchors.put("specs", specCard);
				LinearLayout facts = NativePages.row(activity,
						NativePageCopy.get(activity.lang, "specs"), "", "", this::specifications);
				facts.setPadding(0, 0, 0, 0);
				facts.setTag("product-specifications");
				specCard.addView(facts);
				ProductScreen.facts(activity, specCard, current);
				View dossier = NativePages.row(activity,
						DeepCopy.t(activity.lang, "inspections"), "", "history",
						() -> PlusScreens.dossier(activity, current.optString("platform_listing")));
				dossier.setTag("item-dossier");
				specCard.addView(dossier);
				activity.addCard(content, specCard);
				if (own()) {
					LinearLayout owner = ProductScreen.section(activity);
					owner.addView(NativePages.row(activity,
							PlatformCopy.get(activity.lang, "customerMessages"), "", "",
							activity::showMessages));
					View createVariant = NativePages.row(activity,
							VariantCopy.t(activity.lang, "add"), "", "",
							() -> VariantTools.fromItem(activity, current));
					createVariant.setTag("owned-add-variant");
					owner.addView(createVariant);
					activity.addCard(content, owner);
				}
			}
			if (!reference() && current.optJSONObject("seller") != null) {
				LinearLayout merchant = ProductScreen.section(activity);
				merchant.setTag("product-seller");
				anchors.put("seller", merchant);
				merchant.addView(MerchantTools.seller(activity, current));
				activity.addCard(content, merchant);
			}
			desc = ProductScreen.section(activity);
			desc.setTag("product-description");
			anchors.put("description", desc);
			desc.addView(activity.text(NativePageCopy.get(activity.lang, "description"), 17, true));
			String body = current.optString("summary");
			if (body.isEmpty()) {
				activity.note(desc, ExperienceCopy.t(activity.lang, "noDescription"));
			} else {
				TextView text = activity.text(body, 14, false);
				text.setTag("product-description-text");
				text.setTextIsSelectable(true);
				text.setTextColor(0xff66636e);
				text.setPadding(0, activity.dp(12), 0, 0);
				text.setLineSpacing(activity.dp(4), 1);
				// Collapsed text shows 4 lines. expanded is a field, so the choice survives
				// re-renders.
				text.setMaxLines(expanded ? Integer.MAX_VALUE : 4);
				desc.addView(text);
				TextView more = activity.text(DetailExperienceCopy.t(activity.lang,
						expanded ? "readLess" : "readMore"), 12, true);
				more.setMinimumHeight(activity.dp(48));
				more.setGravity(Gravity.CENTER_VERTICAL);
				more.setTag("product-description-expand");
				more.setOnClickListener(v -> {
					expanded = !expanded;
					text.setMaxLines(expanded ? Integer.MAX_VALUE : 4);
					more.setText(DetailExperienceCopy.t(activity.lang,
							expanded ? "readLess" : "readMore"));
				});
				desc.addView(more);
				// Only offer the toggle when the collapsed text is actually truncated.
				text.post(() -> {
					if (text.getLayout() != null && !expanded) {
						more.setVisibility(text.getLineCount() > 4 ? View.VISIBLE : View.GONE);
					}
				});
			}
			if (reference()) {
				activity.note(desc, activity.t("referenceNote"));
			} else {
				desc.addView(NativePages.row(activity, RefinedCopy.t(
						activity.lang, "publishRules"), "", "",
						() -> LegalCenter.show(activity)));
			}
			JSONArray credits = current.optJSONArray("credits");
			for (int index = 0; credits != null && index < credits.length(); index++) {
				activity.note(desc, credits.optString(index));
			}
			TextView source = activity.text(activity.t("articleSource"), 12, false);
			source.setCompoundDrawables(null, null, new MaisonUi.IconDrawable(activity,
					"external", 0xff66636e), null);
			source.setCompoundDrawablePadding(activity.dp(8));
			source.setMinimumHeight(activity.dp(48));
			source.setGravity(Gravity.CENTER_VERTICAL);
			source.setOnClickListener(v -> activity.openExternal(current.optString("url")));
			// The source row is built every time but added only when the item has a url.
			if (!current.optString("url").isEmpty()) {
				desc.addView(source);
			}
			activity.addCard(content, desc);
			activity.addCard(content, JournalPages.related(activity, current));
		}
		if (!unavailable) {
			// Collects up to four other active items of kind "listing" from the feed whose brand
			// matches case-insensitively, excluding this listing. Nothing is collected when the
			// brand is empty or there is no feed.
			List<JSONObject> similar = new ArrayList<>();
			JSONArray available = activity.feed == null ? null : activity.feed.optJSONArray("products");
			String brandName = current.optString("brand");
			for (int index = 0; available != null && index < available.length(); index++) {
				JSONObject candidate = available.optJSONObject(index);
				if (candidate != null
						&& !brandName.isEmpty()
						&& brandName.equalsIgnoreCase(candidate.optString("brand"))
						&& !candidate.optString("platform_listing").equals(
								current.optString("platform_listing"))
						&& candidate.optString("kind").equals("listing")
						&& !ListingActions.inactive(candidate)) {
					similar.add(candidate);
					if (similar.size() == 4) {
						break;
					}
				}
			}
			if (!similar.isEmpty()) {
				TextView relatedTitle = activity.text(DeepCopy.t(
						activity.lang, "related"), 17, true);
				relatedTitle.setPadding(activity.dp(4), activity.dp(16), activity.dp(4),
						activity.dp(12));
				content.addView(relatedTitle);
				activity.design().grid(content, similar, 4);
			}
		}
		// The navigation strip is hidden and left empty for unavailable items.
		navigation.setVisibility(unavailable ? View.GONE : View.VISIBLE);
		if (!unavailable) {
			navigation.addView(ProductScreen.navigation(activity, scroll, lead, specCard, desc));
		}
		// The open specs sheet and the dock are refreshed after the body, so the scroll restore
		// sees the final heights.
		fillSpecifications();
		actions();
		restore(anchor);
	}

	/**
	 * Rebuilds the dock. Owners get an inventory button plus edit and price buttons, both disabled
	 * once sold. Everyone else gets a favorite control and one primary button: contact for
	 * references or items without a listing, after-sale for inactive items, buy when READY, and
	 * otherwise updating or retry.
	 */
	private void actions() {
		dock.removeAllViews();
		View favorite;
		if (own()) {
			favorite = InnerControls.icon(activity, "bags",
					MerchantCopy.t(activity, "items"), false,
					() -> MerchantDesk.inventory(activity));
			favorite.setTag("item-own-inventory");
		} else {
			favorite = favorite();
		}
		LinearLayout.LayoutParams favoriteLayout = new LinearLayout.LayoutParams(
				activity.dp(48), activity.dp(48));
		favoriteLayout.rightMargin = activity.dp(10);
		dock.addView(favorite, favoriteLayout);
		String label;
		Runnable action;
		String tag;
		if (own()) {
			Button edit = activity.button(WorkflowCopy.t(activity.lang, "edit"), false,
					() -> MerchantTools.edit(activity, current.optString("platform_listing"), true));
			edit.setTag("item-edit-owned");
			edit.setEnabled(!ListingActions.state(current).equals("sold"));
			Button price = activity.button(WorkflowCopy.t(activity.lang, "priceEdit"), true,
					() -> MerchantTools.price(activity, current));
			price.setTag("item-manage-own");
			price.setEnabled(!ListingActions.state(current).equals("sold"));
			dock.addView(InnerControls.actions(activity, edit, price),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			return;
		}
		if (reference() || !current.has("platform_listing")) {
			label = UiCopy.get(activity.lang, "contact");
			tag = "item-contact";
			action = () -> activity.overlay(SupportScreen.create(activity, current));
		} else if (ListingActions.inactive(current)) {
			label = PlatformCopy.get(activity.lang, "afterSale");
			tag = "item-after-sale";
			action = () -> activity.messenger().open("support", "");
		} else if (state == State.READY) {
			label = PlatformCopy.get(activity.lang, "buy");
			tag = "item-buy";
			action = () -> {
				// The tap handler re-checks the state and inactivity when tapped rather than
				// trusting the state at build time.
				if (state == State.READY && !ListingActions.inactive(current)) {
					activity.inquire(current);
				}
			};
		} else {
			label = DetailExperienceCopy.t(activity.lang,
					state == State.LOADING ? "updating" : "retry");
			action = gallery::retry;
			tag = state == State.LOADING ? "item-buy" : "item-detail-retry";
		}
		Button primary = activity.button(label, true, action);
		primary.setTag(tag);
		primary.setEnabled(state != State.LOADING);
		dock.addView(primary, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	private View favorite() {
		// Favorites a copy whose url is replaced by savedUrl when one was kept, leaving current
		// untouched.
		JSONObject item = copy(current);
		if (!savedUrl.isEmpty()) {
			try {
				item.put("url", savedUrl);
			} catch (JSONException ignored) {
			}
		}
		return FavoriteControl.icon(activity, item, "product");
	}

	/**
	 * Sets the status text by state, falling back to preview for owners and references for
	 * reference items. The refresh button is shown only when the gallery can read, and disabled
	 * while loading. The price card is hidden only when there is no status to show and it holds
	 * nothing besides the status row.
	 */
	private void freshness() {
		if (freshness == null) {
			return;
		}
		String value;
		if (state == State.LOADING) {
			value = DetailExperienceCopy.t(activity.lang, "checking");
		} else if (state == State.STALE) {
			value = DetailExperienceCopy.t(activity.lang, "saved");
		} else if (state == State.UNAVAILABLE) {
			value = DetailExperienceCopy.t(activity.lang, "unavailable");
		} else if (state == State.READY) {
			value = PlatformCopy.get(activity.lang, "live");
		} else if (own()) {
			value = DetailExperienceCopy.t(activity.lang, "preview");
		} else if (reference()) {
			value = ShopCopy.get(activity.lang, "references");
		} else {
			value = "";
		}
		freshness.setText(value);
		refresh.setEnabled(state != State.LOADING);
		boolean showRefresh = gallery.canRead();
		refresh.setVisibility(showRefresh ? View.VISIBLE : View.GONE);
		boolean showStatus = !value.isEmpty() || showRefresh;
		quoteStatus.setVisibility(showStatus ? View.VISIBLE : View.GONE);
		quoteContext.setVisibility(showStatus || quoteContext.getChildCount() > 1
				? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens the specs sheet. specsBody is non-null only while the sheet is open, so
	 * fillSpecifications does nothing otherwise; the dismiss listener clears both fields.
	 */
	private void specifications() {
		specsBody = activity.column();
		specsBody.setTag("product-specs-sheet");
		fillSpecifications();
		specsDialog = NativePages.sheet(activity,
				NativePageCopy.get(activity.lang, "specs"), specsBody);
		specsDialog.setOnDismissListener(dialog -> {
			specsDialog = null;
			specsBody = null;
		});
	}

	private void fillSpecifications() {
		if (specsBody == null) {
			return;
		}
		specsBody.removeAllViews();
		// In LOADING and STALE a note is added above the rows. In UNAVAILABLE, non-owners get only
		// the note and no rows.
		if (state == State.LOADING) {
			activity.note(specsBody, DetailExperienceCopy.t(activity.lang, "checking"));
		} else if (state == State.STALE) {
			activity.note(specsBody, DetailExperienceCopy.t(activity.lang, "saved"));
		} else if (state == State.UNAVAILABLE && !own()) {
			activity.note(specsBody, DetailExperienceCopy.t(
					activity.lang, "unavailable"));
			return;
		}
		ProductScreen.specificationRows(activity, current, specsBody);
		specsBody.addView(ConditionGuide.entry(activity, "specs",
				() -> {
					if (specsDialog != null) {
						specsDialog.dismiss();
					}
				}));
	}

	/**
	 * Returns null when the page is detached, not laid out, or has zero heights or no child;
	 * restore then does nothing. Otherwise it keeps the last section whose top is within 12dp
	 * below the scroll position. Example: tops 0, 400 and 1200 with scrollY 900 give "info" with
	 * offset 500.
	 */
	private Anchor remember() {
		if (!attached || !scroll.isLaidOut() || scroll.getHeight() <= 0
				|| gallery.view.getHeight() <= 0 || scroll.getChildCount() == 0) {
			return null;
		}
		Anchor anchor = new Anchor();
		int offset = scroll.getScrollY();
		for (Map.Entry<String, View> entry : anchors.entrySet()) {
			int top = ProductScreen.anchorTop(scroll, entry.getValue());
			if (top <= offset + activity.dp(12)) {
				anchor.name = entry.getKey();
				anchor.offset = offset - top;
			}
		}
		return anchor;
	}

	/**
	 * Replaces any pending restoration and waits for the next pre-draw, when the rebuilt sections
	 * have their new positions. It then scrolls to the section's new top plus the saved offset,
	 * clamped at zero. postInvalidateOnAnimation requests a frame so the listener fires.
	 */
	private void restore(Anchor anchor) {
		cancelRestore();
		if (anchor == null || !attached) {
			return;
		}
		int request = generation;
		ViewTreeObserver watcher = scroll.getViewTreeObserver();
		observer = watcher;
		// Skipped if another render happened or the user touched the scroll view meanwhile.
		restoration = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The listener removes itself first, so it runs at most once even when it skips
				// the scroll.
				if (watcher.isAlive()) {
					watcher.removeOnPreDrawListener(this);
				}
				observer = null;
				restoration = null;
				if (!attached || request != generation || anchor.epoch != touchEpoch) {
					return true;
				}
				View target = anchors.get(anchor.name);
				if (target != null) {
					scroll.scrollTo(0, Math.max(
							0,
							ProductScreen.anchorTop(scroll, target) + anchor.offset
					));
				}
				return true;
			}
		};
		watcher.addOnPreDrawListener(restoration);
		scroll.postInvalidateOnAnimation();
	}

	/**
	 * Can be called repeatedly. It removes the listener only while its observer is still alive,
	 * and always clears both fields.
	 */
	private void cancelRestore() {
		if (observer != null && observer.isAlive()
				&& restoration != null) {
			observer.removeOnPreDrawListener(restoration);
		}
		observer = null;
		restoration = null;
	}
}
