package com.garneria.mobile.beta;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import devicehost.DeviceKeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import standin.Backend;

/** The host side of the tests: the device keystore, the backend stand-in and the app's start. */
final class AppHost {
    private AppHost() {
    }

    /** Launches MainActivity, the manifest's launcher, as the host would, and lets it settle. */
    static MainActivity start() throws Exception {
        DeviceKeyStore.install();
        Backend.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** A plain JPEG of one colour, as a gallery or camera would hand over. */
    static byte[] jpeg(int width, int height, int rgb) throws java.io.IOException {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D pen = picture.createGraphics();
        pen.setColor(new java.awt.Color(rgb));
        pen.fillRect(0, 0, width, height);
        pen.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    /** Runs the main looper while background work finishes (about half a second). */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            sleep(25);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    /** The visible texts of the open dialog and the window, in drawing order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View view : screen(activity))
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        return out;
    }

    static boolean shows(Activity activity, String text) {
        return texts(activity).stream().anyMatch(each -> each.contains(text));
    }

    private static List<View> views(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The views of the open dialog, if any, then those of the activity. */
    private static List<View> screen(Activity activity) {
        List<View> out = new ArrayList<>();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) views(dialog.getWindow().getDecorView(), out);
        return views(activity.getWindow().getDecorView(), out);
    }

    /** Taps the first visible view showing the text (or its clickable parent), then settles. */
    static void tap(Activity activity, String text) {
        for (View view : screen(activity)) {
            boolean match = view instanceof TextView && text.equals(((TextView) view).getText().toString())
                    || text.equals(String.valueOf(view.getContentDescription()));
            if (!match) continue;
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                if (target.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                    settle();
                    return;
                }
                target = (View) target.getParent();
            }
            target.performClick();
            settle();
            return;
        }
        throw new AssertionError("nothing shows " + text + " in " + texts(activity));
    }
}
