package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): the selling side kept in memory. Private photos,
 * requests (quick-sell listings and merchant applications) with their listing, price revisions
 * and variant groups, orders between a seller and a buyer, follows and viewing history. Market
 * serves it over HTTP; Accounts and the platform-plus handler read it through the public statics
 * below. What the platform's staff do by hand (reviewing a request, recording a sale) is a static
 * the host side calls.
 */
public final class MarketState {
    static final String SITE = "https://www.shop.example";
    static final List<String> CURRENCIES = List.of("CNY", "HKD", "USD", "TWD", "EUR", "GBP");
    static final String PRICE = "(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,2})?";
    /** Completed orders, distinct buyers and trading days each tier asks for. */
    static final int[][] TIERS = {{1, 1, 1}, {10, 5, 30}, {50, 20, 90}};

    /** One uploaded private photo. */
    static final class Media {
        final String id = Sessions.hex(16);
        final Users.User owner;
        final byte[] jpeg;

        Media(Users.User owner, byte[] jpeg) {
            this.owner = owner;
            this.jpeg = jpeg;
        }
    }

    /**
     * A request; its record ({id, kind, status, details, review_notes}) is the entry in the
     * owner's Users.User.requests that account.php lists, withdraws and authorizes. A "sell"
     * request also carries its listing: platform id, state, price and variant group.
     */
    static final class Request {
        final String id = Sessions.hex(16);
        final String listing = Sessions.hex(16);
        final Users.User owner;
        final String kind;
        final String nonce;
        final JSONObject record;
        String state = "reviewing";
        JSONObject details;
        int editRevision = 1;
        int revision = 1;
        String amount;
        String currency;
        final Set<String> priceNonces = new HashSet<>();
        Set<Request> group;
        /** The staff's inspection checks ({title or titles, level, note, photos}); null until inspected. */
        JSONArray inspection;
        final Set<Long> viewers = new HashSet<>();
        long updated = now();

        Request(Users.User owner, String kind, String nonce) throws Exception {
            this.owner = owner;
            this.kind = kind;
            this.nonce = nonce;
            record = new JSONObject().put("id", id).put("kind", kind).put("status", "pending")
                    .put("details", new JSONObject()).put("review_notes", new JSONArray());
        }

        String status() {
            return record.optString("status");
        }

        /** The listing's state, withdrawn once account.php withdrew the request. */
        String state() {
            return status().equals("withdrawn") ? "withdrawn" : state;
        }

        void status(String value) throws Exception {
            synchronized (owner) {
                record.put("status", value);
            }
        }

        /** Keeps the form as details, with the consent account.php may have recorded since. */
        void details(JSONObject form) throws Exception {
            synchronized (owner) {
                JSONObject before = record.getJSONObject("details");
                if (before.optString("allow_public_photos").equals("1")) form.put("allow_public_photos", "1");
                details = form;
                record.put("details", form);
            }
        }
    }

    /** A sale the platform recorded, with its shipment, returns and events. */
    static final class Order {
        final String id = Sessions.hex(16);
        final Request listing;
        final Users.User buyer;
        String state = "confirmed";
        int revision = 1;
        final long confirmed = now();
        long updated = confirmed;
        String carrier = "";
        String tracking = "";
        final JSONArray returns = new JSONArray();
        final JSONArray events = new JSONArray();
        final Map<String, JSONObject> done = new HashMap<>();

        Order(Request listing, Users.User buyer) {
            this.listing = listing;
            this.buyer = buyer;
        }
    }

    static final Map<String, Media> MEDIA = new HashMap<>();
    static final Map<String, Request> REQUESTS = new LinkedHashMap<>();
    static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    static final Map<Long, Set<Users.User>> FOLLOWS = new HashMap<>();
    static final Map<Long, List<JSONObject>> HISTORY = new HashMap<>();

