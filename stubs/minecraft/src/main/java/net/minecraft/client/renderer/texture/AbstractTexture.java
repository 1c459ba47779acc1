/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;

public abstract class AbstractTexture {
    protected RenderSystem.Sampler sampler;
}
