/*
 * One distinct variant of a discovered special item with how often and when it was seen.
 */
package dev.sydetor.special;

import java.util.List;
import java.util.Map;

/**
 * Instances are never changed in place; each new sighting of a variant replaces the record with
 * the copy that seenAgain returns.
 */
public record ObservedVariant(
        String fingerprint,
        String baseMinecraftItem,
        Map<String, Integer> enchantments,
        List<String> intrinsicLore,
        Map<String, String> relevantComponents,
        List<String> attributes,
        String customName,
        String itemModel,
        long sampleCount,
        long firstSeen,
        long lastSeen
) {
    /**
     * Starts a variant at one sample, with firstSeen and lastSeen both set to now. The fingerprint
     * covers only id, base item and enchantments, so lore, components, name and model are those of
     * the first observation and are kept from then on.
     */
    public static ObservedVariant first(SpecialItemObservation observation, long now) {
        return new ObservedVariant(VariantFingerprint.of(observation), observation.baseMinecraftItem(),
                observation.enchantments(), observation.intrinsicLore(), observation.relevantComponents(),
                observation.attributes(), observation.customName(), observation.itemModel(), 1, now, now);
    }

    /**
     * Adds one sample and keeps every descriptive field and firstSeen. lastSeen takes the larger
     * time, so a sighting that arrives out of order does not move it back: with lastSeen 500 and
     * now 300, it stays 500.
     */
    public ObservedVariant seenAgain(long now) {
        return new ObservedVariant(fingerprint, baseMinecraftItem, enchantments, intrinsicLore, relevantComponents,
                attributes, customName, itemModel, sampleCount + 1, firstSeen, Math.max(lastSeen, now));
    }
}
