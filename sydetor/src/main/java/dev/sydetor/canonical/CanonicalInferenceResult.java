/*
 * Holds the inference outcome for one special item: the chosen canonical enchantments and
 * confidence, the aggregated Evidence, the considered Candidate roots and per-variant
 * VariantSupport records. Null canonicalEnchantments means no canonical set was chosen. unknown()
 * builds that state, and candidateFingerprint then returns null.
 */
package dev.sydetor.canonical;

import java.util.List;
import java.util.Map;

/** Inference output for one special item, including every compared variant. */
public record CanonicalInferenceResult(
        String specialItemId,
        String baseItem,
        boolean baseSpecific,
        CanonicalConfidence confidence,
        Map<String, Integer> canonicalEnchantments,
        Evidence evidence,
        List<Candidate> candidates,
        List<VariantSupport> variants,
        List<String> reasons
) {
    /**
     * Aggregated copy counts, support weights, reporter and seller counts, and first and last
     * sighting times over the compared variants.
     */
    public record Evidence(
            int distinctCopies,
            double totalSupport,
            double exactSupport,
            double descendantSupport,
            double explainedSupport,
            double explainedFraction,
            double additionSupport,
            double removalSupport,
            double levelChangeSupport,
            double mixedSupport,
            double unexplainedSupport,
            int distinctSellers,
            int distinctHolders,
            int distinctReporters,
            double diversity,
            double gapToSecond,
            double baseAmbiguity,
            long firstSeen,
            long lastSeen,
            int variantCount,
            int contradictoryVariants,
            double buggedSupport,
            double score
    ) {
        public static Evidence empty() {
            // Every component is zero, so an unknown result reports no copies, support or time
            // span.
            return new Evidence(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * One considered root variant, with its exact and explained support and its score.
     */
    public record Candidate(
            String baseItem,
            Map<String, Integer> enchantments,
            double exactSupport,
            double explainedSupport,
            double score,
            double historicalShare,
            boolean structuralRoot
    ) {
    }

    /**
     * Per-variant tally; relationToCanonical holds the VariantRelation of this variant against the
     * chosen root.
     */
    public record VariantSupport(
            String variantFingerprint,
            String baseItem,
            Map<String, Integer> enchantments,
            double support,
            int copies,
            int distinctSellers,
            int distinctReporters,
            long firstSeen,
            long lastSeen,
            boolean knownBugged,
            VariantRelation relationToCanonical
    ) {
    }

    public static CanonicalInferenceResult unknown(
            String item,
            String canonicalBase,
            boolean baseSpecific,
            String reason
    ) {
        // Gets confidence UNKNOWN and null enchantments. List.of rejects a null reason with
        // NullPointerException, so callers must pass text.
        return new CanonicalInferenceResult(
                item, canonicalBase, baseSpecific, CanonicalConfidence.UNKNOWN, null,
                Evidence.empty(), List.of(), List.of(), List.of(reason));
    }

    public String candidateFingerprint() {
        // Uses the inference fingerprint, which always hashes a base line, so results that differ
        // only in base item get different fingerprints.
        return canonicalEnchantments == null ? null
                : VariantKeys.inferenceVariantFingerprint(
                specialItemId, baseItem, canonicalEnchantments);
    }
}
