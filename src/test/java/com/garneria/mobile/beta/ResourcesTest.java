/*
 * Two Robolectric checks. Resource ids in R map back to their entry names, and drawables and the
 * launcher icon load. LanguagePreferences reads a language stored under the fully qualified
 * preferences name, copies it to the short "MainActivity" preferences, saves supported codes and
 * rejects others.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resource step: R.java's pinned ids resolve to the resources that aapt2 built. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void pinnedResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("OrbuyDialog", context.getResources().getResourceEntryName(R.style.OrbuyDialog));
        assertEquals("report_history_filter", context.getResources().getResourceEntryName(R.id.report_history_filter));
        assertNotNull(context.getDrawable(R.drawable.ic_message));
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher));
    }

    @Test
    public void languageChoiceIsSavedAndLegacyValueMigrates() {
        Context context = RuntimeEnvironment.getApplication();
        // The value is seeded only under the long name, so the read must find it there; the next
        // assertion shows it was written under the short name too.
        context.getSharedPreferences("com.garneria.mobile.beta.MainActivity", Context.MODE_PRIVATE)
                .edit().putString("lang", "de").commit();
        assertEquals("de", LanguagePreferences.read(context));
        assertEquals("de", context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("lang", ""));
        LanguagePreferences.save(context, "es");
        assertEquals("es", LanguagePreferences.read(context));
        // AssertionError is not an IllegalArgumentException, so if save accepts "ja" the catch
        // does not swallow the failure.
        try {
            LanguagePreferences.save(context, "ja");
            throw new AssertionError("saved an unsupported language");
        } catch (IllegalArgumentException expected) {
        }
    }
}
