/*
 * Assesses an observed special item against its resolved canonical definition with the
 * CanonicalClassifier; an unusable resolution gives UNKNOWN. The provenance is attached either way.
 */
package dev.sydetor.special;

import dev.sydetor.canonical.CanonicalClassifier;
import dev.sydetor.canonical.CanonicalConfidence;
import dev.sydetor.canonical.CanonicalDecision;
import dev.sydetor.market.MarketModels;

public final class EventItemConditionEvaluator {
    private EventItemConditionEvaluator() {
    }

    public static EventItemAssessment assess(CanonicalResolution resolution, SpecialItemObservation observation) {
        // Missing input returns a bare UNKNOWN with no provenance attached.
        if (resolution == null || observation == null) return CanonicalClassifier.unknown();
        CanonicalDecision decision = resolution.decision();
        // An absent or unusable decision also yields UNKNOWN, but unlike the null case it carries
        // the resolution's provenance. Otherwise the decision's base, effective enchantments and
        // bugged variants are compared with the observed id, base and enchantments.
        EventItemAssessment assessment = decision == null || !decision.usable() ? CanonicalClassifier.unknown()
                : CanonicalClassifier.classify(resolution.specialItemId(), decision.baseItem(),
                decision.effectiveEnchantments(), decision.knownBuggedVariants(),
                observation.identity().specialItemId(), observation.baseMinecraftItem(), observation.enchantments());
        return assessment.withProvenance(resolution.provenance());
    }

    /** Verified definitions are HIGH; inferred ones carry their inference confidence. */
    public static MarketModels.Confidence snapshotConfidence(EventItemAssessment assessment) {
        // A missing assessment or provenance, or an UNKNOWN condition, gives LOW.
        if (assessment == null || assessment.provenance() == null
                || assessment.condition() == EventItemCondition.UNKNOWN) return MarketModels.Confidence.LOW;
        // A verified status gives HIGH whatever confidence is recorded. An inferred confidence
        // maps HIGH to HIGH, MEDIUM to MEDIUM and anything else to LOW.
        if (assessment.provenance().status().verified()) return MarketModels.Confidence.HIGH;
        CanonicalConfidence confidence = assessment.provenance().confidence();
        return confidence == CanonicalConfidence.HIGH ? MarketModels.Confidence.HIGH
                : confidence == CanonicalConfidence.MEDIUM ? MarketModels.Confidence.MEDIUM : MarketModels.Confidence.LOW;
    }
}
