/*
 * Retry delay after backend failures: doubles from five seconds per consecutive failure, capped at
 * ten minutes, with up to a quarter of random jitter so many clients do not retry in step.
 */
package dev.sydetor.remote;

import java.util.function.DoubleSupplier;

/** Exponential, capped retry delay with jitter. */
final class Backoff {
    static final long BASE_MILLIS = 5_000L;
    static final long MAX_MILLIS = 10 * 60_000L;

    private final DoubleSupplier random;
    private int failures;

    Backoff(DoubleSupplier random) {
        this.random = random;
    }

    /** Records a failure and returns the delay before the next attempt. */
    synchronized long fail() {
        failures++;
        long delay = Math.min(MAX_MILLIS, BASE_MILLIS << Math.min(failures - 1, 20));
        return delay + (long) (delay * 0.25 * random.getAsDouble());
    }

    synchronized void reset() {
        failures = 0;
    }

    synchronized int failures() {
        return failures;
    }
}
