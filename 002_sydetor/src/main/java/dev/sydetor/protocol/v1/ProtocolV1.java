/*
 * Groups the version-1 protocol's constants and its request and response data types as nested
 * records, so one import reaches every payload shape. Each record is an immutable carrier whose
 * implicit canonical constructor stores the given references as-is, including List and Map
 * components. Several records add a shorter constructor that delegates to the canonical one,
 * filling the trailing components with null, zero or empty-list defaults. The private constructor
 * keeps the holder itself from being instantiated.
 */
package dev.sydetor.protocol.v1;

import java.util.List;
import java.util.Map;

/** Transfer DTOs for {@code /v1}. */
public final class ProtocolV1 {
    /**
     * VERSION and MIN_SUPPORTED_VERSION are both 1, so the version range they bound holds a single
     * value; BASE_PATH is the route prefix these payloads belong to.
     */
    public static final int VERSION = 1;
    public static final int MIN_SUPPORTED_VERSION = 1;
    public static final String BASE_PATH = "/v1";

    private ProtocolV1() {}

    /**
     * Which components form the market key depends on classification: MarketKeys.of builds a
     * VARIANT-prefixed key from specialItemId, itemId and enchantments for SPECIAL_ITEM and
     * EVENT_ITEM, and a key from itemId and enchantments for NORMAL_ITEM. For any other value it
     * falls back to clientFingerprint.
     */
    public record ItemDto(String itemId, String displayName, String classification,
                          String specialItemId, Map<String, Integer> enchantments,
                          String clientFingerprint, String parsingConfidence) {}

    /**
     * One sighting of a listing; page and remainingSeconds are boxed Integers and may be null,
     * unlike the primitive price, quantity and observedAt, and remainingPrecision and listingRef
     * are trailing optional components.
     */
    public record ListingObservationDto(String observationId, long observedAt,
                                        String category, Integer page, long price, int quantity,
                                        Integer remainingSeconds, String seller, ItemDto item,
                                        String remainingPrecision, String listingRef) {
        /**
         * Nine-argument form for callers without remainingPrecision or listingRef; both become
         * null.
         */
        public ListingObservationDto(String observationId, long observedAt, String category,
                                     Integer page, long price, int quantity, Integer remainingSeconds,
                                     String seller, ItemDto item) {
            this(observationId, observedAt, category, page, price, quantity, remainingSeconds,
                    seller, item, null, null);
        }
    }

    /**
     * Summary of one captured page of a category: its page number against totalPages, how many
     * listings it held, whether the capture was complete, and a list of refs.
     */
    public record PageCaptureDto(String category, int page, int totalPages,
                                  long observedAt, int listingCount, boolean complete,
                                  List<String> refs) {
        /**
         * Omits refs and supplies List.of(), an immutable empty list, so refs is never null
         * through this path.
         */
        public PageCaptureDto(String category, int page, int totalPages,
                              long observedAt, int listingCount, boolean complete) {
            this(category, page, totalPages, observedAt, listingCount, complete, List.of());
        }
    }

    public record VariantEvidenceDto(String specialItemId, String baseItem,
                                     Map<String, Integer> enchantments, String source,
                                     long observedAt) {}

    /**
     * Upload envelope: protocolVersion and clientVersion identify the sender, sentAt is the send
     * time, and three lists carry observations, variant evidence and page captures.
     */
    public record ObservationBatchRequest(int protocolVersion, String clientVersion,
                                          long sentAt,
                                          List<ListingObservationDto> observations,
                                          List<VariantEvidenceDto> variantEvidence,
                                          List<PageCaptureDto> pageCaptures) {
        /**
         * Five-argument form without page captures; pageCaptures becomes List.of(), an empty
         * immutable list rather than null, so it can be iterated without a null check.
         */
        public ObservationBatchRequest(int protocolVersion, String clientVersion, long sentAt,
                                       List<ListingObservationDto> observations,
                                       List<VariantEvidenceDto> variantEvidence) {
            this(protocolVersion, clientVersion, sentAt, observations, variantEvidence, List.of());
        }
    }

    public record ItemResult(String id, String status, String reason) {}
    /**
     * Batch outcome: counts of accepted, duplicate and rejected entries, a rejectedItems list of
     * ItemResult entries each giving an id, status and reason, and the serverTime.
     */
    public record BatchResponse(int accepted, int duplicates, int rejected,
                                List<ItemResult> rejectedItems, long serverTime) {}

