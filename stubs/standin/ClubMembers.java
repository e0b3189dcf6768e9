package standin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): club members in memory. Growth points kept in
 * thousandths with their ledger (daily check-in, completed orders), the tier they reach, the public
 * member card, and family sharing (member-benefits.php): a Gold or Black member issues seats, each
 * claimed once with its 64-hex token, that lend the issuer's tier to the holder until revoked or
 * left. The rules are the ones the app's own copy states (MemberConsumptionCopy).
 */
final class ClubMembers {
    static final long[] THRESHOLDS = {0, 100000, 500000, 2000000};
    static final int[] NUMERATORS = {1, 6, 9, 3};
    static final int[] DENOMINATORS = {1, 5, 5, 1};
    static final String[] STYLES = {"onyx", "ivory", "cocoa", "gold"};
    private static final Map<Long, Member> MEMBERS = new ConcurrentHashMap<>();
    private static final List<Seat> SEATS = new ArrayList<>();

    /** One member's club record. */
    static final class Member {
        final Users.User user;
        String publicName;
        String style = "onyx";
        long revision = 1;
        long milli;
        long lastCheckin = -1;
        int streak;
        final JSONArray ledger = new JSONArray();
        final JSONObject pending = new JSONObject();

        Member(Users.User user) {
            this.user = user;
            publicName = user.profile.optString("name", user.username);
        }
    }

    /** One family seat issued by a member; holder is null until the token is claimed. */
    static final class Seat {
        final String id = Sessions.hex(16);
        final String token = Sessions.hex(32);
        final Users.User issuer;
        final String nonce;
        final int days;
        final long inviteExpires = MarketState.now() + 7 * 86400;
        Users.User holder;
        String state = "pending";
        long revision = 1;
        long expires;

        Seat(Users.User issuer, String nonce, int days) {
            this.issuer = issuer;
            this.nonce = nonce;
            this.days = days;
        }
    }

    private ClubMembers() {
    }

    static Member of(Users.User user) {
        return MEMBERS.computeIfAbsent(user.id, id -> new Member(user));
    }

    static long today() {
        return LocalDate.now(ZoneId.of("Asia/Hong_Kong")).toEpochDay();
    }

    /** The tier the member's own points reach. */
    static int tier(Member member) {
        int tier = 0;
        for (int i = 0; i < THRESHOLDS.length; i++) if (member.milli >= THRESHOLDS[i] * 1000) tier = i;
        return tier;
    }

    /** Own tier, raised to the issuer's while an active family seat is held. */
    static synchronized int benefitTier(Member member) {
        int tier = tier(member);
        for (Seat seat : SEATS)
            if (seat.holder == member.user && state(seat).equals("active")) tier = Math.max(tier, tier(of(seat.issuer)));
        return tier;
    }

    /** Adds base points (in thousandths) times the member's benefit multiplier to the ledger. */
    static synchronized void credit(Users.User user, String reason, long baseMilli) throws Exception {
        Member member = of(user);
        int tier = benefitTier(member);
        long milli = baseMilli * NUMERATORS[tier] / DENOMINATORS[tier];
        member.milli += milli;
        member.ledger.put(new JSONObject().put("delta", milli / 1000).put("reason", reason).put("created_at", MarketState.now()));
    }

    /** A received order: one base point per HKD 1; other currencies wait for conversion. */
    static synchronized void purchase(Users.User buyer, String amount, String currency) throws Exception {
        if (currency.equals("HKD")) credit(buyer, "completed_order", new java.math.BigDecimal(amount).movePointRight(3).longValue());
        else of(buyer).pending.put("fx_pending", of(buyer).pending.optInt("fx_pending") + 1);
    }

