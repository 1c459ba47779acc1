/*
 * Groups dated price points into fixed-width time buckets across a chosen window and summarises
 * each non-empty bucket by its median and its lowest and highest price. Window holds each span
 * with its bucket width and computes the bucket-aligned start. buckets uses that start and drops
 * null, non-positive, non-finite and out-of-range points. It then sorts each bucket and takes the
 * median through MarketStatistics.quantile.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Time-bucketed history views: valid windows and their buckets, each with the bucket median and a
 * low/high band. Empty buckets are left out of the result.
 */
public final class MarketHistory {
    private MarketHistory() {}

    /** A history window together with its bucket width. */
    public enum Window {
        /**
         * Each length divides evenly by its bucket width, giving 24, 28, 30 and 30 buckets.
         */
        DAY("24h", 24 * 60 * 60_000L, 60 * 60_000L),
        WEEK("7d", 7L * 24 * 60 * 60_000L, 6 * 60 * 60_000L),
        MONTH("30d", 30L * 24 * 60 * 60_000L, 24 * 60 * 60_000L),
        QUARTER("90d", 90L * 24 * 60 * 60_000L, 3L * 24 * 60 * 60_000L);

        public final String label;
        public final long length;

        /** Bucket width in millis. */
        public final long bucket;

        Window(String label, long length, long bucket) {
            this.label = label;
            this.length = length;
            this.bucket = bucket;
        }

        /** Parses {@code 24h}/{@code 7d}/{@code 30d}/{@code 90d} or the enum name (case-insensitive). */
        public static Optional<Window> parse(String value) {
            if (value == null) return Optional.empty();
            // Trimming and lower-casing let input such as " Week " or "7D" match WEEK.
            String clean = value.trim().toLowerCase(Locale.ROOT);
            for (Window window : values()) {
                if (window.label.equals(clean) || window.name().toLowerCase(Locale.ROOT).equals(clean)) {
                    return Optional.of(window);
                }
            }
            return Optional.empty();
        }

        /** The window start (millis) for a query anchored at {@code now}, aligned to the bucket width. */
        public long from(long now) {
            // (now / bucket + 1) * bucket is the end of the bucket holding now, so the window ends
            // on a bucket boundary and holds whole buckets. For DAY with now = 5,400,000 this
            // gives 7,200,000 minus 86,400,000, a start of -79,200,000.
            return (now / bucket + 1) * bucket - length;
        }
    }

    /** A dated price point. */
    public record Point(long at, double price) {}

    /** One history bucket: the sample median plus the raw min/max band. */
    public record Bucket(long start, int count, double median, double low, double high) {}

    /**
     * Buckets dated points into a fixed window. Only non-empty buckets are returned; out-of-window,
     * non-positive and non-finite points are dropped.
     */
    public static List<Bucket> buckets(List<Point> points, Window window, long now) {
        long from = window.from(now);
        // The division is exact for every window, so the slots cover from up to the end of the
        // bucket holding now.
        int count = (int) (window.length / window.bucket);
        List<List<Double>> slots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) slots.add(new ArrayList<>());
        for (Point point : points) {
            if (point == null || point.price() <= 0 || !Double.isFinite(point.price())) continue;
            // Points later than now are dropped even when their slot exists inside the last
            // bucket.
            if (point.at() < from || point.at() > now) continue;
            int index = (int) ((point.at() - from) / window.bucket);
            if (index >= 0 && index < count) slots.get(index).add(point.price());
        }
        List<Bucket> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            List<Double> prices = slots.get(i);
            if (prices.isEmpty()) continue;
            // Sorting makes the first and last elements the low and high, and gives quantile the
            // sorted order it assumes.
            prices.sort(Double::compare);
            result.add(new Bucket(from + i * window.bucket, prices.size(),
                    MarketStatistics.quantile(prices, 0.5),
                    prices.getFirst(), prices.getLast()));
        }
        // The returned list is unmodifiable, and empty buckets are absent rather than zero-filled,
        // so list positions do not match slot positions.
        return List.copyOf(result);
    }
}
