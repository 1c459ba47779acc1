/*
 * The canonical definitions of special items. Verified definitions (per id and base item) and
 * pending proposals live in verified-special-items.json in the data folder; inferred ones come from
 * the InferredCanonicalStore. resolve merges them through CanonicalDecision: a local verified
 * definition wins, then a server-verified one, then the stronger of the server and local
 * inference when it meets the configured minimum confidence. Imports are only staged as proposals;
 * an existing verified definition is replaced only on approval.
 */
package dev.sydetor.special;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import dev.sydetor.canonical.CanonicalConfidence;
import dev.sydetor.canonical.CanonicalDecision;
import dev.sydetor.canonical.CanonicalInferenceResult;
import dev.sydetor.canonical.CanonicalProvenance;
import dev.sydetor.canonical.CanonicalSource;
import dev.sydetor.canonical.VerifiedReference;
import dev.sydetor.persistence.JsonStorage;
import org.slf4j.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Definitions live in two maps guarded by this object's lock. approved is keyed by id|base, so
 * each base holds at most one verified definition. pending is keyed by special item id alone, so
 * proposals for different bases of one item share one list. Every method that changes either map
 * saves the whole file before returning.
 */
public final class CanonicalEventItemRepository {
    /**
     * The outcome of verifyVariant. CREATED means the base had no verified definition. UNCHANGED
     * means the existing one has the same enchantments. CONFLICT means it differs, so the variant
     * went to pending instead.
     */
    public enum VerifyResult {
        CREATED,
        UNCHANGED,
        CONFLICT
    }

    /**
     * Counts from importJson. conflicts is a subset of staged: the proposals whose id and base
     * already have a differing verified definition.
     */
    public record ImportResult(int staged, int skipped, int conflicts) {
    }

    /**
     * The shape of the data file and of the import/export JSON. approved is a flat list here and
     * is rebuilt into the keyed map on load.
     */
    private static final class Data {
        List<CanonicalSpecialItemDefinition> approved = new ArrayList<>();
        Map<String, List<CanonicalSpecialItemDefinition>> pending = new TreeMap<>();
    }

    private final Path path;
    private final Logger logger;
    private final InferredCanonicalStore inferred;
    private final JsonStorage storage;
    private final Map<String, CanonicalSpecialItemDefinition> approved = new TreeMap<>();
    private final Map<String, List<CanonicalSpecialItemDefinition>> pending = new TreeMap<>();
    /**
     * This is volatile because setMinimumInferredConfidence writes it without the lock that
     * resolve reads it under.
     */
    private volatile CanonicalConfidence minimumConfidence = CanonicalConfidence.MEDIUM;

    public CanonicalEventItemRepository(Path path, Logger logger, InferredCanonicalStore inferredStore) {
        this.path = path;
        this.logger = logger;
        this.inferred = inferredStore;
        // Storage is rooted at the data file's folder and is later given only file names, so
        // loads, saves and exports all land next to the data file.
        this.storage = new JsonStorage(path.toAbsolutePath().getParent(), logger);
        Data data = storage.load(path.getFileName().toString(), Data.class, Data::new);
        // Entries without an id are dropped. When two entries share an id|base key, the later one
        // stays in the map.
        if (data.approved != null) data.approved.stream().filter(d -> d != null && d.specialItemId() != null)
                .forEach(d -> approved.put(d.key(), d));
        if (data.pending != null) data.pending.forEach((id, list) -> {
            // Lists are copied into ArrayLists because approvePending removes from them in place.
            // Null or empty lists are not kept, so a pending key always holds at least one
            // proposal.
            if (list != null && !list.isEmpty()) pending.put(id, new ArrayList<>(list));
        });
    }

    public void setMinimumInferredConfidence(CanonicalConfidence minimum) {
        // A null or unusable minimum falls back to MEDIUM.
        minimumConfidence = minimum == null || !minimum.usable() ? CanonicalConfidence.MEDIUM : minimum;
    }

