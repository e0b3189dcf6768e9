package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): the shop's public side. www.garneria.com's
 * catalog.php (pages of the published listings, searched and filtered, or one listing by id) and
 * content.php (the storefront feed and its articles), and www.shop.example's image.php. The
 * catalogue lives in memory: a few listings and references it starts with, plus whatever sellers
 * list through addListing(). Its pictures are plain coloured JPEGs it draws itself, and the
 * published photos of sellers' listings (MarketState.publicPhoto).
 */
public final class PublicContent {
    static final String SITE = "https://www.shop.example";
    static final int PAGE_SIZE = 10;
    private static final List<String> LANGS = List.of("cn", "zh", "en", "es", "fr", "de");
    /** Every listing by platform_listing, in listing order; only published ones are public. */
    private static final Map<String, JSONObject> LISTINGS = new LinkedHashMap<>();
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    private static final List<JSONObject> REFERENCES = new ArrayList<>();
    private static final Map<String, JSONObject> ARTICLES = new LinkedHashMap<>();

    private PublicContent() {
    }

    static void register() throws Exception {
        seed();
        Backend.route("/app-api/catalog.php", PublicContent::catalog);
        Backend.route("/app-api/content.php", PublicContent::content);
        Backend.route("/app-market/image.php", PublicContent::picture);
    }

    /**
     * Adds a seller's listing to the catalogue, or replaces the one with the same platform_listing
     * (without a revision of its own, the revision then goes up). Only a listing whose state is
     * "published" (the default) is public. Returns the stored copy, with its id, url and revision.
     */
    /** A public listing by id (a copy), or null. */
    static synchronized JSONObject listing(String id) throws Exception {
        JSONObject item = LISTINGS.get(id);
        return item == null || !item.optBoolean("public_available") ? null : new JSONObject(item.toString());
    }

    public static synchronized JSONObject addListing(JSONObject listing) throws Exception {
        JSONObject item = new JSONObject(listing.toString());
        String id = item.optString("platform_listing");
        if (!id.matches("[a-f0-9]{32}")) id = Sessions.hex(16);
        JSONObject before = LISTINGS.remove(id);
        item.put("platform_listing", id).put("listing_id", id).put("kind", "listing")
                .put("state", item.optString("state", "published"))
                .put("public_available", item.optString("state").equals("published"))
                .put("revision", item.optInt("revision", before == null ? 1 : before.optInt("revision") + 1))
                .put("url", SITE + "/app-market/item.php?id=" + id);
        if (item.optJSONArray("images") == null && !item.optString("image").isEmpty())
            item.put("images", new JSONArray().put(item.getString("image")));
        if (item.optString("image").isEmpty() && item.optJSONArray("images") != null)
            item.put("image", item.getJSONArray("images").optString(0));
        LISTINGS.put(id, item);
        return new JSONObject(item.toString());
    }

    /** Keeps a JPEG under a fresh id and returns its public URL. */
    private static String image(byte[] jpeg) {
        String id = Sessions.hex(16);
        IMAGES.put(id, jpeg);
        return SITE + "/app-market/image.php?id=" + id;
    }

