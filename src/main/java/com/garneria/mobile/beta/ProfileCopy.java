/*
 * Supplies the localized messages for the profile preferences screen: a usage hint, save-progress
 * and unsaved-change notices, validation errors for currency, display name and country, and a
 * section heading. Each key resolves through DetailCopy.choose with one string per language, and
 * an unknown key throws instead of falling back.
 */
package com.garneria.mobile.beta;

final class ProfileCopy {
  /**
   * Matches key first, then lets DetailCopy.choose pick the text for language; callers must pass
   * one of the listed keys.
   */
  static String t(String language, String key) {
    switch (key) {
      case "hint":
        return DetailCopy.choose(language, "用于联系和报价，不会更改 APP 版本或换算已有商品价格。",
            "用於聯絡和報價，不會更改 APP 版本或換算已有商品價格。",
            "Used for contact and quotes. These choices do not change your app edition or convert existing item prices.",
            "Se usa para contacto y presupuestos. No cambia la edición de la app ni convierte precios existentes.",
            "Pour les contacts et devis. Ces choix ne changent pas l’édition de l’app ni les prix existants.",
            "Für Kontakt und Angebote. Diese Auswahl ändert weder die App-Ausgabe noch bestehende Artikelpreise.");
      case "saving":
        return DetailCopy.choose(language, "正在保存这份资料…", "正在儲存這份資料…",
            "Saving these details…", "Guardando estos datos…",
            "Enregistrement de ces informations…",
            "Diese Angaben werden gespeichert…");
      case "unsaved":
        return DetailCopy.choose(language, "有尚未保存的修改。", "有尚未儲存的修改。",
            "You have unsaved changes.", "Tienes cambios sin guardar.",
            "Vous avez des modifications non enregistrées.",
            "Du hast ungespeicherte Änderungen.");
      case "newer":
        // Message for the case where an earlier save succeeded while later edits remain unsaved,
        // as opposed to the plain "unsaved" notice.
        return DetailCopy.choose(language, "上一份资料已保存；之后的修改尚未保存。",
            "上一份資料已儲存；之後的修改尚未儲存。",
            "The previous details were saved. Your newer changes are not saved yet.",
            "Se guardaron los datos anteriores. Los cambios posteriores aún no se han guardado.",
            "Les informations précédentes sont enregistrées. Les nouvelles modifications restent à enregistrer.",
            "Die vorherigen Angaben wurden gespeichert. Deine neueren Änderungen sind noch nicht gespeichert.");
      case "currencyRequired":
        // Message for a currency that cannot be saved; it also tells the user that existing prices
        // stay unconverted.
        return DetailCopy.choose(language,
            "当前币种暂不支持保存，请先选择列表中其他币种。已有价格不会换算。",
            "目前幣種暫不支援儲存，請先選擇清單中其他幣種。已有價格不會換算。",
            "Choose a supported currency before saving. Existing prices will not be converted.",
            "Elige una moneda admitida antes de guardar. No se convertirán los precios existentes.",
            "Choisissez une devise prise en charge avant d’enregistrer. Les prix existants ne seront pas convertis.",
            "Wähle vor dem Speichern eine unterstützte Währung. Bestehende Preise werden nicht umgerechnet.");
      case "nameRequired":
        return DetailCopy.choose(language, "请输入昵称。", "請輸入暱稱。",
            "Enter a display name.", "Introduce un nombre.",
            "Saisissez un nom affiché.", "Gib einen Anzeigenamen ein.");
      case "countryRequired":
        return DetailCopy.choose(language, "请输入国家／地区名称。", "請輸入國家／地區名稱。",
            "Enter your country or region.", "Introduce tu país o región.",
            "Saisissez votre pays ou région.",
            "Gib dein Land oder deine Region ein.");
      case "preferences":
        return DetailCopy.choose(language, "地区与报价偏好", "地區與報價偏好",
            "Region and quote preferences", "Región y preferencias de precio",
            "Région et préférences de prix", "Region und Preispräferenzen");
      default:
        // A misspelled or new key fails here with IllegalArgumentException, unlike
        // ProfessionalReportCards.label, which falls back to default text.
        throw new IllegalArgumentException("Unknown profile copy: " + key);
    }
  }

  /**
   * Static lookup only; the private constructor prevents instances.
   */
  private ProfileCopy() {
  }
}
