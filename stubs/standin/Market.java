/*
 * Serves the five routes that register binds through Backend.route. Every handler except the
 * public variants items action first resolves the member from the session, then reads and changes
 * the shared MarketState maps inside a lock on MarketState.class. Uploaded photos go into MEDIA
 * under their uploader, and submit turns form fields into a request's details and price. Edits,
 * price changes, visibility switches and shipping compare the client's revision with the stored
 * one and answer 409 when they differ. Nonces make repeats harmless: a submit nonce already seen
 * returns the earlier request, a repeated price nonce leaves the listing unchanged, and ship and
 * respond answer the result already stored under their nonce. Desk lists are built in reverse map
 * order and cut into pages of 20.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): the selling and merchant endpoints — selling.php,
 * merchant.php, variants.php, merchant-desk.php and market.php — over the state in MarketState.
 * Writes check the session's csrf through Sessions.member; a refusal carries the reason the app
 * maps to its text.
 */
final class Market {
    private Market() {
    }

    static void register() {
        Backend.route("/app-api/selling.php", Market::selling);
        Backend.route("/app-api/merchant.php", Market::merchant);
        Backend.route("/app-api/variants.php", Market::variants);
        Backend.route("/app-api/merchant-desk.php", Market::desk);
        Backend.route("/app-api/market.php", Market::market);
    }

    private static Exchange.Refusal refuse(String reason) {
        return new Exchange.Refusal(400, reason);
    }

    private static void selling(Exchange exchange) throws Exception {
        Users.User user = Sessions.member(exchange);
        switch (exchange.action()) {
            case "upload": {
                // The one file part ("photo"; Exchange may key it by its filename).
                List<Exchange.Part> photos = exchange.parts.isEmpty() ? null : exchange.parts.values().iterator().next();
                byte[] jpeg = photos == null ? new byte[0] : photos.get(0).body;
                if (jpeg.length < 12 || jpeg.length > 600 * 1024 || (jpeg[0] & 255) != 0xff || (jpeg[1] & 255) != 0xd8)
                    throw refuse("invalid_photo");
                MarketState.Media media = new MarketState.Media(user, jpeg);
                synchronized (MarketState.class) {
                    MarketState.MEDIA.put(media.id, media);
                }
                exchange.json(new JSONObject().put("media", new JSONObject().put("id", media.id)));
                return;
            }
            case "submit":
                exchange.json(new JSONObject().put("request", submit(exchange, user, null)));
                return;
            case "image": {
                MarketState.Media media;
                synchronized (MarketState.class) {
                    media = MarketState.MEDIA.get(exchange.arg("id"));
                }
                if (media == null || media.owner != user) throw new Exchange.Refusal(404, "photo_unavailable");
                exchange.send(200, "image/jpeg", media.jpeg);
                return;
            }
            default:
                throw new Exchange.Refusal(404, "not_found");
        }
    }

