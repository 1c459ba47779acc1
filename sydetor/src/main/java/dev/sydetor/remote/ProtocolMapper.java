/*
 * Converts local market models into protocol DTOs for upload and derives public market keys from
 * them. Each mapper returns empty when required input is missing. Otherwise it builds the DTO,
 * runs the matching ProtocolValidator check and returns the DTO only when that check comes back
 * empty. item is the shared first step for observation, sale and marketKey(listing), so a snapshot
 * without a classification or item id drops the whole record. Free-text fields go through limit,
 * which removes ISO control characters and truncates.
 */
package dev.sydetor.remote;

import dev.sydetor.market.MarketModels;
import dev.sydetor.market.MarketText;
import dev.sydetor.market.PageCaptureTracker;
import dev.sydetor.protocol.v1.MarketKeys;
import dev.sydetor.protocol.v1.ProtocolLimits;
import dev.sydetor.protocol.v1.ProtocolV1;
import dev.sydetor.protocol.v1.ProtocolValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Explicit local-to-public mapping. */
public final class ProtocolMapper {
	private ProtocolMapper() {
	}

	/**
	 * specialItemId is filled only for SPECIAL_ITEM and EVENT_ITEM. It comes from the event item's
	 * definitionId when present, otherwise from the specialItemId metadata entry. The fingerprint
	 * is sent only for STORAGE_CRATE and UNKNOWN_SPECIAL_ITEM. The last field is the storage
	 * crate's parsing confidence name, or null.
	 */
	public static Optional<ProtocolV1.ItemDto> item(MarketModels.ItemSnapshot snapshot) {
		if (snapshot == null || snapshot.classification() == null || snapshot.minecraftItemId() == null) return Optional.empty();
		MarketModels.Classification kind = snapshot.classification();
		boolean special = kind == MarketModels.Classification.SPECIAL_ITEM || kind == MarketModels.Classification.EVENT_ITEM;
		String specialId = !special ? null : snapshot.eventItem() != null && snapshot.eventItem().definitionId() != null
				? snapshot.eventItem().definitionId()
				: snapshot.customMetadata() == null ? null : snapshot.customMetadata().get("specialItemId");
		boolean clientKey = kind == MarketModels.Classification.STORAGE_CRATE || kind == MarketModels.Classification.UNKNOWN_SPECIAL_ITEM;
		ProtocolV1.ItemDto item = new ProtocolV1.ItemDto(
				snapshot.minecraftItemId(), limit(MarketText.plain(snapshot.displayName()), ProtocolLimits.MAX_TEXT_LENGTH),
				kind.name(), specialId,
				snapshot.enchantments() == null ? Map.of() : Map.copyOf(snapshot.enchantments()),
				clientKey ? snapshot.fingerprint() : null,
				snapshot.storageCrate() == null || snapshot.storageCrate().parsingConfidence() == null ? null : snapshot.storageCrate().parsingConfidence().name());
		return Optional.of(item);
	}

	public static Optional<ProtocolV1.ListingObservationDto> observation(MarketModels.AuctionListing listing, long now) {
		if (listing == null || listing.price() == null) return Optional.empty();
		Optional<ProtocolV1.ItemDto> item = item(listing.itemSnapshot());
		if (item.isEmpty()) return Optional.empty();
		Map<String, String> meta = listing.itemSnapshot().customMetadata() == null ? Map.of() : listing.itemSnapshot().customMetadata();
		Integer page = null;
		// An auctionPage value that does not parse leaves page null instead of rejecting the
		// observation.
		try {
			if (meta.get("auctionPage") != null) page = Integer.parseInt(meta.get("auctionPage"));
		} catch (NumberFormatException ignored) {
		}
		// A seller name longer than 48 chars is dropped to null rather than truncated, so the
		// listing is still sent.
		String seller = listing.seller() == null || listing.seller().length() > ProtocolLimits.MAX_SELLER_LENGTH ? null : listing.seller();
		// Null when no remaining time is known; otherwise DAY only when the metadata says DAY, and
		// EXACT in every other case.
		String precision = listing.remainingSeconds() == null ? null
				: "DAY".equals(meta.get("remainingPrecision")) ? "DAY" : "EXACT";
		ProtocolV1.ListingObservationDto dto = new ProtocolV1.ListingObservationDto(
				listing.uniqueObservedId(), listing.observedAt(),
				limit(meta.get("auctionCategory"), ProtocolLimits.MAX_TEXT_LENGTH), page,
				listing.price(), listing.quantity(), listing.remainingSeconds(), seller, item.get(),
				precision, listing.uniqueObservedId());
		return ProtocolValidator.observation(dto, now).isEmpty() ? Optional.of(dto) : Optional.empty();
	}

