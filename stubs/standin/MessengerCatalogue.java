package standin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): what messenger.php reads from the other areas: the
 * catalogue listing a product chat is about (asked of catalog.php, as any client would), its
 * seller, the merchants (as market.php lists them: owners of published listings), and the title of
 * a member's own request.
 */
final class MessengerCatalogue {
    private static final Pattern ID = Pattern.compile("[?&]id=([a-f0-9]{32})(?:&|$)");

    private MessengerCatalogue() {
    }

    /** The public listing whose URL this is, or null. */
    static JSONObject listing(String url) {
        Matcher id = ID.matcher(url);
        if (!id.find()) return null;
        try (InputStream in = new URL("https://www.garneria.com/app-api/catalog.php?lang=en&id=" + id.group(1)).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception unavailable) {
            return null;
        }
    }

    /** The seller's account of a listing, or null when the platform itself sells it. */
    static Users.User owner(JSONObject listing) {
        synchronized (MarketState.class) {
            MarketState.Request request = MarketState.listing(listing.optString("platform_listing"));
            return request == null ? null : request.owner;
        }
    }

    static List<Users.User> merchants() {
        List<Users.User> sellers = new ArrayList<>();
        synchronized (MarketState.class) {
            for (MarketState.Request request : MarketState.REQUESTS.values())
                if (request.state().equals("published") && !sellers.contains(request.owner)) sellers.add(request.owner);
        }
        return sellers;
    }

    /** The title of the member's own request, null when it isn't theirs. */
    static String request(Users.User member, String id) throws Exception {
        JSONArray requests = MarketState.requests(member);
        for (int i = 0; i < requests.length(); i++)
            if (requests.getJSONObject(i).getString("id").equals(id))
                return requests.getJSONObject(i).getJSONObject("details").optString("title");
        return null;
    }
}
