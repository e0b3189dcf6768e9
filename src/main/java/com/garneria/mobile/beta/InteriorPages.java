/*
 * Helpers for interior settings and list pages. c() turns a copy key into text for the activity's
 * language. The other methods build or restyle section headings, cards, status badges, buttons and
 * subtitles with fixed sizes and colors. Most builders go through MainActivity's text, card and dp
 * helpers, so their base style comes from there, and these methods only adjust color, padding and
 * size on top of it.
 */
package com.garneria.mobile.beta;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

final class InteriorPages {
    /**
     * Each known key passes six variants to DetailCopy.choose together with activity.lang, in this
     * order: simplified Chinese, traditional Chinese, English, Spanish, French, German. An unknown
     * key is returned unchanged, so a mistyped key appears as raw text on screen.
     */
    static String c(MainActivity activity, String key) {
        String language = activity.lang;
        switch (key) {
            case "tools":
                return DetailCopy.choose(language, "工作入口", "工作入口", "Workspace", "Herramientas", "Espace de travail", "Arbeitsbereich");
            case "beijingTime":
                return DetailCopy.choose(language, "北京时间", "北京時間", "Beijing time", "Hora de Pekín", "Heure de Pékin", "Peking-Zeit");
            case "inventoryIntro":
                return DetailCopy.choose(language, "管理上架状态、报价与商品资料", "管理上架狀態、報價及商品資料", "Manage availability, prices and item details", "Gestiona disponibilidad, precios y datos", "Gérez la disponibilité, les prix et les articles", "Verfügbarkeit, Preise und Artikeldaten verwalten");
            case "noReceipts":
                return DetailCopy.choose(language, "还没有分析资料", "尚未有分析資料", "No analysis records yet", "Aún no hay análisis", "Aucune analyse pour le moment", "Noch keine Analysedaten");
            case "receiptsHint":
                return DetailCopy.choose(language, "完成照片分析后，可在这里查看对应资料管理入口。", "完成照片分析後，可在這裡查看相應資料管理入口。", "After a photo analysis, its data-management link will appear here.", "Después de un análisis, aquí aparecerá el enlace para gestionar sus datos.", "Après une analyse, son lien de gestion des données apparaîtra ici.", "Nach einer Fotoanalyse erscheint hier der Link zur Datenverwaltung.");
            case "inventoryHint":
                return DetailCopy.choose(language, "可以调整筛选，或上传一件新商品。草稿仍保留在本机。", "可以調整篩選，或上載一件新商品。草稿仍保留在本機。", "Change the filters or add a new item. Local drafts are kept separately.", "Cambia los filtros o añade un artículo. Los borradores locales se conservan aparte.", "Modifiez les filtres ou ajoutez un article. Les brouillons locaux sont conservés séparément.", "Ändere die Filter oder füge einen Artikel hinzu. Lokale Entwürfe bleiben separat gespeichert.");
            case "draftHint":
                return DetailCopy.choose(language, "草稿保存在当前账户的本机空间。清除前请确认已提交或不再需要。", "草稿儲存在目前帳戶的本機空間。清除前請確認已提交或不再需要。", "Drafts are kept on this device for your current account. Check them before clearing.", "Los borradores se guardan aquí para tu cuenta. Revísalos antes de borrarlos.", "Les brouillons de votre compte sont conservés sur cet appareil. Vérifiez-les avant de les effacer.", "Entwürfe dieses Kontos bleiben auf diesem Gerät. Prüfe sie vor dem Löschen.");
            case "noInventory":
                return DetailCopy.choose(language, "这里还没有商品", "這裡尚未有商品", "No items in this view", "No hay artículos aquí", "Aucun article dans cette vue", "Keine Artikel in dieser Ansicht");
            case "account":
                return DetailCopy.choose(language, "账户与偏好", "帳戶與偏好", "Account & preferences", "Cuenta y preferencias", "Compte et préférences", "Konto und Einstellungen");
            case "notifyHint":
                return DetailCopy.choose(language, "聊天和鉴定进度，按你的选择提醒。", "聊天和鑑定進度，按你的選擇提醒。", "Choose how you receive messages and report updates.", "Elige cómo recibir mensajes y novedades de tus informes.", "Choisissez vos rappels de messages et de rapports.", "Wähle, wie du Nachrichten und Berichtsänderungen erhältst.");
            case "privacyIntro":
                return DetailCopy.choose(language, "查看服务规则，管理你的资料与授权。", "查看服務規則，管理你的資料與授權。", "Review service terms and manage your data permissions.", "Revisa las condiciones y los permisos de tus datos.", "Consultez les conditions et gérez vos autorisations.", "Lies die Bedingungen und verwalte deine Datenfreigaben.");
            case "services":
                return DetailCopy.choose(language, "服务与支持", "服務與支援", "Service & support", "Servicio y ayuda", "Services et assistance", "Service und Hilfe");
            case "device":
                return DetailCopy.choose(language, "本机资料", "本機資料", "On this device", "En este dispositivo", "Sur cet appareil", "Auf diesem Gerät");
            case "privateReports":
                return DetailCopy.choose(language, "分析记录仅供你查看", "分析記錄僅供你查看", "Your private analysis records", "Tus análisis privados", "Vos analyses privées", "Deine privaten Analysedaten");
            // This text keeps a %d placeholder, so callers must format it with a count. For
            // example, 3 becomes "3 records" in English.
            case "itemsCount":
                return DetailCopy.choose(language, "%d 项记录", "%d 項記錄", "%d records", "%d registros", "%d enregistrements", "%d Einträge");
            // emptySearch covers filters that match nothing, while noInventory covers a view that
            // has no items at all.
            case "emptySearch":
                return DetailCopy.choose(language, "没有符合筛选的商品", "沒有符合篩選的商品", "No matching items", "No hay artículos coincidentes", "Aucun article correspondant", "Keine passenden Artikel");
            case "emptySearchHint":
                return DetailCopy.choose(language, "试试其他关键词，或清除当前筛选。", "試試其他關鍵字，或清除目前篩選。", "Try another search or clear the current filters.", "Prueba otra búsqueda o borra los filtros.", "Essayez une autre recherche ou effacez les filtres.", "Andere Suche versuchen oder Filter löschen.");
            case "requestIntro":
                return DetailCopy.choose(language, "审核进度与平台回复", "審核進度及平台回覆", "Review progress and platform replies", "Revisión y respuestas de la plataforma", "Suivi et réponses de la plateforme", "Prüfstatus und Antworten der Plattform");
            case "noOrders":
                return DetailCopy.choose(language, "交易会在这里归档", "交易會在這裡歸檔", "Your sales, in one place", "Tus ventas, en un solo lugar", "Vos ventes, au même endroit", "Deine Verkäufe an einem Ort");
            case "ordersHint":
                return DetailCopy.choose(language, "订单确认后，可在这里跟进发货与售后。", "訂單確認後，可在這裡跟進發貨與售後。", "Confirmed orders will appear here for shipping and aftersales follow-up.", "Los pedidos confirmados aparecerán aquí para gestionar envíos y posventa.", "Les commandes confirmées apparaîtront ici pour le suivi des envois et du service après-vente.", "Bestätigte Bestellungen erscheinen hier für Versand und Kundendienst.");
            case "requestsHint":
                return DetailCopy.choose(language, "提交商品或合作申请后，审核进度和回复都会留在这里。", "提交商品或合作申請後，審核進度及回覆都會保留在這裡。", "Your item submissions and partnership applications will appear here with progress and replies.", "Aquí verás tus artículos y solicitudes de colaboración, con su progreso y respuestas.", "Vos articles et demandes de partenariat apparaîtront ici avec leur suivi et les réponses.", "Hier erscheinen deine Artikel- und Partneranfragen mit Fortschritt und Antworten.");
            default:
                return key;
        }
    }

