/*
 * Sends a chat notice when a listing matches an enabled watchlist rule: onListing checks each
 * captured listing with the market's discount, and tick asks the global market, when one is
 * available, for the lowest active per-item price of each market rule every five minutes. Each
 * rule is announced at most once per configured cooldown, and nothing is sent while watchlist
 * notices are switched off.
 */
package dev.sydetor.watch;

import dev.sydetor.core.CompanionFeaturesConfig;
import dev.sydetor.market.MarketModels;
import dev.sydetor.remote.GlobalMarketData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class WatchlistService {
    private static final long GLOBAL_CHECK_MILLIS = 300_000L;
    private final WatchlistStore store;
    private final CompanionFeaturesConfig config;
    private final Supplier<GlobalMarketData> globalMarket;
    private final Consumer<String> notice;
    private final Map<String, Long> lastNotified = new HashMap<>();
    private long lastGlobalCheck;

    public WatchlistService(WatchlistStore store, CompanionFeaturesConfig config,
            Supplier<GlobalMarketData> globalMarket, Consumer<String> notice) {
        this.store = store;
        this.config = config;
        this.globalMarket = globalMarket;
        this.notice = notice;
    }

    /** discountPercent is the positive discount below market value, or null. */
    public void onListing(MarketModels.AuctionListing listing, Double discountPercent) {
        if (!config.notifyWatchlist) return;
        long now = System.currentTimeMillis();
        for (WatchRule rule : store.rules()) {
            if (!rule.matches(listing, discountPercent)) continue;
            notify(rule, now, "Watchlist: " + label(rule) + " for " + money(listing.price())
                    + (listing.quantity() > 1 ? " (" + listing.quantity() + "x)" : "")
                    + (discountPercent == null ? "" : String.format(Locale.ROOT, ", %.0f%% below market", discountPercent))
                    + (listing.seller() == null ? "" : " from " + listing.seller()));
        }
    }

    /** Checks the market rules against the global market every five minutes. */
    public void tick(long now) {
        GlobalMarketData global = globalMarket.get();
        if (!config.notifyWatchlist || global == null || !global.online() || now - lastGlobalCheck < GLOBAL_CHECK_MILLIS) return;
        lastGlobalCheck = now;
        for (WatchRule rule : store.rules()) {
            if (!rule.enabled() || rule.kind() != WatchRule.Kind.MARKET || rule.maxPrice() == null) continue;
            var lookup = global.market(rule.target());
            if (!lookup.state().hasValue() || lookup.value().asking() == null) continue;
            Double lowest = lookup.value().asking().lowestActivePerItem();
            if (lowest != null && lowest <= rule.maxPrice())
                notify(rule, now, "Watchlist: " + label(rule) + " is listed for " + money(Math.round(lowest)) + " each on the global market");
        }
    }

    private void notify(WatchRule rule, long now, String text) {
        Long last = lastNotified.get(rule.id());
        if (last != null && now - last < config.watchCooldownMillis) return;
        lastNotified.put(rule.id(), now);
        notice.accept(text);
    }

    private static String label(WatchRule rule) {
        return rule.name() == null || rule.name().isBlank() ? rule.target() : rule.name();
    }

    private static String money(long value) {
        return String.format(Locale.GERMANY, "%,d", value);
    }
}