    static synchronized JSONObject summary(Users.User user) throws Exception {
        Member member = of(user);
        int own = tier(member), benefit = benefitTier(member);
        long today = today();
        boolean checked = member.lastCheckin == today;
        int streak = member.lastCheckin >= today - 1 ? member.streak : 0;
        JSONArray styles = new JSONArray();
        for (int i = 0; i <= own; i++) styles.put(STYLES[i]);
        JSONArray ledger = new JSONArray();
        for (int i = member.ledger.length() - 1; i >= 0; i--) ledger.put(member.ledger.get(i));
        int pending = 0;
        for (java.util.Iterator<String> reasons = member.pending.keys(); reasons.hasNext(); ) pending += member.pending.getInt(reasons.next());
        return new JSONObject()
                .put("member", new JSONObject().put("public_name", member.publicName).put("style", member.style).put("revision", member.revision))
                .put("tier", benefit).put("earned_tier", own).put("own_tier", own).put("effective_benefit_tier", benefit)
                .put("allowed_card_styles", styles).put("ledger", ledger)
                .put("consumption_pending_count", pending).put("consumption_pending_reasons", new JSONObject(member.pending.toString()))
                .put("checked_in", checked).put("checkin_streak_days", streak)
                .put("checkin_today_award_points", checked ? 0 : streak + 1 >= 7 ? 350 : 120).put("preserved_tier", 0)
                .put("care_entitlements", new JSONObject().put("dedicated_advisor", benefit >= 2).put("priority_support", benefit >= 1))
                .put("growth_membership_ready", true).put("growth_point_scale", 1000).put("growth_milli", member.milli)
                .put("next_threshold", own < 3 ? THRESHOLDS[own + 1] : 0)
                .put("policy", new JSONObject().put("commerce_growth_enabled", true));
    }

    /** Once a day: 120 base points, 350 from the seventh day in a row. */
    static synchronized JSONObject checkin(Users.User user) throws Exception {
        Member member = of(user);
        long today = today();
        if (member.lastCheckin == today) throw new Exchange.Refusal(409, "daily_limit");
        member.streak = member.lastCheckin == today - 1 ? member.streak + 1 : 1;
        member.lastCheckin = today;
        credit(user, "checkin", (member.streak >= 7 ? 350 : 120) * 1000L);
        return new JSONObject().put("checked_in", true).put("checkin_streak_days", member.streak);
    }

    /** The public member card: a name and a finish the member's tier allows, against its revision. */
    static synchronized JSONObject profile(Users.User user, JSONObject data) throws Exception {
        Member member = of(user);
        if (!data.optBoolean("accept_public")) throw new Exchange.Refusal(400, "publication_consent_required");
        if (data.optLong("revision", -1) != member.revision) throw new Exchange.Refusal(409, "revision_conflict");
        String name = data.optString("public_name").trim();
        if (name.isEmpty() || name.length() > 40) throw new Exchange.Refusal(400, "invalid_public_name");
        int style = java.util.Arrays.asList(STYLES).indexOf(data.optString("style"));
        if (style < 0 || style > tier(member)) throw new Exchange.Refusal(400, "invalid_style");
        member.publicName = name;
        member.style = STYLES[style];
        member.revision++;
        return new JSONObject().put("public_name", name).put("style", member.style).put("revision", member.revision);
    }

    /** Gold gives two seats, Black three (MemberConsumptionState.familyCapacity). */
    static int capacity(Member member) {
        int tier = tier(member);
        return tier >= 3 ? 3 : tier == 2 ? 2 : 0;
    }

    static String state(Seat seat) {
        long now = MarketState.now();
        if (seat.state.equals("pending") && now > seat.inviteExpires || seat.state.equals("active") && now > seat.expires) return "expired";
        return seat.state;
    }

    private static JSONObject seat(Seat seat) throws Exception {
        return new JSONObject().put("id", seat.id).put("revision", seat.revision).put("state", state(seat))
                .put("invite_expires_at", seat.inviteExpires).put("expires_at", seat.expires);
    }

