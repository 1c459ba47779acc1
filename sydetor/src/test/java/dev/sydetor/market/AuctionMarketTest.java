/*
 * Tests the auction market from screen capture to deal verdict. AuctionObserver reads the open
 * auction menu into listings, MarketService records them, reports pages and new listings to its
 * listeners and judges each listing against stored sales, and DealDetector decides whether a
 * listing is a deal and how it is graded. Other tests cover the tooltip, title and control
 * parsers, the sale and asking-price statistics with their confidence rules, and the storage-crate
 * parser. In the stateful tests a JsonMarketRepository and JsonStorage share one temporary folder,
 * so a second MarketService built on it sees the first one's data.
 */
package dev.sydetor.market;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.Stacks;
import dev.sydetor.core.CompanionFeaturesConfig;
import dev.sydetor.market.DealScoring.Kind;
import dev.sydetor.market.DealScoring.Origin;
import dev.sydetor.market.DealScoring.Reference;
import dev.sydetor.market.MarketModels.Confidence;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.InferredCanonicalStore;
import dev.sydetor.ui.AuctionLiveOverlay;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuctionMarketTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");
    /**
     * One day in milliseconds, used to date sales and listings relative to now.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void capturedListingIsRecordedAndJudgedAgainstRecentSales(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LOG);
        var config = CompanionFeaturesConfig.load(storage);
        var canonical = new CanonicalEventItemRepository(dir.resolve("verified-special-items.json"), LOG,
                new InferredCanonicalStore(storage));
        var auctions = new AuctionObserver(canonical, new DiscoveredSpecialItemRegistry(storage, canonical));
        // The item has no custom name; price, seller and remaining time come from its German lore
        // lines.
        var apple = Stacks.stack("minecraft:golden_apple", null,
                "Preis: 70.000 Coins", "Verkäufer: Bob_1", "Restzeit: 01:00:00", "Klicke zum Kaufen");
        // The seeded sales use the fingerprint the observer computes for this apple, so the
        // captured listing is matched to them.
        String fingerprint = AuctionObserver.normalizedFingerprint(apple);
        long now = System.currentTimeMillis();
        // Three paid sales at 90.000, 100.000 and 95.000 within the last three days form the
        // reference the listing is judged against.
        new JsonMarketRepository(dir, LOG, canonical).save(List.of(), List.of(sale(fingerprint, now - DAY, 90_000),
                sale(fingerprint, now - 2 * DAY, 100_000), sale(fingerprint, now - 3 * DAY, 95_000)), now);
        var market = new MarketService(new JsonMarketRepository(dir, LOG, canonical), config);
        List<PageCaptureTracker.Sighting> pages = new ArrayList<>();
        market.setPageListener(pages::add);
        List<MarketModels.AuctionListing> passedOn = new ArrayList<>();
        market.setListingListener(passedOn::add);

        // The title gives category Essen and page 1 of 3; the arrow item is a page control and
        // must not become a listing.
        Stacks.open("Auktionen > Essen (1/3)", apple, Stacks.stack("minecraft:arrow", "Nächste Seite"));
        market.capture(auctions.capture(Minecraft.getInstance()));

        var listing = market.observations().getFirst();
        assertEquals(1, market.observations().size(), "the page button is no listing");
        assertEquals(70_000L, listing.price());
        assertEquals("Bob_1", listing.seller());
        // A remaining time of 01:00:00 is read as 3.600 seconds.
        assertEquals(3_600, listing.remainingSeconds());
        assertEquals("Essen", listing.itemSnapshot().customMetadata().get("auctionCategory"));
        assertEquals(Set.of(listing.uniqueObservedId()), market.visibleIds());
        assertEquals(List.of(new PageCaptureTracker.Sighting("Essen", 1, 3, pages.getFirst().observedAt(),
                List.of(listing.uniqueObservedId()), true)), pages);

        // Highest reliable sale 100.000: 30 % below, 2 % tax = 2.000, net 28.000; own sales only, so one grade down.
        var deal = market.deals().getFirst();
        assertEquals(100_000, deal.estimatedMarketValue(), 1e-9);
        assertEquals(30.0, deal.percentBelowMarket(), 1e-9);
        assertEquals(28_000, deal.estimatedNetProfit(), 1e-9);
        assertEquals(Confidence.MEDIUM, deal.confidence());
        assertEquals(List.of("Local", "SALES", "WEAK"), List.of(deal.dataSource(), deal.basis(), deal.grade()));
        assertTrue(deal.reasons().contains("Based on your own observations only"));
        assertEquals(30.0, market.lastJudged().discountPercent(), 1e-9);

        // Capturing the same screen again must not repeat the listing, the page report or the
        // deal.
        market.capture(auctions.capture(Minecraft.getInstance()));
        assertEquals(List.of(listing), passedOn, "a listing seen again is not passed on twice");
        assertEquals(1, pages.size(), "an unchanged page is reported once a minute");
        assertEquals(1, market.deals().size());
        // A fresh service on the same folder must find both the captured observation and the three
        // seeded sales.
        var reloaded = new MarketService(new JsonMarketRepository(dir, LOG, canonical), config);
        assertEquals(List.of(listing.uniqueObservedId()), reloaded.observations().stream().map(MarketModels.AuctionListing::uniqueObservedId).toList());
        assertEquals(3, reloaded.completedSales().size());
    }

    @Test
    void overlayReopenedOnTheSameUnchangedAuctionPageIsReadyAgain(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LOG);
        var canonical = new CanonicalEventItemRepository(dir.resolve("verified-special-items.json"), LOG,
                new InferredCanonicalStore(storage));
        var auctions = new AuctionObserver(canonical, new DiscoveredSpecialItemRegistry(storage, canonical));
        var market = new MarketService(new JsonMarketRepository(dir, LOG, canonical), CompanionFeaturesConfig.load(storage));
        var overlay = new AuctionLiveOverlay(auctions, market, LOG, false);
        Minecraft client = Minecraft.getInstance();
        // The overlay needs a player with a connection; Minecraft.getInstance is shared, so the
        // player is cleared in finally for later tests.
        client.player = new LocalPlayer(new ClientPacketListener());
        try {
            Stacks.open("Auktionen > Essen (1/1)", Stacks.stack("minecraft:bread", null,
                    "Preis: 1.000", "Verkäufer: Bob", "Restzeit: 01:00:00", "Klicke zum Kaufen"));
            overlay.open(client);
            assertEquals(AuctionLiveOverlay.State.READY, overlay.state());
            // As on Back from the market browser to the same page: it is processed again, not left loading.
            overlay.open(client);
            assertEquals(AuctionLiveOverlay.State.READY, overlay.state());
            assertEquals(List.of(), client.player.connection.sentCommands, "on an auction screen no /ah is sent");
        } finally {
            client.player = null;
        }
    }

    @Test
    void tooltipAndMenuTextAreRead() {
        // 1 Tag 2 Std 30 min is 86.400 + 7.200 + 1.800 = 95.400 seconds, tagged DAY, and the dots
        // in 1.234.567 are thousands separators.
        assertEquals(new AuctionTooltipParser.Parsed(1_234_567L, 95_400, "Notch", "DAY"), AuctionTooltipParser.parse("Apfel",
                List.of("§7Preis: §61.234.567 Coins", "Verkäufer: Notch", "Restzeit: 1 Tag 2 Std 30 min")));
        // 01:02:03 gives 3.600 + 120 + 3 = 3.723 seconds, tagged EXACT; with no price or seller
        // line those stay null.
        assertEquals(new AuctionTooltipParser.Parsed(null, 3_723, null, "EXACT"), AuctionTooltipParser.parse("Apfel",
                List.of("Verbleibend: 01:02:03")));
        assertEquals(500L, AuctionTooltipParser.parse("Preis: 500", List.of()).price(), "without lines the name is read");
        assertTrue(AuctionTooltipParser.hasPreviewHint(List.of("Rechtsklick zum Ansehen")));
        assertFalse(AuctionTooltipParser.hasPreviewHint(List.of("Klicke hier")));
        // A label with no amount yields null rather than zero.
        assertNull(MarketText.remaining("Restzeit:"));
        assertEquals(new MarketText.Remaining(300, false), MarketText.remaining("Restzeit: 5 Minuten"));

        // A "(page/total)" suffix gives the page numbers, titles without one report 0 of 0, and
        // without a separator the whole title is the category.
        assertEquals(new AuctionMenu.Page(2, 5, "Essen"), AuctionMenu.page("Auktionen > Essen (2/5)"));
        assertEquals(new AuctionMenu.Page(0, 0, "Blöcke"), AuctionMenu.page("Auktionen | Blöcke"));
        assertEquals(new AuctionMenu.Page(0, 0, "Alle Auktionen"), AuctionMenu.page("Alle Auktionen"));
        // Controls are recognised from the name and lore, and the lore may be null or empty.
        assertEquals(AuctionMenu.Control.NEXT, AuctionMenu.control("§aNächste Seite", null));
        assertEquals(AuctionMenu.Control.PREVIOUS, AuctionMenu.control("Zurück", List.of()));
        assertEquals(AuctionMenu.Control.CATEGORY, AuctionMenu.control("Essen 12 Auktionen", List.of("Alle Items dieser Kategorie")));
        assertEquals(AuctionMenu.Control.ALL, AuctionMenu.control("Alle Auktionen", List.of("Zeigt alle Auktionen")));
        assertEquals(AuctionMenu.Control.REFRESH, AuctionMenu.control("Aktualisieren", null));
        assertEquals(AuctionMenu.Control.NONE, AuctionMenu.control("Diamant", null));
        assertTrue(AuctionMenu.isAuctionTitle("Auktionen (3/9)"));
        // A title that merely begins with the auction word is not taken as an auction screen.
        assertFalse(AuctionMenu.isAuctionTitle("Auktionshaus-Regeln"));
    }

    @Test
    void dealNeedsEnoughDiscountAndProfitOnTheBestReliableBasis() {
        var config = new CompanionFeaturesConfig();
        var normal = listing(65_000L, 1, MarketModels.Classification.NORMAL_ITEM, null, null);
        var asking = new Reference(Kind.ASKING, Origin.GLOBAL_FRESH, 100_000, Confidence.HIGH, 20);
        // Against asking prices 65.000 is 35 % below 100.000, enough for the 30 % threshold this
        // basis needs.
        var deal = DealDetector.judge(normal, List.of(asking), LiquidityModel.Liquidity.UNKNOWN, config).orElseThrow();
        assertEquals(List.of("Global", "ASKING", "GOOD"), List.of(deal.dataSource(), deal.basis(), deal.grade()));
        assertEquals("Deutlich unter dem Median der Angebotspreise", deal.reasons().getFirst());
        assertTrue(DealDetector.judge(listing(75_000L, 1, MarketModels.Classification.NORMAL_ITEM, null, null), List.of(asking),
                LiquidityModel.Liquidity.UNKNOWN, config).isEmpty(), "asking prices need 30 %, 25 % is not enough");

        var sales = new Reference(Kind.SALES, Origin.LOCAL, 90_000, Confidence.MEDIUM, 3);
        // With both references the sales basis is chosen even though its value is the lower one.
        assertEquals("SALES", DealDetector.judge(normal, List.of(asking, sales), LiquidityModel.Liquidity.UNKNOWN, config)
                .orElseThrow().basis(), "reliable sales come before asking prices");
        // The sales basis is per item: 4 × 90.000 = 360.000 against the 200.000 asked for the
        // stack.
        var stack = DealDetector.judge(listing(200_000L, 4, MarketModels.Classification.NORMAL_ITEM, null, null), List.of(sales),
                LiquidityModel.Liquidity.UNKNOWN, config).orElseThrow();
        assertEquals(360_000, stack.estimatedMarketValue(), 1e-9, "the basis is per item");
        // 89.000 against 90.000 is only about 1 % below, failing both the discount and the profit
        // check.
        assertTrue(DealDetector.judge(listing(89_000L, 1, MarketModels.Classification.NORMAL_ITEM, null, null), List.of(sales),
                LiquidityModel.Liquidity.UNKNOWN, config).isEmpty(), "too little discount and profit");

        var fresh = new Reference(Kind.SALES, Origin.GLOBAL_FRESH, 100_000, Confidence.HIGH, 10);
        // Same price and basis in both calls; only liquidity moves the grade between STRONG and
        // GOOD.
        assertEquals("STRONG", DealDetector.judge(normal, List.of(fresh), LiquidityModel.Liquidity.HIGH, config).orElseThrow().grade());
        assertEquals("GOOD", DealDetector.judge(normal, List.of(fresh), LiquidityModel.Liquidity.LOW, config).orElseThrow().grade());
    }

    @Test
    void dealIsDroppedForUnreliableBasesAndUnclearItems() {
        var config = new CompanionFeaturesConfig();
        var normal = listing(50_000L, 1, MarketModels.Classification.NORMAL_ITEM, null, null);
        // MEDIUM-confidence sales data from two sales fails the default minimum confidence.
        var thin = new Reference(Kind.SALES, Origin.GLOBAL_FRESH, 100_000, Confidence.MEDIUM, 2);
        assertTrue(DealDetector.judge(normal, List.of(thin), LiquidityModel.Liquidity.UNKNOWN, config).isEmpty());
        config.minimumConfidence = CompanionFeaturesConfig.Confidence.LOW;
        assertEquals("WEAK", DealDetector.judge(normal, List.of(thin), LiquidityModel.Liquidity.UNKNOWN, config).orElseThrow().grade(),
                "a LOW minimum allows thin data, but never above WEAK");

        var good = List.of(new Reference(Kind.SALES, Origin.GLOBAL_FRESH, 100_000, Confidence.HIGH, 10));
        var unknownCondition = new MarketModels.EventItemSnapshot("event:blade", MarketModels.Condition.UNKNOWN, Map.of(), List.of(), Confidence.LOW);
        assertTrue(DealDetector.judge(listing(50_000L, 1, MarketModels.Classification.EVENT_ITEM, unknownCondition, null), good,
                LiquidityModel.Liquidity.UNKNOWN, config).isEmpty(), "condition of an eligible event item unknown");
        // The only content entry has a percentage but no amount, so the crate contents count as
        // only partly known.
        var partial = new MarketModels.StorageCrateSnapshot("Kiste", null, List.of(
                new MarketModels.StorageContentEntry("Gold", "gold", null, 50.0, null, null, null)), null, null, Confidence.LOW, "STORAGE|a", "b");
        assertTrue(DealDetector.judge(listing(50_000L, 1, MarketModels.Classification.STORAGE_CRATE, null, partial), good,
                LiquidityModel.Liquidity.UNKNOWN, config).isEmpty(), "crate contents only partly known");
        // Unknown special items and listings without a price are refused as well.
        assertTrue(DealDetector.judge(listing(50_000L, 1, MarketModels.Classification.UNKNOWN_SPECIAL_ITEM, null, null), good,
                LiquidityModel.Liquidity.UNKNOWN, config).isEmpty());
        assertTrue(DealDetector.judge(listing(null, 1, MarketModels.Classification.NORMAL_ITEM, null, null), good,
                LiquidityModel.Liquidity.UNKNOWN, config).isEmpty());
    }

    @Test
    void saleStatisticsWidenTheWindowAndSetOutliersApart() {
        long now = 100 * DAY;
        // Only two fp sales fall inside the 7-day window: the 20-day-old one is outside, the
        // "other" sale has another fingerprint and the future sale is left out; widening to 30
        // days takes in the third.
        var widened = CompletedSaleStatistics.calculate("fp", List.of(sale("fp", now - DAY, 100), sale("fp", now - 2 * DAY, 120),
                sale("fp", now - 20 * DAY, 110), sale("other", now - DAY, 5), sale("fp", now + DAY, 999)), now, 7);
        assertEquals(List.of(3, 30), List.of(widened.completedSaleCount(), widened.timeWindowDays()));
        assertEquals(Confidence.MEDIUM, widened.confidence());
        assertEquals(120.0, widened.highestRecentSalePerItem());

        // The median is 100 and 1.000 exceeds 3 × 100 with three lower sales, so it is excluded
        // and the highest counted sale stays 100.
        var extreme = CompletedSaleStatistics.calculate("fp", List.of(sale("fp", now - DAY, 100), sale("fp", now - DAY, 100),
                sale("fp", now - DAY, 100), sale("fp", now - DAY, 1_000)), now, 7);
        assertEquals(100.0, extreme.highestRecentSalePerItem(), "more than three times the median with three lower sales is excluded");
        assertEquals(MarketModels.SaleStatus.EXCLUDED_FROM_MARKET_VALUE, extreme.assessments().getLast().status());
        assertEquals(Confidence.MEDIUM, extreme.confidence());

        // 400 exceeds 3 × 110 = 330, but with only two lower sales it is kept and only lowers
        // confidence to LOW.
        var rare = CompletedSaleStatistics.calculate("fp", List.of(sale("fp", now - DAY, 100), sale("fp", now - DAY, 110),
                sale("fp", now - DAY, 400)), now, 7);
        assertEquals(400.0, rare.highestRecentSalePerItem(), "a possible outlier stays in");
        assertEquals(Confidence.LOW, rare.confidence(), "but makes the figures unreliable");
    }

    @Test
    void askingStatisticsCountOnlyMatchingVisibleAndOpenListings() {
        long now = 100 * DAY;
        // Of five listings, d has another fingerprint and e lies in the future, leaving a, b and c
        // as samples; a and b are in the visible set, and only a is still open because b expired
        // just before now.
        var stats = MarketStatistics.calculate("fp", List.of(observed("a", "fp", 100, now - DAY, null),
                observed("b", "fp", 200, now - DAY, now - 1), observed("c", "fp", 300, now - 2 * DAY, null),
                observed("d", "other", 1, now - DAY, null), observed("e", "fp", 5, now + DAY, null)), Set.of("a", "b"), now);
        assertEquals(List.of(3, 2, 1), List.of(stats.sampleCount(), stats.currentObservedListings(), stats.availableSupply()));
        // The median of 100, 200 and 300 is 200, and the quartiles interpolate to 150 and 250.
        assertEquals(List.of(200.0, 150.0, 250.0, 100.0, 300.0, 100.0),
                List.of(stats.medianPrice(), stats.p25(), stats.p75(), stats.low(), stats.high(), stats.currentLowest()));
        assertEquals(150.0, stats.rolling24hMedian(), "a and b are a day old, c two days");
        // Quantiles interpolate between sorted values at position q × (n − 1): for 0.5 that is
        // 1.5, so 20 + 0.5 × 20 = 30; for 0.25 it is 0.75, so 10 + 0.75 × 10 = 17.5.
        assertEquals(30.0, MarketStatistics.quantile(List.of(10.0, 20.0, 40.0, 80.0), 0.5));
        assertEquals(17.5, MarketStatistics.quantile(List.of(10.0, 20.0, 40.0, 80.0), 0.25));

        // Starting from this HIGH case, smaller counts of 12 give MEDIUM, while a second count of
        // 4, a spread of 80 to 150 or the weak-parse flag each give LOW.
        assertEquals(Confidence.HIGH, MarketStatistics.askingConfidence(60, 60, 90, 100, 110, false));
        assertEquals(Confidence.MEDIUM, MarketStatistics.askingConfidence(12, 12, 90, 100, 110, false));
        assertEquals(Confidence.LOW, MarketStatistics.askingConfidence(60, 4, 90, 100, 110, false), "stale");
        assertEquals(Confidence.LOW, MarketStatistics.askingConfidence(60, 60, 80, 100, 150, false), "wide");
        assertEquals(Confidence.LOW, MarketStatistics.askingConfidence(60, 60, 90, 100, 110, true), "weakly parsed");
    }

    @Test
    void storageCrateContentsAreReadUpToTheBlankLine() {
        // The blank line ends the contents, so "Diamant: 3" is not read; the 12,5% entry becomes
        // an estimated 125 from the 1.000 capacity.
        var crate = StorageCrateParser.parse("§6Lagerkiste", List.of("Lagerkiste", "Kapazität: 1.000", "Inhalt:",
                "- Eisenbarren: 250", "• Gold Block: 12,5%", "", "Diamant: 3", "Klicke zum Kaufen"));
        assertEquals(1_000L, crate.capacity());
        assertEquals(List.of(new MarketModels.StorageContentEntry("Eisenbarren", "eisenbarren", 250L, null, 250L, null, null),
                new MarketModels.StorageContentEntry("Gold Block", "gold_block", null, 12.5, 125L, null, null)), crate.contents());
        assertNull(crate.exactTotalStored());
        // Fill level is (250 + 125) / 1.000 = 0.375, and the exact total stays null because one
        // amount is only an estimate.
        assertEquals(0.375, crate.fillLevel());
        assertEquals(Confidence.MEDIUM, crate.parsingConfidence());
        assertTrue(crate.crateFingerprint().startsWith("STORAGE|"));

        var exact = StorageCrateParser.parse("Storage Crate", List.of("Capacity: 100", "Contents:", "Iron: 10", "Gold: 5"));
        // With every amount exact the total is 10 + 5 = 15 and confidence is HIGH.
        assertEquals(15L, exact.exactTotalStored());
        assertEquals(Confidence.HIGH, exact.parsingConfidence());
        var noCapacity = StorageCrateParser.parse("Kiste", List.of("Inhalt:", "Iron: 10%"));
        // Without a capacity a percentage cannot be turned into an amount, so the estimate stays
        // null and confidence drops to LOW.
        assertNull(noCapacity.contents().getFirst().estimatedAmount());
        assertEquals(Confidence.LOW, noCapacity.parsingConfidence());
        // Changing a single amount, 10 to 11, changes the contents fingerprint.
        assertNotEquals(exact.contentsFingerprint(), StorageCrateParser.parse("Storage Crate",
                List.of("Capacity: 100", "Contents:", "Iron: 11", "Gold: 5")).contentsFingerprint());
        // A title that names no crate gives null even with a contents section.
        assertNull(StorageCrateParser.parse("Diamant", List.of("Inhalt:", "Iron: 10")));
    }

    private static MarketModels.CompletedSale sale(String fingerprint, long soldAt, long price) {
        // The id joins fingerprint, time and price, so each seeded sale gets a distinct id.
        return new MarketModels.CompletedSale(fingerprint + soldAt + price, fingerprint, "minecraft:golden_apple", soldAt, price, 1,
                "USER_CONFIRMED_PAID_PRICE");
    }

    private static MarketModels.AuctionListing observed(String id, String fingerprint, long price, long at, Long expiresAt) {
        var item = new MarketModels.ItemSnapshot("minecraft:stone", "Stein", "Stein", 1, "", Map.of(), Map.of(), List.of(), null,
                MarketModels.Classification.NORMAL_ITEM, fingerprint, null, null);
        // A null expiresAt is counted as still open in the asking-statistics test.
        return new MarketModels.AuctionListing(id, at, "Bob", price, expiresAt, null, 1, item, "Auktionen", List.of(), id);
    }

    private static MarketModels.AuctionListing listing(Long price, int quantity, MarketModels.Classification kind,
            MarketModels.EventItemSnapshot event, MarketModels.StorageCrateSnapshot crate) {
        var item = new MarketModels.ItemSnapshot("minecraft:diamond_sword", "Klinge", "Klinge", quantity, "", Map.of(), Map.of(),
                List.of(), null, kind, "fp", event, crate);
        // Fingerprint fp and seller Bob are fixed; only price, quantity, kind and the event or
        // crate snapshot vary between deal cases.
        return new MarketModels.AuctionListing("listing-1", 0L, "Bob", price, null, null, quantity, item, "Auktionen", List.of(), "x");
    }
}