    /**
     * One completed sale, with its own clientSaleId beside the observationId; paidPrice is a long
     * like listing prices.
     */
    public record CompletedSaleDto(String clientSaleId, String observationId, long soldAt,
                                   long paidPrice, int quantity, String source, ItemDto item) {}

    public record CompletedSalesRequest(int protocolVersion, String clientVersion,
                                        long sentAt, List<CompletedSaleDto> sales) {}

    /**
     * Enrollment exchange: the client sends its protocol and client versions and gets back an
     * installationId and a token.
     */
    public record EnrollmentRequest(int protocolVersion, String clientVersion) {}
    public record EnrollmentResponse(String installationId, String token) {}

    /**
     * Aggregated support figures for a canonical definition: supports, fractions, diversity and
     * ambiguity measures are doubles, copy, seller, holder and reporter counts are ints, and
     * firstSeen and lastSeen are long times.
     */
    public record EvidenceDto(int distinctCopies, double totalSupport,
                              double exactSupport, double descendantSupport,
                              double explainedSupport, double explainedFraction,
                              double additionSupport, double removalSupport,
                              double levelChangeSupport, double unexplainedSupport,
                              int distinctSellers, int distinctHolders, int distinctReporters,
                              double diversity, double gapToSecond, double baseAmbiguity,
                              long firstSeen, long lastSeen, int variantCount,
                              int contradictoryVariants) {}

    public record ModificationDto(List<String> added, List<String> removed,
                                  List<String> changed, String relation, int copies) {}

    /**
     * Copy counts behind a definition broken down by kind, plus topModifications, a list of
     * ModificationDto entries that each name added, removed and changed entries, a relation and a
     * copy count.
     */
    public record DefinitionEvidenceDto(int copies, int exactCopies, int descendantCopies,
                                        int otherExplainedCopies, int unexplainedCopies,
                                        int buggedCopies, int otherBaseCopies,
                                        int uniqueSellers, int distinctSources, double diversity,
                                        long firstSeen, long lastSeen,
                                        List<ModificationDto> topModifications) {}

    /**
     * Full canonical record: the stated enchantments and the inferredEnchantments,
     * knownBuggedVariants as a list of enchantment maps, evidence and definitionEvidence blocks,
     * reasons and reviewReasons, and the revision and evidenceVersion counters with their
     * timestamps.
     */
    public record CanonicalDto(String specialItemId, String baseItem, boolean baseSpecific,
                               String status, String confidence,
                               Map<String, Integer> enchantments,
                               Map<String, Integer> inferredEnchantments,
                               List<Map<String, Integer>> knownBuggedVariants,
                               EvidenceDto evidence, List<String> reasons, long revision,
                               long computedAt, String displayName, int definitionVersion,
                               long verifiedAt, DefinitionEvidenceDto definitionEvidence,
                               List<String> reviewReasons, long evidenceVersion,
                               long evidenceUpdatedAt) {}

    /**
     * One page of canonical records together with the canonicalRevision counter and a hasMore
     * flag.
     */
    public record SyncResponse(int protocolVersion, long serverTime,
                               long canonicalRevision, List<CanonicalDto> canonicals,
                               boolean hasMore) {}

    /**
     * Same shape as SyncResponse, but carries evidenceVersion in place of canonicalRevision.
     */
    public record EvidenceSyncResponse(int protocolVersion, long serverTime,
                                       long evidenceVersion,
                                       List<CanonicalDto> canonicals,
                                       boolean hasMore) {}

    /**
     * Server status with both counters, the server time and the minimum protocol and client
     * versions plus the latest client version.
     */
    public record ServerInfoResponse(int protocolVersion, String serverVersion,
                                     long canonicalRevision, long evidenceVersion,
                                     long serverTime,
                                     int minProtocolVersion, String minClientVersion,
                                     String latestClientVersion) {
        /**
         * Five-argument form: minProtocolVersion becomes 0 and minClientVersion and
         * latestClientVersion become null, so a reader sees those values whenever this form was
         * used.
         */
        public ServerInfoResponse(int protocolVersion, String serverVersion,
                                  long canonicalRevision, long evidenceVersion,
                                  long serverTime) {
            this(protocolVersion, serverVersion, canonicalRevision, evidenceVersion, serverTime, 0, null, null);
        }
    }

