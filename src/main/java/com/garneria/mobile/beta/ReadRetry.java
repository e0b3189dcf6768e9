package com.garneria.mobile.beta;

import java.io.IOException;
import java.util.concurrent.Callable;

final class ReadRetry {
	private ReadRetry() {
	}

	/**
	 * Runs the read and, if it fails with a transient I/O error, retries it
	 * once after a short pause. Rejected and uncertain results and
	 * interruptions are passed to the caller at once.
	 */
	static <T> T read(Callable<T> action) throws Exception {
		int attempts = 0;
		while (true) {
			try {
				return action.call();
			}
			catch (Exception e) {
				// This allows at most two calls in total. The second failure is always rethrown,
				// as is any failure after this thread has been interrupted.
				if (attempts >= 1 || !transientFailure(e) || Thread.currentThread().isInterrupted()) {
					throw e;
				}
				Thread.sleep(350);
				attempts++;
			}
		}
	}

	static boolean transientFailure(Exception error) {
		return error instanceof IOException
		       && !(error instanceof NativeApi.Rejected)
		       && !(error instanceof NativeApi.Uncertain);
	}
}
