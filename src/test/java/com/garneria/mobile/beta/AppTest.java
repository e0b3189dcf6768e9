/*
 * Checks the frame of MainActivity under Robolectric. Each test starts the app through AppHost,
 * then taps visible texts or calls activity methods. It then reads back the shown texts, the
 * latest toast or the activity's state. Taps and text checks go through AppHost, which looks at
 * the open dialog first and then the window.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the app's frame: the start, the tabs, going back, language and display currency. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsOnStorefrontWithTabsAndTopBar() throws Exception {
        MainActivity activity = AppHost.start();
        // Each label is passed as the assertion message, so a failure names the missing one.
        for (String label : new String[] {"STOREFRONT", "EN", "Home", "Circle", "Post", "Messages", "Account"})
            assertTrue(label, AppHost.shows(activity, label));
    }

    @Test
    public void eachTabOpensItsScreen() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.tap(activity, "Circle");
        assertTrue(AppHost.shows(activity, "The circle"));
        AppHost.tap(activity, "Messages");
        assertTrue(AppHost.shows(activity, "Sign in to chat with support and merchants."));
        AppHost.tap(activity, "Account");
        assertTrue(AppHost.shows(activity, "Create account"));
        AppHost.tap(activity, "Post");
        assertTrue(AppHost.shows(activity, "Sell an item"));
        AppHost.tap(activity, "AI photo review");
        // The window's texts serve as the failure message, since "Photo" alone only loosely
        // identifies the AI screen.
        assertTrue(AppHost.texts(activity).toString(), AppHost.shows(activity, "Photo"));
        AppHost.tap(activity, "Home");
        assertTrue(AppHost.shows(activity, "Selected for you"));
    }

    @Test
    public void backLeavesPageThenExitsOnSecondPress() throws Exception {
        MainActivity activity = AppHost.start();
        // "All ›" opens a page that hides the home screen's "Popular brands".
        AppHost.tap(activity, "All ›");
        assertFalse(AppHost.shows(activity, "Popular brands"));
        activity.onBackPressed();
        AppHost.settle();
        assertTrue(AppHost.shows(activity, "Popular brands"));
        // On the home screen the first back only warns with a toast; the activity is finishing
        // only after the next press.
        activity.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageSwitchRebuildsScreens() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.tap(activity, "EN");
        // Picking Deutsch sets lang, relabels the switch as DE and stores the choice in
        // LanguagePreferences.
        AppHost.tap(activity, "Deutsch");
        assertEquals("de", activity.lang);
        assertTrue(AppHost.shows(activity, "DE"));
        assertFalse(AppHost.shows(activity, "Selected for you"));
        assertEquals("de", LanguagePreferences.read(activity));
    }

    @Test
    public void displayCurrencyChangesPrices() throws Exception {
        MainActivity activity = AppHost.start();
        // A price in the display currency is shown plainly, e.g. HKD 100 as "HKD 100.00"; after
        // switching to USD the same price gets the "≈ USD " prefix of a converted amount.
        assertEquals("HKD 100.00", activity.shopMoney("HKD", "100"));
        AppHost.tap(activity, "HKD  ▾");
        AppHost.tap(activity, "USD");
        assertTrue(AppHost.shows(activity, "USD  ▾"));
        assertTrue(activity.shopMoney("HKD", "100"), activity.shopMoney("HKD", "100").startsWith("≈ USD "));
    }

    /**
     * At 400dp wide the catalogue takes two columns at normal font scale; at font scale 1.5
     * design() reports a single column.
     */
    @Test
    @Config(qualifiers = "w400dp")
    public void catalogueTakesTwoColumnsUnlessCardsDontFit() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.tap(activity, "All  ↗");
        assertFalse(activity.design().singleColumn());
        RuntimeEnvironment.setFontScale(1.5f);
        assertTrue(activity.design().singleColumn());
    }

    @Test
    public void sheetWithFooterClosesThroughTaggedButton() throws Exception {
        MainActivity activity = AppHost.start();
        android.widget.TextView footer = activity.text("footer", 14, false);
        // NativePages.sheet builds the dialog from a title, body and footer; its close button is
        // found by the native-sheet-close tag.
        android.app.Dialog sheet = NativePages.sheet(activity, "Title", activity.text("body", 14, false), footer);
        sheet.show();
        AppHost.settle();
        assertTrue(AppHost.shows(activity, "footer"));
        sheet.getWindow().getDecorView().findViewWithTag("native-sheet-close").performClick();
        assertFalse(sheet.isShowing());
    }
}
