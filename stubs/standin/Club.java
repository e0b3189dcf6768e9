package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): platform-plus.php and member-benefits.php. The
 * community club is kept here in memory: posts (published at once, withdrawn by their author and
 * published again by an edit), comments, likes, reports and the photos members upload, whose
 * images are public once a published post carries them. Club writes arrive as one form field, data, holding JSON text.
 * Member points, check-in, the public card and family sharing are in ClubMembers. Orders and
 * listings are MarketState's: the order reads and the buyer's receive and return go to it, and
 * the item dossier is worked out from the seller's listing.
 */
final class Club {
    static final List<String> TOPICS = List.of("chat", "rant", "showcase", "care", "identify", "experience");
    static final List<String> LANGUAGES = List.of("cn", "zh", "en", "es", "fr", "de");
    private static final List<Post> POSTS = new ArrayList<>();
    private static final Map<String, Photo> PHOTOS = new ConcurrentHashMap<>();
    /** Photo ids by member and upload nonce. */
    private static final Map<String, String> UPLOADS = new ConcurrentHashMap<>();
    private static final int PAGE = 20;

    /** One community post. */
    static final class Post {
        final String id = Sessions.hex(16);
        final Users.User author;
        final long createdAt = MarketState.now();
        String title;
        String body;
        String topic;
        String language;
        JSONArray media;
        String status = "published";
        long revision = 1;
        final Set<Long> likes = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
        /** Nonces of the writes applied to the post: publish and edits, comments, reports, withdrawal. */
        final Set<String> nonces = new HashSet<>();
        final List<String> flags = new ArrayList<>();

        Post(Users.User author) {
            this.author = author;
        }
    }

    /** One comment under a post. */
    static final class Comment {
        final Users.User author;
        final String body;
        final long createdAt = MarketState.now();

        Comment(Users.User author, String body) {
            this.author = author;
            this.body = body;
        }
    }

    /** One uploaded photo. */
    static final class Photo {
        final Users.User owner;
        final byte[] jpeg;

        Photo(Users.User owner, byte[] jpeg) {
            this.owner = owner;
            this.jpeg = jpeg;
        }
    }

    private Club() {
    }

    static void register() {
        Backend.route("/app-api/platform-plus.php", Club::plus);
        Backend.route("/app-api/member-benefits.php", ClubMembers::sharing);
    }

    /** The signed-in user of a read, or null for a guest. */
    private static Users.User viewer(Exchange exchange) {
        try {
            return Sessions.member(exchange);
        } catch (Exchange.Refusal guest) {
            return null;
        }
    }

    private static Users.User required(Exchange exchange) throws Exchange.Refusal {
        return Sessions.member(exchange);
    }

    private static JSONObject data(Exchange exchange) throws Exception {
        if (!"POST".equals(exchange.method)) throw new Exchange.Refusal(405, "method_not_allowed");
        try {
            return new JSONObject(exchange.arg("data"));
        } catch (org.json.JSONException invalid) {
            throw new Exchange.Refusal(400, "invalid_form");
        }
    }

    private static void reply(Exchange exchange, JSONObject data) throws Exception {
        exchange.json(new JSONObject().put("data", data));
    }

    private static void plus(Exchange exchange) throws Exception {
        String action = exchange.action();
        switch (action) {
            case "dossier":
                exchange.json(new JSONObject().put("dossier", dossier(exchange.arg("id"))));
                return;
            case "order": {
                JSONObject order = MarketState.order(required(exchange), exchange.arg("id"));
                if (order == null) throw new Exchange.Refusal(404, "order_unavailable");
                exchange.json(new JSONObject().put("order", order));
                return;
            }
            case "receive": {
                Users.User user = required(exchange);
                JSONObject data = data(exchange), before = MarketState.order(user, data.optString("id"));
                JSONObject result = MarketState.receive(user, data.optString("id"), nonce(data), data.optInt("revision", -1));
                // The buyer's confirmation settles the purchase, which earns growth points once.
                if (before != null && before.getString("state").equals("shipped"))
                    ClubMembers.purchase(user, before.getString("amount"), before.getString("currency"));
                exchange.json(new JSONObject().put("result", result));
                return;
            }
            case "return": {
                Users.User user = required(exchange);
                JSONObject data = data(exchange);
                String reason = data.optString("reason").trim();
                if (reason.isEmpty() || reason.length() > 1200 || reason.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f<>].*"))
                    throw new Exchange.Refusal(400, "invalid_form");
                exchange.json(201, new JSONObject().put("result", MarketState.requestReturn(user, data.optString("id"), nonce(data), reason)));
                return;
            }
            case "club_upload":
                reply(exchange, upload(required(exchange), exchange));
                return;
            case "club_image":
                image(exchange);
                return;
            case "club_summary":
                reply(exchange, ClubMembers.summary(required(exchange)));
                return;
            case "club_checkin":
                reply(exchange, ClubMembers.checkin(required(exchange)));
                return;
            case "club_profile":
                reply(exchange, ClubMembers.profile(required(exchange), data(exchange)));
                return;
            default:
                synchronized (POSTS) {
                    posts(exchange, action);
                }
        }
    }

