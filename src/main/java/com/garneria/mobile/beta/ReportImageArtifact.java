/*
 * Fetches a server-rendered report image in two steps: metadata() checks the id and access token,
 * requests a JSON manifest and validates it into a Meta, and download() then fetches the PNG named
 * by that Meta's artifact id into the app cache. The download streams into a uniquely named .part
 * file while hashing it. It then checks the length, SHA-256, PNG signature and decoded dimensions
 * against the Meta before renaming the file to .png. Both requests are built by connection() and
 * go through status(), so HTTP 409 and 202 surface as Changed and Pending. requestedRevision()
 * pulls a revision hint out of another response so it can be passed to metadata().
 */
package com.garneria.mobile.beta;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportImageArtifact {
    static final String SCHEMA = "garneria-report-image-1";
    /**
     * Caps both the manifest's declared byte count and the bytes actually streamed; 16 * 1024 *
     * 1024 = 16,777,216.
     */
    static final int MAX_BYTES = 16 * 1024 * 1024;
    static final int MAX_HEIGHT = 65535;

    /**
     * Thrown on a language or revision mismatch in the manifest and on HTTP 409, so callers can
     * tell a stale request from a hard failure.
     */
    static final class Changed extends IOException {
        Changed() { super("Report image revision changed"); }
    }

    /**
     * Thrown when the manifest state is "pending" and when the file request answers 202.
     */
    static final class Pending extends IOException {
        Pending() { super("Report image is being prepared"); }
    }

    /**
     * Built only when every manifest check passes; any failure throws, so a constructed Meta can
     * be trusted by download() for its expected values.
     */
    static final class Meta {
        final String id, language, title, artifact, document, imageSha;
        final int revision, photos, width, height, bytes;

        Meta(JSONObject value, String expectedId, String expectedLanguage, int revision) throws Exception {
            if (!SCHEMA.equals(value.optString("schema")) || !expectedId.equals(value.optString("id"))) {
                throw new IOException("Invalid report image manifest");
            }
            // Checked before the ready test so a pending manifest raises Pending rather than the
            // generic unavailable error.
            if ("pending".equals(value.optString("state"))) throw new Pending();
            if (!"ready".equals(value.optString("state")) || !"redacted_full".equals(value.optString("privacy"))) {
                throw new IOException("Report image unavailable");
            }
            id = expectedId;
            language = value.optString("language");
            this.revision = integer(value, "report_revision", 1, 24);
            // A requested revision of 0 accepts whatever the server reports; requesting 3 when the
            // manifest says 4 throws Changed.
            if (!expectedLanguage.equals(language) || (revision > 0 && this.revision != revision))
                throw new Changed();
            artifact = hex(value, "artifact_id");
            document = hex(value, "document_sha256");
            photos = integer(value, "photos_submitted", 0, 30);
            if (integer(value, "photos_rendered", 0, 30) != photos) throw new IOException("Incomplete report image");
            JSONObject image = value.getJSONObject("image");
            if (!"image/png".equals(image.optString("mime"))) throw new IOException("Invalid report image type");
            imageSha = hex(image, "sha256");
            width = integer(image, "width", 320, 2048);
            height = integer(image, "height", 320, MAX_HEIGHT);
            bytes = integer(image, "bytes", 32, MAX_BYTES);
            // The per-axis limits alone would allow 2048 x 65535 pixels, about 134 million; this
            // cap means a 2048-wide image can be at most 35156 tall.
            if ((long) width * height > 72_000_000L) throw new IOException("Report image dimensions exceed limit");
            JSONArray sections = value.optJSONArray("sections");
            if (sections == null || sections.length() < 1 || sections.length() > 32)
                throw new IOException("Invalid report image sections");
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < sections.length(); index++) {
                String section = sections.optString(index);
                // Each name is a lowercase letter plus up to 47 more characters; a repeated name
                // fails because seen.add returns false.
                if (!section.matches("[a-z][a-z0-9_-]{0,47}") || !seen.add(section))
                    throw new IOException("Invalid report image section");
            }
            title = ShareStudio.clean(value.optString("title", "GARNERIA"));
        }
    }

    /**
     * Only a boxed Integer passes, so a JSON value such as 3.0 or "3", or one too large for an
     * int, is rejected rather than converted.
     */
    static int integer(JSONObject value, String name, int min, int max) throws IOException {
        Object item = value.opt(name);
        if (!(item instanceof Integer) || (Integer) item < min || (Integer) item > max)
            throw new IOException("Invalid report image value");
        return (Integer) item;
    }

    static String hex(JSONObject value, String name) throws IOException {
        // A missing key yields "" from optString, which fails the pattern; uppercase hex is
        // rejected too.
        String item = value.optString(name);
        if (!item.matches("[a-f0-9]{64}")) throw new IOException("Invalid report image fingerprint");
        return item;
    }

    /**
     * Returns 0 when any level is missing or the value is outside 1..24, which metadata() treats
     * as no pinned revision.
     */
    static int requestedRevision(JSONObject response) {
        JSONObject result = response.optJSONObject("result");
        JSONObject continuation = result == null ? null : result.optJSONObject("continuation");
        Object value = continuation == null ? null : continuation.opt("revision");
        return value instanceof Integer && (Integer) value >= 1 && (Integer) value <= 24 ? (Integer) value : 0;
    }

    static Meta metadata(String id, String access, String language, int revision) throws Exception {
        identity(id, access);
        String selected = Routes.language(language);
        // The language must already be in the form Routes.language returns; it is not silently
        // replaced.
        if (!selected.equals(language) || revision < 0 || revision > 24)
            throw new IOException("Invalid report image request");
        String url = "https://api.reports.example/app-review.php?api=report-image-meta&id=" + id + "&lang="
                + selected + (revision > 0 ? "&revision=" + revision : "");
        HttpsURLConnection connection = connection(url, access);
        try {
            int status = connection.getResponseCode();
            // A 202 skips status() so its body is still parsed, and Meta turns a "pending" state
            // into Pending.
            if (status != 200 && status != 202) status(status);
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, so "application/json;
            // charset=utf-8" passes.
            if (type == null || !"application/json".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Invalid report image manifest type");
            // The body is read through NativeApi.bounded with a 64 KiB limit before parsing.
            byte[] body = NativeApi.bounded(connection.getInputStream(), 65536);
            return new Meta(new JSONObject(new String(body, StandardCharsets.UTF_8)), id, selected, revision);
        } finally {
            connection.disconnect();
        }
    }

    static File download(MainActivity activity, Meta expected, String access) throws Exception {
        identity(expected.id, access);
        // Canonical so the later parent comparison on the partial file compares like with like.
        File directory = new File(activity.getCacheDir(), "shared-cards").getCanonicalFile();
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Report image cache unavailable");
        if (!directory.isDirectory()) throw new IOException("Invalid report image cache");
        // Needs twice the image size plus MAX_BYTES free; for 1,000,000 bytes that is 18,777,216.
        if (directory.getUsableSpace() < (long) expected.bytes * 2L + MAX_BYTES)
            throw new IOException("Report image storage unavailable");
        // A random name lets concurrent downloads coexist; createNewFile fails if the name is
        // already taken.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        File partial = new File(directory, nonce + ".part");
        File finalFile = new File(directory, nonce + ".png");
        if (!partial.getCanonicalFile().getParentFile().equals(directory) || !partial.createNewFile() || finalFile.exists())
            throw new IOException("Report image cache conflict");
        HttpsURLConnection connection = null;
        try {
            String url = "https://api.reports.example/app-review.php?api=report-image-file&id="
                    + expected.id + "&artifact=" + expected.artifact;
            connection = connection(url, access);
            // Unlike metadata(), a 202 here goes through status() and throws Pending.
            status(connection.getResponseCode());
            String type = connection.getContentType();
            if (type == null || !"image/png".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Invalid report image type");
            long declared = connection.getContentLengthLong();
            // A length of -1 means none was declared, leaving the streamed count as the only size
            // check.
            if (declared >= 0 && declared != expected.bytes) throw new IOException("Report image length changed");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Checked between reads so a cancelled thread stops early; the catch below
                    // removes the partial file.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    total += read;
                    // Checking after each read keeps total within MAX_BYTES plus one buffer, so
                    // the int cannot overflow.
                    if (total > expected.bytes || total > MAX_BYTES) throw new IOException("Report image exceeds limit");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                output.flush();
                // Forces the bytes to disk before they are verified and the file is renamed.
                output.getFD().sync();
            }
            // hex(byte[]) produces lowercase digits, matching the format hex(JSONObject, String)
            // enforced on the manifest.
            if (total != expected.bytes || !expected.imageSha.equals(hex(digest.digest())))
                throw new IOException("Report image fingerprint changed");
            // The first eight bytes must be the PNG file signature.
            try (DataInputStream header = new DataInputStream(new FileInputStream(partial))) {
                if (header.readLong() != 0x89504e470d0a1a0aL) throw new IOException("Invalid PNG report image");
            }
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            // Bounds-only decoding reads just the header; if decoding fails, outWidth and
            // outHeight are not the expected values and the check throws.
            BitmapFactory.decodeFile(partial.getPath(), dimensions);
            if (dimensions.outWidth != expected.width || dimensions.outHeight != expected.height)
                throw new IOException("Report image dimensions changed");
            // The rename happens only after every check, so a .png in this directory has passed
            // them all.
            if (!partial.renameTo(finalFile)) throw new IOException("Report image cache finalization failed");
            // If resolving the share URI throws, the catch also deletes the already-renamed file.
            ShareProvider.resolve(activity, Uri.parse("content://" + activity.getPackageName()
                    + ".share/" + finalFile.getName()));
            connection.disconnect();
            return finalFile;
        } catch (Throwable error) {
            if (connection != null) connection.disconnect();
            partial.delete();
            finalFile.delete();
            throw error;
        }
    }

    static void identity(String id, String access) throws IOException {
        // The id must be 32 and the access token 64 lowercase hex characters before either is
        // placed in a URL or header.
        if (!id.matches("[a-f0-9]{32}") || !access.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid report image access");
    }

    static HttpsURLConnection connection(String url, String access) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx reaches status() and becomes the generic unavailable error.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept", "application/json, image/png");
        connection.setRequestProperty("X-Orbuy-Access", access);
        connection.setRequestProperty("X-Orbuy-Market", "HK_OVERSEAS");
        connection.setRequestProperty("X-Orbuy-Package", "com.garneria.mobile.beta");
        connection.setRequestProperty("User-Agent", "GARNERIA-Native/0.31.15");
        return connection;
    }

    /**
     * Maps HTTP codes to specific exceptions; only 200 returns normally.
     */
    static void status(int status) throws IOException {
        if (status == 404) throw new NativeApi.Rejected("record_unavailable");
        if (status == 429) throw new NativeApi.Rejected("rate_limited");
        if (status == 409) throw new Changed();
        if (status == 202) throw new Pending();
        if (status != 200) throw new IOException("Report image temporarily unavailable");
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 turns a negative byte into 0..255, so -1 becomes "ff" and each byte
        // gives exactly two digits.
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }

    private ReportImageArtifact() {}
}