    private MarketState() {
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The owner's requests as account.php lists them, newest first. */
    public static JSONArray requests(Users.User owner) throws Exception {
        synchronized (owner) {
            return new JSONArray(owner.requests.toString());
        }
    }

    /** The staff's review of a request: a listing is published, an application accepted, or either returned. */
    public static synchronized void review(String requestId, boolean accept, String note) throws Exception {
        Request request = REQUESTS.get(requestId);
        request.status(accept ? request.kind.equals("sell") ? "published" : "accepted" : "rejected");
        if (request.kind.equals("sell")) request.state = accept ? "published" : "rejected";
        if (!note.isEmpty())
            synchronized (request.owner) {
                request.record.getJSONArray("review_notes").put(new JSONObject().put("body", note).put("created_at", now()));
            }
        changed(request);
    }

    /** The staff's inspection of a listing, which its dossier then shows: the checks, each with the ids of its staffPhoto photos. */
    public static synchronized void inspect(String platformListing, JSONArray checks) throws Exception {
        listing(platformListing).inspection = new JSONArray(checks.toString());
    }

    /** A photo the staff took while inspecting; it is public at once. Returns its id. */
    public static synchronized String staffPhoto(byte[] jpeg) {
        Media media = new Media(null, jpeg);
        MEDIA.put(media.id, media);
        return media.id;
    }

    /** The platform recording the sale of a published listing to a buyer; returns the order id. */
    public static synchronized String sell(String platformListing, String buyer) throws Exception {
        Request listing = listing(platformListing);
        Order order = new Order(listing, Users.find(buyer));
        listing.state = "sold";
        changed(listing);
        ORDERS.put(order.id, order);
        event(order, "confirmed", "", "");
        return order.id;
    }

    /** The order as its buyer or seller sees it (platform-plus.php?action=order); null for anyone else. */
    public static synchronized JSONObject order(Users.User user, String id) throws Exception {
        Order order = ORDERS.get(id);
        if (order == null || order.buyer != user && order.listing.owner != user) return null;
        return new JSONObject().put("id", order.id).put("code", order.id.substring(0, 12).toUpperCase())
                .put("role", order.buyer == user ? "buyer" : "seller").put("state", order.state)
                .put("revision", order.revision).put("amount", order.listing.amount).put("currency", order.listing.currency)
                .put("confirmed_at", order.confirmed).put("updated_at", order.updated)
                .put("carrier", order.carrier).put("tracking", order.tracking)
                .put("returns", new JSONArray(order.returns.toString())).put("events", new JSONArray(order.events.toString()))
                .put("product", publicItem(order.listing));
    }

    /** The user's orders as a buyer or seller (account.php?action=orders), with the list's status numbers. */
    public static synchronized JSONArray orders(Users.User user) throws Exception {
        // The list's numbers: -1 cancelled, 0 awaiting payment (no such state here), 1 paid (the sale confirmed), 2 shipped, 3 completed.
        List<String> numbers = List.of("cancelled", "awaiting_payment", "confirmed", "shipped", "completed");
        JSONArray items = new JSONArray();
        for (Order order : ORDERS.values()) {
            if (order.buyer != user && order.listing.owner != user) continue;
            int status = open(order) ? 4 : numbers.indexOf(order.state.equals("received") ? "completed" : order.state) - 1;
            items.put(new JSONObject().put("id", order.id).put("code", order.id.substring(0, 12).toUpperCase())
                    .put("status", status < -1 ? 1 : status).put("time", order.updated));
        }
        return items;
    }

    /** The buyer confirms receipt (platform-plus.php?action=receive); the reply's result, once per nonce. */
    public static synchronized JSONObject receive(Users.User buyer, String id, String nonce, int revision) throws Exception {
        Order order = ORDERS.get(id);
        if (order == null || order.buyer != buyer) throw new Exchange.Refusal(404, "order_unavailable");
        if (order.done.containsKey(nonce)) return order.done.get(nonce);
        if (revision != order.revision) throw new Exchange.Refusal(409, "revision_conflict");
        if (!order.state.equals("shipped")) throw new Exchange.Refusal(409, "invalid_order_transition");
        if (open(order)) throw new Exchange.Refusal(409, "aftersales_pending");
        order.state = "completed";
        return settle(order, nonce, event(order, "completed", "", ""));
    }

    /** The buyer opens a return (platform-plus.php?action=return); the reply's result, once per nonce. */
    public static synchronized JSONObject requestReturn(Users.User buyer, String id, String nonce, String reason) throws Exception {
        Order order = ORDERS.get(id);
        if (order == null || order.buyer != buyer) throw new Exchange.Refusal(404, "order_unavailable");
        if (order.done.containsKey(nonce)) return order.done.get(nonce);
        if (open(order)) throw new Exchange.Refusal(409, "return_already_open");
        if (order.state.equals("cancelled")) throw new Exchange.Refusal(409, "return_unavailable");
        String returnId = Sessions.hex(16);
        order.returns.put(new JSONObject().put("id", returnId).put("state", "requested").put("reason", reason)
                .put("reply", "").put("updated_at", now()));
        return settle(order, nonce, event(order, "requested", reason, "").put("return_id", returnId));
    }

    /** Adds an event to the order's history and returns its result. */
    static JSONObject event(Order order, String state, String note, String carrier) throws Exception {
        order.updated = now();
        JSONObject result = new JSONObject().put("id", order.id).put("state", state).put("note", note)
                .put("carrier", carrier).put("tracking", order.tracking).put("revision", order.revision);
        order.events.put(new JSONObject().put("created_at", order.updated).put("detail", new JSONObject().put("result", result)));
        return result;
    }

    static JSONObject settle(Order order, String nonce, JSONObject result) throws Exception {
        order.revision++;
        result.put("revision", order.revision);
        order.done.put(nonce, result);
        return result;
    }

    /** Marks a listing changed and keeps the public catalogue's copy of it in step. */
    static void changed(Request request) throws Exception {
        request.updated = now();
        if (request.kind.equals("sell") && !List.of("reviewing", "rejected").contains(request.state())) {
            request.revision++;
            PublicContent.addListing(publicItem(request));
        }
    }

    /** True while an after-sales request of the order is neither resolved, rejected nor withdrawn. */
    static boolean open(Order order) {
        for (int i = 0; i < order.returns.length(); i++)
            if (!List.of("resolved", "rejected", "withdrawn").contains(order.returns.optJSONObject(i).optString("state")))
                return true;
        return false;
    }

    static Request listing(String platformListing) {
        for (Request request : REQUESTS.values()) if (request.listing.equals(platformListing) && request.kind.equals("sell")) return request;
        return null;
    }

    /** The request that holds this listing or request id, owned by the user; refused otherwise. */
    static Request owned(Users.User owner, String id, boolean byListing) throws Exchange.Refusal {
        Request request = byListing ? listing(id) : REQUESTS.get(id);
        if (request == null || request.owner != owner) throw new Exchange.Refusal(404, "product_unavailable");
        return request;
    }

    static String publicImage(String media) {
        return SITE + "/app-market/image.php?id=" + media;
    }

    /** A published photo's bytes for the public image path; null for a private or unknown one. */
    public static synchronized byte[] publicPhoto(String id) {
        Media media = MEDIA.get(id);
        if (media == null) return null;
        if (media.owner == null) return media.jpeg;
        for (Request request : REQUESTS.values())
            if (request.kind.equals("sell") && !request.state().equals("reviewing") && !request.state().equals("rejected")
                    && request.details.optJSONArray("photos").toString().contains("\"" + id + "\"")) return media.jpeg;
        return null;
    }

    /** The listing as the public catalogue and the activity lists show it. */
    static JSONObject publicItem(Request request) throws Exception {
        JSONObject details = request.details;
        JSONArray images = new JSONArray();
        JSONArray photos = details.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) images.put(publicImage(photos.getString(i)));
        return new JSONObject().put("kind", "listing").put("platform_listing", request.listing).put("listing_id", request.listing)
                .put("platform_owner", request.owner.id).put("state", request.state()).put("public_available", request.state().equals("published"))
                .put("title", details.optString("title")).put("brand", details.optString("brand")).put("model", details.optString("model"))
                .put("category", details.optString("category")).put("condition", details.optString("condition"))
                .put("color", details.optString("color")).put("size", details.optString("size")).put("material", details.optString("material"))
                .put("amount", request.amount).put("currency", request.currency)
                .put("price_status", request.amount.isEmpty() ? "quote_required" : "asking_price")
                .put("image", images.optString(0)).put("images", images).put("summary", details.optString("notes"))
                .put("seller", new JSONObject().put("name", request.owner.username).put("country", request.owner.profile.optString("country")))
                .put("revision", request.revision).put("url", SITE + "/app-market/item.php?id=" + request.listing)
                .put("stock", request.state().equals("sold") ? 0 : 1);
    }

