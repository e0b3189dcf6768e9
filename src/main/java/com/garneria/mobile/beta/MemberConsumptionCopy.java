/*
 * Holds the membership screen's display text: a fixed table of keyed strings, each with six
 * translations, filled once when the class loads and looked up by key and locale code. The static
 * initializer calls put for every entry, and put rejects any entry without exactly six values. t
 * returns one translation and falls back to English for an unrecognised locale. keys exposes the
 * full key set in declaration order, so callers can enumerate or check coverage without touching
 * the map.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static-only holder; it cannot be instantiated and holds no per-call state, so every caller sees
 * the same table.
 */
final class MemberConsumptionCopy {
  /**
   * Key to six translations in the column order cn, zh, en, es, fr, de, matching the locale list
   * in t. LinkedHashMap keeps keys in the order put added them, which is the order keys()
   * iterates. If a key were put twice, the later array would replace the earlier one but keep the
   * key's first position.
   */
  private static final Map<String, String[]> COPY = new LinkedHashMap<>();

  static {
    // Runs once at class load. If any row fails put's six-value check, the
    // IllegalArgumentException escapes the static initializer as an ExceptionInInitializerError,
    // and every later use of the class fails. A new or edited row must therefore keep all six
    // columns, in order: Simplified Chinese, Traditional Chinese, English, Spanish, French,
    // German.
    put("growth", "成长积分", "成長積分", "Growth points", "Puntos de crecimiento", "Points de progression", "Wachstumspunkte");
    put("ownTier", "个人等级", "個人等級", "Personal tier", "Nivel personal", "Niveau personnel", "Eigene Stufe");
    put("benefitTier", "当前礼遇等级", "目前禮遇等級", "Current benefit tier", "Nivel de ventajas actual", "Niveau d’avantages actuel", "Aktuelle Vorteilsstufe");
    // A label only; the remaining distance is shown alongside it by the caller, as this text holds
    // no number or placeholder.
    put("next", "距下一个人等级", "距下一個人等級", "To your next personal tier", "Hasta tu próximo nivel personal", "Avant votre prochain niveau personnel", "Bis zur nächsten eigenen Stufe");
    put("top", "已达最高个人等级", "已達最高個人等級", "Highest personal tier reached", "Máximo nivel personal alcanzado", "Niveau personnel maximal atteint", "Höchste eigene Stufe erreicht");
    put("retained", "旧制已得等级保留；新升级按成长积分。", "舊制已得等級保留；新升級按成長積分。", "Your earned legacy tier is retained. New upgrades use growth points.", "Se conserva el nivel anterior obtenido. Los ascensos usan puntos.", "Votre ancien niveau acquis est conservé. Les progressions utilisent les points.", "Die früher erreichte Stufe bleibt erhalten. Aufstiege richten sich nach Punkten.");
    // Sits beside "retained"; both assure that the existing tier is kept, and this one also says
    // check-in and family actions are not yet open.
    put("notReady", "积分升级准备中，当前等级保留。新签到与亲友操作待接入后开放。", "積分升級準備中，目前等級保留。新簽到及親友操作待接入後開放。", "The points upgrade is being prepared; your current tier is retained. New check-ins and family actions open after connection.", "La actualización está en preparación; se conserva tu nivel. Los registros y acciones familiares se habilitarán al conectar.", "La mise à jour se prépare ; votre niveau est conservé. Pointage et partage seront disponibles après raccordement.", "Die Punkteumstellung wird vorbereitet; Ihre Stufe bleibt erhalten. Check-in und Familienaktionen folgen nach Anbindung.");
    put("checkin", "今日签到", "今日簽到", "Check in today", "Registro de hoy", "Pointer aujourd’hui", "Heute einchecken");
    put("checked", "今日已签到", "今日已簽到", "Checked in today", "Registro realizado", "Pointage effectué", "Heute eingecheckt");
    put("streak", "连续签到", "連續簽到", "Current check-in streak", "Racha de registros", "Série de pointages", "Check-in-Serie");
    // The two Chinese columns are identical here and in a few other rows, but each is still
    // required so that indices stay aligned.
    put("todayAward", "今日可得", "今日可得", "Today’s award", "Puntos de hoy", "Points du jour", "Heutige Punkte");
    // Unit word only, with no count inside it; the caller places the number next to it, for
    // example after the streak length.
    put("dayUnit", "天", "天", "days", "días", "jours", "Tage");
    put("growthRules", "如何累积成长", "如何累積成長", "How growth adds up", "Cómo acumular puntos", "Comment cumuler des points", "So sammeln Sie Punkte");
    // Fixed text, not computed: 120 base points per day, and a daily base total of 350 from the
    // seventh consecutive day. Any rule change must be edited by hand in all six columns, along
    // with the worked figures in "example".
    put("checkinRule", "每日基础120分；连续第7天起每日基础合计350分。漏签仅重置连续天数，已得积分保留。", "每日基礎120分；連續第7天起每日基礎合計350分。漏簽僅重設連續天數，已得積分保留。", "Daily base: 120 points. From consecutive day 7, the daily base totals 350. A missed day resets only the streak; earned points remain.", "Base diaria: 120 puntos. Desde el séptimo día consecutivo, el total base diario es 350. Faltar reinicia solo la racha; los puntos se conservan.", "Base quotidienne : 120 points. Dès le 7e jour consécutif, le total de base quotidien est de 350. Un jour manqué remet seulement la série à zéro ; les points restent.", "Tägliche Basis: 120 Punkte. Ab dem 7. Tag in Folge beträgt die tägliche Basis insgesamt 350. Ein ausgelassener Tag setzt nur die Serie zurück; Punkte bleiben.");
    // One base point per HKD 1 of verified net settled spend, before the multiplier. For example,
    // HKD 500 net gives 500 base points, which the effective multiplier then scales.
    put("purchaseRule", "已核实的净结算消费每HKD 1计1基本成长分，再按生效倍率入账；退款、撤销及待核实部分不计入。", "已核實的淨結算消費每HKD 1計1基本成長分，再按生效倍率入帳；退款、撤銷及待核實部分不計入。", "Verified net settled purchases earn 1 base growth point per HKD 1, then the effective multiplier applies. Refunds, reversals and unverified amounts are excluded.", "Las compras netas liquidadas y verificadas suman 1 punto base por HKD 1, con el multiplicador vigente. Se excluyen reembolsos, anulaciones e importes sin verificar.", "Les achats nets réglés et vérifiés rapportent 1 point de base par HKD 1, puis le multiplicateur applicable. Remboursements, annulations et montants non vérifiés sont exclus.", "Verifizierte, netto abgerechnete Käufe bringen 1 Basispunkt je HKD 1; danach gilt der aktuelle Faktor. Erstattungen, Stornos und ungeprüfte Beträge zählen nicht.");
    // The figures follow from "checkinRule" and "thresholds". With an unbroken streak, days 1–6
    // give 6 × 120 = 720, and days 7–290 give 284 × 350 = 99,400, for 100,120 ≥ 100,000; at 289
    // days the total is only 99,770. At a flat 120, 834 × 120 = 100,080, while 833 × 120 = 99,960.
    // At six check-ins a week the streak never reaches day 7, so 834 / 6 = 139 weeks, about 2.7
    // years.
    put("example", "仅按基础签到：连续290天可达银级；若每次均按120分计，需834次。以每周签6天、间隔1天为例，约2.7年；次数不等于自然日，实际时间取决于签到节奏。", "僅按基礎簽到：連續290天可達銀級；若每次均按120分計，需834次。以每週簽6天、間隔1天為例，約2.7年；次數不等於自然日，實際時間取決於簽到節奏。", "Using base check-ins alone: 290 consecutive days reach Silver. At 120 points each, it takes 834 check-ins. For example, six days on and one day off each week takes about 2.7 years. Check-in count is not elapsed days; timing depends on the pattern.", "Solo con registros base: 290 días consecutivos alcanzan Plata. A 120 puntos cada uno, hacen falta 834 registros. Por ejemplo, seis días de registro y uno de descanso por semana requieren unos 2,7 años. Los registros no son días transcurridos; el tiempo depende del ritmo.", "Avec les seuls pointages de base : 290 jours consécutifs atteignent Argent. À 120 points chacun, il en faut 834. Par exemple, six jours de pointage puis un jour de pause par semaine prennent environ 2,7 ans. Le nombre de pointages diffère des jours écoulés ; la durée dépend du rythme.", "Nur mit Basis-Check-ins: 290 Tage in Folge führen zu Silber. Bei je 120 Punkten sind 834 Check-ins nötig. Zum Beispiel dauern sechs Check-in-Tage und ein Pausentag pro Woche etwa 2,7 Jahre. Check-in-Anzahl und vergangene Tage sind verschieden; die Dauer hängt vom Rhythmus ab.");
    // The digit grouping follows each language column (comma, period or space), so the same
    // thresholds appear differently per locale. Changing a threshold means editing every column
    // and rechecking the arithmetic in "example".
    put("thresholds", "等级仅按成长积分：0 / 100,000 / 500,000 / 2,000,000。无订单数量或入会时长门槛。积分不兑现、不返现。", "等級僅按成長積分：0 / 100,000 / 500,000 / 2,000,000。無訂單數量或入會時長門檻。積分不兌現、不返現。", "Tier thresholds: 0 / 100,000 / 500,000 / 2,000,000 growth points. No order-count or membership-age requirement. Points have no cash or cashback value.", "Umbrales: 0 / 100.000 / 500.000 / 2.000.000 puntos. Sin mínimo de pedidos ni antigüedad. Los puntos no son dinero ni reembolso.", "Seuils : 0 / 100 000 / 500 000 / 2 000 000 points. Aucun minimum de commandes ou d’ancienneté. Les points ne valent ni espèces ni remboursement.", "Stufengrenzen: 0 / 100.000 / 500.000 / 2.000.000 Punkte. Keine Mindestbestellzahl oder Mitgliedsdauer. Punkte haben keinen Geld- oder Cashback-Wert.");
    put("multiplier", "成长倍率", "成長倍率", "Growth multiplier", "Multiplicador de puntos", "Multiplicateur de points", "Punktefaktor");
    put("pending", "待入账", "待入帳", "Pending credit", "Pendiente de abono", "En attente de crédit", "Ausstehende Gutschrift");
    put("pendingBody", "结算、退款或金额核实完成后再确认积分；未确认金额不会预先计入等级。", "結算、退款或金額核實完成後再確認積分；未確認金額不會預先計入等級。", "Points are confirmed after settlement, return and amount checks. Unconfirmed amounts do not count toward a tier.", "Los puntos se confirman tras revisar liquidación, devoluciones e importes. Las cantidades sin confirmar no cuentan para el nivel.", "Les points sont confirmés après vérification du règlement, des retours et du montant. Les montants non confirmés ne comptent pas pour le niveau.", "Punkte werden nach Prüfung von Abrechnung, Rückgaben und Betrag bestätigt. Unbestätigte Beträge zählen nicht zur Stufe.");
    // A trailing fragment with no count inside it. The Chinese columns begin with a measure word,
    // so the caller must put the pending record count directly before this text.
    put("records", "笔待核实记录", "筆待核實記錄", "records awaiting review", "registros por revisar", "dossiers à vérifier", "zu prüfende Einträge");
    put("family", "亲友礼遇", "親友禮遇", "Family & friends", "Familia y amistades", "Proches et amis", "Familie und Freunde");
    // Gold invites 2 and Black invites 3; these counts are fixed in the text in every column and
    // must be kept in step with whatever seat limits are shown elsewhere.
    put("familyRule", "金级可邀请2位亲友，黑级可邀请3位，共享对应倍率与服务。每人的个人等级、积分、账户及隐私独立；受赠权益不能再次赠送。", "金級可邀請2位親友，黑級可邀請3位，共享對應倍率及服務。每人的個人等級、積分、帳戶及私隱獨立；受贈權益不能再次贈送。", "Gold may invite 2 people and Black 3 to share its multiplier and services. Personal tiers, points, accounts and privacy stay separate. Received benefits cannot be gifted onward.", "Oro puede invitar a 2 personas y Negro a 3 para compartir multiplicador y servicios. Niveles personales, puntos, cuentas y privacidad son independientes. No se pueden volver a regalar ventajas recibidas.", "Or peut inviter 2 proches et Noir 3 pour partager multiplicateur et services. Niveaux personnels, points, comptes et confidentialité restent séparés. Les avantages reçus ne se transmettent pas.", "Gold kann 2 und Schwarz 3 Personen Faktor und Services teilen lassen. Eigene Stufen, Punkte, Konten und Privatsphäre bleiben getrennt. Empfangene Vorteile sind nicht weitergebbar.");
    put("familyPrivacy", "仅分享礼遇，不公开亲友的积分、消费或私人档案。", "僅分享禮遇，不公開親友的積分、消費或私人檔案。", "Share benefits without exposing anyone’s points, purchases or private records.", "Se comparten ventajas sin mostrar puntos, compras ni archivos privados.", "Partagez les avantages sans dévoiler points, achats ou archives privées.", "Vorteile teilen, ohne Punkte, Käufe oder private Akten offenzulegen.");
    put("invite", "创建亲友邀请", "建立親友邀請", "Create invitation", "Crear invitación", "Créer une invitation", "Einladung erstellen");
    put("accept", "接受邀请", "接受邀請", "Accept invitation", "Aceptar invitación", "Accepter l’invitation", "Einladung annehmen");
    put("share", "分享邀请", "分享邀請", "Share invitation", "Compartir invitación", "Partager l’invitation", "Einladung teilen");
    put("revoke", "撤销礼遇", "撤銷禮遇", "Revoke benefits", "Revocar ventajas", "Révoquer les avantages", "Vorteile widerrufen");
    put("cancelInvite", "撤销邀请", "撤銷邀請", "Revoke invitation", "Revocar invitación", "Révoquer l’invitation", "Einladung widerrufen");
    put("inviteNote", "创建后由你主动分享；系统不会自动发送消息。对方登录自己的账户并接受后生效。", "建立後由你主動分享；系統不會自動發送訊息。對方登入自己的帳戶並接受後生效。", "You choose how to share the invitation. No message is sent automatically. It takes effect after the other person signs in to their own account and accepts.", "Tú eliges cómo compartirla. No se envía ningún mensaje automáticamente. Se activa cuando la otra persona inicia sesión en su cuenta y acepta.", "Vous choisissez comment la partager. Aucun message n’est envoyé automatiquement. Elle prend effet après connexion du proche à son propre compte et acceptation.", "Sie teilen die Einladung selbst. Es wird keine Nachricht automatisch gesendet. Sie gilt erst nach Anmeldung im eigenen Konto und Annahme.");
    // Two separate limits: up to 365 days of benefits, and 7 days to accept an invitation.
    put("inviteDuration", "礼遇最长365天，邀请须在7天内接受。到期、撤销或主会员资格变化可结束共享。", "禮遇最長365天，邀請須在7天內接受。到期、撤銷或主會員資格變化可終止共享。", "Benefits last up to 365 days; accept within 7 days. Expiry, revocation or a change in the principal member’s eligibility may end sharing.", "Las ventajas duran hasta 365 días; acepta en 7 días. La caducidad, revocación o un cambio de elegibilidad del titular pueden finalizar el acceso.", "Avantages pendant 365 jours au maximum ; acceptation sous 7 jours. Expiration, révocation ou changement d’éligibilité du membre principal peuvent mettre fin au partage.", "Vorteile gelten höchstens 365 Tage; Annahme innerhalb von 7 Tagen. Ablauf, Widerruf oder geänderte Berechtigung des Hauptmitglieds können das Teilen beenden.");
    // Explains that an invitation code is shown only once and tells the member to revoke the seat
    // before creating another.
    put("codeUnavailable", "邀请已建立，但代码只在首次响应显示。请在席位列表撤销后重新创建。", "邀請已建立，但代碼僅在首次回應顯示。請在席位清單撤銷後重新建立。", "The invitation exists, but its code is shown only in the first response. Revoke it in the seat list before creating another.", "La invitación existe, pero el código solo aparece en la primera respuesta. Revócala en la lista antes de crear otra.", "L’invitation existe, mais son code n’apparaît que dans la première réponse. Révoquez-la dans la liste avant d’en créer une autre.", "Die Einladung besteht, ihr Code wird aber nur einmal angezeigt. Vor einer neuen Einladung diesen Eintrag in der Liste widerrufen.");
    put("close", "关闭", "關閉", "Close", "Cerrar", "Fermer", "Schließen");
    put("suspended", "共享暂不可用", "共享暫不可用", "Sharing currently unavailable", "Acceso compartido no disponible", "Partage actuellement indisponible", "Teilen derzeit nicht verfügbar");
    put("acceptBy", "接受邀请期限", "接受邀請期限", "Accept by", "Aceptar antes del", "À accepter avant le", "Annehmen bis");
    put("validUntil", "礼遇到期日", "禮遇到期日", "Benefits expire", "Las ventajas caducan el", "Expiration des avantages", "Vorteile gültig bis");
    // Input-validation message for a short or incomplete invitation code.
    put("invalidToken", "请输入完整的邀请代码。", "請輸入完整的邀請代碼。", "Enter the complete invitation code.", "Introduce el código de invitación completo.", "Saisissez le code d’invitation complet.", "Vollständigen Einladungscode eingeben.");
    // Differs from "error" below: this asks the user to keep the page open, while "error" says the
    // invitation code is kept.
    put("actionError", "操作未完成，请保留此页重试。", "操作未完成，請保留此頁重試。", "The action was not completed. Keep this page open and retry.", "No se completó la acción. Mantén esta página abierta y reintenta.", "L’action n’a pas abouti. Gardez cette page ouverte et réessayez.", "Die Aktion wurde nicht abgeschlossen. Seite geöffnet lassen und erneut versuchen.");
    put("token", "邀请代码", "邀請代碼", "Invitation code", "Código de invitación", "Code d’invitation", "Einladungscode");
    put("cancel", "取消", "取消", "Cancel", "Cancelar", "Annuler", "Abbrechen");
    put("confirmRevoke", "撤销后，对方恢复其个人礼遇；双方积分及私人资料保持独立。", "撤銷後，對方恢復其個人禮遇；雙方積分及私人資料保持獨立。", "After revocation, the other person keeps their personal benefits. Both people’s points and private records remain separate.", "Al revocar, la otra persona conserva sus ventajas personales. Los puntos y datos privados siguen separados.", "Après révocation, le proche conserve ses avantages personnels. Points et dossiers privés restent séparés.", "Nach Widerruf bleiben die eigenen Vorteile der anderen Person bestehen. Punkte und private Daten bleiben getrennt.");
    put("emptySeats", "暂无亲友席位记录", "暫無親友席位記錄", "No family seats yet", "Aún no hay plazas", "Aucune place pour le moment", "Noch keine Familienplätze");
    put("person", "亲友", "親友", "Family member", "Persona invitada", "Proche", "Eingeladene Person");
    put("active", "已生效", "已生效", "Active", "Activo", "Actif", "Aktiv");
    put("invited", "待接受", "待接受", "Awaiting acceptance", "Pendiente de aceptar", "En attente d’acceptation", "Annahme ausstehend");
    put("expired", "已到期", "已到期", "Expired", "Caducado", "Expiré", "Abgelaufen");
    put("revoked", "已撤销", "已撤銷", "Revoked", "Revocado", "Révoqué", "Widerrufen");
    put("received", "已接受的共享礼遇", "已接受的共享禮遇", "Received shared benefits", "Ventajas compartidas recibidas", "Avantages partagés reçus", "Empfangene geteilte Vorteile");
    put("leave", "退出共享礼遇", "退出共享禮遇", "Leave shared benefits", "Dejar las ventajas compartidas", "Quitter les avantages partagés", "Geteilte Vorteile verlassen");
    put("pendingSettlement", "结算待核实", "結算待核實", "Settlement awaiting verification", "Liquidación por verificar", "Règlement à vérifier", "Abrechnung wird geprüft");
    put("pendingReturn", "退款或退货核实中", "退款或退貨核實中", "Return or refund under review", "Devolución o reembolso en revisión", "Retour ou remboursement à vérifier", "Rückgabe oder Erstattung wird geprüft");
    put("pendingFx", "换算金额待核实", "換算金額待核實", "Converted amount awaiting verification", "Conversión por verificar", "Montant converti à vérifier", "Umgerechneter Betrag wird geprüft");
    put("pendingReview", "记录待核实", "記錄待核實", "Record awaiting verification", "Registro por verificar", "Dossier à vérifier", "Eintrag wird geprüft");
    put("services", "服务礼遇", "服務禮遇", "Service benefits", "Ventajas de servicio", "Avantages de service", "Servicevorteile");
    put("priority", "普通咨询优先处理", "一般查詢優先處理", "Priority for general enquiries", "Prioridad en consultas generales", "Priorité aux demandes générales", "Vorrang für allgemeine Anfragen");
    put("advisor", "顾问对接", "顧問對接", "Advisor coordination", "Atención de asesor", "Accompagnement par un conseiller", "Beraterkontakt");
    put("standard", "标准咨询服务", "標準查詢服務", "Standard enquiry service", "Atención estándar", "Service de demandes standard", "Regulärer Anfrageservice");
    put("serviceNote", "按实际顾问排班与服务范围处理，不承诺即时回复。退款、安全与投诉按同等保障及风险优先级处理。", "按實際顧問排班及服務範圍處理，不承諾即時回覆。退款、安全及投訴按同等保障及風險優先級處理。", "Subject to actual advisor availability and service scope; no instant-response promise. Refunds, safety and complaints keep the same protections and risk priority.", "Según disponibilidad real y alcance del servicio; sin promesa de respuesta inmediata. Reembolsos, seguridad y reclamaciones mantienen iguales garantías y prioridad por riesgo.", "Selon les disponibilités réelles et le périmètre du service, sans réponse instantanée promise. Remboursements, sécurité et réclamations gardent les mêmes protections et priorités de risque.", "Nach tatsächlicher Beraterverfügbarkeit und Leistungsumfang, ohne Sofortantwort-Zusage. Erstattungen, Sicherheit und Beschwerden behalten gleiche Schutzrechte und risikobezogene Priorität.");
    // Tells the user that swiping the tier preview is only a preview and leaves the personal tier
    // unchanged.
    put("preview", "权益预览，滑动不会改变个人等级。", "權益預覽，滑動不會改變個人等級。", "Benefits preview; swiping does not change your personal tier.", "Vista previa; deslizar no cambia tu nivel personal.", "Aperçu des avantages ; balayer ne change pas votre niveau personnel.", "Vorteilsvorschau; Wischen ändert Ihre eigene Stufe nicht.");
    put("error", "操作未完成，请重试；邀请代码仍保留。", "操作未完成，請重試；邀請代碼仍保留。", "The action was not completed. Please retry; your invitation code is kept.", "No se completó la acción. Reintenta; se conserva el código.", "L’action n’a pas abouti. Réessayez ; votre code est conservé.", "Die Aktion wurde nicht abgeschlossen. Erneut versuchen; der Code bleibt erhalten.");
    // Generic label for a feature that is not yet open.
    put("unavailable", "暂未开放", "暫未開放", "Not available yet", "Aún no disponible", "Pas encore disponible", "Noch nicht verfügbar");
  }

