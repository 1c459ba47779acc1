/*
 * Computes asking-price statistics for one item fingerprint from observed auction listings and
 * attaches completed-sale statistics. calculate turns matching listings into PriceSample values,
 * marking visibility from the given id set and flagging weak event or crate parsing.
 * calculateSamples drops samples dated after now and sorts whole and per-item prices. From those
 * it derives medians, quartiles, trimmed means, rolling 24-hour and 7-day medians, the current
 * lowest price, supply and a confidence grade. MarketHistory and TrendAnalysis also use quantile,
 * which expects a sorted list.
 */
package dev.sydetor.market;

import java.util.List;
import java.util.Set;

public final class MarketStatistics {
    /**
     * A listing reduced to what the statistics need; lowConfidence carries item-parsing doubt into
     * askingConfidence.
     */
    public record PriceSample(
            long price,
            int quantity,
            long observedAt,
            boolean visible,
            Long expiresAt,
            boolean lowConfidence
    ) {
    }

    private MarketStatistics() {
    }

    public static MarketModels.MarketStats calculate(
            String fingerprint,
            List<MarketModels.AuctionListing> observations,
            Set<String> visibleIds,
            long now
    ) {
        // Uses no completed sales and a preferred window of seven days.
        return calculate(fingerprint, observations, visibleIds, List.of(), now, 7);
    }

    public static MarketModels.MarketStats calculate(
            String fingerprint,
            List<MarketModels.AuctionListing> observations,
            Set<String> visibleIds,
            List<MarketModels.CompletedSale> sales,
            long now,
            int preferredDays
    ) {
        // Listings with no item snapshot or with another fingerprint are dropped; fingerprint must
        // be non-null or equals throws. A sample is visible only if its id is in visibleIds.
        List<PriceSample> samples = observations.stream()
                .filter(observation -> observation != null
                        && observation.price() != null
                        && observation.price() > 0
                        && observation.itemSnapshot() != null
                        && fingerprint.equals(observation.itemSnapshot().fingerprint()))
                .map(observation -> new PriceSample(
                        observation.price(),
                        observation.quantity(),
                        observation.observedAt(),
                        visibleIds.contains(observation.uniqueObservedId()),
                        observation.expiresAt(),
                        (observation.itemSnapshot().eventItem() != null
                                && observation.itemSnapshot().eventItem().confidence() == MarketModels.Confidence.LOW)
                                || (observation.itemSnapshot().storageCrate() != null
                                && observation.itemSnapshot().storageCrate().parsingConfidence()
                                != MarketModels.Confidence.HIGH)
                ))
                .toList();
        return calculateSamples(fingerprint, samples, sales, now, preferredDays);
    }

