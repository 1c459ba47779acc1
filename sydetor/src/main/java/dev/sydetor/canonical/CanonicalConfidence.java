/*
 * Ranks the strength of inference evidence. Only MEDIUM and HIGH are usable, and LOW and AMBIGUOUS
 * share rank 1.
 */
package dev.sydetor.canonical;

/** Strength of the evidence behind an automatically inferred canonical variant. */
public enum CanonicalConfidence {
    UNKNOWN(0),
    LOW(1),
    AMBIGUOUS(1),
    MEDIUM(2),
    HIGH(3);

    private final int rank;

    CanonicalConfidence(int rank) {
        this.rank = rank;
    }

    public boolean usable() {
        return this == MEDIUM || this == HIGH;
    }

    public boolean atLeast(CanonicalConfidence minimum) {
        // A null or unusable minimum falls back to MEDIUM. Examples: MEDIUM.atLeast(LOW) is true,
        // MEDIUM.atLeast(HIGH) is false, and LOW.atLeast of anything is false.
        CanonicalConfidence configuredMinimum = minimum == null || !minimum.usable()
                ? CanonicalConfidence.MEDIUM
                : minimum;
        return usable() && rank >= configuredMinimum.rank;
    }

    public static CanonicalConfidence parse(String value, CanonicalConfidence fallback) {
        if (value == null) return fallback;
        try {
            // valueOf is case-sensitive, so "high" returns the fallback.
            return CanonicalConfidence.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
