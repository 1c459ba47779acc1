/*
 * Holds the shared value types of the market code: enums for classification, condition, confidence
 * and sale status, and immutable records for items, auction listings, completed sales, computed
 * statistics and deal candidates. MarketStatistics builds MarketStats from AuctionListing and
 * CompletedSale values, and it reads the confidence fields of the item snapshots to mark weak
 * samples. The shorter constructors on MarketStats and DealCandidate fill defaults for the
 * trailing components. DealCandidate.withSource makes a re-tagged copy.
 */
package dev.sydetor.market;

import java.util.List;
import java.util.Map;

/**
 * Only a namespace for the nested types; the private constructor stops instantiation.
 */
public final class MarketModels {
    private MarketModels() {
    }

    public enum Classification {
        NORMAL_ITEM,
        SPECIAL_ITEM,
        EVENT_ITEM,
        STORAGE_CRATE,
        UNKNOWN_SPECIAL_ITEM
    }

    public enum Condition {
        CLEAN,
        UNCLEAN,
        BUGGED,
        UNKNOWN,
        UNKNOWN_VARIANT
    }

    public enum Confidence {
        LOW,
        MEDIUM,
        HIGH
    }

    public enum SaleStatus {
        NORMAL,
        POSSIBLE_OUTLIER,
        EXCLUDED_FROM_MARKET_VALUE
    }

    /**
     * Lists of these go to CompletedSaleStatistics.calculate together with the fingerprint being
     * priced.
     */
    public record CompletedSale(
            String id,
            String fingerprint,
            String baseMinecraftItem,
            long soldAt,
            long paidPrice,
            int quantity,
            String source
    ) {
    }

    public record SaleAssessment(CompletedSale sale, SaleStatus status) {
    }

    /**
     * The Double fields are boxed so they can be null. The short MarketStats constructor builds
     * the empty form: zero sales, a seven-day window and LOW confidence.
     */
    public record SaleStats(
            Double highestRecentSale,
            Double typicalRecentSale,
            int completedSaleCount,
            int timeWindowDays,
            Confidence confidence,
            Double highestRecentSalePerItem,
            Double typicalRecentSalePerItem,
            List<SaleAssessment> assessments
    ) {
    }

    /**
     * MarketStatistics.calculate matches listings on fingerprint. eventItem and storageCrate may
     * be null, and that code checks them before reading their confidence.
     */
    public record ItemSnapshot(
            String minecraftItemId,
            String displayName,
            String plainDisplayName,
            int quantity,
            String components,
            Map<String, String> customMetadata,
            Map<String, Integer> enchantments,
            List<String> lore,
            Integer durability,
            Classification classification,
            String fingerprint,
            EventItemSnapshot eventItem,
            StorageCrateSnapshot storageCrate
    ) {
    }

    /**
     * A LOW confidence here flags the listing sample as low confidence, which forces the
     * asking-price confidence to LOW.
     */
    public record EventItemSnapshot(
            String definitionId,
            Condition condition,
            Map<String, Integer> actualEnchantments,
            List<String> modifications,
            Confidence confidence
    ) {
    }

    /**
     * Amounts and values are boxed so each can be null.
     */
    public record StorageContentEntry(
            String rawName,
            String normalizedItemId,
            Long exactAmount,
            Double percentage,
            Long estimatedAmount,
            Double unitMarketValue,
            Double estimatedTotalValue
    ) {
    }

    /**
     * Any parsingConfidence other than HIGH, including null, flags the listing sample as low
     * confidence in MarketStatistics.
     */
    public record StorageCrateSnapshot(
            String displayName,
            Long capacity,
            List<StorageContentEntry> contents,
            Long exactTotalStored,
            Double fillLevel,
            Confidence parsingConfidence,
            String crateFingerprint,
            String contentsFingerprint
    ) {
    }

