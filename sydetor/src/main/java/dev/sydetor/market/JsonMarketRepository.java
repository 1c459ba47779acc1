/*
 * Keeps the local market history in market-history.json inside the data folder: every observed
 * auction listing and every completed sale, written through JsonStorage (temporary file plus
 * backup). Listings older than 90 days are dropped on save, matching the longest history window.
 */
package dev.sydetor.market;

import com.google.gson.reflect.TypeToken;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.special.CanonicalEventItemRepository;
import org.slf4j.Logger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class JsonMarketRepository {
    private static final String FILE = "market-history.json";
    private static final long KEEP_MILLIS = 90L * 86_400_000L;

    /** The stored form; either list may be null in an older file. */
    public record Data(List<MarketModels.AuctionListing> observations, List<MarketModels.CompletedSale> sales) {}

    private final JsonStorage storage;

    public JsonMarketRepository(Path dataDir, Logger logger, CanonicalEventItemRepository canonicalEvents) {
        // The canonical repository is taken for the constructor form the client uses; snapshots are
        // stored as judged at capture time.
        this.storage = new JsonStorage(dataDir, logger);
    }

    public Data load() {
        Data data = storage.load(FILE, new TypeToken<Data>() {}.getType(), () -> new Data(List.of(), List.of()));
        return new Data(new ArrayList<>(data.observations() == null ? List.of() : data.observations()),
                new ArrayList<>(data.sales() == null ? List.of() : data.sales()));
    }

    public void save(List<MarketModels.AuctionListing> observations, List<MarketModels.CompletedSale> sales, long now) {
        storage.save(FILE, storage.encode(new Data(
                observations.stream().filter(listing -> now - listing.observedAt() <= KEEP_MILLIS).toList(), sales)));
    }

}