    /**
     * The dossier of a seller's listing: its identity, the condition as the seller declared it or,
     * once the staff inspected it (MarketState.inspect), the inspection's tally and checks, and a
     * price range from the recorded sales of the same model in the same currency.
     */
    private static JSONObject dossier(String id) throws Exception {
        synchronized (MarketState.class) {
            MarketState.Request listing = MarketState.listing(id);
            // The shop's own stock has no seller request: its public listing gives the identity.
            JSONObject stock = listing == null ? PublicContent.listing(id) : null;
            if (stock != null) return new JSONObject().put("stock_code", "GA-" + id.substring(0, 10).toUpperCase())
                    .put("identity", new JSONObject().put("brand", stock.optString("brand")).put("model", stock.optString("model")).put("title", stock.optString("title")))
                    .put("condition", new JSONObject().put("basis", "seller_declared").put("declared_defects", "").put("inspected", 0).put("total", 0));
            if (listing == null || List.of("reviewing", "rejected", "withdrawn").contains(listing.state()))
                throw new Exchange.Refusal(404, "listing_unavailable");
            JSONObject details = listing.details, identity = new JSONObject();
            for (String key : new String[] {"brand", "model", "title", "color", "size", "material"})
                identity.put(key, details.optString(key));
            JSONObject dossier = new JSONObject().put("identity", identity).put("stock_code", "GA-" + id.substring(0, 10).toUpperCase())
                    .put("condition", new JSONObject().put("basis", "seller_declared")
                            .put("declared_defects", details.optString("defects")).put("inspected", 0).put("total", 0));
            if (listing.inspection != null) {
                int inspected = 0;
                for (int i = 0; i < listing.inspection.length(); i++)
                    if (List.of("clear", "minor", "moderate", "major").contains(listing.inspection.getJSONObject(i).optString("level"))) inspected++;
                dossier.put("condition", new JSONObject().put("basis", "platform_inspected").put("inspected", inspected)
                        .put("total", listing.inspection.length()).put("checks", new JSONArray(listing.inspection.toString())));
            }
            List<java.math.BigDecimal> sold = new ArrayList<>();
            for (MarketState.Order order : MarketState.ORDERS.values()) {
                JSONObject other = order.listing.details;
                if (other.optString("brand").equalsIgnoreCase(details.optString("brand")) && !order.listing.amount.isEmpty()
                        && other.optString("model").equalsIgnoreCase(details.optString("model")) && order.listing.currency.equals(listing.currency))
                    sold.add(new java.math.BigDecimal(order.listing.amount));
            }
            if (!sold.isEmpty())
                dossier.put("prices", new JSONObject().put("forecast", new JSONObject().put("currency", listing.currency)
                        .put("low", java.util.Collections.min(sold).toPlainString()).put("high", java.util.Collections.max(sold).toPlainString())
                        .put("months", 6).put("basis", sold.size() + " recorded sale(s) of this model")));
            return dossier;
        }
    }

    private static String nonce(JSONObject data) throws Exchange.Refusal {
        String nonce = data.optString("nonce");
        if (!nonce.matches("[a-f0-9]{32}")) throw new Exchange.Refusal(400, "invalid_nonce");
        return nonce;
    }

