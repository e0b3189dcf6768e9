/*
 * Assembles native product detail views and the bottom sheets reached from them. create hands off
 * to ProductPage, while the static helpers build cards, specification rows, condition and fact
 * summaries, an adaptive owner dock and a tab strip that follows the scroll position. inquiry and
 * specifications build their content first and only then open it with NativePages.sheet, keeping
 * the returned Dialog in a one-element array so actions can dismiss it. navigation and anchorTop
 * share one coordinate rule: a section's anchor is its top inside the scroll view's single child,
 * the same value scrollTo takes.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/** Native luxury-commerce surfaces used by product detail and inquiry confirmation. */
final class ProductScreen {
    static void inquiry(MainActivity activity, JSONObject item) {
        // The dialog exists only after NativePages.sheet returns at the end, so every button
        // action reads it through this holder at tap time; the null checks cover a tap before
        // assignment.
        Dialog[] dialog = {null};
        LinearLayout content = activity.column();
        TextView storeLabel = activity.text(MaisonCommerce.brandLabel(item.optString("brand")), 11, true);
        storeLabel.setTextColor(0xff66636e);
        storeLabel.setLetterSpacing(0.08f);
        content.addView(storeLabel);
        TextView title = activity.text(MaisonCommerce.itemCaption(item), 19, true);
        title.setTag("product-inquiry-title");
        title.setPadding(0, activity.dp(8), 0, activity.dp(18));
        content.addView(title);
        // Each action dismisses the sheet first; the chat button then opens the messenger with the
        // item's url, and the contact button passes the whole item to supportFor.
        content.addView(activity.button(UiCopy.get(activity.lang, "loginChat"), true, () -> {
            if (dialog[0] != null) dialog[0].dismiss();
            activity.messenger().open("product", item.optString("url"));
        }), new LinearLayout.LayoutParams(-1, -2));
        Button contact = activity.button(UiCopy.get(activity.lang, "contact"), false, () -> {
            if (dialog[0] != null) dialog[0].dismiss();
            activity.supportFor(item);
        });
        LinearLayout.LayoutParams contactParams = new LinearLayout.LayoutParams(-1, -2);
        contactParams.topMargin = activity.dp(10);
        content.addView(contact, contactParams);
        Button cancel = activity.button(activity.t("cancel"), false,
            () -> { if (dialog[0] != null) dialog[0].dismiss(); });
        InnerControls.quiet(cancel);
        content.addView(cancel, new LinearLayout.LayoutParams(-1, -2));
        dialog[0] = NativePages.sheet(activity, UiCopy.get(activity.lang, "continue"), content);
    }

    static View create(MainActivity activity, JSONObject item) {
        return create(activity, item, "");
    }

    static View create(MainActivity activity, JSONObject item, String qualifyingTransaction) {
        return new ProductPage(activity, item, qualifyingTransaction).view;
    }

