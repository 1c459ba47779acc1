/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client;

public final class MouseHandler {
    public boolean leftPressed;
    public boolean isLeftPressed() { return leftPressed; }
}
