/*
 * Opens the correction page for a compliance product. It reuses the page cached on the activity
 * unless the product id or language has changed, and closes the old page before replacing it.
 */
package com.garneria.mobile.beta;

import org.json.JSONObject;

final class CorrectionScreens {
    static void open(MainActivity activity, JSONObject complianceProduct) {
        if (activity.correctionPage == null || !activity.correctionPage.id.equals(complianceProduct.optString("id")) || !activity.correctionPage.language.equals(activity.lang)) {
            if (activity.correctionPage != null) activity.correctionPage.close();
            activity.correctionPage = new CorrectionPage(activity, complianceProduct);
        }
        activity.correctionPage.show();
    }

    private CorrectionScreens() { }
}
