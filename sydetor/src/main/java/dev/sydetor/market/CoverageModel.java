/*
 * Grades how much of the listing directory a scan read. of divides pages seen by total pages, maps
 * the ratio onto HIGH, PARTIAL or LOW, and then steps an outdated HIGH down to PARTIAL.
 * supplyLabel and lowestIsReliable both read only that level, and each treats HIGH as the sole
 * level at which counts and lowest prices hold at face value. label supplies the qualifier text
 * that supplyLabel appends.
 */
package dev.sydetor.market;

/**
 * Describes how completely the server's listing browser was read during a scan.
 *
 * <p>A scan is rarely exhaustive, so every price derived from a scan needs to carry the scan's
 * coverage.</p>
 *
 * <p>This class is pure: it computes coverage facts and nothing that touches Minecraft, so the
 * thresholds are directly unit-testable.</p>
 */
public final class CoverageModel {
    private CoverageModel() {}

    /** Coverage level of one scan, ordered best to worst. */
    public enum Level {
        /** The whole directory was read (or close enough that the lowest price is trustworthy). */
        HIGH,
        /** A meaningful but unknown fraction was read: supply is a floor, not a count. */
        PARTIAL,
        /** Only a small fraction was read: supply is a small floor and the lowest price is survey-grade. */
        LOW,
        /** No scan evidence at all. */
        UNKNOWN;

        /**
         * The text returned here is the qualifier that supplyLabel appends after the dot
         * separator.
         */
        public String label() {
            return switch (this) {
                case HIGH -> "high coverage";
                case PARTIAL -> "partial coverage";
                case LOW -> "low coverage";
                case UNKNOWN -> "coverage unknown";
            };
        }
    }

    /** Coverage facts of the most relevant scan behind a derived value. */
    public record Coverage(
            int pagesSeen,
            int totalPages,
            int contributors,
            long newestObservationAt,
            double ratio,
            Level level
    ) {
        public static Coverage unknown() {
            // All-zero facts at the UNKNOWN level, used when no scan backs a value.
            return new Coverage(0, 0, 0, 0L, 0D, Level.UNKNOWN);
        }

        /** @return true only when the lowest price and any supply count can be taken at face value. */
        public boolean complete() {
            return level == Level.HIGH;
        }
    }

    /** Coverage at or above this fraction of the directory reads as complete. */
    public static final double HIGH_RATIO = 0.8D;
    /** Coverage below this fraction of the directory is close to a survey. */
    public static final double PARTIAL_RATIO = 0.3D;
    /**
     * A "high" scan is only trusted this long after its newest observation: it describes the
     * listings that existed when it was read. Past this age the judgement steps down to partial.
     */
    public static final long RECENT_MILLIS = 30L * 60L * 1000L;

    /** Derives coverage from the pages a scan read against the directory's page count. */
    public static Coverage of(int pagesSeen, int totalPages, int contributors, long newestObservationAt, long now) {
        if (pagesSeen <= 0) {
            // No page read means UNKNOWN whatever the total is. A negative total is clamped to 0.
            return new Coverage(0, Math.max(0, totalPages), contributors, newestObservationAt, 0D, Level.UNKNOWN);
        }
        // An unknown total (zero or less) gives ratio 0 and so LOW even when pages were read.
        // Reading more pages than the total caps the ratio at 1.
        double ratio = totalPages <= 0 ? 0D : Math.min(1D, pagesSeen / (double) totalPages);
        // Examples: 8 of 10 pages gives 0.8, which is HIGH; 3 of 10 is PARTIAL; 2 of 10 is LOW.
        Level level = ratio >= HIGH_RATIO ? Level.HIGH : ratio >= PARTIAL_RATIO ? Level.PARTIAL : Level.LOW;
        // Only HIGH is aged: a newest observation more than 30 minutes old drops it to PARTIAL. A
        // timestamp of zero or less skips the age check entirely.
        if (newestObservationAt > 0 && now - newestObservationAt > RECENT_MILLIS && level == Level.HIGH) level = Level.PARTIAL;
        return new Coverage(pagesSeen, Math.max(0, totalPages), contributors, newestObservationAt, ratio, level);
    }

    /**
     * Renders supply honestly: full coverage reads as an exact count, anything less as an
     * "at least" floor, and supply of nothing is only "none seen" outside a full scan.
     */
    public static String supplyLabel(int supply, Level level) {
        String qualifier = level.label();
        if (supply <= 0) {
            // Zero supply reads "none · high coverage" under a full scan, but "none seen · partial
            // coverage" otherwise, because unread pages may hold listings.
            return level == Level.HIGH ? "none · " + qualifier : "none seen · " + qualifier;
        }
        // Supply 5 reads "5 · high coverage" at HIGH and "at least 5 · partial coverage" at
        // PARTIAL.
        return (level == Level.HIGH ? Integer.toString(supply) : "at least " + supply) + " · " + qualifier;
    }

    /**
     * Whether the lowest price and absence-based facts observed in a scan may be reported at face
     * value. Anything short of full coverage has looked at only a slice of the directory: the
     * lowest buy could be cheaper on a page never read, and "no valid price" means none found yet.
     */
    public static boolean lowestIsReliable(Level level) {
        return level == Level.HIGH;
    }
}
