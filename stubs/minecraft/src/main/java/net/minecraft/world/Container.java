/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int index);
}
