/*
 * Merges each new sidebar snapshot with the last values seen, field by field. A field that goes
 * missing keeps its old value for up to 2 seconds and is cleared after that. The result is always
 * a complete snapshot.
 */
package dev.sydetor.hud;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Keeps the last sidebar facts visible across brief gaps in updates. */
public final class HudInfoCache {
    private static final long GAP_MS = 2_000L;
    private String money, booster, plot, plotOwner;
    private Component boosterIcons;
    private List<String> scoreboard = List.of();
    private long moneyAt, boosterAt, plotAt, scoreboardAt;

    public HudInfoSource.Snapshot update(HudInfoSource.Snapshot incoming, long now) {
        if (incoming.money() != null) { money = incoming.money(); moneyAt = now; }
        else if (now - moneyAt > GAP_MS) money = null;
        if (incoming.booster() != null) {
            // A change in booster text drops the cached icons, so old icons are never shown next
            // to a new booster.
            if (!incoming.booster().equals(booster)) boosterIcons = null;
            booster = incoming.booster(); boosterAt = now;
            if (incoming.boosterIcons() != null) boosterIcons = incoming.boosterIcons();
        } else if (now - boosterAt > GAP_MS) { booster = null; boosterIcons = null; }
        // A bare "Plot ..." line with no owner, arriving within 2 s of a full plot, counts as a
        // partial read. Example: "Garten"/"Steve" cached at t=1000, then "Plot 12" at t=2500: both
        // cached values are kept.
        var partialPlot = incoming.plot() != null && incoming.plot().startsWith("Plot ") && incoming.plotOwner() == null && plotOwner != null && now - plotAt <= GAP_MS;
        if (incoming.plot() != null && !partialPlot) { plot = incoming.plot(); plotOwner = incoming.plotOwner(); plotAt = now; }
        else if (now - plotAt > GAP_MS) { plot = null; plotOwner = null; }
        if (!incoming.scoreboard().isEmpty()) { scoreboard = incoming.scoreboard(); scoreboardAt = now; }
        else if (now - scoreboardAt > GAP_MS) scoreboard = List.of();
        return new HudInfoSource.Snapshot(money, booster, boosterIcons, plot, plotOwner, scoreboard);
    }

    /**
     * Setting the times to 0 means a field left empty is cleared on the next update once now
     * exceeds 2,000.
     */
    public void clear() { money = booster = plot = plotOwner = null; boosterIcons = null; scoreboard = List.of(); moneyAt = boosterAt = plotAt = scoreboardAt = 0; }
}
