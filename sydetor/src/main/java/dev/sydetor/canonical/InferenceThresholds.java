/*
 * Bundles the weights, caps and confidence-tier minimums for canonical inference in an immutable
 * record. defaults fills every component positionally, and serverDefaults and localDefaults call
 * it with different reporter requirements. withReporters and withSingleReporter return copies that
 * replace only their named components. The high tier is stricter than the medium tier on every
 * bound except reporters, which come from the arguments.
 */
package dev.sydetor.canonical;

import java.util.Set;

/** Tunable model thresholds kept outside of the pure algorithm. */
public record InferenceThresholds(
        double additionWeight,
        double strippedRootAdditionWeight,
        double removalWeight,
        double levelUpgradeWeight,
        double levelDowngradeWeight,
        double mixedUpgradeWeight,
        double unexplainedPenalty,
        int maxAddedEnchantments,
        int maxRemovedEnchantments,
        int maxChangedLevels,
        double minCandidateExactShare,
        double structuralRootMinDescendantShare,
        double structuralRootMinExactSupport,
        double historicalBonusWeight,
        long historicalWindowMinMillis,
        double historicalWindowSpanFraction,
        int singleReporterFullCopies,
        int maxSingleReporterCopiesPerVariant,
        int sameSellerFullCopies,
        double unknownSellerDiversityWeight,
        double competingRootExactShare,
        double highMinExactSupport,
        double highMinExplainedSupport,
        double highMinExplainedFraction,
        double highMinGap,
        int highMinDiversity,
        int highMinReporters,
        long highMinSpanMillis,
        double highMaxBaseAmbiguity,
        double mediumMinExactSupport,
        double mediumMinExplainedSupport,
        double mediumMinExplainedFraction,
        double mediumMinGap,
        int mediumMinDiversity,
        int mediumMinReporters,
        long mediumMinSpanMillis,
        double mediumMaxBaseAmbiguity,
        double contradictoryVariantMinShare
) {
    /**
     * Durations in milliseconds.
     */
    public static final long HOUR = 3_600_000L;
    public static final long DAY = 86_400_000L;
    /**
     * The same two ids that CanonicalClassifier.modifiers gives dedicated modifiers; shaped for
     * VariantComparison.onlyCommonAdditions.
     */
    public static final Set<String> COMMONLY_ADDED =
            Set.of("minecraft:mending", "mixelpixel:soul_bound");

    public static InferenceThresholds serverDefaults() {
        // On the server, HIGH needs 3 reporters and MEDIUM needs 2, and a single reporter counts
        // at most 10 copies per variant.
        return defaults(3, 2, 10);
    }

    /**
     * Locally, one reporter meets both tier minimums, and singleReporterFullCopies rises from 5 to
     * Integer.MAX_VALUE as well.
     */
    public static InferenceThresholds localDefaults() {
        // A single local reporter counts every copy without a cap.
        return defaults(1, 1, Integer.MAX_VALUE).withSingleReporter(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static InferenceThresholds defaults(
            int serverHighReporters,
            int serverMediumReporters,
            int serverSingleReporterLimit
    ) {
        // Values follow component order. The seven weights come first, then the add, remove and
        // change caps 6, 2 and 2, then the candidate and structural-root thresholds and the
        // historical bonus and window. Next come the single-reporter limits 5 and the limit
        // argument, same-seller copies 3 and two 0.50 weights. The high tier is exact 5.0,
        // explained 8.0, fraction 0.75, gap 0.30, diversity 4, reporters, a one-day span and
        // ambiguity 0.10. The medium tier is 3.0, 4.0, 0.60, 0.20, 2, reporters, no span and 0.25.
        // The contradiction share is 0.05 last.
        return new InferenceThresholds(
                0.60, 0.30, 0.25, 0.50, 0.20, 0.40, 0.50,
                6, 2, 2,
                0.10, 0.30, 2.0,
                0.10, DAY, 0.20,
                5, serverSingleReporterLimit, 3,
                0.50, 0.50,
                5.0, 8.0, 0.75, 0.30, 4, serverHighReporters, DAY, 0.10,
                3.0, 4.0, 0.60, 0.20, 2, serverMediumReporters, 0L, 0.25,
                0.05);
    }

    public InferenceThresholds withReporters(int highReporters, int mediumReporters) {
        // Copies every component and replaces only highMinReporters and mediumMinReporters. The
        // argument order must match the record header, because swapping two arguments of the same
        // type still compiles.
        return new InferenceThresholds(
                additionWeight, strippedRootAdditionWeight, removalWeight, levelUpgradeWeight,
                levelDowngradeWeight, mixedUpgradeWeight, unexplainedPenalty,
                maxAddedEnchantments, maxRemovedEnchantments, maxChangedLevels,
                minCandidateExactShare, structuralRootMinDescendantShare, structuralRootMinExactSupport,
                historicalBonusWeight, historicalWindowMinMillis, historicalWindowSpanFraction,
                singleReporterFullCopies, maxSingleReporterCopiesPerVariant,
                sameSellerFullCopies, unknownSellerDiversityWeight,
                competingRootExactShare,
                highMinExactSupport, highMinExplainedSupport, highMinExplainedFraction, highMinGap,
                highMinDiversity, highReporters, highMinSpanMillis, highMaxBaseAmbiguity,
                mediumMinExactSupport, mediumMinExplainedSupport, mediumMinExplainedFraction,
                mediumMinGap, mediumMinDiversity, mediumReporters, mediumMinSpanMillis,
                mediumMaxBaseAmbiguity, contradictoryVariantMinShare);
    }

    public InferenceThresholds withSingleReporter(int limit, int perVariant) {
        // Same copy pattern, replacing singleReporterFullCopies with limit and
        // maxSingleReporterCopiesPerVariant with perVariant.
        return new InferenceThresholds(
                additionWeight, strippedRootAdditionWeight, removalWeight, levelUpgradeWeight,
                levelDowngradeWeight, mixedUpgradeWeight, unexplainedPenalty,
                maxAddedEnchantments, maxRemovedEnchantments, maxChangedLevels,
                minCandidateExactShare, structuralRootMinDescendantShare, structuralRootMinExactSupport,
                historicalBonusWeight, historicalWindowMinMillis, historicalWindowSpanFraction,
                limit, perVariant,
                sameSellerFullCopies, unknownSellerDiversityWeight,
                competingRootExactShare,
                highMinExactSupport, highMinExplainedSupport, highMinExplainedFraction, highMinGap,
                highMinDiversity, highMinReporters, highMinSpanMillis, highMaxBaseAmbiguity,
                mediumMinExactSupport, mediumMinExplainedSupport, mediumMinExplainedFraction,
                mediumMinGap, mediumMinDiversity, mediumMinReporters, mediumMinSpanMillis,
                mediumMaxBaseAmbiguity, contradictoryVariantMinShare);
    }
}
