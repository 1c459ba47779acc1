/*
 * Additions an event item may carry, held as a set in EventItemAssessment.
 */
package dev.sydetor.special;

public enum ValueModifier {
    ADDED_SOUL_BOUND,
    ADDED_MENDING,
    ADDED_ENCHANTMENT
}
