/*
 * Runs the app's single main activity: a top bar, a content frame and a five-tab bottom bar, where
 * each tab's root screen is built lazily and a detail page can be laid over it, with earlier
 * detail pages kept on a short back stack. It also drives the photo-analysis submission, from
 * picking, capturing and ordering photos, through a draft saved on its own executor, to the
 * upload, later supplements and polling a tracked report until it completes. Work runs on several
 * executors and comes back through ui(), which drops results once the activity is finishing.
 * Counters such as contentGeneration, memberGeneration, memberIdentityEpoch and pollGeneration
 * make late results from superseded requests return without effect. onCreate must load the bundled
 * JSON tables before build(), since every label is looked up in them.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework Activity directly, so back handling, result routing and instance state are
 * all handled by hand below.
 */
public class MainActivity extends Activity {
  /**
   * Request codes for the three media pickers. onActivityResult first routes the profile, selling,
   * install-permission and installer results, then matches these; any other code is ignored.
   */
  private static final int PICK_PHOTOS = 830;
  private static final int PICK_VIDEO = 831;
  private static final int PICK_CAMERA = 832;
  /**
   * Shared palette: green is the default text colour set by text() and the ink of the selected
   * tab, cream the page and dock background, and muted the colour of notes and unselected tabs.
   */
  final int green = 0xff211f24, cream = 0xfff6f7fa, muted = 0xff66636e;
  /**
   * Bundled copy tables loaded once in onCreate. Each maps a language code to a key/value table,
   * except bundle, which holds the offline feeds per language and bundled article bodies keyed by
   * URL; terms is later replaced by the served copy in refreshService.
   */
  JSONObject translations;
  JSONObject bundle;
  JSONObject terms;
  JSONObject memberCopy;
  JSONObject experienceCopy;
  JSONObject productCopy;
  JSONObject messengerCopy;
  /**
   * The feed behind the storefront: a saved or bundled feed at start and after a language change,
   * then the combined catalog and remote feed produced by refreshFeed.
   */
  JSONObject feed;
  String lang;
  /**
   * emailValue mirrors the analysis email field so it survives screen rebuilds and goes into the
   * draft; statusKey is the copy key for the service status line; receipt, once non-empty, makes
   * the analysis screen show the upload notice and receipt button.
   */
  String emailValue = "";
  String statusKey = "serviceLoading";
  String receipt = "";
  /**
   * Index 0 to 4 of the tab whose root screen sits under any detail page; it is clamped when
   * restored from saved state.
   */
  private int selected = 0;
  /**
   * Tells whether the shown catalog came from the network; it picks the feed note and decides
   * whether bundled article copies may be used instead of fetching.
   */
  private boolean liveFeed = false;
  /**
   * mediaBusy blocks picking, editing and reordering photos while media is prepared or the draft
   * is being restored; postBusy blocks the same while an upload or supplement is in flight.
   */
  private boolean mediaBusy = false;
  private boolean postBusy = false;
  /**
   * uncertain marks a submission whose outcome is not known. It is saved with the draft and keeps
   * the submit button disabled, so the same photos are not sent twice.
   */
  private boolean uncertain = false;
  /**
   * Consent and training choices. They are reset when a photo is edited, the terms version or
   * language changes, or a draft is restored or cleared, so consent has to be given again.
   */
  private boolean accepted = false;
  private AiExperience.Service aiService;
  private AppUpdatePage appUpdatePage;

  private LinearLayout navigationBar;
  private TextView navUnread;
  private MessengerHub chatHub;
  private MarketScreens marketScreens;
  private ProfileEditor profileEditor;
  private ReportGallery reportGallery;
  SavedLibraryPage savedLibrary;
  ProductGallery productGallery;
  private ShopDesign shopDesign;
  private long exitArmedAt;
  private OnBackInvokedCallback systemBack;

  private FrameLayout content;
  private LinearLayout actionDock;
  private View back;
  private View brandSignature;
  private TextView barTitle;
  private Button languageButton;
  private Button overflowButton;
  private View updateBadge;
  private Runnable afterLogin;
  private Button pageAction;
  /**
   * The detail page currently laid over the root screens, or null when a tab root is showing. Many
   * async callbacks compare it with the page they built to decide whether their result is still
   * wanted.
   */
  View detail;
  /**
   * Per-tab state indexed by tab position: the built root screen (null until first shown or after
   * replace()), the tab icon and the tab label.
   */
  private final View[] screens = new View[5];
  private final TabIconView[] icons = new TabIconView[5];
  private final TextView[] tabs = new TextView[5];
  /**
   * Draft photos in the order they will be sent; changed only on the main thread and saved through
   * persistDraft after every change.
   */
  private final ArrayList<MediaPreparer.Photo> photos = new ArrayList<>();
  private EditText emailEdit;
  private TextView status;
  private TextView photoCount;
  private Button choose;
  private Button cameraButton;
  private Button videoButton;
  private Button continueButton;
  private Button submit;
  private CheckBox acceptBox;
  private CheckBox trainingBox;
  private boolean training = false;

  /**
   * dataIo serves feed, article and account calls, imageIo and detailImageIo load public and
   * listing images, and the single-threaded mediaIo runs media preparation, service checks and
   * uploads one at a time.
   */
  private final NativeApi api = new NativeApi();
  private final ExecutorService dataIo = Executors.newFixedThreadPool(2);
  private final ExecutorService imageIo = Executors.newFixedThreadPool(2);
  private final ExecutorService mediaIo = Executors.newSingleThreadExecutor();
  private final ExecutorService detailImageIo = Executors.newFixedThreadPool(3);
  /**
   * Decoded public images keyed by URL and sized in bytes. The 12 MiB limit (12,582,912 bytes)
   * holds about two 1200x900 bitmaps at 4 bytes per pixel (4,320,000 bytes each) before the least
   * recently used entry is evicted.
   */
  private final android.util.LruCache<String, Bitmap> images = new android.util.LruCache<String, Bitmap>(12 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
  };
  /**
   * latestUpdate drives the update badge in refreshChrome; installCatalog keeps the manifest
   * waiting for the unknown-sources permission so the result for request 845 can install it;
   * updatesForeground is true between onResume and onPause.
   */
  private UpdateCatalog latestUpdate;
  private UpdateCatalog installCatalog;
  private boolean updatesForeground;
  private final Handler updateHandler = new Handler(Looper.getMainLooper());
  /**
   * Background update check that reschedules itself every five minutes, only while the activity is
   * in the foreground; onResume posts the first run and onPause removes it.
   */
  private final Runnable updateTick = new Runnable() {
    @Override
    public void run() {
      checkUpdates(false);
      if (updatesForeground) updateHandler.postDelayed(this, 5 * 60 * 1000L);
    }
  };
  AccountApi memberApi;
  /**
   * The active selling wizard, or null. It is told to leave() whenever its wizard page is taken
   * away by a tab change, back or pause, and closed when replaced, on sign-out and in onDestroy.
   */
  volatile SellingFlow selling;
  /**
   * serviceBusy keeps a second service check from starting; feedBusy with feedLanguage keeps a
   * second refresh for the same language from starting.
   */
  private boolean serviceBusy = false;
  private boolean feedBusy = false;
  private String feedLanguage = "";
  /**
   * aiConfirm selects the second step of the analysis screen, where the photo card hides and the
   * email and consent form with the submit button shows; capturePending is true while the camera
   * app is open and is kept in saved state.
   */
  private boolean aiConfirm = false;
  private boolean capturePending = false;
  /**
   * Record id of the report page on top, empty otherwise; it is what refreshRecord polls and what
   * renderRecord loads.
   */
  private String trackingId = "";
  /**
   * Bumped by clearTracking, so record loads and polls already in flight compare against a new
   * value and drop their results.
   */
  private int pollGeneration = 0;
  private final Handler pollHandler = new Handler(Looper.getMainLooper());
  private ConnectivityWatch connectivity;
  private final Runnable pollTask = () -> refreshRecord(false);
  /**
   * Bumped by each refreshFeed; volatile because the background supplier reads it to learn whether
   * a newer refresh has superseded its own.
   */
  private volatile int contentGeneration = 0;
  /**
   * Back stack of detail pages hidden by later overlays, newest last, holding at most six entries;
   * show() clears it.
   */
  private final ArrayDeque<PageEntry> navigation = new ArrayDeque<>();
  /**
   * A route from an incoming intent, held until the member session of its owner has loaded;
   * applyRoute consumes it.
   */
  private String pendingRoute = "";
  private String pendingRouteOwner = "";
  private String pendingRouteUrl = "";
  private String detailRecordId = "";
  private String shopQuery = "";
  private String journalQuery = "";
  /**
   * Scroll offset of each root screen, saved when replace() discards it and reapplied once the
   * rebuilt screen has been laid out.
   */
  private final int[] screenScroll = new int[5];
  /**
   * bookmarkIo serialises account bookmark writes; savedLocalState and savedAccountState are state
   * objects for the local and account saved-items pages, owned by the activity.
   */
  final ExecutorService bookmarkIo = Executors.newSingleThreadExecutor();
  final SavedLibraryPage.State savedLocalState = new SavedLibraryPage.State();
  final SavedLibraryPage.State savedAccountState = new SavedLibraryPage.State();
  private Runnable savedAccountRefresh;
  /**
   * draftIo is a single thread, so draft saves, reads and clears run in the order queued;
   * draftSave is the debounced save posted by scheduleDraft.
   */
  private final ExecutorService draftIo = Executors.newSingleThreadExecutor();
  private final Handler draftHandler = new Handler(Looper.getMainLooper());
  private final Runnable draftSave = () -> persistDraft();
  /**
   * True from onCreate until restoreDraft finishes; while set, draft saves are skipped, so the
   * still-empty photo list cannot overwrite the stored draft.
   */
  private boolean restoringDraft = false;
  /**
   * Set when the last draft save or read failed; the analysis screen shows a note while it is set.
   */
  private boolean draftError = false;
  /**
   * Number of media preparations in flight; mediaBusy stays true until it reaches zero and the
   * draft restore has finished.
   */
  private int mediaJobs = 0;
  /**
   * Bumped on every sign-in submit and on sign-out; account requests capture it and ignore their
   * results once it has moved on.
   */
  private int memberIdentityEpoch = 0;
  /**
   * Tags of saved-items lists changed while hidden; goBack refreshes a list whose tag is here when
   * that list comes back on top.
   */
  private final java.util.HashSet<String> dirtyLists = new java.util.HashSet<>();
  private boolean signingOut = false;
  private boolean memberOffline = false;
  private boolean memberDataReady = false;
  private boolean memberListWarning = false;
  /**
   * Owner whose lists memberRequests, memberSaved and memberOrders belong to; a session for any
   * other owner empties them.
   */
  private String memberSnapshotOwner = "";
  private boolean memberBusy = false;
  /**
   * Ties each refreshMember run to its callbacks; bumping it, as language change, sign-in and
   * sign-out do, makes the running refresh's results ignored.
   */
  private int memberGeneration = 0;
  /**
   * session is the analysis service session from refreshService, null until validated;
   * memberSession is the account session from the account API.
   */
  JSONObject session;
  volatile JSONObject memberSession;
  private JSONArray memberRequests = new JSONArray();
  private JSONArray memberSaved = new JSONArray();
  private JSONArray memberOrders = new JSONArray();
  /**
   * historyBusy and historyChecked limit refreshHistory to one run at a time and, unless forced,
   * one start per 30 seconds.
   */
  private boolean installSettingsPending = false;
  private boolean historyBusy = false;
  private long historyChecked = 0L;
  private final ExecutorService reportFileIo = Executors.newSingleThreadExecutor();
  private final ExecutorService reportHistoryIo = Executors.newSingleThreadExecutor();
  private final ForegroundReportRead foregroundReports = new ForegroundReportRead();
  /**
   * Number of stored report records, -1 until first counted, which reportHistoryCountLabel shows
   * as a dash.
   */
  private int reportHistoryCount = -1;
  /**
   * historyViewGeneration discards history page loads once a newer load or filter change follows;
   * historyFilter is the filter chosen on that page.
   */
  private int historyViewGeneration = 0;
  String historyFilter = "all";
  private String shopCategory = "";
  /**
   * Set while adding photos to an existing report: the report id and a request id generated once
   * per supplement. Both are empty for a new analysis.
   */
  private String supplementId = "";
  private String supplementRequest = "";
  CorrectionPage correctionPage;
  /**
   * Photo room for a supplement, the smaller of 30 and the server's remaining count; 12 is the
   * value stored whenever no supplement is active.
   */
  private int supplementRoom = 12;
  private boolean supplementLoading = false;


  /**
   * Reads a bundled asset as UTF-8 JSON, passing the stream through NativeApi.bounded with a limit
   * of 2 << 20 bytes, that is 2,097,152 bytes or 2 MiB.
   */
  private JSONObject asset(String name) throws Exception {
    try (InputStream input = getAssets().open(name)) {
      return new JSONObject(new String(NativeApi.bounded(input, 2 << 20), StandardCharsets.UTF_8));
    }
  }

  /**
   * Back stack entry: a hidden detail page and the report id it tracks, so returning to a report
   * page can resume polling for it.
   */
  private static final class PageEntry {
    final View view;
    final String record;
    PageEntry(View view, String record) {
      this.view = view;
      this.record = record;
    }
  }

  /**
   * Startup order matters: copy tables first, because build() and every label read them; then the
   * pending route, camera flag, language, cached feed and tab; the UI is built next, and only then
   * do the draft restore and the network refreshes start.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    try {
      translations = asset("copy.json");
      bundle = asset("public-content.json");
      terms = asset("terms.json");
      memberCopy = asset("account.json");
      experienceCopy = asset("experience.json");
      productCopy = asset("product.json");
      messengerCopy = asset("messenger.json");
      memberApi = new AccountApi(this);
    } catch (Exception error) {
      // A missing or unreadable bundled table stops startup, as no screen can be labelled without
      // them.
      throw new IllegalStateException("Bundled content unavailable", error);
    }
    rememberRoute(getIntent());
    // Restores whether a camera capture was pending when the activity was recreated.
    capturePending = saved != null && saved.getBoolean("capturePending");
    lang = LanguagePreferences.read(this);
    feed = savedFeed();
    // Clamps the restored tab into 0..4; a saved 7 becomes 4 and -1 becomes 0.
    selected = saved == null ? 0 : Math.max(0, Math.min(4, saved.getInt("selected", 0)));
    // Both flags are raised before build() so the analysis controls are first drawn disabled;
    // restoreDraft clears them once the stored draft has been read.
    restoringDraft = true;
    mediaBusy = true;
    build();
    DisplayMoney.start(this);
    restoreDraft();
    // These start background loads; each reports back through ui() and rebuilds the affected tabs.
    refreshFeed();
    refreshService();
    refreshMember(false);
    checkUpdates(false);
    MessageAlerts.init(this);
    // Handles a notification that launched the activity; onNewIntent does the same for later ones.
    openNotice(getIntent());
  }

  void setTrainingChoice(boolean selected) { training = selected; }

  void updatePageTitle(View view, String title) {
    NativePages.name(view, title);
    refreshChrome();
  }

  /**
   * A push message marker opens the messages tab. Otherwise an analysis notice must carry a
   * 32-character lowercase hex id that matches a stored report before that report opens. Each
   * handled extra is removed so the same intent is not acted on twice.
   */
  private void openNotice(Intent intent) {
    if (intent == null) return;
    if (intent.hasExtra("_push_msgid")) {
      intent.removeExtra("_push_msgid");
      show(3);
      return;
    }
    String id = intent.getStringExtra("analysis_notice");
    if (id == null || !id.matches("[a-f0-9]{32}")) return;
    JSONObject entry = PrivateHistory.find(this, id);
    // The found record's id has to equal the requested id; any other result leaves the intent
    // alone.
    if (!id.equals(entry.optString("id"))) return;
    intent.removeExtra("analysis_notice");
    openRecord(entry);
  }

  /**
   * Looks up UI copy in the language table chosen by Routes.language(lang), returning the key
   * itself when the table lacks it.
   */
  String t(String key) {
    return translations.optJSONObject(Routes.language(lang)).optString(key, key);
  }

  /**
   * Same lookup in the terms table, falling back to the key when the language table or the key is
   * absent.
   */
  private String legal(String key) {
    JSONObject active = terms.optJSONObject(Routes.language(lang));
    if (active == null) return key;
    return active.optString(key, key);
  }

