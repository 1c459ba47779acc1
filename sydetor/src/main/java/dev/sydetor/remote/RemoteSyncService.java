/*
 * Queues market observations, page captures, evidence, completed sales and classification reports,
 * and delivers them to one configured backend from a background tick. It also serves cached,
 * non-blocking reads of market, history, search, listing, deal, special-item and release data.
 * Each tick checks the server's /v1/info compatibility, enrolls the installation when needed,
 * uploads whatever is due, then pages canonical and evidence updates into the canonical store.
 * Ticks and lookups share timing state: nextAttemptAt, set from backoff or Retry-After, holds back
 * both. A tick must have stored serverInfo and a usable compatibility before any lookup may fetch.
 * The market cache is loaded from disk at construction and written back after ticks (throttled to
 * once a minute) and on close.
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
import java.util.Locale;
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

/**
 * Background client for the optional backend. The tick runs off-thread on a
 * fixed schedule, batches uploads and backs off after failures. Network
 * failures never reach the caller.
 */
public final class RemoteSyncService implements MarketSyncService, GlobalMarketData, AutoCloseable {

    /**
     * Used as the fixed delay between the end of one tick and the start of the next; the first
     * tick runs two seconds after start().
     */
    public static final long TICK_MILLIS = 5_000L;
    /**
     * An upload is due once the oldest pending queue entry is at least this old, even if the queue
     * is below FLUSH_SIZE.
     */
    public static final long FLUSH_AGE_MILLIS = 30_000L;
    /**
     * An upload is due as soon as the queue holds at least this many entries, regardless of their
     * age.
     */
    public static final int FLUSH_SIZE = 50;
    /**
     * Initial value of batchObservations; the per-request observation limit starts here and only
     * shrinks after HTTP 413 responses.
     */
    public static final int MAX_BATCH_OBSERVATIONS = 200;
    /**
     * Upper bound on evidence entries taken from the queue into one observation batch request.
     */
    public static final int MAX_BATCH_EVIDENCE = 100;

    /**
     * Upper bound on completed sales sent in one /v1/completed-sales request.
     */
    public static final int MAX_BATCH_SALES = 50;

    /** Canonical definitions are re-pulled roughly every ten minutes. */
    public static final long SYNC_INTERVAL_MILLIS = 10 * 60_000L;

    /** After an enrollment refusal we retry slowly instead of every tick. */
    public static final long AUTH_FAILURE_PAUSE_MILLIS = 60 * 60_000L;

    /**
     * Age after which a cached market entry counts as old; an old entry is still returned, as
     * STALE, while a refetch runs.
     */
    public static final long MARKET_CACHE_MILLIS = 5 * 60_000L;

    public static final long HISTORY_CACHE_MILLIS = 5 * 60_000L;

    public static final long SEARCH_CACHE_MILLIS = 60_000L;

    public static final long ITEM_CACHE_MILLIS = 2 * 60_000L;
    public static final long LISTINGS_CACHE_MILLIS = 60_000L;
    public static final long DEALS_CACHE_MILLIS = 60_000L;
    /**
     * Release info is refetched at most every six hours under the single key "latest".
     */
    public static final long RELEASE_CACHE_MILLIS = 6 * 60 * 60_000L;
    /**
     * Minimum spacing between evidence pulls in tick(); sync() zeroes the deadline to force an
     * earlier pull.
     */
    public static final long EVIDENCE_INTERVAL_MILLIS = 5 * 60_000L;
    /**
     * After a failed lookup fetch, the same key is not fetched again until this much time has
     * passed.
     */
    public static final long LOOKUP_RETRY_MILLIS = 30_000L;
    /**
     * File name handed to JsonStorage for the persisted market cache.
     */
    public static final String MARKET_CACHE_FILE = "global-market-cache.json";
    /**
     * Cap on persisted market rows; saveMarketCache keeps the most recently fetched ones.
     */
    public static final int PERSISTED_MARKETS = 300;

    /** Bounded report delivery per tick. */
    public static final int MAX_REPORTS_PER_TICK = 5;

    /**
     * Result of submitReport: INVALID when the draft cannot be mapped, ALREADY_REPORTED when the
     * queue refuses it, QUEUED otherwise.
     */
    public enum ReportOutcome { QUEUED, ALREADY_REPORTED, INVALID }

    /** Snapshot of the connection and upload queue state. */
    public record Status(boolean enabled, String backendHost, boolean enrolled,
                         int queuedObservations, int queuedEvidence, int queuedSales,
                         long droppedFromQueue, long lastUploadAt, long lastSyncAt,
                         long canonicalRevision, long nextAttemptAt, int consecutiveFailures,
                         String lastError, int queuedReports, long lastReportAt,
                         String lastReportStatus, boolean reachable, boolean authenticated,
                         long lastSuccessAt, long lastFailureAt, long lastEvidenceSyncAt,
                         long evidenceVersion, String serverVersion, int serverProtocolVersion,
                         int cachedMarkets, boolean online, long lastMarketFetchAt,
                         String compatibility, String latestClientVersion,
                         String minClientVersion) {
        /**
         * Shorter form that leaves compatibility, latestClientVersion and minClientVersion null,
         * which compatibilityStatus() then reports as unknown.
         */
        public Status(boolean enabled, String backendHost, boolean enrolled,
                      int queuedObservations, int queuedEvidence, int queuedSales,
                      long droppedFromQueue, long lastUploadAt, long lastSyncAt,
                      long canonicalRevision, long nextAttemptAt, int consecutiveFailures,
                      String lastError, int queuedReports, long lastReportAt,
                      String lastReportStatus, boolean reachable, boolean authenticated,
                      long lastSuccessAt, long lastFailureAt, long lastEvidenceSyncAt,
                      long evidenceVersion, String serverVersion, int serverProtocolVersion,
                      int cachedMarkets, boolean online, long lastMarketFetchAt) {
            this(enabled, backendHost, enrolled, queuedObservations, queuedEvidence,
                    queuedSales, droppedFromQueue, lastUploadAt, lastSyncAt, canonicalRevision,
                    nextAttemptAt, consecutiveFailures, lastError, queuedReports, lastReportAt,
                    lastReportStatus, reachable, authenticated, lastSuccessAt, lastFailureAt,
                    lastEvidenceSyncAt, evidenceVersion, serverVersion, serverProtocolVersion,
                    cachedMarkets, online, lastMarketFetchAt, null, null, null);
        }

        /** Compatibility as an enum, or null when unknown. */
        public VersionCompatibility.Status
        compatibilityStatus() {
            // Null when no /v1/info response has been evaluated yet.
            if (compatibility == null) {
                return null;
            }
            try {
                // valueOf throws IllegalArgumentException for a name that is not an enum constant;
                // that case is reported as null instead.
                return VersionCompatibility.Status
                        .valueOf(compatibility);
            } catch (IllegalArgumentException unknown) {
                return null;
            }
        }

        /** Everything still waiting to be delivered to the server. */
        public int queuedUploads() {
            // Counts observations, evidence, sales and reports together; dropped entries are not
            // included.
            return queuedObservations + queuedEvidence + queuedSales + queuedReports;
        }
    }

    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping().create();

