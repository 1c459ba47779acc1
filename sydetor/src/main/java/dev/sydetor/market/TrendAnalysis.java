/*
 * Compares the median price of the latest time window with the median of the window just before it
 * and classifies the move as rising, falling, stable or insufficient. compute splits dated points
 * by age into the two windows and takes their medians through MarketStatistics.quantile. of
 * applies the sample-count and positivity checks, the percent change, the stable band and the
 * confidence grade. Trend carries the result and formats it with label.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recent-vs-previous price trend for one sample series.
 *
 * <p>Unreliable inputs are explicit: too few samples on either side → {@link Direction#INSUFFICIENT},
 * not a fake movement, and movements under {@link #STABLE_PERCENT} collapse to stable so price noise
 * does not read as a trend.
 */
public final class TrendAnalysis {
    /** Minimum samples in each window before a direction is claimed at all. */
    public static final int MIN_SAMPLES = 4;

    /** Sample count at which the trend itself is trusted (below it the confidence is LOW). */
    public static final int CONFIDENT_SAMPLES = 10;

    /** Movements smaller than this (percent) are reported as stable. */
    public static final double STABLE_PERCENT = 3.0;

    private TrendAnalysis() {}

    public enum Direction { RISING, FALLING, STABLE, INSUFFICIENT }

    /**
     * One compared window-pair. {@code changePercent} is recent vs previous and is null when the
     * trend is insufficient.
     */
    public record Trend(
            Direction direction,
            Double changePercent,
            int recentSamples,
            int previousSamples,
            long windowMillis,
            Double recentMedian,
            Double previousMedian,
            MarketModels.Confidence confidence
    ) {
        public boolean available() {
            return direction != Direction.INSUFFICIENT;
        }

        /**
         * Keeps both sample counts but leaves the medians and the change null, with LOW
         * confidence.
         */
        public static Trend insufficient(long windowMillis, int recentSamples, int previousSamples) {
            return new Trend(Direction.INSUFFICIENT, null, recentSamples, previousSamples, windowMillis,
                    null, null, MarketModels.Confidence.LOW);
        }

        /**
         * A stable change of 2.4 reads "stable (+2.4%)", a rise of 5 reads "+5.0%" and a fall of 5
         * reads "-5.0%". sign is reached only when changePercent is set.
         */
        public String label() {
            if (!available()) return "insufficient data";
            if (direction == Direction.STABLE) return "stable (" + sign(changePercent) + ")";
            return sign(changePercent);
        }

        private static String sign(double value) {
            return String.format(Locale.ROOT, "%+.1f%%", value);
        }
    }

    /** Computes a trend from two window medians; a null/non-positive median or too few samples is insufficiency. */
    public static Trend of(
            Double recentMedian, int recentSamples,
            Double previousMedian, int previousSamples,
            long windowMillis
    ) {
        // Writing !(x > 0) rather than x <= 0 also rejects NaN medians.
        if (recentMedian == null || previousMedian == null
                || recentSamples < MIN_SAMPLES || previousSamples < MIN_SAMPLES
                || !(previousMedian > 0) || !(recentMedian > 0)) {
            return Trend.insufficient(windowMillis, recentSamples, previousSamples);
        }
        // The change is relative to the previous median. Recent 110 against previous 100 gives
        // +10.0, which is RISING; 102 against 100 gives +2.0, which is under 3 and so STABLE.
        double change = ((recentMedian - previousMedian) / previousMedian) * 100;
        Direction direction = Math.abs(change) < STABLE_PERCENT ? Direction.STABLE
                : change > 0 ? Direction.RISING : Direction.FALLING;
        // Confidence follows the smaller window: at least 10 in both gives MEDIUM, at least 30
        // gives HIGH, and anything less gives LOW.
        MarketModels.Confidence confidence = Math.min(recentSamples, previousSamples) >= CONFIDENT_SAMPLES
                ? MarketModels.Confidence.MEDIUM : MarketModels.Confidence.LOW;
        if (Math.min(recentSamples, previousSamples) >= 30) confidence = MarketModels.Confidence.HIGH;
        return new Trend(direction, change, recentSamples, previousSamples, windowMillis,
                recentMedian, previousMedian, confidence);
    }

    /**
     * Computes the trend from dated prices: the most recent window vs the one immediately
     * before it.
     */
    public static Trend compute(List<MarketHistory.Point> points, long now, long windowMillis) {
        List<Double> recent = new ArrayList<>();
        List<Double> previous = new ArrayList<>();
        for (MarketHistory.Point point : points) {
            if (point == null || point.price() <= 0 || !Double.isFinite(point.price())) continue;
            // Future-dated points are skipped, so age is never negative.
            if (point.at() > now) continue;
            long age = now - point.at();
            // Ages below one window are recent, ages from one up to two windows are previous, and
            // anything older is ignored.
            if (age < windowMillis) {
                recent.add(point.price());
            } else if (age < 2 * windowMillis) {
                previous.add(point.price());
            }
        }
        // quantile needs sorted input. An empty list passes a null median, which of turns into
        // INSUFFICIENT.
        recent.sort(Double::compare);
        previous.sort(Double::compare);
        return of(
                recent.isEmpty() ? null : MarketStatistics.quantile(recent, 0.5), recent.size(),
                previous.isEmpty() ? null : MarketStatistics.quantile(previous, 0.5), previous.size(),
                windowMillis);
    }
}
