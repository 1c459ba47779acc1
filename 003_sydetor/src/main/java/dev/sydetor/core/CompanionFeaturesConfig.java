/*
 * Holds the deal, notification, list and update settings with their defaults. load reads
 * features.json and forces each value back into a known range or set of allowed values before
 * anything uses it. save writes the instance as it is.
 */
package dev.sydetor.core;

import dev.sydetor.canonical.CanonicalConfidence;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.remote.GlobalMarketData;

import java.util.Arrays;
import java.util.List;

/** All user-adjustable local/global deal-detection settings. */
public final class CompanionFeaturesConfig {
    public enum Confidence { LOW, MEDIUM, HIGH }

    public boolean dealNotificationsEnabled = true;
    public double minimumDiscountPercent = 25.0;
    public long minimumExpectedProfit = 10_000L;
    public Confidence minimumConfidence = Confidence.MEDIUM;
    public double auctionSaleTaxPercent = 2.0;
    public int marketSaleWindowDays = 7;
    public int maxLinkHistory = 20;
    /** Optional dashboard base URL. */
    public String dashboardBaseUrl = "";
    public boolean globalMarketEnabled = true;
    public boolean shareSpecialItemEvidence = true;
    public boolean localCanonicalInference = true;
    public CanonicalConfidence minimumCanonicalConfidence = CanonicalConfidence.MEDIUM;
    /** Enables auction parsing diagnostics. */
    public boolean debugAuctionParsing;
    public boolean notifyWatchlist = true;
    public boolean notifyNetworkDeals = false;
    public boolean notifyNewCleanVariant = true;
    public boolean notifyCanonicalChange = true;
    public boolean notifyConfidenceImproved = false;
    /**
     * 30 minutes is 30 × 60 × 1,000 = 1,800,000 ms.
     */
    public long watchCooldownMillis = 30L * 60 * 1_000;
    public boolean updateChecksEnabled = true;
    public String announcedUpdateVersion = "";
    public long dealListMinProfit = 10_000L;
    public int dealListMinDiscount = 25;
    public String dealListMinConfidence = "";
    public boolean dealListSpecialOnly;
    public boolean dealListCleanOnly;
    public boolean dealListHideWeak;
    public String dealListMinLiquidity = "";
    public String dealListSort = "PROFIT";
    public String browseSort = "RECENT";
    public long notificationCooldownMillis = 60_000L;
    public boolean includeSeparateCrateContainerValue;
    public boolean fullbrightEnabled;

    public static CompanionFeaturesConfig load(JsonStorage storage) {
        var value = storage.load("features.json", CompanionFeaturesConfig.class, CompanionFeaturesConfig::new);
        // The upper bound of 99 keeps the discount threshold below 100 percent. A stored 150, for
        // example, becomes 99.
        value.minimumDiscountPercent = Math.clamp(value.minimumDiscountPercent, 0, 99);
        value.minimumExpectedProfit = Math.max(0L, value.minimumExpectedProfit);
        value.auctionSaleTaxPercent = Math.clamp(value.auctionSaleTaxPercent, 0, 100);
        // Only the three windows 7, 30 and 90 are accepted. A stored 14 falls back to 7.
        if (value.marketSaleWindowDays != 7 && value.marketSaleWindowDays != 30 && value.marketSaleWindowDays != 90) value.marketSaleWindowDays = 7;
        value.maxLinkHistory = Math.clamp(value.maxLinkHistory, 1, 100);
        if (value.minimumConfidence == null) value.minimumConfidence = Confidence.MEDIUM;
        // A stored confidence whose usable() is false is treated like a missing one and replaced
        // with MEDIUM.
        if (value.minimumCanonicalConfidence == null || !value.minimumCanonicalConfidence.usable()) value.minimumCanonicalConfidence = CanonicalConfidence.MEDIUM;
        // The cooldown is held between 1 minute (60,000 ms) and 24 hours (86,400,000 ms). A stored
        // 0 becomes 60,000.
        value.watchCooldownMillis = Math.clamp(value.watchCooldownMillis, 60_000L, 24L * 60 * 60 * 1_000);
        value.dealListMinProfit = Math.max(0L, value.dealListMinProfit);
        value.dealListMinDiscount = Math.clamp(value.dealListMinDiscount, 0, 99);
        if (value.announcedUpdateVersion == null) value.announcedUpdateVersion = "";
        // The match is exact and case-sensitive, so "NAME" and "profit" both reset to PROFIT.
        if (value.dealListSort == null || !List.of("PROFIT", "DISCOUNT", "RECENT", "GRADE").contains(value.dealListSort)) value.dealListSort = "PROFIT";
        // Unlike dealListMinLiquidity below, LOW is not an accepted value here.
        if (value.dealListMinConfidence == null || !List.of("", "MEDIUM", "HIGH").contains(value.dealListMinConfidence)) value.dealListMinConfidence = "";
        if (value.dealListMinLiquidity == null || !List.of("", "LOW", "MEDIUM", "HIGH").contains(value.dealListMinLiquidity)) value.dealListMinLiquidity = "";
        // browseSort must equal the name of a GlobalMarketData.Sort constant exactly; anything
        // else becomes RECENT.
        if (value.browseSort == null || Arrays.stream(GlobalMarketData.Sort.values()).noneMatch(sort -> sort.name().equals(value.browseSort))) value.browseSort = "RECENT";
        // After this line, none of the String fields can leave load as null.
        if (value.dashboardBaseUrl == null) value.dashboardBaseUrl = "";
        return value;
    }

    /**
     * The clamping in load is not repeated here, so an out-of-range value set in memory is written
     * as it is.
     */
    public void save(JsonStorage storage) { storage.save("features.json", storage.encode(this)); }
}
