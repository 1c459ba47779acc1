/*
 * Stand-in for the real backend: an in-memory protocol v1 server on 127.0.0.1. Every answer is
 * computed from what clients uploaded since start. Usage:
 * --port 8787 --join-code CODE[,CODE2] --release 1.2.0 --release-url URL (or -Dbackend.port etc.).
 */
package dev.sydetor.backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.sydetor.protocol.v1.ProtocolLimits;
import dev.sydetor.protocol.v1.ProtocolV1.*;
import dev.sydetor.protocol.v1.ProtocolValidator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

public final class BackendStubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String VERSION = "stub-1.0.0";

    private record Status(int code, Object body) {}
    private record Obs(ListingObservationDto dto, String key, String installation) {}
    private record Sale(CompletedSaleDto dto, String key) {}
    private record Ev(VariantEvidenceDto dto, String installation) {}

    private final Set<String> joinCodes;
    private final String release;
    private final String releaseUrl;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Obs> observations = new LinkedHashMap<>();
    private final Map<String, Sale> sales = new LinkedHashMap<>();
    private final List<Ev> evidence = new ArrayList<>();
    private final Map<String, PageCaptureDto> pages = new HashMap<>();
    private final Set<String> reports = new HashSet<>();
    private final Map<String, CanonicalDto> canonicals = new LinkedHashMap<>();
    private long revision;
    private long evidenceVersion;

    BackendStubServer(Set<String> joinCodes, String release, String releaseUrl) {
        this.joinCodes = joinCodes;
        this.release = release;
        this.releaseUrl = releaseUrl;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        int port = Integer.parseInt(opt(opts, "port", "8787"));
        Set<String> codes = Arrays.stream(opt(opts, "join-code", "").split(",")).map(String::strip)
                .filter(c -> !c.isEmpty()).collect(Collectors.toSet());
        BackendStubServer stub = new BackendStubServer(codes, opt(opts, "release", null), opt(opts, "release-url", null));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port);
    }

    private static String opt(Map<String, String> opts, String name, String fallback) {
        return opts.getOrDefault(name, System.getProperty("backend." + name, fallback));
    }

    private void handle(HttpExchange ex) throws IOException {
        Status result;
        try {
            byte[] raw = ex.getRequestBody().readNBytes(ProtocolLimits.MAX_BODY_BYTES + 1);
            result = raw.length > ProtocolLimits.MAX_BODY_BYTES ? error(413, "too_large", "Body too large")
                    : route(ex, new String(raw, StandardCharsets.UTF_8));
        } catch (JsonParseException | IllegalArgumentException bad) {
            result = error(400, "bad_request", String.valueOf(bad.getMessage()));
        } catch (RuntimeException broken) {
            result = error(500, "internal", broken.toString());
        }
        byte[] out = GSON.toJson(result.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(result.code(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Status error(int code, String error, String message) {
        return new Status(code, new ErrorResponse(error, message));
    }

    private synchronized Status route(HttpExchange ex, String body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        long now = System.currentTimeMillis();
        String credential = credential(ex);
        if (method.equals("GET") && path.equals("/v1/info")) {
            return new Status(200, new ServerInfoResponse(1, VERSION, revision, evidenceVersion, now, 1, null, release));
        }
        if (method.equals("POST") && path.equals("/v1/installations")) {
            if (credential == null || !joinCodes.contains(credential)) return error(401, "invalid_code", "Join code not accepted");
            EnrollmentRequest request = GSON.fromJson(body, EnrollmentRequest.class);
            if (request == null || request.protocolVersion() != 1) return error(400, "bad_request", "protocolVersion");
            String id = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, id);
            return new Status(201, new EnrollmentResponse(id, token));
        }
        String installation = credential == null ? null : tokens.get(credential);
        if (installation == null) return error(401, "unauthorized", "Unknown installation token");
        String[] seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty())
                .map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8)).toArray(String[]::new);
        String route = method + " " + String.join("/", Arrays.stream(seg).limit(3).toList());
        return switch (route) {
            case "POST v1/observations/batch" -> batch(GSON.fromJson(body, ObservationBatchRequest.class), installation, now);
            case "POST v1/completed-sales" -> completedSales(GSON.fromJson(body, CompletedSalesRequest.class), now);
            case "POST v1/reports" -> report(GSON.fromJson(body, ReportRequest.class), installation, now);
            case "GET v1/sync" -> sync(q, now, false);
            case "GET v1/sync/evidence" -> sync(q, now, true);
            case "GET v1/releases/latest" -> release == null ? error(404, "not_found", "No release")
                    : new Status(200, new ReleaseResponse(new ReleaseDto(release, "release", null, null, null, 0, null,
                        releaseUrl, null, null, now, 1, 1, null), now));
            case "GET v1/market/search" -> search(q, now);
            case "GET v1/market/deals" -> deals(q, now);
            default -> {
                if (method.equals("GET") && seg.length >= 4 && seg[1].equals("market") && seg[2].equals("items")) {
                    yield seg.length == 4 ? marketItem(seg[3], now)
                            : seg.length == 5 && seg[4].equals("listings") ? listings(seg[3], now)
                            : error(404, "not_found", path);
                }
                if (method.equals("GET") && seg.length >= 3 && seg[1].equals("special-items")
                        && (seg.length == 3 || seg.length == 4 && seg[3].equals("variants"))) {
                    yield specialItem(seg[2], now);
                }
                yield error(404, "not_found", path);
            }
        };
    }

    private static String credential(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) return null;
        auth = auth.strip();
        return auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).strip() : auth;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static long num(Map<String, String> q, String name, long fallback) {
        try {
            return q.containsKey(name) ? Long.parseLong(q.get(name)) : fallback;
        } catch (NumberFormatException bad) {
            throw new IllegalArgumentException(name);
        }
    }

    // --- uploads ---------------------------------------------------------------

    private Status batch(ObservationBatchRequest request, String installation, long now) {
        if (request == null || request.protocolVersion() != 1 || request.observations() == null) {
            return error(400, "bad_request", "batch");
        }
        List<ListingObservationDto> obs = request.observations();
        List<VariantEvidenceDto> evs = request.variantEvidence() == null ? List.of() : request.variantEvidence();
        List<PageCaptureDto> caps = request.pageCaptures() == null ? List.of() : request.pageCaptures();
        if (obs.size() > ProtocolLimits.MAX_OBSERVATIONS_PER_BATCH || evs.size() > ProtocolLimits.MAX_EVIDENCE_PER_BATCH
                || caps.size() > ProtocolLimits.MAX_PAGE_CAPTURES_PER_BATCH) {
            return error(413, "too_large", "Batch too large");
        }
        int accepted = 0, duplicates = 0;
        List<ItemResult> rejected = new ArrayList<>();
        for (ListingObservationDto o : obs) {
            Optional<String> bad = ProtocolValidator.observation(o, now);
            String id = o == null ? null : o.observationId();
            if (bad.isPresent()) rejected.add(new ItemResult(id, "REJECTED", bad.get()));
            else if (observations.containsKey(id)) duplicates++;
            else {
                observations.put(id, new Obs(o, StubMarket.key(o.item()), installation));
                accepted++;
            }
        }
        boolean evidenceChanged = false;
        for (VariantEvidenceDto e : evs) {
            Optional<String> bad = ProtocolValidator.evidence(e, now);
            if (bad.isPresent()) rejected.add(new ItemResult(e == null ? null : e.specialItemId(), "REJECTED", bad.get()));
            else {
                evidence.add(new Ev(e, installation));
                evidenceChanged = true;
                accepted++;
            }
        }
        for (PageCaptureDto c : caps) {
            Optional<String> bad = ProtocolValidator.pageCapture(c, now);
            if (bad.isPresent()) rejected.add(new ItemResult(c == null ? null : c.category(), "REJECTED", bad.get()));
            else pages.put(c.category() + "#" + c.page(), c);
        }
        if (evidenceChanged) recompute(now);
        return new Status(200, new BatchResponse(accepted, duplicates, rejected.size(), rejected, now));
    }

    private Status completedSales(CompletedSalesRequest request, long now) {
        if (request == null || request.sales() == null || request.protocolVersion() != 1) return error(400, "bad_request", "sales");
        if (request.sales().size() > ProtocolLimits.MAX_SALES_PER_BATCH) return error(413, "too_large", "Too many sales");
        int accepted = 0, duplicates = 0;
        List<ItemResult> rejected = new ArrayList<>();
        for (CompletedSaleDto s : request.sales()) {
            Optional<String> bad = ProtocolValidator.sale(s, now);
            if (bad.isPresent()) rejected.add(new ItemResult(s == null ? null : s.clientSaleId(), "REJECTED", bad.get()));
            else if (sales.putIfAbsent(s.clientSaleId(), new Sale(s, StubMarket.key(s.item()))) != null) duplicates++;
            else accepted++;
        }
        return new Status(200, new BatchResponse(accepted, duplicates, rejected.size(), rejected, now));
    }

    private Status report(ReportRequest request, String installation, long now) {
        Optional<String> bad = ProtocolValidator.report(request);
        if (bad.isPresent()) return error(400, "invalid_report", bad.get());
        String key = installation + "|" + request.specialItemId() + "|" + request.baseItem() + "|"
                + new TreeMap<>(request.enchantments()) + "|" + request.reason();
        return new Status(200, new ReportResponse(reports.add(key) ? "RECEIVED" : "DUPLICATE", revision, now));
    }

    // --- canonicals ---------------------------------------------------------------

    /** Infers each special item's canonical per base item as its most supported variant. */
    private void recompute(long now) {
        Map<String, List<Ev>> groups = evidence.stream().collect(Collectors.groupingBy(
                e -> e.dto().specialItemId() + "|" + e.dto().baseItem(), LinkedHashMap::new, Collectors.toList()));
        evidenceVersion++;
        groups.forEach((group, evs) -> {
            Map<Map<String, Integer>, List<Ev>> variants = evs.stream().collect(Collectors.groupingBy(
                    e -> new TreeMap<>(e.dto().enchantments()), LinkedHashMap::new, Collectors.toList()));
            List<Map.Entry<Map<String, Integer>, List<Ev>>> ranked = variants.entrySet().stream()
                    .sorted(Comparator.comparingInt((Map.Entry<Map<String, Integer>, List<Ev>> v) -> v.getValue().size()).reversed())
                    .toList();
            Map<String, Integer> top = ranked.getFirst().getKey();
            int topCount = ranked.getFirst().getValue().size();
            int second = ranked.size() > 1 ? ranked.get(1).getValue().size() : 0;
            CanonicalDto old = canonicals.get(group);
            boolean changed = old == null || !old.enchantments().equals(top);
            long rev = changed ? ++revision : old.revision();
            long first = evs.stream().mapToLong(e -> e.dto().observedAt()).min().orElse(now);
            long last = evs.stream().mapToLong(e -> e.dto().observedAt()).max().orElse(now);
            int reporters = (int) evs.stream().map(Ev::installation).distinct().count();
            double fraction = (double) topCount / evs.size();
            EvidenceDto stats = new EvidenceDto(topCount, evs.size(), topCount, 0, topCount, fraction, 0, 0, 0,
                    evs.size() - topCount, 0, reporters, reporters, fraction, (double) (topCount - second) / evs.size(),
                    0, first, last, variants.size(), ranked.size() - 1);
            String confidence = topCount >= 5 && fraction >= 0.8 ? "HIGH" : topCount >= 2 ? "MEDIUM" : "LOW";
            Ev sample = evs.getFirst();
            canonicals.put(group, new CanonicalDto(sample.dto().specialItemId(), sample.dto().baseItem(), true, "INFERRED",
                    confidence, top, top, List.of(), stats, List.of("most supported of " + variants.size() + " variants"),
                    rev, changed ? now : old.computedAt(), null, 1, 0, null, List.of(), evidenceVersion, now));
        });
    }

    private Status sync(Map<String, String> q, long now, boolean byEvidence) {
        long since = num(q, "since", 0);
        int limit = (int) Math.clamp(num(q, "limit", 500), 1, 1000);
        List<CanonicalDto> newer = canonicals.values().stream()
                .filter(c -> (byEvidence ? c.evidenceVersion() : c.revision()) > since)
                .sorted(Comparator.comparingLong(c -> byEvidence ? c.evidenceVersion() : c.revision())).toList();
        List<CanonicalDto> page = newer.subList(0, Math.min(limit, newer.size()));
        boolean more = newer.size() > page.size();
        long cursor = more ? (byEvidence ? page.getLast().evidenceVersion() : page.getLast().revision())
                : byEvidence ? evidenceVersion : revision;
        return new Status(200, byEvidence ? new EvidenceSyncResponse(1, now, cursor, page, more)
                : new SyncResponse(1, now, cursor, page, more));
    }

    private Status specialItem(String id, long now) {
        if (!ProtocolValidator.specialItemId(id)) return error(400, "bad_request", "specialItemId");
        List<Ev> evs = evidence.stream().filter(e -> e.dto().specialItemId().equals(id)).toList();
        if (evs.isEmpty()) return error(404, "not_found", id);
        List<CanonicalDto> defs = canonicals.values().stream().filter(c -> c.specialItemId().equals(id)).toList();
        Map<String, List<Ev>> variants = evs.stream().collect(Collectors.groupingBy(
                e -> e.dto().baseItem() + "|" + new TreeMap<>(e.dto().enchantments()), LinkedHashMap::new, Collectors.toList()));
        List<VariantDto> rows = variants.entrySet().stream().map(v -> {
            VariantEvidenceDto d = v.getValue().getFirst().dto();
            boolean canonical = defs.stream().anyMatch(c -> c.baseItem().equals(d.baseItem())
                    && c.enchantments().equals(new TreeMap<>(d.enchantments())));
            int reporters = (int) v.getValue().stream().map(Ev::installation).distinct().count();
            return new VariantDto(v.getKey(), d.baseItem(), d.enchantments(), v.getValue().size(), v.getValue().size(), 0,
                    reporters, v.getValue().stream().mapToLong(e -> e.dto().observedAt()).min().orElse(0),
                    v.getValue().stream().mapToLong(e -> e.dto().observedAt()).max().orElse(0),
                    canonical ? "EXACT" : "OTHER", canonical ? "CLEAN" : "UNCLEAN", false);
        }).toList();
        SpecialItemSummaryDto summary = new SpecialItemSummaryDto(id, rows.stream().mapToLong(VariantDto::firstSeen).min().orElse(0),
                rows.stream().mapToLong(VariantDto::lastSeen).max().orElse(0), rows.size(), defs);
        return new Status(200, new SpecialItemDetailResponse(summary, rows, now));
    }

    // --- market reads ------------------------------------------------------------

    private StubMarket market(String key, long now) {
        List<ListingObservationDto> obs = observations.values().stream().filter(o -> o.key().equals(key)).map(Obs::dto).toList();
        List<CompletedSaleDto> sold = sales.values().stream().filter(s -> s.key().equals(key)).map(Sale::dto).toList();
        if (obs.isEmpty() && sold.isEmpty()) return null;
        Set<String> contributors = observations.values().stream().filter(o -> o.key().equals(key))
                .map(Obs::installation).collect(Collectors.toSet());
        return new StubMarket(key, obs, sold, contributors.size(), pages.values(), now);
    }

    private Status marketItem(String key, long now) {
        StubMarket m = market(key, now);
        return m == null ? error(404, "not_found", key) : new Status(200, m.response());
    }

    private Status listings(String key, long now) {
        StubMarket m = market(key, now);
        return m == null ? error(404, "not_found", key) : new Status(200, new ListingsResponse(key, m.listings(), m.coverage(), now));
    }

    private List<StubMarket> markets(long now) {
        Set<String> keys = new LinkedHashSet<>();
        observations.values().forEach(o -> keys.add(o.key()));
        sales.values().forEach(s -> keys.add(s.key()));
        return keys.stream().map(k -> market(k, now)).toList();
    }

    private Status search(Map<String, String> q, long now) {
        int limit = (int) Math.clamp(num(q, "limit", 50), 1, 100);
        int offset = (int) Math.max(0, num(q, "offset", 0));
        String text = q.get("q") == null ? null : q.get("q").toLowerCase(Locale.ROOT);
        long min = num(q, "minPrice", 0), max = num(q, "maxPrice", Long.MAX_VALUE);
        List<MarketSearchHit> hits = markets(now).stream().map(StubMarket::hit)
                .filter(h -> text == null || (h.displayName() + " " + h.itemId() + " " + h.specialItemId() + " " + h.marketKey())
                        .toLowerCase(Locale.ROOT).contains(text))
                .filter(h -> q.get("kind") == null || q.get("kind").equals(h.classification()))
                .filter(h -> q.get("condition") == null || q.get("condition").equals(h.condition()))
                .filter(h -> !"true".equals(q.get("active")) || h.activeListings() > 0)
                .filter(h -> h.lowestActive() == null ? min == 0 : h.lowestActive() >= min && h.lowestActive() <= max)
                .sorted(searchOrder(q.getOrDefault("sort", "RECENT"))).toList();
        return new Status(200, new MarketSearchResponse(hits.stream().skip(offset).limit(limit).toList(), now,
                hits.size() > offset + limit));
    }

    private static Comparator<MarketSearchHit> searchOrder(String sort) {
        return switch (sort) {
            case "ACTIVITY" -> Comparator.comparingInt(MarketSearchHit::listingCount).reversed();
            case "PRICE" -> Comparator.comparing(MarketSearchHit::lowestActive, Comparator.nullsLast(Comparator.naturalOrder()));
            case "DISCOUNT" -> Comparator.comparing(MarketSearchHit::discountPercent, Comparator.nullsLast(Comparator.reverseOrder()));
            case "SUPPLY" -> Comparator.comparingInt(MarketSearchHit::activeSupply).reversed();
            case "SALES" -> Comparator.comparingInt(MarketSearchHit::saleCount).reversed();
            default -> Comparator.comparingLong(MarketSearchHit::lastSeen).reversed();
        };
    }

    private Status deals(Map<String, String> q, long now) {
        int limit = (int) Math.clamp(num(q, "limit", 50), 1, 100);
        int offset = (int) Math.max(0, num(q, "offset", 0));
        long minProfit = num(q, "minProfit", 0), minDiscount = num(q, "minDiscount", 0);
        List<DealDto> deals = markets(now).stream().flatMap(m -> m.deals().stream())
                .filter(d -> d.netProfit() >= minProfit && d.discountPercent() >= minDiscount)
                .filter(d -> !"true".equals(q.get("special")) || d.specialItemId() != null)
                .filter(d -> !"true".equals(q.get("clean")) || !"UNCLEAN".equals(d.condition()))
                .filter(d -> !"false".equals(q.get("weak")) || !"LOW".equals(d.confidence()))
                .filter(d -> StubMarket.atLeast(d.confidence(), q.get("minConfidence")))
                .filter(d -> StubMarket.atLeast(d.liquidity(), q.get("minLiquidity")))
                .sorted("PROFIT".equals(q.get("sort")) ? Comparator.comparingDouble(DealDto::netProfit).reversed()
                        : Comparator.comparingDouble(DealDto::discountPercent).reversed()).toList();
        return new Status(200, new DealsResponse(deals.stream().skip(offset).limit(limit).toList(), now,
                deals.size() > offset + limit));
    }
}
