/*
 * Drives an in-app update screen as a small state machine over State, rebuilding the whole card
 * through render() whenever the state changes. open() chooses between resuming a transfer that
 * AppInstaller already holds and starting a fresh check. check() looks up the catalog on a
 * background thread and posts the result back through host.ui, where a generation counter drops
 * any result whose check was superseded or whose page was closed. While downloading, syncTransfer
 * polls AppInstaller every 250 ms, but only while the page is attached to a window. close() sets
 * closed, after which the page ignores all later calls and callbacks.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

/** Native page that checks for, downloads and installs app updates. */
final class AppUpdatePage {
    /**
     * DOWNLOADING is the only state in which transfer polling is scheduled, and CHECKING and
     * DOWNLOADING are the two states that disable the primary button.
     */
    enum State { CHECKING, AVAILABLE, CURRENT, DOWNLOADING, VERIFIED, CHECK_FAILED, DOWNLOAD_FAILED }

    final MainActivity host;
    final Consumer<UpdateCatalog> install, observed;
    UpdateCatalog catalog;
    State state = State.CHECKING;
    View page;
    LinearLayout body;
    ProgressBar progress;
    TextView progressText;
    long bytes, total;
    /**
     * Incremented by each check, startDownload and close; a background check result is applied
     * only if the value it captured still equals this.
     */
    int generation;
    /**
     * checking blocks overlapping checks, reconnecting records the RECONNECTING transfer phase for
     * the progress text, and closed makes every entry point return early.
     */
    boolean checking, reconnecting, closed;
    /**
     * Kept as one instance so that removeCallbacks cancels exactly the callback that postDelayed
     * queued.
     */
    private final Runnable transferCheck = this::syncTransfer;
    /**
     * Language the current view was built for; ensureView rebuilds the view when host.lang differs
     * from it.
     */
    String language = "";

    AppUpdatePage(MainActivity host, Consumer<UpdateCatalog> install, Consumer<UpdateCatalog> observed) {
        this.host = host; this.install = install; this.observed = observed;
    }

    String copy(String key) {
        return UpdateExperienceCopy.t(host.lang, key);
    }

    void ensureView() {
        // A language change builds a fresh page and body, and show() then overlays the new page in
        // place of the old one.
        if (page != null && language.equals(host.lang)) return;
        language = host.lang;
        body = host.column();
        NativePages.name(body, copy("title"));
        page = host.scroll(body);
        page.setTag("app-update-page");
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Detaching removed the queued poll, so polling restarts here when a downloading
                // page is shown again.
                if (state == State.DOWNLOADING) syncTransfer();
            }

