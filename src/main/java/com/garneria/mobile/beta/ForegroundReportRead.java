/*
 * Runs one report read at a time on a two-thread pool and hands its result or exception back on
 * the main looper. A Request carries a cancelled flag and an optional abort action that the reader
 * registers with attach. cancel sets the flag, runs the abort on a separate cleanup thread and
 * interrupts the worker. Results from a request that is no longer current are dropped, and close
 * makes every later start return false.
 */
package com.garneria.mobile.beta;

import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

final class ForegroundReportRead {
    interface Reader {
        JSONObject read(Request request) throws Exception;
    }

    interface Completion {
        void complete(JSONObject report, Exception failure);
    }

    static final class Request {
        private volatile boolean cancelled;
        private Runnable abort;

        /**
         * Readers call this between steps; either cancellation or a thread interrupt ends the read
         * with InterruptedIOException.
         */
        void check() throws InterruptedIOException {
            if (cancelled
                    || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Report view closed");
            }
        }

        /**
         * Checking under the same lock as cancel means an abort is either registered before cancel
         * takes it or refused because cancel already ran.
         */
        synchronized void attach(Runnable abort)
                throws InterruptedIOException {
            check();
            this.abort = abort;
        }

        synchronized void detach() {
            abort = null;
        }

        void cancel(Executor cleanup) {
            Runnable active;
            synchronized (this) {
                cancelled = true;
                active = abort;
                abort = null;
            }
            if (active != null) {
                // The abort runs outside the lock and off the caller's thread.
                cleanup.execute(active);
            }
        }
    }

    private final ThreadPoolExecutor workers =
            (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
    private final ExecutorService cleanup =
            Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Request current;
    private Future<?> task;
    private boolean closed;

    boolean start(Reader reader, Completion completion) {
        // Refuses a second read while one is pending, and any read after close.
        if (closed || current != null) return false;
        Request request = new Request();
        current = request;
        task = workers.submit(() -> {
            try {
                request.check();
                JSONObject report = reader.read(request);
                deliver(request, completion, report, null);
            } catch (Exception failure) {
                deliver(request, completion, null, failure);
            }
        });
        return true;
    }

    private void deliver(Request request, Completion completion,
                         JSONObject report, Exception failure) {
        main.post(() -> {
            // A cancelled request no longer equals current, so its late result is ignored and
            // completion runs only for the live request.
            if (request != current) return;
            current = null;
            task = null;
            completion.complete(report, failure);
        });
    }

    void cancel() {
        Request active = current;
        if (active == null) return;
        active.cancel(cleanup);
        current = null;
        // Interrupting the worker makes check fail, and purge removes the cancelled task if it was
        // still waiting in the queue.
        task.cancel(true);
        task = null;
        workers.purge();
    }

    void close() {
        cancel();
        closed = true;
        workers.shutdownNow();
        cleanup.shutdown();
    }
}
