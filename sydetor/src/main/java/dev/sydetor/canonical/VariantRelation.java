/*
 * Six outcomes of VariantComparison.compare; DIFFERENT_BASE is decided before any enchantment
 * check.
 */
package dev.sydetor.canonical;

/** Relation of a compared market variant to the currently inferred canonical root. */
public enum VariantRelation {
    EXACT,
    ADDED,
    REMOVED,
    LEVEL_CHANGED,
    MIXED,
    DIFFERENT_BASE
}
