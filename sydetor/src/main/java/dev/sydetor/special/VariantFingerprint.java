/*
 * The fingerprint of an observed variant: the inference fingerprint of id, base and enchantments.
 */
package dev.sydetor.special;

import dev.sydetor.canonical.VariantKeys;

public final class VariantFingerprint {
    private VariantFingerprint() {
    }

    public static String of(SpecialItemObservation observation) {
        return VariantKeys.inferenceVariantFingerprint(observation.identity().specialItemId(),
                observation.baseMinecraftItem(), observation.enchantments());
    }
}
