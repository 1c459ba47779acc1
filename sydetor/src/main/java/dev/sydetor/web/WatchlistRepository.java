/*
 * Keeps auction price targets keyed by item id in memory. They are loaded from
 * auction-watchlist.json once at construction. The whole map is written back after every put, and
 * after a remove that deletes an entry.
 */
package dev.sydetor.web;

import com.google.gson.reflect.TypeToken;

import dev.sydetor.persistence.JsonStorage;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class WatchlistRepository {
    private final JsonStorage storage;
    public record Target(String itemId, String displayName, long targetPrice) {}
    /**
     * TreeMap keeps ids in sorted order for all() and for the saved file.
     */
    private final Map<String, Target> targets = new TreeMap<>();
    public WatchlistRepository(JsonStorage storage) {
        this.storage = storage;
        Map<String, Target> loaded = storage.load("auction-watchlist.json", new TypeToken<Map<String, Target>>() {}.getType(), Map::of);
        // Skips entries with a null id or target, or a price of zero or less.
        loaded.forEach((id, target) -> { if (id != null && target != null && target.targetPrice() > 0) targets.put(id, target); });
    }
    /**
     * An unmodifiable sorted copy, so callers cannot change the stored targets.
     */
    public Map<String, Target> all() { return Collections.unmodifiableMap(new TreeMap<>(targets)); }
    public void put(String id, String name, long price) {
        // Putting an existing id replaces its target.
        if (id == null || id.isBlank() || id.length() > 300 || name == null || name.length() > 300 || price < 1) throw new IllegalArgumentException("Invalid watchlist target");
        targets.put(id, new Target(id, name, price));
        save();
    }

    public void remove(String id) {
        // Writes to disk only when an entry was actually removed.
        if (targets.remove(id) != null) save();
    }

    private void save() { storage.save("auction-watchlist.json", storage.encode(targets)); }
}
