/*
 * Holds the localized copy for seller trust details: each key maps to six strings in a fixed
 * language order, and t picks one by language code. MerchantTools uses the tier, "completed" and
 * "views" entries to label the seller metrics line.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class MerchantTrustCopy {
/**
 * Each array position matches the index of its language code in t's list: cn, zh, en, es, fr, de.
 * Every row here has six entries; a new language needs that list and every row extended together,
 * or t would index past a row's end.
 */
static final Map<String,String[]> w=new HashMap<>();static{
w.put("title",new String[]{"商家经营档案","商家經營檔案","Seller record","Ficha del vendedor","Fiche du vendeur","Anbieterprofil"});
// The four tier keys, tier0 to tier3, match the 0..3 clamp in MerchantTools.seller, which builds
// "tier" plus the number.
w.put("tier0",new String[]{"新入驻","新入駐","New seller","Nuevo vendedor","Nouveau vendeur","Neuer Anbieter"});
w.put("tier1",new String[]{"成长商家","成長商家","Growing seller","En crecimiento","En progression","Wachsender Anbieter"});
w.put("tier2",new String[]{"成熟商家","成熟商家","Established seller","Consolidado","Établi","Etablierter Anbieter"});
w.put("tier3",new String[]{"资深商家","資深商家","Experienced seller","Experimentado","Expérimenté","Erfahrener Anbieter"});
w.put("onSale",new String[]{"在售商品","在售商品","On sale","En venta","En vente","Im Verkauf"});
w.put("sold",new String[]{"已确认售出","已確認售出","Confirmed sales","Ventas confirmadas","Ventes confirmées","Bestätigte Verkäufe"});
w.put("completed",new String[]{"已完成交易","已完成交易","Completed orders","Pedidos completados","Commandes terminées","Abgeschlossene Aufträge"});
w.put("buyers",new String[]{"不同成交买家","不同成交買家","Distinct buyers","Compradores distintos","Acheteurs distincts","Verschiedene Käufer"});
w.put("views",new String[]{"90天有效浏览","90天有效瀏覽","90-day effective views","Visitas efectivas, 90 días","Vues effectives sur 90 jours","Effektive Aufrufe in 90 Tagen"});
w.put("qualified",new String[]{"商家入驻已审核","商家入駐已審核","Seller application approved","Solicitud aprobada","Inscription approuvée","Anbieterantrag genehmigt"});
w.put("individual",new String[]{"个人卖家","個人賣家","Individual seller","Particular","Vendeur particulier","Privatanbieter"});
w.put("basis",new String[]{"诚信与经营依据","誠信與經營依據","Trust and trading evidence","Datos de confianza","Éléments de confiance","Vertrauensgrundlagen"});
// This is explanatory text only; no tier is computed in this class.
w.put("basisBody",new String[]{
"等级依据平台已完成订单、不同买家和经营时长计算，不是正品或诚信保证。售后申请本身不代表商家过错。",
"等級按平台已完成訂單、不同買家及經營日數計算，並非正品或誠信保證。售後申請本身不代表商家過錯。",
"Tiers use completed platform orders, distinct buyers and trading history. They do not guarantee authenticity or honesty. An aftersales request alone does not establish fault.",
"Los niveles usan pedidos completados, compradores distintos y antigüedad. No garantizan autenticidad ni honestidad. Una solicitud posventa no prueba una falta.",
"Le niveau dépend des commandes terminées, des acheteurs distincts et de l’ancienneté. Il ne garantit ni authenticité ni honnêteté. Une demande SAV ne prouve pas une faute.",
"Stufen basieren auf abgeschlossenen Aufträgen, verschiedenen Käufern und Handelsdauer. Sie garantieren weder Echtheit noch Ehrlichkeit. Ein Servicefall allein belegt kein Fehlverhalten."});
// This describes how views are deduplicated; nothing here counts or filters views.
w.put("viewBasis",new String[]{
"登录买家的浏览按商品、账号和香港自然日去重；排除卖家自己。仅从接入后开始统计。",
"登入買家的瀏覽按商品、帳號及香港自然日去重，排除賣家本人；只由接入後開始統計。",
"Signed-in buyer views, deduplicated per item, account and Hong Kong day; seller self-views excluded. Collected since activation.",
"Visitas de compradores con sesión, una por artículo, cuenta y día de Hong Kong. Se excluye al vendedor. Desde la activación.",
"Vues des acheteurs connectés, dédupliquées par article, compte et jour de Hong Kong. Vues du vendeur exclues. Depuis l’activation.",
"Angemeldete Käufer: je Artikel, Konto und Hongkong-Tag einmal; Eigenaufrufe ausgeschlossen. Erfassung ab Aktivierung."});
w.put("rules",new String[]{"商家等级规则","商家等級規則","Seller tier rules","Reglas de nivel","Règles des niveaux","Regeln der Anbieter-Stufen"});
w.put("days",new String[]{"经营天数","經營日數","Trading days","Días de actividad","Jours d’activité","Handelstage"});
w.put("aftersales",new String[]{"售后处理中","售後處理中","Open aftersales","Posventa en curso","SAV en cours","Offene Servicefälle"});
w.put("review",new String[]{"售后处理中，升级资格需复核","售後處理中，升級資格須覆核","Open aftersales: upgrade eligibility needs review","Posventa abierta: ascenso sujeto a revisión","SAV en cours : progression à réexaminer","Servicefall offen: Aufstieg wird geprüft"});
w.put("appeal",new String[]{"数据纠错与申诉","資料更正與申訴","Correct data or appeal","Corregir datos o apelar","Rectification ou recours","Datenkorrektur oder Einspruch"});
}
/**
 * An unknown key returns the key itself, e.g. t("en","missing") gives "missing". An unknown or
 * null language falls back to index 2 (English), because indexOf then returns -1: t("ja","sold")
 * gives "Confirmed sales", while t("fr","tier1") gives "En progression".
 */
static String t(String l,String k){String[] row=w.get(k);if(row==null)return k;int i=Arrays.asList("cn","zh","en","es","fr","de").indexOf(l);return row[i>=0?i:2];}
}
