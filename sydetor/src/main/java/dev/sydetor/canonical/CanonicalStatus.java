/*
 * Lifecycle states of a definition. verified() also counts NEEDS_REVIEW, because decisions in that
 * state always keep their verified reference.
 */
package dev.sydetor.canonical;

/** Lifecycle of one canonical definition. */
public enum CanonicalStatus {
    DISCOVERING,
    INFERRED,
    VERIFIED,
    NEEDS_REVIEW;

    public boolean verified() {
        return this == VERIFIED || this == NEEDS_REVIEW;
    }

    /**
     * Accepts several stored spellings, matched case-sensitively; null or unrecognized text gives
     * DISCOVERING.
     */
    public static CanonicalStatus parse(String value) {
        if (value == null) return DISCOVERING;
        return switch (value) {
            case "VERIFIED", "USER_VERIFIED" -> VERIFIED;
            case "INFERRED", "INFERRED_MEDIUM", "INFERRED_HIGH" -> INFERRED;
            case "NEEDS_REVIEW" -> NEEDS_REVIEW;
            default -> DISCOVERING;
        };
    }
}
