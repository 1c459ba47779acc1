/*
 * Holds the watchlist rules by id, at most 100, in watchlist-rules.json. Changes only mark the
 * store dirty; saveIfDirty writes the whole list, which the rule dialog does after each edit and
 * the client does on shutdown.
 */
package dev.sydetor.watch;

import com.google.gson.reflect.TypeToken;
import dev.sydetor.persistence.JsonStorage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WatchlistStore {
    public static final int MAX_RULES = 100;
    private static final String FILE = "watchlist-rules.json";
    private final JsonStorage storage;
    private final Map<String, WatchRule> rules = new LinkedHashMap<>();
    private boolean dirty;

    public WatchlistStore(JsonStorage storage) {
        this.storage = storage;
        List<WatchRule> loaded = storage.load(FILE, new TypeToken<List<WatchRule>>() {}.getType(), List::of);
        loaded.stream().filter(rule -> rule != null && rule.valid()).forEach(rule -> rules.put(rule.id(), rule));
    }

    /** Adds or replaces a rule; false when it is new and the list is full. */
    public boolean put(WatchRule rule) {
        if (!rules.containsKey(rule.id()) && rules.size() >= MAX_RULES) return false;
        rules.put(rule.id(), rule);
        dirty = true;
        return true;
    }

    public void remove(String id) {
        if (rules.remove(id) != null) dirty = true;
    }

    public List<WatchRule> rules() {
        return List.copyOf(rules.values());
    }

    public void saveIfDirty() {
        if (!dirty) return;
        storage.save(FILE, storage.encode(rules.values()));
        dirty = false;
    }
}
