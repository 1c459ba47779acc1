/*
 * Defines the version 1 wire contract as immutable records: client requests for observation
 * batches, page captures, sales, enrollment, registration and reports, and server responses for
 * sync, market data, deals, releases, search and errors. ProtocolValidator checks the item,
 * observation, page capture, evidence, sale and report records against ProtocolLimits. Several
 * records add shorter constructors that delegate to the full one. Those constructors fill the
 * newer trailing fields with an empty list, null or 0, so the full constructor always runs.
 */
package dev.sydetor.protocol.v1;

import java.util.List;
import java.util.Map;

/** Versioned public wire contract. */
public final class ProtocolV1 {

    /**
     * With VERSION and MIN_SUPPORTED_VERSION both set to 1, the supported range holds exactly one
     * version.
     */
    public static final int VERSION = 1;

    /** Oldest wire version accepted. */
    public static final int MIN_SUPPORTED_VERSION = 1;

    /**
     * The number in this path prefix matches VERSION.
     */
    public static final String BASE_PATH = "/v1";

    /**
     * Only a namespace for the nested records and constants, so it is never instantiated.
     */
    private ProtocolV1() {}

    /**
     * ProtocolValidator.item requires an itemId in namespace:path form and one of five
     * classifications. It requires a non-null enchantments map, which may be empty. specialItemId
     * must be present exactly when the classification is SPECIAL_ITEM or EVENT_ITEM. displayName
     * and parsingConfidence may be null.
     */
    public record ItemDto(
        String itemId,
        String displayName,
        String classification,
        String specialItemId,
        Map<String, Integer> enchantments,
        /** Client-side key required for storage crates and unknown special items. */
        String clientFingerprint,
        /** Client parsing diagnostic; never authoritative. */
        String parsingConfidence
    ) {}

    /**
     * ProtocolValidator.observation checks the fields in this order and returns the first failing
     * name: observationId, observedAt, price (1 to ten trillion), quantity (1 to 99),
     * remainingSeconds, page (0 to 10,000), category, remainingPrecision, listingRef, seller, then
     * the nested item. Nullable fields are boxed, and the validator skips them when they are null.
     */
    public record ListingObservationDto(
        String observationId,
        long observedAt,
        String category,
        Integer page,
        long price,
        int quantity,
        Integer remainingSeconds,
        String seller,
        ItemDto item,
        /** {@code EXACT} or {@code DAY}. */
        String remainingPrecision,
        String listingRef
    ) {

        /**
         * Leaves remainingPrecision and listingRef null, which the validator accepts because it
         * checks both fields only when they are present.
         */
        public ListingObservationDto(
                String observationId,
                long observedAt,
                String category,
                Integer page,
                long price,
                int quantity,
                Integer remainingSeconds,
                String seller,
                ItemDto item) {
            this(observationId, observedAt, category, page, price, quantity,
                    remainingSeconds, seller, item, null, null);
        }
    }

    /** One captured auction house page. */
    public record PageCaptureDto(
        String category,
        int page,
        int totalPages,
        long observedAt,
        int listingCount,
        boolean complete,
        /** Listing references seen on the page. */
        List<String> refs
    ) {

        /**
         * Supplies an empty refs list. The validator accepts it, because its only refs rules are
         * at most 100 entries and each entry in observation id form.
         */
        public PageCaptureDto(String category, int page, int totalPages,
                              long observedAt, int listingCount, boolean complete) {
            // page must be at least 1 here, whereas an observation's page may be 0. totalPages may
            // be 0.
            this(category, page, totalPages, observedAt, listingCount, complete, List.of());
        }
    }

    /**
     * ProtocolValidator.evidence requires a special item id, a namespace:path baseItem, a source
     * of INVENTORY or CONTAINER, an observedAt inside the time window and a non-null enchantments
     * map.
     */
    public record VariantEvidenceDto(
        String specialItemId,
        String baseItem,
        Map<String, Integer> enchantments,
        String source,
        long observedAt
    ) {}

    /** A completed sale with the price the user confirmed paying. */
    public record CompletedSaleDto(
        String clientSaleId,
        String observationId,
        long soldAt,
        long paidPrice,
        int quantity,
        String source,
        ItemDto item
    ) {}

