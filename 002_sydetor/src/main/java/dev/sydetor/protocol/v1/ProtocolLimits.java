/*
 * Holds the numeric ceilings of the version-1 protocol as constants in a class that cannot be
 * instantiated.
 */
package dev.sydetor.protocol.v1;

public final class ProtocolLimits {
    public static final int MAX_BODY_BYTES = 1024 * 1024;
    public static final int MAX_OBSERVATIONS_PER_BATCH = 500;
    public static final int MAX_EVIDENCE_PER_BATCH = 200;
    public static final int MAX_SALES_PER_BATCH = 100;
    public static final int MAX_PAGE_CAPTURES_PER_BATCH = 200;
    public static final int MAX_LISTINGS_PER_PAGE = 100;
    public static final int MAX_ID_LENGTH = 64;
    public static final int MAX_ITEM_ID_LENGTH = 128;
    public static final int MAX_SPECIAL_ID_LENGTH = 160;
    public static final int MAX_TEXT_LENGTH = 128;
    public static final int MAX_SELLER_LENGTH = 48;
    public static final int MAX_FINGERPRINT_LENGTH = 320;
    public static final int MAX_ENCHANTMENTS = 32;
    public static final int MAX_ENCHANTMENT_LEVEL = 255;
    public static final int MAX_QUANTITY = 99;
    /**
     * This is 10^18, below Long.MAX_VALUE (about 9.22 × 10^18), so a price at the ceiling still
     * fits a long.
     */
    public static final long MAX_PRICE = 1_000_000_000_000_000L;
    /**
     * 60 * 24 * 3600 = 5,184,000 seconds, or sixty days, which fits an int.
     */
    public static final int MAX_REMAINING_SECONDS = 60 * 24 * 3600;
    public static final int MAX_PAGE = 10_000;
    /**
     * The L suffixes make the product a long: 30 days is 2,592,000,000 ms, which would overflow
     * int (max 2,147,483,647).
     */
    public static final long MAX_OBSERVATION_AGE_MILLIS = 30L * 24L * 60L * 60L * 1000L;
    public static final long MAX_FUTURE_SKEW_MILLIS = 5 * 60L * 1000L;
    public static final int MAX_REPORT_NOTE_LENGTH = 280;

    private ProtocolLimits() {}
}
