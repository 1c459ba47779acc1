/*
 * Checks request records field by field and reports the first failure as the name of the failing
 * field, such as "price" or "itemId". An empty Optional means the record is valid. observation and
 * sale end by delegating to item, and item, evidence and report all rely on enchantments.
 * pageCapture, observation, evidence and sale share one timestamp window around a caller-supplied
 * now. The boolean helpers note, specialItemId and resourceId give yes-or-no answers for single
 * values.
 */
package dev.sydetor.protocol.v1;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** Semantic validation for public protocol values. */
public final class ProtocolValidator {

    /**
     * Only SPECIAL_ITEM and EVENT_ITEM require a specialItemId. Only STORAGE_CRATE and
     * UNKNOWN_SPECIAL_ITEM require a client fingerprint.
     */
    public static final Set<String> CLASSIFICATIONS = Set.of(
        "NORMAL_ITEM", "SPECIAL_ITEM", "EVENT_ITEM", "STORAGE_CRATE", "UNKNOWN_SPECIAL_ITEM"
    );

    public static final Set<String> EVIDENCE_SOURCES = Set.of("INVENTORY", "CONTAINER");

    public static final Set<String> SALE_SOURCES = Set.of("USER_CONFIRMED_PAID_PRICE");

    public static final Set<String> PARSING_CONFIDENCE = Set.of("LOW", "MEDIUM", "HIGH");

    /**
     * A namespace of 1 to 64 lowercase characters, a colon, then a path of 1 to 96 characters that
     * may also contain '/'. For example, "mod:some_item" matches.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,96}");
    /**
     * Allows mixed case, ':' and '/'. Its length bound equals MAX_SPECIAL_ID_LENGTH.
     */
    private static final Pattern SPECIAL_ID = Pattern.compile("[A-Za-z0-9_.:/-]{1,160}");
    /**
     * Requires 8 to 64 characters and allows '|'. Observation ids, sale observation ids, listing
     * references and page refs all share this form.
     */
    private static final Pattern OBSERVATION_ID = Pattern.compile("[A-Za-z0-9_.:|-]{8,64}");

    /** Client key format for storage crates and unknown special items. */
    private static final Pattern CLIENT_FINGERPRINT =
        Pattern.compile("(STORAGE|UNKNOWN)\\|[\\p{L}\\p{N}_=|:.%?-]{1,300}");

    /**
     * remainingPrecision is either null or one of these values.
     */
    public static final Set<String> PRECISIONS = Set.of("EXACT", "DAY");

    /**
     * A report's clientCondition must be non-null and come from this set.
     */
    public static final Set<String> CONDITIONS = Set.of(
        "CLEAN", "UNCLEAN", "BUGGED", "UNKNOWN", "UNKNOWN_VARIANT"
    );

    /**
     * A report's canonicalSource may be null. If present, it must come from this set.
     */
    public static final Set<String> CANONICAL_SOURCES = Set.of(
        "LOCAL_VERIFIED", "REMOTE_VERIFIED", "SERVER_INFERRED",
        "LOCAL_INFERRED", "NONE"
    );

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private ProtocolValidator() {}

    /**
     * Checks category, page, totalPages, listingCount and refs in that order, and checks the
     * timestamp last.
     */
    public static Optional<String> pageCapture(ProtocolV1.PageCaptureDto c, long now) {
        if (c == null) return Optional.of("missing page capture");
        // A blank category fails here, unlike in observation, where a null category passes.
        if (c.category() == null || c.category().isBlank() || !text(c.category(), ProtocolLimits.MAX_TEXT_LENGTH)) {
            return Optional.of("category");
        }
        // Page numbering starts at 1 for captures.
        if (c.page() < 1 || c.page() > ProtocolLimits.MAX_PAGE) return Optional.of("page");
        if (c.totalPages() < 0 || c.totalPages() > ProtocolLimits.MAX_PAGE) return Optional.of("totalPages");
        if (c.listingCount() < 0 || c.listingCount() > ProtocolLimits.MAX_LISTINGS_PER_PAGE) {
            return Optional.of("listingCount");
        }
        // A null refs list passes, the same as an empty one.
        if (c.refs() != null) {
            if (c.refs().size() > ProtocolLimits.MAX_LISTINGS_PER_PAGE) return Optional.of("refs");
            for (String ref : c.refs()) {
                if (ref == null || !OBSERVATION_ID.matcher(ref).matches()) return Optional.of("refs");
            }
        }
        return timestamp(c.observedAt(), now);
    }