    /** Ask observations plus special-item evidence. */
    public record ObservationBatchRequest(
        int protocolVersion,
        String clientVersion,
        long sentAt,
        List<ListingObservationDto> observations,
        List<VariantEvidenceDto> variantEvidence,
        /** Empty when the older constructor is used. */
        List<PageCaptureDto> pageCaptures
    ) {

        /**
         * Passes List.of() for pageCaptures, so a request built this way never holds a null
         * capture list.
         */
        public ObservationBatchRequest(int protocolVersion, String clientVersion,
                                       long sentAt,
                                       List<ListingObservationDto> observations,
                                       List<VariantEvidenceDto> variantEvidence) {
            this(protocolVersion, clientVersion, sentAt, observations, variantEvidence, List.of());
        }
    }

    /**
     * One per-item outcome. BatchResponse carries these in its rejectedItems list.
     */
    public record ItemResult(
        String id,
        String status,
        String reason
    ) {}

    /**
     * The three counts are separate ints, and the list of rejected items travels alongside the
     * rejected count.
     */
    public record BatchResponse(
        int accepted,
        int duplicates,
        int rejected,
        List<ItemResult> rejectedItems,
        long serverTime
    ) {}

    /**
     * Each sale goes through ProtocolValidator.sale. That check needs a non-blank clientSaleId of
     * at most 200 characters, soldAt inside the time window, paidPrice and quantity in range, the
     * single allowed source and a valid item.
     */
    public record CompletedSalesRequest(
        int protocolVersion,
        String clientVersion,
        long sentAt,
        List<CompletedSaleDto> sales
    ) {}

    /**
     * Carries only version information and no credentials.
     */
    public record EnrollmentRequest(
        int protocolVersion,
        String clientVersion
    ) {}

    /**
     * Returns an installation id paired with a token.
     */
    public record EnrollmentResponse(
        String installationId,
        String token
    ) {}

    /**
     * Unlike enrollment, this request also carries an installKey.
     */
    public record RegistrationRequest(
        int protocolVersion,
        String clientVersion,
        String installKey
    ) {}

    /**
     * Echoes the protocol version alongside the issued token.
     */
    public record RegistrationResponse(
        int protocolVersion,
        String token
    ) {}

    /**
     * Aggregate support figures for one canonical, with firstSeen and lastSeen as long timestamps.
     * All counts are ints, and all support and fraction values are doubles.
     */
    public record EvidenceDto(
        int distinctCopies,
        double totalSupport,
        double exactSupport,
        double descendantSupport,
        double explainedSupport,
        double explainedFraction,
        double additionSupport,
        double removalSupport,
        double levelChangeSupport,
        double unexplainedSupport,
        int distinctSellers,
        int distinctHolders,
        int distinctReporters,
        double diversity,
        double gapToSecond,
        double baseAmbiguity,
        long firstSeen,
        long lastSeen,
        int variantCount,
        int contradictoryVariants
    ) {}

    /**
     * One kind of change relative to the canonical definition, as lists of added, removed and
     * changed entries, with the number of copies showing it.
     */
    public record ModificationDto(
        List<String> added,
        List<String> removed,
        List<String> changed,
        String relation,
        int copies
    ) {}

    /**
     * Per-definition copy counts split by how each copy relates to the definition.
     * topModifications lists ModificationDto entries.
     */
    public record DefinitionEvidenceDto(
        int copies,
        int exactCopies,
        int descendantCopies,
        int otherExplainedCopies,
        int unexplainedCopies,
        int buggedCopies,
        int otherBaseCopies,
        int uniqueSellers,
        int distinctSources,
        double diversity,
        long firstSeen,
        long lastSeen,
        List<ModificationDto> topModifications
    ) {}

    /**
     * A canonical definition as the server sends it. It carries two independent counters: revision
     * and computedAt for the definition, and evidenceVersion and evidenceUpdatedAt for the
     * evidence. Both evidence and definitionEvidence are embedded, as well as known bugged
     * variants as a list of enchantment maps.
     */
    public record CanonicalDto(
        String specialItemId,
        String baseItem,
        boolean baseSpecific,
        String status,
        String confidence,
        Map<String, Integer> enchantments,
        Map<String, Integer> inferredEnchantments,
        List<Map<String, Integer>> knownBuggedVariants,
        EvidenceDto evidence,
        List<String> reasons,
        long revision,
        long computedAt,
        String displayName,
        int definitionVersion,
        long verifiedAt,
        DefinitionEvidenceDto definitionEvidence,
        List<String> reviewReasons,
        long evidenceVersion,
        long evidenceUpdatedAt
    ) {}

