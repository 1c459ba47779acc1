/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host fills these public maps directly; the game keeps them private behind its own methods.
 */
public class Scoreboard {
    public final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    public final Map<Objective, List<PlayerScoreEntry>> scores = new HashMap<>();
    public final Map<String, PlayerTeam> teams = new HashMap<>();
    public Objective getDisplayObjective(DisplaySlot slot) { return displayed.get(slot); }
    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) { return new ArrayList<>(scores.getOrDefault(objective, List.of())); }
    public PlayerTeam getPlayersTeam(String owner) { return teams.get(owner); }
}
