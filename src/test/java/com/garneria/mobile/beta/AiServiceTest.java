/*
 * Drives the AI photo review flow of MainActivity under Robolectric against the backend that
 * AppHost starts. The static helpers run in a fixed order. submitted signs up, opens the AI tab,
 * calls pick to answer the photo picker with generated JPEGs, then calls submit to fill the
 * confirm step and accept consent. completes then advances the main looper clock until the report
 * text appears, and withReport bundles all of these. The tests build on that chain to check the
 * report, its revisions, correction requests and the ready notification, while images and collect
 * gather the shown report photos.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The AI photo service and its reports against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AiServiceTest {
    /** Taps "choose photos" and answers the picker with content URIs of JPEGs of these sizes. */
    static void pick(MainActivity activity, int... sides) throws Exception {
        PublicContentTest.tagged(activity, "ai-pick-photos").performClick();
        // The intent the tap started is taken back from the shadow, so the result delivered below
        // answers that same request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData clip = null;
        for (int i = 0; i < sides.length; i++) {
            // The nanoTime part keeps each URI distinct, so every photo gets its own registered
            // stream, within one call and across calls.
            Uri uri = Uri.parse("content://media.example/picked/" + System.nanoTime() + ".jpg");
            // Height is three quarters of the width with integer division: 640 gives 640 × 480,
            // 800 gives 800 × 600 and 720 gives 720 × 540, the sizes the report later states. The
            // colour shifts with the index so each photo differs.
            byte[] data = AppHost.jpeg(sides[i], sides[i] * 3 / 4, 0x7a5c3a + i * 0x101010);
            // The supplier builds a fresh stream on each open, so repeated reads by the app start
            // from the first byte.
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
            // The first URI creates the ClipData and each later one is appended, as a multi-select
            // picker returns them; with no sizes given the clip stays null.
            if (clip == null) clip = ClipData.newRawUri("photos", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        // Done once the count reads, for two sizes, "2 selected" and continue is enabled;
        // AppHost.until fails after ten seconds.
        AppHost.until(() -> AppHost.shows(activity, sides.length + " selected") && PublicContentTest.tagged(activity, "ai-continue").isEnabled());
    }

    /** Goes on to the confirm step, fills it in and submits, accepting the one-time consent. */
    static void submit(MainActivity activity, String email) {
        PublicContentTest.tagged(activity, "ai-continue").performClick();
        // Settling lets the confirm step build before its email field is looked up by tag.
        AppHost.settle();
        ((EditText) PublicContentTest.tagged(activity, "ai-email")).setText(email);
        PublicContentTest.tagged(activity, "ai-submit").performClick();
        AppHost.settle();
        // The consent dialog is optional here: a null or no longer showing latest dialog is
        // skipped, so a flow without a consent prompt does not fail.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        if (consent != null && consent.isShowing()) {
            consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.settle();
        }
    }

    /** Signs up, picks photos of these widths and submits them; ends on the new case's page. */
    static void submitted(MainActivity activity, int... sides) throws Exception {
        Members.signUp(activity);
        activity.showAi();
        // Signing up first makes the tab offer the free member analysis, which is waited for
        // before picking.
        AppHost.until(() -> AppHost.shows(activity, "Free for members · photo analysis available"));
        pick(activity, sides);
        submit(activity, "buyer@mail.example");
        // "Queued" marks the new case's page, where the helper ends.
        AppHost.until(() -> AppHost.shows(activity, "Queued"));
    }

    /** Waits out the stand-in's queue and analysis, letting the page's 15-second poll run. */
    static void completes(MainActivity activity, String expected) throws Exception {
        AppHost.until(() -> {
            // Each pass moves the looper clock 15 seconds, so one poll of the page runs per pass;
            // the loop still stops after ten seconds of wall time.
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            return AppHost.shows(activity, expected);
        });
    }

    /** Starts the app and ends on the finished report of a new member's two photos (640 and 800 wide). */
    static MainActivity withReport() throws Exception {
        MainActivity activity = AppHost.start();
        submitted(activity, 640, 800);
        completes(activity, "2 photos received");
        return activity;
    }

    @Test
    public void aiTabShowsTheServiceStatusAndItsTermsAndWantsPhotosFirst() throws Exception {
        MainActivity activity = AppHost.start();
        activity.showAi();
        AppHost.settle();
        // The session's photo guide and the stand-in's newer terms are in use.
        assertTrue(AppHost.shows(activity, "Up to 12 photos or frames."));
        assertTrue(AppHost.shows(activity, "Sign in to use your free member analysis"));
        // Opening the tab reports the changed agreement in a toast, so the latest toast carries
        // that notice.
        assertEquals("The service agreement has changed. Please read and accept it again.", ShadowToast.getTextOfLatestToast());
        // Without a photo there is nothing to continue with.
        assertFalse(PublicContentTest.tagged(activity, "ai-continue").isEnabled());
        // With no photo chosen, the screen asks for photos instead of showing a selection count.
        assertTrue(AppHost.shows(activity, "Choose the photos to analyse first."));
        // agreement() opens the agreement page, whose title, body and revision string all come
        // from the backend.
        activity.agreement();
        AppHost.settle();
        assertTrue(AppHost.shows(activity, "AI check service agreement (stand-in)"));
        assertTrue(AppHost.shows(activity, "This is the backend stand-in: it judges no item."));
        assertTrue(AppHost.shows(activity, "2026-12-17-standin"));
    }

    @Test
    public void cameraPhotoWrittenToTheCaptureUriIsSelected() throws Exception {
        MainActivity activity = AppHost.start();
        activity.showAi();
        AppHost.settle();
        // The camera entry starts an activity for a result whose EXTRA_OUTPUT names the URI the
        // photo must be written to.
        PublicContentTest.tagged(activity, "ai-take-photo").performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera app writes its JPEG to the URI the app handed over.
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(AppHost.jpeg(800, 600, 0x3a5c7a));
        }
        // The camera result carries no data intent, so the app has to read the photo from the URI
        // it handed over; "1 selected" shows it did.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.until(() -> AppHost.shows(activity, "1 selected"));
    }

    @Test
    public void onDevicePhotoCheckShowsItsTipsAndLeavesTheLoadingNotice() throws Exception {
        MainActivity activity = AppHost.start();
        activity.showAi();
        AppHost.settle();
        PublicContentTest.tagged(activity, "ai-photo-check-entry").performClick();
        // The on-device check runs in a ClubActivity, built here from the intent MainActivity
        // started.
        ClubActivity check = Robolectric.buildActivity(ClubActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AppHost.tap(check, "Choose photos");
        Intent request = shadowOf(check).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media.example/picked/check.jpg");
        byte[] data = AppHost.jpeg(640, 480, 0x7a5c3a);
        shadowOf(check.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        // This single pick comes back through setData, not through ClipData.
        shadowOf(check).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        // The decoded size 640 × 480 shows the bytes were read; settling afterwards lets the
        // loading notice clear before it is checked.
        AppHost.until(() -> AppHost.shows(check, "640 × 480"));
        AppHost.settle();
        assertFalse(AppHost.shows(check, "Loading…"));
        assertTrue(AppHost.shows(check, "Photos are checked on this device and never uploaded."));
    }

    @Test
    public void pickedPhotosBecomeAReportInHistoryWithTheOriginalPhotos() throws Exception {
        MainActivity activity = withReport();
        // The report restates what the stand-in received: the two JPEGs the picker handed over.
        assertTrue(AppHost.shows(activity, "JPEG 640 × 480"));
        assertTrue(AppHost.shows(activity, "JPEG 800 × 600"));
        assertTrue(AppHost.shows(activity, "Backend stand-in report: built only from what was sent, revision 1."));
        // The gallery entry's label comes from the activity's own text table, so the tap follows
        // the current language.
        AppHost.tap(activity, activity.messengerText("gallery"));
        // The photos load after their views appear, so the wait needs both shown and both holding
        // a drawable.
        AppHost.until(() -> images(activity).size() == 2 && images(activity).stream().allMatch(view -> view.getDrawable() != null));
        // In tree order the first photo is the first one picked, 640 wide.
        assertEquals(640, images(activity).get(0).getDrawable().getIntrinsicWidth());
        activity.memberHistory();
        AppHost.settle();
        assertTrue(AppHost.shows(activity, "Ready · 1"));
        assertTrue(AppHost.shows(activity, "Analysed"));
    }

    @Test
    public void addedPhotosMakeRevisionTwoWithTheFirstReportArchived() throws Exception {
        MainActivity activity = withReport();
        AppHost.tap(activity, "Add photos to this review");
        AppHost.until(() -> AppHost.shows(activity, "More photos of the same item"));
        pick(activity, 720);
        // Unlike submit, no email is typed and no consent is answered: this follow-up goes
        // straight from continue to submit.
        PublicContentTest.tagged(activity, "ai-continue").performClick();
        AppHost.settle();
        PublicContentTest.tagged(activity, "ai-submit").performClick();
        AppHost.until(() -> AppHost.shows(activity, "Queued"));
        // The report now counts 2 + 1 = 3 photos under version 2.
        completes(activity, "3 photos received");
        assertTrue(AppHost.shows(activity, "Report version 2"));
        AppHost.tap(activity, "Earlier reports");
        AlertDialog revisions = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the earlier-reports list is the archived first report, which still
        // reads "2 photos received".
        shadowOf(revisions).clickOnItem(0);
        AppHost.until(() -> AppHost.shows(activity, "2 photos received"));
    }

    @Test
    public void correctionRequestIsFiledAndListed() throws Exception {
        MainActivity activity = withReport();
        AppHost.tap(activity, "Report a photo misread · request review");
        AppHost.settle();
        ((EditText) PublicContentTest.tagged(activity, "correction-photo")).setText("2");
        ((EditText) PublicContentTest.tagged(activity, "correction-part")).setText("Zip pull");
        ((EditText) PublicContentTest.tagged(activity, "correction-value")).setText("The pull reads RIRI, not YKK");
        ((EditText) PublicContentTest.tagged(activity, "correction-reason")).setText("The engraving is visible in photo 2");
        PublicContentTest.tagged(activity, "correction-submit").performClick();
        AppHost.settle();
        // The submit button is disabled once the request is sent.
        assertFalse(PublicContentTest.tagged(activity, "correction-submit").isEnabled());
        PublicContentTest.waitFor(() -> AppHost.shows(activity, "Submitted for a review against the original photo."));
        // The stand-in lists it as pending: it has no reviewers.
        PublicContentTest.tagged(activity, "correction-refresh").performClick();
        // The refresh reloads the request list; the pending tag appears once the filed request
        // comes back, naming the photo number typed above.
        AppHost.until(() -> activity.getWindow().getDecorView().findViewWithTag("correction-history-pending") != null);
        assertTrue(AppHost.shows(activity, "Photo number 2 · Pending review"));
    }

    @Test
    public void historyRefreshPostsTheReportReadyNotification() throws Exception {
        MainActivity activity = AppHost.start();
        // POST_NOTIFICATIONS is granted up front so the notification checks below can succeed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        submitted(activity, 640, 800);
        // Away from the case's page, the report history's "refresh all" checks it.
        activity.onBackPressed();
        AppHost.settle();
        // About two seconds of wall time pass before checking that nothing has been posted yet;
        // the refresh below is what posts.
        Thread.sleep(2100);
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
        activity.refreshHistory(true);
        AppHost.until(() -> shadowOf(notices).getAllNotifications().size() > 0);
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Your photo report is ready", shadowOf(notice).getContentText());
        // The notice's tag joins "report-" with the id of the first private history entry, tying
        // it to that report.
        assertEquals("report-" + PrivateHistory.read(activity).getJSONObject(0).getString("id"),
                shadowOf(notices).getActiveNotifications()[0].getTag());
    }

    /** The shown report photos (ContentImageView) of the window. */
    private static List<ImageView> images(MainActivity activity) {
        List<ImageView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<ImageView> out) {
        // Only ContentImageView instances that are shown count, so photos on hidden pages are left
        // out.
        if (view instanceof ContentImageView && view.isShown()) out.add((ImageView) view);
        // Children are walked depth first in child order, so the list follows the view tree's
        // order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
