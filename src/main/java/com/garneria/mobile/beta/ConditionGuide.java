/*
 * Builds the condition-grade guide as a scrolling overlay and supplies the pieces other screens
 * use to reach it. entry returns a tappable row that runs an optional callback and then opens the
 * guide, and display turns a stored condition value into a localized label. show lays out a tab
 * strip, one tab per grade in ConditionCopy.GRADES, above a single detail card, followed by fixed
 * disclosure, category-check and source cards. The selected grade lives in a one-element array
 * shared by the tab listeners and the refresh runnable. refresh must run once after the tabs exist
 * to draw the starting state.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Condition guide: grade selector first, then disclosure and source details. */
final class ConditionGuide {
  static String title(MainActivity a) {
    return ConditionCopy.t(a.lang, "title");
  }

  /** Localized label for a condition value, with its listing code when that differs. */
  static String display(MainActivity a, String condition) {
    // Null gives an empty label. The four word values unused, excellent, good and worn are looked
    // up as PlatformCopy keys such as condition_good and are not treated as grades.
    if (condition == null) return "";
    if (Arrays.asList("unused", "excellent", "good", "worn").contains(condition))
      return PlatformCopy.get(a.lang, "condition_"+condition);
    // Any other value is mapped to a canonical grade. If that mapping fails, the raw value is
    // returned unchanged rather than hidden.
    String grade = ConditionCopy.canonical(condition);
    if (grade.isEmpty()) return condition;
    String listingCode = ConditionCopy.codes(grade);
    String gradeName = ConditionCopy.t(a.lang, "grade"+grade);
    // The listing code is appended in parentheses only when it differs from the stored value. A
    // value X whose grade code is Y gives "X · name (Y)", while a value equal to its code gives
    // just "X · name".
    String sourceCode = listingCode.equals(condition) ? "" : " (" + listingCode + ")";
    return condition + " · " + gradeName + sourceCode;
  }

  /**
   * Shorthand that passes no callback; the suffix only shapes the row's tag.
   */
  static View entry(MainActivity a, String eventSuffix) {
    return entry(a, eventSuffix, null);
  }

  /** Runs {@code beforeOpen}, if given, before opening the guide. */
  static View entry(MainActivity a, String eventSuffix, Runnable beforeOpen) {
    View row = NativePages.row(a, ConditionCopy.t(a.lang, "entry"),
      ConditionCopy.t(a.lang, "entryHint"), "condition", () -> {
        // beforeOpen runs first so a caller can finish its own work before the guide overlay is
        // shown.
        if (beforeOpen != null) beforeOpen.run();
        show(a);
      });
    row.setTag("condition-guide-entry-" + eventSuffix);
    return row;
  }

  /**
   * Opens the guide with grade N preselected.
   */
  static void show(MainActivity a) {
    show(a, "N");
  }