            @Override public void onViewDetachedFromWindow(View view) {
                // Stops the poll loop; syncTransfer does not repost while the page is detached.
                view.removeCallbacks(transferCheck);
            }
        });
        render();
    }

    void show() {
        ensureView();
        // Skips the work when the page is already showing; otherwise the page is first removed
        // from any earlier parent, because Android views cannot be added to a second parent.
        if (host.detail != page) {
            if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
            host.overlay(page);
        }
    }

    void open() {
        if (closed) return;
        show();
        // A running download only needs a refresh, and nothing happens while a check is in flight;
        // otherwise a transfer held by AppInstaller wins over a new check, with a paused transfer
        // resumed and any other one just synced.
        if (state == State.DOWNLOADING) {
            syncTransfer();
        } else if (!checking) {
            UpdateCatalog pending = AppInstaller.pending(host);
            if (pending != null) {
                catalog = pending;
                if (AppInstaller.status(host, pending).phase == AppInstaller.Phase.PAUSED) startDownload();
                else syncTransfer();
            } else check(true);
        }
    }

    boolean alive(int value) {
        // Rejects results from stale checks as well as results that arrive after close or while
        // the activity is finishing or destroyed.
        return !closed && value == generation && !host.isFinishing() && !host.isDestroyed();
    }

    void check(boolean reuse) {
        if (closed || checking || state == State.DOWNLOADING) return;
        // Renders before the thread starts so the checking card and its indeterminate bar appear
        // at once.
        checking = true; state = State.CHECKING; render();
        int value = ++generation;
        new Thread(() -> {
            // Only open() passes reuse=true, so an already verified package can be shown without a
            // network check; the recheck buttons pass false.
            UpdateCatalog verified = reuse ? AppInstaller.ready(host) : null;
            if (verified != null) host.ui(() -> {
                if (!alive(value)) return;
                checking = false; catalog = verified; state = State.VERIFIED;
                observed.accept(verified); render();
            });
            else AppUpdates.check(host, true, (result, cached, failed) -> host.ui(() -> {
                if (!alive(value)) return;
                checking = false; catalog = result; if (result != null) observed.accept(result);
                // Example: with result.versionCode 120 and a build code of 118 the state becomes
                // AVAILABLE, and with 118 or lower it becomes CURRENT; a failed flag or a null
                // result gives CHECK_FAILED, even though a non-null result is still stored and
                // reported.
                state = failed || result == null ? State.CHECK_FAILED
                        : (result.versionCode > BuildConfig.VERSION_CODE ? State.AVAILABLE : State.CURRENT);
                render();
            }));
        }, "marketly-update-page").start();
    }

    void download(UpdateCatalog selected) {
        if (closed) return;
        show(); catalog = selected; startDownload();
    }

    void recovered(UpdateCatalog result) {
        // Applies a catalog obtained outside this page only to a visible CHECK_FAILED screen that
        // has no check in flight.
        if (closed || result == null || host.detail != page || checking || state != State.CHECK_FAILED) return;
        catalog = result;
        state = result.versionCode > BuildConfig.VERSION_CODE ? State.AVAILABLE : State.CURRENT;
        render();
    }

    void startDownload() {
        // Downloads only a catalog newer than this build, and only one at a time.
        if (closed || catalog == null || catalog.versionCode <= BuildConfig.VERSION_CODE
                || state == State.DOWNLOADING) return;
        // Bumping generation makes a check that is still running drop its result, so that result
        // cannot overwrite the download state.
        checking = false; generation++;
        if (AppInstaller.start(host, catalog)) syncTransfer();
        else { state = State.DOWNLOAD_FAILED; render(); }
    }

    private void syncTransfer() {
        if (closed || catalog == null) return;
        AppInstaller.Transfer transfer = AppInstaller.status(host, catalog);
        // A VERIFIED phase maps to VERIFIED, any phase reporting active() maps to DOWNLOADING, and
        // every other phase maps to DOWNLOAD_FAILED.
        State next = transfer.phase == AppInstaller.Phase.VERIFIED ? State.VERIFIED
                : transfer.phase.active() ? State.DOWNLOADING : State.DOWNLOAD_FAILED;
        reconnecting = transfer.phase == AppInstaller.Phase.RECONNECTING;
        // A full redraw happens on any state change, or when a non-downloading state sees new byte
        // counts, because the failure note shows the saved amount; during a download, new counts
        // only update the progress views.
        boolean changed = state != next || (state != State.DOWNLOADING
                && (bytes != transfer.bytes || total != transfer.total));
        bytes = transfer.bytes; total = transfer.total; state = next;
        if (changed) render(); else showProgress();
        if (page != null) {
            page.removeCallbacks(transferCheck);
            if (state == State.DOWNLOADING && page.isAttachedToWindow()) page.postDelayed(transferCheck, 250L);
        }
    }

    String byteProgress() {
        // Uses binary megabytes with a dot decimal: 5,242,880 bytes with a total of 10,485,760
        // gives "5.0 MB / 10.0 MB", and an unknown total (0 or less) gives only "5.0 MB".
        String current = String.format(Locale.ROOT, "%.1f MB", bytes / 1048576D);
        return total > 0 ? current + " / " + String.format(Locale.ROOT, "%.1f MB", total / 1048576D) : current;
    }

    void showProgress() {
        if (progress == null || progressText == null || state != State.DOWNLOADING) return;
        // A total of 0 or less leaves the bar indeterminate and drops the percentage.
        progress.setIndeterminate(total <= 0);
        if (total > 0) progress.setProgress((int) Math.min(100, bytes * 100 / total));
        // Example: 2,500,000 of 10,000,000 bytes gives "25%  ·  2.4 MB / 9.5 MB"; Math.min caps
        // the percentage at 100 if bytes exceed total.
        String value = (total > 0 ? Math.min(100, bytes * 100 / total) + "%  ·  " : "") + byteProgress();
        progressText.setText(reconnecting ? copy("reconnecting") + "\n" + value : value);
    }

    void render() {
        if (closed || body == null) return;
        body.removeAllViews();
        // Clears the old progress references so showProgress never updates views that have just
        // been removed.
        progress = null; progressText = null;
        LinearLayout identity = host.column(); identity.setTag("app-update-identity");
        identity.setBackgroundColor(android.graphics.Color.TRANSPARENT); identity.setClipToOutline(false);
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(2), host.dp(9), host.dp(2), host.dp(15));
        FrameLayout icon = new FrameLayout(host);
        icon.setBackground(MaisonUi.shape(host, 0xFFFFD326, 13, false));
        ImageView appIcon = new ImageView(host);
        appIcon.setImageResource(R.mipmap.ic_launcher);
        appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        appIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        appIcon.setTag("app-update-brand-icon");
        icon.addView(appIcon, new FrameLayout.LayoutParams(-1, -1));
        row.addView(icon, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        LinearLayout identityText = host.column(); identityText.setPadding(host.dp(16), 0, 0, 0);
        identityText.addView(host.text("MARKETLY", 18, true));
        TextView current = host.text(copy("current") + "  0.31.15", 12, false);
        current.setTag("app-update-current"); current.setTextColor(0xFF66636E);
        MaisonUi.gap(identityText, current, 6);
        TextView market = host.text(MarketPresentation.marketName(host.lang), 10, false);
        market.setTag("app-update-market"); market.setTextColor(0xFF66636E); MaisonUi.gap(identityText, market, 4);
        row.addView(identityText, new LinearLayout.LayoutParams(0, -2, 1f)); identity.addView(row);
        body.addView(identity, new LinearLayout.LayoutParams(-1, -2));

        boolean installed = state == State.CURRENT || state == State.VERIFIED;
        boolean failed = state == State.CHECK_FAILED || state == State.DOWNLOAD_FAILED;
        LinearLayout card = host.card(); card.setTag("app-update-state-card");
        card.setPadding(host.dp(18), host.dp(18), host.dp(18), host.dp(18));
        // This local LinearLayout shadows the state field, so the rest of the method reads the
        // enum through this.state.
        LinearLayout state = new LinearLayout(host); state.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout stateIcon = new FrameLayout(host);
        stateIcon.setBackground(MaisonUi.shape(host,
                failed ? 0xFFF7EEE8 : 0xFFFFD326, 24, false));
        ShopStyle.Icon symbol = new ShopStyle.Icon(host,
                installed ? "verified" : failed ? "alert"
                        : this.state == State.AVAILABLE || this.state == State.DOWNLOADING ? "download" : "update",
                failed ? 0xFFBD3529 : 0xFF211F24);
        symbol.setTag("app-update-state-icon");
        stateIcon.addView(symbol, new FrameLayout.LayoutParams(host.dp(25), host.dp(25), Gravity.CENTER));
        state.addView(stateIcon, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        // Version details are shown only once a catalog exists and no check is pending or failed.
        boolean detailed = catalog != null && this.state != State.CHECKING && this.state != State.CHECK_FAILED;
        // ahead means the published build is older than this one; the body note is then hidden.
        boolean ahead = this.state == State.CURRENT && detailed
                && catalog.versionCode < BuildConfig.VERSION_CODE;
        String title = this.state == State.CHECKING ? "checking"
                : this.state == State.AVAILABLE ? "available"
                : this.state == State.CURRENT ? (ahead ? "aheadTitle" : "currentTitle")
                : this.state == State.DOWNLOADING ? "downloading"
                : this.state == State.VERIFIED ? "verified"
                : this.state == State.CHECK_FAILED ? "checkFailed" : "downloadFailed";
        TextView titleView = host.text(copy(title), 18, true); titleView.setLineSpacing(host.dp(2), 1f);
        titleView.setTag("app-update-status");
        titleView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        titleView.setPadding(host.dp(14), 0, 0, 0);
        state.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(state);

        if (detailed) {
            TextView latest = host.text(copy("published") + "  " + catalog.versionName, 14, true);
            latest.setTag("app-update-latest"); MaisonUi.gap(card, latest, 12);
        }
        // A failed download that already saved bytes offers "resume" and shows the saved amount
        // instead of the generic failure text.
        boolean resumable = this.state == State.DOWNLOAD_FAILED && bytes > 0;
        String primary = this.state == State.AVAILABLE ? host.memberText("updateDownload")
                : this.state == State.VERIFIED ? host.memberText("installUpdate")
                : this.state == State.CHECKING ? host.t("checkingUpdates")
                : this.state == State.DOWNLOADING ? host.memberText("downloading")
                : this.state == State.CURRENT ? copy("recheck")
                : !resumable ? host.t("retry") : copy("resume");
        // The handler reads this.state when it is clicked: AVAILABLE or DOWNLOAD_FAILED downloads,
        // VERIFIED installs, and CURRENT or CHECK_FAILED runs a check that skips the
        // verified-package shortcut.
        Button action = host.button(primary, true, () -> {
            if (this.state == State.AVAILABLE || this.state == State.DOWNLOAD_FAILED) startDownload();
            else if (this.state == State.VERIFIED) install.accept(catalog);
            else check(false);
        });
        StudioUi.action(action, this.state == State.VERIFIED ? "verified"
                : (this.state == State.AVAILABLE || this.state == State.DOWNLOAD_FAILED
                || this.state == State.DOWNLOADING) ? "download" : "refresh", true);
        action.setTag("app-update-primary"); action.setTextSize(15f);
        action.setMinimumHeight(host.dp(52)); action.setMinHeight(host.dp(52));
        action.setEnabled(this.state != State.CHECKING && this.state != State.DOWNLOADING);
        MaisonUi.gap(card, action, 16);

        // CHECKING gets only the indeterminate bar; DOWNLOADING also gets the percentage text,
        // which showProgress fills now that both references are set.
        if (this.state == State.CHECKING || this.state == State.DOWNLOADING) {
            progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
            progress.setTag("app-update-progress"); progress.setContentDescription(copy("downloading"));
            progress.setMax(100); progress.setIndeterminate(true);
            progress.setProgressTintList(ColorStateList.valueOf(0xFFFFD326));
            progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF795800));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFE4E5EC));
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, host.dp(3));
            progressParams.topMargin = host.dp(22); progressParams.bottomMargin = host.dp(10);
            card.addView(progress, progressParams);
            if (this.state == State.DOWNLOADING) {
                progressText = host.text("", 12, true); card.addView(progressText); showProgress();
            }
        }
        String note = this.state == State.CHECKING ? copy("checkingBody")
                : this.state == State.CURRENT ? copy("currentBody")
                : this.state == State.VERIFIED ? host.memberText("verifiedUpdate")
                : this.state == State.CHECK_FAILED ? copy("checkFailedBody")
                : this.state == State.DOWNLOAD_FAILED ? (resumable ? copy("saved") + " · " + byteProgress() : copy("downloadFailedBody"))
                : this.state == State.DOWNLOADING ? copy("background") : copy("note");
        if (!ahead) {
            TextView info = host.text(note, 13, false); info.setTextColor(0xFF66636E);
            info.setLineSpacing(host.dp(3), 1f); MaisonUi.gap(card, info, 12);
        }
        // Release notes need a detailed state and non-empty text; in CURRENT they appear only when
        // the published code equals this build, not when the published build is older.
        if (detailed && !catalog.note(host.lang).isEmpty()
                && (this.state != State.CURRENT || catalog.versionCode == BuildConfig.VERSION_CODE)) {
            View divider = new View(host); divider.setBackgroundColor(0xFFE4E5EC);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, host.dp(1));
            dividerParams.topMargin = host.dp(20); dividerParams.bottomMargin = host.dp(14);
            card.addView(divider, dividerParams);
            TextView noteTitle = host.text(notesTitle(), 12, true); noteTitle.setTextColor(0xFF211F24);
            card.addView(noteTitle);
            TextView notes = host.text(catalog.note(host.lang), 13, false); notes.setTag("app-update-release-notes");
            notes.setTextColor(0xFF66636E); notes.setLineSpacing(host.dp(4), 1f);
            MaisonUi.gap(card, notes, 7);
        }
        // The secondary button rechecks after a failed download and otherwise leaves the page
        // through the host's back handling.
        if (this.state == State.AVAILABLE || this.state == State.VERIFIED || this.state == State.DOWNLOAD_FAILED) {
            Button dismiss = host.button(copy(this.state == State.DOWNLOAD_FAILED
                    ? "recheck" : "later"), false, () -> {
                if (this.state == State.DOWNLOAD_FAILED) check(false); else host.onBackPressed();
            });
            InnerControls.quiet(dismiss); dismiss.setTag("app-update-secondary"); dismiss.setTextSize(13f);
            MaisonUi.gap(card, dismiss, 6);
        }
        host.addCard(body, card);
    }

    String notesTitle() {
        // Heading above the release notes, chosen with host.lang from the fixed strings given
        // here.
        return DisplayMoney.copy(host.lang, "本次更新", "本次更新", "In this update",
                "En esta actualización", "Dans cette mise à jour", "In diesem Update");
    }

    void close() {
        // Bumping generation makes any check still in flight fail alive(), and removing the
        // callback stops the download poll.
        closed = true; generation++;
        if (page != null) page.removeCallbacks(transferCheck);
    }
}
