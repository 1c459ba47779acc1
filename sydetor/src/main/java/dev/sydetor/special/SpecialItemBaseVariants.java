/*
 * Loads the bundled family list once, when the class initialises, and answers lookups keyed by
 * special item id: the base items it can appear on, plus each one's label and legacy status. A
 * null id or base item, or an unknown pair, falls back to an empty Optional, UNKNOWN or null
 * rather than throwing. status and label are both built on known, so they share its matching
 * rules.
 */
package dev.sydetor.special;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Mapping of Minecraft base items that can carry the same special-item
 * appearance, loaded from a bundled resource.
 */
public final class SpecialItemBaseVariants {
    public enum LegacyStatus {
        CURRENT,
        LEGACY,
        UNKNOWN
    }

    public record Variant(
            String baseMinecraftItem,
            String label,
            LegacyStatus legacyStatus
    ) {
    }

    public record Family(String familyId, List<Variant> variants) {
    }

    /**
     * Built during class initialisation; if load throws, the class fails to initialise and every
     * later use of it fails too.
     */
    private static final Map<String, Family> FAMILIES = load();

    private SpecialItemBaseVariants() {
    }

    /**
     * FAMILIES is keyed by familyId, so the special item id passed in must equal a family's
     * familyId.
     */
    public static Optional<Family> family(String specialItemId) {
        return specialItemId == null
                ? Optional.empty()
                : Optional.ofNullable(FAMILIES.get(specialItemId));
    }

    public static Optional<Variant> known(
            String specialItemId,
            String baseMinecraftItem
    ) {
        // When a family lists the same base item twice, findFirst returns the variant that appears
        // first in the resource.
        if (baseMinecraftItem == null) return Optional.empty();
        return family(specialItemId)
                .stream()
                .flatMap(family -> family.variants().stream())
                .filter(variant -> variant.baseMinecraftItem()
                        .equals(baseMinecraftItem))
                .findFirst();
    }

    public static LegacyStatus status(
            String specialItemId,
            String baseMinecraftItem
    ) {
        return known(specialItemId, baseMinecraftItem)
                .map(Variant::legacyStatus)
                .orElse(LegacyStatus.UNKNOWN);
    }

    public static String label(
            String specialItemId,
            String baseMinecraftItem
    ) {
        return known(specialItemId, baseMinecraftItem)
                .map(Variant::label)
                .orElse(null);
    }

    private static Map<String, Family> load() {
        try (InputStream stream = SpecialItemBaseVariants.class
                .getResourceAsStream("/market/special-item-families.json")) {
            // A missing resource yields an empty map, so every lookup falls back instead of
            // failing.
            if (stream == null) return Map.of();
            List<Family> decoded = new Gson().fromJson(
                    new InputStreamReader(stream, StandardCharsets.UTF_8),
                    new TypeToken<List<Family>>() {
                    }.getType()
            );
            if (decoded == null) return Map.of();
            // Families with a null id or null variants are dropped; a duplicate familyId makes
            // toUnmodifiableMap throw, and the catch below rewraps that error.
            return decoded.stream()
                    .filter(family -> family != null
                            && family.familyId() != null
                            && family.variants() != null)
                    .collect(Collectors.toUnmodifiableMap(
                            Family::familyId,
                            family -> family
                    ));
        } catch (Exception exception) {
            // JSON parse errors and I/O failures end up here as well.
            throw new IllegalStateException(
                    "Invalid special-item family definitions",
                    exception
            );
        }
    }
}