    /**
     * A new request (selling.php submit) or an edit of one (merchant.php edit, request given):
     * checks the form, keeps its fields as the request's details and its price on the listing.
     * A nonce already received returns the request it made.
     */
    private static JSONObject submit(Exchange exchange, Users.User user, MarketState.Request edited) throws Exception {
        String kind = edited == null ? exchange.arg("kind") : edited.kind;
        String nonce = exchange.arg("nonce");
        if (!List.of("sell", "merchant").contains(kind) || !nonce.matches("[a-f0-9]{32}")) throw refuse("invalid_form");
        synchronized (MarketState.class) {
            if (edited == null)
                for (MarketState.Request known : MarketState.REQUESTS.values())
                    if (known.owner == user && known.nonce.equals(nonce)) return status(known);
            JSONArray photos = new JSONArray(exchange.arg("photos").isEmpty() ? "[]" : exchange.arg("photos"));
            if (kind.equals("sell") && photos.length() == 0) throw refuse("photo_required");
            for (int i = 0; i < photos.length(); i++) {
                MarketState.Media media = MarketState.MEDIA.get(photos.getString(i));
                if (media == null || media.owner != user) throw refuse("invalid_photo");
                for (MarketState.Request known : MarketState.REQUESTS.values())
                    if (known != edited && known.details.getJSONArray("photos").toString().contains("\"" + media.id + "\""))
                        throw refuse("photo_already_used");
            }
            String price = exchange.arg("asking_price");
            String currency = exchange.arg("currency").isEmpty() ? "HKD" : exchange.arg("currency");
            if (exchange.arg("contact").trim().isEmpty()) throw refuse("invalid_contact");
            if (kind.equals("sell") && exchange.arg("notes").trim().isEmpty()) throw refuse("invalid_description");
            if (kind.equals("merchant") && (exchange.arg("title").trim().isEmpty() || exchange.arg("categories").trim().isEmpty()))
                throw refuse("invalid_form");
            if (!price.isEmpty() && (!price.matches(MarketState.PRICE) || Double.parseDouble(price) <= 0)) throw refuse("invalid_price");
            if (!MarketState.CURRENCIES.contains(currency)) throw refuse("invalid_currency");
            JSONObject details = new JSONObject();
            for (String key : exchange.form.keySet())
                if (!key.startsWith("draft_") && !List.of("kind", "nonce", "photos", "request_id", "edit_revision", "action").contains(key))
                    details.put(key, exchange.form.get(key));
            details.put("title", exchange.arg("display_title").isEmpty() ? exchange.arg("title") : exchange.arg("display_title"));
            details.put("currency", currency).put("photos", photos);
            MarketState.Request request = edited == null ? new MarketState.Request(user, kind, nonce) : edited;
            if (edited == null) user.requests.add(0, request.record);
            else edited.editRevision++;
            // A returned request goes back to review once corrected.
            if (request.status().equals("rejected")) {
                request.status("pending");
                request.state = "reviewing";
            }
            request.details(details);
            request.amount = price;
            request.currency = currency;
            MarketState.REQUESTS.put(request.id, request);
            MarketState.changed(request);
            return status(request);
        }
    }

    private static JSONObject status(MarketState.Request request) throws Exception {
        return new JSONObject().put("id", request.id).put("status", request.status());
    }

