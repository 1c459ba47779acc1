/*
 * Records one observation of a special item from a listing or a holding. It carries keys for
 * counting distinct copies and sellers, and the set of reporters who saw it.
 */
package dev.sydetor.canonical;

import java.util.Map;
import java.util.Set;

/** One canonicalized observation of a special item. */
public record EvidenceSample(
        String baseItem,
        Map<String, Integer> enchantments,
        Kind kind,
        String copyKey,
        String sellerKey,
        Set<String> reporters,
        long firstSeen,
        long lastSeen
) {
    public enum Kind {
        /** Seen in a market listing. */
        LISTING,
        /** Seen as a held item. */
        HOLDING
    }
}
