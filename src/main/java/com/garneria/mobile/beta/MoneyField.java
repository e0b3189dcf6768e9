package com.garneria.mobile.beta;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Sets up a price field for what MarketPresentation.priceInput reads: digits with "." and ","
 * for decimals and grouping (es, fr and de write "12,50"), and in French also the space, NBSP and
 * NNBSP it groups with ("1 234,50"). Parsing and checking stay with priceInput.
 */
final class MoneyField {
    static void configure(EditText amount, String language) {
        amount.setSingleLine();
        // A key listener is also an input filter: it is added after the field's own filters (the
        // length limit), so typed and pasted text both keep to these characters.
        amount.setKeyListener(DigitsKeyListener.getInstance(
                "fr".equals(language) ? "0123456789., \u00a0\u202f" : "0123456789.,"));
        // The raw type asks for the decimal keypad without replacing the key listener above.
        amount.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setImeOptions(EditorInfo.IME_ACTION_DONE);
        amount.setTextLocale(MarketPresentation.locale(language));
        // "0.00", or "0,00" in es, fr and de.
        amount.setHint(MarketPresentation.editingAmount("0.00", language));
    }

    private MoneyField() {
    }
}
