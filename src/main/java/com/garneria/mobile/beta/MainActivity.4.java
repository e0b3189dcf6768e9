package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final class DraftFailure extends IOException {
        DraftFailure(Exception cause) {
            super("Cannot safely preserve pending submission", cause);
        }
    }

    private final NativeApi api;
    private final Handler draftHandler;
    private final ExecutorService mediaIo;
    private final ExecutorService draftIo;
    private final Runnable draftSave;
    private final ArrayList<MediaPreparer.Photo> photos;
    private LinearLayout navigationBar, actionDock;
    private ProfileEditor profileEditor;

    View detail;
    private Button continueButton, submit;
    private TextView status;

    String lang;
    String statusKey;
    String emailValue, receipt;
    private int selected;
    private boolean uncertain, accepted, training;
    private boolean aiConfirm, mediaBusy, postBusy, draftError;
    private boolean restoringDraft, liveFeed;
    private int mediaJobs;
    private String supplementId;

    JSONObject session, feed, terms;
    AccountApi memberApi;
    volatile JSONObject memberSession;
    volatile SellingFlow selling;
    private Runnable afterLogin;
    private boolean memberBusy, installSettingsPending;
    private int memberGeneration, memberIdentityEpoch;
    private UpdateCatalog installCatalog;

    private void refreshActionDock() {
        refreshChrome();
        if (navigationBar != null) {
            navigationBar.setVisibility(detail == null ? View.VISIBLE : View.GONE);
        }
        if (actionDock == null) {
            return;
        }
        actionDock.removeAllViews();
        // The dock appears only on tab 2 with no detail overlay open.
        boolean visible = selected == 2 && detail == null;
        Button action = aiConfirm ? submit : continueButton;
        actionDock.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible || action == null) {
            return;
        }
        String message;
        if (aiConfirm) {
            // Supplements need no email. New cases show emailInvalid until the trimmed address
            // matches.
            message = experienceText(supplementId.isEmpty()
                    && !Patterns.EMAIL_ADDRESS.matcher(emailValue.trim()).matches()
                    ? "emailInvalid" : "readySubmit");
        } else {
            message = photos.isEmpty()
                    ? experienceText("selectPhotosHint")
                    : String.format(Locale.getDefault(), t("selectedCount"),
                    photos.size());
        }
        if (mediaBusy || postBusy || restoringDraft || uncertain || session == null
                || !session.optBoolean("enabled")) {
            // While busy, uncertain, or without an enabled session, the dock shows the status line
            // instead of the form hint.
            message = status == null ? t(statusKey) : status.getText().toString();
        }
        TextView context = text(message, 12, false);
        context.setTag("ai-dock-context");
        context.setTextColor(0xFF66636E);
        context.setPadding(0, 0, 0, dp(5));
        actionDock.addView(context, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        // A View can have only one parent. Adding the button while it is still attached elsewhere
        // would throw IllegalStateException.
        if (action.getParent() instanceof ViewGroup parent) {
            parent.removeView(action);
        }
        action.setMinimumHeight(dp(50));
        actionDock.addView(action, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    void agreement() {
        LinearLayout box = column();
        heading(box, legal("agreement"));
        JSONArray items = terms.optJSONObject(lang).optJSONArray("terms");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONArray item = items.optJSONArray(i);
            heading(box, item.optString(0));
            TextView body = text(item.optString(1), 15, false);
            body.setTextIsSelectable(true);
            box.addView(body);
        }
        note(box, terms.optString("version"));
        overlay(scroll(box));
    }

    private String translatedMessage(String key) {
        JSONObject table = terms.optJSONObject(lang);
        JSONObject messages = table == null ? null : table.optJSONObject("messages");
        if (messages == null) return key;
        // A key with no translation is returned as is. Callers compare the result with the key to
        // detect a miss.
        return messages.optString(key, key);
    }

    private boolean hasVideo() {
        for (MediaPreparer.Photo item : photos) {
            // Frames taken from a video are tagged "video_frame".
            if (item.source.equals("video_frame")) return true;
        }
        return false;
    }

    private void photoGuide() {
        PhotoGuidePage.open(this, () -> {
            show(2);
            pick(false);
        });
    }

    private void pick(boolean video) {
        // Only one video per submission, and its frames count against photoLimit() like photos.
        if (mediaBusy || postBusy || uncertain || photos.size() >= photoLimit()
                || video && hasVideo()) return;
        Intent intent;
        if (!video && Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
            int max = Math.min(photoLimit() - photos.size(),
                    MediaStore.getPickImagesMaxLimit());
            // The photo picker accepts a max only above 1 and no higher than
            // getPickImagesMaxLimit(). With one free slot the extra is left out, giving single
            // selection.
            if (max > 1) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(video ? "video/*" : "image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !video);
            if (!video) intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"image/jpeg", "image/png", "image/webp"});
        }
        int code = video ? 831 : 830;
        try { startActivityForResult(intent, code); }
        catch (ActivityNotFoundException error) {
            toast(t(video ? "badVideo" : "badPhoto"));
        }
    }

    private Uri captureUri() {
        return Uri.parse("content://" + getPackageName()
                + ".capture/capture.jpg");
    }

    private boolean capturePending;

    private void capture() {
        if (mediaBusy || postBusy || uncertain || photos.size() >= photoLimit()) return;
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, captureUri());
        // The ClipData and grant flags give the camera app read and write access to the content
        // URI. EXTRA_OUTPUT alone does not carry these grants.
        camera.setClipData(ClipData.newRawUri("capture", captureUri()));
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // Set before launching so the flag is already raised when the result comes back. It is
            // reset if no camera app exists.
            capturePending = true;
            startActivityForResult(camera, 832);
        } catch (ActivityNotFoundException error) {
            capturePending = false;
            toast(t("badPhoto"));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 891) {
            if (result == RESULT_OK && profileEditor != null) {
                profileEditor.picked(data);
            }
            return;
        }
        if (request == 851) {
            SellingFlow active = selling;
            if (active != null) {
                active.captured(result == RESULT_OK);
            }
            return;
        }
        if (request == 850) {
            SellingFlow active = selling;
            if (result == RESULT_OK && active != null) {
                active.picked(data);
            }
            return;
        }
        if (request == 845) {
            // Coming back from the install-sources settings screen, the update install is retried
            // only if the permission is now granted.
            installSettingsPending = false;
            if (installCatalog != null
                    && getPackageManager().canRequestPackageInstalls()) {
                installUpdate(installCatalog);
            } else {
                toast(memberText("installPermission"));
            }
            return;
        }
        if (request == 846) return;
        boolean captured = request == 832;
        if (captured) capturePending = false;
        // Camera, picker and video results all end up here. Any other request code is ignored.
        if (request != 830 && request != 831 && !captured) return;
        if (result != RESULT_OK) {
            // A cancelled or failed camera run still clears the cache file named capture.jpg.
            if (captured) new File(getCacheDir(), "capture.jpg").delete();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        if (captured) {
            uris.add(captureUri());
        } else if (data != null && data.getClipData() != null) {
            for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                uris.add(data.getClipData().getItemAt(index).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        // The combined size check is skipped for video (831), because video frames are capped by
        // videoRoom instead. Any empty result is reported as a limit problem.
        if (uris.isEmpty()
                || request != 831 && photos.size() + uris.size() > photoLimit()) {
            toast(mediaLimitCopy());
            return;
        }
        // mediaJobs counts jobs still in flight. mediaBusy stays true until every job has finished
        // and no draft restore is running, so an overlapping pick cannot unlock the form early.
        mediaJobs++;
        mediaBusy = true;
        updateAi();
        int videoRoom = photoLimit() - photos.size();
        // Taken on the UI thread before the job starts, so a video gets only the slots that were
        // free when it was picked.
        mediaIo.execute(() -> {
            try {
                ArrayList<MediaPreparer.Photo> prepared = new ArrayList<>();
                if (request == 831) {
                    prepared.addAll(MediaPreparer.video(this, uris.get(0), videoRoom));
                } else {
                    for (Uri uri : uris) prepared.add(MediaPreparer.photo(this, uri));
                }
                ui(() -> {
                    photos.addAll(prepared);
                    mediaJobs = Math.max(0, mediaJobs - 1);
                    mediaBusy = restoringDraft || mediaJobs > 0;
                    persistDraft();
                    replace(2);
                });
            } catch (Exception error) {
                ui(() -> {
                    mediaJobs = Math.max(0, mediaJobs - 1);
                    mediaBusy = restoringDraft || mediaJobs > 0;
                    updateAi();
                    toast(t(request == 831 ? "badVideo" : "badPhoto"));
                });
            } finally {
                // Runs on the worker after preparation, whether it succeeded or failed, so the
                // cache file named capture.jpg does not outlive the attempt.
                if (captured) new File(getCacheDir(), "capture.jpg").delete();
            }
        });
    }

    private void send() {
        // Supplements skip the member requirement. A new case needs a signed-in member, or
        // requireMember must let it through.
        if (!supplementId.isEmpty()
                || requireMember(MainActivity.this::showAi)) {
            if (session != null && !ConsentCenter.accepted(this, "analysis",
                    terms.optString("version"))) {
                // After consent is given, send() runs again from the top, so every check is
                // repeated.
                ConsentCenter.ensure(this, "analysis", terms.optString("version"), () -> {
                    accepted = true;
                    send();
                });
                return;
            }
            accepted = true;
            if (!supplementId.isEmpty()) {
                sendSupplement();
                return;
            }
            if (postBusy || mediaBusy || uncertain) return;
            String email = emailValue.trim();
            if (photos.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()
                    || email.length() > 254 || !accepted || session == null) {
                toast(t("invalidForm"));
                return;
            }
            hideKeyboard();
            postBusy = true;
            updateAi();
            // Files, training flag, language, owner, identity epoch and session are copied on the
            // UI thread. The worker then sends exactly what was on screen at tap time.
            ArrayList<MediaPreparer.Photo> files = new ArrayList<>(photos);
            boolean advice = training;
            String language = lang;
            String owner = memberSigned() ? memberOwner(memberSession) : "";
            int identity = memberIdentityEpoch;
            JSONObject analysisKeyRecord = session;
            // A queued draftSave is dropped here, so it cannot run after the save made for this
            // submission.
            draftHandler.removeCallbacks(draftSave);
            mediaIo.execute(() -> {
                // The marker stamps the draft saved for this attempt. showAcceptedUpload later
                // clears the draft only if it still carries this exact time.
                long marker = System.currentTimeMillis();
                try {
                    try {
                        // The submission is written to the draft store and waited on, for at most
                        // 10 seconds, before any network call. Any failure or timeout becomes
                        // DraftFailure, and the upload is not attempted.
                        draftIo.submit(() -> {
                            DraftStore.saveAt(getApplicationContext(), email,
                                    DraftStore.snapshot(files), true, true, marker);
                            return null;
                        }).get(10L, TimeUnit.SECONDS);
                    } catch (Exception error) {
                        throw new DraftFailure(error);
                    }
                    // The permit is added to a copy, so the shared session object never holds a
                    // member_permit.
                    JSONObject requestSession = new JSONObject(
                            analysisKeyRecord.toString());
                    requestSession.put("member_permit", memberApi
                                    .analysisPermit(
                                            analysisKeyRecord.optString(
                                                    "member_challenge"), language, owner));
                    JSONObject answer = api.submit(email, language, advice,
                            requestSession, files);
                    // These fail with a JSONException if the server omits id or receipt. The catch
                    // below then reports serviceError.
                    answer.getString("id");
                    answer.getString("receipt");
                    showAcceptedUpload(answer, owner, language, identity, marker);
                } catch (NativeApi.Uncertain error) {
                    ui(() -> {
                        postBusy = false;
                        // uncertain blocks further picks, captures and sends. The server may or
                        // may not have the case.
                        uncertain = true;
                        persistDraft();
                        updateAi();
                    });
                } catch (NativeApi.Rejected error) {
                    ui(() -> {
                        postBusy = false;
                        persistDraft();
                        updateAi();
                        String copy = error.reason.equals("member_required")
                                ? PremiumCopy.t(lang, "freeMember")
                                : translatedMessage(error.reason);
                        // For languages other than cn and zh, a reason with no translated message
                        // falls back to serviceError instead of showing the raw key.
                        if (!lang.equals("cn") && !lang.equals("zh")
                                && copy.equals(error.reason)) {
                            copy = t("serviceError");
                        }
                        new AppDialogs.Builder(this)
                                .setMessage(copy)
                                .setPositiveButton(t("close"), null)
                                .show();
                    });
                } catch (Exception error) {
                    final boolean durable = error instanceof DraftFailure;
                    ui(() -> {
                        postBusy = false;
                        // Only a failed draft save sets draftError. Network and parse errors leave
                        // it false.
                        draftError = durable;
                        persistDraft();
                        updateAi();
                        toast(durable
                                ? experienceText("draftError")
                                : t("serviceError"));
                    });
                }});
        }
    }

    private void showAcceptedUpload(JSONObject answer, String owner, String language,
                                    int identity, long marker) throws Exception {
        String id = answer.getString("id");
        String nextReceipt = answer.getString("receipt");
        boolean remembered = false;
        try {
            PrivateHistory.add(this, id, nextReceipt);
            int reportCount = PrivateHistory.read(getApplicationContext()).length();
            ui(() -> updateReportHistoryCount(reportCount));
            if (!owner.isEmpty()) {
                try {
                    CaseAccountSync.intend(this, id, owner);
                } catch (Exception ignored) {
                    // Report acceptance does not depend on local account storage.
                }
            }
            MessageAlerts.schedule(this);
            remembered = true;
        } catch (Exception ignored) {
            // The case is still accepted; receipt display is the fallback.
        }
        // If local history could not be written, the draft is kept as well as the receipt.
        if (remembered && !draftIo.isShutdown()) {
            draftIo.execute(() -> {
                try {
                    DraftStore.State saved = DraftStore.read(getApplicationContext());
                    // Only the draft from this same upload is cleared. A newer draft, or one no
                    // longer marked uncertain, is kept.
                    if (saved != null && saved.uncertain && saved.time == marker) {
                        DraftStore.clear(getApplicationContext());
                    }
                } catch (Exception ignored) {
                    // The draft is left in place if it cannot be cleared.
                }
            });
        }
        final boolean storeSaved = remembered;
        ui(() -> {
            postBusy = false;
            // If the member changed during the upload, the form is kept. The result is not shown
            // under another identity.
            if (identity != memberIdentityEpoch
                    || !owner.equals(memberOwner(memberSession))) {
                updateAi();
                return;
            }
            receipt = nextReceipt;
            photos.clear();
            emailValue = "";
            accepted = false;
            training = false;
            aiConfirm = false;
            persistDraft();
            statusKey = "uploaded";
            replace(2);
            replace(4);
            // Opening the record needs the history entry. Without it, the receipt link is the only
            // way back to the case.
            if (storeSaved) {
                openRecord(answer);
            } else {
                new AppDialogs.Builder(this)
                        .setTitle(t("uploaded"))
                        .setMessage(t("noRecordStore"))
                        .setPositiveButton(t("receipt"), (dialog, which) ->
                                openExternal(receiptUrl(nextReceipt)))
                        .setNegativeButton(t("close"), null)
                        .show();
            }
            });
        // Runs on the calling worker thread, after the UI update has been queued.
        if (remembered && !owner.isEmpty()) {
            syncCaseAccounts(owner, language);
        }
    }

    private String receiptUrl(String value) {
        // The receipt sits in the URL fragment, which browsers do not send to the server.
        return "https://ai.elmwood.example/privacy.php?lang="
                + lang + "#receipt=" + value;
    }

    private void languages() {
        if (postBusy || mediaBusy) {
            toast(t("preparing"));
            return;
        }
        String[] names = {"简体中文", "繁體中文", "English", "Español",
                "Français", "Deutsch"};
        String[] codes = {"cn", "zh", "en", "es", "fr", "de"};
        new AppDialogs.Builder(this)
                .setTitle(t("language"))
                .setItems(names, (dialog, index) -> {
                    // Picking the current language does nothing. Otherwise consent and training
                    // choices are reset, and memberGeneration is bumped so member work started
                    // under the old language is treated as stale.
                    if (lang.equals(codes[index])) return;
                    lang = codes[index];
                    LanguagePreferences.save(MainActivity.this, lang);
                    accepted = false;
                    training = false;
                    memberGeneration++;
                    memberBusy = false;
                    afterLogin = null;
                    feed = savedFeed();
                    liveFeed = false;
                    build();
                    refreshFeed();
                    refreshMember(false);
                })
                .show();
    }

    private void more() {
        ActionSheet.show(this, lang, t("more"),
                new ActionSheet.Item("update", t("checkUpdates"),
                        AccountEdition.copy(lang, "查看当前版本与可用更新",
                                "查看目前版本與可用更新",
                                "Check your version and available updates",
                                "Consulta tu versión y las actualizaciones",
                                "Vérifier la version et les mises à jour",
                                "Version und verfügbare Updates prüfen"),
                        () -> checkUpdates(true)).tag("menu-main-update"),
                new ActionSheet.Item("refresh",
                        t(selected == 2 ? "refreshService" : "reloadPage"),
                        AccountEdition.copy(lang, "重新读取当前页面资料",
                                "重新讀取目前頁面資料",
                                "Reload information for this page",
                                "Actualizar la información de esta página",
                                "Actualiser les informations de cette page",
                                "Informationen dieser Seite neu laden"),
                        () -> {
                            // What Refresh does depends on the tab: 2 refreshes the service, 3
                            // refreshes the messenger, any other tab reloads the feed.
                            if (selected == 2) refreshService();
                            else if (selected == 3)
                                MainActivity.this.messenger().refresh(true);
                            else refreshFeed();
                        }).tag("menu-main-refresh"),
                new ActionSheet.Item("share", t("share"),
                        AccountEdition.copy(lang, "分享 ELMWOOD 应用下载入口",
                                "分享 ELMWOOD 應用下載入口",
                                "Share the ELMWOOD App download",
                                "Comparte la descarga de ELMWOOD",
                                "Partager le téléchargement d’ELMWOOD",
                                "ELMWOOD App-Download teilen"),
                        () -> ShareStudio.app(MainActivity.this))
                        .tag("menu-main-share"));
    }

}
