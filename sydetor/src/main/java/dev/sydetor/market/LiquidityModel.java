/*
 * Rates how readily an item trades. evaluate returns UNKNOWN with score 0 when evidence is too
 * thin. Otherwise it adds four capped parts, for sales, disappearances, new listings and active
 * listings, into a score of at most 100. It maps that score to HIGH, MEDIUM or LOW and lists a
 * reason for each non-zero input. Liquidity.label and parse convert the band to and from text.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rates how actively an item changes hands, from evidence mixel can actually see: completed
 * sales, early disappearances, new listings and active listings. Too few observations yield the
 * UNKNOWN level.
 */
public final class LiquidityModel {
    private LiquidityModel() {}

    /** Rated liquidity band; UNKNOWN means too few observations, not a verdict. */
    public enum Liquidity {
        HIGH,
        MEDIUM,
        LOW,
        UNKNOWN;

        public String label() {
            // HIGH renders as "High".
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
        }

        public static Liquidity parse(String value) {
            if (value == null) return UNKNOWN;
            try {
                // Parsing ignores case and surrounding spaces, and anything unrecognised becomes
                // UNKNOWN.
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return UNKNOWN;
            }
        }
    }

    /** Minimum 7-day sightings for any liquidity rating to be meaningful. */
    public static final int MIN_SIGHTINGS = 3;
    public static final int HIGH_SCORE = 60;
    public static final int MEDIUM_SCORE = 30;

    /** Raw evidence the rating is computed from. */
    public record Inputs(
            int activeListings,
            int newListings7d,
            int earlyDisappearances7d,
            int confirmedSales30d,
            int sightings7d,
            CoverageModel.Level coverage
    ) {}

    /** The rating plus the human-readable reasons behind it. */
    public record Result(Liquidity liquidity, int score, List<String> reasons) {}

    /**
     * Rates the inputs.
     *
     * @param in the observation-window facts
     * @return rating with reasons; UNKNOWN when there are too few sightings to say anything
     */
    public static Result evaluate(Inputs in) {
        // A single confirmed sale is enough to score, even with fewer than three sightings.
        if (in.sightings7d() < MIN_SIGHTINGS && in.confirmedSales30d() == 0) {
            return new Result(Liquidity.UNKNOWN, 0, List.of("Too few observations in the last 7 days"));
        }
        List<String> reasons = new ArrayList<>();
        // Confirmed sales are the real demand signal; early disappearances are the indirect one
        // (sold, cancelled or moved before anyone else could see it).
        int sales = Math.min(40, in.confirmedSales30d() * 8);
        double gone = Math.min(25, in.earlyDisappearances7d() * 5);
        // Disappearances seen during a thin or unknown scan count half, since unread pages may
        // hold the listing.
        if (in.coverage() == CoverageModel.Level.LOW
                || in.coverage() == CoverageModel.Level.UNKNOWN) gone /= 2D;
        int flow = Math.min(20, in.newListings7d() * 2);
        int depth = Math.min(15, in.activeListings() * 3);
        // Example: 2 sales (16), 3 disappearances at LOW coverage (7.5), 4 new listings (8) and 2
        // active listings (6) total 37.5, which rounds to 38 and gives MEDIUM.
        int score = (int) Math.round(sales + gone + flow + depth);
        if (in.confirmedSales30d() > 0) reasons.add(in.confirmedSales30d() + " confirmed sales in 30 days");
        if (in.earlyDisappearances7d() > 0) reasons.add(in.earlyDisappearances7d() + " listings disappeared early (sold, cancelled or moved)");
        if (in.newListings7d() > 0) reasons.add(in.newListings7d() + " new listings in 7 days");
        if (in.activeListings() > 0) reasons.add(in.activeListings() + " active listings");
        Liquidity liquidity = score >= HIGH_SCORE ? Liquidity.HIGH : score >= MEDIUM_SCORE ? Liquidity.MEDIUM : Liquidity.LOW;
        return new Result(liquidity, score, List.copyOf(reasons));
    }
}