    /* Keeps wide hierarchies balanced while preventing large text scales from clipping. */
    static void ownerDock(
        MainActivity activity,
        LinearLayout dock,
        View editButton,
        View availabilityControl) {
        // Holds the last applied orientation; it starts null, so the first pass with a real width
        // always sets the layout params.
        Boolean[] vertical = {null};
        Runnable relayout = () -> {
            int availableWidth = dock.getWidth() - dock.getPaddingLeft() - dock.getPaddingRight();
            // Before the first layout the width is zero, so the pass is skipped and a later layout
            // change retries.
            if (availableWidth <= 0) return;
            float fontScale = activity.getResources().getConfiguration().fontScale;
            // The threshold grows with font scale but never drops below activity.dp(330): at a
            // font scale of 1.5 the dock stacks when the inner width is under 1.5 times that
            // value, while at 0.85 the factor stays 1.
            boolean stacked = availableWidth
                < activity.dp(330) * Math.max(1f, fontScale);
            // setLayoutParams requests a new layout, which fires the layout listener again;
            // returning when the orientation is unchanged stops that from repeating the change on
            // every pass.
            if (vertical[0] != null && vertical[0] == stacked) return;
            vertical[0] = stacked;
            dock.setOrientation(stacked
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            // Side by side, the edit button takes a fixed activity.dp(84) plus an 8 dp gap and the
            // availability control fills the rest with zero width and weight 1; stacked, both fill
            // the width without weight.
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                stacked ? LinearLayout.LayoutParams.MATCH_PARENT
                    : activity.dp(84),
                LinearLayout.LayoutParams.WRAP_CONTENT);
            editParams.rightMargin = stacked ? 0 : activity.dp(8);
            editButton.setLayoutParams(editParams);
            LinearLayout.LayoutParams availabilityParams
                = new LinearLayout.LayoutParams(
                    stacked ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    stacked ? 0f : 1f);
            availabilityControl.setLayoutParams(availabilityParams);
        };
        dock.addOnLayoutChangeListener((view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> relayout.run());
        // The listener covers later resizes, and the post gives one run after attachment even if
        // no layout change follows.
        dock.post(relayout);
    }

    /**
     * Returns a column with 18 dp padding on every side and a white CommerceUi.surface background,
     * clipped to its outline so children cannot draw past the background's shape.
     */
    static LinearLayout section(MainActivity activity) {
        LinearLayout section = activity.column();
        section.setPadding(activity.dp(18), activity.dp(18),
            activity.dp(18), activity.dp(18));
        section.setBackground(CommerceUi.surface(activity, 0xffffffff, 12, true));
        section.setClipToOutline(true);
        return section;
    }

    static void specifications(MainActivity activity, JSONObject item) {
        LinearLayout content = activity.column();
        content.setTag("product-specs-sheet");
        specificationRows(activity, item, content);
        Dialog[] dialog = {null};
        // The guide entry's callback closes this sheet, again through the holder because the
        // dialog is created afterwards.
        content.addView(ConditionGuide.entry(activity, "specs",
            () -> { if (dialog[0] != null) dialog[0].dismiss(); }));
        dialog[0] = NativePages.sheet(
            activity,
            NativePageCopy.get(activity.lang, "specs"),
            content);
    }

    static void specificationRows(MainActivity activity, JSONObject item, LinearLayout section) {
        // Array order is display order; a key with an empty value gets neither a row nor a
        // divider.
        String[] keys = {
            "model", "color", "size", "material",
            "condition", "accessories", "shipping_from", "defects"
        };
        for (String key : keys) {
            String value = ProductPresentation.value(item, key);
            if (value.isEmpty()) continue;
            if (key.equals("condition")) value = ConditionGuide.display(activity, value);

            LinearLayout row = new LinearLayout(activity);
            row.setPadding(0, activity.dp(14), 0, activity.dp(14));
            TextView label = activity.text(key.equals("shipping_from") || key.equals("defects")
                    ? WorkflowCopy.t(activity.lang, key)
                    : PlatformCopy.get(activity.lang, key),
                12, false);
            label.setTextColor(0xff66636e);
            // Defects always stack the label over the value, and every row stacks once the font
            // scale exceeds 1.3; otherwise the label gets a fixed 96 dp column and the value takes
            // the remaining width by weight.
            boolean stacked = key.equals("defects")
                || activity.getResources().getConfiguration().fontScale > 1.3f;
            row.setOrientation(stacked
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            label.setPadding(0, 0, stacked ? 0 : activity.dp(12),
                stacked ? activity.dp(6) : 0);
            row.addView(label, new LinearLayout.LayoutParams(
                stacked ? -1 : activity.dp(96), -2));
            TextView content = activity.text(value, 14, false);
            content.setTextColor(0xff211f24);
            content.setTextIsSelectable(true);
            row.addView(content, new LinearLayout.LayoutParams(
                stacked ? -1 : 0, -2, stacked ? 0f : 1f));
            section.addView(row);
            // A divider follows every added row, including the last.
            NativePages.divider(activity, section);
        }
    }

    /* Adds the condition summary followed by a grid of the remaining item facts. */
    static void facts(MainActivity activity, LinearLayout content, JSONObject item) {
        // Unlike the grid below, the three condition keys always produce a label and value: empty,
        // "unsure" or "unknown" becomes localized to-be-confirmed text, and only a real condition
        // value goes through ConditionGuide.display.
        LinearLayout conditionCard = activity.column();
        conditionCard.setTag("product-condition-summary");
        for (String key : new String[] {"condition", "defects", "accessories"}) {
            String label = key.equals("defects") ? WorkflowCopy.t(activity.lang, key)
                : PlatformCopy.get(activity.lang, key);
            String value = ExperienceScreens.clean(ProductPresentation.value(item, key));
            if (value.isEmpty() || "unsure".equals(value) || "unknown".equals(value)) {
                value = MaisonCommerce.c(activity,
                    "待确认", "待確認", "To be confirmed",
                    "Por confirmar", "À confirmer", "Noch zu bestätigen");
            } else if ("condition".equals(key)) value = ConditionGuide.display(activity, value);
            TextView itemLabel = activity.text(label, 12, true);
            itemLabel.setTextColor(0xff66636e);
            MaisonUi.gap(conditionCard, itemLabel, 10);
            TextView itemValue = activity.text(value, 14, false);
            itemValue.setTag("product-" + key);
            itemValue.setTextColor(0xff211f24);
            itemValue.setTextIsSelectable(true);
            MaisonUi.gap(conditionCard, itemValue, 5);
        }
        content.addView(conditionCard);
        MaisonUi.gap(content, ConditionGuide.entry(activity, "product"), 12);

        AtelierUi.Grid grid = new AtelierUi.Grid(activity, 2,
            activity.getResources().getConfiguration().fontScale > 1.3f ? 210 : 112, 9, false);
        grid.setTag("product-facts-grid");
        for (String key : new String[] {
            "material", "size", "shipping_from", "model", "color"
        }) {
            String rawValue = ProductPresentation.value(item, key);
            String value = ExperienceScreens.clean(rawValue);
            // Facts whose cleaned value is empty get no card, and the grid is only added when at
            // least one card was made.
            if (value.isEmpty()) continue;
            LinearLayout card = activity.column();
            card.setTag("product-fact-" + key);
            card.setPadding(activity.dp(12), activity.dp(13),
                activity.dp(12), activity.dp(13));
            card.setBackground(CommerceUi.surface(activity, 0xfff6f7fa, 8, false));
            card.addView(AtelierUi.caption(activity,
                key.equals("shipping_from") ? WorkflowCopy.t(activity.lang, key)
                    : PlatformCopy.get(activity.lang, key),
                key.equals("shipping_from") ? "location" : key));
            TextView valueView = activity.text(value, 13, true);
            valueView.setTextColor(0xff211f24);
            valueView.setTextIsSelectable(true);
            valueView.setLineSpacing(activity.dp(2), 1f);
            valueView.setPadding(0, activity.dp(9), 0, 0);
            card.addView(valueView);
            grid.cell(card);
        }
        if (grid.getChildCount() > 0) MaisonUi.gap(content, grid, 12);
    }

    /** Maps a child through the scroll child's top-level coordinate tree. */
    static int anchorTop(ScrollView scroll, View target) {
        // A scroll view without a ViewGroup as its first child yields 0.
        if (scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof ViewGroup)) return 0;
        Rect frame = new Rect(
            0, 0, target.getWidth(), target.getHeight());
        try {
            ((ViewGroup) scroll.getChildAt(0)).offsetDescendantRectToMyCoords(target, frame);
            return frame.top;
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    /** Keeps product information in one scroll while offering instant section anchors. */
    static View navigation(
        MainActivity activity,
        ScrollView scroll,
        View overview,
        View specs,
        View story) {
        HorizontalScrollView tabs = new HorizontalScrollView(activity);
        tabs.setTag("product-sections");
        tabs.setHorizontalScrollBarEnabled(false);
        tabs.setFillViewport(true);
        tabs.setBackgroundColor(0xffffffff);
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        tabs.addView(row, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));

        List<View> targets = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        targets.add(overview);
        keys.add("overview");
        // specs is optional, so there are two or three tabs and indices are positions in targets,
        // not fixed section numbers.
        if (specs != null) {
            targets.add(specs);
            keys.add("specs");
        }
        targets.add(story);
        keys.add("story");
        List<TextView> tabViews = new ArrayList<>();
        int[] selected = {-1};
        IntConsumer select = index -> {
            // Repeat selections return early, so the scroll listener does not restyle tabs and
            // re-scroll the strip on every scroll event.
            if (selected[0] == index) return;
            selected[0] = index;
            for (int i = 0; i < tabViews.size(); i++) {
                CommerceUi.tabSelected(activity, tabViews.get(i), i == index);
            }
            // Posted so tab positions are laid out; it brings the chosen tab to the strip's left
            // edge minus the 16 dp row padding, clamped at 0.
            if (index < tabViews.size()) tabs.post(() -> tabs.smoothScrollTo(
                Math.max(0, tabViews.get(index).getLeft() - activity.dp(16)), 0));
        };
        for (int i = 0; i < targets.size(); i++) {
            TextView tab = CommerceUi.tab(activity,
                ExperienceCopy.t(activity.lang, keys.get(i)), i == 0);
            tab.setTag("product-tab-" + keys.get(i));
            tab.setMaxLines(1);
            tab.setEllipsize(null);
            int target = i;
            tab.setOnClickListener(view -> {
                // The first tab always goes to the very top; the others land 8 dp above their
                // anchor, clamped at 0.
                int top = target == 0 ? 0 : Math.max(0,
                    anchorTop(scroll, targets.get(target)) - activity.dp(8));
                scroll.scrollTo(0, top);
                select.accept(target);
            });
            tabViews.add(tab);
            row.addView(tab, new LinearLayout.LayoutParams(-2, -2));
        }
        // Runs after all tabs exist, so the strip scroll guard passes and index 0 is recorded as
        // selected.
        select.accept(0);
        // A view holds a single scroll change listener, so this replaces any listener set earlier
        // on the same scroll view.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            int active = 0;
            // The active tab is the last section whose anchor is reached 24 dp early: with a specs
            // anchor at 800 and activity.dp(24) equal to 24, a y of 780 selects specs because 804
            // reaches 800.
            for (int i = 1; i < targets.size(); i++) {
                if (y + activity.dp(24) >= anchorTop(scroll, targets.get(i))) active = i;
            }
            // At the bottom of the content the last tab is forced, since a short final section may
            // never reach its threshold; y > 0 keeps content that cannot scroll at all on the
            // first tab.
            select.accept(y > 0 && !scroll.canScrollVertically(1) ? targets.size() - 1 : active);
        });
        return tabs;
    }

    private ProductScreen() {}
}
