/*
 * Looks up the display text for a marketplace screen label in one of six languages. The language
 * code picks one inner array of words, and the key's position in keys picks the entry within it,
 * so every inner array must list its phrases in exactly the order of keys. For example, text("fr",
 * "retry") finds "fr" at position 4 and "retry" at 25, giving "Réessayer".
 */
package com.garneria.mobile.beta;

import java.util.Arrays;

final class MarketCopy {
  /**
   * The position of each key here is its index into every inner array of words, so adding a key
   * means adding a phrase at the same position in all six arrays.
   */
  static final String[] keys = {
    "publish", "sell", "capture", "gallery", "saved", "history", "following", "published",
    "sold", "bought", "recommend", "clear", "merchants", "follow", "unfollow", "empty",
    "loadError", "requests", "confirmed", "price", "color", "size", "material", "cover",
    "draft", "retry", "preview", "next", "offShelf", "inReview", "historyHint", "shortHint"
  };

  /**
   * There is one inner array per language, in the order of the codes listed in text; the English
   * array sits at position 2, which text uses as its fallback.
   */
  static final String[][] words = {
    {"发布", "卖闲置", "拍照鉴定", "相册鉴定", "我的收藏", "历史浏览", "我的关注", "我发布的", "我卖出的", "我买到的", "猜你喜欢", "清空浏览记录", "浏览商家", "关注", "取消关注", "暂无记录", "当前列表连接失败，资料已保留，请重试。", "审核申请", "后台已确认成交", "成交价", "颜色", "尺寸 / 规格", "材质", "封面", "草稿箱", "重试", "预览商品", "下一步", "已下架", "审核中", "只保存本账号近 90 天浏览的商品，可随时清空。", "卖闲置或提交照片分析"},
    {"發佈", "賣閒置", "拍照鑑定", "相冊鑑定", "我的收藏", "歷史瀏覽", "我的關注", "我發佈的", "我賣出的", "我買到的", "猜你喜歡", "清空瀏覽記錄", "瀏覽商家", "關注", "取消關注", "暫無記錄", "目前清單連線失敗，資料已保留，請重試。", "審核申請", "後台已確認成交", "成交價", "顏色", "尺寸 / 規格", "材質", "封面", "草稿箱", "重試", "預覽商品", "下一步", "已下架", "審核中", "只保存本帳號近 90 天瀏覽的商品，可隨時清空。", "賣閒置或提交照片分析"},
    {"Post", "Sell an item", "Camera check", "Photo check", "My favourites", "Recently viewed", "Following", "My listings", "Sold", "Purchased", "You may like", "Clear history", "Browse sellers", "Follow", "Unfollow", "No records yet", "This list could not connect. Your details are preserved. Please retry.", "Review requests", "Sale confirmed by staff", "Sale price", "Colour", "Size / specifications", "Material", "Cover", "Drafts", "Retry", "Preview item", "Next", "Off shelf", "Under review", "Only your account’s last 90 days of item views are saved. Clear them anytime.", "Sell an item or submit photos for analysis"},
    {"Publicar", "Vender", "Cámara", "Analizar fotos", "Favoritos", "Vistos recientemente", "Siguiendo", "Mis anuncios", "Vendidos", "Comprados", "Quizá te guste", "Borrar historial", "Ver vendedores", "Seguir", "Dejar de seguir", "Sin registros", "No se pudo conectar. Tus datos se conservan. Reintenta.", "Solicitudes de revisión", "Venta confirmada por el equipo", "Precio de venta", "Color", "Tamaño / medidas", "Material", "Portada", "Borradores", "Reintentar", "Vista previa", "Siguiente", "Retirado", "En revisión", "Se guardan tus vistas de los últimos 90 días. Puedes borrarlas.", "Vender o analizar fotos"},
    {"Publier", "Vendre", "Appareil photo", "Analyser des photos", "Favoris", "Vus récemment", "Abonnements", "Mes annonces", "Vendus", "Achats", "Pour vous", "Effacer l’historique", "Voir les vendeurs", "Suivre", "Ne plus suivre", "Aucun résultat", "Connexion impossible. Vos données sont conservées. Réessayez.", "Demandes d’examen", "Vente confirmée par l’équipe", "Prix de vente", "Couleur", "Taille / dimensions", "Matière", "Couverture", "Brouillons", "Réessayer", "Aperçu", "Suivant", "Retiré", "En cours d’examen", "Seules vos consultations des 90 derniers jours sont conservées. Effacez-les à tout moment.", "Vendre ou analyser des photos"},
    {"Veröffentlichen", "Verkaufen", "Kamera", "Fotos prüfen", "Favoriten", "Zuletzt angesehen", "Gefolgt", "Meine Angebote", "Verkauft", "Gekauft", "Für Sie", "Verlauf löschen", "Anbieter ansehen", "Folgen", "Entfolgen", "Keine Einträge", "Keine Verbindung. Ihre Angaben bleiben gespeichert. Bitte erneut versuchen.", "Prüfanträge", "Verkauf vom Team bestätigt", "Verkaufspreis", "Farbe", "Größe / Maße", "Material", "Titelbild", "Entwürfe", "Erneut versuchen", "Vorschau", "Weiter", "Nicht im Verkauf", "In Prüfung", "Nur Ihre Artikelaufrufe der letzten 90 Tage werden gespeichert. Jederzeit löschbar.", "Verkaufen oder Fotos analysieren"}
  };

  static String text(String language, String key) {
    // A null or unlisted language yields -1 and falls through to English; a null key also yields
    // -1, so the method returns null.
    int column = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(language);
    int row = Arrays.asList(keys).indexOf(key);
    // Unknown keys are shown as-is; unknown languages fall back to English
    return row < 0 ? key : words[column >= 0 ? column : 2][row];
  }

  /**
   * Private so the class holds only static lookups and is never instantiated.
   */
  private MarketCopy() { }
}
