/*
 * Every special item the player has seen, with its distinct variants, persisted in
 * discovered-special-items.json. A source key (slot plus item hash) counts once per session, and
 * only a new source reaches the holding listener, which feeds local and shared evidence.
 */
package dev.sydetor.special;

import dev.sydetor.persistence.JsonStorage;
import net.minecraft.world.item.ItemStack;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Observations change the in-memory map under this object's lock and only mark it dirty. Disk
 * writes happen in save or saveIfDue.
 */
public final class DiscoveredSpecialItemRegistry {
    private static final String FILE = "discovered-special-items.json";
    private static final long SAVE_INTERVAL_MS = 30_000L;

    public record Entry(
            String specialItemId,
            String displayName,
            String baseMinecraftItem,
            long observations,
            List<ObservedVariant> observedVariants,
            VerificationState verificationState
    ) {
    }

    private static final class Stored {
        String displayName;
        String baseMinecraftItem;
        long observations;
        Map<String, ObservedVariant> variants = new LinkedHashMap<>();
    }

    private final JsonStorage storage;
    private final CanonicalEventItemRepository repository;
    private final Map<String, Stored> items;
    /**
     * This holds the sources seen since the last clearSessionSources. A repeated source is ignored
     * entirely, not just hidden from the listener.
     */
    private final Set<String> sessionSources = new HashSet<>();
    private BiConsumer<SpecialItemObservation, String> holdingListener;
    private boolean dirty;
    private long lastSave = System.currentTimeMillis();

    public DiscoveredSpecialItemRegistry(JsonStorage storage, CanonicalEventItemRepository repository) {
        this.storage = storage;
        this.repository = repository;
        // The loaded map is copied into a TreeMap, so entries stay sorted by id.
        this.items = new TreeMap<>(storage.<Map<String, Stored>>load(FILE,
                new com.google.gson.reflect.TypeToken<Map<String, Stored>>() { }.getType(), TreeMap::new));
    }

    public void setHoldingListener(BiConsumer<SpecialItemObservation, String> listener) {
        this.holdingListener = listener;
    }

    public void observe(ItemStack stack) {
        observe(stack, null);
    }

    public void observe(ItemStack stack, String source) {
        // Stacks that the extractor does not identify are ignored.
        SpecialItemIdentityExtractor.extract(stack)
                .ifPresent(identity -> observe(SpecialItemObservation.from(stack, identity), source));
    }

    /** A null source always counts and is not passed to the listener. */
    public void observe(SpecialItemObservation observation, String source) {
        BiConsumer<SpecialItemObservation, String> listener;
        synchronized (this) {
            // Set.add returns false for a known source, so a second sighting from the same source
            // is neither counted nor forwarded.
            if (source != null && !sessionSources.add(source)) return;
            long now = System.currentTimeMillis();
            Stored stored = items.computeIfAbsent(observation.identity().specialItemId(), id -> new Stored());
            // The display name and base are overwritten by the latest sighting, so an id seen on
            // several bases reports the most recent one.
            stored.displayName = observation.displayName();
            stored.baseMinecraftItem = observation.baseMinecraftItem();
            stored.observations++;
            // An entry loaded from the file may lack its variants map, so the map is recreated
            // before use.
            if (stored.variants == null) stored.variants = new LinkedHashMap<>();
            String fingerprint = VariantFingerprint.of(observation);
            ObservedVariant known = stored.variants.get(fingerprint);
            // Variants are keyed by fingerprint. A new fingerprint is created from its first
            // sighting, and a known one is updated through seenAgain.
            stored.variants.put(fingerprint, known == null ? ObservedVariant.first(observation, now) : known.seenAgain(now));
            dirty = true;
            // The listener is captured under the lock but called after the lock is released, so
            // its work does not hold the registry lock.
            listener = source == null ? null : holdingListener;
        }
        if (listener != null) listener.accept(observation, source);
    }

    /**
     * After clearing, previously seen sources count again on their next sighting.
     */
    public synchronized void clearSessionSources() {
        sessionSources.clear();
    }

    public synchronized Optional<Entry> get(String specialItemId) {
        Stored stored = items.get(specialItemId);
        return stored == null ? Optional.empty() : Optional.of(entry(specialItemId, stored));
    }

    public synchronized Map<String, Entry> all() {
        Map<String, Entry> result = new TreeMap<>();
        items.forEach((id, stored) -> result.put(id, entry(id, stored)));
        return result;
    }

    private Entry entry(String id, Stored stored) {
        return new Entry(id, stored.displayName, stored.baseMinecraftItem, stored.observations,
                List.copyOf(stored.variants.values()), repository == null ? VerificationState.UNVERIFIED : repository.state(id));
    }

    public synchronized void save() {
        // A registry with nothing unsaved skips the write and leaves lastSave untouched.
        if (!dirty) return;
        storage.save(FILE, storage.encode(items));
        dirty = false;
        lastSave = System.currentTimeMillis();
    }

    public synchronized void saveIfDue() {
        // This writes at most once per 30 s while there are unsaved changes. With the last save at
        // t, a call at t+29 s does nothing and a call at t+30 s saves.
        if (dirty && System.currentTimeMillis() - lastSave >= SAVE_INTERVAL_MS) save();
    }
}
