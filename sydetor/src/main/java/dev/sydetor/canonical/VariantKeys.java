/*
 * Builds deterministic identities for enchantment variants. normalize sorts maps and strips null
 * entries, canonicalText serializes item, base and enchantments into fixed text, and the
 * fingerprint methods hash that text with SHA-256. Market fingerprints include the base only for
 * items with base variants, while inference fingerprints always include it.
 */
package dev.sydetor.canonical;

import dev.sydetor.special.SpecialItemBaseVariants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

/** Stable variant identities and normalization. */
public final class VariantKeys {
    private VariantKeys() {
    }

    public static String canonicalText(String specialItemId, String baseOrNull, Map<String, Integer> enchantments) {
        // A null special item id throws NullPointerException here.
        StringBuilder text = new StringBuilder(specialItemId).append('\n');
        // A null base and an empty base produce identical text.
        if (baseOrNull != null) text.append(baseOrNull);
        text.append('\n');
        // Each id is prefixed with its length, so ids containing ';' or '=' cannot blur entry
        // boundaries. For example, minecraft:mending at level 1 becomes "17:minecraft:mending=1;".
        normalize(enchantments).forEach((id, level) ->
                text.append(id.length()).append(':').append(id).append('=').append(level).append(';'));
        return text.toString();
    }

    public static String marketVariantFingerprint(
            String specialItemId,
            String baseItem,
            Map<String, Integer> enchantments
    ) {
        // For items without a base-variant family the base is dropped, so copies on different
        // bases share one market fingerprint.
        String base = SpecialItemBaseVariants.family(specialItemId).isPresent() ? baseItem : null;
        return sha256(canonicalText(specialItemId, base, enchantments));
    }

    /** Fingerprint that always includes the base item, empty when it is missing. */
    public static String inferenceVariantFingerprint(
            String specialItemId,
            String baseItem,
            Map<String, Integer> enchantments
    ) {
        return sha256(canonicalText(specialItemId, baseItem == null ? "" : baseItem, enchantments));
    }

    public static Map<String, Integer> normalize(Map<String, Integer> enchantments) {
        // A fresh sorted map makes iteration follow id order and keeps the result independent of
        // later changes to the input.
        TreeMap<String, Integer> result = new TreeMap<>();
        if (enchantments != null) {
            enchantments.forEach((id, level) -> {
                if (id != null && level != null) result.put(id, level);
            });
        }
        return Collections.unmodifiableMap(result);
    }

    public static String sha256(String value) {
        try {
            // Produces lowercase hex of the 32-byte digest, 64 characters long.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // Java platforms must provide SHA-256, so this only rethrows the checked exception
            // unchecked.
            throw new IllegalStateException(exception);
        }
    }
}
