/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static final class SamplerCache {
        public Sampler getClampToEdge(FilterMode mode) { return new Sampler(mode, true); }
    }
    public record Sampler(FilterMode filter, boolean clampToEdge) {}
}
