/*
 * Connects local market capture to the backend HTTP API and serves backend market data through
 * short-lived in-memory caches. The enqueue methods map domain objects through ProtocolMapper into
 * an UploadQueue. start runs tickSafely on one daemon thread, 2 s after start and then 5 s after
 * each run ends. Each tick checks server compatibility, registers when no token is held, uploads
 * due work and pulls canonical and evidence pages, and on failure pushes nextAttemptAt out by a
 * backoff or Retry-After delay. Read lookups answer from a RemoteCache at once and start a
 * background refresh only while the server is known, compatible and the installation is
 * registered. The call and authorized methods record reachability, success and failure times,
 * which online(), status() and the lookups read.
 */
package dev.sydetor.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import dev.sydetor.market.MarketHistory;
import dev.sydetor.market.MarketModels;
import dev.sydetor.market.MarketSyncService;
import dev.sydetor.market.PageCaptureTracker;
import dev.sydetor.market.VersionCompatibility;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.protocol.v1.ProtocolV1;
import dev.sydetor.protocol.v1.ProtocolValidator;
import dev.sydetor.special.InferredCanonicalStore;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import org.slf4j.Logger;

/** Uploads observations and pulls inferred canonical definitions. */
public final class RemoteSyncService implements MarketSyncService, GlobalMarketData, AutoCloseable {
    /**
     * Delay between the end of one tick and the start of the next; scheduleWithFixedDelay measures
     * it from completion, so ticks never overlap.
     */
    public static final long TICK_MILLIS = 5_000L;
    /**
     * Together with FLUSH_SIZE this decides when uploads run: a tick uploads once the queue holds
     * at least 50 items or its oldest pending item is at least 30 s old.
     */
    public static final long FLUSH_AGE_MILLIS = 30_000L;
    public static final int FLUSH_SIZE = 50;
    /**
     * Starting and largest observations-per-batch size; batchObservations halves from it on HTTP
     * 413, and nothing in this class raises it again.
     */
    public static final int MAX_BATCH_OBSERVATIONS = 200;
    public static final int MAX_BATCH_EVIDENCE = 100;
    public static final int MAX_BATCH_SALES = 50;
    /**
     * Canonical definitions are pulled at most this often, counted from the last successful pull;
     * sync() clears the wait.
     */
    public static final long SYNC_INTERVAL_MILLIS = 10 * 60_000L;
    /**
     * Pause returned by call() when the registration endpoint refuses or is missing, so the tick
     * does not hammer it.
     */
    public static final long REGISTRATION_REFUSED_PAUSE_MILLIS = 60 * 60_000L;
    /**
     * Pause after the backend answers registration with 403 carrying installation_revoked.
     */
    public static final long REVOKED_PAUSE_MILLIS = 24 * 60 * 60_000L;
    /**
     * Per-kind cache lifetimes: an entry older than its TTL is still returned but marked STALE and
     * triggers a background refetch when fetching is allowed.
     */
    public static final long MARKET_CACHE_MILLIS = 5 * 60_000L;
    public static final long HISTORY_CACHE_MILLIS = 5 * 60_000L;
    public static final long SEARCH_CACHE_MILLIS = 60_000L;
    public static final long ITEM_CACHE_MILLIS = 2 * 60_000L;
    public static final long LISTINGS_CACHE_MILLIS = 60_000L;
    public static final long DEALS_CACHE_MILLIS = 60_000L;
    public static final long RELEASE_CACHE_MILLIS = 6 * 60 * 60_000L;
    public static final long EVIDENCE_INTERVAL_MILLIS = 5 * 60_000L;
    /**
     * After a failed fetch for a key, lookup waits this long before trying that key again, even if
     * the entry stays stale.
     */
    public static final long LOOKUP_RETRY_MILLIS = 30_000L;
    public static final String MARKET_CACHE_FILE = "global-market-cache.json";
    /**
     * Cap on entries written to MARKET_CACHE_FILE; saveMarketCache keeps the newest by fetch time.
     */
    public static final int PERSISTED_MARKETS = 300;
    /**
     * Reports still waiting after this many deliveries stay queued for later ticks.
     */
    public static final int MAX_REPORTS_PER_TICK = 5;

