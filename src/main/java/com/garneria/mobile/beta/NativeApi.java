package com.garneria.mobile.beta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Client for every HTTPS endpoint outside the account API: public content and images, the AI
 * photo service and the report API. It carries no account cookies. The only state is the AI
 * service's session cookie, kept in memory for this instance, so one instance can serve several
 * executors at once.
 *
 * URLs, all on hosts the app already uses ({l} is a language code, {id} a 32-hex case or listing):
 * - get: the caller's URL, one of https://ai.storefront.example/beta.php?api=session (the AI
 *   session; its cookie is kept), https://www.storefront.example/ai-authentication/ai-terms.json,
 *   https://www.garneria.com/app-api/catalog.php?lang={l}&page={n} and
 *   https://www.shop.example/app-api/variants.php?action=items&id={id}&lang={l}.
 * - image: the public URL itself (publicUrl).
 * - feed: GET https://www.garneria.com/app-api/content.php?action=feed&lang={l}
 * - article: GET https://www.garneria.com/app-api/content.php?action=article&lang={l}&url={URL-encoded public URL}
 * - platformItem: GET https://www.garneria.com/app-api/catalog.php?lang={l}&id={id}
 * - submit: POST multipart https://ai.storefront.example/beta.php?api=submit with the session
 *   cookie and X-CSRF-Token set to the session's csrf. Fields: email, lang, advice (1 or 0),
 *   member_permit, photo_count, then for photo i photo_i (image/jpeg), label_i, source_i and
 *   seconds_i.
 * - the report API, https://api.reports.example/app-review.php?api={name}&id={id} with the header
 *   X-Orbuy-Access set to the case's 64-hex access, for these names: progress;
 *   supplement-info&request_id={request id, may be empty}; supplement (POST multipart of
 *   request_id and the photos as for submit); report-revision&revision={1..24}; report-media;
 *   report-photo&index={0..29}&size=large|thumb; report-feedback (GET the history, POST the
 *   correction as a form).
 * - restore-access: POST https://api.reports.example/app-review.php?api=restore-access, a form of
 *   id, access (the new token) and receipt, without the access header.
 * Every request sends User-Agent GARNERIA-Native/{version}, X-Orbuy-Market and X-Orbuy-Package,
 * and follows no redirects.
 */
public final class NativeApi {
    private static final String AI = "https://ai.storefront.example/beta.php?api=";
    private static final String TERMS = "https://www.storefront.example/ai-authentication/ai-terms.json";
    private static final String CONTENT = "https://www.garneria.com/app-api/";
    private static final String VARIANTS = "https://www.shop.example/app-api/variants.php?action=items&";
    private static final String REPORTS = "https://api.reports.example/app-review.php?api=";
    /**
     * Cap for JSON replies other than report progress. A catalogue page holds at most 100 items.
     */
    private static final int JSON_BYTES = 4 * 1024 * 1024;
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    /**
     * A definitive refusal by the server. reason is its machine-readable cause.
     */
    public static final class Rejected extends IOException {
        public final String reason;

