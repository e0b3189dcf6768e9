package com.garneria.mobile.beta;

import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Labelled form fields of the sign-in, profile and selling forms.
 */
final class AccountControls {
    /**
     * Adds the label (when not empty) and then the field to parent. A plain field is the last
     * child added, so a caller can move it; a password field sits in a PasswordRow with a
     * show/hide toggle.
     */
    static EditText field(MainActivity a, LinearLayout parent, String label, boolean password, int maxLength) {
        ContentField input = new ContentField(a);
        input.setId(View.generateViewId());
        input.setSingleLine();
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (!label.isEmpty()) {
            TextView caption = a.text(label, 12, true);
            caption.setTextColor(0xff66636e);
            caption.setPadding(0, a.dp(16), 0, a.dp(8));
            // Screen readers announce the label with the field.
            caption.setLabelFor(input.getId());
            parent.addView(caption);
        }
        if (!password) {
            parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
            return input;
        }
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        parent.addView(new PasswordRow(a, input), new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /**
     * The field box of a password: the field fills it and a 48 dp toggle at the end shows or hides
     * the password. The caller clears the field's own background and pads its end by 62 dp.
     */
    static final class PasswordRow extends FrameLayout {
        final EditText input;
        final InnerControls.IconButton toggle;
        final String show, hide;
        boolean shown;

        PasswordRow(MainActivity a, EditText field) {
            super(a);
            input = field;
            show = AccountEdition.copy(a.lang, "显示密码", "顯示密碼", "Show password", "Mostrar contraseña",
                    "Afficher le mot de passe", "Passwort anzeigen");
            hide = AccountEdition.copy(a.lang, "隐藏密码", "隱藏密碼", "Hide password", "Ocultar contraseña",
                    "Masquer le mot de passe", "Passwort verbergen");
            // The same box StudioUi.field draws, since the field itself goes transparent.
            setBackground(MaisonUi.shape(a, 0xfff6f7fa, 12, true));
            addView(field, new LayoutParams(-1, -2));
            toggle = InnerControls.icon(a, "lock", show, false, this::flip);
            toggle.setTag("password-toggle");
            LayoutParams end = new LayoutParams(a.dp(48), a.dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
            end.setMarginEnd(a.dp(7));
            addView(toggle, end);
        }

        /** Switches between dots and plain text, keeping the cursor and selection. */
        void flip() {
            shown = !shown;
            int start = input.getSelectionStart(), end = input.getSelectionEnd();
            input.setTransformationMethod(shown ? null : PasswordTransformationMethod.getInstance());
            if (start >= 0) input.setSelection(start, end);
            toggle.setContentDescription(shown ? hide : show);
            toggle.setTooltipText(shown ? hide : show);
        }
    }

    private AccountControls() {
    }
}