    public static MarketModels.MarketStats calculateSamples(
            String fingerprint,
            List<PriceSample> samples,
            List<MarketModels.CompletedSale> sales,
            long now,
            int preferredDays
    ) {
        // Sale statistics are computed first so that even the empty result below carries them.
        MarketModels.SaleStats paid = CompletedSaleStatistics.calculate(fingerprint, sales, now, preferredDays);
        // Samples observed after now are left out of every figure.
        List<PriceSample> matched = samples.stream()
                .filter(observation -> observation != null
                        && observation.price() > 0
                        && observation.observedAt() <= now)
                .toList();
        List<Double> prices = matched.stream().map(observation -> (double) observation.price()).sorted().toList();
        // Per-item price divides by quantity, treating a zero or negative quantity as one.
        List<Double> units = matched.stream()
                .map(observation -> observation.price() / (double) Math.max(1, observation.quantity()))
                .sorted()
                .toList();
        int n = prices.size();
        // With no prices the result has zero counts, null figures and LOW confidence, but it keeps
        // the sale statistics.
        if (n == 0) {
            return new MarketModels.MarketStats(fingerprint, 0, 0, null, null, null, null, null, null, null, null,
                    null, null, MarketModels.Confidence.LOW, paid, null, null, 0);
        }
        double median = quantile(prices, 0.5);
        double p25 = quantile(prices, 0.25);
        double p75 = quantile(prices, 0.75);
        // current counts every visible sample. active also drops samples whose expiry is at or
        // before now, while a null expiry stays active.
        int current = (int) matched.stream().filter(PriceSample::visible).count();
        List<PriceSample> active = matched.stream()
                .filter(observation -> observation.visible()
                        && (observation.expiresAt() == null || observation.expiresAt() > now))
                .toList();
        Double currentLowest = active.stream().mapToDouble(PriceSample::price).boxed().min(Double::compare)
                .orElse(null);
        Double currentLowestPerItem = active.stream()
                .mapToDouble(observation -> observation.price() / (double) Math.max(1, observation.quantity()))
                .boxed()
                .min(Double::compare)
                .orElse(null);
        // Supply sums the quantities of active samples, so an expired visible listing counts
        // toward current but not toward supply.
        int supply = active.stream().mapToInt(PriceSample::quantity).sum();
        // Age limits are inclusive: a sample exactly 86,400,000 ms old is in the 24-hour list.
        List<Double> day = matched.stream()
                .filter(observation -> now - observation.observedAt() <= ListingLifecycle.DAY)
                .map(observation -> (double) observation.price())
                .sorted()
                .toList();
        List<Double> week = matched.stream()
                .filter(observation -> now - observation.observedAt() <= 7L * ListingLifecycle.DAY)
                .map(observation -> (double) observation.price())
                .sorted()
                .toList();
        MarketModels.Confidence confidence = askingConfidence(
                n,
                week.size(),
                p25,
                median,
                p75,
                matched.stream().anyMatch(PriceSample::lowConfidence)
        );
        // Median and quartiles are null below two prices, but low and high come from a single
        // price too, as the first and last of the sorted list.
        return new MarketModels.MarketStats(
                fingerprint,
                n,
                current,
                n < 2 ? null : median,
                n < 2 ? null : quantile(units, 0.5),
                trimmedMean(prices),
                trimmedMean(units),
                n < 2 ? null : p25,
                n < 2 ? null : p75,
                prices.getFirst(),
                prices.getLast(),
                day.size() < 2 ? null : quantile(day, 0.5),
                week.size() < 2 ? null : quantile(week, 0.5),
                confidence,
                paid,
                currentLowest,
                currentLowestPerItem,
                supply
        );
    }

    /**
     * Asking-price confidence: a handful of sightings always stays LOW. Staleness is judged relative
     * to the sample count, so at most five sightings from the last week are required.
     */
    public static MarketModels.Confidence askingConfidence(
            int samples,
            int lastWeek,
            double p25,
            double median,
            double p75,
            boolean anyLowConfidence
    ) {
        if (samples <= 0 || anyLowConfidence) return MarketModels.Confidence.LOW;
        // With 3 samples and 2 from the last week, min(3, 5) = 3, so the data is stale. With 60
        // samples, only 5 recent ones are needed.
        boolean stale = lastWeek < Math.min(samples, 5);
        // Spread is the interquartile range over the median: p25 80, median 100 and p75 150 give
        // 0.70, which is wide and yields LOW.
        boolean wide = median <= 0 || (p75 - p25) / median > 0.60;
        // HIGH needs at least 50 samples and MEDIUM at least 10, each only when the data is
        // neither stale nor wide.
        return samples >= 50 && !stale && !wide ? MarketModels.Confidence.HIGH
                : samples >= 10 && !stale && !wide ? MarketModels.Confidence.MEDIUM
                : MarketModels.Confidence.LOW;
    }

    private static Double trimmedMean(List<Double> sorted) {
        // Removes max(1, size / 10) values from each end of the sorted list. Twelve values drop
        // one per side and average the middle ten; twenty-five drop two per side.
        if (sorted.size() < 5) return null;
        int trim = Math.max(1, sorted.size() / 10);
        return sorted.subList(trim, sorted.size() - trim).stream().mapToDouble(Double::doubleValue).average().orElseThrow();
    }

    public static double quantile(List<Double> sorted, double q) {
        if (sorted.isEmpty()) throw new IllegalArgumentException("empty samples");
        // Interpolates linearly between neighbours. For [10, 20, 40, 80] and q 0.5, index 1.5
        // gives 20 + (40 - 20) * 0.5 = 30; q 0.25 gives index 0.75 and 17.5.
        double index = q * (sorted.size() - 1);
        int low = (int) Math.floor(index);
        int high = (int) Math.ceil(index);
        return sorted.get(low) + (sorted.get(high) - sorted.get(low)) * (index - low);
    }
}
