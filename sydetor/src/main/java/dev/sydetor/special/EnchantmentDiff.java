/*
 * Compares a canonical enchantment map with a current one and records, in sorted read-only maps,
 * what the current map adds, removes or changes.
 */
package dev.sydetor.special;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public record EnchantmentDiff(
        Map<String, Integer> added,
        Map<String, Integer> removed,
        Map<String, EnchantmentDiff.LevelChange> changed
) {
    /**
     * Both maps must be non-null; canonical {sharpness=5, unbreaking=3} against current
     * {sharpness=4, mending=1} gives added mending=1, removed unbreaking=3, and changed sharpness
     * 5 to 4.
     */
    public static EnchantmentDiff compare(Map<String, Integer> canonical, Map<String, Integer> current) {
        Map<String, Integer> added = new TreeMap<>();
        Map<String, Integer> removed = new TreeMap<>();
        Map<String, LevelChange> changed = new TreeMap<>();
        current.forEach((id, level) -> {
            Integer original = canonical.get(id);
            if (original == null) added.put(id, level);
            else if (!original.equals(level)) changed.put(id, new LevelChange(original, level));
        });
        canonical.forEach((id, level) -> {
            if (!current.containsKey(id)) removed.put(id, level);
        });
        return new EnchantmentDiff(
                Collections.unmodifiableMap(added),
                Collections.unmodifiableMap(removed),
                Collections.unmodifiableMap(changed)
        );
    }

    public boolean isEmpty() {
        return added.isEmpty() && removed.isEmpty() && changed.isEmpty();
    }

    public record LevelChange(int canonical, int current) {
    }
}
