/*
 * The resolved canonical answer for one special item on one base: the decision, its provenance
 * and the verified definition behind it, if any.
 */
package dev.sydetor.special;

import dev.sydetor.canonical.CanonicalDecision;
import dev.sydetor.canonical.CanonicalProvenance;

public record CanonicalResolution(
        String specialItemId,
        String baseMinecraftItem,
        CanonicalDecision decision,
        CanonicalProvenance provenance,
        CanonicalSpecialItemDefinition definition
) {
}
