/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package com.mojang.blaze3d.platform.cursor;

import org.lwjgl.glfw.GLFW;

public final class CursorTypes {
    public static final CursorType ARROW = new CursorType(GLFW.GLFW_ARROW_CURSOR, "arrow", null);
    public static final CursorType POINTING_HAND = new CursorType(GLFW.GLFW_POINTING_HAND_CURSOR, "pointing_hand", ARROW);
    public static final CursorType RESIZE_EW = new CursorType(GLFW.GLFW_RESIZE_EW_CURSOR, "resize_ew", ARROW);
    public static final CursorType RESIZE_NS = new CursorType(GLFW.GLFW_RESIZE_NS_CURSOR, "resize_ns", ARROW);
    public static final CursorType RESIZE_ALL = new CursorType(GLFW.GLFW_RESIZE_ALL_CURSOR, "resize_all", ARROW);
    public static final CursorType NOT_ALLOWED = new CursorType(GLFW.GLFW_NOT_ALLOWED_CURSOR, "not_allowed", ARROW);
}
