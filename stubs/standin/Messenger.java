package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): messenger.php, the buyer ↔ seller ↔ support chat.
 * Every action needs a signed-in member (writes also the csrf); the rooms, messages, photos and
 * consents live in MessengerState.
 */
final class Messenger {
    private Messenger() {
    }

    static void register() {
        Backend.route("/app-api/messenger.php", Messenger::handle);
    }

    static void handle(Exchange exchange) throws Exception {
        String action = exchange.action();
        // Writes are POSTs (upload a multipart one), reads GETs.
        boolean write = "POST".equals(exchange.method);
        if (write != java.util.Arrays.asList("accept", "open", "send", "read", "block", "report", "upload").contains(action))
            throw new Exchange.Refusal(405, "invalid_form");
        Users.User user = Sessions.member(exchange);
        MessengerState.seen(user);
        JSONObject reply = new JSONObject();
        switch (action) {
            case "rooms":
                // online: whether the support desk is staffed; no one signs in to it here.
                reply.put("accepted", MessengerState.accepted(user)).put("online", false).put("items", MessengerState.rooms(user));
                break;
            case "messages":
                reply = MessengerState.messages(room(exchange, user), user, number(exchange, "after"), number(exchange, "before"));
                break;
            case "delivery":
                reply.put("found", MessengerState.delivered(room(exchange, user), user, exchange.arg("nonce")));
                break;
            case "sellers":
                reply.put("items", MessengerState.sellers(user));
                break;
            case "accept":
                MessengerState.accept(user, exchange.arg("version"));
                reply.put("ok", true);
                break;
            case "open":
                reply.put("room", new JSONObject().put("id", MessengerState.open(user, exchange.arg("kind"), exchange.arg("context")).id));
                break;
            case "send":
                if (!MessengerState.accepted(user)) throw new Exchange.Refusal(409, "chat_consent_required");
                JSONArray photos;
                try {
                    photos = new JSONArray(exchange.arg("photos").isEmpty() ? "[]" : exchange.arg("photos"));
                } catch (Exception error) {
                    throw new Exchange.Refusal(400, "invalid_photo");
                }
                reply.put("seq", MessengerState.send(room(exchange, user), user, exchange.arg("nonce"), exchange.arg("text"), photos));
                break;
            case "read":
                MessengerState.read(room(exchange, user), user, number(exchange, "seq"));
                break;
            case "block":
                MessengerState.block(room(exchange, user), user, exchange.arg("blocked").equals("1"));
                break;
            case "report":
                MessengerState.report(room(exchange, user), user, exchange.arg("reason"));
                break;
            case "upload":
                // The one file part (the app names it photo, chat.jpg).
                java.util.List<Exchange.Part> parts = new java.util.ArrayList<>();
                exchange.parts.values().forEach(parts::addAll);
                if (parts.size() != 1) throw new Exchange.Refusal(400, "invalid_photo");
                reply.put("media", new JSONObject().put("id", MessengerState.upload(room(exchange, user), user, parts.get(0).body)));
                break;
            case "image":
                exchange.send(200, "image/jpeg", MessengerState.image(user, exchange.arg("id")));
                return;
            default:
                throw new Exchange.Refusal(404, "invalid_form");
        }
        exchange.json(reply);
    }

    private static MessengerState.Room room(Exchange exchange, Users.User user) throws Exchange.Refusal {
        return MessengerState.room(user, exchange.arg("room"));
    }

    private static long number(Exchange exchange, String name) throws Exchange.Refusal {
        String value = exchange.arg(name);
        if (value.isEmpty()) return 0;
        if (!value.matches("\\d{1,12}")) throw new Exchange.Refusal(400, "invalid_form");
        return Long.parseLong(value);
    }
}
