/*
 * Merges the server's per-item market response with locally observed statistics into one immutable
 * view used for display and deal judging. combine picks, for each side (asking and sales), the
 * origin with more observations. It then builds merged MarketStats from the winners, derives
 * market value, discount, tax and net from the highest recent sale per item, and stores the
 * DealScoring reference chosen from the candidate bases. The accessors read the global insights
 * DTO only when the asking side is global, and fall back to UNKNOWN or the local trend otherwise.
 * withLocalTrend returns a copy, and references rebuilds the value bases for DealDetector.
 */
package dev.sydetor.market;

import dev.sydetor.protocol.v1.ProtocolV1;
import dev.sydetor.remote.GlobalMarketData;

import java.util.ArrayList;
import java.util.List;

/**
 * Combination of the remote global market data and the locally observed market.
 * Every number carries the origin it came from; missing data stays an absent
 * number rather than a fabricated value.
 */
public record MarketInsight(
        DataSource source,
        long syncedAt,
        // Which origin the asking (supply) side and the sales side each came from.
        DataSource askingSource,
        DataSource salesSource,
        boolean unit,
        // Asking side
        Long askingPrice,
        int quantity,
        int sampleCount,
        int activeListings,
        int activeSupply,
        // True when the global supply includes uncertain listings.
        boolean supplyApproximate,
        Double lowestActive,
        Double median,
        Double median24h,
        Double median7d,
        // Global rolling windows (null when the asking side is not global).
        Double median30d,
        Double median90d,
        MarketModels.Confidence askingConfidence,
        // Sales side
        int saleCount,
        int saleWindowDays,
        Double saleMedian,
        Double highestSale,
        MarketModels.Confidence salesConfidence,
        // Derived valuation
        Double marketValue,
        Double discountPercent,
        Double estimatedTax,
        Double estimatedNet,
        MarketModels.MarketStats merged,
        ProtocolV1.MarketInsightsDto globalInsights,
        TrendAnalysis.Trend localTrend,
        // The per-item value basis chosen by DealScoring for this item, or null.
        DealScoring.Reference valueReference) {
    /** Construction without global insights, local trend or value reference. */
    public MarketInsight(DataSource source, long syncedAt, DataSource askingSource, DataSource salesSource,
            boolean unit, Long askingPrice, int quantity, int sampleCount, int activeListings, int activeSupply,
            boolean supplyApproximate, Double lowestActive, Double median, Double median24h, Double median7d,
            Double median30d, Double median90d, MarketModels.Confidence askingConfidence, int saleCount,
            int saleWindowDays, Double saleMedian, Double highestSale, MarketModels.Confidence salesConfidence,
            Double marketValue, Double discountPercent, Double estimatedTax, Double estimatedNet,
            MarketModels.MarketStats merged) {
        // Passes null for globalInsights, localTrend and valueReference. As a result, trend7d
        // returns null, liquidity and coverage read UNKNOWN, and the supply label takes the local
        // form unless the asking side is global.
        this(source, syncedAt, askingSource, salesSource, unit, askingPrice, quantity, sampleCount,
                activeListings, activeSupply, supplyApproximate, lowestActive, median, median24h, median7d,
                median30d, median90d, askingConfidence, saleCount, saleWindowDays, saleMedian, highestSale,
                salesConfidence, marketValue, discountPercent, estimatedTax, estimatedNet, merged, null, null, null);
    }

    /** The local trend is only the fallback for the global 7d trend. */
    public MarketInsight withLocalTrend(TrendAnalysis.Trend trend) {
        // Copies every component unchanged except localTrend; combine always leaves localTrend
        // null, so callers attach it afterwards through this method.
        return new MarketInsight(source, syncedAt, askingSource, salesSource, unit, askingPrice,
                quantity, sampleCount, activeListings, activeSupply, supplyApproximate, lowestActive, median,
                median24h, median7d, median30d, median90d, askingConfidence, saleCount, saleWindowDays,
                saleMedian, highestSale, salesConfidence, marketValue, discountPercent, estimatedTax,
                estimatedNet, merged, globalInsights, trend, valueReference);
    }

    /**
     * Origin of one side or of the whole insight. MIXED arises only for the overall source, when
     * asking and sales came from different origins; NONE means a side had no observations.
     */
    public enum DataSource {
        GLOBAL("Global"),
        CACHED_GLOBAL("Cached global"),
        LOCAL("Local"),
        MIXED("Mixed"),
        NONE("No data");

        public final String label;

        DataSource(String label) {
            this.label = label;
        }

        /**
         * Fresh and cached remote data both count as global, but MIXED does not; for that reason
         * sourceLine and combine test for MIXED separately.
         */
        public boolean global() {
            return this == GLOBAL || this == CACHED_GLOBAL;
        }
    }

    /**
     * Trend for the UI: the global 7d trend when the asking side is global,
     * otherwise the local trend.
     */
    public TrendAnalysis.Trend trend7d() {
        // The global trend is used only when the asking side is global and the DTO carries a 7d
        // trend; otherwise the local trend is returned, which may be null.
        if (askingSource.global()
                && globalInsights != null && globalInsights.trend7d() != null) {
            var wire = globalInsights.trend7d();
            TrendAnalysis.Direction direction;
            try {
                // An unrecognised or null direction name throws from valueOf and is mapped to
                // INSUFFICIENT, so bad wire data never fails the view.
                direction = TrendAnalysis.Direction.valueOf(wire.direction());
            } catch (RuntimeException unknown) {
                direction = TrendAnalysis.Direction.INSUFFICIENT;
            }
            // Seven-day window in milliseconds.
            return new TrendAnalysis.Trend(direction, wire.changePercent(),
                    wire.recentSamples(), wire.previousSamples(),
                    604800000L, null, null,
                    confidence(wire.confidence()));
        }
        return localTrend;
    }

    /**
     * Liquidity from the server is used only for a global asking side; DealDetector feeds this
     * value into scoring.
     */
    public LiquidityModel.Liquidity liquidity() {
        return askingSource.global()
                && globalInsights != null && globalInsights.liquidity() != null
                ? LiquidityModel.Liquidity.parse(globalInsights.liquidity().level())
                : LiquidityModel.Liquidity.UNKNOWN;
    }

    /** Coverage only applies when the asking side is global. */
    public CoverageModel.Level coverage() {
        if (askingSource.global() && globalInsights != null
                && globalInsights.coverage() != null) {
            try {
                // As with the trend, an unknown level name falls back to UNKNOWN instead of
                // throwing.
                return CoverageModel.Level.valueOf(globalInsights.coverage().level());
            } catch (RuntimeException unknown) {
                return CoverageModel.Level.UNKNOWN;
            }
        }
        return CoverageModel.Level.UNKNOWN;
    }

    /** Display text for the supply figure. */
    public String supplyLabel() {
        // Global supply is labelled by CoverageModel according to the coverage level. Local supply
        // is the bare count, prefixed with a tilde when approximate, for example 12 becomes "~12".
        if (askingSource.global()) {
            return CoverageModel.supplyLabel(activeSupply, coverage());
        }
        return (supplyApproximate ? "~" : "") + activeSupply;
    }

    /** Every value basis this insight can judge a price against (multi-reference). */
    public List<DealScoring.Reference> references() {
        // Rebuilds the same bases that combine collects, but from the stored fields. A sales basis
        // needs a sales side and a highest sale per item. An asking median becomes a basis only
        // when the asking side is global; a local asking median never does.
        var refs = new ArrayList<DealScoring.Reference>();
        if (salesSource != DataSource.NONE && merged.sales().highestRecentSalePerItem() != null) {
            refs.add(new DealScoring.Reference(DealScoring.Kind.SALES, origin(salesSource),
                    merged.sales().highestRecentSalePerItem(), salesConfidence, saleCount));
        }
        if (askingSource.global() && merged.medianPricePerItem() != null) {
            refs.add(new DealScoring.Reference(DealScoring.Kind.ASKING, origin(askingSource),
                    merged.medianPricePerItem(), askingConfidence, sampleCount));
        }
        return refs;
    }

    private static DealScoring.Origin origin(DataSource source) {
        // Only GLOBAL and CACHED_GLOBAL map to global origins; everything else falls to LOCAL,
        // though callers here only pass per-side sources that are not NONE.
        return source == DataSource.GLOBAL ? DealScoring.Origin.GLOBAL_FRESH
                : source == DataSource.CACHED_GLOBAL ? DealScoring.Origin.GLOBAL_CACHED
                : DealScoring.Origin.LOCAL;
    }

    public MarketModels.Confidence confidence() {
        // Sales confidence wins as soon as at least one sale is recorded.
        return saleCount > 0 ? salesConfidence : askingConfidence;
    }

    public boolean hasData() {
        return sampleCount > 0 || saleCount > 0;
    }

    /**
     * Combines the remote item response with the local statistics. For each side (asking and
     * sales) the remote data is preferred when it has at least as many observations as the
     * local data; otherwise the local data is used.
     */
    public static MarketInsight combine(
            MarketModels.MarketStats local,
            GlobalMarketData.Lookup<ProtocolV1.MarketItemResponse> global,
            Long askingPrice,
            int quantity,
            boolean unit,
            double taxPercent) {
        // Remote data is used only when the lookup state has a value. Any state other than FRESH
        // is labelled CACHED_GLOBAL; with no remote value both sides fail below, so that label
        // goes unused.
        ProtocolV1.MarketItemResponse remote =
                global != null && global.state().hasValue() ? global.value() : null;
        DataSource remoteKind =
                global != null && global.state() == GlobalMarketData.State.FRESH
                        ? DataSource.GLOBAL : DataSource.CACHED_GLOBAL;

        ProtocolV1.AskingStatsDto askingRemote = remote == null ? null : remote.asking();
        ProtocolV1.SaleStatsDto salesRemote = remote == null ? null : remote.sales();
        // A tie goes to the remote side: 5 remote asking samples against 5 local ones selects
        // global, while 4 against 5 keeps local. A remote side with zero observations never wins.
        boolean askingGlobal = askingRemote != null && askingRemote.sampleCount() > 0
                && askingRemote.sampleCount() >= local.sampleCount();
        boolean salesGlobal = salesRemote != null && salesRemote.completedSaleCount() > 0
                && salesRemote.completedSaleCount() >= local.sales().completedSaleCount();

        DataSource askingSource = askingGlobal ? remoteKind
                : local.sampleCount() > 0 ? DataSource.LOCAL : DataSource.NONE;
        DataSource salesSource = salesGlobal ? remoteKind
                : local.sales().completedSaleCount() > 0 ? DataSource.LOCAL : DataSource.NONE;
        // Overall source: if asking is NONE, it equals the sales source; if sales is NONE or
        // matches asking, it equals asking. For example, global asking with local sales gives
        // MIXED.
        DataSource source = askingSource == DataSource.NONE ? salesSource
                : salesSource == DataSource.NONE || salesSource == askingSource ? askingSource
                : DataSource.MIXED;

        // A winning remote asking side replaces the local asking stats wholesale. The fingerprint
        // always comes from local data, and the merged stats pair the asking winner's fields with
        // the sales winner.
        MarketModels.MarketStats asking = askingGlobal ? fromRemote(local.fingerprint(), askingRemote) : local;
        MarketModels.SaleStats sales = salesGlobal ? fromRemote(salesRemote) : local.sales();
        MarketModels.MarketStats merged = new MarketModels.MarketStats(
                local.fingerprint(), asking.sampleCount(), asking.currentObservedListings(),
                asking.medianPrice(), asking.medianPricePerItem(),
                asking.trimmedMeanPrice(), asking.trimmedMeanPerItem(),
                asking.p25(), asking.p75(),
                asking.low(), asking.high(),
                asking.rolling24hMedian(), asking.rolling7dMedian(), asking.confidence(),
                sales, asking.currentLowest(), asking.currentLowestPerItem(), asking.availableSupply());

        // Quantity is floored at 1, so a zero or negative quantity still values one item.
        int qty = Math.max(1, quantity);
        // Collect the value bases and let DealScoring choose the one attached to this insight.
        var refs = new ArrayList<DealScoring.Reference>();
        if (salesSource != DataSource.NONE && sales.highestRecentSalePerItem() != null) {
            refs.add(new DealScoring.Reference(DealScoring.Kind.SALES, origin(salesSource),
                    sales.highestRecentSalePerItem(), sales.confidence(), sales.completedSaleCount()));
        }
        if (askingGlobal && asking.medianPricePerItem() != null) {
            refs.add(new DealScoring.Reference(DealScoring.Kind.ASKING, origin(askingSource),
                    asking.medianPricePerItem(), asking.confidence(), asking.sampleCount()));
        }
        // The chosen basis is only stored as valueReference; the market value below is computed
        // from the sales side alone.
        var chosen = DealScoring.choose(refs).orElse(null);
        Double bestPerItem = sales.highestRecentSalePerItem();
        // For example, a highest sale per item of 120 with quantity 3 gives a market value of 360.
        Double marketValue = bestPerItem == null ? null : bestPerItem * qty;
        Double discount = null;
        Double tax = null;
        Double net = null;
        // Worked case: a value of 360, an asking price of 300 and 5% tax give a discount of about
        // 16.67%, a tax of 18 and a net of 42. The positive-value check avoids division by zero,
        // and the tax percent is clamped to 0 through 100. Otherwise all three stay null.
        if (marketValue != null && marketValue > 0 && askingPrice != null) {
            discount = (marketValue - askingPrice) / marketValue * 100.0;
            tax = marketValue * Math.clamp(taxPercent, 0.0, 100.0) / 100.0;
            net = marketValue - tax - askingPrice;
        }
        // The approximate flag is set only for a winning remote asking side that reports uncertain
        // listings.
        boolean approximate = askingGlobal && askingRemote.uncertainListings() > 0;
        // A global or mixed source implies a remote side won, so global is non-null here; a local
        // source stores 0, which ago renders as "never". The unit flag switches lowest, median,
        // typical sale and highest sale to per-item values. Rolling medians are not switched, and
        // the 30d and 90d medians come only from a remote asking side.
        return new MarketInsight(
                source,
                source.global() || source == DataSource.MIXED ? global.fetchedAt() : 0L,
                askingSource, salesSource, unit,
                askingPrice, qty,
                asking.sampleCount(), asking.currentObservedListings(), asking.availableSupply(),
                approximate,
                unit ? asking.currentLowestPerItem() : asking.currentLowest(),
                unit ? asking.medianPricePerItem() : asking.medianPrice(),
                asking.rolling24hMedian(), asking.rolling7dMedian(),
                askingGlobal ? askingRemote.rolling30dMedian() : null,
                askingGlobal ? askingRemote.rolling90dMedian() : null,
                asking.confidence(),
                sales.completedSaleCount(), sales.timeWindowDays(),
                unit ? sales.typicalRecentSalePerItem() : sales.typicalRecentSale(),
                unit ? sales.highestRecentSalePerItem() : sales.highestRecentSale(),
                sales.confidence(),
                marketValue, discount, tax, net, merged,
                remote == null ? null : remote.insights(),
                null,
                chosen);
    }

    /** Source and sync-age line. */
    public String sourceLine(long now) {
        if (source == DataSource.NONE) return "No market data yet";
        if (!source.global() && source != DataSource.MIXED) return source.label;
        // Only global and mixed sources show a sync age.
        return source.label + " · synced " + ago(syncedAt, now);
    }

    public static String ago(long at, long now) {
        // A timestamp of zero or less means never synced. Negative differences clamp to 0s, and
        // each unit truncates: 90 s gives "1m ago", and 200000 s gives "2d ago".
        if (at <= 0) return "never";
        long seconds = Math.max(0, (now - at) / 1000);
        if (seconds < 60) return seconds + "s ago";
        if (seconds < 3600) return (seconds / 60) + "m ago";
        if (seconds < 86_400) return (seconds / 3600) + "h ago";
        return (seconds / 86_400) + "d ago";
    }

    /**
     * The sales part is a placeholder with no sales, a 7-day window and LOW confidence; combine
     * never reads it, because merged takes its sales separately.
     */
    static MarketModels.MarketStats fromRemote(String fingerprint, ProtocolV1.AskingStatsDto remoteAsking) {
        return new MarketModels.MarketStats(
                fingerprint, remoteAsking.sampleCount(), remoteAsking.activeListings(),
                remoteAsking.median(), remoteAsking.medianPerItem(),
                remoteAsking.trimmedMean(), remoteAsking.trimmedMeanPerItem(), remoteAsking.p25(), remoteAsking.p75(),
                remoteAsking.low(), remoteAsking.high(),
                remoteAsking.rolling24hMedian(), remoteAsking.rolling7dMedian(), confidence(remoteAsking.confidence()),
                new MarketModels.SaleStats(null, null, 0, 7, MarketModels.Confidence.LOW, null, null, List.of()),
                remoteAsking.lowestActive(), remoteAsking.lowestActivePerItem(),
                remoteAsking.activeSupply());
    }

    /**
     * Remote sales carry no individual entries, so the list is empty.
     */
    static MarketModels.SaleStats fromRemote(ProtocolV1.SaleStatsDto remoteSales) {
        return new MarketModels.SaleStats(
                remoteSales.highestRecentSale(), remoteSales.typicalRecentSale(), remoteSales.completedSaleCount(),
                remoteSales.timeWindowDays(), confidence(remoteSales.confidence()),
                remoteSales.highestRecentSalePerItem(), remoteSales.typicalRecentSalePerItem(), List.of());
    }

    static MarketModels.Confidence confidence(String value) {
        // A null or unrecognised name yields LOW, so unknown wire values never raise confidence.
        if (value == null) return MarketModels.Confidence.LOW;
        try {
            return MarketModels.Confidence.valueOf(value);
        } catch (IllegalArgumentException unknown) {
            return MarketModels.Confidence.LOW;
        }
    }
}
