/*
 * Provides the app's client for the marketplace account services over HTTPS, holding one cookie
 * jar and one cached session document for every call. Each public call follows the same path:
 * check its action against a fixed list, read or refresh the session and compare the logged-in
 * username with the caller's expected owner, then send the request through connection() and
 * jsonOnce(), which attach the stored cookies, take back any Set-Cookie headers and validate the
 * JSON reply. Writes carry the session's 64-character CSRF token. Public methods lock on the
 * instance and the cookie map has its own lock, so calls from several threads run one at a time.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The class is final. Its state is the cookie map, kept in step with AccountVault, and the cached
 * session triple (document, time, language) that readSession() reuses and that any 401 or 403
 * reply resets.
 */
public final class AccountApi {
    /**
     * Base address of the account script. connection() accepts it only with a following "?", so it
     * always needs a query string.
     */
    public static final String ENDPOINT = "https://www.marketplace.example/app-api/account.php";
    /**
     * How long readSession() may reuse a session document before asking the server again. The age
     * is measured on SystemClock.elapsedRealtime(), which keeps counting while the device sleeps
     * and is not moved by changes to the wall clock.
     */
    private static final long SESSION_FRESH_MS = 45_000L;
    /**
     * Application context taken in the constructor, so the instance does not hold on to a
     * shorter-lived Activity passed in by the caller.
     */
    private final Context app;
    /**
     * Last session document read by session() or authenticationStatus(). It is null when nothing
     * is cached or after a 401/403, clear(), avatar() or platformWrite() has dropped it.
     */
    private JSONObject cachedSession;
    /**
     * Elapsed-realtime stamp of cachedSession. Zero marks it as stale.
     */
    private long sessionChecked;
    /**
     * Language of the cached document. readSession() only reuses the cache for the same language
     * string, compared exactly.
     */
    private String sessionLanguage = "";
    /**
     * Cookie jar shared by every request and guarded by its own monitor. Names are 1 to 80
     * characters from [A-Za-z0-9_-] and values are 0 to 256 characters from [A-Za-z0-9._~-], both
     * checked on load and on receipt.
     */
    private final Map<String,String> cookies = new HashMap<>();

    /**
     * Thrown by authenticate() when login or registration cannot be confirmed. serverAccepted
     * tells the caller whether the server had already answered with code 1 before the check
     * failed.
     */
    public static final class AuthUnconfirmed extends IOException {
        /**
         * True only when the server accepted the request but the session check afterwards failed,
         * so the account may already be logged in or created.
         */
        public final boolean serverAccepted;
        AuthUnconfirmed(boolean accepted, Exception cause) {
            super("Authentication result unconfirmed", cause);
            serverAccepted = accepted;
        }
    }

    /**
     * Thrown by sendCode() when the request failed or its reply could not be read, so the caller
     * cannot tell whether the email was sent.
     */
    public static final class DeliveryUnconfirmed extends IOException {
        DeliveryUnconfirmed(Exception cause) {
            super("Verification delivery unconfirmed", cause);
        }
    }

    /**
     * Loads the stored cookies and keeps only pairs that pass the same name and value patterns
     * remember() uses. A damaged or altered entry is therefore dropped rather than sent as a
     * Cookie header.
     */
    public AccountApi(Context context) {
        app = context.getApplicationContext();
        JSONObject stored = AccountVault.read(app);
        for (java.util.Iterator<String> names = stored.keys(); names.hasNext();) {
            String name = names.next();
            // An empty value passes ({0,256}), so a cookie stored with an empty value is still
            // loaded and sent as "name=".
            if (name.matches("[A-Za-z0-9_-]{1,80}")
                    && stored.optString(name).matches("[A-Za-z0-9._~-]{0,256}"))
                cookies.put(name, stored.optString(name));
        }
    }

    /**
     * Merges the response's Set-Cookie headers into the jar and then writes the whole jar back
     * through AccountVault.save. It is called after every response code is read, error replies
     * included, so a cookie that the server sets or expires on a rejection still takes effect.
     */
    private void remember(HttpsURLConnection connection) throws Exception {
        synchronized (cookies) {
            // Header names are compared without regard to case, and the status-line entry, whose
            // key is null, is skipped.
            for (Map.Entry<String,List<String>> header : connection.getHeaderFields().entrySet())
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie"))
                    for (String value : header.getValue())
                        try {
                            // HttpCookie.parse throws IllegalArgumentException on a malformed
                            // header. The catch below then skips that one header value and keeps
                            // the cookies already merged from the others.
                            for (HttpCookie cookie : HttpCookie.parse(value))
                                if (cookie.getName().matches("[A-Za-z0-9_-]{1,80}")
                                        && cookie.getValue().matches("[A-Za-z0-9._~-]{0,256}")) {
                                    // Max-Age=0 removes the cookie. getMaxAge() returns -1 when
                                    // the header has no expiry, and any other value stores it, so
                                    // expiry times are not tracked beyond this.
                                    if (cookie.getMaxAge() == 0) cookies.remove(cookie.getName());
                                    else cookies.put(cookie.getName(), cookie.getValue());
                                }
                        } catch (IllegalArgumentException ignored) {}
            // The stored copy is rebuilt from the full map each time rather than patched, so the
            // vault always matches the jar after a response.
            JSONObject stored = new JSONObject();
            for (Map.Entry<String,String> cookie : cookies.entrySet())
                stored.put(cookie.getKey(), cookie.getValue());
            AccountVault.save(app, stored);
        }
    }

