/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.core;

/** A registered enchantment (or other entry), named by its id. */
public record Holder<T>(String id) {
    public String getRegisteredName() { return id; }
}
