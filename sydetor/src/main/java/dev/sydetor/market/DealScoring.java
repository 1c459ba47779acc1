/*
 * Turns a buy into a graded deal. choose picks one reference from the candidates by rank. evaluate
 * then runs DealMath with a discount floor that is raised for asking-price references, and grades
 * only results that pass. grade first applies suppression checks in a fixed order, then starts
 * from a band set by kind and confidence. It steps that band down for a non-fresh origin, an
 * unreliable reference, low liquidity and listing age, recording a note for most of these steps.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Orchestrates deal appraisal: which reference price to use, and how a deal is graded once the
 * arithmetic gate has passed. The grade is deliberately conservative: a deal must beat a price
 * that real data supports, on a listing believed to be open.
 */
public final class DealScoring {
    /** Sales needed for a completed-sales reference to be reliable. */
    public static final int RELIABLE_SALES = 3;
    /** Asking-price samples needed for an asking reference to be reliable. */
    public static final int RELIABLE_ASKING = 10;
    /** Minimum discount for comparisons against asking prices instead of paid prices. */
    public static final double MIN_ASKING_DISCOUNT_PERCENT = 30D;

    private DealScoring() {}

    /** What a reference measures: what items sold for, or what they are listed for. */
    public enum Kind { SALES, ASKING }

    /** Where a reference's numbers come from, best to worst. */
    public enum Origin { GLOBAL_FRESH, GLOBAL_CACHED, LOCAL }

    /** Deal grade, best to worst. SUPPRESSED is a grade here, not an absence of one. */
    public enum Grade {
        STRONG, GOOD, WEAK, SUPPRESSED;

        /** One step down the ladder, stopping at WEAK; SUPPRESSED stays SUPPRESSED. */
        Grade down() {
            // Damping never pushes a grade below WEAK, so only the suppression gates produce
            // SUPPRESSED.
            return this == STRONG ? GOOD : this == GOOD ? WEAK : this;
        }
    }

    /**
     * A per-item market reference ready for deal arithmetic.
     *
     * @param kind whether the price describes sales or asking prices
     * @param origin where the numbers come from
     * @param perItem the reference price of one item
     * @param confidence the reference's own statistical confidence
     * @param samples the observation count behind {@code perItem}
     */
    public record Reference(Kind kind, Origin origin, double perItem, MarketModels.Confidence confidence, int samples) {
        /** Whether the sample and confidence floors are met at all. */
        public boolean reliable() {
            // Sales references need 3 samples and asking references 10.
            int need = kind == Kind.SALES ? RELIABLE_SALES : RELIABLE_ASKING;
            // The confidence test compares declaration positions, so it depends on the order in
            // which Confidence declares its constants.
            return samples >= need && confidence.ordinal() >= MarketModels.Confidence.MEDIUM.ordinal() && perItem > 0D;
        }

        /** UI name of the measured process. */
        public String sourceLabel() {
            if (origin == Origin.LOCAL) return kind == Kind.SALES ? "Local sales" : "Local";
            if (origin == Origin.GLOBAL_CACHED) return "Cached global";
            return kind == Kind.SALES ? "Completed sales" : "Global market";
        }

        /**
         * Lower ranks are better. Reliable sales of any origin come first, then a reliable fresh
         * global asking reference, then any remaining cached global one, then local ones.
         * Unreliable fresh global references fall to 5.
         */
        int rank() {
            if (kind == Kind.SALES && reliable()) return 1;
            if (kind == Kind.ASKING && origin == Origin.GLOBAL_FRESH && reliable()) return 2;
            if (origin == Origin.GLOBAL_CACHED) return 3;
            if (origin == Origin.LOCAL) return 4;
            return 5;
        }
    }

    /**
     * Picks the best reference among a set of candidates by rank. Ties prefer the global source,
     * then the stronger confidence, then the larger sample.
     */
    public static Optional<Reference> choose(List<Reference> candidates) {
        // Nulls and non-positive, NaN or infinite prices are dropped first, and an empty result
        // means no usable candidate. Ties then break on origin order with fresh global first, then
        // on higher confidence, then on more samples.
        return candidates.stream()
                .filter(r -> r != null && r.perItem() > 0D && Double.isFinite(r.perItem()))
                .min(Comparator.comparingInt(Reference::rank)
                        .thenComparingInt(r -> r.origin().ordinal())
                        .thenComparing(Comparator.comparingInt((Reference r) -> r.confidence().ordinal()).reversed())
                        .thenComparing(Comparator.comparingInt(Reference::samples).reversed()));
    }

    /** Real-world facts about one listing that the grade depends on. */
    public record Context(
            ListingLifecycle.State state,
            ListingLifecycle.Freshness freshness,
            LiquidityModel.Liquidity liquidity,
            boolean conditionKnown,
            boolean parsedReliably
    ) {
        /** A freshly watched, clearly readable buy on a known item: the presumptive visible case. */
        public static Context visible(LiquidityModel.Liquidity liquidity) {
            // Active, fresh, condition known and parsed reliably, so none of these facts damps or
            // suppresses the grade.
            return new Context(ListingLifecycle.State.ACTIVE, ListingLifecycle.Freshness.FRESH,
                    liquidity, true, true);
        }

        /**
         * Copies the context with only the condition flag replaced.
         */
        public Context withCondition(boolean known) {
            return new Context(state, freshness, liquidity, known, parsedReliably);
        }
    }

