/*
 * Builds an overlay where a signed-in member edits their name, avatar, region, country and display
 * currency, and sends changes to the member API on one background thread. open() builds the views
 * and records a snapshot key of the form values, and each later edit compares the live key with
 * the saved one to choose the status text. save() and upload() set the busy state, do the network
 * work on the executor, then merge the returned profile into the session on the UI thread. Results
 * are dropped once close() has run or the signed-in member has changed. pick() starts a system
 * document picker, and its result Intent is handled by picked().
 */
package com.garneria.mobile.beta;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ProfileEditor {
    /**
     * Request code for the document picker started in pick(); picked() receives the Intent it
     * returns.
     */
    static final int PICK = 891;
    final MainActivity activity;
    /**
     * A single thread runs the profile write, the photo preparation and the avatar upload one
     * after another; close() shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    View page;
    EditText name, country;
    Spinner region, currency;
    LinearLayout countryGroup;
    TextView status;
    Button save, avatar;
    /**
     * savedKey is the snapshot last confirmed by the server, or the one taken at open. observedKey
     * is the last snapshot edited() acted on. busy blocks saving and picking while a request runs.
     */
    String owner; String lang; String savedKey = ""; String observedKey = ""; boolean busy;
    /**
     * Set when a save succeeds but the form changed after it was submitted, so the status says
     * "newer" instead of "unsaved".
     */
    boolean closed; boolean newerEditsAcknowledged;
    ProfileEditor(MainActivity a) { activity = a; }
    String localize(String key) { return PlatformCopy.get(lang, key); }
    void open() {
        // Returns without building anything when requireMember reports false; open itself is
        // handed over as the callback.
        if (!activity.requireMember(this::open)) return;
        // The owner captured here is what active() later compares against, so replies meant for
        // another member are ignored.
        owner = activity.memberOwner(activity.memberSession); lang = activity.lang;
        JSONObject profile = activity.memberSession.optJSONObject("profile");
        String regionCode = profile.optString("region");
        // An empty region falls back to CN on the mainland channel and to HK everywhere else.
        if (regionCode.isEmpty()) regionCode = DistributionChannel.IS_MAINLAND ? "CN" : "HK";
        String preferredCurrency = DisplayMoney.preferred(activity);
        LinearLayout content = activity.column(); NativePages.name(content, localize("profile"));
        TextView intro = activity.text(AccountEdition.copy(lang,
                "整理个人资料与浏览偏好。", "整理個人資料與瀏覽偏好。",
                "Your personal details and browsing preferences.",
                "Tus datos y preferencias de navegación.",
                "Vos informations et préférences de navigation.",
                "Ihre Angaben und Anzeigeeinstellungen."), 13, false);
        intro.setTextColor(0xff66636e); intro.setPadding(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(12));
        content.addView(intro);
        LinearLayout card = activity.card(); card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        card.setBackground(AccountEdition.surface(activity, 0xffffffff, 16, true)); card.setTag("profile-identity-card");
        LinearLayout identity = new LinearLayout(activity); identity.setGravity(Gravity.CENTER_VERTICAL);
        // The portrait initial comes from the name, then the username, then "O" when both are
        // blank.
        String displayName = profile.optString("name").trim();
        if (displayName.isEmpty()) displayName = profile.optString("username").trim();
        if (displayName.isEmpty()) displayName = "O";
        TextView initial = AccountEdition.avatar(activity, lang, displayName, 22);
        FrameLayout portraitFrame = new FrameLayout(activity);
        portraitFrame.setTag("profile-current-portrait");
        portraitFrame.setBackground(AccountEdition.surface(activity, 0xfffff5d4, 28, false));
        portraitFrame.setClipToOutline(true);
        portraitFrame.addView(initial, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The photo is layered over the initial only when publicUrl accepts the avatar value;
        // otherwise the initial shows alone.
        if (NativeApi.publicUrl(profile.optString("avatar"))) {
            ImageView photo = activity.image(profile.optString("avatar"), 112);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setContentDescription(localize("avatar"));
            portraitFrame.addView(photo, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        identity.addView(portraitFrame, new LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)));
        avatar = activity.button(localize("avatar"), false, this::pick);
        avatar.setTag("profile-avatar"); InnerControls.quiet(avatar); avatar.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        avatar.setTextSize(14); avatar.setCompoundDrawables(null, null, new MaisonUi.IconDrawable(activity, "camera", 0xff88651c), null);
        avatar.setCompoundDrawablePadding(activity.dp(10));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); avatarParams.leftMargin = activity.dp(12); identity.addView(avatar, avatarParams); card.addView(identity);
        name = activity.memberField(card, localize("name"), false, 60); StudioUi.field(name); name.setTag("profile-name"); name.setText(profile.optString("name"));
        TextView profileNotice = activity.text(localize("avatarNotice"), 12, false);
        profileNotice.setTextColor(0xff66636e);
        MaisonUi.gap(card, profileNotice, 8);
        activity.addCard(content, card);
        LinearLayout preferences = activity.card(); preferences.setTag("profile-preferences-card");
        preferences.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        preferences.setBackground(AccountEdition.surface(activity, 0xffffffff, 16, true));
        preferences.addView(StudioUi.section(activity, ProfileCopy.t(lang, "preferences"), "globe"));
        TextView preferenceHint = activity.text(AccountEdition.copy(lang,
                "浏览时使用你选择的地区与币种。付款前请核对订单的最终结算币种与金额。",
                "瀏覽時使用你選擇的地區與幣種。付款前請核對訂單的最終結算幣種與金額。",
                "Choose how you browse. Before payment, check the order’s final settlement currency and amount.",
                "Elige cómo navegar. Antes de pagar, revisa la moneda y el importe finales del pedido.",
                "Choisissez vos préférences. Avant de payer, vérifiez la devise et le montant définitifs de la commande.",
                "Wählen Sie Ihre Anzeigepräferenzen. Prüfen Sie vor der Zahlung die endgültige Währung und den Betrag."), 12, false);
        preferenceHint.setTextColor(0xff66636e); preferences.addView(preferenceHint);
        LinearLayout pair = new LinearLayout(activity); LinearLayout rc = activity.column(); LinearLayout cc = activity.column();
        region = spinner(rc, localize("region"), new String[]{localize("cn"), localize("hk"), localize("other")});
        region.setTag("profile-region");
        // Positions 0, 1 and 2 stand for CN, HK and other, the same order save() maps back. Any
        // code other than CN or HK selects 2, which also shows the country field.
        region.setSelection(regionCode.equals("CN") ? 0 : regionCode.equals("HK") ? 1 : 2);
        java.util.ArrayList<String> currencies = new java.util.ArrayList<>(java.util.Arrays.asList(ProfilePreferences.CURRENCIES));
        // A preferred currency outside the list, for example "JPY", is appended so the spinner can
        // show it. save() still refuses it, because supported() is false for it.
        if (!currencies.contains(preferredCurrency)) currencies.add(preferredCurrency);
        currency = spinner(cc, DisplayMoney.copy(lang, "显示币种", "顯示幣種", "Display currency",
                "Moneda de visualización", "Devise d’affichage", "Anzeigewährung"),
                currencies.toArray(new String[0]));
        currency.setTag("profile-currency");
        currency.setSelection(currencies.indexOf(preferredCurrency));
        pair.addView(rc, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); pair.addView(cc, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); ContentField.pair(pair, rc, cc, activity.dp(10)); preferences.addView(pair);
        countryGroup = activity.column(); preferences.addView(countryGroup); country = activity.memberField(countryGroup, localize("country"), false, 80); StudioUi.field(country); country.setTag("profile-country"); country.setText(profile.optString("country"));
        countryGroup.setVisibility(region.getSelectedItemPosition() == 2 ? View.VISIBLE : View.GONE);
        activity.addCard(content, preferences);
        activity.note(content, localize("delivery"));
        LinearLayout layout = activity.column(); LinearLayout footer = activity.column();
        layout.addView(activity.scroll(content), new LinearLayout.LayoutParams(-1, 0, 1));
        footer.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(10)); footer.setBackgroundColor(0xffffffff);
        status = activity.text("", 12, false); status.setTag("profile-status"); status.setTextColor(0xff88651c); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, 0, 0, activity.dp(7)); status.setVisibility(View.GONE); footer.addView(status);
        save = activity.button(localize("save"), true, this::save); save.setTag("profile-save"); footer.addView(save, new LinearLayout.LayoutParams(-1, -2)); layout.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // The baseline is taken after every field is filled and before the listeners are attached,
        // so the freshly opened form is not dirty.
        observedKey = savedKey = currentKey();
        TextWatcher watcher = new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {} public void afterTextChanged(Editable s) { edited(); } };
        name.addTextChangedListener(watcher); country.addTextChangedListener(watcher); region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        // Leaving "other" hides the country field and clears its error. Any text in it stays, but
        // currentKey ignores it.
        @Override public void onItemSelected(AdapterView<?> p, View v, int position, long id) { countryGroup.setVisibility(position == 2 ? View.VISIBLE : View.GONE); if (position != 2) country.setError(null); edited(); } @Override public void onNothingSelected(AdapterView<?> p) {} });
        currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { edited(); } @Override public void onNothingSelected(AdapterView<?> p) {} });
        page = layout; layout.setTag("profile-editor"); activity.presentOverlay(page, "", false);
    }
    Spinner spinner(LinearLayout parent, String label, String[] values) { return ChoiceControl.add(activity, parent, label, "", values, true); }
    /**
     * Builds a JSON array of the trimmed name, the region index, the country (only for region 2,
     * else "") and the currency, for example ["Ana",2,"Peru","USD"]. Because values are trimmed,
     * adding only spaces never makes the form dirty.
     */
    String currentKey() { return new org.json.JSONArray().put(name.getText().toString().trim()).put(region.getSelectedItemPosition()).put(region.getSelectedItemPosition() == 2 ? country.getText().toString().trim() : "").put(currency.getSelectedItem().toString()).toString(); }
    boolean dirty() { return !currentKey().equals(savedKey); }
    String unsavedMessage() { return ProfileCopy.t(lang, newerEditsAcknowledged ? "newer" : "unsaved"); }
    void showStatus(String value) { status.setText(value); status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }
    /**
     * Does nothing before open has built the status view, or when the snapshot has not changed.
     * While busy it only records the snapshot. Otherwise it clears field errors once a field is
     * non-empty, resets the "newer" flag when the form matches the saved state, and shows or hides
     * the unsaved message.
     */
    void edited() { if (status == null) return; String snapshot = currentKey(); if (snapshot.equals(observedKey)) return; observedKey = snapshot; if (busy) return; if (!name.getText().toString().trim().isEmpty()) name.setError(null); if (!country.getText().toString().trim().isEmpty()) country.setError(null); if (!dirty()) newerEditsAcknowledged = false; showStatus(dirty() ? unsavedMessage() : ""); }
    /**
     * False after close(), or when the session now belongs to a different owner than the one
     * captured in open.
     */
    boolean active() { return !closed && owner.equals(activity.memberOwner(activity.memberSession)); }
    /**
     * Disables save and the avatar button while busy. Leaving busy restores the unsaved message,
     * or clears the status if nothing is pending.
     */
    void setBusy(boolean value) { busy = value; save.setEnabled(!value); avatar.setEnabled(!value); showStatus(value ? activity.t("preparing") : (dirty() ? unsavedMessage() : "")); }
    /**
     * Checks run in a fixed order: a supported currency, then a non-empty name, then a country
     * when region is "other". Each failure shows its message, focuses the field and sends nothing.
     */
    void save() { if (busy || !active()) return; if (!ProfilePreferences.supported(currency.getSelectedItem().toString())) { showStatus(ProfileCopy.t(lang, "currencyRequired")); currency.requestFocus(); return; } String value = name.getText().toString().trim(), ctry = country.getText().toString().trim(); if (value.isEmpty()) { String message = ProfileCopy.t(lang, "nameRequired"); name.setError(message); name.requestFocus(); showStatus(message); return; } if (region.getSelectedItemPosition() == 2 && ctry.isEmpty()) { String message = ProfileCopy.t(lang, "countryRequired"); country.setError(message); country.requestFocus(); showStatus(message); return; }
        // The region index maps to CN, HK or OTHER. The country is sent as typed, even while its
        // field is hidden.
        JSONObject body = new JSONObject(); try { body.put("name", value).put("region", new String[]{"CN", "HK", "OTHER"}[region.getSelectedItemPosition()]).put("country", ctry).put("currency", currency.getSelectedItem().toString()); } catch (Exception ignored) { return; }
        // The submitted snapshot becomes savedKey on success. Edits made while the request runs
        // therefore stay dirty and produce the "newer" message.
        String submittedSnapshot = currentKey(); observedKey = submittedSnapshot;
        // setBusy shows "preparing", which the "saving" text then replaces at once.
        setBusy(true); showStatus(ProfileCopy.t(lang, "saving"));
        // On success the UI thread applies the returned currency and profile, marks the submitted
        // snapshot as saved, and flags any later edits. Any exception shows the retry message
        // instead.
        io.execute(() -> { try { JSONObject profile = activity.memberApi.platformWrite("profile", body, lang, owner).getJSONObject("profile"); activity.ui(() -> { if (!active()) return; DisplayMoney.choose(activity, profile.optString("currency")); apply(profile); savedKey = submittedSnapshot; newerEditsAcknowledged = dirty(); setBusy(false); showStatus(dirty() ? unsavedMessage() : localize("saved")); }); } catch (Exception ignored) { activity.ui(() -> { if (!active()) return; setBusy(false); showStatus(localize("retry")); }); } });
    }
    /**
     * Copies each key of the returned profile into the session's profile object, then refreshes
     * the member with false. If the merge throws, for example because the session has no profile
     * object, it refreshes with true instead.
     */
    void apply(org.json.JSONObject profile) { try { org.json.JSONObject current = activity.memberSession.getJSONObject("profile"); java.util.Iterator<String> keys = profile.keys(); while (keys.hasNext()) { String key = keys.next(); current.put(key, profile.get(key)); } activity.refreshMember(false); } catch (Exception ignored) { activity.refreshMember(true); } }
    /**
     * A confirmation dialog comes first. Only its positive button launches the picker for any
     * image type.
     */
    void pick() { if (busy || !active()) return; new AppDialogs.Builder(activity).setTitle(localize("avatar")).setMessage(localize("avatarNotice")).setNegativeButton(activity.t("cancel"), null).setPositiveButton(localize("gallery"), (d,w) -> {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A device with no app that can handle the picker gets the bad-photo toast instead.
        try { activity.startActivityForResult(intent, PICK); } catch (ActivityNotFoundException ignored) { activity.toast(activity.t("badPhoto")); }
    }).show(); }
    /**
     * The picker result is ignored when the editor is inactive or busy, or when no URI came back.
     */
    void picked(Intent data) { if (!active() || busy || data == null || data.getData() == null) return; Uri uri = data.getData(); setBusy(true); io.execute(() -> {
        // Center-crops to a square, then scales it to a 384×384 JPEG at quality 88. For example,
        // 4000×3000 gives a side of 3000 and an x offset of 500. Intermediate bitmaps are recycled
        // only when they are separate objects, because createBitmap may return its source.
        try { MediaPreparer.Photo prepared = MediaPreparer.photo(activity, uri); Bitmap sourceBitmap = android.graphics.BitmapFactory.decodeByteArray(prepared.jpeg, 0, prepared.jpeg.length); if (sourceBitmap == null) throw new IOException("Image unavailable"); int size = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight()); Bitmap cropped = Bitmap.createBitmap(sourceBitmap, (sourceBitmap.getWidth() - size) / 2, (sourceBitmap.getHeight() - size) / 2, size, size); Bitmap scaled = Bitmap.createScaledBitmap(cropped, 384, 384, true); ByteArrayOutputStream output = new ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.JPEG, 88, output); byte[] jpeg = output.toByteArray(); if (scaled != cropped) scaled.recycle(); if (cropped != sourceBitmap) cropped.recycle(); sourceBitmap.recycle();
        // busy is cleared before the preview dialog, so the check in upload() passes. The preview
        // decodes the final bytes, so it shows exactly what will be sent.
        activity.ui(() -> { if (!active()) return; setBusy(false); ImageView preview = new ImageView(activity); preview.setScaleType(ImageView.ScaleType.FIT_CENTER); preview.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)); new AppDialogs.Builder(activity).setTitle(localize("avatar")).setView(preview).setNegativeButton(activity.t("cancel"), null).setPositiveButton(localize("save"), (d,w) -> upload(jpeg)).show(); });
        } catch (Exception ignored) { activity.ui(() -> { if (!active()) return; setBusy(false); showStatus(activity.t("badPhoto")); }); } }); }
    /**
     * Leaves savedKey untouched, so the final status still reflects any unsaved text edits.
     */
    void upload(byte[] jpeg) { if (!active() || busy) return; setBusy(true); io.execute(() -> { try { JSONObject profile = activity.memberApi.avatar(jpeg, lang, owner).getJSONObject("profile"); activity.ui(() -> { if (!active()) return; apply(profile); setBusy(false); showStatus(dirty() ? unsavedMessage() : localize("saved")); }); } catch (Exception ignored) { activity.ui(() -> { if (!active()) return; setBusy(false); showStatus(localize("retry")); }); } }); }
    /**
     * Setting closed makes pending callbacks return early. shutdown() stops new tasks but lets
     * queued ones finish.
     */
    void close() { closed = true; io.shutdown(); }
}