	public static Optional<ProtocolV1.PageCaptureDto> pageCapture(PageCaptureTracker.Sighting sighting, long now) {
		if (sighting == null) return Optional.empty();
		// At most 100 refs are sent. The complete flag is true only if the sighting was complete
		// and nothing was cut, e.g. 120 refs on a complete page gives a count of 100 and complete
		// false.
		List<String> refs = sighting.refs().size() > ProtocolLimits.MAX_LISTINGS_PER_PAGE ? sighting.refs().subList(0, ProtocolLimits.MAX_LISTINGS_PER_PAGE) : sighting.refs();
		ProtocolV1.PageCaptureDto dto = new ProtocolV1.PageCaptureDto(
				limit(sighting.category(), ProtocolLimits.MAX_TEXT_LENGTH), sighting.page(), sighting.totalPages(), sighting.observedAt(),
				refs.size(), sighting.complete() && refs.size() == sighting.refs().size(), List.copyOf(refs));
		return ProtocolValidator.pageCapture(dto, now).isEmpty() ? Optional.of(dto) : Optional.empty();
	}

	public static Optional<ProtocolV1.VariantEvidenceDto> evidence(
			String specialItemId, String baseItemId, Map<String, Integer> enchantments, String source, long now) {
		// now serves both as the evidence timestamp and as the validator's reference time.
		ProtocolV1.VariantEvidenceDto dto = new ProtocolV1.VariantEvidenceDto(
				specialItemId, baseItemId, enchantments == null ? Map.of() : Map.copyOf(enchantments), source, now);
		return ProtocolValidator.evidence(dto, now).isEmpty() ? Optional.of(dto) : Optional.empty();
	}

	public static Optional<ProtocolV1.ReportRequest> report(ReportDraft draft, String clientVersion) {
		if (draft == null || draft.reason() == null) return Optional.empty();
		// Runs of whitespace collapse to single spaces, and a note that is empty after stripping
		// becomes null.
		String note = draft.note() == null ? null : draft.note().replaceAll("\\s+", " ").strip();
		if (note != null && note.isEmpty()) note = null;
		// The client version is cleaned and cut to 64 chars, and a negative canonical revision
		// becomes 0.
		ProtocolV1.ReportRequest request = new ProtocolV1.ReportRequest(
				ProtocolV1.VERSION,
				limit(clientVersion, 64),
				draft.specialItemId(),
				draft.baseItem(),
				draft.enchantments() == null ? Map.of() : Map.copyOf(draft.enchantments()),
				draft.reason().name(),
				note,
				draft.condition(),
				draft.canonicalSource(),
				Math.max(0, draft.canonicalRevision()));
		return ProtocolValidator.report(request).isEmpty() ? Optional.of(request) : Optional.empty();
	}

	public static Optional<ProtocolV1.CompletedSaleDto> sale(
			MarketModels.CompletedSale sale, MarketModels.AuctionListing listing, long now) {
		// The listing is required because both the item DTO and the observed id come from it.
		if (sale == null || listing == null) return Optional.empty();
		Optional<ProtocolV1.ItemDto> item = item(listing.itemSnapshot());
		if (item.isEmpty()) return Optional.empty();
		ProtocolV1.CompletedSaleDto dto = new ProtocolV1.CompletedSaleDto(
				sale.id(), listing.uniqueObservedId(), sale.soldAt(), sale.paidPrice(), sale.quantity(),
				sale.source(), item.get());
		return ProtocolValidator.sale(dto, now).isEmpty() ? Optional.of(dto) : Optional.empty();
	}

	/** Builds the public market key from raw item fields. */
	public static Optional<String> marketKey(
			String itemId,
			String displayName,
			MarketModels.Classification kind,
			String specialItemId,
			Map<String, Integer> enchantments,
			String clientFingerprint) {
		// Applies the same special-id and fingerprint rules as item, but from raw fields, and
		// leaves crate confidence null. An ItemDto that fails validation yields empty instead of a
		// key.
		if (itemId == null || kind == null) return Optional.empty();
		boolean special = kind == MarketModels.Classification.SPECIAL_ITEM || kind == MarketModels.Classification.EVENT_ITEM;
		boolean clientKey = kind == MarketModels.Classification.STORAGE_CRATE || kind == MarketModels.Classification.UNKNOWN_SPECIAL_ITEM;
		ProtocolV1.ItemDto item = new ProtocolV1.ItemDto(itemId, limit(MarketText.plain(displayName), ProtocolLimits.MAX_TEXT_LENGTH),
				kind.name(), special ? specialItemId : null,
				enchantments == null ? Map.of() : Map.copyOf(enchantments),
				clientKey ? clientFingerprint : null, null);
		return ProtocolValidator.item(item).isEmpty() ? Optional.of(MarketKeys.of(item)) : Optional.empty();
	}

	public static Optional<String> marketKey(MarketModels.AuctionListing listing) {
		// A null listing or snapshot gives empty through item. Only a DTO that passes item
		// validation is turned into a key.
		return item(listing == null ? null : listing.itemSnapshot())
				.filter(value -> ProtocolValidator.item(value).isEmpty())
				.map(MarketKeys::of);
	}

	/**
	 * Null passes through as null, e.g. "Iron\tSword" becomes "IronSword" because tab is an ISO
	 * control character.
	 */
	private static String limit(String value, int max) {
		if (value == null) return null;
		// Strips control characters, then truncates to max chars.
		String clean = value.codePoints().filter(c -> !Character.isISOControl(c))
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
		return clean.length() <= max ? clean : clean.substring(0, max);
	}
}