    private static void merchant(Exchange exchange) throws Exception {
        Users.User user = Sessions.member(exchange);
        String action = exchange.action();
        if (action.equals("edit")) {
            MarketState.Request request;
            synchronized (MarketState.class) {
                request = MarketState.owned(user, exchange.arg("request_id"), false);
                if (List.of("withdrawn", "sold").contains(request.state())) throw new Exchange.Refusal(409, "request_changed");
                if (!exchange.arg("edit_revision").equals(String.valueOf(request.editRevision)))
                    throw new Exchange.Refusal(409, "revision_conflict");
            }
            exchange.json(new JSONObject().put("request", submit(exchange, user, request)));
            return;
        }
        if (action.equals("status")) {
            JSONObject reply = new JSONObject().put("found", false);
            synchronized (MarketState.class) {
                for (MarketState.Request request : MarketState.REQUESTS.values())
                    if (request.owner == user && (request.nonce.equals(exchange.arg("nonce")) || request.id.equals(exchange.arg("id"))))
                        reply.put("found", true).put("request", status(request));
            }
            exchange.json(reply);
            return;
        }
        synchronized (MarketState.class) {
            switch (action) {
                case "editor":
                case "editor_for_item": {
                    MarketState.Request request = MarketState.owned(user, exchange.arg("id"), action.equals("editor_for_item"));
                    JSONObject details = new JSONObject(request.details.toString()).put("asking_price", request.amount);
                    JSONArray available = new JSONArray();
                    JSONArray photos = details.getJSONArray("photos");
                    for (int i = 0; i < photos.length(); i++) if (MarketState.MEDIA.containsKey(photos.getString(i))) available.put(photos.get(i));
                    exchange.json(new JSONObject().put("request", new JSONObject().put("id", request.id)
                            .put("editable", !List.of("withdrawn", "sold").contains(request.state()))
                            .put("edit_revision", String.valueOf(request.editRevision)).put("details", details)
                            .put("available_photos", available)));
                    return;
                }
                case "follow_status":
                case "follow": {
                    MarketState.Request listing = MarketState.listing(exchange.arg("listing_id"));
                    if (listing == null) throw new Exchange.Refusal(404, "product_unavailable");
                    boolean own = listing.owner == user;
                    if (action.equals("follow") && !own) {
                        if (exchange.arg("enabled").equals("1")) MarketState.follows(user).add(listing.owner);
                        else MarketState.follows(user).remove(listing.owner);
                    }
                    exchange.json(new JSONObject().put("following", MarketState.follows(user).contains(listing.owner))
                            .put("can_follow", !own).put("merchant_metrics", MarketState.metrics(listing.owner))
                            .put("product_views", new JSONObject().put("effective_views", listing.viewers.size())));
                    return;
                }
                case "price_status": {
                    MarketState.Request listing = MarketState.owned(user, exchange.arg("listing_id"), true);
                    exchange.json(new JSONObject().put("price", price(listing)
                            .put("can_edit", List.of("published", "off_shelf").contains(listing.state()))
                            .put("matched", listing.priceNonces.contains(exchange.arg("nonce")))));
                    return;
                }
                case "price": {
                    MarketState.Request listing = MarketState.owned(user, exchange.arg("listing_id"), true);
                    String amount = exchange.arg("amount");
                    String mode = exchange.arg("price_mode");
                    if (!listing.priceNonces.contains(exchange.arg("nonce"))) {
                        if (!List.of("published", "off_shelf").contains(listing.state())) throw new Exchange.Refusal(409, "request_changed");
                        if (!exchange.arg("revision").equals(String.valueOf(listing.revision))) throw new Exchange.Refusal(409, "revision_conflict");
                        if (!mode.equals(amount.isEmpty() ? "quote" : "fixed") || !amount.isEmpty()
                                && (!amount.matches(MarketState.PRICE) || Double.parseDouble(amount) <= 0)
                                || !MarketState.CURRENCIES.contains(exchange.arg("currency")))
                            throw refuse("invalid_price");
                        listing.amount = amount;
                        listing.currency = exchange.arg("currency");
                        listing.details.put("asking_price", amount).put("currency", listing.currency).put("price_mode", mode);
                        listing.priceNonces.add(exchange.arg("nonce"));
                        MarketState.changed(listing);
                    }
                    exchange.json(new JSONObject().put("price", price(listing)));
                    return;
                }
                default:
                    throw new Exchange.Refusal(404, "not_found");
            }
        }
    }

    private static JSONObject price(MarketState.Request listing) throws Exception {
        return new JSONObject().put("listing_id", listing.listing).put("revision", listing.revision)
                .put("amount", listing.amount).put("currency", listing.currency)
                .put("price_mode", listing.amount.isEmpty() ? "quote" : "fixed").put("state", listing.state())
                .put("price_status", listing.amount.isEmpty() ? "quote_required" : "asking_price");
    }

