/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** The connection; commands sent are kept for the host to read. */
public class ClientPacketListener {
    public final List<String> sentCommands = new ArrayList<>();
    public void sendCommand(String command) { sentCommands.add(command); }
}
