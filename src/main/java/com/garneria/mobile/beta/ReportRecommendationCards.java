/*
 * Builds a card of related products from a report payload's professional_profile, showing a row
 * only for items that pass valid, and adds the card to root only when at least one row was built.
 * Each row shows an image, a title of up to three lines, an optional price and a button that opens
 * the product.
 */
package com.garneria.mobile.beta;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportRecommendationCards {
    private ReportRecommendationCards() {
    }
    /**
     * The url must equal the fixed address built from this item's own id, while the image only has
     * to match the pattern with any 32-hex id.
     */
    static boolean valid(JSONObject item) {
        String id=item.optString("id");
        return id.matches("[a-f0-9]{32}") && "published".equals(item.optString("state"))
                && item.optBoolean("public_available")
                && item.optString("url").equals("https://www.shop.example/app-market/item.php?id="+id+"&lang=cn")
                && item.optString("image").matches("https://www[.]shop[.]example/app-market/image[.]php\\?id=[a-f0-9]{32}");
    }

    static void render(MainActivity activity, LinearLayout root, JSONObject payload) {
        JSONObject profile=payload.optJSONObject("professional_profile");
        JSONObject products=profile==null?null:profile.optJSONObject("related_products");
        // Payloads without this exact version string show no card at all.
        if(products==null||!"garneria-report-products-1".equals(products.optString("version"))) return;
        JSONArray items=products.optJSONArray("items"); if(items==null) return;
        LinearLayout card=activity.card(); card.setTag("report-related-products"); card.setBackground(ShopStyle.bg(activity,0xfffff4bd,20));
        card.addView(activity.text("SHOP / SELECTED FOR YOU",10,true));
        card.addView(activity.text(DetailCopy.choose(activity.lang,"相关在售商品","相關在售商品","Related products","Productos relacionados","Produits associés","Passende Produkte"),20,true));
        int shown=0;
        // Only the first three array positions are examined, so an invalid item there is skipped
        // without pulling in a fourth.
        for(int index=0;index<Math.min(3,items.length()); index++) {
            JSONObject item=items.optJSONObject(index); if(item==null||!valid(item)) continue; shown++;
            LinearLayout row=activity.card(); LinearLayout inner=new LinearLayout(activity); inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.addView(activity.image(item.optString("image"),104),new LinearLayout.LayoutParams(activity.dp(92),activity.dp(104)));
            LinearLayout content=activity.column(); content.setPadding(activity.dp(14),0,0,0);
            TextView title=activity.text(item.optString("title"),15,true); title.setMaxLines(3); content.addView(title);
            String amount=item.optString("amount"); String currency=item.optString("currency");
            // The price is shown only for up to 8 integer digits with up to 2 decimals, a listed
            // currency and a value above zero; "0.00" passes the pattern but fails the last test,
            // leaving the row without a price.
            if(amount.matches("(?:0|[1-9][0-9]{0,7})(?:[.][0-9]{1,2})?") && currency.matches("CNY|HKD|TWD|USD|EUR|GBP|JPY") && Double.parseDouble(amount)>0) {
                content.addView(DisplayMoney.price(activity,currency,amount,17,true));
            }
            content.addView(activity.button(DetailCopy.choose(activity.lang,"查看商品","查看商品","View product","Ver producto","Voir le produit","Produkt ansehen"),false,() -> activity.product(item)));
            // Rows are added to card before it is known whether card will be shown.
            inner.addView(content,new LinearLayout.LayoutParams(0,-2,1)); row.addView(inner); activity.addCard(card,row);
        }
        if(shown>0) activity.addCard(root,card);
    }
}
