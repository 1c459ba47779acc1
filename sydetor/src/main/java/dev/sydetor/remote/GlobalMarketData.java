/*
 * Defines the read side of shared market data, kept apart from local data. Each query returns a
 * Lookup that pairs a protocol response with its fetch time and a State. Search and deal filters
 * are records that normalise their own inputs and render request paths through path(). Callers
 * build a query, page it with withOffset and pass it to search or deals. The listings, deals and
 * latestRelease methods return UNAVAILABLE unless an implementation overrides them.
 */
package dev.sydetor.remote;

import dev.sydetor.market.MarketHistory;
import dev.sydetor.protocol.v1.ProtocolV1;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Global/shared read models, separated from local data. */
public interface GlobalMarketData {
	/**
	 * Only FRESH and STALE count as carrying a value, as hasValue encodes; callers should check it
	 * before reading a Lookup's value.
	 */
	enum State {
		FRESH,
		STALE,
		ABSENT,
		LOADING,
		UNAVAILABLE;

		public boolean hasValue() {
			return this == FRESH || this == STALE;
		}
	}

	/**
	 * The unavailable and loading factories set value to null and fetchedAt to 0, so neither field
	 * means anything unless state.hasValue() is true.
	 */
	record Lookup<T>(T value, long fetchedAt, State state) {
		public static <T> Lookup<T> unavailable() {
			return new Lookup<>(null, 0, State.UNAVAILABLE);
		}

		public static <T> Lookup<T> loading() {
			return new Lookup<>(null, 0, State.LOADING);
		}
	}

	boolean online();

	Lookup<ProtocolV1.MarketItemResponse> market(String marketKey);

	Lookup<ProtocolV1.MarketHistoryResponse> history(String marketKey, MarketHistory.Window window);

	Lookup<ProtocolV1.MarketSearchResponse> search(SearchQuery query);

	default Lookup<ProtocolV1.ListingsResponse> listings(String marketKey) {
		return Lookup.unavailable();
	}

	default Lookup<ProtocolV1.DealsResponse> deals(DealQuery query) {
		return Lookup.unavailable();
	}

	default Lookup<ProtocolV1.ReleaseResponse> latestRelease() {
		return Lookup.unavailable();
	}

	Lookup<ProtocolV1.SpecialItemDetailResponse> specialItem(String specialItemId);

	enum Sort {
		RECENT("Recent"),
		ACTIVITY("Most active"),
		PRICE("Lowest price"),
		DISCOUNT("Biggest discount"),
		SUPPLY("Most supply"),
		SALES("Most sales");

		public final String label;

		Sort(String label) {
			this.label = label;
		}

		/**
		 * Cycles in declaration order and wraps around, e.g. SALES has ordinal 5, and (5 + 1) % 6
		 * = 0 gives RECENT.
		 */
		public Sort next() {
			return values()[(ordinal() + 1) % values().length];
		}
	}

	/** Filtered and paginated global search. */
	record SearchQuery(
			String text,
			String kind,
			String condition,
			String canonical,
			boolean activeOnly,
			String sort,
			int offset,
			int limit,
			Long minPrice,
			Long maxPrice) {
		/**
		 * Normalises every input so any query can be sent as is. Blank text becomes null, and
		 * other text is stripped and cut to 64 chars. A negative offset becomes 0, and limit is
		 * clamped to 1..100, so 0 becomes 1 and 500 becomes 100. A price bound of zero or below is
		 * dropped.
		 */
		public SearchQuery {
			text = text == null || text.isBlank() ? null : text.strip();
			if (text != null && text.length() > 64) text = text.substring(0, 64);
			offset = Math.max(0, offset);
			limit = Math.clamp(limit, 1, 100);
			if (minPrice != null && minPrice <= 0) minPrice = null;
			if (maxPrice != null && maxPrice <= 0) maxPrice = null;
		}

		public SearchQuery(String text, String kind, String condition, String canonical, boolean activeOnly, String sort, int offset, int limit) {
			this(text, kind, condition, canonical, activeOnly, sort, offset, limit, null, null);
		}

		/**
		 * Keeps all filters and moves only the page; the value passes through the compact
		 * constructor again, so a negative offset still becomes 0.
		 */
		public SearchQuery withOffset(int value) {
			return new SearchQuery(text, kind, condition, canonical, activeOnly, sort, value, limit, minPrice, maxPrice);
		}

		public static SearchQuery text(String text) {
			return new SearchQuery(text, null, null, null, false, null, 0, 50);
		}

		/**
		 * limit and offset are always written, the string filters only when non-blank, e.g.
		 * SearchQuery.text("iron sword") gives /v1/market/search?limit=50&offset=0&q=iron+sword.
		 */
		public String path() {
			StringBuilder path = new StringBuilder("/v1/market/search?limit=").append(limit).append("&offset=").append(offset);
			append(path, "q", text);
			append(path, "kind", kind);
			append(path, "condition", condition);
			append(path, "canonical", canonical);
			append(path, "sort", sort);
			if (activeOnly) path.append("&active=true");
			if (minPrice != null) path.append("&minPrice=").append(minPrice);
			if (maxPrice != null) path.append("&maxPrice=").append(maxPrice);
			return path.toString();
		}

		/**
		 * Only q keeps its case; every other value is upper-cased with the root locale before
		 * UTF-8 form encoding, so kind "weapon" is sent as kind=WEAPON.
		 */
		private static void append(StringBuilder path, String name, String value) {
			if (value == null || value.isBlank()) return;
			path.append('&').append(name).append('=').append(URLEncoder.encode(name.equals("q") ? value : value.toUpperCase(Locale.ROOT), StandardCharsets.UTF_8));
		}
	}

	/** Filtered and paginated global deal query. */
	record DealQuery(
			long minProfit,
			int minDiscountPercent,
			String minConfidence,
			boolean specialOnly,
			boolean cleanOnly,
			String minLiquidity,
			String sort,
			boolean includeWeak,
			int offset,
			int limit) {
		/**
		 * Same clamping idea as SearchQuery, e.g. minDiscountPercent 150 becomes 99 and minProfit
		 * -5 becomes 0.
		 */
		public DealQuery {
			minProfit = Math.max(0, minProfit);
			minDiscountPercent = Math.clamp(minDiscountPercent, 0, 99);
			offset = Math.max(0, offset);
			limit = Math.clamp(limit, 1, 100);
		}

		/**
		 * The numeric filters are always written. String filters are upper-cased and encoded only
		 * when non-blank. special and clean appear only when true, while weak=false appears only
		 * when includeWeak is false.
		 */
		public String path() {
			StringBuilder path = new StringBuilder("/v1/market/deals?limit=").append(limit)
					.append("&offset=").append(offset)
					.append("&minProfit=").append(minProfit)
					.append("&minDiscount=").append(minDiscountPercent);
			if (minConfidence != null && !minConfidence.isBlank()) path.append("&minConfidence=").append(URLEncoder.encode(minConfidence.toUpperCase(Locale.ROOT), StandardCharsets.UTF_8));
			if (minLiquidity != null && !minLiquidity.isBlank()) path.append("&minLiquidity=").append(URLEncoder.encode(minLiquidity.toUpperCase(Locale.ROOT), StandardCharsets.UTF_8));
			if (sort != null && !sort.isBlank()) path.append("&sort=").append(URLEncoder.encode(sort.toUpperCase(Locale.ROOT), StandardCharsets.UTF_8));
			if (specialOnly) path.append("&special=true");
			if (cleanOnly) path.append("&clean=true");
			if (!includeWeak) path.append("&weak=false");
			return path.toString();
		}
	}
}