    /** A plain JPEG of one colour, as the pictures the stand-in draws for its own items. */
    private static byte[] jpeg(int width, int height, int rgb) throws Exception {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = picture.createGraphics();
        pen.setColor(new Color(rgb));
        pen.fillRect(0, 0, width, height);
        pen.setColor(new Color(rgb).darker());
        pen.fillOval(width / 4, height / 4, width / 2, height / 2);
        pen.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    // brand, model, category, what it is, currency, price of the first of three listed pieces
    private static final String[][] STOCK = {
            {"Louis Vuitton", "Speedy 30", "bags", "Monogram canvas bag", "HKD", "9800"},
            {"Chanel", "Classic Flap", "bags", "medium quilted lambskin bag", "HKD", "52000"},
            {"Hermès", "Kelly 28", "bags", "Epsom leather bag", "HKD", "118000"},
            {"Dior", "Saddle", "bags", "Oblique jacquard bag", "CNY", "21000"},
            {"Rolex", "Datejust 36", "watches", "steel watch", "HKD", "68000"},
            {"Cartier", "Love", "jewelry", "yellow gold bracelet", "CNY", "43000"},
            {"Gucci", "Horsebit", "shoes", "leather loafer", "EUR", "520"},
            {"Burberry", "Kensington", "clothing", "trench coat", "GBP", "980"},
    };
    private static final String[] CONDITIONS = {"excellent", "good", "worn"};

    private static synchronized void seed() throws Exception {
        if (!LISTINGS.isEmpty()) return;
        for (int piece = 0; piece < CONDITIONS.length; piece++)
            for (int index = 0; index < STOCK.length; index++) {
                String[] stock = STOCK[index];
                int colour = 0x8a6d3b + index * 0x0b1733 + piece * 0x101010 & 0xffffff;
                JSONArray images = new JSONArray();
                for (int view = 0; view < 3; view++)
                    images.put(image(jpeg(480, 480, colour + view * 0x0a0a0a & 0xffffff)));
                long price = Long.parseLong(stock[5]) * (10 - piece) / 10;
                addListing(new JSONObject().put("brand", stock[0]).put("model", stock[1]).put("category", stock[2])
                        .put("title", stock[0] + " " + stock[1] + " " + stock[3])
                        .put("condition", CONDITIONS[piece]).put("currency", stock[4]).put("amount", String.valueOf(price))
                        .put("images", images).put("summary", "Listed by the stand-in shop; condition " + CONDITIONS[piece] + ".")
                        .put("seller", new JSONObject().put("name", "Stand-in Atelier").put("country", "HK"))
                        .put("credits", new JSONArray().put("Photos drawn by the backend stand-in")));
            }
        for (String[] stock : new String[][]{STOCK[0], STOCK[2], STOCK[4]})
            REFERENCES.add(new JSONObject().put("kind", "reference").put("brand", stock[0]).put("model", stock[1])
                    .put("category", stock[2]).put("title", stock[0] + " " + stock[1] + " " + stock[3])
                    .put("url", SITE + "/all-product/luxury/" + slug(stock[0] + " " + stock[1]))
                    .put("image", image(jpeg(480, 480, 0xb9a27a))).put("amount", "").put("currency", "HKD"));
        article("storing-bags-between-seasons", "Storing a bag between seasons", "Stuff, cover and rest it upright.",
                "Before you put it away", "Empty every pocket and wipe the lining with a dry cloth.",
                "Fill the body with acid-free paper", "Rest it upright in its dust bag, away from heaters");
        article("reading-date-codes", "Reading a date code", "Where makers stamp them and what they tell you.",
                "Where to look", "Date codes sit on a small leather tab or inside a pocket seam.",
                "Photograph the code straight on", "Compare the font with the maker's style of that year");
    }

    private static void article(String slug, String title, String summary, String heading, String text,
                                String... bullets) throws Exception {
        JSONArray blocks = new JSONArray().put(block("heading", heading)).put(block("paragraph", text));
        for (String bullet : bullets) blocks.put(block("bullet", bullet));
        ARTICLES.put(slug, new JSONObject().put("title", title).put("summary", summary)
                .put("image", image(jpeg(640, 400, 0xd8c9a8))).put("image_note", "Drawn by the backend stand-in")
                .put("blocks", blocks));
    }

    private static JSONObject block(String type, String text) throws Exception {
        return new JSONObject().put("type", type).put("text", text);
    }

    private static String slug(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    private static String language(Exchange exchange) throws Exchange.Refusal {
        String lang = exchange.arg("lang");
        if (!LANGS.contains(lang)) throw new Exchange.Refusal(400, "invalid_lang");
        return lang;
    }

    /** One listing as the public sees it in a language. */
    private static JSONObject shown(JSONObject item, String lang) throws Exception {
        JSONObject copy = new JSONObject(item.toString());
        return copy.put("url", copy.getString("url") + "&lang=" + lang);
    }

    private static void catalog(Exchange exchange) throws Exception {
        String lang = language(exchange);
        String id = exchange.arg("id");
        if (!id.isEmpty()) {
            JSONObject item;
            synchronized (PublicContent.class) {
                item = LISTINGS.get(id);
            }
            if (item == null || !item.optBoolean("public_available")) throw new Exchange.Refusal(404, "listing_unavailable");
            exchange.json(shown(item, lang).put("schema", 1));
            return;
        }
        String query = exchange.arg("query").trim().toLowerCase(Locale.ROOT);
        String category = exchange.arg("category");
        List<JSONObject> found = new ArrayList<>();
        synchronized (PublicContent.class) {
            for (JSONObject item : LISTINGS.values()) {
                String words = (item.optString("brand") + " " + item.optString("model") + " " + item.optString("title"))
                        .toLowerCase(Locale.ROOT);
                boolean matches = item.optBoolean("public_available")
                        && (category.isEmpty() || category.equals(item.optString("category")));
                for (String term : query.split("\\s+")) matches &= words.contains(term);
                if (matches) found.add(0, item);
            }
        }
        int page;
        try {
            page = Integer.parseInt(exchange.arg("page").isEmpty() ? "1" : exchange.arg("page"));
        } catch (NumberFormatException error) {
            throw new Exchange.Refusal(400, "invalid_page");
        }
        if (page < 1) throw new Exchange.Refusal(400, "invalid_page");
        JSONArray items = new JSONArray();
        for (int index = (page - 1) * PAGE_SIZE; index < Math.min(found.size(), page * PAGE_SIZE); index++)
            items.put(shown(found.get(index), lang));
        exchange.json(new JSONObject().put("schema", 1).put("lang", lang).put("query", exchange.arg("query"))
                .put("category", category).put("sync", "shared_database").put("total", found.size())
                .put("pages", Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE)).put("page_size", PAGE_SIZE)
                .put("page", page).put("items", items).put("generated_at", Instant.now().toString()));
    }

    private static String articleUrl(String lang, String slug) {
        return SITE + (lang.equals("cn") ? "" : "/" + lang) + "/all-article/news/" + slug;
    }

    private static void content(Exchange exchange) throws Exception {
        String lang = language(exchange);
        if (exchange.action().equals("feed")) {
            JSONArray articles = new JSONArray();
            for (Map.Entry<String, JSONObject> entry : ARTICLES.entrySet())
                articles.put(new JSONObject().put("url", articleUrl(lang, entry.getKey()))
                        .put("title", entry.getValue().getString("title"))
                        .put("summary", entry.getValue().getString("summary"))
                        .put("image", entry.getValue().getString("image")));
            exchange.json(new JSONObject().put("schema", 1).put("lang", lang).put("generated_at", Instant.now().toString())
                    .put("products", new JSONArray(REFERENCES)).put("articles", articles));
        } else if (exchange.action().equals("article")) {
            for (Map.Entry<String, JSONObject> entry : ARTICLES.entrySet())
                if (articleUrl(lang, entry.getKey()).equals(exchange.arg("url"))) {
                    exchange.json(new JSONObject(entry.getValue().toString()).put("url", exchange.arg("url")));
                    return;
                }
            throw new Exchange.Refusal(404, "article_unavailable");
        } else {
            throw new Exchange.Refusal(400, "unknown_action");
        }
    }

    private static void picture(Exchange exchange) throws Exception {
        byte[] jpeg = IMAGES.get(exchange.arg("id"));
        if (jpeg == null) jpeg = MarketState.publicPhoto(exchange.arg("id"));
        if (jpeg == null) throw new Exchange.Refusal(404, "image_unavailable");
        exchange.send(200, "image/jpeg", jpeg);
    }
}