    /**
     * Appends a small 12sp label to the end of parent. The larger top padding (14dp, against 9dp
     * below) sets it apart from the block above.
     */
    static void section(MainActivity activity, LinearLayout parent, String title) {
        TextView heading = activity.text(title, 12, true);
        heading.setTextColor(0xff66636e);
        heading.setLetterSpacing(0.035f);
        heading.setPadding(activity.dp(4), activity.dp(14), activity.dp(4), activity.dp(9));
        parent.addView(heading);
    }

    /**
     * Starts from InnerControls.quiet, then centers the label vertically and aligns it to the
     * start edge for list-style buttons.
     */
    static void secondary(Button button) {
        InnerControls.quiet(button);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(button.getPaddingLeft(), button.getPaddingTop(),
                button.getPaddingRight(), button.getPaddingBottom());
    }

    /**
     * A card for stacked rows. It has only 3dp of padding at top and bottom and none at the sides,
     * so rows span the full card width.
     */
    static LinearLayout rows(MainActivity activity) {
        LinearLayout content = activity.card();
        content.setPadding(0, activity.dp(3), 0, activity.dp(3));
        return content;
    }

    /**
     * A card for short content, with 14dp padding on every side except a smaller 12dp at the
     * bottom.
     */
    static LinearLayout compactCard(MainActivity activity) {
        LinearLayout content = activity.card();
        content.setPadding(activity.dp(14), activity.dp(14),
                activity.dp(14), activity.dp(12));
        return content;
    }

