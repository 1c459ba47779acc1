/*
 * Summarises the completed sales of one item fingerprint. calculate first keeps only valid sales
 * for that fingerprint. It then widens the look-back window from the preferred length to 30 and
 * then 90 days until at least three sales fall inside it. Each sale's unit price is then judged
 * against the median unit price. Sales excluded as extreme outliers drop out of the highest
 * figures. Possible outliers stay in but force LOW confidence. within supplies each window's
 * sales, sorted oldest first.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Deterministic sale statistics with a visible high-price outlier rule. */
public final class CompletedSaleStatistics {
    private CompletedSaleStatistics() {}

    public static MarketModels.SaleStats calculate(String fingerprint, List<MarketModels.CompletedSale> sales, long now, int preferredDays) {
        // Only 30 and 90 are accepted as given; any other value falls back to a 7-day window.
        int preferred = preferredDays == 30 || preferredDays == 90 ? preferredDays : 7;
        // Drops null entries, other fingerprints, non-positive prices or quantities, and sales
        // stamped after now, so later steps can divide by quantity safely.
        List<MarketModels.CompletedSale> matched = sales.stream()
                .filter(s -> s != null && fingerprint.equals(s.fingerprint()) && s.paidPrice() > 0 && s.quantity() > 0 && s.soldAt() <= now)
                .toList();
        int window = preferred;
        List<MarketModels.CompletedSale> recent = within(matched, now, window);
        // Example: with a preferred 7 days and two sales in that span, 30 days is tried, then 90
        // if there are still fewer than three. The window ends at the last length tried even when
        // it stays short.
        if (recent.size() < 3 && window < 30) {
            window = 30;
            recent = within(matched, now, window);
        }
        if (recent.size() < 3 && window < 90) {
            window = 90;
            recent = within(matched, now, window);
        }
        if (recent.isEmpty()) {
            // No sale in even the widest window tried gives null prices, a zero count and LOW
            // confidence, while still reporting that window.
            return new MarketModels.SaleStats(null, null, 0, window, MarketModels.Confidence.LOW, null, null, List.of());
        }
        List<Double> units = recent.stream().map(s -> (double) s.paidPrice() / s.quantity()).sorted().toList();
        double typicalUnit = MarketStatistics.quantile(units, 0.50D);
        List<MarketModels.SaleAssessment> assessed = new ArrayList<>();
        List<Double> reliable = new ArrayList<>();
        for (MarketModels.CompletedSale sale : recent) {
            double unit = (double) sale.paidPrice() / sale.quantity();
            // Counts unit prices below three quarters of this one but at least half the median.
            // With a median of 100 and a sale at 400, prices in [50, 300) count. The sale itself
            // never counts, since its price is not below 75% of itself.
            long surrounding = units.stream().filter(value -> value < unit * 0.75D && value >= typicalUnit / 2D).count();
            // Exclusion needs at least four sales, a price above three times the median, and at
            // least three supporting lower prices.
            boolean extreme = units.size() >= 4 && unit > typicalUnit * 3D && surrounding >= 3;
            List<Double> othersList = new ArrayList<>(units);
            // Removes one equal price, so duplicate prices leave their other copies in the
            // comparison set.
            othersList.remove(unit);
            // With only two or three sales, a price above three times the median of the remaining
            // prices is marked as a possible outlier rather than excluded.
            boolean earlyRare = units.size() > 1 && units.size() < 4 && !othersList.isEmpty() && unit > MarketStatistics.quantile(othersList, 0.50D) * 3D;
            MarketModels.SaleStatus status = extreme ? MarketModels.SaleStatus.EXCLUDED_FROM_MARKET_VALUE
                    : earlyRare ? MarketModels.SaleStatus.POSSIBLE_OUTLIER : MarketModels.SaleStatus.NORMAL;
            assessed.add(new MarketModels.SaleAssessment(sale, status));
            if (status != MarketModels.SaleStatus.EXCLUDED_FROM_MARKET_VALUE) reliable.add(unit);
        }
        // Falls back to the median unit price when every sale was excluded.
        double highestUnit = reliable.stream().mapToDouble(Double::doubleValue).max().orElse(typicalUnit);
        // The largest whole paid price among non-excluded sales, or 0 if none remain. The median
        // total below still uses every sale in the window.
        double highestTotal = assessed.stream().filter(a -> a.status() != MarketModels.SaleStatus.EXCLUDED_FROM_MARKET_VALUE)
                .mapToDouble(a -> a.sale().paidPrice()).max().orElse(0D);
        List<Double> totals = recent.stream().map(s -> (double) s.paidPrice()).sorted().toList();
        // HIGH needs ten sales and MEDIUM three, both within a window of at most 30 days, so a
        // 90-day window always yields LOW.
        MarketModels.Confidence confidence = recent.size() >= 10 && window <= 30 ? MarketModels.Confidence.HIGH
                : recent.size() >= 3 && window <= 30 ? MarketModels.Confidence.MEDIUM : MarketModels.Confidence.LOW;
        // A single possible outlier overrides the count-based confidence.
        if (assessed.stream().anyMatch(a -> a.status() == MarketModels.SaleStatus.POSSIBLE_OUTLIER)) confidence = MarketModels.Confidence.LOW;
        return new MarketModels.SaleStats(highestTotal, MarketStatistics.quantile(totals, 0.50D), recent.size(), window, confidence,
                highestUnit, typicalUnit, List.copyOf(assessed));
    }

    private static List<MarketModels.CompletedSale> within(List<MarketModels.CompletedSale> sales, long now, int days) {
        // days is widened to long by the multiplication with DAY, so the cutoff cannot overflow
        // int.
        long cutoff = now - days * ListingLifecycle.DAY;
        return sales.stream().filter(s -> s.soldAt() >= cutoff).sorted(Comparator.comparingLong(MarketModels.CompletedSale::soldAt)).toList();
    }
}
