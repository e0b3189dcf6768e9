package com.garneria.mobile.beta;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import org.json.JSONObject;

/**
 * The periodic job MessageAlerts.schedule registers as job 4150. On one worker thread it syncs
 * the private photo reports, then polls the bound member's chat rooms for notifications.
 */
public final class MessageSyncJob extends JobService {
  private Thread worker;

  @Override
  public boolean onStartJob(JobParameters params) {
    Context app = getApplicationContext();
    worker = new Thread(() -> {
      try {
        MessageAlerts.checkReports(app);
        if (!Thread.currentThread().isInterrupted()) rooms(app);
      } finally {
        // false: the period brings the next run, so a failed pass is not retried early.
        jobFinished(params, false);
      }
    }, "message-sync");
    worker.start();
    return true;
  }

  /**
   * checkReports stops between reports once interrupted. true asks for the job to be run again.
   */
  @Override
  public boolean onStopJob(JobParameters params) {
    if (worker != null) worker.interrupt();
    return true;
  }

  /**
   * The chat poll of HuaweiPushGate.message, without its push-consent gate: rooms are read only
   * while the session still belongs to the bound owner.
   */
  static void rooms(Context app) {
    if (!MessageAlerts.allowed(app)) return;
    try {
      String owner = MessageAlerts.boundOwner(app);
      if (owner.isEmpty()) return;
      String lang = MessageAlerts.language(app);
      AccountApi api = new AccountApi(app);
      JSONObject session = api.session(lang), profile = session.optJSONObject("profile");
      if (!session.optBoolean("authenticated") || profile == null) return;
      String username = profile.optString("username");
      if (!owner.equals(MessageAlerts.hash(username))) return;
      MessageAlerts.observe(app, username, lang,
          api.chatRead("rooms", lang, username, new JSONObject()));
    } catch (Exception ignored) {
      // Polling is best-effort; the next period tries again.
    }
  }
}
