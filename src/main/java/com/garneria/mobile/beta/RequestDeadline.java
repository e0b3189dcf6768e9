/*
 * Puts a time limit on an HttpURLConnection. A shared daemon scheduler disconnects the connection
 * once the delay passes, unless close cancels the timer first, so callers wrap the request in this
 * object, for example with try-with-resources.
 */
package com.garneria.mobile.beta;

import java.net.HttpURLConnection;

final class RequestDeadline implements AutoCloseable {
    static long timeoutMs = 45000;
    private static final java.util.concurrent.ScheduledExecutorService CLOCK =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "app-request-deadline");
            thread.setDaemon(true);
            return thread;
        });
    private final java.util.concurrent.ScheduledFuture<?> timer;

    RequestDeadline(final HttpURLConnection conn) {
        this(conn, timeoutMs);
    }

    RequestDeadline(final HttpURLConnection conn, long delay) {
        timer = CLOCK.schedule(() -> conn.disconnect(), delay, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Passing false means a disconnect that has already started is not interrupted.
     */
    @Override public void close() { timer.cancel(false); }
}
