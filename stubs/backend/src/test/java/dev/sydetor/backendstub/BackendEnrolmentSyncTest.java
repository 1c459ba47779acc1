/*
 * Runs the backend stub server on a free loopback port and checks that NetworkJoin rejects a wrong
 * code, a short code and plain http to a non-loopback host, then enrols with a padded code and a
 * trailing slash. It then starts RemoteSyncService with a hand-driven clock and queues one listing
 * and one special item's evidence. Moving the clock ahead by FLUSH_AGE_MILLIS makes sync() upload
 * both. waitFor polls every 50 ms for up to 15 seconds until the listing's market aggregate and
 * the special item come back.
 */
package dev.sydetor.backendstub;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.market.MarketModels;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.remote.HttpBackendTransport;
import dev.sydetor.remote.InstallationIdentity;
import dev.sydetor.remote.NetworkJoin;
import dev.sydetor.remote.ProtocolMapper;
import dev.sydetor.remote.RemoteSyncService;
import dev.sydetor.remote.UploadQueue;
import dev.sydetor.special.InferredCanonicalStore;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackendEnrolmentSyncTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");
    private static final String CODE = "join-code-0123456789";

    @Test
    void joinCodeEnrolsAndUploadedListingsComeBackAsGlobalMarketData(@TempDir Path dir) throws Exception {
        int port;
        try (var socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        BackendStubServer.main(new String[] {"--port", Integer.toString(port), "--join-code", CODE});
        String url = "http://127.0.0.1:" + port;
        URI base = RemoteSyncService.backendUri(url).orElseThrow();
        var storage = new JsonStorage(dir, LOG);
        var identity = new InstallationIdentity(storage);
        var transport = new HttpBackendTransport(base, "SydeTor/1.0.0");

        assertEquals(NetworkJoin.Result.INVALID_CODE, NetworkJoin.enroll(transport, identity, url, "wrong-code-0123456789", "1.0.0").result());
        assertEquals(NetworkJoin.Result.INVALID_CODE, NetworkJoin.enroll(transport, identity, url, "short", "1.0.0").result());
        assertEquals(NetworkJoin.Result.INVALID_URL, NetworkJoin.enroll(transport, identity, "http://example.com", CODE, "1.0.0").result(),
                "plain http only to loopback");
        assertFalse(identity.enrolledWith(url));
        assertEquals(new NetworkJoin.Outcome(NetworkJoin.Result.OK, "Enrolled", "stub-1.0.0", 1),
                NetworkJoin.enroll(transport, identity, url + "/", " " + CODE + " ", "1.0.0"));
        assertTrue(identity.enrolledWith(url), "the token belongs to the address without the trailing slash");

        // After joining, the client starts its sync with the stored identity and queues each captured listing.
        AtomicLong clock = new AtomicLong(System.currentTimeMillis());
        var sync = new RemoteSyncService(base, CODE, new InstallationIdentity(storage), new UploadQueue(storage),
                new InferredCanonicalStore(storage), transport, LOG, "1.0.0", clock::get, storage);
        try {
            sync.start();
            var listing = listing(clock.get());
            sync.enqueueListing(listing);
            assertEquals(1, sync.status().queuedObservations());
            // A held special item's evidence, with the copy key the client's scan hands over.
            Map<String, Integer> blade = Map.of("minecraft:sharpness", 5, "minecraft:unbreaking", 3);
            sync.enqueueEvidence("event:frost_blade", "minecraft:diamond_sword", blade, "inventory|3|-120557");
            assertEquals(1, sync.status().queuedEvidence());
            clock.addAndGet(RemoteSyncService.FLUSH_AGE_MILLIS);
            sync.sync();
            waitFor(sync::status, status -> status.lastUploadAt() > 0);
            assertEquals(List.of(0, 0), List.of(sync.status().queuedObservations(), sync.status().queuedEvidence()));
            assertTrue(sync.status().authenticated());

            String key = ProtocolMapper.marketKey(listing).orElseThrow();
            var market = waitFor(() -> sync.market(key), lookup -> lookup.state().hasValue()).value();
            assertEquals(List.of(1, 1), List.of(market.asking().sampleCount(), market.asking().activeListings()));
            assertEquals(70_000.0, market.asking().lowestActive());
            var item = waitFor(() -> sync.specialItem("event:frost_blade"), lookup -> lookup.state().hasValue()).value();
            assertEquals(blade, item.item().canonicals().getFirst().enchantments(), "the stand-in accepted the evidence");
        } finally {
            sync.close();
        }
    }

    private static <T> T waitFor(Supplier<T> read, Predicate<T> done) throws InterruptedException {
        long deadline = System.nanoTime() + 15_000_000_000L;
        T value = read.get();
        while (!done.test(value) && System.nanoTime() < deadline) {
            Thread.sleep(50);
            value = read.get();
        }
        assertTrue(done.test(value), () -> "timed out: " + read.get());
        return value;
    }

    private static MarketModels.AuctionListing listing(long now) {
        var item = new MarketModels.ItemSnapshot("minecraft:golden_apple", "Golden Apple", "Golden Apple", 1, "",
                Map.of("auctionCategory", "Essen", "auctionPage", "1"), Map.of(), List.of(), null,
                MarketModels.Classification.NORMAL_ITEM, "NORMAL|minecraft:golden_apple", null, null);
        return new MarketModels.AuctionListing("0123456789abcdef0123", now, "Bob_1", 70_000L, now + 3_600_000L, 3_600, 1,
                item, "Auktionen > Essen (1/1)", List.of(), "listing");
    }
}
