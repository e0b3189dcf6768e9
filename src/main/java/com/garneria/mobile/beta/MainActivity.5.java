package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private AppUpdatePage appUpdatePage;
    private MessengerHub chatHub;
    private ConnectivityWatch connectivity;
    CorrectionPage correctionPage;
    View detail;
    String lang;
    private UpdateCatalog latestUpdate;
    private MarketScreens marketScreens;
    AccountApi memberApi;
    private ProfileEditor profileEditor;
    private ReportGallery reportGallery;
    volatile SellingFlow selling;
    private boolean updatesForeground;
    private final Handler updateHandler =
            new Handler(Looper.getMainLooper());

    private final Runnable updateTick = new Runnable() {
        @Override
        public void run() {
            checkUpdates(false);
            // Reschedules itself every 300000 ms (5 minutes) only while in the foreground; onPause
            // clears the flag and removes the pending tick.
            if (updatesForeground) updateHandler.postDelayed(this, 300000L);
        }
    };
    private int selected;
    private final ArrayList<MediaPreparer.Photo> photos;
    private final ExecutorService dataIo;
    private final ExecutorService imageIo;
    private final ExecutorService mediaIo;
    private final ExecutorService detailImageIo;
    private final LruCache<String, Bitmap> images;
    private boolean capturePending;
    private String trackingId;
    private int pollGeneration;
    private final Handler pollHandler;
    private final Runnable pollTask;
    final ExecutorService bookmarkIo;
    private final ExecutorService draftIo;
    private final Handler draftHandler;
    private final Runnable draftSave;
    private boolean restoringDraft;
    private final ExecutorService reportFileIo;
    private final ExecutorService reportHistoryIo;
    private final ForegroundReportRead foregroundReports;

    /**
     * Created on first use. Its callback stores the newest catalog and refreshes the chrome, the
     * same as background checks.
     */
    private AppUpdatePage updatesPage() {
        if (appUpdatePage == null) {
            appUpdatePage = new AppUpdatePage(this, this::installUpdate, catalog -> {
                this.latestUpdate = catalog;
                refreshChrome();
            });
        }
        return appUpdatePage;
    }

    private void checkUpdates(boolean interactive) {
        checkUpdates(interactive, false);
    }

    private void checkUpdates(boolean interactive, boolean retry) {
        if (interactive) {
            updatesPage().open();
            return;
        }
        // A retry is always a forced check; a plain timer tick is neither forced nor retried.
        backgroundUpdate(retry, retry);
    }

    /**
     * Does at most one extra attempt: the retry call passes retry=false, so a second "retry later"
     * answer stops the chain. It also stops once the activity leaves the foreground.
     */
    private void backgroundUpdate(boolean force, boolean retry) {
        AppUpdates.check(this, force, (catalog, fresh, retryLater) -> ui(() -> {
            this.latestUpdate = catalog;
            refreshChrome();
            // The open update page is told it recovered only after a forced check that did not ask
            // to retry later.
            if (force && !retryLater) {
                AppUpdatePage page = this.appUpdatePage;
                if (page != null) page.recovered(catalog);
            }
            if (retryLater && retry && updatesForeground) backgroundUpdate(true, false);
        }));
    }

    void openExternal(String url) {
        openExternal(url, null);
    }

    void openExternal(String url, Runnable fallback) {
        try {
            Uri uri = Uri.parse(url);
            boolean publicUrl = NativeApi.publicUrl(url);
            // Besides public URLs, only the privacy page and the support contacts may be opened.
            boolean privacyPage = "https".equals(uri.getScheme()) && "ai.service.example".equals(uri.getHost())
                    && uri.getUserInfo() == null && "/privacy.php".equals(uri.getPath());
            // The mailto check compares the whole scheme-specific part, so an address with added
            // query parameters such as a subject does not match.
            boolean supportContact = ("mailto".equals(uri.getScheme())
                    && "support@service.example".equals(uri.getSchemeSpecificPart()))
                    || ("https".equals(uri.getScheme()) && "wa.me".equals(uri.getHost())
                    && uri.getUserInfo() == null && "/10000000000".equals(uri.getPath()));
            // A rejected URL is caught by the generic handler below and ends in the error toast,
            // as does a parse failure.
            if (!publicUrl && !privacyPage && !supportContact) throw new IllegalArgumentException();
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return;
        } catch (ActivityNotFoundException | SecurityException e) {
            if (fallback != null) {
                fallback.run();
                return;
            }
        } catch (Exception ignored) {
        }
        toast(t("networkError"));
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().getDecorView().requestLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("capturePending", capturePending);
        state.putInt("selected", selected);
        // The draft is written here too, since the process may be killed without a later callback.
        persistDraft();
    }

    @Override
    protected void onPause() {
        MessageAlerts.foreground(false); updatesForeground = false; updateHandler.removeCallbacks(updateTick); super.onPause();
        if (connectivity != null) connectivity.stop();
        if (chatHub != null) chatHub.pause();
        // The selling flow is left only when its wizard is the overlay being shown.
        if (selling != null && detail != null && "selling-wizard".equals(detail.getTag()))
            selling.leave();
        pollHandler.removeCallbacks(pollTask);
        foregroundReports.cancel();
        // Skipped while a draft is being restored, so a half-restored form never overwrites the
        // saved draft.
        if (!restoringDraft) persistDraft();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any pending tick is removed before a new one is posted, so repeated resumes never stack
        // two timers.
        updatesForeground = true; checkUpdates(false); updateHandler.removeCallbacks(updateTick); updateHandler.postDelayed(updateTick, 300000L);
        if (selling != null) selling.resumeTransfer();
        if (connectivity == null)
            connectivity = new ConnectivityWatch(this, this::recoveredReads);
        connectivity.start();
        messenger().resume(); MessageAlerts.foreground(true); HuaweiPushGate.reconcile(this); refreshHistory(false);
        // An empty trackingId means no record is open, so there is nothing to refresh.
        if (!trackingId.isEmpty()) refreshRecord(false);
    }


    @Override
    protected void onDestroy() {
        updateHandler.removeCallbacksAndMessages(null);
        if (appUpdatePage != null) appUpdatePage.close();
        if (correctionPage != null) correctionPage.close();
        if (connectivity != null) connectivity.stop();
        if (profileEditor != null) profileEditor.close();
        if (marketScreens != null) marketScreens.close();
        if (chatHub != null) chatHub.close();
        if (reportGallery != null) reportGallery.close();
        if (selling != null) selling.close();
        // Clearing tracking before the executors stop makes any result still running discard
        // itself on arrival.
        clearTracking();
        foregroundReports.close();
        super.onDestroy();
        bookmarkIo.shutdownNow();
        reportFileIo.shutdownNow();
        reportHistoryIo.shutdownNow();
        dataIo.shutdownNow();
        imageIo.shutdownNow();
        detailImageIo.shutdownNow();
        mediaIo.shutdownNow();
        // Removing the delayed save first keeps a new task from being posted to the draft executor
        // after it shuts down.
        draftHandler.removeCallbacks(draftSave);
        // shutdown() rather than shutdownNow() lets an already queued draft save finish. Other
        // executors are interrupted because their results would have no screen to land on.
        draftIo.shutdown();
        images.evictAll();
        photos.clear();
    }

    /**
     * Bumping the generation invalidates every load and poll already in flight, even if the same
     * id is opened again at once.
     */
    private void clearTracking() {
        trackingId = "";
        pollGeneration++;
        pollHandler.removeCallbacks(pollTask);
        foregroundReports.cancel();
    }

    /**
     * Any stage value outside the known list is shown as "pending".
     */
    private String stage(String value) {
        String key = Arrays.asList(
                "pending", "queued", "analyzing", "analyzed", "reviewed", "failed"
        ).contains(value) ? value : "pending";
        return t("stage_" + key);
    }

    private boolean accessExpired(JSONObject record) {
        return ReportAccess.expired(record);
    }

    void openRecord(JSONObject record) {
        // Ignores records whose id is not exactly 32 lowercase hex characters. A loading page is
        // shown before the stored copy is read and a refresh is requested.
        if (record == null || !record.optString("id").matches("[a-f0-9]{32}")) return;
        presentOverlay(InnerSurface.loading(this, t("reportTitle"),
                "report-detail-loading"), record.optString("id"), false);
        renderRecord();
        refreshRecord(false);
    }

    /**
     * Reads the stored record off the main thread. The id and poll generation are captured first
     * so a result that arrives after the user moved to another record, or after clearTracking, is
     * dropped instead of drawn over the current screen.
     */
    private void renderRecord() {
        String expectedId = trackingId;
        int generation = pollGeneration;
        if (expectedId.isEmpty()) return;
        reportFileIo.execute(() -> {
            JSONObject loaded = PrivateHistory.find(getApplicationContext(), expectedId);
            ui(() -> {
                // Both checks are needed: the generation catches a close-and-reopen of the same
                // id, and the id catches a switch to another record.
                if (generation != pollGeneration || !expectedId.equals(trackingId)) return;
                // A stored record whose id differs from the one requested counts as not found, so
                // an unavailable page with a retry that re-runs this load is shown.
                if (!expectedId.equals(loaded.optString("id"))) {
                    LinearLayout missing = InnerSurface.page(this, t("reportTitle"),
                            "report-detail-unavailable");
                    missing.setPadding(dp(16), dp(16), dp(16), dp(16));
                    missing.addView(AppSurfaces.empty(this, "history",
                            productText("missingAccess"), "", t("retry"),
                            this::renderRecord));
                    presentOverlay(missing, expectedId, true); return;
                }
                showRecord(loaded); String reportIdentity = ReportUpdateState.key(loaded.optJSONObject("result"));
                // Marks the report as seen only when it has a non-empty identity and is still
                // flagged unread. The write runs on the same file executor, and its failures are
                // ignored so the screen is unaffected.
                if (!reportIdentity.isEmpty() && loaded.optBoolean("report_unread"))
                    reportFileIo.execute(() -> { try { PrivateHistory.seen(getApplicationContext(), expectedId, reportIdentity); } catch (Exception ignored) {} });
            });
        });
    }

    private void showRecord(JSONObject record) {
        LinearLayout content = InnerSurface.page(this, t("reportTitle"), "report-detail-content");
        JSONObject result = record.optJSONObject("result");
        JSONObject report = result == null ? null : result.optJSONObject("report");
        // A report inside the result is hidden while the status is still in progress or failed, so
        // stale or partial reports are never rendered for those states.
        if (Arrays.asList("pending", "queued", "analyzing", "failed")
                .contains(record.optString("status")))
            report = null;
        addCaseAccountRow(content, record);
        LinearLayout status = InteriorPages.compactCard(this);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        View badge = InteriorPages.status(this, recordState(record),
                record.optString("status"));
        top.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(InnerControls.icon(this, "refresh",
                productText("retrySync"), false, () -> refreshRecord(true)),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        status.addView(top);
        if (record.optLong("time") > 0) note(status,
                ChinaTime.format(record.optLong("time"), "yyyy-MM-dd HH:mm")
                        + " · " + InteriorPages.c(this, "beijingTime"));
        if (!record.optString("sync_error").isEmpty())
            note(status, productText("connection"));
        if (record.optBoolean("unavailable")) {
            TextView retry = text(RefinedCopy.t(lang, "syncRetry"), 12, true);
            retry.setOnClickListener(v -> refreshRecord(true)); status.addView(retry);
        }
        if (Arrays.asList("pending", "queued", "analyzing").contains(record.optString("status"))) {
            ProgressBar progress = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    -1, dp(4));
            progressParams.topMargin = dp(16); progressParams.bottomMargin = dp(12);
            status.addView(progress, progressParams);
            LinearLayout steps = new LinearLayout(this);
            // Three steps: received, waiting/analysis (depending on status), report. The middle
            // step is bold and the last is greyed as not yet reached.
            String[] labels = {
                    DetailCopy.choose(lang, "已收到照片", "已收到相片", "Photos received",
                            "Fotos recibidas", "Photos reçues", "Fotos erhalten"),
                    DetailCopy.choose(lang,
                            record.optString("status").equals("analyzing") ? "正在分析" : "等待分析",
                            record.optString("status").equals("analyzing") ? "正在分析" : "等待分析",
                            record.optString("status").equals("analyzing") ? "Analysis" : "Waiting",
                            record.optString("status").equals("analyzing") ? "Análisis" : "En espera",
                            record.optString("status").equals("analyzing") ? "Analyse" : "En attente",
                            record.optString("status").equals("analyzing") ? "Analyse" : "Warten"),
                    DetailCopy.choose(lang, "查看报告", "查看報告", "Report",
                            "Informe", "Rapport", "Bericht")
            };
            for (int step = 0; step < 3; step++) {
                TextView label = text(labels[step], 11, step == 1);
                label.setTextColor(step == 2 ? 0xFF66636E : 0xFF211F24);
                steps.addView(label, new LinearLayout.LayoutParams(
                        0, -2, 1));
            }
            status.addView(steps);
        }
        addCard(content, status);

        // Current-format reports use the card renderer; any other non-null report falls through to
        // the field-by-field layout below.
        if (report != null && ReportV2Cards.current(report)) {
            ReportV2Cards.render(this, content, report, record);
            content.addView(button(messengerText("gallery"), false,
                    () -> showReportGallery(record, "")));
            reportActions(content, record, result);
        } else if (report != null) {
            LinearLayout identity = card();
            identity.addView(text(report.optString("brand", "未知") + " · " +
                    categoryLabel(report.optString("category", "unknown")), 21, true));
            String model = report.optString("model", "未知");
            // Placeholder model values, including empty, are replaced with the localized "unknown
            // model" text.
            note(identity, Arrays.asList("Unknown", "unknown", "未知", "").contains(model)
                    ? productText("unknownModel") : model);
            if (!report.optString("basis").isEmpty())
                note(identity, report.optString("basis"));
            addCard(content, identity);
            content.addView(button(messengerText("gallery"), false,
                    () -> showReportGallery(record, "")));
            TextView reportScope = text(productText("scope"), 11, false);
            reportScope.setTextColor(0xFF66636E);
            reportScope.setPadding(0, 0, 0, dp(10));
            content.addView(reportScope);
            // Reports are shown as stored; for languages other than cn and zh a note says so.
            if (!lang.equals("cn") && !lang.equals("zh"))
                note(content, t("reportOriginalLanguage"));
            JSONObject coverage = report.optJSONObject("coverage");
            // The format string takes three integers in this order: submitted, processed, images
            // with observations.
            if (coverage != null) note(content, String.format(Locale.getDefault(),
                    t("coverageFormat"), coverage.optInt("submitted"),
                    coverage.optInt("processed"),
                    coverage.optInt("images_with_observations")));
            JSONArray observations = report.optJSONArray("observations");
            heading(content, t("reportObservations"));
            if (observations == null || observations.length() == 0) {
                note(content, t("noObservations"));
            } else {
                note(content,
                        String.format(Locale.getDefault(), t("evidenceCount"),
                                observations.length()));
                for (int index = 0; index < observations.length(); index++) {
                    JSONObject item = observations.optJSONObject(index);
                    if (item == null) continue;
                    LinearLayout row = card();
                    row.addView(text(item.optString("image") + " · " +
                            item.optString("part"), 15, true));
                    TextView detail = text(item.optString("detail"), 15, false);
                    detail.setTextIsSelectable(true); row.addView(detail);
                    row.addView(button(messengerText("gallery"), false,
                            () -> showReportGallery(record, item.optString("image"))));
                    // Only the two exact check values map to unclear and concern; any other value,
                    // including empty, is shown as visible.
                    note(row, t(item.optString("check").equals("看不清")
                            ? "observation_unclear" : item.optString("check").equals("可见疑点")
                            ? "observation_concern" : "observation_visible") +
                            (item.optString("reason").isEmpty() ? ""
                                    : " · " + item.optString("reason")));
                    addCard(content, row);
                }
            }
            JSONArray comparisons = report.optJSONArray("comparisons");
            if (comparisons == null || comparisons.length() == 0) {
                note(content, t("noRules"));
            } else {
                for (int index = 0; index < comparisons.length(); index++) {
                    JSONObject item = comparisons.optJSONObject(index);
                    if (item == null) continue;
                    LinearLayout row = card();
                    row.addView(text(item.optString("part") + " · " +
                            comparisonStatus(item.optString("status")), 15, true));
                    note(row, item.optString("image") + " · " + item.optString("observation"));
                    note(row, item.optString("criterion"));
                    note(row, item.optString("reason"));
                    if (!item.optString("quote").isEmpty())
                        note(row, "“" + item.optString("quote") + "”");
                    if (!item.optString("source_title").isEmpty())
                        note(row, item.optString("source_title"));
                    row.addView(button(t("reportSource"), false,
                            () -> openSource(item.optString("source_url"))));
                    addCard(content, row);
                }
            }
            JSONArray guidance = report.optJSONArray("photo_guidance");
            JSONArray requested = report.optJSONArray("requested_photos");
            // Structured photo guidance takes precedence; the plain requested_photos list is shown
            // only when guidance is missing or empty.
            if (guidance != null && guidance.length() > 0) {
                heading(content, t("reportRequests"));
                for (int index = 0; index < guidance.length(); index++) {
                    JSONObject item = guidance.optJSONObject(index);
                    if (item == null) continue;
                    LinearLayout row = card();
                    row.addView(text(item.optString("part"), 15, true));
                    note(row, item.optString("reason"));
                    note(row, item.optString("instruction"));
                    addCard(content, row);
                }
            } else if (requested != null && requested.length() > 0) {
                heading(content, t("reportRequests"));
                for (int index = 0; index < requested.length(); index++)
                    note(content, "• " + requested.optString(index));
            }
            JSONArray warnings = report.optJSONArray("warnings");
            for (int index = 0; warnings != null && index < warnings.length(); index++)
                note(content, warnings.optString(index));
            content.addView(button(reportCopy("add"), true,
                    () -> beginSupplement(record)));
        } else if (record.optString("status").equals("failed")) {
            note(content, t("noObservations"));
        } else if (Arrays.asList("analyzed", "reviewed").contains(record.optString("status"))) {
            note(content, productText("reportEmpty"));
        }
        // Actions are still offered for a result with no usable report. The current-format branch
        // adds its own actions, so this never runs twice for it.
        if (report == null && result != null) reportActions(content, record, result);
        if (report != null) {
            Button share = button(ShareStudio.c(this, "完整图片报告",
                            "完整圖片報告", "Complete image report",
                            "Informe completo en imagen",
                            "Rapport complet en image",
                            "Vollständiger Bildbericht"),
                    false, () -> ShareStudio.report(this, record));
            share.setTag("share-report-complete");
            content.addView(share);
            // The watermark uses the id of the record being shown.
            ReportWatermark.apply(content, trackingId);
        }
        View pageView = scroll(content);
        pageView.setBackgroundColor(0xFFF8F6F0);
        pageView.setTag("report-detail");
        presentOverlay(pageView, trackingId, true);
    }

    private void syncCaseAccounts(String caseId, String orderContent) {
        // Returns early for an empty case or a shut-down executor, since execute() would reject
        // the task after onDestroy.
        if (caseId.isEmpty() || dataIo.isShutdown()) return;
        dataIo.execute(() -> {
            int pending = CaseAccountSync.retry(this,
                    caseId, (safeCase, comfort, destination) ->
                            memberApi.linkCase(safeCase, comfort, orderContent, destination), 4);
            // When some accounts are still unlinked and a record is open, it is re-rendered so its
            // account row reflects the pending state.
            if (pending > 0) ui(() -> {
                if (!trackingId.isEmpty()) renderRecord();
            });
        });
    }

}