    /**
     * items is public (www.shop.example through NativeApi.get): the published pieces of the
     * listing's variant group. check, attach and unlink join a new listing to the group of the
     * owner's source listing of the same brand and model, or take it out.
     */
    private static void variants(Exchange exchange) throws Exception {
        if (exchange.action().equals("items")) {
            JSONArray items = new JSONArray();
            synchronized (MarketState.class) {
                MarketState.Request listing = MarketState.listing(exchange.arg("id"));
                if (listing == null) throw new Exchange.Refusal(404, "record_unavailable");
                for (MarketState.Request piece : listing.group == null ? List.of(listing) : listing.group)
                    if (piece.state().equals("published")) {
                        JSONObject item = MarketState.publicItem(piece);
                        items.put(new JSONObject().put("platform_listing", piece.listing).put("stock", item.getInt("stock"))
                                .put("image", item.getString("image")).put("color", item.getString("color"))
                                .put("size", item.getString("size")).put("condition", item.getString("condition"))
                                .put("amount", piece.amount).put("currency", piece.currency));
                    }
            }
            exchange.json(new JSONObject().put("items", items));
            return;
        }
        Users.User user = Sessions.member(exchange);
        synchronized (MarketState.class) {
            MarketState.Request request = MarketState.owned(user, exchange.arg("id"), false);
            if (exchange.action().equals("unlink")) {
                if (request.group != null) request.group.remove(request);
                request.group = null;
            } else if (List.of("check", "attach").contains(exchange.action())) {
                MarketState.Request source = MarketState.owned(user, exchange.arg("source"), false);
                if (!source.kind.equals("sell") || !request.kind.equals("sell")) throw refuse("invalid_form");
                for (String key : new String[] {"brand", "model"})
                    if (!source.details.optString(key).trim().equalsIgnoreCase(request.details.optString(key).trim()))
                        throw new Exchange.Refusal(409, "variant_model_mismatch");
                if (exchange.action().equals("attach") && (source.group == null || source.group != request.group)) {
                    if (source.group == null) source.group = new java.util.LinkedHashSet<>(List.of(source));
                    source.group.add(request);
                    request.group = source.group;
                }
            } else throw new Exchange.Refusal(404, "not_found");
        }
        exchange.json(new JSONObject().put("ok", true));
    }

    private static final int PAGE = 20;

