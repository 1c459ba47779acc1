/*
 * Pending uploads that survive restarts: observations, page captures, evidence, completed sales
 * and classification reports, saved together through JsonStorage. Each kind is capped; when full
 * the oldest entry is dropped and counted. Entries leave only when acknowledged. Reports are
 * remembered by item, reason and revision after delivery, so the same report is not sent twice.
 */
package dev.sydetor.remote;

import com.google.gson.reflect.TypeToken;

import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.protocol.v1.ProtocolV1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Persistent queue of uploads waiting for the backend. */
public final class UploadQueue {
    /**
     * File name handed to JsonStorage, which resolves it against its own folder; load and
     * persistIfDirty both use it, so every kind of upload shares one file.
     */
    public static final String FILE = "upload-queue.json";
    /**
     * Cap applied per list by add, so each of the four timed kinds can hold 5,000 entries at once;
     * reports are appended by offerReport without going through add. nextBatch also uses it as the
     * page limit, which takes every queued page.
     */
    public static final int MAX_ENTRIES = 5_000;

    /** One observation upload: what nextBatch took, handed back to acknowledge. */
    public record Batch(List<ProtocolV1.ListingObservationDto> observations,
                        List<ProtocolV1.VariantEvidenceDto> evidence,
                        List<ProtocolV1.PageCaptureDto> pages) {
        public boolean isEmpty() {
            return observations.isEmpty() && evidence.isEmpty() && pages.isEmpty();
        }
    }

    /**
     * Pairs a queued value with its enqueue time for oldestPendingAt; removal matches on the value
     * alone, so the timestamp never affects acknowledgement.
     */
    private record Entry<T>(T value, long queuedAt) {}

    /**
     * Shape written to and read from the queue file; the constructor replaces any list or set that
     * loads as null, so later methods can use the fields without null checks.
     */
    private static final class State {
        List<Entry<ProtocolV1.ListingObservationDto>> observations = new ArrayList<>();
        List<Entry<ProtocolV1.PageCaptureDto>> pages = new ArrayList<>();
        List<Entry<ProtocolV1.VariantEvidenceDto>> evidence = new ArrayList<>();
        List<Entry<ProtocolV1.CompletedSaleDto>> sales = new ArrayList<>();
        List<ProtocolV1.ReportRequest> reports = new ArrayList<>();
        /**
         * Keys of delivered reports in the same format as key(ReportRequest); nothing in this
         * class removes keys, so it grows by one for each acknowledged report.
         */
        Set<String> sentReports = new HashSet<>();
        /**
         * Total evictions from add across all kinds, saved with the queue so the count carries
         * over restarts.
         */
        long dropped;
    }

    private final JsonStorage storage;
    private final State state;
    /**
     * Set by every change and cleared only by persistIfDirty, so changes reach disk only when a
     * caller invokes it.
     */
    private boolean dirty;

    public UploadQueue(JsonStorage storage) {
        this.storage = storage;
        State loaded = storage.load(FILE, new TypeToken<State>() {}.getType(), State::new);
        if (loaded.observations == null) loaded.observations = new ArrayList<>();
        if (loaded.pages == null) loaded.pages = new ArrayList<>();
        if (loaded.evidence == null) loaded.evidence = new ArrayList<>();
        if (loaded.sales == null) loaded.sales = new ArrayList<>();
        if (loaded.reports == null) loaded.reports = new ArrayList<>();
        if (loaded.sentReports == null) loaded.sentReports = new HashSet<>();
        this.state = loaded;
    }

    public synchronized void offerObservation(ProtocolV1.ListingObservationDto dto, long now) {
        add(state.observations, dto, now);
    }

    public synchronized void offerPage(ProtocolV1.PageCaptureDto dto, long now) {
        add(state.pages, dto, now);
    }

    public synchronized void offerEvidence(ProtocolV1.VariantEvidenceDto dto, long now) {
        add(state.evidence, dto, now);
    }

    public synchronized void offerSale(ProtocolV1.CompletedSaleDto dto, long now) {
        add(state.sales, dto, now);
    }

    /** False when the same report is already queued or was delivered. */
    public synchronized boolean offerReport(ProtocolV1.ReportRequest report) {
        // Builds the same key as key(ReportRequest): item id, base item, enchantments sorted by
        // name, revision, then reason.
        String key = key(report.specialItemId(), report.baseItem(), report.enchantments(),
                report.canonicalRevision()) + "|" + report.reason();
        // Refuses a report already delivered as well as one still waiting, so a report can appear
        // at most once across the two collections.
        if (state.sentReports.contains(key)
                || state.reports.stream().anyMatch(queued -> key(queued).equals(key))) {
            return false;
        }
        state.reports.add(report);
        dirty = true;
        return true;
    }

