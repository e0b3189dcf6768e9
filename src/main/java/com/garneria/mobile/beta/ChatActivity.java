/*
 * Shows one chat room for one account: it builds the screen in code, restores a cached thread and
 * an unsent draft off the main thread, then polls the server every few seconds for new messages.
 * Messages are held in a map sorted by sequence number and copied into the adapter list, which
 * turns each one into a bubble view. Sending first writes the draft to durable storage. It then
 * uploads the photos, recording each media id by photo digest, and writes the message with a fixed
 * nonce, so a send with an unclear outcome can later be checked against the server's delivery
 * record. Background work runs on a single-thread executor plus a two-thread image pool, and
 * results come back through runOnUiIfAlive, where the busy, pending, restoring and pollBusy flags
 * are changed.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all state for a single room: the loaded messages, the draft being composed, its attached
 * photos, and the flags that gate polling and sending.
 */
public final class ChatActivity extends Activity {
    /**
     * Policy version sent with the "accept" write when the user agrees to the chat terms in
     * ensureConsent.
     */
    static final String POLICY = "garneria-chat-20261014-1";
    /**
     * Request code that onActivityResult checks to recognise the result of the image picker
     * started in pick.
     */
    static final int PICK = 871;
    /**
     * One thread, so vault reads, polls, draft saves and sends run one at a time in submission
     * order. For example, a draft save queued by onPause completes before a later queued task
     * starts.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Image downloads use their own pool, so a slow photo does not hold up a poll or a send
     * waiting on the io thread.
     */
    final ExecutorService imageIo = Executors.newFixedThreadPool(2);
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Poll step posted on the main handler. It is not forced, so refresh returns at once if the
     * screen is no longer in the foreground.
     */
    final Runnable tick = () -> refresh(false, false);
    /**
     * Budget is 8 << 20 = 8,388,608 bytes, counted by each bitmap's byte size rather than by entry
     * count. A 640x480 ARGB_8888 thumbnail costs 1,228,800 bytes, so about six fit before the
     * least recently used one is evicted.
     */
    final LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(8 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Keyed by server sequence number, so iteration is in thread order. firstKey and lastKey serve
     * as paging cursors, and a message arriving twice replaces its earlier copy instead of
     * duplicating it.
     */
    final TreeMap<Long, JSONObject> messages = new TreeMap<>();
    /**
     * Photos attached to the draft, capped at three by pick, onActivityResult and the restore
     * loop.
     */
    final ArrayList<MediaPreparer.Photo> photos = new ArrayList<>();
    /**
     * Maps a photo digest to the media id the server returned for it. It is concurrent because the
     * io thread fills it during a send while the main thread may clear it in delivered or on a
     * rejection.
     */
    final Map<String, String> uploaded = new ConcurrentHashMap<>();
    /**
     * URL of the avatar last requested. peerPhoto compares against it to skip repeat loads and to
     * drop results that arrive after the URL changed.
     */
    String peerAvatarUrl = "";
    MessengerCopy copy;
    EditText composer;
    TextView notice;
    AccountApi api;
    Button send;
    Button attach;
    Button loadEarlier;
    Button more;
    ListView timeline;
    LinearLayout photoStrip;
    MessageAdapter adapter;
    TextView title;
    TextView presence;
    /**
     * URL of the context image last requested. updateHeader compares against it in the same way;
     * reconnect resets it to force a reload.
     */
    String contextPhotoUrl = "";
    ConnectivityWatch connectivity;
    String owner, roomId, lang;
    JSONObject room = new JSONObject();
    /**
     * Idempotency token for the message being composed, as 32 hex characters. It is kept across
     * retries and in the saved draft, and only delivered replaces it.
     */
    String nonce = UUID.randomUUID().toString().replace("-", "");
    /**
     * True while consent, photo preparation or a send is in flight. updateControls then disables
     * input, and the entry points return early.
     */
    boolean busy = false;
    /**
     * Set while a poll is on the io thread, so a second refresh or a reconnect cannot start an
     * overlapping poll.
     */
    boolean pollBusy = false;
    /**
     * True between onResume and onPause. Unforced polls, rescheduling and read receipts depend on
     * it.
     */
    boolean foreground = false;
    /**
     * Taken from the "accepted" field of every successful poll, and set after a successful accept
     * call in ensureConsent.
     */
    boolean accepted = false;
    /**
     * A send started but its outcome is unknown. The composer and attach stay locked, the send
     * button turns into retry, and polls ask the server whether this nonce arrived.
     */
    boolean pending = false;
    /**
     * Whether the server reported more history before the loaded messages; drives the load-earlier
     * header.
     */
    boolean older = false;
    /**
     * False until the first full load replaces the cached messages. Until then refresh asks from
     * sequence 0, so cached items cannot act as a stale cursor.
     */
    boolean synced = false;
    /**
     * True until the cached thread and draft are applied. It blocks polls, sends and draft saves,
     * so an empty composer cannot overwrite the stored draft in the meantime.
     */
    boolean restoring = true;
    /**
     * Highest sequence already reported read, so each new last message is reported once.
     */
    long lastRead = 0;
    final int green;
    final int paper;
    final int muted;

    public ChatActivity() {
        green = 0xff211f24;
        paper = 0xfff6f7fa;
        muted = 0xff66636e;
    }

    /**
     * Validates the intent extras, builds the views, then restores cached state on the io thread
     * before the first forced poll.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        owner = getIntent().getStringExtra("owner");
        roomId = getIntent().getStringExtra("room");
        String requestedLang = getIntent().getStringExtra("lang");
        // An explicit language extra wins over the stored preference; either goes through
        // Routes.language.
        lang = Routes.language(requestedLang == null ? LanguagePreferences.read(this) : requestedLang);
        // The owner must be 1 to 200 characters and the room id exactly 32 lowercase hex
        // characters; anything else closes the screen before any view or network work.
        if (owner == null || owner.isEmpty() || owner.length() > 200 || roomId == null || !roomId.matches("[a-f0-9]{32}")) {
            finish();
            return;
        }
        copy = new MessengerCopy(this, lang);
        api = new AccountApi(this);
        getWindow().setSoftInputMode(Build.VERSION.SDK_INT >= 30 ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        build();
        // Both vault reads happen off the main thread, and their results are applied together in
        // one UI callback.
        io.execute(() -> {
            JSONObject cachedThread = MessengerVault.read(this, owner, "thread-" + roomId);
            JSONObject cachedDraft = MessengerVault.read(this, owner, "draft-" + roomId);
            runOnUiIfAlive(() -> {
                if (cachedThread != null) {
                    // A parse failure skips the rest of this block, but items merged before it
                    // stay. The header shows the cached label because live is false.
                    try { merge(cachedThread.getJSONArray("items"), true); room = cachedThread.getJSONObject("room"); updateHeader(false); } catch (Exception ignored) {}
                }
                if (cachedDraft != null) {
                    try {
                        // The saved nonce is reused, so retrying an uncertain message sends the
                        // same token the server may already have seen.
                        nonce = cachedDraft.getString("nonce");
                        composer.setText(cachedDraft.optString("text"));
                        pending = cachedDraft.optBoolean("pending");
                        JSONArray cachedPhotos = cachedDraft.optJSONArray("photos");
                        // At most three saved photos are restored, and each is treated as an
                        // already prepared JPEG.
                        for (int i = 0; cachedPhotos != null && i < cachedPhotos.length() && i < 3; i++)
                            photos.add(new MediaPreparer.Photo(android.util.Base64.decode(cachedPhotos.getString(i), android.util.Base64.NO_WRAP), "photo", -1.0));
                        JSONObject mapped = cachedDraft.optJSONObject("uploaded");
                        if (mapped != null) {
                            Iterator<String> keys = mapped.keys();
                            while (keys.hasNext()) {
                                String digest = keys.next();
                                String mediaId = mapped.optString(digest);
                                // Only pairs of a 64-hex digest and a 32-hex media id are kept;
                                // malformed entries are skipped, not rejected.
                                if (digest.matches("[a-f0-9]{64}") && mediaId.matches("[a-f0-9]{32}")) uploaded.put(digest, mapped.getString(digest));
                            }
                        }
                        renderPhotos();
                        // A pending draft shows the uncertain notice, which stays until delivery
                        // is confirmed. Any other restored draft gets a brief toast.
                        if (pending) notice.setText(localize("uncertain")); else toast(localize("draftRestored"));
                    } catch (Exception ignored) {}
                }
                // restoring clears only after both reads are handled, even when neither cache
                // existed. That unlocks the controls and starts the first forced poll.
                restoring = false;
                updateControls();
                refresh(true, false);
            });
        });
    }

    /**
     * Builds the whole view tree in code. updateHeader and peerPhoto later find views by the tags
     * set here, so those tags must stay unchanged.
     */
    void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff6f7fa); AdaptiveUi.insets(this, root);
        LinearLayout top = new LinearLayout(this); top.setTag("chat-header"); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(px(6), px(11), px(10), px(11)); top.setBackgroundColor(Color.WHITE);
        Button back = button("", false, this::finish); back.setContentDescription(localize("back")); MaisonUi.icon(back, "back"); InnerControls.quiet(back); top.addView(back, new LinearLayout.LayoutParams(px(48), px(48)));
        TextView avatar = text("O", 19, true); avatar.setTag("chat-avatar"); avatar.setTextColor(0xffffd326); avatar.setGravity(Gravity.CENTER); avatar.setBackground(ShopStyle.bg(this, 0xff211f24, 24)); FrameLayout avatarFrame = new FrameLayout(this); avatarFrame.setTag("chat-avatar-frame"); avatarFrame.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(px(44), px(44)); avatarLayout.leftMargin = px(6); top.addView(avatarFrame, avatarLayout);
        // At a font scale above 1.7 the avatar is hidden and the title padding narrows, leaving
        // width for wrapped title text.
        boolean compactHeader = getResources().getConfiguration().fontScale > 1.7f; if (compactHeader) avatarFrame.setVisibility(android.view.View.GONE);
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(px(compactHeader ? 8 : 13), 0, px(8), 0); title = text(localize("supportName"), 16, true); title.setSingleLine(false); title.setMaxLines(Integer.MAX_VALUE); title.setEllipsize(null); presence = text(localize("unknownPresence"), 12, false); presence.setSingleLine(false); presence.setMaxLines(Integer.MAX_VALUE); presence.setEllipsize(null); presence.setTextColor(0xff66636e); presence.setPadding(0, px(4), 0, 0); titles.addView(title); titles.addView(presence); top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        more = button("", false, this::menu); more.setContentDescription(AccountEdition.copy(lang, "更多会话选项", "更多會話選項", "Conversation options", "Opciones de conversación", "Options de conversation", "Gesprächsoptionen")); MaisonUi.icon(more, "more"); InnerControls.quiet(more); top.addView(more, new LinearLayout.LayoutParams(px(48), px(48)));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View topDivider = new View(this); topDivider.setBackgroundColor(0xffe4e5ec); root.addView(topDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(1)));
        LinearLayout contextCard = new LinearLayout(this); contextCard.setTag("chat-context-card"); contextCard.setGravity(Gravity.CENTER_VERTICAL); contextCard.setPadding(px(18), px(16), px(18), px(16)); contextCard.setBackgroundColor(Color.WHITE);
        FrameLayout mediaHost = new FrameLayout(this); mediaHost.setTag("chat-context-media"); mediaHost.setBackground(MaisonUi.shape(this, 0xfff6f7fa, 12, false)); mediaHost.setClipToOutline(true); mediaHost.addView(new ShopStyle.Icon(this, "bags"), new FrameLayout.LayoutParams(px(28), px(28), Gravity.CENTER)); contextCard.addView(mediaHost, new LinearLayout.LayoutParams(px(54), px(54)));
        LinearLayout titleStack = new LinearLayout(this); titleStack.setOrientation(LinearLayout.VERTICAL); titleStack.setPadding(px(13), 0, px(8), 0); TextView kind = text("", 10, false); kind.setTag("chat-context-kind"); kind.setTextColor(0xff66636e); titleStack.addView(kind); TextView context = text("", 14, true); context.setTag("chat-context"); context.setMaxLines(2); context.setEllipsize(TextUtils.TruncateAt.END); context.setPadding(0, px(4), 0, 0); titleStack.addView(context); contextCard.addView(titleStack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        contextCard.addView(new ShopStyle.Icon(this, "chevron", 0xff795800), new LinearLayout.LayoutParams(px(19), px(19))); contextCard.setVisibility(android.view.View.GONE); root.addView(contextCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stacking from the bottom keeps short threads at the bottom edge. Transcript mode is off
        // because merge positions the list itself.
        timeline = new ListView(this); timeline.setTag("chat-timeline"); timeline.setDivider(null); timeline.setStackFromBottom(true); timeline.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED); timeline.setPadding(px(16), px(20), px(16), px(20)); timeline.setClipToPadding(false); timeline.setSelector(android.R.color.transparent);
        // The load-earlier button is a non-selectable header at adapter position 0, so list
        // positions are one higher than indexes in adapter.items. merge depends on this offset.
        loadEarlier = button(localize("loadOlder"), false, () -> refresh(true, true)); InnerControls.quiet(loadEarlier); AccountEdition.compactAction(loadEarlier); loadEarlier.setVisibility(android.view.View.GONE); timeline.addHeaderView(loadEarlier, null, false); adapter = new MessageAdapter(); timeline.setAdapter(adapter); root.addView(timeline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The notice bar hides itself whenever its text is empty.
        notice = new AdaptiveUi.Text(this) { @Override protected void onTextChanged(CharSequence text, int start, int before, int count) { super.onTextChanged(text, start, before, count); setVisibility(text == null || text.length() == 0 ? android.view.View.GONE : android.view.View.VISIBLE); } }; notice.setTextSize(12); notice.setTextColor(0xff66636e); notice.setPadding(px(18), px(11), px(18), px(11)); notice.setTextLocale(MarketPresentation.locale(lang)); notice.setBackgroundColor(0xfffff4d2); notice.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); notice.setText(""); root.addView(notice);
        photoStrip = new LinearLayout(this); photoStrip.setPadding(px(14), px(8), px(14), px(8)); root.addView(photoStrip);
        HorizontalScrollView quickScroll = new HorizontalScrollView(this); quickScroll.setTag("chat-quick-questions"); quickScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout quickPrompts = new LinearLayout(this); quickPrompts.setPadding(px(16), px(3), px(16), px(9)); quickScroll.addView(quickPrompts);
        // Each row lists one question in six languages, in the order the copy helpers take their
        // arguments.
        String[][] prompts = {{"可以看看成色细节吗？", "可以看看成色細節嗎？", "Could I see the condition details?", "¿Puedo ver los detalles del estado?", "Puis-je voir les détails de l’état ?", "Kann ich Details zum Zustand sehen?"}, {"请问配送时间和费用？", "請問配送時間與費用？", "What are the delivery time and fees?", "¿Cuánto tarda y cuesta el envío?", "Quels sont les délais et frais de livraison ?", "Wie lange dauert der Versand und was kostet er?"}};
        for (int index = 0; index < 2; index++) {
            String[] prompt = prompts[index]; boolean condition = index == 0;
            // A quick question replaces an empty composer or is appended on a new line, then the
            // cursor moves to the end. Taps are ignored while the composer is disabled.
            String question = DisplayMoney.copy(lang, prompt[0], prompt[1], prompt[2], prompt[3], prompt[4], prompt[5]); Button quick = button(DisplayMoney.copy(lang, condition ? "成色细节" : "配送咨询", condition ? "成色細節" : "配送查詢", condition ? "Condition details" : "Delivery", condition ? "Estado" : "Envío", condition ? "État" : "Livraison", condition ? "Zustand" : "Versand"), false, () -> { if (!composer.isEnabled()) return; String current = composer.getText().toString(); composer.setText(current.isEmpty() ? question : current + "\n" + question); composer.setSelection(composer.length()); composer.requestFocus(); }); quick.setBackground(AccountEdition.surface(this, 0xfffff9e9, 22, true)); quick.setTextSize(12); quick.setMinHeight(px(44)); quick.setMinimumHeight(px(44)); quick.setPadding(px(14), px(10), px(14), px(10)); LinearLayout.LayoutParams quickLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); quickLayout.rightMargin = px(8); quickPrompts.addView(quick, quickLayout); }
        root.addView(quickScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout bottom = new LinearLayout(this); bottom.setTag("chat-composer-bar"); bottom.setGravity(Gravity.BOTTOM); bottom.setPadding(px(12), px(10), px(12), px(10)); bottom.setBackgroundColor(Color.WHITE);
        attach = button("", false, () -> ensureConsent(this::pick)); attach.setContentDescription(localize("attach")); MaisonUi.icon(attach, "plus"); bottom.addView(attach, new LinearLayout.LayoutParams(px(48), px(48)));
        // Text is capped at 2000 characters and the field grows from one line to four, or to two
        // at a font scale above 1.5. Quick questions hide while the composer has focus.
        composer = new ContentField(this); composer.setTag("chat-composer"); composer.setHint(localize("compose")); composer.setTextColor(0xff211f24); composer.setHintTextColor(0xffa19a8b); composer.setTextLocale(MarketPresentation.locale(lang)); composer.setTextSize(15); composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); composer.setBackground(AccountEdition.surface(this, 0xfffffcf4, 20, true)); composer.setPadding(px(15), px(13), px(15), px(13)); composer.setMinimumHeight(px(48)); ContentField.multiline(composer, 1, getResources().getConfiguration().fontScale > 1.5f ? 2 : 4); composer.setOnFocusChangeListener((v, focused) -> quickScroll.setVisibility(focused ? android.view.View.GONE : android.view.View.VISIBLE));
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); row.leftMargin = px(8); row.rightMargin = px(8); bottom.addView(composer, row);
        // Send goes through ensureConsent like attach, so the first send can open the policy
        // dialog instead of sending.
        send = button("", true, () -> ensureConsent(this::sendMessage)); send.setTag("chat-send"); send.setContentDescription(localize("send")); send.setText(""); send.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33543c00), MaisonUi.shape(this, 0xffffdb57, 24, false), MaisonUi.shape(this, Color.WHITE, 24, false))); send.setCompoundDrawables(null, null, null, null); send.setPadding(px(13), px(13), px(13), px(13)); send.setCompoundDrawables(new MaisonUi.IconDrawable(this, "send", 0xff211f24), null, null, null); bottom.addView(send, new LinearLayout.LayoutParams(px(48), px(48)));
        root.addView(bottom); setContentView(root);
    }

    /**
     * Fills the header, context card and read-only notice from the current room object. live is
     * false for cached data or a failed poll, and the presence line then shows the cached label.
     */
    void updateHeader(boolean live) {
        // A peer name beginning "Customer " is relabelled: "Customer 42" becomes the localized
        // customer word followed by " 42".
        boolean official = room.optBoolean("official"); String name = room.optString("peer_name", localize("supportName")); if (name.startsWith("Customer ")) name = localize("customer") + " " + name.substring(9);
        // Official rooms always show the letter O and never load a profile photo. Presence checks,
        // in order: cached, shared chat, official online or offline, otherwise unknown.
        TextView avatar = findViewWithTag("chat-avatar"); avatar.setText(official ? "O" : name.isEmpty() ? "?" : AccountEdition.initial(name)); JSONObject peerProfile = room.optJSONObject("peer_profile"); peerPhoto(official || peerProfile == null ? "" : peerProfile.optString("avatar")); title.setText(official ? localize("supportName") : name); title.setSingleLine(false); title.setMaxLines(Integer.MAX_VALUE); title.setEllipsize(null); presence.setText(!live ? localize("cached") : room.optBoolean("platform_assist") ? UiCopy.get(lang, "sharedChat") : official ? localize(room.optBoolean("online") ? "online" : "offline") : localize("unknownPresence"));
        // Hidden when the title is empty or exactly "GARNERIA".
        JSONObject context = room.optJSONObject("context"); String contextTitle = context == null ? "" : context.optString("title"); View contextCard = findViewWithTag("chat-context-card"); contextCard.setVisibility(contextTitle.equals("GARNERIA") || contextTitle.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE); ((TextView) findViewWithTag("chat-context")).setText(contextTitle); TextView kindView = findViewWithTag("chat-context-kind");
        // A context with a non-empty request_id is treated as a request, not an item; this picks
        // the label and the route opened on tap.
        boolean request = context != null && !context.optString("request_id").isEmpty();
        // Items in state "sold" or "off_shelf" show that state as the label instead of the generic
        // item or request label.
        kindView.setText(context != null && java.util.Arrays.asList("sold", "off_shelf").contains(context.optString("item_state")) ? PlatformCopy.get(lang, context.optString("item_state")) : DetailCopy.get(lang, request ? "contextRequest" : "contextItem"));
        // If public_available is false, tapping shows a toast. Otherwise it opens the main screen
        // on the request or product route, but for items only when the URL passes
        // NativeApi.publicUrl.
        String route = context == null ? "" : context.optString("url"); String imageUrl = context == null ? "" : context.optString("image"); contextCard.setOnClickListener(ignored -> { if (context == null || !context.has("public_available") || context.optBoolean("public_available")) { if (request || NativeApi.publicUrl(route)) startActivity(new Intent(this, MainActivity.class).putExtra("owned-route", request ? "requests" : "product").putExtra("route-owner", owner).putExtra("route-url", route).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); } else Toast.makeText(this, PlatformCopy.get(lang, "continueChat"), Toast.LENGTH_SHORT).show(); });
        // The image reloads only when its URL changed, with the icon left underneath as a
        // fallback. It is decoded at a quarter of each side and applied only if that URL is still
        // current.
        FrameLayout mediaHost = findViewWithTag("chat-context-media"); if (!imageUrl.equals(contextPhotoUrl)) { contextPhotoUrl = imageUrl; mediaHost.removeAllViews(); mediaHost.addView(new ShopStyle.Icon(this, "bags"), new FrameLayout.LayoutParams(px(24), px(24), Gravity.CENTER)); if (NativeApi.publicUrl(imageUrl)) { android.widget.ImageView preview = new android.widget.ImageView(this); preview.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); mediaHost.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); imageIo.execute(() -> { try { byte[] data = new NativeApi().image(imageUrl); BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4; Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options); runOnUiIfAlive(() -> { if (imageUrl.equals(contextPhotoUrl)) preview.setImageBitmap(bitmap); }); } catch (Exception ignored) {} }); } }
        // The read-only notice is set here, and refresh clears the notice only for writable rooms,
        // so it persists for read-only ones.
        if (!room.optBoolean("writable", true)) notice.setText(localize("readOnly"));
        updateControls();
    }

    <T extends android.view.View> T findViewWithTag(String tag) { return getWindow().getDecorView().findViewWithTag(tag); }

    /**
     * Derives every control's state from the flags. Send stays enabled while pending so it can act
     * as retry, while the composer and attach stay locked.
     */
    void updateControls() {
        send.setCompoundDrawables(new MaisonUi.IconDrawable(this, pending ? "refresh" : "send", 0xff211f24), null, null, null);
        composer.setEnabled(!busy && !pending && !restoring && room.optBoolean("writable", true));
        // Attach is also disabled at three photos, matching the limit enforced in
        // onActivityResult.
        attach.setEnabled(!busy && !pending && !restoring && photos.size() < 3 && room.optBoolean("writable", true));
        send.setEnabled(!busy && !restoring && room.optBoolean("writable", true));
        send.setContentDescription(localize(busy ? "sending" : pending ? "retry" : "send"));
        send.setAlpha(busy || restoring ? .4f : 1f);
    }

    /**
     * Runs the action at once when already accepted. Otherwise it shows the policy dialog, records
     * acceptance on the server, then runs the action. Ignored while busy or restoring.
     */
    void ensureConsent(Runnable action) {
        if (busy || restoring) return; if (accepted) { action.run(); return; }
        new AppDialogs.Builder(this).setTitle(localize("consentTitle")).setMessage(localize("consent")).setNegativeButton(localize("cancel"), null).setPositiveButton(localize("agree"), (dialog, which) -> {
            busy = true; updateControls(); io.execute(() -> {
                // accepted becomes true only after the server confirms. On failure it stays false,
                // so the next tap asks again.
                try { api.chatWrite("accept", new JSONObject().put("version", POLICY), lang, owner); runOnUiIfAlive(() -> { busy = false; accepted = true; updateControls(); action.run(); }); }
                catch (Exception e) { runOnUiIfAlive(() -> { busy = false; updateControls(); toast(copy.error(e)); }); }
            });
        }).show();
    }

    /**
     * force bypasses the foreground check, and earlier fetches the page before the oldest loaded
     * message instead of newer ones.
     */
    void refresh(boolean force, boolean earlier) {
        // Removing the queued tick before starting keeps a single poll chain; the poll reschedules
        // itself when it finishes.
        if (restoring || pollBusy || !foreground && !force) return; pollBusy = true; handler.removeCallbacks(tick);
        // With messages 10 to 57 loaded and synced, a normal poll asks after=57 with no before; an
        // earlier-page request asks after=0 and before=10. The nonce is checked only while a send
        // is pending.
        long after = earlier || messages.isEmpty() || !synced ? 0 : messages.lastKey().longValue(); long before = earlier && !messages.isEmpty() ? messages.firstKey().longValue() : 0; String checkedNonce = pending ? nonce : "";
        io.execute(() -> {
            try {
                // The rooms, messages and optional delivery reads run one after another. Any
                // failure abandons the whole poll into the catch below.
                JSONObject rooms = api.chatRead("rooms", lang, owner, new JSONObject());
                JSONObject current = new JSONObject().put("room", roomId).put("after", String.valueOf(after));
                if (before > 0) current.put("before", String.valueOf(before));
                JSONObject response = api.chatRead("messages", lang, owner, current);
                JSONObject delivery = checkedNonce.isEmpty() ? null : api.chatRead("delivery", lang, owner, new JSONObject().put("room", roomId).put("nonce", checkedNonce));
                runOnUiIfAlive(() -> {
                    // room is replaced only when the response carries one. older keeps its value
                    // on incremental polls and is taken from has_more on full loads and earlier
                    // pages.
                    pollBusy = false; accepted = rooms.optBoolean("accepted"); room = response.optJSONObject("room") == null ? room : response.optJSONObject("room"); older = !earlier && after != 0 ? older : response.optBoolean("has_more");
                    // A full load with items replaces the map, so messages the server no longer
                    // returns disappear, and marks the thread synced.
                    if (!earlier && after == 0 && response.optJSONArray("items") != null) { messages.clear(); synced = true; }
                    merge(response.optJSONArray("items"), earlier); updateHeader(true);
                    // The nonce comparison stops a delivery result from clearing the draft when
                    // delivered already ran for that send and made a new nonce while this poll was
                    // running.
                    if (delivery != null && delivery.optBoolean("found") && nonce.equals(checkedNonce)) delivered(); else if (!pending && room.optBoolean("writable", true)) notice.setText("");
                    loadEarlier.setVisibility(older ? android.view.View.VISIBLE : android.view.View.GONE); saveThread();
                    // A read receipt goes out only while visible and only for a sequence beyond
                    // lastRead. lastRead moves before the request, so a failed report is not
                    // retried for that sequence.
                    if (foreground && messages.size() > 0 && messages.lastKey() > lastRead) { long seen = messages.lastKey(); lastRead = seen; io.execute(() -> { try { api.chatWrite("read", new JSONObject().put("room", roomId).put("seq", String.valueOf(seen)), lang, owner); } catch (Exception ignored) {} }); }
                    // After success the next poll comes in 8 seconds; after a failure, in 20
                    // seconds.
                    scheduleRefresh(8000);
                });
            } catch (Exception e) { runOnUiIfAlive(() -> { pollBusy = false; updateHeader(false); notice.setText(copy.error(e)); scheduleRefresh(20000); }); }
        });
    }

    /**
     * Set when a reconnect arrives during a poll or a restore, so that the next scheduleRefresh
     * fires at once instead of after the normal delay.
     */
    boolean refreshAfterFlight = false;
    /**
     * Nothing is scheduled in the background. onResume posts the tick again, which restarts the
     * chain.
     */
    void scheduleRefresh(long milliseconds) { handler.removeCallbacks(tick); if (!foreground) return; long delay = refreshAfterFlight ? 0 : milliseconds; refreshAfterFlight = false; handler.postDelayed(tick, delay); }
    // A reconnect during a running poll is deferred until that poll schedules its successor.
    void reconnect() { if (!foreground) return; handler.removeCallbacks(tick); contextPhotoUrl = ""; peerAvatarUrl = ""; if (restoring || pollBusy) { refreshAfterFlight = true; return; } refreshAfterFlight = false; refresh(true, false); }

    /**
     * Records the scroll state before changing the data so it can either stay at the bottom or
     * keep the same message in place.
     */
    void merge(JSONArray incoming, boolean earlier) {
        // With 40 rows, the list counts as at the bottom when the last visible position is 38 or
        // more. The anchor uses index - 1 because the header takes position 0.
        if (incoming == null) return; boolean atBottom = timeline.getLastVisiblePosition() >= adapter.getCount() - 2; int index = timeline.getFirstVisiblePosition(); android.view.View first = timeline.getChildAt(0); int top = first == null ? 0 : first.getTop(); long anchorSeq = index > 0 && index - 1 < adapter.items.size() ? adapter.items.get(index - 1).optLong("seq") : 0; boolean mine = false;
        // Items without a positive sequence are skipped. One incoming message of the user's own is
        // enough to scroll to the bottom.
        for (int i = 0; i < incoming.length(); i++) { JSONObject item = incoming.optJSONObject(i); if (item != null && item.optLong("seq") > 0) { messages.put(item.optLong("seq"), item); mine |= item.optBoolean("mine"); } }
        // Trim the end away from the page just loaded.
        while (messages.size() > 500) { if (earlier) messages.pollLastEntry(); else messages.pollFirstEntry(); }
        // The adapter gets a fresh copy of the map's values each time. Earlier pages never
        // auto-scroll, so reading older history keeps its place.
        adapter.items.clear(); adapter.items.addAll(messages.values()); adapter.notifyDataSetChanged(); boolean autoBottom = !earlier && (atBottom || mine);
        // Posted so the list lays out the new rows first. The anchor is found again by sequence
        // and restored at position i + 1 with its previous top offset.
        timeline.post(() -> { if (autoBottom) timeline.setSelection(adapter.getCount()); else if (anchorSeq > 0) for (int i = 0; i < adapter.items.size(); i++) if (adapter.items.get(i).optLong("seq") == anchorSeq) { timeline.setSelectionFromTop(i + 1, top); break; } });
    }

    /**
     * Shows the peer's profile photo over the initial-letter avatar, or only the letter when there
     * is no usable URL.
     */
    void peerPhoto(String url) {
        // Any previous photo view is removed and the letter shown, so a changed URL never leaves
        // the old face visible while loading.
        if (url.equals(peerAvatarUrl)) return; peerAvatarUrl = url; FrameLayout frame = findViewWithTag("chat-avatar-frame"); TextView fallback = findViewWithTag("chat-avatar"); android.widget.ImageView stale = findViewWithTag("chat-avatar-photo"); if (stale != null) frame.removeView(stale); fallback.setVisibility(android.view.View.VISIBLE);
        // The new image starts invisible and replaces the letter only after a decode succeeds.
        if (!NativeApi.publicUrl(url)) return; android.widget.ImageView image = new android.widget.ImageView(this); image.setTag("chat-avatar-photo"); image.setVisibility(android.view.View.INVISIBLE); image.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP); image.setBackground(bg(Color.WHITE, 20)); image.setClipToOutline(true); frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Bounds are read first: 4000x5000 = 20,000,000 pixels passes, while 5000x5000 does not.
        // Images are decoded at half size. On error the URL is forgotten so the next updateHeader
        // retries.
        imageIo.execute(() -> { try { byte[] data = new NativeApi().image(url); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds); if (bounds.outWidth >= 1 && bounds.outHeight >= 1 && (long) bounds.outWidth * bounds.outHeight <= 20_000_000L) { BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = 2; Bitmap avatar = BitmapFactory.decodeByteArray(data, 0, data.length, decode); runOnUiIfAlive(() -> { if (url.equals(peerAvatarUrl) && avatar != null) { image.setImageBitmap(avatar); image.setVisibility(android.view.View.VISIBLE); fallback.setVisibility(android.view.View.GONE); } }); } } catch (Exception ignored) { runOnUiIfAlive(() -> { if (url.equals(peerAvatarUrl)) peerAvatarUrl = ""; }); } });
    }

    /**
     * Builds a new bubble view for each call. Own messages sit at the end with a pale fill and a
     * small top-right corner; others sit at the start with a small top-left corner.
     */
    android.view.View bubble(JSONObject item) {
        boolean mine = item.optBoolean("mine"); LinearLayout outer = new LinearLayout(this); outer.setPadding(mine ? px(28) : 0, 0, mine ? 0 : px(28), px(14)); outer.setGravity(mine ? Gravity.END : Gravity.START); LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(px(16), px(14), px(16), px(12)); GradientDrawable drawable = AccountEdition.surface(this, mine ? 0xffffedb3 : Color.WHITE, 18, !mine); float large = px(18), small = px(6); drawable.setCornerRadii(mine ? new float[]{large, large, small, small, large, large, large, large} : new float[]{small, small, large, large, large, large, large, large}); bubble.setBackground(drawable);
        // The sender line appears only when a sender name is present, with the platform or seller
        // label added for those roles.
        if (!item.optString("sender_name").isEmpty()) { String role = item.optString("sender_role"); TextView name = text(item.optString("sender_name") + (role.equals("platform") ? " · " + PlatformCopy.get(lang, "platform") : role.equals("merchant") ? " · " + PlatformCopy.get(lang, "seller") : ""), 10, true); name.setTextColor(0xff66636e); bubble.addView(name); }
        // Text width is the screen width in dp minus 110, clamped to 160 through 420; a 360 dp
        // screen gives 250 dp.
        if (!item.optString("text").isEmpty()) { TextView body = text(item.optString("text"), 16, false); body.setTextColor(0xff211f24); body.setMaxWidth(px(Math.max(160, Math.min(420, getResources().getConfiguration().screenWidthDp - 110)))); body.setTextIsSelectable(true); bubble.addView(body); }
        JSONArray ids = item.optJSONArray("photos");
        // Up to three 32-hex photo ids show at a side of 120 to 204 dp. Decoding doubles the
        // sample size until the longest side fits 640, so 3000 px ends at 8 (375 px). The tag
        // check stops a recycled view from getting another message's image.
        for (int i = 0; ids != null && i < ids.length() && i < 3; i++) { String id = ids.optString(i); if (!id.matches("[a-f0-9]{32}")) continue; ContentImageView image = new ContentImageView(this, localize("photos")); image.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP); image.setBackground(bg(0xfff6f7fa, 10)); image.setTag(id); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(px(Math.max(120, Math.min(204, getResources().getConfiguration().screenWidthDp - 110))), px(Math.max(120, Math.min(204, getResources().getConfiguration().screenWidthDp - 110)))); layout.topMargin = px(5); bubble.addView(image, layout); image.setOnClickListener(ignored -> viewPhoto(id)); Bitmap cached = thumbnailCache.get(id); if (cached != null) image.setImageBitmap(cached); else imageIo.execute(() -> { try { byte[] data = api.chatPhoto(id, lang, owner); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds); BitmapFactory.Options decode = new BitmapFactory.Options(); while (Math.max(bounds.outWidth, bounds.outHeight) / Math.max(1, decode.inSampleSize) > 640) decode.inSampleSize = Math.max(1, decode.inSampleSize) * 2; Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, decode); if (decoded != null) thumbnailCache.put(id, decoded); runOnUiIfAlive(() -> { if (id.equals(image.getTag())) image.setImageBitmap(decoded); }); } catch (Exception e) { runOnUiIfAlive(() -> image.missing(localize("connection"))); } }); }
        // Time is HH:mm in the device zone. Own messages add read when their sequence is at or
        // below the room's read_by_peer, otherwise sent.
        TextView time = text(Instant.ofEpochSecond(item.optLong("time")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm", MarketPresentation.locale(lang))) + (mine ? " · " + localize(item.optLong("seq") <= room.optLong("read_by_peer") ? "read" : "sent") : ""), 10, false); time.setTextColor(0xff66636e); time.setPadding(0, px(8), 0, 0); bubble.addView(time); outer.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return outer;
    }

    /**
     * Opens a dialog at once and fills it when the photo arrives. The extra true argument requests
     * it from chatPhoto without sampling, and the result is dropped if the dialog was closed
     * first.
     */
    void viewPhoto(String id) {
        android.widget.ImageView image = new android.widget.ImageView(this); image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); AlertDialog dialog = new AppDialogs.Builder(this).setView(image).setPositiveButton(localize("back"), null).create(); dialog.show();
        imageIo.execute(() -> { try { byte[] data = api.chatPhoto(id, lang, owner, true); Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); runOnUiIfAlive(() -> { if (dialog.isShowing()) image.setImageBitmap(bitmap); }); } catch (Exception e) { runOnUiIfAlive(() -> toast(copy.error(e))); } });
    }

    /**
     * Caches only the newest 50 messages with a copy of the room made on the main thread; with 120
     * messages, the first 70 are skipped. The write happens on the io thread.
     */
    void saveThread() { try { JSONArray recent = new JSONArray(); int skip = Math.max(0, messages.size() - 50), seen = 0; for (JSONObject item : messages.values()) { if (seen++ >= skip) recent.put(item); } JSONObject payload = new JSONObject().put("room", new JSONObject(room.toString())).put("items", recent); io.execute(() -> { try { MessengerVault.save(this, owner, "thread-" + roomId, payload); } catch (Exception ignored) {} }); } catch (Exception ignored) {} }
    /**
     * Serializes the draft as text, nonce, pending flag, Base64 JPEG photos and the
     * digest-to-media-id map; this is the shape onCreate reads back.
     */
    JSONObject draft() throws Exception { JSONArray encoded = new JSONArray(); for (MediaPreparer.Photo photo : photos) encoded.put(android.util.Base64.encodeToString(photo.jpeg, android.util.Base64.NO_WRAP)); JSONObject mapped = new JSONObject(); for (Map.Entry<String, String> entry : uploaded.entrySet()) mapped.put(entry.getKey(), entry.getValue()); return new JSONObject().put("text", composer.getText().toString()).put("nonce", nonce).put("pending", pending).put("photos", encoded).put("uploaded", mapped); }
    void saveDraft() {
        // Skipped while restoring. A draft with no text, no photos and no pending send clears the
        // stored draft instead of saving an empty one.
        if (restoring) return; if (!pending && photos.isEmpty() && composer.getText().toString().trim().isEmpty()) { MessengerDrafts.clear(this, owner, roomId); return; }
        // The generation is taken on the main thread before queueing and passed with the payload
        // to MessengerDrafts.save; a failed write shows a toast.
        try { JSONObject payload = draft(); long generation = MessengerDrafts.next(owner, roomId); io.execute(() -> { try { MessengerDrafts.save(this, owner, roomId, generation, payload); } catch (Exception e) { runOnUiIfAlive(() -> toast(localize("saveFailed"))); } }); } catch (Exception ignored) {}
    }

    /**
     * Sends the composer text and photos under the current nonce. Failures leave a saved,
     * retryable draft, and success resets everything through delivered.
     */
    void sendMessage() {
        if (busy || restoring) return; String text = composer.getText().toString().trim(); if (text.isEmpty() && photos.isEmpty()) return;
        // pending is set before any network call, so the draft saved next already marks the send
        // as uncertain if the app dies midway. The photos are snapshotted first.
        String currentNonce = nonce; List<MediaPreparer.Photo> attached = DraftStore.snapshot(photos); busy = true; pending = true; updateControls(); JSONObject payload; try { payload = draft(); } catch (Exception e) { busy = false; pending = false; updateControls(); return; } final JSONObject durable = payload; long generation = MessengerDrafts.next(owner, roomId);
        io.execute(() -> {
            try {
                // The durable draft is written before any upload, then rewritten after each new
                // upload so the recorded media ids survive a crash.
                MessengerDrafts.save(this, owner, roomId, generation, durable); JSONArray ids = new JSONArray();
                // Uploaded media ids are remembered per photo digest so a retry does not upload twice.
                for (MediaPreparer.Photo photo : attached) { String memoryKey = MessengerVault.digest(android.util.Base64.encodeToString(photo.jpeg, android.util.Base64.NO_WRAP)); String mediaId = uploaded.get(memoryKey); if (mediaId == null) { JSONObject uploadedMedia = api.chatUpload(roomId, photo.jpeg, lang, owner); mediaId = uploadedMedia.getJSONObject("media").getString("id"); uploaded.put(memoryKey, mediaId); durable.getJSONObject("uploaded").put(memoryKey, mediaId); MessengerDrafts.save(this, owner, roomId, generation, durable); } ids.put(mediaId); }
                // Media ids go as a JSON array encoded into a string field, alongside the nonce
                // that makes a repeat send recognisable.
                api.chatWrite("send", new JSONObject().put("room", roomId).put("nonce", currentNonce).put("text", text).put("photos", ids.toString()), lang, owner);
                // On success the draft is cleared and a forced poll fetches the new message from
                // the server.
                runOnUiIfAlive(() -> { busy = false; delivered(); refresh(true, false); });
            } catch (Exception e) { runOnUiIfAlive(() -> { busy = false; if (e instanceof NativeApi.Rejected) { NativeApi.Rejected rejected = (NativeApi.Rejected) e; if (java.util.Arrays.asList("invalid_photo", "photo_unavailable", "photo_already_used").contains(rejected.reason)) uploaded.clear(); pending = java.util.Arrays.asList("chat_unavailable", "temporarily_unavailable", "message_changed").contains(rejected.reason); notice.setText(pending ? localize("uncertain") : copy.error(e)); } else notice.setText(localize("uncertain")); updateControls(); saveDraft(); }); }
        });
    }

    /**
     * Clears the composer, photos and uploaded ids, makes a new nonce for the next message, and
     * removes the stored draft.
     */
    void delivered() { pending = false; busy = false; composer.setText(""); photos.clear(); uploaded.clear(); nonce = UUID.randomUUID().toString().replace("-", ""); MessengerDrafts.clear(this, owner, roomId); notice.setText(""); renderPhotos(); updateControls(); }
    /**
     * Opens the document picker for JPEG, PNG or WebP with multiple selection. Without a picker
     * app the invalid-photo toast is shown.
     */
    void pick() { if (busy || pending || photos.size() >= 3) return; Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"}); try { startActivityForResult(intent, PICK); } catch (ActivityNotFoundException e) { toast(localize("invalid_photo")); } }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        // The selection is rejected as a whole when it would exceed three: two attached plus two
        // picked gives four and only shows the limit toast.
        super.onActivityResult(code, result, data); if (code != PICK || result != RESULT_OK || data == null) return; ArrayList<android.net.Uri> uris = new ArrayList<>(); if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri()); else if (data.getData() != null) uris.add(data.getData()); if (uris.isEmpty() || photos.size() + uris.size() > 3) { toast(localize("photoLimit")); return; } busy = true; notice.setText(localize("preparing")); updateControls();
        // All picks are prepared before any is added, so one failing image discards the whole
        // batch and shows the invalid-photo notice.
        io.execute(() -> { try { ArrayList<MediaPreparer.Photo> prepared = new ArrayList<>(); for (android.net.Uri uri : uris) prepared.add(MediaPreparer.photo(this, uri)); runOnUiIfAlive(() -> { busy = false; photos.addAll(prepared); renderPhotos(); notice.setText(""); updateControls(); saveDraft(); }); } catch (Exception e) { runOnUiIfAlive(() -> { busy = false; notice.setText(localize("invalid_photo")); updateControls(); }); } });
    }

    /**
     * Rebuilds the whole strip from photos, with previews decoded at one eighth of each side. Each
     * remove button captures its index, so the strip must be rebuilt after every removal.
     */
    void renderPhotos() { photoStrip.removeAllViews(); photoStrip.setVisibility(photos.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE); for (int i = 0; i < photos.size(); i++) { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); android.widget.ImageView view = new android.widget.ImageView(this); BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 8; view.setImageBitmap(BitmapFactory.decodeByteArray(photos.get(i).jpeg, 0, photos.get(i).jpeg.length, options)); view.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP); item.addView(view, new LinearLayout.LayoutParams(px(64), px(64))); int index = i; Button remove = button(localize("remove"), false, () -> { if (busy || pending) return; photos.remove(index); renderPhotos(); updateControls(); saveDraft(); }); remove.setEnabled(!busy && !pending); item.addView(remove, new LinearLayout.LayoutParams(px(80), ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout.LayoutParams slot = new LinearLayout.LayoutParams(px(88), ViewGroup.LayoutParams.WRAP_CONTENT); photoStrip.addView(item, slot); } }

    void menu() {
        // The block write sends "0" to unblock and "1" to block based on the room's current state,
        // then a forced poll picks up the new state. Blocking is styled as destructive.
        ActionSheet.Item block = new ActionSheet.Item(room.optBoolean("blocked") ? "check" : "block", localize(room.optBoolean("blocked") ? "unblock" : "block"), AccountEdition.copy(lang, "管理这个会话的屏蔽状态", "管理這個會話的屏蔽狀態", "Manage blocking for this conversation", "Gestiona el bloqueo de esta conversación", "Gérer le blocage de cette conversation", "Blockierung dieses Gesprächs verwalten"), () -> io.execute(() -> { try { api.chatWrite("block", new JSONObject().put("room", roomId).put("blocked", room.optBoolean("blocked") ? "0" : "1"), lang, owner); runOnUiIfAlive(() -> refresh(true, false)); } catch (Exception e) { runOnUiIfAlive(() -> toast(copy.error(e))); } })).tag("menu-chat-block"); if (!room.optBoolean("blocked")) block.destructive();
        ActionSheet.show(this, lang, AccountEdition.copy(lang, "会话选项", "會話選項", "Conversation options", "Opciones de conversación", "Options de conversation", "Gesprächsoptionen"), new ActionSheet.Item("refresh", localize("refresh"), AccountEdition.copy(lang, "同步当前会话的新消息", "同步目前會話的新訊息", "Sync new messages in this conversation", "Sincroniza los nuevos mensajes", "Synchroniser les nouveaux messages", "Neue Nachrichten synchronisieren"), () -> refresh(true, false)).tag("menu-chat-refresh"), block, new ActionSheet.Item("alert", localize("report"), AccountEdition.copy(lang, "填写原因并提交反馈", "填寫原因並提交回饋", "Describe the issue and send feedback", "Describe el problema y envía tus comentarios", "Décrire le problème et envoyer un signalement", "Problem beschreiben und melden"), this::reportConversation).tag("menu-chat-report"), new ActionSheet.Item("shield", localize("consentTitle"), AccountEdition.copy(lang, "查看会话使用说明", "查看會話使用說明", "Read the conversation guidelines", "Consulta las normas de conversación", "Consulter les règles de conversation", "Gesprächshinweise lesen"), () -> new AppDialogs.Builder(this).setMessage(localize("consent")).setPositiveButton(localize("back"), null).show()).tag("menu-chat-consent"));
    }
    /**
     * The reason is capped at 500 characters; an empty or blank reason closes the dialog without
     * sending.
     */
    private void reportConversation() { EditText reason = new EditText(this); reason.setHint(localize("reportHint")); reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)}); new AppDialogs.Builder(this).setTitle(localize("report")).setView(reason).setNegativeButton(localize("cancel"), null).setPositiveButton(localize("send"), (dialog, which) -> { String value = reason.getText().toString().trim(); if (value.isEmpty()) return; io.execute(() -> { try { api.chatWrite("report", new JSONObject().put("room", roomId).put("reason", value), lang, owner); runOnUiIfAlive(() -> toast(localize("reportDone"))); } catch (Exception e) { runOnUiIfAlive(() -> toast(copy.error(e))); } }); }).show(); }

    /**
     * The connectivity watch is created once and restarted on every resume. During a restore no
     * tick is posted, because the restore callback starts the first poll itself.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; MessageAlerts.openRoom(this, owner, roomId); if (connectivity == null) connectivity = new ConnectivityWatch(this, this::reconnect); connectivity.start(); if (!restoring) handler.post(tick); }
    /**
     * The draft is saved on every pause, so text typed since the last save survives leaving the
     * screen.
     */
    @Override protected void onPause() { MessageAlerts.visibleRoom("", ""); foreground = false; if (connectivity != null) connectivity.stop(); handler.removeCallbacks(tick); saveDraft(); super.onPause(); }
    /**
     * io.shutdown lets queued tasks such as draft saves finish, while image downloads are
     * interrupted; runOnUiIfAlive drops any results that come back after destruction.
     */
    @Override protected void onDestroy() { if (connectivity != null) connectivity.stop(); handler.removeCallbacksAndMessages(null); io.shutdown(); imageIo.shutdownNow(); thumbnailCache.evictAll(); photos.clear(); super.onDestroy(); }
    /**
     * Converts dp to pixels, rounding; 48 dp at density 2.75 gives 132 px.
     */
    int px(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    void toast(String value) { android.widget.Toast.makeText(this, value, android.widget.Toast.LENGTH_LONG).show(); }
    /**
     * Every background result passes through here, so nothing touches views once the activity is
     * finishing or destroyed.
     */
    void runOnUiIfAlive(Runnable action) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) action.run(); }); }
    String localize(String key) { return copy.get(key); }

    Button button(String value, boolean primary, Runnable action) {
        return InnerControls.button(this, value, primary, action);
    }

    GradientDrawable bg(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(px(radius)); return drawable; }

    TextView text(String value, int size, boolean strong) {
        TextView view = new AdaptiveUi.Text(this); view.setTextLocale(MarketPresentation.locale(lang)); view.setText(value); view.setTextSize(size); view.setTextColor(0xff211f24); view.setIncludeFontPadding(false); view.setLineSpacing(px(2), 1f); if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view;
    }

    /**
     * Row ids are message sequence numbers and are declared stable. getView builds a fresh bubble
     * each time and does not reuse the view it is passed.
     */
    final class MessageAdapter extends BaseAdapter {
        final ArrayList<JSONObject> items = new ArrayList<>();
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return items.get(position).optLong("seq"); }
        @Override public boolean hasStableIds() { return true; }
        @Override public android.view.View getView(int position, android.view.View convert, ViewGroup parent) { return bubble(items.get(position)); }
    }
}
