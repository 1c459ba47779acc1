/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.level;

import net.minecraft.world.scores.Scoreboard;

public class Level {
    private final Scoreboard scoreboard = new Scoreboard();
    public Scoreboard getScoreboard() { return scoreboard; }
}
