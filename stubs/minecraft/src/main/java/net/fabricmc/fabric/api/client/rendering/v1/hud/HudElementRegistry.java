/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** HUD elements in drawing order. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();
    public static void addLast(Identifier id, HudElement element) { ELEMENTS.put(id, element); }
    public static List<HudElement> elements() { return new ArrayList<>(ELEMENTS.values()); }
}
