/*
 * Reasons a report may give; parse returns the constant whose exact, case-sensitive name matches,
 * and null for null or unknown text.
 */
package dev.sydetor.protocol.v1;

public enum ReportReason {
    SHOULD_BE_CLEAN,
    SHOULD_BE_UNCLEAN,
    WRONG_ENCHANTMENTS,
    WRONG_BASE_ITEM,
    WRONG_VARIANT,
    WRONG_BUGGED,
    MISSING_CANONICAL,
    OTHER;

    public static ReportReason parse(String value) {
        if (value == null) return null;
        try {
            return ReportReason.valueOf(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
