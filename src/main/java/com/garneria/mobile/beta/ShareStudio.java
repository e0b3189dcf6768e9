/*
 * Builds branded image cards for products, club posts, report summaries and the app itself, and
 * scrubs the text that goes on them. The entry points (product, post, reportSummary, app) gather
 * and clean strings and load an optional photo on a one-off background thread. They then hand the
 * result to preview on the UI thread. preview renders the bitmap with card, wraps it in a
 * CardLease and shows ShareSheet. The chosen action calls export, which writes a cache PNG and
 * then either launches a share target or calls saveImage. A ShareContext snapshot is rechecked
 * after every thread hop, so stale work is dropped and its bitmaps recycled.
 */
package com.garneria.mobile.beta;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShareStudio {
    /**
     * Passes the six inline translations and the activity's current language to DetailCopy.choose,
     * so the hard-coded strings in this class share one selector.
     */
    static String c(MainActivity activity, String cn, String tw, String en, String es, String fr, String de) {
        return DetailCopy.choose(activity.lang, cn, tw, en, es, fr, de);
    }

    /**
     * Scrubs external text before it reaches a card. Links are removed outright. E-mail addresses,
     * IPv4 and IPv6 literals, long hex runs, credential-like key/value pairs and "@" followed by
     * five or more digits become "[private]". Null gives "".
     */
    static String clean(String value) {
        if (value == null) return "";
        String text = value.replaceAll("(?i)https?://\\S+", "").replaceAll("[\\w.+%-]+@[\\w.-]+\\.[A-Za-z]{2,}", "[private]")
                .replaceAll("(?<![\\p{L}\\p{N}_.])(?:(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])(?![\\p{L}\\p{N}_.])", "[private]");
        // This colon pattern is broad and also hits clock times such as 12:30:45. Each hit is
        // therefore confirmed with ipv6Literal, and non-literals are written back unchanged.
        Matcher ipv6 = Pattern.compile("(?i)(?<![a-z0-9_:])(?:[a-f0-9]{0,4}:){2,}[a-f0-9:]{0,4}(?![a-z0-9_:])").matcher(text);
        StringBuffer filtered = new StringBuffer();
        while (ipv6.find()) {
            ipv6.appendReplacement(filtered, Matcher.quoteReplacement(ipv6Literal(ipv6.group()) ? "[private]" : ipv6.group()));
        }
        ipv6.appendTail(filtered);
        // Runs after the IPv6 pass. It masks runs of 32 or more hex characters, such as the
        // 32-character ids used elsewhere in this class. It then masks receipt, token, access_key
        // or authorization followed by ":" or "=" together with the value up to the next
        // whitespace.
        return filtered.toString().replaceAll("[a-fA-F0-9]{32,}", "[private]")
                .replaceAll("(?i)(receipt|token|access_key|authorization)\\s*[:=]\\s*\\S+", "[private]")
                .replaceAll("@[0-9]{5,}", "[private]")
                /* Retain newlines and tabs while removing other control characters from external text. */
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
    }

    /**
     * Accepts a colon run only if it is a complete IPv6 literal. At most one "::" is allowed and
     * each group must be 1–4 hex digits. With "::" fewer than eight groups are required; without
     * it exactly eight. "fe80::1" gives two groups and is accepted, as is "1:2:3:4:5:6:7:8".
     * "12:30:45" has three groups and no "::", so it is refused and clean keeps it.
     */
    static boolean ipv6Literal(String candidate) {
        if (candidate == null || !candidate.matches("[a-fA-F0-9:]+")) return false;
        // The -1 limit keeps empty trailing sections, so "1::" still yields two sections. A second
        // "::", as in "1::2::3", yields three sections and is refused.
        String[] compressed = candidate.split("::", -1);
        if (compressed.length > 2) return false;
        int groups = 0;
        for (String section : compressed) {
            // Empty sections come from a leading or trailing "::" and count no groups.
            if (section.isEmpty()) continue;
            for (String group : section.split(":", -1)) {
                if (!group.matches("[a-fA-F0-9]{1,4}")) return false;
                groups++;
            }
        }
        return compressed.length == 2 ? groups < 8 : groups == 8;
    }

    /**
     * Callers read the "" this can return as missing text; reportSummary, through translated, then
     * substitutes its own title or disclaimer.
     */
    static String selectedText(String language, String value) {
        String cleaned = clean(value);
        /* Non-Chinese languages drop text that still contains CJK characters. */
        if (!"cn".equals(language) && !"zh".equals(language) && cleaned.matches("(?s).*[\\u3400-\\u9fff].*")) return "";
        return cleaned;
    }

    /**
     * Localizes report text by replacing every occurrence of a key from the report's locale.ui map
     * with its mapped string, then passing the result through selectedText. For "cn", or with no
     * report, the value is only cleaned and filtered. A locale that is missing, not in the "ready"
     * state or lacking a ui map gives "".
     */
    static String translated(MainActivity activity, JSONObject report, String value) {
        if (report == null || "cn".equals(activity.lang)) return selectedText(activity.lang, value);
        JSONObject locale = report.optJSONObject("locale");
        JSONObject ui = locale == null ? null : locale.optJSONObject("ui");
        if (locale == null || !"ready".equals(locale.optString("state")) || ui == null) return "";
        ArrayList<String> terms = new ArrayList<>();
        for (Iterator<String> keys = ui.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!key.isEmpty() && !key.startsWith("@")) terms.add(key);
        }
        // Longest keys go first so the alternation prefers the longer of two overlapping terms.
        // With keys "Gold" and "Gold Plated", the phrase "Gold Plated" is replaced whole instead
        // of leaving " Plated" behind.
        terms.sort((first, second) -> Integer.compare(second.length(), first.length()));
        // With no usable keys (all empty or starting with "@") the text is only cleaned and
        // language-filtered.
        if (terms.isEmpty()) return selectedText(activity.lang, value);
        // Keys are quoted so characters such as "." or "(" in a term match literally. Matching
        // runs on the raw value; cleaning happens afterwards in selectedText.
        Matcher terminology = Pattern.compile(String.join("|", terms.stream().map(Pattern::quote).toArray(String[]::new))).matcher(value);
        StringBuffer localized = new StringBuffer();
        while (terminology.find()) {
            // quoteReplacement keeps a "$" or "\" inside a translation from being read as a group
            // reference.
            terminology.appendReplacement(localized, Matcher.quoteReplacement(ui.optString(terminology.group())));
        }
        terminology.appendTail(localized);
        return selectedText(activity.lang, localized.toString());
    }

    /**
     * Cleans the title field and caps it at 180 characters. post reuses it for post headings.
     */
    static String title(JSONObject product) {
        String value = clean(product.optString("title"));
        return value.length() > 180 ? value.substring(0, 180) : value;
    }

    /**
     * Rebuilds the link only from validated parts, always on the www host. It takes the catalogue's
     * product URLs (shop host) and its own share links (curiobox host). Any other scheme, host,
     * port, user-info or parse problem gives "", and product() reads "" as having no link to share.
     */
    static String publicProductUrl(JSONObject product, String language) {
        try {
            URI uri = new URI(product.optString("url"));
            String path = uri.getRawPath();
            if (!"https".equals(uri.getScheme()) || !Arrays.asList("www.curiobox.example", "curiobox.example", "www.shop.example", "shop.example").contains(uri.getHost())
                    || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443) || !canonicalPublicPath(uri)) return "";
            // Item pages may carry only id (32 lowercase hex) and lang (one of six codes), each at
            // most once, and id is required. Any fragment, extra, repeated or valueless parameter
            // gives "". A missing query splits into one empty pair and is refused. The incoming
            // lang is dropped and replaced: "…/item.php?lang=fr&id=<32 hex>" with language "de"
            // becomes the www item URL with that id and Routes.language("de").
            if (path.equals("/app-market/item.php")) {
                if (uri.getRawFragment() != null) return "";
                String id = "";
                HashSet<String> seen = new HashSet<>();
                for (String rawParameter : Objects.toString(uri.getRawQuery(), "").split("&")) {
                    String[] pair = rawParameter.split("=", 2);
                    if (pair.length != 2 || !Arrays.asList("id", "lang").contains(pair[0]) || !seen.add(pair[0])) return "";
                    if (pair[0].equals("id")) {
                        if (!pair[1].matches("[a-f0-9]{32}")) return "";
                        id = pair[1];
                    } else if (!Arrays.asList("cn", "zh", "en", "es", "fr", "de").contains(pair[1])) {
                        return "";
                    }
                }
                if (id.isEmpty()) return "";
                return "https://www.curiobox.example" + path + "?id=" + id + "&lang=" + Routes.language(language);
            }
            // Other pages must have no query and a path under product-details or all-product, with
            // an optional language prefix. Only a fragment shaped like "series-…" is carried over;
            // any other fragment is dropped without rejecting the link.
            if (uri.getRawQuery() != null) return "";
            if (!path.matches("/(?:cn/|zh/|en/|es/|fr/|de/)?(?:product-details|all-product)/[A-Za-z0-9%_./-]+")) return "";
            return "https://www.curiobox.example" + path + (uri.getRawFragment() != null && uri.getRawFragment().matches("series-[A-Za-z0-9-]+") ? "#" + uri.getRawFragment() : "");
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Accepts only a path that is already canonical. It must be absolute, at most 1600 characters,
     * and free of percent escapes, backslashes, empty segments and "." or ".." segments.
     * URI.normalize must also leave it unchanged. A null raw path, as from an opaque URI, is
     * refused.
     */
    static boolean canonicalPublicPath(URI uri) {
        String path = uri.getRawPath();
        if (path == null || path.length() > 1600 || !path.startsWith("/") || path.contains("%") || path.contains("\\")
                || path.contains("//") || !path.equals(uri.normalize().getRawPath())) return false;
        // Dot segments are refused here directly, whatever normalize would do with them.
        for (String segment : path.split("/", -1)) if (segment.equals(".") || segment.equals("..")) return false;
        return true;
    }

    /**
     * The link passes two checks: publicProductUrl rebuilds it, and ShareTargets.safePublicUrl
     * must then accept the result. An empty string therefore stops here with a toast. The product
     * card is rendered only after a target is picked in the share sheet.
     */
    static void product(MainActivity activity, JSONObject product) {
        String url = publicProductUrl(product, activity.lang);
        if (!ShareTargets.safePublicUrl(url)) {
            activity.toast(c(activity, "此商品暂无可分享的公开链接", "此商品暫無可分享的公開連結",
                    "A public sharing link is not available for this item", "Este artículo no tiene enlace público",
                    "Ce produit n’a pas encore de lien public", "Kein öffentlicher Link für diesen Artikel"));
            return;
        }
        ShareSheet.links(activity, title(product), url, target -> productCard(activity, product, url, target));
    }

    /**
     * Shares a club post as a card that links to the app download page rather than to the post. A
     * post whose status field exists and is not "published" is ignored without feedback; a post
     * without a status field goes through. The body is cut to 900 characters plus an ellipsis and
     * fills the card's price slot.
     */
    static void post(MainActivity activity, JSONObject post) {
        if (post.has("status") && !"published".equals(post.optString("status"))) return;
        JSONObject author = post.optJSONObject("author");
        String name = author == null ? "" : clean(author.optString("public_name"));
        String body = clean(post.optString("body"));
        String text = body.length() > 900 ? body.substring(0, 900) + "…" : body;
        String heading = title(post);
        String url = "https://www.curiobox.example/app-download/?lang=" + Routes.language(activity.lang);
        JSONArray media = post.optJSONArray("media");
        // Only the first media id is used. When it is missing or not 32 lowercase hex characters,
        // the card is built at once without a photo.
        String id = media == null ? "" : media.optString(0);
        if (!id.matches("[a-f0-9]{32}")) { preview(activity, heading, name, text, url, null, null); return; }
        // Snapshot of language, member, session and screen. It is rechecked on the UI thread after
        // the download, so a photo arriving after the user moved on is discarded.
        ShareContext owner = new ShareContext(activity);
        activity.toast(activity.t("preparing"));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Runs on a dedicated single-thread executor. shutdown in finally lets that thread
                // end after this one task.
                byte[] raw = activity.memberApi.clubPhoto(id, owner.language, owner.owner);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The first pass reads only the dimensions, so an oversized image is never fully
                // decoded. A failed bounds decode leaves sizes below 1, which is turned into an
                // IOException.
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException();
                BitmapFactory.Options scale = new BitmapFactory.Options();
                scale.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / scale.inSampleSize > 1200) scale.inSampleSize *= 2;
                Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length, scale);
                if (source == null) throw new IOException();
                activity.ui(() -> {
                    // On a stale context the decoded bitmap is recycled here. Otherwise preview
                    // takes it over and recycles it once the card is drawn.
                    if (!owner.current()) { source.recycle(); return; }
                    preview(activity, heading, name, text, url, null, source);
                });
            } catch (Exception error) {
                activity.ui(() -> { if (owner.current()) activity.toast(activity.t("retry")); });
            } finally {
                executor.shutdown();
            }
        });
    }

    /**
     * Full report sharing is handed to ReportImageFlow; this class builds only the summary card.
     */
    static void report(MainActivity activity, JSONObject notification) {
        ReportImageFlow.open(activity, notification);
    }

    /**
     * Builds a summary card for a report notification after asking whether to include the first
     * photo. Subject and observations come from complete_report when present; otherwise the
     * subject is "brand · model" and the report's own observations are used. At most the first
     * four observations are bulleted, each cut to 200 characters plus an ellipsis. A missing
     * report only shows the preparing toast.
     */
    static void reportSummary(MainActivity activity, JSONObject notification) {
        ShareContext owner = new ShareContext(activity);
        JSONObject result = notification.optJSONObject("result");
        JSONObject report = result == null ? null : result.optJSONObject("report");
        if (report == null) { activity.toast(activity.t("preparing")); return; }
        JSONObject completeReport = report.optJSONObject("complete_report");
        String subject = completeReport == null
                ? clean(report.optString("brand")) + " · " + clean(report.optString("model"))
                : clean(completeReport.optString("title"));
        JSONArray observations = completeReport == null ? report.optJSONArray("observations") : completeReport.optJSONArray("observations");
        StringBuilder summary = new StringBuilder();
        for (int index = 0; observations != null && index < Math.min(4, observations.length()); index += 1) {
            JSONObject observation = observations.optJSONObject(index);
            if (observation == null) continue;
            // Prefers "detail" and falls back to "observation" only when the detail key is absent.
            String text = clean(observation.optString("detail", observation.optString("observation")));
            if (!text.isEmpty()) summary.append("• ").append(text.length() > 200 ? text.substring(0, 200) + "…" : text).append("\n");
        }
        String notice = c(activity, "照片辅助分析 · 不替代实物鉴定", "照片輔助分析 · 不替代實物鑑定",
                "Photo-assisted analysis · not a physical authentication", "Análisis fotográfico · no sustituye una autenticación física",
                "Analyse sur photos · ne remplace pas une expertise physique", "Fotoanalyse · ersetzt keine Prüfung des Originals");
        // translated gives "" when the locale is not ready or only CJK text remains for a
        // non-Chinese language. The heading then falls back to the generic report title and the
        // body to the disclaimer.
        String heading = translated(activity, completeReport, subject);
        if (heading.isEmpty()) heading = activity.t("reportTitle");
        String text = translated(activity, completeReport, summary.toString().trim());
        if (text.isEmpty()) text = notice;
        String url = "https://www.curiobox.example/app-download/?lang=" + Routes.language(owner.language);
        // These copies exist because heading and text are reassigned above, and Java lambdas may
        // capture only effectively final locals. On the card, the subject slot receives the
        // disclaimer and the price slot the summary body.
        String localizedSubject = heading;
        String localizedBody = text;
        String localizedNotice = notice;
        String localizedUrl = url;
        new AppDialogs.Builder(activity)
                .setTitle(c(activity, "分享报告摘要", "分享報告摘要", "Share a report summary",
                        "Compartir resumen", "Partager un résumé", "Zusammenfassung teilen"))
                .setMessage(c(activity,
                        "分享卡包含报告摘要及网站水印，可选择加入首张照片。不会附上邮箱、IP、账号或私密报告链接。请确认有权公开照片，并在预览中检查照片是否含个人资料。",
                        "分享卡包含報告摘要及網站浮水印，可選擇加入首張照片。不會附上電郵、IP、帳戶或私密報告連結。請確認有權公開照片，並在預覽中檢查照片是否含個人資料。",
                        "The card excludes account details and private report links. Include the first photo only with permission to publish it; check the preview for personal information visible in the photo.",
                        "La tarjeta excluye datos de cuenta y enlaces privados. Incluye la primera foto solo con permiso; comprueba que no muestre datos personales.",
                        "La carte exclut les données de compte et les liens privés. Ajoutez la première photo avec autorisation et vérifiez les données personnelles visibles.",
                        "Die Karte enthält keine Kontodaten oder privaten Links. Ein Foto nur mit Veröffentlichungserlaubnis hinzufügen und auf sichtbare persönliche Daten prüfen."))
                .setNeutralButton(c(activity, "不含照片", "不含照片", "Without photo", "Sin foto", "Sans photo", "Ohne Foto"),
                        (dialog, which) -> { if (owner.current()) preview(activity, localizedSubject, localizedNotice, localizedBody, localizedUrl, notification, null); })
                .setPositiveButton(c(activity, "含首张照片", "含首張照片", "Include first photo",
                        "Incluir primera foto", "Inclure la première photo", "Erstes Foto hinzufügen"),
                        (dialog, which) -> {
                            // Rechecked on click because the dialog can outlive the language,
                            // member or screen it was built for.
                            if (!owner.current()) return;
                            activity.toast(activity.t("preparing"));
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> {
                                // The gallery is opened on the worker thread and closed in finally
                                // whether or not the photo loads.
                                ReportGallery gallery = new ReportGallery(activity, notification);
                                try {
                                    Bitmap photo = gallery.photo(0, true);
                                    activity.ui(() -> {
                                        if (!owner.current()) { photo.recycle(); return; }
                                        // Passing the notification as the product argument makes
                                        // the card watermark use the notification's "id".
                                        preview(activity, localizedSubject, localizedNotice, localizedBody, localizedUrl, notification, photo);
                                    });
                                } catch (Exception error) {
                                    activity.ui(() -> { if (owner.current()) activity.toast(activity.t("retry")); });
                                } finally {
                                    gallery.close();
                                    executor.shutdown();
                                }
                            });
                        })
                .setNegativeButton(activity.t("close"), null)
                .show();
    }

    /**
     * Shares the app itself as a text-only card with a fixed tagline and description, linked to
     * the download page in the current language. The card is rendered only after a target is
     * chosen.
     */
    static void app(MainActivity activity) {
        String url = "https://www.curiobox.example/app-download/?lang=" + Routes.language(activity.lang);
        ShareSheet.links(activity, "CURIOBOX", url, target -> preview(activity, "CURIOBOX",
                c(activity, "旧物新生，细节长存。", "舊物新生，細節長存。", "Another chapter. Every detail.",
                        "Otra historia. Cada detalle.", "Une nouvelle histoire. Chaque détail.", "Ein neues Kapitel. Jedes Detail."),
                c(activity, "发现心仪好物，记录藏品故事。登录会员可免费使用照片分析。",
                        "發現心儀好物，記錄藏品故事。登入會員可免費使用照片分析。",
                        "Discover considered finds and keep your collection’s story. Members can use photo analysis for free.",
                        "Descubre piezas y conserva sus historias. Análisis fotográfico gratuito para miembros.",
                        "Découvrez de belles pièces et leurs histoires. Analyse sur photos gratuite pour les membres.",
                        "Besondere Stücke und ihre Geschichten entdecken. Fotoanalyse ist für Mitglieder kostenlos."),
                url, null, null, target));
    }

    /**
     * Overload that shares through the system target.
     */
    static void productCard(MainActivity activity, JSONObject product, String url) {
        productCard(activity, product, url, ShareTargets.Target.SYSTEM);
    }

    /**
     * Renders a product card from the title, the cleaned brand and a price line. amount must be a
     * plain decimal with up to 12 integer digits, no leading zero and at most two decimals, such
     * as "0.5" or "1299.99". Anything else, such as "01", "1e3" or an empty value, shows the
     * inquire text.
     */
    static void productCard(MainActivity activity, JSONObject product, String url, ShareTargets.Target target) {
        String heading = title(product);
        String subject = clean(product.optString("brand"));
        String image = product.optString("image");
        String price = product.optString("amount").matches("(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,2})?")
                ? DisplayMoney.text(activity, product.optString("currency"), product.optString("amount"))
                : activity.t("inquire");
        ShareContext owner = new ShareContext(activity);
        activity.toast(activity.t("preparing"));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Loads the product image through PublicImageStore and decodes it with the same
                // two-pass, 1200 px sampling used for posts. Any failure shows the retry toast
                // instead of falling back to a text-only card.
                byte[] raw = PublicImageStore.load(activity, new NativeApi(), image);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException();
                BitmapFactory.Options scale = new BitmapFactory.Options();
                scale.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / scale.inSampleSize > 1200) scale.inSampleSize *= 2;
                Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length, scale);
                if (source == null) throw new IOException();
                activity.ui(() -> {
                    if (!owner.current()) { source.recycle(); return; }
                    preview(activity, heading, subject, price, url, null, source, target);
                });
            } catch (Exception error) {
                activity.ui(() -> { if (owner.current()) activity.toast(activity.t("retry")); });
            } finally {
                executor.shutdown();
            }
        });
    }

    /**
     * Puts the link on the clipboard as plain text labelled CURIOBOX.
     */
    static void copy(MainActivity activity, String url) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("CURIOBOX", url));
        activity.toast(c(activity, "链接已复制", "連結已複製", "Link copied", "Enlace copiado", "Lien copié", "Link kopiert"));
    }

    /**
     * Sends the bare link as plain text through the system chooser. If no activity can handle it,
     * the retry toast is shown.
     */
    static void text(MainActivity activity, String url) {
        try {
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), activity.t("share")));
        } catch (ActivityNotFoundException error) {
            activity.toast(activity.t("retry"));
        }
    }

    static void preview(MainActivity activity, String heading, String subject, String price, String url, JSONObject product, Bitmap source) {
        preview(activity, heading, subject, price, url, product, source, ShareTargets.Target.SYSTEM);
    }

    /**
     * Renders the card and opens the preview sheet. The source bitmap is recycled on every path:
     * before returning on a stale context or rejected link, or in the finally around card whether
     * rendering succeeded or threw. The rendered card then belongs to a CardLease with three
     * exits. Choosing a target or saving claims it for export, which recycles it afterwards.
     * Dismissing calls close, which recycles it unless an export already claimed it.
     */
    static void preview(MainActivity activity, String heading, String subject, String price, String url, JSONObject product, Bitmap source, ShareTargets.Target target) {
        ShareContext owner = new ShareContext(activity);
        // A stale context or a link refused by safePublicUrl drops the request, recycling the
        // source on the way out.
        if (!owner.current() || !ShareTargets.safePublicUrl(url)) {
            if (source != null && !source.isRecycled()) source.recycle();
            return;
        }
        Bitmap card;
        try {
            card = card(heading, subject, price, url,
                product == null ? "public" : product.optString("id"), source);
        } finally {
            if (source != null && !source.isRecycled()) source.recycle();
        }
        CardLease lease = new CardLease(card);
        try {
            ShareSheet.preview(activity, heading, card, owner, target, chosen -> {
                // The first callback exports to the target picked in the sheet, and the second
                // saves through the system target. Because lease.claim succeeds once, at most one
                // of them ever exports the card.
                if (owner.current() && lease.claim()) export(activity, card, url, heading, false, chosen, owner);
            }, () -> { if (owner.current() && lease.claim()) export(activity, card, url, heading, true, ShareTargets.Target.SYSTEM, owner); },
                    lease::close);
        } catch (RuntimeException error) {
            // If the sheet cannot be shown, the lease is closed so the card is recycled before the
            // error propagates.
            lease.close(); throw error;
        }
    }

    /**
     * Records the activity state a share request started under. current() is true only while the
     * activity is neither finishing nor destroyed, and the language and member owner are
     * unchanged. The session and detail view must also be the same objects, and that view, if any,
     * must still be attached. Each asynchronous step rechecks it before touching the UI or
     * finishing work.
     */
    static final class ShareContext {
        final MainActivity h; final String language; final String owner; final JSONObject session; final View route;
        ShareContext(MainActivity activity) { this.h = activity; language = activity.lang; owner = activity.memberOwner(activity.memberSession); session = activity.memberSession; route = activity.detail; }
        boolean current() { return !h.isFinishing() && !h.isDestroyed() && language.equals(h.lang) && owner.equals(h.memberOwner(h.memberSession)) && session == h.memberSession && route == h.detail && (route == null || route.isAttachedToWindow()); }
    }

    /**
     * Decides who recycles a rendered card. claim succeeds at most once and hands the bitmap to
     * export. close recycles it only if nobody claimed it, and claim fails once the lease is
     * closed. Both methods are synchronized, so a dismiss racing a button tap cannot recycle a
     * bitmap that export is about to compress.
     */
    static final class CardLease {
        final Bitmap bitmap;
        private boolean exporting;
        private boolean closed;
        CardLease(Bitmap bitmap) { this.bitmap = bitmap; }
        synchronized boolean claim() {
            if (exporting || closed || bitmap.isRecycled()) return false;
            exporting = true;
            return true;
        }
        synchronized void close() {
            if (closed || exporting) return;
            closed = true;
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /**
     * Draws a 1080 px wide card: top bar, wordmark, optional photo frame, then the title (44 px,
     * bold, 4 lines), subject (25 px, 3 lines) and price or body text (30 px). It ends with a
     * watermark and a 150 px footer showing the site and a reference built from membershipId. The
     * height is measured with the same layouts used for drawing, then clamped to 650–2000.
     */
    static Bitmap card(String title, String subject, String price, String url, String membershipId, Bitmap source) {
        title = clean(title);
        subject = clean(subject);
        price = clean(price);
        int top = source == null ? 150 : 790;
        int titleHeight = layout(title, 44, 4, true).getHeight();
        int subjectHeight = layout(subject, 25, 3, false).getHeight();
        int priceHeight = layout(price, 30, 14, false).getHeight();
        // Height is the text start plus the three measured blocks, two 26 px gaps and 220 px for
        // the footer and spacing. With a photo and blocks measuring 60, 30 and 40 px:
        // 790+60+26+30+26+40+220 = 1192.
        int bitmapHeight = Math.max(650, Math.min(2000, top + titleHeight + 26 + subjectHeight + 26 + priceHeight + 220));
        Bitmap output = Bitmap.createBitmap(1080, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(0xFFFAF8F1);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xFFF3D34C); canvas.drawRect(0, 0, 1080, 16, paint);
        paint.setColor(0xFF25241F); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); paint.setTextSize(43);
        canvas.drawText("C U R I O B O X", 70, 104, paint);
        // Without a photo the text starts at 150. With one, the 940×590 frame spanning y 150–740
        // is drawn first and the text starts at 790, matching top above.
        int y = 150;
        if (source != null) {
            RectF frame = new RectF(70, y, 1010, 740);
            paint.setColor(0xFFFFFFFF); canvas.drawRoundRect(frame, 22, 22, paint);
            // Uses the smaller of the two ratios so the whole photo fits inside the frame,
            // centred, with margins on the narrower side rather than cropping.
            float ratio = Math.min(frame.width() / source.getWidth(), frame.height() / source.getHeight());
            float width = source.getWidth() * ratio, height = source.getHeight() * ratio;
            canvas.drawBitmap(source, null, new RectF(frame.centerX() - width / 2, frame.centerY() - height / 2, frame.centerX() + width / 2, frame.centerY() + height / 2), paint);
            ReportWatermark.draw(canvas, frame, membershipId, true);
            y = 790;
        }
        y = paragraph(canvas, title, y, 44, 0xFF25241F, 4, true) + 26;
        y = paragraph(canvas, subject, y, 25, 0xFF7C682F, 3, false) + 26;
        // Price lines are limited to what fits above the footer: (height − 194 − y) / 46, clamped
        // to 1–14. In the 1192 px example y is 932, so 66 / 46 gives 1 line.
        paragraph(canvas, price, y, 30, 0xFF5F5D55, Math.min(14, Math.max(1, (output.getHeight() - 194 - y) / 46)), false);
        ReportWatermark.draw(canvas, new RectF(0, 130, 1080, output.getHeight() - 150), membershipId, false);
        paint.setColor(0xFF25241F); canvas.drawRect(0, output.getHeight() - 150, 1080, output.getHeight(), paint);
        paint.setColor(0xFFF3D34C); paint.setTextSize(31); canvas.drawText("www.curiobox.example", 70, output.getHeight() - 88, paint);
        paint.setTextSize(22); paint.setColor(0xFFFFFFFF); canvas.drawText("CURIOBOX  ·  " + ReportWatermark.reference(membershipId), 70, output.getHeight() - 43, paint);
        return output;
    }

    /**
     * The 940 px width plus the 70 px left offset used by paragraph leaves 70 px on the right of
     * the 1080 px card. Text beyond maxLines is cut with an ellipsis.
     */
    static StaticLayout layout(String text, int size, int maxLines, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, 940).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(10, 1).setIncludePad(false).build();
    }

    /**
     * Draws one block at x 70 and returns the y just below it, so callers stack blocks downward.
     */
    static int paragraph(Canvas canvas, String text, int y, int size, int color, int maxLines, boolean bold) {
        StaticLayout block = layout(text, size, maxLines, bold);
        block.getPaint().setColor(color);
        canvas.save();
        canvas.translate(70, y);
        block.draw(canvas);
        canvas.restore();
        return y + block.getHeight();
    }

    /**
     * Overload that uses the system target, a fixed subject and a ShareContext taken at call time.
     */
    static void export(MainActivity activity, Bitmap bitmap, String url, boolean save) {
        export(activity, bitmap, url, "CURIOBOX", save, ShareTargets.Target.SYSTEM, new ShareContext(activity));
    }

    /**
     * Writes the card to a cache PNG on a background thread, then shares or saves it on the UI
     * thread. This method owns the bitmap and recycles it in finally on every path, including the
     * early return for a stale context or rejected link.
     */
    static void export(MainActivity activity, Bitmap bitmap, String url, String subject, boolean save, ShareTargets.Target target, ShareContext owner) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if (!owner.current() || !ShareTargets.safePublicUrl(url)) return;
                File directory = new File(activity.getCacheDir(), "shared-cards");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException();
                File[] cachedCards = directory.listFiles();
                // Removes earlier cards older than 24 hours (86,400,000 ms). Only files named with
                // 32 hex digits plus ".png" are considered, and only those whose canonical parent
                // is the cache directory itself, so entries resolving elsewhere are skipped.
                if (cachedCards != null) for (File card : cachedCards) if (card.getName().matches("[a-f0-9]{32}\\.png") && card.lastModified() < System.currentTimeMillis() - 86_400_000L && card.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) card.delete();
                // A dashless random UUID is 32 hex characters, so this file matches the cleanup
                // pattern and a later export deletes it after a day.
                File file = new File(directory, UUID.randomUUID().toString().replace("-", "") + ".png");
                try (OutputStream output = new FileOutputStream(file)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
                }
                // The URI uses the package's ".share" authority. ShareProvider.resolve runs before
                // anything is launched, so any exception it throws ends in the retry toast below.
                Uri uri = Uri.parse("content://" + activity.getPackageName() + ".share/" + file.getName());
                ShareProvider.resolve(activity, uri);
                activity.ui(() -> {
                    if (!owner.current()) return;
                    if (save) {
                        saveImage(activity, uri, owner);
                    } else if (!ShareTargets.launch(activity, uri, url, subject, target)) {
                        ShareSheet.unavailable(activity, target, () -> { if (owner.current() && !ShareTargets.launch(activity, uri, url, subject, ShareTargets.Target.SYSTEM)) activity.toast(activity.t("retry")); },
                                () -> { if (owner.current()) saveImage(activity, uri, owner); },
                                () -> { if (owner.current()) copy(activity, url); });
                    }
                });
            } catch (Exception error) {
                activity.ui(() -> { if (owner.current()) activity.toast(activity.t("retry")); });
            } finally {
                if (!bitmap.isRecycled()) bitmap.recycle();
                executor.shutdown();
            }
        });
    }

    /**
     * Saves an exported card to the gallery. Below Android 10 the URI and language are handed to
     * ShareSaveActivity. From Android 10 on, the file is copied into MediaStore under
     * Pictures/CURIOBOX on a background thread.
     */
    static void saveImage(MainActivity activity, Uri uri, ShareContext owner) {
        if (!owner.current()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                ShareProvider.resolve(activity, uri);
                activity.startActivity(new Intent(activity, ShareSaveActivity.class)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra("language", owner.language));
            } catch (Exception error) { activity.toast(activity.t("retry")); }
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Uri item = null;
            try {
                if (!owner.current()) return;
                File source = ShareProvider.resolve(activity, uri);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "CURIOBOX-" + System.currentTimeMillis() + ".png");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/CURIOBOX");
                // IS_PENDING 1 keeps the new item hidden from other apps while bytes are copied.
                // It is cleared to 0 only after the copy and a final context check.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                item = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (item == null) throw new IOException();
                try (InputStream input = new FileInputStream(source); OutputStream output = activity.getContentResolver().openOutputStream(item)) {
                    if (output == null) throw new IOException();
                    byte[] buffer = new byte[32768];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                // A context that went stale during the copy counts as a failure, so the pending
                // item is deleted in the catch.
                if (!owner.current()) throw new IOException();
                values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Exactly one updated row is required; any other count is treated as a failure.
                if (activity.getContentResolver().update(item, values, null, null) != 1) throw new IOException();
                activity.ui(() -> { if (owner.current()) activity.toast(c(activity, "已保存到相册 CURIOBOX", "已儲存至相簿 CURIOBOX", "Saved to Pictures / CURIOBOX", "Guardado en Imágenes / CURIOBOX", "Enregistré dans Images / CURIOBOX", "In Bilder / CURIOBOX gespeichert")); });
            } catch (Exception error) {
                // Deletes the pending item so a failed save leaves no empty entry. Errors from the
                // delete are swallowed so the retry toast still appears.
                if (item != null) try { activity.getContentResolver().delete(item, null, null); } catch (Exception ignored) { }
                activity.ui(() -> { if (owner.current()) activity.toast(activity.t("retry")); });
            } finally { executor.shutdown(); }
        });
    }

    /**
     * Launches the system share for an already exported URI with the subject "CURIOBOX". A failed
     * launch shows the retry toast.
     */
    static void shareImage(MainActivity activity, Uri uri, String url) {
        if (!ShareTargets.launch(activity, uri, url, "CURIOBOX", ShareTargets.Target.SYSTEM)) activity.toast(activity.t("retry"));
    }
}
