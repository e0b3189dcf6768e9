/*
 * Builds the sign-in or registration screen entirely in code and keeps a reference to every input
 * and control so MainActivity can read values and drive the screen. The constructor assembles the
 * page in order: a brand header, a heading, then a card holding the fields, an optional email-code
 * row, a hidden captcha box, the signup-only agreement, a status strip, the submit and retry
 * buttons, and a footer with mode switch and support links. The submit and send-code buttons hand
 * this form back to the activity, which can then call status, editable and clearSecrets to show
 * progress, lock input and wipe secret fields. In login mode mail, repeat, code and sendCode stay
 * null, so every use of them has to check for null first.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Each view is created once in the constructor, so the form's layout mode cannot change
 * afterwards; the mode button builds a new form for the other mode instead.
 */
final class AccountAuthForm {

    final MainActivity activity;
    final boolean signup;
    final LinearLayout card;
    final ScrollView root;
    final EditText identity;
    final EditText password;
    final EditText repeat;
    final EditText mail;
    final EditText code;
    final Button sendCode;
    final LinearLayout captchaBox;
    final EditText captcha;
    final ImageView captchaImage;
    final CheckBox accept;
    final Button privacy;
    final TextView message;
    final LinearLayout statusBox;
    final ProgressBar progress;
    final Button go;
    final Button retry;
    final Button mode;
    final Button support;
    /**
     * The send-code click handler reads this at click time and silently ignores the tap while it
     * is true; this class only reads it and never sets it.
     */
    boolean codeCooling;

    /**
     * Views are appended in creation order, so moving a block of statements here changes where it
     * appears on the page.
     */
    AccountAuthForm(MainActivity owner, boolean registerMode) {
        activity = owner;
        signup = registerMode;

        LinearLayout page = activity.column();
        NativePages.name(page, activity.memberText(signup ? "register" : "login"));
        page.setBackgroundColor(0xFFF6F7FA);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, activity.dp(13), 0, activity.dp(22));
        TextView mark = activity.text("O", 25, false);
        mark.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        mark.setTextColor(0xFF211F24);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(MaisonUi.shape(activity, 0xFFFFD326, 12, false));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(
                activity.dp(46), activity.dp(46));
        head.addView(mark, markLp);
        LinearLayout brand = activity.column();
        brand.setPadding(activity.dp(12), 0, 0, 0);
        TextView name = activity.text("VELLORA", 13, true);
        name.setLetterSpacing(.13f);
        name.setTextColor(0xFF211F24);
        brand.addView(name);
        TextView tag = activity.text(copy(activity.lang, "memberAccess"), 10, false);
        tag.setTextColor(0xFF795800);
        tag.setLetterSpacing(.06f);
        MaisonUi.gap(brand, tag, 4);
        head.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(head);

        TextView heading = activity.text(copy(activity.lang, signup ? "create" : "welcome"), 26, true);
        heading.setLetterSpacing(-.025f);
        heading.setPadding(0, 0, 0, activity.dp(8));
        heading.setTag("auth-headline");
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        page.addView(heading);
        TextView intro = activity.text(copy(activity.lang, signup ? "signupNote" : "loginNote"), 13, false);
        intro.setTextColor(0xFF66636E);
        intro.setLineSpacing(activity.dp(3), 1);
        intro.setPadding(0, 0, 0, activity.dp(20));
        page.addView(intro);

