/*
 * Merges a verified definition and an automatic inference into one decision. decide gives a
 * verified reference priority and marks it NEEDS_REVIEW when a HIGH inference on the same base
 * disagrees. Without a verified reference, it exposes the inferred enchantments only when
 * confidence meets the configured minimum. needingReview and acknowledged move a verified decision
 * between NEEDS_REVIEW and VERIFIED and keep all its data.
 */
package dev.sydetor.canonical;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The canonical answer for one special item.
 * <p>
 * The enchantment map is the effective one for status rendering and offer comparison. Inference
 * is retained separately next to a verified definition.
 */
public record CanonicalDecision(
        CanonicalStatus status,
        CanonicalSource source,
        CanonicalConfidence confidence,
        String baseItem,
        boolean baseSpecific,
        Map<String, Integer> effectiveEnchantments,
        List<Map<String, Integer>> knownBuggedVariants,
        CanonicalInferenceResult inference,
        VerifiedReference verified,
        String reason
) {
    /** Whether condition/value may be decided for the special item. */
    public boolean usable() {
        // Null effective enchantments is the single signal of an unusable decision. decide leaves
        // it null when there is no inference or when confidence is below the minimum.
        return effectiveEnchantments != null;
    }

    public boolean contradiction() {
        return verified != null && contradicts(verified, inference);
    }

    public static boolean contradicts(VerifiedReference verified, CanonicalInferenceResult inference) {
        // Only a HIGH inference with enchantments can contradict, and only when it names the same
        // base item as the reference.
        if (verified == null || inference == null || inference.confidence() != CanonicalConfidence.HIGH
                || inference.canonicalEnchantments() == null) return false;
        // verified.enchantments() is already normalized by VerifiedReference, so normalizing the
        // inference makes this map comparison ignore order and null entries.
        return Objects.equals(inference.baseItem(), verified.baseItem())
                && !VariantKeys.normalize(inference.canonicalEnchantments()).equals(verified.enchantments());
    }

    public static CanonicalDecision decide(
            VerifiedReference verified,
            CanonicalInferenceResult inference,
            CanonicalSource inferredSource,
            CanonicalConfidence minimumConfidence
    ) {
        // A verified reference always supplies the effective enchantments, even when contradicted.
        // The inference is kept alongside, and confidence is null when there is no inference.
        if (verified != null) {
            boolean contradiction = contradicts(verified, inference);
            return new CanonicalDecision(
                    contradiction ? CanonicalStatus.NEEDS_REVIEW : CanonicalStatus.VERIFIED,
                    verified.source() == null ? CanonicalSource.LOCAL_VERIFIED : verified.source(),
                    inference == null ? null : inference.confidence(),
                    verified.baseItem(), true, verified.enchantments(),
                    verified.knownBuggedVariants(), inference, verified,
                    contradiction ? "Observed evidence now strongly disagrees with the verified canonical" : null);
        }
        if (inference == null) {
            return new CanonicalDecision(CanonicalStatus.DISCOVERING, CanonicalSource.NONE,
                    CanonicalConfidence.UNKNOWN, null, false, null, List.of(), null, null,
                    "No canonical evidence");
        }
        // Status and usability are decided separately. A MEDIUM inference under a HIGH minimum is
        // INFERRED yet has null effective enchantments.
        CanonicalStatus status = inference.confidence().usable()
                ? CanonicalStatus.INFERRED : CanonicalStatus.DISCOVERING;
        boolean usable = inference.canonicalEnchantments() != null
                && inference.confidence().atLeast(minimumConfidence);
        // The reason is picked by confidence alone. For example, MEDIUM against a HIGH minimum
        // gets the "below configured minimum" text, and AMBIGUOUS gets its own message.
        String reason = usable ? null : switch (inference.confidence()) {
            case AMBIGUOUS -> "Canonical variant ambiguous";
            case LOW, UNKNOWN -> "Insufficient canonical evidence";
            case MEDIUM, HIGH -> "Canonical confidence below configured minimum";
        };
        // Inferred decisions never carry known bugged variants; only verified references supply
        // them.
        return new CanonicalDecision(
                status, inferredSource, inference.confidence(), inference.baseItem(),
                inference.baseSpecific(), usable ? inference.canonicalEnchantments() : null,
                List.of(), inference, null, reason);
    }

    public CanonicalDecision needingReview(String reason) {
        // Only verified decisions can need review, and an existing reason is kept rather than
        // replaced by the new one.
        if (verified == null) return this;
        return new CanonicalDecision(
                CanonicalStatus.NEEDS_REVIEW, source, confidence, baseItem, baseSpecific,
                effectiveEnchantments, knownBuggedVariants, inference, verified,
                this.reason == null ? reason : this.reason);
    }

    public CanonicalDecision acknowledged() {
        // Applies only to NEEDS_REVIEW, returning to VERIFIED and clearing the reason.
        if (verified == null || status != CanonicalStatus.NEEDS_REVIEW) return this;
        return new CanonicalDecision(
                CanonicalStatus.VERIFIED, source, confidence, baseItem, baseSpecific,
                effectiveEnchantments, knownBuggedVariants, inference, verified, null);
    }
}