    /**
     * A null value records that the server answered 404 for the key; lookup reports it as ABSENT
     * rather than retrying within the TTL.
     */
    private record Cached<T>(T value, long fetchedAt) {}

    /**
     * One row of the on-disk market cache, keeping the original fetch time so reloaded entries age
     * correctly.
     */
    private record PersistedMarket(
            String key,
            ProtocolV1.MarketItemResponse response,
            long fetchedAt) {}

    private record PersistedMarkets(List<PersistedMarket> markets) {}

    /**
     * Per-endpoint cache: entries hold results, inFlight prevents two concurrent fetches of the
     * same key, and failedAt throttles retries after a failure.
     */
    private static final class RemoteCache<T> {
        final Map<String, Cached<T>> entries = new ConcurrentHashMap<>();
        final Set<String> inFlight = ConcurrentHashMap.newKeySet();
        final Map<String, Long> failedAt = new ConcurrentHashMap<>();
        final long ttl;
        final int max;
        RemoteCache(long ttl, int max) { this.ttl = ttl; this.max = max; }
        void put(String key, Cached<T> value) {
            // When the cache is full and a new key arrives, the oldest quarter by fetch time is
            // removed first. For the market cache (max 2,000) that drops 500 entries; for release
            // info (max 2) max/4 is 0, so Math.max makes it drop 1.
            if (entries.size() >= max && !entries.containsKey(key)) {
                entries.entrySet().stream()
                        .sorted(Comparator.comparingLong(
                                entry -> entry.getValue().fetchedAt()))
                        .limit(Math.max(1, max / 4))
                        .map(Map.Entry::getKey).toList().forEach(entries::remove);
            }
            entries.put(key, value);
        }
    }

    private final String backend;
    private final String enrollmentToken;
    private final InstallationIdentity identity;
    private final UploadQueue queue;
    private final InferredCanonicalStore canonical;
    private final BackendTransport transport;
    private final Logger logger;
    private final String clientVersion;
    private final LongSupplier clock;
    /**
     * fail() supplies the next retry delay, reset() clears it after a fully successful tick, and
     * failures() feeds status().
     */
    private final Backoff backoff = new Backoff(Math::random);
    /**
     * The only cache that is persisted to disk; filled on demand by market() and by
     * loadMarketCache at construction.
     */
    private final RemoteCache<ProtocolV1.MarketItemResponse> market =
            new RemoteCache<>(MARKET_CACHE_MILLIS, 2_000);
    private final RemoteCache<ProtocolV1.MarketHistoryResponse> history =
            new RemoteCache<>(HISTORY_CACHE_MILLIS, 200);
    private final RemoteCache<ProtocolV1.MarketSearchResponse> searches =
            new RemoteCache<>(SEARCH_CACHE_MILLIS, 100);
    private final RemoteCache<ProtocolV1.SpecialItemDetailResponse> items =
            new RemoteCache<>(ITEM_CACHE_MILLIS, 500);
    private final RemoteCache<ProtocolV1.ListingsResponse> listings =
            new RemoteCache<>(LISTINGS_CACHE_MILLIS, 200);
    private final RemoteCache<ProtocolV1.DealsResponse> dealLists =
            new RemoteCache<>(DEALS_CACHE_MILLIS, 30);
    /**
     * Only the key "latest" is ever used, so the limit of 2 is never reached in practice.
     */
    private final RemoteCache<ProtocolV1.ReleaseResponse> releaseInfo =
            new RemoteCache<>(RELEASE_CACHE_MILLIS, 2);
    private final JsonStorage cacheStorage;
    /**
     * Guards start() and close() so each runs its work once per transition between stopped and
     * running.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Created by start(); null before that, which is why several methods check running and
     * executor before using it.
     */
    private ScheduledExecutorService executor;

    /**
     * Read and written only on the tick thread; halved after HTTP 413 with a floor of 10, and
     * nothing here raises it again.
     */
    private int batchObservations = MAX_BATCH_OBSERVATIONS;
    /**
     * Ticks return immediately and lookups start no new fetches until the clock reaches this
     * value; zero means no wait.
     */
    private volatile long nextAttemptAt;
    // Zero forces a canonical sync on the next tick.
    private volatile long nextSyncAt;
    /**
     * Deadline for the next evidence pull; zero forces one on the next tick that gets that far.
     */
    private volatile long nextEvidenceAt;
    private volatile long lastUploadAt;
    private volatile String lastError;
    private volatile long lastReportAt;
    private volatile String lastReportStatus;
    /**
     * True after any HTTP response, including error statuses; false only after a transport
     * IOException.
     */
    private volatile boolean reachable;
    /**
     * Set by authorized(): true after any non-throwing call, false after HTTP 401 or 403.
     */
    private volatile boolean authenticated;
    /**
     * Compared with lastFailureAt in online(); both stay 0 until the first call.
     */
    private volatile long lastSuccessAt;
    private volatile long lastFailureAt;
    /**
     * Last accepted /v1/info response; lookups refuse to fetch while it is null.
     */
    private volatile ProtocolV1.ServerInfoResponse serverInfo;
    /**
     * Verdict of the last /v1/info check; a lookup may fetch only when it is non-null and usable.
     */
    private volatile VersionCompatibility.Status compatibility;

