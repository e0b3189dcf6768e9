/*
 * Keeps a listing upload running as a foreground service. Each start request is checked first,
 * then the service goes foreground with a notice that has no progress bar, and
 * ListingTransfer.execute runs on one background thread. Its progress callbacks repost the same
 * notice id with new content. Start requests queue on that thread and run one after another, and
 * latestStart, written on the main thread and read on the worker, decides which finishing task may
 * stop the service. A system timeout pauses the transfer instead, and onDestroy releases the wake
 * lock and shuts the executor down.
 */
package com.garneria.mobile.beta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ListingUploadService extends Service {
    static final String CHANNEL = "orbuy-listing-upload";
    static final int NOTICE = 4120;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private android.os.PowerManager.WakeLock wake;
    private String language = "cn";
    /**
     * Volatile because onStartCommand writes it on the main thread while the worker's finally
     * block reads it.
     */
    private volatile int latestStart;

    private Notification notification(JSONObject progress) {
        String state = progress == null ? "uploading" : progress.optString("state");
        // A state of "done" maps to "done", "checking" or "check" to "check", and anything else,
        // including the "" optString gives for a missing field, to "upload".
        String key = state.equals("done") ? "done" : state.equals("checking") || state.equals("check") ? "check" : "upload";
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_upload)
                .setContentTitle(WorkflowCopy.t(language, key))
                .setContentText(WorkflowCopy.t(language, "background"))
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (progress != null) {
            // The max is kept at least 1, so a total of 0 or a missing total with done 0 shows 0
            // of 1; the bar is indeterminate only for "checking", not for "check".
            builder.setProgress(Math.max(1, progress.optInt("total")), progress.optInt("done"), state.equals("checking"));
        }
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startup) {
        // A null intent or an inactive transfer means nothing is waiting to upload, so this start
        // id is stopped at once.
        if (intent == null || !ListingTransfer.active()) {
            stopSelf(startup);
            return START_NOT_STICKY;
        }
        language = Routes.language(intent.getStringExtra("lang"));
        String owner = intent.getStringExtra("owner");
        if (owner == null || owner.isEmpty() || owner.length() > 200) {
            stopSelf(startup);
            return START_NOT_STICKY;
        }
        // Recorded before queuing so that, with starts 1 and 2 queued, task 1 sees latestStart 2
        // when it ends and leaves the service running for task 2.
        latestStart = startup;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "GARNERIA uploads", NotificationManager.IMPORTANCE_LOW));
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTICE, notification(null), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTICE, notification(null));
        }
        // The single-thread executor runs queued tasks in order, so the shared wake field holds
        // only one lock at a time.
        io.execute(() -> {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GARNERIA:listing-upload");
            // The ten-minute timeout lets the lock lapse even if the transfer never returns.
            wake.acquire(10 * 60 * 1000L);
            try {
                ListingTransfer.execute(getApplicationContext(), owner, language, progress -> {
                    if (progress != null) manager.notify(NOTICE, notification(progress));
                });
            } finally {
                if (wake.isHeld()) wake.release();
                // Only the most recent start request may stop the service
                if (latestStart == startup && !ListingTransfer.active()) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf(startup);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startup, int type) {
        // Called when the system's foreground time limit for this service type runs out; the
        // transfer is paused rather than left running without a foreground notice.
        ListingTransfer.pause();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (wake != null && wake.isHeld()) wake.release();
        // shutdown lets a running task finish but accepts no new ones.
        io.shutdown();
        super.onDestroy();
    }
}
