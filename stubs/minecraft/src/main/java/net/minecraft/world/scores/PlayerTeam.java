/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record PlayerTeam(String name, Component prefix, Component suffix) {
    public static Component formatNameForTeam(PlayerTeam team, Component name) {
        return team == null ? name : Component.empty().append(team.prefix).append(name).append(team.suffix);
    }
}
