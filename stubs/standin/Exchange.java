/*
 * Wraps one HttpExchange for a handler. The constructor reads the whole body at once, drops any
 * port from the Host header and decodes the raw query. It fills form from a urlencoded body, or
 * splits a multipart body on its boundary into text fields in form and file parts in parts, and
 * splits each Cookie header into name/value pairs. Handlers read fields through arg, which prefers
 * the form over the query. They answer through send, whose answered flag turns any later send,
 * json or fail into a no-op, so only the first reply reaches the client.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): one request, read whole, with its query, form or
 * multipart fields and cookies, and the helpers that answer it.
 */
public final class Exchange {
    /** Thrown by a handler to refuse with an HTTP status and a reason the app shows. */
    public static final class Refusal extends Exception {
        final int status;

        public Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    /** One multipart part. */
    public static final class Part {
        public final String filename;
        public final String type;
        public final byte[] body;

        Part(String filename, String type, byte[] body) {
            this.filename = filename;
            this.type = type;
            this.body = body;
        }
    }

    public final HttpExchange http;
    public final String method;
    public final String host;
    public final Map<String, String> query;
    public final Map<String, String> form = new LinkedHashMap<>();
    public final Map<String, java.util.List<Part>> parts = new LinkedHashMap<>();
    public final Map<String, String> cookies = new HashMap<>();
    public final byte[] body;
    private boolean answered;

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        method = http.getRequestMethod();
        String hostHeader = http.getRequestHeaders().getFirst("Host");
        host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
        query = decode(http.getRequestURI().getRawQuery());
        try (InputStream in = http.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = header("Content-Type");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(decode(new String(body, StandardCharsets.UTF_8)));
        } else if (type.startsWith("multipart/form-data")) {
            multipart(type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }
        for (String line : http.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String pair : line.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private void multipart(String boundary) {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, marker, 0);
        while (at >= 0) {
            int start = at + marker.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, marker, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headers.replaceFirst("(?s).*?(?<![\\w-])name=\"([^\"]*)\".*", "$1");
            String filename = headers.contains("filename=") ? headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1") : null;
            String type = headers.matches("(?is).*content-type:.*")
                    ? headers.replaceFirst("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : "";
            if (filename == null) form.put(name, new String(content, StandardCharsets.UTF_8));
            else parts.computeIfAbsent(name, k -> new java.util.ArrayList<>()).add(new Part(filename, type, content));
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    public String header(String name) {
        String value = http.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** A field from the form, else the query; "" when absent. */
    public String arg(String name) {
        String value = form.get(name);
        if (value == null) value = query.get(name);
        return value == null ? "" : value;
    }

    public String action() {
        return arg("action");
    }

    public void setCookie(String name, String value) {
        http.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; Secure; HttpOnly");
    }

    public void send(int status, String type, byte[] data) throws IOException {
        if (answered) return;
        answered = true;
        http.getResponseHeaders().set("Content-Type", type);
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }

    /** Answers JSON; schema 1 is added unless the reply sets its own. */
    public void json(int status, JSONObject reply) throws Exception {
        if (!reply.has("schema")) reply.put("schema", 1);
        send(status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void json(JSONObject reply) throws Exception {
        json(200, reply);
    }

    void fail(int status, String reason) {
        try {
            json(status, new JSONObject().put("error", reason == null ? "server_error" : reason));
        } catch (Exception ignored) {
        }
    }
}
