/*
 * Maps a fixed set of interface text keys to localized strings. The static lookup t switches on
 * the key and passes the caller's language plus six translations to DetailCopy.choose, then
 * returns whatever that call gives back. Keys not in the switch come back as the key text itself,
 * so a missing entry shows up as a raw identifier rather than as an error.
 */
package com.garneria.mobile.beta;

/**
 * Holds no state; every call is a lookup that depends only on its two arguments and on
 * DetailCopy.choose.
 */
final class RefinedCopy {
	/**
	 * The private constructor keeps the class from being instantiated, since it only serves its
	 * static method.
	 */
	private RefinedCopy() {
	}

	/**
	 * The language argument is not inspected here, only forwarded. The key must be non-null,
	 * because a Java string switch on null throws NullPointerException before any case is tried.
	 */
	static String t(String language, String key) {
		// Matching is exact and case-sensitive, so "Hero" or " hero" falls through to the default
		// branch.
		switch (key) {
			// Each case passes six translations in the same order: simplified Chinese, traditional
			// Chinese, English, Spanish, French, German. A new case should keep that order so its
			// arguments line up with every other case.
			case "brand":
				// The brand name fills all six slots, so it reads the same whatever language is
				// given.
				return DetailCopy.choose(language, "GARNERIA SELECT", "GARNERIA SELECT", "GARNERIA SELECT", "GARNERIA SELECT", "GARNERIA SELECT", "GARNERIA SELECT");
			case "hero":
				return DetailCopy.choose(language, "经典，值得再拥有", "經典，值得再擁有", "Timeless. Yours again.", "Clásicos para volver a amar", "Des classiques à retrouver", "Zeitlos. Wieder dein.");
			case "sell":
				return DetailCopy.choose(language, "发布闲置", "發布閒置", "Sell an item", "Vender un artículo", "Vendre un article", "Artikel verkaufen");
			case "quote":
				return DetailCopy.choose(language, "询价", "詢價", "Enquire", "Consultar precio", "Demander le prix", "Preis anfragen");
			case "consign":
				return DetailCopy.choose(language, "平台寄卖", "平台寄賣", "Consignment", "Venta en consignación", "Dépôt-vente", "Kommissionsverkauf");
			// Both Chinese slots carry the same text here.
			case "photo":
				return DetailCopy.choose(language, "AI 看包", "AI 看包", "AI photo review", "Análisis de fotos IA", "Analyse photo IA", "KI-Fotoprüfung");
			case "manage":
				return DetailCopy.choose(language, "管理资料", "管理資料", "Manage data", "Gestionar datos", "Gérer les données", "Daten verwalten");
			case "legalRead":
				return DetailCopy.choose(language, "阅读完整说明", "閱讀完整說明", "Read full terms", "Leer condiciones", "Lire les conditions", "Bedingungen lesen");
			case "legalContinue":
				return DetailCopy.choose(language, "同意并继续", "同意並繼續", "Agree & continue", "Aceptar y continuar", "Accepter et continuer", "Zustimmen und fortfahren");
			case "submit":
				return DetailCopy.choose(language, "提交审核", "提交審核", "Submit for review", "Enviar a revisión", "Soumettre à validation", "Zur Prüfung senden");
			case "oneTime":
				return DetailCopy.choose(language, "首次使用确认", "首次使用確認", "Before your first use", "Antes del primer uso", "Avant votre première utilisation", "Vor der ersten Nutzung");
			case "refresh":
				return DetailCopy.choose(language, "刷新", "重新整理", "Refresh", "Actualizar", "Actualiser", "Aktualisieren");
			case "publishRules":
				return DetailCopy.choose(language, "发布与寄卖规则", "發布與寄賣規則", "Listing & consignment rules", "Reglas de publicación", "Règles de publication", "Regeln für Angebote");
			case "privacy":
				return DetailCopy.choose(language, "隐私与协议", "私隱與協議", "Privacy & agreements", "Privacidad y acuerdos", "Confidentialité et accords", "Datenschutz & Vereinbarungen");
			case "data":
				return DetailCopy.choose(language, "我的分析资料", "我的分析資料", "My analysis data", "Mis datos de análisis", "Mes données d’analyse", "Meine Analysedaten");
			case "notify":
				return DetailCopy.choose(language, "消息通知", "訊息通知", "Notifications", "Notificaciones", "Notifications", "Benachrichtigungen");
			case "support":
				return DetailCopy.choose(language, "在线客服", "線上客服", "Support", "Atención al cliente", "Assistance", "Kundenservice");
			case "loadingAccess":
				return DetailCopy.choose(language, "正在连接报告", "正在連接報告", "Connecting to report", "Conectando con el informe", "Connexion au rapport", "Bericht wird verbunden");
			case "openSettings":
				return DetailCopy.choose(language, "前往系统设置", "前往系統設定", "Open system settings", "Abrir ajustes del sistema", "Ouvrir les paramètres", "Systemeinstellungen öffnen");
			case "training":
				return DetailCopy.choose(language, "照片用于改进 AI（可选）", "相片用於改善 AI（選填）", "Use photos to improve AI (optional)", "Usar fotos para mejorar IA (opcional)", "Utiliser les photos pour améliorer l’IA (facultatif)", "Fotos zur KI-Verbesserung nutzen (optional)");
			case "viewRequest":
				return DetailCopy.choose(language, "查看这次提交", "查看本次提交", "View this submission", "Ver este envío", "Voir cet envoi", "Diese Einreichung ansehen");
			case "reply":
				return DetailCopy.choose(language, "回复消息", "回覆訊息", "Reply", "Responder", "Répondre", "Antworten");
			case "newMessages":
				return DetailCopy.choose(language, "有新的未读消息", "有新的未讀訊息", "New unread messages", "Mensajes nuevos sin leer", "Nouveaux messages non lus", "Neue ungelesene Nachrichten");
			case "received":
				return DetailCopy.choose(language, "已提交，等待审核", "已提交，等待審核", "Submitted for review", "Enviado a revisión", "Soumis pour validation", "Zur Prüfung eingereicht");
			case "syncRetry":
				return DetailCopy.choose(language, "连接暂不可用，点此重试", "連線暫不可用，點此重試", "Connection unavailable. Tap to retry.", "Sin conexión. Toca para reintentar.", "Connexion indisponible. Réessayer.", "Verbindung nicht verfügbar. Erneut versuchen.");
			case "savedDraft":
				return DetailCopy.choose(language, "草稿已保存", "草稿已儲存", "Draft saved", "Borrador guardado", "Brouillon enregistré", "Entwurf gespeichert");
			case "systemNotify":
				return DetailCopy.choose(language, "系统通知", "系統通知", "System notifications", "Notificaciones del sistema", "Notifications système", "Systemmitteilungen");
			case "enabled":
				return DetailCopy.choose(language, "已开启", "已開啟", "Enabled", "Activado", "Activées", "Aktiviert");
			case "disabled":
				return DetailCopy.choose(language, "未开启", "未開啟", "Off", "Desactivado", "Désactivées", "Aus");
			case "transferEnded":
				return DetailCopy.choose(language, "提交进度已结束", "提交進度已結束", "Upload session ended", "Sesión de envío finalizada", "Session d’envoi terminée", "Upload-Sitzung beendet");
			case "receipt":
				return DetailCopy.choose(language, "提交记录", "提交記錄", "Submission receipt", "Registro de envío", "Récépissé", "Einreichungsbeleg");
			// The keys "newMessage" and "newMessages" differ only by the trailing s. Mixing them
			// up returns the other sentence rather than falling through to the default.
			case "newMessage":
				return DetailCopy.choose(language, "你收到一条新消息", "你收到一則新訊息", "You have a new message", "Tienes un mensaje nuevo", "Vous avez un nouveau message", "Du hast eine neue Nachricht");
			// Unknown keys are returned unchanged, so t(any language, "checkout") yields
			// "checkout". DetailCopy.choose is not called on this path.
			default:
				return key;
		}
	}
}