    /**
     * Has the same shape as EvidenceSyncResponse, except that it reports canonicalRevision where
     * that record reports evidenceVersion.
     */
    public record SyncResponse(
        int protocolVersion,
        long serverTime,
        long canonicalRevision,
        List<CanonicalDto> canonicals,
        boolean hasMore
    ) {}

    /**
     * Mirrors SyncResponse, but is keyed by evidenceVersion instead of canonicalRevision.
     */
    public record EvidenceSyncResponse(
        int protocolVersion,
        long serverTime,
        long evidenceVersion,
        List<CanonicalDto> canonicals,
        boolean hasMore
    ) {}

    /**
     * Reports canonicalRevision and evidenceVersion together, the same two counters the two sync
     * responses carry separately.
     */
    public record ServerInfoResponse(
        int protocolVersion,
        String serverVersion,
        long canonicalRevision,
        long evidenceVersion,
        long serverTime,
        /** 0 when no minimum protocol version is advertised. */
        int minProtocolVersion,
        String minClientVersion,
        String latestClientVersion
    ) {

        /** Compatibility constructor without client version information. */
        public ServerInfoResponse(int protocolVersion, String serverVersion,
                                  long canonicalRevision, long evidenceVersion, long serverTime) {
            // Passes 0 for minProtocolVersion and null for minClientVersion and
            // latestClientVersion. By the field's own rule, 0 means no minimum is advertised.
            this(protocolVersion, serverVersion, canonicalRevision, evidenceVersion,
                    serverTime, 0, null, null);
        }
    }

    /**
     * The statistics are boxed Doubles so they can be null, while the counts are plain ints that
     * default to a number.
     */
    public record AskingStatsDto(
        int sampleCount,
        int activeListings,
        Double median,
        Double medianPerItem,
        Double trimmedMean,
        Double trimmedMeanPerItem,
        Double p25,
        Double p75,
        Double low,
        Double high,
        Double rolling24hMedian,
        Double rolling7dMedian,
        Double lowestActive,
        Double lowestActivePerItem,
        int activeSupply,
        String confidence,
        Double rolling30dMedian,
        Double rolling90dMedian,
        int uncertainListings,
        int independentSources
    ) {

        /** Compatibility constructor without {@code independentSources}. */
        public AskingStatsDto(int sampleCount, int activeListings, Double median, Double medianPerItem, Double trimmedMean,
                              Double trimmedMeanPerItem, Double p25, Double p75, Double low, Double high,
                              Double rolling24hMedian, Double rolling7dMedian, Double lowestActive,
                              Double lowestActivePerItem, int activeSupply, String confidence,
                              Double rolling30dMedian, Double rolling90dMedian, int uncertainListings) {
            // Passes 0 for independentSources, which a reader cannot tell apart from a genuine
            // count of zero.
            this(sampleCount, activeListings, median, medianPerItem, trimmedMean, trimmedMeanPerItem,
                p25, p75, low, high, rolling24hMedian, rolling7dMedian, lowestActive, lowestActivePerItem,
                activeSupply, confidence, rolling30dMedian, rolling90dMedian, uncertainListings, 0);
        }
    }

    /**
     * The per-item figures sit beside the totals, and confidence is a free string rather than a
     * checked set.
     */
    public record SaleStatsDto(
        int completedSaleCount,
        int timeWindowDays,
        Double highestRecentSale,
        Double typicalRecentSale,
        Double highestRecentSalePerItem,
        Double typicalRecentSalePerItem,
        String confidence
    ) {}

    /**
     * Joins asking and sale statistics for one marketKey. insights is the last field and may be
     * null.
     */
    public record MarketItemResponse(
        String marketKey,
        String itemId,
        String specialItemId,
        String displayName,
        AskingStatsDto asking,
        SaleStatsDto sales,
        long firstSeen,
        long lastSeen,
        long serverTime,
        String classification,
        Map<String, Integer> enchantments,
        String condition,
        MarketInsightsDto insights
    ) {

        /** Compatibility constructor without insights. */
        public MarketItemResponse(String marketKey, String itemId, String specialItemId,
                                  String displayName, AskingStatsDto asking, SaleStatsDto sales,
                                  long firstSeen, long lastSeen, long serverTime,
                                  String classification, Map<String, Integer> enchantments,
                                  String condition) {
            // Passes null for insights.
            this(marketKey, itemId, specialItemId, displayName, asking, sales, firstSeen,
                lastSeen, serverTime, classification, enchantments, condition, null);
        }
    }

