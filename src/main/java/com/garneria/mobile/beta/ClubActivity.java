/*
 * Hosts several full-screen pages inside one activity and switches between them in place: the
 * membership summary, the community feed and the member's own posts, post detail with comments, a
 * post composer, a public-profile card editor, an editorial reader and a local photo-check studio.
 * The "mode" extra picks the first page. Each page begins with reset(), which clears the content
 * area and bumps a generation counter. Work on the two-thread executor captures that counter, and
 * its UI callbacks act only while current() still matches, so results for a page the user has left
 * are dropped. Reads go through load(), writes through mutate() or direct AccountApi calls, and
 * post, comment and profile drafts are kept with MessengerVault under hashed slot names.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native membership, community, photo-check studio, and post workflow. */
public final class ClubActivity extends Activity {
    /**
     * Two worker threads serve every network call and image decode, so at most two run at once.
     * onDestroy shuts the pool down.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Localized strings for the current language, taken from the club.json asset in onCreate.
     * text(key) falls back to the key itself when an entry is missing.
     */
    private JSONObject copy;
    private AccountApi api;
    private String lang;
    private String owner;
    private String mode;
    private String topic = "";
    private boolean mine = false;
    private boolean composing = false;
    private boolean uploading = false;
    private boolean publishing = false;
    private boolean membershipFeed = false;
    private boolean detailOpen = false;
    private boolean closed = false;
    private boolean editingProfile = false;
    /**
     * Incremented by every reset() and by onDestroy. Async work captures a copy before it starts
     * and compares it through current() before touching views, so a result that arrives after the
     * page changed is ignored.
     */
    private int generation = 0;
    private LinearLayout toolbar;
    private LinearLayout content;
    private LinearLayout body;
    private TextView barTitle;
    private TextView notice;
    private TextView composeCount;
    private EditText title;
    private EditText story;
    private LinearLayout mediaRow;
    private Spinner topicInput;
    private Spinner languageInput;
    private CheckBox consent;
    private Button submit;
    private JSONArray media;
    private JSONObject draft;
    /**
     * Id of the post being edited; it stays empty for a new post. back() uses it to return to that
     * post's detail page after leaving the composer.
     */
    private String postId = "";
    /**
     * MessengerVault slot name for the current compose draft, derived from postId. All new posts
     * share one slot because their postId is empty.
     */
    private String slot;
    /**
     * Revision of the post that the draft is based on, taken from the saved draft or the edited
     * post. It is sent with publish and re-saved with every draft.
     */
    private long revision;
    /**
     * Key of the page last shown. reset() compares it with the next page key to decide whether to
     * drop focus and scroll back to the top.
     */
    private String viewportPage = "";

    String language() {
        return lang;
    }

    static void openAt(MainActivity owner, String post) {
        // When requireMember returns false, nothing opens now. The lambda handed to it repeats
        // this same call.
        if (!owner.requireMember(() -> openAt(owner, post))) return;
        Intent intent = new Intent(owner, ClubActivity.class);
        intent.putExtra("mode", "detail");
        intent.putExtra("post", post);
        intent.putExtra("lang", owner.lang);
        intent.putExtra("owner", owner.memberOwner(owner.memberSession));
        owner.startActivity(intent);
    }

