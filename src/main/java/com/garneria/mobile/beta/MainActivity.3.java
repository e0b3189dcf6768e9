package com.garneria.mobile.beta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private CheckBox acceptBox;
    private AiExperience.Service aiService;
    private Button cameraButton;
    private Button choose;
    private Button continueButton;
    private EditText emailEdit;
    String lang;
    private TextView photoCount;
    ProductGallery productGallery;
    JSONObject session;
    private TextView status;
    private Button submit;
    JSONObject terms;
    private CheckBox trainingBox;
    private Button videoButton;
    String emailValue;
    String statusKey;
    String receipt;
    private boolean mediaBusy;
    private boolean postBusy;
    private boolean uncertain;
    private boolean accepted;
    private boolean training;
    private boolean serviceBusy;
    private final ArrayList<MediaPreparer.Photo> photos;
    private final NativeApi api;
    private final ExecutorService mediaIo;
    private final LruCache<String, Bitmap> images;
    private boolean aiConfirm;
    private boolean restoringDraft;
    private boolean draftError;
    private String supplementId;
    private String supplementRequest;
    private int supplementRoom;

    /**
     * Returns the view at once; the bitmap fills in later. A cached bitmap is shown synchronously,
     * and an empty or non-public URL shows the unavailable state without any download.
     */
    private ImageView loadPublicImage(String url, int size, ExecutorService loader) {
        ContentImageView view = new ContentImageView(this, experienceText("imageLoading"));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(round(0xfff6f7fa, 14));
        view.setContentDescription("STOREFRONT");
        // Only URLs accepted by NativeApi.publicUrl are fetched.
        if (!url.isEmpty() && NativeApi.publicUrl(url)) {
            Bitmap cached = images.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
                return view;
            }
            // loading: a download is running; retryPending: a retry was asked for while it ran
            boolean[] loading = {false};
            boolean[] retryPending = {false};
            Runnable load = () -> {
                // At most one download per view at a time, and none once the activity is going
                // away.
                if (loading[0] || isFinishing() || isDestroyed()) return;
                loading[0] = true;
                view.missing(experienceText("imageLoading"));
                try {
                    // Download and decode run on the loader; view and flag updates go back through
                    // ui().
                    loader.execute(() -> {
                        try {
                            byte[] data = PublicImageStore.load(this, api, url);
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            // This first pass reads only the dimensions and allocates no pixel
                            // memory.
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                            BitmapFactory.Options sample = new BitmapFactory.Options();
                            sample.inSampleSize = 1;
                            // downsample until the longer side fits in 1200 pixels
                            while (Math.max(bounds.outWidth, bounds.outHeight) / sample.inSampleSize > 1200) {
                                // Integer division, powers of two. Example: 4000x3000 gives 4000,
                                // 2000, then 1000 at size 4, so about 1000x750. If the bounds
                                // could not be read, outWidth is -1, the loop never runs and the
                                // decode below returns null.
                                sample.inSampleSize *= 2;
                            }
                            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, sample);
                            // A null from decodeByteArray means undecodable data; throwing sends
                            // it down the unavailable path.
                            if (decoded == null) throw new IOException("Invalid image");
                            // Cached before posting, so later views for the same URL skip the
                            // download.
                            images.put(url, decoded);
                            ui(() -> {
                                loading[0] = false;
                                retryPending[0] = false;
                                view.setImageBitmap(decoded);
                            });
                        } catch (Exception error) {
                            ui(() -> {
                                loading[0] = false;
                                view.missing(experienceText("imageUnavailable"));
                                // A retry requested while the failed download ran is replayed
                                // once, now that loading is false. On success it is simply dropped
                                // because the image is present.
                                if (retryPending[0]) {
                                    retryPending[0] = false;
                                    view.retryIfMissing();
                                }
                            });
                        }
                    });
                } catch (RejectedExecutionException rejected) {
                    loading[0] = false;
                    view.missing(experienceText("imageUnavailable"));
                }
            };
            // A retry during a running load is deferred instead of starting a second download.
            view.retryWith(() -> {
                if (loading[0]) {
                    retryPending[0] = true;
                    return;
                }
                load.run();
            });
            load.run();
            return view;
        }
        view.missing(experienceText("imageUnavailable"));
        return view;
    }

    /**
     * Walks the view tree and retries missing images. A view that is not VISIBLE hides its whole
     * subtree, so its children are not visited.
     */
    void retryVisibleImages(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ContentImageView) {
            ((ContentImageView) view).retryIfMissing();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                retryVisibleImages(group.getChildAt(index));
            }
        }
    }

    /**
     * Re-runs the network reads; does nothing once the activity is finishing or destroyed.
     */
    void recoveredReads() {
        if (isFinishing() || isDestroyed()) return;
        checkUpdates(false, true);
        refreshFeed();
        refreshMember(false);
        messenger().reconnect();
        retryVisibleImages(getWindow().getDecorView());
        if (productGallery != null) productGallery.reconnect();
    }

    /**
     * Loads the session and the terms in the background. Clearing session first keeps submit
     * disabled until both are valid, because updateAi requires a non-null enabled session.
     */
    private void refreshService() {
        if (serviceBusy || postBusy) return;
        serviceBusy = true;
        session = null;
        statusKey = "serviceLoading";
        updateAi();
        mediaIo.execute(() -> {
            try {
                JSONObject loadedSession = api.get("https://ai.storefront.example/beta.php?api=session", true);
                JSONObject loadedTerms = api.get("https://www.storefront.example/ai-authentication/ai-terms.json", false);
                // The service counts as usable only if the session's terms_version matches the
                // terms version, csrf is non-empty and photo_guide is present. Anything else takes
                // the error path.
                if (!loadedSession.optString("terms_version").equals(loadedTerms.optString("version"))
                        || loadedSession.optString("csrf").isEmpty()
                        || loadedSession.optJSONObject("photo_guide") == null) {
                    throw new IOException("Invalid service");
                }
                ui(() -> {
                    // Compared with the terms held before this refresh; terms must already be
                    // non-null here or this throws.
                    boolean sameTerms = terms.optString("version").equals(loadedTerms.optString("version"));
                    terms = loadedTerms;
                    session = loadedSession;
                    serviceBusy = false;
                    if (!sameTerms) {
                        // a new agreement version has to be accepted again
                        accepted = false;
                        training = false;
                        toast(t("agreementChanged"));
                    }
                    statusKey = loadedSession.optBoolean("enabled") ? "serviceReady" : "serviceClosed";
                    replace(2);
                });
            } catch (Exception error) {
                // On any failure session stays null, so submit stays disabled until a later
                // refresh succeeds.
                ui(() -> {
                    serviceBusy = false;
                    session = null;
                    statusKey = "serviceError";
                    updateAi();
                });
            }
        });
    }

    /**
     * Builds the whole page from current state. Each state change calls replace(2) to rebuild it,
     * reassigning the control fields that updateAi reads.
     */
    private View ai() {
        LinearLayout page = column();
        // Supplement mode. Switching to a new item is offered only before any photo is added.
        if (!supplementId.isEmpty()) {
            heading(page, reportCopy("adding"));
            note(page, reportCopy("context"));
            note(page, reportCopy("limit"));
            if (photos.isEmpty()) {
                page.addView(button(reportCopy("newItem"), false, () -> {
                    supplementId = "";
                    supplementRequest = "";
                    supplementRoom = 12;
                    persistDraft();
                    replace(2);
                }));
            }
        }
        if (supplementId.isEmpty()) {
            page.addView(AiExperience.intro(this, aiConfirm));
            page.addView(OfflinePhotoCheck.entry(this));
        }
        AiExperience.steps(this, page, aiConfirm);

        aiService = new AiExperience.Service(this, page, this::refreshService);
        LinearLayout cameraCard = card();
        choose = button(t("pickPhoto"), true, () -> pick(false));
        choose.setTextSize(14f);
        cameraButton = button(t("camera"), false, this::capture);
        StudioUi.action(cameraButton, "camera", false);
        StudioUi.action(choose, "gallery", true);
        cameraButton.setTag("ai-take-photo");
        choose.setTag("ai-pick-photos");
        cameraCard.addView(InnerControls.actions(this, cameraButton, choose));
        photoCount = text(String.format(Locale.getDefault(), t("selectedCount"), photos.size()), 13, true);
        photoCount.setPadding(0, dp(12), 0, dp(5));
        cameraCard.addView(photoCount);
        note(cameraCard, mediaLimitCopy());
        if (photos.isEmpty()) cameraCard.addView(StudioUi.uploadArt(this, t("photoGuide"), t("guideTip")));
        if (!photos.isEmpty()) {
            HorizontalScrollView strip = new HorizontalScrollView(this);
            strip.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(this);
            strip.addView(row);
            for (int index = 0; index < photos.size(); index++) {
                MediaPreparer.Photo photo = photos.get(index);
                LinearLayout preview = column();
                preview.setPadding(dp(8), dp(8), dp(8), dp(8));
                preview.setBackground(round(0xfff6f7fa, 14));
                LinearLayout topLine = new LinearLayout(this);
                topLine.setGravity(Gravity.CENTER_VERTICAL);
                TextView label = text((photo.source.equals("video_frame") ? t("videoFrame") : t("originalPhoto")) + " " + (index + 1), 11, true);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                topLine.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                // Indexes captured per build. Every removal or move rebuilds the page, so they
                // match photos again.
                final int removeAt = index;
                View remove = InnerControls.icon(this, "close", t("remove"), false, () -> {
                    if (mediaBusy || postBusy) return;
                    photos.remove(removeAt);
                    // With no photos left, the flow returns to the capture step.
                    if (photos.isEmpty()) aiConfirm = false;
                    persistDraft();
                    replace(2);
                });
                remove.setContentDescription(t("remove"));
                remove.setEnabled(!mediaBusy && !postBusy);
                remove.setPadding(0, 0, 0, 0);
                topLine.addView(remove, new LinearLayout.LayoutParams(dp(48), dp(48)));
                preview.addView(topLine);
                ImageView thumb = new ImageView(this);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options sample = new BitmapFactory.Options();
                // Thumbnails are decoded at 1/8 resolution; the preview is only 88dp tall.
                sample.inSampleSize = 8;
                thumb.setImageBitmap(BitmapFactory.decodeByteArray(photo.jpeg, 0, photo.jpeg.length, sample));
                thumb.setOnClickListener(view -> viewLocalPhoto(photo.jpeg));
                preview.addView(thumb, new LinearLayout.LayoutParams(-1, dp(88)));
                TextView edit = text(PhotoEditCopy.t(lang, "edit"), 12, true);
                edit.setGravity(Gravity.CENTER);
                edit.setMinimumHeight(dp(48));
                edit.setTag("ai-photo-edit-" + index);
                final int editAt = index;
                edit.setOnClickListener(view -> {
                    if (mediaBusy || postBusy || uncertain || editAt >= photos.size()) return;
                    PhotoEditor.open(this, photo.jpeg, edited -> {
                        // The editor answers later, so the slot is checked again. It must still
                        // hold this same Photo object, or the edit is rejected by returning false.
                        if (mediaBusy || postBusy || uncertain || editAt >= photos.size()
                                || photos.get(editAt) != photo) return false;
                        MediaPreparer.Photo replacement = new MediaPreparer.Photo(
                                edited, photo.source, photo.seconds);
                        replacement.label = photo.label;
                        photos.set(editAt, replacement);
                        // An edited photo invalidates the confirmation and both agreement choices;
                        // they must be given again.
                        aiConfirm = false;
                        accepted = false;
                        training = false;
                        persistDraft();
                        replace(2);
                        return true;
                    });
                });
                preview.addView(edit);
                LinearLayout order = new LinearLayout(this);
                View before = InnerControls.icon(this, "back", messengerText("moveLeft"),
                        false, () -> movePhoto(editAt, -1));
                View after = InnerControls.icon(this, "chevron", messengerText("moveRight"),
                        false, () -> movePhoto(editAt, 1));
                before.setContentDescription(messengerText("moveLeft"));
                after.setContentDescription(messengerText("moveRight"));
                // The first photo cannot move left and the last cannot move right.
                before.setEnabled(!mediaBusy && !postBusy && index > 0);
                after.setEnabled(!mediaBusy && !postBusy && index < photos.size() - 1);
                order.addView(before, new LinearLayout.LayoutParams(0, dp(48), 1));
                order.addView(after, new LinearLayout.LayoutParams(0, dp(48), 1));
                preview.addView(order);
                ArrayList<String> partValues = new ArrayList<String>();
                ArrayList<String> partOptions = new ArrayList<String>();
                // Part labels come from the session's photo_guide. The built-in list is used when
                // there is no session or no labels.
                JSONArray raw = session == null || session.optJSONObject("photo_guide") == null
                        ? null : session.optJSONObject("photo_guide").optJSONArray("labels");
                if (raw == null) raw = new JSONArray(Arrays.asList("自动判断", "整体正反面", "品牌标识", "五金", "刻印", "内标/款号", "走线", "拉链", "内衬", "鞋底"));
                for (int item = 0; item < raw.length(); item++) {
                    String value = raw.optString(item);
                    // partValues holds the raw values stored on the photo; partOptions holds
                    // translated display text at the same index.
                    partValues.add(value);
                    partOptions.add(translatedMessage(value));
                }
                Spinner part = new ChoiceControl(this, t("partLabel"),
                        partOptions.toArray(new String[0]));
                part.setTag("ai-photo-part-" + index);
                // A label not in the list, including null, gives -1 and falls back to the first
                // option.
                part.setSelection(Math.max(0, partValues.indexOf(photo.label)));
                part.setContentDescription(t("partLabel"));
                part.setEnabled(!mediaBusy && !postBusy);
                part.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        photo.label = partValues.get(position);
                        scheduleDraft();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                preview.addView(part, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(158), -2);
                size.rightMargin = dp(8);
                row.addView(preview, size);
            }
            cameraCard.addView(strip, new LinearLayout.LayoutParams(-1, -2));
            Button clear = button(experienceText("clearDraft"), false,
                    this::confirmClearDraft);
            clear.setTextColor(0xff66636e);
            clear.setTextSize(12);
            clear.setBackgroundColor(0);
            LinearLayout.LayoutParams clearSize = new LinearLayout.LayoutParams(
                    -2, -2);
            clearSize.gravity = Gravity.END;
            cameraCard.addView(clear, clearSize);
        }
        videoButton = button(t("videoPick"), false, () -> pick(true));
        StudioUi.action(videoButton, "video", false);
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(-1, -2);
        videoParams.topMargin = dp(8);
        cameraCard.addView(videoButton, videoParams);
        TextView guide = text(t("photoGuide") + "  ›", 13, true);
        guide.setMinimumHeight(dp(48));
        guide.setGravity(Gravity.CENTER_VERTICAL);
        guide.setPadding(0, dp(8), 0, dp(8));
        guide.setOnClickListener(view -> photoGuide());
        cameraCard.addView(guide);
        // The capture card is hidden during the confirm step.
        cameraCard.setVisibility(aiConfirm ? View.GONE : View.VISIBLE);
        addCard(page, cameraCard);

        if (aiConfirm) {
            LinearLayout confirm = card();
            confirm.addView(text(String.format(Locale.getDefault(),
                    t("selectedCount"), photos.size()), 17, true));
            note(confirm, t("photoReady"));
            confirm.addView(button(t("editPhotos"), false, () -> {
                aiConfirm = false;
                persistDraft();
                replace(2);
            }));
            confirm.addView(button(experienceText("clearDraft"), false,
                    this::confirmClearDraft));
            addCard(page, confirm);
        }
        continueButton = button(t("continue"), true, () -> {
            // Ignored with no photos; updateAi also disables the button then.
            if (photos.isEmpty()) return;
            aiConfirm = true;
            persistDraft();
            replace(2);
        });
        continueButton.setTag("ai-continue");
        LinearLayout form = card();
        form.addView(text(t("emailLabel"), 14, true));
        emailEdit = new EditText(this);
        emailEdit.setSingleLine();
        emailEdit.setTag("ai-email");
        emailEdit.setMinimumHeight(dp(50));
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEdit.setHint("name@example.com");
        emailEdit.setText(emailValue);
        emailEdit.setTextSize(16);
        emailEdit.setTextColor(0xff211f24);
        emailEdit.setPadding(dp(12), dp(10), dp(12), dp(10));
        StudioUi.field(emailEdit);
        // 254 characters is the usual maximum length of an email address.
        emailEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
        // Every keystroke saves the draft later and re-checks whether submit is allowed.
        emailEdit.addTextChangedListener(watcher(() -> { emailValue = emailEdit.getText().toString(); scheduleDraft(); updateAi(); }));
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(-1, -2);
        emailParams.topMargin = dp(12); emailParams.bottomMargin = dp(12);
        form.addView(emailEdit, emailParams);
        acceptBox = new CheckBox(this); acceptBox.setText(legal("accept")); acceptBox.setTextSize(12); acceptBox.setTextColor(0xff211f24); acceptBox.setChecked(accepted);
        acceptBox.setOnCheckedChangeListener((button, checked) -> { accepted = checked; updateAi(); });
        trainingBox = new CheckBox(this); trainingBox.setText(legal("training")); trainingBox.setTextSize(12); trainingBox.setTextColor(0xff211f24); trainingBox.setChecked(training);
        // Training consent does not affect submit, so updateAi is not called.
        trainingBox.setOnCheckedChangeListener((button, checked) -> training = checked);
        submit = button(supplementId.isEmpty() ? t("submitNative") : reportCopy("submit"), true, this::send);
        submit.setTag("ai-submit");
        // Supplement reports need no email or training choice; submit skips the email check in
        // that mode.
        if (!supplementId.isEmpty()) {
            emailEdit.setVisibility(View.GONE);
            trainingBox.setVisibility(View.GONE);
        }
        new LinearLayout.LayoutParams(-1, -2).topMargin = dp(14);
        status = text(t(statusKey), 12, false);
        status.setTextColor(0xff66636e);
        status.setMinimumHeight(dp(48));
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(0, dp(8), 0, dp(8));
        // Tapping the status retries loading the service unless media or a post is in progress.
        status.setOnClickListener(view -> {
            if (!postBusy && !mediaBusy) refreshService();
        });
        form.addView(status);
        if (!receipt.isEmpty()) {
            note(form, t("uploaded"));
            form.addView(button(t("receipt"), false,
                    () -> openExternal(receiptUrl(receipt))),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        // The form appears only at the confirm step with at least one photo.
        form.setVisibility(aiConfirm && !photos.isEmpty() ? View.VISIBLE : View.GONE);
        addCard(page, form);
        if (uncertain) {
            LinearLayout confirm = card();
            confirm.addView(text(experienceText("uncertainTitle"), 17, true));
            note(confirm, experienceText("uncertainHelp"));
            confirm.addView(button(memberText("records"), true, this::memberHistory));
            if (!supplementId.isEmpty()) {
                confirm.addView(button(reportCopy("verify"), true,
                        this::verifySupplement));
            }
            confirm.addView(button(experienceText("clearDraft"), false,
                    this::confirmClearDraft));
            addCard(page, confirm);
        }
        if (draftError) note(page, experienceText("draftError"));
        if (!receipt.isEmpty()) {
            LinearLayout doneCard = card();
            note(doneCard, t("uploaded"));
            JSONArray records = PrivateHistory.read(this);
            if (records.length() > 0) {
                doneCard.addView(button(t("viewProgress"), true,
                        () -> openRecord(records.optJSONObject(0))));
            }
            addCard(page, doneCard);
        }
        LinearLayout review = card();
        review.addView(NativePages.row(this, productText("history"),
                productText("historySub"), "history", this::memberHistory));
        addCard(page, review);
        updateAi();
        return scroll(page);
    }

    /**
     * Syncs enabled state and status text with the flags. Does nothing before ai() has built the
     * controls. Once choose is set, videoButton, emailEdit, the checkboxes, submit, status and
     * photoCount are assumed to exist too.
     */
    private void updateAi() {
        if (choose == null) return;
        // && binds tighter than ||, so uncertain counts as busy only in supplement mode.
        boolean busy = mediaBusy || postBusy || restoringDraft || uncertain && !supplementId.isEmpty();
        choose.setEnabled(!busy && photos.size() < photoLimit());
        if (cameraButton != null) cameraButton.setEnabled(!busy && photos.size() < photoLimit());
        if (continueButton != null) continueButton.setEnabled(!busy && !photos.isEmpty());
        // Only one video is allowed, and only while below the photo limit.
        videoButton.setEnabled(!busy && photos.size() < photoLimit() && !hasVideo());
        emailEdit.setEnabled(!postBusy && !restoringDraft);
        acceptBox.setEnabled(!postBusy);
        trainingBox.setEnabled(!postBusy);
        // Uncertain blocks submit in either mode. Outside supplement mode a valid trimmed email is
        // also required.
        submit.setEnabled(!busy && !uncertain && session != null && session.optBoolean("enabled") && (!supplementId.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(emailValue.trim()).matches()));
        // Status priority: restoring draft, then uncertain, then busy, then the service state.
        status.setText(restoringDraft ? experienceText("restoringDraft") : uncertain ? t("uncertain") : busy ? t("preparing") : serviceStatus());
        if (aiService != null) {
            aiService.update(status.getText().toString(),
                    restoringDraft || serviceBusy || mediaBusy || postBusy,
                    statusKey.equals("serviceError") || session != null && !session.optBoolean("enabled"),
                    uncertain);
        }
        photoCount.setText(String.format(Locale.getDefault(), t("selectedCount"), photos.size()));
        for (Button control : new Button[]{choose, cameraButton, continueButton,
                videoButton, submit}) {
            // Disabled actions are dimmed to 45% opacity.
            if (control != null) control.setAlpha(control.isEnabled() ? 1f : .45f);
        }
        refreshActionDock();
    }
}
