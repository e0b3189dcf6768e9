package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): the chat rooms behind messenger.php, kept in memory.
 * A room joins a member (who opened it) with a peer: another account (a seller) or, when peer is
 * null, the platform's support desk. Each side has its own read mark and block flag; messages
 * carry a per-room seq and the sender's nonce, so a resent message is stored once.
 */
public final class MessengerState {
    /** The one chat policy version the server knows (ChatActivity.POLICY). */
    static final List<String> POLICIES = Arrays.asList("garneria-chat-20261014-1");
    private static final Map<String, Room> ROOMS = new LinkedHashMap<>();
    private static final Map<String, Media> MEDIA = new HashMap<>();
    private static final Map<Long, Boolean> ACCEPTED = new HashMap<>();
    private static final Map<Long, Long> SEEN = new HashMap<>();

    /** One conversation. */
    static final class Room {
        final String id = Sessions.hex(16);
        final String kind;
        final String key;
        final Users.User member;
        final Users.User peer;
        final JSONObject context;
        final List<JSONObject> messages = new ArrayList<>();
        final Map<Long, Long> readMarks = new HashMap<>();
        final Map<Long, Boolean> blocked = new HashMap<>();
        final List<String> reports = new ArrayList<>();
        long updated = now();

        Room(String kind, String key, Users.User member, Users.User peer, JSONObject context) {
            this.kind = kind;
            this.key = key;
            this.member = member;
            this.peer = peer;
            this.context = context;
        }

        boolean joins(Users.User user) {
            return member.id == user.id || peer != null && peer.id == user.id;
        }

        /** The other side as the viewer sees it; null means the support desk. */
        Users.User other(Users.User viewer) {
            return member.id == viewer.id ? peer : member;
        }

        boolean writable() {
            return !blocked.containsValue(true);
        }

        int unread(Users.User viewer) {
            long mark = readMarks.getOrDefault(viewer.id, 0L);
            int count = 0;
            for (JSONObject message : messages)
                if (message.optLong("seq") > mark && message.optLong("sender") != viewer.id) count++;
            return count;
        }
    }

    /** One uploaded chat photo, private to its room. */
    static final class Media {
        final String id = Sessions.hex(16);
        final long owner;
        final String room;
        final byte[] jpeg;
        boolean used;

        Media(long owner, String room, byte[] jpeg) {
            this.owner = owner;
            this.room = room;
            this.jpeg = jpeg;
        }
    }