    /**
     * Page coverage: pagesSeen out of totalPages, a ratio, a contributor count and the newest
     * observation time.
     */
    public record CoverageDto(
        String level,
        double ratio,
        int pagesSeen,
        int totalPages,
        int contributors,
        long newestObservationAt
    ) {}

    /**
     * changePercent is a nullable Double, so a trend may carry sample counts without a percentage.
     */
    public record TrendDto(
        String direction,
        Double changePercent,
        int recentSamples,
        int previousSamples,
        String window,
        String confidence
    ) {}

    /**
     * Pairs a level label with an integer score and the reasons behind it.
     */
    public record LiquidityDto(
        String level,
        int score,
        List<String> reasons
    ) {}

    /**
     * Counts of listings in each lifecycle state.
     */
    public record LifecycleCountsDto(
        int active,
        int possiblyActive,
        int disappeared,
        int soldOrRemoved,
        int expired
    ) {}

    /**
     * Bundles lifecycle counts, coverage, three trend windows and liquidity. The spread and sale
     * medians are nullable Doubles, and the counts are ints.
     */
    public record MarketInsightsDto(
        LifecycleCountsDto lifecycle,
        CoverageDto coverage,
        TrendDto trend24h,
        TrendDto trend7d,
        TrendDto trend30d,
        LiquidityDto liquidity,
        Double spreadPercent,
        Double saleMedian7d,
        Double saleMedian30d,
        Double saleMedian90d,
        int saleCount30d,
        int saleCount90d,
        int askingSamples30d,
        long lastObservedAt,
        String freshness,
        String confidence
    ) {}

    /**
     * expiresAt and page are boxed and may be null. expiryPrecision is a separate string.
     */
    public record ActiveListingDto(
        long id,
        long price,
        int quantity,
        String state,
        String freshness,
        String confidence,
        long firstSeen,
        long lastSeen,
        Long expiresAt,
        String expiryPrecision,
        String category,
        Integer page,
        int sightings,
        int contributors
    ) {}

    /**
     * Active listings for one market, plus the coverage that describes how much of it was seen.
     */
    public record ListingsResponse(
        String marketKey,
        List<ActiveListingDto> listings,
        CoverageDto coverage,
        long serverTime
    ) {}

    /** A listed deal compared against its reference market value. */
    public record DealDto(
        String marketKey,
        String itemId,
        String specialItemId,
        String displayName,
        String classification,
        String condition,
        String canonicalStatus,
        long price,
        int quantity,
        double marketValue,
        double referencePerItem,
        String source,
        double discountPercent,
        double tax,
        double netProfit,
        String grade,
        String confidence,
        int referenceSamples,
        String liquidity,
        String freshness,
        String listingState,
        String coverage,
        long lastSeen,
        Long expiresAt,
        List<String> notes,
        Map<String, Integer> enchantments
    ) {}

    /**
     * Deals paired with the server time and a flag for further results.
     */
    public record DealsResponse(
        List<DealDto> deals,
        long serverTime,
        boolean hasMore
    ) {}

    /**
     * fileSize and sha256 describe the release file. minServerProtocol and
     * minSupportedClientVersion state the compatibility bounds.
     */
    public record ReleaseDto(
        String version,
        String channel,
        String minecraftVersion,
        String fabricLoader,
        String fileName,
        long fileSize,
        String sha256,
        String downloadUrl,
        String changelogUrl,
        String changelog,
        long releasedAt,
        int protocolVersion,
        int minServerProtocol,
        String minSupportedClientVersion
    ) {}

    /**
     * latest holds a single ReleaseDto, not a list.
     */
    public record ReleaseResponse(
        ReleaseDto latest,
        long serverTime
    ) {}

