/*
 * Styles existing form widgets and builds small composite views for the studio and membership
 * screens. The restyling helpers (field, action, filter) change the passed widget in place, and
 * filter can be called again to flip a chip between its two looks. The builders (uploadArt, intro,
 * section, tierIntroduction) return new rows or columns whose text and spacing come from
 * MainActivity, MaisonUi or MaisonMembership. PhotoArt draws the upload illustration on a 72-unit
 * design grid scaled to whatever size it is given.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Form controls, upload art and section headers. */
final class StudioUi {
    /**
     * Picks one of six strings by the activity's current lang through DetailCopy.choose; arguments
     * must follow the order cn, zh, en, es, fr, de.
     */
    static String c(MainActivity activity, String cn, String zh, String en, String es,
            String fr, String de) { return DetailCopy.choose(activity.lang, cn, zh, en, es, fr, de); }

    /**
     * Restyles the given EditText in place: 15sp text without font padding, a 50dp minimum height
     * and 13dp padding on all sides.
     */
    static void field(EditText input) {
        Context context = input.getContext();
        input.setTextSize(15);
        input.setIncludeFontPadding(false);
        input.setMinimumHeight(MaisonUi.dp(context, 50));
        input.setPadding(MaisonUi.dp(context, 13), MaisonUi.dp(context, 13), MaisonUi.dp(context, 13), MaisonUi.dp(context, 13));
        input.setBackground(MaisonUi.shape(context, 0xfff6f7fa, 12, true));
        input.setTextColor(0xff211f24); input.setHintTextColor(0xff66636e);
    }

    static void action(Button button, String icon, boolean primary) {
        // The base button style is applied first, then a leading icon is added on top of it.
        MaisonUi.apply(button, primary);
        Context context = button.getContext();
        // The icon tint follows primary: dark on primary buttons, brown on the others.
        button.setCompoundDrawables(new MaisonUi.IconDrawable(context, icon,
                primary ? 0xff211f24 : 0xff795800), null, null, null);
        button.setCompoundDrawablePadding(MaisonUi.dp(context, 8));
    }

    /**
     * Every property is set in both states, so calling this again with the other flag fully
     * switches the chip without leftover styling.
     */
    static void filter(MainActivity activity, TextView filter, boolean selected) {
        filter.setSelected(selected); filter.setTextSize(12);
        filter.setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        filter.setTextColor(selected ? 0xff211f24 : 0xff66636e);
        filter.setPadding(activity.dp(13), activity.dp(11),
                activity.dp(13), activity.dp(11));
        filter.setMinimumHeight(activity.dp(44));
        // Unselected chips pass color 0, which has zero alpha, so only the selected chip shows a
        // pale fill.
        filter.setBackground(MaisonUi.shape(activity, selected ? 0xfffff4bd : 0, 8, false));
    }

