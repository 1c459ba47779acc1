/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;
    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.label = label; this.pixels = pixels; }
    public NativeImage getPixels() { return pixels; }
}
