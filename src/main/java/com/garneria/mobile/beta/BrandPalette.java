/*
 * Holds the app's colours as packed int constants, plus two helpers that choose accents: toneFor
 * maps a screen or category name to one of four accents, and softFor returns the lighter
 * background paired with an accent.
 */
package com.garneria.mobile.beta;

final class BrandPalette {
    static final int INK = -14606556;
    static final int MUTED = -10067090;
    static final int LINE = -1776148;
    static final int SURFACE = -1;
    static final int PAPER = -591878;
    static final int ACCENT_BLUE = -15246411;
    static final int BLUE_SOFT = -1576705;
    static final int ACCENT_GOLD = -8824832;
    static final int SOFT = -2883;
    static final int ACCENT_VIOLET = -10139960;
    static final int VIOLET_SOFT = -1120001;
    static final int ACCENT_ORANGE = -5354463;
    static final int ORANGE_SOFT = -4897;
    static final int BRAND = -11482;
    static final int BRAND_PRESSED = -1656576;

    /** Maps a tone name to one of the accent colours. */
    static int toneFor(String tone) {
        if ("messages".equals(tone) || "comment".equals(tone)
                || "support".equals(tone) || "watches".equals(tone)
                || "mail".equals(tone)) return ACCENT_BLUE;
        if ("member".equals(tone) || "membership".equals(tone)
                || "tier".equals(tone) || "privacy".equals(tone)
                || "jewelry".equals(tone) || "circle".equals(tone)) return ACCENT_VIOLET;
        if ("sell".equals(tone) || "parcel".equals(tone)
                || "clothing".equals(tone) || "published".equals(tone)) return ACCENT_ORANGE;
        // Any other name, null included, falls through to gold.
        return ACCENT_GOLD;
    }

    static int softFor(int tone) {
        if (tone == ACCENT_BLUE) return BLUE_SOFT;
        if (tone == ACCENT_VIOLET) return VIOLET_SOFT;
        if (tone == ACCENT_ORANGE) return ORANGE_SOFT;
        // ACCENT_GOLD, and any colour that is not one of the three accents above, gets SOFT.
        return SOFT;
    }

    static final int ERROR = -4377303;
    static final int DISABLED = -1184014;
    static final int DISABLED_INK = -9014914;

    private BrandPalette() {}
}