  /**
   * Converts density-independent pixels to pixels, rounded; at a density of 2.75, dp(48) is 132.
   */
  int dp(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Standard label: text locale set to the current language, primary ink, no extra font padding
   * and 2dp extra line spacing; bold selects the medium sans-serif face.
   */
  TextView text(String value, int size, boolean bold) {
    TextView item = new AdaptiveUi.Text(this);
    item.setTextLocale(MarketPresentation.locale(lang));
    item.setText(value);
    item.setTextSize(size);
    item.setTextColor(green);
    item.setIncludeFontPadding(false);
    item.setLineSpacing(dp(2), 1f);
    if (bold) item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return item;
  }

  private GradientDrawable round(int color, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    return shape;
  }

  LinearLayout column() {
    LinearLayout item = new LinearLayout(this);
    item.setOrientation(LinearLayout.VERTICAL);
    return item;
  }

  String money(String amount, String currency) {
    return MarketPresentation.money(amount, currency, lang);
  }

  String shopMoney(String amount, String currency) {
    return DisplayMoney.text(this, amount, currency);
  }

  Button button(String text, boolean primary, Runnable action) {
    return InnerControls.button(this, text, primary, action);
  }

  /**
   * Adds a muted 12sp line; an empty value adds nothing, so callers can pass optional fields
   * unchecked.
   */
  void note(LinearLayout root, String value) {
    if (value.isEmpty()) return;
    TextView sentence = text(value, 12, false);
    sentence.setTextColor(muted);
    sentence.setPadding(0, dp(6), 0, dp(7));
    root.addView(sentence);
  }

  /**
   * Adds a 21sp title. The first heading added to a page that has no name yet also names the page
   * and is tagged as its heading; that name is what the top bar later shows.
   */
  void heading(LinearLayout root, String value) {
    TextView title = text(value, 21, true);
    title.setPadding(0, dp(9), 0, dp(14));
    if (root.getTag(R.id.native_page_title) == null) {
      NativePages.name(root, value);
      title.setTag(R.id.native_page_heading, true);
    }
    root.addView(title);
  }

  /**
   * White card with 14dp rounded corners, clipped to its outline so images inside follow the
   * corners.
   */
  LinearLayout card() {
    LinearLayout box = column();
    box.setPadding(dp(16), dp(16), dp(16), dp(16));
    box.setBackground(MaisonUi.shape(this, 0xffffffff, 14, false));
    box.setClipToOutline(true);
    return box;
  }

  /**
   * Adds a full-width child with 12dp of space below it.
   */
  void addCard(LinearLayout root, View child) {
    LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    placement.bottomMargin = dp(12);
    root.addView(child, placement);
  }

  /**
   * Wraps a page in a scroll view and copies the page's name onto it, because refreshChrome reads
   * the title from the outer view placed as detail.
   */
  ScrollView scroll(LinearLayout child) {
    ScrollView view = AdaptiveUi.page(this, child);
    String title = NativePages.title(child);
    if (!title.isEmpty()) NativePages.name(view, title);
    return view;
  }

  /**
   * Runs an action on the main thread, unless the activity is finishing or destroyed by then;
   * background callbacks in this class post their UI work through here.
   */
  void ui(Runnable action) {
    runOnUiThread(() -> {
      if (!isFinishing() && !isDestroyed()) action.run();
    });
  }

  /**
   * Builds the whole window: top bar, content frame, action dock and bottom bar. It clears the
   * cached root screens, back stack and detail page, so calling it again, as a language change
   * does, discards every open page before show(selected) builds the current tab.
   */
  private void build() {
    LinearLayout page = column();
    page.setBackgroundColor(cream);
    AdaptiveUi.insets(this, page);
    LinearLayout bar = new LinearLayout(this);
    bar.setPadding(dp(14), dp(4), dp(14), dp(4));
    bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
    // The back icon is visible only while a detail page is open; presentOverlay shows it and
    // show() hides it.
    back = InnerControls.icon(this, "back", t("back"), false, this::goBack);
    back.setTag("native-page-back");
    bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
    BrandSeal sign = new BrandSeal(this, green, 0xffffd326, false);
    sign.setTag("home-brand-signature");
    brandSignature = sign;
    LinearLayout.LayoutParams signPosition = new LinearLayout.LayoutParams(dp(25), dp(30));
    signPosition.rightMargin = dp(8);
    bar.addView(sign, signPosition);
    barTitle = text("GARNERIA", 16, true);
    barTitle.setTag("native-page-title");
    barTitle.setMaxLines(1);
    barTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
    barTitle.setLetterSpacing(0.07f);
    bar.addView(barTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The language button shows a single character for the two Chinese codes and the upper-case
    // code otherwise, so fr gives FR.
    languageButton = button(lang.equals("cn") ? "简" : lang.equals("zh") ? "繁" : lang.toUpperCase(Locale.ROOT), false, this::languages);
    languageButton.setBackgroundColor(Color.TRANSPARENT);
    languageButton.setTextSize(12);
    languageButton.setPadding(0, 0, 0, 0);
    languageButton.setContentDescription(t("language"));
    bar.addView(languageButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // Display currency picker; refreshChrome shows it only on the storefront root.
    TextView currency = text(DisplayMoney.preferred(this) + "  ▾", 11, true);
    currency.setTag("display-currency-control");
    currency.setContentDescription(DisplayMoney.copy(lang, "显示币种", "顯示幣種",
        "Display currency", "Moneda", "Devise", "Währung"));
    currency.setGravity(android.view.Gravity.CENTER);
    currency.setPadding(dp(10), 0, dp(8), 0);
    currency.setMinimumHeight(dp(48));
    currency.setFocusable(true);
    currency.setOnClickListener(value -> DisplayMoney.sheet(this));
    bar.addView(currency, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
    // On the messages root the overflow opens the messenger's menu; everywhere else it opens the
    // general action sheet.
    overflowButton = button("", false, () -> {
      if (detail == null && selected == 3) messenger().menu();
      else more();
    });
    overflowButton.setBackgroundColor(Color.TRANSPARENT);
    overflowButton.setPadding(0, 0, 0, 0);
    MaisonUi.icon(overflowButton, "more");
    overflowButton.setContentDescription(t("more"));
    LinearLayout.LayoutParams moreSize = new LinearLayout.LayoutParams(dp(48), dp(48));
    moreSize.leftMargin = dp(4);
    bar.addView(overflowButton, moreSize);
    // Update badge, hidden until refreshChrome sees a catalog whose version code is above this
    // build's.
    updateBadge = InnerControls.icon(this, "update", WorkflowCopy.t(lang, "update"), false, () -> checkUpdates(true));
    updateBadge.setFocusable(true);
    updateBadge.setTag("native-update-badge");
    updateBadge.setVisibility(View.GONE);
    updateBadge.setOnClickListener(value -> checkUpdates(true));
    bar.addView(updateBadge, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // Text action at the right of the bar: on a detail page it runs the Runnable stored on that
    // page under R.id.native_page_action, on the account root it opens settings; refreshChrome
    // sets its label and visibility.
    pageAction = button("", false, () -> {
      if (detail != null) {
        Object action = detail.getTag(R.id.native_page_action);
        if (action instanceof Runnable) ((Runnable) action).run();
      } else if (selected == 4) {
        memberSettings();
      }
    });
    pageAction.setTag("native-page-action");
    pageAction.setBackgroundColor(Color.TRANSPARENT);
    pageAction.setTextSize(13);
    pageAction.setMaxLines(2);
    pageAction.setEllipsize(android.text.TextUtils.TruncateAt.END);
    pageAction.setMaxWidth(dp(140));
    pageAction.setVisibility(View.GONE);
    bar.addView(pageAction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    bar.setBackgroundColor(Color.WHITE);
    bar.setMinimumHeight(dp(60));
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the content frame takes the remaining height
    // through weight 1.
    page.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    content = new FrameLayout(this);
    page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    // Dock above the bottom bar that holds the analysis tab's primary button; refreshActionDock
    // fills it.
    actionDock = column();
    actionDock.setPadding(dp(16), dp(7), dp(16), dp(8));
    actionDock.setBackgroundColor(cream);
    actionDock.setVisibility(View.GONE);
    page.addView(actionDock, new LinearLayout.LayoutParams(-1, -2));
    // Resets page state, since the old views belonged to the content view that setContentView
    // replaces.
    Arrays.fill(screens, null);
    navigation.clear();
    detailRecordId = "";
    detail = null;
    navigationBar = AppNavigation.bar(this);
    // Builds the five tabs; destination is a per-iteration copy, so each lambda keeps its own
    // index.
    for (int position = 0; position < 5; position++) {
      int destination = position;
      // The middle tab opens the publish sheet instead of a screen.
      AppNavigation.Item item = new AppNavigation.Item(this, destination, () -> {
        if (destination == 2) premiumPublish();
        else show(destination);
      });
      icons[position] = item.icon;
      tabs[position] = item.label;
      // Only the messages tab carries an unread badge.
      if (position == 3) navUnread = item.badge;
      navigationBar.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
    }
    page.addView(navigationBar);
    setContentView(page);
    show(selected);
  }

  void openCircle() { show(1); }

  void openMessages() { show(3); }

  /**
   * Publish sheet with three routes: selling, photo analysis and a club post. The sheet is created
   * after the routes, so each route reaches it through the one-element array filled on the last
   * line.
   */
  private void premiumPublish() {
    LinearLayout menu = column();
    Dialog[] closable = new Dialog[1];
    menu.setTag("publish-paths");
    menu.addView(AtelierUi.route(this, MarketCopy.text(lang, "sell"),
        PremiumCopy.t(lang, "sellHint"), "bags", 0xff795800, "publish-item", () -> {
      closable[0].dismiss();
      memberApplication("sell");
    }));
    NativePages.divider(this, menu);
    menu.addView(AtelierUi.route(this, RefinedCopy.t(lang, "photo"),
        PremiumCopy.t(lang, "photoHint"), "camera", 0xff175bb5, "publish-analysis", () -> {
      closable[0].dismiss();
      showAi();
    }));
    NativePages.divider(this, menu);
    menu.addView(AtelierUi.route(this, PremiumCopy.t(lang, "post"),
        PremiumCopy.t(lang, "postHint"), "messages", 0xff6546c8, "publish-moment", () -> {
      closable[0].dismiss();
      ClubActivity.open(this, "compose");
    }));
    closable[0] = NativePages.sheet(this, MarketCopy.text(lang, "publish"), menu);
  }

  /**
   * Builds a tab's root view: 0 storefront, 1 circle feed, 2 analysis, 3 messages, 4 account.
   */
  private View rootScreen(int position) {
    if (position == 0) return home();
    if (position == 1) return new CircleFeedPage(this).view();
    if (position == 2) return ai();
    if (position == 3) return messenger().view();
    return profile();
  }

  /**
   * Switches to a tab root: leaves an open selling wizard, stops report polling, drops the detail
   * page and back stack, builds the tab's screen if not cached, then updates screen visibility and
   * tab styling.
   */
  private void show(int position) {
    if (selling != null && detail != null && "selling-wizard".equals(detail.getTag())) selling.leave();
    clearTracking();
    hideKeyboard();
    navigation.clear();
    detailRecordId = "";
    if (detail != null) {
      content.removeView(detail);
      detail = null;
    }
    selected = position;
    if (screens[position] == null) {
      screens[position] = rootScreen(position);
      content.addView(screens[position]);
      View screen = screens[position];
      // The saved scroll offset can only be applied after the new screen is laid out, hence the
      // post.
      screen.post(() -> {
        if (screen instanceof ScrollView) ((ScrollView) screen).scrollTo(0, screenScroll[position]);
      });
    }
    // Hides every other cached screen; the publish tab icon keeps the active ink even when not
    // selected.
    for (int i = 0; i < 5; i++) {
      if (screens[i] != null) screens[i].setVisibility(i == selected ? View.VISIBLE : View.GONE);
      tabs[i].setTextColor(i == selected ? green : muted);
      tabs[i].setTypeface(null, i == selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
      ((View) tabs[i].getParent()).setSelected(i == selected);
      icons[i].setInk(i == 2 || i == selected ? green : muted);
    }
    back.setVisibility(View.GONE);
    refreshActionDock();
  }


    /**
     * CONTENT_PREFS names the preferences file that holds the last combined feed per language
     * code; EXIT_CONFIRMATION_MILLIS is the window for the second back press that closes the app.
     */
    private static final String CONTENT_PREFS = "public_content";
    private static final long EXIT_CONFIRMATION_MILLIS = 1800;



    /**
     * Discards root screen i so it is rebuilt from current state. It is rebuilt at once only if it
     * is the selected tab with no detail page on top; otherwise show() builds it later. Beforehand
     * it saves the scroll offset and, when the focused view is the visible public search field,
     * the caret, so a refresh does not interrupt typing.
     */
    private void replace(int i) {
        View old = screens[i];
        // When tab 1 is replaced, the catalog page held by shopDesign is asked to remember its
        // state first.
        if (i == 1 && shopDesign != null && shopDesign.catalogPage != null) shopDesign.catalogPage.remember();
        View focus = old == null ? null : old.findFocus();
        String tag = focus == null ? "" : String.valueOf(focus.getTag());
        // Remember a focused, visible search field so the rebuilt screen can restore its caret.
        boolean search = focus instanceof EditText && focus.getGlobalVisibleRect(new Rect())
                && "public-search".equals(tag);
        // Caret position in the focused search field, 0 when there is none.
        int caret = search ? ((EditText) focus).getSelectionStart() : 0;
        if (old instanceof ScrollView) screenScroll[i] = ((ScrollView) old).getScrollY();
        if (old != null) {content.removeView(old);screens[i] = null;}
        if (selected == i && detail == null) {
            View view = rootScreen(i);
            screens[i] = view;
            content.addView(view);
            view.post(() -> { if (view instanceof ScrollView) ((ScrollView) view).scrollTo(0, screenScroll[i]);
                // Restores focus to the field with the same tag and clamps the caret to the new
                // text; a saved caret of 10 with 4 characters of new text ends at 4.
                if (search) {View field = view.findViewWithTag(tag);if (field instanceof EditText) {field.requestFocus();EditText typed = (EditText) field;typed.setSelection(Math.min(Math.max(caret, 0), typed.length()));}}});
        }
        refreshActionDock();
    }

    /**
     * overlay pushes the current detail page onto the back stack; replaceOverlay swaps it out in
     * place and keeps its scroll offset.
     */
    void overlay(View page) { presentOverlay(page, "", false); }

    private void replaceOverlay(View page) { presentOverlay(page, "", true); }

    /**
     * Lays a page over the root screens. Without replace, the current detail page is pushed, and
     * the oldest entry is dropped once more than six are held; with replace it is dropped and its
     * scroll offset reused. The record id becomes the tracked report, and moving to a different
     * record stops polling for the old one.
     */
    void presentOverlay(View page, String record, boolean replace) {
        hideKeyboard();
        // Read before the old page is removed, and only when replacing.
        int returnScroll = replace && detail instanceof ScrollView ? ((ScrollView) detail).getScrollY() : 0;
        if (detail != null) {
            if (!replace) {navigation.addLast(new PageEntry(detail, detailRecordId));
                while (navigation.size() > 6) navigation.removeFirst();}
            content.removeView(detail);
        }
        if (!record.equals(detailRecordId)) clearTracking();
        // Root screens are hidden rather than removed, so they keep their state under the detail
        // page.
        for (View screen : screens) if (screen != null) screen.setVisibility(View.GONE);
        detail = page;
        detailRecordId = record;
        trackingId = record;
        NativePages.hideHeading(page, NativePages.title(page));
        content.addView(detail);
        back.setVisibility(View.VISIBLE);
        refreshActionDock();
        // Applied after layout, so a report or list page re-rendered in place keeps where the user
        // was.
        if (replace && page instanceof ScrollView) page.post(() -> ((ScrollView) page).scrollTo(0, returnScroll));
    }

    /**
     * Updates the top bar for what is on screen. The title comes from the detail page's name or
     * the selected tab; the update badge shows only when latestUpdate's versionCode exceeds this
     * build's and no detail page is open; language, overflow, currency and page action controls
     * appear only where they apply.
     */
    private void refreshChrome() {
        if (barTitle == null) return;
        boolean detailOpen = detail != null;
        View controls = getWindow().getDecorView().findViewWithTag("display-currency-control");
        if (controls != null) controls.setVisibility(!detailOpen && selected == 0 ? View.VISIBLE : View.GONE);
        boolean updatePrompt = latestUpdate != null && latestUpdate.versionCode > BuildConfig.VERSION_CODE;
        if (updateBadge != null) {
            updateBadge.setVisibility(updatePrompt && !detailOpen ? View.VISIBLE : View.GONE);
            if (updatePrompt) updateBadge.setContentDescription(WorkflowCopy.t(lang, "update") + " " + latestUpdate.versionName);
        }
        String title = detailOpen ? NativePages.title(detail)
                : selected == 0 ? "STOREFRONT"
                : selected == 3 ? messengerText("messages")
                : selected == 4 ? NativePageCopy.get(lang, "account")
                : selected == 2 ? t("ai")
                : PremiumCopy.t(lang, "circle");
        // An unnamed page falls back to the storefront title.
        if (title.isEmpty()) title = "STOREFRONT";
        barTitle.setText(title);
        barTitle.setLetterSpacing(!detailOpen && selected == 0 ? 0.07f : 0);
        // The brand mark shows only on the storefront root and only while the font scale is at
        // most 1.3.
        if (brandSignature != null) brandSignature.setVisibility(!detailOpen && selected == 0
                && getResources().getConfiguration().fontScale <= 1.3f ? View.VISIBLE : View.GONE);
        languageButton.setVisibility(!detailOpen && selected != 3 && selected != 4 ? View.VISIBLE : View.GONE);
        overflowButton.setVisibility(!detailOpen && selected != 4 ? View.VISIBLE : View.GONE);
        // A detail page names its action through a String tag; on the account root the label is
        // settings, and any non-String value hides the button.
        Object action = detailOpen ? detail.getTag(R.id.native_page_action_label)
                : selected == 4 ? NativePageCopy.get(lang, "settings") : null;
        pageAction.setVisibility(action instanceof String ? View.VISIBLE : View.GONE);
        if (action instanceof String) pageAction.setText((String) action);
    }

    /**
     * On API 33 and above back arrives through an OnBackInvokedCallback added in onStart and
     * removed in onStop; older versions reach goBack through onBackPressed.
     */
    private void attachSystemBack() {
        if (Build.VERSION.SDK_INT >= 33) {
            systemBack = this::goBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, systemBack);
        }
    }

    @Override protected void onStart() {super.onStart();attachSystemBack();}

    @Override protected void onStop() {
        if (Build.VERSION.SDK_INT >= 33 && systemBack != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBack);
            systemBack = null;
        }
        super.onStop();
    }

    @Override public void onBackPressed() {goBack();}

    /**
     * Back handling. With a detail page: an order action page may veto, the selling wizard is
     * left, tracking stops, and the previous stacked page returns, or the tab root when the stack
     * is empty. Without one: the analysis confirm step returns to the photo step, other tabs
     * return to the storefront, and on the storefront a second press within 1.8 seconds finishes
     * unless media or an upload is busy.
     */
    private void goBack() {
        if (detail != null) {
            // guardBack gets this method so the page can call back again once it allows leaving.
            if (detail.getTag() instanceof OrderActionPage && ((OrderActionPage) detail.getTag())
                    .guardBack(this::goBack)) return;
            // Leaving a detail page disarms the exit confirmation.
            exitArmedAt = 0;
            if (selling != null && "selling-wizard".equals(detail.getTag())) selling.leave();
            clearTracking();
            content.removeView(detail);
            detail = null;
            detailRecordId = "";
            if (!navigation.isEmpty()) {
                PageEntry previous = navigation.removeLast();
                // A stacked catalog page is rebuilt from the current filters instead of reusing
                // its old view.
                detail = "catalog-page".equals(previous.view.getTag()) ? design().catalog() : previous.view;
                detailRecordId = previous.record;
                trackingId = previous.record;
                content.addView(detail);
                back.setVisibility(View.VISIBLE);
                String retainedTag = String.valueOf(detail.getTag());
                // Saved lists changed while hidden are refreshed now: through the library page
                // itself when it is the returning view, otherwise by reopening the local or
                // account list.
                if (dirtyLists.remove(retainedTag)) {
                    if (savedLibrary != null && savedLibrary.view == detail
                            && (retainedTag.equals("local-favorites")
                            || retainedTag.equals("member-favorites"))) savedLibrary.changedExternally();
                    else if (retainedTag.equals("local-favorites")) favorites(true);
                    else if (retainedTag.equals("member-favorites")) memberFavorites(true);
                }
                // Resumes polling for a report page that comes back, after 250 ms.
                if (!trackingId.isEmpty()) pollHandler.postDelayed(pollTask, 250);
            } else show(selected);
            refreshActionDock();
            return;
        }
        // From the confirm step back returns to the photo step, but not while photos are being
        // prepared or sent.
        if (selected == 2 && aiConfirm && !photos.isEmpty() && !postBusy && !mediaBusy) {
            aiConfirm = false;
            persistDraft();
            replace(2);
        } else if (selected != 0) show(0);
        else if (postBusy || mediaBusy) {
            toast(experienceText("busyExit"));
        } else {
            // The first press arms a timestamp and a press under 1800 ms later finishes; armed at
            // 10,000 ms, a press at 11,500 ms exits, while one at 12,000 ms only re-arms.
            long now = SystemClock.elapsedRealtime();
            if (exitArmedAt > 0 && now - exitArmedAt < EXIT_CONFIRMATION_MILLIS) finish();
            else {exitArmedAt = now;
                toast(WorkflowCopy.t(lang, "exitAgain"));}
        }
    }

    private void hideKeyboard() {
        if (getCurrentFocus() != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Returns the saved feed for the current language when it parses, has schema 1 and names the
     * same language; otherwise the bundled feed for that language. Parse errors fall back
     * silently.
     */
    private JSONObject savedFeed() {
        try {
            String stored = getSharedPreferences(CONTENT_PREFS, MODE_PRIVATE).getString(lang, "");
            if (!stored.isEmpty()) {
                JSONObject object = new JSONObject(stored);
                if (object.optInt("schema") == 1 && lang.equals(object.optString("lang"))) {
                    return object;
                }
            }
        } catch (Exception ignored) {}
        return bundle.optJSONObject("feeds").optJSONObject(lang);
    }

    /**
     * Loads the storefront in two phases. First the platform catalog is merged into a copy of the
     * current feed and shown; then the remote feed is fetched, merged with that catalog or, if the
     * catalog failed, with the old base, shown and saved. A refresh already running for this
     * language makes the call return; each call takes a new contentGeneration so an older run
     * stops applying results.
     */
    void refreshFeed() {
        if (feedBusy && lang.equals(feedLanguage)) return;
        feedBusy = true;
        String language = feedLanguage = lang;
        int generation = ++contentGeneration;
        JSONObject base;
        // A deep copy, so the worker never reads the feed field while the main thread replaces it.
        try { base = new JSONObject(feed.toString()); }
        catch (JSONException error) { feedBusy = false; return; }
        dataIo.execute(() -> {
            // Checked before every step: still the newest refresh, same language, and the activity
            // alive.
            BooleanSupplier current = () -> generation == contentGeneration && language.equals(lang)
                    && !isFinishing() && !isDestroyed();
            JSONObject initialCatalog = null;
            try {
                initialCatalog = api.platformCatalog(language, current);
                JSONObject immediate = CatalogSnapshot.combine(base, initialCatalog);
                ui(() -> {
                    if (!current.getAsBoolean()) return;
                    feed = immediate;
                    liveFeed = true;
                    replace(0);
                    replace(4);
                    refreshVisibleCatalog();
                });
            } catch (Exception ignored) {}
            // A failed catalog leaves initialCatalog null and falls through to the remote feed.
            if (!current.getAsBoolean()) return;
            boolean immediateLoaded = initialCatalog != null;
            try {
                JSONObject remoteFeed = api.feed(language);
                if (!current.getAsBoolean()) return;
                // With a catalog, the remote feed is combined with it; without one,
                // CatalogSnapshot.retain merges the remote feed with the old base.
                JSONObject combined = initialCatalog != null
                        ? CatalogSnapshot.combine(remoteFeed, initialCatalog)
                        : CatalogSnapshot.retain(remoteFeed, base);
                // Only a run whose catalog loaded marks the feed as live.
                boolean useLiveCatalog = immediateLoaded;
                ui(() -> {
                    if (!current.getAsBoolean()) return;
                    // Saved per language so savedFeed can show it on the next start.
                    getSharedPreferences(CONTENT_PREFS, MODE_PRIVATE)
                            .edit().putString(language, combined.toString()).apply();
                    feedBusy = false;
                    feed = combined;
                    liveFeed = useLiveCatalog;
                    replace(0);replace(3);replace(4);
                    refreshVisibleCatalog();
                });
            } catch (Exception ignored) {
                // The remote feed failed, so the phase-one result stays. It is saved only when a
                // catalog was loaded; by then feed holds the phase-one combination, since that
                // earlier ui() post ran first on the main thread.
                boolean loadedLive = immediateLoaded;
                JSONObject catalog = initialCatalog;
                ui(() -> {
                    if (!current.getAsBoolean()) return;
                    feedBusy = false;
                    liveFeed = loadedLive;
                    if (catalog != null) {
                        getSharedPreferences(CONTENT_PREFS, MODE_PRIVATE)
                                .edit().putString(language, feed.toString()).apply();
                    }
                    replace(0);replace(3);replace(4);
                    refreshVisibleCatalog();
                });
            }
        });
    }

    /**
     * Footer for storefront lists: the live-content label, or the saved-content label plus the
     * part of generated_at before the T, which is the date part of an ISO timestamp.
     */
    private String feedNote() {
        return t(liveFeed ? "liveContent" : "savedContent")
                + (liveFeed ? "" : " · " + feed.optString("generated_at", "").split("T")[0]);
    }

    private View home() {
        return design().home();
    }

    /**
     * Search field for journal and storefront pages; its public-search tag is what replace() looks
     * for to keep the caret across rebuilds.
     */
    private EditText search() {
        EditText field = new EditText(this);field.setTag("public-search");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setTextLocale(MarketPresentation.locale(lang));
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setSingleLine();field.setHint(t("searchLocal"));
        field.setTextSize(14);field.setTextColor(0xFF211F24);
        field.setHintTextColor(0xFF66636E);field.setPadding(dp(16), dp(10), dp(16), dp(10));
        field.setBackground(round(0xFFFFFFFF, 18));
        return field;
    }

    private View catalog() {
        return design().catalog();
    }

    /**
     * Adapter that runs the action on every text change and ignores the other callbacks.
     */
    private TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {action.run();}
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable text) {}
        };
    }

    void product(JSONObject item) {product(item, "");}

    /**
     * Records the item as viewed before opening its product page.
     */
    void product(JSONObject item, String backLabel) {
        market().viewed(item);
        overlay(ProductScreen.create(this, item, backLabel));
    }

    /**
     * Signed-in members ask through a product conversation in the messenger; everyone else gets
     * the product inquiry screen.
     */
    void inquire(JSONObject item) {
        if (memberSigned()) messenger().open("product", item.optString("url"));
        else ProductScreen.inquiry(this, item);
    }

    void supportFor(JSONObject product) {
        overlay(SupportScreen.create(this, product));
    }

    /**
     * Journal page with a heading, feed note, search field and article cards filtered by a
     * case-insensitive substring match on the title. The query is kept in journalQuery so a
     * rebuilt page starts with it; an empty query matches every article.
     */
    private View journal() {
        LinearLayout page = column(); heading(page, t("journal"));note(page, feedNote());
        EditText search = search();search.setText(journalQuery);
        page.addView(search, new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout list = column();list.setPadding(0, dp(14), 0, 0);page.addView(list);
        Runnable render = () -> {
            list.removeAllViews();String query = search.getText().toString().toLowerCase(Locale.ROOT);
            JSONArray articles = feed.optJSONArray("articles");int shown = 0;
            for (int i = 0; articles != null && i < articles.length(); i++) {
                JSONObject item = articles.optJSONObject(i);
                if (item != null && item.optString("title").toLowerCase(Locale.ROOT).contains(query)) {
                    addCard(list, articleCard(item));shown++;
                }
            }
            if (shown == 0) note(list, t("searchEmpty"));
        };
        render.run();
        search.addTextChangedListener(watcher(() -> {journalQuery = search.getText().toString();render.run();}));
        return scroll(page);
    }

    /**
     * Article card with a 160dp image, title, two-line summary and a read link; tapping anywhere
     * opens the article.
     */
    private View articleCard(JSONObject item) {
        LinearLayout card = card();card.setPadding(0, 0, 0, dp(14));
        card.addView(image(item.optString("image"), 240), new LinearLayout.LayoutParams(-1, dp(160)));
        TextView title = text(item.optString("title"), 18, true);title.setPadding(dp(16), dp(14), dp(16), dp(4));card.addView(title);
        TextView summary = text(item.optString("summary"), 12, false);summary.setTextColor(0xFF66636E);
        summary.setPadding(dp(16), 0, dp(16), dp(10));summary.setMaxLines(2);card.addView(summary);
        TextView action = text(t("readArticle") + "  ›", 12, true);action.setPadding(dp(16), 0, dp(16), 0);card.addView(action);
        card.setOnClickListener(v -> readArticle(item));
        return card;
    }

    /**
     * Opens an article. When the feed is not live and a bundled copy exists, that copy shows
     * directly. Otherwise a loading page appears and the live article is fetched; results apply
     * only while that loading page is still on top and, on success, the language is unchanged. On
     * failure the bundled copy shows with a saved-content notice, or the page gets an error line
     * and retry.
     */
    void readArticle(JSONObject item) {
        String url = item.optString("url");
        JSONObject cached = bundle.optJSONObject("articles").optJSONObject(url);
        if (cached != null && !liveFeed) {article(cached);return;}
        LinearLayout loading = column();
        heading(loading, item.optString("title"));
        note(loading, t("contentLoading"));
        View page = scroll(loading);
        overlay(page);
        String expectedLanguage = lang;
        dataIo.execute(() -> {
            try {
                JSONObject live = api.article(url, expectedLanguage);
                ui(() -> {
                    if (detail == page && expectedLanguage.equals(lang)) article(live, true);
                });
            } catch (Exception ignored) {
                ui(() -> {
                    if (detail != page) return;
                    if (cached != null) {article(cached, true);toast(t("savedContent"));}
                    else {
                        note(loading, t("networkError"));
                        loading.addView(button(t("retry"), true, () -> readArticle(item)));
                    }
                });
            }
        });
    }

    private void article(JSONObject item) {article(item, false);}

    /**
     * Renders an article: save control, title, optional image, blocks typed heading, bullet or
     * paragraph, and a source button. With replace true it takes the loading page's place instead
     * of stacking above it.
     */
    private void article(JSONObject item, boolean replace) {
        LinearLayout page = column();
        NativePages.name(page, NativePageCopy.get(lang, "article"));
        saveButton(page, item, "article");
        heading(page, item.optString("title"));if (!liveFeed) note(page, feedNote());
        if (!item.optString("image").isEmpty()) page.addView(image(item.optString("image"), 320),
                new LinearLayout.LayoutParams(-1, dp(220)));
        note(page, item.optString("image_note"));
        JSONArray blocks = item.optJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);if (block == null) continue;
            boolean heading = block.optString("type").equals("heading");
            TextView paragraph = text((block.optString("type").equals("bullet") ? "• " : "") + block.optString("text"),
                    heading ? 20 : 16, heading);
            paragraph.setTextIsSelectable(true);
            paragraph.setPadding(0, dp(heading ? 18 : 7), 0, dp(7));page.addView(paragraph);
        }
        note(page, "");page.addView(button(t("articleSource"), false,
                () -> openExternal(item.optString("url"))), new LinearLayout.LayoutParams(-1, -2));
        presentOverlay(scroll(page), "", replace);
    }

    /**
     * For URLs matching the fixed catalog image pattern, a width parameter of 360 is appended
     * before loading.
     */
    ImageView image(String url, int width) {
        // Catalog images from the shop's own server can be requested at a reduced width.
        if (url != null && url.matches("https://www\\.shop\\.example/app-market/image\\.php\\?id=[a-f0-9]{32}"))
            url += "&w=360";
        return loadPublicImage(url, width, imageIo);
    }
    /**
     * Product images load on their own three-thread pool, so they do not wait behind list images.
     */
    ImageView productImage(String url, int width) { return loadPublicImage(url, width, detailImageIo); }

    /**
     * Returns an image view at once and fills it later. A cached bitmap is set directly; an empty
     * or non-public URL shows the unavailable state; otherwise the bytes come from
     * PublicImageStore, are decoded downsampled, cached and shown. The view's retry hook reloads
     * on demand.
     */
    private ImageView loadPublicImage(String url, int size, ExecutorService loader) {
        ContentImageView view = new ContentImageView(this, experienceText("imageLoading"));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(round(0xfff6f7fa, 14));
        view.setContentDescription("STOREFRONT");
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
                // The one-element arrays are shared by the load, the retry hook and the callbacks,
                // and all of them run on the main thread.
                if (loading[0] || isFinishing() || isDestroyed()) return;
                loading[0] = true;
                view.missing(experienceText("imageLoading"));
                try {
                    loader.execute(() -> {
                        try {
                            byte[] data = PublicImageStore.load(this, api, url);
                            // A bounds-only decode reads the image size without allocating pixels.
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                            BitmapFactory.Options sample = new BitmapFactory.Options();
                            sample.inSampleSize = 1;
                            // downsample until the longer side fits in 1200 pixels
                            while (Math.max(bounds.outWidth, bounds.outHeight) / sample.inSampleSize > 1200) {
                                // For a 4000x3000 image, 4000/1 and 4000/2 exceed 1200 but 4000/4
                                // = 1000 does not, so the sample size is 4 and the bitmap is
                                // 1000x750.
                                sample.inSampleSize *= 2;
                            }
                            // A null result means the bytes are not a decodable image; throwing
                            // sends it down the failure path.
                            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, sample);
                            if (decoded == null) throw new IOException("Invalid image");
                            // LruCache is synchronized, so the worker can insert directly.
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
                                // A retry asked for during the failed load runs now that loading
                                // is clear.
                                if (retryPending[0]) {
                                    retryPending[0] = false;
                                    view.retryIfMissing();
                                }
                            });
                        }
                    });
                } catch (RejectedExecutionException rejected) {
                    // Once onDestroy has shut the pool down, submissions are rejected; the view
                    // just shows unavailable.
                    loading[0] = false;
                    view.missing(experienceText("imageUnavailable"));
                }
            };
            // A retry during a running load is deferred until that load ends.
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
     * Walks the visible view tree and asks each image view still without a picture to retry;
     * hidden subtrees are skipped.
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
     * Called by ConnectivityWatch when the network returns: rechecks updates with retry, refreshes
     * feed and account, reconnects messaging and retries missing images.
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
     * Loads the analysis session and the served terms. The pair is accepted only when the
     * session's terms_version equals the terms version, a csrf value is present and a photo guide
     * exists; anything else fails like a network error. A new terms version clears consent.
     * Skipped while a check or an upload is running.
     */
    private void refreshService() {
        if (serviceBusy || postBusy) return;
        serviceBusy = true;
        // The session is cleared first, so submit stays disabled until the new one is validated.
        session = null;
        statusKey = "serviceLoading";
        updateAi();
        mediaIo.execute(() -> {
            try {
                JSONObject loadedSession = api.get("https://ai.storefront.example/beta.php?api=session", true);
                JSONObject loadedTerms = api.get("https://www.storefront.example/ai-authentication/ai-terms.json", false);
                if (!loadedSession.optString("terms_version").equals(loadedTerms.optString("version"))
                        || loadedSession.optString("csrf").isEmpty()
                        || loadedSession.optJSONObject("photo_guide") == null) {
                    throw new IOException("Invalid service");
                }
                ui(() -> {
                    // Compares against the terms held before, which start as the bundled copy.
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
                    // The session's enabled flag chooses between the ready and closed status.
                    statusKey = loadedSession.optBoolean("enabled") ? "serviceReady" : "serviceClosed";
                    replace(2);
                });
            } catch (Exception error) {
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
     * Builds the analysis tab: supplement header or intro, step guide, a photo card with camera,
     * pick and video buttons and one preview per photo, the confirm card, the email and consent
     * form, the uncertain-outcome card and history links. Controls are stored in fields so
     * updateAi can toggle them; the screen is rebuilt through replace(2) after every state change.
     */
    private View ai() {
        LinearLayout page = column();
        if (!supplementId.isEmpty()) {
            heading(page, reportCopy("adding"));
            note(page, reportCopy("context"));
            note(page, reportCopy("limit"));
            // A supplement with no photos yet can be abandoned in favour of a new analysis.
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

        // The service card gets refreshService as its retry action.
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
        // selectedCount is a format string with one integer placeholder.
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
                // Frames taken from a video are labelled differently from photos; numbering starts
                // at 1.
                TextView label = text((photo.source.equals("video_frame") ? t("videoFrame") : t("originalPhoto")) + " " + (index + 1), 11, true);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                topLine.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                final int removeAt = index;
                // removeAt is this preview's index at build time; it stays valid because every
                // change to photos rebuilds the screen.
                View remove = InnerControls.icon(this, "close", t("remove"), false, () -> {
                    if (mediaBusy || postBusy) return;
                    photos.remove(removeAt);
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
                // Thumbnails decode at an eighth of each side, so a 4000x3000 JPEG becomes
                // 500x375.
                BitmapFactory.Options sample = new BitmapFactory.Options();
                sample.inSampleSize = 8;
                thumb.setImageBitmap(BitmapFactory.decodeByteArray(photo.jpeg, 0, photo.jpeg.length, sample));
                thumb.setOnClickListener(view -> viewLocalPhoto(photo.jpeg));
                preview.addView(thumb, new LinearLayout.LayoutParams(-1, dp(88)));
                TextView edit = text(PhotoEditCopy.t(lang, "edit"), 12, true);
                edit.setGravity(Gravity.CENTER);
                edit.setMinimumHeight(dp(48));
                edit.setTag("ai-photo-edit-" + index);
                final int editAt = index;
                // Busy state is checked before the editor opens, and the result callback checks
                // again, including that the same photo object is still at that index, since the
                // draft may change while the editor is open. Returning false rejects the edit.
                edit.setOnClickListener(view -> {
                    if (mediaBusy || postBusy || uncertain || editAt >= photos.size()) return;
                    PhotoEditor.open(this, photo.jpeg, edited -> {
                        if (mediaBusy || postBusy || uncertain || editAt >= photos.size()
                                || photos.get(editAt) != photo) return false;
                        // The edited photo keeps its source, seconds and part label, while the
                        // confirm step and consent reset.
                        MediaPreparer.Photo replacement = new MediaPreparer.Photo(
                                edited, photo.source, photo.seconds);
                        replacement.label = photo.label;
                        photos.set(editAt, replacement);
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
                before.setEnabled(!mediaBusy && !postBusy && index > 0);
                after.setEnabled(!mediaBusy && !postBusy && index < photos.size() - 1);
                order.addView(before, new LinearLayout.LayoutParams(0, dp(48), 1));
                order.addView(after, new LinearLayout.LayoutParams(0, dp(48), 1));
                preview.addView(order);
                ArrayList<String> partValues = new ArrayList<String>();
                ArrayList<String> partOptions = new ArrayList<String>();
                // Part choices come from the session's photo guide labels, with a built-in list
                // when there is no session or guide; stored values stay raw while shown options
                // pass through translatedMessage.
                JSONArray raw = session == null || session.optJSONObject("photo_guide") == null
                        ? null : session.optJSONObject("photo_guide").optJSONArray("labels");
                if (raw == null) raw = new JSONArray(Arrays.asList("自动判断", "整体正反面", "品牌标识", "五金", "刻印", "内标/款号", "走线", "拉链", "内衬", "鞋底"));
                for (int item = 0; item < raw.length(); item++) {
                    String value = raw.optString(item);
                    partValues.add(value);
                    partOptions.add(translatedMessage(value));
                }
                Spinner part = new ChoiceControl(this, t("partLabel"),
                        partOptions.toArray(new String[0]));
                part.setTag("ai-photo-part-" + index);
                // An unknown label gives indexOf -1, clamped to the first option.
                part.setSelection(Math.max(0, partValues.indexOf(photo.label)));
                part.setContentDescription(t("partLabel"));
                part.setEnabled(!mediaBusy && !postBusy);
                part.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The label is written onto the photo object itself and saved through the
                        // debounced draft save.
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
            // Clearing the draft asks for confirmation first.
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
        // The photo card shows on the photo step and the form on the confirm step, so the two swap
        // with aiConfirm.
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
        // Continue moves to the confirm step only when there are photos.
        continueButton = button(t("continue"), true, () -> {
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
        // 254 characters at most; send() checks the same bound.
        emailEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
        // Every keystroke updates emailValue, schedules a debounced draft save and re-evaluates
        // the submit button.
        emailEdit.addTextChangedListener(watcher(() -> { emailValue = emailEdit.getText().toString(); scheduleDraft(); updateAi(); }));
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(-1, -2);
        emailParams.topMargin = dp(12); emailParams.bottomMargin = dp(12);
        form.addView(emailEdit, emailParams);
        acceptBox = new CheckBox(this); acceptBox.setText(legal("accept")); acceptBox.setTextSize(12); acceptBox.setTextColor(0xff211f24); acceptBox.setChecked(accepted);
        acceptBox.setOnCheckedChangeListener((button, checked) -> { accepted = checked; updateAi(); });
        trainingBox = new CheckBox(this); trainingBox.setText(legal("training")); trainingBox.setTextSize(12); trainingBox.setTextColor(0xff211f24); trainingBox.setChecked(training);
        // Unchecking consent disables submit at once through updateAi; the training choice only
        // updates the field.
        trainingBox.setOnCheckedChangeListener((button, checked) -> training = checked);
        // Supplements use their own submit label and hide the email and training controls.
        submit = button(supplementId.isEmpty() ? t("submitNative") : reportCopy("submit"), true, this::send);
        submit.setTag("ai-submit");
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
        // Tapping the status line retries the service check when nothing is being prepared or
        // sent.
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
        // The form shows only on the confirm step with photos present.
        form.setVisibility(aiConfirm && !photos.isEmpty() ? View.VISIBLE : View.GONE);
        addCard(page, form);
        // Shown after an uncertain outcome: the user can open report history, verify a supplement,
        // or clear the draft.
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
            // The view-progress button opens the first stored record.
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
     * Recomputes every analysis control from state. Busy means media work, an upload, a draft
     * restore, or an uncertain supplement: && binds tighter than ||, so uncertainty alone counts
     * as busy only in supplement mode. Submit also needs no uncertainty, an enabled session and,
     * for a new analysis, a valid email.
     */
    private void updateAi() {
        // Nothing to update until the analysis screen has been built.
        if (choose == null) return;
        boolean busy = mediaBusy || postBusy || restoringDraft || uncertain && !supplementId.isEmpty();
        // With a limit of 30, picking stays enabled up to 29 photos.
        choose.setEnabled(!busy && photos.size() < photoLimit());
        if (cameraButton != null) cameraButton.setEnabled(!busy && photos.size() < photoLimit());
        if (continueButton != null) continueButton.setEnabled(!busy && !photos.isEmpty());
        videoButton.setEnabled(!busy && photos.size() < photoLimit() && !hasVideo());
        emailEdit.setEnabled(!postBusy && !restoringDraft);
        acceptBox.setEnabled(!postBusy);
        trainingBox.setEnabled(!postBusy);
        submit.setEnabled(!busy && !uncertain && session != null && session.optBoolean("enabled") && (!supplementId.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(emailValue.trim()).matches()));
        // Status priority: restoring draft, then uncertain outcome, then preparing, then the
        // service status.
        status.setText(restoringDraft ? experienceText("restoringDraft") : uncertain ? t("uncertain") : busy ? t("preparing") : serviceStatus());
        // The service card gets the status text, whether work is running, whether the service
        // failed or is closed, and the uncertain flag.
        if (aiService != null) {
            aiService.update(status.getText().toString(),
                    restoringDraft || serviceBusy || mediaBusy || postBusy,
                    statusKey.equals("serviceError") || session != null && !session.optBoolean("enabled"),
                    uncertain);
        }
        photoCount.setText(String.format(Locale.getDefault(), t("selectedCount"), photos.size()));
        for (Button control : new Button[]{choose, cameraButton, continueButton,
                videoButton, submit}) {
            // Disabled buttons are drawn at 45% opacity.
            if (control != null) control.setAlpha(control.isEnabled() ? 1f : .45f);
        }
        refreshActionDock();
    }

    /**
     * Marks a failure to save the blocking draft before an upload; send() turns it into the draft
     * error message rather than a service error.
     */
    private static final class DraftFailure extends IOException {
        DraftFailure(Exception cause) {
            super("Cannot safely preserve pending submission", cause);
        }
    }





    /**
     * Syncs the chrome and bottom bar, then rebuilds the action dock. The dock shows only on the
     * analysis root and holds the current step's button, continue or submit, with a context line
     * above: a hint, the photo count, an email warning, or the status text whenever something
     * blocks sending.
     */
    private void refreshActionDock() {
        refreshChrome();
        if (navigationBar != null) {
            navigationBar.setVisibility(detail == null ? View.VISIBLE : View.GONE);
        }
        if (actionDock == null) {
            return;
        }
        actionDock.removeAllViews();
        boolean visible = selected == 2 && detail == null;
        Button action = aiConfirm ? submit : continueButton;
        actionDock.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible || action == null) {
            return;
        }
        String message;
        if (aiConfirm) {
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
            message = status == null ? t(statusKey) : status.getText().toString();
        }
        TextView context = text(message, 12, false);
        context.setTag("ai-dock-context");
        context.setTextColor(0xFF66636E);
        context.setPadding(0, 0, 0, dp(5));
        actionDock.addView(context, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        // The button belongs to the analysis screen and a view can have only one parent, so it is
        // detached before being added to the dock.
        if (action.getParent() instanceof ViewGroup parent) {
            parent.removeView(action);
        }
        action.setMinimumHeight(dp(50));
        actionDock.addView(action, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the full agreement for the current language; each term is a two-element array of title
     * and body, and the terms version closes the page.
     */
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

    /**
     * Translates a server message through the terms table's messages map, returning it unchanged
     * when no translation exists.
     */
    private String translatedMessage(String key) {
        JSONObject table = terms.optJSONObject(lang);
        JSONObject messages = table == null ? null : table.optJSONObject("messages");
        if (messages == null) return key;
        return messages.optString(key, key);
    }

    /**
     * One video per draft: any video_frame photo disables the video picker.
     */
    private boolean hasVideo() {
        for (MediaPreparer.Photo item : photos) {
            if (item.source.equals("video_frame")) return true;
        }
        return false;
    }

    /**
     * The photo guide's action returns to the analysis tab and opens the photo picker.
     */
    private void photoGuide() {
        PhotoGuidePage.open(this, () -> {
            show(2);
            pick(false);
        });
    }

    /**
     * Opens a picker for photos or one video. Photos use the system photo picker on API 33 and
     * above, limited to the remaining room and the platform maximum; older versions and videos use
     * the document picker, which allows several photos and restricts them to JPEG, PNG and WebP.
     */
    private void pick(boolean video) {
        if (mediaBusy || postBusy || uncertain || photos.size() >= photoLimit()
                || video && hasVideo()) return;
        Intent intent;
        if (!video && Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
            // With a limit of 30 and 27 photos the picker allows 3; the extra is set only above 1,
            // since the photo picker requires a maximum greater than 1.
            int max = Math.min(photoLimit() - photos.size(),
                    MediaStore.getPickImagesMaxLimit());
            if (max > 1) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(video ? "video/*" : "image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !video);
            if (!video) intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"image/jpeg", "image/png", "image/webp"});
        }
        int code = video ? PICK_VIDEO : PICK_PHOTOS;
        try { startActivityForResult(intent, code); }
        catch (ActivityNotFoundException error) {
            toast(t(video ? "badVideo" : "badPhoto"));
        }
    }

    /**
     * Capture target served by this app's content provider, under the package name plus .capture;
     * the result handling deletes capture.jpg from the cache directory afterwards.
     */
    private Uri captureUri() {
        return Uri.parse("content://" + getPackageName()
                + ".capture/capture.jpg");
    }


    /**
     * Starts the camera writing into captureUri; the clip data and grant flags give the camera app
     * read and write access to that URI. capturePending is set before launch so it is saved if the
     * activity is recreated meanwhile.
     */
    private void capture() {
        if (mediaBusy || postBusy || uncertain || photos.size() >= photoLimit()) return;
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, captureUri());
        camera.setClipData(ClipData.newRawUri("capture", captureUri()));
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            capturePending = true;
            startActivityForResult(camera, PICK_CAMERA);
        } catch (ActivityNotFoundException error) {
            capturePending = false;
            toast(t("badPhoto"));
        }
    }

    /**
     * Routes results by request code: profile picture, selling capture and pick, install
     * permission, installer, then media picks, which are prepared on mediaIo and appended to the
     * draft.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == ProfileEditor.PICK) {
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
            // Back from the unknown-sources settings: installs if permission was granted,
            // otherwise explains it is needed.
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
        boolean captured = request == PICK_CAMERA;
        // The camera result always clears the pending flag, whatever the outcome.
        if (captured) capturePending = false;
        if (request != PICK_PHOTOS && request != PICK_VIDEO && !captured) return;
        if (result != RESULT_OK) {
            // A cancelled capture removes the partial cache file.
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
        // An empty result or too many photos is rejected as a whole: with a limit of 30 and 28
        // photos, picking 3 gives 31 and nothing is added. Videos skip this check and pass the
        // remaining room to MediaPreparer.video instead.
        if (uris.isEmpty()
                || request != PICK_VIDEO && photos.size() + uris.size() > photoLimit()) {
            toast(mediaLimitCopy());
            return;
        }
        // Counts concurrent preparations so mediaBusy clears only after the last one.
        mediaJobs++;
        mediaBusy = true;
        updateAi();
        // Room for video frames, measured before preparation starts.
        int videoRoom = photoLimit() - photos.size();
        mediaIo.execute(() -> {
            try {
                ArrayList<MediaPreparer.Photo> prepared = new ArrayList<>();
                if (request == PICK_VIDEO) {
                    prepared.addAll(MediaPreparer.video(this, uris.get(0), videoRoom));
                } else {
                    for (Uri uri : uris) prepared.add(MediaPreparer.photo(this, uri));
                }
                ui(() -> {
                    // Prepared photos are added only on the main thread, so photos is never
                    // touched by workers.
                    photos.addAll(prepared);
                    mediaJobs = Math.max(0, mediaJobs - 1);
                    // Stays busy while a draft restore is still running.
                    mediaBusy = restoringDraft || mediaJobs > 0;
                    persistDraft();
                    replace(2);
                });
            } catch (Exception error) {
                ui(() -> {
                    mediaJobs = Math.max(0, mediaJobs - 1);
                    mediaBusy = restoringDraft || mediaJobs > 0;
                    updateAi();
                    // 831 is PICK_VIDEO.
                    toast(t(request == 831 ? "badVideo" : "badPhoto"));
                });
            } finally {
                // Deleted after success and failure alike.
                if (captured) new File(getCacheDir(), "capture.jpg").delete();
            }
        });
    }

    /**
     * Sends the analysis. New analyses need a ready member account, supplements do not. Consent
     * for the current terms version is collected through ConsentCenter, which calls send() again
     * once accepted. The draft is then saved as blocked on draftIo and awaited for up to 10
     * seconds; if that fails the upload never starts. The outcome goes to showAcceptedUpload or
     * marks the draft uncertain, rejected or failed.
     */
    private void send() {
        if (!supplementId.isEmpty()
                || requireMember(MainActivity.this::showAi)) {
            if (session != null && !ConsentCenter.accepted(this, "analysis",
                    terms.optString("version"))) {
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
            // Checked after consent, so the consent dialog can still open while busy.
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
            // Snapshots taken on the main thread; the worker reads only these copies.
            ArrayList<MediaPreparer.Photo> files = new ArrayList<>(photos);
            boolean advice = training;
            String language = lang;
            // Owner and identity epoch let the accepted result be dropped if the account changes
            // during the upload.
            String owner = memberSigned() ? memberOwner(memberSession) : "";
            int identity = memberIdentityEpoch;
            JSONObject analysisKeyRecord = session;
            // A pending debounced save is cancelled so it cannot land after, and overwrite, the
            // blocked draft saved below.
            draftHandler.removeCallbacks(draftSave);
            mediaIo.execute(() -> {
                // The marker is the blocked draft's time; after acceptance only a draft with this
                // exact time is cleared.
                long marker = System.currentTimeMillis();
                try {
                    try {
                        // The blocked draft is written, with the marker as its time, before
                        // anything is sent, and the upload waits for it.
                        draftIo.submit(() -> {
                            DraftStore.saveAt(getApplicationContext(), email,
                                    DraftStore.snapshot(files), true, true, marker);
                            return null;
                        }).get(10L, TimeUnit.SECONDS);
                    } catch (Exception error) {
                        throw new DraftFailure(error);
                    }
                    // The request uses a copy of the session with a member permit for this owner
                    // added, leaving the shared session untouched.
                    JSONObject requestSession = new JSONObject(
                            analysisKeyRecord.toString());
                    requestSession.put("member_permit", memberApi
                                    .analysisPermit(
                                            analysisKeyRecord.optString(
                                                    "member_challenge"), language, owner));
                    JSONObject answer = api.submit(email, language, advice,
                            requestSession, files);
                    // Both fields are required; getString throws when one is absent, which lands
                    // in the generic error branch.
                    answer.getString("id");
                    answer.getString("receipt");
                    showAcceptedUpload(answer, owner, language, identity, marker);
                } catch (NativeApi.Uncertain error) {
                    ui(() -> {
                        postBusy = false;
                        uncertain = true;
                        persistDraft();
                        updateAi();
                    });
                } catch (NativeApi.Rejected error) {
                    ui(() -> {
                        postBusy = false;
                        persistDraft();
                        updateAi();
                        // member_required has its own copy; other reasons go through the terms
                        // translations, and outside the two Chinese languages an untranslated
                        // reason becomes the generic service error.
                        String copy = error.reason.equals("member_required")
                                ? PremiumCopy.t(lang, "freeMember")
                                : translatedMessage(error.reason);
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
                    // Only a draft save failure sets draftError; other failures show the service
                    // error.
                    final boolean durable = error instanceof DraftFailure;
                    ui(() -> {
                        postBusy = false;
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

    /**
     * Runs on the upload thread after the server accepted a case. It stores the case in local
     * history, records the account link intent for a signed-in owner and schedules alerts; if that
     * succeeds, the blocked draft is cleared only when it is still the one saved before this
     * upload. The UI then clears photos and opens the report, or without a history entry keeps the
     * draft blocked and offers the receipt.
     */
    private void showAcceptedUpload(JSONObject answer, String owner, String language,
                                    int identity, long marker) throws Exception {
        String id = answer.getString("id");
        String nextReceipt = answer.getString("receipt");
        boolean remembered = false;
        try {
            PrivateHistory.add(this, id, nextReceipt);
            int reportCount = PrivateHistory.read(getApplicationContext()).length();
            // History is read on the worker; only the count crosses to the main thread.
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
        // A later draft, saved with a different time, is left in place.
        if (remembered && !draftIo.isShutdown()) {
            draftIo.execute(() -> {
                try {
                    DraftStore.State saved = DraftStore.read(getApplicationContext());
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
            // If the account changed during the upload, the screen is only refreshed and nothing
            // is opened.
            if (identity != memberIdentityEpoch
                    || !owner.equals(memberOwner(memberSession))) {
                updateAi();
                return;
            }
            receipt = nextReceipt;
            // Without a history entry the draft stays, blocked from a second send.
            if (storeSaved) {
                photos.clear();
                emailValue = "";
                aiConfirm = false;
            } else {
                uncertain = true;
            }
            accepted = false;
            training = false;
            persistDraft();
            statusKey = "uploaded";
            replace(2);
            replace(4);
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
        // Retries pending account links for this owner once the case is on record.
        if (remembered && !owner.isEmpty()) {
            syncCaseAccounts(owner, language);
        }
    }

    /**
     * Builds the privacy page address with the current language as a query parameter and the
     * receipt in the fragment.
     */
    private String receiptUrl(String value) {
        return "https://ai.shop.example/privacy.php?lang="
                + lang + "#receipt=" + value;
    }

    /**
     * Language picker, refused while media or an upload is busy. A new choice is saved, clears
     * consent, abandons a running account refresh and pending post-login action, switches to that
     * language's saved feed and rebuilds the window before reloading feed and account.
     */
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
                    if (lang.equals(codes[index])) return;
                    lang = codes[index];
                    LanguagePreferences.save(MainActivity.this, lang);
                    accepted = false;
                    training = false;
                    // Bumping the generation and clearing memberBusy lets refreshMember below
                    // start, while the old run's results are ignored.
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

    /**
     * Overflow sheet: check updates, refresh the current tab (service on analysis, messenger on
     * messages, feed elsewhere) and share the app.
     */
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

    /**
     * Created once; its callback keeps latestUpdate and the badge in step with what the page
     * found.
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

    /**
     * Interactive checks open the update page; background checks force a fresh query only when
     * retrying after connectivity returns.
     */
    private void checkUpdates(boolean interactive, boolean retry) {
        if (interactive) {
            updatesPage().open();
            return;
        }
        backgroundUpdate(retry, retry);
    }

    /**
     * Runs an update check and applies its catalog. A forced check that did not ask to retry later
     * tells an open update page it recovered. A retry-later answer triggers one more forced check,
     * with retry false so it does not repeat, while in the foreground.
     */
    private void backgroundUpdate(boolean force, boolean retry) {
        AppUpdates.check(this, force, (catalog, fresh, retryLater) -> ui(() -> {
            this.latestUpdate = catalog;
            refreshChrome();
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

    /**
     * Opens a URL in another app only if it is a public URL, the privacy page over HTTPS on its
     * own host without user info, or one of the two support contacts. Anything else, or an
     * unparsable URL, shows the network error; when no app can open an allowed URL the fallback
     * runs if given.
     */
    void openExternal(String url, Runnable fallback) {
        try {
            Uri uri = Uri.parse(url);
            boolean publicUrl = NativeApi.publicUrl(url);
            // Besides public URLs, only the privacy page and the support contacts may be opened.
            boolean privacyPage = "https".equals(uri.getScheme()) && "ai.shop.example".equals(uri.getHost())
                    && uri.getUserInfo() == null && "/privacy.php".equals(uri.getPath());
            boolean supportContact = ("mailto".equals(uri.getScheme())
                    && "support@sampleshop.example".equals(uri.getSchemeSpecificPart()))
                    || ("https".equals(uri.getScheme()) && "wa.me".equals(uri.getHost())
                    && uri.getUserInfo() == null && "/85255500100".equals(uri.getPath()));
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
        // onConfigurationChanged is only called for changes the activity handles itself, so a
        // relayout is requested instead of recreating.
        getWindow().getDecorView().requestLayout();
    }

    /**
     * Saves the tab and camera flag for recreation and writes the draft.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("capturePending", capturePending);
        state.putInt("selected", selected);
        persistDraft();
    }

    /**
     * Leaving the foreground stops update ticks, connectivity watching, messenger activity and
     * report polling, leaves an open selling wizard, and saves the draft unless it is still being
     * restored.
     */
    @Override
    protected void onPause() {
        MessageAlerts.foreground(false); updatesForeground = false; updateHandler.removeCallbacks(updateTick); super.onPause();
        if (connectivity != null) connectivity.stop();
        if (chatHub != null) chatHub.pause();
        if (selling != null && detail != null && "selling-wizard".equals(detail.getTag()))
            selling.leave();
        pollHandler.removeCallbacks(pollTask);
        foregroundReports.cancel();
        if (!restoringDraft) persistDraft();
    }

    /**
     * Back in the foreground: an immediate update check plus the five-minute tick, resumed selling
     * transfer, connectivity watch, messenger, push reconciliation, a throttled history sync and
     * an immediate poll for an open report.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updatesForeground = true; checkUpdates(false); updateHandler.removeCallbacks(updateTick); updateHandler.postDelayed(updateTick, 300000L);
        if (selling != null) selling.resumeTransfer();
        // Created once, with recoveredReads as its callback.
        if (connectivity == null)
            connectivity = new ConnectivityWatch(this, this::recoveredReads);
        connectivity.start();
        messenger().resume(); MessageAlerts.foreground(true); HuaweiPushGate.reconcile(this); refreshHistory(false);
        if (!trackingId.isEmpty()) refreshRecord(false);
    }


    /**
     * Closes every page helper, then stops the executors; shutdownNow interrupts running work,
     * while draftIo only stops taking new work so queued draft saves can finish.
     */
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
        draftHandler.removeCallbacks(draftSave);
        draftIo.shutdown();
        images.evictAll();
        photos.clear();
    }

    /**
     * Stops tracking a report: clears the id, invalidates loads in flight and cancels the pending
     * poll and any foreground read.
     */
    private void clearTracking() {
        trackingId = "";
        pollGeneration++;
        pollHandler.removeCallbacks(pollTask);
        foregroundReports.cancel();
    }

    /**
     * Maps a status to its stage label; unknown statuses read as pending.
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

    /**
     * Opens a report by its 32-character hex id: a loading page tagged with the id, then the
     * stored copy, then a server refresh.
     */
    void openRecord(JSONObject record) {
        if (record == null || !record.optString("id").matches("[a-f0-9]{32}")) return;
        presentOverlay(InnerSurface.loading(this, t("reportTitle"),
                "report-detail-loading"), record.optString("id"), false);
        renderRecord();
        refreshRecord(false);
    }

    /**
     * Loads the tracked record from local history off the main thread and shows it, unless
     * tracking moved to another record or was cleared. A record not found shows an unavailable
     * page with retry; an unread report is marked seen for its identity key.
     */
    private void renderRecord() {
        String expectedId = trackingId;
        int generation = pollGeneration;
        if (expectedId.isEmpty()) return;
        reportFileIo.execute(() -> {
            JSONObject loaded = PrivateHistory.find(getApplicationContext(), expectedId);
            ui(() -> {
                if (generation != pollGeneration || !expectedId.equals(trackingId)) return;
                if (!expectedId.equals(loaded.optString("id"))) {
                    LinearLayout missing = InnerSurface.page(this, t("reportTitle"),
                            "report-detail-unavailable");
                    missing.setPadding(dp(16), dp(16), dp(16), dp(16));
                    missing.addView(AppSurfaces.empty(this, "history",
                            productText("missingAccess"), "", t("retry"),
                            this::renderRecord));
                    // Replaces in place, so repeated renders do not fill the back stack.
                    presentOverlay(missing, expectedId, true); return;
                }
                showRecord(loaded); String reportIdentity = ReportUpdateState.key(loaded.optJSONObject("result"));
                if (!reportIdentity.isEmpty() && loaded.optBoolean("report_unread"))
                    reportFileIo.execute(() -> { try { PrivateHistory.seen(getApplicationContext(), expectedId, reportIdentity); } catch (Exception ignored) {} });
            });
        });
    }

    /**
     * Renders a stored report record. A report attached to a pending, queued, analyzing or failed
     * record is ignored. Current-format reports render through ReportV2Cards; older ones list
     * identity, coverage, observations, rule comparisons and photo requests. Pages with a report
     * get a share button and watermark, and the page replaces the current one in place.
     */
    private void showRecord(JSONObject record) {
        LinearLayout content = InnerSurface.page(this, t("reportTitle"), "report-detail-content");
        JSONObject result = record.optJSONObject("result");
        JSONObject report = result == null ? null : result.optJSONObject("report");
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
        // Times are formatted in China time and labelled as such.
        if (record.optLong("time") > 0) note(status,
                ChinaTime.format(record.optLong("time"), "yyyy-MM-dd HH:mm")
                        + " · " + InteriorPages.c(this, "beijingTime"));
        if (!record.optString("sync_error").isEmpty())
            note(status, productText("connection"));
        // An unavailable record offers a tap-to-retry line.
        if (record.optBoolean("unavailable")) {
            TextView retry = text(RefinedCopy.t(lang, "syncRetry"), 12, true);
            retry.setOnClickListener(v -> refreshRecord(true)); status.addView(retry);
        }
        // Active records get an indeterminate bar and three step labels; the middle label depends
        // on whether the status is analyzing.
        if (Arrays.asList("pending", "queued", "analyzing").contains(record.optString("status"))) {
            ProgressBar progress = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    -1, dp(4));
            progressParams.topMargin = dp(16); progressParams.bottomMargin = dp(12);
            status.addView(progress, progressParams);
            LinearLayout steps = new LinearLayout(this);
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
            // Placeholder model values show the generic unknown-model copy.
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
            if (!lang.equals("cn") && !lang.equals("zh"))
                note(content, t("reportOriginalLanguage"));
            JSONObject coverage = report.optJSONObject("coverage");
            // coverageFormat takes three integers: submitted, processed and images with
            // observations.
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
                    // The check value selects the unclear, concern or visible label, with any
                    // reason appended.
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
            // Structured photo guidance takes precedence over the plain requested-photos list.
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
        // A result without a usable report still gets the supplement and revision actions.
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
            // The watermark carries the tracked record id.
            ReportWatermark.apply(content, trackingId);
        }
        View pageView = scroll(content);
        pageView.setBackgroundColor(0xFFF8F6F0);
        pageView.setTag("report-detail");
        presentOverlay(pageView, trackingId, true);
    }

    /**
     * Retries pending account links through CaseAccountSync.retry, passing 4; when links remain
     * pending and a report is open, the report is rendered again.
     */
    private void syncCaseAccounts(String caseId, String orderContent) {
        if (caseId.isEmpty() || dataIo.isShutdown()) return;
        dataIo.execute(() -> {
            int pending = CaseAccountSync.retry(this,
                    caseId, (safeCase, comfort, destination) ->
                            memberApi.linkCase(safeCase, comfort, orderContent, destination), 4);
            if (pending > 0) ui(() -> {
                if (!trackingId.isEmpty()) renderRecord();
            });
        });
    }

    /**
     * Shows the linked account for a bound record. Otherwise a link button appears only for a
     * signed-in member, when the record has no owner or the same owner and a receipt of 64 hex
     * characters. Linking asks for confirmation, records the intent, links on dataIo and
     * re-renders if that report is still open.
     */
    private void addCaseAccountRow(LinearLayout parent, JSONObject item) {
        String binding = item.optString("case_account_state");
        String owner = item.optString("case_account_owner");
        if ("bound".equals(binding)) {
            parent.addView(text(DetailCopy.choose(lang, "所属账号：@", "所屬帳號：@",
                    "Account: @", "Cuenta: @", "Compte : @", "Konto: @") + owner, 12, false));
            return;
        }
        if (!memberSigned()
                || !(owner.isEmpty() || owner.equals(memberOwner(memberSession)))
                || !item.optString("receipt").matches("[a-f0-9]{64}")) {
            return;
        }
        String label = DetailCopy.choose(lang, "关联到当前账号", "關聯到目前帳號",
                "Link to my account", "Vincular a mi cuenta",
                "Associer à mon compte", "Mit Konto verknüpfen");
        Button button = button(label, false, () -> {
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
                                    CaseAccountSync.intend(this, caseId, current);
                                    CaseAccountSync.link(this, caseId, current,
                                            (id, receipt, idempotency) -> memberApi.linkCase(id, receipt,
                                                    language, idempotency));
                                    ui(() -> {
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


    /**
     * Maps a category to its label key; watch becomes watches and anything unknown uses the
     * unknown label.
     */
    private String categoryLabel(String value) {
        String normalized = value.equals("watch") ? "watches" : value;
        List<String> known = Arrays.asList(
                "bags", "shoes", "clothing", "accessories", "watches", "jewelry"
        );
        return t("category_" + (known.contains(normalized) ? normalized : "unknown"));
    }

    /**
     * Unknown comparison statuses read as not visible.
     */
    private String comparisonStatus(String value) {
        List<String> known = Arrays.asList("consistent", "difference", "not_visible", "conflict");
        return t("comparison_" + (known.contains(value) ? value : "not_visible"));
    }

    /**
     * Refreshes the tracked report from the server while in the foreground; results are dropped if
     * tracking or foreground state changed. Success re-renders and polls again after 15 s while
     * the status is active; a failure other than a rejection polls after 30 s, and a rejection
     * stops. Manual refreshes toast the outcome, plus a checking notice when the read actually
     * started.
     */
    private void refreshRecord(boolean manual) {
        String caseId = trackingId;
        if (caseId.isEmpty() || !updatesForeground) return;
        int generation = pollGeneration;
        // Only one poll is ever queued.
        pollHandler.removeCallbacks(pollTask);
        if (foregroundReports.start(
                request -> {
                    JSONObject item = PrivateHistory.find(getApplicationContext(), caseId);
                    return ReportAccess.refresh(getApplicationContext(), api, item, request);
                },
                (refreshed, failure) -> {
                    if (generation != pollGeneration || !caseId.equals(trackingId) || !updatesForeground) return;
                    if (failure != null) {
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
        return stage(item.optString("status", "queued"));
    }

    /**
     * Reads local history, then syncs due records on reportHistoryIo. A run is skipped while one
     * is active, or, unless forced, within 30 seconds of the last start.
     */
    void refreshHistory(boolean force) {
        if (historyBusy) return;
        if (!force && System.currentTimeMillis() - historyChecked < 30_000) return;
        historyBusy = true;
        historyChecked = System.currentTimeMillis();
        reportFileIo.execute(() -> {
            JSONArray history = PrivateHistory.read(getApplicationContext());
            ui(() -> {
                updateReportHistoryCount(history.length());
                reportHistoryIo.execute(() -> syncHistory(history, force));
            });
        });
    }

    /**
     * Refreshes the records ReportSyncPlan selects, passing 20 when forced and 4 otherwise, and
     * stops on interruption. An open history page is reloaded, and forced syncs report whether
     * anything changed.
     */
    private void syncHistory(JSONArray history, boolean force) {
        int changed = 0;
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
                // shutdownNow interrupts the worker; the flag is restored and the sync ends.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ignored) {
                // A failed refresh of a single report is ignored.
            }
        }
        final int updateCount = changed;
        ui(() -> {
            historyBusy = false;
            // The reload keeps the list and its scroll position through keepList.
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

    /**
     * Shows up to eight listing photos, each fetched for the member who owns the listing; a photo
     * is shown and made tappable only if that member is still signed in and the language
     * unchanged.
     */
    private void listingThumbs(LinearLayout parent, JSONObject item) {
        JSONArray ids = item.optJSONArray("photos");
        if (ids == null || ids.length() == 0) return;
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        String owner = memberOwner(memberSession);
        String language = lang;
        // A listing with 11 photos shows 8, each described as photo k of 8.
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
                        if (owner.equals(memberOwner(memberSession))
                                && language.equals(lang)) {
                            image.setImageBitmap(bitmap);
                            image.setOnClickListener(view ->
                                    {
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

    /**
     * Opens a report source only over HTTPS on the default port or 443, with a dotted host name
     * that is not a bare IP, not ending in .local or .internal, and without user info; anything
     * else shows the network error.
     */
    void openSource(String value) {
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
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

    /**
     * Experience copy for the current language, returning the key when it is absent.
     */
    String experienceText(String key) {
        return experienceCopy.optJSONObject(Routes.language(lang)).optString(key, key);
    }

    /**
     * Debounces draft saves to one, 500 ms after the last change, for keystrokes and part labels.
     */
    private void scheduleDraft() {
        if (restoringDraft || isDestroyed()) return;
        draftHandler.removeCallbacks(draftSave);
        draftHandler.postDelayed(draftSave, 500);
    }

    /**
     * Queues a draft save now. Photos, email, step, blocked flag and supplement ids are
     * snapshotted on the main thread; blocked is set while uncertain or uploading, so a restored
     * draft stays blocked. A failure raises draftError and toasts only on the first failure in a
     * row.
     */
    private void persistDraft() {
        if (restoringDraft || draftIo.isShutdown()) return;
        draftHandler.removeCallbacks(draftSave);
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
                    // duplicate holds the flag from before this failure, so repeated failures do
                    // not repeat the toast.
                    boolean duplicate = draftError;
                    draftError = true;
                    if (!duplicate) {
                        toast(experienceText("draftError"));
                    }
                });
            }
        });
    }

    /**
     * Reads the stored draft on draftIo and merges it: photos appended, email, confirm step (only
     * with photos), uncertain flag and supplement ids restored, consent cleared. The flags raised
     * in onCreate clear here, and the tabs showing draft state rebuild.
     */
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
                restoringDraft = false;
                // Media picked during the restore keeps mediaBusy set until it finishes.
                mediaBusy = mediaJobs > 0;
                if (finalState != null) {
                    photos.addAll(finalState.photos);
                    emailValue = finalState.email;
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

    /**
     * Clears the draft after confirmation, in memory and on disk, including supplement and
     * uncertain state; refused while media or an upload is busy.
     */
    private void confirmClearDraft() {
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
                            // The disk clear is queued behind any earlier save on the same single
                            // thread.
                            draftIo.execute(() -> DraftStore.clear(getApplicationContext()));
                            replace(0);
                            replace(2);
                            toast(experienceText("draftCleared"));
                        })
                .show();
    }

    /**
     * Account copy for the current language, falling back to the key.
     */
    String memberText(String key) {
        JSONObject values = memberCopy == null
                ? null : memberCopy.optJSONObject(Routes.language(lang));
        return values == null ? key : values.optString(key, key);
    }

    /**
     * Signed in means a session whose authenticated flag is true; readiness is checked separately
     * where lists or writes need it.
     */
    boolean memberSigned() {
        return memberSession != null && memberSession.optBoolean("authenticated");
    }

    /**
     * Username from a session's profile, or empty with no session or profile; it is the owner key
     * throughout.
     */
    String memberOwner(JSONObject session) {
        JSONObject profile = session == null ? null : session.optJSONObject("profile");
        return profile == null ? "" : profile.optString("username");
    }

    /**
     * Loads the account session, applies it, then reads the request, bookmark and order lists.
     * Both UI steps are dropped if a newer refresh started or the language changed. Lists are read
     * only for an authenticated and ready session; a failed list read leaves the old lists
     * unapplied and raises a warning. A failed session load marks the account offline.
     */
    void refreshMember(boolean manual) {
        // Only one refresh runs; a call while busy is dropped, not queued.
        if (memberBusy) return;
        memberBusy = true;
        int generation = ++memberGeneration;
        String language = lang;
        dataIo.execute(() -> {
            try {
                JSONObject session = memberApi.session(language);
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
                    // Money display and saved library learn the new identity before the tabs
                    // rebuild.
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
                    // A route waiting for this owner can run now that the session is known.
                    applyRoute();
                });
                JSONArray requests = new JSONArray();
                JSONArray saved = new JSONArray();
                JSONArray orders = new JSONArray();
                boolean ready = false;
                boolean warning = false;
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
                    if (finalReady) {
                        memberRequests = finalRequests;
                        memberSaved = finalSaved;
                        memberOrders = finalOrders;
                    }
                    // The owner is recorded with the lists, so a later session for someone else
                    // empties them.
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

    /**
     * Maps a symbol mark to an icon name, defaulting to journal.
     */
    private LinearLayout memberRow(String mark, String title, String detail, Runnable action) {
        String navigationIcon = mark.equals("◌")
                ? "support" : mark.equals("↗") ? "sell"
                : mark.equals("▦") ? "published" : mark.equals("⚙") ? "settings"
                : mark.equals("↻") ? "update" : mark.equals("▤") ? "messages" : "journal";
        return NativePages.row(this, title, detail, navigationIcon, action);
    }

    /**
     * Falls back to the English table when the current language has none.
     */
    String productText(String key) {
        JSONObject values = productCopy.optJSONObject(Routes.language(lang));
        if (values == null) values = productCopy.optJSONObject("en");
        return values.optString(key, key);
    }

    String reportHistoryCountLabel() {
        return reportHistoryCount < 0 ? "—" : String.valueOf(reportHistoryCount);
    }

    /**
     * Rebuilds the account tab only when the count actually changes.
     */
    private void updateReportHistoryCount(int nextCount) {
        if (reportHistoryCount == nextCount) return;
        reportHistoryCount = nextCount;
        replace(4);
    }

    /**
     * Account tab root; the saved count is the account's bookmarks when signed in (-1 until lists
     * load) and the local saved items otherwise.
     */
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
     * True only for a signed-in, ready account. Otherwise explains why: signing out; account not
     * ready or offline, both followed by a refresh; or not signed in, which opens sign-in and
     * keeps destination to run after a successful login.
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
        if (profileEditor != null) {
            profileEditor.close();
        }
        profileEditor = new ProfileEditor(this);
        profileEditor.open();
    }

  /**
   * Site root and member-center path; sign-in bodies send them joined with the language as
   * referurl, and settings opens the platform rules under the root.
   */
  private static final String BASE = "https://www.shop.example";
  private static final String API = "/app-api/member-center.php?lang=";


  /**
   * Settings page as a detail overlay: account rows (profile when signed in, language, display
   * currency), service rows, a device row to clear the draft, and, when signed in, a sign-out
   * button that confirms first.
   */
  void memberSettings() {
    LinearLayout page = column();
    page.setBackgroundColor(0xfff8f6f0);
    heading(page, NativePageCopy.get(lang, "settings"));
    InteriorPages.section(this,page,InteriorPages.c(this,"account"));LinearLayout account=InteriorPages.rows(this);
    if (memberSigned()) { account.addView(MaisonSettings.row(this,PlatformCopy.get(lang,"profile"),"@"+memberSession.optJSONObject("profile").optString("username"),"settings-profile",this::editProfile));NativePages.divider(this,account); }
    // Any code other than the five named ones shows Español.
    String currentLang=LanguagePreferences.read(this);String langName=currentLang.equals("zh")?"繁體中文":currentLang.equals("cn")?"简体中文":currentLang.equals("en")?"English":currentLang.equals("fr")?"Français":currentLang.equals("de")?"Deutsch":"Español"; account.addView(MaisonSettings.row(this,t("language"),langName,"settings-language",this::languages));NativePages.divider(this,account);
    account.addView(MaisonSettings.row(this,DisplayMoney.copy(lang,"显示货币","顯示貨幣","Display currency","Moneda","Devise","Währung"),DisplayMoney.preferred(this),"settings-currency",()->DisplayMoney.sheet(this)));
    addCard(page,account);
    InteriorPages.section(this,page,InteriorPages.c(this,"services"));LinearLayout services=InteriorPages.rows(this);services.addView(MaisonSettings.row(this,RefinedCopy.t(lang,"notify"),"","settings-notifications",()->MessageAlerts.settings(this)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,memberText("contactSupport"),"","settings-support",this::memberSupport));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,RefinedCopy.t(lang,"privacy"),"","settings-privacy",()->LegalCenter.show(this)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,DetailCopy.choose(lang,"平台规则与交易指南","平台規則與交易指南","Platform rules & trading guide","Normas y guía de compra","Règles et guide des transactions","Plattformregeln und Handelsleitfaden"),"","settings-platform-rules",()->openExternal(BASE+"/platform-governance/?lang="+lang,null)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,ConditionGuide.title(this),"N · NS/S · SA/A · AB/B · BC/C","settings-condition-standard",()->ConditionGuide.show(this)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,CompanyIdentity.title(this),CompanyIdentity.operator(this),"settings-brand-identity",()->CompanyIdentity.show(this)));
    NativePages.divider(this,services);services.addView(MaisonSettings.row(this,t("checkUpdates"),"v0.31.15","settings-update",()->{checkUpdates(true);}));
    addCard(page,services);
    InteriorPages.section(this,page,InteriorPages.c(this,"device"));LinearLayout device=InteriorPages.rows(this);device.addView(MaisonSettings.row(this,experienceText("clearDraft"),"","settings-clear-draft",this::confirmClearDraft));
    addCard(page,device);note(page,InteriorPages.c(this,"draftHint"));
    if (memberSigned()) { Button logout=button(memberText("logout"),false,()->new AppDialogs.Builder(this).destructive()
        .setMessage(memberText("logout")+"?").setNegativeButton(t("cancel"),null)
        .setPositiveButton(memberText("logout"),(d,w)->memberLogout()).show()); logout.setTextColor(0xffbd3529); page.addView(logout); }
    View view=scroll(page);view.setBackgroundColor(0xfff8f6f0);view.setTag("native-settings");overlay(view);
  }
  /**
   * Signs out; refused during a listing transfer or a sign-out already running. Messaging, alerts
   * and the selling wizard close at once and the identity epoch moves on, so account requests in
   * flight ignore their results. The server call runs on dataIo; the UI then resets account state,
   * shows the account tab and starts a fresh session load.
   */
  private void memberLogout() {
    if (ListingTransfer.active()) { toast(WorkflowCopy.t(lang,"processing")); return; }
    if (signingOut) return;
    if (chatHub != null){chatHub.close();chatHub=null;}
    MessageAlerts.logout(this);updateMessageBadge(0);if(selling!=null){selling.close();selling=null;}
    signingOut=true;memberIdentityEpoch++;if(savedLibrary!=null)savedLibrary.identityChanged();memberGeneration++;memberBusy=false;
    String requestLang=lang; toast(experienceText("signingOut"));
    // memberApi.clear() runs whether or not the server call succeeded; the toast tells which case
    // happened.
    dataIo.execute(()->{boolean ok;try{memberApi.write("logout",new JSONObject(),requestLang);ok=true;}catch(Exception e){ok=false;}finally{memberApi.clear();}final boolean result=ok;
      ui(()->{signingOut=false;memberSession=null;memberOffline=false;memberDataReady=false;memberSnapshotOwner="";memberRequests=new JSONArray();memberSaved=new JSONArray();memberOrders=new JSONArray();afterLogin=null;show(4);replace(4);replace(3);toast(experienceText(result?"signedOut":"signedOutLocal"));refreshMember(false);});});
  }
  /**
   * Account form field styled like the studio fields; inside a password row it is transparent with
   * 62dp of right padding.
   */
  EditText memberField(LinearLayout layout,String label,boolean password,int wrap){
    EditText input=AccountControls.field(this,layout,label,password,wrap);
    StudioUi.field(input);if(input.getParent() instanceof AccountControls.PasswordRow){input.setBackgroundColor(Color.TRANSPARENT);input.setPadding(dp(13),dp(12),dp(62),dp(12));}
    input.setTextLocale(MarketPresentation.locale(lang)); return input;
  }
  // The open sign-in form and its handlers, which the form's buttons call through the methods below.
  private AccountAuthForm authForm;
  private Runnable authRetry, authSendCode, authSubmit;
  /**
   * These entry points act only for the form currently open, so buttons of an older form do
   * nothing.
   */
  void checkSession(){if(authForm!=null)authRetry.run();}
  void sendEmailCode(AccountAuthForm form){if(form==authForm&&form.sendCode!=null)authSendCode.run();}
  void loginAccount(AccountAuthForm form){if(form==authForm)authSubmit.run();}
  void registerAccount(AccountAuthForm form){if(form==authForm)authSubmit.run();}
  void showAccountForm(boolean register){memberAuth(register);}

  /**
   * Builds and opens the sign-in or registration form. Its state lives in one-element arrays
   * shared by the lambdas: status is the server's authentication status, busy a request in flight,
   * awaiting an unconfirmed outcome, pendingApproval a registration waiting for approval. The form
   * first checks status, which may reveal a session or require a captcha; submit validates, bumps
   * the identity epoch and authenticates on dataIo.
   */
  void memberAuth(boolean register){
    if(signingOut){toast(experienceText("signingOut"));return;}
    String authLang=lang;
    AccountAuthForm form=new AccountAuthForm(this,register);View page=form.root;JSONObject[] status={null}; boolean[] busy={false};AccountAuthForm controls=form;boolean[] awaiting={false};
    boolean[] pendingApproval={false};String[] pendingIdentity={""};int[] authEpoch={-1};
    // Enables controls from state: nothing is editable while busy or awaiting, and submit and
    // send-code also need native sign-in support; the mode button offers returning to the account,
    // retrying sign-in, or switching between sign-in and register.
    Runnable syncControls=()->{boolean supported=status[0]!=null&&status[0].optBoolean("native_auth_supported");
      controls.editable(!busy[0]&&!awaiting[0]);controls.go.setEnabled(supported&&!busy[0]&&!awaiting[0]);
      controls.mode.setEnabled(!busy[0]);
      controls.support.setEnabled(!busy[0]);
      controls.privacy.setEnabled(!busy[0]);
      if(controls.sendCode!=null)controls.sendCode.setEnabled(supported&&!busy[0]&&!awaiting[0]&&!controls.codeCooling);
      controls.mode.setText(awaiting[0]&&!register?(status[0]!=null&&status[0].optBoolean("authenticated")?AccountAuthForm.copy(authLang,"returnAccount"):AccountAuthForm.copy(authLang,"tryLogin")):memberText(register?"login":"register"));};
    // Applies a session: resets cached lists and, when authenticated, wipes form secrets, returns
    // to the account tab if this form is still on top in the same language, runs the saved
    // post-login action for a ready account, and starts a full account refresh.
    Consumer<JSONObject> show=session->{memberSession=session;DisplayMoney.refresh(this);if(savedLibrary!=null)savedLibrary.identityChanged();memberOffline=false;memberDataReady=false;memberSnapshotOwner="";memberRequests=new JSONArray();memberSaved=new JSONArray();memberOrders=new JSONArray();
      if(session.optBoolean("authenticated")){controls.clearSecrets();Runnable next=afterLogin;afterLogin=null;if(detail==page&&authLang.equals(lang)){show(4);replace(4);if(next!=null&&session.optBoolean("ready"))next.run();}refreshMember(false);}};
    // Fetches a captcha for this mode and shows it only if the form is still open in the same
    // language.
    Runnable captcha=()->dataIo.execute(()->{try{byte[] png=memberApi.captcha(register,authLang);Bitmap image=BitmapFactory.decodeByteArray(png,0,png.length);
      ui(()->{if(detail==page&&authLang.equals(lang))controls.captchaImage.setImageBitmap(image);});}catch(Exception error){ui(()->{if(detail==page&&authLang.equals(lang))controls.status(memberText("accountError"),true,false);});}});
    controls.captchaImage.setOnClickListener(v->{if(!busy[0]&&!awaiting[0])captcha.run();});

    // Initial status check: an existing session is applied at once; otherwise the form learns
    // whether native sign-in is supported and whether a captcha is required, loading one if so.
    Runnable checkAuthenticationStatus=()->{status[0]=null;syncControls.run();controls.retry.setVisibility(View.GONE);controls.status(t("preparing"),false,true);
      dataIo.execute(()->{try{JSONObject next=memberApi.authenticationStatus(authLang);
        ui(()->{if(detail==page&&authLang.equals(lang)){status[0]=next;if(next.optBoolean("authenticated"))show.accept(next);else{boolean supported=next.optBoolean("native_auth_supported");syncControls.run();controls.status(supported?"":memberText("accountError"),!supported,false);if(!supported)controls.retry.setVisibility(View.VISIBLE);controls.captchaBox.setVisibility(next.optBoolean(register?"captcha_reg":"captcha_login")?View.VISIBLE:View.GONE);if(controls.captchaBox.getVisibility()==View.VISIBLE)captcha.run();}}});
        }catch(Exception error){ui(()->{if(detail==page&&authLang.equals(lang)){controls.status(memberText("accountError"),true,false);controls.retry.setVisibility(View.VISIBLE);syncControls.run();}});}});};
    // Re-checks a submitted sign-in or registration whose outcome the server has not confirmed yet.
    Runnable confirmAuthentication=()->{if(busy[0])return;int generation=authEpoch[0];busy[0]=true;syncControls.run();controls.retry.setVisibility(View.GONE);controls.status(t("preparing"),false,true);
      // The epoch taken at submit is compared afterwards, so a newer submit or a sign-out makes
      // this check ignore its answer.
      dataIo.execute(()->{try{JSONObject next=memberApi.authenticationStatus(authLang);
        ui(()->{busy[0]=false;if(generation!=memberIdentityEpoch)return;status[0]=next;if(next.optBoolean("authenticated")){awaiting[0]=false;show.accept(next);return;}
          if(detail==page&&authLang.equals(lang)){syncControls.run();controls.status(pendingApproval[0]?memberText("pendingApproval"):AccountAuthForm.copy(authLang,"unconfirmed"),true,false);controls.retry.setText(AccountAuthForm.copy(authLang,"check"));controls.retry.setVisibility(pendingApproval[0]?View.GONE:View.VISIBLE);}});
        }catch(Exception error){ui(()->{busy[0]=false;if(generation==memberIdentityEpoch&&detail==page&&authLang.equals(lang)){controls.status(memberMessage(error),true,false);controls.retry.setVisibility(View.VISIBLE);syncControls.run();}});}});};
    // The retry button confirms a pending outcome or repeats the status check.
    authForm=form;authRetry=()->{if(awaiting[0])confirmAuthentication.run();else checkAuthenticationStatus.run();};
    // While awaiting a sign-in, the mode button returns to the account if the server shows a
    // session, or else clears the attempt so the password can be entered again; otherwise it
    // reopens the form in the other mode, carrying a pending registration identity over.
    controls.mode.setOnClickListener(v->{if(busy[0])return;if(awaiting[0]&&!register&&status[0]!=null&&status[0].optBoolean("authenticated")){controls.clearSecrets();afterLogin=null;show(4);refreshMember(true);return;}
      if(awaiting[0]&&!register){awaiting[0]=false;pendingApproval[0]=false;controls.clearSecrets();controls.retry.setVisibility(View.GONE);controls.retry.setText(experienceText("retryConnection"));syncControls.run();controls.status(AccountAuthForm.copy(authLang,"reenter"),false,false);controls.password.requestFocus();return;}
      String identity=awaiting[0]&&register?pendingIdentity[0]:"";controls.clearSecrets();memberAuth(!register);if(!identity.isEmpty()&&detail!=null){View replacement=detail.findViewWithTag("auth-identity");if(replacement instanceof EditText)((EditText)replacement).setText(identity);}});
    // Sends an email code: needs a valid email, then starts a 60-second cooldown before the
    // request. A failure ends the cooldown early, except when delivery is unconfirmed, which keeps
    // it running.
    authSendCode=()->{if(busy[0]||awaiting[0]||status[0]==null||!status[0].optBoolean("native_auth_supported")||controls.codeCooling)return;
      String mail=controls.mail.getText().toString().trim();if(!Patterns.EMAIL_ADDRESS.matcher(mail).matches()){controls.mail.setError(t("invalidForm"));controls.mail.requestFocus();return;}
      // onTick rounds up to whole seconds: 59,400 ms left shows 60s and 1,001 ms shows 2s.
      controls.sendCode.setEnabled(false);controls.codeCooling=true;controls.code.setText("");CountDownTimer cooldown=new CountDownTimer(60000,1000){@Override public void onTick(long left){controls.sendCode.setText(((left+999)/1000)+"s");}
        @Override public void onFinish(){controls.codeCooling=false;controls.sendCode.setText(memberText("sendCode"));syncControls.run();}}.start();
      dataIo.execute(()->{try{memberApi.sendCode(mail,authLang);ui(()->{if(detail==page&&authLang.equals(lang))toast(memberText("sentCode"));});}
        catch(Exception error){ui(()->{boolean unknown=error instanceof AccountApi.DeliveryUnconfirmed;if(!unknown){cooldown.cancel();controls.codeCooling=false;controls.sendCode.setText(memberText("sendCode"));}syncControls.run();if(detail==page&&authLang.equals(lang))controls.status(unknown?AccountAuthForm.copy(authLang,"codeUnconfirmed"):memberMessage(error),true,false);});}});};

    // Validates and submits. Identity and a non-blank password are required; registration also
    // needs accepted terms, matching passwords, a valid email and a 4 to 8 digit code, and a
    // visible captcha must be filled in.
    Runnable submit=()->{if(busy[0]||awaiting[0]||status[0]==null||!status[0].optBoolean("native_auth_supported"))return;
      String identity=controls.identity.getText().toString().trim(),password=controls.password.getText().toString();
      if(identity.isEmpty()){controls.identity.setError(t("invalidForm"));controls.identity.requestFocus();return;}
      if(password.trim().isEmpty()){controls.password.setError(t("invalidForm"));controls.password.requestFocus();return;}
      if(register&&(!controls.accept.isChecked()||!password.equals(controls.repeat.getText().toString())||
          !Patterns.EMAIL_ADDRESS.matcher(controls.mail.getText().toString().trim()).matches()||
          !controls.code.getText().toString().matches("[0-9]{4,8}"))){controls.status(t("invalidForm"),true,false);return;}
      if(controls.captchaBox.getVisibility()==View.VISIBLE&&controls.captcha.getText().toString().trim().isEmpty()){controls.captcha.setError(t("invalidForm"));controls.captcha.requestFocus();return;}
      // The submit takes a new identity epoch and invalidates any running account refresh, so only
      // its own answer can change the session.
      String captchaText=controls.captcha.getText().toString().trim(),mail=controls.mail==null?"":controls.mail.getText().toString().trim(),
          emailCode=controls.code!=null?controls.code.getText().toString():"";int generation=++memberIdentityEpoch;authEpoch[0]=generation;pendingIdentity[0]=identity;memberGeneration++;memberBusy=false;
      busy[0]=true;hideKeyboard();syncControls.run();controls.retry.setVisibility(View.GONE);controls.status(t("preparing"),false,true);
      // Registration adds the repeated password, the email and the email code to the sign-in body.
      dataIo.execute(()->{try{JSONObject body=new JSONObject().put("username",identity).put("password",password)
            .put("vertify",captchaText).put("website","website").put("referurl",BASE+API+authLang);
          if(register)body.put("password2",password).put("users_[email_2]",mail).put("users_[email_2_code]",emailCode);
          JSONObject session=memberApi.authenticate(register,body,authLang);
          // An unauthenticated answer means the outcome is unconfirmed or awaiting approval:
          // secrets are cleared and a check button offered unless approval is pending. On error,
          // an unconfirmed authentication or session owner change also counts as awaiting; other
          // errors show their message and refresh a visible captcha.
          ui(()->{if(generation!=memberIdentityEpoch)return;busy[0]=false;if(session.optBoolean("authenticated"))show.accept(session);else if(detail==page&&authLang.equals(lang)){pendingApproval[0]=session.optBoolean("registration_pending");awaiting[0]=true;controls.clearSecrets();syncControls.run();controls.status(pendingApproval[0]?memberText("pendingApproval"):AccountAuthForm.copy(authLang,"unconfirmed"),true,false);controls.retry.setText(AccountAuthForm.copy(authLang,"check"));controls.retry.setVisibility(pendingApproval[0]?View.GONE:View.VISIBLE);}});
        }catch(Exception error){ui(()->{if(detail==page&&authLang.equals(lang)&&generation==memberIdentityEpoch){busy[0]=false;if(error instanceof AccountApi.AuthUnconfirmed||(error instanceof NativeApi.Rejected&&((NativeApi.Rejected)error).reason.equals("session_owner_changed"))){awaiting[0]=true;controls.status(AccountAuthForm.copy(authLang,"unconfirmed"),true,false);controls.retry.setText(AccountAuthForm.copy(authLang,"check"));controls.retry.setVisibility(View.VISIBLE);}else{controls.status(memberMessage(error),true,false);if(controls.captchaBox.getVisibility()==View.VISIBLE)captcha.run();}syncControls.run();}});}});};
    authSubmit=submit;
    // On sign-in the keyboard's done action submits from the password field; the email code field
    // submits in both modes.
    controls.password.setOnEditorActionListener((v,a,e)->{if(!register&&a==EditorInfo.IME_ACTION_DONE){controls.go.performClick();return true;}return false;});
    if(controls.code!=null)controls.code.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_DONE){controls.go.performClick();return true;}return false;});
    overlay(page); checkAuthenticationStatus.run();
  }

    /**
     * Checks authentication status once for an open form and passes it to onMatch when it matches
     * the expected owner, strictly or not. The active, finished and pending flags guard against
     * overlapping checks; results are dropped if the form, language or identity epoch changed, and
     * afterAttempt runs before and after so the caller can resync its controls.
     */
    private void runMemberAuth(boolean[] active, boolean[] finished, boolean[] pending, Runnable afterAttempt,
            AccountAuthForm form, int[] epochRef, String requestLang, View requestView, JSONObject[] results,
            String[] expectedOwner, boolean strict, Consumer onMatch) {
        if (!active[0] || finished[0] || pending[0]) return;
        pending[0] = true;
        afterAttempt.run();
        form.retry.setEnabled(false);
        form.status(t("preparing"), false, true);
        int epoch = epochRef[0];
        dataIo.execute(() -> {
            try {
                JSONObject status = memberApi.authenticationStatus(requestLang);
                ui(() -> {
                    if (detail != requestView || !requestLang.equals(lang) || epoch != memberIdentityEpoch) return;
                    pending[0] = false;
                    results[0] = status;
                    form.retry.setEnabled(true);
                    afterAttempt.run();
                    if (AccountApi.matchesAuthentication(status, expectedOwner[0], strict)) {
                        onMatch.accept(status);
                    } else {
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

    /**
     * Turns an account error into copy. Known reason codes map to fixed messages; a free-text
     * reason under 300 characters has HTML tags removed and is shown as is in Chinese or when pure
     * ASCII, else translated or replaced by the generic input message. Everything else is the
     * generic account error.
     */
    String memberMessage(Exception e) {
        if (e instanceof NativeApi.Rejected) {
            String reason = ((NativeApi.Rejected) e).reason;
            if (reason.startsWith("invalid_") || reason.equals("photo_already_used")) return experienceText("inputRejected");
            if (reason.equals("photo_required")) return productText("photoRequired");
            if (reason.equals("request_unavailable")) return memberText("uncertainRequest");
            if (reason.equals("login_required") || reason.equals("session_expired")) return memberText("loginRequired");
            // Reason codes matching [a-z_]+ are never shown raw: quota_exceeded matches, skips
            // this branch and ends as the account error.
            if (!reason.matches("[a-z_]+") && reason.length() < 300) {
                String clean = reason.replaceAll("<[^>]*>", "");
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
     * Opens report history. Without keepList, or when another page is on top, a loading page is
     * pushed first; the list is read off the main thread and shown only if no newer load started,
     * the same page is on top and the language is unchanged. A fresh open also starts a throttled
     * sync.
     */
    private void memberHistory(boolean keepList) {
        boolean sameContent = detail != null && "private-history".equals(detail.getTag());
        if (!keepList || !sameContent) overlay(InnerSurface.loading(this, ExperienceCopy.t(lang, "myReports"), "private-history-loading"));
        View shownDetail = detail;
        String requestLang = lang;
        String requestFilter = historyFilter;
        int requestGeneration = ++historyViewGeneration;
        reportFileIo.execute(() -> {
            JSONArray records = PrivateHistory.read(getApplicationContext());
            ui(() -> {
                if (requestGeneration != historyViewGeneration || detail != shownDetail || !requestLang.equals(lang)) return;
                updateReportHistoryCount(records.length());
                displayReportHistory(records, requestFilter);
                if (!keepList) refreshHistory(false);
            });
        });
    }

    /**
     * Shows history with the given filter, replacing the current page in place. With the same
     * filter the first visible row and its offset carry over; a changed filter starts at the top.
     */
    private void displayReportHistory(JSONArray records, String requestFilter) {
        if (detail == null) return;
        ListView oldList = (ListView) detail.findViewWithTag("report-history-list");
        boolean sameFilter = requestFilter.equals(detail.getTag(R.id.report_history_filter));
        int position = sameFilter && oldList != null ? oldList.getFirstVisiblePosition() : 0;
        // Offset of the first row below the list padding, so setSelectionFromTop restores the
        // exact pixel position.
        int offset = sameFilter && oldList != null && oldList.getChildCount() > 0 ? oldList.getChildAt(0).getTop() - oldList.getPaddingTop() : 0;
        View page = ExperienceScreens.history(this, records, requestFilter, filter -> {
            if (filter.equals(historyFilter)) return;
            historyFilter = filter;
            historyViewGeneration++;
            displayReportHistory(records, filter);
        }, () -> refreshHistory(true), this::openRecord, this::recordState, this::confirmClearReports);
        page.setTag(R.id.report_history_filter, requestFilter);
        replaceOverlay(page);
        ListView newList = (ListView) page.findViewWithTag("report-history-list");
        if (sameFilter && newList != null && position < newList.getCount()) newList.setSelectionFromTop(position, offset);
    }

    /**
     * Clears all local report history after confirmation; an open history page shows loading, then
     * the empty list with the filter reset to all.
     */
    private void confirmClearReports() {
        new AppDialogs.Builder(this).destructive()
            .setMessage(t("clearHistoryNote"))
            .setNegativeButton(t("cancel"), null)
            .setPositiveButton(t("clearHistory"), (dialog, button) -> {
                boolean cleared = detail != null && "private-history".equals(detail.getTag());
                if (cleared) replaceOverlay(InnerSurface.loading(this, ExperienceCopy.t(lang, "myReports"), "private-history-loading"));
                View shownDetail = detail;
                boolean shouldShowCleared = cleared;
                reportFileIo.execute(() -> {
                    PrivateHistory.clear(getApplicationContext());
                    JSONArray records = PrivateHistory.read(getApplicationContext());
                    ui(() -> {
                        updateReportHistoryCount(records.length());
                        if (shouldShowCleared && detail == shownDetail) {
                            historyFilter = "all";
                            displayReportHistory(records, historyFilter);
                        }
                    });
                });
            }).show();
    }

    void memberList(String kind) { memberList(kind, false); }

    /**
     * Opens the account's requests or orders. It needs a ready account, or runs after login. The
     * page shows at once with a status line and the list is read on dataIo; results are dropped if
     * another page is on top, the language changed or the identity epoch moved. keepPage replaces
     * the current page, for refresh and retry.
     */
    void memberList(String kind, boolean keepPage) {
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
                        // An empty requests list may still show recent local submission receipts;
                        // only with none does the empty state appear.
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
                            int orderStatus = record.optInt("status", -100);
                            // Order statuses -1 to 4 have their own labels; anything else,
                            // including the default -100 for an absent status, uses the other
                            // label.
                            TextView statusView = InteriorPages.status(this, memberText("order_" + (orderStatus >= -1 && orderStatus <= 4 ? orderStatus : "other")), "");
                            LinearLayout.LayoutParams badgeSize = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            badgeSize.topMargin = dp(7); row.addView(statusView, badgeSize);
                            // Order times are in seconds and converted to milliseconds.
                            if (record.optLong("time") > 0) note(row, ChinaTime.millis(record.optLong("time") * 1000));
                        } else renderMemberRequest(row, record, view, requestLang, requestEpoch);
                        addCard(page, row);
                    }
                });
            } catch (Exception error) {
                ui(() -> {
                    if (detail != view || !requestLang.equals(lang) || requestEpoch != memberIdentityEpoch) return;
                    status.setText(memberMessage(error));
                    page.addView(button(experienceText("listRetry"), true, () -> memberList(kind, true)));
                });
            }
        });
    }

    /**
     * Renders one request row: title, a withdraw menu unless withdrawn or rejected, type, status,
     * photos, notes, review notes, and actions for public photo consent, editing sales and
     * contacting about open requests.
     */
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
        if (!closed && !record.optString("status").equals("rejected")) {
            View[] more = new View[1];
            more[0] = InnerControls.icon(this, "more", t("more"), false, () -> {});
            more[0].setOnClickListener(action -> new AppDialogs.Builder(this)
                .setItems(new String[]{memberText("withdraw")}, (dialog, selected) -> new AppDialogs.Builder(this).destructive()
                    .setMessage(memberText("withdrawConfirm")).setNegativeButton(t("cancel"), null)
                    .setPositiveButton(memberText("withdraw"), (confirmDialog, confirmButton) -> {
                        // The menu is disabled once withdrawal starts, so it cannot be sent a
                        // second time from this row.
                        more[0].setEnabled(false); memberWithdraw(record.optString("id"), root, requestLang, requestEpoch);
                    }).show()).show());
            more[0].setTag("request-actions-" + record.optString("id"));
            top.addView(more[0], new LinearLayout.LayoutParams(dp(48), dp(44)));
        }
        row.addView(top);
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
        // Public photo consent is asked only for sales whose allow_public_photos is not 1 and that
        // are neither withdrawn nor rejected.
        if (sale && details != null && !details.optString("allow_public_photos").equals("1")
                && !Arrays.asList("withdrawn", "rejected").contains(record.optString("status"))) {
            Button consent = button(PlatformCopy.get(lang, "publicConsent"), false, () -> authorizeListing(record.optString("id")));
            InteriorPages.action(consent); InteriorPages.gap(this, row, consent, 8);
        }
        Button edit = sale ? button(WorkflowCopy.t(lang, "edit"), false,
            () -> MerchantTools.edit(this, record.optString("id"), false)) : null;
        Button contact = closed ? null : button(messengerText("contactRequest"), false,
            () -> messenger().open("request", record.optString("id")));
        // Two actions share a row; a single one is added alone.
        if (edit != null) InteriorPages.action(edit); if (contact != null) InteriorPages.action(contact);
        if (edit != null && contact != null) InteriorPages.gap(this, row, InnerControls.actions(this, edit, contact), 8);
        else if (edit != null || contact != null) InteriorPages.gap(this, row, edit == null ? contact : edit, 8);
    }

    /**
     * Confirms and sends public photo consent for a listing as the current owner; the list reloads
     * only if that owner and language still apply.
     */
    private void authorizeListing(String id) {
        String owner = memberOwner(memberSession); String requestLang = lang;
        new AppDialogs.Builder(this).setTitle(PlatformCopy.get(lang, "workbench"))
            .setMessage(PlatformCopy.get(lang, "publicConsent") + "\n" + PlatformCopy.get(lang, "review"))
            .setNegativeButton(t("cancel"), null)
            .setPositiveButton(messengerText("agree"), (dialog, which) -> dataIo.execute(() -> {
                try {
                    memberApi.platformWrite("authorize_request", new JSONObject().put("id", id).put("confirmed", "1"), requestLang, owner);
                    ui(() -> { if (owner.equals(memberOwner(memberSession)) && requestLang.equals(lang)) memberList("requests", true); });
                } catch (Exception error) { ui(() -> toast(memberMessage(error))); }
            })).show();
    }

    /**
     * Withdraws a request, then reloads the list if its page is still on top and refreshes the
     * account; an error also reloads the list, which restores the disabled menu.
     */
    private void memberWithdraw(String id, View root, String requestLang, int requestEpoch) {
        dataIo.execute(() -> {
            try {
                memberApi.write("withdraw", new JSONObject().put("id", id), requestLang);
                ui(() -> {
                    if (requestEpoch != memberIdentityEpoch) return;
                    if (detail == root && requestLang.equals(lang)) memberList("requests", true);
                    refreshMember(false);
                });
            } catch (Exception error) {
                ui(() -> { if (detail == root && requestEpoch == memberIdentityEpoch) { toast(memberMessage(error)); memberList("requests", true); } });
            }
        });
    }

    void memberApplication(String kind) { memberApplication(kind, false); }

    /**
     * Starts a selling wizard for a ready account, leaving and closing any previous one first;
     * changeRoom picks startNew() over start().
     */
    void memberApplication(String kind, boolean changeRoom) {
        if (!requireMember(() -> memberApplication(kind, changeRoom))) return;
        if (selling != null) { selling.leave(); selling.close(); }
        selling = new SellingFlow(this, kind, memberOwner(memberSession));
        if (changeRoom) selling.startNew(); else selling.start();
    }

    /**
     * Goes back to a listing drafts page directly below the current page when it belongs to the
     * same owner and language, and reports whether it is now on top.
     */
    boolean revealListingDrafts() {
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
        syncOneBookmark(target, add, memberSigned() ? memberOwner(memberSession) : "", lang, memberIdentityEpoch);
    }

    /**
     * Writes one bookmark change for the given owner on bookmarkIo, then schedules an account
     * refresh; with no owner nothing is sent. A failure toasts only if the same member is still
     * signed in, and a shut-down executor toasts directly.
     */
    void syncOneBookmark(JSONObject target, boolean add, String targetOwner, String requestLang,
            int requestEpoch) {
        if (targetOwner.isEmpty()) return;
        String targetUrl = target.optString("url");
        String targetTitle = target.optString("title");
        try {
            bookmarkIo.execute(() -> {
                try {
                    memberApi.write(add ? "bookmark" : "remove_bookmark",
                            new JSONObject().put("url", targetUrl).put("title", targetTitle),
                            requestLang, targetOwner);
                    ui(() -> refreshSavedAccount(targetOwner, requestEpoch));
                } catch (Exception error) {
                    ui(() -> {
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

    /**
     * Schedules one account refresh, replacing any scheduled earlier. It waits, rechecking every
     * 250 ms, while another refresh is busy, and gives up if the identity, owner or language
     * changed or the activity is ending.
     */
    void refreshSavedAccount(String expectedOwner, int expectedEpoch) {
        if (savedAccountRefresh != null) updateHandler.removeCallbacks(savedAccountRefresh);
        String requestLang = lang;
        savedAccountRefresh = new Runnable() {
            @Override public void run() {
                if (isFinishing() || isDestroyed() || expectedEpoch != memberIdentityEpoch || !requestLang.equals(lang)
                        || !expectedOwner.equals(memberOwner(memberSession))) {
                    savedAccountRefresh = null;
                    return;
                }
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

    /**
     * Marks both saved lists dirty and rebuilds the account tab; goBack refreshes a dirty list
     * when it returns.
     */
    void clearSavedDirty(boolean account) { dirtyLists.remove(account ? "member-favorites" : "local-favorites"); }

    void bookmarksChanged() {
        if (isFinishing() || isDestroyed()) return;
        dirtyLists.add("local-favorites"); dirtyLists.add("member-favorites");
        replace(4);
    }

    private void syncLocalBookmarks() { SavedLibraryPage.account(this, false); }

    void openSavedMember(JSONObject item) { SavedContent.open(this, item); }

    private void downloadUpdate(UpdateCatalog manifest) {
        updatesPage().download(manifest);
    }

    /**
     * Installs an update. Without permission to install packages it keeps the manifest and sends
     * the user to the unknown-sources settings with request 845, handled in onActivityResult;
     * otherwise it launches the installer intent with request 846.
     */
    private void installUpdate(UpdateCatalog manifest) {
        if (!getPackageManager().canRequestPackageInstalls()) {
            installCatalog = manifest;
            new AppDialogs.Builder(this).setMessage(memberText("installPermission"))
                    .setNegativeButton(t("cancel"), null)
                    .setPositiveButton(memberText("goSettings"), (dialog, button) -> {
                        try {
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

    /**
     * Created on first use and set to null on sign-out, so the next use builds a fresh hub.
     */
    MessengerHub messenger() {
        if (chatHub == null) chatHub = new MessengerHub(this);
        return chatHub;
    }

    String messengerText(String key) {
        JSONObject values = messengerCopy.optJSONObject(Routes.language(lang));
        return values.optString(key, key);
    }

    void showMessages() {
        show(3);
    }

    boolean messagesVisible() {
        return selected == 3 && detail == null;
    }

    void refreshMessagesPage() { replace(3); }

    /**
     * Updates the nav item and the badge text; negatives count as 0 and anything above 99 shows
     * 99+.
     */
    void updateMessageBadge(int total) {
        int safe = Math.max(0, total);
        if (navigationBar != null
                && navigationBar.getChildAt(3) instanceof AppNavigation.Item) {
            ((AppNavigation.Item) navigationBar.getChildAt(3)).unreadCount(safe);
        }
        if (navUnread != null) {
            navUnread.setText(safe > 99 ? "99+" : String.valueOf(safe));
            navUnread.setVisibility(safe > 0 ? View.VISIBLE : View.GONE);
            navUnread.setContentDescription(messengerText("messages") + " " + safe);
        }
    }

    /**
     * Counts analyzed or reviewed records among all stored ones for the messenger summary.
     */
    String messageReportSummary() {
        JSONArray records = PrivateHistory.read(this);
        int complete = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            if (item != null && java.util.Arrays.asList("analyzed", "reviewed")
                    .contains(item.optString("status"))) complete++;
        }
        return messengerText("complete") + " " + complete
                + " · " + messengerText("total") + " " + records.length();
    }

    /**
     * Loaded lists give a count, a running refresh the preparing copy, anything else the offline
     * copy.
     */
    String messageRequestSummary() {
        if (memberDataReady) return messengerText("total") + " " + memberRequests.length();
        if (memberBusy) return t("preparing");
        return experienceText("accountOffline");
    }

    JSONArray ownedRequests() {
        return memberSigned() && memberDataReady ? memberRequests : new JSONArray();
    }

    void openLearning() { presentOverlay(journal(), "", false); }

    NativeApi reportApi() { return api; }

    void showReportGallery(JSONObject report, String summary) {
        if (reportGallery != null) reportGallery.close();
        reportGallery = new ReportGallery(this, report);
        reportGallery.open(summary);
    }

    void viewLocalPhoto(byte[] jpeg) {
        InnerControls.localPhoto(this, jpeg);
    }

    /**
     * Moves a photo one place left or right; index 2 with direction -1 moves it to index 1.
     * Targets outside the list are ignored.
     */
    private void movePhoto(int index, int direction) {
        if (mediaBusy || postBusy || index < 0 || index >= photos.size()) return;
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

    /**
     * Opening the catalog by search or by category resets the other criterion and the filter.
     */
    void marketCatalog(String shopQuery) {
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

    /**
     * A later notice or route delivered to the running activity is handled like one at launch;
     * applyRoute runs now since the session may already be loaded.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
        openNotice(newIntent);
        rememberRoute(newIntent);
        applyRoute();
    }

    /**
     * Accepts only the listed route names and a present owner of up to 120 characters; an absent
     * route-url becomes empty.
     */
    private void rememberRoute(Intent source) {
        if (source == null) return;
        String route = source.getStringExtra("owned-route");
        String owner = source.getStringExtra("route-owner");
        if (!java.util.Arrays.asList(
                "requests", "product", "analysis", "history", "support", "journal", "saved")
                .contains(route) || owner == null || owner.length() > 120) return;
        pendingRoute = route;
        pendingRouteOwner = owner;
        String rawUrl = source.getStringExtra("route-url");
        pendingRouteUrl = rawUrl == null ? "" : rawUrl;
    }

    /**
     * Runs a pending route once a session is known. A route for another owner, or with nobody
     * signed in, is dropped; an account not yet ready keeps it for later. The product route opens
     * the feed product with the same URL, or opens the URL externally when it is public and at
     * most 1000 characters.
     */
    private void applyRoute() {
        if (pendingRoute.isEmpty() || memberSession == null) return;
        if (!memberSigned() || !pendingRouteOwner.equals(memberOwner(memberSession))) {
            pendingRoute = "";
            return;
        }
        if (!memberSession.optBoolean("ready")) return;
        String route = pendingRoute;
        String productUrl = pendingRouteUrl;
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

    /**
     * Entry from the market: switches to the analysis tab, then opens the camera or the picker.
     */
    void marketPhoto(boolean fromCamera) {
        show(2);
        if (fromCamera) capture(); else pick(false);
    }

    /**
     * Media limit copy in six languages with the current photo limit inserted.
     */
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

    /**
     * When the service is ready, members and guests see different status copy; any other state
     * uses its own copy key.
     */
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

    /**
     * Photo cap: the session's max_images clamped to 1..30 (30 without a guide or value), or the
     * supplement room while supplementing; max_images 50 gives 30 and 0 gives 1.
     */
    private int photoLimit() {
        JSONObject guide = session == null ? null : session.optJSONObject("photo_guide");
        int sessionMaximum = guide == null ? 30 : Math.max(1, Math.min(30, guide.optInt("max_images", 30)));
        return supplementId.isEmpty() ? sessionMaximum : supplementRoom;
    }

    String reportCopy(String key) {
        return ReportV2Copy.t(lang, key);
    }

    /**
     * Starts adding photos to a report; refused while busy or while the draft holds photos for
     * another case. The server's supplement info decides: no room or a busy case shows why;
     * otherwise the draft switches to supplement mode with a fresh request id, consent and step
     * reset, every overlay closed and the analysis tab shown.
     */
    private void beginSupplement(JSONObject entry) {
        if (postBusy || mediaBusy || supplementLoading) return;
        if (!photos.isEmpty() && !entry.optString("id").equals(supplementId)) {
            toast(reportCopy("draft"));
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
                        toast(reportCopy(room.optInt("remaining_photos") <= 0 ? "limit" : "busy"));
                        return;
                    }
                    supplementId = id;
                    // A random UUID without dashes, 32 hex characters, saved in the draft so the
                    // send and later verification use the same id.
                    supplementRequest = UUID.randomUUID().toString().replace("-", "");
                    // Capped at 30; a server value of 45 gives 30.
                    supplementRoom = Math.min(30, room.optInt("remaining_photos"));
                    accepted = false;
                    training = false;
                    uncertain = false;
                    aiConfirm = false;
                    persistDraft();
                    while (detail != null) goBack();
                    show(2);
                    replace(2);
                });
            } catch (Exception ignored) {
                ui(() -> {
                    supplementLoading = false;
                    toast(t("progressUnavailable"));
                });
            }
        });
    }

    /**
     * Sends a supplement: saves a blocked draft and waits up to 10 seconds, then uploads with
     * authorised access and the same request id. An uncertain outcome blocks resending until
     * verified; rejections map case_busy and case_photo_limit to their own copy.
     */
    private void sendSupplement() {
        if (postBusy || mediaBusy || uncertain || photos.isEmpty() || !accepted) return;
        String id = supplementId;
        String requestId = supplementRequest;
        ArrayList<MediaPreparer.Photo> selected = new ArrayList<>(photos);
        postBusy = true;
        updateAi();
        draftHandler.removeCallbacks(draftSave);
        mediaIo.execute(() -> {
            try {
                // Unlike send(), a failed draft save here ends in the generic service error.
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
                    uncertain = true;
                    persistDraft();
                    replace(2);
                });
            } catch (NativeApi.Rejected rejected) {
                ui(() -> {
                    postBusy = false;
                    persistDraft();
                    updateAi();
                    String message = rejected.reason.equals("case_busy") ? reportCopy("busy")
                            : rejected.reason.equals("case_photo_limit") ? reportCopy("limit")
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

    /**
     * Accepts a supplement answer only for the same id with a revision of at least 2, otherwise
     * treats it as uncertain. The record is reset to a queued revision without report, the draft
     * cleared with a 10-second wait, and the UI reset before the report opens.
     */
    private void finishSupplement(String id, JSONObject response) throws Exception {
        if (!id.equals(response.optString("id")) || response.optInt("revision") < 2) {
            throw new NativeApi.Uncertain();
        }
        PrivateHistory.result(this, id, new JSONObject().put("schema", 2)
                .put("id", id).put("status", response.optString("status", "queued"))
                .put("report", JSONObject.NULL)
                .put("continuation", new JSONObject()
                        .put("revision", response.optInt("revision"))));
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
            supplementRoom = 12;
            accepted = false;
            training = false;
            aiConfirm = false;
            replace(2);
            replace(4);
            openRecord(PrivateHistory.find(this, id));
        });
    }

    /**
     * Asks the server whether the supplement request id was received: received finishes the
     * supplement, otherwise a dialog offers to resend, which clears uncertain first.
     */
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
                if (room.optBoolean("received")) finishSupplement(id, room);
                else ui(() -> {
                    postBusy = false;
                    new AppDialogs.Builder(this)
                            .setMessage(reportCopy("notReceived"))
                            .setNegativeButton(t("cancel"), null)
                            .setPositiveButton(t("retry"), (dialog, which) -> {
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

    /**
     * Adds the supplement button, disabled while the record is still active, and for revisions
     * above 1 a revision label and a picker of older revisions.
     */
    private void reportActions(LinearLayout parent, JSONObject entry, JSONObject report) {
        Button add = button(reportCopy("add"), true, () -> beginSupplement(entry));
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
        int revision = continuation == null ? 1 : continuation.optInt("revision", 1);
        if (revision <= 1) return;
        note(parent, reportCopy("revision") + " " + revision);
        parent.addView(button(reportCopy("history"), false, () -> {
            // At most 24 older revisions are listed, newest first: revision 5 lists 4, 3, 2 and 1,
            // and choosing the first opens revision 4.
            String[] labels = new String[Math.min(24, revision - 1)];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = reportCopy("revision") + " " + (revision - 1 - i);
            }
            new AppDialogs.Builder(this)
                    .setTitle(reportCopy("history"))
                    .setItems(labels, (dialog, which) ->
                            openRevision(entry, revision - 1 - which))
                    .show();
        }));
    }

    /**
     * Opens an archived revision: a placeholder page first, then the fetched report rendered with
     * the record's watermark if that page is still on top; an older-format report shows the
     * no-observations note.
     */
    private void openRevision(JSONObject entry, int index) {
        LinearLayout page = column();
        heading(page, reportCopy("revision") + " " + index);
        note(page, reportCopy("archived"));
        View host = scroll(page);
        overlay(host);
        dataIo.execute(() -> {
            try {
                JSONObject response = ReportAccess.read(this, api, entry,
                        token -> api.reportRevision(entry.optString("id"), token, index));
                JSONObject report = response.optJSONObject("report");
                ui(() -> {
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
}
