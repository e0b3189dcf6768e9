/*
 * Builds the product page card that explains trade protection in the reader's language and links
 * out to a page about it. create takes a card from ProductScreen.section and adds a captioned
 * title, a muted summary and a tappable row whose action opens the address built by url. All copy
 * comes from DetailCopy.choose with six variants in the same order, so the text and the link's
 * language code stay in step for a given activity.lang.
 */
package com.garneria.mobile.beta;

import android.widget.LinearLayout;
import android.widget.TextView;

/** Native presentation and localized copy for the trade protection entry. */
final class ProductProtection {
    static LinearLayout create(MainActivity activity) {
        LinearLayout section = ProductScreen.section(activity);
        // The tags on the section and on the row are lookup handles for these views and are not
        // displayed.
        section.setTag("product-trade-protection");
        section.addView(AtelierUi.caption(activity, title(activity.lang), "shield"));

        TextView summary = activity.text(summary(activity.lang), 13, false);
        summary.setTextColor(0xff66636e);
        summary.setLineSpacing(activity.dp(3), 1f);
        MaisonUi.gap(section, summary, 8);

        // url(activity.lang) is evaluated inside the lambda, so the link uses the language in
        // effect when the row is tapped, not when it was built.
        LinearLayout details = NativePages.row(
            activity,
            details(activity.lang),
            "",
            "",
            () -> activity.openExternal(url(activity.lang)));
        details.setTag("product-trade-protection-link");
        MaisonUi.gap(section, details, 6);
        return section;
    }

    static String url(String lang) {
        // The query value is picked with the same six-slot order as the copy below, so the opened
        // page matches the language of the shown text.
        return "https://www.shop.example/trade-protection/?lang=" + DetailCopy.choose(lang,
            "cn", "zh", "en", "es", "fr", "de");
    }

    private static String title(String lang) {
        return DetailCopy.choose(lang,
            "平台交易担保与正品保障",
            "平台交易擔保與正品保障",
            "Transaction and authenticity protection",
            "Protección de la transacción y garantía de autenticidad",
            "Protection de la transaction et garantie d’authenticité",
            "Transaktionsschutz und Echtheitsgarantie");
    }

    private static String summary(String lang) {
        return DetailCopy.choose(lang,
            "VESTRA 运营公司北风贸易公司为平台确认的订单提供交易担保与正品保障，并负责处理售后及真伪争议。",
            "VESTRA 營運公司北風貿易公司為平台確認的訂單提供交易擔保與正品保障，並負責處理售後及真偽爭議。",
            "VESTRA’s operator, Northwind Trading Company, backs platform-confirmed transactions, guarantees authenticity and handles after-sales requests and authenticity disputes for those orders.",
            "Northwind Trading Company, con sede en Hong Kong, protege las transacciones y garantiza la autenticidad en los pedidos confirmados por la plataforma. También se encarga de la posventa y de las controversias de autenticidad.",
            "Northwind Trading Company, établie à Hong Kong, protège les transactions et garantit l’authenticité des articles pour les commandes confirmées par la plateforme. Elle prend en charge le service après-vente et les litiges sur l’authenticité.",
            "Northwind Trading Company mit Sitz in Hongkong bietet Transaktionsschutz und Echtheitsgarantie für plattformbestätigte Bestellungen und bearbeitet Kundendienstfälle und Echtheitsstreitigkeiten.");
    }

    private static String details(String lang) {
        return DetailCopy.choose(lang,
            "查看交易保障", "查看交易保障", "View transaction protection",
            "Ver la protección de la compra", "Voir la protection de la transaction",
            "Transaktionsschutz ansehen");
    }

    private ProductProtection() {}
}