    private static void posts(Exchange exchange, String action) throws Exception {
        switch (action) {
            case "club_feed":
                reply(exchange, page(viewer(exchange), false, exchange));
                return;
            case "club_mine":
                reply(exchange, page(required(exchange), true, exchange));
                return;
            case "club_post": {
                Users.User user = viewer(exchange);
                Post post = visible(exchange.arg("id"), user);
                JSONArray comments = new JSONArray();
                for (Comment comment : post.comments) comments.put(comment(comment));
                reply(exchange, new JSONObject().put("item", item(post, user, user != null && post.author.id == user.id)).put("comments", comments));
                return;
            }
            case "club_publish":
                reply(exchange, publish(required(exchange), data(exchange)));
                return;
            case "club_comment":
                reply(exchange, comment(required(exchange), data(exchange)));
                return;
            case "club_like": {
                Users.User user = required(exchange);
                JSONObject data = data(exchange);
                Post post = visible(data.optString("post_id"), user);
                if (!post.status.equals("published")) throw new Exchange.Refusal(409, "request_changed");
                if (data.optBoolean("liked")) post.likes.add(user.id);
                else post.likes.remove(user.id);
                reply(exchange, new JSONObject().put("id", post.id).put("liked", post.likes.contains(user.id)).put("likes", post.likes.size()));
                return;
            }
            case "club_flag": {
                Users.User user = required(exchange);
                JSONObject data = data(exchange);
                Post post = visible(data.optString("post_id"), user);
                String reason = data.optString("reason").trim();
                if (reason.isEmpty() || reason.length() > 300) throw new Exchange.Refusal(400, "invalid_reason");
                if (post.nonces.add(nonce(data))) post.flags.add(user.username + ": " + reason);
                reply(exchange, new JSONObject().put("id", post.id).put("flagged", true));
                return;
            }
            case "club_withdraw": {
                Users.User user = required(exchange);
                JSONObject data = data(exchange);
                Post post = own(user, data.optString("id"));
                if (!post.nonces.contains(nonce(data))) {
                    if (post.revision != data.optLong("revision", -1)) throw new Exchange.Refusal(409, "revision_conflict");
                    if (!post.status.equals("published")) throw new Exchange.Refusal(409, "request_changed");
                    post.nonces.add(nonce(data));
                    post.status = "withdrawn";
                    post.revision++;
                }
                reply(exchange, new JSONObject().put("id", post.id).put("status", post.status).put("revision", post.revision));
                return;
            }
            default:
                throw new Exchange.Refusal(404, "not_found");
        }
    }

    /** A post the user may see: published, or the user's own. */
    private static Post visible(String id, Users.User user) throws Exchange.Refusal {
        for (Post post : POSTS)
            if (post.id.equals(id) && (post.status.equals("published") || user != null && post.author.id == user.id)) return post;
        throw new Exchange.Refusal(404, "post_unavailable");
    }

    private static Post own(Users.User user, String id) throws Exchange.Refusal {
        Post post = visible(id, user);
        if (post.author.id != user.id) throw new Exchange.Refusal(404, "post_unavailable");
        return post;
    }

    /** The post as the feed shows it; only its author sees its status. */
    private static JSONObject item(Post post, Users.User user, boolean own) throws Exception {
        JSONObject item = new JSONObject().put("id", post.id)
                .put("author", new JSONObject().put("public_name", ClubMembers.of(post.author).publicName))
                .put("created_at", post.createdAt).put("title", post.title).put("body", post.body)
                .put("media", new JSONArray(post.media.toString())).put("topic", post.topic).put("language", post.language)
                .put("revision", post.revision).put("liked", user != null && post.likes.contains(user.id))
                .put("likes", post.likes.size()).put("comments", post.comments.size());
        if (own) item.put("status", post.status).put("review_note", "");
        return item;
    }

    private static JSONObject comment(Comment comment) throws Exception {
        return new JSONObject().put("author", new JSONObject().put("public_name", ClubMembers.of(comment.author).publicName))
                .put("body", comment.body).put("created_at", comment.createdAt);
    }

    /** Newest first, PAGE at a time; the cursor is the count already sent. */
    private static JSONObject page(Users.User user, boolean mine, Exchange exchange) throws Exception {
        String topic = exchange.arg("topic"), cursor = exchange.arg("cursor");
        List<Post> matching = new ArrayList<>();
        for (int i = POSTS.size() - 1; i >= 0; i--) {
            Post post = POSTS.get(i);
            if ((mine ? post.author.id == user.id : post.status.equals("published")) && (topic.isEmpty() || topic.equals(post.topic)))
                matching.add(post);
        }
        int from = Math.min(matching.size(), cursor.matches("[0-9]{1,6}") ? Integer.parseInt(cursor) : 0);
        int to = Math.min(matching.size(), from + PAGE);
        JSONArray items = new JSONArray();
        for (Post post : matching.subList(from, to)) items.put(item(post, user, mine));
        return new JSONObject().put("items", items).put("next_cursor", to < matching.size() ? String.valueOf(to) : "");
    }

