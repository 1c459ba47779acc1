/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record Tooltip(Component message, Optional<Component> narration, Identifier style) {
    public static Tooltip create(Component message) { return new Tooltip(message, Optional.empty(), null); }
    public static Tooltip create(Component message, Optional<Component> narration, Identifier style) {
        return new Tooltip(message, narration, style);
    }
}
