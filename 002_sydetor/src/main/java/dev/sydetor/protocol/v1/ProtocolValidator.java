/*
 * Checks incoming protocol v1 payloads (page captures, listing observations, items, variant
 * evidence, completed sales and reports) field by field, returning the name of the first failing
 * field, or a short reason, and an empty Optional when everything passes. Each entry point stops
 * at its first failure, so the order of its checks decides which message the caller sees. The
 * shared helpers item, enchantments, timestamp and text are reused across entry points. Timestamps
 * are in milliseconds and are judged against a caller-supplied now.
 */
package dev.sydetor.protocol.v1;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public final class ProtocolValidator {
    public static final Set<String> CLASSIFICATIONS = Set.of("NORMAL_ITEM", "SPECIAL_ITEM", "EVENT_ITEM", "STORAGE_CRATE", "UNKNOWN_SPECIAL_ITEM");
    public static final Set<String> EVIDENCE_SOURCES = Set.of("INVENTORY", "CONTAINER");
    public static final Set<String> SALE_SOURCES = Set.of("USER_CONFIRMED_PAID_PRICE");
    public static final Set<String> PARSING_CONFIDENCE = Set.of("LOW", "MEDIUM", "HIGH");
    /**
     * Lowercase namespace:path form; for example "minecraft:diamond_sword" matches, while
     * "Minecraft:Sword" or a value with no colon does not.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,96}");
    private static final Pattern SPECIAL_ID = Pattern.compile("[A-Za-z0-9_.:/-]{1,160}");
    /**
     * Allows 8 to 64 characters, including ':' and '|', so composite keys fit.
     */
    private static final Pattern OBSERVATION_ID = Pattern.compile("[A-Za-z0-9_.:|-]{8,64}");
    /**
     * A STORAGE| or UNKNOWN| prefix followed by 1 to 300 characters; \p{L} and \p{N} accept
     * letters and digits from any script.
     */
    private static final Pattern CLIENT_FINGERPRINT = Pattern.compile("(STORAGE|UNKNOWN)\\|[\\p{L}\\p{N}_=|:.%?-]{1,300}");
    public static final Set<String> PRECISIONS = Set.of("EXACT", "DAY");

    private ProtocolValidator() {}

    /**
     * category is the only required text here and must also be non-blank; refs may be null, but if
     * present it holds at most 100 entries and each must be a non-null observation id.
     */
    public static Optional<String> pageCapture(ProtocolV1.PageCaptureDto c, long now) {
        if (c == null) return Optional.of("missing page capture");
        if (c.category() == null || c.category().isBlank() || !text(c.category(), ProtocolLimits.MAX_TEXT_LENGTH)) return Optional.of("category");
        if (c.page() < 1 || c.page() > ProtocolLimits.MAX_PAGE) return Optional.of("page");
        // Zero is accepted for totalPages, while page must be at least 1.
        if (c.totalPages() < 0 || c.totalPages() > ProtocolLimits.MAX_PAGE) return Optional.of("totalPages");
        if (c.listingCount() < 0 || c.listingCount() > ProtocolLimits.MAX_LISTINGS_PER_PAGE) return Optional.of("listingCount");
        if (c.refs() != null) {
            if (c.refs().size() > ProtocolLimits.MAX_LISTINGS_PER_PAGE) return Optional.of("refs");
            for (String ref : c.refs()) if (ref == null || !OBSERVATION_ID.matcher(ref).matches()) return Optional.of("refs");
        }
        // The timestamp is checked last, so its message appears only once every other field has
        // passed.
        return timestamp(c.observedAt(), now);
    }

    public static Optional<String> observation(ProtocolV1.ListingObservationDto o, long now) {
        if (o == null) return Optional.of("missing observation");
        if (o.observationId() == null || !OBSERVATION_ID.matcher(o.observationId()).matches()) return Optional.of("observationId");
        Optional<String> time = timestamp(o.observedAt(), now);
        if (time.isPresent()) return time;
        // Prices run from 1 to 10^18, which still fits in a long.
        if (o.price() <= 0 || o.price() > ProtocolLimits.MAX_PRICE) return Optional.of("price");
        if (o.quantity() < 1 || o.quantity() > ProtocolLimits.MAX_QUANTITY) return Optional.of("quantity");
        if (o.remainingSeconds() != null
                && (o.remainingSeconds() < 0 || o.remainingSeconds() > ProtocolLimits.MAX_REMAINING_SECONDS)) return Optional.of("remainingSeconds");
        // Unlike pageCapture, a page of 0 is accepted here, and null skips the check.
        if (o.page() != null && (o.page() < 0 || o.page() > ProtocolLimits.MAX_PAGE)) return Optional.of("page");
        if (!text(o.category(), ProtocolLimits.MAX_TEXT_LENGTH)) return Optional.of("category");
        if (o.remainingPrecision() != null && !PRECISIONS.contains(o.remainingPrecision())) return Optional.of("remainingPrecision");
        if (o.listingRef() != null && !OBSERVATION_ID.matcher(o.listingRef()).matches()) return Optional.of("listingRef");
        // category and seller may be null, because text accepts null.
        if (!text(o.seller(), ProtocolLimits.MAX_SELLER_LENGTH)) return Optional.of("seller");
        return item(o.item());
    }

    /**
     * classification must be one of CLASSIFICATIONS, and it then controls which id fields are
     * required.
     */
    public static Optional<String> item(ProtocolV1.ItemDto item) {
        if (item == null) return Optional.of("item");
        if (item.itemId() == null || !RESOURCE_ID.matcher(item.itemId()).matches()) return Optional.of("itemId");
        if (!text(item.displayName(), ProtocolLimits.MAX_TEXT_LENGTH)) return Optional.of("displayName");
        if (item.classification() == null || !CLASSIFICATIONS.contains(item.classification())) return Optional.of("classification");
        if (item.parsingConfidence() != null && !PARSING_CONFIDENCE.contains(item.parsingConfidence()))
            return Optional.of("parsingConfidence");
        // A null enchantment map fails here, so every item must carry a map, even an empty one.
        Optional<String> enchantments = enchantments(item.enchantments());
        if (enchantments.isPresent()) return enchantments;
        boolean special = item.classification().equals("SPECIAL_ITEM") || item.classification().equals("EVENT_ITEM");
        // SPECIAL_ITEM and EVENT_ITEM must carry a specialItemId and every other classification
        // must not; for example, a NORMAL_ITEM with a specialItemId fails as "specialItemId".
        if (special != (item.specialItemId() != null)) return Optional.of("specialItemId");
        if (special && !SPECIAL_ID.matcher(item.specialItemId()).matches()) return Optional.of("specialItemId");
        // Only STORAGE_CRATE and UNKNOWN_SPECIAL_ITEM check the fingerprint, and the length cap is
        // tested before the regex runs.
        boolean needsClientKey = item.classification().equals("STORAGE_CRATE") || item.classification().equals("UNKNOWN_SPECIAL_ITEM");
        if (needsClientKey && (item.clientFingerprint() == null || item.clientFingerprint().length() > ProtocolLimits.MAX_FINGERPRINT_LENGTH
                || !CLIENT_FINGERPRINT.matcher(item.clientFingerprint()).matches())) return Optional.of("clientFingerprint");
        return Optional.empty();
    }

    public static Optional<String> evidence(ProtocolV1.VariantEvidenceDto e, long now) {
        if (e == null) return Optional.of("missing evidence");
        if (e.specialItemId() == null || !SPECIAL_ID.matcher(e.specialItemId()).matches())
            return Optional.of("specialItemId");
        if (e.baseItem() == null || !RESOURCE_ID.matcher(e.baseItem()).matches()) return Optional.of("baseItem");
        if (e.source() == null || !EVIDENCE_SOURCES.contains(e.source())) return Optional.of("source");
        Optional<String> time = timestamp(e.observedAt(), now);
        // The enchantment map is checked only after the timestamp passes.
        return time.isPresent() ? time : enchantments(e.enchantments());
    }

    public static Optional<String> sale(ProtocolV1.CompletedSaleDto s, long now) {
        if (s == null) return Optional.of("missing sale");
        // clientSaleId is free text: non-blank and at most 200 characters, with no pattern.
        if (s.clientSaleId() == null || s.clientSaleId().isBlank() || s.clientSaleId().length() > 200)
            return Optional.of("clientSaleId");
        if (s.observationId() != null && !OBSERVATION_ID.matcher(s.observationId()).matches())
            return Optional.of("observationId");
        Optional<String> time = timestamp(s.soldAt(), now);
        if (time.isPresent()) return time;
        if (s.paidPrice() <= 0 || s.paidPrice() > ProtocolLimits.MAX_PRICE) return Optional.of("paidPrice");
        if (s.quantity() < 1 || s.quantity() > ProtocolLimits.MAX_QUANTITY) return Optional.of("quantity");
        if (s.source() == null || !SALE_SOURCES.contains(s.source())) return Optional.of("source");
        return item(s.item());
    }

    public static final Set<String> CONDITIONS = Set.of("CLEAN", "UNCLEAN", "BUGGED", "UNKNOWN", "UNKNOWN_VARIANT");
    public static final Set<String> CANONICAL_SOURCES =
            Set.of("LOCAL_VERIFIED", "REMOTE_VERIFIED", "SERVER_INFERRED", "LOCAL_INFERRED", "NONE");

    /**
     * Unlike the other entry points, report takes no clock and checks no timestamp.
     */
    public static Optional<String> report(ProtocolV1.ReportRequest r) {
        if (r == null) return Optional.of("missing report");
        if (r.specialItemId() == null || !SPECIAL_ID.matcher(r.specialItemId()).matches())
            return Optional.of("specialItemId");
        if (r.baseItem() == null || !RESOURCE_ID.matcher(r.baseItem()).matches())
            return Optional.of("baseItem");
        // ReportReason.parse needs an exact constant name, so "other" fails while "OTHER" passes.
        if (ReportReason.parse(r.reason()) == null) return Optional.of("reason");
        if (r.clientCondition() == null || !CONDITIONS.contains(r.clientCondition()))
            return Optional.of("clientCondition");
        // canonicalSource is optional, but clientCondition is required.
        if (r.canonicalSource() != null && !CANONICAL_SOURCES.contains(r.canonicalSource()))
            return Optional.of("canonicalSource");
        if (r.canonicalRevision() < 0 || r.canonicalRevision() > 1_000_000_000_000_000L)
            return Optional.of("canonicalRevision");
        if (!note(r.note())) return Optional.of("note");
        return enchantments(r.enchantments());
    }

    /**
     * Both caps apply: 280 emoji of two UTF-16 units each total 560 units and pass, but a 281st
     * code point fails.
     */
    public static boolean note(String note) {
        return note == null || (note.codePointCount(0, note.length()) <= ProtocolLimits.MAX_REPORT_NOTE_LENGTH && note.length() <= ProtocolLimits.MAX_REPORT_NOTE_LENGTH * 2
                && note.codePoints().noneMatch(Character::isISOControl));
    }

    /**
     * Up to 32 entries, each with a namespace:path id and a level from 1 to 255; an empty map
     * passes.
     */
    public static Optional<String> enchantments(Map<String, Integer> enchantments) {
        if (enchantments == null) return Optional.of("enchantments");
        if (enchantments.size() > ProtocolLimits.MAX_ENCHANTMENTS) return Optional.of("enchantments");
        for (var entry : enchantments.entrySet()) {
            if (entry.getKey() == null || !RESOURCE_ID.matcher(entry.getKey()).matches())
                return Optional.of("enchantment id");
            if (entry.getValue() == null || entry.getValue() < 1 || entry.getValue() > ProtocolLimits.MAX_ENCHANTMENT_LEVEL)
                return Optional.of("enchantment level");
        }
        return Optional.empty();
    }

    public static boolean specialItemId(String id) {
        return id != null && SPECIAL_ID.matcher(id).matches();
    }

    public static boolean resourceId(String id) {
        return id != null && RESOURCE_ID.matcher(id).matches();
    }

    /**
     * With now = 1,000,000,000,000 the accepted range is now - 2,592,000,000 (30 days) through now
     * + 300,000 (5 minutes); zero and negative values are reported with the "future" message.
     */
    private static Optional<String> timestamp(long value, long now) {
        if (value <= 0 || value > now + ProtocolLimits.MAX_FUTURE_SKEW_MILLIS) return Optional.of("timestamp in the future");
        if (value < now - ProtocolLimits.MAX_OBSERVATION_AGE_MILLIS) return Optional.of("timestamp too old");
        return Optional.empty();
    }

    private static boolean text(String value, int max) {
        // Null passes; max counts UTF-16 units, not code points.
        return value == null || (value.length() <= max && value.codePoints().noneMatch(Character::isISOControl));
    }
}
