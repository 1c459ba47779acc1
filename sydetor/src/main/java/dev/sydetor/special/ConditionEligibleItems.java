/*
 * Decides whether a registry id names a sword or armor piece: "minecraft:diamond_sword" passes
 * through its suffix and "minecraft:iron_boots" through its last underscore segment.
 */
package dev.sydetor.special;

import java.util.Set;

public final class ConditionEligibleItems {
    private static final Set<String> ARMOR = Set.of("helmet", "chestplate", "leggings", "boots");

    private ConditionEligibleItems() {
    }

    public static boolean supports(String registryId) {
        if (registryId == null || !registryId.startsWith("minecraft:")) return false;
        String item = registryId.substring("minecraft:".length());
        if (item.endsWith("_sword")) return true;
        // A separator of 0 or -1 fails, so "minecraft:boots" and other namespaces are rejected.
        int separator = item.lastIndexOf('_');
        return separator > 0 && ARMOR.contains(item.substring(separator + 1));
    }
}
