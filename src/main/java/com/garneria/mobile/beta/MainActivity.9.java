package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    View detail;
    JSONObject feed;
    String lang;
    private MarketScreens marketScreens;
    volatile JSONObject memberSession;
    private TextView navUnread;
    private LinearLayout navigationBar;
    private ReportGallery reportGallery;
    JSONObject session;
    private ShopDesign shopDesign;
    String emailValue;
    String statusKey;
    private boolean liveFeed;
    private boolean mediaBusy;
    private boolean postBusy;
    private boolean uncertain;
    private boolean accepted;
    private boolean training;
    private final ArrayList<MediaPreparer.Photo> photos;
    private final NativeApi api;
    private final ExecutorService dataIo;
    private final ExecutorService mediaIo;
    private boolean feedBusy;
    private boolean aiConfirm;
    private String pendingRoute;
    private String pendingRouteOwner;
    private String pendingRouteUrl;
    private String shopQuery;
    private final ExecutorService draftIo;
    private final Handler draftHandler;
    private final Runnable draftSave;
    private boolean memberDataReady;
    private boolean memberBusy;
    private JSONArray memberRequests;
    private String shopCategory;
    private String supplementId;
    private String supplementRequest;
    private int supplementRoom;
    private boolean supplementLoading;

    void refreshMessagesPage() { replace(3); }

    void updateMessageBadge(int total) {
        // Negative totals show as zero. Above 99 the label is capped, e.g. 150 shows "99+", while
        // the content description keeps the exact count.
        int safe = Math.max(0, total);
        if (navigationBar != null
                && navigationBar.getChildAt(3) instanceof AppNavigation.Item) {
            ((AppNavigation.Item) navigationBar.getChildAt(3)).unreadCount(safe);
        }
        if (navUnread != null) {
            navUnread.setText(safe > 99 ? "99+" : String.valueOf(safe));
            navUnread.setVisibility(safe > 0 ? View.VISIBLE : View.GONE);
            navUnread.setContentDescription(m7("messages") + " " + safe);
        }
    }

    String messageReportSummary() {
        JSONArray records = PrivateHistory.read(this);
        int complete = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            // Only "analyzed" and "reviewed" records count as complete. Every other status still
            // counts toward the total.
            if (item != null && java.util.Arrays.asList("analyzed", "reviewed")
                    .contains(item.optString("status"))) complete++;
        }
        return m7("complete") + " " + complete
                + " · " + m7("total") + " " + records.length();
    }

    String messageRequestSummary() {
        if (memberDataReady) return m7("total") + " " + memberRequests.length();
        if (memberBusy) return t("preparing");
        return x6("accountOffline");
    }

    JSONArray ownedRequests() {
        // Never returns null. Callers get an empty array until a member is signed in and the
        // member data has loaded.
        return memberSigned() && memberDataReady ? memberRequests : new JSONArray();
    }

    void openLearning() { presentOverlay(journal(), "", false); }

    NativeApi reportApi() { return api; }

    void showReportGallery(JSONObject report, String summary) {
        // Only one gallery is open at a time. Any previous one is closed before the new one is
        // built.
        if (reportGallery != null) reportGallery.close();
        reportGallery = new ReportGallery(this, report);
        reportGallery.open(summary);
    }

    void viewLocalPhoto(byte[] jpeg) {
        InnerControls.localPhoto(this, jpeg);
    }

    private void movePhoto(int index, int direction) {
        // Reordering is blocked while media is being prepared or a post is in flight, because the
        // background work holds its own copy of the list.
        if (mediaBusy || postBusy || index < 0 || index >= photos.size()) return;
        // Example: index 2 with direction -1 moves the photo to slot 1. A move past either end is
        // ignored.
        int target = index + direction;
        if (target < 0 || target >= photos.size()) return;
        MediaPreparer.Photo photo = photos.remove(index);
        photos.add(target, photo);
        persistDraft();
        replace(2);
    }

    ShopDesign design() {
        if (shopDesign == null) shopDesign = new ShopDesign(this);
        return shopDesign;
    }

    EditText publicSearch() { return search(); }

    String publicFeedNote() { return feedNote(); }

    boolean catalogLive() { return liveFeed; }

    boolean catalogRefreshing() { return feedBusy; }

    String catalogQuery() { return shopQuery; }

    void setCatalogQuery(String shopQuery) { this.shopQuery = shopQuery; }

    String catalogCategory() { return shopCategory; }

    String categoryLabel() { return t("category_" + shopCategory); }

    void marketCatalog(String shopQuery) {
        // A text search and a category are exclusive: each entry point clears the other and resets
        // the design filter to "all".
        shopCategory = "";
        this.shopQuery = shopQuery;
        design().filter = "all";
        openCatalogPage();
    }

    void marketCategory(String shopCategory) {
        this.shopCategory = shopCategory;
        shopQuery = "";
        design().filter = "all";
        openCatalogPage();
    }

    /**
     * Reuses the slot when the catalog is already the top page, so repeated searches or category
     * picks don't stack catalog pages.
     */
    private void openCatalogPage() {
        // Replace the current page when the catalog is already on top.
        boolean replacing = detail != null && "catalog-page".equals(detail.getTag());
        presentOverlay(design().catalog(), "", replacing);
    }

    private void refreshVisibleCatalog() {
        if (shopDesign != null && shopDesign.catalogPage != null) {
            shopDesign.catalogPage.refreshed();
        }
    }

    void showAi() { show(2); }

    boolean hasAiDraft() { return !photos.isEmpty(); }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 915) HuaweiPushGate.reconcile(this);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Stores the new intent so later getIntent() calls see it rather than the one that first
        // launched the activity.
        setIntent(newIntent);
        openNotice(newIntent);
        rememberRoute(newIntent);
        applyRoute();
    }

    private void rememberRoute(Intent source) {
        if (source == null) return;
        String route = source.getStringExtra("owned-route");
        String owner = source.getStringExtra("route-owner");
        // Only routes in this list are kept. The owner must be present and at most 120 characters,
        // or the intent is ignored.
        if (!java.util.Arrays.asList(
                "requests", "product", "analysis", "history", "support", "journal", "saved")
                .contains(route) || owner == null || owner.length() > 120) return;
        pendingRoute = route;
        pendingRouteOwner = owner;
        String rawUrl = source.getStringExtra("route-url");
        pendingRouteUrl = rawUrl == null ? "" : rawUrl;
    }

    private void applyRoute() {
        // A route waits here until a member session exists. If the session is not yet "ready" the
        // route stays pending and is applied on a later call.
        if (pendingRoute.isEmpty() || memberSession == null) return;
        // A route addressed to a different member, or arriving while signed out, is dropped rather
        // than opened for the wrong account.
        if (!memberSigned() || !pendingRouteOwner.equals(memberOwner(memberSession))) {
            pendingRoute = "";
            return;
        }
        if (!memberSession.optBoolean("ready")) return;
        String route = pendingRoute;
        String productUrl = pendingRouteUrl;
        // Cleared before dispatch so the same route can't fire twice.
        pendingRoute = "";
        if (route.equals("journal")) {
            JournalPages.open(this, productUrl);
            return;
        }
        if (route.equals("analysis")) {
            showAi();
            return;
        }
        if (route.equals("history")) {
            memberHistory();
            return;
        }
        if (route.equals("saved")) {
            memberFavorites();
            return;
        }
        if (route.equals("support")) {
            messenger().open("support", "");
            return;
        }
        if (route.equals("requests")) {
            memberList("requests");
            return;
        }
        // Any other accepted route is a product link. It opens only when the URL is at most 1000
        // characters and passes publicUrl. A matching feed item opens in-app; otherwise the link
        // opens externally.
        if (productUrl.length() <= 1000 && NativeApi.publicUrl(productUrl)) {
            JSONArray products = feed.optJSONArray("products");
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject item = products.optJSONObject(i);
                if (item != null && productUrl.equals(item.optString("url"))) {
                    product(item);
                    return;
                }
            }
            openExternal(productUrl);
        }
    }

    MarketScreens market() {
        if (marketScreens == null) marketScreens = new MarketScreens(this);
        return marketScreens;
    }

    void marketPhoto(boolean fromCamera) {
        show(2);
        if (fromCamera) capture(); else pick(false);
    }

    private String mediaLimitCopy() {
        return StudioUi.c(this,
                "\u6700\u591a " + photoLimit()
                        + " \u5f20\u7167\u7247\uff0f\u753b\u9762\u3002\u53ef\u8865\u62cd\u6807\u8bc6\u3001\u4e94\u91d1\u548c\u4f7f\u7528\u7ec6\u8282\u3002",
                "\u6700\u591a " + photoLimit()
                        + " \u5f35\u7167\u7247\uff0f\u756b\u9762\u3002\u53ef\u88dc\u62cd\u6a19\u8b58\u3001\u4e94\u91d1\u53ca\u4f7f\u7528\u7d30\u7bc0\u3002",
                "Up to " + photoLimit() + " photos or frames. Include marks, hardware and condition details.",
                "Hasta " + photoLimit() + " fotos o fotogramas. Incluye marcas, herrajes y detalles de estado.",
                "Jusqu\u2019\u00e0 " + photoLimit()
                        + " photos ou images. Incluez les marques, la m\u00e9tallerie et l\u2019\u00e9tat.",
                "Bis zu " + photoLimit()
                        + " Fotos oder Einzelbilder. Zeigen Sie Markierungen, Beschl\u00e4ge und Gebrauchsspuren.");
    }

    private String serviceStatus() {
        if (statusKey.equals("serviceReady")) return memberSigned()
                ? StudioUi.c(this, "会员免费 · 照片分析服务可用",
                        "會員免費 · 照片分析服務可用", "Free for members · photo analysis available",
                        "Gratis para miembros · análisis disponible",
                        "Offert aux membres · analyse disponible",
                        "Kostenlos für Mitglieder · Fotoanalyse verfügbar")
                : StudioUi.c(this, "登录会员后免费使用", "登入會員後免費使用",
                        "Sign in to use your free member analysis",
                        "Inicia sesión para analizar gratis",
                        "Connectez-vous pour votre analyse offerte",
                        "Anmelden und kostenlose Analyse nutzen");
        return t(statusKey);
    }

    private int photoLimit() {
        JSONObject guide = session == null ? null : session.optJSONObject("photo_guide");
        // The session guide may lower the cap but never raise it: max_images is clamped to 1..30,
        // and 30 is used when no guide is present.
        int sessionMaximum = guide == null ? 30 : Math.max(1, Math.min(30, guide.optInt("max_images", 30)));
        // While supplementing a report, the remaining room the server allowed replaces the session
        // cap.
        return supplementId.isEmpty() ? sessionMaximum : supplementRoom;
    }

    private String r2(String key) {
        return ReportV2Copy.t(lang, key);
    }

    private void beginSupplement(JSONObject entry) {
        if (postBusy || mediaBusy || supplementLoading) return;
        // A draft that belongs to another report (or to a new analysis) blocks switching, so its
        // photos are not merged into the wrong case.
        if (!photos.isEmpty() && !entry.optString("id").equals(supplementId)) {
            toast(r2("draft"));
            return;
        }
        supplementLoading = true;
        String id = entry.optString("id");
        dataIo.execute(() -> {
            try {
                JSONObject room = ReportAccess.read(this, api, entry,
                        token -> api.supplementInfo(id, token, ""));
                ui(() -> {
                    supplementLoading = false;
                    if (!room.optBoolean("can_supplement")) {
                        toast(r2(room.optInt("remaining_photos") <= 0 ? "limit" : "busy"));
                        return;
                    }
                    supplementId = id;
                    // Each supplement gets a fresh request id. It is reused on retries so the
                    // server can recognise a repeated send.
                    supplementRequest = UUID.randomUUID().toString().replace("-", "");
                    // The server's remaining count is capped at 30, matching the session maximum.
                    supplementRoom = Math.min(30, room.optInt("remaining_photos"));
                    accepted = false;
                    training = false;
                    uncertain = false;
                    aiConfirm = false;
                    persistDraft();
                    while (detail != null) goBack();
                    show(2);
                });
            } catch (Exception ignored) {
                ui(() -> {
                    supplementLoading = false;
                    toast(t("progressUnavailable"));
                });
            }
        });
    }

    private void sendSupplement() {
        if (postBusy || mediaBusy || uncertain || photos.isEmpty() || !accepted) return;
        String id = supplementId;
        String requestId = supplementRequest;
        // Snapshot taken on the UI thread. The background send works from this copy while the UI
        // list may change.
        ArrayList<MediaPreparer.Photo> selected = new ArrayList<>(photos);
        postBusy = true;
        updateAi();
        // Drops any queued debounced save so it cannot overwrite the continuation draft written
        // below.
        draftHandler.removeCallbacks(draftSave);
        mediaIo.execute(() -> {
            try {
                // The draft, including the report id and request id, must be on disk before the
                // upload starts. If the save fails or takes over 10 seconds, the send aborts via
                // the generic failure path.
                draftIo.submit(() -> {
                    DraftStore.saveContinuation(getApplicationContext(), emailValue,
                            DraftStore.snapshot(selected), true, true, id, requestId);
                    return null;
                }).get(10, TimeUnit.SECONDS);
                JSONObject entry = PrivateHistory.find(this, id);
                finishSupplement(id, api.supplement(
                        id, authorizedAccess(entry), requestId, selected));
            } catch (NativeApi.Uncertain unknown) {
                ui(() -> {
                    postBusy = false;
                    // The outcome is unknown, so the draft is kept and marked uncertain. The next
                    // step is verifySupplement, not a blind resend.
                    uncertain = true;
                    persistDraft();
                    replace(2);
                });
            } catch (NativeApi.Rejected rejected) {
                ui(() -> {
                    postBusy = false;
                    persistDraft();
                    updateAi();
                    String message = rejected.reason.equals("case_busy") ? r2("busy")
                            : rejected.reason.equals("case_photo_limit") ? r2("limit")
                            : t("serviceError");
                    toast(message);
                });
            } catch (Exception ignored) {
                ui(() -> {
                    postBusy = false;
                    persistDraft();
                    updateAi();
                    toast(t("serviceError"));
                });
            }
        });
    }

    private void finishSupplement(String id, JSONObject response) throws Exception {
        // A reply for a different id, or a revision below 2, doesn't prove the photos were
        // attached. It is treated as an unknown outcome.
        if (!id.equals(response.optString("id")) || response.optInt("revision") < 2) {
            throw new NativeApi.Uncertain();
        }
        // The stored record keeps report null and only the new revision, so the report is fetched
        // again later.
        PrivateHistory.result(this, id, new JSONObject().put("schema", 2)
                .put("id", id).put("status", response.optString("status", "queued"))
                .put("report", JSONObject.NULL)
                .put("continuation", new JSONObject()
                        .put("revision", response.optInt("revision"))));
        // The draft is cleared only after the history entry is written, so a failure in between
        // still leaves the photos recoverable.
        if (!draftIo.isShutdown()) draftIo.submit(() -> {
            DraftStore.clear(getApplicationContext());
            return null;
        }).get(10, TimeUnit.SECONDS);
        ui(() -> {
            postBusy = false;
            uncertain = false;
            photos.clear();
            supplementId = "";
            supplementRequest = "";
            // The room goes back to a default. It is not used while supplementId is empty, since
            // photoLimit falls back to the session cap.
            supplementRoom = 12;
            accepted = false;
            training = false;
            aiConfirm = false;
            replace(2);
            replace(4);
            openRecord(PrivateHistory.find(this, id));
        });
    }

    private void verifySupplement() {
        if (postBusy || supplementId.isEmpty()) return;
        String id = supplementId;
        String requestId = supplementRequest;
        postBusy = true;
        updateAi();
        dataIo.execute(() -> {
            try {
                JSONObject entry = PrivateHistory.find(this, id);
                JSONObject room = ReportAccess.read(this, api, entry,
                        token -> api.supplementInfo(id, token, requestId));
                // The check uses the saved request id. Only a "received" reply finishes the
                // supplement; otherwise the member chooses whether to resend.
                if (room.optBoolean("received")) finishSupplement(id, room);
                else ui(() -> {
                    postBusy = false;
                    new AppDialogs.Builder(this)
                            .setMessage(r2("notReceived"))
                            .setNegativeButton(t("cancel"), null)
                            .setPositiveButton(t("retry"), (dialog, which) -> {
                                // The retry reuses the same supplementRequest, so a duplicate that
                                // did arrive can be matched by the server.
                                uncertain = false;
                                sendSupplement();
                            })
                            .show();
                    updateAi();
                });
            } catch (Exception ignored) {
                ui(() -> {
                    postBusy = false;
                    updateAi();
                    toast(t("progressUnavailable"));
                });
            }
        });
    }

    private void reportActions(LinearLayout parent, JSONObject entry, JSONObject report) {
        Button add = button(r2("add"), true, () -> beginSupplement(entry));
        // Adding photos is disabled while the report is still pending, queued or analyzing.
        if (java.util.Arrays.asList("pending", "queued", "analyzing")
                .contains(entry.optString("status"))) {
            add.setText(DetailCopy.choose(lang, "完成后补图", "完成後補圖",
                    "Add photos when ready", "Añadir fotos al finalizar",
                    "Ajouter des photos après analyse", "Fotos nach Abschluss ergänzen"));
            add.setEnabled(false);
            add.setAlpha(0.45f);
        }
        parent.addView(add);
        JSONObject continuation = report == null ? null : report.optJSONObject("continuation");
        // A report without continuation data counts as revision 1, which has no older revisions to
        // list.
        int revision = continuation == null ? 1 : continuation.optInt("revision", 1);
        if (revision <= 1) return;
        note(parent, r2("revision") + " " + revision);
        parent.addView(button(r2("history"), false, () -> {
            // Lists older revisions newest first, at most 24. Example: revision 5 gives 4, 3, 2,
            // 1, and picking row 0 opens revision 4.
            String[] labels = new String[Math.min(24, revision - 1)];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = r2("revision") + " " + (revision - 1 - i);
            }
            new AppDialogs.Builder(this)
                    .setTitle(r2("history"))
                    .setItems(labels, (dialog, which) ->
                            openRevision(entry, revision - 1 - which))
                    .show();
        }));
    }

    private void openRevision(JSONObject entry, int index) {
        LinearLayout page = column();
        heading(page, r2("revision") + " " + index);
        note(page, r2("archived"));
        View host = scroll(page);
        overlay(host);
        dataIo.execute(() -> {
            try {
                JSONObject response = ReportAccess.read(this, api, entry,
                        token -> api.reportRevision(entry.optString("id"), token, index));
                JSONObject report = response.optJSONObject("report");
                ui(() -> {
                    // The user may have left or replaced this page before the fetch returned. In
                    // that case the result is dropped instead of drawn into a detached view.
                    if (detail != host) return;
                    if (report == null || !ReportV2Cards.current(report)) {
                        note(page, t("noObservations"));
                        return;
                    }
                    ReportV2Cards.render(this, page, report);
                    ReportWatermark.apply(page, entry.optString("id"));
                });
            } catch (Exception ignored) {
                ui(() -> {
                    if (detail == host) note(page, t("progressUnavailable"));
                });
            }
        });
    }

    private static final class PageEntry {
        final View view;
        final String record;

        PageEntry(View view, String record) {
            this.view = view;
            this.record = record;
        }
    }

    private static final class DraftFailure extends IOException {
        DraftFailure(Exception cause) {
            super("Cannot safely preserve pending submission", cause);
        }
    }
}
