/*
 * Builds the bottom-sheet dialogs used for sharing: a destinations sheet for a public link, a
 * preview sheet for a generated image, and a fallback list for when a platform cannot take the
 * image. sheet is the common frame. It wraps any content column in a handle, a header, a scroller
 * and a Cancel button, then shows the dialog. links and preview fill a column with platformRow
 * cells and action rows before calling sheet. Each click handler checks the ShareContext through
 * current() and reaches its dialog through a one-element array that is filled after sheet returns.
 * Badge draws each platform icon, preferring the installed app's own icon.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
final class ShareSheet {
    private ShareSheet() {
    }

    /**
     * Picks the string for activity.lang through DetailCopy.choose. Every caller passes the six
     * variants in the parameter order zhHans, zhHant, en, es, fr, de, so swapping two arguments
     * shows the wrong language with no error.
     */
    static String chooseByLanguage(MainActivity activity, String zhHans, String zhHant, String en, String es, String fr, String de) {
        return DetailCopy.choose(activity.lang, zhHans, zhHant, en, es, fr, de);
    }

    static LinearLayout column(MainActivity activity) {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Wraps activity.text, dropping the font's extra top and bottom padding and adding dp(3)
     * between lines. The multiplier of 1.0 leaves the base line spacing unchanged.
     */
    static TextView words(MainActivity activity, String value, int sp, boolean bold) {
        TextView view = activity.text(value, sp, bold);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(activity.dp(3), 1.0f);
        return view;
    }

    /**
     * Builds and shows the shared sheet frame: a handle bar, a title row with a close icon, an
     * optional subtitle, the caller's content, and a Cancel button, all in a Panel that a Viewport
     * wraps. Returns the dialog already shown. cleanup may be null; otherwise it runs from the
     * dismiss listener, whichever control closes the dialog.
     */
    static Dialog sheet(MainActivity activity, String title, String subtitle, LinearLayout content, String tag, Runnable cleanup) {
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView below, because Android rejects window feature requests
        // once content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(title);
        SheetLayout.Panel panel = new SheetLayout.Panel(activity);
        panel.setTag(tag);
        panel.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(14));
        // The panel fill colour is repeated for the navigation bar further down so the bar blends
        // with the sheet.
        panel.setBackground(MaisonUi.shape(activity, 0xFFFFFDF8, 24, true));
        View handle = new View(activity);
        handle.setBackground(MaisonUi.shape(activity, 0xFFD8D3C6, 3, false));
        LinearLayout.LayoutParams handleParam = new LinearLayout.LayoutParams(activity.dp(32), activity.dp(4));
        handleParam.gravity = Gravity.CENTER_HORIZONTAL;
        handleParam.bottomMargin = activity.dp(12);
        panel.addView(handle, handleParam);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(words(activity, title, 20, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Close and Cancel both only dismiss the dialog, so any cleanup goes through the dismiss
        // listener rather than through these actions.
        View close = InnerControls.icon(activity, "close", activity.t("close"), false, dialog::dismiss);
        close.setTag("share-close");
        header.addView(close, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        panel.addView(header);
        // A null or empty subtitle adds no row. When present, it is cut to three lines with an
        // ellipsis, while the content description keeps the full text for screen readers.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView value = words(activity, subtitle, 12, false);
            value.setTextColor(0xFF66636E);
            value.setMaxLines(3);
            value.setEllipsize(TextUtils.TruncateAt.END);
            value.setContentDescription(subtitle);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.bottomMargin = activity.dp(14);
            panel.addView(value, param);
        }
        // Only the caller's content scrolls; the handle, header, subtitle and Cancel button sit
        // outside the ScrollView.
        ScrollView scroller = new ScrollView(activity);
        panel.scroller = scroller;
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The Cancel label comes from the inline six-language table, while the close icon's
        // description comes from activity.t.
        String cancelLabel = chooseByLanguage(activity, "\u53d6\u6d88", "\u53d6\u6d88", "Cancel", "Cancelar", "Annuler", "Abbrechen");
        Button cancel = InnerControls.button(activity, cancelLabel, false, dialog::dismiss);
        InnerControls.quiet(cancel);
        cancel.setTag("share-cancel");
        cancel.setTextSize(13);
        LinearLayout.LayoutParams cancelParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParam.topMargin = activity.dp(10);
        panel.addView(cancel, cancelParam);
        // The Viewport wraps the panel and becomes the dialog's whole content view; the tags set
        // here and on the panel let these views be found by tag.
        SheetLayout.Viewport viewport = new SheetLayout.Viewport(activity, panel);
        viewport.setTag("share-viewport");
        dialog.setContentView(viewport);
        // A null cleanup is allowed: links passes null, and preview passes a wrapper.
        dialog.setOnDismissListener(value -> {
            if (cleanup != null) {
                cleanup.run();
            }
        });
        // getWindow can return null, so every window setting is guarded. The transparent
        // background lets the panel's own rounded shape show instead of the default dialog frame,
        // and bottom gravity anchors the dialog as a sheet.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.36f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // Width is set after show() so it applies to the window as laid out. It is the screen
        // width capped at dp(600): for example, a 1080 px screen where dp(600) is 1800 px gets
        // 1080, while a wider screen gets the cap.
        if (window != null) {
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels, activity.dp(600)), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The light navigation bar flag asks for dark navigation icons, matching the light bar
            // colour set on the next line.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            window.setNavigationBarColor(0xFFFFFDF8);
        }
        return dialog;
    }

    /**
     * Adds a grid of four tappable platform cells in the fixed order WECHAT, XIAOHONGSHU,
     * FACEBOOK, INSTAGRAM; each cell reports its target to selected.
     */
    static void platformRow(MainActivity activity, LinearLayout content, Consumer<ShareTargets.Target> selected) {
        // Measures at 11 sp, like the real labels, so the widths match. Each label width is
        // rounded up and given dp(12) of slack, and the widest wins. For example, labels measuring
        // 60.3 and 88.1 px give 89 + dp(12).
        TextView measure = words(activity, "", 11, false);
        int labelWidth = 0;
        for (ShareTargets.Target target : new ShareTargets.Target[]{ShareTargets.Target.WECHAT, ShareTargets.Target.XIAOHONGSHU,
            ShareTargets.Target.FACEBOOK, ShareTargets.Target.INSTAGRAM}) {
            labelWidth = Math.max(labelWidth, (int) Math.ceil(measure.getPaint().measureText(ShareTargets.label(target, activity.lang)))
                + activity.dp(12));
        }
        // Cells are at least dp(118) wide but grow for a longer label.
        int cellWidth = Math.max(activity.dp(118), labelWidth);
        // With fontScale above 1.4, the grid uses two columns of cellWidth; otherwise it uses four
        // columns of dp(70). The width supplier re-reads fontScale on each call, while the column
        // count and cellWidth are fixed here.
        AdaptiveUi.Grid grid = new AdaptiveUi.Grid(activity, activity.getResources().getConfiguration().fontScale > 1.4f ? 2 : 4,
            () -> activity.getResources().getConfiguration().fontScale > 1.4f ? cellWidth : activity.dp(70), 8);
        for (ShareTargets.Target target : new ShareTargets.Target[]{ShareTargets.Target.WECHAT, ShareTargets.Target.XIAOHONGSHU,
            ShareTargets.Target.FACEBOOK, ShareTargets.Target.INSTAGRAM}) {
            // Reports itself as a Button to accessibility services, since a plain LinearLayout
            // would not be announced as something to press.
            LinearLayout cell = new LinearLayout(activity) {
                @Override
                public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    info.setClassName(Button.class.getName());
                }
            };
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setMinimumHeight(activity.dp(92));
            cell.setPadding(activity.dp(3), activity.dp(8), activity.dp(3), activity.dp(8));
            cell.setClickable(true);
            cell.setFocusable(true);
            String targetLabel = ShareTargets.label(target, activity.lang);
            cell.setContentDescription(targetLabel);
            cell.setTag("share-target-" + target.id);
            // The ripple sits over a transparent rounded fill, and the white rounded shape acts as
            // a mask so the ripple stays inside the rounded corners.
            cell.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18000000), MaisonUi.shape(activity, Color.TRANSPARENT, 12, false), MaisonUi.shape(activity, Color.WHITE, 12, false)));
            // Badge hides itself from accessibility; the cell's content description carries the
            // label instead.
            cell.addView(new Badge(activity, target), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
            TextView label = words(activity, targetLabel, 11, false);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(0xFF211F24);
            LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParam.topMargin = activity.dp(8);
            cell.addView(label, labelParam);
            // selected receives the enum target, and the caller's lambda decides whether to
            // dismiss.
            cell.setOnClickListener(value -> selected.accept(target));
            grid.cell(cell);
        }
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a clickable row with a leading icon, a title with an optional subtitle, and a
     * trailing chevron. subtitle must not be null because isEmpty is called on it; pass an empty
     * string to omit the second line.
     */
    static View action(MainActivity activity, String iconName, String title, String subtitle, String tag, Runnable selected) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(62));
        row.setPadding(activity.dp(10), activity.dp(10), activity.dp(8), activity.dp(10));
        row.setTag(tag);
        row.setFocusable(true);
        row.setClickable(true);
        // The spoken text joins title and subtitle with ". ". For example, the title Copy link
        // with an empty subtitle reads just Copy link.
        row.setContentDescription(title + (subtitle.isEmpty() ? "" : ". " + subtitle));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x14000000), MaisonUi.shape(activity, Color.WHITE, 12, true), MaisonUi.shape(activity, Color.WHITE, 12, false)));
        row.addView(new ShopStyle.Icon(activity, iconName, 0xFF795800), new LinearLayout.LayoutParams(activity.dp(22), activity.dp(22)));
        LinearLayout copy = column(activity);
        copy.setPadding(activity.dp(12), 0, activity.dp(8), 0);
        copy.addView(words(activity, title, 14, true));
        if (!subtitle.isEmpty()) {
            TextView value = words(activity, subtitle, 11, false);
            value.setTextColor(0xFF66636E);
            MaisonUi.gap(copy, value, 4);
        }
        // The text column takes the remaining width (weight 1), so the chevron stays at the right
        // edge.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new ShopStyle.Icon(activity, "chevron", 0xFF66636E), new LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)));
        row.setOnClickListener(value -> selected.run());
        return row;
    }

    /**
     * Supplies the hint under the preview image saying that image and link support depends on the
     * receiving app.
     */
    static String subtitle(MainActivity activity) {
        return chooseByLanguage(activity,
            "\u9009\u62e9\u5e94\u7528\uff0c\u786e\u8ba4\u540e\u518d\u53d1\u9001\u3002\u56fe\u7247\u4e0e\u94fe\u63a5\u7531\u5bf9\u65b9\u5e94\u7528\u652f\u6301\u3002",
            "\u9078\u64c7\u61c9\u7528\u7a0b\u5f0f\uff0c\u78ba\u8a8d\u5f8c\u518d\u50b3\u9001\u3002\u5716\u7247\u53ca\u9023\u7d50\u4f9d\u63a5\u6536\u7a0b\u5f0f\u652f\u63f4\u3002",
            "Choose an app, then review before posting. Image and link support varies by app.",
            "Elige una app y revisa antes de publicar. La compatibilidad con im\u00e1genes y enlaces var\u00eda.",
            "Choisissez une app et v\u00e9rifiez avant de publier. La prise en charge varie selon l\u2019app.",
            "App w\u00e4hlen und vor dem Ver\u00f6ffentlichen pr\u00fcfen. Bild- und Linkunterst\u00fctzung variieren.");
    }

    /**
     * Shows the link destination sheet, or nothing at all when ShareTargets.safePublicUrl rejects
     * url. Platform cells and the image action hand a Target to selected. More sharing options
     * opens system text sharing, and Copy link copies url directly.
     */
    static void links(MainActivity activity, String text, String url, Consumer<ShareTargets.Target> selected) {
        if (!ShareTargets.safePublicUrl(url)) return;
        // Each handler checks session.current() first; when it returns false, the tap does nothing
        // and the sheet stays open.
        ShareStudio.ShareContext session = new ShareStudio.ShareContext(activity);
        LinearLayout content = column(activity);
        // Filled in once the sheet has been created below.
        Dialog[] dialog = new Dialog[1];
        platformRow(activity, content, target -> {
            if (session.current()) {
                // Dismisses before calling back, so whatever selected opens comes after this sheet
                // starts closing.
                dialog[0].dismiss();
                selected.accept(target);
            }
        });
        TextView note = words(activity, chooseByLanguage(activity, "\u5148\u9884\u89c8\u5206\u4eab\u56fe\u7247\uff0c\u518d\u524d\u5f80\u5e94\u7528\u786e\u8ba4\u3002",
            "\u5148\u9810\u89bd\u5206\u4eab\u5716\u7247\uff0c\u518d\u524d\u5f80\u61c9\u7528\u7a0b\u5f0f\u78ba\u8a8d\u3002",
            "Preview a sharing image, then continue in the app.", "Revisa la imagen y contin\u00faa en la app.",
            "V\u00e9rifiez l\u2019image puis continuez dans l\u2019app.", "Bild pr\u00fcfen und dann in der App fortfahren."), 11, false);
        note.setTextColor(0xFF66636E);
        MaisonUi.gap(content, note, 5);
        MaisonUi.gap(content, action(activity, "share", chooseByLanguage(activity, "\u66f4\u591a\u5206\u4eab\u65b9\u5f0f", "\u66f4\u591a\u5206\u4eab\u65b9\u5f0f", "More sharing options",
            "M\u00e1s opciones", "Autres options", "Weitere Optionen"), chooseByLanguage(activity, "\u5206\u4eab\u516c\u5f00\u94fe\u63a5",
            "\u5206\u4eab\u516c\u958b\u9023\u7d50", "Share the public link", "Compartir enlace p\u00fablico",
            "Partager le lien public", "\u00d6ffentlichen Link teilen"), "share-system", () -> {
            if (session.current()) {
                dialog[0].dismiss();
                ShareTargets.systemText(activity, text, url);
            }
        }), 14);
        MaisonUi.gap(content, action(activity, "copy", chooseByLanguage(activity, "\u590d\u5236\u94fe\u63a5", "\u8907\u88fd\u9023\u7d50", "Copy link",
            "Copiar enlace", "Copier le lien", "Link kopieren"), "", "share-copy-link", () -> {
            if (session.current()) {
                dialog[0].dismiss();
                ShareStudio.copy(activity, url);
            }
        }), 8);
        MaisonUi.gap(content, action(activity, "gallery", chooseByLanguage(activity, "\u5236\u4f5c\u5206\u4eab\u56fe\u7247", "\u88fd\u4f5c\u5206\u4eab\u5716\u7247",
            "Create a sharing image", "Crear imagen", "Cr\u00e9er une image", "Bild erstellen"),
            chooseByLanguage(activity, "\u5e26 GARNERIA \u7f51\u7ad9\u6c34\u5370", "\u9644 GARNERIA \u7db2\u7ad9\u6d6e\u6c34\u5370",
                "With an GARNERIA website watermark", "Con marca de GARNERIA", "Avec filigrane GARNERIA",
                "Mit GARNERIA-Wasserzeichen"), "share-create-card", () -> {
            if (session.current()) {
                dialog[0].dismiss();
                // Create a sharing image sends Target.SYSTEM to the same selected callback that
                // the platform cells use.
                selected.accept(ShareTargets.Target.SYSTEM);
            }
        }), 8);
        // The subtitle is the shared text after ShareStudio.clean; null is passed because this
        // sheet has nothing to release.
        dialog[0] = sheet(activity, chooseByLanguage(activity, "\u5206\u4eab\u8fd9\u4efd\u53d1\u73b0", "\u5206\u4eab\u9019\u4efd\u767c\u73fe", "Share this find",
            "Compartir este hallazgo", "Partager cette d\u00e9couverte", "Diesen Fund teilen"), ShareStudio.clean(text),
            content, "share-destinations", null);
    }

    /**
     * Shows the generated image with its cleaned text and share options. Unlike links, these
     * handlers call selected or save before dismiss, so they run before the dismiss listener
     * clears the preview and runs cleanup. cleanup must be non-null, because the listener calls it
     * without a check.
     */
    static void preview(MainActivity activity, String fallbackText, Bitmap image, ShareStudio.ShareContext session,
                        ShareTargets.Target preferred, Consumer<ShareTargets.Target> selected, Runnable save, Runnable cleanup) {
        LinearLayout content = column(activity);
        Dialog[] dialog = new Dialog[1];
        ImageView preview = new ImageView(activity);
        preview.setTag("share-preview-image");
        preview.setImageBitmap(image);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackground(MaisonUi.shape(activity, 0xFFF3F0E6, 14, true));
        preview.setContentDescription(chooseByLanguage(activity, "\u5e26\u6c34\u5370\u7684\u5206\u4eab\u56fe\u7247\u9884\u89c8",
            "\u9644\u6d6e\u6c34\u5370\u7684\u5206\u4eab\u5716\u7247\u9810\u89bd", "Watermarked sharing image preview",
            "Vista previa con marca de agua", "Aper\u00e7u de l\u2019image avec filigrane", "Vorschau mit Wasserzeichen"));
        // The preview is fixed at dp(220) tall, and FIT_CENTER keeps the whole image visible at
        // its own aspect ratio.
        content.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(220)));
        TextView value = words(activity, ShareStudio.clean(fallbackText), 13, true);
        value.setMaxLines(3);
        MaisonUi.gap(content, value, 10);
        TextView hint = words(activity, subtitle(activity), 11, false);
        hint.setTextColor(0xFF66636E);
        MaisonUi.gap(content, hint, 5);
        // An empty View is used only to add a gap of 6 before the buttons.
        MaisonUi.gap(content, new View(activity), 6);
        // A direct Continue button appears only for a specific preferred app. Null or SYSTEM skips
        // it, leaving only the platform grid and More apps.
        if (preferred != null && preferred != ShareTargets.Target.SYSTEM) {
            Button primary = InnerControls.button(activity,
                chooseByLanguage(activity, "\u7ee7\u7eed\u5230 ", "\u7e7c\u7e8c\u524d\u5f80 ", "Continue to ", "Continuar en ", "Continuer dans ", "Weiter zu ")
                    + ShareTargets.label(preferred, activity.lang), true, () -> {
                    if (session.current()) {
                        selected.accept(preferred);
                        dialog[0].dismiss();
                    }
                });
            StudioUi.action(primary, "share", true);
            primary.setTag("share-preferred");
            MaisonUi.gap(content, primary, 8);
        }
        platformRow(activity, content, target -> {
            if (session.current()) {
                selected.accept(target);
                dialog[0].dismiss();
            }
        });
        View saveAction = action(activity, "download", chooseByLanguage(activity, "\u4fdd\u5b58\u56fe\u7247", "\u5132\u5b58\u5716\u7247",
            "Save image", "Guardar imagen", "Enregistrer l\u2019image", "Bild speichern"), "", "share-save", () -> {
            if (session.current()) {
                save.run();
                dialog[0].dismiss();
            }
        });
        View system = action(activity, "share", chooseByLanguage(activity, "\u66f4\u591a\u5e94\u7528", "\u66f4\u591a\u61c9\u7528",
            "More apps", "M\u00e1s apps", "Autres apps", "Weitere Apps"), "",
            "share-system", () -> {
                if (session.current()) {
                    selected.accept(ShareTargets.Target.SYSTEM);
                    dialog[0].dismiss();
                }
            });
        // InnerControls.actions places Save image and More apps together in one group.
        MaisonUi.gap(content, InnerControls.actions(activity, saveAction, system, true), 14);
        dialog[0] = sheet(activity, chooseByLanguage(activity, "\u5206\u4eab\u9884\u89c8", "\u5206\u4eab\u9810\u89bd",
            "Sharing preview", "Vista previa", "Aper\u00e7u du partage", "Vorschau"), "", content, "share-card-preview", () -> {
            // Clearing the drawable drops the ImageView's reference to the bitmap before the
            // caller's cleanup runs.
            preview.setImageDrawable(null);
            cleanup.run();
        });
    }

    /**
     * Opens a fallback sheet offering system sharing, saving the image, or copying the public
     * link; each Item runs its own Runnable. The shown dialog's decor view is tagged
     * share-fallback so it can be found.
     */
    static void unavailable(MainActivity activity, ShareTargets.Target target, Runnable system, Runnable save, Runnable copy) {
        ActionSheet.show(activity, activity.lang,
            chooseByLanguage(activity, "\u9009\u62e9\u5176\u4ed6\u5206\u4eab\u65b9\u5f0f", "\u9078\u64c7\u5176\u4ed6\u5206\u4eab\u65b9\u5f0f",
                "Choose another way", "Elige otra opci\u00f3n", "Choisir une autre option", "Anderen Weg w\u00e4hlen"),
            chooseByLanguage(activity,
                "\u6b64\u8bbe\u5907\u6682\u4e0d\u80fd\u63a5\u6536\u8fd9\u5f20\u56fe\u7247\uff0c\u53ef\u4fdd\u5b58\u540e\u5728\u5e94\u7528\u5185\u53d1\u5e03\u3002",
                "\u6b64\u88dd\u7f6e\u66ab\u4e0d\u80fd\u63a5\u6536\u9019\u5f35\u5716\u7247\uff0c\u53ef\u5132\u5b58\u5f8c\u5728\u61c9\u7528\u7a0b\u5f0f\u5167\u767c\u4f48\u3002",
                "This app can\u2019t receive the image on this device. Save it and publish from the app, or choose another app.",
                "Esta app no puede recibir la imagen. Gu\u00e1rdala para publicarla o elige otra app.",
                "Cette app ne peut pas recevoir l\u2019image. Enregistrez-la pour la publier, ou choisissez une autre app.",
                "Diese App kann das Bild hier nicht empfangen. Bild speichern und dort ver\u00f6ffentlichen oder eine andere App w\u00e4hlen."),
            new ActionSheet.Item("share", chooseByLanguage(activity, "\u4f7f\u7528\u7cfb\u7edf\u5206\u4eab", "\u4f7f\u7528\u7cfb\u7d71\u5206\u4eab",
                "Use system sharing", "Compartir con el sistema", "Partage du syst\u00e8me", "Systemfreigabe"), "", system)
                .tag("share-fallback-system"),
            new ActionSheet.Item("download", chooseByLanguage(activity, "\u4fdd\u5b58\u56fe\u7247", "\u5132\u5b58\u5716\u7247",
                "Save image", "Guardar imagen", "Enregistrer l\u2019image", "Bild speichern"), "", save)
                .tag("share-fallback-save"),
            new ActionSheet.Item("copy", chooseByLanguage(activity, "\u590d\u5236\u516c\u5f00\u94fe\u63a5",
                "\u8907\u88fd\u516c\u958b\u9023\u7d50", "Copy public link", "Copiar enlace p\u00fablico", "Copier le lien public",
                "\u00d6ffentlichen Link kopieren"), "", copy).tag("share-fallback-copy")).getWindow().getDecorView().setTag("share-fallback");
    }

    /**
     * Draws the platform icon for a grid cell: the installed app's icon when its package resolves,
     * otherwise a badge drawn in a 48-unit design space.
     */
    static final class Badge extends View {
        final ShareTargets.Target target;
        /**
         * One Paint is shared by every draw, so the draw code resets its style, shader and colour
         * before each use.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Drawable installed;

        Badge(MainActivity activity, ShareTargets.Target target) {
            super(activity);
            this.target = target;
            // Marked decorative, because the enclosing cell's content description already names
            // the target.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            try {
                // getApplicationIcon throws when the package is missing, which leaves installed
                // null.
                installed = activity.getPackageManager().getApplicationIcon(target.packageName);
            } catch (Exception ignored) {
                // Not installed: a drawn badge is used instead.
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Maps the 48x48 design space onto the view: the scale uses the smaller side, and the
            // translate centres the square. For example, a 150x138 px view gives a scale of 2.875
            // and an x offset of 6.
            float scale = Math.min(getWidth(), getHeight()) / 48f;
            canvas.save();
            canvas.translate((getWidth() - 48f * scale) / 2f, (getHeight() - 48f * scale) / 2f);
            canvas.scale(scale, scale);
            p.setStyle(Paint.Style.FILL);
            p.setShader(null);
            // Clips the installed icon to the same 12-radius rounded square as the drawn badge;
            // restore runs before the early return so the save stays balanced.
            if (installed != null) {
                Path clip = new Path();
                clip.addRoundRect(new RectF(0, 0, 48, 48), 12, 12, Path.Direction.CW);
                canvas.clipPath(clip);
                installed.setBounds(0, 0, 48, 48);
                installed.draw(canvas);
                canvas.restore();
                return;
            }
            // Picks the background colour by target. INSTAGRAM falls through to the last colour,
            // but its gradient shader, running from bottom-left to top-right, replaces that colour
            // when painting.
            p.setColor(target == ShareTargets.Target.WECHAT ? 0xFF19AE64
                : target == ShareTargets.Target.XIAOHONGSHU ? 0xFFEF3554 : 0xFF1877F2);
            if (target == ShareTargets.Target.INSTAGRAM) {
                p.setShader(new LinearGradient(0, 48, 48, 0,
                    new int[]{0xFFFAC45B, 0xFFEF4B68, 0xFFA339B6, 0xFF5555CA}, null, Shader.TileMode.CLAMP));
            }
            canvas.drawRoundRect(new RectF(0, 0, 48, 48), 12, 12, p);
            // Clears the shader so the white glyphs below are solid rather than filled with the
            // gradient.
            p.setShader(null);
            p.setColor(Color.WHITE);
            // All glyph coordinates below are in the 48-unit space set by the scale, so they grow
            // and shrink with the view.
            if (target == ShareTargets.Target.WECHAT) {
                canvas.drawOval(new RectF(8, 10, 31, 28), p);
                Path bubble = new Path();
                bubble.moveTo(12, 26);
                bubble.lineTo(11, 31);
                bubble.lineTo(18, 27);
                canvas.drawPath(bubble, p);
                p.setColor(0xFF19AE64);
                canvas.drawCircle(16, 17, 1.4f, p);
                canvas.drawCircle(23, 17, 1.4f, p);
                p.setColor(0xFFD7FFE8);
                canvas.drawOval(new RectF(22, 22, 41, 37), p);
                p.setColor(0xFF19AE64);
                canvas.drawCircle(28, 28, 1.2f, p);
                canvas.drawCircle(35, 28, 1.2f, p);
            } else if (target == ShareTargets.Target.XIAOHONGSHU) {
                p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                p.setTextSize(12);
                p.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("小红书", 24, 28, p);
            } else if (target == ShareTargets.Target.FACEBOOK) {
                p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                p.setTextSize(42);
                p.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("f", 25, 44, p);
            } else {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.5f);
                canvas.drawRoundRect(new RectF(11, 11, 37, 37), 7, 7, p);
                canvas.drawCircle(24, 24, 6, p);
                // Returns to FILL for the dot, which also leaves the shared paint in FILL for the
                // next draw.
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(32, 16, 1.7f, p);
            }
            // Balances the save made before the translate and scale, so later drawing on this
            // canvas is not shifted or scaled.
            canvas.restore();
        }
    }
}
