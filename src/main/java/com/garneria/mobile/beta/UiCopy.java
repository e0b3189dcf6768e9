/*
 * Looks up short interface strings by key and returns one language from a six-entry array chosen
 * by the engine code. Each known key builds its own array, then the engine is mapped to a position
 * in it. English is the fallback for any engine code the chain does not recognize.
 */
package com.garneria.mobile.beta;

final class UiCopy {
  /**
   * Static-only holder: the private constructor blocks instances, so callers use get directly.
   */
  private UiCopy() {}

  // Each entry holds: simplified Chinese, traditional Chinese, English, Spanish, French, German.
  static String get(String engine, String key) {
    // Starts at 5, the German slot, so "de" needs no branch of its own: it passes every test in
    // the chain below and keeps this value.
    int index = 5;
    String[] texts;
    // Keys are matched exactly and case-sensitively, so "Hero" is not "hero"; a null key throws
    // NullPointerException at the switch.
    switch (key) {
      case "reviewNote": texts = new String[]{"提交后先审核，通过后才公开展示。", "提交後先審核，通過後才公開展示。", "Reviewed before anything is published.", "Revisamos antes de publicar.", "Vérification avant publication.", "Prüfung vor der Veröffentlichung."}; break;
      case "sharedChat": texts = new String[]{"商品咨询 · 平台可协助", "商品諮詢 · 平台可協助", "Item chat · Platform assistance", "Consulta · Ayuda de la plataforma", "Article · Assistance de la plateforme", "Artikelchat · Plattform hilft mit"}; break;
      case "loginChat": texts = new String[]{"登录后在 APP 继续聊", "登入後在 APP 繼續聊", "Sign in to chat in the app", "Inicia sesión para chatear", "Se connecter pour discuter", "Anmelden und im App-Chat fragen"}; break;
      case "copied": texts = new String[]{"已复制，可粘贴给客服", "已複製，可貼給客服", "Copied. Paste it to support.", "Copiado. Envíalo a atención al cliente.", "Copié. À envoyer au service client.", "Kopiert. An den Support senden."}; break;
      case "format": texts = new String[]{"补充品牌、规格等（选填）", "補充品牌、規格等（選填）", "Add brand & details (optional)", "Marca y detalles (opcional)", "Marque et détails (facultatif)", "Marke & Details (optional)"}; break;
      case "heroNote": texts = new String[]{"选款 · 寄卖 · 与平台聊聊", "選款 · 寄賣 · 與平台聊聊", "Discover · Sell · Ask us", "Descubre · Vende · Consúltanos", "Découvrir · Vendre · Nous contacter", "Entdecken · Verkaufen · Fragen"}; break;
      case "continue": texts = new String[]{"继续咨询这件商品", "繼續諮詢這件商品", "Ask about this item", "Consultar este artículo", "Contacter pour cet article", "Zu diesem Artikel fragen"}; break;
      case "copyItem": texts = new String[]{"复制商品信息", "複製商品資訊", "Copy item details", "Copiar artículo", "Copier l’article", "Artikeldaten kopieren"}; break;
      case "qr": texts = new String[]{"查看微信二维码", "查看微信二維碼", "Show WeChat QR", "Ver QR de WeChat", "Voir le QR WeChat", "WeChat-QR anzeigen"}; break;
      case "hero": texts = new String[]{"好物，再次心动", "好物，再次心動", "Find your next favourite", "Tu próximo favorito", "Votre prochain coup de cœur", "Dein nächstes Lieblingsstück"}; break;
      case "formHint": texts = new String[]{"什么款？用了多久？哪里有瑕疵？知道的写清楚就好。", "什麼款？用了多久？哪裡有瑕疵？知道的寫清楚就好。", "Tell us the style, use and any known flaws.", "Describe el modelo, uso y defectos conocidos.", "Décrivez le modèle, l’usage et les défauts connus.", "Beschreibe Modell, Nutzung und bekannte Mängel."}; break;
      case "contact": texts = new String[]{"联系平台", "聯絡平台", "Contact us", "Contactar", "Nous contacter", "Kontakt"}; break;
      case "sellNote": texts = new String[]{"照片 + 简单说明，平台协助整理", "照片 + 簡單說明，平台協助整理", "Photos and a few words. We help with the rest.", "Fotos y unas palabras. Te ayudamos.", "Des photos, quelques mots. Nous vous aidons.", "Fotos und ein paar Worte. Wir helfen dir."}; break;
      case "original": texts = new String[]{"查看完整说明", "查看完整說明", "Read full description", "Descripción completa", "Description complète", "Vollständige Beschreibung"}; break;
      case "savedDraft": texts = new String[]{"已保留本机草稿", "已保留本機草稿", "Draft kept on this device", "Borrador guardado en este dispositivo", "Brouillon conservé sur cet appareil", "Entwurf auf diesem Gerät gespeichert"}; break;
      case "details": texts = new String[]{"商品资料", "商品資料", "Item details", "Detalles", "Détails", "Artikeldetails"}; break;
      // An unknown key returns the key itself before engine is read, so the caller gets the key
      // back and a null engine only fails for known keys.
      default: return key;
    }
    // Maps engine to a slot: "cn" 0, "zh" 1, "es" 3, "fr" 4, "de" stays 5, and anything else such
    // as "en" or "ja" drops to 2, English. For example get("fr", "contact") returns "Nous
    // contacter". A null engine throws NullPointerException here.
    if (engine.equals("cn")) index = 0;
    else if (engine.equals("zh")) index = 1;
    else if (engine.equals("es")) index = 3;
    else if (engine.equals("fr")) index = 4;
    else if (!engine.equals("de")) index = 2;
    return texts[index];
  }
}