    /**
     * The thresholds and fee an appraisal is judged against.
     *
     * @param taxPercent the selected-fee tax
     * @param minDiscountPercent the discount gate
     * @param minProfit the absolute net-profit gate
     * @param allowUnreliable permission to keep evaluating when the reference is not reliable; the
     *     grade is then forced down to weak
     */
    public record Thresholds(double taxPercent, double minDiscountPercent, long minProfit, boolean allowUnreliable) {
        public static Thresholds defaults() {
            // 2% tax, a 25% discount, a 10,000 profit gate and no permission to use unreliable
            // references.
            return new Thresholds(DealMath.DEFAULT_TAX_PERCENT, DealMath.DEFAULT_MIN_DISCOUNT_PERCENT,
                    DealMath.DEFAULT_MIN_PROFIT, false);
        }
    }

    /**
     * A graded deal. Suppressed deals still carry their numbers: the grade may decline to surface
     * them, but it never deletes the evaluation.
     */
    public record Deal(
            Reference reference,
            double marketValue,
            double spread,
            double discountPercent,
            double tax,
            double netProfit,
            Grade grade,
            List<String> notes
    ) {
        public boolean suppressed() {
            return grade == Grade.SUPPRESSED;
        }
    }

    /**
     * Evaluates one observed buy against a reference price into a graded deal.
     *
     * @param asking the observed asking price of the whole offer
     * @param quantity the offer quantity
     * @param reference the per-item reference to compare against; null yields no evaluation
     * @param context real-world facts about the listing
     * @param thresholds discount gate, profit gate, tax and reliability permission
     */
    public static Optional<Deal> evaluate(double asking, int quantity, Reference reference,
            Context context, Thresholds thresholds) {
        // Without a reference there is nothing to compare against, so no Deal is returned.
        if (reference == null) return Optional.empty();
        // Asking-price references need a larger discount than paid-price references.
        double minDiscount = reference.kind() == Kind.ASKING
                ? Math.max(thresholds.minDiscountPercent(), MIN_ASKING_DISCOUNT_PERCENT)
                : thresholds.minDiscountPercent();
        // Quantity is clamped to at least 1 so the market value never collapses to zero.
        Optional<DealMath.Result> math = DealMath.evaluate(asking, Math.max(1, quantity),
                reference.perItem(), thresholds.taxPercent(), minDiscount, thresholds.minProfit());
        // Failing a gate yields no Deal at all, unlike suppression, which still returns one.
        if (math.isEmpty()) return Optional.empty();
        DealMath.Result r = math.get();
        List<String> notes = new ArrayList<>();
        // Grading runs only after the arithmetic passes. The notes it fills are then frozen into
        // an immutable copy.
        Grade grade = grade(reference, context, thresholds.allowUnreliable(), notes);
        return Optional.of(new Deal(reference, r.market(), r.spread(), r.discountPercent(), r.tax(),
                r.netProfit(), grade, List.copyOf(notes)));
    }

    /** The grade proper; appends the reasons behind it. */
    static Grade grade(Reference reference, Context context, boolean allowUnreliable, List<String> notes) {
        // Suppression gates first: a buy that may not exist, is undescribable, or is unmeasurable
        // is not a deal at any discount.
        if (context.state() != ListingLifecycle.State.ACTIVE
                && context.state() != ListingLifecycle.State.POSSIBLY_ACTIVE) {
            // The gates run in order, and only the first failure is returned, with a single note.
            notes.add("Listing is not believed to be open");
            return Grade.SUPPRESSED;
        }
        if (!context.conditionKnown()) {
            notes.add("Condition of the special item is unknown");
            return Grade.SUPPRESSED;
        }
        if (!context.parsedReliably()) {
            notes.add("Item could not be identified reliably");
            return Grade.SUPPRESSED;
        }
        // When allowUnreliable is set, grading continues past this gate and the grade is later
        // capped at WEAK.
        if (!reference.reliable() && !allowUnreliable) {
            notes.add("Market value is based on too little data");
            return Grade.SUPPRESSED;
        }
        // Base band by reference kind and confidence, damped by every piece of context.
        Grade grade;
        // Sales start at STRONG with HIGH confidence and GOOD otherwise; asking references start
        // one band lower.
        if (reference.kind() == Kind.SALES) {
            grade = reference.confidence() == MarketModels.Confidence.HIGH ? Grade.STRONG : Grade.GOOD;
        } else {
            grade = reference.confidence() == MarketModels.Confidence.HIGH ? Grade.GOOD : Grade.WEAK;
        }
        // Asking prices are what sellers want, not what buyers paid, so the comparison is noted.
        if (reference.kind() == Kind.ASKING) notes.add("Compared with asking prices, not paid prices");
        // Cached global and local data each cost one step.
        if (reference.origin() != Origin.GLOBAL_FRESH) {
            grade = grade.down();
            notes.add(reference.origin() == Origin.LOCAL ? "Based on your own observations only" : "Based on cached global data");
        }
        // An unreliable (forced) reference is never shown above weak.
        if (!reference.reliable()) grade = Grade.WEAK;
        // Only LOW liquidity costs a step; UNKNOWN is not penalised.
        if (context.liquidity() == LiquidityModel.Liquidity.LOW) {
            grade = grade.down();
            notes.add("Low liquidity: may be hard to resell");
        }
        // At most one age step applies, and POSSIBLY_ACTIVE takes precedence over freshness.
        // Example: a reliable HIGH sales reference from cached data on a fresh, active,
        // low-liquidity listing goes STRONG, then GOOD, then WEAK.
        if (context.state() == ListingLifecycle.State.POSSIBLY_ACTIVE) {
            grade = grade.down();
            notes.add("Listing was not seen recently");
        } else if (context.freshness() == ListingLifecycle.Freshness.STALE
                || context.freshness() == ListingLifecycle.Freshness.AGING) {
            grade = grade.down();
            notes.add("Listing data is getting old");
        }
        return grade;
    }
}