    /**
     * Asking-price statistics. Each statistic is a boxed Double so it can be null when absent,
     * while sampleCount, activeListings, activeSupply and uncertainListings are ints that always
     * hold a number; several figures come both as a whole-listing value and as a PerItem value.
     */
    public record AskingStatsDto(int sampleCount, int activeListings,
                                 Double median, Double medianPerItem,
                                 Double trimmedMean, Double trimmedMeanPerItem,
                                 Double p25, Double p75,
                                 Double low, Double high, Double rolling24hMedian,
                                 Double rolling7dMedian, Double lowestActive,
                                 Double lowestActivePerItem, int activeSupply,
                                 String confidence, Double rolling30dMedian,
                                 Double rolling90dMedian, int uncertainListings) {}

    public record SaleStatsDto(int completedSaleCount, int timeWindowDays,
                               Double highestRecentSale, Double typicalRecentSale,
                               Double highestRecentSalePerItem,
                               Double typicalRecentSalePerItem,
                               String confidence) {}

    /**
     * Market detail for one key: identity fields, asking and sale statistics, first and last
     * sighting, classification, enchantments, condition and an optional insights block.
     */
    public record MarketItemResponse(String marketKey, String itemId,
                                     String specialItemId, String displayName,
                                     AskingStatsDto asking, SaleStatsDto sales,
                                     long firstSeen, long lastSeen, long serverTime,
                                     String classification, Map<String, Integer> enchantments,
                                     String condition, MarketInsightsDto insights) {
        /**
         * Twelve-argument form that leaves insights null.
         */
        public MarketItemResponse(String marketKey, String itemId, String specialItemId,
                                  String displayName, AskingStatsDto asking, SaleStatsDto sales,
                                  long firstSeen, long lastSeen, long serverTime,
                                  String classification, Map<String, Integer> enchantments,
                                  String condition) {
            this(marketKey, itemId, specialItemId, displayName, asking, sales, firstSeen,
                    lastSeen, serverTime, classification, enchantments, condition, null);
        }
    }

    public record CoverageDto(String level, double ratio, int pagesSeen, int totalPages,
                              int contributors, long newestObservationAt) {}

    public record TrendDto(String direction, Double changePercent,
                           int recentSamples, int previousSamples, String window,
                           String confidence) {}

    public record LiquidityDto(String level, int score, List<String> reasons) {}

    public record LifecycleCountsDto(int active, int possiblyActive, int disappeared,
                                     int soldOrRemoved, int expired) {}

    /** Additional market statistics attached to a {@link MarketItemResponse}. */
    public record MarketInsightsDto(LifecycleCountsDto lifecycle, CoverageDto coverage,
                                    TrendDto trend24h, TrendDto trend7d, TrendDto trend30d,
                                    LiquidityDto liquidity,
                                    Double spreadPercent, Double saleMedian7d,
                                    Double saleMedian30d, Double saleMedian90d,
                                    int saleCount30d, int saleCount90d,
                                    int askingSamples30d, long lastObservedAt,
                                    String freshness, String confidence) {}

    /**
     * One listing as sent to clients; expiresAt is a nullable Long whose precision is given
     * separately in expiryPrecision, and page is a nullable Integer.
     */
    public record ActiveListingDto(long id, long price, int quantity, String state,
                                   String freshness, String confidence, long firstSeen,
                                   long lastSeen, Long expiresAt, String expiryPrecision,
                                   String category, Integer page, int sightings,
                                   int contributors) {}

    /**
     * Listings for one market key with a coverage summary and the server time.
     */
    public record ListingsResponse(String marketKey, List<ActiveListingDto> listings,
                                   CoverageDto coverage, long serverTime) {}

    /**
     * One candidate deal: the listing's price and quantity next to marketValue and
     * referencePerItem, with discountPercent, tax and netProfit and grading fields such as grade,
     * confidence, liquidity and freshness; expiresAt is nullable.
     */
    public record DealDto(String marketKey, String itemId, String specialItemId,
                          String displayName, String classification, String condition,
                          String canonicalStatus, long price, int quantity, double marketValue,
                          double referencePerItem, String source, double discountPercent,
                          double tax, double netProfit, String grade, String confidence,
                          int referenceSamples, String liquidity, String freshness,
                          String listingState, String coverage, long lastSeen, Long expiresAt,
                          List<String> notes, Map<String, Integer> enchantments) {}

    public record DealsResponse(List<DealDto> deals, long serverTime, boolean hasMore) {}