    /**
     * A search result row. Everything after canonicalStatus is a newer trailing field that the
     * shorter constructor fills with defaults.
     */
    public record MarketSearchHit(
        String marketKey,
        String itemId,
        String specialItemId,
        String displayName,
        int listingCount,
        Double median,
        Double lowestActive,
        long lastSeen,
        String classification,
        Map<String, Integer> enchantments,
        int activeListings,
        int activeSupply,
        int uncertainListings,
        int saleCount,
        Double saleMedian,
        String confidence,
        String condition,
        String canonicalStatus,
        String trendDirection,
        Double trend7dPercent,
        String liquidity,
        String coverage,
        Double discountPercent,
        int possiblyActive
    ) {

        /**
         * Covers the first eighteen fields, up to canonicalStatus.
         */
        public MarketSearchHit(String marketKey, String itemId, String specialItemId, String displayName,
                               int listingCount, Double median, Double lowestActive, long lastSeen,
                               String classification, Map<String, Integer> enchantments,
                               int activeListings, int activeSupply, int uncertainListings,
                               int saleCount, Double saleMedian, String confidence,
                               String condition, String canonicalStatus) {
            // Passes null for trendDirection, trend7dPercent, liquidity, coverage and
            // discountPercent, and 0 for possiblyActive.
            this(marketKey, itemId, specialItemId, displayName, listingCount, median, lowestActive,
                lastSeen, classification, enchantments, activeListings, activeSupply,
                uncertainListings, saleCount, saleMedian, confidence, condition, canonicalStatus,
                null, null, null, null, null, 0);
        }
    }

    /**
     * Wraps the hit list. GlobalSearchResponse embeds this whole record for its market half.
     */
    public record MarketSearchResponse(
        List<MarketSearchHit> results,
        long serverTime,
        /** More matching results exist beyond the requested limit. */
        boolean hasMore
    ) {}

    /**
     * One history bucket. start is the bucket's beginning, and median, low and high are plain
     * doubles, so a bucket always carries numbers.
     */
    public record PriceBucketDto(
        long start,
        int count,
        double median,
        double low,
        double high
    ) {}

    /** Bucketed price history. */
    public record MarketHistoryResponse(
        String marketKey,
        String window,
        long from,
        long to,
        long bucketMillis,
        List<PriceBucketDto> asking,
        List<PriceBucketDto> sales,
        long serverTime
    ) {}

    /**
     * Combines a market search result with special item summaries in one reply.
     */
    public record GlobalSearchResponse(
        MarketSearchResponse markets,
        List<SpecialItemSummaryDto> specialItems,
        long serverTime
    ) {}

    /**
     * Each summary embeds its full CanonicalDto list, not just identifiers.
     */
    public record SpecialItemSummaryDto(
        String specialItemId,
        long firstSeen,
        long lastSeen,
        int variantCount,
        List<CanonicalDto> canonicals
    ) {}

    /**
     * A list of summaries with the server time.
     */
    public record SpecialItemListResponse(
        List<SpecialItemSummaryDto> items,
        long serverTime
    ) {}

    /**
     * One observed variant of a special item. knownBugged is a boolean, separate from the
     * condition string.
     */
    public record VariantDto(
        String variantFingerprint,
        String baseItem,
        Map<String, Integer> enchantments,
        double support,
        int copies,
        int distinctSellers,
        int distinctReporters,
        long firstSeen,
        long lastSeen,
        String relationToCanonical,
        String condition,
        boolean knownBugged
    ) {}

    /**
     * A summary plus its variant list.
     */
    public record SpecialItemDetailResponse(
        SpecialItemSummaryDto item,
        List<VariantDto> variants,
        long serverTime
    ) {}

    /**
     * ProtocolValidator.report checks specialItemId, baseItem, reason (through
     * ReportReason.parse), clientCondition, canonicalSource when present, canonicalRevision (0 to
     * 10^18), note and enchantments, in that order.
     */
    public record ReportRequest(
        int protocolVersion,
        String clientVersion,
        String specialItemId,
        String baseItem,
        Map<String, Integer> enchantments,
        String reason,
        String note,
        String clientCondition,
        String canonicalSource,
        long canonicalRevision
    ) {}

    /**
     * Returns a status with the server's revision and time.
     */
    public record ReportResponse(
        String status,
        long serverRevision,
        long serverTime
    ) {}

    /**
     * An error code paired with a readable message.
     */
    public record ErrorResponse(
        String error,
        String message
    ) {}
}
