/*
 * Supplies the user-facing text for a price-editing screen in one of six languages, given a
 * language code and a message key. The language code picks a column, then a linear scan of a fixed
 * table finds the row whose first cell equals the key and returns that row's cell in the chosen
 * column. The table is a local variable, so it is rebuilt on every call and nothing is cached or
 * shared between calls. Unknown language codes fall back to the English column, and unknown keys
 * are returned unchanged.
 */
package com.garneria.mobile.beta;

/**
 * Final with a private constructor, so it has no instances and no subclasses; the static method t
 * is its only entry point.
 */
final class PriceCopy {
  /**
   * Precondition: language must be non-null, because language.equals is called on it directly and
   * would throw NullPointerException. Codes are compared exactly and case-sensitively, so "FR" or
   * "zh-TW" fall through to column 3. Example: t("fr", "save") picks column 5 and returns
   * "Enregistrer le prix", while t("ja", "save") picks column 3 and returns "Save price".
   */
  static String t(String language, String key) {
    // Columns: 1 Simplified Chinese, 2 Traditional Chinese, 3 English (default), 4 Spanish, 5 French, 6 German.
    int column = language.equals("cn") ? 1 : language.equals("zh") ? 2 : language.equals("es") ? 4 : language.equals("fr") ? 5 : language.equals("de") ? 6 : 3;
    // Each row holds the key in cell 0 followed by six translations in the column order above.
    // Every row must keep exactly seven cells, or a lookup for a higher column throws
    // ArrayIndexOutOfBoundsException. Keys are matched by exact string, so a renamed key must be
    // changed here and at every caller together. The rows cover the whole editing flow: reading
    // the current price, entry validation, saving and its confirmed, unconfirmed or conflicting
    // outcome, re-reading the price, changing currency and leaving the screen.
    String[][] rows = {
      {"title","调整展示报价","調整展示報價","Change asking price","Cambiar precio","Modifier le prix","Angebotspreis ändern"},
      {"current","当前展示报价","目前展示報價","Current asking price","Precio actual","Prix actuel","Aktueller Angebotspreis"},
      {"proposal","本次修改","本次修改","Your change","Tu cambio","Votre modification","Deine Änderung"},
      {"notice","只修改此商品的展示报价。运费、税费及最终交易条件另行确认；不会扣款或自动换汇。","只修改此商品的展示報價。運費、稅費及最終交易條件另行確認；不會扣款或自動換匯。","Changes only this listing’s asking price. Shipping, taxes and final terms are separate. No charge or currency conversion.","Solo cambia el precio anunciado. Envío, impuestos y condiciones se confirman aparte. Sin cobros ni conversión.","Modifie uniquement le prix affiché. Livraison, taxes et conditions finales restent à confirmer. Aucun débit ni conversion.","Ändert nur den Angebotspreis. Versand, Steuern und endgültige Bedingungen werden separat bestätigt. Keine Abbuchung oder Umrechnung."},
      {"quote","价格待确认","價格待確認","Quote required","Precio por confirmar","Prix sur demande","Preis auf Anfrage"},
      {"amount","展示金额","展示金額","Asking amount","Importe","Montant","Betrag"},
      {"loading","正在核对当前报价…","正在核對目前報價…","Checking the current price…","Comprobando el precio…","Vérification du prix…","Aktueller Preis wird geprüft…"},
      {"loadError","无法核对当前报价，输入仍保留。请重试读取。","無法核對目前報價，輸入仍保留。請重試讀取。","Could not check the current price. Your input is retained. Retry the read.","No se pudo comprobar el precio. Tu entrada se conserva. Reintenta la consulta.","Impossible de vérifier le prix. Votre saisie est conservée. Relancez la lecture.","Preis konnte nicht geprüft werden. Deine Eingabe bleibt erhalten. Lesen erneut versuchen."},
      {"unavailable","此商品当前不可改价。请在商品管理核对审核或成交状态。","此商品目前不可改價。請在商品管理核對審核或成交狀態。","This listing cannot be repriced now. Check its review or sale status in listing management.","No se puede cambiar este precio. Revisa el estado del artículo.","Ce prix ne peut pas être modifié. Vérifiez l’état de l’article.","Preisänderung derzeit nicht möglich. Prüf- oder Verkaufsstatus des Artikels kontrollieren."},
      {"invalid","请输入大于零的有效金额，最多两位小数。","請輸入大於零的有效金額，最多兩位小數。","Enter a valid amount above zero, with up to two decimals.","Introduce un importe mayor que cero, con hasta dos decimales.","Saisissez un montant positif avec deux décimales au maximum.","Gib einen Betrag größer als null mit höchstens zwei Nachkommastellen ein."},
      {"save","保存报价","儲存報價","Save price","Guardar precio","Enregistrer le prix","Preis speichern"},
      {"saving","正在保存；请勿重复提交…","正在儲存；請勿重複提交…","Saving. Do not submit again…","Guardando. No repitas el envío…","Enregistrement. Ne renvoyez pas…","Speichern. Bitte nicht erneut senden…"},
      {"saved","本次报价已确认保存。","本次報價已確認儲存。","This price change is confirmed saved.","Cambio de precio confirmado.","Modification du prix confirmée.","Diese Preisänderung wurde bestätigt gespeichert."},
      {"verify","核对最新报价","核對最新報價","Check latest price","Consultar precio actual","Vérifier le prix actuel","Aktuellen Preis prüfen"},
      {"uncertain","保存结果尚未确认。输入已保留，请先核对最新报价；不会自动重发。","儲存結果尚未確認。輸入已保留，請先核對最新報價；不會自動重送。","The save result is unconfirmed. Your input is retained. Check the latest price; nothing is resent automatically.","Resultado sin confirmar. Conservamos tu entrada. Consulta el precio actual; no se reenvía automáticamente.","Résultat non confirmé. Votre saisie est conservée. Vérifiez le prix actuel ; aucun renvoi automatique.","Speicherergebnis unbestätigt. Deine Eingabe bleibt erhalten. Aktuellen Preis prüfen; kein automatischer Neuversand."},
      {"conflict","报价已被其他操作修改。输入仍保留，请先核对最新报价。","報價已被其他操作修改。輸入仍保留，請先核對最新報價。","The listing changed elsewhere. Your input is retained. Check the latest price first.","El artículo cambió en otra operación. Tu entrada se conserva. Consulta el precio actual.","L’article a changé ailleurs. Votre saisie est conservée. Vérifiez d’abord le prix actuel.","Der Artikel wurde anderweitig geändert. Deine Eingabe bleibt erhalten. Zuerst aktuellen Preis prüfen."},
      {"retained","已读取最新报价，你输入的修改仍保留。请重新核对后保存。","已讀取最新報價，你輸入的修改仍保留。請重新核對後儲存。","Latest price loaded. Your proposed change is retained. Review it before saving.","Precio actual cargado. Tu cambio se conserva. Revísalo antes de guardar.","Prix actuel chargé. Votre modification est conservée. Vérifiez-la avant d’enregistrer.","Aktueller Preis geladen. Deine Änderung bleibt erhalten. Vor dem Speichern prüfen."},
      {"unresolved","已读取当前报价，但无法确认上一笔修改。开始另一笔修改前，请先核对下方金额。","已讀取目前報價，但無法確認上一筆修改。開始另一筆修改前，請先核對下方金額。","Current price loaded, but the previous change could not be confirmed. Review the amounts before starting another change.","Precio cargado, pero el cambio anterior no está confirmado. Revisa los importes antes de iniciar otro cambio.","Prix chargé, mais la modification précédente reste non confirmée. Vérifiez les montants avant une nouvelle modification.","Aktueller Preis geladen, vorige Änderung aber unbestätigt. Beträge vor einer weiteren Änderung prüfen."},
      {"newChange","开始另一笔修改","開始另一筆修改","Start another change","Iniciar otro cambio","Commencer une autre modification","Weitere Änderung beginnen"},
      {"confirm","确认修改报价","確認修改報價","Confirm price change","Confirmar el cambio","Confirmer la modification","Preisänderung bestätigen"},
      {"currencyNotice","你正在更换报价币种。金额不会自动换算，请确认新金额。","你正在更換報價幣種。金額不會自動換算，請確認新金額。","You are changing the asking currency. The amount is not converted. Confirm the new amount.","Cambias la moneda. El importe no se convierte. Confirma el nuevo importe.","Vous changez de devise. Le montant n’est pas converti. Confirmez le nouveau montant.","Du änderst die Währung. Der Betrag wird nicht umgerechnet. Neuen Betrag bestätigen."},
      {"discardTitle","离开价格编辑？","離開價格編輯？","Leave price editing?","¿Salir de la edición?","Quitter la modification ?","Preisänderung verlassen?"},
      {"discard","尚未保存的输入会关闭，现有报价不变。","尚未儲存的輸入會關閉，現有報價不變。","Unsaved input will be closed. The existing asking price is unchanged.","Se cerrará la entrada sin guardar. El precio existente no cambia.","La saisie non enregistrée sera fermée. Le prix existant reste inchangé.","Ungespeicherte Eingaben werden geschlossen. Der bestehende Preis bleibt unverändert."},
      {"leavePending","此请求可能已经提交，离开不会撤销。重新打开时会读取最新报价。","此請求可能已經提交，離開不會撤銷。重新開啟時會讀取最新報價。","This request may already have been submitted. Leaving does not cancel it. Reopening reads the latest price.","La solicitud puede haberse enviado. Salir no la cancela. Al volver se consulta el precio actual.","Cette demande peut déjà être envoyée. Quitter ne l’annule pas. Le prix actuel sera relu à la réouverture.","Diese Anfrage wurde möglicherweise bereits gesendet. Verlassen storniert sie nicht. Beim Öffnen wird der aktuelle Preis gelesen."},
      {"leave","离开","離開","Leave","Salir","Quitter","Verlassen"},
      {"account","账号或页面已变化，请重新打开商品。","帳號或頁面已變更，請重新開啟商品。","The account or page changed. Reopen the listing.","La cuenta o página cambió. Vuelve a abrir el artículo.","Le compte ou la page a changé. Rouvrez l’article.","Konto oder Seite geändert. Artikel erneut öffnen."}
    };
    // Rows are scanned top to bottom, and the method returns at the first row whose key matches.
    // If a key were ever added twice, only the earlier row would be used. The cost grows with the
    // row count: of the 26 rows, "title" matches on the first comparison and "account" only on the
    // 26th.
    for (String[] row : rows) if (row[0].equals(key)) return row[column];
    // A key with no row comes back as-is, so t("de", "missing") yields "missing" and a mistyped
    // key shows raw on screen instead of throwing. A null key is also reachable:
    // row[0].equals(null) is false for every row, so the method returns null.
    return key;
  }

  /**
   * Blocks instantiation from outside the class, since all behaviour lives in the static method.
   */
  private PriceCopy() {}
}
