/*
 * Holdings of special items seen on this client, one sample per copy (source key), persisted in
 * local-variant-evidence.json. They feed the local canonical inference.
 */
package dev.sydetor.remote;

import com.google.gson.reflect.TypeToken;
import dev.sydetor.canonical.EvidenceSample;
import dev.sydetor.canonical.VariantKeys;
import dev.sydetor.persistence.JsonStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class LocalVariantEvidence {
    private static final String FILE = "local-variant-evidence.json";
    private static final long SAVE_INTERVAL_MS = 300_000L;
    static final String REPORTER = "local";

    private final JsonStorage storage;
    private final Map<String, Map<String, EvidenceSample>> samples;
    private boolean dirty;
    private long lastSave;

    public LocalVariantEvidence(JsonStorage storage) {
        this.storage = storage;
        this.samples = new TreeMap<>(storage.<Map<String, Map<String, EvidenceSample>>>load(FILE,
                new TypeToken<Map<String, Map<String, EvidenceSample>>>() { }.getType(), TreeMap::new));
    }

    /** True when the copy is new or its base or enchantments changed. */
    public synchronized boolean record(String specialItemId, String base, Map<String, Integer> enchantments,
                                       String source, long now) {
        if (specialItemId == null || source == null) return false;
        Map<String, EvidenceSample> copies = samples.computeIfAbsent(specialItemId, id -> new LinkedHashMap<>());
        Map<String, Integer> normalized = VariantKeys.normalize(enchantments);
        EvidenceSample previous = copies.get(source);
        boolean changed = previous == null || !Objects.equals(previous.baseItem(), base)
                || !VariantKeys.normalize(previous.enchantments()).equals(normalized);
        long first = previous == null || changed ? now : previous.firstSeen();
        copies.put(source, new EvidenceSample(base, new TreeMap<>(normalized), EvidenceSample.Kind.HOLDING,
                source, null, Set.of(REPORTER), first, now));
        dirty = true;
        return changed;
    }

    public synchronized Map<String, List<EvidenceSample>> all() {
        Map<String, List<EvidenceSample>> result = new TreeMap<>();
        samples.forEach((id, copies) -> result.put(id, new ArrayList<>(copies.values())));
        return result;
    }

    public synchronized void save(long now) {
        if (!dirty) return;
        storage.save(FILE, storage.encode(samples));
        dirty = false;
        lastSave = now;
    }

    public synchronized void saveIfDue(long now) {
        if (dirty && now - lastSave >= SAVE_INTERVAL_MS) save(now);
    }
}
