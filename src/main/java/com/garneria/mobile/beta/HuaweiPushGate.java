/*
 * Ties HMS push registration to stored consent and to the currently bound account owner, keeping a
 * per-installation identity record in PushVault. offer asks for consent, reconcile and token bump
 * the record's generation when the owner or push token changes, and each then calls sync. sync
 * runs work on one daemon thread, where it either unbinds a stale registration over HTTPS or
 * fetches a token and registers it for the signed-in user. Writes made by work re-read the record
 * under the PushVault class lock and skip or retry when the generation moved meanwhile; message
 * and poll read chat rooms for notifications.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Consent-gated Huawei push binding with revocation and retry. */
final class HuaweiPushGate {
    /**
     * One daemon thread runs registration passes and polls one at a time and does not keep the
     * process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "huawei-push-binding"); t.setDaemon(true); return t; });
    /**
     * RUNNING marks a drain loop in flight; AGAIN records that another pass was requested while
     * one was running.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(), AGAIN = new AtomicBoolean();

    /**
     * True only when the package com.huawei.hwid is installed; a failed lookup maps to false.
     */
    static boolean supported(Context c) {
        if ("YOUR_HMS_APP_ID".isEmpty()) return false;
        try { c.getPackageManager().getPackageInfo("com.huawei.hwid", 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }
    static boolean consented(Context c) { return MessageAlerts.prefs(c).getBoolean("huawei_consent_v1", false); }

    /**
     * Returns "unsupported", "disabled" when consent or alerts are off, "registered" when the
     * vault is registered for the current bound owner, and otherwise "pending".
     */
    static String state(Context c) {
        if (!supported(c)) return "unsupported";
        if (!consented(c) || !MessageAlerts.allowed(c)) return "disabled";
        JSONObject identity = PushVault.read(c);
        return identity.optBoolean("registered")
                && identity.optString("owner").equals(MessageAlerts.boundOwner(c)) ? "registered" : "pending";
    }

    /**
     * Without HMS, with consent already given, or when the prompt was already shown and this call
     * is not user-initiated, then runs at once. Otherwise the dialog appears: enabling stores
     * consent, runs then and starts sync, later just runs then, and the privacy button opens the
     * legal page without running then.
     */
    static void offer(MainActivity a, Runnable then, boolean fromAction) {
        if (!supported(a)) { then.run(); return; }
        if (consented(a)) { then.run(); sync(a); return; }
        if (!fromAction && MessageAlerts.prefs(a).getBoolean("huawei_asked_v1", false)) { then.run(); return; }
        // Storing the asked flag before showing the dialog limits automatic prompts to one.
        MessageAlerts.prefs(a).edit().putBoolean("huawei_asked_v1", true).apply();
        new AppDialogs.Builder(a).setTitle(PushCopy.title(a.lang)).setMessage(PushCopy.permission(a.lang))
                .setPositiveButton(PushCopy.enable(a.lang), (d, w) -> {
                    MessageAlerts.prefs(a).edit().putBoolean("huawei_consent_v1", true).apply();
                    then.run();
                    sync(a);
                })
                .setNegativeButton(PushCopy.later(a.lang), (d, w) -> then.run())
                .setNeutralButton(RefinedCopy.t(a.lang, "privacy"), (d, w) -> LegalCenter.show(a)).show();
    }

    /**
     * The target owner is empty unless consent, alerts and HMS support all hold. A mismatch bumps
     * the generation and marks revoke_pending, e.g. generation 4 owner A becomes generation 5
     * owner "" after logout. Errors are swallowed and sync still runs.
     */
    static void reconcile(Context c) {
        try {
            synchronized (PushVault.class) {
                JSONObject i = PushVault.identity(c);
                String owner = consented(c) && MessageAlerts.allowed(c) && supported(c) ? MessageAlerts.boundOwner(c) : "";
                if (!owner.equals(i.optString("owner"))) {
                    i.put("generation", i.optLong("generation", 1L) + 1L).put("owner", owner)
                            .put("registered", false).put("registered_at", 0).put("revoke_pending", true);
                    PushVault.save(c, i);
                }
            }
        } catch (Exception ignored) {}
        sync(c);
    }

    /**
     * A new valid token bumps the generation and clears registration so the next pass registers it
     * afresh; an unchanged token leaves the record alone.
     */
    static void token(Context c, String token) {
        if (!consented(c) || token == null || !validToken(token)) return;
        try {
            synchronized (PushVault.class) {
                JSONObject i = PushVault.identity(c);
                if (!token.equals(i.optString("token"))) {
                    i.put("token", token).put("generation", i.optLong("generation", 1L) + 1L)
                            .put("registered", false).put("registered_at", 0);
                    PushVault.save(c, i);
                }
            }
        } catch (Exception ignored) {}
        sync(c);
    }

    /**
     * Accepts 16 to 4096 characters drawn only from letters, digits and _ : + / = . -.
     */
    static boolean validToken(String token) { return token != null && token.length() >= 16 && token.length() <= 4096
            && token.matches("[A-Za-z0-9_:+/=.\\-]+"); }

    static void sync(Context c) {
        Context app = c.getApplicationContext();
        // AGAIN is set before the compare-and-set so a request arriving during a drain is not
        // lost: the running loop picks it up.
        AGAIN.set(true);
        if (!RUNNING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            int passes = 0;
            try {
                // At most three work calls per drain: passes becomes 1 and 2 for the reruns, and
                // the check at 3 stops the loop.
                do { AGAIN.set(false); work(app); } while (AGAIN.get() && ++passes < 3);
            } finally {
                // RUNNING is cleared before AGAIN is checked, so the recursive sync can claim it
                // and start a fresh drain for any leftover request.
                RUNNING.set(false);
                if (AGAIN.get()) sync(app);
            }
        });
    }

    private static void work(Context c) {
        try {
            JSONObject i; synchronized (PushVault.class) { i = PushVault.identity(c); }
            String owner = MessageAlerts.boundOwner(c);
            boolean active = consented(c) && MessageAlerts.allowed(c) && !owner.isEmpty() && supported(c);
            if (!active) {
                // A pending revoke or a live registration both need an unbind call; if revoke
                // throws, the flags stay set for a later pass.
                boolean revoke = i.optBoolean("revoke_pending") || i.optBoolean("registered");
                if (revoke) {
                    revoke(i);
                    synchronized (PushVault.class) {
                        JSONObject now = PushVault.read(c);
                        // Flags are cleared only when the generation is unchanged since the
                        // snapshot, so a newer owner's state is not overwritten.
                        if (now.optLong("generation") == i.optLong("generation")) {
                            now.put("revoke_pending", false).put("registered", false); PushVault.save(c, now);
                        }
                    }
                }
                // With consent given but alerts disallowed, push is also switched off on the HMS
                // side.
                if (supported(c) && consented(c) && !MessageAlerts.allowed(c)) HmsMessaging.getInstance(c).turnOffPush();
                return;
            }
            // The owner changed since the last reconcile; reconcile bumps the generation and its
            // sync call sets AGAIN, so the loop reruns.
            if (!owner.equals(i.optString("owner"))) { reconcile(c); return; }
            // A negative age, as after the clock is set back, fails the freshness test and forces
            // re-registration.
            long now = System.currentTimeMillis();
            // A registration younger than six hours is still fresh
            if (i.optBoolean("registered") && now - i.optLong("registered_at") >= 0
                    && now - i.optLong("registered_at") < 21_600_000L) return;

            // Auto-init is turned off so a token is obtained only through the explicit getToken
            // call below.
            AGConnectInstance.initialize(c); HmsMessaging.getInstance(c).setAutoInitEnabled(false);
            String token = HmsInstanceId.getInstance(c).getToken("YOUR_HMS_APP_ID", "HCM");
            if (validToken(token) && !token.equals(i.optString("token"))) {
                synchronized (PushVault.class) {
                    JSONObject now2 = PushVault.read(c);
                    // Another writer changed the record, so this token is stale; another pass is
                    // requested instead.
                    if (now2.optLong("generation") != i.optLong("generation")) { AGAIN.set(true); return; }
                    now2.put("token", token).put("generation", now2.optLong("generation", 1L) + 1L);
                    PushVault.save(c, now2); i = now2;
                }
            }
            String active_token = i.optString("token");
            if (!validToken(active_token)) return;
            AccountApi api = new AccountApi(c); String lang = MessageAlerts.language(c);
            JSONObject session = api.session(lang), profile = session.optJSONObject("profile");
            // The server session's username must hash to the bound owner, and the binding must be
            // unchanged after the network call.
            if (!session.optBoolean("authenticated") || profile == null) return;
            String username = profile.optString("username");
            if (!owner.equals(MessageAlerts.hash(username)) || !owner.equals(MessageAlerts.boundOwner(c))) return;
            synchronized (PushVault.class) {
                // Last generation check before the register request, so a superseded record is not
                // sent.
                if (PushVault.read(c).optLong("generation") != i.optLong("generation")) return;
            }
            JSONObject response = api.pushWrite("register", new JSONObject()
                    .put("installation", i.getString("installation")).put("secret", i.getString("secret"))
                    .put("generation", i.getLong("generation")).put("token", i.getString("token"))
                    .put("language", Routes.language(lang)), lang, username);
            synchronized (PushVault.class) {
                JSONObject now2 = PushVault.read(c);
                // registered_at uses the time captured before the request; if anything moved
                // during the request, a rerun is requested instead.
                if (now2.optLong("generation") == i.optLong("generation")
                        && owner.equals(MessageAlerts.boundOwner(c)) && consented(c) && MessageAlerts.allowed(c)) {
                    now2.put("registered", response.optBoolean("bound")).put("registered_at", now)
                            .put("revoke_pending", false); PushVault.save(c, now2);
                } else {
                    AGAIN.set(true);
                }
            }
            if (owner.equals(MessageAlerts.boundOwner(c)) && consented(c) && MessageAlerts.allowed(c))
                HmsMessaging.getInstance(c).turnOnPush();
        } catch (Exception ignored) {}
    }

    /**
     * Posts installation, secret and generation as a form; success needs HTTP 200 and a JSON body
     * with schema 1 and unbound true, anything else throws.
     */
    private static void revoke(JSONObject i) throws Exception {
        byte[] form = ("installation=" + URLEncoder.encode(i.getString("installation"), "UTF-8")
                + "&secret=" + URLEncoder.encode(i.getString("secret"), "UTF-8")
                + "&generation=" + i.getLong("generation")).getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://www.shop.example/app-api/push.php?action=unregister").openConnection();
        try (RequestDeadline deadline = new RequestDeadline(c)) {
            // Redirects are not followed, so the form only goes to the given host.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Origin", "https://www.shop.example");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setFixedLengthStreamingMode(form.length);
            try (OutputStream o = c.getOutputStream()) { o.write(form); }
            if (c.getResponseCode() != 200) throw new IOException("Push unbinding unavailable");
            // The response body is read through NativeApi.bounded with a cap of 8192 bytes before
            // parsing.
            JSONObject result = new JSONObject(new String(NativeApi.bounded(c.getInputStream(), 8192),
                    StandardCharsets.UTF_8));
            if (result.optInt("schema") != 1 || !result.optBoolean("unbound"))
                throw new IOException("Invalid unbinding result");
        } finally { c.disconnect(); }
    }

    static void message(Context c) {
        Context app = c.getApplicationContext();
        if (!consented(app) || !MessageAlerts.allowed(app)) return;
        // Queued on the same single thread, so polls never overlap a registration pass.
        IO.execute(() -> poll(app));
    }

    /** Reads the bound owner's chat rooms for notifications; MessageSyncJob runs it too. */
    static void poll(Context app) {
        try {
            String owner = MessageAlerts.boundOwner(app);
            if (owner.isEmpty()) return;
            String lang = MessageAlerts.language(app);
            AccountApi api = new AccountApi(app);
            JSONObject s = api.session(lang), profile = s.optJSONObject("profile");
            if (!s.optBoolean("authenticated") || profile == null) return;
            String username = profile.optString("username");
            // Same identity check as work: the signed-in user must still match the bound owner
            // before rooms are read.
            if (!owner.equals(MessageAlerts.hash(username)) || !owner.equals(MessageAlerts.boundOwner(app))) return;
            MessageAlerts.observe(app, username, lang, api.chatRead("rooms", lang, username, new JSONObject()));
        } catch (Exception ignored) {}
    }
    private HuaweiPushGate() {}
}
