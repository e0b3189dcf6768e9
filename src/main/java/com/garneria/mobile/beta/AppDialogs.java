/*
 * Supplies an `AlertDialog.Builder` that applies the app dialog style and the user's language to
 * every dialog it builds. The constructor resolves a `Locale` from the kind of context it is
 * given. `create` registers a listener that runs when the dialog window attaches: it sets that
 * locale on every `TextView`, restyles and spaces the buttons, and keeps localizing on each layout
 * pass until the window detaches. `destructive()` makes the positive button look like a red
 * warning action instead of the primary style.
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.WeakHashMap;

final class AppDialogs {
    private AppDialogs() {}

    static final class Builder extends AlertDialog.Builder {
        private final Locale locale;
        private boolean destructive;

        Builder(Context context) {
            super(context, R.style.OrbuyDialog);
            // Contexts other than these three activities fall back to
            // `DistributionChannel.defaultLanguage()`.
            locale = MarketPresentation.locale(context instanceof MainActivity
                ? ((MainActivity) context).lang
                : context instanceof ChatActivity ? ((ChatActivity) context).lang
                    : context instanceof ClubActivity ? ((ClubActivity) context).language()
                        : DistributionChannel.defaultLanguage());
        }

        /**
         * Must be called before the dialog is shown, because the flag is read only when the window
         * attaches.
         */
        Builder destructive() {
            destructive = true;
            return this;
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            View root = dialog.getWindow().getDecorView();
            // Weak keys let dismissed text views be collected, and the map ensures each view has
            // its locale set only once.
            WeakHashMap<TextView, Boolean> localized = new WeakHashMap<>();
            // Re-running on every global layout catches text views that appear after attach, such
            // as content changed while the dialog is open.
            ViewTreeObserver.OnGlobalLayoutListener localizer = () -> localize(root, locale, localized);
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    localize(root, locale, localized);
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                        Button button = dialog.getButton(which);
                        if (button == null) continue;
                        InnerControls.styleButton(button, which == AlertDialog.BUTTON_POSITIVE && !destructive);
                        if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams spacing = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                            spacing.leftMargin = InnerControls.dp(button.getContext(), 4f);
                            spacing.rightMargin = InnerControls.dp(button.getContext(), 4f);
                            button.setLayoutParams(spacing);
                        }
                        // In the colour list, the first entry matches a disabled button (grey); an
                        // enabled destructive button is red.
                        if (which == AlertDialog.BUTTON_POSITIVE && destructive) {
                            button.setTextColor(new ColorStateList(
                                new int[][]{{-android.R.attr.state_enabled}, {}},
                                new int[]{0xFF96948C, 0xFFBD3529}
                            ));
                        }
                    }
                    // The layout listener is added on attach and removed on detach, so it lives
                    // only while the dialog is on screen.
                    root.getViewTreeObserver().addOnGlobalLayoutListener(localizer);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Removing a listener from an observer that is no longer alive throws an
                    // exception, hence the check.
                    if (root.getViewTreeObserver().isAlive()) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(localizer);
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Walks the view tree depth-first, setting the text locale on each `TextView` not already
     * recorded in `localized`.
     */
    private static void localize(View root, Locale locale, WeakHashMap<TextView, Boolean> localized) {
        if (root instanceof TextView && !localized.containsKey(root)) {
            ((TextView) root).setTextLocale(locale);
            localized.put((TextView) root, Boolean.TRUE);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) localize(group.getChildAt(i), locale, localized);
        }
    }
}
