package standin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in (see Backend): cookie sessions, each with its 64-hex csrf and,
 * once signed in, its user.
 */
public final class Sessions {
    public static final String COOKIE = "GSESSID";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> BY_ID = new ConcurrentHashMap<>();

    /** One browser session. */
    public static final class Session {
        public final String id;
        public final String csrf;
        public volatile Users.User user;
        /** Per-session scratch values, such as the captcha answer. */
        public final Map<String, String> values = new ConcurrentHashMap<>();

        Session(String id, String csrf) {
            this.id = id;
            this.csrf = csrf;
        }
    }

    private Sessions() {
    }

    public static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** The caller's session, or a new one whose cookie goes out with this reply. */
    public static Session of(Exchange exchange) {
        Session session = BY_ID.get(exchange.cookies.getOrDefault(COOKIE, ""));
        if (session != null) return session;
        return fresh(exchange);
    }

    /** Replaces the caller's session with a new anonymous one (sign-in, sign-out). */
    public static Session fresh(Exchange exchange) {
        BY_ID.remove(exchange.cookies.getOrDefault(COOKIE, ""));
        Session session = new Session(hex(16), hex(32));
        BY_ID.put(session.id, session);
        exchange.setCookie(COOKIE, session.id);
        return session;
    }

    /** Ends every cookie session of the user, as the server's idle timeout would. */
    public static void expire(Users.User user) {
        BY_ID.values().removeIf(session -> session.user == user);
    }

    /**
     * The signed-in user of a request; on a POST the csrf header must match, else the write is
     * refused. Refusals are 403, not 401: the JDK's HttpURLConnection drops the reply of a 401 to
     * a streamed POST (HttpRetryException), and the app treats 401 and 403 alike.
     */
    public static Users.User member(Exchange exchange) throws Exchange.Refusal {
        Session session = BY_ID.get(exchange.cookies.getOrDefault(COOKIE, ""));
        if (session == null || session.user == null) throw new Exchange.Refusal(403, "login_required");
        if ("POST".equals(exchange.method) && !session.csrf.equals(exchange.header("X-CSRF-Token")))
            throw new Exchange.Refusal(403, "session_expired");
        return session.user;
    }
}