    /** The seller's trust figures, worked out from their listings, orders and the views counted. */
    static JSONObject metrics(Users.User seller) throws Exception {
        int onSale = 0;
        int views = 0;
        for (Request request : REQUESTS.values()) {
            if (request.owner != seller || !request.kind.equals("sell")) continue;
            if (request.state().equals("published")) onSale++;
            views += request.viewers.size();
        }
        int confirmed = 0;
        int completed = 0;
        int aftersales = 0;
        Set<Users.User> buyers = new HashSet<>();
        Set<Long> days = new HashSet<>();
        for (Order order : ORDERS.values()) {
            if (order.listing.owner != seller) continue;
            confirmed++;
            if (open(order)) aftersales++;
            if (!order.state.equals("completed")) continue;
            completed++;
            buyers.add(order.buyer);
            days.add(order.updated / 86400);
        }
        int tier = 0;
        JSONArray policy = new JSONArray();
        for (int[] rule : TIERS) {
            policy.put(new JSONObject().put("completed_orders", rule[0]).put("distinct_buyers", rule[1]).put("trading_days", rule[2]));
            if (completed >= rule[0] && buyers.size() >= rule[1] && days.size() >= rule[2]) tier++;
        }
        boolean qualified = false;
        for (Request request : REQUESTS.values())
            qualified |= request.owner == seller && request.kind.equals("merchant") && request.status().equals("accepted");
        return new JSONObject().put("tier", tier).put("on_sale", onSale).put("confirmed_orders", confirmed)
                .put("completed_orders", completed).put("distinct_completed_buyers", buyers.size())
                .put("qualification_approved", qualified).put("views", new JSONObject().put("effective_views", views))
                .put("operations", new JSONObject().put("open_aftersales", aftersales).put("upgrade_review_required", false))
                .put("policy", new JSONObject().put("tiers", policy));
    }

    static Set<Users.User> follows(Users.User user) {
        return FOLLOWS.computeIfAbsent(user.id, key -> new LinkedHashSet<>());
    }
}