    /**
     * Opens a connection only for addresses on the list below and attaches the client headers and
     * the current cookies. The request is not sent yet, so callers can still set the method and
     * body.
     */
    private HttpsURLConnection connection(String url) throws Exception {
        // Only known account endpoints may receive the session cookies.
        if (!url.startsWith(ENDPOINT + "?")
                && !url.startsWith("https://www.marketplace.example/app-api/device.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/business.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/variants.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/selling.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/market.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/platform-plus.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/member-benefits.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/commerce.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/messenger.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/push.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/merchant.php?")
                && !url.startsWith("https://www.marketplace.example/app-api/merchant-desk.php?")
                && !url.matches("https://www[.]marketplace[.]example/index[.]php[?]m=user&c=(Users|Smtpmail)&a=(login|reg|send_email)&lang=(cn|zh|en|es|fr|de)")
                && !url.matches("https://www[.]marketplace[.]example/index[.]php[?]m=api&c=Ajax&a=vertify&type=users_(login|reg)&lang=(cn|zh|en|es|fr|de)&t=[0-9]+"))
            throw new IOException("Invalid account address");
        // Opening the URL does not contact the server. The network is used at getOutputStream() or
        // getResponseCode().
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply is handled as it is and the request, cookies
        // included, never goes to an address that the check above did not pass.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        // Each request carries the same fixed client, market and package headers, and asks for
        // JSON.
        connection.setRequestProperty("User-Agent", "MARKETPLACE-Native/0.31.15");
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", "https://www.marketplace.example");
        connection.setRequestProperty("X-Orbuy-Market", "HK_OVERSEAS");
        connection.setRequestProperty("X-Orbuy-Package", "com.garneria.mobile.beta");
        // The Cookie header is built under the jar's lock so that a concurrent remember() cannot
        // change the map mid-iteration. With entries a=1 and b=2 it reads "a=1; b=2", in HashMap
        // order. No header is sent when the jar is empty.
        synchronized (cookies) {
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String,String> entry : cookies.entrySet()) {
                if (cookie.length() > 0) cookie.append("; ");
                cookie.append(entry.getKey()).append('=').append(entry.getValue());
            }
            if (cookie.length() > 0)
                connection.setRequestProperty("Cookie", cookie.toString());
        }
        return connection;
    }

    // Reads without a form are retried; form posts are sent only once.
    private JSONObject json(
            String url,
            JSONObject form,
            String token) throws Exception {
        // A read without a form goes through ReadRetry.read, which receives the single attempt as
        // a callback. Any call with a form, even an empty one, goes straight to jsonOnce.
        if (form == null) return ReadRetry.read(() -> jsonOnce(url, null, token));
        return jsonOnce(url, form, token);
    }

    /**
     * Shorthand for a request where only 200 counts as success.
     */
    private JSONObject jsonOnce(
            String url,
            JSONObject form,
            String token) throws Exception {
        return jsonOnce(url, form, token, false);
    }

    /**
     * Sends one request and returns the parsed JSON reply. Set createdIsConfirmation to true to
     * also accept 201. Any other non-200 status raises NativeApi.Rejected carrying the server's
     * "error" text. The connection is closed in every outcome.
     */
    private JSONObject jsonOnce(
            String url,
            JSONObject form,
            String token,
            boolean createdIsConfirmation) throws Exception {
        // connection() throws before anything is sent when the address is not on its list.
        HttpsURLConnection connection = connection(url);
        // The RequestDeadline is opened on the connection before the body is written and closed
        // when the try ends, normally or by exception.
        try (RequestDeadline deadline = new RequestDeadline(connection)) {
            if (form != null) {
                // The form is encoded as application/x-www-form-urlencoded in the JSONObject's key
                // order. getString fails on a missing key, so every value must be present.
                StringBuilder data = new StringBuilder();
                for (java.util.Iterator<String> names = form.keys(); names.hasNext();) {
                    String name = names.next();
                    if (data.length() > 0) data.append('&');
                    // URLEncoder writes a space as "+" and UTF-8 bytes as %XX. For example,
                    // {"email":"a b"} becomes "email=a+b".
                    data.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(form.getString(name), "UTF-8"));
                }
                // The size limit applies to the encoded bytes, so a percent-escaped character
                // counts as three bytes.
                byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
                // A body over 32768 bytes is refused before any output stream is opened, so no
                // request leaves the device.
                if (body.length > 32768) throw new IOException("Request too large");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Fixed-length streaming sends Content-Length equal to body.length and does not
                // buffer the body again. Writing more or fewer bytes than that fails the request.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                // The CSRF header is only added to form posts and only when a token is given.
                // Reads never carry it.
                if (token != null) connection.setRequestProperty("X-CSRF-Token", token);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            }

            // getResponseCode() sends the request if needed and waits for the status. Timeouts and
            // connection errors surface here as IOExceptions.
            int code = connection.getResponseCode();
            // Cookies are taken in before any status or type check, so even a reply that fails
            // those checks below still updates the jar.
            remember(connection);
            String type = connection.getContentType();
            // Any 5xx fails with an IOException before the body is read, so it never becomes a
            // Rejected carrying a server reason.
            if (code >= 500)
                throw new IOException("Server temporarily unavailable");
            // The content type is compared in lower case, so "Application/JSON; charset=utf-8" is
            // accepted. A missing type or an HTML error page is refused.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json"))
                throw new IOException("Account service unavailable");
            // Replies with a status of 400 or above come from the error stream, others from the
            // input stream. NativeApi.bounded receives a limit of 1,500,000 bytes. A body that is
            // not a JSON object makes the JSONObject constructor throw.
            JSONObject result = new JSONObject(new String(NativeApi.bounded(
                    code >= 400 ? connection.getErrorStream() : connection.getInputStream(), 1500000),
                    StandardCharsets.UTF_8));
            // With createdIsConfirmation false, only 200 passes. With it true, 201 passes as well.
            // So a 201 from plusWrite("return") is returned, while the same 201 elsewhere raises
            // Rejected.
            if (code != 200 && (!createdIsConfirmation || code != 201)) {
                // Authorization failures drop the cached session so that the next readSession()
                // goes back to the server instead of reusing a session the server no longer
                // honours.
                if (code == 401 || code == 403) {
                    synchronized (this) {
                        cachedSession = null;
                        sessionChecked = 0;
                    }
                }
                // The "error" field is used as the rejection reason. When it is absent the reason
                // is "account_unavailable".
                throw new NativeApi.Rejected(result.optString("error", "account_unavailable"));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the current session document after it tries to restore a remembered device login and
     * to enrol this device for an authenticated account that has none. The result becomes the
     * cached session for this language. Every call contacts the server. Use readSession() to reuse
     * a recent result.
     */
    public synchronized JSONObject session(String language) throws Exception {
        // Routes.language supplies the lang query value. The first read is anonymous or uses
        // whatever cookies the jar holds.
        JSONObject result = json(ENDPOINT + "?action=session&lang=" + Routes.language(language), null, null);
        // A remembered device record holds selector, secret and users_id. Without one, or when the
        // session is already authenticated, no restore is attempted.
        JSONObject remembered = DeviceSessionVault.read(app);
        // Restore is only tried when the cookie session is not authenticated.
        if (remembered != null && !result.optBoolean("authenticated")) {
            try {
                // Posts the selector and secret once. A non-200 reply raises Rejected, which the
                // catch below inspects.
                JSONObject restore = json(
                        "https://www.marketplace.example/app-api/device.php?action=restore",
                        new JSONObject().put("selector", remembered.getString("selector"))
                            .put("secret", remembered.getString("secret")),
                        null);
                // The restore reply must use schema 1, report authenticated and name the same
                // users_id as the stored record. Otherwise a plain IOException is thrown, which
                // the Rejected handler below does not catch, so it reaches the caller.
                if (restore.optInt("schema") != 1
                        || !restore.optBoolean("authenticated")
                        || restore.optLong("users_id") != remembered.optLong("users_id"))
                    throw new IOException("Invalid restored session");
                // The session is read again so that the cookies set by the restore reply are
                // reflected in the document returned.
                if (!result.optBoolean("authenticated"))
                    result = json(ENDPOINT + "?action=session&lang=" + Routes.language(language), null, null);
                // The restored session must belong to the remembered user. A missing profile or a
                // different id is turned into a session_owner_changed rejection, handled just
                // below.
                if (result.optJSONObject("profile") == null
                        || result.getJSONObject("profile").optLong("id")
                            != remembered.optLong("users_id"))
                    throw new NativeApi.Rejected("session_owner_changed");
            } catch (NativeApi.Rejected rejected) {
                // Only these two reasons wipe the local login. Any other rejection, such as a
                // server reason from a failed restore, reaches the caller unchanged.
                if (!rejected.reason.equals("device_session_expired")
                        && !rejected.reason.equals("session_owner_changed")) throw rejected;
                // clear() empties the jar and both vaults. The session is then read again without
                // cookies, so the caller gets a fresh anonymous document.
                clear();
                // This re-read must still pass the schema and CSRF checks below.
                result = json(ENDPOINT + "?action=session&lang=" + Routes.language(language), null, null);
            }
        }
        // Every accepted session document carries schema 1 and a CSRF token of exactly 64
        // characters. Writes elsewhere send this token as X-CSRF-Token.
        if (result.optInt("schema") != 1 || result.optString("csrf").length() != 64)
            throw new IOException("Invalid account service");
        // Enrolment only happens for an authenticated session on a device that has no remembered
        // record, so one login enrols once.
        if (result.optBoolean("authenticated")
                && DeviceSessionVault.read(app) == null) {
            try {
                // An empty form still makes this a POST sent once, carrying the session's CSRF
                // token. The "device" object is taken from the reply, and getJSONObject throws
                // when it is absent.
                JSONObject enrolled = json(
                        "https://www.marketplace.example/app-api/device.php?action=enroll",
                        new JSONObject(), result.getString("csrf")).getJSONObject("device");
                // The enrolled device must belong to the profile's id. Otherwise the record is not
                // saved.
                if (result.optJSONObject("profile") == null
                        || enrolled.optLong("users_id")
                            != result.getJSONObject("profile").optLong("id"))
                    throw new IOException("Invalid device owner");
                // The record is saved only after the owner check, so a record for another user
                // never reaches the vault.
                DeviceSessionVault.save(app, enrolled);
                result.put("device_session_saved", true);
            } catch (Exception ignored) {
                result.put("device_session_saved", false);
            }
        }
        // The cache is updated only after all checks have passed, so a failed call leaves the
        // previous cache in place.
        cachedSession = result;
        sessionChecked = SystemClock.elapsedRealtime();
        sessionLanguage = language;
        return result;
    }

    /**
     * Returns the cached document when it was read for the same language within SESSION_FRESH_MS,
     * and otherwise calls session(). For example, a document checked at 10,000 ms is reused until
     * 54,999 ms and refreshed from 55,000 ms.
     */
    private JSONObject readSession(String language) throws Exception {
        // Callers hold the instance lock, so the three cache fields are read together and agree
        // with each other.
        if (cachedSession != null
                && language.equals(sessionLanguage)
                && SystemClock.elapsedRealtime() - sessionChecked < SESSION_FRESH_MS)
            return cachedSession;
        return session(language);
    }

    /**
     * Reads one of three member lists on the account script. No owner check is made, so the reply
     * reflects whatever session the cookies carry.
     */
    public synchronized JSONObject read(String kind, String language) throws Exception {
        // The kind also becomes part of the URL, so only these three literal values are let
        // through. Anything else throws IllegalArgumentException before any request.
        if (!java.util.Arrays.asList("requests", "bookmarks", "orders").contains(kind)) throw new IllegalArgumentException();
        JSONObject result = json(ENDPOINT + "?action=" + kind + "&lang=" + Routes.language(language), null, null);
        // A reply without an "items" array counts as invalid even when its schema is 1.
        if (result.optInt("schema") != 1 || result.optJSONArray("items") == null) throw new IOException("Invalid member response");
        return result;
    }

    /**
     * Same as the four-argument form with no expected username.
     */
    public synchronized JSONObject write(String action, JSONObject data, String language) throws Exception {
        return write(action, data, language, null);
    }

    /**
     * Performs one account action with a fresh session and the session's CSRF token. When expected
     * is not null, the session must be authenticated as exactly that username, with case counted.
     * Otherwise the call fails with login_required before anything is sent.
     */
    public synchronized JSONObject write(String action, JSONObject data, String language, String expected) throws Exception {
        // The action is placed in the URL, so only these five names are accepted.
        if (!java.util.Arrays.asList("submit", "withdraw", "bookmark", "remove_bookmark", "logout").contains(action)) throw new IllegalArgumentException();
        JSONObject session = session(language);
        // An unauthenticated session is refused even when expected is null.
        if (!session.optBoolean("authenticated") || (expected != null && (session.optJSONObject("profile") == null || !expected.equals(session.optJSONObject("profile").optString("username")))))
            throw new NativeApi.Rejected("login_required");
        // On logout the remembered device login is revoked first, through its own single POST,
        // before the account logout request is sent.
        if (action.equals("logout")) {
            // Only the selector is sent for revocation. The secret stays on the device.
            JSONObject remembered = DeviceSessionVault.read(app);
            if (remembered != null)
                json("https://www.marketplace.example/app-api/device.php?action=revoke",
                        new JSONObject().put("selector", remembered.getString("selector")),
                        session.getString("csrf"));
        }
        // The data form is posted once. A null data turns this into a retried GET.
        JSONObject result = json(ENDPOINT + "?action=" + action + "&lang=" + Routes.language(language), data, session.getString("csrf"));
        if (result.optInt("schema") != 1) throw new IOException("Invalid member response");
        return result;
    }

    /**
     * Ties a case to the logged-in account. The case id must be 32 lowercase hex characters and
     * the receipt 64. A null or empty expected owner is refused before the session is read.
     */
    public synchronized void linkCase(String caseId, String receipt, String language, String expectedOwner)
            throws Exception {
        // These patterns are checked before any network call, so an invalid id never reaches the
        // server.
        if (!caseId.matches("[a-f0-9]{32}") || !receipt.matches("[a-f0-9]{64}")
                || expectedOwner == null || expectedOwner.isEmpty())
            throw new IllegalArgumentException("Invalid case identity");
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        // The link counts only when the reply has ok set to true. Any other 200 reply is treated
        // as a failure.
        if (!json(ENDPOINT + "?action=case_link&lang=" + Routes.language(language),
                new JSONObject().put("id", caseId).put("receipt", receipt), session.getString("csrf"))
                .optBoolean("ok"))
            throw new IOException("Case account link unavailable");
    }

    /**
     * Uploads a listing photo as a single multipart "photo" part and returns the reply, which must
     * name a media id of 32 hex characters. It reuses a session read within the last 45 seconds
     * for the CSRF token and owner check.
     */
    public synchronized JSONObject upload(byte[] photo, String language, String expectedOwner) throws Exception {
        // readSession may return the cached document, so an upload soon after another call does
        // not read the session again.
        JSONObject session = readSession(language);
        assertOwner(session, expectedOwner);
        // The boundary is "oblisting" followed by the 32 hex digits of a random UUID, so it is
        // unlikely to occur inside the JPEG bytes.
        String boundary = "oblisting" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The part is always labelled image/jpeg with the filename item.jpg. The bytes are not
        // inspected.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"item.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(photo);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The limit covers the whole body, framing included. Since the framing is about 200 bytes,
        // a photo of 699,900 bytes is already refused here.
        if (body.size() > 700000) throw new IOException("Invalid photo");
        HttpsURLConnection connection = connection("https://www.marketplace.example/app-api/selling.php?action=upload&lang=" + Routes.language(language));
        try (RequestDeadline deadline = new RequestDeadline(connection)) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.size());
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("X-CSRF-Token", session.getString("csrf"));
            try (OutputStream stream = connection.getOutputStream()) {
                body.writeTo(stream);
            }
            int code = connection.getResponseCode();
            remember(connection);
            // Timeouts, rate limits and server errors throw plain IOExceptions before the body is
            // read, so the caller can tell them apart from a Rejected.
            if (code >= 500 || code == 408 || code == 429)
                throw new IOException("Upload temporarily unavailable");
            // An authorization failure drops the cached session, then continues so that the
            // server's error text is still reported below.
            if (code == 401 || code == 403) {
                cachedSession = null;
                sessionChecked = 0;
            }
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json"))
                throw new IOException("Upload service unavailable");
            // The reply is read through NativeApi.bounded with a limit of 65,536 bytes, from the
            // error stream when the status is 400 or above.
            JSONObject result = new JSONObject(new String(NativeApi.bounded(code >= 400 ? connection.getErrorStream() : connection.getInputStream(), 65536), StandardCharsets.UTF_8));
            if (code != 200) throw new NativeApi.Rejected(result.optString("error", "account_unavailable"));
            // A 200 reply must use schema 1 and contain a media object whose id is 32 lowercase
            // hex characters.
            if (result.optInt("schema") != 1 || result.optJSONObject("media") == null || !result.getJSONObject("media").optString("id").matches("[a-f0-9]{32}")) throw new IOException("Invalid upload response");
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads dossier, orders or one order from the platform-plus script.
     */
    public synchronized JSONObject plusRead(String kind, String id, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("dossier", "orders", "order").contains(kind)) throw new IllegalArgumentException();
        // The dossier is read without an owner check. Orders and order require the cached or
        // refreshed session to belong to expectedOwner.
        if (!kind.equals("dossier")) assertOwner(readSession(language), expectedOwner);
        // Dossier and order need a 32-character hex id. For orders the id is not checked, and it
        // is only added to the URL when it is not empty.
        if (!kind.equals("orders") && !id.matches("[a-f0-9]{32}")) throw new IOException("Invalid identifier");
        // The id goes into the query before lang. With an empty id the URL is
        // action=orders&lang=…, with no id parameter at all.
        JSONObject result = json("https://www.marketplace.example/app-api/platform-plus.php?action=" + kind + (id.isEmpty() ? "" : "&id=" + id) + "&lang=" + Routes.language(language), null, null);
        if (result.optInt("schema") != 1) throw new IOException("Invalid dossier response");
        return result;
    }

    /**
     * Posts a receive or return action once, with the caller's JSON sent as a single "data" form
     * field.
     */
    public synchronized JSONObject plusWrite(String action, JSONObject data, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("receive", "return").contains(action)) throw new IllegalArgumentException();
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        // jsonOnce is called directly so the post is never repeated, and createdIsConfirmation is
        // true only for "return", the one action that accepts a 201 reply.
        JSONObject result = jsonOnce("https://www.marketplace.example/app-api/platform-plus.php?action=" + action, new JSONObject().put("data", data.toString()), session.getString("csrf"), action.equals("return"));
        if (result.optInt("schema") != 1 || result.optJSONObject("result") == null) throw new IOException("Invalid order operation response");
        return result;
    }

    /**
     * Reads a club view from the platform-plus script. The action name is "club_" followed by the
     * kind.
     */
    public synchronized JSONObject clubRead(String kind, JSONObject data, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("capabilities", "feed", "post", "summary", "mine").contains(kind)) throw new IllegalArgumentException();
        // An empty expectedOwner skips the owner check and allows an anonymous read. Otherwise a
        // fresh authenticationStatus(), never the cache, must show that owner.
        if (!expectedOwner.isEmpty()) assertOwner(authenticationStatus(language), expectedOwner);
        StringBuilder url = new StringBuilder("https://www.marketplace.example/app-api/platform-plus.php?action=club_" + kind);
        // Only these five keys are copied from data into the query, each URL-encoded. Other keys
        // in data are ignored rather than rejected.
        if (data != null) for (String key : java.util.Arrays.asList("id", "cursor", "q", "topic", "language")) if (data.has(key)) url.append('&').append(key).append('=').append(URLEncoder.encode(data.getString(key), "UTF-8"));
        JSONObject result = json(url.toString(), null, null);
        if (result.optInt("schema") != 1 || !result.has("data")) throw new IOException("Invalid club response");
        return result;
    }

    /**
     * Posts a club action once and returns only the reply's inner "data" object.
     */
    public synchronized JSONObject clubWrite(String action, JSONObject data, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("checkin", "profile", "publish", "comment", "like", "flag", "withdraw").contains(action)) throw new IllegalArgumentException();
        // authenticationStatus() reads the session fresh but does no device restore or enrolment.
        // It also refreshes the cache.
        JSONObject session = authenticationStatus(language);
        assertOwner(session, expectedOwner);
        JSONObject result = jsonOnce("https://www.marketplace.example/app-api/platform-plus.php?action=club_" + action, new JSONObject().put("data", data.toString()), session.getString("csrf"));
        if (result.optInt("schema") != 1 || result.optJSONObject("data") == null) throw new IOException("Invalid club response");
        // Callers receive the data object without the outer schema envelope.
        return result.getJSONObject("data");
    }
    /**
     * Returns the sharing section of member benefits. Ownership is checked both before and after
     * the snapshot, so a session that changes to another user during the read causes a failure
     * instead of returning data.
     */
    public synchronized JSONObject memberBenefitsRead(String language, String expectedOwner) throws Exception {
        // The first check prevents the sharing read from being sent at all for the wrong user.
        JSONObject status = authenticationStatus(language);
        assertOwner(status, expectedOwner);
        // The snapshot is validated in memberBenefitsSnapshot().
        JSONObject response = memberBenefitsSnapshot();
        // The second check uses a new session read. Its result also replaces the cache.
        assertOwner(authenticationStatus(language), expectedOwner);
        return response.getJSONObject("sharing");
    }

    /**
     * Reads the sharing state with a retried GET and requires schema 1, a sharing object and a
     * 64-character lowercase hex CSRF token in the reply.
     */
    private JSONObject memberBenefitsSnapshot() throws Exception {
        JSONObject response = json("https://www.marketplace.example/app-api/member-benefits.php?action=sharing", null, null);
        // private_data_shared must be present and false. When the flag is missing, the default of
        // true makes the reply invalid.
        if (response.optInt("schema") != 1 || response.optJSONObject("sharing") == null
                || response.getJSONObject("sharing").optBoolean("private_data_shared", true)
                || !response.optString("csrf").matches("[a-f0-9]{64}"))
            throw new IOException("Invalid sharing response");
        return response;
    }

    /**
     * Runs one sharing action with a strict set of arguments. It posts once, using the CSRF token
     * from a fresh sharing snapshot, not the one from the session.
     */
    public synchronized JSONObject memberBenefitsWrite(String action, JSONObject arguments, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("sharing_invite", "sharing_claim", "sharing_revoke", "sharing_leave").contains(action))
            throw new IllegalArgumentException();
        assertOwner(authenticationStatus(language), expectedOwner);
        // Each action has its own argument names. Invite takes nonce, days and confirm. Claim
        // takes token and confirm. Revoke and leave take id, revision and confirm.
        List<String> allowed = "sharing_invite".equals(action)
                ? java.util.Arrays.asList("nonce", "days", "confirm")
                : "sharing_claim".equals(action)
                ? java.util.Arrays.asList("token", "confirm")
                : java.util.Arrays.asList("id", "revision", "confirm");
        JSONObject clean = new JSONObject();
        for (java.util.Iterator<String> names = arguments.keys(); names.hasNext(); ) {
            String name = names.next();
            // One unexpected argument name fails the whole call before any request is sent.
            if (!allowed.contains(name)) throw new IllegalArgumentException();
            // Every value is turned into text for the form. For example, days 30 becomes "30" and
            // confirm true becomes "true".
            clean.put(name, String.valueOf(arguments.get(name)));
        }
        // The snapshot supplies the CSRF token. It also fails when private data is shown as
        // shared.
        JSONObject current = memberBenefitsSnapshot();
        assertOwner(authenticationStatus(language), expectedOwner);
        // Owner is checked before the snapshot and again after it, so the post is sent only while
        // the same user is logged in.
        JSONObject response = jsonOnce("https://www.marketplace.example/app-api/member-benefits.php?action=" + action,
                clean, current.getString("csrf"));
        // The reply check depends on the action. Invite needs an invitation object, claim needs a
        // benefits object, and revoke or leave need ok set to true.
        if (response.optInt("schema") != 1 || ("sharing_invite".equals(action) ? response.optJSONObject("invitation") == null
                : "sharing_claim".equals(action)
                ? response.optJSONObject("benefits") == null
                : !response.optBoolean("ok")))
            throw new IOException("Invalid sharing action response");
        return response;
    }

    /**
     * Uploads a club photo with a nonce in a multipart body of two parts, nonce first, and returns
     * the reply's data object describing the stored image.
     */
    public synchronized JSONObject clubUpload(byte[] photo, String nonce, String language, String expectedOwner) throws Exception {
        // The raw photo must be at most 600,000 bytes and the nonce 32 lowercase hex characters.
        // Both are checked before the session is read.
        if (photo.length > 600000 || !nonce.matches("[a-f0-9]{32}")) throw new IOException("Invalid club photo");
        JSONObject session = authenticationStatus(language);
        assertOwner(session, expectedOwner);
        String boundary = "obclub" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The boundary starts with "obclub" followed by 32 hex digits of a random UUID. The nonce
        // part has no content type, while the photo part is labelled image/jpeg.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"nonce\"\r\n\r\n" + nonce + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"community.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(photo);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpsURLConnection connection = connection("https://www.marketplace.example/app-api/platform-plus.php?action=club_upload");
        try (RequestDeadline deadline = new RequestDeadline(connection)) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.size());
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("X-CSRF-Token", session.getString("csrf"));
            try (OutputStream stream = connection.getOutputStream()) {
                body.writeTo(stream);
            }
            int code = connection.getResponseCode();
            remember(connection);
            // Adding "" turns a missing content type into the text "null", which fails the prefix
            // check instead of throwing a NullPointerException. The comparison here counts case.
            if (!(connection.getContentType() + "").startsWith("application/json")) throw new IOException("Invalid club upload");
            JSONObject result = new JSONObject(new String(NativeApi.bounded(code >= 400 ? connection.getErrorStream() : connection.getInputStream(), 65536), StandardCharsets.UTF_8));
            if (code != 200) throw new NativeApi.Rejected(result.optString("error", "unavailable"));
            // The image description is the reply's data object, and its id must be 32 lowercase
            // hex characters.
            JSONObject media = result.getJSONObject("data");
            if (!media.optString("id").matches("[a-f0-9]{32}")) throw new IOException("Invalid club image");
            return media;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads a club image for the logged-in owner, sending the session cookies. The id is
     * checked first so that it is safe to place in the URL.
     */
    public synchronized byte[] clubPhoto(String id, String language, String expectedOwner) throws Exception {
        if (!id.matches("[a-f0-9]{32}")) throw new IOException("Invalid image");
        assertOwner(authenticationStatus(language), expectedOwner);
        HttpsURLConnection connection = connection("https://www.marketplace.example/app-api/platform-plus.php?action=club_image&id=" + id);
        try (RequestDeadline deadline = new RequestDeadline(connection)) {
            // Only a 200 whose content type is exactly "image/jpeg" is accepted. A type with
            // parameters, such as "image/jpeg; charset=binary", is refused.
            if (connection.getResponseCode() != 200 || !"image/jpeg".equals(connection.getContentType())) throw new IOException("Image unavailable");
            // The read goes through NativeApi.bounded with a limit of 600,001 bytes.
            return NativeApi.bounded(connection.getInputStream(), 600001);
        } finally {
            connection.disconnect();
        }
    }
    /**
     * Fetches the same club image without cookies or client headers, so the server sees an
     * anonymous request. It is not synchronized and touches no shared state, so it can run
     * alongside locked calls.
     */
    public byte[] clubPublicPhoto(String id) throws Exception {
        if (!id.matches("[a-f0-9]{32}")) throw new IOException("Invalid image");
        // The connection is opened directly rather than through connection(), so nothing is taken
        // from the cookie jar. The address is fixed apart from the checked id.
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://www.marketplace.example/app-api/platform-plus.php?action=club_image&id="
                        + id).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        // The timeouts set above are 10 seconds to connect and 15 seconds to read. The
        // RequestDeadline is still applied.
        try (RequestDeadline deadline = new RequestDeadline(connection)) {
            if (connection.getResponseCode() != 200
                    || !"image/jpeg".equals(connection.getContentType()))
                throw new IOException("Image unavailable");
            return NativeApi.bounded(connection.getInputStream(), 600001);
        } finally {
            connection.disconnect();
        }
    }


    /**
     * Asks the account script for a free analysis permit tied to a 32-character hex challenge, and
     * returns the permit text. Every failure uses the same message.
     */
    public synchronized String analysisPermit(String nonce, String language, String expectedOwner)
            throws Exception {
        // A bad nonce fails with the same message as a server failure, so callers see a single
        // kind of error.
        if (!nonce.matches("[a-f0-9]{32}")) throw new IOException("Membership service unavailable");
        JSONObject session = authenticationStatus(language);
        assertOwner(session, expectedOwner);
        JSONObject result = jsonOnce(
                "https://www.marketplace.example/app-api/account.php?action=analysis_permit&lang="
                        + Routes.language(language),
                new JSONObject().put("challenge", nonce), session.getString("csrf"));
        // The reply must mark the permit as free, and the permit must be one or more characters
        // from [A-Za-z0-9_-], a dot, then 64 lowercase hex characters.
        if (result.optInt("schema") != 1 || !result.optBoolean("free")
                || !result.optString("permit").matches("[A-Za-z0-9_-]+[.][a-f0-9]{64}"))
            throw new IOException("Membership service unavailable");
        return result.getString("permit");
    }
    /**
     * Requires an authenticated session whose profile username equals expectedOwner exactly, with
     * case counted. Otherwise it throws Rejected("login_required"). A null expectedOwner throws a
     * NullPointerException.
     */
    private void assertOwner(JSONObject session, String expectedOwner) throws Exception {
        // The check uses equals, unlike matchesAuthentication, which ignores case. So "Ann" does
        // not pass for a profile named "ann".
        if (!session.optBoolean("authenticated") || session.optJSONObject("profile") == null
                || !expectedOwner.equals(session.optJSONObject("profile").optString("username")))
            throw new NativeApi.Rejected("login_required");
    }

    /**
     * Reads selling capabilities with the current cookies and no session read or owner check.
     */
    public synchronized JSONObject sellingCapabilities(String language) throws Exception {
        return json("https://www.marketplace.example/app-api/selling.php?action=capabilities&lang=" + Routes.language(language), null, null);
    }


    /**
     * Creates or edits a listing request with a fresh session and returns the reply, which must
     * contain a request object.
     */
    public synchronized JSONObject submitSelling(JSONObject data, String language, String expectedOwner) throws Exception {
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        String endpoint = "selling.php?action=submit";
        // A non-empty request_id in the data sends the form to the merchant edit action. Otherwise
        // it goes to selling submit. Both endpoints are on connection()'s list.
        if (!data.optString("request_id").isEmpty()) endpoint = "merchant.php?action=edit";
        JSONObject result = json("https://www.marketplace.example/app-api/" + endpoint + "&lang=" + Routes.language(language), data, session.getString("csrf"));
        if (result.optInt("schema") != 1 || result.optJSONObject("request") == null) throw new IOException("Invalid request response");
        return result;
    }

    /**
     * Downloads a private listing image through the session cookies.
     */
    public synchronized byte[] listingPhoto(String id, String language, String expectedOwner) throws Exception {
        // The owner is checked before the id is validated, so a bad id still costs a session read
        // when the cache is stale.
        assertOwner(readSession(language), expectedOwner);
        if (!id.matches("[a-f0-9]{32}")) throw new IOException("Invalid private image");
        HttpsURLConnection connection = connection("https://www.marketplace.example/app-api/selling.php?action=image&lang=" + Routes.language(language) + "&id=" + id);
        try {
            if (connection.getResponseCode() != 200 || !"image/jpeg".equals(connection.getContentType())) throw new IOException("Private image unavailable");
            // The read goes through NativeApi.bounded with a limit of 800,000 bytes, once the
            // reply is confirmed as a 200 with type exactly "image/jpeg".
            return NativeApi.bounded(connection.getInputStream(), 800000);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the session without device restore or enrolment and makes the result the cached
     * session. Login, registration and club calls use it when they need the bare server state.
     */
    public synchronized JSONObject authenticationStatus(String language) throws Exception {
        JSONObject result = json(ENDPOINT + "?action=session&lang=" + Routes.language(language), null, null);
        // Same validity rule as session(): schema 1 and a CSRF token of 64 characters.
        if (result.optInt("schema") != 1 || result.optString("csrf").length() != 64) throw new IOException("Invalid account service");
        cachedSession = result;
        sessionChecked = SystemClock.elapsedRealtime();
        sessionLanguage = language;
        return result;
    }

    /**
     * Maps the envelope's "code" to 0 or 1, or to -1 for anything else. Only Integer or Long
     * values count, so 1 gives 1, 2 gives -1, and the string "1" or the double 1.0 give -1.
     */
    private static int authenticationCode(JSONObject envelope) {
        Object value = envelope.opt("code");
        // Strings and doubles are refused here instead of being coerced as optInt would.
        if (!(value instanceof Integer) && !(value instanceof Long)) return -1;
        long code = ((Number) value).longValue();
        // The long is narrowed to int only after it is known to be 0 or 1, so the cast cannot
        // overflow.
        return code == 0 || code == 1 ? (int) code : -1;
    }

    /**
     * Decides whether an authenticated session belongs to the identifier typed at login or
     * registration. The username always counts. For login only, a verified email also counts. Both
     * comparisons ignore case.
     */
    static boolean matchesAuthentication(JSONObject result, String identifier, boolean registration) {
        JSONObject profile = result.optJSONObject("profile");
        if (!result.optBoolean("authenticated") || profile == null) return false;
        // For example, "Ann" matches the username "ann".
        if (identifier.equalsIgnoreCase(profile.optString("username"))) return true;
        return !registration && profile.optBoolean("verified_email")
                && identifier.equalsIgnoreCase(profile.optString("email"));
    }

    /**
     * Logs in or registers through the website's user script, then checks that the new session
     * matches the identifier. Failures the caller must treat as unknown outcomes are wrapped in
     * AuthUnconfirmed. Clear refusals by the server come out as Rejected.
     */
    public synchronized JSONObject authenticate(boolean register, JSONObject data, String language) throws Exception {
        JSONObject status = authenticationStatus(language);
        // Native login must be reported as supported, and the session must not already be logged
        // in, before any credentials are sent.
        if (!status.optBoolean("native_auth_supported")) throw new NativeApi.Rejected("account_unavailable");
        // An existing login is refused with session_owner_changed rather than being replaced
        // silently.
        if (status.optBoolean("authenticated"))
            throw new NativeApi.Rejected("session_owner_changed");
        boolean registrationPending = false;
        JSONObject envelope;
        try {
            // The credential form is posted once to the user script with no CSRF token. The
            // register flag picks between reg and login.
            envelope = json(
                    "https://www.marketplace.example/index.php?m=user&c=Users&a="
                            + (register ? "reg" : "login") + "&lang=" + Routes.language(language),
                    data, null);
        } catch (Exception requestFailure) {
            // A failed request leaves it unknown whether the server received it, so serverAccepted
            // is false.
            throw new AuthUnconfirmed(false, requestFailure);
        }
        // Code 1 means accepted, 0 means refused, and -1 means an envelope that cannot be read.
        int code = authenticationCode(envelope);
        if (code < 0) throw new AuthUnconfirmed(false,
                new IOException("Invalid authentication envelope"));
        // A refusal uses the server's msg as the reason, or account_unavailable when there is
        // none.
        if (code == 0) throw new NativeApi.Rejected(envelope.optString("msg", "account_unavailable"));
        JSONObject details = envelope.optJSONObject("data");
        // A registration with data.status 2 is treated as pending. The session may then stay
        // logged out without an error.
        if (register && details != null && details.optInt("status", -1) == 2)
            registrationPending = true;
        // The old device record is cleared once the server has accepted the request, so the next
        // session() enrols the new account rather than restoring the previous one.
        DeviceSessionVault.clear(app);
        // The server accepted the request; any failure from here on only leaves the outcome unconfirmed.
        try {
            // Any exception in this block, including the owner mismatch below, reaches the caller
            // as AuthUnconfirmed(true, cause).
            JSONObject verified = authenticationStatus(language);
            if (verified.optBoolean("authenticated")) {
                // The typed username is trimmed before comparison, so " ann " matches the username
                // "ann".
                if (!matchesAuthentication(
                        verified, data.optString("username").trim(), register))
                    throw new NativeApi.Rejected("session_owner_changed");
                return verified;
            }
            if (!registrationPending)
                throw new IOException("Authentication session not confirmed");
            // A pending registration returns the anonymous session document marked with
            // registration_pending.
            return verified.put("registration_pending", true);
        } catch (Exception verificationFailure) {
            // serverAccepted is true because the server answered code 1 before this check failed.
            throw new AuthUnconfirmed(true, verificationFailure);
        }
    }

    /**
     * Asks the site to email a registration code. It refuses when native login is unsupported or a
     * user is already logged in.
     */
    public synchronized void sendCode(String email, String language) throws Exception {
        JSONObject status = authenticationStatus(language);
        if (!status.optBoolean("native_auth_supported")) throw new NativeApi.Rejected("account_unavailable");
        if (status.optBoolean("authenticated"))
            throw new NativeApi.Rejected("session_owner_changed");
        JSONObject envelope;
        try {
            // The form always sends type reg, scene 2 and an empty title, posted once without a
            // CSRF token.
            envelope = json("https://www.marketplace.example/index.php?m=user&c=Smtpmail&a=send_email&lang=" + Routes.language(language),
                    new JSONObject().put("email", email).put("title", "").put("type", "reg").put("scene", "2"),
                    null);
        } catch (Exception verificationFailure) {
            // A request failure leaves the delivery unknown, so it is reported as
            // DeliveryUnconfirmed instead of a refusal.
            throw new DeliveryUnconfirmed(verificationFailure);
        }
        int code = authenticationCode(envelope);
        // An envelope that cannot be read is reported as DeliveryUnconfirmed. Code 0 is a refusal
        // carrying the server's msg.
        if (code < 0) throw new DeliveryUnconfirmed(
                new IOException("Invalid verification envelope"));
        if (code == 0) throw new NativeApi.Rejected(envelope.optString("msg", "account_unavailable"));
    }

    /**
     * Fetches the captcha image for the login or registration form. Any cookies it sets are kept,
     * so the next authenticate() request carries them.
     */
    public synchronized byte[] captcha(boolean register, String language) throws Exception {
        // The t parameter is the current time in milliseconds, which gives each request a
        // different address and satisfies the [0-9]+ pattern in connection()'s list.
        HttpsURLConnection connection = connection("https://www.marketplace.example/index.php?m=api&c=Ajax&a=vertify&type=users_" + (register ? "reg" : "login") + "&lang=" + Routes.language(language) + "&t=" + System.currentTimeMillis());
        try {
            if (connection.getResponseCode() != 200 || connection.getContentType() == null || !connection.getContentType().startsWith("image/")) throw new IOException("Captcha unavailable");
            // Cookies are stored only after the status and image type pass. A refused reply does
            // not change the jar.
            remember(connection);
            return NativeApi.bounded(connection.getInputStream(), 200000);
        } finally {
            connection.disconnect();
        }
    }
    /**
     * Forgets the login on this device: the cookies, the cached session, and both the cookie and
     * device records. It takes the instance lock and then the cookie lock, in the same order as
     * calls that reach remember() through a synchronized method.
     */
    public synchronized void clear() {
        // Holding the cookie lock stops an unsynchronized reader such as businessCapabilities()
        // from building a Cookie header from a half-cleared jar.
        synchronized (cookies) {
            cookies.clear();
            cachedSession = null;
            sessionChecked = 0;
            AccountVault.clear(app);
            DeviceSessionVault.clear(app);
        }
    }
    /**
     * Registers for push messages as the expected owner, posting the caller's data once to the
     * push script.
     */
    public synchronized JSONObject pushWrite(String action, JSONObject data, String language, String expectedOwner) throws Exception {
        // Only "register" is accepted.
        if (!action.equals("register")) throw new IllegalArgumentException();
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        JSONObject result = json("https://www.marketplace.example/app-api/push.php?action=" + action, data, session.getString("csrf"));
        if (result.optInt("schema") != 1) throw new IOException("Invalid push service");
        return result;
    }
    /**
     * Reads a messenger view as the expected owner. Each entry of args becomes a URL-encoded query
     * parameter.
     */
    public synchronized JSONObject chatRead(String action, String language, String expectedOwner, JSONObject args) throws Exception {
        if (!java.util.Arrays.asList("rooms", "messages", "sellers", "delivery").contains(action)) throw new IllegalArgumentException();
        assertOwner(readSession(language), expectedOwner);
        StringBuilder url = new StringBuilder("https://www.marketplace.example/app-api/messenger.php?action=" + action + "&lang=" + Routes.language(language));
        for (java.util.Iterator<String> keys = args.keys(); keys.hasNext();) {
            String key = keys.next();
            // An argument other than room, after, before or nonce fails the whole call. Values
            // must be strings for getString.
            if (!java.util.Arrays.asList("room", "after", "before", "nonce").contains(key)) throw new IllegalArgumentException();
            url.append("&").append(key).append("=").append(URLEncoder.encode(args.getString(key), "UTF-8"));
        }
        JSONObject result = json(url.toString(), null, null);
        if (result.optInt("schema") != 1) throw new IOException("Invalid messenger");
        return result;
    }
    /**
     * Performs a messenger action as the owner, posting args once with the session's CSRF token.
     */
    public synchronized JSONObject chatWrite(String action, JSONObject args, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("accept", "open", "send", "read", "block", "report").contains(action)) throw new IllegalArgumentException();
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        JSONObject result = json("https://www.marketplace.example/app-api/messenger.php?action=" + action + "&lang=" + Routes.language(language), args, session.getString("csrf"));
        if (result.optInt("schema") != 1) throw new IOException("Invalid messenger");
        return result;
    }
    /**
     * Uploads a chat photo to a room and returns the reply, which must contain a media id of 32
     * hex characters.
     */
    public synchronized JSONObject chatUpload(String room, byte[] photo, String language, String expectedOwner) throws Exception {
        if (!room.matches("[a-f0-9]{32}")) throw new IOException("Invalid room");
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        String boundary = "obchat" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The room id goes first as a plain form field, then the photo part labelled image/jpeg.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"room\"\r\n\r\n" + room + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"chat.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(photo);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The 700,000-byte limit covers both parts and their framing.
        if (body.size() > 700000) throw new IOException("Invalid photo");
        HttpsURLConnection connection = connection("https://www.marketplace.example/app-api/messenger.php?action=upload&lang=" + Routes.language(language));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.size());
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("X-CSRF-Token", session.getString("csrf"));
            try (OutputStream stream = connection.getOutputStream()) { body.writeTo(stream); }
            int code = connection.getResponseCode(); remember(connection);
            if (connection.getContentType() == null || !connection.getContentType().startsWith("application/json")) throw new IOException("Messenger unavailable");
            JSONObject result = new JSONObject(new String(NativeApi.bounded(code >= 400 ? connection.getErrorStream() : connection.getInputStream(), 65536), StandardCharsets.UTF_8));
            if (code != 200) throw new NativeApi.Rejected(result.optString("error", "chat_unavailable"));
            if (result.optJSONObject("media") == null || !result.getJSONObject("media").optString("id").matches("[a-f0-9]{32}")) throw new IOException("Invalid media");
            return result;
        } finally { connection.disconnect(); }
    }
    /**
     * Fetches the thumbnail version of a chat photo.
     */
    public synchronized byte[] chatPhoto(String id, String language, String expectedOwner) throws Exception {
        return chatPhoto(id, language, expectedOwner, false);
    }
    /**
     * Downloads a chat photo through the session cookies. When full is false the URL asks for
     * thumb=1, otherwise thumb=0.
     */
    public synchronized byte[] chatPhoto(String id, String language, String expectedOwner,
            boolean full) throws Exception {
        if (!id.matches("[a-f0-9]{32}")) throw new IOException("Invalid photo");
        assertOwner(readSession(language), expectedOwner);
        // The id was checked as 32 hex characters before it is placed in the URL.
        HttpsURLConnection connection = connection("https://www.marketplace.example/app-api/messenger.php?action=image&lang=" + Routes.language(language) + "&id=" + id + "&thumb=" + (full ? "0" : "1"));
        try { if (connection.getResponseCode() != 200 || !"image/jpeg".equals(connection.getContentType())) throw new IOException("Private image unavailable"); return NativeApi.bounded(connection.getInputStream(), 800000); }
        finally { connection.disconnect(); }
    }

    /**
     * Uploads a profile picture to the commerce script and returns the reply, which must contain
     * the updated profile.
     */
    public synchronized JSONObject avatar(byte[] photo, String language, String expectedOwner) throws Exception {
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        String boundary = "oblisting" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"item.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(photo);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Same whole-body limit as upload(): 700,000 bytes including framing.
        if (body.size() > 700000) throw new IOException("Invalid photo");
        HttpsURLConnection connection = connection("https://www.marketplace.example/app-api/commerce.php?action=avatar&lang=" + Routes.language(language));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.size());
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("X-CSRF-Token", session.getString("csrf"));
            try (OutputStream stream = connection.getOutputStream()) { body.writeTo(stream); }
            int code = connection.getResponseCode(); remember(connection);
            JSONObject result = new JSONObject(new String(NativeApi.bounded(code >= 400 ? connection.getErrorStream() : connection.getInputStream(), 65536), StandardCharsets.UTF_8));
            if (code != 200) throw new NativeApi.Rejected(result.optString("error", "account_unavailable"));
            if (result.optInt("schema") != 1 || result.optJSONObject("profile") == null) throw new IOException("Invalid upload response");
            // Dropping the cache makes the next readSession() fetch the profile with the new
            // picture. The timestamp does not need resetting because readSession() first checks
            // for null.
            cachedSession = null;
            return result;
        } finally { connection.disconnect(); }
    }

    /**
     * Updates the profile or authorizes a request, posting args once, and drops the cached session
     * after success.
     */
    public synchronized JSONObject platformWrite(String action, JSONObject args, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("profile", "authorize_request").contains(action)) throw new IllegalArgumentException();
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        JSONObject result = json("https://www.marketplace.example/app-api/commerce.php?action=" + action + "&lang=" + Routes.language(language), args, session.getString("csrf"));
        // Profile must return a profile object. authorize_request must return ok set to true.
        if (result.optInt("schema") != 1 || (action.equals("profile") && result.optJSONObject("profile") == null) || (action.equals("authorize_request") && !result.optBoolean("ok"))) throw new IOException("Invalid profile");
        // The cache is dropped only after the reply passes its checks. A failure leaves the cached
        // session as it was.
        cachedSession = null;
        return result;
    }
    /**
     * Reads one activity list with the current cookies and no owner check. The reply must contain
     * an items array.
     */
    public synchronized JSONObject marketRead(String action, String language) throws Exception {
        if (!java.util.Arrays.asList("history", "following", "merchants", "published", "sold", "bought").contains(action)) throw new IllegalArgumentException();
        JSONObject result = json("https://www.marketplace.example/app-api/market.php?action=" + action + "&lang=" + Routes.language(language), null, null);
        if (result.optInt("schema") != 1 || result.optJSONArray("items") == null) throw new IOException("Invalid activity response");
        return result;
    }
    /**
     * Records a visit, clears history or follows, as the owner. The reply must carry ok set to
     * true.
     */
    public synchronized JSONObject marketWrite(String action, JSONObject args, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("visit", "clear_history", "follow").contains(action)) throw new IllegalArgumentException();
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        JSONObject result = json("https://www.marketplace.example/app-api/market.php?action=" + action + "&lang=" + Routes.language(language), args, session.getString("csrf"));
        if (result.optInt("schema") != 1 || !result.optBoolean("ok")) throw new IOException("Invalid activity response");
        return result;
    }
    /**
     * Reads merchant views. Capabilities needs no owner, while the rest check the cached or
     * refreshed session.
     */
    public synchronized JSONObject merchantRead(String action, JSONObject args, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("capabilities", "editor", "editor_for_item", "status", "follow_status",
                "price_status").contains(action)) throw new IllegalArgumentException();
        // Only the capabilities read may be made without a login.
        if (!action.equals("capabilities")) assertOwner(readSession(language), expectedOwner);
        StringBuilder url = new StringBuilder("https://www.marketplace.example/app-api/merchant.php?action=" + action + "&lang=" + Routes.language(language));
        for (java.util.Iterator<String> keys = args.keys(); keys.hasNext();) { String key = keys.next(); if (!java.util.Arrays.asList("id", "nonce", "listing_id").contains(key)) throw new IllegalArgumentException(); url.append("&").append(key).append("=").append(URLEncoder.encode(args.getString(key), "UTF-8")); }
        JSONObject result = json(url.toString(), null, null);
        // A schema mismatch is reported as Rejected("intake_upgrade_required"), not as an
        // IOException, so callers can treat it as a version mismatch.
        if (result.optInt("schema") != 1) throw new NativeApi.Rejected("intake_upgrade_required");
        return result;
    }
    /**
     * Checks, attaches or unlinks variants as the owner. The reply must carry ok set to true.
     */
    public synchronized JSONObject variantWrite(String action, JSONObject args, String language,
            String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("check", "attach", "unlink").contains(action))
            throw new IllegalArgumentException();
        JSONObject session = session(language);
        assertOwner(session, expectedOwner);
        JSONObject result = json("https://www.marketplace.example/app-api/variants.php?action=" + action
                + "&lang=" + Routes.language(language), args, session.getString("csrf"));
        if (result.optInt("schema") != 1 || !result.optBoolean("ok"))
            throw new IOException("Invalid variant response");
        return result;
    }
    /**
     * Sets a price or follows as the owner, checking only the reply's schema.
     */
    public synchronized JSONObject merchantWrite(String action, JSONObject args, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("price", "follow").contains(action)) throw new IllegalArgumentException();
        JSONObject session = session(language); assertOwner(session, expectedOwner);
        JSONObject result = json("https://www.marketplace.example/app-api/merchant.php?action=" + action + "&lang=" + Routes.language(language), args, session.getString("csrf"));
        if (result.optInt("schema") != 1) throw new IOException("Invalid merchant response");
        return result;
    }

    /**
     * Reads the merchant desk as the owner, with filter, q and page as the only allowed query
     * arguments.
     */
    public synchronized JSONObject deskRead(String action, JSONObject args, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("workbench", "inventory", "orders").contains(action)) throw new IllegalArgumentException();
        assertOwner(readSession(language), expectedOwner);
        StringBuilder url = new StringBuilder("https://www.marketplace.example/app-api/merchant-desk.php?action=" + action + "&lang=" + Routes.language(language));
        for (java.util.Iterator<String> keys = args.keys(); keys.hasNext();) { String key = keys.next(); if (!java.util.Arrays.asList("filter", "q", "page").contains(key)) throw new IllegalArgumentException(); url.append("&").append(key).append("=").append(URLEncoder.encode(args.getString(key), "UTF-8")); }
        JSONObject result = json(url.toString(), null, null);
        // A schema mismatch becomes Rejected("upgrade_unavailable"), in the same way as
        // merchantRead.
        if (result.optInt("schema") != 1) throw new NativeApi.Rejected("upgrade_unavailable");
        // The workbench view must contain a workbench object, and the inventory and orders views
        // an items array.
        if ((action.equals("workbench") && result.optJSONObject("workbench") == null) || (!action.equals("workbench") && result.optJSONArray("items") == null)) throw new IOException("Invalid workspace response");
        return result;
    }

    /**
     * Changes visibility, ships or responds on the desk as the owner. The reply must contain a
     * result object.
     */
    public synchronized JSONObject deskWrite(String action, JSONObject args, String language, String expectedOwner) throws Exception {
        if (!java.util.Arrays.asList("visibility", "ship", "respond").contains(action)) throw new IllegalArgumentException();
        JSONObject session = session(language); assertOwner(session, expectedOwner);
        JSONObject result = json("https://www.marketplace.example/app-api/merchant-desk.php?action=" + action + "&lang=" + Routes.language(language), args, session.getString("csrf"));
        if (result.optInt("schema") != 1 || result.optJSONObject("result") == null) throw new IOException("Invalid workspace response");
        return result;
    }
    /**
     * Reads business capabilities with the current cookies. It is not synchronized and never
     * touches the session cache, only the cookie map under its own lock.
     */
    public JSONObject businessCapabilities() throws Exception {
        return json("https://www.marketplace.example/app-api/business.php?action=capabilities", null, null);
    }
}