    /**
     * Picks colors from state by exact, case-sensitive match. For example, "queued" gets the
     * in-progress pair, while "Failed" with a capital falls to the neutral pair, as do null and
     * any unlisted state. The label is shown and announced exactly as given.
     */
    static TextView status(MainActivity activity, String label, String state) {
        int foreground;
        int background;
        // There are four color pairs in order: finished states, in-progress states, problem
        // states, then a neutral default.
        if (Arrays.asList("published", "analyzed", "reviewed", "accepted", "ready").contains(state)) {
            foreground = 0xff28573e;
            background = 0xffedf4ee;
        } else if (Arrays.asList("pending", "queued", "analyzing", "reviewing", "waiting", "processing").contains(state)) {
            foreground = 0xff705a18;
            background = 0xfffff4cc;
        } else if (Arrays.asList("rejected", "failed", "attention").contains(state)) {
            foreground = 0xff943f34;
            background = 0xfffbefeb;
        } else {
            foreground = 0xff66636e;
            background = 0xfff2f1ec;
        }
        TextView view = activity.text(label, 11, true);
        view.setTextColor(foreground);
        view.setGravity(Gravity.CENTER);
        view.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4));
        // Both minimums, TextView's and View's, are cleared so the badge is only as tall as its
        // text plus 4dp of padding above and below.
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setBackground(ShopStyle.bg(activity, background, 6));
        // The content description repeats the label so screen readers read out the badge text.
        view.setContentDescription(label);
        return view;
    }

    /**
     * Adds child at full parent width with wrapped height and a top margin of dp
     * density-independent pixels. For example, 12 becomes activity.dp(12) pixels.
     */
    static void gap(MainActivity activity, LinearLayout parent, View child, int dp) {
        // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = activity.dp(dp);
        parent.addView(child, layout);
    }

    /**
     * Compacts a button to 12sp text with 10dp side and 9dp vertical padding. It keeps a 48dp
     * minimum height so the button stays a full-size touch target.
     */
    static void action(Button button) {
        button.setTextSize(12);
        // Clearing the TextView minimum height leaves the View minimum set below as the only
        // height floor.
        button.setMinHeight(0);
        button.setMinimumHeight(InnerControls.dp(button.getContext(), 48));
        button.setPadding(InnerControls.dp(button.getContext(), 10),
                InnerControls.dp(button.getContext(), 9),
                InnerControls.dp(button.getContext(), 10),
                InnerControls.dp(button.getContext(), 9));
    }

    /**
     * A muted 12sp line for use under a heading. The 12dp of bottom padding spaces it from the
     * next view.
     */
    static TextView subtitle(MainActivity activity, String value) {
        TextView detail = activity.text(value, 12, false);
        detail.setTextColor(0xff66636e);
        detail.setPadding(0, activity.dp(4), 0, activity.dp(12));
        return detail;
    }

    /**
     * The private constructor keeps this class a holder of static members only.
     */
    private InteriorPages() {
    }
}