    /**
     * With CANONICAL_PAGE_SIZE of 500, one tick pulls at most 20 × 500 = 10,000 canonical records
     * and 10 × 500 = 5,000 evidence records; the rest arrive on later pulls.
     */
    private static final int MAX_PAGE_PULLS = 20;
    private static final int MAX_EVIDENCE_PAGE_PULLS = 10;
    private static final int CANONICAL_PAGE_SIZE = 500;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final String backend;
    private final InstallationIdentity identity;
    private final UploadQueue queue;
    private final InferredCanonicalStore canonical;
    private final BackendTransport transport;
    private final Logger logger;
    private final String clientVersion;
    private final LongSupplier clock;
    /**
     * Delay source for failed ticks; reset after a fully successful tick, and its failure count is
     * shown in status().
     */
    private final Backoff backoff = new Backoff(Math::random);
    /**
     * Grows with each registration that is not followed by a successful authorized call, spacing
     * out repeated re-registrations when the new tokens keep being refused.
     */
    private final Backoff registrationGuard = new Backoff(Math::random);
    /**
     * Earliest time ensureRegistered may register again; authorized() clears it to 0 on the first
     * accepted call.
     */
    private volatile long registrationNotBefore;
    private final RemoteCache<ProtocolV1.MarketItemResponse> market = new RemoteCache<>(
            MARKET_CACHE_MILLIS, 2_000);
    private final RemoteCache<ProtocolV1.MarketHistoryResponse> history = new RemoteCache<>(HISTORY_CACHE_MILLIS, 200);
    private final RemoteCache<ProtocolV1.MarketSearchResponse> searches = new RemoteCache<>(SEARCH_CACHE_MILLIS, 100);
    private final RemoteCache<ProtocolV1.SpecialItemDetailResponse> items = new RemoteCache<>(ITEM_CACHE_MILLIS, 500);
    private final RemoteCache<ProtocolV1.ListingsResponse> listings = new RemoteCache<>(LISTINGS_CACHE_MILLIS, 200);
    private final RemoteCache<ProtocolV1.DealsResponse> dealLists = new RemoteCache<>(DEALS_CACHE_MILLIS, 30);
    private final RemoteCache<ProtocolV1.ReleaseResponse> releaseInfo = new RemoteCache<>(RELEASE_CACHE_MILLIS, 2);
    private final JsonStorage cacheStorage;
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Created by start() and null until then; submitReport, sync and lookup check running or null
     * before using it.
     */
    private ScheduledExecutorService executor;
    /**
     * Current observation batch size, between 10 and MAX_BATCH_OBSERVATIONS; read and written only
     * inside uploadObservations.
     */
    private int batchObservations = MAX_BATCH_OBSERVATIONS;
    /**
     * Ticks return at once before this time, and lookups may not fetch before it either; sync()
     * sets it to 0.
     */
    private volatile long nextAttemptAt;
    private volatile long nextSyncAt;
    private volatile long nextEvidenceAt;
    private volatile long lastUploadAt;
    private volatile String lastError;
    private volatile long lastReportAt;
    private volatile String lastReportStatus;
    /**
     * Set by call(): false on an I/O error, true whenever any HTTP status came back.
     */
    private volatile boolean reachable;
    private volatile boolean authenticated;
    /**
     * online() compares these; a 404 updates neither, so ordinary misses do not mark the
     * connection unhealthy.
     */
    private volatile long lastSuccessAt;
    private volatile long lastFailureAt;
    /**
     * Both set by pullInfo; lookup refuses to fetch until both are known and the compatibility
     * status is usable.
     */
    private volatile ProtocolV1.ServerInfoResponse serverInfo;
    private volatile VersionCompatibility.Status compatibility;
    /**
     * When set, lookups fetch on this executor instead of the sync thread and may fetch even while
     * the service is not running.
     */
    Executor lookupExecutor;
    /**
     * Set by every market fetch, including a 404 absence; saveMarketCache writes only when it is
     * true and clears it afterwards.
     */
    private volatile boolean marketCacheDirty;
    private volatile long marketCacheSavedAt;

    /** Outcomes of one explicit classification report request. */
    public enum ReportOutcome {
        /** Persisted for later delivery. */
        QUEUED,
        /** Dropped because the same report is already waiting for delivery. */
        ALREADY_REPORTED,
        /** Refused before persistence because the report could not be mapped. */
        INVALID
    }

    /**
     * Builds a service without cache storage, so the market cache is neither restored nor saved.
     */
    public RemoteSyncService(
            URI backend, InstallationIdentity identity, UploadQueue queue,
            InferredCanonicalStore canonical, BackendTransport transport,
            Logger logger, String clientVersion, LongSupplier clock) {
        this(backend, identity, queue, canonical, transport, logger, clientVersion, clock, null);
    }

    public RemoteSyncService(
            URI backend, InstallationIdentity identity, UploadQueue queue,
            InferredCanonicalStore canonical, BackendTransport transport,
            Logger logger, String clientVersion, LongSupplier clock,
            JsonStorage cacheStorage) {
        this.cacheStorage = cacheStorage;
        // Uses the same acceptance rules as backendUri, so a plain http backend is allowed only on
        // a loopback host.
        if (backend == null || backendUri(backend.toString()).isEmpty()) {
            throw new IllegalArgumentException("Backend must use HTTPS or explicit localhost HTTP");
        }
        // The normalized string, without one trailing slash, is also the key passed to
        // identity.registeredWith and tokenFor, so tokens are bound to this exact backend text.
        this.backend = normalize(backend);
        this.identity = identity;
        this.queue = queue;
        this.canonical = canonical;
        this.transport = transport;
        this.logger = logger;
        this.clientVersion = clientVersion == null ? "unknown" : clientVersion;
        this.clock = clock;
        // Loaded at construction so cachedMarket can answer from disk before start() or any
        // network call.
        loadMarketCache();
    }

