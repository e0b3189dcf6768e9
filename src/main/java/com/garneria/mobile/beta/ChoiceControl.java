/*
 * A dropdown Spinner styled with rounded outlines. Its adapter renders each label as a wrapping,
 * locale-tagged text row at least 54dp tall, and dispatchDraw paints a chevron over the right
 * edge. add builds a control with an optional linked caption and appends it to a vertical
 * container.
 */
package com.garneria.mobile.beta;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

final class ChoiceControl extends Spinner {
    /**
     * The language is captured once at construction, so rows keep that locale even if
     * activity.lang changes later.
     */
    private final MainActivity activity; private final String language; private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    ChoiceControl(MainActivity activity, String label, String[] labels) {
        super(activity, Spinner.MODE_DROPDOWN); this.activity=activity; language=activity.lang; setId(View.generateViewId()); setPrompt(label); setContentDescription(label);
        setMinimumHeight(activity.dp(54)); setPadding(0,0,0,0);
        setBackground(ShopStyle.outline(activity, Color.WHITE, 10)); setPopupBackgroundDrawable(ShopStyle.bg(activity, Color.WHITE, 10));
        setDropDownVerticalOffset(activity.dp(4));
        // Cloning the labels keeps later edits to the caller's array out of the adapter.
        setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels.clone()) {
            private View text(int position, View convertView, boolean dropDown) {
                // A recycled row is reused only if it is a TextView; otherwise a fresh text view
                // is built.
                TextView row = convertView instanceof TextView ? (TextView) convertView : activity.text("", 16, false);
                row.setText(getItem(position)); row.setTextLocale(MarketPresentation.locale(language)); row.setTextColor(0xff211f24);
                row.setTextSize(16); row.setIncludeFontPadding(true); row.setSingleLine(false); row.setEllipsize(null); row.setMinHeight(activity.dp(54));
                // The closed view reserves 42dp on the right so text never runs under the chevron
                // drawn 24dp from the edge.
                row.setPadding(activity.dp(14), activity.dp(12), activity.dp(dropDown ? 14 : 42), activity.dp(12));
                row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                // Only the open list highlights the selected row; recycled rows are reset to
                // transparent.
                row.setBackgroundColor(dropDown && position==getSelectedItemPosition() ? 0xfffff4bd : Color.TRANSPARENT); return row;
            }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return text(position, convertView, false); }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) { return text(position, convertView, true); }
        });
    }
    /**
     * Returns the localized "Currency" caption for the given language via DetailCopy.choose.
     */
    static String currencyLabel(String language) { return DetailCopy.choose(language, "币种", "幣種", "Currency", "Moneda", "Devise", "Währung"); }
    /**
     * The caption is added only when show is true and the label is non-empty; setLabelFor ties it
     * to the control for accessibility. The control fills the container's width.
     */
    static ChoiceControl add(MainActivity activity, LinearLayout container, String label, String tag, String[] values, boolean show) {
        ChoiceControl control = new ChoiceControl(activity, label, values); control.setTag(tag);
        if (show && !label.isEmpty()) { TextView textLabel=activity.text(label, 12, true); textLabel.setTextColor(0xff66636e); textLabel.setPadding(0,activity.dp(16),0,activity.dp(8)); textLabel.setLabelFor(control.getId()); container.addView(textLabel); }
        container.addView(control, new LinearLayout.LayoutParams(-1,-2)); return control;
    }
    /**
     * Keeps the popup exactly as wide as the control whenever the width changes.
     */
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){super.onSizeChanged(width,height,oldWidth,oldHeight);if(width>0&&width!=oldWidth)setDropDownWidth(width);}
    @Override public void setEnabled(boolean enabled){super.setEnabled(enabled);setAlpha(enabled?1f:.45f);}
    /**
     * Drawn after the children so it sits on top: a V 8dp wide and 4dp tall, centered 24dp from
     * the right, with a 1.5dp round-capped stroke that turns lighter when the control is disabled.
     */
    @Override protected void dispatchDraw(Canvas canvas) { super.dispatchDraw(canvas); float center=getWidth()-activity.dp(24), middle=getHeight()/2f; ink.setColor(isEnabled()?0xff66636e:0xffe4e5ec); ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(activity.getResources().getDisplayMetrics().density*1.5f); ink.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(center-activity.dp(4),middle-activity.dp(2),center,middle+activity.dp(2),ink); canvas.drawLine(center,middle+activity.dp(2),center+activity.dp(4),middle-activity.dp(2),ink); }
}
