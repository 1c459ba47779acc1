/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** The game window: its GUI scale and the keys the host reports held. */
public final class Window {
    private int width;
    private int height;
    private int guiScale;
    public final Set<Integer> keysDown = new HashSet<>();

    public Window(int width, int height, int guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }
    public long handle() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
    public void setSize(int width, int height, int guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }
}
