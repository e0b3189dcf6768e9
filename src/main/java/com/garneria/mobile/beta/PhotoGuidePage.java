/*
 * Builds a full-screen photo guide overlay with a heading, a category picker, a tickable checklist
 * of shooting angles for the chosen category, a live "ready" count and two buttons. open assembles
 * the page and calls buildGuide, which reads and checks the bundled JSON guide; if anything in
 * that step throws, open shows fixed translated tips instead. buildGuide creates one boolean array
 * per category and keeps it for as long as the page's spinner listener lives, so ticks survive
 * switching categories. renderAngles redraws the checklist for one category from its array, and
 * updateCount recomputes the count from the same array after every change.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PhotoGuidePage {
    /**
     * Order matters: spinner position i maps to labels[i], angles[i] and checked[i] in buildGuide.
     * Every key must exist under the asset's categories object, or getJSONObject throws and open
     * falls back to the fixed tips.
     */
    private static final String[] CATEGORIES = {
            "bags", "shoes", "clothing", "accessories", "jewelry", "watches", "unknown"
    };

    static void open(MainActivity host, Runnable pick) {
        LinearLayout page = host.column();
        host.heading(page, copy(host, "商品拍摄指引", "商品拍攝指引", "Product photo guide",
                "Guía de fotos de productos", "Guide photo des produits", "Fotoleitfaden für Produkte"));
        // A missing asset, unreadable JSON, a wrong schema, or a missing language, category,
        // label, tips or hint all land in the catch. All parsing finishes before buildGuide adds
        // any view, so those failures leave no half-built checklist above the fallback tips.
        try {
            buildGuide(host, page);
        } catch (Exception error) {
            // Fall back to the built-in tips when the bundled guide cannot be read.
            host.note(page, host.t("guideTip"));
            // Each key gets "Help" appended before lookup, so "guideLogo" reads the string
            // "guideLogoHelp".
            String[] tips = {"guideOverall", "guideLogo", "guideHardware", "guideLining"};
            for (int index = 0; index < tips.length; index++) {
                host.note(page, host.t(tips[index] + "Help"));
            }
        }
        Button picker = host.button(host.t("pickPhoto"), true, pick);
        picker.setTag("photo-guide-picker");
        MaisonUi.gap(page, picker, 14);
        // The tools button opens an external page and passes the current language code as a query
        // value.
        Button tools = host.button(copy(host, "照片与趣味工具", "照片與趣味工具",
                "Photo and style tools", "Herramientas de fotos y estilo",
                "Outils photo et style", "Foto- und Stilwerkzeuge"), false, () ->
                host.openExternal("https://www.shop.example/photo-tools/index.html?lang="
                        + Routes.language(host.lang)));
        tools.setTag("photo-guide-tools");
        MaisonUi.gap(page, tools, 8);
        // The page is wrapped in a scroll view and shown as an overlay only after all of its
        // children have been added.
        View scroll = host.scroll(page);
        scroll.setTag("product-photo-guide");
        host.overlay(scroll);
    }

    private static void buildGuide(MainActivity host, LinearLayout page) throws Exception {
        JSONObject data;
        // The read goes through NativeApi.bounded with a 65536-byte cap and is decoded as UTF-8;
        // try-with-resources closes the stream on success and on failure.
        try (InputStream input = host.getAssets().open("orbuy-photo-guide.json")) {
            data = new JSONObject(new String(NativeApi.bounded(input, 65536), StandardCharsets.UTF_8));
        }
        // Only schema 1 is accepted; any other value throws, which sends open to its fallback.
        if (data.getInt("schema") != 1) {
            throw new IllegalStateException("Unknown guide format");
        }
        // The language block is chosen by the Routes.language code, so an app language missing
        // from the asset throws here.
        JSONObject language = data.getJSONObject("languages")
                .getJSONObject(Routes.language(host.lang));
        JSONObject categories = language.getJSONObject("categories");
        String[] labels = new String[CATEGORIES.length];
        // Each category's array is sized to its tip count. The arrays are created on every open,
        // so ticks are kept while switching categories but start empty each time the guide is
        // reopened.
        boolean[][] checked = new boolean[CATEGORIES.length][];
        org.json.JSONArray[] angles = new org.json.JSONArray[CATEGORIES.length];
        for (int index = 0; index < CATEGORIES.length; index++) {
            labels[index] = categories.getJSONObject(CATEGORIES[index]).getString("label");
            angles[index] = categories.getJSONObject(CATEGORIES[index]).getJSONArray("tips");
            checked[index] = new boolean[angles[index].length()];
        }
        String hint = language.getString("hint");
        Spinner category = ChoiceControl.add(host, page, copy(host, "选择品类",
                "選擇品類", "Choose a category", "Elige una categoría",
                "Choisir une catégorie", "Kategorie wählen"), "photo-guide-category", labels, true);
        LinearLayout checklist = host.column();
        checklist.setTag("photo-guide-checklist");
        MaisonUi.gap(page, checklist, 12);
        host.note(page, hint);
        TextView count = host.text("", 13, true);
        count.setTag("photo-guide-count");
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        MaisonUi.gap(page, count, 8);
        // Labels were passed in CATEGORIES order, so the spinner position indexes the parallel
        // arrays directly.
        category.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent,
                                                 View view, int position, long id) {
                renderAngles(host, checklist, count, angles[position], checked[position]);
            }

            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        // The first category is drawn at once; if the spinner also reports its initial selection,
        // the redraw uses the same array and clears the old rows first, so ticks are not lost.
        renderAngles(host, checklist, count, angles[0], checked[0]);
    }

    private static void renderAngles(MainActivity host, LinearLayout checklist, TextView count,
                                     org.json.JSONArray angles, boolean[] checked) {
        // Clearing first makes a category switch replace the rows instead of appending to them.
        checklist.removeAllViews();
        ColorStateList tint = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[0]
        }, new int[]{0xff211f24, 0xff66636e});
        // checked.length equals the tip count fixed in buildGuide; optString returns an empty
        // string for any entry that is missing or null.
        for (int index = 0; index < checked.length; index++) {
            CheckBox item = new CheckBox(host);
            item.setTag("photo-guide-angle-" + index);
            item.setText(angles.optString(index));
            item.setTextColor(0xff211f24);
            item.setTextSize(15);
            item.setMinimumHeight(host.dp(48));
            item.setPadding(host.dp(8), host.dp(5), host.dp(10), host.dp(5));
            item.setButtonTintList(tint);
            // The saved state is applied before the listener below is attached, so restoring ticks
            // does not run the listener.
            item.setChecked(checked[index]);
            item.setBackground(MaisonUi.shape(host, checked[index] ? 0xfffff3bf : 0xffffffff, 10, true));
            int row = index;
            // The listener writes into the shared array, which is what keeps the tick when the
            // category is switched away and back, then updates this row's background and the
            // count.
            item.setOnCheckedChangeListener((button, value) -> {
                checked[row] = value;
                item.setBackground(MaisonUi.shape(host, value ? 0xfffff3bf : 0xffffffff, 10, true));
                updateCount(host, count, checked);
            });
            // The first row gets no top gap and each later row gets 7.
            MaisonUi.gap(checklist, item, index == 0 ? 0 : 7);
        }
        updateCount(host, count, checked);
    }

    /**
     * Counts the true entries: two ticks out of five show "Ready  2 / 5" in English, and an empty
     * array shows 0 / 0.
     */
    private static void updateCount(MainActivity host, TextView count, boolean[] checked) {
        int done = 0;
        for (boolean value : checked) {
            if (value) {
                done++;
            }
        }
        String ready = copy(host, "已准备", "已準備", "Ready", "Preparadas", "Prêtes", "Bereit");
        count.setText(ready + "  " + done + " / " + checked.length);
    }

    private static String copy(MainActivity host, String zh, String hant, String en, String es,
                               String fr, String de) {
        // Passes all six language variants to AiExperience.copy, which returns the one to show.
        return AiExperience.copy(host, zh, hant, en, es, fr, de);
    }

    private PhotoGuidePage() {}
}