        card = activity.column();
        card.setTag("auth-card");
        card.setBackground(MaisonUi.shape(activity, 0xFFFFFFFF, 12, false));
        card.setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(18));
        page.addView(card, new LinearLayout.LayoutParams(-1, -2));
        // In signup mode the last argument is 30 rather than 254, so a new username and an
        // existing sign-in identity are created with different settings.
        identity = activity.memberField(card, activity.memberText(signup ? "newUsername" : "username"),
                false, signup ? 30 : 254);
        identity.setTag("auth-identity");
        identity.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        identity.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        // mail is created only when registering and is null on the login form.
        mail = signup ? activity.memberField(card, copy(activity.lang, "accountEmail"), false, 254) : null;
        if (mail != null) {
            mail.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mail.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
            mail.setTag("auth-email");
        }
        password = activity.memberField(card, activity.memberText("password"), true, 128);
        password.setTag("auth-password");
        repeat = signup ? activity.memberField(card, activity.memberText("confirmPassword"), true, 128) : null;
        // The password fields are created before these calls, and the helper does nothing unless
        // memberField wrapped the field in a PasswordRow.
        protectPasswordInset(password);
        if (repeat != null) protectPasswordInset(repeat);
        // On the login form the password is the last field, so the keyboard offers Done; when
        // registering, the repeat field follows, so it offers Next.
        password.setImeOptions(signup
                ? android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
                : android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        if (repeat != null) {
            repeat.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
            repeat.setTag("auth-repeat");
        }

        // codeRow is built in both modes but is attached to the card only when registering.
        LinearLayout codeRow = activity.column();
        code = signup ? activity.memberField(codeRow, activity.memberText("code"), false, 8) : null;
        // The lambda captures this form, so the activity receives the same instance whose code
        // field and codeCooling flag it has to manage.
        sendCode = signup ? activity.button(activity.memberText("sendCode"), false, () -> {
            if (!codeCooling) activity.sendEmailCode(this);
        }) : null;
        if (signup) {
            code.setTag("auth-email-code");
            code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            code.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            // The send-code button starts disabled, so it does nothing until something outside
            // this constructor enables it.
            sendCode.setTag("auth-send-code"); sendCode.setEnabled(false); styleLink(sendCode);
            // On wide screens with normal font scale the send button sits beside the code input.
            if (activity.getResources().getConfiguration().screenWidthDp >= 380
                    && activity.getResources().getConfiguration().fontScale < 1.4f) {
                // This relies on memberField having appended the code input, or its wrapper, as
                // codeRow's last child; that view moves into a horizontal row with weight 1 so the
                // button keeps its natural width.
                View input = codeRow.getChildAt(codeRow.getChildCount() - 1);
                codeRow.removeView(input);
                LinearLayout pair = new LinearLayout(activity);
                pair.setGravity(Gravity.BOTTOM);
                pair.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(-2, -2);
                b.leftMargin = activity.dp(8); pair.addView(sendCode, b); codeRow.addView(pair);
            } else codeRow.addView(sendCode, new LinearLayout.LayoutParams(-1, -2));
            card.addView(codeRow);
        }

        // The captcha box exists in both modes but starts GONE, taking no space until it is made
        // visible elsewhere.
        captchaBox = activity.column();
        captcha = activity.memberField(captchaBox, activity.memberText("captcha"), false, 12);
        captcha.setTag("auth-captcha");
        captcha.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        captchaImage = new ImageView(activity);
        captchaImage.setScaleType(ImageView.ScaleType.FIT_START);
        captchaImage.setMinimumHeight(activity.dp(60));
        captchaImage.setContentDescription(activity.memberText("refreshCaptcha"));
        captchaImage.setBackground(ShopStyle.outline(activity, 0xFFF6F7FA, 10));
        captchaImage.setPadding(activity.dp(8), activity.dp(6),
                activity.dp(8), activity.dp(6));
        captchaBox.addView(captchaImage, new LinearLayout.LayoutParams(-1, activity.dp(64)));
        card.addView(captchaBox); captchaBox.setVisibility(android.view.View.GONE);

        // The checkbox and privacy button are created even on the login form so that accept is
        // never null; editable() relies on this when it enables the checkbox without a null check.
        // They are added to the card only when registering.
        accept = new CheckBox(activity);
        privacy = activity.button(activity.memberText("accountPrivacy"), false, activity::memberPrivacy);
        if (signup) {
            accept.setTag("auth-agreement");
            accept.setText(activity.memberText("registrationAgreement"));
            accept.setTextSize(14); accept.setTextColor(0xFF211F24);
            accept.setButtonTintList(ColorStateList.valueOf(0xFF211F24));
            accept.setChecked(false);
            // With state saving off, the view system does not restore a tick after the view is
            // rebuilt, so consent has to be given again.
            accept.setSaveEnabled(false);
            accept.setMinHeight(activity.dp(48));
            accept.setPadding(0, activity.dp(12), 0, activity.dp(4)); card.addView(accept);
            styleLink(privacy); card.addView(privacy, new LinearLayout.LayoutParams(-1, -2));
        }

        statusBox = new LinearLayout(activity);
        statusBox.setOrientation(LinearLayout.HORIZONTAL);
        statusBox.setGravity(Gravity.CENTER_VERTICAL);
        statusBox.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF795800));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                activity.dp(20), activity.dp(20));
        pl.rightMargin = activity.dp(10);
        statusBox.addView(progress, pl);
        // The strip starts with the "preparing" text from activity.t, a different lookup from
        // memberText and copy.
        message = activity.text(activity.t("preparing"), 14, false);
        message.setTag("auth-status");
        // A polite live region lets screen readers announce each new status text without
        // interrupting the current announcement.
        message.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusBox.addView(message, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams statusLayout = new LinearLayout.LayoutParams(-1, -2);
        statusLayout.topMargin = activity.dp(14); card.addView(statusBox, statusLayout);

        // One button serves both modes; the click chooses registerAccount or loginAccount from
        // signup and passes this form.
        go = activity.button(activity.memberText(signup ? "register" : "login"), true, () -> {
            if (signup) activity.registerAccount(this); else activity.loginAccount(this);
        });
        go.setTag("auth-submit");
        // Submit starts disabled; the ripple uses the dark shape as content and the white shape as
        // the mask that limits the ripple's area.
        go.setEnabled(false); go.setBackground(new RippleDrawable(ColorStateList.valueOf(0x20FFFFFF),
                ShopStyle.bg(activity, 0xFF211F24, 14),
                ShopStyle.bg(activity, 0xFFFFFFFF, 14)));
        // ColorStateList uses the first matching state set, so the disabled entry must come before
        // the empty set, which matches every state; reversed, the text would stay white when
        // disabled.
        go.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xFFAAA8A1, 0xFFFFFFFF}));
        go.setAllCaps(false); go.setTextSize(16); go.setMinHeight(activity.dp(56));
        go.setMinimumHeight(activity.dp(56)); go.setStateListAnimator(null);
        LinearLayout.LayoutParams subLayout = new LinearLayout.LayoutParams(-1, -2);
        subLayout.topMargin = activity.dp(16); card.addView(go, subLayout);
        // The retry button starts hidden and calls checkSession rather than resubmitting the form.
        retry = activity.button(activity.experienceText("retryConnection"), false,
                activity::checkSession);
        retry.setTag("auth-status-check"); retry.setVisibility(android.view.View.GONE);
        card.addView(retry, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout foot = activity.column();
        foot.setPadding(activity.dp(6), activity.dp(14), activity.dp(6), 0);
        // The label names the other mode, and the click rebuilds the screen with the opposite
        // flag.
        mode = activity.button(activity.memberText(signup ? "login" : "register"), false, () ->
                activity.showAccountForm(!signup));
        mode.setTag("auth-switch"); styleLink(mode);
        support = activity.button(activity.memberText("contactSupport"), false, activity::memberSupport);
        styleLink(support);
        foot.addView(InnerControls.actions(activity, mode, support),
                new LinearLayout.LayoutParams(-1, -2));
        // The scroll view wraps the whole page and becomes root; the page's padding is set only
        // after wrapping.
        page.addView(foot); root = activity.scroll(page); root.setTag("auth-screen");
        page.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(28));
        // The initial status shows the spinner with the preparing text.
        status(activity.t("preparing"), false, true);
    }

    /**
     * Only fields whose parent is a PasswordRow are changed: the background is dropped, and a 62dp
     * end padding keeps typed text clear of the row's toggle. Because the padding is relative, it
     * moves to the left side in right-to-left layouts.
     */
    void protectPasswordInset(EditText input) {
        if (!(input.getParent() instanceof AccountControls.PasswordRow)) return;
        input.setBackground(null);
        input.setPaddingRelative(
                activity.dp(13), activity.dp(13),
                activity.dp(62), activity.dp(13));
    }

    /**
     * Gives secondary buttons a flat, text-only look with a 48dp minimum touch height; the text
     * turns grey when disabled, following the same first-match order as the submit button.
     */
    void styleLink(Button link) {
        link.setAllCaps(false); link.setTextSize(14);
        link.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xFF66636E, 0xFF211F24})); link.setMinHeight(activity.dp(48));
        link.setMinimumHeight(activity.dp(48));
        link.setBackground(new RippleDrawable(ColorStateList.valueOf(0x10000000),
                ShopStyle.bg(activity, 0x00000000, 10), ShopStyle.bg(activity, 0xFFFFFFFF, 10)));
        link.setStateListAnimator(null);
    }

    /**
     * An empty value hides the whole strip, so a call with working true and an empty text shows no
     * spinner either, because the progress bar sits inside the hidden strip. Errors switch both
     * the text and background colours.
     */
    void status(String value, boolean error, boolean working) {
        message.setText(value);
        message.setTextColor(error ? 0xFF764B24 : 0xFF66636E);
        statusBox.setBackground(ShopStyle.bg(activity, error ? 0xFFFAF1E1 : 0xFFF6F7FA, 12));
        statusBox.setVisibility(value.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        progress.setVisibility(working ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /**
     * The array holds null entries for the signup-only fields on the login form, and they are
     * skipped. The PasswordRow toggle is switched too, so visibility cannot be changed while the
     * field is locked.
     */
    void editable(boolean enabled) {
        for (EditText input : new EditText[]{identity, mail, password, repeat, code, captcha}) {
            if (input == null) continue;
            input.setEnabled(enabled);
            if (input.getParent() instanceof AccountControls.PasswordRow) {
                ((AccountControls.PasswordRow) input.getParent()).toggle.setEnabled(enabled);
            }
        }
        accept.setEnabled(enabled);
    }

    /**
     * The username and email are kept; only the password fields, the email code and the captcha
     * answer are cleared. password and captcha are created in both modes, so they need no null
     * check.
     */
    void clearSecrets() {
        password.setText("");
        if (repeat != null) repeat.setText("");
        if (code != null) code.setText("");
        captcha.setText("");
    }

    /**
     * Languages outside the catalogue fall back to English.
     */
    static String copy(String language, String key) {
        // The position in this list selects the array column: "cn" maps to column 0 and "zh" to
        // column 1. An unknown code, or null, gives -1 and falls back to column 2, so copy("it",
        // "check") returns "Check sign-in status".
        int index = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(language);
        if (index < 0) index = 2;
        switch (key) {
            // Every array must keep six entries in the list's order; a shorter array would throw
            // ArrayIndexOutOfBoundsException for the later languages.
            case "memberAccess": return new String[]{"你的专属账户","你的專屬帳戶","YOUR MEMBER ACCOUNT","TU CUENTA DE MIEMBRO","VOTRE COMPTE MEMBRE","IHR MITGLIEDSKONTO"}[index];
            case "welcome": return new String[]{"欢迎回来","歡迎回來","Welcome back","Te damos la bienvenida","Ravi de vous revoir","Willkommen zurück"}[index];
            case "loginNote": return new String[]{"登录后，继续查看你的收藏、商品和订单。","登入後，繼續查看你的收藏、商品和訂單。","Sign in to continue with your saved pieces, listings and orders.","Inicia sesión para ver tus favoritos, anuncios y pedidos.","Connectez-vous pour retrouver vos favoris, annonces et commandes.","Melde dich an, um deine Favoriten, Angebote und Bestellungen zu sehen."}[index];
            case "create": return new String[]{"建立你的账户","建立你的帳戶","Your VELLORA account","Tu cuenta VELLORA","Votre compte VELLORA","Dein VELLORA-Konto"}[index];
            case "signupNote": return new String[]{"设置账号并验证邮箱，方便登录和找回密码。","設定帳號並驗證電郵，方便登入和重設密碼。","Choose a username and verify your email to create your account.","Elige un usuario y verifica tu correo para crear tu cuenta.","Choisissez un identifiant et vérifiez votre e-mail pour créer votre compte.","Wählen Sie einen Benutzernamen und bestätigen Sie Ihre E-Mail."}[index];
            case "unconfirmed": return new String[]{
                    "提交结果尚未确认。请先核对登录状态，避免重复提交。已填内容会保留。",
                    "提交結果尚未確認。請先核對登入狀態，避免重複提交。已填內容會保留。",
                    "We could not confirm the result. Check your sign-in status before submitting again. Your entries are kept here.",
                    "No pudimos confirmar el resultado. Comprueba tu sesión antes de volver a enviar. Tus datos siguen aquí.",
                    "Le résultat n’est pas confirmé. Vérifiez votre connexion avant tout nouvel envoi. Vos saisies sont conservées ici.",
                    "Das Ergebnis ist noch unklar. Prüfe deinen Anmeldestatus, bevor du erneut sendest. Deine Eingaben bleiben hier."}[index];
            case "owner": return new String[]{
                    "当前登录的账户与本次提交不同，请先返回“我的”核对。",
                    "目前登入的帳戶與本次提交不同，請先返回「我的」核對。",
                    "A different account is signed in. Return to your account page to check it.",
                    "Hay otra cuenta conectada. Vuelve a tu perfil para comprobarla.",
                    "Un autre compte est connecté. Revenez à votre profil pour le vérifier.",
                    "Ein anderes Konto ist angemeldet. Prüfe es zuerst auf deiner Kontoseite."}[index];
            case "accountEmail": return new String[]{"电子邮箱","電郵地址","Email address","Correo electrónico","Adresse e-mail","E-Mail-Adresse"}[index];
            case "reenter": return new String[]{"请重新输入密码后登录。","請重新輸入密碼後登入。","Re-enter your password to sign in.","Vuelve a introducir tu contraseña para entrar.","Saisissez à nouveau votre mot de passe pour vous connecter.","Gib dein Passwort erneut ein, um dich anzumelden."}[index];
            case "check": return new String[]{"核对登录状态","核對登入狀態","Check sign-in status","Comprobar sesión","Vérifier la connexion","Anmeldestatus prüfen"}[index];
            case "tryLogin": return new String[]{"重新输入密码","重新輸入密碼","Re-enter password","Volver a introducir contraseña","Saisir à nouveau le mot de passe","Passwort erneut eingeben"}[index];
            case "codeUnconfirmed": return new String[]{
                    "验证码发送状态未确认，请先查看邮箱。倒计时结束后再按需重试。",
                    "驗證碼發送狀態未確認，請先查看電郵。倒數結束後再按需要重試。",
                    "Code delivery is unconfirmed. Check your inbox first; retry only if needed after the countdown.",
                    "No se confirmó el envío del código. Revisa tu correo y espera a que termine la cuenta atrás antes de reintentar.",
                    "L’envoi du code n’est pas confirmé. Consultez votre boîte mail ; réessayez si nécessaire après le compte à rebours.",
                    "Der Codeversand ist unbestätigt. Prüfe zuerst dein Postfach. Versuche es bei Bedarf nach Ablauf des Countdowns erneut."}[index];
            case "returnAccount": return new String[]{"返回我的账户","返回我的帳戶","Return to account","Volver a mi cuenta","Revenir à mon compte","Zum Konto zurück"}[index];
            // An unknown key comes back unchanged, so a misspelled key appears on screen as the
            // raw key instead of failing.
            default: return key;
        }
    }
}
