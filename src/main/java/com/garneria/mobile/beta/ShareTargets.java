/*
 * Builds and starts Android share intents that send a card image or plain text together with a
 * public link. Every link must pass safePublicUrl. imageIntent also checks the card URI with
 * ShareProvider.resolve and grants the receiver read access to it. Target names the destinations,
 * and SYSTEM goes through the system chooser. launch and systemText build and start an intent and
 * return false, not throwing, on expected failures.
 */
package com.garneria.mobile.beta;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.json.JSONObject;

final class ShareTargets {
    /**
     * packageName pins an image intent to one installed app; SYSTEM's empty name is never applied,
     * because imageIntent skips setPackage for it.
     */
    enum Target {
        WECHAT("wechat", "com.tencent.mm"),
        XIAOHONGSHU("xiaohongshu", "com.xingin.xhs"),
        FACEBOOK("facebook", "com.facebook.katana"),
        INSTAGRAM("instagram", "com.instagram.android"),
        SYSTEM("system", "");

        public final String id, packageName;
        Target(String id, String packageName) { this.id = id; this.packageName = packageName; }
    }

    /**
     * A null target gets the SYSTEM label. Two targets get per-language names from
     * DetailCopy.choose, two return one fixed string for every language, and the rest fall to the
     * more-options text.
     */
    static String label(final Target target, final String language) {
        switch (target == null ? Target.SYSTEM : target) {
            case WECHAT:
                return DetailCopy.choose(language,"微信","微信","WeChat","WeChat","WeChat","WeChat");
            case XIAOHONGSHU:
                return DetailCopy.choose(language,"小红书","小紅書","Xiaohongshu","Xiaohongshu","Xiaohongshu","Xiaohongshu");
            case FACEBOOK: return "Facebook";
            case INSTAGRAM: return "Instagram";
            default:
                return DetailCopy.choose(language,"更多方式","更多方式","More options","Más opciones","Autres options","Weitere Optionen");
        }
    }
    /**
     * Accepts only https links up to 2048 characters on the two listed hosts, with no user info, a
     * default or 443 port, and a path ShareStudio.canonicalPublicPath accepts. After that the link
     * must have one of three shapes. Any parse or JSON failure returns false.
     */
    static boolean safePublicUrl(final String value) {
        if (value == null || value.isEmpty() || value.length() > 2048) return false;
        try {
            final URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || !Arrays.asList("www.curiobox.example", "curiobox.example")
                    .contains(uri.getHost()) || uri.getUserInfo() != null) return false;
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            if (!ShareStudio.canonicalPublicPath(uri)) return false;
            // A fragment is allowed only on the luxury listing path with no query, for example
            // "/en/all-product/luxury/#series-a1"; "#series-a1?x" or a fragment on any other path
            // is refused.
            if (uri.getRawFragment() != null) {
                return uri.getRawQuery() == null
                        && uri.getRawPath().matches("/(?:cn/|zh/|en/|es/|fr/|de/)?all-product/luxury/")
                        && uri.getRawFragment().matches("series-[A-Za-z0-9-]{1,100}");
            }
            if ("/app-download/".equals(uri.getRawPath())) {
                final String query = uri.getRawQuery();
                // String.matches must cover the whole query, so "lang=en" passes, but
                // "lang=en&x=1" or a missing query fails.
                return query != null && query.matches("lang=(?:cn|zh|en|es|fr|de)");
            }
            // Every other link is accepted only if ShareStudio.publicProductUrl, given it as the
            // "url" field of a JSON object with "en", returns a non-empty result.
            return !ShareStudio.publicProductUrl(new JSONObject().put("url", value), "en").isEmpty();
        } catch (Exception ignored) { return false; }
    }
    /**
     * Turns a rejected link into IllegalArgumentException, which launch and systemText catch and
     * report as false.
     */
    private static String requirePublicUrl(final String value) {
        if (!safePublicUrl(value)) throw new IllegalArgumentException("A public SAMPLESHOP sharing URL is required");
        return value;
    }
    static Intent imageIntent(
            final Context context, final Uri card, final String url, final String translatedTitle, final Target target
    ) {
        // The link is checked before the null checks, so a bad link is reported even when other
        // arguments are also missing.
        final String destination = requirePublicUrl(url);
        if (context == null || card == null || target == null)
            throw new IllegalArgumentException("A sharing destination and card are required");
        try {
            // Refuses to share a card URI that the provider itself would not serve.
            ShareProvider.resolve(context, card);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Sharing card unavailable", exception);
        }
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, card)
                .putExtra(Intent.EXTRA_TEXT, destination)
                .putExtra(Intent.EXTRA_TITLE, ShareStudio.clean(translatedTitle))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The clip data together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app, or
        // the chooser, open the content URI.
        intent.setClipData(ClipData.newUri(context.getContentResolver(), "SAMPLESHOP", card));
        if (target != Target.SYSTEM) intent.setPackage(target.packageName);
        return intent;
    }
    static Intent textIntent(final String translatedTitle, final String url) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, requirePublicUrl(url))
                .putExtra(Intent.EXTRA_TITLE, ShareStudio.clean(translatedTitle));
    }
    static boolean launch(
            final MainActivity activity, final Uri card, final String url, final String title, final Target target
    ) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        try {
            final Intent intent = imageIntent(activity, card, url, title, target);
            // SYSTEM always goes through a chooser and counts as launched once startActivity
            // returns.
            if (target == Target.SYSTEM) {
                activity.startActivity(Intent.createChooser(intent, activity.t("share")));
                return true;
            }
            // For a pinned target, a null resolve means the app is not available, so false is
            // returned instead of letting startActivity throw.
            if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }
    static boolean systemText(final MainActivity activity, final String title, final String url) {
        // A finishing or destroyed activity cannot start another one, so nothing is attempted.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        try {
            activity.startActivity(Intent.createChooser(textIntent(title,url), activity.t("share")));
            return true;
        } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }
    private ShareTargets() {}
}