    /** member-benefits.php: the sharing snapshot with its own csrf, then the four writes. */
    static synchronized void sharing(Exchange exchange) throws Exception {
        Sessions.Session session = Sessions.of(exchange);
        Users.User user = session.user;
        if (user == null) throw new Exchange.Refusal(403, "login_required");
        String csrf = session.values.computeIfAbsent("sharing_csrf", key -> Sessions.hex(32));
        String action = exchange.action();
        if (action.equals("sharing")) {
            exchange.json(new JSONObject().put("csrf", csrf).put("sharing", snapshot(of(user))));
            return;
        }
        if (!"POST".equals(exchange.method)) throw new Exchange.Refusal(405, "method_not_allowed");
        if (!csrf.equals(exchange.header("X-CSRF-Token"))) throw new Exchange.Refusal(403, "session_expired");
        if (!"1".equals(exchange.arg("confirm"))) throw new Exchange.Refusal(400, "invalid_confirmation");
        if (action.equals("sharing_invite")) exchange.json(invite(user, exchange.arg("nonce"), exchange.arg("days")));
        else if (action.equals("sharing_claim")) exchange.json(claim(user, exchange.arg("token")));
        else if (action.equals("sharing_revoke") || action.equals("sharing_leave"))
            exchange.json(end(user, action.equals("sharing_revoke"), exchange.arg("id"), exchange.arg("revision")));
        else throw new Exchange.Refusal(404, "not_found");
    }

    private static JSONObject snapshot(Member member) throws Exception {
        JSONArray issued = new JSONArray();
        int reserved = 0;
        Seat received = null;
        for (Seat seat : SEATS) {
            if (seat.issuer == member.user) {
                issued.put(seat(seat));
                if (List.of("pending", "active").contains(state(seat))) reserved++;
            }
            if (seat.holder == member.user && !seat.state.equals("left")) received = seat;
        }
        return new JSONObject().put("private_data_shared", false).put("ready", true).put("capacity", capacity(member))
                .put("reserved_seats", reserved).put("issued", issued).put("received", received == null ? null : seat(received));
    }

    private static JSONObject invite(Users.User user, String nonce, String days) throws Exception {
        if (!nonce.matches("[a-f0-9]{32}") || !days.matches("[0-9]{1,3}") || Integer.parseInt(days) < 1 || Integer.parseInt(days) > 365)
            throw new Exchange.Refusal(400, "invalid_form");
        Seat seat = null;
        for (Seat each : SEATS) if (each.issuer == user && each.nonce.equals(nonce)) seat = each;
        if (seat == null) {
            if (snapshot(of(user)).getInt("reserved_seats") >= capacity(of(user))) throw new Exchange.Refusal(409, "capacity_full");
            seat = new Seat(user, nonce, Integer.parseInt(days));
            SEATS.add(seat);
        }
        return new JSONObject().put("invitation", seat(seat)).put("claim_token", seat.token)
                .put("token_available", state(seat).equals("pending"));
    }

    private static JSONObject claim(Users.User user, String token) throws Exception {
        for (Seat seat : SEATS) {
            if (!seat.token.equals(token) || !state(seat).equals("pending")) continue;
            if (seat.issuer == user) throw new Exchange.Refusal(409, "invalid_token");
            for (Seat held : SEATS) if (held.holder == user && state(held).equals("active")) throw new Exchange.Refusal(409, "already_shared");
            seat.holder = user;
            seat.state = "active";
            seat.expires = MarketState.now() + seat.days * 86400L;
            seat.revision++;
            return new JSONObject().put("benefits", new JSONObject().put("tier", tier(of(seat.issuer))).put("expires_at", seat.expires));
        }
        throw new Exchange.Refusal(404, "invalid_token");
    }

    /** The issuer revokes a seat (or cancels its invitation); the holder leaves it. */
    private static JSONObject end(Users.User user, boolean revoke, String id, String revision) throws Exception {
        for (Seat seat : SEATS) {
            if (!seat.id.equals(id) || (revoke ? seat.issuer : seat.holder) != user) continue;
            if (!String.valueOf(seat.revision).equals(revision)) throw new Exchange.Refusal(409, "revision_conflict");
            if (!(revoke ? List.of("pending", "active") : List.of("active")).contains(state(seat)))
                throw new Exchange.Refusal(409, "invalid_state");
            seat.state = revoke ? "revoked" : "left";
            seat.revision++;
            return new JSONObject().put("ok", true);
        }
        throw new Exchange.Refusal(404, "seat_unavailable");
    }
}
