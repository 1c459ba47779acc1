/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;
    public SimpleContainer(int size) { items = new ItemStack[size]; Arrays.fill(items, ItemStack.EMPTY); }
    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack stack) { items[index] = stack; }
}