    public static Optional<URI> backendUri(String configured) {
        if (configured == null || configured.isBlank()) return Optional.empty();
        try {
            URI uri = URI.create(configured.trim());
            if (uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null
                    || (!"https".equalsIgnoreCase(uri.getScheme())
                            && !"http".equalsIgnoreCase(uri.getScheme()))) {
                return Optional.empty();
            }
            if ("http".equalsIgnoreCase(uri.getScheme()) && !isLoopback(uri.getHost())) {
                return Optional.empty();
            }
            return Optional.of(uri);
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    public void start() {
        // compareAndSet makes a second start a no-op, so only one executor is ever created per
        // running period.
        if (!running.compareAndSet(false, true)) return;
        // A single thread means ticks, report wakeups and, without lookupExecutor, lookup fetches
        // all run one after another; the daemon flag keeps it from holding the JVM open.
        executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "SydeTor-Sync");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        executor.scheduleWithFixedDelay(this::tickSafely,
                2_000L, TICK_MILLIS, TimeUnit.MILLISECONDS);
        URI uri = URI.create(backend);
        logger.info("Mixel Companion network connection started ({})", uri.getHost());
    }

    public void enqueueListing(MarketModels.AuctionListing listing) {
        long now = clock.getAsLong();
        // The mapper may refuse a listing, in which case nothing is queued; the same now
        // timestamps the DTO and the queue entry whose age feeds the flush-age rule.
        ProtocolMapper.observation(listing, now).ifPresent(dto -> queue.offerObservation(dto, now));
    }

    public void enqueuePage(PageCaptureTracker.Sighting page) {
        long now = clock.getAsLong();
        ProtocolMapper.pageCapture(page, now).ifPresent(dto -> queue.offerPage(dto, now));
    }

    public void enqueueEvidence(String specialItemId, String baseItem,
                                Map<String, Integer> enchantments, String source) {
        long now = clock.getAsLong();
        ProtocolMapper.evidence(specialItemId, baseItem, enchantments, source, now)
                .ifPresent(dto -> queue.offerEvidence(dto, now));
    }

    public void enqueueSale(MarketModels.CompletedSale sale,
                            MarketModels.AuctionListing listing) {
        long now = clock.getAsLong();
        ProtocolMapper.sale(sale, listing, now).ifPresent(dto -> queue.offerSale(dto, now));
    }

    /** Accepts one explicit report and wakes delivery when the service is running. */
    public ReportOutcome submitReport(ReportDraft draft) {
        // A draft the mapper cannot turn into a request is rejected before anything touches the
        // queue.
        Optional<ProtocolV1.ReportRequest> request = ProtocolMapper.report(draft, clientVersion);
        if (request.isEmpty()) return ReportOutcome.INVALID;
        // offerReport returns false when an equal report is already waiting, which is reported
        // back as ALREADY_REPORTED.
        if (!queue.offerReport(request.get())) return ReportOutcome.ALREADY_REPORTED;
        // Queues an extra tick right away instead of waiting up to TICK_MILLIS; that tick still
        // returns early while nextAttemptAt lies in the future.
        if (running.get() && executor != null) executor.execute(this::tickSafely);
        return ReportOutcome.QUEUED;
    }

    public Optional<ProtocolV1.MarketItemResponse> cachedMarket(String marketKey) {
        // Goes through market(), so reading may also start a refresh; a stale value is still
        // returned, and a cached 404 absence or a missing entry yields empty.
        return Optional.ofNullable(market(marketKey).value());
    }

    @Override
    public boolean online() {
        // True once a success has happened and no failure is newer; equal times count as online,
        // for example success and failure both at 1,000 ms.
        return lastSuccessAt > 0L && lastSuccessAt >= lastFailureAt;
    }

    @Override
    public Lookup<ProtocolV1.MarketItemResponse> market(String marketKey) {
        // Bad keys and keys over 400 characters are answered as unavailable without touching the
        // cache or the network.
        if (marketKey == null || marketKey.isBlank() || marketKey.length() > 400) {
            return Lookup.unavailable();
        }
        return lookup(market, marketKey, () -> {
            ProtocolV1.MarketItemResponse response = getOrAbsent(
                    "/v1/market/items/" + encode(marketKey), ProtocolV1.MarketItemResponse.class);
            // Marked dirty even for a 404 absence; saveMarketCache later skips null values, so
            // absences never reach disk.
            marketCacheDirty = true;
            return response;
        });
    }

    @Override
    public Lookup<ProtocolV1.MarketHistoryResponse> history(String marketKey, MarketHistory.Window window) {
        if (marketKey == null || marketKey.isBlank() || marketKey.length() > 400 || window == null) {
            return Lookup.unavailable();
        }
        // Caches per window and key, so the same item's windows are stored and expire separately.
        return lookup(history, window.label + '|' + marketKey,
                () -> getOrAbsent("/v1/market/items/" + encode(marketKey)
                        + "/history?window=" + window.label, ProtocolV1.MarketHistoryResponse.class));
    }

    @Override
    public Lookup<ProtocolV1.MarketSearchResponse> search(SearchQuery query) {
        if (query == null) return Lookup.unavailable();
        // The query's path is both the cache key and the request path, so two queries with the
        // same path share one entry.
        String key = query.path();
        return lookup(searches, key, () ->
                getOrAbsent(key, ProtocolV1.MarketSearchResponse.class));
    }

    @Override
    public Lookup<ProtocolV1.SpecialItemDetailResponse> specialItem(String specialItemId) {
        if (specialItemId == null || !ProtocolValidator.specialItemId(specialItemId)) {
            return Lookup.unavailable();
        }
        return lookup(items, specialItemId, () -> {
            ProtocolV1.SpecialItemDetailResponse detail = getOrAbsent(
                    "/v1/special-items/" + encode(specialItemId) + "/variants",
                    ProtocolV1.SpecialItemDetailResponse.class);
            // A successful detail fetch also refreshes display data in the canonical store as a
            // side effect.
            if (detail != null && detail.item() != null) {
                canonical.refreshDisplay(detail.item().canonicals(), clock.getAsLong());
            }
            return detail;
        });
    }

    @Override
    public Lookup<ProtocolV1.ListingsResponse> listings(String marketKey) {
        if (marketKey == null || marketKey.isBlank() || marketKey.length() > 400) {
            return Lookup.unavailable();
        }
        return lookup(listings, marketKey, () -> getOrAbsent(
                "/v1/market/items/" + encode(marketKey) + "/listings",
                ProtocolV1.ListingsResponse.class));
    }

    @Override
    public Lookup<ProtocolV1.DealsResponse> deals(DealQuery query) {
        if (query == null) return Lookup.unavailable();
        String key = query.path();
        return lookup(dealLists, key, () ->
                getOrAbsent(key, ProtocolV1.DealsResponse.class));
    }

    @Override
    public Lookup<ProtocolV1.ReleaseResponse> latestRelease() {
        // One fixed key with a six-hour lifetime, so release information is asked for at most once
        // per six hours while fresh.
        return lookup(releaseInfo, "latest", () -> getOrAbsent(
                "/v1/releases/latest", ProtocolV1.ReleaseResponse.class));
    }

    public Map<String, String> reportState(String specialItemId, String baseItem,
                                           java.util.Map<String, Integer> enchantments, long revision) {
        return queue.reportState(specialItemId, baseItem, enchantments, revision);
    }

    /**
     * Answers from cache at once and may start one background fetch for the key. An entry is old
     * when missing or older than the cache TTL; for example with a TTL of 60,000 ms, fetchedAt
     * 1,000 and now 70,000 the age of 69,000 exceeds it. A fetch starts only when old, allowed and
     * no fetch for the key is already in flight.
     */
    private <T> Lookup<T> lookup(RemoteCache<T> cache, String key, Fetcher<T> fetcher) {
        long now = clock.getAsLong();
        Cached<T> cached = cache.entries.get(key);
        boolean old = cached == null || now - cached.fetchedAt() > cache.ttl;
        Long failed = cache.failedAt.get(key);
        // Prefers the injected lookupExecutor; otherwise uses the sync executor only while
        // running, and with no runner no fetch starts.
        Executor runner = lookupExecutor != null ? lookupExecutor
                : running.get() ? executor : null;
        VersionCompatibility.Status relation = compatibility;
        // Fetching needs a runner, no active backoff, known and usable server compatibility, a
        // registration with this backend and, after a failure, at least LOOKUP_RETRY_MILLIS since
        // it.
        boolean mayAsk = runner != null && now >= nextAttemptAt
                && serverInfo != null && relation != null && relation.usable
                && identity.registeredWith(backend)
                && (failed == null || now - failed >= LOOKUP_RETRY_MILLIS);
        // inFlight.add returns false when the key is already being fetched, so concurrent callers
        // start no duplicate requests.
        if (old && mayAsk && cache.inFlight.add(key)) {
            try {
                runner.execute(() -> {
                    try {
                        // A null result from getOrAbsent is stored too, recording a confirmed
                        // absence that is answered as ABSENT until it expires.
                        cache.put(key, new Cached<>(fetcher.fetch(), clock.getAsLong()));
                        cache.failedAt.remove(key);
                    } catch (RemoteFailure failure) {
                        // Recording the failure time blocks retries for this key for
                        // LOOKUP_RETRY_MILLIS while the old entry, if any, keeps being served.
                        cache.failedAt.put(key, clock.getAsLong());
                    } catch (RuntimeException unexpected) {
                        cache.failedAt.put(key, clock.getAsLong());
                        logger.debug("Mixel Companion lookup failed", unexpected);
                    } finally {
                        // Cleared in finally so the key can be fetched again whatever the fetch
                        // outcome.
                        cache.inFlight.remove(key);
                    }
                });
            } catch (RejectedExecutionException closed) {
                // A shut-down executor rejects the task; clearing the mark keeps the key from
                // being reported as loading forever.
                cache.inFlight.remove(key);
            }
        }
        // Read again because a runner that executes tasks on the calling thread has already stored
        // the new value.
        cached = cache.entries.get(key);
        if (cached == null) {
            // With nothing cached, callers see LOADING while a fetch is under way and UNAVAILABLE
            // otherwise.
            return cache.inFlight.contains(key) ? Lookup.loading() : Lookup.unavailable();
        }
        // Recomputed because the entry may have just been replaced by a newer fetch.
        old = now - cached.fetchedAt() > cache.ttl;
        if (cached.value() == null) {
            return new Lookup<>(null, cached.fetchedAt(), State.ABSENT);
        }
        // A value is STALE when past its TTL or while the connection is not online, and FRESH only
        // when both checks pass.
        return new Lookup<>(cached.value(), cached.fetchedAt(),
                old || !online() ? State.STALE : State.FRESH);
    }

    /**
     * Turns a 404 into null, which callers cache as absence; an unparseable body becomes a failure
     * with status 0, so it is not mistaken for a 404.
     */
    private <T> T getOrAbsent(String path, Class<T> type) throws RemoteFailure {
        try {
            T value = parse(authorized("GET", path, null).body(), type);
            if (value == null) {
                throw new RemoteFailure("Invalid response", null);
            }
            return value;
        } catch (RemoteFailure failure) {
            if (failure.status == 404) return null;
            throw failure;
        }
    }

    @Override
    public void sync() {
        // Clearing all three timestamps makes the next tick ignore backoff and pull canonicals and
        // evidence again; uploads still wait for the flush rule.
        nextSyncAt = 0L;
        nextEvidenceAt = 0L;
        nextAttemptAt = 0L;
        if (running.get() && executor != null) executor.execute(this::tickSafely);
    }

    /**
     * Snapshot for display; authenticated is reported only while a registration exists, and
     * lastMarketFetchAt is the newest market fetch time, 0 for an empty cache.
     */
    public Status status() {
        ProtocolV1.ServerInfoResponse info = serverInfo;
        return new Status(true, URI.create(backend).getHost(),
                identity.registeredWith(backend), queue.observationCount(),
                queue.evidenceCount(), queue.saleCount(), queue.dropped(), lastUploadAt, canonical.lastSyncAt(),
                canonical.serverRevision(), nextAttemptAt, backoff.failures(), lastError,
                queue.reportCount(), lastReportAt, lastReportStatus, reachable,
                authenticated && identity.registeredWith(backend),
                lastSuccessAt, lastFailureAt, canonical.lastEvidenceSyncAt(),
                canonical.evidenceVersion(),
                info == null ? null : info.serverVersion(),
                info == null ? 0 : info.protocolVersion(),
                market.entries.size(), online(),
                market.entries.values().stream().mapToLong(Cached::fetchedAt).max().orElse(0L),
                compatibility == null ? null : compatibility.name(),
                info == null ? null : info.latestClientVersion(),
                info == null ? null : info.minClientVersion());
    }

    @Override
    public void close() {
        // When never started or already closed there is no executor to stop, so only the queue and
        // market cache are persisted.
        if (!running.compareAndSet(true, false)) {
            queue.persistIfDirty();
            saveMarketCache(true);
            return;
        }
        // shutdownNow interrupts a running tick; up to one second is then allowed for it to end
        // before state is written.
        executor.shutdownNow();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        queue.persistIfDirty();
        // Forced saves skip the one-minute throttle but still write nothing when no market fetch
        // happened since the last save.
        saveMarketCache(true);
    }

    /** Restores the recent public snapshots accumulated by earlier sessions. */
    private void loadMarketCache() {
        if (cacheStorage == null) return;
        // The supplier yields null when nothing can be loaded, which the next check turns into an
        // empty cache.
        PersistedMarkets loaded = cacheStorage.load(MARKET_CACHE_FILE,
                new TypeToken<PersistedMarkets>() { }.getType(),
                () -> null);
        if (loaded == null || loaded.markets() == null) return;
        for (PersistedMarket row : loaded.markets()) {
            // Rows without key, response or a positive fetch time are skipped; rows go straight
            // into the map, bypassing put() eviction, and do not mark the cache dirty.
            if (row == null || row.key() == null || row.response() == null
                    || row.fetchedAt() <= 0L) continue;
            // Restored entries may already be past the cache TTL; they are
            // served as stale values until a live answer replaces them.
            market.entries.put(row.key(), new Cached<>(row.response(), row.fetchedAt()));
        }
    }

    /** Saves the bounded newest market snapshots when something changed. */
    private void saveMarketCache(boolean force) {
        if (cacheStorage == null || !marketCacheDirty) return;
        long now = clock.getAsLong();
        // Unforced saves happen at most once per MARKET_CACHE_MILLIS / 5 = 60,000 ms; saved at
        // 100,000, a tick at 130,000 skips and one at 160,000 writes.
        if (!force && now - marketCacheSavedAt < MARKET_CACHE_MILLIS / 5) return;
        List<PersistedMarket> rows = new ArrayList<>();
        // Only real values are written, newest first, cut to PERSISTED_MARKETS rows, so cached
        // absences and older entries are dropped from the file.
        market.entries.entrySet().stream()
                .filter(e -> e.getValue().value() != null)
                .sorted(Comparator.<Map.Entry<String, Cached<ProtocolV1.MarketItemResponse>>,
                        Long>comparing(e -> e.getValue().fetchedAt()).reversed())
                .limit(PERSISTED_MARKETS)
                .forEach(e -> rows.add(new PersistedMarket(e.getKey(),
                        e.getValue().value(), e.getValue().fetchedAt())));
        cacheStorage.save(MARKET_CACHE_FILE, cacheStorage.encode(new PersistedMarkets(rows)));
        marketCacheDirty = false;
        marketCacheSavedAt = now;
    }

    /**
     * A ScheduledExecutorService stops repeating a task once a run throws, so unexpected
     * exceptions are caught here, recorded and turned into a backoff delay.
     */
    private void tickSafely() {
        try {
            tick();
        } catch (RuntimeException unexpected) {
            lastError = "Unexpected: " + unexpected.getClass().getSimpleName();
            logger.warn("Mixel Companion backend sync failed unexpectedly", unexpected);
            nextAttemptAt = clock.getAsLong() + backoff.fail();
        } finally {
            // Runs after every tick, successful or not, so queue changes and throttled market
            // saves reach disk even when the tick failed.
            queue.persistIfDirty();
            saveMarketCache(false);
        }
    }

    /**
     * Steps run in a fixed order, and a RemoteFailure at any step skips all later ones; only a run
     * that completes every step resets the backoff.
     */
    void tick() {
        long now = clock.getAsLong();
        if (now < nextAttemptAt) return;
        try {
            // Server info comes first, so an incompatible or outdated server stops the tick before
            // registration or any upload.
            pullInfo();
            // When registration is paused the tick ends without resetting the backoff or
            // lastError.
            if (!ensureRegistered()) return;
            // && binds tighter than ||: due when the queue holds 50 items, or when something is
            // pending and its oldest item is at least 30 s old; for example oldest at 10,000 and
            // now 41,000 gives 31,000, which is due.
            boolean due = queue.size() >= FLUSH_SIZE
                    || queue.oldestPendingAt() > 0L
                            && now - queue.oldestPendingAt() >= FLUSH_AGE_MILLIS;
            if (due) {
                uploadObservations();
                // Sales upload only after observations succeeded, because a failed observation
                // upload throws out of the tick first.
                uploadSales();
            }
            // Reports go out on every tick, independent of the flush rule.
            uploadReports();
            if (now >= nextSyncAt) {
                pullCanonicals();
                // The next pull is scheduled only after a successful pull, so a failed pull is
                // retried on the next allowed tick.
                nextSyncAt = now + SYNC_INTERVAL_MILLIS;
            }
            if (now >= nextEvidenceAt) {
                pullEvidence();
                nextEvidenceAt = now + EVIDENCE_INTERVAL_MILLIS;
            }
            backoff.reset();
            lastError = null;
        } catch (RemoteFailure failure) {
            lastError = failure.getMessage();
            // A server-given Retry-After or a registration pause wins over the exponential
            // backoff.
            long delay = failure.retryAfterMillis != null
                    ? failure.retryAfterMillis : backoff.fail();
            nextAttemptAt = now + delay;
            logger.debug("Mixel Companion backend unavailable ({}); next attempt in {} s, {} items queued",
                    failure.getMessage(), delay / 1_000L, queue.size());
        }
    }

    private boolean ensureRegistered() throws RemoteFailure {
        if (identity.registeredWith(backend)) return true;
        long now = clock.getAsLong();
        // Inside the guard window the tick is pushed to the window's end rather than retried every
        // 5 s.
        if (now < registrationNotBefore) {
            nextAttemptAt = registrationNotBefore;
            return false;
        }
        // Sent through call() without a token, because no token exists yet.
        BackendTransport.Response response = call("POST", "/v1/installations/register",
                GSON.toJson(new ProtocolV1.RegistrationRequest(
                        1, clientVersion, identity.installKey())), null);
        ProtocolV1.RegistrationResponse registered = parse(response.body(),
                ProtocolV1.RegistrationResponse.class);
        // A missing, malformed or badly shaped token is treated as a failed attempt and goes
        // through the normal backoff.
        if (registered == null || !InstallationIdentity.validToken(registered.token())) {
            throw new RemoteFailure("Invalid registration response", null);
        }
        identity.registered(backend, registered.token(), now);
        // Starts the guard window; it lasts only until an authorized call succeeds with the new
        // token.
        registrationNotBefore = now + registrationGuard.fail();
        logger.info("Mixel Companion registered this installation with {}",
                URI.create(backend).getHost());
        return true;
    }

    private void uploadObservations() throws RemoteFailure {
        // A batch can carry observations, evidence and page captures; they stay queued until
        // acknowledge.
        UploadQueue.Batch batch = queue.nextBatch(batchObservations, MAX_BATCH_EVIDENCE);
        if (batch.isEmpty()) return;
        long now = clock.getAsLong();
        String body = GSON.toJson(new ProtocolV1.ObservationBatchRequest(
                1, clientVersion, now,
                batch.observations(), batch.evidence(), batch.pages()));
        BackendTransport.Response response;
        try {
            response = authorized("POST", "/v1/observations/batch", body);
        } catch (RemoteFailure failure) {
            // Halves the batch on HTTP 413 down to a floor of 10, so 200 goes to 100, 50, 25, 12,
            // then 10; the batch stays queued and is resent smaller.
            if (failure.status == 413 && batchObservations > 10) {
                batchObservations = Math.max(10, batchObservations / 2);
            } else if (failure.status == 400) {
                queue.acknowledge(batch);
                logger.warn("Mixel Companion backend rejected an upload batch of {} items",
                        batch.observations().size() + batch.evidence().size());
            }
            throw failure;
        }
        ProtocolV1.BatchResponse result = parse(response.body(), ProtocolV1.BatchResponse.class);
        // Acknowledged after any 2xx, even when the reply cannot be parsed, since the server
        // accepted the request.
        queue.acknowledge(batch);
        lastUploadAt = now;
        if (result != null && result.rejected() > 0) {
            logger.debug("Mixel Companion backend rejected {} of {} uploaded items",
                    result.rejected(), batch.observations().size() + batch.evidence().size());
        }
        if (result != null) {
            logger.debug("Uploaded {} accepted / {} duplicate items",
                    result.accepted(), result.duplicates());
        }
    }

    private void uploadSales() throws RemoteFailure {
        // Up to MAX_BATCH_SALES sales per tick; they leave the queue only through
        // acknowledgeSales.
        List<ProtocolV1.CompletedSaleDto> sales = queue.nextSales(MAX_BATCH_SALES);
        if (sales.isEmpty()) return;
        String body = GSON.toJson(new ProtocolV1.CompletedSalesRequest(
                1, clientVersion, clock.getAsLong(), sales));
        try {
            authorized("POST", "/v1/completed-sales", body);
        } catch (RemoteFailure failure) {
            // As with observations, a 400 drops the refused sales before the failure is rethrown.
            if (failure.status == 400) {
                queue.acknowledgeSales(sales);
            }
            throw failure;
        }
        queue.acknowledgeSales(sales);
    }

    private void uploadReports() throws RemoteFailure {
        // Each report is sent on its own, so one refused report does not block the rest.
        for (ProtocolV1.ReportRequest report : queue.nextReports(MAX_REPORTS_PER_TICK)) {
            BackendTransport.Response response;
            try {
                response = authorized("POST", "/v1/reports", GSON.toJson(report));
            } catch (RemoteFailure failure) {
                // 400 and 413 drop that report and move to the next; any other failure ends the
                // loop, leaving the remaining reports queued.
                if (failure.status == 400 || failure.status == 413) {
                    queue.acknowledgeReport(report);
                    lastReportStatus = "REJECTED";
                    logger.warn("Mixel Companion backend rejected a classification report (HTTP {})",
                            failure.status);
                    continue;
                }
                throw failure;
            }
            ProtocolV1.ReportResponse result = parse(response.body(),
                    ProtocolV1.ReportResponse.class);
            queue.acknowledgeReport(report);
            lastReportAt = clock.getAsLong();
            // Falls back to SENT when the reply has no readable status.
            lastReportStatus = result == null || result.status() == null
                    ? "SENT" : result.status();
            logger.info("Classification report for {} delivered ({})",
                    report.specialItemId(), lastReportStatus);
        }
    }

    private void pullCanonicals() throws RemoteFailure {
        for (int page = 0; page < MAX_PAGE_PULLS; page++) {
            // Read again on every page, because applyServer advances the revision and so moves the
            // cursor for the next request.
            long since = canonical.serverRevision();
            BackendTransport.Response response = authorized("GET",
                    "/v1/sync?since=" + since + "&limit=" + CANONICAL_PAGE_SIZE, null);
            ProtocolV1.SyncResponse sync = parse(response.body(), ProtocolV1.SyncResponse.class);
            if (sync == null) throw new RemoteFailure("Invalid sync response", null);
            boolean changed = canonical.applyServer(sync.canonicals(),
                    sync.canonicalRevision(), clock.getAsLong());
            if (changed) {
                logger.info("Canonical definitions updated from server (revision {})",
                        sync.canonicalRevision());
            }
            // Stops when the server has no more or sends an empty page, so a server claiming more
            // without data cannot keep the loop going.
            if (!sync.hasMore() || sync.canonicals() == null || sync.canonicals().isEmpty()) return;
        }
    }

    private void pullEvidence() throws RemoteFailure {
        for (int page = 0; page < MAX_EVIDENCE_PAGE_PULLS; page++) {
            // Same paging as pullCanonicals, with the store's evidence version as the cursor.
            long since = canonical.evidenceVersion();
            ProtocolV1.EvidenceSyncResponse sync;
            try {
                sync = parse(authorized("GET",
                        "/v1/sync/evidence?since=" + since
                                + "&limit=" + CANONICAL_PAGE_SIZE, null).body(),
                        ProtocolV1.EvidenceSyncResponse.class);
            } catch (RemoteFailure failure) {
                // A backend without the evidence endpoint answers 404; skip evidence then.
                if (failure.status == 404) return;
                throw failure;
            }
            // A 2xx reply that cannot be parsed is a failure, so the tick backs off.
            if (sync == null) throw new RemoteFailure("Invalid evidence response", null);
            canonical.applyEvidence(sync.canonicals(), sync.evidenceVersion(), clock.getAsLong());
            if (!sync.hasMore() || sync.canonicals() == null || sync.canonicals().isEmpty()) return;
        }
    }

    private void pullInfo() throws RemoteFailure {
        ProtocolV1.ServerInfoResponse info;
        try {
            // Sent without a token, so compatibility can be checked before any registration.
            info = parse(call("GET", "/v1/info", null, null).body(),
                    ProtocolV1.ServerInfoResponse.class);
        } catch (RemoteFailure failure) {
            if (failure.status == 404) {
                // A missing info endpoint is reported with the Incompatible server prefix that
                // connectionState maps to INCOMPATIBLE_SERVER.
                throw new RemoteFailure("Incompatible server · /v1/info missing", null);
            }
            throw failure;
        }
        if (info == null || info.protocolVersion() < 1) {
            throw new RemoteFailure("Incompatible server", null);
        }
        serverInfo = info;
        VersionCompatibility.Status relation = VersionCompatibility.evaluate(
                1, 1, clientVersion,
                info.protocolVersion(), info.minProtocolVersion(),
                info.minClientVersion(), info.latestClientVersion());
        // Stored before the switch so status() shows the relation even when the tick then fails on
        // it.
        compatibility = relation;
        // Only these three results stop the tick; every other result lets it continue.
        switch (relation) {
            case CLIENT_TOO_OLD -> throw new RemoteFailure(
                    "Outdated client · " + (info.minClientVersion() != null
                            ? "server needs " + info.minClientVersion() + " or newer"
                            : "server API v" + info.protocolVersion()), null);
            case SERVER_TOO_OLD -> throw new RemoteFailure(
                    "Incompatible server · API v" + info.protocolVersion() + " is too old for this mod", null);
            case PROTOCOL_MISMATCH -> throw new RemoteFailure("Incompatible server · protocol mismatch", null);
            default -> { }
        }
    }

    /**
     * URLEncoder form-encodes spaces as +, which a path segment would read literally, so they
     * become %20; a literal + in the input is already %2B and is left unchanged.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private BackendTransport.Response authorized(String method, String path, String body) throws RemoteFailure {
        String token = identity.tokenFor(backend);
        try {
            BackendTransport.Response response = call(method, path, body, token);
            // Any accepted authorized call proves the token works, which ends the registration
            // guard window.
            authenticated = true;
            registrationGuard.reset();
            registrationNotBefore = 0L;
            return response;
        } catch (RemoteFailure failure) {
            // Both 401 and 403 mark the installation as not authenticated, but only 401 discards
            // the token.
            if (failure.status == 401 || failure.status == 403) {
                authenticated = false;
            }
            if (failure.status == 401) {
                // Drop the rejected token so the next tick registers again.
                identity.forgetToken();
                logger.warn("Mixel Companion backend no longer accepts this installation token; registering again");
            }
            throw failure;
        }
    }

    private BackendTransport.Response call(String method, String path, String body, String token)
            throws RemoteFailure {
        BackendTransport.Response response;
        try {
            response = transport.send(method, path, body, token);
        } catch (IOException exception) {
            // Network errors get status 0, so no status-specific branch elsewhere ever matches
            // them.
            reachable = false;
            lastFailureAt = clock.getAsLong();
            throw new RemoteFailure("Network: " + exception.getClass().getSimpleName(), null);
        }
        reachable = true;
        int status = response.status();
        if (status >= 200 && status < 300) {
            lastSuccessAt = clock.getAsLong();
            return response;
        }
        // A 404 is an ordinary miss, not a sign of bad connection health.
        if (status != 404) {
            lastFailureAt = clock.getAsLong();
        }
        // Retry-After is clamped to between 1 s and 1 h; 0 s gives 1,000 ms and 7,200 s gives
        // 3,600,000 ms.
        Long retryAfter = response.retryAfterSeconds() == null
                ? null : Math.min(60 * 60_000L, Math.max(1_000L, response.retryAfterSeconds() * 1_000L));
        // Registration failures get long fixed pauses so a refusing backend is not asked every
        // tick.
        if (path.endsWith("/installations/register")) {
            if (status == 403 && response.body() != null
                    && response.body().contains("installation_revoked")) {
                logger.warn("Mixel Companion installation was revoked by the network; not registering again");
                throw new RemoteFailure("Installation revoked", status, REVOKED_PAUSE_MILLIS);
            }
            if (status == 404 || status == 405) {
                throw new RemoteFailure("Incompatible server · registration unavailable",
                        status, REGISTRATION_REFUSED_PAUSE_MILLIS);
            }
            // Plain 403 without the revoked marker, and 400, 413 or 415, mean the request itself
            // is refused.
            if (status == 400 || status == 403 || status == 413 || status == 415) {
                throw new RemoteFailure("Registration rejected (HTTP " + status + ")",
                        status, REGISTRATION_REFUSED_PAUSE_MILLIS);
            }
            // A busy registration endpoint honours Retry-After when present and otherwise waits
            // the full registration pause.
            if (status == 503) {
                throw new RemoteFailure("HTTP 503", status, retryAfter != null
                        ? retryAfter : REGISTRATION_REFUSED_PAUSE_MILLIS);
            }
        }
        // Outside the registration cases only 429 carries a retry delay; every other status,
        // including 503, uses the exponential backoff.
        throw new RemoteFailure("HTTP " + status, status, status == 429 ? retryAfter : null);
    }

    private static <T> T parse(String body, Class<T> type) {
        try {
            // A null body or malformed JSON both become null, which each caller treats as an
            // invalid response.
            return body == null ? null : GSON.fromJson(body, type);
        } catch (JsonParseException malformed) {
            return null;
        }
    }

    @FunctionalInterface
    private interface Fetcher<T> {
        /** Retrieves one public response or one expected absence. */
        T fetch() throws RemoteFailure;
    }

