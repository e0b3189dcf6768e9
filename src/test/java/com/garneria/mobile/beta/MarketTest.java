/*
 * Exercises the selling and merchant screens end to end. Each test signs up a member through
 * Members, drives MainActivity by view tags, and then checks records through MarketState,
 * memberApi or NativeApi. The listing helper creates and approves a published listing directly
 * through memberApi and MarketState.review, so most tests start from inventory rather than from
 * the form. A quick-sell submit only starts ListingUploadService; the tests take the started
 * service intent from the application's shadow and run it themselves with
 * Robolectric.buildService, which is when the upload happens. find searches the showing dialogs
 * newest first, then the window, and until reports the screen's texts when it times out.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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
import standin.MarketState;
import standin.Users;

/**
 * The selling and merchant jobs against the backend stand-in: quick sell with its background
 * upload, drafts, uploads, editing, the merchant application, the workspace, inventory, merchant
 * orders, the price editor, variants, the market lists and following a seller. What the platform's
 * staff or another party do off this app (reviewing a request, recording a sale, a buyer's return)
 * is done host-side through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketTest {
    @Test
    public void quickSellUploadsTwoPhotosInTheBackgroundAndShowsTheReceipt() throws Exception {
        MainActivity a = AppHost.start();
        String owner = Members.signUp(a);
        a.memberApplication("sell");
        AppHost.settle();
        // The clipboard is filled before quick-paste-details is tapped, so the paste step has text
        // to read into the form.
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("item", "Chanel flap bag 25cm black"));
        click(a, "quick-paste-details");
        ((CheckBox) find(a, "listing-source-confirm")).setChecked(true);
        // find runs again on each click, so the second click reaches whichever showing dialog with
        // this tag is newest after the first click.
        click(a, "content-dialog-confirm");
        click(a, "content-dialog-confirm");
        assertEquals("Chanel", ((EditText) find(a, "listing-brand")).getText().toString());
        // getItemAtPosition reads the spinner's list at index 6, not its selection, so this checks
        // the category list order.
        assertEquals("Jewellery", ((Spinner) find(a, "listing-category")).getItemAtPosition(6));
        submitQuickSell(a, 2);
        // submitQuickSell has already run the upload service, so the success screen is awaited
        // rather than an upload.
        until(a, () -> a.detail != null && "quick-sell-success".equals(a.detail.getTag()));
        JSONObject request = MarketState.requests(Users.find(owner)).getJSONObject(0);
        // The receipt shows "#" plus the first 12 characters of the request id in upper case; an
        // id starting "a1b2c3d4e5f6" shows as "#A1B2C3D4E5F6".
        assertTrue(AppHost.shows(a, "#" + request.getString("id").substring(0, 12).toUpperCase()));
        assertEquals(2, request.getJSONObject("details").getJSONArray("photos").length());
        assertEquals("Chanel", request.getJSONObject("details").getString("brand"));
        assertEquals("pending", request.getString("status"));
    }

    @Test
    public void listingDraftsPageKeepsTwoDraftsResumesAndRemovesOne() throws Exception {
        MainActivity a = AppHost.start();
        Members.signUp(a);
        a.memberApplication("sell");
        AppHost.settle();
        type(a, "listing-notes", "Hermes scarf, silk, unused");
        AppHost.tap(a, NativePageCopy.get(a.lang, "save"));
        // draft returns null until a draft can be read, so this waits for the save to land.
        until(a, () -> draft(a) != null);
        String nonce = draft(a).getString("nonce");
        MerchantDesk.drafts(a);
        until(a, () -> find(a, "merchant-draft-resume-" + nonce) != null);
        click(a, "listing-drafts-new");
        until(a, () -> find(a, "listing-notes") != null);
        type(a, "listing-notes", "Tudor Black Bay 41, steel");
        AppHost.tap(a, NativePageCopy.get(a.lang, "save"));
        // Waits for a draft with a different nonce, which tells the second save apart from the
        // first.
        until(a, () -> draft(a) != null && !nonce.equals(draft(a).optString("nonce")));
        String other = draft(a).getString("nonce");
        MerchantDesk.drafts(a);
        until(a, () -> find(a, "merchant-draft-resume-" + nonce) != null && find(a, "merchant-draft-resume-" + other) != null);
        click(a, "merchant-draft-resume-" + nonce);
        until(a, () -> find(a, "listing-notes") != null);
        assertEquals("Hermes scarf, silk, unused", ((EditText) find(a, "listing-notes")).getText().toString());
        // Going back from the resumed form returns to the drafts list, where the remove button is
        // awaited.
        a.onBackPressed();
        until(a, () -> find(a, "merchant-draft-remove-" + nonce) != null);
        click(a, "merchant-draft-remove-" + nonce);
        positive(a);
        // Removal is judged by the row's tag disappearing while the other draft's row stays.
        until(a, () -> find(a, "merchant-draft-" + nonce) == null);
        assertNotNull(find(a, "merchant-draft-" + other));
    }

    @Test
    public void uploadsPageFollowsTheTransferToItsReceipt() throws Exception {
        MainActivity a = AppHost.start();
        Members.signUp(a);
        a.memberApplication("sell");
        AppHost.settle();
        type(a, "listing-notes", "Gucci belt, black leather, 85cm");
        // The service intent is held back, so the uploads page can show "0 / 2" before any photo
        // is sent.
        Intent service = startQuickSell(a, 2);
        MerchantTools.transfers(a);
        until(a, () -> AppHost.shows(a, "0 / 2"));
        runService(service);
        until(a, () -> find(a, "transfer-receipt") != null && find(a, "transfer-receipt").getVisibility() == View.VISIBLE);
        assertFalse(AppHost.shows(a, "0 / 2"));
    }

    @Test
    public void editingAListingResendsItsFormWithTheSamePhotos() throws Exception {
        MainActivity a = AppHost.start();
        String owner = Members.signUp(a);
        JSONObject item = listing(a, owner, "Prada tote", "Prada", "Galleria", "900");
        MerchantDesk.inventory(a);
        String row = "merchant-item-" + item.getString("request_id");
        until(a, () -> find(a, row) != null);
        // The member has only one listing, so the edit label on screen belongs to its row.
        AppHost.tap(a, WorkflowCopy.t(a.lang, "edit"));
        until(a, () -> find(a, "listing-notes") != null);
        type(a, "listing-notes", "Prada Galleria tote, saffiano, light wear on corners");
        click(a, "quick-submit");
        positive(a);
        // The edit's submit starts the upload service again, and it is run here by hand.
        runService(nextService(a));
        until(a, () -> a.detail != null && "quick-sell-success".equals(a.detail.getTag()));
        JSONObject details = MarketState.requests(Users.find(owner)).getJSONObject(0).getJSONObject("details");
        assertEquals("Prada Galleria tote, saffiano, light wear on corners", details.getString("notes"));
        // No photos were picked during the edit, yet the request still has the listing's one
        // photo.
        assertEquals(1, details.getJSONArray("photos").length());
    }

    @Test
    public void merchantApplicationWizardSubmitsThroughThreeSteps() throws Exception {
        MainActivity a = AppHost.start();
        String owner = Members.signUp(a);
        a.memberApplication("merchant");
        AppHost.settle();
        // picked receives the intent the photo picker would return, carrying one photo in its
        // ClipData.
        a.selling.picked(photos(a, 1));
        AppHost.settle();
        AppHost.tap(a, a.productText("continue"));
        type(a, "listing-title", "Lumen Vintage Studio");
        type(a, "listing-categories", "bags, watches");
        type(a, "listing-region", "Hong Kong");
        AppHost.tap(a, a.productText("continue"));
        // The wizard has three steps: photo, then title, categories and region, then submit for
        // review.
        AppHost.tap(a, a.productText("submitReview"));
        positive(a);
        until(a, () -> a.detail != null && "member-requests".equals(a.detail.getTag()));
        assertEquals(a.memberText("requestReceived"), ShadowToast.getTextOfLatestToast());
        JSONObject request = MarketState.requests(Users.find(owner)).getJSONObject(0);
        assertEquals("merchant", request.getString("kind"));
        assertEquals("Lumen Vintage Studio", request.getJSONObject("details").getString("title"));
        assertEquals(1, request.getJSONObject("details").getJSONArray("photos").length());
        until(a, () -> AppHost.shows(a, "Lumen Vintage Studio"));
    }

    @Test
    public void workspaceCountsListingsAndOpensTheMerchantMetrics() throws Exception {
        MainActivity a = AppHost.start();
        String owner = Members.signUp(a);
        // An empty price makes the listing helper use quote mode, so two listings are published
        // and one of them is a quote.
        listing(a, owner, "Dior saddle bag", "Dior", "Saddle", "");
        listing(a, owner, "Rolex Datejust", "Rolex", "Datejust 36", "52000");
        MerchantDesk.home(a);
        until(a, () -> find(a, "merchant-count-published") != null);
        // Each count is the text of the first child of its tagged group.
        assertEquals("2", ((TextView) ((ViewGroup) find(a, "merchant-count-published")).getChildAt(0)).getText().toString());
        assertEquals("1", ((TextView) ((ViewGroup) find(a, "merchant-count-quote")).getChildAt(0)).getText().toString());
        assertNotNull(find(a, "merchant-record"));
        AppHost.tap(a, MerchantTrustCopy.t(a.lang, "title") + " ›");
        until(a, () -> find(a, "merchant-tier-rules") != null);
    }

    @Test
    public void inventoryHidesAndShowsAnItemInTheCatalogue() throws Exception {
        MainActivity a = AppHost.start();
        String owner = Members.signUp(a);
        // platform_listing is the catalogue id used by product pages and catalogue lookups;
        // request_id identifies the selling request.
        String listing = listing(a, owner, "Celine belt bag", "Celine", "Belt", "1800").getString("platform_listing");
        MerchantDesk.inventory(a);
        until(a, () -> find(a, "merchant-visibility-" + listing) != null);
        click(a, "merchant-visibility-" + listing);
        positive(a);
        until(a, () -> AppHost.shows(a, MerchantCopy.t(a, "resumeItem")));
        // catalogued is false when the catalogue lookup throws, which is how a hidden item shows
        // here.
        assertFalse(catalogued(listing));
        click(a, "merchant-visibility-" + listing);
        positive(a);
        until(a, () -> AppHost.shows(a, MerchantCopy.t(a, "pause")));
        assertTrue(catalogued(listing));
    }

    @Test
    public void merchantShipsAnOrderAndRespondsToTheReturn() throws Exception {
        MainActivity a = AppHost.start();
        String owner = Members.signUp(a);
        String listing = listing(a, owner, "Loewe puzzle bag", "Loewe", "Puzzle", "2600").getString("platform_listing");
        // A random suffix keeps the buyer's username unique across tests.
        Users.User buyer = Users.create("buyer" + UUID.randomUUID().toString().substring(0, 8), "pw-12345678", "b@mail.example");
        // MarketState.sell records the sale and returns the order id that the buyer's order reads
        // use.
        String order = MarketState.sell(listing, buyer.username);
        MerchantDesk.orders(a, 1, false);
        until(a, () -> AppHost.shows(a, MerchantCopy.t(a, "orders") + " ›"));
        AppHost.tap(a, MerchantCopy.t(a, "orders") + " ›");
        until(a, () -> find(a, "merchant-ship") != null);
        click(a, "merchant-ship");
        type(a, "merchant-carrier", "SF Express");
        type(a, "merchant-tracking", "SF1234567890");
        click(a, "order-action-submit");
        // The order is read on the buyer's side, so shipping is confirmed from the other party's
        // view.
        until(a, () -> "shipped".equals(state(buyer, order).optString("state")));
        // The buyer's return is filed directly with a fresh 32-hex nonce, then the order page is
        // opened to answer it.
        MarketState.requestReturn(buyer, order, UUID.randomUUID().toString().replace("-", ""), "Strap is scratched");
        PlusScreens.order(a, order);
        until(a, () -> find(a, "order-respond-0") != null);
        click(a, "order-respond-0");
        type(a, "order-action-text", "Please send photos of the strap.");
        click(a, "order-action-submit");
        // A reply moves the first return to "reviewing" and stores the reply text, which the next
        // assert checks.
        until(a, () -> state(buyer, order).optJSONArray("returns").optJSONObject(0).optString("state").equals("reviewing"));
        assertEquals("Please send photos of the strap.", state(buyer, order).getJSONArray("returns").getJSONObject(0).getString("reply"));
        assertEquals("SF1234567890", state(buyer, order).getString("tracking"));
    }

    @Test
    public void priceEditorSavesAndRefusesAStaleRevision() throws Exception {
        MainActivity a = AppHost.start();
        String owner = Members.signUp(a);
        String listing = listing(a, owner, "Bottega pouch", "Bottega Veneta", "Pouch", "1200").getString("platform_listing");
        productPage(a, listing);
        click(a, "item-manage-own");
        // The input is enabled only once the editor has loaded, and the save needs the revision it
        // holds.
        until(a, () -> find(a, "merchant-price-input").isEnabled());
        type(a, "merchant-price-input", "1500");
        click(a, "merchant-price-save");
        positive(a);
        until(a, () -> text(a, "merchant-price-status").equals(PriceCopy.t(a.lang, "saved")));
        // The price is read back directly to get the amount and the revision that the competing
        // write below reuses.
        JSONObject price = a.memberApi.merchantRead("price_status", new JSONObject().put("listing_id", listing), a.lang, owner).getJSONObject("price");
        assertEquals("1500", price.getString("amount"));
        // Another device changes the price meanwhile; this editor's revision is then stale.
        a.memberApi.merchantWrite("price", new JSONObject().put("listing_id", listing).put("revision", price.get("revision").toString())
                .put("amount", "1600").put("currency", "HKD").put("price_mode", "fixed").put("nonce", UUID.randomUUID().toString().replace("-", "")),
                a.lang, owner);
        // The editor still holds the older revision, so this save must be refused and the
        // catalogue keeps 1600.
        type(a, "merchant-price-input", "1700");
        click(a, "merchant-price-save");
        positive(a);
        until(a, () -> text(a, "merchant-price-status").equals(PriceCopy.t(a.lang, "conflict")));
        assertEquals("1600", new NativeApi().platformItem(listing, a.lang).getString("amount"));
    }

    @Test
    public void variantFromAnOwnItemCopiesItsFactsAndJoinsItsGroup() throws Exception {
        MainActivity a = AppHost.start();
        String owner = Members.signUp(a);
        String listing = listing(a, owner, "Chanel Boy bag black", "Chanel", "Boy", "30000").getString("platform_listing");
        productPage(a, listing);
        click(a, "owned-add-variant");
        until(a, () -> find(a, "quick-variant-context") != null);
        // The variant form starts with the source item's model filled in.
        assertEquals("Boy", ((EditText) find(a, "listing-model")).getText().toString());
        type(a, "listing-notes", "Chanel Boy bag in red caviar");
        submitQuickSell(a, 1);
        until(a, () -> a.detail != null && "quick-sell-success".equals(a.detail.getTag()));
        // Approving the variant's request puts it in the source item's group, which then lists two
        // items.
        MarketState.review(MarketState.requests(Users.find(owner)).getJSONObject(0).getString("id"), true, "");
        JSONArray pieces = new NativeApi().get("https://www.shop.example/app-api/variants.php?action=items&id=" + listing + "&lang=" + a.lang, false)
                .getJSONArray("items");
        assertEquals(2, pieces.length());
    }

    @Test
    public void marketListsShowHistoryFollowingMerchantsBoughtAndSold() throws Exception {
        MainActivity a = AppHost.start();
        String seller = Members.signUp(a);
        String listing = listing(a, seller, "Fendi baguette", "Fendi", "Baguette", "3100").getString("platform_listing");
        // The seller signs out and a second member signs up as buyer; opening the product page is
        // what puts the listing in history.
        signOut(a);
        String buyer = Members.signUp(a);
        productPage(a, listing);
        a.market().list("merchants");
        until(a, () -> AppHost.shows(a, seller));
        ViewGroup rows = (ViewGroup) a.getWindow().getDecorView().findViewWithTag("market-rows");
        // Only the row whose texts include the seller's name is followed, since the merchants list
        // can show other sellers too.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewWithTag("market-toggle-follow") != null && texts(row).contains(seller)) row.findViewWithTag("market-toggle-follow").performClick();
        }
        AppHost.settle();
        until(a, () -> AppHost.shows(a, MarketCopy.text(a.lang, "unfollow")));
        a.market().list("following");
        until(a, () -> AppHost.shows(a, seller));
        a.market().list("history");
        until(a, () -> AppHost.shows(a, "Fendi baguette"));
        click(a, "market-clear-history");
        positive(a);
        until(a, () -> find(a, "market-empty") != null);
        // The sale is recorded after history is cleared, so the bought list must show the order on
        // its own.
        MarketState.sell(listing, buyer);
        a.market().list("bought");
        until(a, () -> find(a, "market-order-details") != null);
        signOut(a);
        // The seller signs back in with the shared Members password to see the sold list.
        Members.signIn(a, seller, Members.PASSWORD);
        a.market().list("sold");
        until(a, () -> AppHost.shows(a, "Fendi baguette") && find(a, "market-order-details") != null);
    }

    @Test
    public void followingASellerFromAProductPage() throws Exception {
        MainActivity a = AppHost.start();
        String seller = Members.signUp(a);
        String listing = listing(a, seller, "Goyard tote", "Goyard", "Saint Louis", "9000").getString("platform_listing");
        signOut(a);
        String buyer = Members.signUp(a);
        productPage(a, listing);
        until(a, () -> find(a, "product-follow-seller") != null && find(a, "product-follow-seller").isEnabled());
        click(a, "product-follow-seller");
        until(a, () -> text(a, "product-follow-seller").equals(WorkflowCopy.t(a.lang, "following")));
        JSONObject status = a.memberApi.merchantRead("follow_status", new JSONObject().put("listing_id", listing), a.lang, buyer);
        assertTrue(status.getBoolean("following"));
        assertEquals(1, status.getJSONObject("product_views").getInt("effective_views"));
    }

    /** A published listing of the signed-in owner: one photo uploaded, the form sent, the staff's review; its inventory row. */
    private static JSONObject listing(MainActivity a, String owner, String title, String brand, String model, String price) throws Exception {
        // The upload returns a media id; the photos field is sent as the string form of a JSON
        // array of ids.
        String media = a.memberApi.upload(AppHost.jpeg(640, 480, 0x8a6d3b), a.lang, owner).getJSONObject("media").getString("id");
        // An empty price sends price_mode "quote", and any other value sends "fixed".
        String id = a.memberApi.submitSelling(new JSONObject().put("kind", "sell").put("nonce", UUID.randomUUID().toString().replace("-", ""))
                .put("display_title", title).put("brand", brand).put("model", model).put("notes", title + ", good condition")
                .put("contact", owner + "@mail.example").put("asking_price", price).put("currency", "HKD")
                .put("price_mode", price.isEmpty() ? "quote" : "fixed").put("photos", new JSONArray().put(media).toString()),
                a.lang, owner).getJSONObject("request").getString("id");
        MarketState.review(id, true, "");
        // Only the first page of the "all" inventory is read, and the row whose request_id matches
        // the new request is returned.
        JSONArray items = a.memberApi.deskRead("inventory", new JSONObject().put("filter", "all").put("q", "").put("page", "1"), a.lang, owner)
                .getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("request_id").equals(id)) return items.getJSONObject(i);
        throw new AssertionError("listing not in inventory");
    }

    /** Opens the listing's product page from its catalogue entry and waits for its live copy. */
    private static void productPage(MainActivity a, String listing) throws Exception {
        a.product(new NativeApi().platformItem(listing, a.lang));
        AppHost.settle();
        AppHost.settle();
    }

    /**
     * Any read failure becomes null, which callers treat as no saved draft yet.
     */
    private static JSONObject draft(MainActivity a) {
        try {
            return ListingDraft.read(a, a.memberOwner(a.memberSession));
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * Any exception from the catalogue lookup counts as the listing not being catalogued.
     */
    private static boolean catalogued(String listing) {
        try {
            new NativeApi().platformItem(listing, "en");
            return true;
        } catch (Exception unavailable) {
            return false;
        }
    }

    /**
     * Wraps checked exceptions as AssertionError so the read can run inside BooleanSupplier
     * lambdas, which cannot throw them.
     */
    private static JSONObject state(Users.User buyer, String order) {
        try {
            return MarketState.order(buyer, order);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Signs out through settings, confirms, and waits until memberSigned reports false.
     */
    private static void signOut(MainActivity a) {
        a.memberSettings();
        AppHost.settle();
        AppHost.tap(a, a.memberText("logout"));
        positive(a);
        until(a, () -> !a.memberSigned());
        AppHost.settle();
    }

    /** Picks the photos, submits with the consent and plays the system starting the upload service. */
    private static void submitQuickSell(MainActivity a, int count) throws Exception {
        runService(startQuickSell(a, count));
    }

    /**
     * Waits for the last thumbnail, tagged quick-photo-(count-1), e.g. quick-photo-1 for two
     * photos; submits, confirms, and returns the service intent without running it.
     */
    private static Intent startQuickSell(MainActivity a, int count) throws Exception {
        a.selling.picked(photos(a, count));
        until(a, () -> find(a, "quick-photo-" + (count - 1)) != null);
        click(a, "quick-submit");
        positive(a);
        return nextService(a);
    }

    private static Intent nextService(MainActivity a) {
        // A one-element array lets the lambda keep the intent; getNextStartedService removes it
        // from the queue.
        Intent[] started = new Intent[1];
        until(a, () -> (started[0] = shadowOf(a.getApplication()).getNextStartedService()) != null);
        return started[0];
    }

    private static void runService(Intent intent) {
        // Each call builds a fresh service and delivers the intent once, with flags 0 and start id
        // 1.
        Robolectric.buildService(ListingUploadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Writes count JPEG files under random names in the cache dir, each with a different third
     * argument to AppHost.jpeg. The first Uri creates the ClipData and later ones are added to it;
     * a count of 0 leaves the clip null.
     */
    private static Intent photos(MainActivity a, int count) throws Exception {
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            File file = new File(a.getCacheDir(), "photo-" + UUID.randomUUID() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(AppHost.jpeg(640, 480, 0x204080 + i * 0x3050));
            }
            if (clip == null) clip = ClipData.newRawUri("photos", Uri.fromFile(file));
            else clip.addItem(new ClipData.Item(Uri.fromFile(file)));
        }
        Intent intent = new Intent();
        intent.setClipData(clip);
        return intent;
    }

    /** The view with the tag in the open dialogs, newest first, else in the window; null when none shows it. */
    private static View find(MainActivity a, String tag) {
        // getShownDialogs also keeps dismissed dialogs, so those not showing are skipped;
        // searching newest first lets a stacked dialog win over the one beneath it.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).getWindow().getDecorView().findViewWithTag(tag) : null;
            if (view != null) return view;
        }
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static void click(MainActivity a, String tag) {
        View view = find(a, tag);
        // The failure lists the screen's texts so the missing tag can be traced.
        if (view == null) throw new AssertionError("no view tagged " + tag + " in " + AppHost.texts(a));
        view.performClick();
        AppHost.settle();
    }

    private static void type(MainActivity a, String tag, String text) {
        ((EditText) find(a, tag)).setText(text);
    }

    /**
     * Collects texts depth first, each view's own text before its children's.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * Returns "" when the tag is missing or not a TextView, so until conditions keep waiting
     * rather than throwing.
     */
    private static String text(MainActivity a, String tag) {
        View view = find(a, tag);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** AppHost.until, naming what the screen shows when it times out. */
    private static void until(MainActivity a, BooleanSupplier condition) {
        try {
            AppHost.until(condition);
        } catch (AssertionError timedOut) {
            // On timeout the message becomes the texts on screen.
            throw new AssertionError("timed out on " + AppHost.texts(a));
        }
    }

    /** Confirms the open alert dialog. */
    private static void positive(MainActivity a) {
        // The latest dialog must be an AlertDialog, and its positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }
}
