/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** An item with a count and data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.withDefaultNamespace("air")), 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    /**
     * Enchantments sit in their own field, not in the component map, so getComponents never lists
     * them; in the game they are a data component.
     */
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;
    private int damage;
    private int maxDamage;

    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public ItemStack(Item item) { this(item, 1); }
    public boolean isDamageableItem() { return maxDamage > 0; }
    public Item getItem() { return item; }
    public int getCount() { return count; }
    /**
     * An air stack with a positive count is not empty here, while the game also treats any air
     * item as empty.
     */
    public boolean isEmpty() { return count <= 0 || this == EMPTY; }
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> ItemStack set(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    /**
     * Returns the live map of explicitly set components only; the game's map also holds the item's
     * default components.
     */
    public Map<DataComponentType<?>, Object> getComponents() { return components; }
    public ItemEnchantments getEnchantments() { return enchantments; }
    public void setEnchantments(ItemEnchantments enchantments) { this.enchantments = enchantments; }
    public int getDamageValue() { return damage; }
    public int getMaxDamage() { return maxDamage; }
    public void setDamage(int damage, int maxDamage) { this.damage = damage; this.maxDamage = maxDamage; }
    public ItemStack copy() {
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        c.enchantments = enchantments;
        c.damage = damage;
        c.maxDamage = maxDamage;
        return c;
    }
    /** The custom name, or the item's path title-cased ("diamond_sword" -> "Diamond Sword"). */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) return name;
        StringBuilder b = new StringBuilder();
        for (String w : BuiltInRegistries.ITEM.getKey(item).getPath().split("_"))
            b.append(b.isEmpty() ? "" : " ").append(w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
        return Component.literal(b.toString());
    }
    /** Name, lore lines, then (advanced) enchantments and the item id. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        enchantments.levels().forEach((k, v) -> lines.add(Component.literal(k + " " + v)));
        if (flag == TooltipFlag.ADVANCED) lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(item).toString()));
        return lines;
    }
    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : Objects.hash(stack.item, stack.components, stack.enchantments);
    }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.components.equals(b.components) && a.enchantments.equals(b.enchantments);
    }
}