    public synchronized CanonicalResolution resolve(String specialItemId, String base) {
        // A local verified definition for this exact base is looked up first. The server's
        // verified reference is used only when that is absent.
        CanonicalSpecialItemDefinition definition = findFull(specialItemId, base).orElse(null);
        VerifiedReference verified = definition != null
                ? new VerifiedReference(specialItemId, definition.baseMinecraftItem(), definition.canonicalEnchantments(),
                definition.knownBuggedVariants(), CanonicalSource.LOCAL_VERIFIED)
                : inferred == null ? null : inferred.remoteVerified(specialItemId, base).orElse(null);
        CanonicalInferenceResult server = inferred == null ? null : inferred.serverInference(specialItemId, base).orElse(null);
        CanonicalInferenceResult local = inferred == null ? null : inferred.local(specialItemId, base).orElse(null);
        // Local inference is chosen only when it strictly outranks the server's. On a tie, e.g.
        // both HIGH (rank 2 each), the server inference is passed on.
        boolean useLocal = local != null && (server == null || rank(local) > rank(server));
        CanonicalDecision decision = CanonicalDecision.decide(verified, useLocal ? local : server,
                useLocal ? CanonicalSource.LOCAL_INFERRED : CanonicalSource.SERVER_INFERRED, minimumConfidence);
        // The revision comes from the server entry for the base or its base-independent fallback,
        // and is 0 when there is none.
        long revision = inferred == null ? 0 : inferred.server(specialItemId, base).map(d -> d.revision()).orElse(0L);
        // Provenance follows what the decision kept: a verified reference, no basis at all, or an
        // inference with its copy count. A local inference reports revision 0 because it did not
        // come from a sync page.
        CanonicalProvenance provenance = decision.verified() != null
                ? CanonicalProvenance.verified(decision.source(), decision.status(), decision.reason())
                : decision.inference() == null ? CanonicalProvenance.none(decision.reason())
                : new CanonicalProvenance(decision.status(), decision.source(), decision.confidence(),
                decision.inference().evidence().distinctCopies(), useLocal ? 0 : revision, decision.reason());
        return new CanonicalResolution(specialItemId, base, decision, provenance, definition);
    }

    private static int rank(CanonicalInferenceResult result) {
        // HIGH or above ranks 2, any other usable confidence ranks 1, and the rest rank 0, so two
        // inferences in the same band compare equal.
        return result.confidence().atLeast(CanonicalConfidence.HIGH) ? 2 : result.confidence().usable() ? 1 : 0;
    }

    public synchronized Optional<CanonicalSpecialItemDefinition> findFull(String specialItemId) {
        // When the id is verified on several bases, this returns the one whose id|base key sorts
        // first in the TreeMap.
        return approved.values().stream().filter(d -> d.specialItemId().equals(specialItemId)).findFirst();
    }

    public synchronized Optional<CanonicalSpecialItemDefinition> findFull(String specialItemId, String base) {
        // It needs an exact match on both id and base and does not fall back to other bases.
        return Optional.ofNullable(approved.get(specialItemId + "|" + base));
    }

    public synchronized Map<String, CanonicalSpecialItemDefinition> allApproved() {
        return Map.copyOf(approved);
    }

    public synchronized Map<String, List<CanonicalSpecialItemDefinition>> allPending() {
        Map<String, List<CanonicalSpecialItemDefinition>> copy = new TreeMap<>();
        // Each list is copied, so callers cannot reach the live proposal lists.
        pending.forEach((id, list) -> copy.put(id, List.copyOf(list)));
        return copy;
    }

    public synchronized List<CanonicalSpecialItemDefinition> pending(String specialItemId) {
        return List.copyOf(pending.getOrDefault(specialItemId, List.of()));
    }

    public synchronized VerificationState state(String specialItemId) {
        boolean verified = findFull(specialItemId).isPresent();
        boolean proposals = pending.containsKey(specialItemId);
        // The checks run in order: verified with proposals is CONFLICT, proposals alone is
        // NEEDS_REVIEW, and neither is UNVERIFIED.
        if (verified && proposals) return VerificationState.CONFLICT;
        if (proposals) return VerificationState.NEEDS_REVIEW;
        if (!verified) return VerificationState.UNVERIFIED;
        // A fully verified id is re-resolved on each of its verified bases. A contradiction
        // reported by any of those decisions drops it to NEEDS_REVIEW.
        boolean review = approved.values().stream().filter(d -> d.specialItemId().equals(specialItemId))
                .anyMatch(d -> resolve(specialItemId, d.baseMinecraftItem()).decision().contradiction());
        return review ? VerificationState.NEEDS_REVIEW : VerificationState.VERIFIED;
    }

