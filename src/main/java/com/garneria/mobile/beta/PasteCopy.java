/*
 * Returns paste-dialog labels for a locale from a key list and a word table aligned with it,
 * rebuilding both on each call.
 */
package com.garneria.mobile.beta;

final class PasteCopy {

  private PasteCopy() {}

  static String t(String locale, String key) {
    String[] keys = {"paste", "title", "use", "cancel", "empty", "hint",
      "conflict", "applied", "extract"};
    String[][] words = {
      {"粘贴商品资料", "粘贴并整理资料", "填入商品信息", "取消",
        "请先复制商品文字资料。",
        "核对复制的文字，移除私人联系方式。只填空白字段；型号、成色、币种不明确时不猜测。",
        "已有资料会保留；原说明不为空时，新原文不会替换它。", "已带入空白字段：",
        "整理说明中的资料"},
      {"貼上商品資料", "貼上並整理資料", "填入商品資料", "取消",
        "請先複製商品文字資料。",
        "核對複製的文字，移除私人聯絡方式。只填空白欄位；型號、成色、幣種不明確時不猜測。",
        "已有資料會保留；原說明不為空時，新原文不會取代它。", "已帶入空白欄位：",
        "整理說明中的資料"},
      {"Paste item details", "Paste and organize", "Fill item fields", "Cancel",
        "Copy the item's text details first.", "Check the text and remove private contact details. Only empty fields are filled. Unknown models, grades and currencies are not guessed.", "Existing values are kept. A nonempty description will not be replaced.", "Empty fields filled: ", "Extract details from description"}
    };
    // Only "cn" and "zh" have their own rows; any other locale uses the third row, and an unknown
    // key comes back unchanged.
    int group = locale.equals("cn") ? 0 : locale.equals("zh") ? 1 : 2;
    for (int index = 0; index < keys.length; index++) {
      if (keys[index].equals(key)) return words[group][index];
    }
    return key;
  }
}
