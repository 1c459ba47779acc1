/*
 * Stand-in for the real backend: market statistics for one market key, computed on request from
 * the uploaded observations, completed sales and page captures.
 */
package dev.sydetor.backendstub;

import dev.sydetor.protocol.v1.MarketKeys;
import dev.sydetor.protocol.v1.ProtocolV1.*;

import java.util.*;

record StubMarket(String key, List<ListingObservationDto> observations, List<CompletedSaleDto> sold,
                  int contributors, Collection<PageCaptureDto> pages, long now) {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long STALE_MILLIS = 6L * 60 * 60 * 1000;
    private static final List<String> LEVELS = List.of("LOW", "MEDIUM", "HIGH");

    static String key(ItemDto item) {
        return MarketKeys.of(item);
    }

    static boolean atLeast(String value, String minimum) {
        return minimum == null || LEVELS.indexOf(value) >= LEVELS.indexOf(minimum);
    }

    private ItemDto dto() {
        return observations.isEmpty() ? sold.getLast().item() : observations.getLast().item();
    }

    /** Newest sighting per listing identity. */
    private List<ActiveListingDto> allListings() {
        Map<String, List<ListingObservationDto>> byListing = new LinkedHashMap<>();
        for (ListingObservationDto o : observations) {
            byListing.computeIfAbsent(MarketKeys.listingKey(key, o.seller(), o.price(), o.quantity()), k -> new ArrayList<>()).add(o);
        }
        List<ActiveListingDto> out = new ArrayList<>();
        long id = 1;
        for (List<ListingObservationDto> seen : byListing.values()) {
            seen.sort(Comparator.comparingLong(ListingObservationDto::observedAt));
            ListingObservationDto last = seen.getLast();
            Long expires = last.remainingSeconds() == null ? null : last.observedAt() + last.remainingSeconds() * 1000L;
            String state = expires != null && expires < now ? "EXPIRED"
                    : now - last.observedAt() > STALE_MILLIS ? "POSSIBLY_ACTIVE" : "ACTIVE";
            out.add(new ActiveListingDto(id++, last.price(), last.quantity(), state,
                    now - last.observedAt() > STALE_MILLIS ? "STALE" : "FRESH", seen.size() > 1 ? "HIGH" : "MEDIUM",
                    seen.getFirst().observedAt(), last.observedAt(), expires, last.remainingPrecision(),
                    last.category(), last.page(), seen.size(), contributors));
        }
        return out;
    }

    List<ActiveListingDto> listings() {
        return allListings().stream().filter(l -> !l.state().equals("EXPIRED"))
                .sorted(Comparator.comparingDouble(l -> (double) l.price() / l.quantity())).toList();
    }

    CoverageDto coverage() {
        Set<String> categories = new HashSet<>();
        observations.forEach(o -> categories.add(o.category()));
        List<PageCaptureDto> seen = pages.stream().filter(p -> categories.contains(p.category())).toList();
        int total = seen.stream().mapToInt(PageCaptureDto::totalPages).max().orElse(0);
        double ratio = total == 0 ? 0 : Math.min(1, (double) seen.size() / total);
        return new CoverageDto(ratio >= 0.9 ? "HIGH" : ratio >= 0.5 ? "MEDIUM" : "LOW", ratio, seen.size(), total, contributors,
                observations.stream().mapToLong(ListingObservationDto::observedAt).max().orElse(0));
    }

    private static Double quantile(List<Double> sorted, double q) {
        return sorted.isEmpty() ? null : sorted.get((int) Math.round(q * (sorted.size() - 1)));
    }

    private List<Double> unitPrices(long since) {
        return observations.stream().filter(o -> o.observedAt() >= since)
                .map(o -> (double) o.price() / o.quantity()).sorted().toList();
    }

    private Double trimmedMean(List<Double> sorted) {
        int cut = sorted.size() / 10;
        return sorted.isEmpty() ? null : sorted.subList(cut, sorted.size() - cut).stream().mapToDouble(d -> d).average().orElse(0);
    }

    private String confidence(int samples) {
        return samples >= 10 ? "HIGH" : samples >= 3 ? "MEDIUM" : "LOW";
    }

    private AskingStatsDto asking() {
        List<Double> unit = unitPrices(0);
        List<Double> total = observations.stream().map(o -> (double) o.price()).sorted().toList();
        List<ActiveListingDto> active = listings();
        Double lowest = active.stream().map(l -> (double) l.price()).min(Double::compare).orElse(null);
        Double lowestUnit = active.stream().map(l -> (double) l.price() / l.quantity()).min(Double::compare).orElse(null);
        int uncertain = (int) active.stream().filter(l -> !l.state().equals("ACTIVE")).count();
        return new AskingStatsDto(observations.size(), active.size(), quantile(total, 0.5), quantile(unit, 0.5),
                trimmedMean(total), trimmedMean(unit), quantile(unit, 0.25), quantile(unit, 0.75),
                unit.isEmpty() ? null : unit.getFirst(), unit.isEmpty() ? null : unit.getLast(),
                quantile(unitPrices(now - DAY), 0.5), quantile(unitPrices(now - 7 * DAY), 0.5), lowest, lowestUnit,
                active.stream().mapToInt(ActiveListingDto::quantity).sum(), confidence(observations.size()),
                quantile(unitPrices(now - 30 * DAY), 0.5), quantile(unitPrices(now - 90 * DAY), 0.5), uncertain, contributors);
    }

    private List<Double> saleUnits(long since) {
        return sold.stream().filter(s -> s.soldAt() >= since).map(s -> (double) s.paidPrice() / s.quantity()).sorted().toList();
    }

    private SaleStatsDto sales() {
        List<Double> totals = sold.stream().filter(s -> s.soldAt() >= now - 30 * DAY).map(s -> (double) s.paidPrice()).sorted().toList();
        List<Double> units = saleUnits(now - 30 * DAY);
        return new SaleStatsDto(units.size(), 30, totals.isEmpty() ? null : totals.getLast(), quantile(totals, 0.5),
                units.isEmpty() ? null : units.getLast(), quantile(units, 0.5), confidence(units.size()));
    }

    private TrendDto trend(long window, String label) {
        List<Double> recent = unitPrices(now - window);
        List<Double> previous = observations.stream().filter(o -> o.observedAt() >= now - 2 * window && o.observedAt() < now - window)
                .map(o -> (double) o.price() / o.quantity()).sorted().toList();
        Double a = quantile(recent, 0.5), b = quantile(previous, 0.5);
        Double change = a == null || b == null ? null : (a - b) / b * 100;
        String direction = change == null ? "UNKNOWN" : change > 5 ? "UP" : change < -5 ? "DOWN" : "FLAT";
        return new TrendDto(direction, change, recent.size(), previous.size(), label, confidence(Math.min(recent.size(), previous.size())));
    }

    private LiquidityDto liquidity() {
        int score = Math.min(100, sold.size() * 10 + listings().size() * 2);
        return new LiquidityDto(score >= 50 ? "HIGH" : score >= 15 ? "MEDIUM" : "LOW", score,
                List.of(sold.size() + " sales", listings().size() + " active listings"));
    }

    private String freshness(long last) {
        return now - last <= STALE_MILLIS ? "FRESH" : "STALE";
    }

    private long lastSeen() {
        return Math.max(observations.stream().mapToLong(ListingObservationDto::observedAt).max().orElse(0),
                sold.stream().mapToLong(CompletedSaleDto::soldAt).max().orElse(0));
    }

    private Double spread() {
        Double low = asking().lowestActivePerItem(), median = asking().medianPerItem();
        return low == null || median == null || median == 0 ? null : (median - low) / median * 100;
    }

    /** Sale median when known, otherwise the asking median, per item. */
    private Double reference() {
        Double sale = quantile(saleUnits(now - 30 * DAY), 0.5);
        return sale != null ? sale : asking().medianPerItem();
    }

    MarketItemResponse response() {
        ItemDto item = dto();
        List<ActiveListingDto> all = allListings();
        long last = lastSeen();
        LifecycleCountsDto lifecycle = new LifecycleCountsDto(
                (int) all.stream().filter(l -> l.state().equals("ACTIVE")).count(),
                (int) all.stream().filter(l -> l.state().equals("POSSIBLY_ACTIVE")).count(), 0, 0,
                (int) all.stream().filter(l -> l.state().equals("EXPIRED")).count());
        MarketInsightsDto insights = new MarketInsightsDto(lifecycle, coverage(), trend(DAY, "24h"), trend(7 * DAY, "7d"),
                trend(30 * DAY, "30d"), liquidity(), spread(), quantile(saleUnits(now - 7 * DAY), 0.5),
                quantile(saleUnits(now - 30 * DAY), 0.5), quantile(saleUnits(now - 90 * DAY), 0.5),
                saleUnits(now - 30 * DAY).size(), saleUnits(now - 90 * DAY).size(), unitPrices(now - 30 * DAY).size(),
                last, freshness(last), confidence(observations.size()));
        long first = Math.min(observations.stream().mapToLong(ListingObservationDto::observedAt).min().orElse(Long.MAX_VALUE),
                sold.stream().mapToLong(CompletedSaleDto::soldAt).min().orElse(Long.MAX_VALUE));
        return new MarketItemResponse(key, item.itemId(), item.specialItemId(), item.displayName(), asking(), sales(),
                first, last, now, item.classification(), item.enchantments(), null, insights);
    }

    MarketSearchHit hit() {
        ItemDto item = dto();
        AskingStatsDto asking = asking();
        List<ActiveListingDto> active = listings();
        Double lowest = asking.lowestActivePerItem(), ref = reference();
        return new MarketSearchHit(key, item.itemId(), item.specialItemId(), item.displayName(), observations.size(),
                asking.medianPerItem(), lowest, lastSeen(), item.classification(), item.enchantments(), active.size(),
                asking.activeSupply(), asking.uncertainListings(), sold.size(), quantile(saleUnits(0), 0.5),
                asking.confidence(), null, null, trend(7 * DAY, "7d").direction(), trend(7 * DAY, "7d").changePercent(),
                liquidity().level(), coverage().level(),
                lowest == null || ref == null || ref == 0 ? null : (ref - lowest) / ref * 100,
                (int) active.stream().filter(l -> l.state().equals("POSSIBLY_ACTIVE")).count());
    }

    /** Active listings priced under the reference value. */
    List<DealDto> deals() {
        Double ref = reference();
        if (ref == null) return List.of();
        ItemDto item = dto();
        int samples = sold.isEmpty() ? observations.size() : saleUnits(now - 30 * DAY).size();
        String liquidity = liquidity().level(), coverage = coverage().level();
        return listings().stream().filter(l -> (double) l.price() / l.quantity() < ref).map(l -> {
            double value = ref * l.quantity(), discount = (value - l.price()) / value * 100;
            double tax = value * 0.02;
            return new DealDto(key, item.itemId(), item.specialItemId(), item.displayName(), item.classification(), null, null,
                    l.price(), l.quantity(), value, ref, sold.isEmpty() ? "ASKING_MEDIAN" : "SALE_MEDIAN", discount, tax,
                    value - tax - l.price(), discount >= 30 ? "A" : discount >= 15 ? "B" : "C", confidence(samples), samples,
                    liquidity, l.freshness(), l.state(), coverage, l.lastSeen(), l.expiresAt(), List.of(), item.enchantments());
        }).toList();
    }
}
