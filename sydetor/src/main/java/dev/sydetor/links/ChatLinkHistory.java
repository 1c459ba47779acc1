/*
 * Keeps a newest-first list of URLs found in chat, loaded from links.json on construction and
 * saved back after any message that contains a link. A URL seen again is removed and re-added at
 * the front with the new time and message, so each URL appears once.
 */
package dev.sydetor.links;

import com.google.gson.reflect.TypeToken;

import dev.sydetor.persistence.JsonStorage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Persists a bounded history of links seen in chat. */
public final class ChatLinkHistory {
    private static final String FILE = "links.json";
    private final JsonStorage storage;
    private final List<Entry> entries;

    public record Entry(String url, long observedAt, String sourceText) {}

    public ChatLinkHistory(JsonStorage storage) {
        this.storage = storage;
        entries = new ArrayList<>(storage.load(FILE, new TypeToken<List<Entry>>() {}.getType(), List::of));
    }

    public List<Entry> recent() { return List.copyOf(entries); }
    public Entry latest() { return entries.isEmpty() ? null : entries.getFirst(); }

    public void observe(String message, int limit) {
        boolean changed = false;
        for (URI uri : ChatLinkDetector.detect(message)) {
            String url = uri.toString();
            entries.removeIf(entry -> url.equals(entry.url()));
            entries.addFirst(new Entry(url, System.currentTimeMillis(), message));
            changed = true;
        }
        // Messages without links skip trimming and saving; before trimming from the oldest end,
        // the limit is clamped to 1–100, so 0 keeps one entry and 500 keeps 100.
        if (!changed) return;
        while (entries.size() > Math.clamp(limit, 1, 100)) entries.removeLast();
        storage.save(FILE, storage.encode(entries));
    }
}
