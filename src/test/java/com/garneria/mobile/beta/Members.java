package com.garneria.mobile.beta;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import java.util.concurrent.atomic.AtomicInteger;
import standin.Accounts;

/**
 * Test helper: members made and signed in through the app's own forms (MainActivity.memberAuth),
 * against the backend stand-in. The e-mail code and the captcha answer are read host-side from the
 * stand-in, as a tester reads a mailbox and a screen.
 */
final class Members {
    static final String PASSWORD = "Correct-Horse-7";
    private static final AtomicInteger COUNT = new AtomicInteger();

    private Members() {
    }

    /**
     * Registers a fresh unique account through the registration form and returns its username;
     * ends signed in with the member lists loaded.
     */
    static String signUp(MainActivity activity) {
        String username = "m" + Long.toString(System.currentTimeMillis(), 36) + "_" + COUNT.incrementAndGet();
        String email = username + "@mail.example";
        open(activity, true);
        type(activity, "auth-identity", username);
        type(activity, "auth-email", email);
        type(activity, "auth-password", PASSWORD);
        type(activity, "auth-repeat", PASSWORD);
        view(activity, "auth-send-code").performClick();
        AppHost.until(() -> Accounts.lastCode(email) != null);
        type(activity, "auth-email-code", Accounts.lastCode(email));
        ((CheckBox) view(activity, "auth-agreement")).setChecked(true);
        submit(activity);
        return username;
    }

    /** Signs in through the sign-in form; ends signed in with the member lists loaded. */
    static void signIn(MainActivity activity, String username, String password) {
        open(activity, false);
        type(activity, "auth-identity", username);
        type(activity, "auth-password", password);
        submit(activity);
    }

    /** Opens the form and waits for its status check (and its captcha, when it shows one). */
    static void open(MainActivity activity, boolean register) {
        activity.memberAuth(register);
        AppHost.until(() -> ((Button) view(activity, "auth-submit")).isEnabled());
        View captchaBox = (View) view(activity, "auth-captcha").getParent();
        if (captchaBox.getVisibility() == View.VISIBLE)
            AppHost.until(() -> captchaImage(captchaBox).getDrawable() != null);
    }

    /**
     * Types the captcha the stand-in drew, taps submit and waits until the member is signed in and
     * the member lists have loaded.
     */
    static void submit(MainActivity activity) {
        if (((View) view(activity, "auth-captcha").getParent()).getVisibility() == View.VISIBLE)
            type(activity, "auth-captcha", Accounts.lastCaptcha());
        view(activity, "auth-submit").performClick();
        AppHost.until(activity::profileListsReady);
        AppHost.settle();
    }

    static View view(MainActivity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) throw new AssertionError("no view tagged " + tag + " in " + AppHost.texts(activity));
        return view;
    }

    static void type(MainActivity activity, String tag, String text) {
        ((EditText) view(activity, tag)).setText(text);
    }

    private static ImageView captchaImage(View captchaBox) {
        android.view.ViewGroup box = (android.view.ViewGroup) captchaBox;
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof ImageView) return (ImageView) box.getChildAt(i);
        throw new AssertionError("no captcha image");
    }
}
