/*
 * Reads the auction facts of one listing from its tooltip lines: the labelled price and remaining
 * time through MarketText, and the seller from a "Verkäufer:" line. hasPreviewHint tells listing
 * slots apart from menu buttons by the click hint the server adds to listing lore, and
 * observationId hashes every visible fact of a listing into one stable id.
 */
package dev.sydetor.market;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuctionTooltipParser {
    /** Parsed listing facts; each is null when its line is missing. remainingPrecision is a ListingLifecycle.Precision name. */
    public record Parsed(Long price, Integer remainingSeconds, String seller, String remainingPrecision) {}

    private static final Pattern SELLER = Pattern.compile("(?iu)\\b(?:verkäufer|verkaufer|anbieter|seller)\\s*[:：-]\\s*([A-Za-z0-9_]{1,16})");
    private static final Pattern HINT = Pattern.compile("(?iu)\\b(?:klicke?|linksklick|rechtsklick|click)\\b.*\\b(?:kaufen|ansehen|vorschau|details|buy|view|preview)\\b");

    private AuctionTooltipParser() {}

    /** The first line carrying each fact wins; the name is read too, in case it carries the price. */
    public static Parsed parse(String name, List<String> lines) {
        Long price = null; MarketText.Remaining remaining = null; String seller = null;
        for (String line : lines.isEmpty() ? List.of(name == null ? "" : name) : lines) {
            if (price == null) { var value = MarketText.price(line); if (value.isPresent()) price = value.getAsLong(); }
            if (remaining == null) remaining = MarketText.remaining(line);
            if (seller == null) { Matcher match = SELLER.matcher(MarketText.plain(line)); if (match.find()) seller = match.group(1); }
        }
        return new Parsed(price, remaining == null ? null : remaining.seconds(), seller,
                remaining == null ? null : (remaining.exact() ? ListingLifecycle.Precision.EXACT : ListingLifecycle.Precision.DAY).name());
    }

    public static boolean hasPreviewHint(List<String> lore) {
        return lore.stream().anyMatch(line -> HINT.matcher(MarketText.plain(line)).find());
    }

    /**
     * Remaining-time lines change every second, so they are left out; the same listing seen again
     * on the same page and slot keeps its id.
     */
    public static String observationId(String title, int slot, String itemId, String name, int quantity,
            String fingerprint, long price, String seller, List<String> tooltipLines) {
        String lines = String.join("\n", tooltipLines.stream().filter(line -> MarketText.remaining(line) == null).toList());
        return Fingerprint.hash(AuctionMenu.page(title).category() + "|" + slot + "|" + itemId + "|" + MarketText.plain(name)
                + "|" + quantity + "|" + fingerprint + "|" + price + "|" + seller + "|" + lines);
    }
}
