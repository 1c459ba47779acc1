/*
 * Builds identity strings for items. Normal items become "NORMAL|" plus the item id, with a hash
 * of sorted enchantments and components appended when either is present. Event items become
 * "EVENT|" plus the definition and condition, with a hash of modifications appended when any are
 * given. fields canonicalises a map, and hash shortens its SHA-256 digest.
 */
package dev.sydetor.market;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Constructs stable identity strings for standard Hypixel items and special/event items.
 * The normal fingerprint contains only the relevant caller-provided fields and a stable,
 * canonically ordered enchantment map; callers pass only the components that matter for their item.
 */
public final class Fingerprint {
    private Fingerprint() {}

    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            // Twenty hex characters keep the first 10 bytes (80 bits) of the digest.
            return HexFormat.of().formatHex(bytes).substring(0, 20);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so this is treated as an
            // impossible state.
            throw new IllegalStateException(exception);
        }
    }

    public static String fields(Map<String, ?> fields) {
        // Sorting by key makes the text independent of map iteration order; for example, {b=1,
        // a=2} becomes "a=2|b=1".
        return fields.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("|"));
    }

    public static String normal(String itemId, Map<String, Integer> relevantEnchantments, String components) {
        // With neither enchantments nor components present, the id stands alone.
        if ((relevantEnchantments == null || relevantEnchantments.isEmpty()) && (components == null || components.isBlank())) {
            return "NORMAL|" + itemId;
        }
        // A null components value joins as the text "null" when enchantments are present.
        return "NORMAL|" + itemId + "|"
                + hash(fields(relevantEnchantments == null ? Map.of() : relevantEnchantments) + "|" + components);
    }

    public static String event(String definitionId, MarketModels.Condition condition, Map<String, Integer> modifications) {
        // The condition enters through its string form, so each condition yields a distinct
        // prefix.
        String base = "EVENT|" + definitionId + "|" + condition;
        return modifications == null || modifications.isEmpty() ? base : base + "|" + hash(fields(modifications));
    }
}
