package dev.sydetor.protocol.v1;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.Stacks;
import dev.sydetor.market.AuctionObserver;
import dev.sydetor.market.PageCaptureTracker;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.remote.ProtocolMapper;
import dev.sydetor.remote.ReportDraft;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.InferredCanonicalStore;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtocolValidationTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");
    private static final long NOW = 1_000_000_000_000L;
    private static final ProtocolV1.ItemDto STONE = new ProtocolV1.ItemDto("minecraft:stone", "Stein", "NORMAL_ITEM", null, Map.of(), null, null);

    @Test
    void capturedListingsMapToValidUploads(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LOG);
        var auctions = new AuctionObserver(new CanonicalEventItemRepository(dir.resolve("verified-special-items.json"), LOG,
                new InferredCanonicalStore(storage)));
        Stacks.open("Auktionen > Ausrüstung (2/4)",
                Stacks.stack("minecraft:iron_sword", "Iron\u0007Sword", "Preis: 1.500", "Verkäufer: Bob", "Restzeit: 2 Tage", "Klicke zum Kaufen"),
                Stacks.special("minecraft:diamond_sword", "event:blade", Map.of("minecraft:sharpness", 5),
                        "Preis: 9.000", "Verkäufer: Cara", "Klicke zum Kaufen"));
        var capture = auctions.capture(Minecraft.getInstance());
        long now = System.currentTimeMillis();

        var normal = ProtocolMapper.observation(capture.listings().get(0), now).orElseThrow();
        assertEquals(Optional.empty(), ProtocolValidator.observation(normal, now));
        // Control characters are stripped from free text.
        assertEquals(List.of("Ausrüstung", "IronSword", "DAY"), List.of(normal.category(), normal.item().displayName(), normal.remainingPrecision()));
        assertEquals(2, normal.page());
        assertNull(normal.item().clientFingerprint(), "normal items are keyed by id, not by the client fingerprint");

        var event = ProtocolMapper.observation(capture.listings().get(1), now).orElseThrow();
        assertEquals(List.of("EVENT_ITEM", "event:blade"), List.of(event.item().classification(), event.item().specialItemId()));
        assertTrue(ProtocolMapper.marketKey(capture.listings().get(1)).orElseThrow().startsWith("VARIANT|"));

        var page = new PageCaptureTracker().observe(capture.pageInfo(), now).orElseThrow();
        var pageDto = ProtocolMapper.pageCapture(page, now).orElseThrow();
        assertEquals(Optional.empty(), ProtocolValidator.pageCapture(pageDto, now));
        assertEquals(List.of(2, 4, 2), List.of(pageDto.page(), pageDto.totalPages(), pageDto.listingCount()));

        var report = ProtocolMapper.report(new ReportDraft("event:blade", "minecraft:diamond_sword", Map.of("minecraft:sharpness", 5),
                ReportReason.SHOULD_BE_CLEAN, "  zu   viel\n Text ", "UNCLEAN", "LOCAL_INFERRED", -3), "1.0.0").orElseThrow();
        assertEquals(List.of("zu viel Text", "0"), List.of(report.note(), Long.toString(report.canonicalRevision())));
        assertTrue(ProtocolMapper.evidence("event:blade", "Diamond Sword", Map.of(), "INVENTORY", now).isEmpty(), "bad base id is not sent");
    }

    @Test
    void itemsAreCheckedFieldByField() {
        assertEquals(Optional.empty(), ProtocolValidator.item(STONE));
        assertEquals(Optional.of("itemId"), ProtocolValidator.item(item("Minecraft:Stone", "NORMAL_ITEM", null, Map.of(), null)));
        assertEquals(Optional.of("classification"), ProtocolValidator.item(item("minecraft:stone", "WEIRD", null, Map.of(), null)));
        assertEquals(Optional.of("specialItemId"), ProtocolValidator.item(item("minecraft:stone", "SPECIAL_ITEM", null, Map.of(), null)));
        assertEquals(Optional.of("specialItemId"), ProtocolValidator.item(item("minecraft:stone", "NORMAL_ITEM", "core:x", Map.of(), null)));
        assertEquals(Optional.of("specialItemId"), ProtocolValidator.item(item("minecraft:stone", "EVENT_ITEM", "bad id", Map.of(), null)));
        assertEquals(Optional.of("clientFingerprint"), ProtocolValidator.item(item("minecraft:chest", "STORAGE_CRATE", null, Map.of(), "CRATE|a")));
        assertEquals(Optional.empty(), ProtocolValidator.item(item("minecraft:chest", "STORAGE_CRATE", null, Map.of(), "STORAGE|a1|b2")));
        assertEquals(Optional.of("enchantment id"), ProtocolValidator.item(item("minecraft:stone", "NORMAL_ITEM", null, Map.of("sharpness", 5), null)));
        assertEquals(Optional.of("enchantment level"), ProtocolValidator.item(item("minecraft:stone", "NORMAL_ITEM", null, Map.of("minecraft:sharpness", 0), null)));
        assertEquals(Optional.of("enchantment level"), ProtocolValidator.enchantments(Map.of("minecraft:sharpness", 256)));
        assertEquals(Optional.of("enchantments"), ProtocolValidator.enchantments(null));
        assertEquals(Optional.of("parsingConfidence"), ProtocolValidator.item(
                new ProtocolV1.ItemDto("minecraft:stone", "Stein", "NORMAL_ITEM", null, Map.of(), null, "SURE")));
    }

    @Test
    void uploadsMustBeRecentPlausibleAndInOrder() {
        long month = ProtocolLimits.MAX_OBSERVATION_AGE_MILLIS;
        assertEquals(Optional.empty(), ProtocolValidator.observation(observation(NOW - month, 100, 1, "Bob", "EXACT"), NOW));
        assertEquals(Optional.empty(), ProtocolValidator.observation(observation(NOW + 300_000, 100, 1, "Bob", "EXACT"), NOW));
        assertEquals(Optional.of("timestamp too old"), ProtocolValidator.observation(observation(NOW - month - 1, 100, 1, "Bob", null), NOW));
        assertEquals(Optional.of("timestamp in the future"), ProtocolValidator.observation(observation(NOW + 300_001, 100, 1, "Bob", null), NOW));
        assertEquals(Optional.of("timestamp in the future"), ProtocolValidator.observation(observation(0, 100, 1, "Bob", null), NOW));
        assertEquals(Optional.of("price"), ProtocolValidator.observation(observation(NOW, 0, 1, "x".repeat(49), null), NOW), "first failure wins");
        assertEquals(Optional.of("quantity"), ProtocolValidator.observation(observation(NOW, 100, 100, "Bob", null), NOW));
        assertEquals(Optional.of("seller"), ProtocolValidator.observation(observation(NOW, 100, 1, "x".repeat(49), null), NOW));
        assertEquals(Optional.of("remainingPrecision"), ProtocolValidator.observation(observation(NOW, 100, 1, "Bob", "HOUR"), NOW));
        assertEquals(Optional.of("observationId"), ProtocolValidator.observation(
                new ProtocolV1.ListingObservationDto("short", NOW, null, null, 100, 1, null, null, STONE, null, null), NOW));

        assertEquals(Optional.of("page"), ProtocolValidator.pageCapture(new ProtocolV1.PageCaptureDto("Essen", 0, 1, NOW, 0, true, List.of()), NOW));
        assertEquals(Optional.of("category"), ProtocolValidator.pageCapture(new ProtocolV1.PageCaptureDto(" ", 1, 1, NOW, 0, true, null), NOW));
        assertEquals(Optional.of("refs"), ProtocolValidator.pageCapture(new ProtocolV1.PageCaptureDto("Essen", 1, 1, NOW, 1, true, List.of("bad ref!")), NOW));
        assertEquals(Optional.of("reason"), ProtocolValidator.report(new ProtocolV1.ReportRequest(1, "1.0", "event:blade",
                "minecraft:diamond_sword", Map.of(), "should_be_clean", null, "CLEAN", null, 0)));

        assertTrue(ProtocolValidator.note(null));
        assertTrue(ProtocolValidator.note("😀".repeat(280)), "counted in code points");
        assertFalse(ProtocolValidator.note("a".repeat(281)));
        assertFalse(ProtocolValidator.note("zwei\nZeilen"));
    }

    private static ProtocolV1.ItemDto item(String id, String kind, String specialId, Map<String, Integer> enchantments, String fingerprint) {
        return new ProtocolV1.ItemDto(id, "Name", kind, specialId, enchantments, fingerprint, null);
    }

    private static ProtocolV1.ListingObservationDto observation(long at, long price, int quantity, String seller, String precision) {
        return new ProtocolV1.ListingObservationDto("obs-00001", at, "Essen", 0, price, quantity, 60, seller, STONE, precision, null);
    }
}
