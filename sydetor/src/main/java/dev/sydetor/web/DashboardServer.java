/*
 * Serves the local web dashboard on a loopback port picked by the system. The page is one bundled
 * HTML resource that fetches the JSON endpoints: /api/dashboard (DashboardData), /api/market
 * (AuctionWebData) and /api/watchlist (WatchlistRepository; GET lists, POST adds, DELETE removes).
 * Snapshots are built on the client thread because the tracker, sessions and market are changed
 * there. Requests whose Host header is not this server's address are refused, and writes need a
 * JSON body, so other web pages cannot read or change data through the browser.
 */
package dev.sydetor.web;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.sydetor.core.CompanionContext;
import dev.sydetor.market.MarketService;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.remote.RemoteSyncService;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import net.minecraft.client.Minecraft;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class DashboardServer {
    private final CompanionContext context;
    private final Minecraft client;
    private final Logger logger;
    private final MarketService market;
    private final DiscoveredSpecialItemRegistry discovered;
    private final CanonicalEventItemRepository canonical;
    private final JsonStorage storage;
    private final WatchlistRepository watchlist;
    private HttpServer server;
    private ExecutorService handlers;
    private URI uri;

    /**
     * remoteSync is accepted as the client passes it; the dashboard reads only local data. The
     * client rebuilds the server after a reconnect.
     */
    public DashboardServer(CompanionContext context, Minecraft client, Logger logger, MarketService market,
                           DiscoveredSpecialItemRegistry discovered, CanonicalEventItemRepository canonical,
                           JsonStorage storage, RemoteSyncService remoteSync) {
        this.context = context;
        this.client = client;
        this.logger = logger;
        this.market = market;
        this.discovered = discovered;
        this.canonical = canonical;
        this.storage = storage;
        this.watchlist = new WatchlistRepository(storage);
    }

    /**
     * Starts the server on the first call; later calls return the same address.
     */
    public synchronized URI start() throws IOException {
        if (server != null) return uri;
        HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        uri = URI.create("http://127.0.0.1:" + created.getAddress().getPort() + "/");
        created.createContext("/", exchange -> handle(exchange, () -> {
            if (!exchange.getRequestURI().getPath().equals("/")) return send(exchange, 404, "text/plain", "Not found");
            try (InputStream page = DashboardServer.class.getResourceAsStream("/assets/sydetor/dashboard/index.html")) {
                return send(exchange, 200, "text/html; charset=utf-8", new String(page.readAllBytes(), StandardCharsets.UTF_8));
            }
        }));
        created.createContext("/api/dashboard", exchange -> handle(exchange, () ->
            json(exchange, onClient(() -> DashboardData.snapshot(context)))));
        created.createContext("/api/market", exchange -> handle(exchange, () ->
            json(exchange, onClient(() -> AuctionWebData.snapshot(market, discovered, canonical)))));
        created.createContext("/api/watchlist", exchange -> handle(exchange, () -> {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET")) {
                // Requiring a JSON body forces a CORS preflight for cross-site callers, which this
                // server never answers.
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type == null || !type.startsWith("application/json")) return send(exchange, 415, "text/plain", "JSON required");
                WatchlistRepository.Target target = new Gson().fromJson(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), WatchlistRepository.Target.class);
                if (method.equals("POST")) watchlist.put(target.itemId(), target.displayName(), target.targetPrice());
                else if (method.equals("DELETE")) watchlist.remove(target.itemId());
                else return send(exchange, 405, "text/plain", "Method not allowed");
            }
            return json(exchange, watchlist.all().values());
        }));
        // Handlers wait for the client thread, so they run off the dispatcher thread; otherwise
        // close() on the client thread could wait for a dispatcher that waits for it.
        handlers = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("sydetor-dashboard").factory());
        created.setExecutor(handlers);
        created.start();
        server = created;
        logger.info("Dashboard listening on {}", uri);
        return uri;
    }

    public synchronized void close() {
        if (server == null) return;
        server.stop(0);
        handlers.shutdown();
        server = null;
    }

    private interface Handler { Void run() throws IOException; }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            // Blocks DNS-rebinding pages, whose requests carry their own host name.
            if (!uri.getAuthority().equals(exchange.getRequestHeaders().getFirst("Host"))) {
                send(exchange, 403, "text/plain", "Forbidden");
                return;
            }
            handler.run();
        } catch (RuntimeException exception) {
            // Bad input (invalid JSON or watchlist values) and snapshot failures end as errors.
            logger.warn("Dashboard request {} failed", exchange.getRequestURI(), exception);
            try {
                send(exchange, 400, "text/plain", String.valueOf(exception.getMessage()));
            } catch (IOException | RuntimeException ignored) {
                // Headers were already sent.
            }
        } finally {
            exchange.close();
        }
    }

    private <T> T onClient(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, client).join();
    }

    private Void json(HttpExchange exchange, Object value) throws IOException {
        return send(exchange, 200, "application/json; charset=utf-8", storage.encode(value));
    }

    private static Void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        return null;
    }
}
