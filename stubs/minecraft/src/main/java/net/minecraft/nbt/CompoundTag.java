/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.nbt;

import java.util.TreeMap;

/** Named values: strings, numbers and nested compounds. */
public final class CompoundTag extends TreeMap<String, Object> {
    public CompoundTag copy() { CompoundTag c = new CompoundTag(); c.putAll(this); return c; }
    public void putString(String key, String value) { put(key, value); }
    public String getStringOr(String key, String fallback) { return get(key) instanceof String s ? s : fallback; }
    public CompoundTag getCompoundOrEmpty(String key) { return get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
}