    /**
     * A null value is a cached 404 absence, and fetchedAt drives both staleness and eviction
     * order.
     */
    private record Cached<T>(T value, long fetchedAt) { }

    /** One persisted public market snapshot with its own timestamp. */
    private record PersistedMarket(
            String key, ProtocolV1.MarketItemResponse response, long fetchedAt) { }

    /** Container for the persisted market cache. */
    private record PersistedMarkets(List<PersistedMarket> markets) { }

    private static final class RemoteCache<T> {
        /**
         * Concurrent maps because lookups read from caller threads while fetches write from the
         * executor.
         */
        final Map<String, Cached<T>> entries = new ConcurrentHashMap<>();
        final Set<String> inFlight = ConcurrentHashMap.newKeySet();
        /**
         * Last failure time per key, removed after the next successful fetch for that key.
         */
        final Map<String, Long> failedAt = new ConcurrentHashMap<>();
        final long ttl;
        final int max;

        RemoteCache(long ttl, int max) {
            this.ttl = ttl;
            this.max = max;
        }

        /** Inserts while removing only the oldest part of a full cache. */
        void put(String key, Cached<T> value) {
            if (entries.size() >= max && !entries.containsKey(key)) {
                // Removes the oldest quarter by fetch time, at least one entry; with max 200, 50
                // entries go, and with max 2, one goes.
                entries.entrySet().stream()
                        .sorted(java.util.Comparator.comparingLong(
                                (Map.Entry<String, Cached<T>> entry) -> entry.getValue().fetchedAt()))
                        .limit(Math.max(1, max / 4))
                        .map(Map.Entry::getKey)
                        .toList()
                        .forEach(entries::remove);
            }
            entries.put(key, value);
        }
    }

