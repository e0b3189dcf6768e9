/*
 * Builds two membership views for an Android screen from a privileges JSON object. The signature
 * card shows a tier's name, saved-space and finish counts, and finish swatches, with an action
 * that runs a caller-supplied callback only once the member has reached that tier. The growth card
 * lists ways to earn growth points, with their point values. Views are built in code with helpers
 * from MaisonMembership, AccountEdition, ShopStyle and SocialUi. Each localized string goes
 * through w, which passes a language code plus six fixed translations in the order Simplified
 * Chinese, Traditional Chinese, English, Spanish, French, German.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class MemberPrivileges {

    /**
     * Forwards its arguments unchanged to MaisonMembership.t, so every call site here must keep
     * the same six-translation argument order.
     */
    static String w(String code, String simplified, String traditional,
                    String english, String spanish, String french,
                    String german) {
        return MaisonMembership.t(
                code, simplified, traditional, english, spanish, french, german);
    }

    /**
     * Private constructor; the class only offers static view builders.
     */
    private MemberPrivileges() { }

    /**
     * Returns a new card each call and keeps no state. customize is invoked only from the action's
     * click listener, and that listener is attached only when the tier is not locked.
     */
    static View signature(Activity activity, String language, JSONObject privileges,
                          int tierId, Runnable customize) {
        LinearLayout card = MaisonMembership.col(activity);
        card.setTag("club-signature-preview");
        // The member's own tier is clamped to 0..3 before comparing, so a stored tier of 5 counts
        // as 3 and a missing "tier" key counts as 0. For example, with no key, every tierId above
        // 0 is locked; with tier 2, tierId 3 is locked and tierIds 0 to 2 are not.
        boolean locked = tierId > Math.max(0, Math.min(3, privileges.optInt("tier")));
        card.setPadding(
                MaisonMembership.dp(activity, 20), MaisonMembership.dp(activity, 20),
                MaisonMembership.dp(activity, 20), MaisonMembership.dp(activity, 18));
        // Tier 3 starts its diagonal gradient from a slightly different dark tone than other
        // tiers; all tiers end on the same colour.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{(tierId == 3 ? 0xff302e36 : 0xff39363d), 0xff211f24});
        background.setCornerRadius(MaisonMembership.dp(activity, 22));
        background.setStroke(MaisonMembership.dp(activity, 1), 0xff72613b);
        card.setBackground(background);

        TextView brand = MaisonMembership.text(activity, language, w(language, "GARNERIA · 我的会员名片", "GARNERIA · 我的會員名片", "GARNERIA / MEMBER SIGNATURE",
                "GARNERIA / TU TARJETA", "GARNERIA / VOTRE CARTE",
                "GARNERIA / IHRE PROFILKARTE"), 10, true);
        brand.setLetterSpacing(0.12f);
        brand.setTextColor(0xffffd940);
        card.addView(brand);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout details = MaisonMembership.col(activity);
        TextView tierName = MaisonMembership.text(activity, language,
                MaisonMembership.tier(activity, language, tierId), 24, true);
        tierName.setTextColor(0xffffffff);
        details.addView(tierName);
        // The caption combines two counts from the privileges object, the saved-space limit and
        // the number of finish styles for this tier. For example, a limit of 20 with 3 styles
        // gives "20 saved spaces · 3 card finishes" in English.
        TextView caption = MaisonMembership.text(activity, language,
                MaisonMembership.savedLimit(privileges, tierId) + " " + w(language, "个收藏席位", "個收藏席位", "saved spaces",
                "favoritos", "favoris", "Favoriten") + " · " +
                MaisonMembership.finishStyles(privileges, tierId).length() + " " + w(language, "款名片配色", "款名片配色", "card finishes",
                "estilos", "styles de carte", "Kartenstile"), 11, false);
        caption.setTextColor(0xffd6d0bd);
        // MaisonMembership.space places the caption under the tier name with a spacing value of 7;
        // the same helper lays out the later rows of the card.
        MaisonMembership.space(activity, details, caption, 7);
        // Zero width with weight 1 lets the text column take all width left over beside the fixed
        // 52×62 dp insignia.
        top.addView(details, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        MaisonMembership.Insignia insignia =
                new MaisonMembership.Insignia(activity, tierId);
        top.addView(insignia, new LinearLayout.LayoutParams(
                MaisonMembership.dp(activity, 52), MaisonMembership.dp(activity, 62)));
        MaisonMembership.space(activity, card, top, 17);
        // finishStyles is read a second time here, so the swatch count matches the count shown in
        // the caption.
        JSONArray styles = MaisonMembership.finishStyles(privileges, tierId);
        LinearLayout swatches = new LinearLayout(activity);
        swatches.setGravity(Gravity.CENTER_VERTICAL);
        swatches.setTag("club-card-finish-swatches");
        for (int swatchIndex = 0; swatchIndex < styles.length(); swatchIndex++) {
            String style = styles.optString(swatchIndex);
            // Start and end colours are chosen by style name, and names not listed fall back to
            // defaults. "onyx" has no start entry and uses the default start colour, and "gold"
            // has no end entry and uses the default end colour. An unknown name gets both defaults
            // but still gets its own tag.
            int start = style.equals("gold") ? 0xffe8b831 :
                    style.equals("cocoa") ? 0xff96674b : style.equals("ivory") ? 0xfff4ead2 : 0xff424236;
            View swatch = new View(activity);
            GradientDrawable swatchShape = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{start, style.equals("onyx") ? 0xff25251e :
                            style.equals("ivory") ? 0xffd9c9a5 :
                                    style.equals("cocoa") ? 0xff5d3b2b : 0xffffe581});
            swatchShape.setCornerRadius(MaisonMembership.dp(activity, 5));
            swatchShape.setStroke(MaisonMembership.dp(activity, 1), 0xffa89156);
            swatch.setBackground(swatchShape);
            // Each swatch is tagged with its style name, so a finish list containing the same name
            // twice produces two views with the same tag.
            swatch.setTag("club-card-finish-" + style);
            // The swatches are hidden from accessibility services; the card's content description
            // carries the spoken summary instead.
            swatch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(
                    MaisonMembership.dp(activity, 32), MaisonMembership.dp(activity, 20));
            swatchParams.rightMargin = MaisonMembership.dp(activity, 9);
            swatches.addView(swatch, swatchParams);
        }
        MaisonMembership.space(activity, card, swatches, 14);
        TextView finishName = MaisonMembership.text(activity, language,
                MemberDetailCopy.t(language, "tierFinish" + tierId), 11, false);
        finishName.setTextColor(0xffe7d7a9);
        MaisonMembership.space(activity, card, finishName, 8);
        // When locked, the label explains how to unlock; otherwise it invites the member to
        // customise the card.
        String actionLabel = locked ? w(language, "解锁此等级后，开放对应名片样式", "解鎖此等級後，開放對應名片樣式", "Unlock this tier to use its card finishes",
                "Desbloquea el nivel para usar sus estilos",
                "Débloquez ce niveau pour utiliser ses styles",
                "Stufe freischalten und Kartenstile nutzen")
                : w(language, "设置我的社群名片", "設定我的社群名片", "Personalise my member card",
                "Personalizar mi tarjeta", "Personnaliser ma carte",
                "Meine Profilkarte gestalten");
        TextView action = MaisonMembership.text(activity, language,
                actionLabel + (locked ? "" : "  →"), 12, true);
        action.setTextColor(0xffffdc4d);
        // The minimum height keeps the action row at least 44 dp tall, whatever the text length.
        action.setMinHeight(MaisonMembership.dp(activity, 44));
        action.setGravity(Gravity.CENTER_VERTICAL);
        MaisonMembership.space(activity, card, action, 11);
        // Without this check a locked tier would still open customisation; when locked the action
        // stays a plain, unfocusable label.
        if (!locked) {
            action.setOnClickListener(view -> customize.run());
            action.setFocusable(true);
        }
        // The content description uses actionLabel without the arrow, so screen readers hear only
        // the tier name and the label.
        card.setContentDescription(tierName.getText() + ". " + actionLabel);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = MaisonMembership.dp(activity, 16);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Builds the list of ways to earn growth points. The labels, icon names, notes and point
     * values are parallel sequences indexed by ruleIndex, so adding or reordering a rule means
     * changing all four in step.
     */
    static View growth(Activity activity, String language, JSONObject privileges) {
        LinearLayout card = MaisonMembership.col(activity);
        card.setTag("club-growth-paths");
        card.setPadding(
                MaisonMembership.dp(activity, 18), MaisonMembership.dp(activity, 7),
                MaisonMembership.dp(activity, 18), MaisonMembership.dp(activity, 18));
        card.setBackground(AccountEdition.surface(activity, 0xfffffefa, 20, false));
        String[] labels = {
                w(language, "每日来访", "每日到訪", "Daily visit", "Visita diaria",
                        "Visite quotidienne", "Täglicher Besuch"),
                w(language, "完善社群名片", "完善社群名片", "Complete your member card",
                        "Completa tu perfil", "Compléter votre profil",
                        "Profilkarte vervollständigen"),
                w(language, "分享有价值的内容", "分享有價值的內容", "Contribute useful posts",
                        "Comparte contenido útil", "Partager du contenu utile",
                        "Hilfreiche Beiträge teilen"),
                w(language, "认真参与讨论", "認真參與討論", "Add thoughtful comments",
                        "Participa en conversaciones", "Participer aux discussions",
                        "An Diskussionen teilnehmen"),
                w(language, "完成真实交易", "完成真實交易", "Complete a real order",
                        "Completa una transacción", "Finaliser une transaction",
                        "Eine Transaktion abschließen"),
                w(language, "通过商品上架审核", "通過商品上架審核", "Publish an approved listing",
                        "Publica un artículo aprobado", "Publier un article approuvé",
                        "Freigegebenes Angebot veröffentlichen")};
        // A missing policy object or a missing commerce_growth_enabled flag both disable the
        // commerce rules.
        JSONObject privilegePolicy = privileges.optJSONObject("policy");
        boolean commerceGrowthEnabled = privilegePolicy != null
                && privilegePolicy.optBoolean("commerce_growth_enabled");
        // Only the first four rules are shown unless commerce growth is enabled. The last two
        // rules, completing an order and publishing a listing, are the commerce ones, so they must
        // stay at indexes 4 and 5.
        int growthRuleCount = commerceGrowthEnabled ? 6 : 4;
        for (int ruleIndex = 0; ruleIndex < growthRuleCount; ruleIndex++) {
            LinearLayout row = new LinearLayout(activity);
            row.setPadding(0, MaisonMembership.dp(activity, 12),
                    0, MaisonMembership.dp(activity, 12));
            row.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout icon = new FrameLayout(activity);
            // Only the first rule (daily visit) uses a dark tile with a bright icon; every other
            // rule uses a light tile with a dark icon.
            icon.setBackground(AccountEdition.surface(activity,
                    ruleIndex == 0 ? 0xff25271f : 0xffffe78b, 11, false));
            icon.addView(new ShopStyle.Icon(activity,
                            new String[]{"history", "profile", "journal", "messages", "bought",
                                    "published"}[ruleIndex],
                            ruleIndex == 0 ? 0xffffdf68 : 0xff73531a),
                    new FrameLayout.LayoutParams(MaisonMembership.dp(activity, 20),
                            MaisonMembership.dp(activity, 20), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    MaisonMembership.dp(activity, 36), MaisonMembership.dp(activity, 36));
            iconParams.rightMargin = MaisonMembership.dp(activity, 12);
            row.addView(icon, iconParams);
            LinearLayout text = MaisonMembership.col(activity);
            text.addView(MaisonMembership.text(activity, language, labels[ruleIndex], 13, true));
            // The note is chosen by index. The final else covers index 5, which is reached only
            // when commerce growth is enabled.
            String note;
            if (ruleIndex == 0) {
                note = w(language, "每日一次；签到不是唯一升级途径", "每日一次；簽到不是唯一升級途徑",
                        "Once daily; checking in is optional", "Una vez al día; no es la única vía",
                        "Une fois par jour ; connexion facultative",
                        "Einmal täglich; Check-in ist optional");
            } else if (ruleIndex == 1) {
                note = w(language, "首次完成一次", "首次完成一次", "First completion only",
                        "Solo la primera vez", "Première fois uniquement",
                        "Nur beim ersten Abschluss");
            } else if (ruleIndex == 2) {
                note = w(language, "发布审核通过；每月最多10篇", "發佈審核通過；每月最多10篇",
                        "After approval; up to 10 posts / month",
                        "Tras aprobación; hasta 10 al mes",
                        "Après validation ; 10 par mois au plus",
                        "Nach Freigabe; bis zu 10 pro Monat");
            } else if (ruleIndex == 3) {
                note = w(language, "评论审核通过；每月最多20条", "留言審核通過；每月最多20則",
                        "After approval; up to 20 comments / month",
                        "Tras aprobación; hasta 20 al mes",
                        "Après validation ; 20 par mois au plus",
                        "Nach Freigabe; bis zu 20 pro Monat");
            } else if (ruleIndex == 4) {
                note = w(language, "完成且无退货的订单；每月最多10单", "完成且無退貨的訂單；每月最多10單",
                        "Completed, no returns; up to 10 / month",
                        "Completado sin devolución; hasta 10 al mes",
                        "Finalisée sans retour ; 10 par mois au plus",
                        "Abgeschlossen, ohne Rückgabe; 10 pro Monat");
            } else {
                note = w(language, "真实有效商品；每月最多10件", "真實有效商品；每月最多10件",
                        "Eligible approved items; up to 10 / month",
                        "Artículos aprobados; hasta 10 al mes",
                        "Articles validés ; 10 par mois au plus",
                        "Gültige Angebote; bis zu 10 pro Monat");
            }
            TextView subtitle = MaisonMembership.text(activity, language,
                    note, 11, false);
            subtitle.setTextColor(0xff66636e);
            MaisonMembership.space(activity, text, subtitle, 4);
            row.addView(text, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The point value is looked up by the same index, for example ruleIndex 4 shows "+100"
            // for a completed order and ruleIndex 0 shows "+5".
            TextView value = MaisonMembership.text(activity, language, "+" + new int[]{5, 30, 20, 5, 100, 15}[ruleIndex], 18, true);
            value.setTextColor(0xff453616);
            value.setBackground(AccountEdition.surface(activity, 0xfffff3c2, 10, false));
            value.setPadding(MaisonMembership.dp(activity, 11), MaisonMembership.dp(activity, 7),
                    MaisonMembership.dp(activity, 11), MaisonMembership.dp(activity, 7));
            row.addView(value);
            card.addView(row);
            // A divider is drawn only between rows, never after the last one, so four rules give
            // three dividers and six rules give five.
            if (ruleIndex < growthRuleCount - 1) {
                SocialUi.line(activity, card, 0, 0);
            }
        }
        // The footnote always appears below the rules, whether or not commerce growth is enabled.
        // It states that tiers need both growth points and active days.
        TextView note = MaisonMembership.text(activity, language,
                w(language, "等级同时要求成长值与活跃天数。优质发帖、评论、真实交易和有效上架也可计入活跃；重复、撤回或无效记录不累计。AI照片分析继续向所有注册会员免费开放。",
                        "等級同時要求成長值與活躍天數。優質發帖、留言、真實交易及有效上架亦可計入活躍；重複、撤回或無效記錄不累計。AI照片分析繼續向所有註冊會員免費開放。",
                        "Tiers require both growth and active days. Approved contributions and eligible commerce count as activity. Duplicate, withdrawn or invalid records do not earn growth. Photo analysis stays free for all registered members.",
                        "Se requieren puntos y días activos. Las contribuciones aprobadas y operaciones válidas cuentan. Los duplicados y registros inválidos no suman. El análisis sigue gratis para los miembros.",
                        "Les niveaux exigent des points et des jours actifs. Contributions validées et transactions éligibles comptent. Aucun point pour les doublons ou dossiers invalides. Analyse gratuite pour les membres.",
                        "Stufen erfordern Punkte und aktive Tage. Freigegebene Beiträge und gültige Transaktionen zählen. Ungültige oder doppelte Einträge zählen nicht. Fotoanalyse bleibt für Mitglieder kostenlos."), 11, false);
        note.setTextColor(0xff66636e);
        MaisonMembership.space(activity, card, note, 14);
        return card;
    }

}
