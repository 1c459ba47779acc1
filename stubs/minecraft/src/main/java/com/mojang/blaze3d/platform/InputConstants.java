/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }
    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return (type == Type.MOUSE ? "key.mouse." : "key.keyboard.") + value; }
    }
    /** Parses the names Key.getName produces. */
    public static Key getKey(String name) {
        boolean mouse = name.startsWith("key.mouse.");
        return new Key(mouse ? Type.MOUSE : Type.KEYSYM, Integer.parseInt(name.substring(name.lastIndexOf('.') + 1)));
    }
    public static boolean isKeyDown(Window window, int key) { return window.keysDown.contains(key); }
}
