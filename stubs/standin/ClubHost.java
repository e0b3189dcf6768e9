package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): what happens off the app, done by the host side
 * (tests). No endpoint the app calls creates an order: a seller's published listing is sold by the
 * platform (MarketState.sell), and the seller ships from the merchant desk. Growth points other
 * than check-ins come from verified purchases the platform settles.
 */
public final class ClubHost {
    private ClubHost() {
    }

    /** A published listing of the seller's, as a reviewed quick sell leaves it; returns its platform_listing. */
    public static String listing(String seller, JSONObject details, String amount, String currency) throws Exception {
        synchronized (MarketState.class) {
            MarketState.Request request = new MarketState.Request(Users.find(seller), "sell", Sessions.hex(16));
            request.details(new JSONObject(details.toString()).put("currency", currency).put("photos", new JSONArray()));
            request.amount = amount;
            request.currency = currency;
            MarketState.REQUESTS.put(request.id, request);
            MarketState.review(request.id, true, "");
            return request.listing;
        }
    }

    /** The seller ships the order, as merchant-desk.php ship records it. */
    public static void ship(String orderId, String carrier, String tracking) throws Exception {
        synchronized (MarketState.class) {
            MarketState.Order order = MarketState.ORDERS.get(orderId);
            order.state = "shipped";
            order.carrier = carrier;
            order.tracking = tracking;
            MarketState.settle(order, Sessions.hex(16), MarketState.event(order, "shipped", "", carrier));
        }
    }

    /** Growth points the platform credits for the member's settled purchases. */
    public static void credit(String username, long points) throws Exception {
        ClubMembers.credit(Users.find(username), "completed_order", points * 1000);
    }
}
