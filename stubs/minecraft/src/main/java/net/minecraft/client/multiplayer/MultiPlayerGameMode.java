/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

/** Records container clicks for the host to answer. */
public class MultiPlayerGameMode {
    public record ContainerClick(int containerId, int slot, int button, ContainerInput input) {}
    public final List<ContainerClick> clicks = new ArrayList<>();
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        clicks.add(new ContainerClick(containerId, slot, button, input));
    }
}