    /** Reason name to QUEUED or SENT for reports about this item at this revision. */
    public synchronized Map<String, String> reportState(String specialItemId, String baseItem,
                                                        Map<String, Integer> enchantments, long revision) {
        // With item "blade", base "minecraft:bow", enchantments {power=5, flame=1} and revision 7,
        // the prefix is "blade|minecraft:bow|{flame=1, power=5}|7|", so the remainder of a
        // matching key is the reason name.
        String prefix = key(specialItemId, baseItem, enchantments, revision) + "|";
        Map<String, String> states = new LinkedHashMap<>();
        for (String sent : state.sentReports) {
            if (sent.startsWith(prefix)) states.put(sent.substring(prefix.length()), "SENT");
        }
        // Runs after the sent keys, so QUEUED would replace SENT if one reason were in both
        // collections.
        for (ProtocolV1.ReportRequest report : state.reports) {
            if (key(report).startsWith(prefix)) states.put(report.reason(), "QUEUED");
        }
        return states;
    }

    /**
     * Reads the oldest entries without removing them; until acknowledge receives the batch,
     * repeated calls return the same entries again.
     */
    public synchronized Batch nextBatch(int maxObservations, int maxEvidence) {
        return new Batch(values(state.observations, maxObservations),
                values(state.evidence, maxEvidence), values(state.pages, MAX_ENTRIES));
    }

    /**
     * Removes by value equality, so entries queued after nextBatch stay, and equal values queued
     * twice are both removed.
     */
    public synchronized void acknowledge(Batch batch) {
        remove(state.observations, batch.observations());
        remove(state.evidence, batch.evidence());
        remove(state.pages, batch.pages());
    }

    public synchronized List<ProtocolV1.CompletedSaleDto> nextSales(int max) {
        return values(state.sales, max);
    }

    public synchronized void acknowledgeSales(List<ProtocolV1.CompletedSaleDto> sales) {
        remove(state.sales, sales);
    }

    /**
     * Copies the head of the list so the returned reports stay fixed while the queue changes;
     * reports remain queued until acknowledgeReport.
     */
    public synchronized List<ProtocolV1.ReportRequest> nextReports(int max) {
        return List.copyOf(state.reports.subList(0, Math.min(max, state.reports.size())));
    }

    /**
     * Only a report still in the queue is moved to the delivered set; one that is already gone
     * leaves state and the dirty flag as they were.
     */
    public synchronized void acknowledgeReport(ProtocolV1.ReportRequest report) {
        if (state.reports.remove(report)) {
            state.sentReports.add(key(report));
            dirty = true;
        }
    }

    public synchronized int observationCount() {
        return state.observations.size();
    }

    public synchronized int evidenceCount() {
        return state.evidence.size();
    }

    public synchronized int saleCount() {
        return state.sales.size();
    }

    public synchronized int reportCount() {
        return state.reports.size();
    }

    /** Observations, page captures, evidence and sales waiting for an upload. */
    public synchronized int size() {
        // Excludes queued reports, which reportCount gives on their own.
        return state.observations.size() + state.pages.size() + state.evidence.size() + state.sales.size();
    }

    public synchronized long dropped() {
        return state.dropped;
    }

    /** Queue time of the oldest batched entry, 0 when nothing is pending. */
    public synchronized long oldestPendingAt() {
        // 0 doubles as "nothing pending"; each list is kept in insertion order, so its first entry
        // is its oldest. Reports carry no timestamp and are not considered.
        long oldest = 0;
        for (List<? extends Entry<?>> list : List.of(state.observations, state.pages, state.evidence, state.sales)) {
            if (!list.isEmpty() && (oldest == 0 || list.get(0).queuedAt() < oldest)) oldest = list.get(0).queuedAt();
        }
        return oldest;
    }

    public synchronized void persistIfDirty() {
        if (!dirty) return;
        storage.save(FILE, storage.encode(state));
        dirty = false;
    }

    private <T> void add(List<Entry<T>> list, T value, long now) {
        // At 5,000 entries the oldest at index 0 is evicted before the append, so the size stays
        // at 5,000 and dropped rises by one.
        if (list.size() >= MAX_ENTRIES) {
            list.remove(0);
            state.dropped++;
        }
        list.add(new Entry<>(value, now));
        dirty = true;
    }

    /**
     * A negative max is raised to 0 and yields an empty list.
     */
    private static <T> List<T> values(List<Entry<T>> list, int max) {
        return list.stream().limit(Math.max(0, max)).map(Entry::value).toList();
    }

    /**
     * Matching goes through a HashSet, so it relies on the values' equals and hashCode.
     */
    private <T> void remove(List<Entry<T>> list, List<T> values) {
        Set<T> gone = new HashSet<>(values);
        if (list.removeIf(entry -> gone.contains(entry.value()))) dirty = true;
    }

    private static String key(ProtocolV1.ReportRequest report) {
        return key(report.specialItemId(), report.baseItem(), report.enchantments(),
                report.canonicalRevision()) + "|" + report.reason();
    }

    private static String key(String specialItemId, String baseItem, Map<String, Integer> enchantments,
                              long revision) {
        // A null enchantment map counts as empty, so null and an empty map produce the same key
        // part "{}"; the TreeMap keeps the key independent of the caller's map order.
        return specialItemId + "|" + baseItem + "|"
                + new TreeMap<>(enchantments == null ? Map.of() : enchantments) + "|" + revision;
    }
}
