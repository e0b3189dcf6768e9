/*
 * Builds a scrolling overlay page about the platform operator and its listing standards, with
 * every string passed through the six-language localize helper. show builds a column of cards in a
 * fixed order and then hands the scroll view to MainActivity.overlay. The order is a hero card
 * with the brand lockup, the operator details, two text cards from add with the condition guide
 * entry between them, and finally a links card. lockup, add, operator and title are static helpers
 * that show calls. localize defers each choice to DetailCopy.choose with the activity's current
 * lang.
 */
package com.garneria.mobile.beta;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CompanyIdentity {
  /**
   * The whole view tree is built first and only wrapped and overlaid at the end, so the overlay
   * receives a finished hierarchy.
   */
  static void show(MainActivity a) {
    LinearLayout content = a.column();
    content.setTag("company-identity-content");
    a.heading(content, title(a));

    LinearLayout hero = a.card();
    hero.setTag("company-identity-hero");
    hero.setBackground(MaisonUi.shape(a, -2883, 20, false));
    hero.addView(lockup(a));
    TextView headline = a.text(
      localize(a, "好物的下一章。", "好物的下一章。", "Another chapter for good things.",
        "Otro capítulo para lo que merece durar.", "Une nouvelle histoire pour les belles pièces.",
        "Ein neues Kapitel für besondere Stücke."), 25, true);
    // Adds 3 dp between lines with a multiplier of 1.0, so line height grows by a fixed amount
    // instead of scaling.
    headline.setLineSpacing(a.dp(3), 1.0f);
    MaisonUi.gap(hero, headline, 19);
    TextView intro = a.text(localize(a,
      "从发现、分享，到细致了解一件物品。让值得珍惜的东西，继续被珍惜。",
      "從發現、分享，到細緻了解一件物品。讓值得珍惜的東西，繼續被珍惜。",
      "Discover, share and understand the details. Give a thoughtfully chosen piece another life.",
      "Descubre, comparte y conoce los detalles. Da otra vida a una pieza elegida con cuidado.",
      "Découvrir, partager et comprendre les détails. Offrir une autre vie à une pièce choisie avec soin.",
      "Entdecken, teilen und Details verstehen. Einem bewusst gewählten Stück ein weiteres Leben geben."), 14, false);
    intro.setTextColor(-10067090);
    intro.setLineSpacing(a.dp(4), 1.0f);
    MaisonUi.gap(hero, intro, 11);
    a.addCard(content, hero);

    LinearLayout operator = a.card();
    operator.setTag("company-operator-details");
    operator.addView(a.text(localize(a, "平台运营主体", "平台營運主體", "Platform operator",
      "Operador de la plataforma", "Exploitant de la plateforme", "Plattformbetreiber"), 12, true));
    TextView company = a.text(operator(a), 18, true);
    // The operator name and registration text are selectable so users can copy them.
    company.setTextIsSelectable(true);
    MaisonUi.gap(operator, company, 10);
    // For cn and zh the localize arguments in operator give the name in Chinese characters, so
    // only these languages get a second, Latin-script line below it.
    if (a.lang.equals("cn") || a.lang.equals("zh")) {
      TextView english = a.text("Example Trading Co.", 12, false);
      english.setTextIsSelectable(true);
      MaisonUi.gap(operator, english, 5);
    }
    TextView hkBr = a.text(localize(a,
      "注册地：香港 · 商业登记号码：00000000",
      "註冊地：香港 · 商業登記號碼：00000000",
      "Hong Kong · Business Registration Number: 00000000",
      "Hong Kong · Número de registro comercial: 00000000",
      "Hong Kong · Numéro d’enregistrement commercial : 00000000",
      "Hongkong · Geschäftsregistrierungsnummer: 00000000"), 12, false);
    hkBr.setTextIsSelectable(true);
    hkBr.setTextColor(-10067090);
    hkBr.setLineSpacing(a.dp(3), 1.0f);
    MaisonUi.gap(operator, hkBr, 10);
    a.addCard(content, operator);

    // The condition card comes first. ConditionGuide.entry then adds a row tagged
    // condition-guide-entry-company that opens the full guide, and the journal card follows. The
    // entry row goes straight into content, not into a card.
    add(a, content, "condition",
      localize(a, "看清成色，再做选择", "看清成色，再做選擇", "Understand condition before choosing",
        "Conoce el estado antes de elegir", "Comprendre l’état avant de choisir", "Zustand verstehen, bewusst wählen"),
      localize(a,
      "N、NS／S、SA／A、AB／B、BC／C 描述商品状况；具体磨损、维修、功能与附件需要分别披露。",
      "N、NS／S、SA／A、AB／B、BC／C 描述商品狀況；具體磨損、維修、功能與附件需分別披露。",
      "N · NS/S · SA/A · AB/B · BC/C describe condition. Wear, repairs, function and included accessories require separate details.",
      "N · NS/S · SA/A · AB/B · BC/C describen el estado. Desgaste, reparaciones, funcionamiento y accesorios se detallan por separado.",
      "N · NS/S · SA/A · AB/B · BC/C décrivent l’état. Usure, réparations, fonctionnement et accessoires sont précisés séparément.",
      "N · NS/S · SA/A · AB/B · BC/C beschreiben den Zustand. Gebrauchsspuren, Reparaturen, Funktion und Zubehör werden gesondert erläutert."));
    // MATCH_PARENT width and WRAP_CONTENT height make the entry row span the column.
    LinearLayout.LayoutParams conditionParams = new LinearLayout.LayoutParams(-1, -2);
    content.addView(ConditionGuide.entry(a, "company"), conditionParams);
    add(a, content, "journal",
      localize(a, "一件物品，一份清晰档案", "一件物品，一份清晰檔案", "One piece, a clear record",
        "Una pieza, un registro claro", "Une pièce, un dossier clair", "Ein Stück, eine klare Dokumentation"),
      localize(a,
      "商品照片、型号线索、成色申报和照片分析分别说明。照片分析与成色等级不代替签署的真伪鉴定结论。",
      "商品照片、型號線索、成色申報及照片分析分別說明。照片分析與成色等級不代替簽署的真偽鑑定結論。",
      "Item photos, model clues, declared condition and photo analysis serve different purposes. Photo analysis and condition grades do not replace a signed authenticity assessment.",
      "Fotos, pistas del modelo, estado declarado y análisis fotográfico tienen fines distintos. El análisis y los grados no sustituyen una evaluación de autenticidad firmada.",
      "Photos, indices du modèle, état déclaré et analyse photo ont des rôles distincts. L’analyse et les grades ne remplacent pas une expertise d’authenticité signée.",
      "Fotos, Modellhinweise, Zustandsangaben und Fotoanalyse haben verschiedene Aufgaben. Fotoanalyse und Zustandsgrade ersetzen kein unterzeichnetes Echtheitsgutachten."));
    LinearLayout policies = a.card();
    // The row has an empty hint. A tap opens an external page with the current lang value appended
    // as the lang query parameter, so the web guide follows the app language.
    policies.addView(NativePages.row(a, localize(a, "平台规则与交易指南", "平台規則與交易指南", "Platform & trading guide",
      "Guía de la plataforma", "Guide de la plateforme", "Plattform- und Handelsleitfaden"), "", "journal",
      () -> a.openExternal("https://www.shop.example/platform-governance/?lang="+a.lang)));
    NativePages.divider(a, policies);
    // The support row reuses MainActivity's label and handler, passing the handler as a method
    // reference.
    policies.addView(NativePages.row(a, a.memberText("contactSupport"), "", "support", a::memberSupport));
    a.addCard(content, policies);

    View scroll = a.scroll(content);
    scroll.setTag("company-identity");
    a.overlay(scroll);
  }

  /**
   * Returns a horizontal brand row: a 34 by 34 dp BrandSeal followed by a letter-spaced word mark.
   * Gravity 16 is Gravity.CENTER_VERTICAL, so the seal and the text line up on their centres.
   */
  static View lockup(MainActivity a) {
    LinearLayout row = new LinearLayout(a);
    row.setGravity(16);
    row.setTag("garneria-brand-lockup");
    row.addView(new BrandSeal(a, -14606556, -11482, true),
      new LinearLayout.LayoutParams(a.dp(34), a.dp(34)));
    TextView mark = a.text("EXAMPLE", 16, true);
    mark.setLetterSpacing(.12f);
    // Zero width with weight 1 gives the word mark all the width left after the seal and its 11 dp
    // left margin.
    LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, -2, 1);
    text.leftMargin = a.dp(11);
    row.addView(mark, text);
    return row;
  }

  /**
   * Adds one card to content: a caption with icon and heading, then a size 14 body spaced 10 dp
   * below it. The body uses the same secondary color and 4 dp line spacing as the hero intro.
   */
  static void add(MainActivity a, LinearLayout content, String icon, String heading, String body) {
    LinearLayout card = a.card();
    card.addView(AtelierUi.caption(a, heading, icon));
    TextView text = a.text(body, 14, false);
    text.setTextColor(-10067090);
    text.setLineSpacing(a.dp(4), 1.0f);
    MaisonUi.gap(card, text, 10);
    a.addCard(content, card);
  }

  static String operator(MainActivity a) {
    return localize(a, "範例商行", "範例商行", "Example Trading Co.",
      "Example Trading Co.", "Example Trading Co.", "Example Trading Co.");
  }

  static String title(MainActivity a) {
    return localize(a, "品牌与标准", "品牌與標準", "Our identity & standards",
      "Identidad y estándares", "Identité et standards", "Identität & Standards");
  }

  /**
   * Every caller must pass the six strings in cn, zh, en, es, fr, de order, because they are
   * forwarded by position to DetailCopy.choose along with a.lang.
   */
  static String localize(MainActivity a, String cn, String zh, String en, String es, String fr, String de) {
    return DetailCopy.choose(a.lang, cn, zh, en, es, fr, de);
  }

  /**
   * Holds static helpers only; the private constructor prevents instances.
   */
  private CompanyIdentity() {}
}
