/*
 * Decides whether an auction listing is worth flagging as a deal by turning it into value
 * references and handing the scoring to DealScoring. Both public entry points feed judge. One
 * builds a single local sales reference from plain statistics with unknown liquidity. The other
 * passes every reference and the liquidity of a MarketInsight. judge drops listings it cannot
 * value, lets DealScoring pick a basis and apply the configured thresholds, then packs the scored
 * result and German reason texts into a DealCandidate. The class holds no state.
 */
package dev.sydetor.market;

import dev.sydetor.core.CompanionFeaturesConfig;
import dev.sydetor.special.ConditionEligibleItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Pure thresholds/penalties + recent sales or compatible asking medians, never hardcoded prices. */
public final class DealDetector {
    private DealDetector() {}

    public static Optional<MarketModels.DealCandidate> detect(MarketModels.AuctionListing listing,
            MarketModels.MarketStats stats, CompanionFeaturesConfig config) {
        // Without a highest recent sale per item there is no basis, so this path never falls back
        // to asking medians.
        if (stats.sales().highestRecentSalePerItem() == null) return Optional.empty();
        var reference = List.of(new DealScoring.Reference(DealScoring.Kind.SALES, DealScoring.Origin.LOCAL,
                stats.sales().highestRecentSalePerItem(), stats.sales().confidence(), stats.sales().completedSaleCount()));
        return judge(listing, reference, LiquidityModel.Liquidity.UNKNOWN, config);
    }

    /** Judges a listing against every value basis of a combined insight. */
    public static Optional<MarketModels.DealCandidate> detect(MarketModels.AuctionListing listing,
            MarketInsight insight, CompanionFeaturesConfig config) {
        return judge(listing, insight.references(), insight.liquidity(), config);
    }

    /**
     * The switch expression has no default, so it covers every Origin constant and a new constant
     * fails to compile until it gets a label here.
     */
    static String originLabel(DealScoring.Origin origin) {
        return switch (origin) {
            case GLOBAL_FRESH -> "Global";
            case GLOBAL_CACHED -> "Cached global";
            case LOCAL -> "Local";
        };
    }

    static Optional<MarketModels.DealCandidate> judge(MarketModels.AuctionListing listing,
            List<DealScoring.Reference> references, LiquidityModel.Liquidity liquidity, CompanionFeaturesConfig config) {
        // A listing without a price, or with no basis, has nothing to compare against.
        if (listing.price() == null || references.isEmpty()) return Optional.empty();
        var snapshot = listing.itemSnapshot();
        if (snapshot.classification() == MarketModels.Classification.UNKNOWN_SPECIAL_ITEM) return Optional.empty();
        if (snapshot.storageCrate() != null) {
            // A crate counts as incomplete when any content line has a percentage but no estimated
            // amount; such listings are rejected rather than valued on partial contents.
            boolean incomplete = snapshot.storageCrate().contents().stream()
                    .anyMatch(line -> line.percentage() != null && line.estimatedAmount() == null);
            if (incomplete) return Optional.empty();
        }
        // Condition counts as known when there is no event data, when the item id does not support
        // conditions, or when the condition is neither UNKNOWN nor UNKNOWN_VARIANT; scoring
        // receives this through the context.
        boolean conditionKnown = snapshot.eventItem() == null || !ConditionEligibleItems.supports(snapshot.minecraftItemId())
                || (snapshot.eventItem().condition() != MarketModels.Condition.UNKNOWN
                && snapshot.eventItem().condition() != MarketModels.Condition.UNKNOWN_VARIANT);

        var chosen = DealScoring.choose(references).orElse(null);
        // Confidences are compared by ordinal across two different enums, so both must declare
        // their levels in the same order.
        if (chosen == null || chosen.confidence().ordinal() < config.minimumConfidence.ordinal())
            return Optional.empty();
        // The last argument is true only when the configured minimum confidence is LOW.
        var thresholds = new DealScoring.Thresholds(config.auctionSaleTaxPercent,
                config.minimumDiscountPercent, config.minimumExpectedProfit,
                config.minimumConfidence == CompanionFeaturesConfig.Confidence.LOW);
        var scored = DealScoring.evaluate(listing.price(), listing.quantity(), chosen,
                DealScoring.Context.visible(liquidity).withCondition(conditionKnown), thresholds);
        // A suppressed score is dropped just like a missing one.
        if (scored.isEmpty() || scored.get().suppressed()) return Optional.empty();
        var deal = scored.get();
        var reasons = new ArrayList<String>();
        // The first reason depends on which kind of basis DealScoring chose, sales or asking.
        reasons.add(chosen.kind() == DealScoring.Kind.SALES
                ? "Unter dem höchsten zuverlässigen jüngsten Verkauf"
                : "Deutlich unter dem Median der Angebotspreise");
        reasons.addAll(deal.notes());
        // Worded cautiously: this is a resale-after-tax estimate, not a guarantee.
        reasons.add("Möglicher Wiederverkauf nach geschätzter Verkaufssteuer; nicht garantiert");
        // The listing price is passed again as the buy price; grade, liquidity and kind are stored
        // as enum names.
        return Optional.of(new MarketModels.DealCandidate(listing, deal.marketValue(), listing.price(),
                deal.spread(), deal.discountPercent(), deal.tax(), deal.netProfit(), chosen.confidence(),
                List.copyOf(reasons), originLabel(chosen.origin()),
                deal.grade().name(), liquidity.name(), chosen.kind().name()));
    }
}
