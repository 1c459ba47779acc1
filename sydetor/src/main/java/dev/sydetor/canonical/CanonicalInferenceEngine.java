/*
 * Infers which enchantment set is the canonical form of a special item from observed copies, and
 * measures how well a given definition fits that evidence. Samples are first collapsed into
 * deduplicated copies and grouped into variants keyed by fingerprint. Each copy's weight is damped
 * when one reporter or one seller supplies many copies of the same variant. Inference ranks
 * candidate roots by how much variant support they explain, penalises unexplained support and
 * rewards early appearance. The score gap and evidence counts are then checked against the
 * configured thresholds to pick a confidence level. Items with a legacy base family are inferred
 * per base; other items use the base with the most support.
 */
package dev.sydetor.canonical;

import dev.sydetor.special.EnchantmentDiff;
import dev.sydetor.special.SpecialItemBaseVariants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The only field is the final thresholds, and each call builds fresh Variant objects, so the
 * bugged flag set during one inference does not carry into another call.
 */
public final class CanonicalInferenceEngine {
    /**
     * Every weight, minimum and cap read below comes from here; the constructor does not check it
     * for null.
     */
    private final InferenceThresholds thresholds;

    public CanonicalInferenceEngine(InferenceThresholds thresholds) {
        this.thresholds = thresholds;
    }

    public InferenceThresholds thresholds() {
        return thresholds;
    }

    /**
     * One deduplicated observation of a copy: variant holds the fingerprint, reporters is the
     * union over merged samples, lastSeen is never earlier than firstSeen, and weight stays 1
     * until aggregate replaces it with the damped value.
     */
    private record Copy(
            String variant, String base, Map<String, Integer> enchantments, EvidenceSample.Kind kind, String copyKey,
            String seller, Set<String> reporters, long firstSeen, long lastSeen, double weight) {
        /**
         * Records are immutable, so the damped weight is applied by building a new copy with every
         * other field unchanged.
         */
        Copy withWeight(double value) {
            return new Copy(
                    variant, base, enchantments, kind, copyKey, seller, reporters, firstSeen, lastSeen, value);
        }
    }

    /**
     * All copies sharing one fingerprint. support is the sum of the copies' damped weights, not
     * their count, so seven copies from one reporter may add less than seven.
     */
    private static final class Variant {
        final String fingerprint;
        final String base;
        final Map<String, Integer> enchantments;
        final List<Copy> copies = new ArrayList<>();
        double support;
        /**
         * Set by inferGroup for the group's base only; a variant on another base is always left
         * false there.
         */
        boolean bugged;

        Variant(String fingerprint, String base, Map<String, Integer> enchantments) {
            this.fingerprint = fingerprint;
            this.base = base;
            this.enchantments = enchantments;
        }

        /**
         * Returns 0 when there are no copies, but aggregate only creates a variant together with
         * its first copy.
         */
        long firstSeen() {
            return copies.stream().mapToLong(Copy::firstSeen).min().orElse(0L);
        }

        long lastSeen() {
            return copies.stream().mapToLong(Copy::lastSeen).max().orElse(0L);
        }
    }

    /**
     * Scoring of one candidate root. The relation fields sum the support of variants in each
     * relation to the root, and weights maps every variant to its explanation weight, where zero
     * or less means the root does not explain it.
     */
    private record Breakdown(
            Variant root, double exact, double descendant, double explained, double addition,
            double removal, double level, double mixed, double unexplained, double historicalShare,
            double score, boolean structuralRoot, Map<Variant, Double> weights) {}

