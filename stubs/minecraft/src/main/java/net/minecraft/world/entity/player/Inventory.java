/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public final class Inventory extends SimpleContainer {
    public int selected;
    public Inventory() { super(41); }
}
