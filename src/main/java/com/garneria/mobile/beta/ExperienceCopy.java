/*
 * Maps a fixed set of interface text keys to one localized label for a given language. The single
 * static method switches on the key. For every key but one, it passes six ready-made translations
 * to DetailCopy.choose along with the language and returns that result directly. The translations
 * are always ordered simplified Chinese, traditional Chinese, English, Spanish, French, German.
 * The support key is handed to RefinedCopy.t instead, and keys not listed come back unchanged. No
 * state is kept, so calls can come in any order.
 */
package com.garneria.mobile.beta;

/**
 * Final and package-private, so only code in this package can look up labels through it, and it
 * cannot be subclassed to override entries.
 */
final class ExperienceCopy {
    /**
     * The switch on a String compares with equals, so keys are case-sensitive and a null key
     * throws NullPointerException before any case is tried. The language argument is not examined
     * here; it goes unchanged to whichever helper the matching case calls. To add a label, add a
     * case that supplies all six strings in the same column order.
     */
    static String t(String language, String key) {
        switch (key) {
            case "sources":
                // Each case relies on argument position alone: swapping two strings would quietly
                // show, for instance, German text where French was expected, with no error from
                // the compiler.
                return DetailCopy.choose(language, "参考资料", "參考資料", "References", "Referencias", "Références", "Quellen");
            // This label's translations live in RefinedCopy rather than in this table, so they
            // must be edited there. The literal "support" is passed through so both lookups use
            // the same key name.
            case "support":
                return RefinedCopy.t(language, "support");
            case "startReport":
                return DetailCopy.choose(language, "开始看包", "開始看包", "Review photos", "Analizar fotos", "Analyser des photos", "Fotos prüfen");
            case "clearSearch":
                return DetailCopy.choose(language, "清除筛选", "清除篩選", "Clear filters", "Borrar filtros", "Effacer les filtres", "Filter zurücksetzen");
            case "browse":
                return DetailCopy.choose(language, "浏览全部", "瀏覽全部", "Browse all", "Ver todo", "Tout parcourir", "Alle ansehen");
            case "addPhoto":
                return DetailCopy.choose(language, "添加商品照片", "新增商品相片", "Add item photos", "Añadir fotos del artículo", "Ajouter des photos", "Artikelfotos hinzufügen");
            case "catalogEmpty":
                return DetailCopy.choose(language, "暂时没有匹配的商品", "暫時沒有符合的商品", "No matching items", "No hay artículos coincidentes", "Aucun article correspondant", "Keine passenden Artikel");
            case "noChatsBody":
                return DetailCopy.choose(language, "商品咨询与客服回复会显示在这里", "商品查詢與客服回覆會顯示在這裡", "Item enquiries and support replies appear here", "Aquí verás consultas y respuestas", "Vos échanges et réponses apparaissent ici", "Anfragen und Antworten erscheinen hier");
            // Where the simplified and traditional Chinese forms are written the same, the string
            // is simply repeated so every call still supplies six arguments.
            case "manage":
                return DetailCopy.choose(language, "管理", "管理", "Manage", "Gestionar", "Gérer", "Verwalten");
            case "photos":
                return DetailCopy.choose(language, "照片", "相片", "Photos", "Fotos", "Photos", "Fotos");
            case "report":
                return DetailCopy.choose(language, "照片分析", "相片分析", "Photo analysis", "Análisis de fotos", "Analyse photo", "Fotoanalyse");
            case "unread":
                return DetailCopy.choose(language, "未读", "未讀", "Unread", "No leídos", "Non lus", "Ungelesen");
            case "noDescription":
                return DetailCopy.choose(language, "商品描述待补充", "商品描述待補充", "Description not provided", "Sin descripción", "Description non fournie", "Keine Beschreibung vorhanden");
            case "searchChats":
                return DetailCopy.choose(language, "搜索会话、商品", "搜尋會話、商品", "Search chats and items", "Buscar chats y artículos", "Rechercher conversations et articles", "Chats und Artikel suchen");
            case "myReports":
                return DetailCopy.choose(language, "照片报告", "相片報告", "Photo reports", "Informes de fotos", "Rapports photo", "Fotoberichte");
            case "observations":
                return DetailCopy.choose(language, "可见细节", "可見細節", "Visible details", "Detalles visibles", "Détails visibles", "Sichtbare Details");
            case "attention":
                return DetailCopy.choose(language, "需处理", "需處理", "Needs attention", "Requiere atención", "À vérifier", "Handlungsbedarf");
            case "reportEmpty":
                return DetailCopy.choose(language, "还没有照片报告", "還沒有相片報告", "No photo reports yet", "Aún no hay informes", "Aucun rapport photo", "Noch keine Fotoberichte");
            case "uploads":
                // Repeated values across languages, such as the English and German entries here,
                // are deliberate duplicates that fill their positions, not placeholders.
                return DetailCopy.choose(language, "上传管理", "上傳管理", "Uploads", "Cargas", "Téléversements", "Uploads");
            case "all":
                return DetailCopy.choose(language, "全部", "全部", "All", "Todo", "Tout", "Alle");
            case "view":
                return DetailCopy.choose(language, "查看", "查看", "View", "Ver", "Voir", "Ansehen");
            case "myRequests":
                return DetailCopy.choose(language, "提交记录", "提交記錄", "Submissions", "Envíos", "Envois", "Einreichungen");
            case "album":
                return DetailCopy.choose(language, "从相册选取", "從相簿選取", "Choose photos", "Elegir fotos", "Choisir des photos", "Fotos auswählen");
            case "ready":
                return DetailCopy.choose(language, "已完成", "已完成", "Ready", "Finalizados", "Terminés", "Fertig");
            case "saved":
                return DetailCopy.choose(language, "收藏", "收藏", "Saved", "Guardados", "Favoris", "Gespeichert");
            case "specs":
                return DetailCopy.choose(language, "商品资料", "商品資料", "Item details", "Datos del artículo", "Détails de l’article", "Artikeldaten");
            case "story":
                return DetailCopy.choose(language, "商品描述", "商品描述", "Description", "Descripción", "Description", "Beschreibung");
            case "noUploads":
                return DetailCopy.choose(language, "当前没有上传任务", "目前沒有上傳任務", "No uploads in progress", "No hay cargas en curso", "Aucun envoi en cours", "Keine laufenden Uploads");
            case "processing":
                return DetailCopy.choose(language, "处理中", "處理中", "In progress", "En curso", "En cours", "In Bearbeitung");
            case "overview":
                return DetailCopy.choose(language, "概览", "概覽", "Overview", "Resumen", "Aperçu", "Übersicht");
            case "capture":
                return DetailCopy.choose(language, "拍照", "拍照", "Camera", "Cámara", "Appareil photo", "Kamera");
            case "reportStatus":
                return DetailCopy.choose(language, "报告进度", "報告進度", "Report progress", "Progreso del informe", "Avancement du rapport", "Berichtsfortschritt");
            case "noUnread":
                return DetailCopy.choose(language, "消息都看过了", "訊息都看過了", "You're all caught up", "No hay mensajes pendientes", "Vous êtes à jour", "Alles gelesen");
            // The key name and the text it returns need not match in meaning; callers depend only
            // on the key string, so changing the text keeps existing call sites working.
            case "reportNoModel":
                return DetailCopy.choose(language, "查看照片中的细节与线索", "查看相片中的細節與線索", "View visible details and clues", "Ver detalles y pistas", "Voir les détails et indices", "Details und Hinweise ansehen");
            case "services":
                return DetailCopy.choose(language, "常用服务", "常用服務", "Services", "Servicios", "Services", "Dienste");
            case "myTrade":
                return DetailCopy.choose(language, "我的交易", "我的交易", "My activity", "Mi actividad", "Mon activité", "Meine Aktivitäten");
            case "editProfile":
                return DetailCopy.choose(language, "编辑资料", "編輯資料", "Edit profile", "Editar perfil", "Modifier le profil", "Profil bearbeiten");
            case "noChats":
                return DetailCopy.choose(language, "从一次交流开始", "從一次交流開始", "Start a conversation", "Inicia una conversación", "Commencez une conversation", "Ein Gespräch beginnen");
            case "noMatch":
                return DetailCopy.choose(language, "没有找到相关内容", "沒有找到相關內容", "No matches found", "Sin resultados", "Aucun résultat", "Keine Treffer");
            case "noReportsInFilter":
                return DetailCopy.choose(language, "这个分类还没有报告", "這個分類還沒有報告", "No reports in this category", "Sin informes en esta categoría", "Aucun rapport dans cette catégorie", "Keine Berichte in dieser Kategorie");
            // An unknown key is returned as is, with no exception and no fallback language. For
            // example, t("de", "checkout") yields "checkout", so a misspelled or newly used key
            // shows its raw identifier on screen instead of failing.
            default:
                return key;
        }
    }

    /**
     * The private constructor stops instances from being created, since the class only holds the
     * static lookup.
     */
    private ExperienceCopy() {
    }
}
