/*
 * Bundles an event item's judged condition with its enchantment diff, value modifiers and
 * canonical provenance; the three-argument constructor leaves provenance null, and withProvenance
 * returns a copy with it set.
 */
package dev.sydetor.special;

import dev.sydetor.canonical.CanonicalProvenance;

import java.util.Set;

public record EventItemAssessment(
        EventItemCondition condition,
        EnchantmentDiff enchantmentDiff,
        Set<ValueModifier> valueModifiers,
        CanonicalProvenance provenance
) {
    public EventItemAssessment(
            EventItemCondition condition,
            EnchantmentDiff enchantmentDiff,
            Set<ValueModifier> valueModifiers
    ) {
        this(condition, enchantmentDiff, valueModifiers, null);
    }

    public EventItemAssessment withProvenance(CanonicalProvenance value) {
        return new EventItemAssessment(condition, enchantmentDiff, valueModifiers, value);
    }
}
