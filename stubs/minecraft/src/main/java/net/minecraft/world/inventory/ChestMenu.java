/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId) { super(containerId); }
}
