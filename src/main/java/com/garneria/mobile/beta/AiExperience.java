/*
 * Builds the views for a two-step item flow: an intro header, a step track and a service status
 * card. The `details` flag picks the stage: false means the photo step and true means the details
 * step, and it switches both the intro texts and which step is highlighted. `copy` picks one of
 * six translations using the activity's `lang`. `Service` keeps references to its card views so
 * that repeated `update` calls can restyle them in place.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class AiExperience {
    private AiExperience() {}

    /**
     * The six translations go in a fixed order (Simplified Chinese, Traditional Chinese, English,
     * Spanish, French, German) together with `activity.lang`, and `DisplayMoney.copy` makes the
     * choice.
     */
    static String copy(MainActivity activity, String chineseHans, String chineseHant, String english, String spanish, String french, String german) {
        return DisplayMoney.copy(activity.lang, chineseHans, chineseHant, english, spanish, french, german);
    }

    /**
     * Returns a tagged column that is not yet attached, so the caller decides where it goes. With
     * `details` false it shows the photo title and a fixed subtitle. With `details` true it shows
     * the review title and the `"notice"` text as the subtitle.
     */
    static View intro(MainActivity activity, boolean details) {
        LinearLayout intro = activity.column();
        intro.setPadding(activity.dp(2), activity.dp(6), activity.dp(2), activity.dp(8));
        intro.setTag("ai-studio-intro");
        TextView eyebrow = activity.text(copy(activity, "藏品档案", "藏品檔案", "ITEM DOSSIER", "ARCHIVO DE LA PIEZA", "DOSSIER DE LA PIÈCE", "OBJEKT-DOSSIER"), 10, true);
        eyebrow.setLetterSpacing(0.08f);
        eyebrow.setTextColor(0xFF795800);
        intro.addView(eyebrow);

        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = activity.text(details
            ? copy(activity, "确认藏品资料", "確認藏品資料", "Review your item details", "Revisa los datos de tu pieza", "Vérifiez les détails de votre pièce", "Prüfen Sie die Angaben")
            : copy(activity, "添加藏品照片", "新增藏品照片", "Add item photos", "Añade tus fotos", "Ajoutez vos photos", "Fotos hinzufügen"), 18, true);
        title.setLineSpacing(activity.dp(2), 1f);
        // `setAccessibilityHeading` exists only from API 28, so calling it on older devices would
        // fail at runtime.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        // Zero width with weight 1 makes the title fill whatever width the heading row has left.
        heading.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        MaisonUi.gap(intro, heading, 7);
        TextView subtitle = activity.text(details
            ? activity.t("notice")
            : copy(activity, "整体、标识与细节，归入同一份档案。", "整體、標識與細節，歸入同一份檔案。", "Keep the item and its details in one record.", "La pieza y sus detalles, en un mismo archivo.", "La pièce et ses détails dans un seul dossier.", "Das Stück und seine Details in einer Akte."), 11, false);
        subtitle.setTextColor(0xFF66636E);
        subtitle.setLineSpacing(activity.dp(2), 1f);
        MaisonUi.gap(intro, subtitle, 6);
        return intro;
    }

    /**
     * Appends a two-item step track to `panel`, highlighting the current stage with a yellow
     * number badge and bold label text.
     */
    static void steps(MainActivity activity, LinearLayout panel, boolean details) {
        LinearLayout row = new LinearLayout(activity);
        row.setTag("ai-step-track");
        // Steps sit side by side unless the font is enlarged or the screen is narrow.
        boolean wideLayout = !(activity.getResources().getConfiguration().fontScale > 1.3f) && activity.getResources().getConfiguration().screenWidthDp >= 350;
        row.setOrientation(wideLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        row.setPadding(activity.dp(2), activity.dp(3), activity.dp(2), activity.dp(6));
        for (int i = 0; i < 2; i++) {
            // With `details` true the second step (i == 1) is active; otherwise the first is.
            boolean active = details ? i == 1 : i == 0;
            LinearLayout item = new LinearLayout(activity);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(activity.dp(2), activity.dp(3), activity.dp(8), activity.dp(3));
            TextView index = activity.text(String.valueOf(i + 1), 10, true);
            index.setGravity(Gravity.CENTER);
            index.setTextColor(active ? 0xFF211F24 : 0xFF66636E);
            index.setBackground(MaisonUi.shape(activity, active ? 0xFFFFD326 : 0xFFEEEDE7, 20, false));
            // The badge is hidden from screen readers because the label's content description
            // already carries the step number.
            index.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(index, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(24)));
            TextView label = activity.text(activity.t(i == 0 ? "stepPhotos" : "stepDetails"), 12, active);
            label.setTag("ai-step-" + (i + 1));
            label.setSelected(active);
            label.setTextColor(active ? 0xFF211F24 : 0xFF66636E);
            label.setPadding(activity.dp(10), 0, 0, 0);
            String prefix = (i + 1) + "/2";
            // For the second step this reads `"2/2 · "` followed by the label text, so both
            // position and name are announced together.
            label.setContentDescription(prefix + " · " + label.getText());
            item.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // In a row, both items take zero width and weight 1, so they split the width equally.
            // Stacked, each item spans the full width with no weight.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(wideLayout ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, wideLayout ? 1 : 0);
            // Only the first item gets a margin, giving one gap between the two: on the right in a
            // row, below it in a stack.
            if (i == 0) {
                itemParams.rightMargin = wideLayout ? activity.dp(16) : 0;
                itemParams.bottomMargin = wideLayout ? 0 : activity.dp(2);
            }
            row.addView(item, itemParams);
        }
        panel.addView(row, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Create one `Service` per panel; its constructor already adds the card through
     * `activity.addCard`. Afterwards, call `update` to drive what the card shows.
     */
    static final class Service {
        final LinearLayout card;
        final ProgressBar progress;
        final TextView note;
        final Button retry;

        Service(MainActivity activity, LinearLayout panel, Runnable retryListener) {
            card = activity.column();
            card.setTag("ai-service-card");
            card.setBackground(MaisonUi.shape(activity, 0xFFFFFFFF, 10, true));
            card.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
            LinearLayout status = new LinearLayout(activity);
            status.setGravity(Gravity.CENTER_VERTICAL);
            progress = new ProgressBar(activity);
            progress.setTag("ai-service-progress");
            progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF795800));
            status.addView(progress, new LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)));
            note = activity.text("", 12, false);
            note.setTag("ai-service-status");
            note.setLineSpacing(activity.dp(2), 1f);
            note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            note.setPadding(activity.dp(10), 0, 0, 0);
            status.addView(note, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(status);
            retry = activity.button(activity.t("retry"), false, retryListener);
            retry.setTag("ai-service-retry");
            InnerControls.quiet(retry);
            retry.setTextSize(13);
            // Retry stays hidden until `update` reports a failure.
            retry.setVisibility(View.GONE);
            card.addView(retry, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            activity.addCard(panel, card);
        }

        /**
         * `message` must be non-null, because `isEmpty` is called on it. To clear the note, pass
         * an empty string.
         */
        void update(String message, boolean busy, boolean failed, boolean locked) {
            note.setText(message);
            note.setTextColor(failed ? 0xFFBD3529 : 0xFF66636E);
            progress.setVisibility(busy ? View.VISIBLE : View.GONE);
            // Retry is shown and enabled only when the call has failed, is not busy and is not
            // locked. For example, failed with locked true shows the red message but no retry
            // button.
            retry.setVisibility(failed && !busy && !locked ? View.VISIBLE : View.GONE);
            retry.setEnabled(failed && !busy && !locked);
            // The card collapses only when there is no message, no work in progress and no
            // failure. An empty message while busy still shows the spinner.
            card.setVisibility(message.isEmpty() && !busy && !failed ? View.GONE : View.VISIBLE);
        }
    }
}
