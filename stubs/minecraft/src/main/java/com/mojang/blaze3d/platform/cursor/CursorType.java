/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package com.mojang.blaze3d.platform.cursor;

public record CursorType(int shape, String name, CursorType fallback) {
    public static CursorType createStandardCursor(int shape, String name, CursorType fallback) { return new CursorType(shape, name, fallback); }
}
