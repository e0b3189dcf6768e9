package com.garneria.mobile.beta;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the app's frame: the start, the tabs, going back, language and display currency. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsOnStorefront() throws Exception {
        MainActivity activity = AppHost.start();
        System.out.println(AppHost.texts(activity));
        assertTrue(AppHost.shows(activity, "STOREFRONT"));
    }
}