    private MessengerState() {
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static synchronized void seen(Users.User user) {
        SEEN.put(user.id, System.currentTimeMillis());
    }

    /** Seen by the stand-in within the last minute; the support desk has no one signed in. */
    static synchronized boolean online(Users.User user) {
        return user != null && System.currentTimeMillis() - SEEN.getOrDefault(user.id, 0L) < 60_000;
    }

    static synchronized boolean accepted(Users.User user) {
        return ACCEPTED.getOrDefault(user.id, false);
    }

    static synchronized void accept(Users.User user, String version) throws Exchange.Refusal {
        if (!POLICIES.contains(version)) throw new Exchange.Refusal(400, "invalid_form");
        ACCEPTED.put(user.id, true);
    }

    /** The merchant directory; a merchant's handle is their username, as on market.php. */
    static JSONArray sellers(Users.User viewer) throws Exception {
        JSONArray items = new JSONArray();
        for (Users.User seller : MessengerCatalogue.merchants())
            if (seller.id != viewer.id)
                items.put(new JSONObject().put("display_name", seller.profile.optString("name")).put("handle", seller.username));
        return items;
    }

    /**
     * Opens the member's room of that kind and context, or finds the one opened before. A seller
     * room goes to the seller of that handle, a product room to the listing's seller (the desk
     * when the platform sells it); support and request rooms go to the support desk.
     */
    static Room open(Users.User member, String kind, String context) throws Exception {
        if (!accepted(member)) throw new Exchange.Refusal(409, "chat_consent_required");
        Users.User peer = null;
        JSONObject about = new JSONObject();
        if (kind.equals("seller")) {
            for (Users.User seller : MessengerCatalogue.merchants()) if (seller.username.equals(context)) peer = seller;
            if (peer == null || peer.id == member.id) throw new Exchange.Refusal(404, "chat_unavailable");
        } else if (kind.equals("product")) {
            JSONObject item = MessengerCatalogue.listing(context);
            if (item == null) throw new Exchange.Refusal(404, "chat_unavailable");
            peer = MessengerCatalogue.owner(item);
            if (peer != null && peer.id == member.id) throw new Exchange.Refusal(409, "chat_unavailable");
            about.put("url", context).put("title", item.optString("title")).put("image", item.optString("image"))
                    .put("public_available", item.optBoolean("public_available")).put("item_state", item.optString("state"));
        } else if (kind.equals("request")) {
            String title = MessengerCatalogue.request(member, context);
            if (title == null) throw new Exchange.Refusal(404, "request_unavailable");
            about.put("request_id", context).put("title", title);
        } else if (!kind.equals("support")) throw new Exchange.Refusal(400, "invalid_form");
        String key = member.id + ":" + kind + ":" + context;
        synchronized (MessengerState.class) {
            for (Room room : ROOMS.values()) if (room.key.equals(key)) return room;
            Room room = new Room(kind, key, member, peer, about);
            ROOMS.put(room.id, room);
            return room;
        }
    }

    static synchronized Room room(Users.User viewer, String id) throws Exchange.Refusal {
        Room room = ROOMS.get(id);
        if (room == null || !room.joins(viewer)) throw new Exchange.Refusal(404, "chat_unavailable");
        return room;
    }

    /** The viewer's inbox, newest first. */
    public static synchronized JSONArray rooms(Users.User viewer) throws Exception {
        List<Room> mine = new ArrayList<>();
        for (Room room : ROOMS.values()) if (room.joins(viewer)) mine.add(room);
        mine.sort((a, b) -> Long.compare(b.updated, a.updated));
        JSONArray items = new JSONArray();
        for (Room room : mine) {
            JSONObject item = header(room, viewer).put("id", room.id).put("kind", room.kind)
                    .put("unread", room.unread(viewer)).put("updated_at", room.updated);
            Users.User other = room.other(viewer);
            item.put("title", room.context.optString("title", other == null ? "" : other.profile.optString("name")));
            if (other != null) item.put("display_name", other.profile.optString("name")).put("handle", other.username);
            if (!room.messages.isEmpty()) {
                JSONObject last = room.messages.get(room.messages.size() - 1);
                item.put("last", new JSONObject().put("text", last.optString("text")).put("time", last.optLong("time"))
                        .put("has_photos", last.getJSONArray("photos").length() > 0));
            }
            items.put(item);
        }
        return items;
    }

    /** The room as the viewer sees it: who the other side is and what it is about. */
    static synchronized JSONObject header(Room room, Users.User viewer) throws Exception {
        Users.User other = room.other(viewer);
        String name = other == null ? "" : other == room.member ? "Customer " + other.profile.optString("name") : other.profile.optString("name");
        String avatar = other == null ? "" : other.profile.optString("avatar");
        return new JSONObject().put("peer_name", name).put("peer_profile", new JSONObject().put("avatar", avatar))
                .put("avatar", avatar).put("official", other == null).put("online", online(other))
                .put("platform_assist", room.peer == null && !room.kind.equals("support"))
                .put("context", new JSONObject(room.context.toString()));
    }

    /**
     * A page of the thread: after a seq, newer messages; else the newest page, or the page before
     * a seq. has_more says whether older messages remain.
     */
    static synchronized JSONObject messages(Room room, Users.User viewer, long after, long before) throws Exception {
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject message : room.messages) {
            long seq = message.getLong("seq");
            if (after > 0 ? seq > after : before <= 0 || seq < before) page.add(message);
        }
        boolean more = false;
        if (after <= 0 && page.size() > 30) {
            page = page.subList(page.size() - 30, page.size());
            more = true;
        }
        Users.User other = room.other(viewer);
        long peerMark = room.readMarks.getOrDefault(other == null ? 0L : other.id, 0L);
        JSONArray items = new JSONArray();
        for (JSONObject message : page) {
            boolean mine = message.getLong("sender") == viewer.id;
            items.put(new JSONObject().put("seq", message.getLong("seq")).put("mine", mine).put("text", message.getString("text"))
                    .put("photos", message.getJSONArray("photos")).put("time", message.getLong("time"))
                    .put("sender_name", mine ? "" : message.getString("sender_name"))
                    .put("sender_role", message.getString("sender_role")));
        }
        JSONObject head = header(room, viewer).put("writable", room.writable())
                .put("blocked", room.blocked.getOrDefault(viewer.id, false)).put("read_by_peer", peerMark);
        return new JSONObject().put("room", head).put("items", items).put("has_more", more);
    }

