/*
 * Supplies the shop's interface text in six languages from fixed tables, with no instances or
 * state beyond two static arrays. The static get call first finds the language code's position in
 * a fixed list and the key's position in KEYS, then reads WORDS at that row and column. For
 * example, get("fr", "tabShop") finds row 4 and column 25 and returns "Parcourir". A key that is
 * not found (including null) comes back unchanged. An unmatched language code, including null or a
 * different letter case such as "FR", reads the English row at index 2.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;

/**
 * Holds only static data and one lookup, so callers use it through the class name and nothing is
 * ever constructed.
 */
final class ShopCopy {
    /**
     * The position of each key is the column used in every row of WORDS, so all 28 keys must stay
     * in this order. A new key needs a matching string added at the same position in all six rows.
     * Otherwise get either reads the wrong text or throws ArrayIndexOutOfBoundsException for keys
     * at the end.
     */
    static final String[] KEYS = {"hero","sub","consign","consignNote","consignAction","process","serviceNote","start","all","available","references","select","fresh","consult","series","brand","explore","aiHelp","sellHelp","journal","caption","intro","review","terms","tabHome","tabShop","filters","noResults"};
    /**
     * The row order must match the language list inside get: 0 is "cn" (simplified characters), 1
     * is "zh" (traditional characters), 2 is "en", 3 is "es", 4 is "fr" and 5 is "de". Row 2 also
     * serves as the fallback for any other language code, so it must always be complete. Adding a
     * language means adding a row here and its code at the same position in that list.
     */
    static final String[][] WORDS = {
        {"好东西，值得下一次心动","选款 · 寄卖 · 照片分析","平台寄卖","让闲置，遇见新的主人","去寄卖","拍照提交 → 核对资料 → 确认寄卖","先提交照片与资料，审核后联系你。费用、报价、配送及寄卖条件需逐件确认；提交不是直接上架，也不表示平台已收货。","开始提交","全部","在售商品","款式参考","为你精选","看看下一件心动","确认实物后报价","查看系列","热门品牌","选购指南","查看照片细节与风险提示","上传照片，提交审核","选购与日常","GARNERIA · 二手时尚","你的闲置，也值得被喜欢","资料核对","确认服务条件","发现","逛逛","筛选当前目录","当前目录没有匹配项。可换一个品牌或联系客服找款。"},
        {"好東西，值得下一次心動","選款 · 寄賣 · 照片分析","平台寄賣","讓閒置，遇見新的主人","去寄賣","拍照提交 → 核對資料 → 確認寄賣","先提交照片與資料，審核後聯絡你。費用、報價、配送及寄賣條件需逐件確認；提交不是直接上架，也不表示平台已收貨。","開始提交","全部","在售商品","款式參考","為你精選","看看下一件心動","確認實物後報價","查看系列","熱門品牌","選購指南","查看照片細節與風險提示","上傳照片，提交審核","選購與日常","GARNERIA · 二手時尚","你的閒置，也值得被喜歡","資料核對","確認服務條件","發現","逛逛","篩選目前目錄","目前目錄沒有匹配項。可換一個品牌或聯絡客服找款。"},
        {"Good finds. A new chapter.","Discover · Consign · Photo review","Consign with us","Give your favourites a new home","Start","Photos → Review → Agreement","Submit photos and details first. We contact you after review. Fees, quotes, delivery and consignment terms are agreed per item. This is not instant listing or proof we hold the item.","Submit details","All","For sale","Style references","Selected for you","Find your next favourite","Quote after item confirmation","Explore the series","Popular brands","Buying guides","Photo details and risk notes","Photos first, then review","Style & everyday care","GARNERIA · Pre-owned style","Your favourites deserve another chapter","Details review","Agree service terms","Discover","Browse","Filter this catalogue","No matching item in this catalogue. Try another brand or ask support to find a style."},
        {"Buenos hallazgos. Otra historia.","Explora · Consigna · Revisa fotos","Consignación","Una nueva vida para tus piezas","Comenzar","Fotos → Revisión → Acuerdo","Envía fotos y datos. Te contactamos tras revisarlos. Precio, gastos, envío y condiciones se acuerdan por artículo. No es publicación inmediata ni prueba de recepción.","Enviar datos","Todo","En venta","Referencias","Para ti","Tu próximo favorito","Cotización tras confirmar la pieza","Ver la serie","Marcas","Guías de compra","Detalles y riesgos en fotos","Fotos y revisión","Estilo y cuidado","GARNERIA · Segunda mano","Tus piezas merecen otra historia","Revisar datos","Acordar condiciones","Descubrir","Explorar","Filtrar catálogo","Sin coincidencias. Prueba otra marca o consulta al equipo."},
        {"De belles pièces. Un nouveau chapitre.","Découvrir · Déposer · Revoir les photos","Dépôt-vente","Une nouvelle vie pour vos pièces","Commencer","Photos → Examen → Accord","Envoyez photos et informations. Nous vous contactons après examen. Prix, frais, livraison et conditions sont convenus par article. Ce n’est ni une mise en vente immédiate ni une preuve de réception.","Envoyer les détails","Tout","En vente","Références","Pour vous","Votre prochain coup de cœur","Devis après confirmation de l’article","Voir la collection","Marques","Guides d’achat","Détails et risques sur photo","Photos puis examen","Style et entretien","GARNERIA · Seconde main","Vos pièces méritent une autre histoire","Examen des détails","Convenir des conditions","Découvrir","Parcourir","Filtrer le catalogue","Aucun résultat. Essayez une autre marque ou contactez l’équipe."},
        {"Gute Stücke. Ein neues Kapitel.","Entdecken · Kommission · Fotoprüfung","Kommissionsverkauf","Ein neues Zuhause für Ihre Stücke","Starten","Fotos → Prüfung → Vereinbarung","Fotos und Angaben zuerst senden. Wir kontaktieren Sie nach der Prüfung. Preis, Gebühren, Versand und Bedingungen werden pro Artikel vereinbart. Kein sofortiges Angebot oder Nachweis des Wareneingangs.","Angaben senden","Alle","Im Verkauf","Stilreferenzen","Für Sie ausgewählt","Ihr nächstes Lieblingsstück","Angebot nach Artikelbestätigung","Serie ansehen","Marken","Kaufratgeber","Fotodetails und Risikohinweise","Fotos, dann Prüfung","Stil und Pflege","GARNERIA · Secondhand","Ihre Stücke verdienen ein neues Kapitel","Angaben prüfen","Bedingungen vereinbaren","Entdecken","Stöbern","Katalog filtern","Kein Treffer. Andere Marke versuchen oder den Support fragen."}
    };
    // Unknown keys are returned as-is; unknown languages fall back to English.
    static String get(String lang, String key) { int li = java.util.Arrays.asList(new String[]{"cn","zh","en","es","fr","de"}).indexOf(lang), ki = java.util.Arrays.asList(KEYS).indexOf(key); if (ki < 0) return key; return WORDS[li >= 0 ? li : 2][ki]; }
    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private ShopCopy(){}
}
