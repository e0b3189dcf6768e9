/*
 * An EditText that takes its text locale from the hosting activity's language and reapplies its sp
 * size after configuration changes. multiline configures any EditText for top-aligned wrapping
 * input, but only a ContentField then caps its line count on each measure. The cap is the smaller
 * of 320dp and 44% of visibleHeight, the visible window height. pair switches a two-view row
 * between side by side and stacked as its width or font scale changes.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

final class ContentField extends EditText
{
	private boolean multiline;
	private int requestedMin = 1;
	private int requestedMax = 1;
	private float textSp = 15;

	/**
	 * Hosts other than MainActivity and ChatActivity keep the default text locale.
	 */
	ContentField(Context context)
	{
		super(context);
		if (context instanceof MainActivity) {
			String language = ((MainActivity) context).lang;
			setTextLocale(MarketPresentation.locale(language));
		} else if (context instanceof ChatActivity) {
			String language = ((ChatActivity) context).lang;
			setTextLocale(MarketPresentation.locale(language));
		}
		setIncludeFontPadding(true);

	}

	@Override
	public void setTextSize(int unit, float size)
	{
		// Only sp sizes are remembered; a size in another unit leaves textSp at its last sp value
		// (15 at first), which the next configuration change reapplies.
		if (unit == TypedValue.COMPLEX_UNIT_SP) textSp = size;
		super.setTextSize(unit, size);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplying the sp size after a configuration change lets a new font scale take effect,
		// and requestLayout re-runs the line cap.
		super.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
		requestLayout();
	}

	/**
	 * Enter inserts a newline because of IME_FLAG_NO_ENTER_ACTION; height becomes WRAP_CONTENT
	 * only if layout params already exist, and the line cap in onMeasure applies only to
	 * ContentField instances.
	 */
	static void multiline(EditText field, int min, int max)
	{
		field.setSingleLine(false);
		field.setHorizontallyScrolling(false);
		field.setInputType(field.getInputType()
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		field.setEllipsize(null);
		field.setIncludeFontPadding(true);
		field.setGravity(Gravity.TOP | Gravity.START);
		field.setMinLines(min);
		field.setMaxLines(max);
		ViewGroup.LayoutParams p = field.getLayoutParams();
		if (p != null) {
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			field.setLayoutParams(p);
		}
		if (field instanceof ContentField) {
			ContentField content = (ContentField) field;
			content.multiline = true;
			content.requestedMin = min;
			content.requestedMax = max;
		}
		ScrollableText.install(field);
	}

	static int visibleHeight(View view)
	{
		Rect visible = new Rect();
		view.getWindowVisibleDisplayFrame(visible);
		int height = visible.height();
		// An empty visible frame, as before the view is attached, falls back to the full display
		// height.
		if (height > 0) return height;
		android.util.DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Example: density 2 gives a 640px absolute limit; a 1200px visible height gives 528;
		// minus 32px padding leaves 496, and 40px lines allow 12, so requestedMax 20 becomes 12
		// while 8 stays 8; the minimum never exceeds the maximum.
		if (multiline) {
			android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
			int absoluteLimit = Math.round(320f * metrics.density);
			int responsiveLimit = Math.round(visibleHeight(this) * 0.44f);
			int ceiling = Math.min(absoluteLimit, responsiveLimit);
			int available = ceiling - getCompoundPaddingTop()
					- getCompoundPaddingBottom();
			int maximum = Math.max(1, Math.min(requestedMax,
					available / Math.max(1, getLineHeight())));
			int minimum = Math.min(requestedMin, maximum);
			// Only differing values are written back, so measuring does not request another layout
			// on every pass.
			if (getMinLines() != minimum) super.setMinLines(minimum);
			if (getMaxLines() != maximum) super.setMaxLines(maximum);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Keeps paired controls in one row until the row's measured width
	 * becomes too small, then stacks them. Font scale widens the threshold.
	 */
	static void pair(final LinearLayout row, final View first,
			final View second, final int gap)
	{
		Runnable apply = () -> {
			DisplayMetrics metrics = row.getResources().getDisplayMetrics();
			float scale = Math.max(1f,
					row.getResources().getConfiguration().fontScale);
			int width = row.getWidth() - row.getPaddingLeft()
					- row.getPaddingRight();
			// Example: density 3 and font scale 1.3 give 304 × 3 × 1.3 ≈ 1186px, so an 1100px
			// content width stacks; a width of 0, before the first layout, stays horizontal.
			int threshold = Math.round(304 * metrics.density * scale);
			boolean vertical = width > 0 && width < threshold;
			// Skips the update when the orientation already matches and params were applied once,
			// so the layout listener does not loop by resetting params on every layout.
			if (row.getOrientation() == (vertical
					? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL)
					&& row.getTag(R.id.content_field_pair) != null) return;
			row.setTag(R.id.content_field_pair, Boolean.TRUE);
			row.setOrientation(vertical
					? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(
					vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
					ViewGroup.LayoutParams.WRAP_CONTENT, vertical ? 0 : 1);
			// The gap is only needed between side-by-side views.
			a.rightMargin = vertical ? 0 : gap;
			first.setLayoutParams(a);
			second.setLayoutParams(new LinearLayout.LayoutParams(vertical
					? ViewGroup.LayoutParams.MATCH_PARENT : 0,
					ViewGroup.LayoutParams.WRAP_CONTENT, vertical ? 0 : 1));
		};
		// The listener follows later size changes, and post runs the first check after the row has
		// a width.
		row.addOnLayoutChangeListener((v, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> apply.run());
		row.post(apply);
	}
}
