/*
 * An ImageView that draws its own placeholder when it has no drawable: a stroked picture icon,
 * centred, with an optional wrapped label from the empty-state text. With a drawable it draws only
 * the image, plus a ReportWatermark overlay when a report mark is set. Image setters,
 * setContentDescription and missing all pass through syncDescription, so accessibility text
 * follows whether an image is present. The label StaticLayout is cached and rebuilt only when its
 * width, text size or locale changes, and missing or a configuration change clears it. retryWith
 * stores an action that retryIfMissing runs only while no drawable is set.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.Locale;

public final class ContentImageView extends ImageView
{
	private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint words = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Path picture = new Path();
	private final RectF iconBounds = new RectF();
	private String reportMark;
	private String state;
	private CharSequence contextDescription;
	/**
	 * Cached label layout plus the width, size and locale it was built with; textWidth of -1
	 * forces a rebuild on the next draw.
	 */
	private StaticLayout labelLayout;
	private float labelTop;
	private boolean labelVisible;
	private int textWidth = -1;
	private float textSize = -1;
	private Locale textLocale;
	private Runnable retry;

	void reportMark(String value)
	{
		reportMark = value; invalidate();
	}

	public ContentImageView(Context context, String emptyState)
	{
		super(context);
		state = emptyState == null ? "" : emptyState;
		// Drawing is clipped to the view's outline, so an outline shaped by the background also
		// shapes the image.
		setClipToOutline(true);
		syncDescription();
	}

	public void missing(String description)
	{
		state = description == null ? "" : description;
		// The cached label was laid out from the old text, so it is dropped along with its width
		// key.
		labelLayout = null;
		textWidth = -1;
		syncDescription();
		invalidate();
	}

	void retryWith(Runnable action)
	{
		retry = action;
	}

	void retryIfMissing()
	{
		if (getDrawable() == null && retry != null) retry.run();
	}

	@Override
	public void setContentDescription(CharSequence contentDescription)
	{
		// The caller's description is kept separately so syncDescription can combine it with the
		// empty-state text.
		contextDescription = contentDescription; syncDescription();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable); syncDescription();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		// A null bitmap clears the drawable through setImageDrawable, which also resyncs the
		// description.
		if (bitmap == null) { setImageDrawable(null); return; }
		super.setImageBitmap(bitmap); syncDescription();
	}

	/**
	 * Example: description "Front photo", state "No image", no drawable: from Android R the
	 * description is "Front photo" and the state description "No image"; earlier versions announce
	 * "Front photo · No image"; once a drawable is set, only "Front photo" remains.
	 */
	private void syncDescription()
	{
		String emptyState = getDrawable() == null ? state : "";
		if (emptyState == null) emptyState = "";
		boolean hasContext = contextDescription != null
				&& contextDescription.length() > 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			super.setContentDescription(hasContext ? contextDescription
					: emptyState.isEmpty() ? null : emptyState);
			setStateDescription(!hasContext || emptyState.isEmpty()
					|| emptyState.contentEquals(contextDescription) ? null : emptyState);
		} else {
			CharSequence combined = !hasContext ? (emptyState.isEmpty() ? null : emptyState)
					: emptyState.isEmpty() || emptyState.contentEquals(contextDescription)
							? contextDescription : contextDescription + " · " + emptyState;
			super.setContentDescription(combined);
		}
	}

	private float dp(float value)
	{
		return value * getResources().getDisplayMetrics().density;
	}

	private Locale locale()
	{
		Context context = getContext();
		if (context instanceof MainActivity) {
			String language = ((MainActivity) context).lang;
			return MarketPresentation.locale(language);
		}
		if (context instanceof ChatActivity) {
			String language = ((ChatActivity) context).lang;
			return MarketPresentation.locale(language);
		}
		// Other hosts use the first configured system locale.
		return getResources().getConfiguration().getLocales().get(0);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Font scale or locale may have changed, so the label is rebuilt on the next draw.
		labelLayout = null; textWidth = -1; invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (getDrawable() != null) {
			if (reportMark != null) ReportWatermark.draw(canvas, new RectF(
					getPaddingLeft(), getPaddingTop(),
					getWidth() - getPaddingRight(),
					getHeight() - getPaddingBottom()), reportMark, true);
			return;
		}
		float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (availableWidth <= 0 || availableHeight <= 0) return;

		// The icon is at most 32dp and leaves 8dp on each side of the shorter dimension; example
		// at density 2 with 100×60px available: min(64, 60 − 32) = 28px, at least the 16px
		// minimum, so it is drawn.
		float icon = Math.min(dp(32), Math.min(availableWidth, availableHeight) - dp(16));
		if (icon < dp(8)) return;
		// The label is inset 12dp on each side and is never narrower than 1px, which StaticLayout
		// needs.
		int labelWidth = Math.max(1, Math.round(availableWidth - dp(24)));
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		Locale locale = locale();
		if (labelLayout == null || textWidth != labelWidth
				|| Math.abs(textSize - size) > 0.01f
				|| !locale.equals(textLocale)) {
			words.setColor(0xff66636e);
			words.setTextSize(size);
			words.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			words.setTextLocale(locale);
			textWidth = labelWidth; textSize = size; textLocale = locale;
			String text = state == null ? "" : state;
			labelLayout = StaticLayout.Builder.obtain(text, 0, text.length(),
					words, labelWidth)
					.setAlignment(Layout.Alignment.ALIGN_CENTER)
					.setIncludePad(true)
					.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
					.build();
		}
		// The label is shown only for non-empty text of at most three lines whose height, plus the
		// icon and an 8dp gap, fits within the height minus 24dp; otherwise only the icon is
		// drawn.
		boolean showLabel = state != null && !state.isEmpty()
				&& labelLayout.getLineCount() <= 3
				&& dp(8) + icon + labelLayout.getHeight() <= availableHeight - dp(24);
		labelVisible = showLabel;
		// Icon and label are centred together as one block.
		float block = icon + (showLabel ? dp(8) + labelLayout.getHeight() : 0);
		float left = getPaddingLeft() + (availableWidth - icon) / 2f;
		float top = getPaddingTop() + (availableHeight - block) / 2f;
		iconBounds.set(left, top, left + icon, top + icon);
		ink.setColor(0xff66636e); ink.setStyle(Paint.Style.STROKE);
		ink.setStrokeWidth(dp(1.6f)); ink.setStrokeCap(Paint.Cap.ROUND);
		ink.setStrokeJoin(Paint.Join.ROUND);
		// The glyph is a rounded frame holding a small circle and a zigzag line, all scaled from
		// the icon size.
		canvas.drawRoundRect(iconBounds, dp(4), dp(4), ink);
		canvas.drawCircle(left + icon * .30f, top + icon * .30f, icon * .055f, ink);
		picture.reset(); picture.moveTo(left + icon * .12f, top + icon * .78f);
		picture.lineTo(left + icon * .39f, top + icon * .50f);
		picture.lineTo(left + icon * .56f, top + icon * .65f);
		picture.lineTo(left + icon * .72f, top + icon * .43f);
		picture.lineTo(left + icon * .90f, top + icon * .66f);
		canvas.drawPath(picture, ink);
		if (showLabel) {
			labelTop = top + icon + dp(8);
			canvas.save();
			// The layout is labelWidth wide and centres its own lines, so it is shifted to sit
			// centred in the padded area.
			canvas.translate(getPaddingLeft() + (availableWidth - labelWidth) / 2f,
					labelTop);
			labelLayout.draw(canvas); canvas.restore();
		}
	}
}
