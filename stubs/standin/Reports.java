package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): the AI cases and api.reports.example's
 * app-review.php. A case holds the photos sent to it (AiService's submission, then supplements),
 * its receipt and the access tokens the receipt registered. Each revision waits QUEUED_MS, is
 * "analysed" for ANALYZING_MS and then gets its report. No package here can judge photos, so the
 * report is a plain stand-in's work: it restates what the case received (each photo's size,
 * label and source, the category the labels point to, the time) and says so. Also served: the
 * archived revisions, the media list and the photos as submitted, corrections (kept as pending),
 * and the report image, a PNG of the case's photos drawn under a header band.
 */
final class Reports {
    static final long QUEUED_MS = 1000;
    static final long ANALYZING_MS = 1000;
    static final int MAX_PHOTOS = 30;
    private static final Map<String, Case> CASES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> ARTIFACTS = new ConcurrentHashMap<>();

    /** One photo as it arrived. */
    static final class Photo {
        final byte[] jpeg;
        final String label;
        final String source;
        final String seconds;
        final long received = System.currentTimeMillis();

        Photo(byte[] jpeg, String label, String source, String seconds) {
            this.jpeg = jpeg;
            this.label = label;
            this.source = source;
            this.seconds = seconds;
        }
    }

    /** One AI case. Guarded by its own lock. */
    static final class Case {
        final String id = Sessions.hex(16);
        final String receipt = Sessions.hex(32);
        final String owner;
        final String email;
        final String lang;
        final boolean advice;
        final List<Photo> photos = new ArrayList<>();
        final Map<String, Long> access = new LinkedHashMap<>();
        /** The report of each finished revision, revision 1 first. */
        final List<JSONObject> reports = new ArrayList<>();
        final Map<String, Integer> supplements = new LinkedHashMap<>();
        final Map<String, JSONObject> feedback = new LinkedHashMap<>();
        int revision = 1;
        long submitted = System.currentTimeMillis();

        Case(String owner, String email, String lang, boolean advice) {
            this.owner = owner;
            this.email = email;
            this.lang = lang;
            this.advice = advice;
        }

        /** Moves the current revision along with the time; a finished one gets its report once. */
        String status() throws Exception {
            long age = System.currentTimeMillis() - submitted;
            if (age < QUEUED_MS) return "queued";
            if (age < QUEUED_MS + ANALYZING_MS) return "analyzing";
            if (reports.size() < revision) reports.add(report(this));
            return "analyzed";
        }
    }

    private Reports() {
    }

    static void register() {
        Backend.route("/app-review.php", Reports::review);
    }

    /** Opens a case for the submission AiService accepted. */
    static Case open(String owner, String email, String lang, boolean advice, List<Photo> photos) {
        Case opened = new Case(owner, email, lang, advice);
        opened.photos.addAll(photos);
        CASES.put(opened.id, opened);
        return opened;
    }