  static void show(MainActivity a, String focusGrade) {
    String lang = a.lang;
    // A focus grade that canonical cannot map comes back empty and falls back to N, so the card
    // always has a grade to show.
    String initialGrade = ConditionCopy.canonical(focusGrade);
    // Held in a one-element array so the click lambdas can change it and refresh reads the new
    // value.
    final String[] selectedGrade = { initialGrade.isEmpty() ? "N" : initialGrade };
    LinearLayout content = a.column();
    content.setPadding(a.dp(16), a.dp(10), a.dp(16), a.dp(28));
    content.addView(StudioUi.intro(a, ConditionCopy.t(lang, "eyebrow"),
      ConditionCopy.t(lang, "headline"), ConditionCopy.t(lang, "intro"), "condition"));

    LinearLayout gradePanel = a.column();
    gradePanel.setTag("condition-grade-selector");
    TextView guideTitle = a.text(ConditionCopy.t(lang, "title"), 14, true);
    guideTitle.setTag("condition-guide-title");
    guideTitle.setPadding(a.dp(2), a.dp(10), 0, a.dp(9));
    gradePanel.addView(guideTitle);
    HorizontalScrollView tabScroll = new HorizontalScrollView(a);
    tabScroll.setTag("condition-grade-tabs");
    tabScroll.setHorizontalScrollBarEnabled(false);
    tabScroll.setClipToPadding(false);
    tabScroll.setPadding(0, 0, 0, a.dp(4));
    LinearLayout tabs = new LinearLayout(a);
    tabScroll.addView(tabs, new FrameLayout.LayoutParams(-2, -2));
    gradePanel.addView(tabScroll);

    LinearLayout card = a.column();
    card.setTag("condition-grade-card");
    card.setPadding(a.dp(18), a.dp(20), a.dp(18), a.dp(20));
    card.setBackground(MaisonUi.shape(a, -2883, 16, false));
    // LinkedHashMap keeps the tabs in GRADES order; refresh walks it to restyle each tab.
    Map<String, TextView> tabViews = new LinkedHashMap<>();

    final Runnable[] refresh = new Runnable[1];
    // Restyles every tab so only the selected one is marked, then clears and rebuilds the card.
    // Without removeAllViews, each selection would stack another set of views onto the card.
    refresh[0] = () -> {
      for (Map.Entry<String, TextView> entry : tabViews.entrySet()) {
        boolean selected = entry.getKey().equals(selectedGrade[0]);
        TextView tab = entry.getValue();
        tab.setSelected(selected);
        tab.setTextColor(selected ? -14606556 : -10067090);
        // Each tab gets a fresh RippleDrawable with a null mask over a shape whose color depends
        // on whether the tab is selected.
        tab.setBackground(new RippleDrawable(ColorStateList.valueOf(421601060),
          MaisonUi.shape(a, selected ? -11482 : -1, 10, true), null));
      }
      card.removeAllViews();
      TextView code = a.text(ConditionCopy.codes(selectedGrade[0]), 34, true);
      code.setTextColor(-8824832);
      // The large code is hidden from accessibility services because the heading below starts with
      // the same code.
      code.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      card.addView(code);
      TextView gradeName = a.text(ConditionCopy.codes(selectedGrade[0]) + " · "
        + ConditionCopy.t(lang, "grade"+selectedGrade[0]), 18, true);
      gradeName.setTag("condition-grade-heading");
      gradeName.setPadding(0, a.dp(8), 0, a.dp(10));
      gradeName.setLineSpacing(a.dp(2), 1f);
      card.addView(gradeName);
      TextView description = paragraph(a,
        ConditionCopy.t(lang, "description"+selectedGrade[0]), 14);
      description.setTag("condition-grade-description");
      card.addView(description);
      // The card's own content description is cleared, so its spoken text comes from the rebuilt
      // child views.
      card.setContentDescription(null);
    };

    // One tab per grade; its content description repeats the visible code together with the
    // localized grade name.
    for (String gradeCode : ConditionCopy.GRADES) {
      TextView tab = a.text(ConditionCopy.codes(gradeCode), 15, true);
      tab.setTag("condition-tab-" + gradeCode);
      tab.setGravity(Gravity.CENTER);
      tab.setMinimumWidth(a.dp(60));
      tab.setMinimumHeight(a.dp(48));
      tab.setPadding(a.dp(17), a.dp(12), a.dp(17), a.dp(12));
      tab.setFocusable(true);
      tab.setContentDescription(ConditionCopy.codes(gradeCode) + " · "
        + ConditionCopy.t(lang, "grade"+gradeCode));
      // A tap stores the grade, redraws the tabs and card, and announces the same code and name
      // the tab describes.
      tab.setOnClickListener(view -> {
        selectedGrade[0] = gradeCode;
        refresh[0].run();
        card.announceForAccessibility(ConditionCopy.codes(gradeCode) + " · "
          + ConditionCopy.t(lang, "grade"+gradeCode));
      });
      LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(-2, -2);
      tabLp.rightMargin = a.dp(7);
      tabs.addView(tab, tabLp);
      tabViews.put(gradeCode, tab);
    }
    content.addView(gradePanel);
    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
    cardLp.topMargin = a.dp(12);
    cardLp.bottomMargin = a.dp(16);
    content.addView(card, cardLp);
    // This first refresh must run after the loop has filled tabViews. Run earlier, no tab would be
    // highlighted and the card would stay empty until a tap.
    refresh[0].run();

    LinearLayout sourceDisclosure = card(a, ConditionCopy.t(lang, "discloseTitle"),
      ConditionCopy.t(lang, "discloseBody"), "journal");
    sourceDisclosure.setTag("condition-grade-disclosures");
    a.addCard(content, sourceDisclosure);

    TextView checksTitle = a.text(ConditionCopy.t(lang, "checksTitle"), 17, true);
    checksTitle.setPadding(a.dp(2), a.dp(15), 0, a.dp(12));
    content.addView(checksTitle);
    // The four category cards read the copy keys category+"Title" and category+"Body", use the
    // category name as their icon, and are tagged condition-checks-<category>.
    for (String category : new String[] { "bags", "shoes", "watches", "jewelry" }) {
      LinearLayout item = card(a,
        ConditionCopy.t(lang, category+"Title"),
        ConditionCopy.t(lang, category+"Body"), category);
      item.setTag("condition-checks-" + category);
      a.addCard(content, item);
    }

    LinearLayout photos = card(a, ConditionCopy.t(lang, "detailsTitle"),
      ConditionCopy.t(lang, "detailsBody"), "camera");
    photos.setTag("condition-guide-details");
    a.addCard(content, photos);
    LinearLayout source = card(a, ConditionCopy.t(lang, "sourceTitle"),
      ConditionCopy.t(lang, "sourceBody"), "journal");
    source.setTag("condition-guide-source");
    a.addCard(content, source);

    // The scope and legacy notes are smaller paragraphs outside any card. The legacy note has no
    // top padding, so it sits directly under the scope note.
    TextView scope = paragraph(a, ConditionCopy.t(lang, "scope"), 12);
    scope.setTag("condition-scope-note");
    scope.setPadding(a.dp(3), a.dp(16), a.dp(3), a.dp(8));
    content.addView(scope);
    TextView compatibility = paragraph(a, ConditionCopy.t(lang, "legacy"), 12);
    compatibility.setTag("condition-guide-legacy");
    compatibility.setPadding(a.dp(3), 0, a.dp(3), a.dp(18));
    content.addView(compatibility);
    TextView footer = a.text(ConditionCopy.t(lang, "footer"), 13, true);
    footer.setTag("condition-guide-footer");
    footer.setGravity(Gravity.CENTER);
    footer.setTextColor(-8824832);
    footer.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(18));
    content.addView(footer);

    // The page is named with the guide title before it is overlaid.
    ScrollView scroll = a.scroll(content);
    scroll.setTag("condition-guide");
    NativePages.name(scroll, ConditionCopy.t(lang, "title"));
    a.overlay(scroll);
  }

  /**
   * Card with a StudioUi section header and a selectable body at size 13.
   */
  private static LinearLayout card(MainActivity a, String title, String body, String icon) {
    LinearLayout card = a.card();
    card.addView(StudioUi.section(a, title, icon));
    card.addView(paragraph(a, body, 13));
    return card;
  }

  /**
   * Shared body text style: secondary color, 4 dp extra line spacing, and selectable so readers
   * can copy the copy text.
   */
  private static TextView paragraph(MainActivity a, String text, int sp) {
    TextView view = a.text(text, sp, false);
    view.setTextColor(-10067090);
    view.setLineSpacing(a.dp(4), 1f);
    view.setTextIsSelectable(true);
    return view;
  }

  private ConditionGuide() {}
}
