/*
 * Exercises the circle feed, the post composer, the members' club page, family sharing, the item
 * dossier and the order screens against the test backend. Accounts, listings, sales and shipments
 * are set up host-side through ClubHost, MarketState and Users. The private helpers find views by
 * string tags: tagged gathers views of the open dialog and the window whose tag starts with a
 * prefix, view waits for an exact tag, and click, type, idOf and entry build on these. Waits go
 * through await, which moves the main looper clock 100 ms each pass so timers and debounces fire,
 * within AppHost.until's ten-second limit. Screens in ClubActivity are built by club from the
 * intent the previous activity started.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ClubHost;
import standin.MarketState;
import standin.Users;

/** The circle, the members' club, family sharing, the item dossier and orders, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClubTest {
    /** The ClubActivity the app just started, created from the intent it started. */
    private static ClubActivity club(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the component first makes a wrong target fail here, not at a later lookup.
        assertEquals(ClubActivity.class.getName(), intent.getComponent().getClassName());
        ClubActivity club = Robolectric.buildActivity(ClubActivity.class, intent).setup().get();
        AppHost.settle();
        return club;
    }

    /** The view and all views inside it. */
    private static List<View> all(View view, List<View> out) {
        // Unlike AppHost's walk, hidden views are included too.
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Views of the open dialog, then of the activity, whose tag starts with the prefix. */
    private static List<View> tagged(Activity activity, String prefix) {
        List<View> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is searched only while it is showing, so a closed one is ignored; its
        // views come before the window's.
        if (dialog != null && dialog.isShowing()) all(dialog.getWindow().getDecorView(), out);
        all(activity.getWindow().getDecorView(), out);
        // Only String tags are kept; e.g. the prefix "club-list-post-" keeps every post entry.
        out.removeIf(view -> !(view.getTag() instanceof String && ((String) view.getTag()).startsWith(prefix)));
        return out;
    }

    /** Runs the main looper, its clock moving on (timers, debounces), until the condition holds. */
    private static void await(BooleanSupplier condition) {
        AppHost.until(() -> {
            // idleFor advances the looper clock, so delayed posts become due although wall time
            // barely moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Waits for the view with this tag and returns it. */
    private static View view(Activity activity, String tag) {
        // The prefix match in tagged would also accept "circle-post-12" for "circle-post-1", so
        // equality is checked here.
        await(() -> tagged(activity, tag).stream().anyMatch(each -> tag.equals(each.getTag())));
        // The same exact match is looked up again after the wait, and a dialog's view wins over
        // the window's.
        return tagged(activity, tag).stream().filter(each -> tag.equals(each.getTag())).findFirst().get();
    }

    private static void click(Activity activity, String tag) {
        // Because view waits for the tag first, clicks work on views built after a load.
        view(activity, tag).performClick();
        AppHost.settle();
    }

    private static void type(Activity activity, String tag, String text) {
        ((EditText) view(activity, tag)).setText(text);
    }

    /** The id in the tag (prefix + id) of the entry showing the text. */
    private static String idOf(Activity activity, String prefix, String text) {
        await(() -> entry(activity, prefix, text) != null);
        // For the tag "club-list-post-42" and the prefix "club-list-post-" this returns "42".
        return ((String) entry(activity, prefix, text).getTag()).substring(prefix.length());
    }

    /** The view tagged with the prefix that shows the text, or null. */
    private static View entry(Activity activity, String prefix, String text) {
        // A tagged view matches when it, or any view inside it, contains the text, so a status
        // line inside a list entry finds the whole entry.
        for (View each : tagged(activity, prefix))
            for (View inner : all(each, new ArrayList<>()))
                if (inner instanceof TextView && ((TextView) inner).getText().toString().contains(text)) return each;
        return null;
    }

    private static void until(Activity activity, String text) {
        try {
            await(() -> AppHost.shows(activity, text));
        } catch (AssertionError timedOut) {
            // The timeout is rethrown with the shown texts, so a failure reports what the screen
            // held.
            throw new AssertionError("no \"" + text + "\" in " + AppHost.texts(activity));
        }
    }

    /** Opens the club page's disclosure with this tag, as tapping its heading does. */
    private static void expand(ClubActivity club, String tag) {
        ((InnerUi.Disclosure) view(club, tag)).heading.performClick();
        AppHost.settle();
    }

    /** Opens the composer from the publish sheet, as the bottom bar's "Post" does. */
    private static ClubActivity composer(MainActivity activity) {
        AppHost.tap(activity, "Post");
        // The publish sheet's publish-moment entry starts the ClubActivity that holds the
        // composer.
        click(activity, "publish-moment");
        return club(activity);
    }

    /** Writes the story, agrees to show it and publishes; returns the post's id from "my posts". */
    private static String publish(ClubActivity club, String story) {
        type(club, "club-compose-body", story);
        ((CheckBox) view(club, "club-public-consent")).setChecked(true);
        // After publishing, the id is read from the "my posts" entry showing the story.
        click(club, "club-compose-submit");
        return idOf(club, "club-list-post-", story);
    }

    /** Presses the button with this label in the open dialog. */
    private static void press(String label) {
        // Picks the first Button with exactly this label; with none, Optional.get throws
        // NoSuchElementException.
        all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).stream().filter(each -> each instanceof Button && label.equals(((Button) each).getText().toString()))
                .findFirst().get().performClick();
        AppHost.settle();
    }

    /** Presses the positive button of the open alert. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    @Test
    public void circleFeedShowsPublishedPostAndTakesALike() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        // The nanoTime part makes the story unique, so the entry found belongs to this run.
        String story = "Found a vintage Kelly in Sheung Wan " + System.nanoTime();
        String id = publish(composer(activity), story);
        AppHost.tap(activity, "Circle");
        view(activity, "circle-post-" + id);
        assertTrue(AppHost.shows(activity, story));
        Button like = (Button) view(activity, "circle-like-" + id);
        // A new post starts at no likes; one click raises the count to "1" once the like is saved.
        assertEquals("0", like.getText().toString());
        like.performClick();
        await(() -> like.getText().toString().equals("1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void composesAPostWithAPhotoThenEditsIt() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        AppHost.tap(activity, "Circle");
        click(activity, "circle-compose");
        ClubActivity club = club(activity);
        // Native graphics make Bitmap.compress write a real 480 × 360 JPEG into the cache file
        // that the pick returns.
        Bitmap picture = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(150, 110, 70));
        File file = new File(club.getCacheDir(), "bag.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The add-photo click starts a picker, and the result answers that started intent with the
        // file URI.
        click(club, "club-add-photo");
        shadowOf(club).receiveResult(shadowOf(club).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // "1 / 6" counts the one photo added out of six allowed.
        until(club, "1 / 6");
        // The photo's id is read from its club-photo- tag before publishing, and that tag is
        // looked for again afterwards.
        String photo = ((String) tagged(club, "club-photo-").get(0).getTag()).substring("club-photo-".length());
        String id = publish(club, "My first bag, photographed at home");
        view(club, "club-photo-" + photo);
        click(club, "club-list-open-" + id);
        click(club, "club-post-more");
        click(club, "menu-club-post-edit");
        assertEquals("My first bag, photographed at home", ((EditText) view(club, "club-compose-body")).getText().toString());
        String edited = publish(club, "My first bag, photographed in daylight");
        // Publishing the edit yields the same post id, and the old wording is gone from the
        // screen.
        assertEquals(id, edited);
        assertFalse(AppHost.shows(club, "photographed at home"));
        // A composer pick that returns to a club rebuilt on another page is dropped.
        clubPage(activity).onActivityResult(701, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void postDetailTakesACommentAReportAndAWithdrawal() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        ClubActivity club = composer(activity);
        String id = publish(club, "Is this stitching right? " + System.nanoTime());
        click(club, "club-list-open-" + id);
        type(club, "club-comment-input", "Looks even to me");
        ((CheckBox) view(club, "club-comment-consent")).setChecked(true);
        click(club, "club-comment-send");
        until(club, "Looks even to me");
        // The detail's comment count reads "· 1" after the one comment.
        assertTrue(AppHost.shows(club, "· 1"));
        click(club, "club-post-more");
        click(club, "menu-club-post-report");
        // The report dialog's first EditText takes the reason before the alert is confirmed.
        all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).stream().filter(each -> each instanceof EditText).map(each -> (EditText) each).findFirst().get().setText("Spam link");
        confirm();
        await(() -> "Submitted".equals(ShadowToast.getTextOfLatestToast()));
        click(club, "club-post-more");
        click(club, "menu-club-post-withdraw");
        confirm();
        // After the withdrawal, the post's list entry shows "Withdrawn".
        await(() -> entry(club, "club-list-post-" + id, "Withdrawn") != null);
    }

    @Test
    public void myPostsStartEmptyThenListTheMembersPostWithItsStatus() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        AppHost.tap(activity, "Circle");
        click(activity, "circle-my-posts");
        ClubActivity club = club(activity);
        // A new member's "my posts" page shows the empty-journal view, whose first-post button
        // opens the composer.
        view(club, "club-empty-journal");
        click(club, "club-first-post");
        String id = publish(club, "Care notes for a Saddle bag " + System.nanoTime());
        // In "my posts" the entry carries its status "Published".
        assertNotNull(entry(club, "club-list-post-" + id, "Published"));
        click(club, "club-feed-switch");
        view(club, "club-list-post-" + id);
        // In the feed reached through club-feed-switch the same post shows no status line.
        assertNull(entry(club, "club-list-post-" + id, "Published"));
    }

    @Test
    public void editorialReaderListsStoriesAndOpensOne() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.tap(activity, "Circle");
        click(activity, "circle-editorial-all");
        ClubActivity index = club(activity);
        view(index, "circle-editorial-reader");
        // The index page has no share button, and its first row opens a story page that has one.
        assertTrue(tagged(index, "editorial-share").isEmpty());
        tagged(index, "editorial-row-").get(0).performClick();
        // The story is built from the intent the index started, not from MainActivity.
        ClubActivity story = club(index);
        view(story, "editorial-share");
    }

    /** The members' club as the profile tab's membership card opens it. */
    private static ClubActivity clubPage(MainActivity activity) {
        AppHost.tap(activity, "Account");
        click(activity, "member-account-benefits");
        ClubActivity club = club(activity);
        // club-tier-experience marks the club page as loaded.
        view(club, "club-tier-experience");
        return club;
    }

    @Test
    public void clubPageShowsTheTierAndPreviewsTheNext() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        ClubActivity club = clubPage(activity);
        // A new member previews the Member tier; tier-next moves the preview on to Silver.
        assertEquals("Member", ((TextView) view(club, "club-preview-tier-name")).getText().toString());
        expand(club, "club-ledger");
        until(club, "No points yet");
        click(club, "club-tier-next");
        // The looper clock moves one second before the preview name is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Silver", ((TextView) view(club, "club-preview-tier-name")).getText().toString());
        assertTrue(AppHost.shows(club, "Benefits preview"));
    }

    @Test
    public void dailyCheckInEarnsPointsOncePerDay() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        ClubActivity club = clubPage(activity);
        Button checkIn = (Button) view(club, "club-checkin");
        assertTrue(checkIn.isEnabled());
        checkIn.performClick();
        await(() -> ((Button) view(club, "club-checkin")).getText().toString().equals("Checked in today"));
        // After one check-in the button reads "Checked in today" and is disabled.
        assertFalse(view(club, "club-checkin").isEnabled());
        expand(club, "club-ledger");
        until(club, "+120 · Daily check-in");
        // The single check-in logs +120 in the ledger, and the growth points read 120.
        assertEquals("120", ((TextView) view(club, "member-growth-points")).getText().toString());
    }

    @Test
    public void familySharingInviteIsAcceptedByAnotherMember() throws Exception {
        MainActivity activity = AppHost.start();
        String inviter = Members.signUp(activity);
        // The inviter gets 500 000 credit host-side; the guest later previews Gold through the
        // shared benefits.
        ClubHost.credit(inviter, 500_000);
        ClubActivity club = clubPage(activity);
        expand(club, "member-family-disclosure");
        until(club, "Family & friends · 0 / 2");
        click(club, "member-family-invite");
        press("Create invitation");
        // The invitation code shows as 64 lowercase hex characters.
        String token = ((TextView) view(club, "member-invitation-code")).getText().toString();
        assertTrue(token, token.matches("[a-f0-9]{64}"));
        // The club page is closed and the inviter logs out through settings, so a second member
        // can sign up in the same activity.
        club.finish();
        activity.memberSettings();
        AppHost.settle();
        AppHost.tap(activity, activity.memberText("logout"));
        confirm();
        await(() -> !activity.memberSigned());
        AppHost.settle();
        Members.signUp(activity);
        ClubActivity guest = clubPage(activity);
        expand(guest, "member-family-disclosure");
        click(guest, "member-family-accept");
        // The upper-case form of the code is refused with a prompt for the complete code; the
        // exact code is then accepted.
        type(guest, "member-invitation-input", token.toUpperCase());
        press("Accept invitation");
        until(guest, "Enter the complete invitation code.");
        type(guest, "member-invitation-input", token);
        press("Accept invitation");
        expand(guest, "member-family-disclosure");
        // Reopened, the panel lists the received benefits as active, and the tier preview reads
        // Gold.
        until(guest, "Received shared benefits · Active");
        assertEquals("Gold", ((TextView) view(guest, "club-preview-tier-name")).getText().toString());
    }

    @Test
    public void publicProfileSavesTheNameAgainstItsRevision() throws Exception {
        MainActivity activity = AppHost.start();
        Members.signUp(activity);
        ClubActivity club = clubPage(activity);
        click(club, "club-public-profile");
        type(club, "club-profile-name", "Velvet Fox");
        // With a name typed but consent not ticked, club-finish-gold is disabled.
        assertFalse(view(club, "club-finish-gold").isEnabled());
        ((CheckBox) view(club, "club-profile-consent")).setChecked(true);
        // Saving returns to the club page, and reopening the profile shows the saved name.
        click(club, "club-profile-save");
        view(club, "club-tier-experience");
        click(club, "club-public-profile");
        assertEquals("Velvet Fox", ((EditText) view(club, "club-profile-name")).getText().toString());
    }

    /** A seller account made host-side, with a published listing; returns the listing's id. */
    private static String listing(String model, String amount) throws Exception {
        // The nanoTime part gives each call its own seller name.
        String seller = "seller" + System.nanoTime();
        Users.create(seller, "pw", seller + "@mail.example");
        // The listing is published under this seller with the given model, colour, stated defects,
        // price and currency, and its id is returned.
        return ClubHost.listing(seller, new JSONObject().put("brand", "Hermès").put("model", model)
                .put("title", "Hermès " + model + " in Etoupe").put("color", "Etoupe")
                .put("defects", "Light scuffs on the base corners"), amount, "HKD");
    }

    @Test
    public void itemDossierShowsIdentityDeclaredConditionAndPriceRange() throws Exception {
        MainActivity activity = AppHost.start();
        String model = "Picotin " + System.nanoTime();
        String buyer = "buyer" + System.nanoTime();
        Users.create(buyer, "pw", buyer + "@mail.example");
        // Two listings of the same model sell at 28000 and 31000 before the 30000 one is opened,
        // and the dossier's range reads "HKD 28000 – 31000".
        MarketState.sell(listing(model, "28000"), buyer);
        MarketState.sell(listing(model, "31000"), buyer);
        PlusScreens.dossier(activity, listing(model, "30000"));
        until(activity, "Hermès " + model);
        // The defects sent with the listing appear as its declared condition.
        assertTrue(AppHost.shows(activity, "Light scuffs on the base corners"));
        assertTrue(AppHost.shows(activity, "HKD 28000 – 31000"));
    }

    @Test
    public void inspectedItemDossierShowsTheTallyAndLoadsACheckPhoto() throws Exception {
        MainActivity activity = AppHost.start();
        String item = listing("Lindy 26", "41000");
        // The staff photo is stored host-side, and its reference goes into the first check's
        // photos.
        String photo = MarketState.staffPhoto(AppHost.jpeg(480, 360, 0x6b4f2a));
        // Two checks are filed: one with a title, level, note and photo, and one with only a
        // titles map holding an English name.
        MarketState.inspect(item, new JSONArray()
                .put(new JSONObject().put("title", "Hardware").put("level", "minor").put("note", "Light marks on the clasp")
                        .put("photos", new JSONArray().put(photo)))
                .put(new JSONObject().put("titles", new JSONObject().put("en", "Stitching"))));
        PlusScreens.dossier(activity, item);
        // The tally reads "1 / 2" followed by the localised word for checked.
        until(activity, "1 / 2 " + DeepCopy.t(activity.lang, "checked"));
        assertTrue(AppHost.shows(activity, "Stitching"));
        InnerUi.Disclosure check = (InnerUi.Disclosure) view(activity, "dossier-check-0");
        // Opening the first check's disclosure reveals its note and loads the staff photo into an
        // ImageView.
        check.heading.performClick();
        until(activity, "Light marks on the clasp");
        await(() -> all(check, new ArrayList<>()).stream().anyMatch(each -> each instanceof ImageView && ((ImageView) each).getDrawable() != null));
    }

    /** The buyer's bought list (profile shortcuts) and the order opened from it. */
    private static void openBoughtOrder(MainActivity activity) {
        AppHost.tap(activity, "Account");
        click(activity, "mine-bought");
        click(activity, "market-order-details");
        view(activity, "order-summary");
    }

    @Test
    public void boughtListOpensTheOrderDetail() throws Exception {
        MainActivity activity = AppHost.start();
        String buyer = Members.signUp(activity);
        String order = MarketState.sell(listing("Evelyne 29", "16800"), buyer);
        openBoughtOrder(activity);
        assertEquals(order, ((TextView) view(activity, "order-reference")).getText().toString());
        // The confirmed, unshipped order offers no receive action but does offer a request.
        view(activity, "order-state-confirmed");
        assertTrue(tagged(activity, "order-receive").isEmpty());
        view(activity, "order-request");
        // The account's order list labels the confirmed sale as paid, and a shipped one as shipped.
        String shipped = MarketState.sell(listing("Kelly 25", "52000"), buyer);
        // A second sale is shipped host-side, so the orders list labels it Shipped while the first
        // stays Paid.
        ClubHost.ship(shipped, "SF Express", "SF7654321");
        activity.memberList("orders");
        assertEquals(order, idOf(activity, "member-orders-", "Paid"));
        assertEquals(shipped, idOf(activity, "member-orders-", "Shipped"));
    }

    @Test
    public void buyerConfirmsReceiptThenRequestsAReturnFromAKeptDraft() throws Exception {
        MainActivity activity = AppHost.start();
        String buyer = Members.signUp(activity);
        String order = MarketState.sell(listing("Bolide 31", "12000"), buyer);
        ClubHost.ship(order, "SF Express", "SF1234567");
        openBoughtOrder(activity);
        assertEquals("SF1234567", ((TextView) view(activity, "order-tracking")).getText().toString());
        click(activity, "order-receive");
        // The submit button becomes enabled only after a while, so it is awaited before clicking.
        await(() -> view(activity, "order-action-submit").isEnabled());
        click(activity, "order-action-submit");
        until(activity, "The platform confirmed this operation.");
        // order-action-order returns to the order, which is now completed.
        click(activity, "order-action-order");
        view(activity, "order-state-completed");
        click(activity, "order-request");
        type(activity, "order-action-text", "The strap has a tear");
        // Leaving the return form with back keeps its text as a draft, which fills the field when
        // the form is reopened.
        activity.onBackPressed();
        AppHost.settle();
        click(activity, "order-request");
        assertEquals("The strap has a tear", ((EditText) view(activity, "order-action-text")).getText().toString());
        await(() -> view(activity, "order-action-submit").isEnabled());
        click(activity, "order-action-submit");
        until(activity, "The platform confirmed this operation.");
        click(activity, "order-action-order");
        // The order moves to requested, with the typed text as its first return reason.
        view(activity, "order-state-requested");
        assertEquals("The strap has a tear", ((TextView) view(activity, "order-return-reason-0")).getText().toString());
        view(activity, "order-local-operations");
        // The local operations panel shows, and the account's draft list holds two entries after
        // the two actions.
        assertEquals(2, OrderActionDraft.listAccount(activity, activity.memberOwner(activity.memberSession)).length());
    }
}