    /** When set, used instead of the sync executor for on-demand backend lookups. */
    Executor lookupExecutor;
    /**
     * Set each time a market fetch completes, including a 404; cleared only when the cache is
     * written.
     */
    private volatile boolean marketCacheDirty;
    /**
     * Time of the last write, used to throttle unforced saves to once every 60 seconds.
     */
    private volatile long marketCacheSavedAt;

    public RemoteSyncService(URI backend,
                             String enrollmentToken,
                             InstallationIdentity identity,
                             UploadQueue queue,
                             InferredCanonicalStore canonical,
                             BackendTransport transport,
                             Logger logger,
                             String clientVersion,
                             LongSupplier clock) {
        // Without cache storage, nothing is loaded or saved and the market cache lives only in
        // memory.
        this(backend, enrollmentToken, identity, queue, canonical, transport, logger,
                clientVersion, clock, null);
    }

    public RemoteSyncService(URI backend,
                             String enrollmentToken,
                             InstallationIdentity identity,
                             UploadQueue queue,
                             InferredCanonicalStore canonical,
                             BackendTransport transport,
                             Logger logger,
                             String clientVersion,
                             LongSupplier clock,
                             JsonStorage cacheStorage) {
        // Assigned first because loadMarketCache, run at the end of this constructor, reads it.
        this.cacheStorage = cacheStorage;
        // Rejects anything backendUri refuses, e.g. a plain http URL to a non-loopback host or a
        // URL with a query string.
        if (backend == null || backendUri(backend.toString()).isEmpty()) {
            throw new IllegalArgumentException("Backend must use HTTPS or explicit localhost HTTP");
        }
        this.backend = normalize(backend);
        // A blank token is treated as absent, which makes ensureEnrolled pause for
        // AUTH_FAILURE_PAUSE_MILLIS instead of trying to enroll.
        this.enrollmentToken = enrollmentToken == null || enrollmentToken.isBlank()
                ? null : enrollmentToken.trim();
        this.identity = identity;
        this.queue = queue;
        this.canonical = canonical;
        this.transport = transport;
        this.logger = logger;
        this.clientVersion = clientVersion == null ? "unknown" : clientVersion;
        this.clock = clock;
        // Runs during construction, so cached market data is available to lookups before start().
        loadMarketCache();
    }

