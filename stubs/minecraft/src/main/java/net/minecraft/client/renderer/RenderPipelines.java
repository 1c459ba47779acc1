/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.renderer;

public enum RenderPipelines {
    GUI_TEXTURED
}
