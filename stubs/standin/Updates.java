package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): the update server and the exchange-rate service.
 * www.garneria.com/app-updates/android.json names the newest release; www.store.example serves
 * its APK (with ETag and byte ranges, so a download can resume) and its theme, whose sha256 the
 * catalogue carries. The APK is a stand-in archive built here, not an installable build of the
 * app. api.frankfurter.dev/v2/rates answers any base and quotes from an in-memory table of
 * reference rates, dated today.
 */
final class Updates {
    static final int VERSION_CODE = 111;
    static final String VERSION_NAME = "0.32.0";
    static final String APK_PATH = "/app-updates/garneria-" + VERSION_NAME + ".apk";
    static final String THEME_PATH = "/app-updates/theme-3.css";
    static byte[] apk;
    static byte[] theme;
    /** Units per euro, as a reference-rate table gives them. */
    private static final Map<String, String> PER_EURO = new LinkedHashMap<>();

    private Updates() {
    }

    static void register() throws Exception {
        theme = (":root{--stand-in-theme:3}\n/* Theme 3 from the backend stand-in: the colours the app"
                + " already bundles, served so the catalogue can name a real file and hash. */\n")
                .getBytes(StandardCharsets.UTF_8);
        apk = archive();
        String[] rates = {"EUR", "1", "CNY", "7.6512", "HKD", "8.1903", "USD", "1.0532", "GBP", "0.8321", "TWD", "34.187", "JPY", "162.41"};
        for (int i = 0; i < rates.length; i += 2) PER_EURO.put(rates[i], rates[i + 1]);
        Backend.route("/app-updates/android.json", Updates::catalog);
        Backend.route(APK_PATH, exchange -> download(exchange, apk, "application/vnd.android.package-archive"));
        Backend.route(THEME_PATH, exchange -> download(exchange, theme, "text/css"));
        Backend.route("/v2/rates", Updates::rates);
    }

    /** A zip laid out like an APK, holding a note of what it stands for; stored, not compressed. */
    private static byte[] archive() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.setLevel(Deflater.NO_COMPRESSION);
            zip.putNextEntry(new ZipEntry("META-INF/STAND-IN.txt"));
            StringBuilder note = new StringBuilder("GARNERIA " + VERSION_NAME + " (version code " + VERSION_CODE
                    + ") for com.garneria.mobile.beta.\nThis archive comes from the backend stand-in: it lets the"
                    + " app's download, resume and sha256 checks run, but it is not a signed build.\n");
            while (note.length() < 2048) note.append("release notes: see android.json\n");
            zip.write(note.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    private static void catalog(Exchange exchange) throws Exception {
        String store = "https://www.store.example";
        exchange.json(new JSONObject().put("schema", 1).put("package", "com.garneria.mobile.beta")
                .put("version_code", VERSION_CODE).put("version_name", VERSION_NAME)
                .put("apk_url", store + APK_PATH).put("apk_sha256", sha256(apk))
                .put("theme_version", 3).put("theme_url", store + THEME_PATH).put("theme_sha256", sha256(theme))
                .put("release_notes", new JSONObject().put("en", "Stand-in release " + VERSION_NAME)
                        .put("cn", "替身版本 " + VERSION_NAME).put("zh", "替身版本 " + VERSION_NAME)
                        .put("es", "Versión sustituta " + VERSION_NAME).put("fr", "Version de substitution " + VERSION_NAME)
                        .put("de", "Platzhalter-Version " + VERSION_NAME)));
    }

    /** Serves the whole file, or from "Range: bytes=n-" on while If-Range still names its ETag. */
    private static void download(Exchange exchange, byte[] file, String type) throws Exception {
        String etag = "\"" + sha256(file) + "\"";
        exchange.http.getResponseHeaders().set("ETag", etag);
        exchange.http.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.header("Range");
        String ifRange = exchange.header("If-Range");
        if (range.matches("bytes=\\d+-") && (ifRange.isEmpty() || ifRange.equals(etag))) {
            long start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= file.length) {
                exchange.http.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                exchange.send(416, type, new byte[0]);
                return;
            }
            exchange.http.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
            exchange.send(206, type, Arrays.copyOfRange(file, (int) start, file.length));
            return;
        }
        exchange.send(200, type, file);
    }

    /** Frankfurter's v2 rows: one {base, quote, rate, date} per quote, rates crossed through the euro. */
    private static void rates(Exchange exchange) throws Exception {
        String base = exchange.arg("base").isEmpty() ? "EUR" : exchange.arg("base");
        String quotes = exchange.arg("quotes").isEmpty() ? String.join(",", PER_EURO.keySet()) : exchange.arg("quotes");
        if (!PER_EURO.containsKey(base)) throw new Exchange.Refusal(404, "unknown_base");
        JSONArray rows = new JSONArray();
        for (String quote : quotes.split(",")) {
            if (!PER_EURO.containsKey(quote)) throw new Exchange.Refusal(404, "unknown_quote");
            if (quote.equals(base)) continue;
            BigDecimal rate = new BigDecimal(PER_EURO.get(quote)).divide(new BigDecimal(PER_EURO.get(base)), new MathContext(6));
            rows.put(new JSONObject().put("base", base).put("quote", quote).put("rate", rate)
                    .put("date", LocalDate.now(ZoneOffset.UTC).toString()));
        }
        exchange.send(200, "application/json", rows.toString().getBytes(StandardCharsets.UTF_8));
    }
}
