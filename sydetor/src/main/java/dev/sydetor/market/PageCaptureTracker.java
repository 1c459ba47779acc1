/*
 * Remembers the last listing refs seen on each auction page (category and page number) and reports
 * a Sighting whenever a page shows different refs or completeness than before, or when the same
 * content was last reported more than a minute ago. MarketService hands each sighting to its page
 * listener, which queues it for the backend.
 */
package dev.sydetor.market;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class PageCaptureTracker {
    /** One observed auction page with the ids of the listings on it. */
    public record Sighting(String category, int page, int totalPages, long observedAt, List<String> refs, boolean complete) {}

    private static final long REPEAT_MILLIS = 60_000L;
    private final Map<String, Sighting> last = new HashMap<>();

    public Optional<Sighting> observe(AuctionObserver.PageInfo info, long now) {
        if (info == null) return Optional.empty();
        String key = info.category() + "|" + info.page();
        Sighting previous = last.get(key);
        if (previous != null && previous.refs().equals(info.listingRefs()) && previous.complete() == info.complete()
                && now - previous.observedAt() < REPEAT_MILLIS) return Optional.empty();
        Sighting sighting = new Sighting(info.category(), info.page(), info.totalPages(), now, List.copyOf(info.listingRefs()), info.complete());
        last.put(key, sighting);
        return Optional.of(sighting);
    }

    public void clear() { last.clear(); }
}
