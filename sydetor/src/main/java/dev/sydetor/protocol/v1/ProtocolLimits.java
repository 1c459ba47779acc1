/*
 * Holds the numeric bounds for protocol payloads. ProtocolValidator compares many field values
 * against these constants, and the two time limits together set the window a timestamp must fall
 * in.
 */
package dev.sydetor.protocol.v1;

/** Shared validation limits. */
public final class ProtocolLimits {

    /** Request body size limit. */
    public static final int MAX_BODY_BYTES = 1024 * 1024;

    /** Maximum listing observations accepted in one ingestion request. */
    public static final int MAX_OBSERVATIONS_PER_BATCH = 500;

    /** Maximum special-item evidence records accepted in one ingestion request. */
    public static final int MAX_EVIDENCE_PER_BATCH = 200;

    /** Maximum confirmed completed-sale records accepted in one ingestion request. */
    public static final int MAX_SALES_PER_BATCH = 100;

    /** Maximum page captures accepted in one request. */
    public static final int MAX_PAGE_CAPTURES_PER_BATCH = 200;

    /** Maximum listings represented by one page. */
    public static final int MAX_LISTINGS_PER_PAGE = 100;

    /**
     * Equals the 64-character upper bound of the observation id pattern in ProtocolValidator,
     * which also applies to listing references.
     */
    public static final int MAX_ID_LENGTH = 64;
    public static final int MAX_ITEM_ID_LENGTH = 128;
    /**
     * Equals the 160-character upper bound of the special item id pattern in ProtocolValidator.
     */
    public static final int MAX_SPECIAL_ID_LENGTH = 160;
    public static final int MAX_TEXT_LENGTH = 128;

    public static final int MAX_SELLER_LENGTH = 48;

    /**
     * ProtocolValidator checks this length before the fingerprint pattern, and that pattern alone
     * already caps a key at 308 characters: an 8-character prefix plus at most 300.
     */
    public static final int MAX_FINGERPRINT_LENGTH = 320;

    public static final int MAX_ENCHANTMENTS = 32;
    public static final int MAX_ENCHANTMENT_LEVEL = 255;
    public static final int MAX_QUANTITY = 99;
    /**
     * Ten trillion. Listing prices and paid sale prices must lie between 1 and this value,
     * inclusive.
     */
    public static final long MAX_PRICE = 10_000_000_000_000L;

    public static final int MAX_REGISTRATION_BYTES = 1024;

    public static final long UNUSUAL_UNIT_PRICE = 100_000_000_000L;

    public static final int UNUSUAL_ENCHANTMENT_LEVEL = 10;

    /**
     * Sixty days in seconds, which is 5,184,000. A non-null remainingSeconds must lie between 0
     * and this value, inclusive.
     */
    public static final int MAX_REMAINING_SECONDS = 60 * 24 * 60 * 60;

    public static final int MAX_PAGE = 10_000;

    /** Rejects broken client clocks and stale replays. */
    public static final long MAX_OBSERVATION_AGE_MILLIS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Five minutes, which is 300,000 ms. A timestamp later than now plus this value fails
     * validation.
     */
    public static final long MAX_FUTURE_SKEW_MILLIS = 5L * 60L * 1000L;

    /**
     * Counted in code points. ProtocolValidator.note also caps the raw length at twice this value
     * in UTF-16 units.
     */
    public static final int MAX_REPORT_NOTE_LENGTH = 280;

    private ProtocolLimits() {}
}
