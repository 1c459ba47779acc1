/*
 * Tests watchlist notices. WatchRule.matches checks rule kind, item id, a clean-only flag, a
 * per-item price limit and a minimum discount. WatchlistService checks stored rules against each
 * listing, passes matching ones as text to a notice consumer, and suppresses repeats within a
 * cooldown. The first test runs a captured auction page through MarketService, whose listing
 * listener forwards each listing to the watchlist with its discount. The second calls rules and
 * the service directly, including the notify switch.
 */
package dev.sydetor.watch;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.Stacks;
import dev.sydetor.core.CompanionFeaturesConfig;
import dev.sydetor.market.AuctionObserver;
import dev.sydetor.market.JsonMarketRepository;
import dev.sydetor.market.MarketInsight;
import dev.sydetor.market.MarketModels;
import dev.sydetor.market.MarketService;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.InferredCanonicalStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WatchlistNoticeTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");

    @Test
    void listingAtOrBelowARuleGivesOneChatNotice(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LOG);
        var config = CompanionFeaturesConfig.load(storage);
        var canonical = new CanonicalEventItemRepository(dir.resolve("verified-special-items.json"), LOG, new InferredCanonicalStore(storage));
        var market = new MarketService(new JsonMarketRepository(dir, LOG, canonical), config);
        var store = new WatchlistStore(storage);
        // put reports a new rule; this one allows golden apples up to 80.000.
        assertTrue(store.put(WatchRule.create(WatchRule.Kind.ITEM, "minecraft:golden_apple", "Goldapfel", 80_000L, null, false, 1L)));
        // Saved here because the service below reads the rule through its own WatchlistStore over
        // the same storage.
        store.saveIfDirty();
        List<String> notices = new ArrayList<>();
        var watchlist = new WatchlistService(new WatchlistStore(storage), config, () -> null, notices::add);
        // As the client wires it: each new listing goes to the watchlist with its positive discount or null.
        market.setListingListener(listing -> {
            // lastJudged is read inside the listener, so it belongs to the listing just passed in;
            // zero or negative discounts become null.
            MarketInsight insight = market.lastJudged();
            watchlist.onListing(listing, insight != null && insight.discountPercent() != null
                    && insight.discountPercent() > 0 ? insight.discountPercent() : null);
        });

        Stacks.open("Auktionen > Essen (1/1)",
                Stacks.stack("minecraft:golden_apple", null, "Preis: 90.000", "Verkäufer: Alex", "Klicke zum Kaufen"),
                Stacks.stack("minecraft:golden_apple", null, "Preis: 70.000", "Verkäufer: Bob_1", "Klicke zum Kaufen"),
                Stacks.stack("minecraft:golden_apple", null, "Preis: 60.000", "Verkäufer: Cara", "Klicke zum Kaufen"));
        market.capture(new AuctionObserver(canonical).capture(Minecraft.getInstance()));

        // 90.000 is above the rule; 60.000 falls inside the cooldown of the notice for 70.000.
        assertEquals(List.of("Watchlist: Goldapfel for 70.000 from Bob_1"), notices);
    }

    @Test
    void ruleChecksScopeConditionAndEveryLimitThatIsSet(@TempDir Path dir) {
        // Four items at 100 give 25 per item, which is what the price limit is compared against.
        var clean = event(MarketModels.Condition.CLEAN, 100L, 4);
        var unclean = event(MarketModels.Condition.UNCLEAN, 100L, 1);
        // The true flag limits the rule to clean copies.
        var special = WatchRule.create(WatchRule.Kind.SPECIAL_ITEM, "event:blade", null, 30L, null, true, 1L);
        assertTrue(special.matches(clean, null), "25 per item is below 30");
        assertFalse(special.matches(unclean, null), "clean only");
        var item = WatchRule.create(WatchRule.Kind.ITEM, "minecraft:diamond_sword", null, 1_000L, null, false, 1L);
        assertFalse(item.matches(clean, null), "an item rule leaves special items alone");

        // Price limit 200 and a minimum discount of 20%: 25% passes, 15% does not.
        var discount = WatchRule.create(WatchRule.Kind.SPECIAL_ITEM, "event:blade", null, 200L, 20, false, 1L);
        assertTrue(discount.matches(unclean, 25.0));
        assertFalse(discount.matches(unclean, 15.0));
        assertFalse(discount.matches(unclean, null), "a discount limit needs a known discount");
        // With no price and no discount limit the rule is invalid and matches nothing, even at
        // 90%.
        var noLimit = WatchRule.create(WatchRule.Kind.SPECIAL_ITEM, "event:blade", null, null, null, false, 1L);
        assertFalse(noLimit.valid());
        assertFalse(noLimit.matches(unclean, 90.0));

        var config = new CompanionFeaturesConfig();
        var store = new WatchlistStore(new JsonStorage(dir, LOG));
        store.put(special);
        List<String> notices = new ArrayList<>();
        var service = new WatchlistService(store, config, () -> null, notices::add);
        // The service reads this field on each listing, so switching it takes effect at once.
        config.notifyWatchlist = false;
        service.onListing(clean, null);
        assertTrue(notices.isEmpty(), "notices switched off");
        config.notifyWatchlist = true;
        // The discount 12.6 shows as 13%, and the identical second listing adds no notice.
        service.onListing(clean, 12.6);
        service.onListing(clean, 12.6);
        assertEquals(List.of("Watchlist: event:blade for 100 (4x), 13% below market from Bob"), notices);
    }

    /**
     * Builds an event-blade listing from seller Bob, with its id taken from the condition and its
     * quantity also set on the item.
     */
    private static MarketModels.AuctionListing event(MarketModels.Condition condition, long price, int quantity) {
        var event = new MarketModels.EventItemSnapshot("event:blade", condition, Map.of(), List.of(), MarketModels.Confidence.HIGH);
        var item = new MarketModels.ItemSnapshot("minecraft:diamond_sword", "Klinge", "Klinge", quantity, "", Map.of(), Map.of(),
                List.of(), null, MarketModels.Classification.EVENT_ITEM, "fp", event, null);
        return new MarketModels.AuctionListing("id-" + condition, 0L, "Bob", price, null, null, quantity, item, "Auktionen", List.of(), "x");
    }
}