    static void divider(Context context, LinearLayout parent, int vertical) {
        View rule = new View(context); rule.setBackgroundColor(0xffe4e5ec);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, MaisonUi.dp(context, 1));
        // The same dp value is used for both margins, for example vertical 12 gives 12dp above and
        // 12dp below the rule.
        params.topMargin = params.bottomMargin = MaisonUi.dp(context, vertical);
        parent.addView(rule, params);
    }
    /**
     * Builds a row with the 62dp PhotoArt on the left and a title and grey subtitle on the right.
     * The text column has weight 1, so it takes all the remaining width.
     */
    static View uploadArt(MainActivity activity, String title, String subtitle) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(10), activity.dp(12),
                activity.dp(10), activity.dp(18));
        row.addView(new PhotoArt(activity), new LinearLayout.LayoutParams(activity.dp(62), activity.dp(62)));
        LinearLayout copy = activity.column(); copy.setPadding(activity.dp(14), 0, 0, 0);
        copy.addView(activity.text(title, 15, true));
        TextView detail = activity.text(subtitle, 11, false); detail.setTextColor(0xff66636e);
        MaisonUi.gap(copy, detail, 5);
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }
    /**
     * Builds a header column: kicker line, large heading with an icon badge beside it, then a grey
     * body paragraph.
     */
    static View intro(MainActivity activity, String kicker, String heading, String body, String icon) {
        LinearLayout section = activity.column();
        section.setPadding(activity.dp(2), activity.dp(9),
                activity.dp(2), activity.dp(13));
        section.addView(MaisonUi.eyebrow(activity, kicker));
        LinearLayout title = new LinearLayout(activity); title.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = activity.text(heading, 23, true);
        name.setLineSpacing(activity.dp(2), 1.0f);
        // Weight 1 lets the heading take the free width, which pushes the 46dp badge to the right
        // edge.
        title.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout badge = new FrameLayout(activity);
        // Both badge colors come from the icon name: the ink from BrandPalette.toneFor and the
        // background from BrandPalette.softFor of that ink.
        int ink = BrandPalette.toneFor(icon);
        badge.setBackground(MaisonUi.shape(activity, BrandPalette.softFor(ink), 14, false));
        badge.addView(new ShopStyle.Icon(activity, icon, ink), new FrameLayout.LayoutParams(
                activity.dp(24), activity.dp(24), Gravity.CENTER));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                activity.dp(46), activity.dp(46)); badgeParams.leftMargin = activity.dp(12);
        title.addView(badge, badgeParams);
        MaisonUi.gap(section, title, 9);
        TextView paragraph = activity.text(body, 12, false);
        paragraph.setTextColor(0xff66636e); paragraph.setLineSpacing(activity.dp(3), 1.0f);
        MaisonUi.gap(section, paragraph, 8);
        return section;
    }

    /**
     * Builds a header row with a 19dp brown icon and a bold 15sp title that fills the rest of the
     * row.
     */
    static View section(MainActivity activity, String title, String icon) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, activity.dp(2), 0, activity.dp(10));
        row.addView(new ShopStyle.Icon(activity, icon, 0xff795800), new LinearLayout.LayoutParams(
                activity.dp(19), activity.dp(19)));
        TextView value = activity.text(title, 15, true);
        value.setPadding(activity.dp(8), 0, 0, 0);
        row.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * Unlike the other builders it takes a plain Activity and an explicit lang. Its two strings
     * are chosen through MaisonUi's sibling MaisonMembership.t.
     */
    static View tierIntroduction(Activity activity, String lang, int gradientStart) {
        LinearLayout section = new LinearLayout(activity); section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(0, MaisonUi.dp(activity, 15), 0, MaisonUi.dp(activity, 8));
        section.addView(MaisonMembership.text(activity, lang,
                MaisonMembership.t(lang, "你的会员礼遇", "你的會員禮遇", "Your membership benefits",
                        "Tus ventajas de miembro", "Vos avantages membre", "Ihre Mitgliedsvorteile"),
                19, true));
        TextView text = MaisonMembership.text(activity, lang, MaisonMembership.t(lang,
                "从日常记录，到一生珍藏。", "從日常記錄，到一生珍藏。", "For everyday finds and lifelong favourites.",
                "Para tus hallazgos y tus piezas favoritas.",
                "Pour vos découvertes et vos pièces de cœur.",
                "Für Entdeckungen und Lieblingsstücke."), 12, false);
        text.setTextColor(0xff66636e); MaisonMembership.space(activity, section, text, 5);
        return section;
    }

    static final class PhotoArt extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        PhotoArt(Context context) {
            super(context);
            // Hidden from accessibility because the text beside it in uploadArt carries the
            // meaning.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Uses the smaller axis so the 72-unit drawing fits and stays square. For example a
            // 144 by 72 px view gives scale 1 and a 36 px horizontal offset that centers it.
            float scale = Math.min(getWidth() / 72.0f, getHeight() / 72.0f);
            canvas.translate((getWidth() - 72 * scale) / 2.0f, (getHeight() - 72 * scale) / 2.0f);
            canvas.scale(scale, scale);
            paint.setColor(0xfffff4bd); paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(2, 2, 70, 70, 15, 15, paint);
            // The inner save limits the -9 degree rotation about the center (36, 36) to the card
            // and camera shapes. After the matching restore the yellow circle and cross are drawn
            // upright.
            paint.setColor(0xffffffff); canvas.save(); canvas.rotate(-9, 36, 36);
            canvas.drawRoundRect(17, 13, 59, 59, 5, 5, paint);
            // The stroke width is in design units, so it scales with the canvas along with the
            // shapes.
            paint.setColor(0xff795800); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1);
            canvas.drawRoundRect(13, 17, 55, 61, 5, 5, paint);
            paint.setColor(0xff211f24);
            canvas.drawRoundRect(20, 27, 48, 48, 3, 3, paint);
            canvas.drawArc(27, 20, 41, 37, 180, 180, false, paint);
            canvas.restore();
            // The shared Paint keeps whatever style was set last, so FILL must be set again here
            // after the stroked shapes.
            paint.setColor(0xffffd326); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(57, 16, 8, paint);
            paint.setColor(0xff211f24); paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(57, 12, 57, 20, paint); canvas.drawLine(53, 16, 61, 16, paint);
            // Matches the outer save, undoing the translate and scale so the canvas goes back to
            // how it was.
            canvas.restore();
        }
    }

    private StudioUi() {}
}
