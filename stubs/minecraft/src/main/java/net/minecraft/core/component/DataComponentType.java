/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
    @Override public String toString() { return "minecraft:" + name; }
}