    private static void desk(Exchange exchange) throws Exception {
        Users.User user = Sessions.member(exchange);
        synchronized (MarketState.class) {
            switch (exchange.action()) {
                case "workbench": {
                    JSONObject counts = new JSONObject();
                    for (String key : new String[] {"published", "reviewing", "rejected", "off_shelf", "sold", "quote", "to_ship", "aftersales"})
                        counts.put(key, 0);
                    JSONObject application = null;
                    for (MarketState.Request request : MarketState.REQUESTS.values()) {
                        if (request.owner != user) continue;
                        if (request.kind.equals("merchant")) application = new JSONObject().put("status", request.status());
                        else if (counts.has(request.state())) {
                            counts.put(request.state(), counts.getInt(request.state()) + 1);
                            if (request.amount.isEmpty() && !request.state().equals("sold")) counts.put("quote", counts.getInt("quote") + 1);
                        }
                    }
                    for (MarketState.Order order : MarketState.ORDERS.values())
                        if (order.listing.owner == user && MarketState.open(order)) counts.put("aftersales", counts.getInt("aftersales") + 1);
                        else if (order.listing.owner == user && List.of("confirmed", "preparing").contains(order.state))
                            counts.put("to_ship", counts.getInt("to_ship") + 1);
                    JSONObject workbench = new JSONObject().put("counts", counts).put("merchant_metrics", MarketState.metrics(user));
                    if (application != null) workbench.put("merchant_application", application);
                    exchange.json(new JSONObject().put("workbench", workbench));
                    return;
                }
                case "inventory": {
                    String filter = exchange.arg("filter");
                    String query = exchange.arg("q").toLowerCase(Locale.ROOT);
                    List<JSONObject> found = new ArrayList<>();
                    for (MarketState.Request request : MarketState.REQUESTS.values()) {
                        if (request.owner != user || !request.kind.equals("sell") || request.state().equals("withdrawn")) continue;
                        boolean shown = filter.equals("all") || filter.equals(request.state())
                                || filter.equals("quote") && request.amount.isEmpty() && !request.state().equals("sold");
                        JSONObject item = MarketState.publicItem(request);
                        String text = (item.getString("title") + " " + item.getString("brand") + " " + item.getString("model")).toLowerCase(Locale.ROOT);
                        if (!shown || !query.isEmpty() && !text.contains(query)) continue;
                        found.add(0, item.put("request_id", request.id).put("updated_at", request.updated)
                                .put("image", request.state().equals("published") ? item.getString("image") : "")
                                .put("can_pause", request.state().equals("published")).put("can_resume", request.state().equals("off_shelf"))
                                .put("photo_count", item.getJSONArray("images").length()));
                    }
                    exchange.json(page(exchange, found));
                    return;
                }
                case "orders": {
                    List<JSONObject> found = new ArrayList<>();
                    for (MarketState.Order order : MarketState.ORDERS.values())
                        if (order.listing.owner == user) found.add(0, MarketState.order(user, order.id));
                    exchange.json(page(exchange, found));
                    return;
                }
                case "visibility": {
                    MarketState.Request listing = MarketState.owned(user, exchange.arg("listing_id"), true);
                    String state = exchange.arg("state");
                    if (!List.of("published", "off_shelf").contains(listing.state()) || !List.of("published", "off_shelf").contains(state))
                        throw new Exchange.Refusal(409, "request_changed");
                    if (!exchange.arg("revision").equals(String.valueOf(listing.revision)))
                        throw new Exchange.Refusal(409, "revision_conflict");
                    if (!listing.state().equals(state)) {
                        listing.state = state;
                        MarketState.changed(listing);
                    }
                    exchange.json(new JSONObject().put("result", new JSONObject().put("id", listing.listing)
                            .put("state", listing.state()).put("revision", listing.revision)));
                    return;
                }
                case "ship": {
                    MarketState.Order order = MarketState.ORDERS.get(exchange.arg("id"));
                    if (order == null || order.listing.owner != user) throw new Exchange.Refusal(404, "order_unavailable");
                    String nonce = exchange.arg("nonce");
                    if (!order.done.containsKey(nonce)) {
                        if (!exchange.arg("revision").equals(String.valueOf(order.revision))) throw new Exchange.Refusal(409, "revision_conflict");
                        if (!List.of("confirmed", "preparing").contains(order.state)) throw new Exchange.Refusal(409, "invalid_order_transition");
                        if (MarketState.open(order)) throw new Exchange.Refusal(409, "aftersales_pending");
                        String carrier = exchange.arg("carrier").trim();
                        String tracking = exchange.arg("tracking").trim();
                        if (carrier.isEmpty() || tracking.isEmpty() || carrier.length() > 80 || tracking.length() > 100)
                            throw refuse("shipping_required");
                        order.state = "shipped";
                        order.carrier = carrier;
                        order.tracking = tracking;
                        MarketState.settle(order, nonce, MarketState.event(order, "shipped", "", carrier));
                    }
                    exchange.json(new JSONObject().put("result", order.done.get(nonce)));
                    return;
                }
                case "respond": {
                    String id = exchange.arg("id");
                    for (MarketState.Order order : MarketState.ORDERS.values()) {
                        for (int i = 0; i < order.returns.length(); i++) {
                            JSONObject aftersale = order.returns.getJSONObject(i);
                            if (!aftersale.getString("id").equals(id)) continue;
                            if (order.listing.owner != user) throw new Exchange.Refusal(404, "record_unavailable");
                            String nonce = exchange.arg("nonce");
                            if (!order.done.containsKey(nonce)) {
                                String note = exchange.arg("note").trim();
                                if (note.isEmpty() || note.length() > 1200) throw refuse("invalid_form");
                                if (List.of("resolved", "rejected", "withdrawn").contains(aftersale.getString("state")))
                                    throw new Exchange.Refusal(409, "invalid_order_transition");
                                // The platform reviews the case with the seller's answer.
                                aftersale.put("reply", note).put("state", "reviewing").put("updated_at", MarketState.now());
                                MarketState.settle(order, nonce, MarketState.event(order, "reviewing", note, "").put("id", id));
                            }
                            exchange.json(new JSONObject().put("result", order.done.get(nonce)));
                            return;
                        }
                    }
                    throw new Exchange.Refusal(404, "record_unavailable");
                }
                default:
                    throw new Exchange.Refusal(404, "not_found");
            }
        }
    }