    private static String normalize(URI uri) {
        String text = uri.toString();
        // Only one trailing slash is removed, so a path ending in two keeps one.
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    private static boolean isLoopback(String host) {
        // URI.getHost returns IPv6 literals in brackets, so the bracketed form of ::1 is accepted
        // along with the bare one.
        return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]") || host.equals("::1");
    }

    /**
     * status is the HTTP status, or 0 for network errors and invalid or incompatible replies;
     * retryAfterMillis, when set, replaces the backoff delay in tick.
     */
    static final class RemoteFailure extends Exception {
        final int status;
        final Long retryAfterMillis;

        RemoteFailure(String message, Long retryAfterMillis) {
            this(message, 0, retryAfterMillis);
        }

        RemoteFailure(String message, int status, Long retryAfterMillis) {
            // Suppression and stack traces are disabled, since these failures are routine control
            // flow and are only logged by message.
            super(message, null, false, false);
            this.status = status;
            this.retryAfterMillis = retryAfterMillis;
        }
    }

    /** User-visible connection state derived from the diagnostic status. */
    public enum ConnectionState {
        /**
         * Chosen only before any success or failure has been recorded.
         */
        CONNECTING,
        CONNECTED,
        OFFLINE,
        AUTHENTICATION_FAILED,
        INCOMPATIBLE_SERVER,
        UPDATE_REQUIRED
    }