    /** Only https://, plus explicit http:// for loopback development. */
    public static Optional<URI> backendUri(String configured) {
        if (configured == null || configured.isBlank()) {
            return Optional.empty();
        }
        try {
            // URI.create throws IllegalArgumentException on malformed syntax, which the catch
            // below turns into an empty result.
            URI uri = URI.create(configured.trim());
            // A relative or opaque URI has no host and is refused here; user info is refused so
            // credentials are never sent in the URL.
            if (uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null) {
                return Optional.empty();
            }
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme)
                    && !"http".equalsIgnoreCase(scheme)) {
                return Optional.empty();
            }
            // Plain HTTP is allowed only when the host is one of the loopback names matched by
            // isLoopback.
            if ("http".equalsIgnoreCase(scheme) && !isLoopback(uri.getHost())) {
                return Optional.empty();
            }
            return Optional.of(uri);
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    public void start() {
        // A second start() while running does nothing, so only one scheduler and one tick thread
        // ever exist per running period.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        // One daemon thread at minimum priority: it cannot keep the JVM alive, and ticks run
        // strictly one after another.
        executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "SydeTor-Sync");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        // Fixed delay rather than fixed rate: a slow tick pushes the next one back instead of
        // letting ticks pile up.
        executor.scheduleWithFixedDelay(this::tickSafely, 2_000L, TICK_MILLIS,
                TimeUnit.MILLISECONDS);
        // Only the host is logged, not the full URL.
        logger.info("Mixel Companion backend sync enabled for {}", URI.create(backend).getHost());
    }

    // --- upload queue ---------------------------------------------------------

    public void enqueueListing(MarketModels.AuctionListing listing) {
        // The clock value is both the observation's timestamp and the queue time; if the mapper
        // yields nothing, nothing is queued.
        long now = clock.getAsLong();
        ProtocolMapper.observation(listing, now).ifPresent(dto -> queue.offerObservation(dto, now));
    }

    public void enqueuePage(PageCaptureTracker.Sighting page) {
        long now = clock.getAsLong();
        ProtocolMapper.pageCapture(page, now).ifPresent(dto -> queue.offerPage(dto, now));
    }

    public void enqueueEvidence(String specialItemId, String baseItem,
                                Map<String, Integer> enchantments, String source) {
        long now = clock.getAsLong();
        // source is the copy key ("inventory|<slot>|<hash>"); the backend is told only its kind.
        ProtocolMapper.evidence(specialItemId, baseItem, enchantments,
                source == null ? null : source.split("\\|", 2)[0].toUpperCase(Locale.ROOT), now)
                .ifPresent(dto -> queue.offerEvidence(dto, now));
    }

    public void enqueueSale(MarketModels.CompletedSale sale,
                            MarketModels.AuctionListing listing) {
        long now = clock.getAsLong();
        ProtocolMapper.sale(sale, listing, now).ifPresent(dto -> queue.offerSale(dto, now));
    }

    // --- reports --------------------------------------------------------------

    /**
     * Maps the draft to a report, queues it and triggers an upload tick.
     * Returns ALREADY_REPORTED when the queue refuses a repeat.
     */
    public ReportOutcome submitReport(ReportDraft draft) {
        // An unmappable draft is reported as INVALID and never reaches the queue.
        Optional<ProtocolV1.ReportRequest> request =
                ProtocolMapper.report(draft, clientVersion);
        if (request.isEmpty()) {
            return ReportOutcome.INVALID;
        }
        // The queue decides what counts as a repeat; a refused report is not sent again.
        if (!queue.offerReport(request.get())) {
            return ReportOutcome.ALREADY_REPORTED;
        }
        // Runs an extra tick right away on the same single thread, so it never overlaps a
        // scheduled tick; before start() the report just waits in the queue.
        if (running.get() && executor != null) {
            executor.execute(this::tickSafely);
        }
        return ReportOutcome.QUEUED;
    }

    /** Cached market data for an item; empty while loading or unavailable. */
    public Optional<ProtocolV1.MarketItemResponse> cachedMarket(String marketKey) {
        // Goes through market(), so a call may also start a fetch; loading, unavailable and absent
        // all give an empty result.
        return Optional.ofNullable(market(marketKey).value());
    }

    @Override
    public boolean online() {
        // Online needs at least one success, with the latest success no older than the latest
        // failure. Success at 100 and failure at 150 gives offline; a later success at 200 gives
        // online again.
        return lastSuccessAt > 0 && lastSuccessAt >= lastFailureAt;
    }

    @Override
    public Lookup<ProtocolV1.MarketItemResponse> market(String marketKey) {
        // Keys longer than 400 characters are refused without touching the cache or the network.
        if (marketKey == null || marketKey.isBlank() || marketKey.length() > 400) {
            return Lookup.unavailable();
        }
        return lookup(market, marketKey, () -> {
            var response = getOrAbsent("/v1/market/items/"
                    + encode(marketKey), ProtocolV1.MarketItemResponse.class);
            // Marks the persisted cache for writing even when the response is null;
            // saveMarketCache skips null entries anyway.
            marketCacheDirty = true;
            return response;
        });
    }

    @Override
    public Lookup<ProtocolV1.MarketHistoryResponse> history(
            String marketKey, MarketHistory.Window window) {
        if (marketKey == null || marketKey.isBlank() || marketKey.length() > 400
                || window == null) {
            return Lookup.unavailable();
        }
        // The window label is part of the cache key, so each window of the same item is cached and
        // fetched separately.
        return lookup(history, window.label + "|" + marketKey,
                () -> getOrAbsent("/v1/market/items/"
                        + encode(marketKey) + "/history?window=" + window.label,
                        ProtocolV1.MarketHistoryResponse.class));
    }

    @Override
    public Lookup<ProtocolV1.MarketSearchResponse> search(SearchQuery query) {
        if (query == null) {
            return Lookup.unavailable();
        }
        // The query's path serves both as the cache key and as the request path.
        String path = query.path();
        return lookup(searches, path,
                () -> getOrAbsent(path, ProtocolV1.MarketSearchResponse.class));
    }

    @Override
    public Lookup<ProtocolV1.SpecialItemDetailResponse> specialItem(String specialItemId) {
        // Ids that fail protocol validation are refused before any encoding or request.
        if (specialItemId == null || !ProtocolValidator.specialItemId(specialItemId)) {
            return Lookup.unavailable();
        }
        return lookup(items, specialItemId, () -> {
            var detail = getOrAbsent("/v1/special-items/" + encode(specialItemId)
                    + "/variants", ProtocolV1.SpecialItemDetailResponse.class);
            if (detail != null && detail.item() != null) {
                // A successful detail fetch also feeds its canonicals into the canonical store,
                // with the fetch time.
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
        return lookup(listings, marketKey,
                () -> getOrAbsent("/v1/market/items/" + encode(marketKey)
                        + "/listings", ProtocolV1.ListingsResponse.class));
    }

    @Override
    public Lookup<ProtocolV1.DealsResponse> deals(DealQuery query) {
        if (query == null) {
            return Lookup.unavailable();
        }
        String path = query.path();
        return lookup(dealLists, path,
                () -> getOrAbsent(path, ProtocolV1.DealsResponse.class));
    }

    @Override
    public Lookup<ProtocolV1.ReleaseResponse> latestRelease() {
        return lookup(releaseInfo, "latest",
                () -> getOrAbsent("/v1/releases/latest", ProtocolV1.ReleaseResponse.class));
    }

    /** Report state for a canonical item, as tracked by the upload queue. */
    public Map<String, String> reportState(String specialItemId, String baseItem,
                                           Map<String, Integer> enchantments, long revision) {
        // Delegates entirely to the upload queue; no network call is made.
        return queue.reportState(specialItemId, baseItem, enchantments, revision);
    }

    /**
     * Never blocks on the network. If the entry is missing or older than the TTL and fetching is
     * allowed, it submits a background fetch and answers from what is cached now. Example with the
     * market TTL of 5 minutes: an entry fetched at t=0 and read at t=301,000 is old, so a refetch
     * starts while the old value comes back as STALE.
     */
    private <T> Lookup<T> lookup(RemoteCache<T> cache, String key, Fetcher<T> fetcher) {
        long now = clock.getAsLong();
        Cached<T> cached = cache.entries.get(key);
        boolean old = cached == null || now - cached.fetchedAt() > cache.ttl;
        Long failed = cache.failedAt.get(key);
        // The lookup executor wins when set; otherwise the sync thread is used only while running,
        // and with no runner nothing is fetched.
        Executor runner = lookupExecutor != null ? lookupExecutor
                : running.get() ? executor : null;
        var relation = compatibility;
        // A fetch also needs the backoff window to have passed, a usable compatibility verdict
        // from a tick, enrollment with this backend, and 30 seconds since this key last failed.
        boolean mayAsk = runner != null && now >= nextAttemptAt
                && serverInfo != null && relation != null && relation.usable
                && identity.enrolledWith(backend)
                && (failed == null || now - failed >= LOOKUP_RETRY_MILLIS);
        // inFlight.add returns false when a fetch for this key is already pending, so concurrent
        // callers do not start duplicates.
        if (old && mayAsk && cache.inFlight.add(key)) {
            try {
                runner.execute(() -> {
                    try {
                        // The stored time is taken after the fetch returns; a null result (404) is
                        // cached too and later reported as ABSENT.
                        cache.put(key, new Cached<>(fetcher.fetch(), clock.getAsLong()));
                        cache.failedAt.remove(key);
                    } catch (RemoteFailure failure) {
                        // A failed fetch keeps any older entry in place and only records the
                        // failure time for the retry throttle.
                        cache.failedAt.put(key, clock.getAsLong());
                    } catch (RuntimeException unexpected) {
                        cache.failedAt.put(key, clock.getAsLong());
                        logger.debug("Mixel Companion lookup failed", unexpected);
                    } finally {
                        cache.inFlight.remove(key);
                    }
                });
            } catch (RejectedExecutionException closed) {
                // The executor refused the task, for example after shutdown, so the key must be
                // released or it would stay loading for good.
                cache.inFlight.remove(key);
            }
        }
        // Read again because a runner that executes tasks inline will already have stored the new
        // result.
        cached = cache.entries.get(key);
        if (cached == null) {
            // Loading only while a fetch for this key is pending; otherwise the data is
            // unavailable for now.
            return cache.inFlight.contains(key) ? Lookup.loading() : Lookup.unavailable();
        }
        // Recomputed against the entry just read, which may be newer than the one seen before the
        // fetch.
        old = now - cached.fetchedAt() > cache.ttl;
        if (cached.value() == null) {
            return new Lookup<>(null, cached.fetchedAt(), State.ABSENT);
        }
        // FRESH needs both a young entry and online(); otherwise the value is returned as STALE.
        return new Lookup<>(cached.value(), cached.fetchedAt(),
                !old && online() ? State.FRESH : State.STALE);
    }

    /**
     * Like a supplier, but allowed to throw the checked RemoteFailure so lookup can record
     * failures.
     */
    @FunctionalInterface private interface Fetcher<T> {
        T fetch() throws RemoteFailure;
    }

    /**
     * Maps HTTP 404 to null, meaning the item does not exist; a 2xx response whose body does not
     * parse raises a failure with status 0, so it is not mistaken for absence.
     */
    private <T> T getOrAbsent(String path, Class<T> type) throws RemoteFailure {
        try {
            var value = parse(authorized("GET", path, null).body(), type);
            if (value == null) throw new RemoteFailure("Invalid response");
            return value;
        } catch (RemoteFailure failure) {
            if (failure.status == 404) {
                return null;
            }
            throw failure;
        }
    }

    /**
     * Zeroing all three deadlines makes the next tick ignore backoff and pull both canonicals and
     * evidence; an extra tick is queued when running.
     */
    @Override
    public void sync() {
        nextSyncAt = 0;
        nextEvidenceAt = 0;
        nextAttemptAt = 0;
        if (running.get() && executor != null) {
            executor.execute(this::tickSafely);
        }
    }

    /**
     * enabled is always true here; lastMarketFetchAt is the newest fetch time among market
     * entries, 0 when the cache is empty.
     */
    public Status status() {
        ProtocolV1.ServerInfoResponse info = serverInfo;
        return new Status(true, URI.create(backend).getHost(), identity.enrolledWith(backend),
                queue.observationCount(), queue.evidenceCount(), queue.saleCount(),
                queue.dropped(), lastUploadAt, canonical.lastSyncAt(),
                canonical.serverRevision(), nextAttemptAt, backoff.failures(), lastError,
                queue.reportCount(), lastReportAt, lastReportStatus, reachable,
                authenticated && identity.enrolledWith(backend), lastSuccessAt,
                lastFailureAt, canonical.lastEvidenceSyncAt(), canonical.evidenceVersion(),
                info == null ? null : info.serverVersion(),
                info == null ? 0 : info.protocolVersion(), market.entries.size(),
                online(), market.entries.values().stream()
                        .mapToLong(Cached::fetchedAt).max().orElse(0L),
                compatibility == null ? null : compatibility.name(),
                info == null ? null : info.latestClientVersion(),
                info == null ? null : info.minClientVersion());
    }

    /**
     * When not running (never started or already closed), the queue and market cache are still
     * saved; otherwise the tick thread is interrupted and given up to one second to stop before
     * saving.
     */
    @Override
    public void close() {
        if (!running.compareAndSet(true, false)) {
            queue.persistIfDirty();
            saveMarketCache(true);
            return;
        }
        executor.shutdownNow();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see the interruption; saving
            // continues regardless.
            Thread.currentThread().interrupt();
        }
        queue.persistIfDirty();
        saveMarketCache(true);
    }

    /**
     * The fallback supplier returns null when the file cannot be loaded. Rows without key or
     * response, or with a non-positive time, are skipped. Entries go straight into the map and
     * bypass eviction, and they keep their old times, so most come back as STALE until refetched.
     */
    private void loadMarketCache() {
        if (cacheStorage == null) return;
        PersistedMarkets loaded = cacheStorage.load(MARKET_CACHE_FILE,
                new TypeToken<PersistedMarkets>() {}.getType(),
                () -> null);
        if (loaded == null || loaded.markets() == null) return;
        for (var row : loaded.markets()) {
            if (row != null && row.key() != null && row.response() != null
                    && row.fetchedAt() > 0) {
                market.entries.put(row.key(), new Cached<>(row.response(), row.fetchedAt()));
            }
        }
    }

    /**
     * Does nothing unless a fetch has happened since the last write. Unforced calls write at most
     * once per 60 seconds; a forced call ignores that throttle.
     */
    private void saveMarketCache(boolean force) {
        if (cacheStorage == null || !marketCacheDirty) return;
        long now = clock.getAsLong();
        if (!force && now - marketCacheSavedAt < 60_000L) return;
        List<PersistedMarket> rows = new ArrayList<>();
        // Keeps only non-null entries, newest first, capped at PERSISTED_MARKETS; with 450 cached
        // items, the 300 most recently fetched are written.
        market.entries.entrySet().stream()
                .filter(e -> e.getValue().value() != null)
                .sorted(Comparator.comparingLong(
                        (Map.Entry<String, Cached<ProtocolV1.MarketItemResponse>> e)
                                -> e.getValue().fetchedAt()).reversed())
                .limit(PERSISTED_MARKETS)
                .forEach(e -> rows.add(new PersistedMarket(
                        e.getKey(), e.getValue().value(), e.getValue().fetchedAt())));
        cacheStorage.save(MARKET_CACHE_FILE, cacheStorage.encode(new PersistedMarkets(rows)));
        // Cleared only after the save call returns, so if save throws the cache stays dirty and is
        // written on a later attempt.
        marketCacheDirty = false;
        marketCacheSavedAt = now;
    }

    // --- tick (executor thread) -------------------------------------------

    private void tickSafely() {
        // Wraps tick so an unchecked exception cannot cancel the fixed-delay schedule, which a
        // throwing task would otherwise do.
        try {
            tick();
        } catch (RuntimeException unexpected) {
            // Safety net: a tick bug must never take the scheduler down.
            lastError = "Unexpected: " + unexpected.getClass().getSimpleName();
            logger.warn("Mixel Companion backend sync failed unexpectedly", unexpected);
            // Unexpected errors back off the same way as backend failures.
            nextAttemptAt = clock.getAsLong() + backoff.fail();
        } finally {
            // Runs after every tick, even an early return or a failure, so queued entries and
            // fetched markets reach disk regularly.
            queue.persistIfDirty();
            saveMarketCache(false);
        }
    }

    /**
     * Order matters: backoff gate, compatibility check, enrollment, due uploads, reports, then
     * canonical and evidence pulls. Any RemoteFailure stops the remaining steps and schedules a
     * retry through backoff or Retry-After.
     */
    void tick() {
        long now = clock.getAsLong();
        if (now < nextAttemptAt) {
            return;
        }
        try {
            // With no enrollment and no token, ensureEnrolled only sets the one-hour pause, and
            // the tick stops before contacting the server. With a token, /v1/info is checked
            // first, so an incompatible server is caught before enrolling.
            if (!identity.enrolledWith(backend) && enrollmentToken == null && !ensureEnrolled()) {
                return;
            }
            pullInfo();
            if (!ensureEnrolled()) {
                return;
            }
            // && binds tighter than ||: due at 50 or more entries, or when entries exist and the
            // oldest is at least 30 s old. Example: 12 entries with the oldest 31 s old is due.
            boolean due = queue.size() >= FLUSH_SIZE
                    || queue.oldestPendingAt() > 0
                    && now - queue.oldestPendingAt() >= FLUSH_AGE_MILLIS;
            if (due) {
                uploadObservations();
                // Completed sales follow the same batching rhythm.
                uploadSales();
            }
            // Reports never wait for the batch flush.
            uploadReports();
            // The deadline moves only after the pull succeeds; if it throws, the next allowed tick
            // tries again.
            if (now >= nextSyncAt) {
                pullCanonicals();
                nextSyncAt = now + SYNC_INTERVAL_MILLIS;
            }
            if (now >= nextEvidenceAt) {
                pullEvidence();
                nextEvidenceAt = now + EVIDENCE_INTERVAL_MILLIS;
            }
            // Reached only when every step succeeded, so a single clean tick clears the failure
            // streak and the shown error.
            backoff.reset();
            lastError = null;
        } catch (RemoteFailure failure) {
            lastError = failure.getMessage();
            // A server-supplied delay (429 Retry-After, clamped to 1 s to 1 h, or the one-hour
            // enrollment pause) replaces the backoff delay.
            long delay = failure.retryAfterMillis != null
                    ? failure.retryAfterMillis : backoff.fail();
            nextAttemptAt = now + delay;
            logger.debug("Mixel Companion backend unavailable ({}); next attempt in {} s, "
                            + "{} items queued",
                    failure.getMessage(), delay / 1_000L, queue.size());
        }
    }

    /** Enrolls once per backend; the token is never logged. */
    private boolean ensureEnrolled() throws RemoteFailure {
        // An existing enrollment for this backend needs no network call.
        if (identity.enrolledWith(backend)) {
            return true;
        }
        if (enrollmentToken == null) {
            lastError = "No enrollment token configured";
            // Pauses for an hour without throwing, so backoff is not advanced for a configuration
            // problem.
            nextAttemptAt = clock.getAsLong() + AUTH_FAILURE_PAUSE_MILLIS;
            return false;
        }

        // Uses call() with the enrollment token, not authorized(), so a rejection here does not
        // touch a stored installation token; call() turns 401 or 403 on /installations into a
        // one-hour pause.
        BackendTransport.Response response = call("POST", "/v1/installations",
                GSON.toJson(new ProtocolV1.EnrollmentRequest(ProtocolV1.VERSION,
                        clientVersion)), enrollmentToken);
        ProtocolV1.EnrollmentResponse enrolled =
                parse(response.body(), ProtocolV1.EnrollmentResponse.class);
        // A response missing either the token or the installation id counts as a failure and
        // leaves identity unchanged.
        if (enrolled == null || enrolled.token() == null || enrolled.installationId() == null) {
            throw new RemoteFailure("Invalid enrollment response");
        }
        identity.enrolled(backend, enrolled.installationId(), enrolled.token());
        logger.info("Mixel Companion installation enrolled with {}", URI.create(backend).getHost());
        return true;
    }

    private void uploadObservations() throws RemoteFailure {
        // Observations are capped by the current batchObservations and evidence by
        // MAX_BATCH_EVIDENCE; page captures travel in the same request.
        UploadQueue.Batch batch = queue.nextBatch(batchObservations, MAX_BATCH_EVIDENCE);
        if (batch.isEmpty()) {
            return;
        }
        long now = clock.getAsLong();
        String body = GSON.toJson(new ProtocolV1.ObservationBatchRequest(
                ProtocolV1.VERSION, clientVersion, now, batch.observations(),
                batch.evidence(), batch.pages()));

        BackendTransport.Response response;
        try {
            response = authorized("POST", "/v1/observations/batch", body);
        } catch (RemoteFailure failure) {
            // Halving from 200 gives 100, 50, 25, 12, then 10, the floor. The batch is not
            // acknowledged, so it is retried at the smaller size.
            if (failure.status == 413 && batchObservations > 10) {
                // Too large: halve the batch size for the next attempt.
                batchObservations = Math.max(10, batchObservations / 2);
            } else if (failure.status == 400) {
                // A malformed batch can only be discarded.
                queue.acknowledge(batch);
                logger.warn("Mixel Companion backend rejected an upload batch of {} items",
                        batch.observations().size() + batch.evidence().size());
            }
            throw failure;
        }

        ProtocolV1.BatchResponse result =
                parse(response.body(), ProtocolV1.BatchResponse.class);
        // A 2xx status is enough to acknowledge; an unparsable body only skips the logging below.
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

    /** Delivers completed sales in bounded batches. */
    private void uploadSales() throws RemoteFailure {
        // Sales stay in the queue until acknowledged; only a 2xx or a 400 removes them, and any
        // other failure leaves them for a later tick.
        List<ProtocolV1.CompletedSaleDto> sales = queue.nextSales(MAX_BATCH_SALES);
        if (sales.isEmpty()) {
            return;
        }
        String body = GSON.toJson(new ProtocolV1.CompletedSalesRequest(
                ProtocolV1.VERSION, clientVersion, clock.getAsLong(), sales));
        try {
            authorized("POST", "/v1/completed-sales", body);
        } catch (RemoteFailure failure) {
            if (failure.status == 400) {
                // Discard a malformed batch instead of retrying it forever.
                queue.acknowledgeSales(sales);
            }
            throw failure;
        }
        queue.acknowledgeSales(sales);
    }

    /** Delivers queued classification reports; a failure keeps the report for retry. */
    private void uploadReports() throws RemoteFailure {
        // At most five reports per tick. A 400 or 413 drops that report and moves on; any other
        // failure stops the loop, and the remaining reports stay queued.
        for (ProtocolV1.ReportRequest report : queue.nextReports(MAX_REPORTS_PER_TICK)) {
            BackendTransport.Response response;
            try {
                response = authorized("POST", "/v1/reports", GSON.toJson(report));
            } catch (RemoteFailure failure) {
                if (failure.status == 400 || failure.status == 413) {
                    // A rejected report can only be discarded (and remembered for the UI).
                    queue.acknowledgeReport(report);
                    lastReportStatus = "REJECTED";
                    logger.warn("Mixel Companion backend rejected a classification report "
                            + "(HTTP {})", failure.status);
                    continue;
                }
                throw failure;
            }
            ProtocolV1.ReportResponse result =
                    parse(response.body(), ProtocolV1.ReportResponse.class);
            queue.acknowledgeReport(report);
            // Set only on delivery, not on rejection; an unparsable or status-less response is
            // recorded as "SENT".
            lastReportAt = clock.getAsLong();
            lastReportStatus = result != null && result.status() != null
                    ? result.status() : "SENT";
            logger.info("Classification report for {} delivered ({})",
                    report.specialItemId(), lastReportStatus);
        }
    }

    /** Pulls canonical definitions page by page until caught up. */
    private void pullCanonicals() throws RemoteFailure {
        // The cursor is reread from the store on each page, so a page that advances the revision
        // moves the next request forward. Stopping on an empty page avoids looping when hasMore
        // stays true. At 20 pages of 500, up to 10,000 definitions are pulled per sync; anything
        // further waits for the next sync interval.
        for (int page = 0; page < 20; page++) {
            long since = canonical.serverRevision();
            BackendTransport.Response response = authorized("GET",
                    "/v1/sync?since=" + since + "&limit=500", null);
            ProtocolV1.SyncResponse sync =
                    parse(response.body(), ProtocolV1.SyncResponse.class);
            if (sync == null) {
                throw new RemoteFailure("Invalid sync response");
            }
            boolean changed = canonical.applyServer(sync.canonicals(),
                    sync.canonicalRevision(), clock.getAsLong());
            if (changed) {
                logger.info("Canonical definitions updated from server (revision {})",
                        sync.canonicalRevision());
            }
            if (!sync.hasMore() || sync.canonicals() == null || sync.canonicals().isEmpty()) {
                return;
            }
        }
    }

    /** Pulls evidence updates page by page until caught up. */
    private void pullEvidence() throws RemoteFailure {
        // Works like pullCanonicals with evidenceVersion as the cursor, capped at 10 pages of 500.
        for (int page = 0; page < 10; page++) {
            long since = canonical.evidenceVersion();
            ProtocolV1.EvidenceSyncResponse sync;
            try {
                sync = parse(authorized("GET",
                        "/v1/sync/evidence?since=" + since + "&limit=500", null).body(),
                        ProtocolV1.EvidenceSyncResponse.class);
            } catch (RemoteFailure failure) {
                // A server without the evidence endpoint is skipped.
                if (failure.status == 404) {
                    return;
                }
                throw failure;
            }
            if (sync == null) {
                throw new RemoteFailure("Invalid evidence response");
            }
            canonical.applyEvidence(sync.canonicals(), sync.evidenceVersion(),
                    clock.getAsLong());
            if (!sync.hasMore() || sync.canonicals() == null
                    || sync.canonicals().isEmpty()) {
                return;
            }
        }
    }

    /**
     * Sent without a token, so compatibility can be checked before enrollment. Compatibility is
     * stored before the switch, so status() and lookup gating see the verdict even when this
     * method throws.
     */
    private void pullInfo() throws RemoteFailure {
        ProtocolV1.ServerInfoResponse info;
        try {
            info = parse(call("GET", "/v1/info", null, null).body(),
                    ProtocolV1.ServerInfoResponse.class);
        } catch (RemoteFailure failure) {
            // A server without /v1/info is treated as incompatible instead of as a missing item.
            if (failure.status == 404) throw new RemoteFailure("Incompatible server · /v1/info missing");
            throw failure;
        }
        if (info == null || info.protocolVersion() < 1) {
            throw new RemoteFailure("Incompatible server");
        }
        serverInfo = info;
        var status = VersionCompatibility.evaluate(
                ProtocolV1.VERSION, ProtocolV1.MIN_SUPPORTED_VERSION, clientVersion,
                info.protocolVersion(), info.minProtocolVersion(), info.minClientVersion(),
                info.latestClientVersion());
        compatibility = status;
        // Only the three listed verdicts abort the tick; any other verdict lets it continue, and
        // lookups separately require it to be usable.
        switch (status) {
            case CLIENT_TOO_OLD -> throw new RemoteFailure("Outdated client · " + (info.minClientVersion() != null
                    ? "server needs " + info.minClientVersion() + " or newer" : "server API v" + info.protocolVersion()));
            case SERVER_TOO_OLD -> throw new RemoteFailure("Incompatible server · API v"
                    + info.protocolVersion() + " is too old for this mod");
            case PROTOCOL_MISMATCH -> throw new RemoteFailure("Incompatible server · protocol mismatch");
            default -> {}
        }
    }

    /**
     * URLEncoder uses form encoding, turning a space into '+'; replacing that with %20 makes it
     * valid in a path. A literal '+' was already encoded as %2B, so the replace does not touch it.
     * Example: "a b+c" becomes "a%20b%2Bc".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20");
    }

    /**
     * Sends the stored installation token. A 401 also forgets the token and logs that
     * re-enrollment is needed; a 403 only marks the installation unauthenticated and keeps the
     * token.
     */
    private BackendTransport.Response authorized(String method, String path, String body)
            throws RemoteFailure {
        String token = identity.tokenFor(backend);
        try {
            BackendTransport.Response response = call(method, path, body, token);
            authenticated = true;
            return response;
        } catch (RemoteFailure failure) {
            if (failure.status == 401 || failure.status == 403) authenticated = false;
            if (failure.status == 401) {
                identity.forgetToken();
                logger.warn("Mixel Companion backend no longer accepts this installation token; "
                        + "re-enrollment required");
            }
            throw failure;
        }
    }

    /**
     * A transport IOException marks the backend unreachable. Any HTTP response marks it reachable;
     * 2xx counts as success and everything else becomes a RemoteFailure carrying the status.
     */
    private BackendTransport.Response call(String method, String path, String body, String token)
            throws RemoteFailure {
        BackendTransport.Response response;
        try {
            response = transport.send(method, path, body, token);
        } catch (IOException exception) {
            reachable = false;
            lastFailureAt = clock.getAsLong();
            throw new RemoteFailure("Network: " + exception.getClass().getSimpleName());
        }
        reachable = true;
        int status = response.status();
        if (status >= 200 && status < 300) {
            lastSuccessAt = clock.getAsLong();
            return response;
        }
        // A 404 is not recorded as a failure, so missing items do not make online() report false.
        if (status != 404) lastFailureAt = clock.getAsLong();
        // Retry-After seconds are converted and clamped to 1 s to 1 h: 0 gives 1,000 ms, 30 gives
        // 30,000 ms, 7,200 gives 3,600,000 ms. The result is used only for HTTP 429.
        Long retryAfter = response.retryAfterSeconds() == null ? null
                : Math.min(60 * 60_000L, Math.max(1_000L, response.retryAfterSeconds() * 1_000L));
        if ((status == 401 || status == 403) && path.endsWith("/installations")) {
            logger.warn("Mixel Companion backend rejected the enrollment token");
            throw new RemoteFailure("Enrollment rejected (HTTP " + status + ")", status, AUTH_FAILURE_PAUSE_MILLIS);
        }
        throw new RemoteFailure("HTTP " + status, status, status == 429 ? retryAfter : null);
    }

    /**
     * Null for a null body or malformed JSON, so callers treat both as an invalid response.
     */
    private static <T> T parse(String body, Class<T> type) {
        try {
            return body == null ? null : GSON.fromJson(body, type);
        } catch (JsonParseException malformed) {
            return null;
        }
    }

    private static String normalize(URI uri) {
        String text = uri.toString();
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    private static boolean isLoopback(String host) {
        // Exact text matches only; URI.getHost returns IPv6 literals with brackets, hence "[::1]",
        // and other 127.x addresses are not accepted.
        return host.equals("localhost") || host.equals("127.0.0.1")
                || host.equals("[::1]") || host.equals("::1");
    }

    /** Expected backend failure; carries no cause and no stack trace. */
    static final class RemoteFailure extends Exception {
        /**
         * The four-argument super call turns off suppression and the stack trace. status is 0 for
         * failures that did not come from an HTTP response.
         */
        final int status;
        final Long retryAfterMillis;
        RemoteFailure(String message) { this(message, 0, null); }
        RemoteFailure(String message, Long retryAfterMillis) { this(message, 0, retryAfterMillis); }
        RemoteFailure(String message, int status, Long retryAfterMillis) {
            super(message, null, false, false);
            this.status = status;
            this.retryAfterMillis = retryAfterMillis;
        }
    }
}
