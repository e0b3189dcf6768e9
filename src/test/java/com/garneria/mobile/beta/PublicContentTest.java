package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.PublicContent;

/** The public side against the backend stand-in: storefront, catalogue, articles, product page, currency, updates. */
@RunWith(RobolectricTestRunner.class)
public class PublicContentTest {
    /**
     * Searches the activity window's whole decor view by tag. A missing view fails with every text
     * on screen from AppHost.texts, instead of a later NullPointerException with no context.
     */
    static View tagged(MainActivity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) throw new AssertionError("no view tagged " + tag + " in " + AppHost.texts(activity));
        return view;
    }

    /** Taps a row of the dialog on top (an action sheet or a bottom sheet). */
    static void tapInDialog(String tag) {
        // getLatestDialog returns the most recently shown dialog, so this must run after the sheet
        // opens and before any other dialog appears; settle then lets the click's work finish.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.getWindow().getDecorView().findViewWithTag(tag).performClick();
        AppHost.settle();
    }

    /**
     * Throws ClassCastException if the tagged view is not a TextView.
     */
    private static String text(MainActivity activity, String tag) {
        return ((TextView) tagged(activity, tag)).getText().toString();
    }

    /** Types into the catalogue's search box and lets its deferred filter run. */
    private static void search(MainActivity activity, String query) {
        ((EditText) tagged(activity, "catalog-search")).setText(query);
        // The filter is posted with a delay, so the clock must move forward one second or the
        // result count would still show the old filter.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.settle();
    }

    /** A listing a seller publishes meanwhile, as the market side would add it. */
    private static JSONObject listed(String title, String amount, JSONArray images) throws Exception {
        return PublicContent.addListing(new JSONObject().put("images", images == null ? new JSONArray() : images).put("brand", "Celine").put("model", "Triomphe").put("category", "bags")
                .put("title", title).put("condition", "excellent").put("currency", "CNY").put("amount", amount)
                .put("seller", new JSONObject().put("name", "tester").put("country", "HK")));
    }

    @Test
    public void storefrontRefreshShowsWhatSellersListedMeanwhile() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.until(() -> AppHost.shows(activity, "Burberry Kensington trench coat"));
        String title = "Celine Triomphe canvas bag " + System.nanoTime();
        listed(title, "15800", null);
        // The listing added after start must stay hidden until the refresh, so the later shows
        // check proves the refresh brought it in.
        assertTrue(!AppHost.shows(activity, title));
        AppHost.tap(activity, "More");
        tapInDialog("menu-main-refresh");
        AppHost.until(() -> AppHost.shows(activity, title));
        // The newest listing leads the selection; the stand-in's articles are the saved feed's.
        assertTrue(AppHost.texts(activity).indexOf(title) < AppHost.texts(activity).indexOf("Burberry Kensington trench coat"));
        // The app keeps the loaded content as JSON under preferences "public_content", key "en".
        // The "{}" default has no "articles", so getJSONArray throws and the test fails if nothing
        // was saved.
        JSONObject saved = new JSONObject(activity.getSharedPreferences("public_content", 0).getString("en", "{}"));
        assertEquals("Storing a bag between seasons", saved.getJSONArray("articles").getJSONObject(0).getString("title"));
    }

    @Test
    public void catalogueSearchFiltersAndPagesThroughTheWholeCatalogue() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.until(() -> AppHost.shows(activity, "Burberry Kensington trench coat"));
        AppHost.tap(activity, "All  ↗");
        // The app read every catalog.php page (ten listings each), so the first screen holds 20
        // of them and the rest come with "View more".
        String count = text(activity, "catalog-result-count");
        // Pulls the total out of the sentence, for example "Showing 20 of 37 loaded matches" gives
        // 37; if the text does not match, replaceAll leaves it whole and parseInt throws.
        int total = Integer.parseInt(count.replaceAll("Showing 20 of (\\d+) loaded matches", "$1"));
        assertTrue(count, total > 20);
        // A single "View more" tap must bring the shown count up to the full total.
        tagged(activity, "catalog-load-more").performClick();
        AppHost.settle();
        assertEquals("Showing " + total + " of " + total + " loaded matches", text(activity, "catalog-result-count"));
        search(activity, "epsom");
        assertEquals("Showing 4 of 4 loaded matches", text(activity, "catalog-result-count"));
        // The listing filter applies on top of the "epsom" search, narrowing 4 matches to 3.
        tagged(activity, "catalog-filter-listing").performClick();
        AppHost.settle();
        assertEquals("Showing 3 of 3 loaded matches", text(activity, "catalog-result-count"));
        search(activity, "no such piece");
        // Only checks that the empty-state view exists once the query matches nothing.
        tagged(activity, "catalog-empty");
    }

    @Test
    public void productPageShowsTheLiveQuoteAndItsGallery() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.until(() -> AppHost.shows(activity, "Burberry Kensington trench coat"));
        JSONArray images = null;
        // Scans the loaded feed for the first product whose title has that prefix; there is no
        // bound, so if none matches, getJSONObject throws JSONException. Its images give the new
        // listing a gallery, which the "1 / 3" check below relies on.
        for (int i = 0; images == null; i++)
            if (activity.feed.getJSONArray("products").getJSONObject(i).optString("title").startsWith("Burberry"))
                images = activity.feed.getJSONArray("products").getJSONObject(i).getJSONArray("images");
        String title = "Celine Triomphe shoulder bag " + System.nanoTime();
        JSONObject item = listed(title, "15800", images);
        AppHost.tap(activity, "More");
        tapInDialog("menu-main-refresh");
        AppHost.until(() -> AppHost.shows(activity, title));
        // The seller lowers the price after the storefront loaded: the page fetches the live quote.
        PublicContent.addListing(item.put("amount", "14900").put("revision", 2));
        AppHost.tap(activity, title);
        // The status text changes only after the page's own fetch, so waiting on it orders the
        // price checks after that fetch.
        AppHost.until(() -> text(activity, "product-detail-status").equals("Item status updated from website"));
        assertTrue(AppHost.shows(activity, "Original quote · CNY 14,900.00"));
        // The counter is one-based and "next" moves it by one.
        assertEquals("1 / 3", text(activity, "product-gallery-count"));
        tagged(activity, "product-gallery-next").performClick();
        AppHost.settle();
        assertEquals("2 / 3", text(activity, "product-gallery-count"));
    }

    @Test
    public void articlePageComesFromTheStandIn() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.until(() -> AppHost.shows(activity, "Burberry Kensington trench coat"));
        // Opens the learning screen by calling the activity directly rather than through
        // navigation.
        activity.openLearning();
        AppHost.settle();
        AppHost.tap(activity, "Storing a bag between seasons");
        AppHost.until(() -> AppHost.shows(activity, "Fill the body with acid-free paper"));
        assertTrue(AppHost.shows(activity, "Empty every pocket and wipe the lining with a dry cloth."));
    }

    @Test
    public void displayCurrencyConvertsWithTheFetchedRates() throws Exception {
        MainActivity activity = AppHost.start();
        // A real network call to the public rate service for the same CNY to USD rate. The rate is
        // read as a string into BigDecimal so the expected value stays exact.
        HttpsURLConnection service = (HttpsURLConnection) new URL("https://api.frankfurter.dev/v2/rates?base=CNY&quotes=USD").openConnection();
        BigDecimal usd = new BigDecimal(new JSONArray(new String(service.getInputStream().readAllBytes(), "UTF-8"))
                .getJSONObject(0).get("rate").toString());
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 0.14 and
        // 0.140 would differ.
        AppHost.until(() -> DisplayMoney.rates != null && DisplayMoney.rates.values.get("USD").compareTo(usd) == 0);
        String title = "Celine Triomphe belt bag " + System.nanoTime();
        listed(title, "1000", null);
        tagged(activity, "display-currency-control").performClick();
        AppHost.settle();
        tapInDialog("currency-option-USD");
        assertEquals("USD  ▾", text(activity, "display-currency-control"));
        AppHost.tap(activity, "More");
        tapInDialog("menu-main-refresh");
        AppHost.until(() -> AppHost.shows(activity, title));
        AppHost.tap(activity, title);
        // Worked example: with a rate of 0.1385, 1000 × 0.1385 = 138.5000, and setScale(2,
        // HALF_UP) gives 138.50. That string is then formatted by the same
        // MarketPresentation.money the app uses.
        String converted = new BigDecimal("1000").multiply(usd).setScale(2, RoundingMode.HALF_UP).toPlainString();
        // The converted price carries a "≈" prefix, while the next check shows the original quote
        // still in CNY.
        assertEquals("≈ " + MarketPresentation.money("USD", converted, "en"), text(activity, "product-price"));
        assertTrue(AppHost.shows(activity, "Original quote · CNY 1,000.00"));
    }

    /** Runs the main looper with its clock moving, for pages that poll, failing after ten seconds. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // The condition is tested before each step, so an already true condition returns without
        // moving the looper; otherwise each round advances the clock 250 ms and settles.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 200) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            AppHost.settle();
        }
    }

    @Test
    public void updateBadgeLeadsToADownloadVerifiedAgainstTheCatalogue() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.until(() -> tagged(activity, "native-update-badge").getVisibility() == View.VISIBLE);
        // The host's part: Robolectric cannot parse an APK, so the package manager is told what the
        // stand-in's archive declares and that both carry the same signing key.
        PackageManager packages = activity.getPackageManager();
        // Shadow.newInstanceOf builds a SigningInfo, which has no usable public constructor here,
        // so the test can set its signatures through the shadow.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[]{new Signature("0123456789abcdef")});
        // The installed package's info is re-registered carrying the same SigningInfo as the
        // archive, so installed and downloaded signatures match.
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), 0);
        installed.signingInfo = signing;
        shadowOf(packages).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionName = "0.32.0";
        archive.setLongVersionCode(111);
        archive.signingInfo = signing;
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 26;
        // The same declaration is registered for both the partial download path and the final
        // path, so archive info resolves on either.
        shadowOf(packages).setPackageArchiveInfo(AppInstaller.partialFile(activity).getAbsolutePath(), archive);
        shadowOf(packages).setPackageArchiveInfo(AppInstaller.file(activity).getAbsolutePath(), archive);
        // Makes canRequestPackageInstalls report true for the app.
        shadowOf(packages).setCanRequestPackageInstalls(true);

        tagged(activity, "native-update-badge").performClick();
        waitFor(() -> AppHost.shows(activity, "Stand-in release 0.32.0"));
        assertTrue(AppHost.shows(activity, "Published version  0.32.0"));
        // The first primary tap starts the download. The wait holds until AppInstaller.ready
        // returns a file and the button is enabled again, and the second tap starts the installer.
        tagged(activity, "app-update-primary").performClick();
        waitFor(() -> AppInstaller.ready(activity) != null && tagged(activity, "app-update-primary").isEnabled());
        assertTrue(AppHost.shows(activity, "Update package verified"));
        tagged(activity, "app-update-primary").performClick();
        AppHost.settle();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        // The installer gets a content URI under the authority package name plus ".update", with
        // the APK MIME type.
        assertEquals("content://" + activity.getPackageName() + ".update/app.apk", String.valueOf(installer.getData()));
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }
}
