/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.item;

import net.minecraft.world.level.Level;

public final class Item {
    public record TooltipContext(Level level) {
        public static TooltipContext of(Level level) { return new TooltipContext(level); }
    }
}