    /** A new post (id "") or an edit of the author's own at its revision; resending a nonce answers the same post. */
    private static JSONObject publish(Users.User user, JSONObject data) throws Exception {
        if (!data.optBoolean("accept_public")) throw new Exchange.Refusal(400, "publication_consent_required");
        String nonce = nonce(data), body = data.optString("body"), title = data.optString("title").trim();
        for (Post post : POSTS)
            if (post.author.id == user.id && post.nonces.contains(nonce))
                return new JSONObject().put("id", post.id).put("status", post.status).put("revision", post.revision);
        if (body.trim().isEmpty() || body.length() > 3000) throw new Exchange.Refusal(400, "invalid_body");
        if (title.length() > 120) throw new Exchange.Refusal(400, "invalid_title");
        if (!TOPICS.contains(data.optString("topic"))) throw new Exchange.Refusal(400, "invalid_topic");
        if (!LANGUAGES.contains(data.optString("language"))) throw new Exchange.Refusal(400, "invalid_language");
        JSONArray media = data.optJSONArray("media");
        if (media == null || media.length() > 6) throw new Exchange.Refusal(400, "invalid_media");
        for (int i = 0; i < media.length(); i++) {
            Photo photo = PHOTOS.get(media.optString(i));
            if (photo == null || photo.owner.id != user.id) throw new Exchange.Refusal(400, "invalid_media");
        }
        String id = data.optString("id");
        Post post;
        if (id.isEmpty()) {
            for (Post other : POSTS)
                if (other.author.id == user.id && other.status.equals("published") && other.body.equals(body))
                    throw new Exchange.Refusal(409, "duplicate_post");
            post = new Post(user);
            POSTS.add(post);
        } else {
            post = own(user, id);
            if (post.revision != data.optLong("revision", -1)) throw new Exchange.Refusal(409, "revision_conflict");
            post.revision++;
        }
        post.nonces.add(nonce);
        post.status = "published";
        post.title = title;
        post.body = body;
        post.topic = data.getString("topic");
        post.language = data.getString("language");
        post.media = media;
        return new JSONObject().put("id", post.id).put("status", post.status).put("revision", post.revision);
    }

    private static JSONObject comment(Users.User user, JSONObject data) throws Exception {
        Post post = visible(data.optString("post_id"), user);
        if (!data.optBoolean("accept_public")) throw new Exchange.Refusal(400, "publication_consent_required");
        String body = data.optString("body"), nonce = nonce(data);
        if (body.trim().isEmpty() || body.length() > 600) throw new Exchange.Refusal(400, "invalid_body");
        if (!post.status.equals("published")) throw new Exchange.Refusal(409, "request_changed");
        if (post.nonces.add(nonce))
            post.comments.add(new Comment(user, body));
        return new JSONObject().put("post_id", post.id).put("comments", post.comments.size());
    }

    /** A JPEG of at most 600,000 bytes; the same nonce from the same member gives the same id. */
    private static JSONObject upload(Users.User user, Exchange exchange) throws Exception {
        // The one file part, the photo (Exchange files a part with a filename under that name).
        List<Exchange.Part> parts = new ArrayList<>();
        exchange.parts.values().forEach(parts::addAll);
        String nonce = exchange.arg("nonce");
        if (!nonce.matches("[a-f0-9]{32}")) throw new Exchange.Refusal(400, "invalid_nonce");
        byte[] jpeg = parts.size() != 1 ? new byte[0] : parts.get(0).body;
        if (jpeg.length < 4 || jpeg.length > 600000 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8)
            throw new Exchange.Refusal(400, "invalid_photo");
        String id = UPLOADS.computeIfAbsent(user.id + ":" + nonce, key -> Sessions.hex(16));
        PHOTOS.putIfAbsent(id, new Photo(user, jpeg));
        return new JSONObject().put("id", id);
    }

    /** A photo for its uploader, or for anyone once a published post shows it. */
    private static void image(Exchange exchange) throws Exception {
        String id = exchange.arg("id");
        Photo photo = id.matches("[a-f0-9]{32}") ? PHOTOS.get(id) : null;
        boolean shown = false;
        synchronized (POSTS) {
            for (Post post : POSTS)
                if (post.status.equals("published") && post.media.toString().contains("\"" + id + "\"")) shown = true;
        }
        Users.User user = viewer(exchange);
        if (photo == null || !shown && (user == null || user.id != photo.owner.id)) throw new Exchange.Refusal(404, "photo_unavailable");
        exchange.send(200, "image/jpeg", photo.jpeg);
    }
}
