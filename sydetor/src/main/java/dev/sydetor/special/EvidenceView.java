/*
 * What the detail panel shows about the evidence behind a canonical definition: status, source,
 * revision, copy tallies and the most common modifications.
 */
package dev.sydetor.special;

import java.util.List;

public record EvidenceView(
        boolean available,
        String statusLabel,
        String sourceLabel,
        long revision,
        int definitionVersion,
        String inferenceConfidence,
        boolean advisory,
        int exact,
        int explainable,
        int unexplained,
        int sellers,
        int sources,
        int copies,
        long firstSeen,
        long lastSeen,
        List<Modification> modifications,
        List<String> reviewReasons,
        long evidenceUpdatedAt,
        long receivedAt
) {
    /** kind is '+', '-' or '~' (level change). */
    public record Part(char kind, String enchantment, int from, int to) {
    }

    public record Modification(List<Part> parts, int copies) {
    }
}
