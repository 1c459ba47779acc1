/*
 * Reconstructs a listing's likely state from stored sightings. assess checks, in fixed priority,
 * expiry, then overall age, then absence checks, then the time since last seen against the active
 * and possible windows. It also derives freshness from that age and a points-based confidence. The
 * constants set every window, and DAY is also used by CompletedSaleStatistics.
 */
package dev.sydetor.market;

import java.util.Locale;

/**
 * Conservatively reconstructs probable listing state from locally observed facts: a passed end
 * time means expired, a single absence only disappearance, and repeated absence including a
 * strong one sold or removed.
 */
public final class ListingLifecycle {
    private ListingLifecycle() {}

    public enum State {
        ACTIVE,
        POSSIBLY_ACTIVE,
        EXPIRED,
        DISAPPEARED,
        SOLD_OR_REMOVED,
        HISTORICAL
    }

    /** Accuracy of a BIN end time. */
    public enum Precision {
        EXACT,
        DAY,
        NONE;

        /**
         * Null or unrecognised text parses as NONE.
         */
        public static Precision parse(String value) {
            if (value == null) return NONE;
            try { return valueOf(value.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException unknown) { return NONE; }
        }
    }

    public enum Freshness { FRESH, RECENT, AGING, STALE }

    /** Stored facts needed to reconstruct state. */
    public record Facts(
            long firstSeen,
            long lastSeen,
            Long expiresAt,
            Precision precision,
            int sightings,
            int reporters,
            int absentChecks,
            int strongAbsences
    ) {}

    public record Assessment(State state, Freshness freshness, MarketModels.Confidence confidence, Long latestExpiry) {
        public boolean active() { return state == State.ACTIVE; }
        /**
         * These are the two states DealScoring grades rather than suppresses.
         */
        public boolean mayStillBeBuyable() {
            return state == State.ACTIVE || state == State.POSSIBLY_ACTIVE;
        }
    }

    public static long latestExpiry(long expiresAt, Precision precision) {
        // Day-precision expiry gets a full extra day, while EXACT and NONE get a one-minute grace;
        // for example, expiry T at DAY precision ends at T plus 24 hours.
        return expiresAt + (precision == Precision.DAY ? DAY : EXACT_EXPIRY_GRACE_MILLIS);
    }

    public static Assessment assess(Facts facts, long now, long activeWindowMillis) {
        // A missing precision is treated as NONE.
        Precision precision = facts.precision() == null ? Precision.NONE : facts.precision();
        Long latest = facts.expiresAt() == null ? null : latestExpiry(facts.expiresAt(), precision);
        // Age is clamped at zero, so a lastSeen later than now reads as age 0.
        long age = Math.max(0L, now - facts.lastSeen());
        State state;
        // A passed expiry wins over every other fact. Within 24 hours past the latest expiry the
        // listing reads EXPIRED, and later it reads HISTORICAL.
        if (latest != null && now > latest) {
            state = now - latest <= EXPIRED_VISIBLE_MILLIS ? State.EXPIRED : State.HISTORICAL;
        } else if (age > HISTORICAL_AFTER_MILLIS) {
            state = State.HISTORICAL;
        } else if (facts.strongAbsences() >= 1 && facts.absentChecks() >= 2) {
            state = State.SOLD_OR_REMOVED;
        } else if (facts.absentChecks() >= 1) {
            state = State.DISAPPEARED;
        } else if (age <= activeWindowMillis) {
            state = State.ACTIVE;
        } else if (age <= possibleWindow(precision, activeWindowMillis)) {
            state = State.POSSIBLY_ACTIVE;
        } else {
            state = State.HISTORICAL;
        }
        return new Assessment(state, freshness(age, activeWindowMillis),
                confidence(facts, precision, state), latest);
    }

    /** Age up to which an unseen listing may still be active; never shorter than the active window. */
    static long possibleWindow(Precision precision, long activeWindowMillis) {
        long window = switch (precision) {
            case EXACT -> POSSIBLE_WINDOW_EXACT_MILLIS;
            case DAY -> POSSIBLE_WINDOW_DAY_MILLIS;
            case NONE -> POSSIBLE_WINDOW_NONE_MILLIS;
        };
        // An active window longer than the precision window replaces it.
        return Math.max(window, activeWindowMillis);
    }

    public static Freshness freshness(long ageMillis, long activeWindowMillis) {
        // Freshness runs FRESH up to 5 minutes, RECENT up to the active window, AGING up to 3
        // hours, then STALE. An active window under 5 minutes makes RECENT unreachable.
        if (ageMillis <= FRESH_MILLIS) return Freshness.FRESH;
        if (ageMillis <= activeWindowMillis) return Freshness.RECENT;
        if (ageMillis <= AGING_MILLIS) return Freshness.AGING;
        return Freshness.STALE;
    }

    static MarketModels.Confidence confidence(Facts facts, Precision precision, State state) {
        // Precision gives 0–2 points, and two reporters and three sightings add one each. For
        // example, EXACT precision with two reporters gives 3 points, HIGH; NONE precision with
        // three sightings gives 1, LOW.
        int points = switch (precision) {
            case EXACT -> 2;
            case DAY -> 1;
            case NONE -> 0;
        };
        if (facts.reporters() >= 2) points++;
        if (facts.sightings() >= 3) points++;
        MarketModels.Confidence result = points >= 3 ? MarketModels.Confidence.HIGH
                : points >= 2 ? MarketModels.Confidence.MEDIUM : MarketModels.Confidence.LOW;
        // Only an active listing can reach high confidence.
        if (state != State.ACTIVE && result == MarketModels.Confidence.HIGH) result = MarketModels.Confidence.MEDIUM;
        return result;
    }

    public static final long FRESH_MILLIS = 5L * 60L * 1000L;
    public static final long AGING_MILLIS = 3L * 60L * 60L * 1000L;
    public static final long EXACT_EXPIRY_GRACE_MILLIS = 60_000L;
    public static final long POSSIBLE_WINDOW_EXACT_MILLIS = 12L * 60L * 60L * 1000L;
    public static final long POSSIBLE_WINDOW_DAY_MILLIS = 6L * 60L * 60L * 1000L;
    public static final long POSSIBLE_WINDOW_NONE_MILLIS = 3L * 60L * 60L * 1000L;
    public static final long EXPIRED_VISIBLE_MILLIS = 24L * 60L * 60L * 1000L;
    public static final long HISTORICAL_AFTER_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    public static final long DAY = 24L * 60L * 60L * 1000L;
}
