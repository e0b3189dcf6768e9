/*
 * Binds favorite controls for a product JSON item to the SavedItems store, reading and writing off
 * the main thread and rendering the results on it. button and icon create the view and attach a
 * Binding, which subscribes to store changes while the view is attached and unsubscribes on
 * detach. Reads and writes go through execute, which uses one daemon worker with room for 96
 * queued jobs and reports a full queue as false instead of throwing. A generation counter and a
 * busy flag keep stale reads and overlapping toggles from overwriting what the control shows.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class FavoriteControl {
    /**
     * There is at most one worker. Because core timeout is allowed, the thread ends after 15 idle
     * seconds and is recreated on the next job. AbortPolicy throws when the queue already holds 96
     * jobs, and execute turns that into false.
     */
    static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(96),
            runnable -> {
                Thread thread = new Thread(
                        runnable, "storefront-device-saves");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    static {
        IO.allowCoreThreadTimeOut(true);
    }

    static boolean execute(Runnable job) {
        try {
            IO.execute(job);
            return true;
        } catch (RejectedExecutionException unavailable) {
            return false;
        }
    }

    static Button button(MainActivity a, JSONObject item, String kind) {
        // The no-op action leaves clicks to the listener that Binding installs.
        Button button = a.button(a.t("favorite"), false, () -> { });
        new Binding(a, button, item, kind);
        return button;
    }

    static View icon(MainActivity a, JSONObject item, String kind) {
        InnerControls.IconButton button = InnerControls.icon(
                a, "saved", a.t("favorite"), false,
                () -> { });
        button.setTag("product-favorite");
        // The selected-state background follows render, which selects the control only when the
        // last read succeeded and found a saved entry.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_selected},
                ShopStyle.bg(a, 0xfffff4bd, 12));
        state.addState(new int[]{}, ShopStyle.bg(a, 0xfff7f7fa, 12));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x18000000), state,
                ShopStyle.bg(a, 0xffffffff, 12)));
        new Binding(a, button, item, kind);
        return button;
    }

    /**
     * Per-control state, kept alive by the view's attach listener and, while the view is attached,
     * by the registration passed to SavedItems.observe.
     */
    private static final class Binding
            implements SavedItems.Observer {
        final MainActivity a;
        final View control;
        final String kind, language;
        final JSONObject item;
        final Handler main = new Handler(Looper.getMainLooper());
        SavedItems.Entry saved;
        /**
         * busy is true while a write is in flight and blocks both toggles and refreshes; readable
         * records whether the last read succeeded.
         */
        boolean attached, busy, readable;
        /**
         * generation is bumped by every refresh, toggle and detach, and a read result is applied
         * only if no bump happened after its read started.
         */
        int generation;

        Binding(MainActivity a, View control, JSONObject item,
                String kind) {
            this.a = a;
            this.control = control;
            this.kind = kind;
            this.language = a.lang;
            try {
                // Copies the item through its JSON text so later changes to the caller's object do
                // not alter what gets saved; a failed copy surfaces as IllegalArgumentException.
                this.item = new JSONObject(item.toString());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            // Stays disabled until the first render after a read.
            control.setEnabled(false);
            control.setOnClickListener(v -> toggle());
            control.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            attached = true;
                            SavedItems.observe(Binding.this);
                            refresh();
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            attached = false;
                            // Bumping generation on detach makes any read still in flight discard
                            // its result.
                            generation++;
                            SavedItems.forget(Binding.this);
                            main.removeCallbacksAndMessages(null);
                        }
                    });
        }

        boolean current() {
            // Also false once the app language differs from the one captured at construction, so a
            // control built for an earlier language stops responding.
            return attached && !a.isFinishing()
                    && !a.isDestroyed()
                    && language.equals(a.lang);
        }

        @Override
        public void changed() {
            // Posts to the main looper because refresh touches the view and the shared fields.
            main.post(this::refresh);
        }

        void refresh() {
            if (!current() || busy) return;
            // For example, a refresh takes generation 5. If a toggle or detach raises it to 6
            // before the read finishes, the posted result sees 5 != 6 and is dropped.
            int request = ++generation;
            if (!execute(() -> {
                SavedItems.Entry current;
                boolean ok = true;
                try {
                    current = SavedItems.find(
                            a.getApplicationContext(),
                            item.optString("url"));
                } catch (SavedItems.Failure failure) {
                    // A failed read is recorded as unreadable rather than as not saved.
                    current = null;
                    ok = false;
                }
                SavedItems.Entry result = current;
                boolean canRead = ok;
                main.post(() -> {
                    if (request != generation || !current() || busy) {
                        return;
                    }
                    saved = result;
                    readable = canRead;
                    render();
                });
            })) {
                // When the queue is full no read happens, so the control shows the read-error
                // state.
                readable = false;
                render();
            }
        }

        void render() {
            // An unreadable control shows the read-error label as its description and tooltip, and
            // a Button shows the manage text instead, because toggle then opens the saved library.
            String label = readable
                    ? a.t(saved == null ? "favorite" : "favorited")
                    : SavedLibraryCopy.t(language, "readError");
            control.setSelected(readable && saved != null);
            control.setContentDescription(label);
            control.setTooltipText(label);
            if (control instanceof Button) {
                ((Button) control).setText(
                        readable ? label : SavedLibraryCopy.t(language, "manage"));
            }
            control.setEnabled(!busy);
        }

        void toggle() {
            if (!current() || busy) return;
            // Without a successful read there is no entry to compare against, so a tap opens the
            // saved library instead.
            if (!readable) {
                SavedLibraryPage.local(a, false);
                return;
            }
            // The marker of the entry last read is passed to setExpected together with creating.
            // When setExpected returns false without an error, the user is told that the item
            // changed.
            String marker = saved == null ? "" : saved.marker;
            boolean creating = saved == null;
            String owner = a.memberSigned()
                    ? a.memberOwner(a.memberSession) : "";
            int epoch = a.memberEpoch();
            busy = true;
            // Setting busy and bumping generation disables the control and drops any read that is
            // still pending.
            generation++;
            render();
            final String ownerForSync = owner;
            if (!execute(() -> {
                boolean ok;
                String failure = "";
                try {
                    ok = SavedItems.setExpected(
                            a.getApplicationContext(), item,
                            kind, creating, marker);
                } catch (SavedItems.Failure error) {
                    ok = false;
                    failure = error.getMessage();
                }
                boolean saved = ok;
                String message = failure;
                a.ui(() -> {
                    busy = false;
                    // busy is cleared, and a successful write is announced and synced for a
                    // signed-in owner, before the current() check. These steps still happen after
                    // the view detaches or the language changes; only the feedback and the re-read
                    // are skipped.
                    if (saved) {
                        a.bookmarksChanged();
                        if (!ownerForSync.isEmpty()) {
                            a.syncOneBookmark(item, creating, ownerForSync,
                                    language, epoch);
                        }
                    }
                    if (!current()) return;
                    if (!message.isEmpty()) {
                        failure(message);
                    } else if (!saved) {
                        a.toast(SavedLibraryCopy.t(language, "changed"));
                    }
                    refresh();
                });
            })) {
                // A rejected job never runs, so busy is undone here and a save error is shown.
                busy = false;
                render();
                a.toast(SavedLibraryCopy.t(language, "saveError"));
            }
        }

        void failure(String key) {
            // saved_capacity gets a dialog offering the saved library. saved_unreadable maps to
            // the read-error toast, and any other key maps to the save-error toast.
            if (key.equals("saved_capacity")) {
                new AppDialogs.Builder(a)
                        .setMessage(SavedLibraryCopy.t(language, "capacity"))
                        .setNegativeButton(a.t("cancel"), null)
                        .setPositiveButton(SavedLibraryCopy.t(language, "manage"),
                                (d, i) -> SavedLibraryPage.local(a, false))
                        .show();
                return;
            }
            a.toast(SavedLibraryCopy.t(language, key.equals("saved_unreadable")
                    ? "readError" : "saveError"));
        }
    }

    private FavoriteControl() {
    }
}
