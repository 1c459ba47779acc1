/*
 * The market identity of a special item listing: one price group per market variant fingerprint,
 * the same key protocol/v1/MarketKeys.special gives for items from the backend.
 */
package dev.sydetor.special;

import dev.sydetor.protocol.v1.MarketKeys;

import java.util.Map;

public record MarketVariantSignature(
        String specialItemId,
        String baseMinecraftItem,
        Map<String, Integer> enchantments,
        EventItemCondition condition
) {
    public static MarketVariantSignature from(SpecialItemObservation observation, EventItemAssessment assessment) {
        return new MarketVariantSignature(observation.identity().specialItemId(), observation.baseMinecraftItem(),
                observation.enchantments(), assessment == null ? EventItemCondition.UNKNOWN : assessment.condition());
    }

    public String key() {
        return MarketKeys.special(specialItemId, baseMinecraftItem, enchantments);
    }
}