  /**
   * The only way entries enter COPY. The key appears in the exception message, so a failed load
   * names the offending row. Values arrive as a varargs array built by each call, so rows do not
   * share arrays.
   */
  private static void put(String key, String... values) {
    // Checking the count here keeps t's index lookups within range: any index 0–5 is valid for
    // every stored row.
    if (values.length != 6) throw new IllegalArgumentException(key);
    COPY.put(key, values);
  }

  /**
   * Looks up the key first, then matches the locale exactly against the six codes. For example,
   * t("fr", "close") gives index 4, "Fermer". t("ja", "close"), t("FR", "close") and t("en-US",
   * "close") all give -1 and fall back to index 2, "Close". A null locale also yields -1, so it
   * gets English too.
   */
  static String t(String locale, String key) {
    String[] values = COPY.get(key);
    // Unknown keys fail loudly instead of falling back, so a misspelled key shows up as an
    // exception rather than a blank label, whatever the locale.
    if (values == null) throw new IllegalArgumentException("Unknown membership copy: " + key);
    // Matching is case-sensitive and exact. The position in this list is the column index, so it
    // must stay in the same order as the columns in every put call.
    int index = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(locale);
    // English is the fallback column; only codes outside the list reach it.
    return values[index >= 0 ? index : 2];
  }

  /**
   * Returns a read-only view of the live key set, in declaration order. Calling remove or add on
   * it throws UnsupportedOperationException. The keys are all added during class load, so the set
   * is the same on every call.
   */
  static Set<String> keys() {
    return Collections.unmodifiableSet(COPY.keySet());
  }

  /**
   * Blocks instantiation; every member is static and reached through the class.
   */
  private MemberConsumptionCopy() {}
}
