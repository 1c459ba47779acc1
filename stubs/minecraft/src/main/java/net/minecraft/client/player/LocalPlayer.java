/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    public LocalPlayer(ClientPacketListener connection) { this.connection = connection; }
    /** System messages land in the chat. */
    @Override public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.getChat().addMessage(message); }
}
