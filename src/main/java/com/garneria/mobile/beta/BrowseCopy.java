/*
 * Supplies the catalogue screen's text in six language variants. Each method passes them to
 * DetailCopy.choose, which picks one for the given language. Counted strings are filled in
 * afterwards with String.format.
 */
package com.garneria.mobile.beta;

import java.util.Locale;

/** Localized catalogue strings. */
final class BrowseCopy {
    private BrowseCopy() {}
    /**
     * Arguments run simplified Chinese, traditional Chinese, English, Spanish, French, German. The
     * same order holds in every method here.
     */
    static String title(String language) {
        return DetailCopy.choose(language, "精选目录", "精選目錄", "The edit",
                "La selección", "La sélection", "Die Auswahl");
    }
    static String count(String language, int shown, int total) {
        // Digits are formatted with the device's default locale, not with the language argument.
        // The first placeholder takes shown and the second takes total, so Showing 20 of 57 prints
        // shown=20, total=57.
        return String.format(Locale.getDefault(), DetailCopy.choose(language,
                "已显示 %d / 本次匹配 %d 款", "已顯示 %d / 本次符合 %d 款", "Showing %d of %d loaded matches",
                "Mostrando %d / %d coincidencias cargadas", "Affichage : %d / %d résultats chargés",
                "%d / %d geladene Treffer angezeigt"), shown, total);
    }
    static String refreshing(String language) {
        return DetailCopy.choose(language, "正在更新目录…", "正在更新目錄…", "Refreshing catalogue…",
                "Actualizando catálogo…", "Actualisation du catalogue…", "Katalog wird aktualisiert…");
    }
    static String more(String language, int count) {
        // count fills the single placeholder, giving View 12 more when count is 12.
        return String.format(Locale.getDefault(), DetailCopy.choose(language, "继续浏览 %d 款",
                "繼續瀏覽 %d 款", "View %d more", "Ver %d más", "Voir %d de plus",
                "Weitere %d ansehen"), count);
    }
    static String cached(String language) {
        // The notice for when the list comes from saved data rather than a fresh load.
        return DetailCopy.choose(language,
                "当前显示已保存资料，购买前请刷新并确认在售状态。",
                "目前顯示已儲存資料，購買前請重新整理並確認在售狀態。",
                "Showing saved items. Refresh and confirm availability before buying.",
                "Artículos guardados. Actualiza y confirma la disponibilidad antes de comprar.",
                "Articles enregistrés. Actualisez et confirmez la disponibilité avant l’achat.",
                "Gespeicherte Artikel. Vor dem Kauf aktualisieren und Verfügbarkeit bestätigen.");
    }
    static String loaded(String language) {
        // A caption telling users that listings and style references are labelled apart, matching
        // the kind badge each card shows.
        return DetailCopy.choose(language,
                "浏览本次已载入资料 · 在售商品与款式参考分别标示",
                "瀏覽本次已載入資料 · 在售商品與款式參考分開標示",
                "Browse loaded items · listings and style references are labelled",
                "Artículos cargados · anuncios y referencias identificados",
                "Articles chargés · annonces et références distinctes",
                "Geladene Artikel · Angebote und Stilreferenzen gekennzeichnet");
    }
}