    /**
     * Stores one message, once per nonce of its sender; the photos must be the sender's unused
     * uploads to this room.
     */
    static synchronized long send(Room room, Users.User sender, String nonce, String text, JSONArray photos) throws Exception {
        if (!nonce.matches("[a-f0-9]{32}")) throw new Exchange.Refusal(400, "invalid_form");
        for (JSONObject message : room.messages)
            if (message.getLong("sender") == sender.id && message.getString("nonce").equals(nonce)) return message.getLong("seq");
        if (!room.writable()) throw new Exchange.Refusal(409, "chat_unavailable");
        if (text.length() > 2000 || text.trim().isEmpty() && photos.length() == 0 || photos.length() > 3)
            throw new Exchange.Refusal(400, "invalid_form");
        for (int i = 0; i < photos.length(); i++) {
            Media media = MEDIA.get(photos.optString(i));
            if (media == null || media.owner != sender.id || !media.room.equals(room.id)) throw new Exchange.Refusal(400, "photo_unavailable");
            if (media.used) throw new Exchange.Refusal(409, "photo_already_used");
        }
        for (int i = 0; i < photos.length(); i++) MEDIA.get(photos.getString(i)).used = true;
        return add(room, sender.id, nonce, text, photos, sender.profile.optString("name"), room.peer == sender ? "merchant" : "customer");
    }

    /** The support desk's staff answer in one of its rooms (a static the host side calls). */
    public static synchronized long reply(String roomId, String text) throws Exception {
        Room room = ROOMS.get(roomId);
        if (room == null || room.peer != null || text.trim().isEmpty()) throw new Exchange.Refusal(404, "chat_unavailable");
        return add(room, 0, Sessions.hex(16), text, new JSONArray(), "Support", "platform");
    }

    private static long add(Room room, long sender, String nonce, String text, JSONArray photos, String name, String role) throws Exception {
        long seq = room.messages.size() + 1;
        room.updated = now();
        room.messages.add(new JSONObject().put("seq", seq).put("sender", sender).put("nonce", nonce).put("text", text.trim())
                .put("photos", photos).put("time", room.updated).put("sender_name", name).put("sender_role", role));
        // What one sends, one has read.
        room.readMarks.put(sender, seq);
        return seq;
    }

    static synchronized boolean delivered(Room room, Users.User sender, String nonce) {
        for (JSONObject message : room.messages)
            if (message.optLong("sender") == sender.id && message.optString("nonce").equals(nonce)) return true;
        return false;
    }

    static synchronized void read(Room room, Users.User viewer, long seq) {
        long mark = Math.min(seq, room.messages.size());
        if (mark > room.readMarks.getOrDefault(viewer.id, 0L)) room.readMarks.put(viewer.id, mark);
    }

    static synchronized void block(Room room, Users.User viewer, boolean blocked) {
        room.blocked.put(viewer.id, blocked);
    }

    static synchronized void report(Room room, Users.User viewer, String reason) throws Exchange.Refusal {
        if (reason.trim().isEmpty() || reason.length() > 500) throw new Exchange.Refusal(400, "invalid_form");
        room.reports.add(viewer.username + ": " + reason.trim());
    }

    static synchronized String upload(Room room, Users.User owner, byte[] jpeg) throws Exchange.Refusal {
        if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8 || jpeg.length > 700_000)
            throw new Exchange.Refusal(400, "invalid_photo");
        Media media = new Media(owner.id, room.id, jpeg);
        MEDIA.put(media.id, media);
        return media.id;
    }

    /** A photo the viewer may see: one of their own uploads or one sent in a room they are in. */
    static synchronized byte[] image(Users.User viewer, String id) throws Exchange.Refusal {
        Media media = MEDIA.get(id);
        Room room = media == null ? null : ROOMS.get(media.room);
        if (room == null || !room.joins(viewer) || !media.used && media.owner != viewer.id)
            throw new Exchange.Refusal(404, "photo_unavailable");
        return media.jpeg;
    }
}
