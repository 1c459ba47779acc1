/*
 * Holds the player's deal, notification, network and deal-list settings, stored as features.json
 * through JsonStorage with a freshly constructed instance as the load fallback. load reads the
 * file, then clamps numbers into range and resets null or unknown strings and enums to defaults,
 * so every later reader sees valid values. It also upgrades older files to the first-run network
 * choice. chooseLocal and chooseJoined change networkChoice and localOnlyMode together,
 * remoteEnabled derives from localOnlyMode and backendUrl, and nothing reaches disk until save is
 * called.
 */
package dev.sydetor.core;

import dev.sydetor.canonical.CanonicalConfidence;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.remote.GlobalMarketData;

import java.util.Arrays;
import java.util.List;

/** User-tunable deal detection and notification thresholds, kept in a Mixel Companion config file. */
public final class CompanionFeaturesConfig {
    public enum Confidence { LOW, MEDIUM, HIGH }

    public boolean dealNotificationsEnabled = true;
    /**
     * load clamps this to 0..99, so a stored 150 becomes 99 and -5 becomes 0.
     */
    public double minimumDiscountPercent = 25.0D;
    /**
     * load raises a negative stored value to 0.
     */
    public long minimumExpectedProfit = 10_000L;
    /**
     * load replaces a null from the file with MEDIUM.
     */
    public Confidence minimumConfidence = Confidence.MEDIUM;
    /**
     * load clamps this to 0..100.
     */
    public double auctionSaleTaxPercent = 2.0D;
    /**
     * Only 7, 30 or 90 survive load; any other value, such as 14, reverts to 7.
     */
    public int marketSaleWindowDays = 7;
    /**
     * load clamps this to 1..100, so 0 becomes 1.
     */
    public int maxLinkHistory = 20;
    public String dashboardBaseUrl = "";

    /** Default backend address; it is not contacted while local-only mode is on. */
    public static final String DEFAULT_BACKEND_URL = "https://mixel-companion.example";

    /**
     * load turns null into an empty string, which makes remoteEnabled false.
     */
    public String backendUrl = DEFAULT_BACKEND_URL;

    /** Local-only mode (default on) wins over any configured backend URL. */
    public boolean localOnlyMode = true;

    /**
     * First-run network choice: UNSET until the choice is made; JOINED uses a backend;
     * LOCAL keeps everything on-device.
     */
    public enum NetworkChoice { UNSET, JOINED, LOCAL }

    /**
     * A null from the file becomes UNSET in load and may then be migrated to JOINED.
     */
    public NetworkChoice networkChoice = NetworkChoice.UNSET;
    /**
     * chooseJoined stores a null join code as an empty string, and load does the same with a
     * stored null.
     */
    public String backendEnrollmentToken = "";

    /** Take part in the global market. */
    public boolean globalMarketEnabled = true;
    public boolean shareSpecialItemEvidence = true;
    /** On-device canonical inference, and the minimum confidence its results need. */
    public boolean localCanonicalInference = true;
    /**
     * load resets both null and any value whose usable() is false to MEDIUM.
     */
    public CanonicalConfidence minimumCanonicalConfidence = CanonicalConfidence.MEDIUM;
    /** Debug output for auction parsing. */
    public boolean debugAuctionParsing;

    /** Notification toggles per alert type. */
    public boolean notifyWatchlist = true;
    public boolean notifyNetworkDeals = false;
    public boolean notifyNewCleanVariant = true;
    public boolean notifyCanonicalChange = true;
    public boolean notifyConfidenceImproved = false;

    /** Cooldown for repeated watch notifications, in milliseconds (one minute to one day). */
    public long watchCooldownMillis = 1_800_000L;

    /** Whether to check for mod updates. */
    public boolean updateChecksEnabled = true;
    /** Last announced update version, so each newer release is announced once. */
    public String announcedUpdateVersion = "";

    /** Deal-list viewer state persisted across sessions. */
    public long dealListMinProfit = 10_000L;
    /**
     * load clamps this to 0..99.
     */
    public int dealListMinDiscount = 25;
    /** "", "MEDIUM", or "HIGH". */
    public String dealListMinConfidence = "";
    public boolean dealListSpecialOnly = false;
    public boolean dealListCleanOnly = false;
    public boolean dealListHideWeak = false;
    /** "", "LOW", "MEDIUM", or "HIGH". */
    public String dealListMinLiquidity = "";
    /** "PROFIT", "DISCOUNT", "RECENT", or "GRADE". */
    public String dealListSort = "PROFIT";

    /** Global Market browse sort, the name of a {@link GlobalMarketData.Sort} value. */
    public String browseSort = "RECENT";
    /** Cooldown between duplicate notifications, in milliseconds. */
    public long notificationCooldownMillis = 60_000L;
    /** Include a separately shown crate's value in the container total. */
    public boolean includeSeparateCrateContainerValue = false;
    /** Fullbright toggle. */
    public boolean fullbrightEnabled = false;

