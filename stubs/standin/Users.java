package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

/** Part of the backend stand-in (see Backend): the registered accounts, kept in memory. */
public final class Users {
    private static final AtomicLong IDS = new AtomicLong(1000);
    private static final Map<String, User> BY_NAME = new ConcurrentHashMap<>();

    /**
     * One account; profile holds the fields the session reply shows. The lists hold the items
     * account.php answers with: requests (the selling side adds them) and bookmarks; orders are
     * MarketState's.
     * Changes to profile are made while holding the user.
     */
    public static final class User {
        public final long id;
        public final String username;
        public final String password;
        public final JSONObject profile;
        public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
        public final List<JSONObject> bookmarks = new CopyOnWriteArrayList<>();

        User(long id, String username, String password, String email) throws Exception {
            this.id = id;
            this.username = username;
            this.password = password;
            // A new account has no region yet: its HKD is the server's default, not a choice.
            profile = new JSONObject().put("id", id).put("username", username).put("name", username)
                    .put("email", email).put("verified_email", true).put("avatar", "")
                    .put("country", "").put("region", "").put("currency", "HKD")
                    .put("quote_preferences_schema", 1).put("quote_currency_source", "default");
        }
    }

    private Users() {
    }

    public static User create(String username, String password, String email) throws Exception {
        User user = new User(IDS.incrementAndGet(), username, password, email);
        if (BY_NAME.putIfAbsent(username.toLowerCase(Locale.ROOT), user) != null) return null;
        return user;
    }

    public static User find(String username) {
        return BY_NAME.get(username.toLowerCase(Locale.ROOT));
    }

    /** The account with this verified e-mail address, or null. */
    public static User byEmail(String email) {
        for (User user : BY_NAME.values())
            if (user.profile.optString("email").equalsIgnoreCase(email)) return user;
        return null;
    }
}
