/*
 * Passes good deals to the HUD's Market Deal widget while deal notifications are on. The same
 * listing offered again within the notification cooldown is not shown a second time.
 */
package dev.sydetor.ui;

import dev.sydetor.core.CompanionFeaturesConfig;
import dev.sydetor.hud.HudManager;
import dev.sydetor.market.MarketModels;

/** Shows the latest deal through the HUD. */
public final class DealHud {
    private final CompanionFeaturesConfig config;
    private final HudManager hud;
    private String lastId;
    private long lastAt;

    public DealHud(CompanionFeaturesConfig config, HudManager hud) {
        this.config = config;
        this.hud = hud;
    }

    public void offer(MarketModels.DealCandidate deal) {
        if (!config.dealNotificationsEnabled) return;
        long now = System.currentTimeMillis();
        String id = deal.listing().uniqueObservedId();
        if (id.equals(lastId) && now - lastAt < config.notificationCooldownMillis) return;
        lastId = id;
        lastAt = now;
        hud.offerDeal(deal);
    }
}
