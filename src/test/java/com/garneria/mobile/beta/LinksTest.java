/*
 * Drives the app in Robolectric through AppHost, taps tagged views in dialogs or labelled text on
 * screen, then reads back the intents the activity started to check which link or address leaves
 * the app. Two helpers drain the activity's queue of started activities until they reach a chooser
 * or an ACTION_VIEW intent, so each check also discards the intents started before it. The
 * share-card tests go through the share dialog's create and save steps. One of them lowers SDK_INT
 * to reach the document-picker path and compares the bytes written with the file ShareProvider
 * serves.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The links the app builds pass its own checks (sharing, support contacts, privacy, the shop's pages); share cards are saved. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /** The app's download page, on whichever host the share links and their check agree on. */
    private static final String DOWNLOAD = "https://www\\.[a-z.]+/app-download/\\?lang=en";

    /** Taps the view with this tag in the open dialog, then settles. */
    private static void tapInDialog(String tag) {
        // Only the most recently created dialog is searched, so the tag must belong to the dialog
        // opened last; the assert names the tag rather than failing later on a null dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog is open for " + tag, dialog != null && dialog.isShowing());
        View view = dialog.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, view);
        view.performClick();
        AppHost.settle();
    }

    /** The link the chooser the app last started carries. */
    private static String sharedLink(Activity activity) {
        // getNextStartedActivity removes each intent it returns, so anything started before the
        // chooser is dropped. The shared text is read from the intent wrapped under EXTRA_INTENT,
        // not from the chooser itself.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CHOOSER.equals(next.getAction()))
                return ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        throw new AssertionError("no chooser was started");
    }

    /** The address the app last opened with ACTION_VIEW. */
    private static Uri opened(Activity activity) {
        // Same draining loop as sharedLink: intents that are not ACTION_VIEW are consumed and
        // skipped.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(next.getAction())) return next.getData();
        throw new AssertionError("nothing was opened");
    }

    /** Opens the product page of the first piece for sale on the storefront (label, brand, then its title). */
    private static void openFirstForSale(MainActivity activity) {
        java.util.List<String> texts = AppHost.texts(activity);
        // The storefront's texts run label, brand, title, so the title is two entries after the
        // "For sale" label.
        AppHost.tap(activity, texts.get(texts.indexOf("For sale") + 2));
    }

    /**
     * Opens the menu by its translated "more" label, then taps its share entry.
     */
    private static void shareApp(MainActivity activity) {
        AppHost.tap(activity, activity.t("more"));
        tapInDialog("menu-main-share");
    }

    @Test
    public void sharingTheAppSendsTheDownloadLink() throws Exception {
        MainActivity activity = AppHost.start();
        shareApp(activity);
        tapInDialog("share-system");
        // String.matches must match the whole link, so an extra query parameter or a different
        // path fails.
        assertTrue(sharedLink(activity).matches(DOWNLOAD));
    }

    @Test
    public void sharingAProductSendsItsLink() throws Exception {
        MainActivity activity = AppHost.start();
        openFirstForSale(activity);
        activity.detail.findViewWithTag("product-share").performClick();
        AppHost.settle();

        tapInDialog("share-system");
        // The product id must be exactly 32 lowercase hex digits, followed only by the lang
        // parameter.
        assertTrue(sharedLink(activity).matches("https://www\\.[a-z.]+/app-market/item\\.php\\?id=[a-f0-9]{32}&lang=en"));
    }

    @Test
    public void transactionProtectionOpensTheShopsPage() throws Exception {
        MainActivity activity = AppHost.start();
        openFirstForSale(activity);
        activity.detail.findViewWithTag("product-trade-protection-link").performClick();
        // Parsed Uri values are compared, so scheme, host, path and the lang query must all match.
        assertEquals(Uri.parse("https://www.shop.example/trade-protection/?lang=en"), opened(activity));
    }

    @Test
    public void shareCardIsSavedToPictures() throws Exception {
        MainActivity activity = AppHost.start();
        shareApp(activity);
        tapInDialog("share-create-card");
        tapInDialog("share-save");
        // The save shows its result only as a toast, so the test waits for that text.
        AppHost.until(() -> "Saved to Pictures / CURIOBOX".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareCardIsSavedThroughTheSaveScreen() throws Exception {
        MainActivity activity = AppHost.start();
        // SDK_INT is a static field that stays set for later tests in the process, so the real
        // level is kept and restored in finally.
        int sdk = Build.VERSION.SDK_INT;
        // Below Android Q the card goes through ShareSaveActivity and the document picker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shareApp(activity);
            tapInDialog("share-create-card");
            tapInDialog("share-save");
            // peekNextStartedActivity leaves the intent queued, so the next line still receives
            // it.
            AppHost.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent save = shadowOf(activity).getNextStartedActivity();
            Uri card = save.getParcelableExtra(Intent.EXTRA_STREAM);
            // The save activity is built from the intent the app started, so it gets the card's
            // Uri through EXTRA_STREAM.
            ShareSaveActivity saver = Robolectric.buildActivity(ShareSaveActivity.class, save).setup().get();
            Intent create = shadowOf(saver).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
            Uri document = Uri.parse("content://documents.test/card.png");
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // Writes that the shadow resolver opens for this document go into the written buffer,
            // so the test can read what the activity saved.
            shadowOf(saver.getContentResolver()).registerOutputStream(document, written);
            // Plays the picker returning the chosen document to ACTION_CREATE_DOCUMENT with
            // RESULT_OK.
            shadowOf(saver).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
            AppHost.until(saver::isFinishing);
            assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
            // ShareProvider.resolve maps the shared content Uri back to its file. The saved bytes
            // must equal the bytes served, and the length check stops two empty results from
            // passing as equal.
            byte[] served = java.nio.file.Files.readAllBytes(ShareProvider.resolve(activity, card).toPath());
            assertTrue(served.length > 8);
            assertTrue(java.util.Arrays.equals(served, written.toByteArray()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void supportButtonsOpenWhatsAppAndEmail() throws Exception {
        MainActivity activity = AppHost.start();
        activity.memberSupport();
        AppHost.settle();
        AppHost.tap(activity, "WhatsApp ↗");
        // Each tap is checked at once with opened, which consumes the intent, so the second check
        // sees only the second address.
        assertEquals(Uri.parse("https://wa.me/85255500100"), opened(activity));
        AppHost.tap(activity, "support@sampleshop.example ↗");
        assertEquals(Uri.parse("mailto:support@sampleshop.example"), opened(activity));
    }

    @Test
    public void receiptAndPrivacyCentreOpenThePrivacyPage() throws Exception {
        MainActivity activity = AppHost.start();
        // submitted records an analysis, and its receipt is read from the first entry of
        // PrivateHistory.
        AiServiceTest.submitted(activity, 640);
        String receipt = PrivateHistory.read(activity).getJSONObject(0).getString("receipt");
        // The receipt link and the privacy centre's manage entry must both open this page, with
        // the receipt in the fragment.
        String page = "https://ai.shop.example/privacy.php?lang=en#receipt=" + receipt;
        // The receipt shows on the confirm step of the next analysis.
        activity.showAi();
        AiServiceTest.pick(activity, 640);
        PublicContentTest.tagged(activity, "ai-continue").performClick();
        AppHost.settle();
        AppHost.tap(activity, activity.t("receipt"));
        assertEquals(Uri.parse(page), opened(activity));
        LegalCenter.show(activity);
        AppHost.settle();
        // The legal centre's labels come from RefinedCopy rather than from the activity's own text
        // lookup.
        AppHost.tap(activity, RefinedCopy.t(activity.lang, "data"));
        AppHost.tap(activity, RefinedCopy.t(activity.lang, "manage"));
        assertEquals(Uri.parse(page), opened(activity));
    }

    @Test
    public void completeReportImageIsShared() throws Exception {
        MainActivity activity = AppHost.start();
        AiServiceTest.submitted(activity, 640);
        AiServiceTest.completes(activity, "1 photos received");
        PublicContentTest.tagged(activity, "share-report-complete").performClick();
        AppHost.settle();
        // Confirms the alert that the share-report button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.until(() -> activity.getWindow().getDecorView().findViewWithTag("report-image-share") != null);
        PublicContentTest.tagged(activity, "report-image-share").performClick();
        // Waits until the card preview is inside the latest dialog, because tapInDialog looks only
        // in that dialog.
        AppHost.until(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("share-card-preview") != null);
        tapInDialog("share-system");
        assertTrue(sharedLink(activity).matches(DOWNLOAD));
    }
}
