package dev.sydetor;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Builds item stacks and opens container screens on the host stand-in, as the game would. */
public final class Stacks {
    private Stacks() {
    }

    /** A stack of the item id; a null name keeps the item's own name. */
    public static ItemStack stack(String id, String name, String... lore) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
        if (name != null) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        if (lore.length > 0) {
            stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore).map(line -> (Component) Component.literal(line)).toList()));
        }
        return stack;
    }

    /** A stack carrying the server's special item id in PublicBukkitValues, with enchantments. */
    public static ItemStack special(String id, String specialId, Map<String, Integer> enchantments, String... lore) {
        ItemStack stack = stack(id, null, lore);
        CompoundTag values = new CompoundTag();
        values.putString("core:special-item", specialId);
        CompoundTag root = new CompoundTag();
        root.put("PublicBukkitValues", values);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        stack.setEnchantments(new ItemEnchantments(enchantments));
        return stack;
    }

    /** Opens a chest screen with the given title whose slots hold the stacks in order. */
    public static void open(String title, ItemStack... stacks) {
        SimpleContainer container = new SimpleContainer(stacks.length);
        ChestMenu menu = new ChestMenu(7);
        for (int i = 0; i < stacks.length; i++) {
            container.setItem(i, stacks[i]);
            menu.addSlot(new Slot(container, i, 8 + 18 * i, 18));
        }
        Minecraft.getInstance().gui.setScreen(new ContainerScreen(menu, Component.literal(title)));
    }
}
