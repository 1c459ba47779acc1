/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client;

public final class KeyboardHandler {
    private String clipboard = "";
    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }
}
