/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class TextureManager {
    public final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }
}
