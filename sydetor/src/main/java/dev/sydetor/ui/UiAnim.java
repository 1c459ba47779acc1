/*
 * Time-based easing for UI motion. An instance eases a 0..1 value toward 1 or 0 over a duration
 * in milliseconds, measured with wall-clock time between update calls; since() gives an eased
 * 0..1 progress from a start time.
 */
package dev.sydetor.ui;

/** Eased 0..1 value that follows a boolean target over time. */
public final class UiAnim {
    private float value;
    private long last = System.currentTimeMillis();

    public UiAnim() { this(0f); }
    public UiAnim(float value) { this.value = value; }

    /** Moves toward 1 when on, else toward 0, covering the full range in durationMs; returns the eased value. */
    public float update(boolean on, int durationMs) {
        long now = System.currentTimeMillis();
        float step = (now - last) / (float) Math.max(1, durationMs);
        last = now;
        value = on ? Math.min(1f, value + step) : Math.max(0f, value - step);
        return value();
    }

    /** The current eased value, without advancing. */
    public float value() { return ease(value); }

    /** Eased progress 0..1 of an animation that started at startedAt and lasts durationMs. */
    public static float since(long startedAt, int durationMs) {
        return ease(Math.clamp((System.currentTimeMillis() - startedAt) / (float) Math.max(1, durationMs), 0f, 1f));
    }

    private static float ease(float t) { return 1f - (1f - t) * (1f - t) * (1f - t); }
}