        public Rejected(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /**
     * The request went out but no valid reply came back, so the server may or may not have acted.
     */
    public static final class Uncertain extends IOException {
        public Uncertain() { super("Outcome unknown"); }

        Uncertain(Throwable cause) { super("Outcome unknown", cause); }
    }

    /**
     * Reads the whole stream and closes it. Exactly limit bytes still pass; one more throws. A
     * null stream, such as a missing error body, throws too.
     */
    static byte[] bounded(InputStream in, int limit) throws IOException {
        if (in == null) throw new IOException("No content");
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (out.size() + read > limit) throw new IOException("Content exceeds limit");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * True only for https URLs of the shop's public site as Routes.internal defines it, with a
     * canonical path and at most 2048 characters. The AI host's privacy page, which
     * Routes.internal also admits, is not public content.
     */
    static boolean publicUrl(String url) {
        if (url == null || url.length() > 2048) return false;
        try {
            URI uri = new URI(url);
            return Routes.internal(url) && !"ai.shop.example".equalsIgnoreCase(uri.getHost())
                    && ShareStudio.canonicalPublicPath(uri);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * With session true the AI service's cookie is sent and kept, so submit runs in the session
     * this read opened.
     */
    public JSONObject get(String url, boolean session) throws Exception {
        return read(url, null, session, JSON_BYTES, null);
    }

    public byte[] image(String url) throws Exception {
        if (!publicUrl(url)) throw new IOException("Untrusted image");
        return bytes(url, null, PublicImageStore.MAX_IMAGE_BYTES);
    }

    public JSONObject platformCatalog(String language, BooleanSupplier current) throws Exception {
        return CatalogSnapshot.read(this, language, current);
    }

    /**
     * savedFeed drops a stored feed of another schema or language, so such a reply is refused here.
     */
    public JSONObject feed(String language) throws Exception {
        JSONObject feed = get(CONTENT + "content.php?action=feed&lang=" + Routes.language(language), false);
        if (feed.optInt("schema") != 1 || !language.equals(feed.optString("lang")))
            throw new IOException("Invalid feed");
        return feed;
    }

    public JSONObject article(String url, String language) throws Exception {
        if (!publicUrl(url)) throw new IOException("Invalid article");
        return get(CONTENT + "content.php?action=article&lang=" + Routes.language(language)
                + "&url=" + URLEncoder.encode(url, "UTF-8"), false);
    }

    /**
     * A listing that is gone comes back as Rejected, which callers show as unavailable.
     */
    public JSONObject platformItem(String id, String language) throws Exception {
        if (!id.matches("[a-f0-9]{32}")) throw new IOException("Invalid listing");
        return get(CONTENT + "catalog.php?lang=" + Routes.language(language) + "&id=" + id, false);
    }

    /**
     * Posted once, in the session that get(…, true) opened.
     */
    public JSONObject submit(String email, String language, boolean advice, JSONObject session,
                             List<MediaPreparer.Photo> files) throws Exception {
        Multipart body = new Multipart().text("email", email).text("lang", Routes.language(language))
                .text("advice", advice ? "1" : "0")
                .text("member_permit", session.optString("member_permit")).photos(files);
        HttpsURLConnection connection = connection(AI + "submit", null, true);
        connection.setRequestProperty("X-CSRF-Token", session.getString("csrf"));
        return exchange(connection, body.bytes(), body.type(), JSON_BYTES, true, null);
    }

    public JSONObject supplementInfo(String id, String access, String requestId) throws Exception {
        return report("supplement-info", id, access, "&request_id=" + URLEncoder.encode(requestId, "UTF-8"));
    }

    /**
     * requestId lets the server recognise a repeated send. The photos are posted once.
     */
    public JSONObject supplement(String id, String access, String requestId,
                                 List<MediaPreparer.Photo> photos) throws Exception {
        ReportImageArtifact.identity(id, access);
        Multipart body = new Multipart().text("request_id", requestId).photos(photos);
        return exchange(connection(REPORTS + "supplement&id=" + id, access, false), body.bytes(),
                body.type(), JSON_BYTES, false, null);
    }

    public JSONObject reportRevision(String id, String access, int revision) throws Exception {
        return report("report-revision", id, access, "&revision=" + revision);
    }

    public JSONObject reportMedia(String id, String access) throws Exception {
        return report("report-media", id, access, "");
    }

    public byte[] reportPhoto(String id, String access, int index, boolean large) throws Exception {
        ReportImageArtifact.identity(id, access);
        return bytes(REPORTS + "report-photo&id=" + id + "&index=" + index + "&size="
                + (large ? "large" : "thumb"), access, 8 * 1024 * 1024);
    }

    /**
     * Without an operation this reads the correction history. An operation is posted once; its
     * nonce lets the server recognise a repeat.
     */
    public JSONObject reportFeedback(String id, String access, JSONObject operation) throws Exception {
        if (operation == null) return report("report-feedback", id, access, "");
        ReportImageArtifact.identity(id, access);
        return exchange(connection(REPORTS + "report-feedback&id=" + id, access, false), form(operation),
                "application/x-www-form-urlencoded; charset=utf-8", JSON_BYTES, false, null);
    }

    /**
     * The reply must pass ReportPayloadLimits.accepts for this id.
     */
    public JSONObject progress(String id, String access, ForegroundReportRead.Request request)
            throws Exception {
        ReportImageArtifact.identity(id, access);
        JSONObject payload = read(REPORTS + "progress&id=" + id, access, false,
                ReportPayloadLimits.RESPONSE_BYTES, request);
        if (!ReportPayloadLimits.accepts(id, payload)) throw new IOException("Invalid report");
        return payload;
    }

    /**
     * Registers newAccess for the case, proven by its receipt. Posted once.
     */
    public JSONObject restoreAccess(String id, String newAccess, String receipt,
                                    ForegroundReportRead.Request request) throws Exception {
        ReportImageArtifact.identity(id, newAccess);
        return exchange(connection(REPORTS + "restore-access", null, false),
                form(new JSONObject().put("id", id).put("access", newAccess).put("receipt", receipt)),
                "application/x-www-form-urlencoded; charset=utf-8", JSON_BYTES, false, request);
    }

    private JSONObject report(String name, String id, String access, String query) throws Exception {
        ReportImageArtifact.identity(id, access);
        return read(REPORTS + name + "&id=" + id + query, access, false, JSON_BYTES, null);
    }

    /**
     * Only the app's own endpoints and public URLs are opened. The AI cookie goes out only with
     * session set, and the cookie manager sends it back only to the AI host that set it.
     */
    private HttpsURLConnection connection(String url, String access, boolean session) throws IOException {
        if (!url.startsWith(AI) && !url.equals(TERMS) && !url.startsWith(CONTENT + "catalog.php?")
                && !url.startsWith(CONTENT + "content.php?") && !url.startsWith(VARIANTS)
                && !url.startsWith(REPORTS) && !publicUrl(url))
            throw new IOException("Invalid service address");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // With redirects off, a redirect arrives as a status and fails the status checks.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept", "application/json, image/*");
        connection.setRequestProperty("User-Agent", "GARNERIA-Native/" + BuildConfig.VERSION_NAME);
        connection.setRequestProperty("X-Orbuy-Market", BuildConfig.ORBUY_MARKET);
        connection.setRequestProperty("X-Orbuy-Package", BuildConfig.APPLICATION_ID);
        if (access != null) connection.setRequestProperty("X-Orbuy-Access", access);
        if (session)
            for (Map.Entry<String, List<String>> header
                    : cookies.get(URI.create(url), new HashMap<>()).entrySet())
                for (String value : header.getValue()) connection.addRequestProperty(header.getKey(), value);
        return connection;
    }

    // Reads are retried once after a transient failure; bodies are sent once.
    private JSONObject read(String url, String access, boolean session, int limit,
                            ForegroundReportRead.Request request) throws Exception {
        return ReadRetry.read(() -> exchange(connection(url, access, session), null, null, limit, session, request));
    }

    /**
     * A request may attach the disconnect so that cancelling it aborts the socket. 429 is
     * "rate_limited" and a 404 or 410 without a JSON body "record_unavailable", as in
     * ReportImageArtifact.status; other non-200 JSON replies are Rejected with their "error". 5xx
     * and non-JSON replies are plain IOExceptions. Once a body has gone out, every failure but a
     * Rejected becomes Uncertain. An upload gets four times the usual deadline.
     */
    private JSONObject exchange(HttpsURLConnection connection, byte[] body, String type, int limit,
                                boolean session, ForegroundReportRead.Request request) throws Exception {
        boolean sent = false;
        if (request != null) request.attach(connection::disconnect);
        try (RequestDeadline deadline = new RequestDeadline(connection,
                body == null ? RequestDeadline.timeoutMs : 4 * RequestDeadline.timeoutMs)) {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
                sent = true;
            }
            int code = connection.getResponseCode();
            if (session) cookies.put(connection.getURL().toURI(), connection.getHeaderFields());
            String kind = connection.getContentType();
            boolean json = kind != null && kind.toLowerCase(Locale.ROOT).startsWith("application/json");
            if (code == 429) throw new Rejected("rate_limited");
            if ((code == 404 || code == 410) && !json) throw new Rejected("record_unavailable");
            if (code >= 500 || !json) throw new IOException("Service temporarily unavailable");
            JSONObject result = new JSONObject(new String(bounded(
                    code >= 400 ? connection.getErrorStream() : connection.getInputStream(), limit),
                    StandardCharsets.UTF_8));
            if (code != 200) throw new Rejected(result.optString("error",
                    code == 404 || code == 410 ? "record_unavailable" : "service_unavailable"));
            return result;
        } catch (Rejected rejected) {
            throw rejected;
        } catch (Exception error) {
            if (sent) throw new Uncertain(error);
            throw error;
        } finally {
            if (request != null) request.detach();
            connection.disconnect();
        }
    }

    private byte[] bytes(String url, String access, int limit) throws Exception {
        return ReadRetry.read(() -> {
            HttpsURLConnection connection = connection(url, access, false);
            try (RequestDeadline deadline = new RequestDeadline(connection)) {
                int code = connection.getResponseCode();
                // Only a definitive absence is Rejected, so PublicImageStore keeps its stale copy
                // for every other failure.
                if (code == 404 || code == 410) throw new Rejected("record_unavailable");
                if (code == 429) throw new Rejected("rate_limited");
                String type = connection.getContentType();
                if (code != 200 || type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/"))
                    throw new IOException("Image unavailable");
                return bounded(connection.getInputStream(), limit);
            } finally {
                connection.disconnect();
            }
        });
    }

    private static byte[] form(JSONObject values) throws Exception {
        StringBuilder data = new StringBuilder();
        for (java.util.Iterator<String> names = values.keys(); names.hasNext();) {
            String name = names.next();
            if (data.length() > 0) data.append('&');
            data.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(values.getString(name), "UTF-8"));
        }
        return data.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A multipart/form-data body. Photo i goes as photo_i with label_i (empty when unset),
     * source_i and seconds_i.
     */
    private static final class Multipart {
        private final String boundary = "obnative" + UUID.randomUUID().toString().replace("-", "");
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        private Multipart part(String name, String file, byte[] value) throws IOException {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                    + (file == null ? "" : "; filename=\"" + file + "\"\r\nContent-Type: image/jpeg")
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(value);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            return this;
        }

        Multipart text(String name, String value) throws IOException {
            return part(name, null, value.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * One to 30 photos of at most 600 KiB each, the limits the drafts keep too.
         */
        Multipart photos(List<MediaPreparer.Photo> photos) throws IOException {
            if (photos.isEmpty() || photos.size() > DraftStore.MAX_PHOTOS) throw new IOException("Invalid photos");
            text("photo_count", String.valueOf(photos.size()));
            for (int index = 0; index < photos.size(); index++) {
                MediaPreparer.Photo photo = photos.get(index);
                if (photo.jpeg.length > 600 * 1024) throw new IOException("Invalid photo");
                part("photo_" + index, "photo-" + index + ".jpg", photo.jpeg)
                        .text("label_" + index, photo.label == null ? "" : photo.label)
                        .text("source_" + index, photo.source)
                        .text("seconds_" + index, String.valueOf(photo.seconds));
            }
            return this;
        }

        String type() { return "multipart/form-data; boundary=" + boundary; }

        byte[] bytes() throws IOException {
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return body.toByteArray();
        }
    }
}
