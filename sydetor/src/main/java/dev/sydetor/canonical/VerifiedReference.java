/*
 * Holds a verified definition whose constructor normalizes the enchantments and each known bugged
 * variant. This makes later equality checks against normalized maps independent of order.
 */
package dev.sydetor.canonical;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable, normalized verified definition. */
public record VerifiedReference(
        String specialItemId,
        String baseItem,
        Map<String, Integer> enchantments,
        List<Map<String, Integer>> knownBuggedVariants,
        CanonicalSource source
) {
    public VerifiedReference {
        enchantments = VariantKeys.normalize(enchantments);
        // A null list becomes empty, null entries are dropped, and toList returns an unmodifiable
        // list.
        knownBuggedVariants = knownBuggedVariants == null ? List.of()
                : knownBuggedVariants.stream()
                .filter(Objects::nonNull)
                .map(VariantKeys::normalize)
                .toList();
    }
}
