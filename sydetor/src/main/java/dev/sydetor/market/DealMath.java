/*
 * Turns an asking price and a per-item reference into a deal's arithmetic. evaluate scales the
 * reference by quantity into a market value and derives the spread, discount, tax and net profit
 * from it. It returns those figures only when both the discount gate and the profit gate pass.
 */
package dev.sydetor.market;

import java.util.Optional;

/**
 * Pure deal arithmetic shared by every surface that reports a buy price. Nothing here touches
 * Minecraft, so the thresholds are unit-testable like the rest of the core.
 */
public final class DealMath {
    /** Default selected-fee tax in percent. */
    public static final double DEFAULT_TAX_PERCENT = 2D;
    /** Default minimum discount against the market value, in percent, for a buy to count as a deal. */
    public static final double DEFAULT_MIN_DISCOUNT_PERCENT = 25D;
    /** Default minimum net profit in coins for the absolute gate. */
    public static final long DEFAULT_MIN_PROFIT = 10_000L;

    private DealMath() {}

    /**
     * Arithmetic facts of one evaluated buy.
     *
     * @param market the expected market value of the whole offer
     * @param spread market value minus asking price (negative: the buy is above the market)
     * @param discountPercent the spread as a percentage of the market value
     * @param tax the tax amount on the market value
     * @param netProfit market value minus tax minus asking price
     */
    public record Result(double market, double spread, double discountPercent, double tax, double netProfit) {}

    /**
     * Evaluates one observed buy against a reference price.
     *
     * @param asking the observed asking price of the whole offer
     * @param quantity the offer quantity
     * @param referencePerItem the per-item market reference
     * @param taxPercent the fee deducted from the market value
     * @param minDiscountPercent the discount gate
     * @param minProfit the absolute net-profit gate
     * @return the arithmetic when the buy also passes both gates
     */
    public static Optional<Result> evaluate(double asking, int quantity, double referencePerItem,
            double taxPercent, double minDiscountPercent, long minProfit) {
        // The negated comparisons also reject NaN, as well as zero and negative prices.
        if (!(asking > 0D) || !(referencePerItem > 0D)) return Optional.empty();
        // Quantity is not checked here; DealScoring passes at least 1.
        double market = referencePerItem * quantity;
        double spread = market - asking;
        double discountPercent = spread / market * 100D;
        // The fee is clamped to 0–100 percent, so tax never exceeds the market value.
        double tax = market * Math.clamp(taxPercent, 0D, 100D) / 100D;
        // Example: asking 70,000 for one item against a reference of 100,000 at 2% tax gives
        // market 100,000, spread 30,000, discount 30%, tax 2,000 and net profit 28,000.
        double netProfit = market - tax - asking;
        // Both gates are inclusive, so a discount exactly equal to the minimum passes. The example
        // above clears the default 25% and 10,000 gates.
        if (discountPercent < minDiscountPercent || netProfit < minProfit) return Optional.empty();
        return Optional.of(new Result(market, spread, discountPercent, tax, netProfit));
    }
}
