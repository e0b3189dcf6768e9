/*
 * Maps a label key and a locale code to fixed UI text. KEYS gives the column index and the
 * locale's position in get()'s list picks the row of WORDS.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;

final class NativePageCopy {

  /**
   * Every row of WORDS holds twelve entries in this same order, so adding a key means adding a
   * word to all six rows.
   */
  static final String[] KEYS = {"item", "specs", "article", "save",
    "swipe", "photoGrid", "photoMenu", "review", "settings", "account",
    "description", "photos"};
  /**
   * Row order follows get()'s locale list: cn, zh, en, es, fr, de.
   */
  static final String[][] WORDS = {
    {"商品详情", "商品参数", "资讯正文", "存草稿",
      "左右滑动查看照片", "添加实物照片",
      "长按拖动调整顺序，第一张为封面；点 ⋯ 打开菜单",
      "提交后由平台审核，确认实物和报价后再成交。", "设置", "我的",
      "商品描述", "商品照片"},
    {"商品詳情", "商品參數", "資訊內文", "存草稿",
     "左右滑動查看照片", "添加實物照片",
     "長按拖動調整順序，第一張為封面；點 ⋯ 打開選單",
     "提交後由平台審核，確認實物和報價後再成交。", "設定", "我的",
     "商品描述", "商品照片"},
    {"Item details", "Specifications", "Journal", "Save draft",
      "Swipe through photos", "Add item photos",
      "Hold and drag to reorder. First photo is the cover; tap ⋯ for actions.",
      "The platform reviews your request. Item and quote are confirmed before a sale.",
      "Settings", "Account", "Description", "Item photos"},
    {"Artículo", "Características", "Artículo del blog", "Guardar",
     "Desliza para ver las fotos", "Añadir fotos reales",
     "Mantén pulsado y arrastra. La primera es la portada; ⋯ abre las opciones.",
     "La plataforma revisa la solicitud. Confirma la pieza y el precio antes de comprar.",
     "Ajustes", "Mi cuenta", "Descripción", "Fotos"},
    {"Détail de l’article", "Caractéristiques", "Journal", "Enregistrer",
     "Balayez les photos", "Ajouter des photos réelles",
     "Appui long et glisser pour trier. La première est la couverture ; ⋯ ouvre les actions.",
     "La plateforme examine la demande. Article et prix à confirmer avant la vente.",
     "Réglages", "Mon compte", "Description", "Photos"},
    {"Artikeldetails", "Produktdaten", "Journal", "Speichern",
     "Durch Fotos wischen", "Artikelfotos hinzufügen",
     "Foto halten und ziehen. Erstes Foto ist Titelbild; ⋯ öffnet Aktionen.",
     "Die Plattform prüft die Anfrage. Artikel und Preis werden vor dem Verkauf bestätigt.",
     "Einstellungen", "Mein Konto", "Beschreibung", "Artikelfotos"}
  };

  private NativePageCopy() {
  }

  static String get(String locale, String key) {
    int word = Arrays.asList(KEYS).indexOf(key);
    // An unknown key is returned unchanged instead of failing.
    if (word < 0) return key;
    // An unknown or null locale gives -1, which Math.max turns into row 0, so get("it", "save")
    // returns the first row's save label.
    int group = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(locale);
    return WORDS[Math.max(0, group)][word];
  }
}
