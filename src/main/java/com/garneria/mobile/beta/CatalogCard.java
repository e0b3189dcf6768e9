/*
 * Builds one catalogue grid card and refills it for each item. The constructor lays out a media
 * frame holding the caller's image with a kind badge over it, then brand, a two-line title, a
 * condition and size line, and a price. bind writes an item's fields into those views and keeps
 * the item, so a tap opens that item's product page. A card can be bound again for a different
 * item.
 */
package com.garneria.mobile.beta;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Catalog grid cell: image with kind badge, brand, title, condition and size, price. */
final class CatalogCard extends LinearLayout {
    /**
     * Supplied by the caller, so image loading stays outside this class.
     */
    final ImageView image;
    private final MainActivity activity;
    private final TextView type, brand, title, price, metadata;
    /**
     * Null until the first bind. Taps before then do nothing.
     */
    private JSONObject item;

    CatalogCard(MainActivity host, ImageView loadedImage) {
        super(host); activity = host; image = loadedImage; setOrientation(VERTICAL);
        setTag("catalog-item"); setBackground(CommerceUi.surface(host, 0xffffffff, 10, true));
        setClipToOutline(true); setFocusable(true);
        FrameLayout frame = new AdaptiveUi.Media(host, .96f, 208); frame.setTag("catalog-item-media");
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(0xffffffff);
        image.setPadding(host.dp(9), host.dp(9), host.dp(9), host.dp(9));
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        type = host.text("", 9, true); type.setPadding(host.dp(6), host.dp(4), host.dp(6), host.dp(4));
        // The badge is added after the image, so it draws on top of it at the top-start corner
        // with 8dp insets.
        type.setTag("catalog-item-kind"); FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(-2, -2, Gravity.START|Gravity.TOP);
        badge.leftMargin = host.dp(8); badge.topMargin = host.dp(8); frame.addView(type, badge);
        addView(frame);
        LinearLayout info = host.column(); info.setPadding(host.dp(11), host.dp(10), host.dp(11), host.dp(13));
        brand = host.text("", 10, true); brand.setTag("catalog-item-brand"); brand.setTextColor(0xff66636e); brand.setLetterSpacing(.055f); brand.setSingleLine(); brand.setEllipsize(TextUtils.TruncateAt.END); info.addView(brand);
        // Title minimum and maximum are both two lines, so cards keep the same height whatever the
        // title length.
        title = host.text("", 13, false); title.setTag("catalog-item-title"); title.setTextColor(0xff211f24); title.setMaxLines(2); title.setMinLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLineSpacing(host.dp(2), 1); title.setPadding(0, host.dp(5), 0, host.dp(6)); info.addView(title);
        metadata = host.text("", 10, false); metadata.setTag("catalog-item-metadata"); metadata.setTextColor(0xff66636e); metadata.setSingleLine(); metadata.setEllipsize(TextUtils.TruncateAt.END); metadata.setPadding(0, 0, 0, host.dp(7)); info.addView(metadata);
        price = host.text("", 15, true); price.setTag("catalog-item-price"); info.addView(price);
        addView(info);
        setOnClickListener(view -> { if (item != null) host.product(item); });
    }

    /** Fills the card from a catalog item; references show the series label instead of a price. */
    void bind(JSONObject value) {
        // The price view is unbound first, because rebinding a reused card may skip binding when
        // the new item has no amount or is a reference.
        DisplayMoney.unbind(price); item = value;
        boolean reference = value.optString("kind").equals("reference");
        type.setText(ShopCopy.get(activity.lang, reference ? "references" : "available"));
        type.setTextColor(0xff211f24);
        type.setBackground(CommerceUi.surface(activity, reference ? 0xfff6f7fa : 0xfffff4bd, 4, false));
        brand.setText(MaisonCommerce.brandLabel(value.optString("brand")));
        title.setText(MaisonCommerce.itemCaption(value));
        String condition = ExperienceScreens.clean(ProductPresentation.value(value, "condition"));
        String size = ExperienceScreens.clean(ProductPresentation.value(value, "size"));
        // "unsure" shows no condition. Other values are looked up under the "condition_" prefix.
        if (condition.equals("unsure")) condition = "";
        else if (!condition.isEmpty()) condition = PlatformCopy.get(activity.lang, "condition_" + condition);
        // Joins the two parts with " · " only when both exist. Condition empty with size "M" gives
        // "M", and an empty result hides the line.
        String facts = condition.isEmpty() ? size : size.isEmpty() ? condition : condition + " · " + size;
        metadata.setText(facts); metadata.setContentDescription(facts);
        metadata.setVisibility(facts.isEmpty() ? GONE : VISIBLE);
        String amount = value.optString("amount");
        // References always show the series label. Listings without an amount show the quote text,
        // and the rest are formatted by the activity.
        price.setText(reference ? ShopCopy.get(activity.lang, "series")
                : amount.isEmpty() ? RefinedCopy.t(activity.lang, "quote") : activity.shopMoney(value.optString("currency"), amount));
        if (!reference && !amount.isEmpty()) DisplayMoney.bind(activity, price, value.optString("currency"), amount);
        // Grey marks a missing amount. A reference that has an amount keeps dark text.
        price.setTextColor(amount.isEmpty() ? 0xff66636e : 0xff211f24);
        image.setContentDescription(ProductPresentation.title(value));
        // Uses the raw brand, not the folded label, and keeps the trailing separator even when
        // facts is empty.
        setContentDescription(value.optString("brand") + " " + ProductPresentation.title(value) + " · " + type.getText() + " · " + facts);
    }
}
