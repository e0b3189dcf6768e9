package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows of the messages page: conversations, report updates and request updates. Each row keeps
 * its avatar in a frame tagged "message-row-avatar", which kind and avatar fill in later.
 */
final class MessageRows {
  /**
   * Official rows carry the "O" mark of the chat header; other rows the first letter of the title.
   * Unread counts above 99 show as "99+", while the content description keeps the exact count.
   */
  static View row(MainActivity a, String title, String summary, String time, int unread,
      boolean official, Runnable open) {
    LinearLayout row = new LinearLayout(a);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
    row.setMinimumHeight(a.dp(72));
    row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x12000000),
        MaisonUi.shape(a, Color.WHITE, 14, false), MaisonUi.shape(a, Color.WHITE, 14, false)));
    FrameLayout frame = new FrameLayout(a);
    frame.setTag("message-row-avatar");
    TextView letter;
    if (official) {
      letter = a.text("O", 19, true);
      letter.setTextColor(0xffffd326);
      letter.setGravity(Gravity.CENTER);
      letter.setBackground(ShopStyle.bg(a, 0xff211f24, 23));
    } else letter = AccountEdition.avatar(a, a.lang, title, 17);
    frame.addView(letter, new FrameLayout.LayoutParams(-1, -1));
    row.addView(frame, new LinearLayout.LayoutParams(a.dp(46), a.dp(46)));
    LinearLayout body = a.column();
    body.setPadding(a.dp(12), 0, a.dp(8), 0);
    LinearLayout top = new LinearLayout(a);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView name = a.text(title, 15, true);
    name.setMaxLines(2);
    name.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
    if (!time.isEmpty()) {
      TextView when = a.text(time, 11, false);
      when.setTextColor(a.muted);
      when.setPadding(a.dp(8), 0, 0, 0);
      top.addView(when);
    }
    body.addView(top);
    if (!summary.isEmpty()) {
      TextView preview = a.text(summary, 13, false);
      preview.setTextColor(a.muted);
      preview.setMaxLines(2);
      preview.setEllipsize(TextUtils.TruncateAt.END);
      preview.setPadding(0, a.dp(5), 0, 0);
      body.addView(preview);
    }
    // Zero width with weight 1 keeps the badge at the right edge.
    row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
    if (unread > 0) {
      TextView badge = a.text(unread > 99 ? "99+" : String.valueOf(unread), 11, true);
      badge.setTextColor(Color.WHITE);
      badge.setGravity(Gravity.CENTER);
      badge.setSingleLine(true);
      badge.setPadding(a.dp(6), a.dp(2), a.dp(6), a.dp(2));
      badge.setMinWidth(a.dp(22));
      badge.setMinHeight(a.dp(22));
      badge.setBackground(ShopStyle.bg(a, 0xFFBD3529, 11));
      badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      row.addView(badge);
    }
    row.setContentDescription(title + ", " + summary + (time.isEmpty() ? "" : ", " + time)
        + (unread > 0 ? ", " + unread + " " + ExperienceCopy.t(a.lang, "unread") : ""));
    row.setFocusable(true);
    row.setOnClickListener(view -> open.run());
    return row;
  }

  /**
   * Replaces the avatar with an icon on a tinted badge, for rows that are not conversations.
   */
  static void kind(MainActivity a, View row, String icon) {
    FrameLayout frame = row.findViewWithTag("message-row-avatar");
    frame.removeAllViews();
    frame.setBackground(ShopStyle.bg(a, 0xfffff4bd, 23));
    frame.addView(new ShopStyle.Icon(a, icon),
        new FrameLayout.LayoutParams(a.dp(22), a.dp(22), Gravity.CENTER));
  }

  /**
   * Lays the peer's photo over the letter. The letter stays when the URL is not a public one.
   */
  static void avatar(MainActivity a, View row, String url) {
    if (!NativeApi.publicUrl(url)) return;
    FrameLayout frame = row.findViewWithTag("message-row-avatar");
    ImageView photo = a.image(url, 96);
    photo.setBackground(ShopStyle.bg(a, 0xfff6f7fa, 23));
    photo.setClipToOutline(true);
    frame.addView(photo, new FrameLayout.LayoutParams(-1, -1));
  }

  static void add(MainActivity a, LinearLayout list, View row) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.bottomMargin = a.dp(9);
    list.addView(row, params);
  }

  /**
   * Epoch seconds as Shanghai time: "HH:mm" today, "MM-dd HH:mm" before, "" for none.
   */
  static String time(long epochSeconds) {
    return ChinaTime.message(epochSeconds);
  }

  private MessageRows() {
  }
}
