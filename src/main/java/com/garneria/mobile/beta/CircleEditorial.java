/*
 * Builds the app's editorial surfaces from a bundled JSON asset: a home teaser, a shelf for the
 * community screen, an index list, a full article reader and a share action. articles() loads and
 * validates the asset once into a static field. find() and translation() pick an entry and its
 * per-language body, falling back to English, and the view builders compose cards and rows from
 * the shared helpers text, column, quiet and gap. Every tap goes through open(), which starts
 * ClubActivity in "editorial" mode with the article id. Cover images load through one path:
 * EditorialImage.bind must run on the main thread and calls requestImage, which serves from an LRU
 * cache or registers the view as a waiter and submits one decode per key to a single background
 * thread that decodeImage requires. Results are posted back to the main thread and applied only to
 * views still bound to the same key.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
final class CircleEditorial
{
    /**
     * Memoized article array: null until the first articles() call, then either the parsed array
     * or an empty one. Because an empty array is non-null, a failed load is not retried while the
     * class stays loaded.
     */
    private static JSONArray library;

    private CircleEditorial()
    {
    }

    /**
     * Thin delegate so the builders below can write dp(context, n) directly.
     */
    static int dp(Context context, int value)
    {
        return AdaptiveUi.dp(context, value);
    }

    /**
     * Every call in this class passes the strings in the same order: two Chinese variants, then
     * English, Spanish, French and German. Picking one for the language is left to
     * MaisonMembership.t.
     */
    static String words(String language, String hans, String hant, String en, String es, String fr, String de)
    {
        return MaisonMembership.t(
            language,
            hans,
            hant,
            en,
            es,
            fr,
            de
        );
    }

    /**
     * Shared by the teaser kicker and the shelf title.
     */
    static String label(String language)
    {
        return words(
            language,
            "编辑精选",
            "編輯精選",
            "The editorial",
            "La selección editorial",
            "Le carnet éditorial",
            "Das Journal"
        );
    }

    /**
     * Editorial credit line, used as the kicker on cards and in the reader header, in card content
     * descriptions and at the end of the share text.
     */
    static String attribution(String language)
    {
        return words(
            language,
            "VELLORA 编辑部",
            "VELLORA 編輯部",
            "VELLORA Editorial",
            "Redacción VELLORA",
            "La rédaction VELLORA",
            "VELLORA Redaktion"
        );
    }

    /**
     * Serves both as the cover's content description and as the caption under the reader's cover
     * image.
     */
    static String illustration(String language)
    {
        return words(
            language,
            "原创编辑配图 · 场景示意",
            "原創編輯配圖 · 場景示意",
            "Original editorial illustration",
            "Ilustración editorial original",
            "Illustration éditoriale originale",
            "Originale redaktionelle Illustration"
        );
    }

    /**
     * Text of the shelf button that opens the "index" view.
     */
    static String all(String language)
    {
        return words(
            language,
            "全部专题",
            "全部專題",
            "All stories",
            "Todos los artículos",
            "Tous les articles",
            "Alle Artikel"
        );
    }

    /**
     * Returns the cached array or reads "community/editorial.json" through NativeApi.bounded with
     * a cap of 180000 bytes. The root must have schema 1 and identity "platform_editorial". Any
     * failure, including a missing asset, bad JSON, a wrong schema or a missing or non-array
     * "articles", leaves an empty array. Callers treat length 0 as "nothing to show".
     */
    static JSONArray articles(Context context)
    {
        if (library != null) {
            return library;
        }
        try (
            InputStream input =
                context.getAssets().open("community/editorial.json")
        ) {
            JSONObject root = new JSONObject(
                new String(
                    NativeApi.bounded(input, 180000),
                    StandardCharsets.UTF_8
                )
            );
            // A schema or identity mismatch is thrown here only so that the single catch below
            // turns it into the empty fallback.
            if (
                root.optInt("schema") != 1 ||
                !"platform_editorial".equals(
                    root.optString("identity")
                )
            ) {
                throw new IllegalArgumentException(
                    "editorial_schema"
                );
            }
            // getJSONArray throws when "articles" is absent or not an array, which also ends in
            // the empty fallback.
            library = root.getJSONArray("articles");
        } catch (Exception exception) {
            library = new JSONArray();
        }
        return library;
    }

    /**
     * Linear scan in file order. With duplicate ids the first entry wins, and entries that are not
     * objects are skipped. Returns null when nothing matches. id must be non-null, because
     * id.equals is called on it.
     */
    static JSONObject find(Context context, String id)
    {
        JSONArray source = articles(context);
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject entry = source.optJSONObject(index);
            if (entry != null && id.equals(entry.optString("id"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Never returns null, so callers can call optString freely and get "" for missing fields.
     * Lookup order is the requested language, then "en", then a new empty object. For example,
     * with "fr" missing and "en" present, the English body is returned; if "translations" itself
     * is missing, the result is empty.
     */
    static JSONObject translation(
        JSONObject article,
        String language
    )
    {
        JSONObject bodies = article.optJSONObject(
            "translations"
        );
        JSONObject selected = bodies == null
            ? null
            : bodies.optJSONObject(language);
        if (selected == null && bodies != null) {
            selected = bodies.optJSONObject("en");
        }
        return selected == null
            ? new JSONObject()
            : selected;
    }

    /**
     * Accepts the sentinel "index" or an id that find() resolves. Any other id returns silently,
     * so a reader is never launched for an article that would render empty. The language is
     * normalized with Routes.language before it is sent.
     */
    static void open(
        Context context,
        String language,
        String editorialId
    )
    {
        if (
            !"index".equals(editorialId) &&
            find(context, editorialId) == null
        ) {
            return;
        }
        Intent intent = new Intent(
            context,
            ClubActivity.class
        )
            .putExtra("mode", "editorial")
            .putExtra(
                "lang",
                Routes.language(language)
            )
            .putExtra("editorial", editorialId);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            );
        }
        context.startActivity(intent);
    }

    /**
     * Convenience overload that takes the language from the activity's lang field.
     */
    static void open(MainActivity activity, String editorialId)
    {
        open(activity, activity.lang, editorialId);
    }

    /**
     * Always promotes the article with id "care". If that id is missing, a blank View is returned,
     * so the caller can add the result without a null check. The row holds a 92×78 dp cover, a
     * weighted text column and an 18 dp chevron, and tapping it opens "care".
     */
    static View teaser(MainActivity activity)
    {
        JSONObject story = find(activity, "care");
        if (story == null) {
            return new View(activity);
        }
        JSONObject text = translation(
            story,
            activity.lang
        );
        LinearLayout root = new LinearLayout(
            activity
        );
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(
            dp(activity, 12),
            dp(activity, 12),
            dp(activity, 12),
            dp(activity, 12)
        );
        quiet(
            root,
            activity,
            0xFFF2EFDF
        );

        ImageView image = cover(
            activity,
            story,
            78
        );
        // Replaces the flat colour that cover() set with a rounded background, so setClipToOutline
        // on the next line clips the image to those rounded corners.
        image.setBackground(
            ShopStyle.bg(activity, 0xFFEEE8DD, 10)
        );
        image.setClipToOutline(true);
        root.addView(
            image,
            new LinearLayout.LayoutParams(
                dp(activity, 92),
                dp(activity, 78)
            )
        );

        LinearLayout body = column(activity);
        body.setPadding(
            dp(activity, 14),
            0,
            dp(activity, 8),
            0
        );
        TextView kicker = text(
            activity,
            activity.lang,
            label(activity.lang),
            10,
            true
        );
        kicker.setTextColor(0xFF66636E);
        body.addView(kicker);
        body.addView(
            text(
                activity,
                activity.lang,
                text.optString("title"),
                17,
                true
            )
        );
        // A width of 0 with weight 1 makes the text column take all the space left between the
        // image and the chevron.
        root.addView(
            body,
            new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
            )
        );
        root.addView(
            new ShopStyle.Icon(
                activity,
                "chevron",
                0xFF211F24
            ),
            new LinearLayout.LayoutParams(
                dp(activity, 18),
                dp(activity, 18)
            )
        );
        root.setTag("home-editorial-teaser");
        root.setOnClickListener(
            view -> open(activity, "care")
        );
        return root;
    }

    /**
     * Exact membership test against three fixed ids; null or any other string gives false.
     */
    static boolean knownOfficialPost(String id)
    {
        return Arrays.asList(
            "f2246842712dfa24870900e580066d9f",
            "2809ba2500f0a39e211501190738144a",
            "f906e0eeeaa26a28fa58e77aa6d4e059"
        ).contains(id);
    }

    /**
     * Wraps SocialUi.text and adds 3 dp of extra line spacing with a multiplier of 1. Callers that
     * set their own line spacing, such as the reader body, replace this value.
     */
    static TextView text(
        Context context,
        String language,
        String value,
        int sp,
        boolean bold
    )
    {
        TextView view = SocialUi.text(
            context,
            language,
            value,
            sp,
            bold
        );
        view.setLineSpacing(
            dp(context, 3),
            1
        );
        return view;
    }

    static LinearLayout column(Context context)
    {
        LinearLayout view = new LinearLayout(
            context
        );
        view.setOrientation(
            LinearLayout.VERTICAL
        );
        return view;
    }

    /**
     * The ripple uses a translucent black over a rounded background of the given colour. The white
     * rounded mask keeps the ripple inside the same rounded rectangle. The view is made focusable
     * and clickable so it takes focus and touch feedback even before a listener is attached.
     */
    static void quiet(
        View view,
        Context context,
        int color
    )
    {
        view.setBackground(
            new RippleDrawable(
                ColorStateList.valueOf(0x16000000),
                ShopStyle.bg(
                    context,
                    color,
                    16
                ),
                ShopStyle.bg(
                    context,
                    0xFFFFFFFF,
                    16
                )
            )
        );
        view.setFocusable(true);
        view.setClickable(true);
    }

    /**
     * Spacer that is 1 px wide and the given height in dp. It adds vertical space only when root
     * is vertical.
     */
    static void gap(
        LinearLayout root,
        int height
    )
    {
        root.addView(
            new View(root.getContext()),
            new LinearLayout.LayoutParams(
                1,
                dp(root.getContext(), height)
            )
        );
    }

    /**
     * Maps a topic to an icon name; unknown topics give "journal". topic must be non-null, because
     * switching on a null String throws.
     */
    static String icon(String topic)
    {
        switch (topic) {
            case "care":
                return "material";
            case "identify":
                return "camera";
            case "experience":
                return "bags";
            case "showcase":
                return "gallery";
            case "chat":
                return "circle";
            case "rant":
                return "comment";
            default:
                return "journal";
        }
    }

    /**
     * "chat" has no case of its own, so it shares the default pale yellow with unknown topics. A
     * null topic throws, as in icon().
     */
    static int color(String topic)
    {
        switch (topic) {
            case "care":
                return 0xFFEEE8DD;
            case "identify":
                return 0xFFE5EBF0;
            case "experience":
                return 0xFFE7EBE4;
            case "showcase":
                return 0xFFEEE5DF;
            case "rant":
                return 0xFFF4E5DD;
            default:
                return 0xFFF8EFB9;
        }
    }

    /**
     * The reader's index view calls this with "" to get the default line. Unknown topics give that
     * line too.
     */
    static String topicHint(
        String language,
        String topic
    )
    {
        switch (topic) {
            case "experience":
                return words(
                    language,
                    "选购、收纳和使用中的实用经验",
                    "選購、收納和使用中的實用經驗",
                    "Practical notes on buying, packing and using",
                    "Ideas para comprar, guardar y usar",
                    "Conseils d’achat, de rangement et d’usage",
                    "Praktische Hinweise zu Kauf, Aufbewahrung und Nutzung"
                );
            case "care":
                return words(
                    language,
                    "材质、日常养护与真实使用心得",
                    "材質、日常養護與真實使用心得",
                    "Materials, care routines and lived experience",
                    "Materiales, cuidado y experiencias reales",
                    "Matières, entretien et retours d’usage",
                    "Materialien, Pflege und echte Erfahrungen"
                );
            case "identify":
                return words(
                    language,
                    "拍清细节，一起讨论型号线索",
                    "拍清細節，一起討論型號線索",
                    "Clear details and conversations about model clues",
                    "Fotos claras y pistas sobre modelos",
                    "Des détails clairs pour discuter des modèles",
                    "Klare Details und Hinweise zum Modell"
                );
            case "showcase":
                return words(
                    language,
                    "穿搭灵感与自己的收藏日常",
                    "穿搭靈感與自己的收藏日常",
                    "Personal collections and everyday styling",
                    "Colecciones personales y estilo cotidiano",
                    "Collections personnelles et inspirations du quotidien",
                    "Eigene Sammlungen und Ideen für den Alltag"
                );
            case "chat":
                return words(
                    language,
                    "一个问题，一段故事，开始好好聊聊",
                    "一個問題，一段故事，開始好好聊聊",
                    "A question, a story, a real conversation",
                    "Una pregunta, una historia, una conversación",
                    "Une question, une histoire, une vraie conversation",
                    "Eine Frage, eine Geschichte, ein echtes Gespräch"
                );
            case "rant":
                return words(
                    language,
                    "聊聊不顺心，也请尊重彼此",
                    "聊聊不順心，也請尊重彼此",
                    "Room for frustrations, with respect for others",
                    "Un lugar para desahogarse con respeto",
                    "Partager ses contrariétés, dans le respect",
                    "Platz für Frust – mit Respekt füreinander"
                );
            default:
                return words(
                    language,
                    "编辑选题与会员动态，各有各的精彩",
                    "編輯選題與會員動態，各有各的精彩",
                    "Editorial ideas. Real member conversations.",
                    "Ideas editoriales y conversaciones de miembros",
                    "Idées de la rédaction et échanges entre membres",
                    "Redaktionelle Ideen. Echte Gespräche."
                );
        }
    }

    /**
     * If there are no articles, returns only the tagged empty column. An empty topic builds a
     * horizontal carousel of the fixed ids "care", "photo" and "travel", skipping any that are
     * missing. Any other topic lists, in file order, the rows whose "topic" equals it, or a prompt
     * when none match. topic must be non-null.
     */
    static LinearLayout shelf(
        Context context,
        String language,
        String topic
    )
    {
        LinearLayout root = column(context);
        root.setTag("circle-editorial-shelf");
        JSONArray source = articles(context);
        if (source.length() == 0) {
            return root;
        }
        LinearLayout heading = new LinearLayout(
            context
        );
        heading.setGravity(
            Gravity.CENTER_VERTICAL
        );
        TextView title = text(
            context,
            language,
            label(language),
            18,
            true
        );
        heading.addView(
            title,
            new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
            )
        );
        Button all = SocialUi.action(
            context,
            language,
            all(language),
            false,
            () -> open(
                context,
                language,
                "index"
            )
        );
        all.setTag("circle-editorial-all");
        all.setTextSize(11);
        all.setPadding(
            dp(context, 10),
            dp(context, 8),
            dp(context, 10),
            dp(context, 8)
        );
        heading.addView(
            all,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );
        root.addView(heading);
        gap(root, 8);
        if (topic.isEmpty()) {
            HorizontalScrollView scroll =
                new HorizontalScrollView(context);
            scroll.setHorizontalScrollBarEnabled(
                false
            );
            scroll.setClipToPadding(false);
            LinearLayout row = new LinearLayout(
                context
            );
            // Card width is 79% of the screen minus 48 dp, clamped to 210–276 dp. For example, on
            // a 1080 px screen where dp multiplies by 3: available = 1080 − 144 = 936, 0.79 × 936
            // = 739, min(828, 739) = 739, and max(630, 739) = 739 px.
            int available =
                context.getResources().getDisplayMetrics().widthPixels -
                    dp(context, 48);
            int width = Math.max(
                dp(context, 210),
                Math.min(
                    dp(context, 276),
                    (int) (available * 0.79f)
                )
            );
            // The carousel order is fixed here, not taken from the file, and its items ignore
            // their "topic".
            for (String id : new String[] {
                "care",
                "photo",
                "travel"
            }) {
                JSONObject story = find(
                    context,
                    id
                );
                if (story == null) {
                    continue;
                }
                LinearLayout card = feature(
                    context,
                    language,
                    story
                );
                LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                        width,
                        ViewGroup.LayoutParams
                            .WRAP_CONTENT
                    );
                // Each card carries a 12 dp right margin, including the last one, which leaves
                // space at the end of the scroll.
                params.rightMargin = dp(
                    context,
                    12
                );
                row.addView(card, params);
            }
            scroll.addView(row);
            root.addView(
                scroll,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            );
        } else {
            // Counts matching rows so the empty-state prompt is shown only when none were added.
            int shown = 0;
            for (int index = 0; index < source.length(); index += 1) {
                JSONObject story = source.optJSONObject(
                    index
                );
                if (
                    story == null ||
                    !topic.equals(
                        story.optString("topic")
                    )
                ) {
                    continue;
                }
                root.addView(
                    row(
                        context,
                        language,
                        story
                    )
                );
                shown += 1;
            }
            if (shown == 0) {
                TextView empty = text(
                    context,
                    language,
                    words(
                        language,
                        "把你的经验写成第一篇分享。",
                        "把你的經驗寫成第一篇分享。",
                        "Your experience could start the conversation.",
                        "Tu experiencia puede iniciar la conversación.",
                        "Votre expérience peut ouvrir la conversation.",
                        "Ihre Erfahrung kann das Gespräch eröffnen."
                    ),
                    13,
                    false
                );
                empty.setTextColor(
                    0xFF66636E
                );
                root.addView(empty);
            }
        }
        // The trailing 19 dp spacer is added in both modes, but not on the early return for an
        // empty library.
        gap(root, 19);
        return root;
    }

    /**
     * Carousel card: a 148 dp cover, the credit line as kicker and a title capped at 3 lines. The
     * content description joins title and credit with " · ". The tap handler reads the id from the
     * story object, so it opens whatever id the entry carries.
     */
    private static LinearLayout feature(
        Context context,
        String language,
        JSONObject story
    )
    {
        JSONObject text = translation(
            story,
            language
        );
        LinearLayout card = column(context);
        quiet(
            card,
            context,
            0xFFFFFFFF
        );
        card.setTag(
            "circle-editorial-" +
                story.optString("id")
        );
        // Clips the cover to the card's rounded background, so the top corners of the image follow
        // the card shape.
        card.setClipToOutline(true);
        card.addView(
            cover(
                context,
                story,
                148
            ),
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 148)
            )
        );
        LinearLayout body = column(context);
        body.setPadding(
            dp(context, 14),
            dp(context, 12),
            dp(context, 14),
            dp(context, 15)
        );
        TextView kicker = text(
            context,
            language,
            attribution(language),
            10,
            false
        );
        kicker.setTextColor(0xFF66636E);
        body.addView(kicker);
        TextView headline = text(
            context,
            language,
            text.optString("title"),
            17,
            true
        );
        headline.setMaxLines(3);
        headline.setPadding(
            0,
            dp(context, 5),
            0,
            0
        );
        body.addView(headline);
        card.addView(body);
        card.setContentDescription(
            text.optString("title") +
                " · " +
                attribution(language)
        );
        card.setOnClickListener(
            view -> open(
                context,
                language,
                story.optString("id")
            )
        );
        return card;
    }

    /**
     * List row: a 46 dp medallion tinted by color(topic) showing the entry's own "icon" field
     * (default "journal"), the title, a deck ellipsized after 2 lines and a chevron. The row sets
     * its own LayoutParams with a 10 dp bottom margin, so callers can use addView(row) and keep
     * that spacing.
     */
    private static LinearLayout row(
        Context context,
        String language,
        JSONObject story
    )
    {
        JSONObject text = translation(
            story,
            language
        );
        LinearLayout root = new LinearLayout(
            context
        );
        root.setGravity(
            Gravity.CENTER_VERTICAL
        );
        root.setPadding(
            dp(context, 12),
            dp(context, 12),
            dp(context, 10),
            dp(context, 12)
        );
        quiet(
            root,
            context,
            0xFFFFFFFF
        );
        root.setTag(
            "editorial-row-" +
                story.optString("id")
        );
        // Icon and colour come from different sources: the colour from the topic, the icon from
        // the entry's "icon" value.
        FrameLayout medallion =
            new FrameLayout(context);
        medallion.setBackground(
            ShopStyle.bg(
                context,
                color(
                    story.optString("topic")
                ),
                12
            )
        );
        medallion.addView(
            new ShopStyle.Icon(
                context,
                story.optString(
                    "icon",
                    "journal"
                ),
                0xFF211F24
            ),
            new FrameLayout.LayoutParams(
                dp(context, 22),
                dp(context, 22),
                Gravity.CENTER
            )
        );
        root.addView(
            medallion,
            new LinearLayout.LayoutParams(
                dp(context, 46),
                dp(context, 46)
            )
        );
        LinearLayout body = column(context);
        body.setPadding(
            dp(context, 12),
            0,
            dp(context, 6),
            0
        );
        body.addView(
            text(
                context,
                language,
                text.optString("title"),
                14,
                true
            )
        );
        TextView deck = text(
            context,
            language,
            text.optString("deck"),
            11,
            false
        );
        deck.setTextColor(0xFF66636E);
        deck.setMaxLines(2);
        deck.setEllipsize(
            TextUtils.TruncateAt.END
        );
        body.addView(deck);
        root.addView(
            body,
            new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
            )
        );
        root.addView(
            new ShopStyle.Icon(
                context,
                "chevron",
                0xFF66636E
            ),
            new LinearLayout.LayoutParams(
                dp(context, 17),
                dp(context, 17)
            )
        );
        root.setOnClickListener(
            view -> open(
                context,
                language,
                story.optString("id")
            )
        );
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        params.bottomMargin = dp(
            context,
            10
        );
        root.setLayoutParams(params);
        return root;
    }

    /**
     * Creates a centre-cropped EditorialImage whose background is the topic colour. The colour
     * shows until a bitmap arrives, and it stays if the key never loads. The description language
     * comes from the hosting activity when it is MainActivity or ClubActivity, otherwise "en".
     * Only keys accepted by imageKey() ever get a bitmap.
     */
    private static ImageView cover(
        Context context,
        JSONObject story,
        int heightDp
    )
    {
        EditorialImage image =
            new EditorialImage(context);
        image.setScaleType(
            ImageView.ScaleType.CENTER_CROP
        );
        image.setBackgroundColor(
            color(story.optString("topic"))
        );
        image.setContentDescription(
            illustration(
                Routes.language(
                    context instanceof MainActivity
                        ? ((MainActivity) context).lang
                        : context instanceof ClubActivity
                            ? ((ClubActivity) context).language()
                            : "en"
                )
            )
        );
        image.bind(
            story.optString("image")
        );
        return image;
    }

    /**
     * The "index" sentinel builds a headline, the default topic hint, one row per article and the
     * credit. For a real id it builds the header with a share button, title, deck, an optional
     * cover with caption, numbered sections, the credit, a divider and up to two other articles.
     * An unknown id returns only the tagged empty column.
     */
    static View reader(
        Activity activity,
        String language,
        String editorialId
    )
    {
        LinearLayout root = column(activity);
        root.setTag("circle-editorial-reader");
        if ("index".equals(editorialId)) {
            TextView title = text(
                activity,
                language,
                words(
                    language,
                    "好物之外，还有好故事。",
                    "好物之外，還有好故事。",
                    "Good pieces. Thoughtful stories.",
                    "Buenas piezas. Historias con sentido.",
                    "De belles pièces, des histoires à partager.",
                    "Gute Stücke. Gute Geschichten."
                ),
                27,
                true
            );
            title.setPadding(
                0,
                dp(activity, 8),
                0,
                dp(activity, 12)
            );
            root.addView(title);
            TextView description = text(
                activity,
                language,
                topicHint(language, ""),
                13,
                false
            );
            description.setTextColor(0xFF66636E);
            root.addView(description);
            gap(root, 22);
            JSONArray source = articles(activity);
            for (int index = 0; index < source.length(); index += 1) {
                JSONObject story = source.optJSONObject(
                    index
                );
                if (story != null) {
                    root.addView(
                        row(
                            activity,
                            language,
                            story
                        )
                    );
                }
            }
            root.addView(
                credit(activity, language)
            );
            return root;
        }

        JSONObject story = find(
            activity,
            editorialId
        );
        if (story == null) {
            return root;
        }
        JSONObject text = translation(
            story,
            language
        );
        LinearLayout header = new LinearLayout(
            activity
        );
        header.setGravity(
            Gravity.CENTER_VERTICAL
        );
        TextView kicker = text(
            activity,
            language,
            attribution(language),
            11,
            true
        );
        kicker.setTextColor(0xFF66636E);
        header.addView(
            kicker,
            new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
            )
        );
        // The share lambda captures the translated object, so the shared text uses the same
        // language as the screen.
        View share = SocialUi.icon(
            activity,
            "share",
            words(
                language,
                "分享专题",
                "分享專題",
                "Share story",
                "Compartir artículo",
                "Partager l’article",
                "Artikel teilen"
            ),
            () -> share(
                activity,
                language,
                text
            )
        );
        share.setTag("editorial-share");
        header.addView(
            share,
            new LinearLayout.LayoutParams(
                dp(activity, 44),
                dp(activity, 44)
            )
        );
        root.addView(header);
        TextView title = text(
            activity,
            language,
            text.optString("title"),
            29,
            true
        );
        title.setPadding(
            0,
            dp(activity, 7),
            0,
            dp(activity, 12)
        );
        root.addView(title);
        TextView deck = text(
            activity,
            language,
            text.optString("deck"),
            16,
            false
        );
        deck.setTextColor(0xFF66636E);
        deck.setPadding(
            0,
            0,
            0,
            dp(activity, 20)
        );
        root.addView(deck);
        // The cover and its caption appear only when "image" is non-empty. A value that imageKey()
        // rejects still shows the coloured block.
        if (!story.optString("image").isEmpty()) {
            ImageView cover = cover(
                activity,
                story,
                218
            );
            // Swaps cover()'s flat colour for a rounded 16 dp shape so clipToOutline below rounds
            // the image.
            cover.setBackground(
                ShopStyle.bg(
                    activity,
                    color(
                        story.optString("topic")
                    ),
                    16
                )
            );
            cover.setClipToOutline(true);
            root.addView(
                cover,
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(activity, 218)
                )
            );
            TextView imageNote = text(
                activity,
                language,
                illustration(language),
                10,
                false
            );
            imageNote.setTextColor(
                0xFF66636E
            );
            imageNote.setPadding(
                0,
                dp(activity, 7),
                0,
                dp(activity, 12)
            );
            root.addView(imageNote);
        }
        JSONArray sections =
            text.optJSONArray("sections");
        for (
            int index = 0;
            sections != null && index < sections.length();
            index += 1
        ) {
            JSONObject section =
                sections.optJSONObject(index);
            if (section == null) {
                continue;
            }
            LinearLayout headingLine =
                new LinearLayout(activity);
            headingLine.setGravity(
                Gravity.CENTER_VERTICAL
            );
            // Numbers come from the array index, not a counter, so a skipped null section leaves a
            // gap. For [object, null, object] the headings read 01 and 03. Locale.ROOT keeps the
            // digits ASCII under any default locale.
            TextView number = text(
                activity,
                language,
                String.format(
                    Locale.ROOT,
                    "%02d",
                    index + 1
                ),
                12,
                true
            );
            number.setTextColor(
                0xFF795800
            );
            headingLine.addView(
                number,
                new LinearLayout.LayoutParams(
                    dp(activity, 32),
                    ViewGroup.LayoutParams
                        .WRAP_CONTENT
                )
            );
            headingLine.addView(
                text(
                    activity,
                    language,
                    section.optString("title"),
                    19,
                    true
                ),
                new LinearLayout.LayoutParams(
                    0,
                    ViewGroup
                        .LayoutParams.WRAP_CONTENT,
                    1
                )
            );
            LinearLayout.LayoutParams headingParams =
                new LinearLayout.LayoutParams(
                    ViewGroup
                        .LayoutParams.MATCH_PARENT,
                    ViewGroup
                        .LayoutParams.WRAP_CONTENT
                );
            headingParams.topMargin = dp(
                activity,
                21
            );
            headingParams.bottomMargin = dp(
                activity,
                9
            );
            root.addView(
                headingLine,
                headingParams
            );
            TextView body = text(
                activity,
                language,
                section.optString("body"),
                16,
                false
            );
            // Replaces the 3 dp spacing that text() set with 6 dp for long-form reading. Making
            // the text selectable lets readers copy passages.
            body.setLineSpacing(
                dp(activity, 6),
                1
            );
            body.setTextIsSelectable(true);
            root.addView(body);
        }
        gap(root, 26);
        root.addView(
            credit(activity, language)
        );
        SocialUi.line(
            activity,
            root,
            22,
            14
        );
        root.addView(
            text(
                activity,
                language,
                words(
                    language,
                    "继续阅读",
                    "繼續閱讀",
                    "Keep reading",
                    "Seguir leyendo",
                    "Poursuivre la lecture",
                    "Weiterlesen"
                ),
                17,
                true
            )
        );
        gap(root, 10);
        JSONArray source = articles(activity);
        int shown = 0;
        // Stops after two rows or at the end of the list. For articles [a, b, c, d] opened at b,
        // the rows shown are a and c.
        for (int index = 0; index < source.length() && shown < 2; index += 1) {
            JSONObject entry = source.optJSONObject(
                index
            );
            if (
                entry == null ||
                editorialId.equals(
                    entry.optString("id")
                )
            ) {
                continue;
            }
            root.addView(
                row(
                    activity,
                    language,
                    entry
                )
            );
            shown += 1;
        }
        return root;
    }

    /**
     * Disclaimer paragraph that closes both the index view and each article.
     */
    private static TextView credit(
        Context context,
        String language
    )
    {
        TextView text = text(
            context,
            language,
            words(
                language,
                "VELLORA 原创实用专题。配图为场景示意，不代表在售商品或鉴定结果。",
                "VELLORA 原創實用專題。配圖為場景示意，不代表在售商品或鑑定結果。",
                "Original practical editorial by VELLORA. Illustrations do not depict an offered item or an authentication result.",
                "Contenido práctico original de VELLORA. Las ilustraciones no representan un artículo en venta ni un resultado de autenticación.",
                "Conseils pratiques originaux de VELLORA. Les illustrations ne représentent ni un article en vente ni un résultat d’authentification.",
                "Originale Praxistipps von VELLORA. Die Illustrationen zeigen weder ein Verkaufsangebot noch ein Echtheitsergebnis."
            ),
            11,
            false
        );
        text.setTextColor(
            0xFF66636E
        );
        return text;
    }

    /**
     * Builds plain text from the title, the deck and each section's title and body, separated by
     * blank lines. The credit line and a fixed download line ending in the normalized language
     * code follow, and the title is also sent as the subject. It opens the system chooser, and an
     * ActivityNotFoundException becomes a short toast instead of a crash.
     */
    private static void share(
        Activity activity,
        String language,
        JSONObject story
    )
    {
        StringBuilder message = new StringBuilder(
            story.optString("title")
        )
            .append("\n\n")
            .append(
                story.optString("deck")
            );
        JSONArray sections =
            story.optJSONArray("sections");
        for (
            int index = 0;
            sections != null && index < sections.length();
            index += 1
        ) {
            JSONObject section =
                sections.optJSONObject(index);
            if (section != null) {
                message.append("\n\n")
                    .append(
                        section.optString("title")
                    )
                    .append("\n")
                    .append(
                        section.optString("body")
                    );
            }
        }
        message.append("\n\n")
            .append(
                attribution(language)
            )
            .append("\nhttps://www.vellora.example/app-download/?lang=")
            .append(
                Routes.language(language)
            );
        Intent share = new Intent(
            Intent.ACTION_SEND
        )
            .setType("text/plain")
            .putExtra(
                Intent.EXTRA_SUBJECT,
                story.optString("title")
            )
            .putExtra(
                Intent.EXTRA_TEXT,
                message.toString()
            );
        try {
            activity.startActivity(
                Intent.createChooser(
                    share,
                    words(
                        language,
                        "分享专题",
                        "分享專題",
                        "Share story",
                        "Compartir artículo",
                        "Partager l’article",
                        "Artikel teilen"
                    )
                )
            );
        } catch (
            ActivityNotFoundException exception
        ) {
            Toast.makeText(
                activity,
                words(
                    language,
                    "暂时无法打开分享，请稍后重试",
                    "暫時無法開啟分享，請稍後重試",
                    "Sharing is unavailable. Please try again.",
                    "No se puede compartir ahora. Inténtalo de nuevo.",
                    "Partage indisponible. Réessayez plus tard.",
                    "Teilen ist derzeit nicht verfügbar. Bitte erneut versuchen."
                ),
                Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Bitmap cache keyed by asset name and sized in bytes through getByteCount, so eviction
     * follows memory, not entry count. A 640×427 ARGB_8888 bitmap takes 640 × 427 × 4 = 1,093,120
     * bytes, so three such images fit in the 4,194,304-byte budget.
     */
    private static final LruCache<
        String,
        Bitmap
    > images =
        new LruCache<
            String,
            Bitmap
        >(4 * 1024 * 1024)
        {
            @Override
            protected int sizeOf(
                String key,
                Bitmap value
            )
            {
                return value.getByteCount();
            }
        };

    /**
     * One lock guards both the cache and pendingImages, so "check cache, then join or create the
     * pending list" happens as one step.
     */
    private static final Object imageLock = new Object();

    /**
     * Key to the views waiting on an in-flight decode. A present entry means a decode is already
     * submitted, so later requests only add themselves as waiters.
     */
    private static final HashMap<
        String,
        ArrayList<ImageWaiter>
    > pendingImages = new HashMap<>();

    /**
     * Posts decoded bitmaps back to the main thread, where views may be touched.
     */
    private static final Handler imageUi =
        new Handler(Looper.getMainLooper());

    /**
     * One worker thread and a queue of 3 hold at most four decodes at a time, one running and
     * three waiting. AbortPolicy makes a fifth submission throw RejectedExecutionException, which
     * requestImage handles. Threads are daemon threads with a fixed name.
     */
    private static final ThreadPoolExecutor
        imageWorker =
        new ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<
                Runnable
            >(3),
            runnable ->
            {
                Thread thread = new Thread(
                    runnable,
                    "VELLORA-editorial-image"
                );
                thread.setDaemon(true);
                return thread;
            },
            new java.util.concurrent
                .ThreadPoolExecutor
                .AbortPolicy()
        );

    /**
     * Lets the single core thread exit after 30 seconds idle, so no thread stays alive between
     * bursts of image requests.
     */
    static
    {
        imageWorker.allowCoreThreadTimeOut(
            true
        );
    }

    /**
     * Weak references keep pending lists from holding views alive. The binding snapshot marks
     * which bind() call the request belongs to, so a view rebound to another key is not given a
     * stale bitmap.
     */
    private static final class ImageWaiter
    {
        final WeakReference<
            EditorialImage
        > view;

        final int binding;

        ImageWaiter(
            EditorialImage imageView
        )
        {
            view = new WeakReference<>(
                imageView
            );
            binding =
                imageView.binding;
        }
    }

    /**
     * Allowlist of asset names: matches() needs the whole string, so only story1.jpg, story2.jpg
     * and story3.jpg pass, and null fails.
     */
    private static boolean imageKey(
        String value
    )
    {
        return value != null &&
            value.matches(
                "story[123]\\.jpg"
            );
    }

    /**
     * Called from bind() and onAttachedToWindow(), so the same view may ask more than once. The
     * present flag keeps it to one waiter. Only the caller that creates the pending list (launch
     * == true) submits a decode; everyone else just waits on it.
     */
    private static void requestImage(
        EditorialImage imageView
    )
    {
        String key = imageView.imageKey;
        if (!imageKey(key)) {
            return;
        }

        boolean launch;
        ArrayList<ImageWaiter> host;

        synchronized (imageLock) {
            // A cache hit is applied at once on the caller's thread, which is the main thread for
            // both bind() and attach.
            Bitmap cached = images.get(key);

            if (cached != null) {
                imageView.setImageBitmap(
                    cached
                );
                return;
            }

            host = pendingImages.get(key);
            launch = host == null;

            if (host == null) {
                host = new ArrayList<>();
                pendingImages.put(
                    key,
                    host
                );
            }

            boolean present = false;

            Iterator<ImageWaiter>
                iterator = host.iterator();

            // Drop waiters whose view is gone or has been rebound since it queued.
            while (iterator.hasNext()) {
                ImageWaiter waiter =
                    iterator.next();

                EditorialImage view =
                    waiter.view.get();

                if (
                    view == null ||
                    !key.equals(
                        view.imageKey
                    ) ||
                    view.binding !=
                        waiter.binding
                ) {
                    iterator.remove();
                } else if (
                    view == imageView &&
                    waiter.binding ==
                        imageView.binding
                ) {
                    present = true;
                }
            }

            // Each key holds at most 32 waiters; when full, the oldest is dropped to make room.
            if (!present) {
                if (host.size() >= 32) {
                    host.remove(0);
                }

                host.add(
                    new ImageWaiter(
                        imageView
                    )
                );
            }
        }

        if (!launch) {
            return;
        }

        // Assets are taken from the application context, so the queued task does not keep the
        // view's activity reachable.
        AssetManager assets =
            imageView.getContext()
                .getApplicationContext()
                .getAssets();

        // The list identity is captured so completion removes the map entry only while it is still
        // this same list. Otherwise the task notifies no one.
        ArrayList<ImageWaiter> queued =
            host;

        try {
            imageWorker.execute(
                () ->
                {
                    Bitmap decoded = null;
                    try {
                        decoded =
                            decodeImage(
                                assets,
                                key
                            );
                    } catch (
                        Exception exception
                    ) {
                        // A failed decode still clears the pending entry below but caches nothing,
                        // so the next bind or attach tries again.
                        decoded = null;
                    }

                    ArrayList<ImageWaiter>
                        completed;
                    synchronized (imageLock) {
                        if (decoded != null) {
                            images.put(
                                key,
                                decoded
                            );
                        }
                        if (
                            pendingImages.get(
                                key
                            ) == queued
                        ) {
                            completed =
                                pendingImages.remove(
                                    key
                                );
                        } else {
                            completed =
                                new ArrayList<>();
                        }
                    }

                    if (decoded == null) {
                        return;
                    }

                    final Bitmap bitmap =
                        decoded;

                    final ArrayList<
                        ImageWaiter
                    > targets = completed;

                    // The bitmap is set only if the view still exists, its binding and key are
                    // unchanged and it is attached. A detached view skips the result and picks it
                    // up from the cache through onAttachedToWindow, unless it has been evicted.
                    imageUi.post(
                        () ->
                        {
                            for (
                                ImageWaiter waiter
                                : targets
                            ) {
                                EditorialImage view =
                                    waiter.view.get();
                                if (
                                    view != null &&
                                    view.binding ==
                                        waiter.binding &&
                                    key.equals(
                                        view.imageKey
                                    ) &&
                                    view.isAttachedToWindow()
                                ) {
                                    view.setImageBitmap(
                                        bitmap
                                    );
                                }
                            }
                        }
                    );
                }
            );
        } catch (
            RejectedExecutionException rejected
        ) {
            // On rejection no decode will run, so the entry is removed to let a later request
            // submit again. The current waiters keep only their background colour.
            synchronized (imageLock) {
                if (
                    pendingImages.get(
                        key
                    ) == queued
                ) {
                    pendingImages.remove(
                        key
                    );
                }
            }
        }
    }

    /**
     * Two passes over the asset. The first reads only the bounds and rejects non-positive sizes or
     * more than 20,000,000 pixels. The second decodes with a power-of-two sample size, and any
     * result whose longer side exceeds 640 px is then scaled down to exactly 640. It throws when
     * called on the main thread or with a key that imageKey() rejects.
     */
    private static Bitmap decodeImage(
        AssetManager assets,
        String key
    ) throws Exception
    {
        if (
            Looper.myLooper() ==
                Looper.getMainLooper()
        ) {
            throw new IllegalStateException(
                "editorial_decode_on_main"
            );
        }

        if (!imageKey(key)) {
            throw new IllegalArgumentException(
                "editorial_image_key"
            );
        }

        BitmapFactory.Options size =
            new BitmapFactory.Options();
        size.inJustDecodeBounds = true;

        try (
            InputStream input =
                assets.open(
                    "community/" + key
                )
        ) {
            BitmapFactory.decodeStream(
                input,
                null,
                size
            );
        }

        if (
            size.outWidth <= 0 ||
            size.outHeight <= 0 ||
            (long) size.outWidth *
                size.outHeight >
                20_000_000L
        ) {
            throw new IllegalArgumentException(
                "editorial_image_bounds"
            );
        }

        BitmapFactory.Options decode =
            new BitmapFactory.Options();
        decode.inPreferredConfig =
            Bitmap.Config.ARGB_8888;

        // For example, a 3000×2000 image: 3000/2 = 1500 ≥ 640 gives a sample of 2, 3000/4 = 750 ≥
        // 640 gives 4, and 3000/8 = 375 stops the loop. The decode is about 750×500, and the
        // scaling below makes it 640×427 (500 × 640 / 750 = 426.7, rounded).
        decode.inSampleSize = 1;

        // Keep doubling the sample size while the longer side stays at least 640 px.
        while (
            Math.max(
                size.outWidth,
                size.outHeight
            ) /
                (
                    decode.inSampleSize *
                    2
                ) >= 640
        ) {
            decode.inSampleSize *= 2;
        }

        Bitmap source;
        try (
            InputStream input =
                assets.open(
                    "community/" + key
                )
        ) {
            source = BitmapFactory.decodeStream(
                input,
                null,
                decode
            );
        }

        if (source == null) {
            throw new IllegalArgumentException(
                "editorial_image_decode"
            );
        }

        int maximum =
            Math.max(
                source.getWidth(),
                source.getHeight()
            );

        // Images whose longer side is already 640 px or less are returned as decoded, never
        // enlarged.
        if (maximum <= 640) {
            return source;
        }

        try {
            return Bitmap.createScaledBitmap(
                source,
                Math.max(
                    1,
                    Math.round(
                        source.getWidth() *
                            640f /
                            maximum
                    )
                ),
                Math.max(
                    1,
                    Math.round(
                        source.getHeight() *
                            640f /
                            maximum
                    )
                ),
                true
            );
        } finally {
            // Only the scaled copy is returned; the longer side always changes here, so the copy
            // is a separate bitmap and the intermediate one can be released.
            source.recycle();
        }
    }

    /**
     * binding counts bind() calls, and imageKey is the asset name requested most recently.
     * Together they let late decode results check that they still match the view.
     */
    static final class EditorialImage
        extends ImageView
    {
        int binding;

        String imageKey = "";

        EditorialImage(Context context)
        {
            super(context);
        }

        /**
         * Must run on the main thread. Bumping binding invalidates waiters from earlier binds.
         * Clearing the drawable hides the previous image, leaving the background colour until the
         * new bitmap arrives or a cache hit sets it at once.
         */
        void bind(String key)
        {
            if (
                Looper.myLooper() !=
                    Looper.getMainLooper()
            ) {
                throw new IllegalStateException(
                    "editorial_bind_requires_main"
                );
            }

            binding += 1;
            imageKey = key;
            setImageDrawable(null);

            requestImage(this);
        }

        /**
         * Re-requests on attach so a view that was detached when its decode finished still gets
         * the bitmap, either from the cache or as a new waiter.
         */
        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();

            requestImage(this);
        }
    }
}