    /** Makes the variant the clean reference of its base; a differing existing one is kept and the variant staged. */
    public synchronized VerifyResult verifyVariant(String specialItemId, ObservedVariant variant) {
        // A player verification records no bugged variants, source PLAYER and the current time.
        CanonicalSpecialItemDefinition definition = new CanonicalSpecialItemDefinition(specialItemId,
                variant.baseMinecraftItem(), variant.enchantments(), variant.intrinsicLore(),
                variant.relevantComponents(), variant.attributes(), List.of(), "PLAYER", System.currentTimeMillis());
        CanonicalSpecialItemDefinition existing = approved.get(definition.key());
        // Only enchantments are compared, so a variant that differs only in lore or attributes
        // still counts as UNCHANGED.
        if (definition.sameState(existing)) return VerifyResult.UNCHANGED;
        if (existing != null) {
            stage(definition);
            save();
            return VerifyResult.CONFLICT;
        }
        approved.put(definition.key(), definition);
        save();
        return VerifyResult.CREATED;
    }

    public synchronized void approvePending(String specialItemId, int index) {
        List<CanonicalSpecialItemDefinition> list = pending.get(specialItemId);
        if (list == null || index < 0 || index >= list.size()) return;
        // The chosen proposal replaces any verified definition for its id|base.
        CanonicalSpecialItemDefinition chosen = list.remove(index);
        approved.put(chosen.key(), chosen);
        // Other proposals for the same base are discarded. Proposals for other bases of the id
        // stay pending.
        list.removeIf(d -> d.baseMinecraftItem().equals(chosen.baseMinecraftItem()));
        if (list.isEmpty()) pending.remove(specialItemId);
        save();
    }

    public synchronized void keepCurrent(String specialItemId) {
        // This drops every proposal of the id across all bases and leaves the verified definitions
        // as they are. It saves only when something was removed.
        if (pending.remove(specialItemId) != null) save();
    }

    public synchronized String exportJson() {
        // The export includes pending proposals as well as approved ones, but importJson reads
        // back only the approved list.
        return storage.encode(data());
    }

    public synchronized void exportToFile() {
        storage.save(exportFile().getFileName().toString(), exportJson());
    }

    /**
     * This method takes no lock itself; importJson does. A missing file, or a read error, gives an
     * all-zero result, and the read error also logs a warning.
     */
    public ImportResult importFromFile() {
        try {
            Path file = importFile();
            return Files.exists(file) ? importJson(Files.readString(file)) : new ImportResult(0, 0, 0);
        } catch (IOException exception) {
            logger.warn("Cannot read special item import {}: {}", importFile(), exception.toString());
            return new ImportResult(0, 0, 0);
        }
    }

    /** Stages every definition of the JSON (this file's format) as a proposal. */
    public synchronized ImportResult importJson(String json) {
        Data data;
        try {
            // Malformed or null JSON is treated as an empty import instead of being thrown.
            data = json == null ? null : new Gson().fromJson(json, Data.class);
        } catch (JsonParseException exception) {
            data = null;
        }
        if (data == null || data.approved == null) return new ImportResult(0, 0, 0);
        int staged = 0, skipped = 0, conflicts = 0;
        for (CanonicalSpecialItemDefinition definition : data.approved) {
            // An entry is skipped when it is null, lacks an id or a base, has the same
            // enchantments as the current verified definition, or equals a proposal already
            // pending for the id.
            if (definition == null || definition.specialItemId() == null || definition.baseMinecraftItem() == null
                    || definition.sameState(approved.get(definition.key()))
                    || pending.getOrDefault(definition.specialItemId(), List.of()).contains(definition)) {
                skipped++;
                continue;
            }
            // A differing verified definition does not stop staging; it only adds to the conflict
            // count. Example: three entries, one identical to its verified definition, one
            // differing from it and one new, give staged 2, skipped 1, conflicts 1.
            if (approved.containsKey(definition.key())) conflicts++;
            stage(definition);
            staged++;
        }
        // Nothing is written when every entry was skipped.
        if (staged > 0) save();
        return new ImportResult(staged, skipped, conflicts);
    }

    public Path importFile() {
        // The import and export files sit beside the data file under fixed names.
        return path.resolveSibling("special-items-import.json");
    }

    public Path exportFile() {
        return path.resolveSibling("special-items-export.json");
    }

    private void stage(CanonicalSpecialItemDefinition definition) {
        pending.computeIfAbsent(definition.specialItemId(), id -> new ArrayList<>()).add(definition);
    }

    private Data data() {
        Data data = new Data();
        data.approved = new ArrayList<>(approved.values());
        data.pending = new LinkedHashMap<>(pending);
        return data;
    }

    private void save() {
        // The full snapshot is written each time, so the file mirrors both maps.
        storage.save(path.getFileName().toString(), storage.encode(data()));
    }
}
