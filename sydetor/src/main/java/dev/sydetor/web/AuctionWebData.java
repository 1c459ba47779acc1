/*
 * Builds one nested map of market and special-item data, made of Maps, Lists and model objects.
 * Listings are sorted newest first, grouped by snapshot fingerprint into per-fingerprint
 * statistics and price history, and their positive prices are gathered under a
 * definitionId|variantFingerprint key. Each special item id from the discovered registry, the
 * approved canonical definitions or the pending entries then gets a row. A row holds per-variant
 * rows that combine condition assessment, canonical resolution, price samples and a market value
 * taken from the fingerprint statistics. Summary counts and the raw market collections are added
 * last, in insertion order.
 */
package dev.sydetor.web;

import dev.sydetor.market.MarketModels;
import dev.sydetor.market.MarketService;
import dev.sydetor.market.MarketStatistics;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.CanonicalResolution;
import dev.sydetor.special.CanonicalSpecialItemDefinition;
import dev.sydetor.special.ConditionEligibleItems;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.DynamicSpecialItemState;
import dev.sydetor.special.EventItemAssessment;
import dev.sydetor.special.EventItemCondition;
import dev.sydetor.special.EventItemConditionEvaluator;
import dev.sydetor.special.ObservedVariant;
import dev.sydetor.special.SpecialItemBaseVariants;
import dev.sydetor.special.SpecialItemIdentityExtractor;
import dev.sydetor.special.SpecialItemObservation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class AuctionWebData {
    /**
     * Only static members; not meant to be instantiated.
     */
    private AuctionWebData() {}

    public static Map<String, Object> snapshot(
        MarketService market,
        DiscoveredSpecialItemRegistry discovered,
        CanonicalEventItemRepository canonical
    ) {
        // Drops null listings and listings without a snapshot, and sorts newest first, so each
        // group and history list below is also newest first.
        List<MarketModels.AuctionListing> listings = market.observations().stream()
            .filter(item -> item != null && item.itemSnapshot() != null)
            .sorted(Comparator.comparingLong(MarketModels.AuctionListing::observedAt).reversed())
            .toList();
        // TreeMaps keep fingerprint keys sorted in the output.
        Map<String, MarketModels.MarketStats> stats = new TreeMap<>();
        Map<String, List<MarketModels.AuctionListing>> byFingerprint = new TreeMap<>();
        Map<String, List<Map<String, Object>>> history = new TreeMap<>();
        Map<String, List<Long>> variantPrices = new TreeMap<>();
        for (MarketModels.AuctionListing listing : listings) {
            String key = listing.itemSnapshot().fingerprint();
            // A listing without a fingerprint is left out of the stats, history and variant
            // prices, but still counts in listings and listingCount.
            if (key == null) continue;
            byFingerprint.computeIfAbsent(key, ignored -> new ArrayList<>()).add(listing);
            // Only positive prices count as history samples.
            if (listing.price() != null && listing.price() > 0L) {
                history.computeIfAbsent(key, ignored -> new ArrayList<>()).add(Map.of(
                    "observedAt", listing.observedAt(),
                    "price", listing.price()
                ));
            }
            // The key is definitionId + "|" + variantFingerprint, matched later by id + "|" +
            // variant.fingerprint().
            if (listing.price() != null && listing.price() > 0L
                && listing.itemSnapshot().eventItem() != null
                && listing.itemSnapshot().customMetadata() != null) {
                String variant = listing.itemSnapshot().customMetadata().get("variantFingerprint");
                if (variant != null) {
                    variantPrices.computeIfAbsent(
                        listing.itemSnapshot().eventItem().definitionId() + "|" + variant,
                        ignored -> new ArrayList<>()
                    ).add(listing.price());
                }
            }
        }
        // Taken once, so every fingerprint's statistics share the same reference time.
        long now = System.currentTimeMillis();
        byFingerprint.forEach((fingerprint, group) -> stats.put(
            fingerprint,
            MarketStatistics.calculate(fingerprint, group,
                market.visibleIds(), market.completedSales(), now,
                market.saleWindowDays())
        ));
        // A sorted union of all three sources; the set removes duplicates, so an id known to
        // several sources gets one row.
        Set<String> ids = new TreeSet<>(discovered.all().keySet());
        canonical.allApproved().values().forEach(approved -> ids.add(approved.specialItemId()));
        ids.addAll(canonical.allPending().keySet());
        List<Map<String, Object>> specialItems = new ArrayList<>();
        for (String id : ids) {
            // Ids known only from canonical data have no entry, and so no variant rows.
            DiscoveredSpecialItemRegistry.Entry entry = discovered.get(id).orElse(null);
            CanonicalSpecialItemDefinition definition = canonical.findFull(id).orElse(null);
            List<Map<String, Object>> variants = new ArrayList<>();
            if (entry != null) {
                for (ObservedVariant variant : entry.observedVariants()) {
                    // Rebuilds an observation from the stored variant so the condition evaluator
                    // can assess it.
                    SpecialItemObservation observation = new SpecialItemObservation(
                        SpecialItemIdentityExtractor.fromRawValue(id),
                        variant.baseMinecraftItem(),
                        entry.displayName(),
                        variant.enchantments(),
                        variant.intrinsicLore(),
                        variant.relevantComponents(),
                        variant.attributes(),
                        variant.customName(),
                        variant.itemModel()
                    );
                    // The per-base definition for this variant, unlike the per-id definition
                    // fetched above.
                    CanonicalSpecialItemDefinition variantDefinition = canonical.findFull(id, variant.baseMinecraftItem()).orElse(null);
                    CanonicalResolution resolution = canonical.resolve(id, variant.baseMinecraftItem());
                    EventItemAssessment assessment = EventItemConditionEvaluator.assess(resolution, observation);
                    EventItemCondition condition = assessment.condition();
                    // Sorted ascending so median() and getFirst(), the lowest price, are valid.
                    List<Long> prices = variantPrices
                        .getOrDefault(id + "|" + variant.fingerprint(), List.of())
                        .stream().sorted().toList();
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("variant", variant);
                    row.put("dynamicState", DynamicSpecialItemState.from(observation));
                    row.put("canonical", variantDefinition);
                    row.put("baseVariantLabel", SpecialItemBaseVariants.label(
                        id, variant.baseMinecraftItem()));
                    row.put("legacyStatus", SpecialItemBaseVariants.status(
                        id, variant.baseMinecraftItem()).name());
                    row.put("conditionEligible", ConditionEligibleItems.supports(
                        variant.baseMinecraftItem()));
                    // Condition is reported only for base items that ConditionEligibleItems
                    // supports, and is null otherwise.
                    row.put("condition", ConditionEligibleItems.supports(variant.baseMinecraftItem())
                        ? condition.name() : null);
                    row.put("canonicalProvenance", resolution.provenance());
                    row.put("canonicalSummary", resolution.provenance().summary());
                    row.put("priceSamples", prices.size());
                    row.put("medianPrice", prices.isEmpty() ? null : median(prices));
                    row.put("lowestPrice", prices.isEmpty() ? null : prices.getFirst());
                    // Fingerprint groups holding at least one listing with the same definition id,
                    // base item and variantFingerprint.
                    List<String> matchingKeys = byFingerprint.entrySet().stream()
                        .filter(group -> group.getValue().stream().anyMatch(candidate ->
                            candidate.itemSnapshot().eventItem() != null
                            && id.equals(candidate.itemSnapshot().eventItem().definitionId())
                            && variant.baseMinecraftItem().equals(
                                candidate.itemSnapshot().minecraftItemId())
                            && candidate.itemSnapshot().customMetadata() != null
                            && variant.fingerprint().equals(candidate.itemSnapshot()
                            .customMetadata().get("variantFingerprint"))))
                        .map(Map.Entry::getKey).distinct().toList();
                    // A value is given only when exactly one fingerprint group matches; zero or
                    // several matches give null.
                    row.put("marketValue", matchingKeys.size() == 1
                        ? stats.get(matchingKeys.getFirst()).sales().highestRecentSale() : null);
                    variants.add(row);
                }
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", id);
            row.put("baseVariants", SpecialItemBaseVariants.family(id)
                .map(SpecialItemBaseVariants.Family::variants).orElse(List.of()));
            // Falls back to the raw id when nothing was discovered.
            row.put("displayName", entry == null ? id : entry.displayName());
            // The base item comes from the discovered entry first, then the canonical definition,
            // else null.
            row.put("baseItem", entry == null
                ? definition == null ? null : definition.baseMinecraftItem()
                : entry.baseMinecraftItem());
            row.put("status", entry == null ? canonical.state(id).name()
                : entry.verificationState().name());
            row.put("observations", entry == null ? 0L : entry.observations());
            row.put("variants", variants);
            row.put("conditionEligible", variants.stream()
                .anyMatch(v -> Boolean.TRUE.equals(v.get("conditionEligible"))));
            row.put("canonical", definition);
            // The approved definitions for this id, keyed by base item.
            row.put("canonicalByBase", canonical.allApproved().values().stream()
                .filter(d -> d.specialItemId().equals(id))
                .collect(Collectors.toMap(d -> d.baseMinecraftItem(), d -> d)));
            row.put("pending", canonical.pending(id));
            // Counts the distinct base items across this item's variant rows.
            long bases = variants.stream().map(v -> ((ObservedVariant) v.get("variant")).baseMinecraftItem()).distinct().count();
            // An item-level value is given only when the variants span at most one base: the first
            // CLEAN variant with a value, in observed order; no variants gives null.
            row.put("marketValue", bases > 1 ? null : variants.stream()
                .filter(v -> "CLEAN".equals(v.get("condition"))).map(v -> v.get("marketValue"))
                .filter(value -> value != null).findFirst().orElse(null));
            specialItems.add(row);
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("listingCount", listings.size());
        summary.put("dealCount", market.deals().size());
        // Equals the number of positive-priced listings that have a fingerprint.
        summary.put("marketSamples", history.values().stream().mapToInt(List::size).sum());
        summary.put("discoveredCount", discovered.all().size());
        // Items with any condition-eligible variant whose status is not VERIFIED.
        summary.put("awaitingCount", specialItems.stream().filter(item ->
            Boolean.TRUE.equals(item.get("conditionEligible")) && !"VERIFIED".equals(item.get("status"))).count());
        Map<String, Object> result = new LinkedHashMap<>();
        // Read separately from the stats reference time, so it can be slightly later.
        result.put("generatedAt", System.currentTimeMillis());
        result.put("marketSaleWindowDays", market.saleWindowDays());
        result.put("summary", summary);
        result.put("deals", market.deals());
        result.put("listings", listings);
        result.put("stats", stats);
        result.put("history", history);
        result.put("completedSales", market.completedSales());
        result.put("specialItems", specialItems);
        return result;
    }

    /**
     * Expects a non-empty ascending list. Halving each value before adding avoids a long overflow
     * in the sum; for example, [100, 200, 300, 400] gives 100 + 150 = 250, and [3, 5, 8] gives 5.
     */
    private static double median(List<Long> sorted) {
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 0
            ? sorted.get(middle - 1) / 2.0 + sorted.get(middle) / 2.0
            : sorted.get(middle);
    }
}
