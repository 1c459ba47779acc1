/*
 * Reads the special item id from the stack's custom data: PublicBukkitValues["core:special-item"].
 * Stacks without it have no identity. fromRawValue turns a stored id back into an identity.
 */
package dev.sydetor.special;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import java.util.Locale;
import java.util.Optional;

public final class SpecialItemIdentityExtractor {
    public static final String BUKKIT_VALUES = "PublicBukkitValues";
    public static final String SPECIAL_ITEM_KEY = "core:special-item";

    private SpecialItemIdentityExtractor() {
    }

    public static Optional<SpecialItemIdentity> extract(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Optional.empty();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Optional.empty();
        // A missing PublicBukkitValues compound and a missing key both end in an empty string, so
        // stacks that carry unrelated custom data get no identity.
        CompoundTag values = data.copyTag().getCompoundOrEmpty(BUKKIT_VALUES);
        String raw = values.getStringOr(SPECIAL_ITEM_KEY, "").trim();
        // A value made only of whitespace counts as absent.
        return raw.isEmpty() ? Optional.empty() : Optional.of(fromRawValue(raw));
    }

    /**
     * rawValue keeps the text exactly as passed in. Only the id is trimmed and lowercased, so ids
     * that differ only in case or surrounding spaces compare equal.
     */
    public static SpecialItemIdentity fromRawValue(String raw) {
        String id = raw.trim().toLowerCase(Locale.ROOT);
        // path is everything after the first colon, and an id without a colon is its own path.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        // For example "Core:Event_Crown" becomes id "core:event_crown" with path "event_crown",
        // which makes it an EVENT_ITEM. "event:crown" matches through its namespace instead.
        boolean event = id.startsWith("event:") || path.startsWith("event_");
        return new SpecialItemIdentity(id, event ? SpecialItemIdentity.Kind.EVENT_ITEM
                : SpecialItemIdentity.Kind.SPECIAL_ITEM, raw);
    }
}
