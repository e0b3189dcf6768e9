/*
 * Builds the contact screen as a scrolling column of cards and carries out its clipboard and
 * QR-code actions. create asks MainActivity for every view, string and action, and stacks the
 * cards in a fixed order: an optional product card, then in-app chat, WeChat, WhatsApp and e-mail.
 * Card buttons call copy, showQr, the activity's messenger or its external opener. The QR dialog
 * repeats the WeChat copy action, so both paths end in copy.
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.InputStream;

import org.json.JSONObject;

final class SupportScreen {
    /**
     * A null product drops the product card and also switches the chat button to a general support
     * context, so both branches hang on the same null check.
     */
    static View create(MainActivity activity, JSONObject product) {
        LinearLayout screen = activity.column();
        // The tag is set on the inner column, not on the scroll view that wraps it and is returned
        // at the end.
        screen.setTag("support-screen");
        activity.heading(screen, UiCopy.get(activity.lang, "contact"));
        if (product != null) {
            LinearLayout card = activity.card();
            card.addView(activity.text(ProductPresentation.title(product), 16, true));
            activity.note(card, UiCopy.get(activity.lang, "continue"));
            // The copied text is the title, a newline, then the product url. optString gives an
            // empty string when the url is missing, which leaves the text ending in a newline.
            card.addView(activity.button(UiCopy.get(activity.lang, "copyItem"), false, () ->
                copy(activity, ProductPresentation.title(product) + "\n" + product.optString("url"), UiCopy.get(activity.lang, "copied"))));
            activity.addCard(screen, card);
        }
        LinearLayout chat = activity.card();
        chat.addView(activity.text(activity.messengerText("newSupport"), 16, true));
        activity.note(chat, UiCopy.get(activity.lang, "sharedChat"));
        // Without a product the messenger opens as "support" with an empty url. With one, it opens
        // as "product" and carries that product's url.
        chat.addView(activity.button(activity.messengerText("newSupport"), true, () ->
                activity.messenger().open(product == null ? "support" : "product", product == null ? "" : product.optString("url"))));
        activity.addCard(screen, chat);
        LinearLayout wechat = activity.card();
        wechat.addView(activity.text(activity.productText("wechat"), 16, true));
        activity.note(wechat, "WeChat ID · sampleshop");
        LinearLayout wechatRow = new LinearLayout(activity);
        // Both row buttons have zero width and weight 1, so they split the row evenly at 46dp
        // high. The QR button's 8dp left margin gives the gap between them.
        wechatRow.addView(activity.button(activity.productText("copyWechat"), false, () -> copy(
                activity,
                "sampleshop",
                activity.productText("wechatCopied"))), new LinearLayout.LayoutParams(0, activity.dp(46), 1f));
        Button showQr = activity.button(UiCopy.get(activity.lang, "qr"), false, () -> showQr(activity));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(0, activity.dp(46), 1f);
        rowParams.leftMargin = activity.dp(8);
        wechatRow.addView(showQr, rowParams);
        wechat.addView(wechatRow);
        activity.addCard(screen, wechat);
        LinearLayout whatsApp = activity.card();
        whatsApp.addView(activity.text("WhatsApp", 16, true));
        activity.note(whatsApp, "+852 5550 0100");
        whatsApp.addView(activity.button("WhatsApp ↗", false, () -> activity.openExternal("https://wa.me/85255500100")));
        activity.addCard(screen, whatsApp);
        LinearLayout email = activity.card();
        email.addView(activity.text("E-mail", 16, true));
        email.addView(activity.button("support@sampleshop.example ↗", false, () -> activity.openExternal("mailto:support@sampleshop.example")));
        activity.addCard(screen, email);
        return activity.scroll(screen);
    }

    /**
     * Replaces the system clipboard's primary clip with plain text and then confirms with a toast.
     * The clip label is fixed, and only the toast text varies by caller.
     */
    static void copy(MainActivity activity, String value, String feedback) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("SAMPLESHOP", value));
        activity.toast(feedback);
    }

    /**
     * The asset is loaded before any dialog is built. If opening or reading it throws, the user
     * sees a service-error toast and no dialog appears.
     */
    static void showQr(MainActivity activity) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setContentDescription("WeChat sampleshop QR");
        try (InputStream input = activity.getAssets().open("wechat-garneria.jpg")) {
            image.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (Exception e) {
            activity.toast(activity.t("serviceError"));
            return;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        // -1 is MATCH_PARENT for the width. The height is fixed at 400dp, and FIT_CENTER with
        // adjusted bounds scales the bitmap to fit inside that box.
        scroll.addView(image, new ScrollView.LayoutParams(-1, activity.dp(400)));
        // The positive button copies the same ID as the card's copy button. The negative button
        // has no listener, so it only dismisses.
        new AlertDialog.Builder(activity).setTitle(activity.productText("wechat")).setView(scroll)
            .setPositiveButton(activity.productText("copyWechat"), (dialog, which) ->
                copy(activity, "sampleshop", activity.productText("wechatCopied"))
            ).setNegativeButton(activity.t("close"), null).show();
    }

    private SupportScreen() {}
}
