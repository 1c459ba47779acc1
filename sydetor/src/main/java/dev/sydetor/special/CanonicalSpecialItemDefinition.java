/*
 * A verified (or proposed) clean state of a special item on one base item.
 */
package dev.sydetor.special;

import java.util.List;
import java.util.Map;

public record CanonicalSpecialItemDefinition(
        String specialItemId,
        String baseMinecraftItem,
        Map<String, Integer> canonicalEnchantments,
        List<String> canonicalIntrinsicLore,
        Map<String, String> canonicalRelevantComponents,
        List<String> canonicalAttributes,
        List<Map<String, Integer>> knownBuggedVariants,
        String verificationSource,
        long verifiedAt
) {
    /**
     * The repository uses this same id|base form as its approved map key. A null base appears as
     * the text null.
     */
    public String key() {
        return specialItemId + "|" + baseMinecraftItem;
    }

    /**
     * Only the normalized enchantments are compared; lore, components, attributes, source and time
     * are ignored. A null argument never matches.
     */
    public boolean sameState(CanonicalSpecialItemDefinition other) {
        return other != null && dev.sydetor.canonical.VariantKeys.normalize(canonicalEnchantments)
                .equals(dev.sydetor.canonical.VariantKeys.normalize(other.canonicalEnchantments));
    }
}