    /**
     * MarketStatistics drops listings whose price is null or not positive. When active listings
     * are picked, a null expiresAt counts as not expired. uniqueObservedId is looked up in the
     * visible-id set.
     */
    public record AuctionListing(
            String uniqueObservedId,
            long observedAt,
            String seller,
            Long price,
            Long expiresAt,
            Integer remainingSeconds,
            int quantity,
            ItemSnapshot itemSnapshot,
            String sourceScreen,
            List<String> rawLoreLines,
            String listingFingerprint
    ) {
    }

    /**
     * Many Double fields can be null. Median, quartiles and rolling medians need at least two
     * prices, and trimmed means need at least five. The current-lowest fields need a visible,
     * unexpired listing.
     */
    public record MarketStats(
            String fingerprint,
            int sampleCount,
            int currentObservedListings,
            Double medianPrice,
            Double medianPricePerItem,
            Double trimmedMeanPrice,
            Double trimmedMeanPerItem,
            Double p25,
            Double p75,
            Double low,
            Double high,
            Double rolling24hMedian,
            Double rolling7dMedian,
            Confidence confidence,
            SaleStats sales,
            Double currentLowest,
            Double currentLowestPerItem,
            int availableSupply
    ) {
        /**
         * Fills sales with an empty SaleStats (no prices, zero sales, seven days, LOW confidence),
         * sets both current-lowest fields to null and sets supply to zero.
         */
        public MarketStats(
                String fingerprint,
                int sampleCount,
                int currentObservedListings,
                Double medianPrice,
                Double medianPricePerItem,
                Double trimmedMeanPrice,
                Double trimmedMeanPerItem,
                Double p25,
                Double p75,
                Double low,
                Double high,
                Double rolling24hMedian,
                Double rolling7dMedian,
                Confidence confidence
        ) {
            this(fingerprint, sampleCount, currentObservedListings, medianPrice, medianPricePerItem, trimmedMeanPrice,
                    trimmedMeanPerItem, p25, p75, low, high, rolling24hMedian, rolling7dMedian, confidence,
                    new SaleStats(null, null, 0, 7, Confidence.LOW, null, null, List.of()), null, null, 0);
        }
    }

    public record DealCandidate(
            AuctionListing listing,
            double estimatedMarketValue,
            long askingPrice,
            double grossDifference,
            double percentBelowMarket,
            double estimatedSaleTax,
            double estimatedNetProfit,
            Confidence confidence,
            List<String> reasons,
            String dataSource,
            String grade,
            String liquidity,
            String basis
    ) {
        /**
         * Leaves grade and liquidity null and sets basis to "SALES".
         */
        public DealCandidate(
                AuctionListing listing,
                double estimatedMarketValue,
                long askingPrice,
                double grossDifference,
                double percentBelowMarket,
                double estimatedSaleTax,
                double estimatedNetProfit,
                Confidence confidence,
                List<String> reasons,
                String dataSource
        ) {
            this(listing, estimatedMarketValue, askingPrice, grossDifference, percentBelowMarket, estimatedSaleTax,
                    estimatedNetProfit, confidence, reasons, dataSource, null, null, "SALES");
        }

        /**
         * Uses the same defaults as the constructor above, with dataSource also null.
         */
        public DealCandidate(
                AuctionListing listing,
                double estimatedMarketValue,
                long askingPrice,
                double grossDifference,
                double percentBelowMarket,
                double estimatedSaleTax,
                double estimatedNetProfit,
                Confidence confidence,
                List<String> reasons
        ) {
            this(listing, estimatedMarketValue, askingPrice, grossDifference, percentBelowMarket, estimatedSaleTax,
                    estimatedNetProfit, confidence, reasons, null, null, null, "SALES");
        }

        /** Returns a copy tagged with the given data source. */
        public DealCandidate withSource(String source) {
            // Every other component carries over unchanged, including grade, liquidity, basis and
            // the same reasons list.
            return new DealCandidate(listing, estimatedMarketValue, askingPrice, grossDifference, percentBelowMarket,
                    estimatedSaleTax, estimatedNetProfit, confidence, reasons, source, grade, liquidity, basis);
        }
    }
}
