/*
 * Keeps every accounts-side record (outbox codes, device credentials, avatars, case owners,
 * permits and push bindings) in static maps for the life of the process, and register() mounts the
 * six handlers on Backend routes. Handlers find the caller through Sessions: reads need a member,
 * and writes go through writer, which refuses anything but POST before Sessions.member is asked. A
 * member's profile, requests and bookmarks change only while that Users.User's monitor is held,
 * and replies copy them through toString, so a reply never shares the live JSON.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): the accounts side. account.php (the session with its
 * csrf, the member lists and their writes, case links, analysis permits), device.php (the
 * long-lived device credential), the legacy index.php forms (image captcha, e-mail code, login and
 * registration, answering {code, msg, data}), commerce.php (profile, avatar, consent to publish a
 * request's photos), push.php (token bindings) and the uploaded avatars as public images. Sent
 * e-mails go to an outbox the host side reads (lastCode), as a tester reads a mailbox.
 */
public final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String AVATAR = "https://www.shop.example/app-market/avatar.php?id=";
    private static final Map<String, String> OUTBOX = new ConcurrentHashMap<>();
    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> AVATARS = new ConcurrentHashMap<>();
    private static final Map<String, String> CASES = new ConcurrentHashMap<>();
    private static final Map<String, Users.User> PERMITS = new ConcurrentHashMap<>();
    private static final Map<String, Binding> BINDINGS = new ConcurrentHashMap<>();
    private static volatile String lastCaptcha = "";
    /** The site's messages: simplified Chinese, traditional Chinese, then English for the rest. */
    private static final Map<String, String[]> MESSAGES = Map.of(
            "password", new String[]{"用户名或密码错误", "用戶名或密碼錯誤", "Incorrect username or password"},
            "captcha", new String[]{"图片验证码错误", "圖片驗證碼錯誤", "Incorrect image code"},
            "code", new String[]{"邮箱验证码错误或已失效", "郵箱驗證碼錯誤或已失效", "Incorrect or expired e-mail code"},
            "taken", new String[]{"用户名已被使用", "用戶名已被使用", "This username is taken"},
            "email", new String[]{"该邮箱已被使用", "該郵箱已被使用", "This e-mail address is already in use"},
            "mail", new String[]{"邮箱格式不正确", "郵箱格式不正確", "Invalid e-mail address"},
            "username", new String[]{"用户名须为3至30位字母、数字或下划线", "用戶名須為3至30位字母、數字或底線", "Use 3 to 30 letters, digits or underscores"},
            "repeat", new String[]{"两次输入的密码不一致", "兩次輸入的密碼不一致", "The passwords do not match"},
            "sent", new String[]{"验证码已发送", "驗證碼已發送", "Code sent"});

    /** A device credential: the secret that restores a session for its user until it expires. */
    private static final class Device {
        final String secret;
        final Users.User user;
        final long expiresAt;

        Device(String secret, Users.User user, long expiresAt) {
            this.secret = secret;
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    /** One installation's push binding. */
    private static final class Binding {
        final String secret;
        final long generation;
        final String token;
        final Users.User user;

        Binding(String secret, long generation, String token, Users.User user) {
            this.secret = secret;
            this.generation = generation;
            this.token = token;
            this.user = user;
        }
    }

    private Accounts() {
    }

    static void register() {
        Backend.route("/app-api/account.php", Accounts::account);
        Backend.route("/app-api/device.php", Accounts::device);
        Backend.route("/index.php", Accounts::site);
        Backend.route("/app-api/commerce.php", Accounts::commerce);
        Backend.route("/app-api/push.php", Accounts::push);
        Backend.route("/app-market/avatar.php", Accounts::avatar);
    }

    /** The last registration code mailed to the address, or null (the host side's mailbox). */
    public static String lastCode(String email) {
        return OUTBOX.get(email.toLowerCase(Locale.ROOT));
    }

    /** The answer of the last captcha image served (the host side reads it as a tester reads the screen). */
    public static String lastCaptcha() {
        return lastCaptcha;
    }

    /** The push token bound to the account, or null. */
    public static String pushToken(String username) {
        for (Binding binding : BINDINGS.values())
            if (binding.user.username.equalsIgnoreCase(username)) return binding.token;
        return null;
    }

    /** The account a case is linked to, or null. */
    public static String caseOwner(String caseId) {
        return CASES.get(caseId);
    }

    /**
     * Redeems an analysis permit (the AI service's member_permit) once: its account, or null when
     * the permit was never given or was already used.
     */
    public static Users.User redeemPermit(String permit) {
        return permit == null ? null : PERMITS.remove(permit);
    }

    /** A write: a POST from the signed-in member carrying the session's csrf. */
    private static Users.User writer(Exchange exchange) throws Exchange.Refusal {
        if (!"POST".equals(exchange.method)) throw new Exchange.Refusal(405, "method_not_allowed");
        return Sessions.member(exchange);
    }

    private static JSONObject profile(Users.User user) throws Exception {
        synchronized (user) {
            return new JSONObject(user.profile.toString());
        }
    }

    private static void account(Exchange exchange) throws Exception {
        String action = exchange.action();
        if (action.equals("session")) {
            Sessions.Session session = Sessions.of(exchange);
            Users.User user = session.user;
            JSONObject reply = new JSONObject().put("csrf", session.csrf).put("authenticated", user != null)
                    .put("ready", user != null).put("native_auth_supported", true)
                    .put("captcha_login", false).put("captcha_reg", true);
            if (user != null) reply.put("profile", profile(user));
            exchange.json(reply);
            return;
        }
        if (action.equals("requests") || action.equals("bookmarks") || action.equals("orders")) {
            Users.User user = Sessions.member(exchange);
            if (action.equals("orders")) {
                exchange.json(new JSONObject().put("items", MarketState.orders(user)));
                return;
            }
            List<JSONObject> items = action.equals("requests") ? user.requests : user.bookmarks;
            synchronized (user) {
                exchange.json(new JSONObject().put("items", new JSONArray(items.toString())));
            }
            return;
        }
        Users.User user = writer(exchange);
        JSONObject reply = new JSONObject().put("ok", true);
        switch (action) {
            case "withdraw":
                synchronized (user) {
                    JSONObject request = open(user, exchange.arg("id"));
                    request.put("status", "withdrawn");
                }
                break;
            case "bookmark":
            case "remove_bookmark":
                String url = exchange.arg("url");
                if (!url.startsWith("https://") || url.length() > 2048) throw new Exchange.Refusal(400, "invalid_form");
                synchronized (user) {
                    user.bookmarks.removeIf(item -> item.optString("url").equals(url));
                    if (action.equals("bookmark"))
                        user.bookmarks.add(0, new JSONObject().put("url", url).put("title", exchange.arg("title"))
                                .put("saved_at", System.currentTimeMillis() / 1000));
                }
                break;
            case "logout":
                Sessions.fresh(exchange);
                break;
            case "case_link":
                String id = exchange.arg("id");
                if (!id.matches("[a-f0-9]{32}") || !exchange.arg("receipt").matches("[a-f0-9]{64}"))
                    throw new Exchange.Refusal(400, "invalid_form");
                String owner = CASES.putIfAbsent(id, user.username);
                if (owner != null && !owner.equals(user.username)) throw new Exchange.Refusal(409, "case_account_conflict");
                break;
            case "analysis_permit":
                if (!exchange.arg("challenge").matches("[a-f0-9]{32}")) throw new Exchange.Refusal(400, "invalid_form");
                String permit = "m" + user.id + "." + Sessions.hex(32);
                PERMITS.put(permit, user);
                reply.put("free", true).put("permit", permit);
                break;
            default:
                throw new Exchange.Refusal(404, "not_found");
        }
        exchange.json(reply);
    }

    /** The member's request with this id that is still open (not withdrawn or rejected). */
    private static JSONObject open(Users.User user, String id) throws Exchange.Refusal {
        for (JSONObject request : user.requests)
            if (request.optString("id").equals(id) && !request.optString("status").matches("withdrawn|rejected"))
                return request;
        throw new Exchange.Refusal(404, "request_unavailable");
    }

    private static void device(Exchange exchange) throws Exception {
        String action = exchange.action();
        if (action.equals("restore")) {
            if (!"POST".equals(exchange.method)) throw new Exchange.Refusal(405, "method_not_allowed");
            Device device = DEVICES.get(exchange.arg("selector"));
            if (device == null || !device.secret.equals(exchange.arg("secret"))
                    || device.expiresAt < System.currentTimeMillis() / 1000)
                throw new Exchange.Refusal(403, "device_session_expired");
            Sessions.fresh(exchange).user = device.user;
            exchange.json(new JSONObject().put("authenticated", true).put("users_id", device.user.id));
            return;
        }
        Users.User user = writer(exchange);
        if (action.equals("enroll")) {
            String selector = Sessions.hex(16);
            Device device = new Device(Sessions.hex(32), user, System.currentTimeMillis() / 1000 + 90L * 86400);
            DEVICES.put(selector, device);
            exchange.json(new JSONObject().put("device", new JSONObject().put("selector", selector)
                    .put("secret", device.secret).put("users_id", user.id).put("expires_at", device.expiresAt)));
        } else if (action.equals("revoke")) {
            DEVICES.computeIfPresent(exchange.arg("selector"), (selector, device) -> device.user == user ? null : device);
            exchange.json(new JSONObject().put("ok", true));
        } else {
            throw new Exchange.Refusal(404, "not_found");
        }
    }

    /** The legacy site forms; a refusal is code 0 with the site's message in the form's language. */
    private static void site(Exchange exchange) throws Exception {
        String lang = exchange.query.getOrDefault("lang", "en");
        Sessions.Session session = Sessions.of(exchange);
        switch (exchange.query.getOrDefault("a", "")) {
            case "vertify":
                String answer = String.format("%04d", RANDOM.nextInt(10000));
                session.values.put("captcha_" + exchange.query.getOrDefault("type", ""), answer);
                lastCaptcha = answer;
                exchange.send(200, "image/png", captcha(answer));
                return;
            case "send_email":
                String email = exchange.arg("email").trim();
                String refused = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "mail"
                        : Users.byEmail(email) != null ? "email" : null;
                if (refused == null)
                    OUTBOX.put(email.toLowerCase(Locale.ROOT), String.format("%06d", RANDOM.nextInt(1000000)));
                envelope(exchange, lang, refused, "sent");
                return;
            case "login":
                String identity = exchange.arg("username").trim();
                Users.User user = Users.find(identity);
                if (user == null) user = Users.byEmail(identity);
                if (user == null || !user.password.equals(exchange.arg("password"))) {
                    envelope(exchange, lang, "password", null);
                    return;
                }
                Sessions.fresh(exchange).user = user;
                envelope(exchange, lang, null, null);
                return;
            case "reg":
                register(exchange, lang, session);
                return;
            default:
                throw new Exchange.Refusal(404, "not_found");
        }
    }

    private static void register(Exchange exchange, String lang, Sessions.Session session) throws Exception {
        String captcha = session.values.remove("captcha_users_reg");
        String name = exchange.arg("username").trim();
        String password = exchange.arg("password");
        String email = exchange.arg("users_[email_2]").trim();
        String code = lastCode(email);
        String refused = captcha == null || !captcha.equals(exchange.arg("vertify").trim()) ? "captcha"
                : !name.matches("[A-Za-z0-9_]{3,30}") ? "username"
                : password.isEmpty() || !password.equals(exchange.arg("password2")) ? "repeat"
                : code == null || !code.equals(exchange.arg("users_[email_2_code]")) ? "code"
                : Users.byEmail(email) != null ? "email" : null;
        Users.User user = refused == null ? Users.create(name, password, email) : null;
        if (refused == null && user == null) refused = "taken";
        if (user != null) {
            OUTBOX.remove(email.toLowerCase(Locale.ROOT));
            Sessions.fresh(exchange).user = user;
        }
        envelope(exchange, lang, refused, null);
    }

    private static void envelope(Exchange exchange, String lang, String refused, String done) throws Exception {
        String key = refused != null ? refused : done;
        String[] text = key == null ? null : MESSAGES.get(key);
        int column = lang.equals("cn") ? 0 : lang.equals("zh") ? 1 : 2;
        exchange.json(new JSONObject().put("code", refused == null ? 1 : 0).put("msg", text == null ? "" : text[column])
                .put("data", new JSONObject().put("status", refused == null ? 1 : 0)));
    }

    /** A captcha image: the digits drawn as seven-segment figures, so no font is needed. */
    private static byte[] captcha(String answer) throws Exception {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] boxes = {{4, 4, 12, 3}, {16, 6, 3, 16}, {16, 24, 3, 16}, {4, 40, 12, 3}, {1, 24, 3, 16}, {1, 6, 3, 16}, {4, 22, 12, 3}};
        BufferedImage image = new BufferedImage(24 * answer.length() + 8, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = image.createGraphics();
        pen.setColor(Color.WHITE);
        pen.fillRect(0, 0, image.getWidth(), image.getHeight());
        pen.setColor(Color.DARK_GRAY);
        for (int i = 0; i < answer.length(); i++)
            for (int s = 0; s < 7; s++)
                if ((segments[answer.charAt(i) - '0'] >> s & 1) != 0)
                    pen.fillRect(8 + 24 * i + boxes[s][0], boxes[s][1], boxes[s][2], boxes[s][3]);
        pen.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void commerce(Exchange exchange) throws Exception {
        Users.User user = writer(exchange);
        String action = exchange.action();
        if (action.equals("authorize_request")) {
            if (!exchange.arg("confirmed").equals("1")) throw new Exchange.Refusal(400, "invalid_form");
            synchronized (user) {
                JSONObject request = open(user, exchange.arg("id"));
                JSONObject details = request.optJSONObject("details");
                if (details == null) request.put("details", details = new JSONObject());
                details.put("allow_public_photos", "1");
            }
            exchange.json(new JSONObject().put("ok", true));
            return;
        }
        if (action.equals("avatar")) {
            List<Exchange.Part> photos = exchange.parts.get("photo");
            byte[] jpeg = photos == null ? new byte[0] : photos.get(0).body;
            if (jpeg.length < 3 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8)
                throw new Exchange.Refusal(400, "invalid_photo");
            String id = Sessions.hex(16);
            AVATARS.put(id, jpeg);
            synchronized (user) {
                String previous = user.profile.optString("avatar");
                if (previous.startsWith(AVATAR)) AVATARS.remove(previous.substring(AVATAR.length()));
                user.profile.put("avatar", AVATAR + id);
            }
        } else if (action.equals("profile")) {
            String name = exchange.arg("name").trim();
            String region = exchange.arg("region");
            String country = region.equals("OTHER") ? exchange.arg("country").trim() : "";
            String currency = exchange.arg("currency");
            if (name.isEmpty() || name.length() > 60 || !region.matches("CN|HK|OTHER") || country.length() > 80
                    || region.equals("OTHER") && country.isEmpty() || !currency.matches("CNY|HKD|USD|TWD|EUR|GBP"))
                throw new Exchange.Refusal(400, "invalid_form");
            synchronized (user) {
                user.profile.put("name", name).put("region", region).put("country", country)
                        .put("currency", currency).put("quote_currency_source", "member");
            }
        } else {
            throw new Exchange.Refusal(404, "not_found");
        }
        exchange.json(new JSONObject().put("profile", profile(user)));
    }

    private static void avatar(Exchange exchange) throws Exception {
        byte[] jpeg = AVATARS.get(exchange.arg("id"));
        if (jpeg == null) throw new Exchange.Refusal(404, "not_found");
        exchange.send(200, "image/jpeg", jpeg);
    }

    /**
     * register binds an installation's token to the signed-in member; unregister (sent to the shop
     * host without cookies) proves the installation by its secret alone. A binding from an older
     * generation never replaces a newer one.
     */
    private static void push(Exchange exchange) throws Exception {
        Users.User user = exchange.action().equals("register") ? writer(exchange) : null;
        String installation = exchange.arg("installation");
        String secret = exchange.arg("secret");
        long generation;
        try {
            generation = Long.parseLong(exchange.arg("generation"));
        } catch (NumberFormatException error) {
            throw new Exchange.Refusal(400, "invalid_form");
        }
        if (!installation.matches("[a-f0-9]{32}") || !secret.matches("[a-f0-9]{32}")) throw new Exchange.Refusal(400, "invalid_form");
        Binding bound = BINDINGS.get(installation);
        if (bound != null && !bound.secret.equals(secret)) throw new Exchange.Refusal(403, "forbidden");
        if (user != null) {
            String token = exchange.arg("token");
            if (token.length() < 16 || token.length() > 4096) throw new Exchange.Refusal(400, "invalid_form");
            boolean fresh = bound == null || bound.generation <= generation;
            if (fresh) BINDINGS.put(installation, new Binding(secret, generation, token, user));
            exchange.json(new JSONObject().put("bound", fresh));
        } else if (exchange.action().equals("unregister")) {
            if (!"POST".equals(exchange.method)) throw new Exchange.Refusal(405, "method_not_allowed");
            if (bound != null && bound.generation <= generation) BINDINGS.remove(installation, bound);
            exchange.json(new JSONObject().put("unbound", true));
        } else {
            throw new Exchange.Refusal(404, "not_found");
        }
    }
}
