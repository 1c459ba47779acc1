/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.item;

public enum TooltipFlag {
    NORMAL, ADVANCED
}
