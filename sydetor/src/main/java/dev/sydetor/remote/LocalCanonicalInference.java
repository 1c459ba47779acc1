/*
 * Runs the canonical inference engine on local evidence: the holdings in LocalVariantEvidence plus
 * the captured auction listings of event items. It runs on its own background thread, only when
 * marked dirty, and stores the results in the InferredCanonicalStore as LOCAL_INFERRED candidates.
 */
package dev.sydetor.remote;

import dev.sydetor.canonical.CanonicalInferenceEngine;
import dev.sydetor.canonical.EvidenceSample;
import dev.sydetor.canonical.InferenceThresholds;
import dev.sydetor.market.MarketModels;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.InferredCanonicalStore;
import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public final class LocalCanonicalInference implements AutoCloseable {
    private final CanonicalEventItemRepository repository;
    private final InferredCanonicalStore store;
    private final LocalVariantEvidence evidence;
    private final Logger logger;
    private final CanonicalInferenceEngine engine = new CanonicalInferenceEngine(InferenceThresholds.localDefaults());
    private final AtomicBoolean dirty = new AtomicBoolean(true);
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sydetor-local-inference");
        thread.setDaemon(true);
        return thread;
    });

    public LocalCanonicalInference(CanonicalEventItemRepository repository, InferredCanonicalStore store,
                                   LocalVariantEvidence evidence, Logger logger) {
        this.repository = repository;
        this.store = store;
        this.evidence = evidence;
        this.logger = logger;
    }

    public void markDirty() {
        dirty.set(true);
    }

    public void runIfDirty(Supplier<? extends Collection<MarketModels.AuctionListing>> listings, long now) {
        if (executor.isShutdown() || !dirty.getAndSet(false)) return;
        Collection<MarketModels.AuctionListing> snapshot = listings == null ? List.of() : List.copyOf(listings.get());
        executor.execute(() -> {
            try {
                run(snapshot);
            } catch (RuntimeException exception) {
                logger.warn("Local canonical inference failed: {}", exception.toString());
            }
        });
    }

    private void run(Collection<MarketModels.AuctionListing> listings) {
        Map<String, List<EvidenceSample>> samples = new TreeMap<>();
        evidence.all().forEach((id, list) -> samples.computeIfAbsent(id, k -> new ArrayList<>()).addAll(list));
        for (MarketModels.AuctionListing listing : listings) {
            var item = listing.itemSnapshot();
            if (item == null || item.eventItem() == null || item.eventItem().definitionId() == null) continue;
            samples.computeIfAbsent(item.eventItem().definitionId(), k -> new ArrayList<>()).add(new EvidenceSample(
                    item.minecraftItemId(), item.eventItem().actualEnchantments(), EvidenceSample.Kind.LISTING,
                    listing.uniqueObservedId(), listing.seller(), Set.of(LocalVariantEvidence.REPORTER),
                    listing.observedAt(), listing.observedAt()));
        }
        samples.forEach((id, list) -> {
            Map<String, List<Map<String, Integer>>> bugged = new TreeMap<>();
            repository.allApproved().values().stream().filter(d -> d.specialItemId().equals(id)
                            && d.knownBuggedVariants() != null)
                    .forEach(d -> bugged.put(d.baseMinecraftItem(), d.knownBuggedVariants()));
            var results = engine.infer(id, list, bugged);
            if (!results.isEmpty()) store.putLocal(results);
        });
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
