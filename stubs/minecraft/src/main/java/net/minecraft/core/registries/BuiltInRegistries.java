/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Item::new, Identifier.withDefaultNamespace("air"));

    /** Ids and values both ways; an unknown id creates its entry on first lookup. */
    public static final class Registry<T> {
        private final Map<Identifier, T> byId = new HashMap<>();
        private final Map<T, Identifier> ids = new HashMap<>();
        private final java.util.function.Supplier<T> factory;
        Registry(java.util.function.Supplier<T> factory, Identifier first) { this.factory = factory; getValue(first); }
        public T getValue(Identifier id) {
            return byId.computeIfAbsent(id, k -> { T t = factory.get(); ids.put(t, k); return t; });
        }
        public Identifier getKey(T value) { return ids.get(value); }
    }
}
