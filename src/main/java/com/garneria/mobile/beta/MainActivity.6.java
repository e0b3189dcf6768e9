package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private Runnable afterLogin;
    View detail;
    JSONObject experienceCopy;
    String lang;
    AccountApi memberApi;
    JSONObject memberCopy;
    volatile JSONObject memberSession;
    JSONObject productCopy;
    private ProfileEditor profileEditor;
    SavedLibraryPage savedLibrary;
    private boolean updatesForeground;
    String emailValue;
    private boolean mediaBusy;
    private boolean postBusy;
    private boolean uncertain;
    private boolean accepted;
    private boolean training;
    private final ArrayList<MediaPreparer.Photo> photos;
    private final NativeApi api;
    private final ExecutorService dataIo;
    private final ExecutorService detailImageIo;
    private boolean aiConfirm;
    private String trackingId;
    private int pollGeneration;
    private final Handler pollHandler;
    private final Runnable pollTask;
    private final ExecutorService draftIo;
    private final Handler draftHandler;
    private final Runnable draftSave;
    private boolean restoringDraft;
    private boolean draftError;
    private int mediaJobs;
    private boolean signingOut;
    private boolean memberOffline;
    private boolean memberDataReady;
    private boolean memberListWarning;
    private String memberSnapshotOwner;
    private boolean memberBusy;
    private int memberGeneration;
    private JSONArray memberRequests;
    private JSONArray memberSaved;
    private JSONArray memberOrders;
    private boolean historyBusy;
    private long historyChecked;
    private final ExecutorService reportFileIo;
    private final ExecutorService reportHistoryIo;
    private final ForegroundReportRead foregroundReports;
    private int reportHistoryCount;
    private String supplementId;
    private String supplementRequest;
    private int supplementRoom;

    private void addCaseAccountRow(LinearLayout parent, JSONObject item) {
        String binding = item.optString("case_account_state");
        String owner = item.optString("case_account_owner");
        if ("bound".equals(binding)) {
            parent.addView(text(DetailCopy.choose(lang, "所属账号：@", "所屬帳號：@",
                    "Account: @", "Cuenta: @", "Compte : @", "Konto: @") + owner, 12, false));
            return;
        }
        // The link button appears only for a signed-in member, only when the case has no owner or
        // belongs to the current one, and only with a 64-character lowercase hex receipt.
        if (!memberSigned()
                || !(owner.isEmpty() || owner.equals(memberOwner(memberSession)))
                || !item.optString("receipt").matches("[a-f0-9]{64}")) {
            return;
        }
        String label = DetailCopy.choose(lang, "关联到当前账号", "關聯到目前帳號",
                "Link to my account", "Vincular a mi cuenta",
                "Associer à mon compte", "Mit Konto verknüpfen");
        Button button = button(label, false, () -> {
            // The owner is read when the button is tapped, not when the row is built, so the link
            // always targets whoever is signed in at that moment.
            String current = memberOwner(memberSession);
            String caseId = item.optString("id");
            String language = lang;
            new AppDialogs.Builder(this)
                    .setTitle(label)
                    .setMessage(DetailCopy.choose(lang, "确认此档案属于 @", "確認此檔案屬於 @",
                            "Confirm this record belongs to @", "Confirmar que pertenece a @",
                            "Confirmer le titulaire @", "Datensatz gehört zu @") + current + "？")
                    .setNegativeButton(t("cancel"), null)
                    .setPositiveButton(DetailCopy.choose(lang, "确认关联", "確認關聯",
                            "Confirm", "Confirmar", "Confirmer", "Bestätigen"), (dialog, which) ->
                            dataIo.execute(() -> {
                                try {
                                    // The intent is recorded before the link call is made.
                                    CaseAccountSync.intend(this, caseId, current);
                                    CaseAccountSync.link(this, caseId, current,
                                            (id, receipt, idempotency) -> memberApi.linkCase(id, receipt,
                                                    language, idempotency));
                                    ui(() -> {
                                        // The record is re-rendered only if the linked case is
                                        // still the one being tracked.
                                        if (caseId.equals(trackingId)) renderRecord();
                                        toast(DetailCopy.choose(lang, "账号已关联", "帳號已關聯",
                                                "Account linked", "Cuenta vinculada",
                                                "Compte associé", "Konto verknüpft"));
                                    });
                                } catch (Exception error) {
                                    ui(() -> toast(memberMessage(error)));
                                }
                            }))
                    .show();
        });
        button.setTag("link-case-account");
        parent.addView(button);
    }


    private String categoryLabel(String value) {
        // The singular "watch" is accepted as "watches". Any other value outside the list maps to
        // the unknown label.
        String normalized = value.equals("watch") ? "watches" : value;
        List<String> known = Arrays.asList(
                "bags", "shoes", "clothing", "accessories", "watches", "jewelry"
        );
        return t("category_" + (known.contains(normalized) ? normalized : "unknown"));
    }

    private String comparisonStatus(String value) {
        List<String> known = Arrays.asList("consistent", "difference", "not_visible", "conflict");
        // An unrecognized comparison value is shown as not visible.
        return t("comparison_" + (known.contains(value) ? value : "not_visible"));
    }

    private void refreshRecord(boolean manual) {
        String caseId = trackingId;
        if (caseId.isEmpty() || !updatesForeground) return;
        int generation = pollGeneration;
        // Any pending poll is cancelled first so that at most one delayed poll is queued for the
        // current record.
        pollHandler.removeCallbacks(pollTask);
        // The request reads the record fresh from private history, so a refresh never works from a
        // stale copy held by the caller. The toast below appears only for a manual refresh and
        // only when start returns true.
        if (foregroundReports.start(
                request -> {
                    JSONObject item = PrivateHistory.find(getApplicationContext(), caseId);
                    return ReportAccess.refresh(getApplicationContext(), api, item, request);
                },
                (refreshed, failure) -> {
                    // The generation and case were captured before the request, so a result that
                    // arrives after the user moved to another record, or after updates left the
                    // foreground, is dropped.
                    if (generation != pollGeneration || !caseId.equals(trackingId) || !updatesForeground) return;
                    if (failure != null) {
                        // A Rejected failure stops polling. Any other failure retries after 30
                        // seconds.
                        boolean unavailable = failure instanceof NativeApi.Rejected;
                        renderRecord();
                        if (manual) toast(unavailable ? RefinedCopy.t(lang, "syncRetry") : t("progressUnavailable"));
                        if (!unavailable) {
                            pollHandler.postDelayed(pollTask, 30000);
                            return;
                        }
                    } else {
                        renderRecord();
                        if (refreshed == null) {
                            if (manual) toast(productText("missingAccess"));
                            return;
                        }
                        // Polling continues every 15 seconds only while the status is pending,
                        // queued or analyzing. A finished or unknown status ends it.
                        replace(4);
                        List<String> active = Arrays.asList("pending", "queued", "analyzing");
                        if (active.contains(refreshed.optString("status"))) {
                            pollHandler.postDelayed(pollTask, 15000);
                        }
                    }
                }) && manual) {
            toast(t("checkingProgress"));
        }
    }
    String authorizedAccess(JSONObject item) throws Exception {
        return ReportAccess.access(this, api, item, false);
    }

    private String recordState(JSONObject item) {
        // A record with no status is treated as queued.
        return stage(item.optString("status", "queued"));
    }

    void refreshHistory(boolean force) {
        if (historyBusy) return;
        // Automatic checks run at most once every 30 seconds. The timestamp is set at the start of
        // a check, so a slow or failing check still counts toward that limit.
        if (!force && System.currentTimeMillis() - historyChecked < 30_000) return;
        historyBusy = true;
        historyChecked = System.currentTimeMillis();
        reportFileIo.execute(() -> {
            JSONArray history = PrivateHistory.read(getApplicationContext());
            ui(() -> {
                updateReportHistoryCount(history.length());
                // Reading the file and syncing with the server run on separate executors, so the
                // count updates before the network work finishes.
                reportHistoryIo.execute(() -> syncHistory(history, force));
            });
        });
    }

    private void syncHistory(JSONArray history, boolean force) {
        int changed = 0;
        // A forced sync refreshes up to 20 due reports, a background sync up to 4.
        List<JSONObject> due = ReportSyncPlan.select(
                history,
                System.currentTimeMillis(),
                force,
                force ? 20 : 4
        );
        for (JSONObject item : due) {
            if (Thread.currentThread().isInterrupted()) return;
            try {
                if (ReportAccess.refresh(this, api, item, null) != null) changed++;
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ignored) {
                // A failed refresh of a single report is ignored.
            }
        }
        final int updateCount = changed;
        ui(() -> {
            historyBusy = false;
            if (history.length() > 0
                    && detail != null
                    && "private-history".equals(detail.getTag())) {
                memberHistory(true);
            }
            if (force && history.length() > 0) {
                toast(productText(updateCount > 0 ? "syncDone" : "connection"));
            }
        });
    }

    private void listingThumbs(LinearLayout parent, JSONObject item) {
        JSONArray ids = item.optJSONArray("photos");
        if (ids == null || ids.length() == 0) return;
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        String owner = memberOwner(memberSession);
        String language = lang;
        // At most 8 thumbnails are shown. For example, 11 photo ids produce 8 images labelled 1 to
        // 8 of 8.
        for (int index = 0; index < Math.min(8, ids.length()); index++) {
            String photoId = ids.optString(index);
            ContentImageView image = new ContentImageView(this, experienceText("imageLoading"));
            image.setTag("request-photo-" + index);
            image.setContentDescription(DetailExperienceCopy.photo(language, index + 1, Math.min(8, ids.length())));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackground(round(0xfff6f7fa, 12));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(dp(76), dp(76));
            parameters.rightMargin = dp(8);
            row.addView(image, parameters);
            detailImageIo.execute(() -> {
                try {
                    byte[] data = memberApi.listingPhoto(photoId, language, owner);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    ui(() -> {
                        // The bitmap is attached only if the owner and language still match the
                        // ones the request was made with, so a photo is never shown under a
                        // different account.
                        if (owner.equals(memberOwner(memberSession))
                                && language.equals(lang)) {
                            image.setImageBitmap(bitmap);
                            image.setOnClickListener(view ->
                                    {
                                        // The owner is checked again on tap, because the account
                                        // can change after the image was bound.
                                        if (owner.equals(memberOwner(memberSession))) {
                                            viewLocalPhoto(data);
                                        }
                                    });
                        }
                    });
                } catch (Exception ignored) {
                    ui(() -> image.missing(experienceText("imageUnavailable")));
                }
            });
        }
        scroll.addView(row);
        parent.addView(scroll);
    }

    void saveButton(LinearLayout parent, JSONObject item, String itemName) {
        parent.addView(FavoriteControl.button(this, item, itemName),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void favorites() {
        favorites(false);
    }

    private void favorites(boolean signedIn) {
        SavedLibraryPage.local(this, signedIn);
    }

    void openSource(String value) {
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            // Only https links on port 443 or the default port are opened. They also need a dotted
            // host name that is not all digits and dots, and no user info. Hosts ending in .local
            // or .internal are rejected. A parse failure or a missing handler shows the same
            // network error.
            if (!"https".equals(uri.getScheme()) || host == null || !host.contains(".")
                    || host.matches("[0-9.]+") || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || host.endsWith(".local") || host.endsWith(".internal")) {
                throw new IllegalArgumentException();
            }
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            toast(t("networkError"));
        }
    }

    String experienceText(String key) {
        // A key missing from the language's copy is returned as the key itself.
        return experienceCopy.optJSONObject(Routes.language(lang)).optString(key, key);
    }

    private void scheduleDraft() {
        if (restoringDraft || isDestroyed()) return;
        // Saves are debounced, so edits made within 500 ms of each other produce a single save.
        draftHandler.removeCallbacks(draftSave);
        draftHandler.postDelayed(draftSave, 500);
    }

    private void persistDraft() {
        if (restoringDraft || draftIo.isShutdown()) return;
        draftHandler.removeCallbacks(draftSave);
        // All state is copied on the UI thread before the write is handed to the background
        // executor.
        String account = emailValue;
        List<MediaPreparer.Photo> items = DraftStore.snapshot(photos);
        boolean confirmed = aiConfirm;
        boolean blocked = uncertain || postBusy;
        String caseId = supplementId;
        String requestId = supplementRequest;
        draftIo.execute(() -> {
            try {
                DraftStore.saveContinuation(getApplicationContext(), account, items, confirmed, blocked, caseId,
                        requestId);
                ui(() -> draftError = false);
            } catch (Exception saveFailure) {
                ui(() -> {
                    // Only the first failure in a row shows a toast. A successful save resets the
                    // flag.
                    boolean duplicate = draftError;
                    draftError = true;
                    if (!duplicate) {
                        toast(experienceText("draftError"));
                    }
                });
            }
        });
    }

    private void restoreDraft() {
        draftIo.execute(() -> {
            DraftStore.State restored;
            boolean error;
            try {
                restored = DraftStore.read(getApplicationContext());
                error = false;
            } catch (Exception ignored) {
                restored = null;
                error = true;
            }
            DraftStore.State finalState = restored;
            boolean finalError = error;
            ui(() -> {
                // restoringDraft blocks saves until the stored draft has been merged, so a save
                // cannot overwrite it first.
                restoringDraft = false;
                mediaBusy = mediaJobs > 0;
                if (finalState != null) {
                    photos.addAll(finalState.photos);
                    emailValue = finalState.email;
                    // Confirmation is only restored when there is at least one photo.
                    aiConfirm = finalState.confirm && !photos.isEmpty();
                    uncertain = finalState.uncertain;
                    supplementId = finalState.caseId;
                    supplementRequest = finalState.requestId;
                    supplementRoom = 12;
                    accepted = false;
                    training = false;
                    toast(experienceText("draftRestored"));
                }
                draftError = finalError;
                replace(0);
                replace(2);
                updateAi();
            });
        });
    }

    private void confirmClearDraft() {
        // Clearing is refused while a post or media job is running.
        if (postBusy || mediaBusy) {
            toast(t("preparing"));
            return;
        }
        new AppDialogs.Builder(this)
                .destructive()
                .setTitle(experienceText("clearDraft"))
                .setMessage(experienceText(uncertain ? "uncertainClear" : "clearDraftHelp"))
                .setNegativeButton(t("cancel"), null)
                .setPositiveButton(experienceText("clearDraft"), (dialog, which) ->
                        {
                            // The pending debounced save is cancelled first, so it cannot write
                            // the old draft back after the clear.
                            draftHandler.removeCallbacks(draftSave);
                            photos.clear();
                            supplementId = "";
                            supplementRequest = "";
                            supplementRoom = 12;
                            emailValue = "";
                            aiConfirm = false;
                            accepted = false;
                            training = false;
                            uncertain = false;
                            draftError = false;
                            draftIo.execute(() -> DraftStore.clear(getApplicationContext()));
                            replace(0);
                            replace(2);
                            toast(experienceText("draftCleared"));
                        })
                .show();
    }

    String memberText(String key) {
        JSONObject values = memberCopy == null
                ? null : memberCopy.optJSONObject(Routes.language(lang));
        // Falls back to the key when the copy has not loaded or has no entry for the language.
        return values == null ? key : values.optString(key, key);
    }

    boolean memberSigned() {
        return memberSession != null && memberSession.optBoolean("authenticated");
    }

    String memberOwner(JSONObject session) {
        JSONObject profile = session == null ? null : session.optJSONObject("profile");
        // Returns an empty string when there is no session or profile.
        return profile == null ? "" : profile.optString("username");
    }

    void refreshMember(boolean manual) {
        if (memberBusy) return;
        memberBusy = true;
        // Each refresh gets a new generation. A result from an older refresh, or one loaded under
        // a different language, is ignored.
        int generation = ++memberGeneration;
        String language = lang;
        dataIo.execute(() -> {
            try {
                JSONObject session = memberApi.session(language);
                // The session is applied in a first UI pass, before the three lists load, so
                // identity-dependent screens update without waiting on the list requests.
                ui(() -> {
                    if (generation != memberGeneration || !language.equals(lang)) return;
                    String nextOwner = memberOwner(session);
                    // Cached lists belong to the last loaded owner only.
                    if (!session.optBoolean("authenticated") || !nextOwner.equals(memberSnapshotOwner)) {
                        memberRequests = new JSONArray();
                        memberSaved = new JSONArray();
                        memberOrders = new JSONArray();
                        memberDataReady = false;
                    }
                    memberSession = session;
                    DisplayMoney.refresh(this);
                    if (savedLibrary != null) savedLibrary.identityChanged();
                    if (session.optBoolean("authenticated")) {
                        syncCaseAccounts(memberOwner(session), language);
                    }
                    MessageAlerts.bind(this, memberOwner(session), language);
                    memberOffline = false;
                    memberListWarning = false;
                    replace(4);
                    replace(3);
                    applyRoute();
                });
                JSONArray requests = new JSONArray();
                JSONArray saved = new JSONArray();
                JSONArray orders = new JSONArray();
                boolean ready = false;
                boolean warning = false;
                // Lists are read only for a session that is both authenticated and ready. If any
                // one of the three reads fails, none of them is kept and a warning is shown
                // instead.
                if (session.optBoolean("authenticated") && session.optBoolean("ready")) {
                    try {
                        requests = memberApi.read("requests", language).getJSONArray("items");
                        saved = memberApi.read("bookmarks", language).getJSONArray("items");
                        orders = memberApi.read("orders", language).getJSONArray("items");
                        ready = true;
                    } catch (Exception ignored) {
                        warning = true;
                    }
                }
                JSONArray finalRequests = requests;
                JSONArray finalSaved = saved;
                JSONArray finalOrders = orders;
                boolean finalReady = ready;
                boolean finalWarning = warning;
                ui(() -> {
                    if (generation != memberGeneration || !language.equals(lang)) return;
                    memberBusy = false;
                    // On failure the previous lists stay in place. The block above has already
                    // emptied them if the owner changed, so no other owner's lists are ever shown.
                    if (finalReady) {
                        memberRequests = finalRequests;
                        memberSaved = finalSaved;
                        memberOrders = finalOrders;
                    }
                    // The snapshot owner is recorded even when the lists failed to load, so the
                    // next refresh only clears the lists if the identity actually changes.
                    memberSnapshotOwner = memberOwner(session);
                    memberDataReady = finalReady;
                    memberOffline = false;
                    memberListWarning = finalWarning;
                    replace(4);
                    replace(3);
                    if (manual && finalWarning) {
                        toast(MarketCopy.text(lang, "loadError"));
                    }
                });
            } catch (Exception ignored) {
                ui(() -> {
                    if (generation != memberGeneration || !language.equals(lang)) return;
                    memberBusy = false;
                    memberOffline = true;
                    replace(4);
                    if (manual) {
                        toast(experienceText("accountOffline"));
                    }
                });
            }
        });
    }

    private LinearLayout memberRow(String mark, String title, String detail, Runnable action) {
        // Each known mark glyph maps to a navigation icon. Any other mark uses "journal".
        String navigationIcon = mark.equals("◌")
                ? "support" : mark.equals("↗") ? "sell"
                : mark.equals("▦") ? "published" : mark.equals("⚙") ? "settings"
                : mark.equals("↻") ? "update" : mark.equals("▤") ? "messages" : "journal";
        return NativePages.row(this, title, detail, navigationIcon, action);
    }

    String productText(String key) {
        JSONObject values = productCopy.optJSONObject(Routes.language(lang));
        // A language with no product copy falls back to English.
        if (values == null) values = productCopy.optJSONObject("en");
        return values.optString(key, key);
    }

    String reportHistoryCountLabel() {
        // A negative count means the count is not known yet, and a dash is shown.
        return reportHistoryCount < 0 ? "—" : String.valueOf(reportHistoryCount);
    }

    private void updateReportHistoryCount(int nextCount) {
        // The screen is re-rendered only when the count actually changes.
        if (reportHistoryCount == nextCount) return;
        reportHistoryCount = nextCount;
        replace(4);
    }

    private View profile() {
        return ExperienceScreens.profile(
                this,
                memberBusy,
                memberOffline,
                memberListWarning,
                memberSigned()
                        ? (memberDataReady ? memberSaved.length() : -1)
                        : SavedItems.inspect(this).count());
    }

    boolean profileListsReady() {
        return memberSigned() && memberDataReady;
    }

    boolean requireMember() {
        return requireMember(null);
    }

    /**
     * The destination is kept for after login only when the user is signed out and not offline. A
     * signed-in session that is not ready, or an offline state, starts a manual refresh instead.
     */
    boolean requireMember(Runnable destination) {
        if (signingOut) {
            toast(experienceText("signingOut"));
            return false;
        }
        if (memberSigned() && memberSession.optBoolean("ready")) return true;
        if (memberSigned()) {
            toast(memberText("accountError"));
        } else if (memberOffline) {
            toast(experienceText("accountOffline"));
        } else {
            toast(memberText("loginRequired"));
            afterLogin = destination;
            memberAuth(false);
            return false;
        }
        refreshMember(true);
        return false;
    }


    void memberPrivacy() {
        new AppDialogs.Builder(this)
                .setTitle(memberText("accountPrivacy"))
                .setMessage(memberText("accountPrivacyText"))
                .setPositiveButton(t("close"), null)
                .show();
    }

    void memberSupport() {
        supportFor(null);
    }

    void editProfile() {
        // An open editor is closed first, so only one is open at a time.
        if (profileEditor != null) {
            profileEditor.close();
        }
        profileEditor = new ProfileEditor(this);
        profileEditor.open();
    }

}