    static void open(MainActivity owner, String mode) {
        // The photo-check mode skips the membership gate and is given an empty owner. Every other
        // mode must pass requireMember and carries the member owner. onCreate finishes those other
        // modes at once if the owner turns out empty.
        if (!mode.equals("check") && !owner.requireMember(() -> open(owner, mode))) return;
        Intent intent = new Intent(owner, ClubActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("lang", owner.lang);
        intent.putExtra("owner", mode.equals("check") ? "" : owner.memberOwner(owner.memberSession));
        owner.startActivity(intent);
    }

    private String text(String key) {
        // A missing key is returned unchanged, so an untranslated entry shows its raw key instead
        // of failing.
        return copy.optString(key, key);
    }

    private int dp(float value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts density-independent pixels to whole pixels. For example, 17dp at density 2.75
        // is 46.75, which rounds to 47.
        return Math.round(value * metrics.density);
    }

    private String nonce() {
        // Returns 32 hex characters: a random UUID with its four dashes removed. It is used as the
        // request nonce for writes and uploads.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Builds a JSON object from alternating key/value arguments, so obj("id", id) becomes {"id":
     * id} and obj() gives an empty object. Keys must be Strings, and an odd argument count fails
     * on the last key. A null value leaves its key absent because JSONObject.put removes it. A
     * JSONException is rethrown unchecked.
     */
    private JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                object.put((String) pairs[index], pairs[index + 1]);
            }
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        return object;
    }

    /**
     * Overload that builds a styled TextView. Setting the text locale from lang makes shared CJK
     * characters pick the glyph forms of the chosen language.
     */
    private TextView text(String value, int sp, boolean bold) {
        TextView view = new AdaptiveUi.Text(this);
        view.setText(value);
        view.setTextColor(0xff211f24);
        view.setTextSize(sp);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setTextLocale(MarketPresentation.locale(lang));
        view.setIncludeFontPadding(true);
        view.setLineSpacing(dp(3), 1f);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    private LinearLayout card() {
        LinearLayout layout = column();
        // Reads the launch mode, not the current page. Cards get 19dp side padding only when the
        // activity was opened in club or check mode; in every other mode they sit flush so their
        // content lines up with the page edges.
        boolean flush = !"club".equals(mode) && !"check".equals(mode);
        layout.setPadding(dp(flush ? 0 : 19), dp(17), dp(flush ? 0 : 19), dp(17));
        layout.setBackground(ShopStyle.bg(this, 0xffffffff, 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(17);
        layout.setLayoutParams(params);
        return layout;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Full-width button with 7dp above and below. InnerControls.button receives the click action.
     */
    private Button button(String label, Runnable action, boolean primary) {
        Button control = InnerControls.button(this, label, primary, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(7);
        params.bottomMargin = dp(7);
        control.setLayoutParams(params);
        return control;
    }

    private boolean current(int expected) {
        // True only while the activity is alive and no reset() or onDestroy has run since the
        // expected generation was captured. Every async callback checks it before touching views
        // or fields.
        return !closed && !isFinishing() && !isDestroyed() && generation == expected;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Hops to the main thread and skips the action once the activity is closing. It does not
     * compare generations, so callers add current() themselves when the page matters.
     */
    private void ui(Runnable action) {
        runOnUiThread(() -> {
            if (!closed && !isFinishing() && !isDestroyed()) action.run();
        });
    }

    /**
     * Turns a failure into a localized message. A NativeApi.Rejected supplies its reason; any
     * other exception supplies its message.
     */
    private String error(Exception exception) {
        String raw = exception instanceof NativeApi.Rejected ? ((NativeApi.Rejected) exception).reason
                : exception.getMessage();
        // Maps reasons to copy keys. For example, "daily_limit" maps to "limit", "session_expired"
        // to "login", "invalid_topic" or "duplicate_post" to "invalid", and "revision_conflict" to
        // "conflict". A null or unlisted reason falls through to "error".
        String key = Arrays.asList("revision_conflict", "request_changed").contains(raw) ? "conflict"
                : "daily_limit".equals(raw) ? "limit"
                : Arrays.asList("login_required", "session_expired").contains(raw) ? "login"
                : raw != null && (raw.startsWith("invalid_") || raw.equals("publication_consent_required")
                || raw.equals("duplicate_post"))
                ? "invalid" : "error";
        return text(key);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Routes.language normalizes the lang extra before it selects both the copy section and
        // every locale used for text and dates.
        lang = Routes.language(getIntent().getStringExtra("lang"));
        owner = getIntent().getStringExtra("owner");
        if (owner == null) owner = "";
        mode = getIntent().getStringExtra("mode");
        // An unknown or missing mode falls back to club. List.contains(null) is false, so an
        // absent extra also ends up here.
        if (!Arrays.asList("club", "community", "check", "compose", "mine", "detail", "editorial").contains(mode))
            mode = "club";
        try {
            // The asset read is capped at 200_000 bytes through NativeApi.bounded. Any failure
            // finishes the activity before a view is built, including a file without a section for
            // lang, because getJSONObject throws in that case.
            byte[] raw = NativeApi.bounded(getAssets().open("club.json"), 200_000);
            copy = new JSONObject(new String(raw, StandardCharsets.UTF_8)).getJSONObject(lang);
        } catch (Exception exception) {
            finish();
            return;
        }
        api = new AccountApi(this);
        LinearLayout root = column();
        // Club and check pages sit on a light gray background so their white cards stand out. All
        // other pages are white.
        root.setBackgroundColor("club".equals(mode) || "check".equals(mode) ? 0xfff6f7fa : 0xffffffff);
        // The root can take focus. Together with SOFT_INPUT_STATE_ALWAYS_HIDDEN below, this stops
        // the first EditText from grabbing focus and opening the keyboard when a page appears.
        root.setFocusableInTouchMode(true);
        AdaptiveUi.insets(this, root);
        toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(4), dp(16), dp(4));
        View nativeBack = SocialUi.icon(this, "back", text("back"), this::back);
        nativeBack.setTag("club-native-back");
        // The back icon is the first toolbar child and the title the second. reset() keeps exactly
        // these two and removes any later page-specific actions.
        toolbar.addView(nativeBack, new LinearLayout.LayoutParams(dp(48), dp(48)));
        barTitle = text("GARNERIA", 16, true);
        barTitle.setPadding(dp(4), 0, dp(8), 0);
        toolbar.addView(barTitle, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(toolbar);
        content = column();
        // content is wrapped by AdaptiveUi.page and takes the remaining height. reset() scrolls
        // that wrapper to the top only when it is a ScrollView.
        root.addView(AdaptiveUi.page(this, content), new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        root.requestFocus();

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the composer and comment
        // editors can scroll into view instead of being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Check and editorial pages need no owner. Every other mode with an empty owner shows the
        // login message and closes; otherwise the mode picks its first page, and club or an
        // unmatched value lands on membership().
        if (mode.equals("check")) studio();
        else if (mode.equals("editorial")) editorial();
        else if (owner.isEmpty()) {
            toast(text("login"));
            finish();
        } else if (mode.equals("community")) feed(false, "");
        else if (mode.equals("mine")) feed(true, "");
        else if (mode.equals("compose")) compose(null);
        else if (mode.equals("detail")) detail(getIntent().getStringExtra("post"));
        else membership();
    }

    private void editorial() {
        // The article id comes from the "editorial" extra and defaults to "index". It is part of
        // the page key, so opening another article scrolls to the top.
        String article = getIntent().getStringExtra("editorial");
        if (article == null) article = "index";
        reset(CircleEditorial.label(lang), "editorial:" + article);
        // reset() leaves the loading text in the notice. No load follows here, so it is cleared
        // right away.
        notice.setText("");
        body.addView(CircleEditorial.reader(this, lang, article));
    }

    private void reset(String title, String page) {
        // Rebuilding the same page, such as refreshing the current feed topic, keeps focus and
        // scroll position. A different page clears focus now and scrolls to the top before its
        // next draw.
        boolean samePage = page.equals(viewportPage);
        viewportPage = page;
        if (!samePage) {
            View focused = getCurrentFocus();
            if (focused != null) focused.clearFocus();
        }

        // Removes page actions from the toolbar, such as the feed's compose and more icons or the
        // composer's publish button, and leaves the back icon and title.
        while (toolbar.getChildCount() > 2) {
            toolbar.removeViewAt(toolbar.getChildCount() - 1);
        }
        // Clearing compose state and dropping submit and composeCount stops updateComposeControls
        // and mutate's failure path from touching controls that belonged to the previous page.
        composing = false;
        publishing = false;
        submit = null;
        composeCount = null;
        // Invalidates every callback captured before this point; see current().
        generation++;
        content.removeAllViews();
        barTitle.setText(title);
        // A fresh notice starts with the loading text. The watcher below hides the notice whenever
        // its text becomes empty and shows it again when text returns. It reacts only to later
        // changes, so the initial loading text stays visible.
        notice = text(text("loading"), 12, false);
        notice.setTextColor(0xff66636e);
        notice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                notice.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        content.addView(notice);
        body = column();
        content.addView(body);
        // On a new page the content view takes focus, and a one-shot pre-draw listener scrolls the
        // parent to the top once the new views are laid out.
        if (!samePage) {
            content.setFocusableInTouchMode(true);
            content.requestFocus();
            int expected = generation;
            content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewTreeObserver observer = content.getViewTreeObserver();
                    // The listener removes itself first so it runs only once. The observer may
                    // already be dead after a layout swap, hence the isAlive check.
                    if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                    // If another reset() ran before this draw, current(expected) fails and the
                    // scroll is skipped, because that later page has its own listener.
                    if (current(expected) && content.getParent() instanceof ScrollView) {
                        ((ScrollView) content.getParent()).scrollTo(0, 0);
                    }
                    // Returning true lets the frame draw normally.
                    return true;
                }
            });
        }
    }

    private void load(String method, JSONObject params, Consumer<JSONObject> success) {
        // Captures the page generation so a late response cannot render into a page that replaced
        // this one.
        int expected = generation;
        io.execute(() -> {
            try {
                // Runs on a worker thread. The response must contain a "data" object; if it is
                // missing, getJSONObject throws and the failure branch shows the mapped error.
                JSONObject response = api.clubRead(method, params, lang, owner).getJSONObject("data");
                ui(() -> {
                    if (current(expected)) {
                        // Clearing the notice hides the loading text before the success callback
                        // adds the page content. The callback runs on the main thread only while
                        // the page is still current.
                        notice.setText("");
                        success.accept(response);
                    }
                });
            } catch (Exception exception) {
                ui(() -> {
                    if (current(expected)) notice.setText(error(exception));
                });
            }
        });
    }

    /**
     * Sends a write and runs done on the main thread if the page is still current. Callers disable
     * their button before calling, and this method re-enables it on failure.
     */
    private void mutate(String method, JSONObject params, Runnable done) {
        int expected = generation;
        io.execute(() -> {
            try {
                api.clubWrite(method, params, lang, owner);
                ui(() -> {
                    if (current(expected)) done.run();
                });
            } catch (Exception exception) {
                ui(() -> {
                    if (current(expected)) {
                        // On failure the mapped error is shown and publishing is cleared. The
                        // composer then recomputes all its controls; other pages, such as the
                        // profile form, simply re-enable submit.
                        notice.setText(error(exception));
                        publishing = false;
                        if (composing) updateComposeControls();
                        else if (submit != null) submit.setEnabled(true);
                    }
                });
            }
        });
    }

    private void membership() {
        // Clears the three flags back() checks. With membershipFeed false, pressing back on the
        // membership page finishes the activity.
        editingProfile = false;
        detailOpen = false;
        membershipFeed = false;
        reset(text("club"), "membership");
        // A null params object is passed for the summary read, and renderMembership receives the
        // "data" object.
        load("summary", null, this::renderMembership);
    }

    private void renderMembership(JSONObject data) {
        JSONObject member = data.optJSONObject("member");
        // Without a member object nothing else renders, and the generic error replaces the notice.
        if (member == null) {
            notice.setText(text("error"));
            return;
        }

        body.addView(new MembershipOrbit(this, lang, data, null));
        // memberCheckin is handed to the progress view as its check-in action; it looks for that
        // view's control by the "club-checkin" tag.
        body.addView(MemberConsumptionView.progress(this, lang, data, this::memberCheckin));
        addDisclosure(memberCopy("growthRules"), memberCopy("growth"),
                MemberConsumptionView.rules(this, lang, data), "club-growth-paths-disclosure");

        // Negative or absent counts clamp to 0, so the pending section only appears when the
        // server reports at least one record.
        int pending = Math.max(0, data.optInt("consumption_pending_count"));
        if (pending > 0) {
            addDisclosure(memberCopy("pending"),
                    MemberConsumptionState.integer(lang, pending) + " " + memberCopy("records"),
                    MemberConsumptionView.pending(this, lang, data), "member-pending-disclosure");
        }

        // The family section first shows a loading placeholder. loadMemberFamily later replaces
        // its children with the real view, but only when MemberConsumptionState.ready accepts the
        // summary; otherwise a not-ready message takes its place.
        LinearLayout family = column();
        family.addView(text(text("loading"), 12, false));
        addDisclosure(memberCopy("family"), "", family, "member-family-disclosure");
        if (MemberConsumptionState.ready(data)) loadMemberFamily(family);
        else {
            family.removeAllViews();
            family.addView(text(memberCopy("notReady"), 12, false));
        }

        // Each service row except "mine" opens a MainActivity route through openWorkspace, which
        // also finishes this activity. The "mine" row stays here and shows the member's own posts.
        LinearLayout services = column();
        services.setPadding(dp(6), 0, dp(6), dp(12));
        services.addView(MemberConsumptionView.services(this, lang, data));
        services.addView(InnerUi.row(this, lang, DeepCopy.t(lang, "support"), "",
                "support", () -> openWorkspace("support")));
        services.addView(InnerUi.row(this, lang, DeepCopy.t(lang, "photo"), "",
                "camera", () -> openWorkspace("analysis")));
        services.addView(InnerUi.row(this, lang, DeepCopy.t(lang, "reports"), "",
                "history", () -> openWorkspace("history")));
        services.addView(InnerUi.row(this, lang, text("saved"), "", "saved",
                () -> openWorkspace("saved")));
        services.addView(InnerUi.row(this, lang, text("mine"), "", "messages", () -> feed(true, "")));
        addDisclosure(memberCopy("services"), "", services, "member-services-disclosure");

        // The profile editor receives the same summary data, so it can read the member, tier and
        // allowed card styles without another request.
        View publicProfile = InnerUi.row(this, lang, text("publicProfile"),
                MemberDetailCopy.t(lang, "cardHint"), "profile", () -> profileForm(data));
        publicProfile.setTag("club-public-profile");
        body.addView(publicProfile);

        LinearLayout ledger = column();
        ledger.setPadding(dp(6), 0, dp(6), dp(12));
        JSONArray entries = data.optJSONArray("ledger");
        if (entries == null || entries.length() == 0) ledger.addView(text(text("noLedger"), 13, false));
        // The loop guards against a null array and skips non-object entries.
        for (int index = 0; entries != null && index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            // Positive deltas get a leading plus. For example, a delta of 20 shows as "+20 ·
            // reason" and -5 as "-5 · reason", with the digits formatted by
            // MemberConsumptionState.integer. Zero gets no sign.
            ledger.addView(text((entry.optLong("delta") > 0 ? "+" : "")
                    + MemberConsumptionState.integer(lang, entry.optLong("delta"))
                    + " · " + growthReason(entry.optString("reason")), 13, true));
            ledger.addView(text(date(entry.optLong("created_at")), 11, false));
        }
        // The summary count is the raw array length, so it also counts entries skipped as
        // non-objects.
        addDisclosure(text("ledger"), String.valueOf(entries == null ? 0 : entries.length()),
                ledger, "club-ledger");
    }

    private String memberCopy(String key) {
        return MemberConsumptionCopy.t(lang, key);
    }

    private void memberCheckin() {
        // Checks in directly instead of through mutate, so that only the check-in control, found
        // by its tag, is disabled and later re-enabled.
        int expected = generation;
        View control = body.findViewWithTag("club-checkin");
        if (control != null) control.setEnabled(false);
        io.execute(() -> {
            try {
                // An empty JSON object is sent as params.
                api.clubWrite("checkin", obj(), lang, owner);
                ui(() -> {
                    // A successful check-in rebuilds the whole membership page, which reloads the
                    // summary with the updated progress.
                    if (current(expected)) membership();
                });
            } catch (Exception exception) {
                ui(() -> {
                    if (current(expected)) {
                        if (control != null) control.setEnabled(true);
                        notice.setText(error(exception));
                    }
                });
            }
        });
    }

    private void loadMemberFamily(LinearLayout host) {
        // Loads the family-sharing block into the given host on a worker thread. It replaces the
        // host's children with the family view on success or with a message and retry button on
        // failure.
        int expected = generation;
        io.execute(() -> {
            try {
                JSONObject data = api.memberBenefitsRead(lang, owner);
                ui(() -> {
                    if (!current(expected)) return;
                    host.removeAllViews();
                    // Each family action opens its own confirmation dialog. leave and revoke both
                    // go to changeMemberSeat, which is told the method name and the seat object.
                    host.addView(MemberConsumptionView.family(this, lang, data,
                            new MemberConsumptionView.FamilyActions() {
                                @Override
                                public void create() {
                                    createMemberInvitation();
                                }

                                @Override
                                public void accept() {
                                    acceptMemberInvitation();
                                }

                                @Override
                                public void leave(JSONObject member) {
                                    changeMemberSeat("sharing_leave", member);
                                }

                                @Override
                                public void revoke(JSONObject member) {
                                    changeMemberSeat("sharing_revoke", member);
                                }
                            }));
                });
            } catch (Exception exception) {
                ui(() -> {
                    if (!current(expected)) return;
                    host.removeAllViews();
                    host.addView(text(memberCopy("unavailable"), 12, false));
                    // Retry calls this method again with the same host and captures the current
                    // generation afresh. It keeps working as long as the membership page has not
                    // been replaced.
                    host.addView(button(text("retry"), () -> loadMemberFamily(host), false));
                });
            }
        });
    }

    /**
     * Shared runner for the family-sharing writes. It disables the dialog's button and clears its
     * message first, then calls success with the response data, or re-enables the button and shows
     * a message in the dialog.
     */
    private void sharingAction(String method, JSONObject params, Button control, TextView message,
                               Consumer<JSONObject> success) {
        int expected = generation;
        control.setEnabled(false);
        message.setText("");
        io.execute(() -> {
            try {
                JSONObject data = api.memberBenefitsWrite(method, params, lang, owner);
                ui(() -> {
                    if (current(expected)) success.accept(data);
                });
            } catch (Exception exception) {
                ui(() -> {
                    if (!current(expected)) return;
                    control.setEnabled(true);
                    // A failed claim shows the general "error" text; failed invites, leaves and
                    // revokes show "actionError".
                    message.setText(memberCopy("sharing_claim".equals(method) ? "error" : "actionError"));
                });
            }
        });
    }

    /**
     * The dialog content scrolls, so long notes and the action button stay reachable with large
     * fonts or small screens.
     */
    private View memberDialogBody(LinearLayout layout) {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.addView(layout, new FrameLayout.LayoutParams(-1, -2));
        return scroller;
    }

    private Button memberDialogAction(LinearLayout layout, String label) {
        // The button starts with an empty action. Each caller sets the real click listener after
        // building the AlertDialog, because the handler must dismiss that dialog.
        Button control = InnerControls.button(this, label, true, () -> {
        });
        control.setSingleLine(false);
        control.setMinHeight(dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        layout.addView(control, params);
        return control;
    }

    private void createMemberInvitation() {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        form.addView(text(memberCopy("inviteNote"), 13, false));
        form.addView(text(memberCopy("inviteDuration"), 12, false));
        TextView message = text("", 12, false);
        form.addView(message);
        // The nonce is allocated once per dialog, so repeated attempts reuse it.
        String nonce = nonce();
        // Adds the invite button to the form, above the dialog's own cancel button.
        Button invite = memberDialogAction(form, memberCopy("invite"));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(memberCopy("invite"))
                .setView(memberDialogBody(form))
                .setNegativeButton(memberCopy("cancel"), null).create();
        invite.setOnClickListener(view -> sharingAction("sharing_invite",
                obj("nonce", nonce, "days", 365, "confirm", 1), invite, message, data -> {
                    // On success the dialog closes and membership() rebuilds the page so the new
                    // pending seat appears. The token dialog is then shown on top.
                    dialog.dismiss();
                    membership();
                    String token = data.optString("claim_token");
                    // The token is shown only when the server flags it as available and it is
                    // exactly 64 lowercase hex characters; otherwise a toast explains that the
                    // code is unavailable.
                    if (data.optBoolean("token_available") && token.matches("[a-f0-9]{64}")) showMemberInvitation(token);
                    else toast(memberCopy("codeUnavailable"));
                }));
        dialog.show();
    }

    private void showMemberInvitation(String token) {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        form.addView(text(memberCopy("inviteNote"), 13, false));
        // The token is selectable and set in a monospace font so it can be copied or read back
        // character by character.
        TextView code = text(token, 15, true);
        code.setTag("member-invitation-code");
        code.setTextIsSelectable(true);
        code.setTypeface(Typeface.MONOSPACE);
        form.addView(code);
        form.addView(text(memberCopy("inviteDuration"), 12, false));
        Button share = memberDialogAction(form, memberCopy("share"));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(memberCopy("token"))
                .setView(memberDialogBody(form))
                .setNegativeButton(memberCopy("close"), null)
                .create();
        share.setOnClickListener(view -> {
            // Shares plain text made of the token label, a newline and the token through the
            // system chooser. If no app can receive it, a toast replaces the share.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, memberCopy("token") + "\n" + token);
            try {
                startActivity(Intent.createChooser(send, memberCopy("share")));
            } catch (ActivityNotFoundException ignored) {
                toast(memberCopy("unavailable"));
            }
        });
        dialog.show();
    }

    private void acceptMemberInvitation() {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        form.addView(text(memberCopy("familyPrivacy"), 13, false));
        EditText token = new EditText(this);
        token.setTag("member-invitation-input");
        token.setHint(memberCopy("token"));
        // Member tokens are machine-generated credentials, not prose for the keyboard to learn.
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // With save disabled, the typed token is not kept in the view's saved instance state.
        token.setSaveEnabled(false);
        token.setMaxLines(3);
        // Caps pasted input at 128 characters. A valid token is 64 characters.
        token.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
        form.addView(token, new LinearLayout.LayoutParams(-1, -2));
        TextView message = text("", 12, false);
        form.addView(message);
        Button accept = memberDialogAction(form, memberCopy("accept"));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(memberCopy("accept"))
                .setView(memberDialogBody(form))
                .setNegativeButton(memberCopy("cancel"), null).create();
        accept.setOnClickListener(view -> {
            // The trimmed value must be exactly 64 lowercase hex characters before any request is
            // made. Uppercase letters or stray characters show the invalid-token message locally.
            String value = token.getText().toString().trim();
            if (!value.matches("[a-f0-9]{64}")) {
                message.setText(memberCopy("invalidToken"));
                return;
            }
            sharingAction("sharing_claim", obj("token", value, "confirm", 1), accept, message, data -> {
                dialog.dismiss();
                membership();
            });
        });
        dialog.show();
    }

    private void changeMemberSeat(String method, JSONObject seat) {
        // Picks the button and title text. Leaving your own seat reads "leave"; revoking a seat
        // whose state is "pending" reads "cancelInvite"; any other revoke reads "revoke".
        String action = memberCopy("sharing_leave".equals(method) ? "leave"
                : "pending".equals(seat.optString("state")) ? "cancelInvite" : "revoke");
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        form.addView(text(memberCopy("confirmRevoke"), 13, false));
        TextView message = text("", 12, false);
        form.addView(message);
        Button confirm = memberDialogAction(form, action);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(action)
                .setView(memberDialogBody(form))
                .setNegativeButton(memberCopy("cancel"), null).create();
        // Sends the seat's id and revision with an explicit confirmation. On success the dialog
        // closes and the membership page reloads to show the changed seats.
        confirm.setOnClickListener(view -> sharingAction(method, obj(
                "id", seat.optString("id"), "revision", seat.optLong("revision"), "confirm", 1),
                confirm, message, data -> {
                    dialog.dismiss();
                    membership();
                }));
        dialog.show();
    }

    /**
     * Adds a collapsible section to the current page body with a 14dp gap below. The tag lets each
     * section be found again.
     */
    private void addDisclosure(String label, String summary, View child, String tag) {
        InnerUi.Disclosure disclosure = InnerUi.disclosure(this, lang, label, summary, child);
        disclosure.setTag(tag);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(14);
        body.addView(disclosure, params);
    }

    private void openWorkspace(String id) {
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of stacking a new
        // one. The route id and owner travel as extras, and this activity then finishes.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("owned-route", id).putExtra("route-owner", owner);
        startActivity(intent);
        finish();
    }

    private String finishName(String finish) {
        // Localized names of the four card finishes. Unknown values fall through to the onyx
        // label.
        switch (finish) {
            case "ivory":
                return AccountEdition.copy(lang, "象牙", "象牙", "Ivory", "Marfil", "Ivoire", "Elfenbein");
            case "cocoa":
                return AccountEdition.copy(lang, "可可", "可可", "Cocoa", "Cacao", "Cacao", "Kakao");
            case "gold":
                return AccountEdition.copy(lang, "鎏金", "鎏金", "Gold", "Dorado", "Or", "Gold");
            case "onyx":
            default:
                return AccountEdition.copy(lang, "曜黑", "曜黑", "Onyx", "Ónix", "Onyx", "Onyx");
        }
    }

    private GradientDrawable finishSurface(String finish) {
        // Two-color diagonal gradient per finish; any unknown finish gets the onyx colors. Ivory
        // takes a lighter border, and every other finish shares the darker one.
        int[] colors = finish.equals("gold") ? new int[] { 0xffefcf76, 0xffb8923b }
                : finish.equals("ivory") ? new int[] { 0xfffff9e9, 0xffe9ddbf }
                : finish.equals("cocoa") ? new int[] { 0xff997a61, 0xff543c2d }
                        : new int[] { 0xff464234, 0xff23231c };
        GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        surface.setCornerRadius(dp(20));
        surface.setStroke(dp(1), finish.equals("ivory") ? 0xffded0ab : 0xff9b8352);
        return surface;
    }

    private String growthReason(String reason) {
        // Known ledger reasons map to localized labels. An unknown non-empty reason is shown
        // as-is, and an empty one becomes a generic growth-entry label.
        switch (reason) {
            case "checkin":
                return text("checkinReason");
            case "profile":
                return text("profile");
            case "approved_post":
                return AccountEdition.copy(lang, "动态审核通过", "動態審核通過", "Approved post",
                        "Publicación aprobada", "Publication validée", "Freigegebener Beitrag");
            case "approved_comment":
                return AccountEdition.copy(lang, "评论审核通过", "留言審核通過", "Approved comment",
                        "Comentario aprobado", "Commentaire validé", "Freigegebener Kommentar");
            case "completed_order":
                return AccountEdition.copy(lang, "完成有效订单", "完成有效訂單", "Eligible completed order",
                        "Pedido válido completado", "Commande éligible finalisée", "Gültig abgeschlossene Bestellung");
            case "approved_listing":
                return AccountEdition.copy(lang, "有效商品上架", "有效商品上架", "Eligible approved listing",
                        "Anuncio válido aprobado", "Article éligible publié", "Gültig freigegebenes Angebot");
            default:
                return reason.isEmpty()
                        ? AccountEdition.copy(lang, "成长记录", "成長記錄", "Growth entry",
                                "Registro de progreso", "Progression", "Punkteeintrag")
                        : reason;
        }
    }

    /** Shows the title only when the body does not already begin with it. */
    private static boolean showPostTitle(JSONObject post) {
        String explicit = post.optString("title").trim();
        String body = post.optString("body").trim();
        if (explicit.isEmpty()) return false;
        // Whitespace runs in both strings collapse to single spaces first, so line breaks do not
        // matter. For example, title "Spring care" and body "Spring\ncare tips" hide the title. A
        // title produced by postTitle() is cut from the body, so it is usually hidden too.
        return !body.replaceAll("\\s+", " ")
                .startsWith(explicit.replaceAll("\\s+", " "));
    }

    /**
     * Builds the public-profile editor: a live card preview, a name field, finish tiles, a consent
     * box and save. Every edit is kept in a single local draft slot until a successful save clears
     * it.
     */
    private void profileForm(JSONObject data) {
        JSONObject profile = data.optJSONObject("member");
        // Without a member object the click does nothing and the membership page stays.
        if (profile == null) return;
        reset(text("publicProfile"), "profile");
        editingProfile = true;
        TextView description = text(MemberDetailCopy.t(lang, "cardHint"), 13, false);
        description.setTextColor(0xff66636e);
        description.setPadding(0, dp(6), 0, dp(18));
        body.addView(description);

        // The slot is "draft-" plus the first 32 characters of the digest of a fixed key. Each
        // owner therefore keeps exactly one profile draft.
        String profileSlot;
        try {
            profileSlot = "draft-" + MessengerVault.digest("club-profile").substring(0, 32);
        } catch (Exception exception) {
            // If the digest fails, only the description remains and the error is shown; no form is
            // built.
            notice.setText(text("error"));
            return;
        }
        JSONObject savedProfile = MessengerVault.read(this, owner, profileSlot);
        // A saved draft brings its own base revision. If that differs from the server's current
        // revision, the notice at the end of this method warns about a conflict.
        long profileRevision = savedProfile == null
                ? profile.optLong("revision") : savedProfile.optLong("revision");
        String[] options = { "onyx", "ivory", "cocoa", "gold" };
        String currentStyle = profile.optString("style", "onyx");
        String[] selectedStyle = { savedProfile == null
                ? currentStyle : savedProfile.optString("style", currentStyle) };
        JSONArray allowedArray = data.optJSONArray("allowed_card_styles");
        Set<String> allowed = new HashSet<>();
        // Without an allowed list from the server, all four finishes are allowed. The finish
        // already chosen is always added, so a current style is never shown as locked.
        if (allowedArray == null) allowed.addAll(Arrays.asList(options));
        else for (int index = 0; index < allowedArray.length(); index++) {
            allowed.add(allowedArray.optString(index));
        }
        allowed.add(selectedStyle[0]);
        // The tier is clamped by MemberEmblem.clamp before it picks the "tier" copy key and the
        // insignia.
        int tier = MemberEmblem.clamp(data.optInt("tier"));

        LinearLayout card = card();
        card.setTag("club-card-preview");
        card.setMinimumHeight(dp(176));
        card.setPadding(dp(22), dp(24), dp(22), dp(22));
        TextView mark = text("GARNERIA", 11, true);
        mark.setLetterSpacing(0.16f);
        card.addView(mark);
        LinearLayout identity = new LinearLayout(this);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout identityText = column();
        TextView name = text(profile.optString("public_name"), 25, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        identityText.addView(name);
        TextView level = text(text("tier" + tier), 12, false);
        level.setPadding(0, dp(7), 0, 0);
        identityText.addView(level);
        identity.addView(identityText, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams insigniaLayout = new LinearLayout.LayoutParams(dp(50), dp(62));
        insigniaLayout.leftMargin = dp(14);
        identity.addView(new MaisonMembership.Insignia(this, tier), insigniaLayout);
        LinearLayout.LayoutParams identityLayout = new LinearLayout.LayoutParams(-1, -2);
        identityLayout.topMargin = dp(18);
        card.addView(identity, identityLayout);
        body.addView(card);

        // Repaints the preview card for a finish. Text turns dark on the light ivory and gold
        // surfaces and cream on the dark ones.
        Consumer<String> applyCard = style -> {
            card.setBackground(finishSurface(style));
            int ink = style.equals("ivory") || style.equals("gold") ? 0xff3b301a : 0xfffff5dc;
            for (TextView view : new TextView[] { mark, name, level }) view.setTextColor(ink);
        };
        applyCard.accept(selectedStyle[0]);

        LinearLayout form = card();
        form.setPadding(dp(20), dp(22), dp(20), dp(22));
        form.setBackground(AccountEdition.surface(this, 0xffffffff, 20, true));
        EditText displayNameInput = input(form, text("publicName"), 40, false);
        displayNameInput.setTag("club-profile-name");
        displayNameInput.setText(savedProfile == null
                ? profile.optString("public_name")
                : savedProfile.optString("public_name", profile.optString("public_name")));
        // The preview name starts with the restored value. The watcher added below keeps it in
        // sync from then on.
        name.setText(displayNameInput.getText());
        String profileSlotName = profileSlot;
        // Writes the name, the chosen finish and the base revision to the draft slot. It runs on
        // every keystroke and every finish tap, and a failed write shows the error notice.
        Runnable saveProfile = () -> {
            try {
                MessengerVault.save(this, owner, profileSlotName, obj(
                        "public_name", displayNameInput.getText().toString(),
                        "style", selectedStyle[0], "revision", profileRevision));
            } catch (Exception exception) {
                notice.setText(text("error"));
            }
        };
        TextView rule = text(MemberDetailCopy.t(lang, "nameHint"), 11, false);
        rule.setTextColor(0xff66636e);
        form.addView(rule);
        displayNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // An emptied field shows the field label on the card instead of leaving the name
                // blank.
                name.setText(value.length() == 0 ? text("publicName") : value);
                saveProfile.run();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });

        TextView themeLabel = text(MemberDetailCopy.t(lang, "themes"), 14, true);
        themeLabel.setPadding(0, dp(22), 0, dp(12));
        form.addView(themeLabel);
        AtelierUi.Grid finishes = new AtelierUi.Grid(this, 2,
                getResources().getConfiguration().fontScale > 1.3f ? 156 : 110, 10, false);
        List<LinearLayout> finishTiles = new ArrayList<>();
        List<TextView> finishStates = new ArrayList<>();
        // Restyles every tile from the selection. The tiles were added in the same order as
        // options, so the shared index pairs each tile with its finish and status text.
        Runnable updateFinishTiles = () -> {
            for (int index = 0; index < finishTiles.size(); index++) {
                LinearLayout tile = finishTiles.get(index);
                boolean selected = options[index].equals(selectedStyle[0]);
                boolean available = allowed.contains(options[index]);
                tile.setSelected(selected);
                GradientDrawable state = AccountEdition.surface(this,
                        selected ? 0xfffff6d2 : 0xfffffdf7, 15, true);
                if (selected) state.setStroke(dp(2), 0xff88651c);
                tile.setBackground(state);
                // Status text per tile: "Selected" wins, then "Available" for allowed finishes,
                // else "Locked". The content description repeats the finish name and status for
                // screen readers.
                String status = selected
                        ? AccountEdition.copy(lang, "已选择", "已選擇", "Selected", "Elegido",
                                "Sélectionné", "Ausgewählt")
                        : available
                        ? AccountEdition.copy(lang, "可使用", "可使用", "Available", "Disponible",
                                "Disponible", "Verfügbar")
                        : AccountEdition.copy(lang, "待解锁", "待解鎖", "Locked", "Bloqueado",
                                "Verrouillé", "Gesperrt");
                finishStates.get(index).setText(status);
                tile.setContentDescription(finishName(options[index]) + ". " + status);
            }
        };
        for (String finish : options) {
            LinearLayout tile = column();
            tile.setTag("club-finish-" + finish);
            tile.setPadding(dp(12), dp(12), dp(12), dp(11));
            tile.setMinimumHeight(dp(122));
            tile.setFocusable(true);
            boolean available = allowed.contains(finish);
            // Locked finishes are disabled and dimmed to 55% opacity, so taps on them do not reach
            // the click listener.
            tile.setEnabled(available);
            tile.setAlpha(available ? 1f : 0.55f);
            View preview = new View(this);
            preview.setBackground(finishSurface(finish));
            tile.addView(preview, new LinearLayout.LayoutParams(-1, dp(46)));
            TextView title = text(finishName(finish), 13, true);
            title.setPadding(0, dp(9), 0, 0);
            tile.addView(title);
            TextView status = text("", 11, false);
            status.setTextColor(0xff66636e);
            tile.addView(status);
            finishTiles.add(tile);
            finishStates.add(status);
            tile.setOnClickListener(view -> {
                // Tapping a tile records the choice, repaints the preview and tiles, and saves the
                // draft.
                selectedStyle[0] = finish;
                applyCard.accept(finish);
                updateFinishTiles.run();
                saveProfile.run();
            });
            finishes.cell(tile);
        }
        updateFinishTiles.run();
        form.addView(finishes);
        // Reuses the comment consent checkbox but gives it a profile-specific tag. Saving is
        // refused until it is checked.
        CheckBox accept = agree(form);
        accept.setTag("club-profile-consent");
        accept.setTextSize(12);
        accept.setMinimumHeight(dp(48));
        accept.setButtonTintList(ColorStateList.valueOf(0xff795800));
        String profileSlotFinal = profileSlot;
        submit = SocialUi.action(this, lang, text("save"), true, () -> {
            if (!accept.isChecked()) {
                toast(text("invalid"));
                return;
            }
            // The button is disabled before sending. mutate's failure path re-enables it, because
            // composing is false on this page.
            submit.setEnabled(false);
            // Each save sends a fresh nonce, the base revision from the draft or server, and
            // explicit public consent. On success the draft slot is cleared and membership()
            // reloads the summary with the new card.
            mutate("profile", obj(
                    "nonce", nonce(), "revision", profileRevision,
                    "public_name", displayNameInput.getText().toString(),
                    "style", selectedStyle[0], "accept_public", true), () -> {
                        MessengerVault.clear(this, owner, profileSlotFinal);
                        membership();
                    });
        });
        submit.setTag("club-profile-save");
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(-1, -2);
        buttonLayout.topMargin = dp(16);
        form.addView(submit, buttonLayout);
        body.addView(form);
        // A conflict warning appears when the restored draft was based on a different revision
        // than the server now reports.
        notice.setText(profileRevision == profile.optLong("revision") ? "" : text("conflict"));
    }

    /**
     * Timestamps are in seconds and are multiplied by 1000 for Date; for example, 1_700_000_000
     * becomes 1_700_000_000_000 ms. "cn" formats as zh-CN and "zh" as zh-HK, and any other code is
     * used directly as the language tag.
     */
    private String date(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                Locale.forLanguageTag(lang.equals("cn") ? "zh-CN" : lang.equals("zh") ? "zh-HK" : lang))
                .format(new Date(seconds * 1000L));
    }

    /**
     * Adds a bold label and an outlined editor to the layout. LengthFilter cuts typed or pasted
     * text at max characters, and multi-line editors grow between 3 and 8 lines.
     */
    private EditText input(LinearLayout layout, String label, int max, boolean multi) {
        layout.addView(text(label, 13, true));
        EditText editor = new ContentField(this);
        editor.setSingleLine(!multi);
        editor.setInputType(multi
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_CLASS_TEXT);
        editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        editor.setGravity(Gravity.TOP);
        editor.setTextSize(16);
        editor.setTextLocale(MarketPresentation.locale(lang));
        if (multi) ContentField.multiline(editor, 3, 8);
        editor.setPadding(dp(12), dp(12), dp(12), dp(12));
        editor.setBackground(ShopStyle.outline(this, 0xffffffff, 10));
        layout.addView(editor, new LinearLayout.LayoutParams(-1, -2));
        return editor;
    }

    /**
     * Adds a bold label and an outlined dropdown to the layout. Dropdown rows reuse recycled
     * TextViews, while the closed spinner builds a new row with a chevron on every call.
     */
    private Spinner spinner(LinearLayout layout, String label, String[] values) {
        layout.addView(text(label, 13, true));
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        spinner.setContentDescription(label);
        spinner.setMinimumHeight(dp(52));
        spinner.setBackground(ShopStyle.outline(this, 0xffffffff, 10));
        spinner.setPadding(dp(4), 0, dp(6), 0);
        spinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, values) {
            private View label(int position, View recycled) {
                // Labels wrap to at most three lines with a 52dp minimum height, so long
                // translations stay readable and easy to tap.
                TextView item = recycled instanceof TextView ? (TextView) recycled : InnerUi.text(
                        ClubActivity.this, lang, "", 15, false);
                item.setText(getItem(position));
                item.setSingleLine(false);
                item.setMaxLines(3);
                item.setMinimumHeight(dp(52));
                item.setPadding(dp(14), dp(10), dp(14), dp(10));
                return item;
            }

            @Override
            public View getDropDownView(int position, View recycled, ViewGroup parent) {
                return label(position, recycled);
            }

            @Override
            public View getView(int position, View recycled, ViewGroup parent) {
                LinearLayout row = new LinearLayout(ClubActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(label(position, null), new LinearLayout.LayoutParams(0, -2, 1));
                View chevron = new ShopStyle.Icon(ClubActivity.this, "chevron", 0xff66636e);
                // The chevron is turned 90 degrees to point downward.
                chevron.setRotation(90f);
                LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(16), dp(16));
                icon.rightMargin = dp(12);
                row.addView(chevron, icon);
                return row;
            }
        });
        layout.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
        return spinner;
    }

    /**
     * Consent checkbox with a 48dp touch height. Its default tag marks it as the comment consent;
     * the profile form retags its own.
     */
    private CheckBox agree(LinearLayout layout) {
        CheckBox control = new CheckBox(this);
        control.setText(text("publicConsent"));
        control.setTextSize(12);
        control.setMinHeight(dp(48));
        control.setMinimumHeight(dp(48));
        control.setTextLocale(MarketPresentation.locale(lang));
        control.setTag("club-comment-consent");
        layout.addView(control);
        return control;
    }

    private void feed(boolean onlyMine, String selectedTopic) {
        // Set only when the activity was launched in club mode, so back from the feed returns to
        // the membership page; in other modes back finishes.
        if (mode.equals("club")) membershipFeed = true;
        detailOpen = false;
        mine = onlyMine;
        topic = selectedTopic;
        // The page key includes both the mine flag and the topic. Switching topics scrolls to the
        // top, while a refresh of the same topic keeps the position.
        reset(text(onlyMine ? "mine" : "community"), "feed:" + onlyMine + ":" + selectedTopic);
        // Both toolbar icons are removed by the next reset().
        View compose = SocialUi.icon(this, "plus", SocialCopy.t(lang, "newPost"), () -> compose(null));
        compose.setTag("club-feed-compose");
        toolbar.addView(compose, new LinearLayout.LayoutParams(dp(44), dp(44)));
        View more = SocialUi.icon(this, "more", text("more"), () -> ActionSheet.show(this, lang,
                text("more"),
                new ActionSheet.Item("refresh", SocialCopy.t(lang, "refresh"),
                        AccountEdition.copy(lang, "更新当前话题的动态", "更新目前話題的動態",
                                "Refresh posts in this topic", "Actualizar las publicaciones de este tema",
                                "Actualiser les publications de ce sujet", "Beiträge dieses Themas aktualisieren"),
                        () -> feed(onlyMine, topic)).tag("menu-club-feed-refresh"),
                new ActionSheet.Item("profile", text("club"),
                        AccountEdition.copy(lang, "查看等级与会员礼遇", "查看等級與會員禮遇",
                                "Explore your tier and member benefits", "Consulta tu nivel y tus ventajas",
                                "Voir votre niveau et vos avantages", "Stufe und Mitgliedsvorteile ansehen"),
                        this::membership).tag("menu-club-feed-membership")));
        more.setTag("club-feed-more");
        toolbar.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(text(SocialCopy.t(lang, onlyMine ? "mine" : "explore"), 13, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        Button switchJournal = SocialUi.action(this, lang, SocialCopy.t(lang, onlyMine ? "explore" : "mine"),
                false, () -> feed(!onlyMine, ""));
        switchJournal.setTag("club-feed-switch");
        title.addView(switchJournal, new LinearLayout.LayoutParams(-2, -2));
        body.addView(title);
        HorizontalScrollView topicScroll = new HorizontalScrollView(this);
        topicScroll.setHorizontalScrollBarEnabled(false);
        topicScroll.setTag("club-topic-tabs");
        LinearLayout row = new LinearLayout(this);
        // The empty string is the "all" pill; the other values are the topic ids the server
        // filters on.
        String[] topics = { "", "chat", "rant", "showcase", "care", "identify", "experience" };
        for (String item : topics) {
            TextView pill = SocialUi.topic(this, lang, item,
                    item.isEmpty() ? text("all") : PremiumCopy.t(lang, item), item.equals(selectedTopic),
                    () -> feed(onlyMine, item));
            pill.setTag("club-topic-" + item);
            row.addView(pill);
        }
        topicScroll.addView(row);
        body.addView(topicScroll, new LinearLayout.LayoutParams(-1, -2));
        SocialUi.line(this, body, 0, 8);
        // The editorial shelf appears only on the explore feed and is filtered by the current
        // topic.
        if (!onlyMine) body.addView(CircleEditorial.shelf(this, lang, topic));
        LinearLayout list = column();
        list.setTag("club-post-list");
        body.addView(list);
        // Starts with an empty cursor and a fresh accumulator array. The "more" button passes both
        // along for the next page.
        loadFeed(list, "", new JSONArray());
    }

    /**
     * Loads one page of the feed or own posts and appends it to loaded, the array that holds every
     * page fetched so far. The list is then rebuilt from that array.
     */
    private void loadFeed(LinearLayout list, String cursor, JSONArray loaded) {
        load(mine ? "mine" : "feed", obj("topic", topic, "cursor", cursor), data -> {
            JSONArray rows = data.optJSONArray("items");
            // Ids already shown are collected first, so a post that reappears on a later page is
            // not listed twice. For example, loaded [a, b] plus page [b, c] gives [a, b, c]. A
            // post without an id counts as id "", so only the first of those is kept.
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < loaded.length(); index++) {
                JSONObject post = loaded.optJSONObject(index);
                if (post != null) seen.add(post.optString("id"));
            }
            for (int index = 0; rows != null && index < rows.length(); index++) {
                JSONObject post = rows.optJSONObject(index);
                if (post != null && seen.add(post.optString("id"))) loaded.put(post);
            }
            // The list is rebuilt from the whole accumulated array each time. The empty state
            // appears only when nothing has loaded at all.
            list.removeAllViews();
            if (loaded.length() == 0) {
                LinearLayout empty = column();
                empty.setTag("club-empty-journal");
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(dp(18), dp(58), dp(18), dp(40));
                FrameLayout emblem = new FrameLayout(this);
                emblem.setBackground(ShopStyle.bg(this, 0xfffff7d0, 32));
                emblem.addView(new SocialUi.Mark(this, "edit"), new FrameLayout.LayoutParams(
                        dp(26), dp(26), Gravity.CENTER));
                empty.addView(emblem, new LinearLayout.LayoutParams(dp(64), dp(64)));
                TextView heading = text(SocialCopy.t(lang, mine ? "emptyTitle" : "allEmpty"), 22, true);
                heading.setGravity(Gravity.CENTER);
                heading.setPadding(0, dp(22), 0, dp(8));
                empty.addView(heading);
                TextView hint = text(SocialCopy.t(lang, "emptyBody"), 13, false);
                hint.setTextColor(0xff66636e);
                hint.setGravity(Gravity.CENTER);
                empty.addView(hint);
                Button start = SocialUi.action(this, lang, SocialCopy.t(lang, "firstPost"), true,
                        () -> compose(null));
                start.setTag("club-first-post");
                LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(-2, -2);
                button.topMargin = dp(24);
                empty.addView(start, button);
                list.addView(empty);
            }
            for (int index = 0; index < loaded.length(); index++) {
                JSONObject post = loaded.optJSONObject(index);
                if (post == null) continue;
                LinearLayout entry = column();
                entry.setTag("club-list-post-" + post.optString("id"));
                entry.setPadding(0, dp(16), 0, dp(12));
                JSONObject author = post.optJSONObject("author");
                LinearLayout head = new LinearLayout(this);
                head.setGravity(Gravity.CENTER_VERTICAL);
                head.addView(text(author == null ? "" : author.optString("public_name"), 13, true),
                        new LinearLayout.LayoutParams(0, -2, 1));
                TextView time = text(date(post.optLong("created_at")), 11, false);
                time.setTextColor(0xff66636e);
                head.addView(time);
                entry.addView(head);
                // Posts recognized by CircleEditorial get an attribution line, and their media is
                // not shown in the list.
                if (CircleEditorial.knownOfficialPost(post.optString("id"))) {
                    TextView official = text(CircleEditorial.attribution(lang), 11, true);
                    official.setTextColor(0xff795800);
                    entry.addView(official);
                }
                TextView excerpt = text(post.optString("body"), 16, false);
                excerpt.setMaxLines(6);
                excerpt.setEllipsize(TextUtils.TruncateAt.END);
                excerpt.setPadding(0, dp(10), 0, dp(12));
                entry.addView(excerpt);
                JSONArray posterImages = post.optJSONArray("media");
                if (posterImages != null && posterImages.length() > 0
                        && !CircleEditorial.knownOfficialPost(post.optString("id"))) {
                    showPhoto(entry, posterImages.optString(0), 220);
                }
                LinearLayout actionRow = new LinearLayout(this);
                actionRow.setGravity(Gravity.CENTER_VERTICAL);
                // Own posts carry a status, which is shown through its copy key. Other posts show
                // their topic label.
                TextView state = text(post.has("status") ? text(post.optString("status"))
                        : PremiumCopy.t(lang, post.optString("topic")), 11, false);
                state.setTextColor(0xff66636e);
                actionRow.addView(state, new LinearLayout.LayoutParams(0, -2, 1));
                View open = SocialUi.icon(this, "chevron", text("more"),
                        () -> detail(post.optString("id")));
                open.setTag("club-list-open-" + post.optString("id"));
                actionRow.addView(open, new LinearLayout.LayoutParams(dp(44), dp(44)));
                entry.addView(actionRow);
                excerpt.setOnClickListener(view -> detail(post.optString("id")));
                list.addView(entry);
                SocialUi.line(this, list, 0, 0);
            }
            // org.json's optString turns a JSON null into the text "null", so that value is
            // treated the same as no cursor. The "more" button only appears when a real next
            // cursor exists.
            String next = data.optString("next_cursor", "");
            if (!next.isEmpty() && !next.equals("null")) {
                list.addView(SocialUi.action(this, lang, text("more"), false,
                        () -> loadFeed(list, next, loaded)));
            }
        });
    }

    /** Loads a club photo in the background; tapping retries a failed load or opens the photo full screen. */
    private void showPhoto(LinearLayout layout, String id, int height) {
        FrameLayout frame = new FrameLayout(this);
        frame.setTag("club-photo-" + id);
        frame.setBackground(AccountEdition.surface(this, 0xfffaf7ef, 16, true));
        frame.setClipToOutline(true);
        LinearLayout.LayoutParams frameLayout = new LinearLayout.LayoutParams(-1, dp(height));
        frameLayout.topMargin = dp(8);
        frameLayout.bottomMargin = dp(8);
        layout.addView(frame, frameLayout);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(text("photos"));
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        image.setPadding(dp(5), dp(5), dp(5), dp(5));
        ProgressBar progress = new ProgressBar(this);
        frame.addView(progress,
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        TextView retry = text(DeepCopy.t(lang, "retryImage"), 12, false);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(10), dp(8), dp(10), dp(8));
        retry.setVisibility(View.GONE);
        frame.addView(retry, new FrameLayout.LayoutParams(-1, -1));

        // Single-element arrays let the lambdas below share and change state for this one frame.
        // The loading flag stops overlapping fetches when the user taps while a load is running.
        Bitmap[] loaded = new Bitmap[] { null };
        int expected = generation;
        boolean[] loading = new boolean[] { false };
        Runnable[] load = new Runnable[] { null };
        load[0] = () -> {
            // Ignores the call while a fetch is running or after the page has changed.
            if (loading[0] || !current(expected)) return;
            loading[0] = true;
            progress.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            io.execute(() -> {
                try {
                    byte[] data = api.clubPhoto(id, lang, owner);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // A bounds-only decode reads the image size without allocating pixels.
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Downsample until the longest side is at most 1200 pixels.
                    int cardinality = Math.max(bounds.outWidth, bounds.outHeight);
                    // Worked example: a 4000-pixel side gives 4000, then 2000, then 1000, which is
                    // at most 1200, so inSampleSize ends at 4. BitmapFactory expects powers of two
                    // here, hence the doubling.
                    options.inSampleSize = 1;
                    while (cardinality / options.inSampleSize > 1200) options.inSampleSize *= 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // Bytes that do not decode fall through to the retry state.
                    if (bitmap == null) throw new IOException("Invalid photo");
                    ui(() -> {
                        loading[0] = false;
                        // A bitmap that arrives after the page changed is recycled at once instead
                        // of being attached to a discarded view.
                        if (!current(expected)) {
                            bitmap.recycle();
                            return;
                        }
                        loaded[0] = bitmap;
                        image.setImageBitmap(bitmap);
                        progress.setVisibility(View.GONE);
                        retry.setVisibility(View.GONE);
                    });
                } catch (Exception exception) {
                    ui(() -> {
                        loading[0] = false;
                        if (current(expected)) {
                            progress.setVisibility(View.GONE);
                            retry.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        };
        frame.setContentDescription(text("photos"));
        frame.setFocusable(true);
        frame.setOnClickListener(view -> {
            // Tapping before a successful load starts another load, which the loading guard
            // filters. Once loaded, the tap opens a full-screen viewer with zoom and a close
            // button.
            if (loaded[0] == null) {
                load[0].run();
                return;
            }
            Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            LinearLayout viewer = column();
            viewer.setBackgroundColor(0xff211f24);
            AdaptiveUi.insets(dialog.getWindow(), viewer);
            InnerControls.IconButton close = InnerControls.icon(this, "close", text("back"),
                    true, dialog::dismiss);
            LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
            closeLayout.gravity = Gravity.END;
            viewer.addView(close, closeLayout);
            ImageView large = new ImageView(this);
            large.setImageBitmap(loaded[0]);
            large.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewer.addView(large, new LinearLayout.LayoutParams(-1, 0, 1));
            InnerControls.zoom(this, large, null, null);
            dialog.setContentView(viewer);
            dialog.show();
            // The window size is set after show(), so the dialog fills the whole screen.
            dialog.getWindow().setLayout(-1, -1);
        });
        retry.setOnClickListener(view -> load[0].run());
        // The first load starts as soon as the frame is built.
        load[0].run();
    }

    private void detail(String id) {
        // Tells back() that a detail page is showing.
        detailOpen = true;
        reset(DeepCopy.t(lang, "postDetails"), "detail:" + id);
        load("post", obj("id", id), data -> {
            JSONObject post = data.optJSONObject("item");
            if (post == null) {
                notice.setText(text("error"));
                return;
            }

            LinearLayout article = card();
            article.setTag("club-post-detail");
            article.setPadding(dp(20), dp(22), dp(20), dp(18));
            article.setBackground(AccountEdition.surface(this, 0xffffffff, 20, true));
            JSONObject author = post.optJSONObject("author");
            String authorName = author == null ? "" : author.optString("public_name");
            if (!authorName.isEmpty()) {
                article.addView(text(authorName, 15, true));
            }
            article.addView(text(date(post.optLong("created_at")), 11, false));
            // The title is skipped when the body already begins with it; see showPostTitle.
            if (showPostTitle(post)) article.addView(text(post.optString("title"), 22, true));
            // Own posts carry a status. Its label is shown with the moderator's review note when
            // one exists.
            if (post.has("status")) {
                String note = post.optString("review_note");
                article.addView(text(text(post.optString("status"))
                        + (note.isEmpty() ? "" : " · " + note), 12, false));
            }
            JSONArray detailMedia = post.optJSONArray("media");
            if (detailMedia != null && detailMedia.length() > 0) {
                // The first photo is shown large, and any further photos go in a horizontal strip
                // of 100dp thumbnails.
                showPhoto(article, detailMedia.optString(0), 250);
                if (detailMedia.length() > 1) {
                    HorizontalScrollView strip = new HorizontalScrollView(this);
                    strip.setHorizontalScrollBarEnabled(false);
                    LinearLayout images = new LinearLayout(this);
                    for (int index = 1; index < detailMedia.length(); index++) {
                        LinearLayout thumb = column();
                        LinearLayout.LayoutParams thumbnail = new LinearLayout.LayoutParams(dp(100), -2);
                        thumbnail.rightMargin = dp(8);
                        images.addView(thumb, thumbnail);
                        showPhoto(thumb, detailMedia.optString(index), 100);
                    }
                    strip.addView(images);
                    article.addView(strip);
                }
            }
            TextView detailBody = text(post.optString("body"), 16, false);
            detailBody.setTextIsSelectable(true);
            detailBody.setLineSpacing(dp(4), 1f);
            detailBody.setPadding(0, dp(20), 0, dp(18));
            article.addView(detailBody);
            body.addView(article);
            // The slot is filled by commentForm. It stays null when no comment form is shown, and
            // then the comment button does nothing.
            EditText[] commentInput = new EditText[1];
            LinearLayout actions = new LinearLayout(this);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            // Likes are offered only on posts without a status, meaning others' published posts.
            // The button shows the like count, for example "like · 3", and sends the inverse of
            // the loaded liked flag before reloading the page.
            if (!post.has("status")) {
                Button like = button((!post.optBoolean("liked") ? text("like") : text("liked")) + " · " + post.optInt("likes"),
                        () -> mutate("like", obj("post_id", id, "liked", !post.optBoolean("liked")), () -> detail(id)), false);
                InnerControls.quiet(like);
                actions.addView(like, new LinearLayout.LayoutParams(0, -2, 1));
            }
            Button comment = button(DeepCopy.t(lang, "comments"), () -> {
                if (commentInput[0] != null) {
                    commentInput[0].requestFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .showSoftInput(commentInput[0], 0);
                }
            }, false);
            InnerControls.quiet(comment);
            actions.addView(comment, new LinearLayout.LayoutParams(0, -2, 1));
            View more = InnerControls.icon(this, "more", text("more"), false, () -> postMenu(post, id));
            more.setTag("club-post-more");
            actions.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
            article.addView(actions);

            LinearLayout comments = card();
            comments.setTag("club-comments");
            JSONArray commentItems = data.optJSONArray("comments");
            comments.addView(text(DeepCopy.t(lang, "comments")
                    + " · " + (commentItems == null ? 0 : commentItems.length()), 17, true));
            if (commentItems == null || commentItems.length() == 0) {
                comments.addView(text(DeepCopy.t(lang, "noComments"), 13, false));
            }
            for (int index = 0; commentItems != null && index < commentItems.length(); index++) {
                JSONObject item = commentItems.optJSONObject(index);
                if (item == null) continue;
                JSONObject itemAuthor = item.optJSONObject("author");
                comments.addView(text(itemAuthor == null ? "" : itemAuthor.optString("public_name"), 13, true));
                TextView body = text(item.optString("body"), 14, false);
                body.setTextIsSelectable(true);
                comments.addView(body);
                if (item.has("status")) comments.addView(text(text(item.optString("status")), 11, false));
            }
            body.addView(comments);
            // The comment form is added only for posts without a status or with status
            // "published", so drafts under review get none.
            if (!post.has("status") || post.optString("status").equals("published"))
                body.addView(commentForm(id, commentInput));
        });
    }

    private void postMenu(JSONObject post, String id) {
        List<ActionSheet.Item> actions = new ArrayList<>();
        // Edit and withdraw appear only on own posts that are not archived. Report is always
        // offered.
        if (post.has("status") && !post.optString("status").equals("archived")) {
            actions.add(new ActionSheet.Item("edit", text("edit"), AccountEdition.copy(lang,
                    "修改这篇动态的内容", "修改這篇動態的內容", "Edit the content of this post",
                    "Editar el contenido de esta publicación", "Modifier le contenu de cette publication",
                    "Inhalt dieses Beitrags bearbeiten"), () -> compose(post))
                    .tag("menu-club-post-edit"));
            actions.add(new ActionSheet.Item("archive", text("withdraw"), AccountEdition.copy(lang,
                    "确认后撤回这篇动态", "確認後撤回這篇動態", "Withdraw this post after confirmation",
                    "Retirar esta publicación tras confirmar",
                    "Retirer cette publication après confirmation",
                    "Diesen Beitrag nach Bestätigung zurückziehen"), () -> new AppDialogs.Builder(this)
                    .destructive().setMessage(text("withdrawConfirm"))
                    .setNegativeButton(text("back"), null)
                    .setPositiveButton(text("withdraw"), (dialog, choice) ->
                            mutate("withdraw", obj("kind", "post", "id", id,
                                    "revision", post.optLong("revision"), "nonce", nonce()), () -> feed(true, "")))
                    .show()).tag("menu-club-post-withdraw").destructive());
        }
        actions.add(new ActionSheet.Item("alert", text("report"), AccountEdition.copy(lang,
                "说明这篇动态的问题", "說明這篇動態的問題", "Describe an issue with this post",
                "Describe un problema con esta publicación", "Signaler un problème avec cette publication",
                "Problem mit diesem Beitrag beschreiben"), () -> reportPost(id))
                .tag("menu-club-post-report"));
        ActionSheet.show(this, lang, text("more"), actions.toArray(new ActionSheet.Item[0]));
    }

    private void reportPost(String id) {
        LinearLayout layout = column();
        layout.setPadding(dp(18), 0, dp(18), 0);
        // The reason field takes up to 300 characters and wraps to between 2 and 5 lines. On
        // success a toast confirms the report.
        EditText reason = input(layout, text("reportReason"), 300, true);
        ContentField.multiline(reason, 2, 5);
        new AppDialogs.Builder(this).setTitle(text("reportReason")).setView(layout)
                .setNegativeButton(text("back"), null)
                .setPositiveButton(text("submit"), (dialog, choice) ->
                        mutate("flag", obj("post_id", id, "reason", reason.getText().toString(),
                                "nonce", nonce()), () -> toast(text("submitted"))))
                .show();
    }

    private String commentSlot(String id) {
        try {
            // Each post gets its own comment draft slot: "draft-" plus the first 32 characters of
            // the digest of a post-specific key.
            return "draft-" + MessengerVault.digest("club-comment:" + id).substring(0, 32);
        } catch (Exception exception) {
            throw new IllegalStateException("Draft identifier unavailable", exception);
        }
    }

    private View commentForm(String id, EditText[] focus) {
        LinearLayout layout = card();
        String draftSlot = commentSlot(id);
        EditText editor = input(layout, text("comment"), 600, true);
        editor.setTag("club-comment-input");
        focus[0] = editor;
        ContentField.multiline(editor, 2, 5);
        JSONObject savedDraft = MessengerVault.read(this, owner, draftSlot);
        // The saved text is restored before the watcher is attached, so restoring it does not
        // write it straight back.
        if (savedDraft != null) editor.setText(savedDraft.optString("body"));
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                try {
                    // Every change writes the whole body to the draft slot; a failed write shows
                    // the error notice.
                    MessengerVault.save(ClubActivity.this, owner, draftSlot,
                            obj("body", value.toString()));
                } catch (Exception exception) {
                    notice.setText(text("error"));
                }
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        CheckBox consent = agree(layout);
        String[] draftBody = new String[1];
        // The nonce stays the same while the body is unchanged, so retrying a failed send reuses
        // it. Any edit to the body gives the next send a new nonce.
        String[] draftNonce = new String[] { nonce() };
        boolean[] sending = new boolean[1];
        Button[] sendButton = new Button[1];
        sendButton[0] = button(text("sendComment"), () -> {
            String value = editor.getText().toString();
            // Taps while a send is running are ignored silently. Missing consent or a blank body
            // shows the invalid message.
            if (sending[0] || !consent.isChecked() || value.trim().isEmpty()) {
                if (!sending[0]) toast(text("invalid"));
                return;
            }
            if (!value.equals(draftBody[0])) {
                draftBody[0] = value;
                draftNonce[0] = nonce();
            }
            JSONObject command = obj("post_id", id, "body", value,
                    "nonce", draftNonce[0], "accept_public", true);
            sending[0] = true;
            sendButton[0].setEnabled(false);
            int expected = generation;
            io.execute(() -> {
                try {
                    api.clubWrite("comment", command, lang, owner);
                    ui(() -> {
                        sending[0] = false;
                        if (!current(expected)) return;
                        // The draft is cleared only if it still holds the text that was sent. Text
                        // typed while the request was running stays saved.
                        JSONObject stored = MessengerVault.read(this, owner, draftSlot);
                        if (stored != null && value.equals(stored.optString("body")))
                            MessengerVault.clear(this, owner, draftSlot);
                        // Reloading the detail page shows the new comment and a fresh, empty form.
                        detail(id);
                    });
                } catch (Exception exception) {
                    ui(() -> {
                        sending[0] = false;
                        if (current(expected)) {
                            sendButton[0].setEnabled(true);
                            notice.setText(error(exception));
                        }
                    });
                }
            });
        }, true);
        sendButton[0].setTag("club-comment-send");
        layout.addView(sendButton[0]);
        return layout;
    }

    private void compose(JSONObject post) {
        detailOpen = false;
        // The page key names the post being edited, or "new", so moving between composers scrolls
        // to the top.
        reset(text("compose"), "compose:" + (post == null ? "new" : post.optString("id")));
        composing = true;
        publishing = false;
        postId = post == null ? "" : post.optString("id");
        try {
            // The slot derives from postId, so each edited post keeps its own draft and every new
            // post shares one. If the digest fails, only a toast appears and the page stays empty.
            slot = "draft-" + MessengerVault.digest("club:" + postId).substring(0, 32);
        } catch (Exception exception) {
            toast(text("error"));
            return;
        }
        // A saved draft wins over the post's own fields. Otherwise a draft is seeded from the
        // post, or from defaults: topic chat, the current language, revision 0, no media and a
        // fresh nonce.
        draft = MessengerVault.read(this, owner, slot);
        if (draft == null) {
            draft = obj("title", post == null ? "" : post.optString("title"),
                    "body", post == null ? "" : post.optString("body"),
                    "topic", post == null ? "chat" : post.optString("topic"),
                    "language", post == null ? lang : post.optString("language"),
                    "revision", post == null ? 0L : post.optLong("revision"),
                    "media", post == null ? new JSONArray() : post.optJSONArray("media"),
                    "nonce", nonce());
        }
        revision = draft.optLong("revision");
        media = draft.optJSONArray("media");
        if (media == null) media = new JSONArray();
        // The title field stays hidden; postTitle() derives a title from the body when it is empty.
        LinearLayout composer = column();
        composer.setTag("club-composer");
        title = new EditText(this);
        title.setVisibility(View.GONE);
        title.setText(draft.optString("title"));

        story = new ContentField(this);
        story.setTag("club-compose-body");
        story.setTextLocale(MarketPresentation.locale(lang));
        story.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The body is capped at 3000 characters, and the counter below shows the current length
        // against that limit.
        story.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3000) });
        story.setTextSize(17);
        story.setTextColor(0xff211f24);
        story.setHintTextColor(0xffa3a097);
        story.setHint(SocialCopy.t(lang, "placeholder"));
        story.setGravity(Gravity.TOP);
        ContentField.multiline(story, 4, 10);
        story.setPadding(0, dp(20), 0, dp(10));
        story.setBackgroundColor(Color.TRANSPARENT);
        story.setText(draft.optString("body"));
        composer.addView(story, new LinearLayout.LayoutParams(-1, -2));
        composeCount = text(story.length() + " / 3000", 11, false);
        composeCount.setTextColor(0xff66636e);
        composeCount.setGravity(Gravity.END);
        composeCount.setPadding(0, dp(2), 0, dp(14));
        composer.addView(composeCount);

        composer.addView(mediaRow = column());
        renderMedia();
        SocialUi.line(this, composer, 22, 6);

        String[] topicValues = { "chat", "rant", "showcase", "care", "identify", "experience" };
        String[] labels = new String[topicValues.length];
        for (int index = 0; index < topicValues.length; index++) {
            labels[index] = PremiumCopy.t(lang, topicValues[index]);
        }
        LinearLayout currentSection = new LinearLayout(this);
        currentSection.setGravity(Gravity.CENTER_VERTICAL);
        TextView currentTitle = text(SocialCopy.t(lang, "topic"), 13, false);
        currentTitle.setTextColor(0xff66636e);
        currentSection.addView(currentTitle, new LinearLayout.LayoutParams(dp(60), -2));
        LinearLayout synchronizedPicker = column();
        // spinner() adds a label and then the spinner. Removing child 0 drops the empty label, so
        // only the dropdown sits beside the topic caption.
        topicInput = spinner(synchronizedPicker, "", labels);
        synchronizedPicker.removeViewAt(0);
        topicInput.setTag("club-compose-topic");
        topicInput.setBackgroundColor(Color.TRANSPARENT);
        topicInput.setMinimumHeight(dp(44));
        topicInput.setPadding(0, 0, 0, 0);
        // An unknown or missing topic gives index -1, which clamps to the first entry, chat.
        topicInput.setSelection(Math.max(0, Arrays.asList(topicValues).indexOf(draft.optString("topic"))));
        currentSection.addView(synchronizedPicker, new LinearLayout.LayoutParams(0, -2, 1));
        composer.addView(currentSection);
        SocialUi.line(this, composer, 6, 14);

        LinearLayout languageField = column();
        languageInput = spinner(languageField, text("language"),
                new String[] { "简体中文", "繁體中文", "English", "Español", "Français", "Deutsch" });
        // Display names and language codes share one order here, in publish and in saveDraft.
        // Changing one list without the others would save the wrong language.
        languageInput.setSelection(Math.max(0, Arrays.asList("cn", "zh", "en", "es", "fr", "de")
                .indexOf(draft.optString("language"))));
        languageField.setTag("club-compose-language");
        composer.addView(languageField, new LinearLayout.LayoutParams(-1, -2));
        SocialUi.line(this, composer, 14, 14);
        consent = new CheckBox(this);
        consent.setTag("club-public-consent");
        consent.setTextLocale(MarketPresentation.locale(lang));
        consent.setText(SocialCopy.t(lang, "consent"));
        consent.setTextColor(0xff66636e);
        consent.setTextSize(12);
        consent.setButtonTintList(ColorStateList.valueOf(0xff211f24));
        consent.setMinHeight(dp(44));
        composer.addView(consent, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout draftLine = new LinearLayout(this);
        draftLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView draftCopy = text(SocialCopy.t(lang, "draft"), 11, false);
        draftCopy.setTextColor(0xff66636e);
        draftLine.addView(draftCopy, new LinearLayout.LayoutParams(0, -2, 1));
        Button required = SocialUi.action(this, lang, SocialCopy.t(lang, "rules"), false,
                () -> new AppDialogs.Builder(this).setTitle(SocialCopy.t(lang, "rules"))
                .setMessage(text("reviewNote")).setPositiveButton(text("back"), null).show());
        required.setTextSize(11);
        draftLine.addView(required, new LinearLayout.LayoutParams(-2, -2));
        composer.addView(draftLine);
        body.addView(composer);

        submit = SocialUi.action(this, lang, SocialCopy.t(lang, "publish"), true, () -> {
            // The same conditions as updateComposeControls, checked again because the tap may
            // arrive before the button state catches up.
            if (uploading || publishing || !consent.isChecked()
                    || story.getText().toString().trim().isEmpty()) {
                return;
            }
            // saveDraft(false) keeps the draft's current nonce, so publishing an unchanged draft
            // again sends the same nonce. Every edit saves with a new one.
            saveDraft(false);
            publishing = true;
            updateComposeControls();
            // Sends the post id (empty for a new post), the base revision, the derived title, the
            // topic and language codes picked by spinner position, the media ids and explicit
            // public consent.
            mutate("publish", obj("id", postId, "revision", revision,
                    "nonce", draft.optString("nonce"), "title", postTitle(),
                    "body", story.getText().toString(),
                    "topic", topicValues[topicInput.getSelectedItemPosition()],
                    "language", (new String[] { "cn", "zh", "en", "es", "fr", "de" })
                    [languageInput.getSelectedItemPosition()],
                    "media", media, "accept_public", true), () -> {
                        // On success the draft slot is cleared and the page moves to the member's
                        // own posts, where the new or edited post appears with its status.
                        publishing = false;
                        MessengerVault.clear(this, owner, slot);
                        toast(text("submitted"));
                        feed(true, "");
                    });
        });
        submit.setTag("club-compose-submit");
        submit.setMaxWidth(dp(132));
        // The publish button lives in the toolbar, so the next reset() removes it.
        toolbar.addView(submit, new LinearLayout.LayoutParams(-2, -2));
        notice.setText("");
        TextWatcher store = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Each keystroke saves the draft with a new nonce and refreshes the button state
                // and character counter.
                saveDraft(true);
                updateComposeControls();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        };
        title.addTextChangedListener(store);
        story.addTextChangedListener(store);
        consent.setOnCheckedChangeListener((button, checked) -> updateComposeControls());
        topicInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Spinner reports its initial selection once after layout. That first call is skipped,
            // so only real changes by the user save the draft.
            boolean changed = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (changed) saveDraft(true);
                changed = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        languageInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean changed = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (changed) saveDraft(true);
                changed = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateComposeControls();
    }

    private void updateComposeControls() {
        // Also called from mutate's failure path and from upload completion, so it returns early
        // when no composer controls exist.
        if (!composing || submit == null || story == null || consent == null) return;
        // Publish is enabled only with no upload or publish in flight, consent checked and a
        // non-blank body. While publishing, every input is also locked.
        submit.setEnabled(!uploading && !publishing && consent.isChecked()
                && !story.getText().toString().trim().isEmpty());
        story.setEnabled(!publishing);
        topicInput.setEnabled(!publishing);
        languageInput.setEnabled(!publishing);
        consent.setEnabled(!publishing);
        if (composeCount != null) composeCount.setText(story.length() + " / 3000");
    }

    /**
     * Rebuilds the photo grid from the media id list. Each cell reuses showPhoto, and an add cell
     * is appended while fewer than six photos are attached.
     */
    private void renderMedia() {
        mediaRow.removeAllViews();
        AtelierUi.Grid grid = new AtelierUi.Grid(this, 3, 82, 10, true);
        grid.setTag("club-compose-photos");
        for (int index = 0; index < media.length(); index++) {
            String mediaId = media.optString(index);
            SocialUi.Square thumb = new SocialUi.Square(this);
            LinearLayout frame = column();
            thumb.addView(frame, new FrameLayout.LayoutParams(-1, -1));
            showPhoto(frame, mediaId, 100);
            // showPhoto adds its frame as the first child, and here it is stretched to fill the
            // square cell.
            View photo = frame.getChildAt(0);
            photo.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            View remove = SocialUi.icon(this, "close", text("removed"), () -> {
                // Removal is blocked while an upload or publish is running. Otherwise every entry
                // with that id is dropped, the draft is saved and the grid is rebuilt.
                if (uploading || publishing) return;
                JSONArray remaining = new JSONArray();
                for (int image = 0; image < media.length(); image++) {
                    if (!media.optString(image).equals(mediaId)) remaining.put(media.optString(image));
                }
                media = remaining;
                saveDraft(true);
                renderMedia();
            });
            remove.setBackground(ShopStyle.bg(this, 0xe6ffffff, 20));
            thumb.addView(remove, new FrameLayout.LayoutParams(
                    dp(48), dp(48), Gravity.TOP | Gravity.END));
            grid.cell(thumb);
        }
        // Request code 701 marks a composer pick in onActivityResult.
        if (media.length() < 6) grid.cell(SocialUi.addPhoto(this, lang, media.length(), () -> pick(701)));
        mediaRow.addView(grid, new LinearLayout.LayoutParams(-1, -2));
    }

    private String postTitle() {
        String explicit = title.getText().toString().trim();
        if (!explicit.isEmpty()) return explicit;
        // With the hidden title empty, the title is the body with whitespace collapsed. It is cut
        // at 60 code points, so a 75-character body keeps its first 60, and emoji and other
        // surrogate pairs are never split.
        String collapsed = story.getText().toString().trim().replaceAll("\\s+", " ");
        int limit = collapsed.codePointCount(0, collapsed.length()) > 60
                ? collapsed.offsetByCodePoints(0, 60) : collapsed.length();
        return collapsed.substring(0, limit);
    }

    private void saveDraft(boolean backgroundSave) {
        // Called from onPause, back and every edit. It returns early on pages other than the
        // composer, where no draft exists.
        if (!composing || draft == null || title == null) return;
        try {
            // The topic and language codes are read by spinner position and must follow the
            // spinners' order.
            draft.put("title", title.getText().toString())
                    .put("body", story.getText().toString())
                    .put("topic", (new String[] { "chat", "rant", "showcase", "care", "identify", "experience" })
                            [topicInput.getSelectedItemPosition()])
                    .put("language", (new String[] { "cn", "zh", "en", "es", "fr", "de" })
                            [languageInput.getSelectedItemPosition()])
                    .put("media", media).put("revision", revision);
            // Background saves, which follow edits, replace the nonce so the next publish counts
            // as a new request. Explicit saves keep it.
            if (backgroundSave) draft.put("nonce", nonce());
            MessengerVault.save(this, owner, slot, draft);
        } catch (Exception exception) {
            notice.setText(text("error"));
        }
    }

    private void studio() {
        // The studio checks photos on the device only. Its notice says so and stays visible
        // because nothing is loaded.
        reset(text("check"), "studio");
        notice.setText(text("noUpload"));
        body.addView(text(text("studioIntro"), 24, true));
        body.addView(text(text("studioBody"), 15, false));
        // Request code 702 marks a studio pick in onActivityResult.
        body.addView(button(text("selectPhotos"), () -> pick(702), true));
        body.addView(text(text("studioNote"), 13, false));
    }

    private void pick(int code) {
        // No new pick starts while an upload or publish is in flight.
        if (uploading || publishing) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        // The system document picker allows several images but only JPEG, PNG or WebP. Results
        // come back in onActivityResult.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png", "image/webp" });
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent intent) {
        super.onActivityResult(code, result, intent);
        // Ignores other request codes, cancelled picks and empty results.
        if (!Arrays.asList(701, 702).contains(code) || result != RESULT_OK || intent == null) return;
        // A composer pick that returns after the activity was rebuilt on another page is dropped.
        if (code == 701 && (!composing || media == null)) return;
        List<Uri> photos = new ArrayList<>();
        // A multi-select result arrives as ClipData, and a single pick as getData.
        if (intent.getClipData() != null) {
            for (int index = 0; index < intent.getClipData().getItemCount(); index++) {
                photos.add(intent.getClipData().getItemAt(index).getUri());
            }
        } else if (intent.getData() != null) photos.add(intent.getData());
        // The composer accepts only as many photos as fit under six; for example, with 4 attached
        // a pick of 3 is rejected. The studio accepts up to 30. An over-limit or empty pick is
        // refused as a whole.
        int limit = code == 701 ? 6 - media.length() : 30;
        if (photos.isEmpty() || photos.size() > limit) {
            toast(text("invalid"));
            return;
        }
        int expected = generation;
        // Uploading disables publish and the add or remove actions until the finally block below
        // clears it.
        uploading = true;
        if (submit != null) submit.setEnabled(false);
        notice.setText(text("loading"));
        io.execute(() -> {
            try {
                // Photos are prepared one after another on a single worker. In the composer each
                // upload's id is added and saved as soon as it returns, so if a later photo fails,
                // the earlier ones stay attached.
                for (Uri one : photos) {
                    ClubPhotoCheck.Result prepared = ClubPhotoCheck.read(this, one);
                    if (code == 701) {
                        JSONObject upload = api.clubUpload(prepared.jpeg, nonce(), lang, owner);
                        ui(() -> {
                            if (current(expected) && composing) {
                                media.put(upload.optString("id"));
                                saveDraft(true);
                                renderMedia();
                            }
                        });
                    } else {
                        ui(() -> {
                            if (!current(expected)) return;
                            LinearLayout item = card();
                            ImageView preview = new ImageView(this);
                            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // The studio preview decodes at a quarter of the size to limit memory,
                            // while the reported size comes from ClubPhotoCheck.
                            opts.inSampleSize = 4;
                            preview.setImageBitmap(BitmapFactory.decodeByteArray(prepared.jpeg, 0, prepared.jpeg.length, opts));
                            item.addView(preview, new LinearLayout.LayoutParams(-1, dp(220)));
                            item.addView(text(prepared.width + " × " + prepared.height, 13, true));
                            // Each tip key is shown through the copy table as a bullet line.
                            for (String tipKey : prepared.tips) item.addView(text("• " + text(tipKey), 14, false));
                            body.addView(item);
                        });
                    }
                }
            } catch (Exception exception) {
                ui(() -> {
                    if (current(expected)) notice.setText(text("photoInvalid"));
                });
            } finally {
                // Queued after any success or failure callback from the same thread, so it runs
                // last. uploading is cleared even when the page has changed, because the flag is
                // shared across pages.
                ui(() -> {
                    uploading = false;
                    if (current(expected)) {
                        if (composing) updateComposeControls();
                        else if (submit != null) submit.setEnabled(true);
                        // The loading text is cleared only when no error replaced it. Studio pages
                        // get their no-upload notice back.
                        if (notice.getText().toString().equals(text("loading"))) {
                            notice.setText(code == 701 ? "" : text("noUpload"));
                        }
                    }
                });
            }
        });
    }

    private void back() {
        // The order of checks matters. The profile editor always returns to membership, and the
        // composer saves its draft before leaving.
        if (editingProfile) {
            membership();
            return;
        }
        if (composing) {
            saveDraft(false);
            // A composer opened directly closes the activity, an edit returns to its post, and a
            // new post goes to the member's own posts.
            if (mode.equals("compose")) finish();
            else if (!postId.isEmpty()) detail(postId);
            else feed(true, "");
        } else if (detailOpen && !mode.equals("detail")) {
            feed(mine, topic);
        } else if (membershipFeed) {
            membership();
        } else finish();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back action through the same page-aware navigation as the toolbar back
        // icon.
        back();
    }

    @Override
    protected void onDestroy() {
        // Setting closed and bumping the generation turns every pending callback into a no-op.
        // shutdown lets tasks already queued finish but accepts no new ones.
        closed = true;
        generation++;
        io.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the compose draft with its existing nonce whenever the activity leaves the
        // foreground. On other pages saveDraft returns without doing anything.
        saveDraft(false);
        super.onPause();
    }

}
