/*
 * Everything about one seen special item that is intrinsic to the item: base item, enchantments,
 * lore without auction lines, the relevant components, attributes, custom name and model. from
 * builds it from a stack; relevantCustomData is the custom data without the volatile stack keys.
 */
package dev.sydetor.special;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public record SpecialItemObservation(
        SpecialItemIdentity identity,
        String baseMinecraftItem,
        String displayName,
        Map<String, Integer> enchantments,
        List<String> intrinsicLore,
        Map<String, String> relevantComponents,
        List<String> attributes,
        String customName,
        String itemModel
) {
    /** Custom data keys that change between copies of one item and say nothing about it. */
    private static final Set<String> VOLATILE_KEYS = Set.of("uuid", "UUID", "timestamp", "owner");
    /** Lore added by the auction house below the item's own lore starts with one of these. */
    private static final List<String> AUCTION_PREFIXES = List.of("Preis", "Price", "Verkäufer", "Seller",
            "Verbleibend", "Remaining", "Endet", "Ends", "Klicke", "Click", "Rechtsklick", "Right-click");

    public static SpecialItemObservation from(ItemStack stack, SpecialItemIdentity identity) {
        Map<String, Integer> enchantments = new TreeMap<>();
        for (var entry : stack.getEnchantments().entrySet()) {
            enchantments.put(entry.getKey().getRegisteredName(), entry.getIntValue());
        }
        var lore = stack.get(DataComponents.LORE);
        List<String> intrinsic = new ArrayList<>();
        List<String> attributes = new ArrayList<>();
        if (lore != null) {
            for (Component line : lore.lines()) {
                String text = line.getString();
                if (AUCTION_PREFIXES.stream().anyMatch(text.strip()::startsWith)) break;
                intrinsic.add(text);
                if (text.strip().matches("^[+-]\\d+([.,]\\d+)?%? .*")) attributes.add(text.strip());
            }
        }
        while (!intrinsic.isEmpty() && intrinsic.getLast().isBlank()) intrinsic.removeLast();
        Map<String, String> components = new TreeMap<>();
        String custom = relevantCustomData(stack);
        if (!custom.isEmpty()) components.put("custom_data", custom);
        Object model = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        if (model != null) components.put("custom_model_data", model.toString());
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return new SpecialItemObservation(identity, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                stack.getHoverName().getString(), Map.copyOf(enchantments), List.copyOf(intrinsic),
                Map.copyOf(components), List.copyOf(attributes), name == null ? null : name.getString(),
                model == null ? null : model.toString());
    }

    public static String relevantCustomData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return "";
        CompoundTag tag = data.copyTag();
        VOLATILE_KEYS.forEach(tag::remove);
        return tag.isEmpty() ? "" : tag.toString();
    }
}
