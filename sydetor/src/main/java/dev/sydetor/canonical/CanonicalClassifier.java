/*
 * Decides the condition of one observed special item by diffing its enchantments against a
 * canonical set. classify first checks eligibility and matching ids. It then builds the diff and
 * value modifiers once and returns the first matching condition: unknown base variant, a listed
 * known issue, or clean versus unclean. unknown() is the shared fallback, with an empty diff and
 * no modifiers.
 */
package dev.sydetor.canonical;

import dev.sydetor.special.ConditionEligibleItems;
import dev.sydetor.special.EnchantmentDiff;
import dev.sydetor.special.EventItemAssessment;
import dev.sydetor.special.EventItemCondition;
import dev.sydetor.special.SpecialItemBaseVariants;
import dev.sydetor.special.ValueModifier;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Classifies observed variants against one trusted canonical enchantment set. */
public final class CanonicalClassifier {
    private CanonicalClassifier() {
    }

    /** Neither condition nor value is decidable. */
    public static EventItemAssessment unknown() {
        // Uses the diff of two empty maps so callers always get a non-null diff and a non-null
        // modifier set.
        return new EventItemAssessment(EventItemCondition.UNKNOWN, EnchantmentDiff.compare(Map.of(), Map.of()), Set.of());
    }

    /** Classifies only when the item ids match and the observed base item is supported. */
    public static EventItemAssessment classify(
            String canonicalItemId,
            String canonicalBase,
            Map<String, Integer> canonical,
            List<Map<String, Integer>> knownIssues,
            String observedItemId,
            String observedBase,
            Map<String, Integer> observed
    ) {
        // Any failing check yields UNKNOWN before a diff is built. A null observed id is covered
        // by the equals call on the non-null canonical id, which returns false for null.
        if (!ConditionEligibleItems.supports(observedBase) || canonical == null || canonicalItemId == null
                || !canonicalItemId.equals(observedItemId)) {
            return unknown();
        }
        // A null observation is compared as an item with no enchantments.
        Map<String, Integer> observedEnchantments = observed == null ? Map.of() : observed;
        EnchantmentDiff diff = EnchantmentDiff.compare(canonical, observedEnchantments);
        Set<ValueModifier> modifiers = modifiers(diff);
        // For items with base variants, a base that differs from the canonical base is reported as
        // UNKNOWN_VARIANT before known issues are checked; the diff and modifiers still go along.
        if (SpecialItemBaseVariants.family(observedItemId).isPresent()
                && !Objects.equals(canonicalBase, observedBase)) {
            return new EventItemAssessment(EventItemCondition.UNKNOWN_VARIANT, diff, modifiers);
        }
        if (knownIssues != null) {
            for (Map<String, Integer> known : knownIssues) {
                // Matching is exact map equality on the observed map, so every id and level must
                // agree. For example, {sharpness=5} does not match a known issue {sharpness=5,
                // mending=1}.
                if (known != null && known.equals(observedEnchantments)) {
                    return new EventItemAssessment(EventItemCondition.BUGGED, diff, modifiers);
                }
            }
        }
        // Reached only when no earlier rule fired: an empty diff is CLEAN, and any difference
        // makes it UNCLEAN.
        return new EventItemAssessment(diff.isEmpty() ? EventItemCondition.CLEAN : EventItemCondition.UNCLEAN, diff,
                modifiers);
    }

    /** The value-changing part of a diff: one modifier per kind of added enchantment. */
    public static Set<ValueModifier> modifiers(EnchantmentDiff diff) {
        // Only added enchantments count; removals and level changes give no modifier. Adding
        // soul_bound, mending and sharpness gives all three modifiers, while adding two unlisted
        // enchantments gives a single ADDED_ENCHANTMENT.
        EnumSet<ValueModifier> result = EnumSet.noneOf(ValueModifier.class);
        diff.added().keySet().forEach(id -> {
            if (id.equals("mixelpixel:soul_bound")) result.add(ValueModifier.ADDED_SOUL_BOUND);
            else if (id.equals("minecraft:mending")) result.add(ValueModifier.ADDED_MENDING);
            else result.add(ValueModifier.ADDED_ENCHANTMENT);
        });
        // Returned as an immutable copy, so callers cannot alter the set held by an assessment.
        return Set.copyOf(result);
    }
}
