package com.garneria.mobile.beta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * These request codes are distinct, so each picker result can be told apart from the others.
   */
  private static final int PICK_PHOTOS = 830;
  private static final int PICK_VIDEO = 831;
  private static final int PICK_CAMERA = 832;
  final int green = 0xff211f24, cream = 0xfff6f7fa, muted = 0xff66636e;
  JSONObject translations;
  JSONObject bundle;
  JSONObject terms;
  JSONObject memberCopy;
  JSONObject experienceCopy;
  JSONObject productCopy;
  JSONObject messengerCopy;
  JSONObject feed;
  String lang;
  String emailValue = "";
  String statusKey = "serviceLoading";
  String receipt = "";
  private int selected = 0;
  private boolean liveFeed = false;
  private boolean mediaBusy = false;
  private boolean postBusy = false;
  private boolean uncertain = false;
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
  View detail;
  private final View[] screens = new View[5];
  private final TabIconView[] icons = new TabIconView[5];
  private final TextView[] tabs = new TextView[5];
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

  private final NativeApi api = new NativeApi();
  private final ExecutorService dataIo = Executors.newFixedThreadPool(2);
  private final ExecutorService imageIo = Executors.newFixedThreadPool(2);
  private final ExecutorService mediaIo = Executors.newSingleThreadExecutor();
  private final ExecutorService detailImageIo = Executors.newFixedThreadPool(3);
  /**
   * The cache budget is counted in bytes, because sizeOf reports each bitmap's byte count. 12 *
   * 1024 * 1024 is 12,582,912 bytes, so a 1080x1080 ARGB_8888 bitmap at 4,665,600 bytes leaves
   * room for only two such images before older ones are evicted.
   */
  private final android.util.LruCache<String, Bitmap> images = new android.util.LruCache<String, Bitmap>(12 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
  };
  private UpdateCatalog latestUpdate;
  private UpdateCatalog installCatalog;
  private boolean updatesForeground;
  private final Handler updateHandler = new Handler(Looper.getMainLooper());
  private final Runnable updateTick = new Runnable() {
    @Override
    public void run() {
      checkUpdates(false);
      // The tick re-posts itself every 300,000 ms only while updatesForeground is true. Once that
      // flag is false, the chain ends after the current check.
      if (updatesForeground) updateHandler.postDelayed(this, 5 * 60 * 1000L);
    }
  };
  AccountApi memberApi;
  volatile SellingFlow selling;
  private boolean serviceBusy = false;
  private boolean feedBusy = false;
  private String feedLanguage = "";
  private boolean aiConfirm = false;
  private boolean capturePending = false;
  private String trackingId = "";
  private int pollGeneration = 0;
  private final Handler pollHandler = new Handler(Looper.getMainLooper());
  private ConnectivityWatch connectivity;
  private final Runnable pollTask = () -> refreshRecord(false);
  private volatile int contentGeneration = 0;
  private final ArrayDeque<PageEntry> navigation = new ArrayDeque<>();
  private String pendingRoute = "";
  private String pendingRouteOwner = "";
  private String pendingRouteUrl = "";
  private String detailRecordId = "";
  private String shopQuery = "";
  private String journalQuery = "";
  private final int[] screenScroll = new int[5];
  final ExecutorService bookmarkIo = Executors.newSingleThreadExecutor();
  final SavedLibraryPage.State savedLocalState = new SavedLibraryPage.State();
  final SavedLibraryPage.State savedAccountState = new SavedLibraryPage.State();
  private Runnable savedAccountRefresh;
  private final ExecutorService draftIo = Executors.newSingleThreadExecutor();
  private final Handler draftHandler = new Handler(Looper.getMainLooper());
  private final Runnable draftSave = () -> persistDraft();
  private boolean restoringDraft = false;
  private boolean draftError = false;
  private int mediaJobs = 0;
  private int memberIdentityEpoch = 0;
  private final java.util.HashSet<String> dirtyLists = new java.util.HashSet<>();
  private boolean signingOut = false;
  private boolean memberOffline = false;
  private boolean memberDataReady = false;
  private boolean memberListWarning = false;
  private String memberSnapshotOwner = "";
  private boolean memberBusy = false;
  private int memberGeneration = 0;
  JSONObject session;
  volatile JSONObject memberSession;
  private JSONArray memberRequests = new JSONArray();
  private JSONArray memberSaved = new JSONArray();
  private JSONArray memberOrders = new JSONArray();
  private boolean installSettingsPending = false;
  private boolean historyBusy = false;
  private long historyChecked = 0L;
  private final ExecutorService reportFileIo = Executors.newSingleThreadExecutor();
  private final ExecutorService reportHistoryIo = Executors.newSingleThreadExecutor();
  private final ForegroundReportRead foregroundReports = new ForegroundReportRead();
  private int reportHistoryCount = -1;
  private int historyViewGeneration = 0;
  String historyFilter = "all";
  private String shopCategory = "";
  private String supplementId = "";
  private String supplementRequest = "";
  CorrectionPage correctionPage;
  private int supplementRoom = 12;
  private boolean supplementLoading = false;


  private JSONObject asset(String name) throws Exception {
    try (InputStream input = getAssets().open(name)) {
      // 2 << 20 is 2,097,152 bytes, the size limit passed for each bundled JSON asset.
      return new JSONObject(new String(NativeApi.bounded(input, 2 << 20), StandardCharsets.UTF_8));
    }
  }

  /**
   * Pairs a pushed detail view with the record id it shows.
   */
  private static final class PageEntry {
    final View view;
    final String record;
    PageEntry(View view, String record) {
      this.view = view;
      this.record = record;
    }
  }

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
      // Nothing on screen can be labelled without the bundled copy, so a failed or oversized asset
      // stops the activity here.
      throw new IllegalStateException("Bundled content unavailable", error);
    }
    rememberRoute(getIntent());
    // Restores whether a camera capture was still pending when the activity was recreated.
    capturePending = saved != null && saved.getBoolean("capturePending");
    lang = LanguagePreferences.read(this);
    feed = savedFeed();
    // The restored tab is clamped into 0..4 because screens, icons, tabs and screenScroll all hold
    // five slots. A saved 7 becomes 4, and a saved -1 becomes 0.
    selected = saved == null ? 0 : Math.max(0, Math.min(4, saved.getInt("selected", 0)));
    // Both flags are raised before build() and restoreDraft(), so the first layout already treats
    // the draft restore and its media as in progress.
    restoringDraft = true;
    mediaBusy = true;
    build();
    DisplayMoney.start(this);
    restoreDraft();
    refreshFeed();
    refreshService();
    refreshMember(false);
    checkUpdates(false);
    MessageAlerts.init(this);
    openNotice(getIntent());
  }

  void setTrainingChoice(boolean selected) { training = selected; }

  void updatePageTitle(View view, String title) {
    NativePages.name(view, title);
    refreshChrome();
  }

  private void openNotice(Intent intent) {
    if (intent == null) return;
    if (intent.hasExtra("_push_msgid")) {
      // The extra is removed before switching, so handling the same intent again does not repeat
      // the jump to messages.
      intent.removeExtra("_push_msgid");
      show(3);
      return;
    }
    String id = intent.getStringExtra("analysis_notice");
    // Only a 32-character lowercase hex id is looked up. Any other value, including a missing one,
    // is ignored.
    if (id == null || !id.matches("[a-f0-9]{32}")) return;
    JSONObject entry = PrivateHistory.find(this, id);
    // The record opens only when the entry found carries exactly the requested id. Anything else
    // ends silently.
    if (!id.equals(entry.optString("id"))) return;
    intent.removeExtra("analysis_notice");
    openRecord(entry);
  }

  String t(String key) {
    // A key missing from the active language shows the key itself.
    return translations.optJSONObject(Routes.language(lang)).optString(key, key);
  }

  /**
   * A missing language block or key falls back to the key itself.
   */
  private String legal(String key) {
    JSONObject active = terms.optJSONObject(Routes.language(lang));
    if (active == null) return key;
    return active.optString(key, key);
  }

  int dp(int dp) {
    // Rounds to whole pixels. For example, 16 dp at density 2.75 gives 44 px.
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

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

  void note(LinearLayout root, String value) {
    // An empty value adds no view at all.
    if (value.isEmpty()) return;
    TextView sentence = text(value, 12, false);
    sentence.setTextColor(muted);
    sentence.setPadding(0, dp(6), 0, dp(7));
    root.addView(sentence);
  }

  void heading(LinearLayout root, String value) {
    TextView title = text(value, 21, true);
    title.setPadding(0, dp(9), 0, dp(14));
    // Only the first heading added to an untitled root names the page. Later headings are added
    // without naming it.
    if (root.getTag(R.id.native_page_title) == null) {
      NativePages.name(root, value);
      title.setTag(R.id.native_page_heading, true);
    }
    root.addView(title);
  }

  LinearLayout card() {
    LinearLayout box = column();
    box.setPadding(dp(16), dp(16), dp(16), dp(16));
    box.setBackground(MaisonUi.shape(this, 0xffffffff, 14, false));
    box.setClipToOutline(true);
    return box;
  }

  void addCard(LinearLayout root, View child) {
    LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    placement.bottomMargin = dp(12);
    root.addView(child, placement);
  }

  ScrollView scroll(LinearLayout child) {
    ScrollView view = AdaptiveUi.page(this, child);
    String title = NativePages.title(child);
    // The page title is copied to the scroll container only when the child has one.
    if (!title.isEmpty()) NativePages.name(view, title);
    return view;
  }

  void ui(Runnable action) {
    runOnUiThread(() -> {
      // Actions posted after the activity is finishing or destroyed are dropped, so late
      // background results never touch released views.
      if (!isFinishing() && !isDestroyed()) action.run();
    });
  }

  private void build() {
    LinearLayout page = column();
    page.setBackgroundColor(cream);
    AdaptiveUi.insets(this, page);
    LinearLayout bar = new LinearLayout(this);
    bar.setPadding(dp(14), dp(4), dp(14), dp(4));
    bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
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
    // "cn" is shown as 简 and "zh" as 繁. Every other language code is shown uppercased.
    languageButton = button(lang.equals("cn") ? "简" : lang.equals("zh") ? "繁" : lang.toUpperCase(Locale.ROOT), false, this::languages);
    languageButton.setBackgroundColor(Color.TRANSPARENT);
    languageButton.setTextSize(12);
    languageButton.setPadding(0, 0, 0, 0);
    languageButton.setContentDescription(t("language"));
    bar.addView(languageButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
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
    overflowButton = button("", false, () -> {
      // On the messages tab root, with no detail open, the button opens the messenger menu.
      // Everywhere else it opens the general menu.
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
    updateBadge = InnerControls.icon(this, "update", WorkflowCopy.t(lang, "update"), false, () -> checkUpdates(true));
    updateBadge.setFocusable(true);
    updateBadge.setTag("native-update-badge");
    updateBadge.setVisibility(View.GONE);
    updateBadge.setOnClickListener(value -> checkUpdates(true));
    bar.addView(updateBadge, new LinearLayout.LayoutParams(dp(48), dp(48)));
    pageAction = button("", false, () -> {
      if (detail != null) {
        // A detail page supplies its own action as a Runnable tag. Without one, the button does
        // nothing there.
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
    page.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    content = new FrameLayout(this);
    page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    actionDock = column();
    actionDock.setPadding(dp(16), dp(7), dp(16), dp(8));
    actionDock.setBackgroundColor(cream);
    actionDock.setVisibility(View.GONE);
    page.addView(actionDock, new LinearLayout.LayoutParams(-1, -2));
    // These resets mean a repeated build() starts from no cached screens, no back stack and no
    // detail page.
    Arrays.fill(screens, null);
    navigation.clear();
    detailRecordId = "";
    detail = null;
    navigationBar = AppNavigation.bar(this);
    for (int position = 0; position < 5; position++) {
      int destination = position;
      // The middle tab opens the publish sheet instead of a screen.
      AppNavigation.Item item = new AppNavigation.Item(this, destination, () -> {
        if (destination == 2) premiumPublish();
        else show(destination);
      });
      icons[position] = item.icon;
      tabs[position] = item.label;
      // Only the messages tab carries the unread badge.
      if (position == 3) navUnread = item.badge;
      navigationBar.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
    }
    page.addView(navigationBar);
    setContentView(page);
    show(selected);
  }

  void openCircle() { show(1); }

  void openMessages() { show(3); }

  private void premiumPublish() {
    LinearLayout menu = column();
    // The routes need the dialog in order to dismiss it, but the dialog is created only after the
    // routes exist, so the lambdas capture this one-slot array. It is filled below, before any
    // route can be tapped.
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

  private View rootScreen(int position) {
    if (position == 0) return home();
    if (position == 1) return new CircleFeedPage(this).view();
    if (position == 2) return ai();
    if (position == 3) return messenger().view();
    return profile();
  }

  private void show(int position) {
    // The selling wizard is told it is being left before its detail view is removed below.
    if (selling != null && detail != null && "selling-wizard".equals(detail.getTag())) selling.leave();
    clearTracking();
    hideKeyboard();
    // Switching tabs always discards the whole detail stack and the open record id.
    navigation.clear();
    detailRecordId = "";
    if (detail != null) {
      content.removeView(detail);
      detail = null;
    }
    selected = position;
    // Root screens are built once, on first visit, and then kept. Later visits only toggle their
    // visibility.
    if (screens[position] == null) {
      screens[position] = rootScreen(position);
      content.addView(screens[position]);
      View screen = screens[position];
      // The scroll position is restored in a post, so scrollTo runs after the new screen has been
      // laid out.
      screen.post(() -> {
        if (screen instanceof ScrollView) ((ScrollView) screen).scrollTo(0, screenScroll[position]);
      });
    }
    for (int i = 0; i < 5; i++) {
      if (screens[i] != null) screens[i].setVisibility(i == selected ? View.VISIBLE : View.GONE);
      tabs[i].setTextColor(i == selected ? green : muted);
      tabs[i].setTypeface(null, i == selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
      ((View) tabs[i].getParent()).setSelected(i == selected);
      // The middle icon stays inked because it opens the publish sheet and is never itself the
      // selected screen.
      icons[i].setInk(i == 2 || i == selected ? green : muted);
    }
    back.setVisibility(View.GONE);
    refreshActionDock();
  }

}
