package com.garneria.mobile.beta;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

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
        // The chat poll of HuaweiPushGate.message, without its push-consent gate.
        if (!Thread.currentThread().isInterrupted() && MessageAlerts.allowed(app)) HuaweiPushGate.poll(app);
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
}