    /**
     * The order matters, because only the first failure is reported. A record with both a bad
     * price and a bad seller reports "price".
     */
    public static Optional<String> observation(ProtocolV1.ListingObservationDto o, long now) {
        if (o == null) return Optional.of("missing observation");
        if (o.observationId() == null || !OBSERVATION_ID.matcher(o.observationId()).matches()) {
            return Optional.of("observationId");
        }
        // The timestamp is checked before price, so an out-of-window record reports the timestamp
        // reason even when other fields are also wrong.
        Optional<String> time = timestamp(o.observedAt(), now);
        if (time.isPresent()) return time;
        if (o.price() <= 0 || o.price() > ProtocolLimits.MAX_PRICE) return Optional.of("price");
        if (o.quantity() < 1 || o.quantity() > ProtocolLimits.MAX_QUANTITY) return Optional.of("quantity");
        if (o.remainingSeconds() != null && (o.remainingSeconds() < 0 || o.remainingSeconds() > ProtocolLimits.MAX_REMAINING_SECONDS)) {
            return Optional.of("remainingSeconds");
        }
        // Page 0 is accepted here, while pageCapture requires at least 1.
        if (o.page() != null && (o.page() < 0 || o.page() > ProtocolLimits.MAX_PAGE)) return Optional.of("page");
        // category and seller go through text, which lets null pass.
        if (!text(o.category(), ProtocolLimits.MAX_TEXT_LENGTH)) return Optional.of("category");
        if (o.remainingPrecision() != null && !PRECISIONS.contains(o.remainingPrecision())) {
            return Optional.of("remainingPrecision");
        }
        if (o.listingRef() != null && !OBSERVATION_ID.matcher(o.listingRef()).matches()) {
            return Optional.of("listingRef");
        }
        if (!text(o.seller(), ProtocolLimits.MAX_SELLER_LENGTH)) return Optional.of("seller");
        return item(o.item());
    }

    /**
     * Checks enchantments before the special id rules, so a bad enchantment hides a wrong
     * specialItemId.
     */
    public static Optional<String> item(ProtocolV1.ItemDto item) {
        if (item == null) return Optional.of("item");
        if (item.itemId() == null || !RESOURCE_ID.matcher(item.itemId()).matches()) return Optional.of("itemId");
        if (!text(item.displayName(), ProtocolLimits.MAX_TEXT_LENGTH)) return Optional.of("displayName");
        if (item.classification() == null || !CLASSIFICATIONS.contains(item.classification())) {
            return Optional.of("classification");
        }
        if (item.parsingConfidence() != null && !PARSING_CONFIDENCE.contains(item.parsingConfidence())) {
            return Optional.of("parsingConfidence");
        }
        Optional<String> enchantments = enchantments(item.enchantments());
        if (enchantments.isPresent()) return enchantments;
        boolean special = item.classification().equals("SPECIAL_ITEM") || item.classification().equals("EVENT_ITEM");
        // The classification and the presence of specialItemId must agree. For example, a
        // NORMAL_ITEM with a specialItemId gives false != true, so the check fails. A SPECIAL_ITEM
        // without one gives true != false, so it fails as well.
        if (special != (item.specialItemId() != null)) return Optional.of("specialItemId");
        if (special && !SPECIAL_ID.matcher(item.specialItemId()).matches()) return Optional.of("specialItemId");
        boolean needsClientKey = item.classification().equals("STORAGE_CRATE")
            || item.classification().equals("UNKNOWN_SPECIAL_ITEM");
        // The length test runs before the pattern. Other classifications skip the fingerprint
        // entirely, even when one is sent.
        if (needsClientKey && (item.clientFingerprint() == null
                || item.clientFingerprint().length() > ProtocolLimits.MAX_FINGERPRINT_LENGTH
                || !CLIENT_FINGERPRINT.matcher(item.clientFingerprint()).matches())) {
            return Optional.of("clientFingerprint");
        }
        return Optional.empty();
    }

    public static Optional<String> evidence(ProtocolV1.VariantEvidenceDto e, long now) {
        if (e == null) return Optional.of("missing evidence");
        if (e.specialItemId() == null || !SPECIAL_ID.matcher(e.specialItemId()).matches()) {
            return Optional.of("specialItemId");
        }
        if (e.baseItem() == null || !RESOURCE_ID.matcher(e.baseItem()).matches()) return Optional.of("baseItem");
        if (e.source() == null || !EVIDENCE_SOURCES.contains(e.source())) return Optional.of("source");
        Optional<String> time = timestamp(e.observedAt(), now);
        // Enchantments are checked only once the timestamp has passed.
        return time.isPresent() ? time : enchantments(e.enchantments());
    }

