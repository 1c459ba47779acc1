/*
 * Keeps the inferred canonical definitions: those the backend sends (sync pages, evidence pages and
 * item detail lookups) and those the local inference computes, with the sync cursors. Everything is
 * persisted in inferred-canonicals.json. Entries are keyed by special item id and base item.
 */
package dev.sydetor.special;

import dev.sydetor.canonical.CanonicalConfidence;
import dev.sydetor.canonical.CanonicalInferenceResult;
import dev.sydetor.canonical.CanonicalSource;
import dev.sydetor.canonical.CanonicalStatus;
import dev.sydetor.canonical.VerifiedReference;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.protocol.v1.ProtocolV1;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Server entries from sync pages, evidence pages and lookups share one map, so any of those calls
 * can overwrite an entry stored by another for the same key. Lookups try the base-specific entry
 * and then the base-independent one.
 */
public final class InferredCanonicalStore {
    private static final String FILE = "inferred-canonicals.json";

    private static final class State {
        /**
         * These are the sync cursors: the highest revision and evidence version received, plus the
         * time of the last call of each kind.
         */
        long serverRevision;
        long evidenceVersion;
        long lastSyncAt;
        long lastEvidenceSyncAt;
        Map<String, ProtocolV1.CanonicalDto> server = new LinkedHashMap<>();
        Map<String, CanonicalInferenceResult> local = new LinkedHashMap<>();
    }

    private final JsonStorage storage;
    private final State state;

    public InferredCanonicalStore(JsonStorage storage) {
        this.storage = storage;
        State loaded = storage.load(FILE, State.class, State::new);
        // Null maps from the file are replaced on load, so later puts never meet null.
        if (loaded.server == null) loaded.server = new LinkedHashMap<>();
        if (loaded.local == null) loaded.local = new LinkedHashMap<>();
        this.state = loaded;
    }

    static String key(String specialItemId, String base) {
        // A null base gives the key of a base-independent definition: key(x, null) is x| while
        // key(x, A) is x|A.
        return specialItemId + "|" + (base == null ? "" : base);
    }

    public synchronized long serverRevision() { return state.serverRevision; }
    public synchronized long evidenceVersion() { return state.evidenceVersion; }
    public synchronized long lastSyncAt() { return state.lastSyncAt; }
    public synchronized long lastEvidenceSyncAt() { return state.lastEvidenceSyncAt; }

    /** Stores a sync page; true when any definition changed. The cursor never moves back. */
    public synchronized boolean applyServer(List<ProtocolV1.CanonicalDto> canonicals, long revision, long now) {
        boolean changed = put(canonicals);
        // Math.max keeps the cursor from moving back. A page with revision 5 arriving after 7
        // leaves the cursor at 7, but its definitions are still stored.
        state.serverRevision = Math.max(state.serverRevision, revision);
        // lastSyncAt and the file are updated even when the page changed nothing.
        state.lastSyncAt = now;
        save();
        return changed;
    }

    public synchronized void applyEvidence(List<ProtocolV1.CanonicalDto> canonicals, long version, long now) {
        // The change flag is not used here. The evidence cursor moves by the same max rule.
        put(canonicals);
        state.evidenceVersion = Math.max(state.evidenceVersion, version);
        state.lastEvidenceSyncAt = now;
        save();
    }

    /** Definitions seen in an item lookup; the sync cursors stay where they are. */
    public synchronized void refreshDisplay(List<ProtocolV1.CanonicalDto> canonicals, long now) {
        // This saves only when some definition differs from what was stored.
        if (put(canonicals)) save();
    }

    /** Replaces the local inference results of the ids they name. */
    public synchronized void putLocal(List<CanonicalInferenceResult> results) {
        for (CanonicalInferenceResult result : results) {
            // Keys follow baseSpecific, so a result that is not base-specific becomes the
            // base-independent fallback for every base. Stored results under other keys stay
            // untouched.
            state.local.put(key(result.specialItemId(), result.baseSpecific() ? result.baseItem() : null), result);
        }
        save();
    }