    /** One page of a desk list, page size 20, with its total and page count. */
    private static JSONObject page(Exchange exchange, List<JSONObject> all) throws Exception {
        int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        int page = Math.min(pages, Math.max(1, exchange.arg("page").matches("[0-9]{1,6}") ? Integer.parseInt(exchange.arg("page")) : 1));
        return new JSONObject().put("items", new JSONArray(all.subList((page - 1) * PAGE, Math.min(all.size(), page * PAGE))))
                .put("total", all.size()).put("page", page).put("pages", pages);
    }

    private static void market(Exchange exchange) throws Exception {
        Users.User user = Sessions.member(exchange);
        JSONArray items = new JSONArray();
        synchronized (MarketState.class) {
            List<JSONObject> history = MarketState.HISTORY.computeIfAbsent(user.id, key -> new ArrayList<>());
            switch (exchange.action()) {
                case "history":
                    for (JSONObject visit : history) items.put(visit);
                    break;
                case "following":
                case "merchants": {
                    List<Users.User> sellers = new ArrayList<>();
                    if (exchange.action().equals("following")) sellers.addAll(MarketState.follows(user));
                    else for (MarketState.Request request : MarketState.REQUESTS.values())
                        if (request.state().equals("published") && !sellers.contains(request.owner)) sellers.add(request.owner);
                    for (Users.User seller : sellers)
                        items.put(new JSONObject().put("display_name", seller.profile.optString("name", seller.username))
                                .put("handle", seller.username).put("metrics", MarketState.metrics(seller))
                                .put("following", MarketState.follows(user).contains(seller)).put("product_url", ""));
                    break;
                }
                case "sold":
                case "bought":
                    for (MarketState.Order order : MarketState.ORDERS.values())
                        if ((exchange.action().equals("sold") ? order.listing.owner : order.buyer) == user)
                            items.put(new JSONObject().put("id", order.id).put("product", MarketState.publicItem(order.listing))
                                    .put("amount", order.listing.amount).put("currency", order.listing.currency));
                    break;
                case "visit": {
                    String url = exchange.arg("url");
                    history.removeIf(visit -> visit.optString("url").equals(url));
                    JSONObject visit = new JSONObject();
                    for (String key : new String[] {"url", "title", "brand", "image", "kind"}) visit.put(key, exchange.arg(key));
                    history.add(0, visit);
                    if (history.size() > 100) history.remove(100);
                    // A view of someone else's listing counts once per viewer; its URL may carry &lang=.
                    for (MarketState.Request request : MarketState.REQUESTS.values())
                        if ((url + "&").startsWith(MarketState.SITE + "/app-market/item.php?id=" + request.listing + "&") && request.owner != user)
                            request.viewers.add(user.id);
                    exchange.json(new JSONObject().put("ok", true));
                    return;
                }
                case "clear_history":
                    history.clear();
                    exchange.json(new JSONObject().put("ok", true));
                    return;
                case "follow": {
                    Users.User seller = Users.find(exchange.arg("handle"));
                    if (seller == null) throw new Exchange.Refusal(404, "record_unavailable");
                    if (seller != user && exchange.arg("enabled").equals("1")) MarketState.follows(user).add(seller);
                    else MarketState.follows(user).remove(seller);
                    exchange.json(new JSONObject().put("ok", true));
                    return;
                }
                default:
                    throw new Exchange.Refusal(404, "not_found");
            }
        }
        exchange.json(new JSONObject().put("items", items));
    }
}