    public static Optional<String> sale(ProtocolV1.CompletedSaleDto s, long now) {
        if (s == null) return Optional.of("missing sale");
        // clientSaleId has no pattern, only non-blank and at most 200 UTF-16 units.
        if (s.clientSaleId() == null || s.clientSaleId().isBlank() || s.clientSaleId().length() > 200) {
            return Optional.of("clientSaleId");
        }
        if (s.observationId() != null && !OBSERVATION_ID.matcher(s.observationId()).matches()) {
            return Optional.of("observationId");
        }
        Optional<String> time = timestamp(s.soldAt(), now);
        if (time.isPresent()) return time;
        if (s.paidPrice() <= 0 || s.paidPrice() > ProtocolLimits.MAX_PRICE) return Optional.of("paidPrice");
        if (s.quantity() < 1 || s.quantity() > ProtocolLimits.MAX_QUANTITY) return Optional.of("quantity");
        if (s.source() == null || !SALE_SOURCES.contains(s.source())) return Optional.of("source");
        return item(s.item());
    }

    public static Optional<String> report(ProtocolV1.ReportRequest r) {
        if (r == null) return Optional.of("missing report");
        if (r.specialItemId() == null || !SPECIAL_ID.matcher(r.specialItemId()).matches()) {
            return Optional.of("specialItemId");
        }
        if (r.baseItem() == null || !RESOURCE_ID.matcher(r.baseItem()).matches()) return Optional.of("baseItem");
        // Any reason that ReportReason.parse maps to null is rejected.
        if (ReportReason.parse(r.reason()) == null) return Optional.of("reason");
        if (r.clientCondition() == null || !CONDITIONS.contains(r.clientCondition())) {
            return Optional.of("clientCondition");
        }
        if (r.canonicalSource() != null && !CANONICAL_SOURCES.contains(r.canonicalSource())) {
            return Optional.of("canonicalSource");
        }
        // Revision 0 is allowed, and the upper bound is 10^18.
        if (r.canonicalRevision() < 0 || r.canonicalRevision() > 1_000_000_000_000_000L) {
            return Optional.of("canonicalRevision");
        }
        if (!note(r.note())) return Optional.of("note");
        return enchantments(r.enchantments());
    }

    /**
     * && binds tighter than ||, so a null note passes at once. Otherwise all three conditions must
     * hold, and any ISO control character fails. For example, 280 emoji use 560 UTF-16 units and
     * pass, while 281 characters of any kind fail.
     */
    public static boolean note(String note) {
        // Allows up to two UTF-16 units per permitted code point.
        return note == null
            || note.codePointCount(0, note.length()) <= ProtocolLimits.MAX_REPORT_NOTE_LENGTH
            && note.length() <= ProtocolLimits.MAX_REPORT_NOTE_LENGTH * 2
            && note.codePoints().noneMatch(Character::isISOControl);
    }

    /**
     * A null map fails, but an empty map passes. Keys must be in namespace:path form, and levels
     * must run from 1 to 255, so a null or zero level fails.
     */
    public static Optional<String> enchantments(Map<String, Integer> enchantments) {
        if (enchantments == null) return Optional.of("enchantments");
        if (enchantments.size() > ProtocolLimits.MAX_ENCHANTMENTS) return Optional.of("enchantments");
        for (Map.Entry<String, Integer> entry : enchantments.entrySet()) {
            if (entry.getKey() == null || !RESOURCE_ID.matcher(entry.getKey()).matches()) {
                return Optional.of("enchantment id");
            }
            if (entry.getValue() == null || entry.getValue() < 1 || entry.getValue() > ProtocolLimits.MAX_ENCHANTMENT_LEVEL) {
                return Optional.of("enchantment level");
            }
        }
        return Optional.empty();
    }

    /**
     * The same check as the specialItemId field checks, returned as a boolean, with null counting
     * as invalid.
     */
    public static boolean specialItemId(String id) {
        return id != null && SPECIAL_ID.matcher(id).matches();
    }

    /**
     * The same namespace:path check, returned as a boolean, with null counting as invalid.
     */
    public static boolean resourceId(String id) {
        return id != null && RESOURCE_ID.matcher(id).matches();
    }

    /**
     * Zero and negative values also get the "timestamp in the future" reason. For example, with
     * now = 1,000,000,000,000, a value is accepted from 997,408,000,000 inclusive up to
     * 1,000,000,300,000 inclusive.
     */
    private static Optional<String> timestamp(long value, long now) {
        if (value <= 0 || value > now + ProtocolLimits.MAX_FUTURE_SKEW_MILLIS) {
            return Optional.of("timestamp in the future");
        }
        if (value < now - ProtocolLimits.MAX_OBSERVATION_AGE_MILLIS) {
            return Optional.of("timestamp too old");
        }
        return Optional.empty();
    }

    /**
     * Null passes. Otherwise the length, measured in UTF-16 units, must be at most max and the
     * value must contain no ISO control character, because && binds before ||.
     */
    private static boolean text(String value, int max) {
        return value == null || value.length() <= max
            && value.codePoints().noneMatch(Character::isISOControl);
    }
}