    /**
     * Reads the stored file and returns the object only after each range and value check below has
     * repaired it.
     */
    public static CompanionFeaturesConfig load(JsonStorage storage) {
        CompanionFeaturesConfig config = storage.load("features.json", CompanionFeaturesConfig.class, CompanionFeaturesConfig::new);
        config.minimumDiscountPercent = Math.clamp(config.minimumDiscountPercent, 0D, 99D);
        config.minimumExpectedProfit = Math.max(0L, config.minimumExpectedProfit);
        config.auctionSaleTaxPercent = Math.clamp(config.auctionSaleTaxPercent, 0D, 100D);
        // For example, a stored 14 fails all three comparisons and becomes 7.
        if (config.marketSaleWindowDays != 7 && config.marketSaleWindowDays != 30 && config.marketSaleWindowDays != 90) config.marketSaleWindowDays = 7;
        config.maxLinkHistory = Math.clamp(config.maxLinkHistory, 1, 100);
        if (config.minimumConfidence == null) config.minimumConfidence = Confidence.MEDIUM;
        if (config.minimumCanonicalConfidence == null || !config.minimumCanonicalConfidence.usable()) {
            config.minimumCanonicalConfidence = CanonicalConfidence.MEDIUM;
        }
        // The null reset must come before the migration test, which compares against UNSET.
        if (config.networkChoice == null) config.networkChoice = NetworkChoice.UNSET;
        // Config files written before the first-run network choice existed must not re-force the
        // prompt: a previously-enrolled (remote-enabled) player counts as having chosen JOINED.
        if (config.networkChoice == NetworkChoice.UNSET && !config.localOnlyMode && config.backendEnrollmentToken != null && !config.backendEnrollmentToken.isBlank()) {
            config.networkChoice = NetworkChoice.JOINED;
        }
        // Keeps the value between one minute and one day, so a stored 5000 becomes 60000.
        config.watchCooldownMillis = Math.clamp(config.watchCooldownMillis, 60_000L, 86_400_000L);
        config.dealListMinProfit = Math.max(0L, config.dealListMinProfit);
        config.dealListMinDiscount = Math.clamp(config.dealListMinDiscount, 0, 99);
        if (config.announcedUpdateVersion == null) config.announcedUpdateVersion = "";
        // The match is exact and case-sensitive, so "profit" also resets to PROFIT.
        if (config.dealListSort == null || !List.of("PROFIT", "DISCOUNT", "RECENT", "GRADE").contains(config.dealListSort)) {
            config.dealListSort = "PROFIT";
        }
        if (config.dealListMinConfidence == null || !List.of("", "MEDIUM", "HIGH").contains(config.dealListMinConfidence)) {
            config.dealListMinConfidence = "";
        }
        if (config.dealListMinLiquidity == null || !List.of("", "LOW", "MEDIUM", "HIGH").contains(config.dealListMinLiquidity)) {
            config.dealListMinLiquidity = "";
        }
        if (config.browseSort == null
                || Arrays.stream(GlobalMarketData.Sort.values())
                        .noneMatch(v -> v.name().equals(config.browseSort))) {
            // Any value that is not exactly the name of a GlobalMarketData.Sort constant,
            // including a lowercase spelling, ends up here.
            config.browseSort = "RECENT";
        }
        // Null strings become empty. The migration above runs before this step, so it checks the
        // token for null itself.
        if (config.backendUrl == null) config.backendUrl = "";
        if (config.backendEnrollmentToken == null) config.backendEnrollmentToken = "";
        if (config.dashboardBaseUrl == null) config.dashboardBaseUrl = "";
        return config;
    }

    /** Whether the first-run network question still needs to be asked. */
    public boolean needsNetworkChoice() {
        return networkChoice == NetworkChoice.UNSET;
    }

    /** Record "local only"; the backend fields are kept but not used. */
    public void chooseLocal() {
        // backendUrl and the token stay in place, but remoteEnabled now returns false because
        // localOnlyMode is true.
        networkChoice = NetworkChoice.LOCAL;
        localOnlyMode = true;
    }

    /** Record "joined" with the given backend and join code. */
    public void chooseJoined(String backend, String joinCode) {
        networkChoice = NetworkChoice.JOINED;
        localOnlyMode = false;
        // The address is stored exactly as passed; nothing here validates or normalizes it.
        backendUrl = backend;
        backendEnrollmentToken = joinCode == null ? "" : joinCode;
    }

    /**
     * Both conditions are needed: a JOINED config whose backendUrl is blank still returns false.
     */
    public boolean remoteEnabled() {
        return !localOnlyMode && backendUrl != null && !backendUrl.isBlank();
    }

    /**
     * Writes every field, the enrollment token included. Changes made by chooseLocal or
     * chooseJoined stay in memory until this runs.
     */
    public void save(JsonStorage storage) {
        storage.save("features.json", storage.encode(this));
    }
}
