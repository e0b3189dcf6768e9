package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

/** Part of the backend stand-in (see Backend): the registered accounts, kept in memory. */
public final class Users {
    private static final AtomicLong IDS = new AtomicLong(1000);
    private static final Map<String, User> BY_NAME = new ConcurrentHashMap<>();

    /** One account; profile holds the fields the session reply shows. */
    public static final class User {
        public final long id;
        public final String username;
        public final String password;
        public final JSONObject profile;

        User(long id, String username, String password, String email) throws Exception {
            this.id = id;
            this.username = username;
            this.password = password;
            profile = new JSONObject().put("id", id).put("username", username).put("name", username)
                    .put("email", email).put("verified_email", true).put("avatar", "")
                    .put("country", "HK").put("region", "HK").put("currency", "HKD");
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
}