    /**
     * Release metadata: fileSize and sha256 describe the downloadable file, and protocolVersion,
     * minServerProtocol and minSupportedClientVersion state the compatibility bounds.
     */
    public record ReleaseDto(String version, String channel, String minecraftVersion,
                             String fabricLoader, String fileName, long fileSize, String sha256,
                             String downloadUrl, String changelogUrl, String changelog,
                             long releasedAt, int protocolVersion, int minServerProtocol,
                             String minSupportedClientVersion) {}

    public record ReleaseResponse(ReleaseDto latest, long serverTime) {}

    /**
     * Search result row. The last six components (trendDirection, trend7dPercent, liquidity,
     * coverage, discountPercent, possiblyActive) are the ones the shorter constructor leaves
     * unset.
     */
    public record MarketSearchHit(String marketKey, String itemId, String specialItemId,
                                  String displayName, int listingCount, Double median,
                                  Double lowestActive, long lastSeen,
                                  String classification, Map<String, Integer> enchantments,
                                  int activeListings, int activeSupply, int uncertainListings,
                                  int saleCount, Double saleMedian, String confidence,
                                  String condition, String canonicalStatus,
                                  String trendDirection, Double trend7dPercent,
                                  String liquidity, String coverage,
                                  Double discountPercent, int possiblyActive) {
        /**
         * Eighteen-argument form; the five trailing object components become null and
         * possiblyActive becomes 0.
         */
        public MarketSearchHit(String marketKey, String itemId, String specialItemId,
                               String displayName, int listingCount, Double median,
                               Double lowestActive, long lastSeen, String classification,
                               Map<String, Integer> enchantments, int activeListings,
                               int activeSupply, int uncertainListings, int saleCount,
                               Double saleMedian, String confidence, String condition,
                               String canonicalStatus) {
            this(marketKey, itemId, specialItemId, displayName, listingCount, median,
                    lowestActive, lastSeen, classification, enchantments, activeListings,
                    activeSupply, uncertainListings, saleCount, saleMedian, confidence,
                    condition, canonicalStatus, null, null, null, null, null, 0);
        }
    }

    public record MarketSearchResponse(List<MarketSearchHit> results,
                                       long serverTime, boolean hasMore) {}

    /**
     * One time bucket of prices: the bucket's start, its sample count, and median, low and high as
     * doubles.
     */
    public record PriceBucketDto(long start, int count, double median,
                                 double low, double high) {}

    /**
     * Price history for one key between from and to, split into buckets bucketMillis wide, with
     * separate asking and sale series.
     */
    public record MarketHistoryResponse(String marketKey, String window, long from, long to,
                                        long bucketMillis, List<PriceBucketDto> asking,
                                        List<PriceBucketDto> sales, long serverTime) {}

    public record GlobalSearchResponse(MarketSearchResponse markets,
                                       List<SpecialItemSummaryDto> specialItems,
                                       long serverTime) {}

    public record SpecialItemSummaryDto(String specialItemId, long firstSeen, long lastSeen,
                                        int variantCount, List<CanonicalDto> canonicals) {}

    public record SpecialItemListResponse(List<SpecialItemSummaryDto> items, long serverTime) {}

    /**
     * One observed variant of a special item with its support, copy count, distinct seller and
     * reporter counts, relationToCanonical, condition and a knownBugged flag.
     */
    public record VariantDto(String variantFingerprint, String baseItem,
                             Map<String, Integer> enchantments, double support, int copies,
                             int distinctSellers, int distinctReporters, long firstSeen,
                             long lastSeen, String relationToCanonical, String condition,
                             boolean knownBugged) {}

    public record SpecialItemDetailResponse(SpecialItemSummaryDto item,
                                            List<VariantDto> variants,
                                            long serverTime) {}

    /**
     * Client report against a canonical: the item identity and enchantments, a reason and a
     * free-text note, plus canonicalSource and canonicalRevision naming the canonical data the
     * client saw.
     */
    public record ReportRequest(int protocolVersion, String clientVersion,
                                String specialItemId, String baseItem,
                                Map<String, Integer> enchantments,
                                String reason, String note, String clientCondition,
                                String canonicalSource, long canonicalRevision) {}

    public record ReportResponse(String status, long serverRevision, long serverTime) {}
    /**
     * Generic error body with a short error value and a readable message.
     */
    public record ErrorResponse(String error, String message) {}
}