    /** The photos of a multipart upload (photo_count, then photo_i, label_i, source_i, seconds_i). */
    static List<Photo> photos(Exchange exchange, int room) throws Exchange.Refusal {
        int count;
        try {
            count = Integer.parseInt(exchange.arg("photo_count"));
        } catch (NumberFormatException error) {
            throw new Exchange.Refusal(400, "photo_required");
        }
        if (count < 1) throw new Exchange.Refusal(400, "photo_required");
        if (count > room) throw new Exchange.Refusal(409, "case_photo_limit");
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            List<Exchange.Part> parts = exchange.parts.get("photo_" + i);
            byte[] jpeg = parts == null ? new byte[0] : parts.get(0).body;
            String label = exchange.arg("label_" + i);
            String source = exchange.arg("source_" + i);
            if (jpeg.length < 4 || jpeg.length > 600 * 1024 || (jpeg[0] & 255) != 0xff || (jpeg[1] & 255) != 0xd8
                    || !label.isEmpty() && !AiService.LABELS.contains(label)
                    || !source.equals("photo") && !source.equals("video_frame"))
                throw new Exchange.Refusal(400, "invalid_photo");
            photos.add(new Photo(jpeg, label, source, exchange.arg("seconds_" + i)));
        }
        return photos;
    }

    private static String time(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis));
    }

    /** The stand-in's report of a case's current revision: what it received, and that nothing was judged. */
    static JSONObject report(Case c) throws Exception {
        JSONArray details = new JSONArray();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < c.photos.size(); i++) {
            Photo photo = c.photos.get(i);
            labels.add(photo.label);
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(photo.jpeg));
            details.put(new JSONObject().put("image", "照片" + (i + 1))
                    .put("part", AiService.label(c.lang, photo.label.isEmpty() ? "自动判断" : photo.label))
                    .put("detail", "JPEG" + (picture == null ? "" : " " + picture.getWidth() + " × " + picture.getHeight())
                            + ", " + (photo.jpeg.length + 1023) / 1024 + " KB, "
                            + (photo.source.equals("video_frame") ? "a video frame at " + photo.seconds + " s" : "a photo")
                            + ", received " + time(photo.received) + "."));
        }
        String category = labels.contains("鞋底") ? "shoes"
                : labels.contains("拉链") || labels.contains("内衬") || labels.contains("五金") ? "bags" : "unknown";
        JSONArray next = new JSONArray();
        for (String label : AiService.LABELS.subList(1, AiService.LABELS.size()))
            if (!labels.contains(label) && next.length() < 3) next.put(AiService.label(c.lang, label));
        JSONObject customer = new JSONObject()
                .put("identity", new JSONObject().put("brand", "").put("model_display", "")
                        .put("appearance_description", c.photos.size() + " photos received · category from their labels: " + category)
                        .put("model_note", "Backend stand-in report: built only from what was sent, revision " + c.revision + "."))
                .put("summary", new JSONObject().put("photos", c.photos.size()))
                .put("authenticity", new JSONObject().put("state", "partial_evidence").put("message",
                        "This report comes from the backend stand-in, which cannot judge photos. It lists the "
                                + c.photos.size() + " photos this case received up to " + time(c.submitted)
                                + " and how they were labelled. It gives no opinion on the item."))
                .put("visible_details", details).put("next_photos", next)
                .put("retrieval", new JSONObject().put("message", "No sources were searched: the stand-in has none."));
        return new JSONObject().put("customer_report_version", "garneria-customer-report-2").put("customer_report", customer)
                .put("category", category).put("revision", c.revision).put("generated_at", Instant.now().toString());
    }

    private static void review(Exchange exchange) throws Exception {
        String api = exchange.arg("api");
        if (api.equals("restore-access")) {
            Case c = CASES.get(exchange.arg("id"));
            if (c == null || !c.receipt.equals(exchange.arg("receipt")) || !exchange.arg("access").matches("[a-f0-9]{64}"))
                throw new Exchange.Refusal(404, "record_unavailable");
            long expires = System.currentTimeMillis() + 30L * 86_400_000L;
            synchronized (c) {
                c.access.put(exchange.arg("access"), expires);
            }
            exchange.json(new JSONObject().put("id", c.id).put("expires_at", Instant.ofEpochMilli(expires).toString()));
            return;
        }
        Case c = CASES.get(exchange.arg("id"));
        if (c == null) throw new Exchange.Refusal(404, "record_unavailable");
        synchronized (c) {
            Long expires = c.access.get(exchange.header("X-Orbuy-Access"));
            if (expires == null || expires < System.currentTimeMillis()) throw new Exchange.Refusal(404, "record_unavailable");
            String status = c.status();
            JSONObject reply = new JSONObject().put("id", c.id);
            switch (api) {
                case "progress":
                    exchange.json(reply.put("schema", 2).put("status", status).put("created_at", time(c.submitted))
                            .put("continuation", new JSONObject().put("revision", c.revision))
                            .put("report", status.equals("analyzed") ? c.reports.get(c.revision - 1) : JSONObject.NULL)
                            .put("report_update_key", status.equals("analyzed") ? Updates.sha256((c.id + c.revision).getBytes(StandardCharsets.UTF_8)) : ""));
                    return;
                case "supplement-info":
                    Integer received = c.supplements.get(exchange.arg("request_id"));
                    exchange.json(reply.put("revision", received == null ? c.revision : received).put("status", status)
                            .put("can_supplement", status.equals("analyzed") && c.photos.size() < MAX_PHOTOS)
                            .put("remaining_photos", MAX_PHOTOS - c.photos.size()).put("received", received != null));
                    return;
                case "supplement":
                    supplement(exchange, c, status, reply);
                    return;
                case "report-revision":
                    int revision = exchange.arg("revision").matches("[0-9]{1,2}") ? Integer.parseInt(exchange.arg("revision")) : 0;
                    if (revision < 1 || revision > c.reports.size()) throw new Exchange.Refusal(404, "revision_unavailable");
                    exchange.json(reply.put("revision", revision).put("report", c.reports.get(revision - 1)));
                    return;
                case "report-media":
                    JSONArray items = new JSONArray();
                    for (int i = 0; i < c.photos.size(); i++)
                        items.put(new JSONObject().put("index", i).put("name", "照片" + (i + 1)).put("source_name", "photo-" + i + ".jpg"));
                    exchange.json(reply.put("items", items));
                    return;
                case "report-photo":
                    // The stand-in keeps no thumbnails: both sizes are the JPEG as it was submitted.
                    int index = exchange.arg("index").matches("[0-9]{1,2}") ? Integer.parseInt(exchange.arg("index")) : -1;
                    if (index < 0 || index >= c.photos.size()) throw new Exchange.Refusal(404, "photo_unavailable");
                    exchange.send(200, "image/jpeg", c.photos.get(index).jpeg);
                    return;
                case "report-feedback":
                    feedback(exchange, c, reply);
                    return;
                case "report-image-meta":
                    imageMeta(exchange, c, status, reply);
                    return;
                case "report-image-file":
                    byte[] png = ARTIFACTS.get(c.id + exchange.arg("artifact"));
                    if (png == null) throw new Exchange.Refusal(404, "record_unavailable");
                    exchange.send(200, "image/png", png);
                    return;
                default:
                    throw new Exchange.Refusal(400, "unknown_api");
            }
        }
    }

    /** Adds photos as the next revision, once per request id; only a finished case takes them. */
    private static void supplement(Exchange exchange, Case c, String status, JSONObject reply) throws Exception {
        String request = exchange.arg("request_id");
        if (!exchange.method.equals("POST") || !request.matches("[a-f0-9]{32}")) throw new Exchange.Refusal(400, "invalid_form");
        Integer done = c.supplements.get(request);
        if (done == null) {
            if (!status.equals("analyzed")) throw new Exchange.Refusal(409, "case_busy");
            c.photos.addAll(photos(exchange, MAX_PHOTOS - c.photos.size()));
            c.revision++;
            c.submitted = System.currentTimeMillis();
            c.supplements.put(request, c.revision);
            done = c.revision;
        }
        exchange.json(reply.put("revision", done).put("status", c.status()));
    }

    /** GET lists the corrections; POST files one once per nonce. They stay pending: the stand-in has no reviewers. */
    private static void feedback(Exchange exchange, Case c, JSONObject reply) throws Exception {
        if (!exchange.method.equals("POST")) {
            exchange.json(reply.put("items", new JSONArray(c.feedback.values())));
            return;
        }
        String nonce = exchange.arg("nonce");
        String field = exchange.arg("field");
        int index = exchange.arg("image_index").matches("[0-9]{1,2}") ? Integer.parseInt(exchange.arg("image_index")) : -1;
        if (!nonce.matches("[a-f0-9]{32}") || index < 0 || index >= c.photos.size()
                || !field.equals("detail") && !field.equals("ocr") && !field.equals("brand")
                || exchange.arg("part").isBlank() || exchange.arg("part").length() > 80
                || exchange.arg("value").isBlank() || exchange.arg("value").length() > 400
                || exchange.arg("reason").isBlank() || exchange.arg("reason").length() > 600)
            throw new Exchange.Refusal(400, "invalid_form");
        JSONObject item = c.feedback.get(nonce);
        if (item == null) {
            item = new JSONObject().put("id", Sessions.hex(16)).put("state", "pending").put("revision", c.revision)
                    .put("image_index", index).put("field", field).put("part", exchange.arg("part"))
                    .put("value_text", exchange.arg("value")).put("reason", exchange.arg("reason"))
                    .put("review_note", "Received " + time(System.currentTimeMillis()) + "; the stand-in has no reviewers, so it stays pending.");
            c.feedback.put(nonce, item);
        }
        exchange.json(reply.put("result", new JSONObject().put("id", item.get("id")).put("state", item.get("state"))
                .put("revision", item.get("revision"))));
    }

    /** The report image of the finished revision: the photos stacked under a header band, as a PNG. */
    private static void imageMeta(Exchange exchange, Case c, String status, JSONObject reply) throws Exception {
        String lang = exchange.arg("lang");
        if (!exchange.arg("revision").isEmpty() && !exchange.arg("revision").equals(String.valueOf(c.revision)))
            throw new Exchange.Refusal(409, "revision_changed");
        reply.put("schema", "garneria-report-image-1").put("language", lang).put("report_revision", c.revision)
                .put("privacy", "redacted_full").put("title", "GARNERIA · stand-in report");
        if (!status.equals("analyzed")) {
            exchange.json(202, reply.put("state", "pending"));
            return;
        }
        int width = 720;
        List<BufferedImage> pictures = new ArrayList<>();
        int height = 120;
        for (Photo photo : c.photos) {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(photo.jpeg));
            pictures.add(picture);
            height += picture == null ? 200 : picture.getHeight() * width / Math.max(1, picture.getWidth());
        }
        BufferedImage sheet = new BufferedImage(width, Math.max(320, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = sheet.createGraphics();
        pen.setColor(new Color(0xfff4bd));
        pen.fillRect(0, 0, width, sheet.getHeight());
        int y = 120;
        for (BufferedImage picture : pictures) {
            int tall = picture == null ? 200 : picture.getHeight() * width / Math.max(1, picture.getWidth());
            if (picture == null) {
                pen.setColor(Color.LIGHT_GRAY);
                pen.fillRect(0, y, width, tall);
            } else {
                pen.drawImage(picture, 0, y, width, tall, null);
            }
            y += tall;
        }
        pen.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", out);
        byte[] png = out.toByteArray();
        String document = c.reports.get(c.revision - 1).toString();
        String artifact = Updates.sha256((c.id + c.revision + lang + document).getBytes(StandardCharsets.UTF_8));
        ARTIFACTS.put(c.id + artifact, png);
        exchange.json(reply.put("state", "ready").put("artifact_id", artifact)
                .put("document_sha256", Updates.sha256(document.getBytes(StandardCharsets.UTF_8)))
                .put("photos_submitted", c.photos.size()).put("photos_rendered", pictures.size())
                .put("image", new JSONObject().put("mime", "image/png").put("sha256", Updates.sha256(png))
                        .put("width", width).put("height", sheet.getHeight()).put("bytes", png.length))
                .put("sections", new JSONArray().put("summary").put("photos")));
    }
}
