/*
 * Holds localized UI strings for member detail screens, such as search, empty lists, the card
 * editor and tier finishes, keyed by a short name. Each entry is an array with one string per
 * language. t picks the array column matching a language code and falls back to English for an
 * unknown code. An unknown key comes back unchanged.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class MemberDetailCopy {
    private MemberDetailCopy() {}

    /**
     * Filled once in the static block and read only through t here. Every array must keep six
     * entries in the order of t's language list, or t can index past the end.
     */
    static final Map<String, String[]> words = new HashMap<>();

    static {
        // Columns run simplified Chinese, traditional Chinese, English, Spanish, French and
        // German, matching "cn", "zh", "en", "es", "fr" and "de" in t.
        words.put("search", new String[]{"搜索当前列表", "搜尋目前清單", "Search this list", "Buscar en esta lista", "Rechercher dans la liste", "Liste durchsuchen"});
        words.put("items", new String[]{"条记录", "筆記錄", "records", "registros", "éléments", "Einträge"});
        words.put("noMatch", new String[]{"没有匹配的记录", "沒有相符的記錄", "No matching records", "Sin coincidencias", "Aucun résultat", "Keine passenden Einträge"});
        words.put("searchHint", new String[]{"换一个关键词试试。", "試試其他關鍵字。", "Try another keyword.", "Prueba otra palabra.", "Essayez un autre mot.", "Anderen Suchbegriff versuchen."});
        words.put("historyEmpty", new String[]{"喜欢的东西，慢慢看", "喜歡的好物，慢慢看", "Worth another look", "Para volver a mirar", "À revoir tranquillement", "Einen zweiten Blick wert"});
        words.put("historyBody", new String[]{"你浏览过的商品会出现在这里，方便回来比较。", "你瀏覽過的商品會在這裡，方便回來比較。", "Items you view appear here, ready to compare later.", "Los artículos vistos aparecerán aquí para compararlos.", "Vos articles consultés seront réunis ici pour les comparer.", "Angesehene Artikel erscheinen hier zum späteren Vergleichen."});
        words.put("followingEmpty", new String[]{"和喜欢的商家保持联系", "與喜歡的商家保持聯繫", "Keep your favourite sellers close", "Sigue a tus vendedores favoritos", "Retrouvez vos vendeurs favoris", "Lieblingsanbietern folgen"});
        words.put("followingBody", new String[]{"关注商家后，在这里查看并联系他们。", "關注商家後，可在這裡查看及聯絡。", "Follow a seller to find and contact them here.", "Sigue a un vendedor para encontrarlo y contactarlo aquí.", "Abonnez-vous à un vendeur pour le retrouver ici.", "Nach dem Folgen finden und kontaktieren Sie Anbieter hier."});
        words.put("purchaseEmpty", new String[]{"你的收藏旅程，从这里开始", "你的收藏旅程，由這裡開始", "Your collection journey starts here", "Tu colección empieza aquí", "Votre collection commence ici", "Hier beginnt Ihre Sammlung"});
        words.put("purchaseBody", new String[]{"确认成交后的购买记录会保存在这里；进行中的订单可在订单页查看。", "確認成交的購買記錄會保存在這裡；進行中的訂單可到訂單頁查看。", "Confirmed purchases appear here. View ongoing orders on the orders page.", "Aquí verás compras confirmadas. Los pedidos en curso están en Pedidos.", "Vos achats confirmés sont réunis ici. Les commandes en cours restent dans Commandes.", "Bestätigte Käufe erscheinen hier. Laufende Bestellungen finden Sie unter Bestellungen."});
        words.put("browse", new String[]{"去发现好物", "探索好物", "Explore items", "Explorar artículos", "Découvrir les articles", "Artikel entdecken"});
        words.put("cardHint", new String[]{"你的社群身份，简洁而独特", "你的社群身份，簡潔而獨特", "A small card. Your own identity.", "Tu identidad en una tarjeta.", "Une carte à votre image.", "Eine Karte. Ihre Identität."});
        words.put("nameHint", new String[]{"1–40字，不填写电话或邮箱", "1–40字，請勿填寫電話或電郵", "1–40 characters; no phone or email", "1–40 caracteres; sin teléfono ni correo", "1–40 caractères, sans téléphone ni e-mail", "1–40 Zeichen, ohne Telefon oder E-Mail"});
        words.put("preview", new String[]{"名片预览", "名片預覽", "Card preview", "Vista previa", "Aperçu de la carte", "Kartenvorschau"});
        words.put("themes", new String[]{"名片配色", "名片配色", "Card finish", "Acabado", "Finition", "Kartenfarbe"});
        // rules in MemberConsumptionView also reads this key, so its text appears on the growth
        // rules screen.
        words.put("baseBenefits", new String[]{"所有等级均享：免费照片分析（最多30张）、完整报告、私人档案与社群交流。", "所有等級均享：免費照片分析（最多30張）、完整報告、私人檔案及社群交流。", "Every tier: free photo analysis (up to 30 photos), complete reports, private records and community access.", "Todos los niveles: análisis gratis (hasta 30 fotos), informe completo, archivo privado y comunidad.", "Tous les niveaux : analyse gratuite (30 photos), rapport complet, archives privées et communauté.", "Alle Stufen: kostenlose Fotoanalyse (bis zu 30 Fotos), vollständige Berichte, private Akten und Community."});
        words.put("activeDays", new String[]{"活跃天数", "活躍天數", "Active days", "Días activos", "Jours actifs", "Aktive Tage"});
        words.put("retained", new String[]{"已获等级保留；新升级按当前规则。", "已獲等級保留；新升級按目前規則。", "Your earned tier is retained. New upgrades follow the current rules.", "Se conserva tu nivel obtenido. Los ascensos siguen las nuevas reglas.", "Votre niveau acquis est conservé. Les progressions suivent les nouvelles règles.", "Ihre erreichte Stufe bleibt erhalten. Aufstiege folgen den neuen Regeln."});
        // Finish keys are numbered 0 to 3, one per tier, so callers can build the key from a tier
        // number.
        words.put("tierFinish0", new String[]{"曜黑名片", "曜黑名片", "Onyx card", "Tarjeta ónix", "Carte onyx", "Onyx-Karte"});
        words.put("tierFinish1", new String[]{"解锁象牙名片配色", "解鎖象牙名片配色", "Unlock ivory finish", "Acabado marfil", "Finition ivoire", "Elfenbeinfarbe"});
        words.put("tierFinish2", new String[]{"解锁可可名片配色", "解鎖可可名片配色", "Unlock cocoa finish", "Acabado cacao", "Finition cacao", "Kakaofarbe"});
        words.put("tierFinish3", new String[]{"解锁鎏金名片配色", "解鎖鎏金名片配色", "Unlock gold finish", "Acabado dorado", "Finition dorée", "Goldfarbe"});
    }

    /**
     * A null or unrecognized language gives indexOf -1 and falls back to column 2, English.
     * Example: t("fr", "items") gives index 4, "éléments", while t("ja", "items") gives "records".
     */
    static String t(String language, String key) {
        String[] values = words.get(key);
        // A missing key returns the key itself, so a missing entry shows its key name on screen
        // instead of failing.
        if (values == null) return key;
        // The list is rebuilt on every call, and its order must match the column order of every
        // array in words.
        int index = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(language);
        return values[index >= 0 ? index : 2];
    }
}
