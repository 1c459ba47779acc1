/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package com.mojang.blaze3d.platform;

/** ARGB pixels in memory. */
public final class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;
    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; pixels = new int[width * height]; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
}
