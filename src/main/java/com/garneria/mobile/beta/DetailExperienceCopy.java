/*
 * Supplies localized interface text for the item detail screen: a formatted photo counter and a
 * set of fixed status, label and action strings. Both methods pass six per-language candidates to
 * DetailCopy.choose, which does the language selection. No state is kept here, so calls can come
 * in any order.
 */
package com.garneria.mobile.beta;

import java.util.Locale;

final class DetailExperienceCopy {
    /**
     * String.format fills the template chosen for the language with index and total in that order;
     * with "en", index 2 and total 5 the result is "Photo 2 of 5". Digits are formatted with the
     * device's default locale rather than the language argument, so the two can differ.
     */
    static String photo(String language, int index, int total) {
        return String.format(Locale.getDefault(), DetailCopy.choose(language, "照片 %d / %d", "照片 %d / %d", "Photo %d of %d", "Foto %d de %d", "Photo %d sur %d", "Foto %d von %d"), index, total);
    }

    /**
     * Candidates are passed in a fixed order: Simplified Chinese, Traditional Chinese, English,
     * Spanish, French, German. A new key must supply all six in that order.
     */
    static String t(String language, String key) {
        switch (key) {
            case "updating": return DetailCopy.choose(language, "正在更新商品资料…", "正在更新商品資料…", "Updating item details…", "Actualizando los datos del artículo…", "Actualisation des détails de l’article…", "Artikeldaten werden aktualisiert…");
            case "checking": return DetailCopy.choose(language, "正在确认价格与在售状态", "正在確認價格與在售狀態", "Checking price and availability", "Comprobando precio y disponibilidad", "Vérification du prix et de la disponibilité", "Preis und Verfügbarkeit werden geprüft");
            // "saved" and "savedBadge" describe the state where stored details are shown without a
            // fresh price or availability.
            case "saved": return DetailCopy.choose(language, "显示已保存资料，价格与在售状态尚未更新。", "顯示已儲存資料，價格與在售狀態尚未更新。", "Showing saved details. Price and availability have not been refreshed.", "Datos guardados. El precio y la disponibilidad no se han actualizado.", "Détails enregistrés. Le prix et la disponibilité n’ont pas été actualisés.", "Gespeicherte Angaben. Preis und Verfügbarkeit wurden nicht aktualisiert.");
            case "dossier": return DetailCopy.choose(language, "商品档案 · 成色与行情", "商品檔案 · 成色與行情", "Product dossier · condition and market", "Ficha del artículo · estado y mercado", "Fiche produit · état et marché", "Artikeldossier · Zustand und Markt");
            case "photos": return DetailCopy.choose(language, "商品照片", "商品照片", "Item photos", "Fotos del artículo", "Photos de l’article", "Artikelfotos");
            case "preview": return DetailCopy.choose(language, "商家商品预览", "商家商品預覽", "Seller item preview", "Vista previa del vendedor", "Aperçu vendeur", "Artikelvorschau für Verkäufer");
            case "full": return DetailCopy.choose(language, "查看大图", "查看大圖", "Open full photo", "Abrir foto completa", "Ouvrir la photo", "Großes Foto öffnen");
            case "readMore": return DetailCopy.choose(language, "展开完整说明", "展開完整說明", "Read full description", "Leer la descripción completa", "Lire la description complète", "Vollständige Beschreibung lesen");
            case "readLess": return DetailCopy.choose(language, "收起说明", "收起說明", "Show less", "Mostrar menos", "Réduire", "Weniger anzeigen");
            case "emptyPhotos": return DetailCopy.choose(language, "暂无照片", "暫無照片", "No photos", "Sin fotos", "Aucune photo", "Keine Fotos");
            case "savedBadge": return DetailCopy.choose(language, "未更新", "未更新", "Saved", "Guardado", "Enregistré", "Gespeichert");
            case "unavailableBadge": return DetailCopy.choose(language, "暂不可用", "暫不可用", "Unavailable", "No disponible", "Indisponible", "Nicht verfügbar");
            case "retry": return DetailCopy.choose(language, "重新加载资料", "重新載入資料", "Reload item details", "Recargar los datos", "Recharger les détails", "Artikeldaten neu laden");
            case "unavailable": return DetailCopy.choose(language, "此商品目前无法查看，请重新加载或咨询平台客服。", "此商品目前無法查看，請重新載入或諮詢平台客服。", "This item is currently unavailable. Reload it or contact platform support.", "Este artículo no está disponible. Vuelve a cargarlo o contacta con atención al cliente.", "Cet article est actuellement indisponible. Rechargez-le ou contactez l’assistance.", "Dieser Artikel ist derzeit nicht verfügbar. Erneut laden oder den Support kontaktieren.");
            // An unmatched key is returned as is, so a typo shows up as raw key text rather than
            // an error; a null key throws NullPointerException from the switch.
            default: return key;
        }
    }

    private DetailExperienceCopy() { }
}
