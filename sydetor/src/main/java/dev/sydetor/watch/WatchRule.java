/*
 * One watchlist rule: what to watch (a global market key, a special item id or a base item id),
 * the per-item price at or below which and the discount at or above which a listing is worth a
 * chat notice, and whether only CLEAN special items count. Special-item rules are stored with
 * anyVariant and anyBaseItem set, since the special id alone decides the match. matches checks a
 * listing against the rule.
 */
package dev.sydetor.watch;

import dev.sydetor.market.Fingerprint;
import dev.sydetor.market.MarketModels;
import dev.sydetor.remote.ProtocolMapper;

public record WatchRule(
        String id,
        Kind kind,
        String target,
        String name,
        Long maxPrice,
        Integer minDiscountPercent,
        boolean cleanOnly,
        boolean anyVariant,
        boolean anyBaseItem,
        boolean enabled,
        long createdAt) {
    public enum Kind { MARKET, SPECIAL_ITEM, ITEM }

    /** A new enabled rule whose id hashes its scope, target and creation time. */
    public static WatchRule create(Kind kind, String target, String name, Long maxPrice, Integer minDiscountPercent,
            boolean cleanOnly, long now) {
        return new WatchRule(Fingerprint.hash(kind + "|" + target + "|" + now), kind, target, name, maxPrice,
                minDiscountPercent, cleanOnly, kind == Kind.SPECIAL_ITEM, kind == Kind.SPECIAL_ITEM, true, now);
    }

    /** A rule needs a target and at least one positive limit. */
    public boolean valid() {
        return id != null && kind != null && target != null && !target.isBlank()
                && (maxPrice != null && maxPrice > 0 || minDiscountPercent != null && minDiscountPercent > 0);
    }

    /** Whether the listing is in scope; prices are not checked here. */
    public boolean covers(MarketModels.AuctionListing listing) {
        var item = listing.itemSnapshot();
        if (item == null) return false;
        String special = item.eventItem() != null ? item.eventItem().definitionId()
                : item.customMetadata() == null ? null : item.customMetadata().get("specialItemId");
        boolean inScope = switch (kind) {
            case MARKET -> ProtocolMapper.marketKey(listing).map(target::equals).orElse(false);
            case SPECIAL_ITEM -> target.equals(special);
            case ITEM -> special == null && target.equals(item.minecraftItemId());
        };
        return inScope && (!cleanOnly || item.eventItem() != null && item.eventItem().condition() == MarketModels.Condition.CLEAN);
    }

    /** Every limit that is set must hold: the per-item price and the discount below market value. */
    public boolean matches(MarketModels.AuctionListing listing, Double discountPercent) {
        if (!enabled || !valid() || listing.price() == null || !covers(listing)) return false;
        double perItem = listing.price() / (double) Math.max(1, listing.quantity());
        return (maxPrice == null || perItem <= maxPrice)
                && (minDiscountPercent == null || discountPercent != null && discountPercent >= minDiscountPercent);
    }
}