    /** Connection health plus pending work, without tokens. */
    public record Status(boolean enabled, String backendHost, boolean registered, int queuedObservations,
            int queuedEvidence, int queuedSales, long droppedFromQueue, long lastUploadAt, long lastSyncAt, long canonicalRevision,
            long nextAttemptAt, int consecutiveFailures, String lastError,
            int queuedReports, long lastReportAt, String lastReportStatus,
            boolean reachable, boolean authenticated,
            long lastSuccessAt, long lastFailureAt, long lastEvidenceSyncAt,
            long evidenceVersion, String serverVersion,
            int serverProtocolVersion, int cachedMarkets,
            boolean online, long lastMarketFetchAt,
            String compatibility, String latestClientVersion, String minClientVersion) {
        /** Constructor without the version compatibility fields. */
        public Status(boolean enabled, String backendHost, boolean registered,
                int queuedObservations, int queuedEvidence, int queuedSales, long droppedFromQueue, long lastUploadAt,
                long lastSyncAt, long canonicalRevision, long nextAttemptAt,
                int consecutiveFailures, String lastError,
                int queuedReports, long lastReportAt, String lastReportStatus,
                boolean reachable, boolean authenticated,
                long lastSuccessAt, long lastFailureAt, long lastEvidenceSyncAt,
                long evidenceVersion, String serverVersion,
                int serverProtocolVersion, int cachedMarkets,
                boolean online, long lastMarketFetchAt) {
            // Leaves the compatibility fields null, so connectionState decides from lastError text
            // alone.
            this(enabled, backendHost, registered, queuedObservations,
                    queuedEvidence, queuedSales, droppedFromQueue, lastUploadAt, lastSyncAt,
                    canonicalRevision, nextAttemptAt, consecutiveFailures, lastError,
                    queuedReports, lastReportAt, lastReportStatus,
                    reachable, authenticated, lastSuccessAt, lastFailureAt,
                    lastEvidenceSyncAt, evidenceVersion, serverVersion,
                    serverProtocolVersion, cachedMarkets, online, lastMarketFetchAt,
                    null, null, null);
        }

        public VersionCompatibility.Status compatibilityStatus() {
            // The status is kept as its name; an unknown name yields null instead of an exception.
            if (compatibility == null) return null;
            try { return VersionCompatibility.Status.valueOf(compatibility); }
            catch (IllegalArgumentException unknown) { return null; }
        }

        /** Everything still waiting to be delivered. */
        public int queuedUploads() {
            // Counts every queued kind except items already dropped from the queue.
            return queuedObservations + queuedEvidence + queuedSales + queuedReports;
        }

        /** Collapses detailed telemetry into one user-visible state. */
        public ConnectionState connectionState() {
            // Checks run in priority order: update required, incompatible server, authentication
            // failure, then connected, connecting and offline, so an lastError of HTTP 401 gives
            // AUTHENTICATION_FAILED even while online.
            VersionCompatibility.Status relation = compatibilityStatus();
            String error = lastError == null ? "" : lastError;
            if (relation == VersionCompatibility.Status.CLIENT_TOO_OLD
                    || error.startsWith("Outdated client")) {
                return ConnectionState.UPDATE_REQUIRED;
            }
            if (relation == VersionCompatibility.Status.SERVER_TOO_OLD
                    || relation == VersionCompatibility.Status.PROTOCOL_MISMATCH
                    || error.startsWith("Incompatible server")) {
                return ConnectionState.INCOMPATIBLE_SERVER;
            }
            if (error.startsWith("Installation revoked")
                    || error.startsWith("Registration rejected")
                    || error.equals("HTTP 401") || error.equals("HTTP 403")) {
                return ConnectionState.AUTHENTICATION_FAILED;
            }
            // Needs both a current success with no newer failure and an accepted token; otherwise
            // any recorded activity means OFFLINE.
            if (online && authenticated) return ConnectionState.CONNECTED;
            if (lastSuccessAt == 0L && lastFailureAt == 0L) {
                return ConnectionState.CONNECTING;
            }
            return ConnectionState.OFFLINE;
        }
    }
}
