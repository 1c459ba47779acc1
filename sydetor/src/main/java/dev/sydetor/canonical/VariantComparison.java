/*
 * Relates a variant to a root by normalizing both enchantment maps, diffing them and mapping the
 * non-empty diff parts to a VariantRelation.
 */
package dev.sydetor.canonical;

import dev.sydetor.special.EnchantmentDiff;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** How a variant relates to a root variant. */
public record VariantComparison(VariantRelation relation, EnchantmentDiff diff, boolean levelChangesAreUpgrades) {
    public static VariantComparison compare(
            String rootBase,
            Map<String, Integer> root,
            String base,
            Map<String, Integer> variant
    ) {
        EnchantmentDiff diff = EnchantmentDiff.compare(VariantKeys.normalize(root), VariantKeys.normalize(variant));
        // True when every changed level rose, and also true when nothing changed. Sharpness 4→5
        // together with unbreaking 3→2 gives false.
        boolean upgrades = diff.changed().values().stream()
                .allMatch(change -> change.current() > change.canonical());
        // A base mismatch takes precedence over every enchantment check, so identical enchantments
        // on another base give DIFFERENT_BASE.
        if (!Objects.equals(rootBase, base)) {
            return new VariantComparison(VariantRelation.DIFFERENT_BASE, diff, upgrades);
        }
        boolean added = !diff.added().isEmpty();
        boolean removed = !diff.removed().isEmpty();
        boolean changed = !diff.changed().isEmpty();
        VariantRelation relation;
        // Example: root {sharpness=5} against variant {sharpness=6, mending=1} has an addition and
        // a level change, so the relation is MIXED.
        if (!added && !removed && !changed) relation = VariantRelation.EXACT;
        else if (added && !removed && !changed) relation = VariantRelation.ADDED;
        else if (!added && removed && !changed) relation = VariantRelation.REMOVED;
        else if (!added && !removed) relation = VariantRelation.LEVEL_CHANGED;
        else relation = VariantRelation.MIXED;
        return new VariantComparison(relation, diff, upgrades);
    }

    public boolean onlyCommonAdditions(Set<String> commonEnchantmentIds) {
        // False when nothing was added. Removals or level changes alongside common additions still
        // allow true.
        return !diff.added().isEmpty() && commonEnchantmentIds.containsAll(diff.added().keySet());
    }
}
