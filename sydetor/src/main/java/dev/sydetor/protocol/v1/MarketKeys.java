package dev.sydetor.protocol.v1;

import dev.sydetor.canonical.VariantKeys;
import dev.sydetor.market.Fingerprint;

import java.util.Locale;
import java.util.Map;

/** Shared fingerprinting and deterministic listing-key rules. */
public final class MarketKeys {
    public static final long EXPIRY_TOLERANCE_MILLIS = 60_000L;
    public static final long NO_EXPIRY_MERGE_WINDOW_MILLIS = 6L * 60L * 60L * 1000L;
    public static final long SAME_CAPTURE_WINDOW_MILLIS = 1_000L;
    public static final long DAY_EXPIRY_RANGE_MILLIS = 24L * 60L * 60L * 1000L;

    private MarketKeys() {}

    public static String of(ProtocolV1.ItemDto item) {
        return switch (item.classification()) {
            case "SPECIAL_ITEM", "EVENT_ITEM" -> special(
                    item.specialItemId(), item.itemId(), item.enchantments());
            case "NORMAL_ITEM" -> Fingerprint.normal(
                    item.itemId(), item.enchantments(), "|null");
            default -> item.clientFingerprint();
        };
    }

    public static String special(String specialItemId, String base, Map<String, Integer> enchantments) {
        return "VARIANT|" + VariantKeys.marketVariantFingerprint(specialItemId, base, enchantments);
    }

    /**
     * NUL-separated stable identity; listings with the same market key, seller,
     * price and quantity get the same key.
     */
    public static String listingKey(String marketKey, String seller, long price, int quantity) {
        return VariantKeys.sha256(marketKey + '\u0000' +
                (seller == null ? "" : seller.toLowerCase(Locale.ROOT)) + '\u0000' +
                price + '\u0000' + quantity);
    }

    /**
     * An expiry with day precision may lie up to one day before the exact one;
     * exact expiries must agree within the tolerance. A missing expiry matches anything.
     */
    public static boolean expiriesCompatible(Long candidateExpiry, boolean candidateDay,
                                             Long itemExpiry, boolean itemDay) {
        if (candidateExpiry == null || itemExpiry == null) return true;
        long diff = candidateExpiry - itemExpiry;
        if (candidateDay && itemDay) return Math.abs(diff) <= EXPIRY_TOLERANCE_MILLIS + DAY_EXPIRY_RANGE_MILLIS;
        if (candidateDay) return diff <= EXPIRY_TOLERANCE_MILLIS && diff >= -(EXPIRY_TOLERANCE_MILLIS + DAY_EXPIRY_RANGE_MILLIS);
        if (itemDay) return diff >= -EXPIRY_TOLERANCE_MILLIS && diff <= EXPIRY_TOLERANCE_MILLIS + DAY_EXPIRY_RANGE_MILLIS;
        return Math.abs(diff) <= EXPIRY_TOLERANCE_MILLIS;
    }
}
