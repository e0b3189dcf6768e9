package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    volatile JSONObject memberSession;
    JSONObject messengerCopy;
    AccountApi memberApi;
    volatile SellingFlow selling;
    View detail;
    String lang;
    private int selected;
    String historyFilter;
    private final ArrayDeque<PageEntry> navigation;
    private static final class PageEntry {
        final View view;
        final String record;
        PageEntry(View view, String record) {
            this.view = view;
            this.record = record;
        }
    }
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService dataIo;
    private final HashSet<String> dirtyLists;
    private final ExecutorService reportFileIo;
    private boolean memberBusy;
    private MessengerHub chatHub;
    private int historyViewGeneration;
    private Runnable savedAccountRefresh;
    private int memberIdentityEpoch;
    final ExecutorService bookmarkIo;
    private boolean installSettingsPending;
    private UpdateCatalog installCatalog;

    private void runMemberAuth(boolean[] active, boolean[] finished, boolean[] pending, Runnable afterAttempt,
            AccountAuthForm form, int[] epochRef, String requestLang, View requestView, JSONObject[] results,
            String[] expectedOwner, boolean strict, Consumer onMatch) {
        // Only one check runs at a time: a call is ignored while the flow is inactive, already
        // finished or still waiting on an earlier request.
        if (!active[0] || finished[0] || pending[0]) return;
        pending[0] = true;
        // afterAttempt runs once with pending set and again after the result, so the caller can
        // redraw its state for both.
        afterAttempt.run();
        form.retry.setEnabled(false);
        form.status(t("preparing"), false, true);
        // The epoch is read on the UI thread before the background call, so a sign-in change
        // during the request can be detected.
        int epoch = epochRef[0];
        dataIo.execute(() -> {
            try {
                JSONObject status = memberApi.authenticationStatus(requestLang);
                ui(() -> {
                    // Stale responses are dropped without touching the form: the page changed, the
                    // language changed, or the member identity changed.
                    if (detail != requestView || !requestLang.equals(lang) || epoch != memberIdentityEpoch) return;
                    pending[0] = false;
                    results[0] = status;
                    form.retry.setEnabled(true);
                    afterAttempt.run();
                    // expectedOwner is read when the response arrives, not when the request
                    // started, so the caller can update it in between.
                    if (AccountApi.matchesAuthentication(status, expectedOwner[0], strict)) {
                        onMatch.accept(status);
                    } else {
                        // An authenticated session that fails the owner match gets the "owner"
                        // message; no session gets "unconfirmed".
                        form.status(AccountAuthForm.copy(requestLang, status.optBoolean("authenticated") ? "owner" : "unconfirmed"), true, false);
                    }
                });
            } catch (Exception error) {
                ui(() -> {
                    if (detail != requestView || !requestLang.equals(lang) || epoch != memberIdentityEpoch) return;
                    pending[0] = false;
                    form.retry.setEnabled(true);
                    afterAttempt.run();
                    form.status(AccountAuthForm.copy(requestLang, "unconfirmed"), true, false);
                });
            }
        });
    }

    String memberMessage(Exception e) {
        if (e instanceof NativeApi.Rejected) {
            String reason = ((NativeApi.Rejected) e).reason;
            if (reason.startsWith("invalid_") || reason.equals("photo_already_used")) return experienceText("inputRejected");
            if (reason.equals("photo_required")) return productText("photoRequired");
            if (reason.equals("request_unavailable")) return memberText("uncertainRequest");
            if (reason.equals("login_required") || reason.equals("session_expired")) return memberText("loginRequired");
            // Bare snake_case codes not handled above fall through to the generic account error.
            // Free text under 300 characters is shown after HTML tags are stripped.
            if (!reason.matches("[a-z_]+") && reason.length() < 300) {
                String clean = reason.replaceAll("<[^>]*>", "");
                // Text is shown as is when the UI is Chinese or the text is pure ASCII. Otherwise
                // a translation is used only if it differs from the input.
                if (lang.equals("cn") || lang.equals("zh") || clean.chars().allMatch(value -> value < 128)) return clean;
                String translated = translatedMessage(clean);
                if (!translated.equals(clean)) return translated;
                return experienceText("inputRejected");
            }
        }
        return memberText("accountError");
    }

    void memberHistory() { memberHistory(false); }

    /**
     * With keepList set and history already on screen, the current page stays up instead of being
     * swapped for a loading view.
     */
    private void memberHistory(boolean keepList) {
        boolean sameContent = detail != null && "private-history".equals(detail.getTag());
        if (!keepList || !sameContent) overlay(InnerSurface.loading(this, ExperienceCopy.t(lang, "myReports"), "private-history-loading"));
        View shownDetail = detail;
        String requestLang = lang;
        String requestFilter = historyFilter;
        // Each call takes a new generation, so a slower earlier read cannot overwrite a newer one.
        int requestGeneration = ++historyViewGeneration;
        reportFileIo.execute(() -> {
            JSONArray records = PrivateHistory.read(getApplicationContext());
            ui(() -> {
                if (requestGeneration != historyViewGeneration || detail != shownDetail || !requestLang.equals(lang)) return;
                updateReportHistoryCount(records.length());
                displayReportHistory(records, requestFilter);
                // The first display also starts a history refresh. Calls with keepList set skip
                // it.
                if (!keepList) refreshHistory(false);
            });
        });
    }

    private void displayReportHistory(JSONArray records, String requestFilter) {
        if (detail == null) return;
        ListView oldList = (ListView) detail.findViewWithTag("report-history-list");
        // The scroll position carries over only when the same filter is redrawn. A new filter
        // starts at the top.
        boolean sameFilter = requestFilter.equals(detail.getTag(R.id.report_history_filter));
        int position = sameFilter && oldList != null ? oldList.getFirstVisiblePosition() : 0;
        // The offset is measured from the list padding because setSelectionFromTop expects it that
        // way.
        int offset = sameFilter && oldList != null && oldList.getChildCount() > 0 ? oldList.getChildAt(0).getTop() - oldList.getPaddingTop() : 0;
        View page = ExperienceScreens.history(this, records, requestFilter, filter -> {
            if (filter.equals(historyFilter)) return;
            historyFilter = filter;
            // Bumping the generation makes any pending file read drop its result, so it cannot
            // redraw over the newly chosen filter.
            historyViewGeneration++;
            displayReportHistory(records, filter);
        }, () -> refreshHistory(true), this::openRecord, this::recordState, this::confirmClearReports);
        page.setTag(R.id.report_history_filter, requestFilter);
        replaceOverlay(page);
        ListView newList = (ListView) page.findViewWithTag("report-history-list");
        // The old position is restored only if it still exists in the new list.
        if (sameFilter && newList != null && position < newList.getCount()) newList.setSelectionFromTop(position, offset);
    }

    private void confirmClearReports() {
        new AppDialogs.Builder(this).destructive()
            .setMessage(t("clearHistoryNote"))
            .setNegativeButton(t("cancel"), null)
            .setPositiveButton(t("clearHistory"), (dialog, button) -> {
                // A loading view is shown only if the history page is open. The count is updated
                // either way.
                boolean cleared = detail != null && "private-history".equals(detail.getTag());
                if (cleared) replaceOverlay(InnerSurface.loading(this, ExperienceCopy.t(lang, "myReports"), "private-history-loading"));
                View shownDetail = detail;
                boolean shouldShowCleared = cleared;
                reportFileIo.execute(() -> {
                    // Reading again after clearing makes the count reflect what storage actually
                    // holds.
                    PrivateHistory.clear(getApplicationContext());
                    JSONArray records = PrivateHistory.read(getApplicationContext());
                    ui(() -> {
                        updateReportHistoryCount(records.length());
                        // The cleared list is redrawn with the filter reset to "all", but only if
                        // the same page is still shown.
                        if (shouldShowCleared && detail == shownDetail) {
                            historyFilter = "all";
                            displayReportHistory(records, historyFilter);
                        }
                    });
                });
            }).show();
    }

    void memberList(String kind) { memberList(kind, false); }

    void memberList(String kind, boolean keepPage) {
        // When sign-in is needed, the same list is reopened after it succeeds.
        if (!requireMember(() -> memberList(kind))) return;
        String requestLang = lang;
        int requestEpoch = memberIdentityEpoch;
        LinearLayout page = column();
        heading(page, memberText(kind));
        if (kind.equals("requests")) page.addView(InteriorPages.subtitle(this, InteriorPages.c(this, "requestIntro")));
        LinearLayout tools = new LinearLayout(this); tools.setGravity(Gravity.CENTER_VERTICAL);
        TextView status = text(t("preparing"), 12, false); status.setTextColor(0xff66636e); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        tools.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View refresh = InnerControls.icon(this, "refresh", t("refresh"), false, () -> memberList(kind, true)); refresh.setTag("member-list-refresh");
        tools.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48))); page.addView(tools);
        View view = scroll(page); view.setTag("member-" + kind);
        presentOverlay(view, "", keepPage);
        dataIo.execute(() -> {
            try {
                JSONArray items = memberApi.read(kind, requestLang).getJSONArray("items");
                ui(() -> {
                    if (detail != view || !requestLang.equals(lang) || requestEpoch != memberIdentityEpoch) return;
                    status.setText(String.format(MarketPresentation.locale(requestLang), InteriorPages.c(this, "itemsCount"), items.length()));
                    if (items.length() == 0) {
                        // For an empty request list, recent local submission receipts are shown
                        // first. The empty state appears only when there are none.
                        int receipts = kind.equals("requests") ? SubmissionReceipt.addRecent(this, page) : 0;
                        if (receipts == 0) {
                            View empty = AppSurfaces.empty(this, kind.equals("requests") ? "published" : "parcel",
                                    memberText(kind.equals("orders") ? "emptyOrders" : "emptyRequests"),
                                    InteriorPages.c(this, kind.equals("orders") ? "ordersHint" : "requestsHint"),
                                    kind.equals("orders") ? MarketCopy.text(lang, "browse") : memberText("sell"),
                                    () -> { if (kind.equals("orders")) marketCatalog(""); else memberApplication("sell"); });
                            empty.setTag("member-list-empty"); addCard(page, empty);
                            if (kind.equals("orders")) MaisonCommerce.recommendations(this, page, 4);
                        }
                    }
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject record = items.optJSONObject(index); if (record == null) continue;
                        LinearLayout row = InteriorPages.compactCard(this); row.setTag("member-" + kind + "-" + record.optString("id"));
                        if (kind.equals("orders")) {
                            row.addView(text(record.optString("code"), 16, true));
                            // A missing status defaults to -100. Anything outside -1..4 uses the
                            // "order_other" label.
                            int orderStatus = record.optInt("status", -100);
                            TextView statusView = InteriorPages.status(this, memberText("order_" + (orderStatus >= -1 && orderStatus <= 4 ? orderStatus : "other")), "");
                            LinearLayout.LayoutParams badgeSize = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            badgeSize.topMargin = dp(7); row.addView(statusView, badgeSize);
                            // The server time is in seconds, so it is multiplied by 1000 for
                            // milliseconds.
                            if (record.optLong("time") > 0) note(row, ChinaTime.millis(record.optLong("time") * 1000));
                        } else renderMemberRequest(row, record, view, requestLang, requestEpoch);
                        addCard(page, row);
                    }
                });
            } catch (Exception error) {
                ui(() -> {
                    if (detail != view || !requestLang.equals(lang) || requestEpoch != memberIdentityEpoch) return;
                    status.setText(memberMessage(error));
                    // Retry reloads the list while keeping the page.
                    page.addView(button(experienceText("listRetry"), true, () -> memberList(kind, true)));
                });
            }
        });
    }

    private void renderMemberRequest(LinearLayout row, JSONObject record, View root, String requestLang, int requestEpoch) {
        boolean sale = record.optString("kind").equals("sell");
        boolean closed = record.optString("status").equals("withdrawn");
        JSONObject details = record.optJSONObject("details");
        String fallback = productText(sale ? "sell" : "merchant");
        String labelText = details == null ? "" : details.optString("title");
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(labelText.isEmpty() ? fallback : labelText, 16, true);
        label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END);
        label.setContentDescription(labelText.isEmpty() ? fallback : labelText);
        label.setTag("request-title");
        top.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The action menu appears only for requests that are neither withdrawn nor rejected.
        if (!closed && !record.optString("status").equals("rejected")) {
            // The array lets the confirm handler reach the button created on the next line and
            // disable it.
            View[] more = new View[1];
            // The no-op click is replaced by the listener set just below.
            more[0] = InnerControls.icon(this, "more", t("more"), false, () -> {});
            more[0].setOnClickListener(action -> new AppDialogs.Builder(this)
                .setItems(new String[]{memberText("withdraw")}, (dialog, selected) -> new AppDialogs.Builder(this).destructive()
                    .setMessage(memberText("withdrawConfirm")).setNegativeButton(t("cancel"), null)
                    .setPositiveButton(memberText("withdraw"), (confirmDialog, confirmButton) -> {
                        // Disabling the button blocks a second withdraw. The list reload that
                        // follows replaces the row.
                        more[0].setEnabled(false); memberWithdraw(record.optString("id"), root, requestLang, requestEpoch);
                    }).show()).show());
            more[0].setTag("request-actions-" + record.optString("id"));
            top.addView(more[0], new LinearLayout.LayoutParams(dp(48), dp(44)));
        }
        row.addView(top);
        // The type label is shown only under a real title. Without one, the type is already the
        // title.
        if (!labelText.isEmpty()) { TextView type = text(fallback, 11, false); type.setTextColor(0xff66636e); type.setPadding(0, dp(2), 0, 0); row.addView(type); }
        TextView statusView = InteriorPages.status(this, productText("stage_" + record.optString("status")), record.optString("status"));
        LinearLayout.LayoutParams statusSize = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusSize.topMargin = dp(7); statusSize.bottomMargin = dp(10); row.addView(statusView, statusSize);
        if (details != null) listingThumbs(row, details);
        if (details != null && !details.optString("notes").isEmpty()) note(row, details.optString("notes"));
        JSONArray reviewNotes = record.optJSONArray("review_notes");
        if (reviewNotes != null && reviewNotes.length() > 0) {
            TextView heading = text(messengerText("reviewNotes"), 12, true); heading.setPadding(0, dp(10), 0, dp(2)); row.addView(heading);
            for (int index = 0; index < reviewNotes.length(); index++) {
                JSONObject reviewNote = reviewNotes.optJSONObject(index);
                if (reviewNote == null) continue;
                note(row, reviewNote.optString("body"));
                if (reviewNote.optLong("created_at") > 0) note(row, ChinaTime.millis(reviewNote.optLong("created_at") * 1000));
            }
        }
        // The public photo consent button appears for sale requests whose allow_public_photos is
        // not "1", unless they are withdrawn or rejected.
        if (sale && details != null && !details.optString("allow_public_photos").equals("1")
                && !Arrays.asList("withdrawn", "rejected").contains(record.optString("status"))) {
            Button consent = button(PlatformCopy.get(lang, "publicConsent"), false, () -> authorizeListing(record.optString("id")));
            InteriorPages.action(consent); InteriorPages.gap(this, row, consent, 8);
        }
        Button edit = sale ? button(WorkflowCopy.t(lang, "edit"), false,
            () -> MerchantTools.edit(this, record.optString("id"), false)) : null;
        // Withdrawn requests get no contact button.
        Button contact = closed ? null : button(messengerText("contactRequest"), false,
            () -> messenger().open("request", record.optString("id")));
        if (edit != null) InteriorPages.action(edit); if (contact != null) InteriorPages.action(contact);
        // With both buttons, they share one row. With one, it is added alone.
        if (edit != null && contact != null) InteriorPages.gap(this, row, InnerControls.actions(this, edit, contact), 8);
        else if (edit != null || contact != null) InteriorPages.gap(this, row, edit == null ? contact : edit, 8);
    }

    private void authorizeListing(String id) {
        // The owner and language are captured before the dialog opens. The write is made for that
        // owner, even if the member changes later.
        String owner = memberOwner(memberSession); String requestLang = lang;
        new AppDialogs.Builder(this).setTitle(PlatformCopy.get(lang, "workbench"))
            .setMessage(PlatformCopy.get(lang, "publicConsent") + "\n" + PlatformCopy.get(lang, "review"))
            .setNegativeButton(t("cancel"), null)
            .setPositiveButton(messengerText("agree"), (dialog, which) -> dataIo.execute(() -> {
                try {
                    memberApi.platformWrite("authorize_request", new JSONObject().put("id", id).put("confirmed", "1"), requestLang, owner);
                    // The list is refreshed only if the same member and language are still active.
                    ui(() -> { if (owner.equals(memberOwner(memberSession)) && requestLang.equals(lang)) memberList("requests", true); });
                } catch (Exception error) { ui(() -> toast(memberMessage(error))); }
            })).show();
    }

    private void memberWithdraw(String id, View root, String requestLang, int requestEpoch) {
        dataIo.execute(() -> {
            try {
                memberApi.write("withdraw", new JSONObject().put("id", id), requestLang);
                ui(() -> {
                    // Any identity change since the request drops the result, including the member
                    // refresh.
                    if (requestEpoch != memberIdentityEpoch) return;
                    if (detail == root && requestLang.equals(lang)) memberList("requests", true);
                    // The member summary refreshes even when the request list is no longer shown.
                    refreshMember(false);
                });
            } catch (Exception error) {
                // On failure the list is reloaded, which rebuilds the row whose menu was disabled.
                ui(() -> { if (detail == root && requestEpoch == memberIdentityEpoch) { toast(memberMessage(error)); memberList("requests", true); } });
            }
        });
    }

    void memberApplication(String kind) { memberApplication(kind, false); }

    void memberApplication(String kind, boolean changeRoom) {
        if (!requireMember(() -> memberApplication(kind, changeRoom))) return;
        // Any running flow is left and closed before it is replaced, so only one selling flow
        // exists.
        if (selling != null) { selling.leave(); selling.close(); }
        selling = new SellingFlow(this, kind, memberOwner(memberSession));
        if (changeRoom) selling.startNew(); else selling.start();
    }

    boolean revealListingDrafts() {
        // Returns true only when going back makes the drafts page visible. Its owner and language
        // must match the current ones.
        if (navigation.isEmpty()) return false;
        PageEntry entry = navigation.peekLast();
        if (!(entry.view.getTag() instanceof ListingDraftsPage)) return false;
        ListingDraftsPage drafts = (ListingDraftsPage) entry.view.getTag();
        if (!drafts.owner.equals(memberOwner(memberSession)) || !drafts.language.equals(lang)) return false;
        goBack();
        return detail == entry.view;
    }

    void memberFavorites() { memberFavorites(false); }

    private void memberFavorites(boolean keepPage) {
        SavedLibraryPage.account(this, keepPage);
    }

    private void syncOneBookmark(JSONObject target, boolean add) {
        // Signed out, the owner is empty and the sync below does nothing.
        syncOneBookmark(target, add, memberSigned() ? memberOwner(memberSession) : "", lang, memberIdentityEpoch);
    }

    void syncOneBookmark(JSONObject target, boolean add, String targetOwner, String requestLang,
            int requestEpoch) {
        if (targetOwner.isEmpty()) return;
        String targetUrl = target.optString("url");
        String targetTitle = target.optString("title");
        try {
            // The executor may already be shut down. The catch below turns that into a failure
            // toast.
            bookmarkIo.execute(() -> {
                try {
                    memberApi.write(add ? "bookmark" : "remove_bookmark",
                            new JSONObject().put("url", targetUrl).put("title", targetTitle),
                            requestLang, targetOwner);
                    // The refresh is tied to the owner and epoch of the request, so it is dropped
                    // if the member changed.
                    ui(() -> refreshSavedAccount(targetOwner, requestEpoch));
                } catch (Exception error) {
                    ui(() -> {
                        // The failure toast appears only if the activity is alive and the same
                        // member is still signed in.
                        if (!isDestroyed() && requestEpoch == memberIdentityEpoch
                                && targetOwner.equals(memberOwner(memberSession))) {
                            toast(memberText("syncFailed"));
                        }
                    });
                }
            });
        } catch (RejectedExecutionException rejected) {
            if (!isDestroyed()) toast(memberText("syncFailed"));
        }
    }

    void refreshSavedAccount(String expectedOwner, int expectedEpoch) {
        // Calls are coalesced: a pending refresh is cancelled and replaced by this one.
        if (savedAccountRefresh != null) updateHandler.removeCallbacks(savedAccountRefresh);
        String requestLang = lang;
        savedAccountRefresh = new Runnable() {
            @Override public void run() {
                if (isFinishing() || isDestroyed() || expectedEpoch != memberIdentityEpoch || !requestLang.equals(lang)
                        || !expectedOwner.equals(memberOwner(memberSession))) {
                    // Clearing the field keeps a later call from removing a callback that has
                    // already finished.
                    savedAccountRefresh = null;
                    return;
                }
                // While a member operation is running, the check repeats every 250 ms until it is
                // free.
                if (memberBusy) {
                    updateHandler.postDelayed(this, 250);
                    return;
                }
                savedAccountRefresh = null;
                refreshMember(false);
            }
        };
        updateHandler.post(savedAccountRefresh);
    }

    int memberEpoch() { return memberIdentityEpoch; }

    void clearSavedDirty(boolean account) { dirtyLists.remove(account ? "member-favorites" : "local-favorites"); }

    void bookmarksChanged() {
        if (isFinishing() || isDestroyed()) return;
        // Both saved lists are marked dirty because one bookmark change affects local and account
        // favourites.
        dirtyLists.add("local-favorites"); dirtyLists.add("member-favorites");
        replace(4);
    }

    private void syncLocalBookmarks() { SavedLibraryPage.account(this, false); }

    void openSavedMember(JSONObject item) { SavedContent.open(this, item); }

    private void downloadUpdate(UpdateCatalog manifest) {
        updatesPage().download(manifest);
    }

    private void installUpdate(UpdateCatalog manifest) {
        // Without permission to install packages, the manifest is kept so the install can resume
        // after the settings screen returns.
        if (!getPackageManager().canRequestPackageInstalls()) {
            installCatalog = manifest;
            new AppDialogs.Builder(this).setMessage(memberText("installPermission"))
                    .setNegativeButton(t("cancel"), null)
                    .setPositiveButton(memberText("goSettings"), (dialog, button) -> {
                        try {
                            // The flag is set before launching and cleared if no activity can
                            // handle the settings intent.
                            installSettingsPending = true;
                            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())), 845);
                        } catch (Exception ignored) {
                            installSettingsPending = false;
                            toast(memberText("updateFailed"));
                        }
                    }).show();
            return;
        }
        try {
            startActivityForResult(AppInstaller.intent(this, manifest), 846);
        } catch (Exception error) {
            toast(memberText("updateFailed"));
        }
    }

    MessengerHub messenger() {
        // The hub is created on first use and reused afterwards.
        if (chatHub == null) chatHub = new MessengerHub(this);
        return chatHub;
    }

    String messengerText(String key) {
        JSONObject values = messengerCopy.optJSONObject(Routes.language(lang));
        // A missing key shows the key itself.
        return values.optString(key, key);
    }

    void showMessages() {
        show(3);
    }

    boolean messagesVisible() {
        // Messages count as visible only on tab 3 with no overlay page on top.
        return selected == 3 && detail == null;
    }

}
