/*
 * Tests how CanonicalInferenceEngine turns held-copy evidence for one special item id into a base
 * item, canonical enchantments and a confidence tier. Each test builds samples with copies and
 * checks confidence, chosen enchantments and exact reason strings, so changing a threshold or
 * message text breaks these asserts.
 */
package dev.sydetor.canonical;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CanonicalInferenceEngineTest {
    private static final String SWORD = "minecraft:diamond_sword";
    private static final Map<String, Integer> SHARP = Map.of("minecraft:sharpness", 5);
    private static final Map<String, Integer> SMITE = Map.of("minecraft:smite", 5);
    private static final long HOUR = InferenceThresholds.HOUR;
    private final CanonicalInferenceEngine local = new CanonicalInferenceEngine(InferenceThresholds.localDefaults());

    @Test
    void confidenceFollowsTheTierMinimums() {
        // Eight copies seven hours apart span 49 hours from first to last sighting, past the
        // 24-hour minimum the next case misses.
        var spread = local.infer("event:blade", copies(SWORD, SHARP, 8, 7 * HOUR, "a"), Map.of()).getFirst();
        assertEquals(CanonicalConfidence.HIGH, spread.confidence(), "eight agreeing copies seen over two days");
        assertEquals(SHARP, spread.canonicalEnchantments());

        // One-hour steps give a 7-hour span, and the reason list must hold only that failed HIGH
        // check.
        var quick = local.infer("event:blade", copies(SWORD, SHARP, 8, HOUR, "a"), Map.of()).getFirst();
        assertEquals(CanonicalConfidence.MEDIUM, quick.confidence());
        assertEquals(List.of("Not HIGH: observation span hours 7.00 < 24.00"), quick.reasons());

        // On the server one reporter's twelve copies count 5 + sqrt(7), and two reporters are needed.
        var server = new CanonicalInferenceEngine(InferenceThresholds.serverDefaults())
                .infer("event:blade", copies(SWORD, SHARP, 12, HOUR, "a"), Map.of()).getFirst();
        assertEquals(5 + Math.sqrt(7), server.evidence().totalSupport(), 1e-9);
        assertEquals(CanonicalConfidence.LOW, server.confidence());
        assertTrue(server.reasons().contains("Insufficient evidence: distinct reporters 1.00 < 2.00"));
        // These calls pin damp down: counts up to the second argument count in full, the rest by
        // square root, capped by the third, so 12 over 3 gives 3 + sqrt(9) = 6, capped to 4, and 2
        // stays 2.
        assertEquals(4.0, CanonicalInferenceEngine.damp(12, 3, 4));
        assertEquals(6.0, CanonicalInferenceEngine.damp(12, 3, 100));
        assertEquals(2.0, CanonicalInferenceEngine.damp(2, 3, 100));
    }

    @Test
    void unrelatedRootsAndSplitBasesAreAmbiguous() {
        // Five Sharpness and five Smite copies from different holders tie with no shared
        // enchantment.
        var samples = new ArrayList<>(copies(SWORD, SHARP, 5, HOUR, "a"));
        samples.addAll(copies(SWORD, SMITE, 5, HOUR, "b"));
        var rivals = local.infer("event:blade", samples, Map.of()).getFirst();
        assertEquals(CanonicalConfidence.AMBIGUOUS, rivals.confidence());
        assertEquals("Competing unrelated root with 5.0 exact copies", rivals.reasons().getFirst());

        // Six diamond and four netherite copies: the majority base is kept, but 4 of 10 copies,
        // 40%, use another.
        var bases = new ArrayList<>(copies(SWORD, SHARP, 6, HOUR, "a"));
        bases.addAll(copies("minecraft:netherite_sword", SHARP, 4, HOUR, "b"));
        var split = local.infer("event:blade", bases, Map.of()).getFirst();
        assertEquals(SWORD, split.baseItem(), "the base with most support");
        assertEquals(CanonicalConfidence.AMBIGUOUS, split.confidence());
        assertEquals("Base item ambiguous: 40% of copies use another base", split.reasons().getFirst());
    }

    @Test
    void knownBugVariantsAreSetAside() {
        var bug = Map.of("minecraft:sharpness", 10);
        var samples = new ArrayList<>(copies(SWORD, bug, 5, HOUR, "a"));
        samples.addAll(copies(SWORD, SHARP, 4, HOUR, "b"));
        // Sharpness 10 is a known bug for the sword, so its five copies count only as bugged
        // support and the four real copies decide, at MEDIUM.
        var result = local.infer("event:blade", samples, Map.of(SWORD, List.of(bug))).getFirst();
        assertEquals(SHARP, result.canonicalEnchantments());
        assertEquals(CanonicalConfidence.MEDIUM, result.confidence());
        assertEquals(5.0, result.evidence().buggedSupport(), 1e-9);

        var onlyBugs = local.infer("event:blade", copies(SWORD, bug, 5, HOUR, "a"), Map.of(SWORD, List.of(bug))).getFirst();
        assertEquals(CanonicalConfidence.UNKNOWN, onlyBugs.confidence());
        assertNull(onlyBugs.canonicalEnchantments());
        // A blank item id, or null samples and bug map, yield an empty list.
        assertEquals(List.of(), local.infer(" ", samples, Map.of()));
        assertEquals(List.of(), local.infer("event:blade", null, null));
    }

    /** Held copies, one per holder, the i-th first seen at i steps. */
    private static List<EvidenceSample> copies(String base, Map<String, Integer> enchantments, int count, long step, String holder) {
        List<EvidenceSample> samples = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The index is appended to the holder, so every copy has its own holder while all
            // share the one source "local"; first and last seen are equal.
            samples.add(new EvidenceSample(base, enchantments, EvidenceSample.Kind.HOLDING, holder + i, null, Set.of("local"),
                    1_000_000L + i * step, 1_000_000L + i * step));
        }
        return samples;
    }
}
