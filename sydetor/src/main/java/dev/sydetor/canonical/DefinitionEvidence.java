/*
 * Counts the copies behind a canonical status, split by their relation to the canonical set. It
 * also records seller, reporter and holder counts, diversity, the observed time span and a list of
 * top modifications.
 */
package dev.sydetor.canonical;

import java.util.List;
import java.util.Map;

/** Aggregate of the observations behind a canonical status. */
public record DefinitionEvidence(
        String baseItem,
        Map<String, Integer> canonical,
        int copies,
        int exactCopies,
        int descendantCopies,
        int otherExplainedCopies,
        int unexplainedCopies,
        int buggedCopies,
        int otherBaseCopies,
        int uniqueSellers,
        int distinctReporters,
        int distinctHolders,
        double diversity,
        long firstSeen,
        long lastSeen,
        List<Modification> topModifications
) {
    /**
     * One modification pattern with its copy count; relation is plain text, not a VariantRelation.
     */
    public record Modification(
            List<String> added,
            List<String> removed,
            List<String> changed,
            String relation,
            int copies
    ) {
    }

    /**
     * Keeps the base and canonical set but zeroes every count and time.
     */
    public static DefinitionEvidence empty(String baseItem, Map<String, Integer> canonical) {
        return new DefinitionEvidence(baseItem, canonical, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, List.of());
    }
}
