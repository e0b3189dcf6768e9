/*
 * Posts and schedules local notifications for chat messages and photo reports. bind stores a
 * hashed account id and a language in private preferences. schedule keeps a periodic network job
 * registered only while notifications are enabled and there is a bound owner or local history.
 * observe passes polled chat items, a per-owner cursor kept in those preferences and the currently
 * open room to AlertPlanner, then posts one notification per room it returns. report and
 * reportChanged post a notice when a photo analysis job reaches a finished state, and every post
 * is gated by allowed.
 */
package com.garneria.mobile.beta;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageAlerts {
  static final String CHANNEL = "orbuy-messages-v1";
  static final int JOB = 4150;
  static final String PREF = "orbuy-notifications-v1";
  /**
   * volatile so a job thread sees the latest value written by foreground.
   */
  static volatile boolean foregroundActive = false;
  /**
   * Hashed owner and room id of the chat on screen; visibleRoom writes them under the class lock,
   * and observe reads them.
   */
  static String activeOwner = "";
  static String activeRoom = "";

  /**
   * Maps an account id through MessengerVault.digest so raw ids never appear in tags, preference
   * keys or URIs. Empty input, or any failure while digesting, gives an empty string, which
   * observe treats as no owner.
   */
  static String hash(String value) {
    try {
      return value.isEmpty() ? "" : MessengerVault.digest(value);
    } catch (Exception ignored) {
      // Never use raw account material as notification identifiers.
      return "";
    }
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  static String boundOwner(Context context) {
    return prefs(context).getString("owner", "");
  }

  /**
   * Returns the language saved by bind, or the app language preference when none has been saved.
   */
  static String language(Context context) {
    return prefs(context).getString("lang", LanguagePreferences.read(context));
  }

  static void foreground(boolean active) {
    foregroundActive = active;
  }

  static synchronized void visibleRoom(String owner, String room) {
    activeOwner = hash(owner);
    activeRoom = room;
  }

  /**
   * Marks the room as visible and removes its shown notice; the tag must match the
   * chat-<hash>-<room> form built in observe, and id 1 is the id post uses.
   */
  static void openRoom(Context context, String owner, String room) {
    visibleRoom(owner, room);
    context.getSystemService(NotificationManager.class)
        .cancel("chat-" + hash(owner) + "-" + room, 1);
  }

  /**
   * Creates the high-importance channel once; later calls find it and do nothing.
   */
  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel =
          new NotificationChannel(CHANNEL, "GARNERIA messages", NotificationManager.IMPORTANCE_HIGH);
      channel.enableVibration(true);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(channel);
    }
  }

  /**
   * Every check must pass: the in-app toggle (on by default), the runtime permission on API 33 and
   * later, app-level notifications, and a channel not set to none. A channel that has not been
   * created yet counts as allowed.
   */
  static boolean allowed(Context context) {
    if (!prefs(context).getBoolean("enabled", true)) return false;
    if (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    return manager.areNotificationsEnabled() && (channel == null
        || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }

  static void init(Context context) {
    channels(context);
    schedule(context);
  }

  /**
   * Switching to a different account first clears the previous account's chat notices, then stores
   * the new hash and language and re-evaluates the job and push state.
   */
  static void bind(Context context, String owner, String lang) {
    String ownerHash = hash(owner);
    if (!ownerHash.equals(boundOwner(context))) cancelChat(context);
    prefs(context).edit().putString("owner", ownerHash).putString("lang", lang).apply();
    schedule(context);
    HuaweiPushGate.reconcile(context);
  }

  /**
   * Cancels the job and stops when notifications are off, or when there is neither a bound owner
   * nor local history to sync.
   */
  static void schedule(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (!prefs(context).getBoolean("enabled", true)) {
      scheduler.cancel(JOB);
      return;
    }
    if (boundOwner(context).isEmpty() && PrivateHistory.read(context).length() == 0) {
      scheduler.cancel(JOB);
      return;
    }
    // The job runs every 15 minutes with 5 minutes of flex, on any network, and persists across
    // reboots; scheduling again with the same id replaces the earlier job.
    JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, MessageSyncJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L)
        .setPersisted(true)
        .build();
    scheduler.schedule(job);
  }

  /**
   * Asks for POST_NOTIFICATIONS at most once, as recorded in preferences. The flag is saved before
   * the request so a later call does not ask again, and schedule runs either way.
   */
  static void requestSystemPermission(MainActivity activity) {
    if (Build.VERSION.SDK_INT >= 33
        && !prefs(activity).getBoolean("permission_requested", false)
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      prefs(activity).edit().putBoolean("permission_requested", true).apply();
      activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 915);
    }
    schedule(activity);
  }

  static void offerPermission(MainActivity activity) {
    HuaweiPushGate.offer(activity, () -> requestSystemPermission(activity), false);
  }

  /**
   * Runs only for the bound owner and only when posting is allowed. It is synchronized so two
   * polls cannot interleave reading and writing the owner's cursor.
   */
  static synchronized void observe(
      Context context, String owner, String lang, JSONObject data
  ) {
    String ownerHash = hash(owner);
    if (ownerHash.isEmpty() || !ownerHash.equals(boundOwner(context))
        || !allowed(context)) return;
    try {
      JSONObject baseline =
          new JSONObject(prefs(context).getString("cursor-" + ownerHash, "{}"));
      // The open room is passed only when the visible chat belongs to this owner. baseline is
      // written back after the call, whatever the call returns.
      JSONArray notices = AlertPlanner.next(
          baseline, data.optJSONArray("items"),
          ownerHash.equals(activeOwner) ? activeRoom : "");
      // commit is synchronous; if the cursor cannot be saved, nothing is posted for this poll.
      if (!prefs(context).edit().putString("cursor-" + ownerHash,
          baseline.toString()).commit()) return;
      // In the background, and with push consent, any active notification with id 18600 stops
      // posting for this poll, although the cursor has already moved on.
      if (!foregroundActive && HuaweiPushGate.consented(context)) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification active : manager.getActiveNotifications()) {
          if (active.getId() == 18600) return;
        }
      }
      for (int index = 0; index < notices.length(); index++) {
        JSONObject entry = notices.getJSONObject(index);
        String room = entry.getString("room");
        // All rooms share request code 0, but the per-room data URI keeps each intent distinct, so
        // FLAG_UPDATE_CURRENT refreshes only the same room's extras.
        PendingIntent launch = PendingIntent.getActivity(context, 0, new Intent(context,
            ChatActivity.class).putExtra("owner", owner).putExtra("room", room)
            .putExtra("lang", lang).setData(
                Uri.parse("garneria-internal://chat/" + ownerHash + "/" + room)),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String peer = entry.optString("peer");
        // An empty peer name, or one starting with "Customer ", shows the app name; any other name
        // is cut to 60 characters.
        String title = peer.isEmpty() || peer.startsWith("Customer ")
            ? "GARNERIA" : peer.substring(0, Math.min(60, peer.length()));
        post(context, "chat-" + ownerHash + "-" + room, title,
            RefinedCopy.t(lang, "newMessage"), launch);
      }
    } catch (Exception ignored) {
      // Polling is best-effort.
    }
  }

  /**
   * Each tag is posted with id 1, so a new notice with the same tag replaces the old one. The
   * public version shown on a secure lock screen carries only the generic text in the saved
   * language.
   */
  static void post(Context context, String tag, String title, String message, PendingIntent intent) {
    if (!allowed(context)) return;
    channels(context);
    Notification notice =
        new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_message)
            .setContentTitle("GARNERIA").setContentText(RefinedCopy.t(
                language(context), "newMessages")).build();
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_message).setContentTitle(title).setContentText(message).setContentIntent(intent)
        .setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(notice).setGroup("orbuy-inbox").setOnlyAlertOnce(false).setShowWhen(true).build();
    try {
      context.getSystemService(NotificationManager.class).notify(tag, 1, notification);
    } catch (SecurityException ignored) {
      // The user can revoke notifications while a job is running.
    }
  }

  static synchronized void report(
      Context context, String jobId, String oldState, String state
  ) {
    // Posts only for a 32-character lowercase hex id moving from an in-progress state (pending,
    // queued or analyzing) to a finished one (analyzed, reviewed or failed).
    if (!jobId.matches("[a-f0-9]{32}") || !Arrays.asList(
        "pending", "queued", "analyzing").contains(oldState) || !Arrays.asList(
            "analyzed", "reviewed", "failed").contains(state) || !allowed(context)) return;
    reportNotice(context, jobId, state);
  }

  /**
   * Same as report but without the check on the old state.
   */
  static synchronized void reportChanged(Context context, String jobId, String state) {
    if (!jobId.matches("[a-f0-9]{32}") || !Arrays.asList(
        "analyzed", "reviewed", "failed").contains(state) || !allowed(context)) return;
    reportNotice(context, jobId, state);
  }

  private static void reportNotice(Context context, String jobId, String state) {
    // The data URI includes the job id, so intents for different jobs stay distinct despite the
    // shared request code. CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the
    // stack instead of stacking a new one.
    PendingIntent launch = PendingIntent.getActivity(context, 0,
        new Intent(context, MainActivity.class).putExtra("analysis_notice", jobId)
            .setData(Uri.parse("garneria-internal://analysis/" + jobId))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String language = language(context);
    // failed gets the did-not-finish text; analyzed and reviewed get the ready text.
    String message = state.equals("failed")
        ? DetailCopy.choose(language,
            "照片分析未完成，点击查看", "相片分析未完成，點擊查看",
            "Photo analysis did not finish. Tap to view.",
            "El análisis no terminó. Toca para verlo.",
            "Analyse non terminée. Touchez pour voir.",
            "Fotoanalyse nicht abgeschlossen. Zum Öffnen tippen.")
        : DetailCopy.choose(language, "你的照片报告已更新", "你的相片報告已更新",
            "Your photo report is ready", "Tu informe está listo",
            "Votre rapport est disponible", "Dein Fotobericht ist bereit");
    post(context, "report-" + jobId, "GARNERIA", message, launch);
  }

  /**
   * Refreshes each job that ReportSyncPlan.select returns from local history and stops between
   * jobs if the thread is interrupted. A failed fetch records a connection error for that job, and
   * a failure while recording it is ignored so the remaining jobs still run.
   */
  static void checkReports(Context context) {
    NativeApi api = new NativeApi();
    for (JSONObject job : ReportSyncPlan.select(PrivateHistory.read(context),
        System.currentTimeMillis(), false, 3)) {
      if (Thread.currentThread().isInterrupted()) return;
      String id = job.optString("id");
      try {
        PrivateHistory.result(context, id, ReportAccess.progress(context, api, job));
      } catch (Exception ignored) {
        try {
          PrivateHistory.syncError(context, id, "connection");
        } catch (Exception ignoredAgain) {
        }
      }
    }
  }

  /**
   * Cancels every shown notification whose tag starts with chat-, leaving report notices in place.
   */
  static void cancelChat(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      if (active.getTag() != null && active.getTag().startsWith("chat-")) manager.cancel(active.getTag(), active.getId());
    }
  }

  /**
   * Clears chat notices, the visible room and the bound owner; schedule then cancels the job
   * unless local history remains.
   */
  static void logout(Context context) {
    cancelChat(context);
    visibleRoom("", "");
    prefs(context).edit().remove("owner").apply();
    schedule(context);
    HuaweiPushGate.reconcile(context);
  }

  static void settings(MainActivity activity) {
    channels(activity);
    LinearLayout page = activity.column();
    activity.heading(page, RefinedCopy.t(activity.lang, "notify"));
    activity.note(page, InteriorPages.c(activity, "notifyHint"));
    LinearLayout section = activity.card();
    Switch toggle = new Switch(activity);
    toggle.setText(RefinedCopy.t(activity.lang, "notify"));
    toggle.setTextSize(14);
    toggle.setTextColor(0xff211f24);
    toggle.setMinHeight(activity.dp(56));
    toggle.setButtonTintList(ColorStateList.valueOf(0xff211f24));
    toggle.setChecked(prefs(activity).getBoolean("enabled", true));
    toggle.setPadding(0, activity.dp(10), 0, activity.dp(10));
    // Turning the toggle off also clears shown chat notices; either way the job and push state are
    // re-evaluated.
    toggle.setOnCheckedChangeListener((button, checked) -> {
      prefs(activity).edit().putBoolean("enabled", checked).apply();
      if (!checked) cancelChat(activity);
      schedule(activity);
      HuaweiPushGate.reconcile(activity);
    });
    section.addView(toggle);
    section.addView(NativePages.row(activity,
        RefinedCopy.t(activity.lang, "systemNotify"),
        RefinedCopy.t(activity.lang, allowed(activity) ? "enabled" : "disabled"),
        "messages", () -> {
          // On API 33 and later, while the permission is missing and the one-time prompt has not
          // been used, tapping offers it; otherwise the tap opens the system notification settings
          // for this app.
          if (Build.VERSION.SDK_INT >= 33
              && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                  != PackageManager.PERMISSION_GRANTED
              && !prefs(activity).getBoolean("permission_requested", false)) {
            offerPermission(activity);
          } else activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }));
    // The push row's callback requests the system permission first and then reconciles push state.
    section.addView(NativePages.row(activity, PushCopy.title(activity.lang),
        PushCopy.state(activity.lang, HuaweiPushGate.state(activity)), "messages",
        () -> HuaweiPushGate.offer(activity, () -> {
          requestSystemPermission(activity);
          HuaweiPushGate.reconcile(activity);
        }, true)));
    activity.addCard(page, section);
    View view = activity.scroll(page);
    view.setTag("notification-settings");
    activity.overlay(view);
  }

  private MessageAlerts() {
  }
}
