/*
 * Maps a short copy key and a language code to one of six translations held inline for each key.
 * An unrecognised language falls back to English, and an unrecognised key comes back as the key
 * itself. Lookup is a single static call with no shared state.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;

final class DeepCopy {
    /**
     * Each case fills v with exactly six strings whose positions must line up with the code list
     * on the lookup line below: Simplified Chinese, Traditional Chinese, English, Spanish, French,
     * German. Adding a language means adding a code there and a string to every array, or the
     * later codes will read past the end of the shorter arrays.
     */
    static String t(String language, String key) {
        String[] v;
        // Switching on a String throws NullPointerException when key is null, so callers must pass
        // a non-null key.
        switch (key) {
            case "free": v = new String[]{"注册登录后完全免费","註冊登入後完全免費","Free after registration and sign-in","Gratis tras registrarte e iniciar sesión","Gratuit après inscription et connexion","Kostenlos nach Registrierung und Anmeldung"}; break;
            // These entries are bare word fragments with no placeholder, so any count shown beside
            // them has to be joined by the caller.
            case "months": v = new String[]{"个月","個月","months","meses","mois","Monate"}; break;
            case "notChecked": v = new String[]{"待逐项复核","待逐項覆核","Pending item-by-item review","Pendiente de revisión detallada","En attente d’une vérification détaillée","Einzelprüfung ausstehend"}; break;
            case "updated": v = new String[]{"资料更新后会同步显示","資料更新後會同步顯示","Updates appear here when available","Las actualizaciones aparecerán aquí","Les mises à jour apparaîtront ici","Aktualisierungen werden hier angezeigt"}; break;
            case "profileHint": v = new String[]{"公开昵称与会员卡样式","公開暱稱與會員卡樣式","Public name and member-card style","Nombre público y estilo de tarjeta","Nom public et style de carte","Öffentlicher Name und Kartendesign"}; break;
            case "photo": v = new String[]{"照片分析与完整报告","照片分析與完整報告","Photo analysis and full reports","Análisis de fotos e informes completos","Analyse photo et rapports complets","Fotoanalyse und vollständige Berichte"}; break;
            case "reports": v = new String[]{"我的鉴定报告","我的鑑定報告","Your analysis reports","Tus informes","Vos rapports d’analyse","Ihre Analyseberichte"}; break;
            case "details": v = new String[]{"查看完整资料","查看完整資料","View full details","Ver todos los detalles","Voir tous les détails","Alle Details ansehen"}; break;
            case "benefits": v = new String[]{"会员权益","會員權益","Member benefits","Ventajas de miembro","Avantages membres","Mitgliedsvorteile"}; break;
            case "moderate": v = new String[]{"明显使用痕迹","明顯使用痕跡","Visible signs of use","Señales visibles de uso","Traces d’usage visibles","Sichtbare Gebrauchsspuren"}; break;
            case "postDetails": v = new String[]{"动态详情","動態詳情","Post details","Detalle de la publicación","Détail de la publication","Beitragsdetails"}; break;
            case "review": v = new String[]{"逐项复核后更新检查档案","逐項覆核後更新檢查檔案","The dossier is updated after item-by-item review","La ficha se actualiza tras revisar cada detalle","Le dossier est mis à jour après vérification détaillée","Die Akte wird nach Einzelprüfung aktualisiert"}; break;
            case "loadFailed": v = new String[]{"暂时无法载入档案，请重试。","暫時無法載入檔案，請重試。","The dossier could not be loaded. Please retry.","No se ha podido cargar la ficha. Inténtalo de nuevo.","Impossible de charger le dossier. Réessayez.","Die Akte konnte nicht geladen werden. Bitte erneut versuchen."}; break;
            case "photoLoading": v = new String[]{"照片加载中","照片載入中","Loading photo","Cargando foto","Chargement de la photo","Foto wird geladen"}; break;
            case "retryImage": v = new String[]{"点按重新加载照片","點按重新載入照片","Tap to reload the photo","Toca para recargar la foto","Touchez pour recharger la photo","Tippen, um das Foto neu zu laden"}; break;
            case "major": v = new String[]{"较重磨损","較重磨損","Heavy wear recorded","Desgaste considerable registrado","Usure importante signalée","Starke Abnutzung vermerkt"}; break;
            case "minor": v = new String[]{"轻微使用痕迹","輕微使用痕跡","Minor signs of use","Señales leves de uso","Légères traces d’usage","Leichte Gebrauchsspuren"}; break;
            case "clear": v = new String[]{"未见明显使用痕迹","未見明顯使用痕跡","No obvious signs of use recorded","Sin señales de uso evidentes registradas","Aucune trace d’usage notable signalée","Keine deutlichen Gebrauchsspuren vermerkt"}; break;
            case "comments": v = new String[]{"评论","留言","Comments","Comentarios","Commentaires","Kommentare"}; break;
            case "noComments": v = new String[]{"聊聊你的看法","聊聊你的看法","Share your thoughts","Comparte tu opinión","Partagez votre avis","Teilen Sie Ihre Meinung"}; break;
            case "declared": v = new String[]{"商家提供的成色说明","商家提供的成色說明","Condition declared by the seller","Estado declarado por el vendedor","État déclaré par le vendeur","Zustand laut Verkäufer"}; break;
            case "forecast": v = new String[]{"未来估值区间","未來估值區間","Future value scenario","Escenario de valor futuro","Scénario de valeur future","Künftiges Wertszenario"}; break;
            case "scenario": v = new String[]{"基于同款公开资料的情景估算","基於同款公開資料的情景估算","Scenario based on comparable public listings","Estimación basada en anuncios comparables","Scénario fondé sur des annonces comparables","Szenario anhand vergleichbarer Angebote"}; break;
            case "checked": v = new String[]{"项已检查","項已檢查","checks completed","puntos revisados","points vérifiés","Punkte geprüft"}; break;
            case "health": v = new String[]{"成色检查","成色檢查","Condition checks","Estado del artículo","Contrôle de l’état","Zustandsprüfung"}; break;
            case "related": v = new String[]{"同品牌在售","同品牌在售","More from this brand","Más de esta marca","Autres articles de la marque","Mehr von dieser Marke"}; break;
            case "journey": v = new String[]{"我的服务","我的服務","Your services","Tus servicios","Vos services","Ihre Services"}; break;
            case "membership": v = new String[]{"我的会员","我的會員","Your membership","Tu membresía","Votre adhésion","Ihre Mitgliedschaft"}; break;
            case "inspections": v = new String[]{"商品档案","商品檔案","Item dossier","Ficha del artículo","Dossier de l’article","Artikeldossier"}; break;
            case "support": v = new String[]{"联系平台客服","聯絡平台客服","Contact support","Contactar con soporte","Contacter l’assistance","Kundenservice kontaktieren"}; break;
            // Unknown keys come back unchanged, so a missing translation shows the raw key on
            // screen rather than failing; for example t("fr", "share") returns "share".
            default: return key;
        }
        // indexOf returns -1 both for an unlisted code and for a null language, since the list
        // compares with equals and matches null only against a null element.
        int index = Arrays.asList("cn","zh","en","es","fr","de").indexOf(language);
        // Index 2 is English, the fallback for any unlisted code. For example, t("fr", "free")
        // finds "fr" at 4 and returns the French entry, while t("it", "free") gets -1 and returns
        // "Free after registration and sign-in". Codes are matched case-sensitively, so "EN" also
        // falls back to English.
        return v[index >= 0 ? index : 2];
    }

    private DeepCopy() { }
}
