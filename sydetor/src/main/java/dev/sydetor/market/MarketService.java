/*
 * Owns the local market: every listing observed in the auction house, the completed sales, the ids
 * visible right now and the current deal list. capture adds each new listing, judges it against
 * the local statistics combined with the global market (when a supplier gives one) through
 * MarketInsight and DealDetector, and tells the listing listener; page captures go to the page
 * listener through a PageCaptureTracker. The history is kept by JsonMarketRepository and written
 * after each capture that added listings.
 */
package dev.sydetor.market;

import dev.sydetor.core.CompanionFeaturesConfig;
import dev.sydetor.remote.GlobalMarketData;
import dev.sydetor.remote.ProtocolMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class MarketService {
    private final JsonMarketRepository repository;
    private final CompanionFeaturesConfig config;
    private final Map<String, MarketModels.AuctionListing> observations = new LinkedHashMap<>();
    private final List<MarketModels.CompletedSale> sales;
    private final Set<String> visible = new HashSet<>();
    private final List<MarketModels.DealCandidate> deals = new ArrayList<>();
    private final PageCaptureTracker pages = new PageCaptureTracker();
    private Supplier<GlobalMarketData> globalMarket = () -> null;
    private Consumer<MarketModels.AuctionListing> listingListener = listing -> {};
    private BiConsumer<MarketModels.CompletedSale, MarketModels.AuctionListing> saleListener = (sale, listing) -> {};
    private Consumer<PageCaptureTracker.Sighting> pageListener = page -> {};
    private MarketInsight lastJudged;

    public MarketService(JsonMarketRepository repository, CompanionFeaturesConfig config) {
        this.repository = repository;
        this.config = config;
        JsonMarketRepository.Data data = repository.load();
        data.observations().forEach(listing -> observations.put(listing.uniqueObservedId(), listing));
        this.sales = data.sales();
    }

    public void setGlobalMarket(Supplier<GlobalMarketData> globalMarket) { this.globalMarket = globalMarket; }
    public void setListingListener(Consumer<MarketModels.AuctionListing> listener) { this.listingListener = listener; }
    public void setSaleListener(BiConsumer<MarketModels.CompletedSale, MarketModels.AuctionListing> listener) { this.saleListener = listener; }
    public void setPageListener(Consumer<PageCaptureTracker.Sighting> listener) { this.pageListener = listener; }

    /**
     * The visible set becomes exactly this capture's listings. Only listings not seen before are
     * judged, recorded and passed to the listing listener; the listener can read lastJudged for the
     * listing it receives.
     */
    public void capture(AuctionObserver.Capture capture) {
        long now = System.currentTimeMillis();
        visible.clear();
        boolean added = false;
        for (MarketModels.AuctionListing listing : capture.listings()) {
            visible.add(listing.uniqueObservedId());
            if (observations.containsKey(listing.uniqueObservedId())) continue;
            observations.put(listing.uniqueObservedId(), listing);
            added = true;
            judge(listing, now);
            listingListener.accept(listing);
        }
        pages.observe(capture.pageInfo(), now).ifPresent(pageListener);
        if (added) repository.save(observations(), sales, now);
    }

    /**
     * Drops deals no longer visible or already expired, then judges every visible listing again,
     * since global data may have arrived since. Returns the deals added by this pass.
     */
    public List<MarketModels.DealCandidate> refreshDeals() {
        long now = System.currentTimeMillis();
        deals.removeIf(deal -> !visible.contains(deal.listing().uniqueObservedId())
                || deal.listing().expiresAt() != null && deal.listing().expiresAt() <= now);
        List<MarketModels.DealCandidate> added = new ArrayList<>();
        for (String id : visible) {
            int before = deals.size();
            judge(observations.get(id), now);
            if (deals.size() > before) added.add(deals.getFirst());
        }
        return added;
    }

    /** Judges one listing, remembers the insight and puts a new deal at the front of the list. */
    private void judge(MarketModels.AuctionListing listing, long now) {
        GlobalMarketData global = globalMarket.get();
        var lookup = global == null ? null : ProtocolMapper.marketKey(listing).map(global::market).orElse(null);
        MarketInsight insight = MarketInsight.combine(stats(listing.itemSnapshot().fingerprint(), now), lookup,
                listing.price(), listing.quantity(), false, config.auctionSaleTaxPercent);
        lastJudged = insight;
        if (deals.stream().anyMatch(deal -> deal.listing().uniqueObservedId().equals(listing.uniqueObservedId()))) return;
        DealDetector.detect(listing, insight, config).ifPresent(deal -> deals.addFirst(deal));
    }

    public MarketModels.MarketStats stats(String fingerprint) {
        return stats(fingerprint, System.currentTimeMillis());
    }

    private MarketModels.MarketStats stats(String fingerprint, long now) {
        return MarketStatistics.calculate(fingerprint, observations(), visible, sales, now, saleWindowDays());
    }

    /** Leaving the auction house: nothing is visible any more, so no deal stays on offer. */
    public void clearVisible() {
        visible.clear();
        deals.clear();
    }

    /** Judgement of the most recently judged listing, or null before the first. */
    public MarketInsight lastJudged() { return lastJudged; }
    public List<MarketModels.AuctionListing> observations() { return List.copyOf(observations.values()); }
    public Set<String> visibleIds() { return Set.copyOf(visible); }
    public List<MarketModels.CompletedSale> completedSales() { return List.copyOf(sales); }
    /** Newest deal first. */
    public List<MarketModels.DealCandidate> deals() { return List.copyOf(deals); }
    public int saleWindowDays() { return config.marketSaleWindowDays; }
}