    /**
     * Returns one result per base, in base-name order, for legacy-family items, or a single result
     * for other items. A blank id, or input with no usable sample, returns an empty list, and null
     * samples or bug lists are treated as empty.
     */
    public List<CanonicalInferenceResult> infer(
            String specialItemId,
            List<EvidenceSample> samples,
            Map<String, List<Map<String, Integer>>> knownBuggedByBase) {
        if (specialItemId == null || specialItemId.isBlank()) {
            return List.of();
        }
        Map<String, Variant> variants = aggregate(specialItemId, samples == null ? List.of() : samples);
        if (variants.isEmpty()) {
            return List.of();
        }
        Map<String, List<Map<String, Integer>>> bugged =
                knownBuggedByBase == null ? Map.of() : knownBuggedByBase;
        List<CanonicalInferenceResult> results = new ArrayList<>();
        // For a family item each base is judged on its own variants only, so other-base support
        // and base ambiguity are zero inside those groups.
        if (SpecialItemBaseVariants.family(specialItemId).isPresent()) {
            Set<String> bases = new TreeSet<>();
            variants.values().forEach(variant -> bases.add(variant.base));
            for (String base : bases) {
                List<Variant> group = variants.values().stream()
                        .filter(v -> v.base.equals(base)).toList();
                // A base outside the configured family still produces a result, marked unknown,
                // rather than being dropped.
                if (SpecialItemBaseVariants.known(specialItemId, base).isEmpty()) {
                    results.add(CanonicalInferenceResult.unknown(
                            specialItemId, base, true,
                            "Base item is not part of the configured legacy family"));
                    continue;
                }
                results.add(inferGroup(
                        specialItemId, base, true, group,
                        bugged.getOrDefault(base, List.of())));
            }
        } else {
            // Every variant is passed in, so support on other bases feeds base ambiguity and can
            // make the result AMBIGUOUS.
            String dominant = dominantBase(variants);
            results.add(inferGroup(
                    specialItemId, dominant, false, List.copyOf(variants.values()),
                    bugged.getOrDefault(dominant, List.of())));
        }
        return List.copyOf(results);
    }

