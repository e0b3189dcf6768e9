/*
 * Helpers for the native page views. View tags carry a page title and an action, and recursive
 * walks either find the first title or hide matching headings. Factory methods build tappable
 * rows, dividers and bottom-sheet dialogs, all styled through MainActivity and ShopStyle.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativePages {

  private NativePages() {}

  static void name(View view, String title) {
    view.setTag(R.id.native_page_title, title);
  }

  static String title(View view) {
    // The walk is depth-first in child order and returns the first String tag. A String tag, even
    // an empty one, ends the search at that view without visiting its children, and a tree with no
    // tag yields "".
    Object title = view.getTag(R.id.native_page_title);
    if (title instanceof String) return (String) title;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        String child = title(group.getChildAt(i));
        if (!child.isEmpty()) return child;
      }
    }
    return "";
  }

  static void action(View view, String label, Runnable action) {
    // Only records the label and runnable; nothing here runs the action.
    view.setTag(R.id.native_page_action_label, label);
    view.setTag(R.id.native_page_action, action);
  }

  static void hideHeading(View view, String title) {
    // Only TextViews flagged with TRUE and whose text equals title exactly are hidden; every
    // matching view in the tree is hidden, and other views are only searched through.
    if (Boolean.TRUE.equals(view.getTag(R.id.native_page_heading))
        && view instanceof TextView
        && ((TextView) view).getText().toString().equals(title)) {
      view.setVisibility(View.GONE);
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        hideHeading(group.getChildAt(index), title);
      }
    }
  }

  static void enter(View view, int direction) {
    // Cancelling first makes a repeated call restart from alpha 0.55. Direction is a pixel offset,
    // so 40 slides in from 40 px right and -40 from the left, over 150 ms.
    view.animate().cancel();
    view.setAlpha(0.55f);
    view.setTranslationX(direction);
    view.animate()
        .alpha(1f)
        .translationX(0f)
        .setDuration(150L)
        .start();
  }

  static LinearLayout row(
      MainActivity activity,
      String title,
      String detail,
      String icon,
      Runnable action) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(
        activity.dp(12),
        activity.dp(9),
        activity.dp(12),
        activity.dp(9));
    row.setMinimumHeight(activity.dp(56));
    // A translucent black ripple shows over a white background with no rounding.
    row.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x12000000),
        ShopStyle.bg(activity, Color.WHITE, 0),
        ShopStyle.bg(activity, Color.WHITE, 0)));
    if (!icon.isEmpty()) {
      row.addView(
          new ShopStyle.Icon(activity, icon),
          new LinearLayout.LayoutParams(activity.dp(21), activity.dp(21)));
    }
    LinearLayout text = activity.column();
    // Text gets its 12 dp left gap only when an icon comes before it.
    text.setPadding(
        activity.dp(icon.isEmpty() ? 0 : 12),
        0,
        activity.dp(8),
        0);
    text.addView(activity.text(title, 14, false));
    if (!detail.isEmpty()) {
      TextView value = activity.text(detail, 11, false);
      value.setTextColor(activity.muted);
      value.setMaxLines(2);
      value.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(value);
    }
    // Zero width with weight 1 gives the text all the space between the optional icon and the
    // trailing chevron.
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(
        new ShopStyle.Icon(activity, "chevron", activity.muted),
        new LinearLayout.LayoutParams(activity.dp(16), activity.dp(16)));
    // The whole row is the click target, and the listener calls action directly, so it must not be
    // null.
    row.setOnClickListener(view -> action.run());
    return row;
  }

  static void divider(MainActivity activity, LinearLayout layout) {
    View line = new View(activity);
    line.setBackgroundColor(ShopStyle.LINE);
    // -1 is MATCH_PARENT: a full-width 1 dp line, inset 12 dp on each side.
    LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
        -1,
        activity.dp(1));
    parameters.leftMargin = activity.dp(12);
    parameters.rightMargin = activity.dp(12);
    layout.addView(line, parameters);
  }

  static Dialog sheet(MainActivity activity, String title, View content) {
    return sheet(activity, title, content, null);
  }

  // A footer stays pinned under the scrolling content; the scroll takes the height that is left.
  static Dialog sheet(MainActivity activity, String title, View content, View footer) {
    Dialog dialog = new Dialog(activity);
    LinearLayout panel = activity.column();
    panel.setPadding(
        activity.dp(18),
        activity.dp(8),
        activity.dp(18),
        activity.dp(12));
    panel.setBackground(ShopStyle.bg(activity, Color.WHITE, 20));
    View handle = new View(activity);
    handle.setBackground(ShopStyle.bg(activity, ShopStyle.LINE, 2));
    LinearLayout.LayoutParams handleParams =
        new LinearLayout.LayoutParams(activity.dp(32), activity.dp(4));
    handleParams.gravity = Gravity.CENTER_HORIZONTAL;
    handleParams.bottomMargin = activity.dp(9);
    panel.addView(handle, handleParams);
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(
        activity.text(title, 17, true),
        new LinearLayout.LayoutParams(0, -2, 1));
    Button close = activity.button(
        "×",
        false,
        dialog::dismiss);
    close.setBackgroundColor(Color.TRANSPARENT);
    close.setTag("native-sheet-close");
    // The close button's content description comes from the activity's "close" translation, for
    // accessibility.
    close.setContentDescription(activity.t("close"));
    header.addView(
        close,
        new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
    panel.addView(header);
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(false);
    scroll.addView(content);
    // Without a footer the scroll wraps its content. With one, it gets zero height and weight 1,
    // so it shrinks to what the header and footer leave.
    panel.addView(scroll, footer == null
        ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(-1, 0, 1));
    if (footer != null) panel.addView(footer);
    dialog.setContentView(panel);
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window lets the panel's rounded white background form the visible shape. The
      // sheet sits at the bottom and resizes for the soft keyboard.
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setGravity(Gravity.BOTTOM);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    dialog.show();
    if (window != null) {
      // The sheet spans the full width and wraps its height.
      window.setLayout(-1, -2);
      int maximum = Math.round(
          activity.getResources().getDisplayMetrics().heightPixels * 0.78f);
      // The post runs after layout, once the panel height is known, and caps the window at 78% of
      // screen height, for example 1,560 px on a 2,000 px display.
      panel.post(() -> {
        if (panel.getHeight() > maximum) {
          window.setLayout(-1, maximum);
        }
      });
    }
    return dialog;
  }
}