    public synchronized Optional<ProtocolV1.CanonicalDto> server(String specialItemId, String base) {
        ProtocolV1.CanonicalDto dto = state.server.get(key(specialItemId, base));
        // The exact base is tried first and the base-independent entry second, so a base-specific
        // definition shadows the general one.
        return Optional.ofNullable(dto != null ? dto : state.server.get(key(specialItemId, null)));
    }

    public synchronized Optional<CanonicalInferenceResult> local(String specialItemId, String base) {
        CanonicalInferenceResult result = state.local.get(key(specialItemId, base));
        return Optional.ofNullable(result != null ? result : state.local.get(key(specialItemId, null)));
    }

    /** A server definition marked verified, as a reference. */
    public Optional<VerifiedReference> remoteVerified(String specialItemId, String base) {
        // Only entries whose parsed status counts as verified and that carry enchantments become
        // references. This method takes no lock itself; server() takes it.
        return server(specialItemId, base)
                .filter(dto -> CanonicalStatus.parse(dto.status()).verified() && dto.enchantments() != null)
                .map(dto -> new VerifiedReference(dto.specialItemId(), dto.baseItem(), dto.enchantments(),
                        dto.knownBuggedVariants(), CanonicalSource.REMOTE_VERIFIED));
    }

    /** The server's inference, converted to the engine's result. */
    public Optional<CanonicalInferenceResult> serverInference(String specialItemId, String base) {
        return server(specialItemId, base).map(InferredCanonicalStore::toResult);
    }

    static CanonicalInferenceResult toResult(ProtocolV1.CanonicalDto dto) {
        ProtocolV1.EvidenceDto e = dto.evidence();
        // Without evidence, an empty Evidence is used. The literal zeros fill fields that take no
        // value from the DTO.
        CanonicalInferenceResult.Evidence evidence = e == null ? CanonicalInferenceResult.Evidence.empty()
                : new CanonicalInferenceResult.Evidence(e.distinctCopies(), e.totalSupport(), e.exactSupport(),
                e.descendantSupport(), e.explainedSupport(), e.explainedFraction(), e.additionSupport(),
                e.removalSupport(), e.levelChangeSupport(), 0, e.unexplainedSupport(), e.distinctSellers(),
                e.distinctHolders(), e.distinctReporters(), e.diversity(), e.gapToSecond(), e.baseAmbiguity(),
                e.firstSeen(), e.lastSeen(), e.variantCount(), e.contradictoryVariants(), 0, 0);
        // Inferred enchantments are preferred, with the plain enchantments used when they are
        // absent.
        Map<String, Integer> enchantments = dto.inferredEnchantments() != null ? dto.inferredEnchantments()
                : dto.enchantments();
        // An unparseable confidence becomes UNKNOWN, and null reasons become an empty list.
        return new CanonicalInferenceResult(dto.specialItemId(), dto.baseItem(), dto.baseSpecific(),
                CanonicalConfidence.parse(dto.confidence(), CanonicalConfidence.UNKNOWN), enchantments, evidence,
                List.of(), List.of(), dto.reasons() == null ? List.of() : dto.reasons());
    }

    private boolean put(List<ProtocolV1.CanonicalDto> canonicals) {
        if (canonicals == null) return false;
        boolean changed = false;
        for (ProtocolV1.CanonicalDto dto : canonicals) {
            // Null entries and entries without an id are skipped.
            if (dto == null || dto.specialItemId() == null) continue;
            String key = key(dto.specialItemId(), dto.baseSpecific() ? dto.baseItem() : null);
            ProtocolV1.CanonicalDto previous = state.server.put(key, dto);
            // A new key (previous is null) or any unequal DTO counts as a change. The new DTO
            // replaces the old one either way.
            changed |= !dto.equals(previous);
        }
        return changed;
    }

    private void save() {
        storage.save(FILE, storage.encode(state));
    }
}