    /**
     * Measures how the evidence fits a given definition for one base, counting raw copies rather
     * than damped support in every tally except unknown-seller listings. Each variant of the base
     * falls into exactly one of bugged, exact, descendant, other explained or unexplained, and
     * variants that are neither exact nor bugged are also grouped by their diff into
     * modifications.
     */
    public DefinitionEvidence assess(
            String specialItemId,
            List<EvidenceSample> samples,
            String base,
            Map<String, Integer> canonical,
            List<Map<String, Integer>> knownBugged) {
        // Normalised before the null check so even the empty evidence carries the definition in
        // the form used for comparison.
        Map<String, Integer> definition = VariantKeys.normalize(canonical);
        if (specialItemId == null || base == null) {
            return DefinitionEvidence.empty(base, definition);
        }
        Map<String, Variant> variants =
                aggregate(specialItemId, samples == null ? List.of() : samples);
        boolean family = SpecialItemBaseVariants.family(specialItemId).isPresent();
        Set<Map<String, Integer>> bugs = new HashSet<>();
        if (knownBugged != null) {
            knownBugged.forEach(b -> {
                if (b != null) {
                    bugs.add(VariantKeys.normalize(b));
                }
            });
        }
        int copies = 0;
        int exact = 0;
        int descendant = 0;
        int otherExplained = 0;
        int unexplained = 0;
        int bugged = 0;
        int otherBase = 0;
        Set<String> sellers = new TreeSet<>();
        Set<String> holders = new TreeSet<>();
        Set<String> reporters = new TreeSet<>();
        double unknownSellerListings = 0;
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        Map<String, DefinitionEvidence.Modification> modifications = new LinkedHashMap<>();
        // For family items other bases are skipped without being counted, matching infer, where
        // each base is judged alone.
        for (Variant variant : variants.values()) {
            if (!variant.base.equals(base)) {
                if (!family) {
                    otherBase += variant.copies.size();
                }
                continue;
            }
            int n = variant.copies.size();
            copies += n;
            // Sources and the time range include bugged and exact copies too, because this loop
            // runs before those checks.
            for (Copy copy : variant.copies) {
                reporters.addAll(copy.reporters());
                // Holdings count once per copy key and listings once per lower-cased seller; a
                // listing without a seller adds its damped weight instead, scaled later by the
                // unknown-seller factor.
                if (copy.kind() == EvidenceSample.Kind.HOLDING) {
                    holders.add(copy.copyKey());
                } else if (copy.seller() != null) {
                    sellers.add(copy.seller().toLowerCase(Locale.ROOT));
                } else {
                    unknownSellerListings += copy.weight();
                }
                first = Math.min(first, copy.firstSeen());
                last = Math.max(last, copy.lastSeen());
            }
            // A bug matches only by equality of normalised enchantment maps, so a bug entry with
            // different levels does not match.
            if (bugs.contains(variant.enchantments)) {
                bugged += n;
                continue;
            }
            VariantComparison comparison = VariantComparison.compare(
                    base, definition, variant.base, variant.enchantments);
            if (comparison.relation() == VariantRelation.EXACT) {
                exact += n;
                continue;
            } else if (descends(comparison)) {
                descendant += n;
            } else if (weight(comparison, false) > 0) {
                otherExplained += n;
            } else {
                unexplained += n;
            }
            EnchantmentDiff diff = comparison.diff();
            List<String> added = diff.added().entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).toList();
            List<String> removed = diff.removed().entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).toList();
            List<String> changed = diff.changed().entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue().canonical()
                            + ">" + e.getValue().current()).toList();
            // Variants with the same added, removed and changed lists merge into one modification
            // whose copies add up; for example two variants each adding a=2, with 3 and 2 copies,
            // become one entry with 5 copies.
            String key = added + "|" + removed + "|" + changed;
            DefinitionEvidence.Modification previous = modifications.get(key);
            modifications.put(key, new DefinitionEvidence.Modification(
                    added, removed, changed, comparison.relation().name(),
                    (previous == null ? 0 : previous.copies()) + n));
        }
        // Keeps the eight most frequent modifications, with ties ordered by their text so the
        // result is deterministic.
        List<DefinitionEvidence.Modification> top = modifications.values().stream()
                .sorted(Comparator.<DefinitionEvidence.Modification>comparingInt(
                                DefinitionEvidence.Modification::copies).reversed()
                        .thenComparing(m -> m.added() + "|" + m.removed() + "|" + m.changed()))
                .limit(8)
                .toList();
        // Each named seller and holder counts once; for example 3 sellers, 2 holders and
        // unknown-seller listings weighing 4 with a factor of 0.25 give a diversity of 6.
        double diversity = sellers.size() + holders.size()
                + unknownSellerListings * thresholds.unknownSellerDiversityWeight();
        // Without any copy on the base the sentinels remain, so both times are reported as 0.
        return new DefinitionEvidence(
                base, definition, copies, exact, descendant, otherExplained, unexplained, bugged,
                otherBase, sellers.size(), reporters.size(), holders.size(), diversity,
                first == Long.MAX_VALUE ? 0 : first,
                last == Long.MIN_VALUE ? 0 : last,
                top);
    }

    /**
     * Sums support per base and picks the largest. On a tie the reversed key order makes max
     * choose the alphabetically first base. infer returns early when there are no variants, so
     * orElseThrow does not fire from there.
     */
    private static String dominantBase(Map<String, Variant> variants) {
        Map<String, Double> byBase = new TreeMap<>();
        variants.values().forEach(v -> byBase.merge(v.base, v.support, Double::sum));
        return byBase.entrySet().stream()
                .max(Map.Entry.<String, Double>comparingByValue()
                        .thenComparing(Map.Entry.comparingByKey(Comparator.reverseOrder())))
                .orElseThrow()
                .getKey();
    }

    /**
     * Turns samples into weighted variants in three passes: deduplicate copies, count copies per
     * reporter and per seller within each variant, then damp and attach weights. Samples missing a
     * base, enchantments, copy key or kind are dropped.
     */
    private Map<String, Variant> aggregate(String id, List<EvidenceSample> samples) {
        Map<String, Copy> copies = new LinkedHashMap<>();
        for (EvidenceSample sample : samples) {
            if (sample == null || sample.baseItem() == null || sample.enchantments() == null
                    || sample.copyKey() == null || sample.kind() == null) {
                continue;
            }
            Map<String, Integer> enchantments =
                    VariantKeys.normalize(sample.enchantments());
            String fingerprint = VariantKeys.inferenceVariantFingerprint(
                    id, sample.baseItem(), enchantments);
            Set<String> reporters = new TreeSet<>(
                    sample.reporters() == null ? Set.<String>of() : sample.reporters());
            // A lastSeen earlier than firstSeen is raised to firstSeen so spans are never
            // negative.
            Copy next = new Copy(
                    fingerprint, sample.baseItem(), enchantments, sample.kind(),
                    sample.copyKey(), blankToNull(sample.sellerKey()), reporters,
                    sample.firstSeen(), Math.max(sample.firstSeen(), sample.lastSeen()), 1);
            // The same copy key under the same fingerprint is one copy: reporters are united, the
            // first known seller is kept, the time range is widened, and kind comes from the first
            // sample. The same copy key with different enchantments stays a separate copy.
            copies.merge(fingerprint + "\0" + sample.copyKey(), next, (a, b) -> {
                Set<String> merged = new TreeSet<>(a.reporters());
                merged.addAll(b.reporters());
                return new Copy(
                        a.variant(), a.base(), a.enchantments(), a.kind(), a.copyKey(),
                        a.seller() != null ? a.seller() : b.seller(), merged,
                        Math.min(a.firstSeen(), b.firstSeen()),
                        Math.max(a.lastSeen(), b.lastSeen()), 1);
            });
        }
        // Only copies with at most one reporter count toward the single-reporter damping, so a
        // copy confirmed by two reporters is never damped on that ground.
        Map<String, Integer> perReporter = new HashMap<>();
        Map<String, Integer> perSeller = new HashMap<>();
        for (Copy copy : copies.values()) {
            if (copy.reporters().size() <= 1) {
                perReporter.merge(reporterKey(copy), 1, Integer::sum);
            }
            if (copy.seller() != null) {
                perSeller.merge(sellerKey(copy), 1, Integer::sum);
            }
        }
        Map<String, Variant> variants = new TreeMap<>();
        for (Copy copy : copies.values()) {
            double weight = 1.0;
            if (copy.reporters().size() <= 1) {
                // The count exists because the previous loop merged this key for every copy
                // meeting the same condition. Example: if full copies were 3, the cap above 5, and
                // one reporter supplied 7 copies of a variant, damp gives 3 + 2 = 5 and each copy
                // weighs 5/7, about 0.71.
                int count = perReporter.get(reporterKey(copy));
                weight = Math.min(weight, damp(
                        count, thresholds.singleReporterFullCopies(),
                        thresholds.maxSingleReporterCopiesPerVariant()) / count);
            }
            // Seller damping has no cap below Integer.MAX_VALUE, and the smaller of the two
            // weights wins, so a copy is limited by whichever source repeats more.
            if (copy.seller() != null) {
                int count = perSeller.get(sellerKey(copy));
                weight = Math.min(weight, damp(count,
                        thresholds.sameSellerFullCopies(), Integer.MAX_VALUE) / count);
            }
            // Variants live in a TreeMap, so later loops visit them in fingerprint order.
            Variant variant = variants.computeIfAbsent(copy.variant(),
                    ignored -> new Variant(copy.variant(), copy.base(), copy.enchantments()));
            variant.copies.add(copy.withWeight(weight));
            variant.support += weight;
        }
        return variants;
    }

    /**
     * Counts up to full pass unchanged, beyond that only the square root of the excess is added,
     * and the result never exceeds cap; for example n = 12 and full = 3 give 3 + 3 = 6, reduced to
     * 4 if cap is 4. Callers divide by n to get a per-copy weight.
     */
    static double damp(int n, int full, int cap) {
        double value = n <= full ? n : full + Math.sqrt((double) n - full);
        return Math.min(value, cap);
    }

    /**
     * Reporters is a TreeSet, so the first element is the alphabetically smallest; copies with no
     * reporter share the placeholder and are damped together within their variant.
     */
    private static String reporterKey(Copy copy) {
        return copy.variant() + "\0" + firstOr(copy.reporters());
    }

    /**
     * Seller names compare case-insensitively and only within one variant; callers reach this only
     * for copies with a seller.
     */
    private static String sellerKey(Copy copy) {
        return copy.variant() + "\0" + copy.seller().toLowerCase(Locale.ROOT);
    }

    /**
     * Ranks candidate roots among the non-bugged variants on base and turns the best one's
     * breakdown into evidence and a confidence level. Variants on other bases count only toward
     * base ambiguity and the support list.
     */
    private CanonicalInferenceResult inferGroup(
            String id, String base, boolean baseSpecific, List<Variant> all,
            List<Map<String, Integer>> knownBugged) {
        Set<Map<String, Integer>> bugged = new HashSet<>();
        knownBugged.forEach(b -> {
            if (b != null) {
                bugged.add(VariantKeys.normalize(b));
            }
        });
        for (Variant variant : all) {
            // Only variants on this base can be flagged, so a bug entry never marks a variant of
            // another base.
            variant.bugged = variant.base.equals(base) && bugged.contains(variant.enchantments);
        }
        List<Variant> inBase = all.stream()
                .filter(v -> v.base.equals(base) && !v.bugged).toList();
        double buggedSupport = all.stream()
                .filter(v -> v.bugged).mapToDouble(v -> v.support).sum();
        double total = inBase.stream().mapToDouble(v -> v.support).sum();
        double otherBase = all.stream()
                .filter(v -> !v.base.equals(base)).mapToDouble(v -> v.support).sum();
        // Share of all support that sits on another base; for example 30 here and 10 elsewhere
        // give 0.25, and zero support overall gives 0.
        double baseAmbiguity = total + otherBase <= 0 ? 0 : otherBase / (total + otherBase);
        // Bugged variants are already excluded from total, so a group made only of known bugs ends
        // here.
        if (total <= 0) {
            return CanonicalInferenceResult.unknown(
                    id, base, baseSpecific, "No evidence apart from known bug variants");
        }
        long earliest = inBase.stream().mapToLong(Variant::firstSeen).min().orElse(0);
        long latest = inBase.stream().mapToLong(Variant::lastSeen).max().orElse(earliest);
        // The early window is a fraction of the observed span but never shorter than the minimum;
        // for example a 100-hour span with fraction 0.1 and a 24-hour minimum gives 24 hours.
        long window = Math.max(thresholds.historicalWindowMinMillis(),
                (long) ((latest - earliest) * thresholds.historicalWindowSpanFraction()));
        // Total weight of copies first seen inside that window; each candidate's historical share
        // is its own early weight divided by this sum.
        double earlySupport = inBase.stream()
                .flatMap(v -> v.copies.stream())
                .filter(c -> c.firstSeen() <= earliest + window)
                .mapToDouble(Copy::weight).sum();
        List<Breakdown> ranked = new ArrayList<>();
        for (Variant candidate : inBase) {
            // A variant qualifies by its own share of support or by being a structural root; any
            // other variant is never ranked and so can never be chosen.
            boolean frequent = candidate.support / total >= thresholds.minCandidateExactShare();
            boolean structural = structuralRoot(candidate, inBase, total);
            if (!frequent && !structural) {
                continue;
            }
            ranked.add(breakdown(
                    candidate, inBase, total, earliest + window, earlySupport, structural));
        }
        // Ties on score fall to more exact support, then fewer enchantments, then fingerprint, so
        // the ranking is deterministic.
        ranked.sort(Comparator.<Breakdown>comparingDouble(Breakdown::score).reversed()
                .thenComparing(Comparator.<Breakdown>comparingDouble(Breakdown::exact).reversed())
                .thenComparingInt(b -> b.root().enchantments.size())
                .thenComparing(b -> b.root().fingerprint));
        // Reached when every variant is below the candidate share and none is a structural root.
        if (ranked.isEmpty()) {
            return CanonicalInferenceResult.unknown(
                    id, base, baseSpecific, "No variant has enough exact support to be a candidate");
        }
        Breakdown best = ranked.getFirst();
        Breakdown second = ranked.size() > 1 ? ranked.get(1) : null;
        // Relative lead over the runner-up, clamped to 0..1; for example scores 10 and 7 give 0.3.
        // With no runner-up, or a best score of zero or less, the gap counts as 1.
        double gap = second == null || best.score() <= 0 ? 1
                : Math.clamp((best.score() - second.score()) / best.score(), 0, 1);
        // The competitor is the highest-ranked other candidate that the best root does not explain
        // at all and whose exact support reaches the larger of the medium exact minimum and the
        // configured share of the best's exact support.
        Breakdown competitor = ranked.stream()
                .skip(1)
                .filter(b -> best.weights().getOrDefault(b.root(), 0.0) <= 0)
                .filter(b -> b.exact() >= Math.max(thresholds.mediumMinExactSupport(),
                        thresholds.competingRootExactShare() * best.exact()))
                .findFirst().orElse(null);
        Set<String> sellers = new TreeSet<>();
        Set<String> holders = new TreeSet<>();
        Set<String> reporters = new TreeSet<>();
        double unknownSellerListings = 0;
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        int distinctCopies = 0;
        // Source and time statistics cover only variants the best root explains with positive
        // weight; distinctCopies counts their copies without weighting.
        for (Variant variant : inBase) {
            if (best.weights().getOrDefault(variant, 0.0) <= 0) {
                continue;
            }
            for (Copy copy : variant.copies) {
                distinctCopies++;
                reporters.addAll(copy.reporters());
                if (copy.kind() == EvidenceSample.Kind.HOLDING) {
                    holders.add(copy.copyKey());
                } else if (copy.seller() != null) {
                    sellers.add(copy.seller().toLowerCase(Locale.ROOT));
                } else {
                    unknownSellerListings += copy.weight();
                }
                first = Math.min(first, copy.firstSeen());
                last = Math.max(last, copy.lastSeen());
            }
        }
        double diversity = sellers.size() + holders.size()
                + unknownSellerListings * thresholds.unknownSellerDiversityWeight();
        long span = first == Long.MAX_VALUE ? 0 : last - first;
        // Counts variants the best root leaves unexplained whose own share of support reaches the
        // contradiction threshold.
        int contradictory = (int) inBase.stream()
                .filter(v -> best.weights().getOrDefault(v, 0.0) <= 0)
                .filter(v -> v.support / total >= thresholds.contradictoryVariantMinShare())
                .count();
        CanonicalInferenceResult.Evidence evidence = new CanonicalInferenceResult.Evidence(
                distinctCopies, total, best.exact(), best.descendant(), best.explained(),
                best.explained() / total, best.addition(), best.removal(), best.level(),
                best.mixed(), best.unexplained(), sellers.size(), holders.size(),
                reporters.size(), diversity, gap, baseAmbiguity,
                first == Long.MAX_VALUE ? 0 : first, last == Long.MIN_VALUE ? 0 : last,
                inBase.size(), contradictory, buggedSupport, best.score());
        List<String> reasons = new ArrayList<>();
        CanonicalConfidence confidence;
        // The three AMBIGUOUS checks run in this order and only the first that applies adds a
        // reason; threshold failures are evaluated only when none applies.
        if (baseAmbiguity > thresholds.mediumMaxBaseAmbiguity()) {
            confidence = CanonicalConfidence.AMBIGUOUS;
            reasons.add(String.format(Locale.ROOT,
                    "Base item ambiguous: %.0f%% of copies use another base",
                    baseAmbiguity * 100));
        } else if (competitor != null) {
            confidence = CanonicalConfidence.AMBIGUOUS;
            reasons.add(String.format(Locale.ROOT,
                    "Competing unrelated root with %.1f exact copies", competitor.exact()));
        } else if (second != null && gap < thresholds.mediumMinGap()
                && total >= thresholds.mediumMinExplainedSupport()) {
            confidence = CanonicalConfidence.AMBIGUOUS;
            reasons.add(String.format(Locale.ROOT,
                    "Competing canonical candidates (score gap %.0f%%)", gap * 100));
        } else {
            List<String> high = failures(evidence, span, true);
            List<String> medium = failures(evidence, span, false);
            // HIGH needs no high-tier failures, MEDIUM needs no medium-tier failures, and anything
            // else is LOW; only the tier just missed is explained in the reasons.
            confidence = high.isEmpty()
                    ? CanonicalConfidence.HIGH
                    : (medium.isEmpty()
                    ? CanonicalConfidence.MEDIUM
                    : CanonicalConfidence.LOW);
            if (confidence == CanonicalConfidence.MEDIUM) {
                high.forEach(r -> reasons.add("Not HIGH: " + r));
            }
            if (confidence == CanonicalConfidence.LOW) {
                medium.forEach(r -> reasons.add("Insufficient evidence: " + r));
            }
        }
        // Added for any confidence level when the winner qualified only structurally and not by
        // its own share.
        if (best.structuralRoot()
                && best.root().support / total < thresholds.minCandidateExactShare()) {
            reasons.add("Leading candidate is a rare structural root (common ancestor of diverging variants)");
        }
        // Up to five candidates are reported, in ranking order.
        List<CanonicalInferenceResult.Candidate> candidates = ranked.stream()
                .limit(5)
                .map(b -> new CanonicalInferenceResult.Candidate(
                        b.root().base, b.root().enchantments, b.exact(), b.explained(),
                        b.score(), b.historicalShare(), b.structuralRoot()))
                .toList();
        // Lists every variant passed in, including bugged and other-base ones, largest support
        // first, each with its relation to the chosen root.
        List<CanonicalInferenceResult.VariantSupport> supports = all.stream()
                .sorted(Comparator.<Variant>comparingDouble(v -> v.support).reversed()
                        .thenComparing(v -> v.fingerprint))
                .map(v -> new CanonicalInferenceResult.VariantSupport(
                        v.fingerprint, v.base, v.enchantments, v.support, v.copies.size(),
                        (int) v.copies.stream().map(Copy::seller).filter(Objects::nonNull)
                                .distinct().count(),
                        (int) v.copies.stream().flatMap(c -> c.reporters().stream())
                                .distinct().count(), v.firstSeen(), v.lastSeen(), v.bugged,
                        VariantComparison.compare(base, best.root().enchantments, v.base,
                                v.enchantments).relation()))
                .toList();
        return new CanonicalInferenceResult(
                id, base, baseSpecific, confidence, best.root().enchantments, evidence,
                candidates, supports, List.copyOf(reasons));
    }

    // A root with enough support of its own still qualifies as a candidate when at least two direct
    // descendants add enchantments that have nothing in common and together carry enough of the support.
    private boolean structuralRoot(
            Variant root, List<Variant> variants, double total) {
        // The root needs a minimum support of its own before its descendants are considered.
        if (root.support < thresholds.structuralRootMinExactSupport()) {
            return false;
        }
        // Descendants are all variants whose relation to the root is ADDED, however many
        // enchantments they add.
        List<Variant> descendants = variants.stream()
                .filter(v -> v != root)
                .filter(v -> VariantComparison.compare(
                        root.base, root.enchantments, v.base, v.enchantments)
                        .relation() == VariantRelation.ADDED)
                .toList();
        if (descendants.size() < 2) {
            return false;
        }
        double support = descendants.stream().mapToDouble(v -> v.support).sum();
        // Example: root {a} with descendants {a,b} and {a,c} has no common addition and qualifies
        // if their combined share meets the threshold; descendants {a,b} and {a,b,c} share b, so
        // it does not.
        return commonAdditions(root, descendants).isEmpty()
                && support / total >= thresholds.structuralRootMinDescendantShare();
    }

    /**
     * Intersects the enchantment keys each descendant has beyond the root's keys, ignoring levels.
     * For root {a} and descendants {a,b,c} and {a,b,d} the result is {b}; an empty list gives an
     * empty set.
     */
    private static Set<String> commonAdditions(Variant root, List<Variant> descendants) {
        Set<String> common = null;
        for (Variant variant : descendants) {
            Set<String> added = new TreeSet<>(variant.enchantments.keySet());
            added.removeAll(root.enchantments.keySet());
            if (common == null) {
                common = added;
            } else {
                common.retainAll(added);
            }
        }
        return common == null ? Set.of() : common;
    }

    /**
     * Scores one candidate root against every variant of the group, itself included, as weighted
     * explained support minus a penalty on unexplained support plus a bonus for early appearance.
     */
    private Breakdown breakdown(
            Variant root, List<Variant> variants, double total, long earlyCutoff,
            double earlySupport, boolean structural) {
        // If all additions share some enchantment and together outweigh the root, the root is likely a
        // stripped copy, so additions get the stripped-root weight.
        List<Variant> additions = variants.stream()
                .filter(v -> v != root)
                .filter(v -> VariantComparison.compare(
                        root.base, root.enchantments, v.base, v.enchantments)
                        .relation() == VariantRelation.ADDED)
                .toList();
        // Stripped only if at least one addition exists, some key is added by all of them, and
        // their combined support exceeds the root's; the flag changes only the weight given to
        // ADDED variants.
        boolean strippedRoot = !additions.isEmpty()
                && !commonAdditions(root, additions).isEmpty()
                && additions.stream().mapToDouble(v -> v.support).sum() > root.support;
        double exact = 0;
        double descendant = 0;
        double explained = 0;
        double addition = 0;
        double removal = 0;
        double level = 0;
        double mixed = 0;
        double unexplained = 0;
        double weighted = 0;
        Map<Variant, Double> weights = new HashMap<>();
        for (Variant variant : variants) {
            VariantComparison comparison = VariantComparison.compare(
                    root.base, root.enchantments, variant.base, variant.enchantments);
            // A weight of zero or less marks the variant unexplained, and such variants are left
            // out of every relation sum.
            double weight = weight(comparison, strippedRoot);
            weights.put(variant, weight);
            if (weight <= 0) {
                unexplained += variant.support;
                continue;
            }
            explained += variant.support;
            weighted += weight * variant.support;
            // Descendant support overlaps the relation sums; an ADDED variant counts in both
            // descendant and addition.
            if (descends(comparison)) {
                descendant += variant.support;
            }
            switch (comparison.relation()) {
                case EXACT -> exact += variant.support;
                case ADDED -> addition += variant.support;
                case REMOVED -> removal += variant.support;
                case LEVEL_CHANGED -> level += variant.support;
                case MIXED -> mixed += variant.support;
                default -> {}
            }
        }
        // Only the root's own copies count toward its early weight, not the copies of variants it
        // explains.
        double early = root.copies.stream()
                .filter(c -> c.firstSeen() <= earlyCutoff).mapToDouble(Copy::weight).sum();
        double historicalShare = earlySupport <= 0 ? 0 : early / earlySupport;
        // Example: weighted 12, unexplained 2 with penalty 1, total 20, bonus weight 0.5 and
        // historical share 0.4 give 12 - 2 + 4 = 14.
        double score = weighted - thresholds.unexplainedPenalty() * unexplained
                + thresholds.historicalBonusWeight() * total * historicalShare;
        return new Breakdown(
                root, exact, descendant, explained, addition, removal, level, mixed,
                unexplained, historicalShare, score, structural, weights);
    }

    /**
     * A variant descends when it only adds enchantments or raises levels; any removal, a
     * downgrade, or an exact match does not count.
     */
    private static boolean descends(VariantComparison comparison) {
        return switch (comparison.relation()) {
            case EXACT -> false;
            case ADDED -> true;
            case LEVEL_CHANGED, MIXED -> comparison.diff().removed().isEmpty()
                    && comparison.levelChangesAreUpgrades();
            default -> false;
        };
    }

    /**
     * Exact scores 1, each other relation gets its configured weight only while its diff stays
     * within the configured size limits and otherwise 0, and a different base is never explained.
     */
    double weight(VariantComparison comparison, boolean strippedRoot) {
        EnchantmentDiff diff = comparison.diff();
        return switch (comparison.relation()) {
            case EXACT -> 1;
            case ADDED -> diff.added().size() > thresholds.maxAddedEnchantments() ? 0
                    : (strippedRoot ? thresholds.strippedRootAdditionWeight() : thresholds.additionWeight());
            case REMOVED -> diff.removed().size() <= thresholds.maxRemovedEnchantments() ? thresholds.removalWeight() : 0;
            case LEVEL_CHANGED -> diff.changed().size() > thresholds.maxChangedLevels()
                    ? 0
                    : (comparison.levelChangesAreUpgrades()
                    ? thresholds.levelUpgradeWeight()
                    : thresholds.levelDowngradeWeight());
            // MIXED is accepted only as upgrade-style drift: nothing removed, all level changes
            // upgrades, and additions and level changes each within their limits.
            case MIXED -> diff.removed().isEmpty() && comparison.levelChangesAreUpgrades()
                    && diff.added().size() <= thresholds.maxAddedEnchantments()
                    && diff.changed().size() <= thresholds.maxChangedLevels()
                    ? thresholds.mixedUpgradeWeight() : 0;
            case DIFFERENT_BASE -> 0;
        };
    }

    /**
     * Collects every threshold the evidence misses for the chosen tier, so the reasons can name
     * all of them; an empty list means the tier is met.
     */
    private List<String> failures(CanonicalInferenceResult.Evidence e, long span, boolean high) {
        List<String> failed = new ArrayList<>();
        check(failed, "exact support", e.exactSupport(),
                high ? thresholds.highMinExactSupport() : thresholds.mediumMinExactSupport());
        check(failed, "explained support", e.explainedSupport(),
                high ? thresholds.highMinExplainedSupport() : thresholds.mediumMinExplainedSupport());
        check(failed, "explained fraction", e.explainedFraction(),
                high ? thresholds.highMinExplainedFraction() : thresholds.mediumMinExplainedFraction());
        check(failed, "gap to second candidate", e.gapToSecond(),
                high ? thresholds.highMinGap() : thresholds.mediumMinGap());
        check(failed, "source diversity", e.diversity(),
                high ? thresholds.highMinDiversity() : thresholds.mediumMinDiversity());
        check(failed, "distinct reporters", e.distinctReporters(),
                high ? thresholds.highMinReporters() : thresholds.mediumMinReporters());
        // Both span and its minimum are converted from milliseconds to hours, so the comparison is
        // unchanged and the message reads in hours.
        check(failed, "observation span hours", span / (double) InferenceThresholds.HOUR,
                (high ? thresholds.highMinSpanMillis() : thresholds.mediumMinSpanMillis()) / (double) InferenceThresholds.HOUR);
        double maxAmbiguity = high ? thresholds.highMaxBaseAmbiguity() : thresholds.mediumMaxBaseAmbiguity();
        if (e.baseAmbiguity() > maxAmbiguity) {
            failed.add(String.format(Locale.ROOT, "base ambiguity %.2f > %.2f",
                    e.baseAmbiguity(), maxAmbiguity));
        }
        return failed;
    }

    /**
     * The 1e-9 tolerance lets a value equal to the minimum up to floating-point rounding pass.
     */
    private static void check(List<String> failed, String label, double actual, double minimum) {
        if (actual + 1.0e-9 < minimum) {
            failed.add(String.format(Locale.ROOT, "%s %.2f < %.2f", label, actual, minimum));
        }
    }

    /**
     * Returns the first element in iteration order, the smallest for a TreeSet, or the placeholder
     * when the set is empty.
     */
    private static String firstOr(Set<String> values) {
        return values.isEmpty() ? "?" : values.iterator().next();
    }

    /**
     * Blank seller keys become null so those listings count as unknown sellers rather than as one
     * named seller.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
