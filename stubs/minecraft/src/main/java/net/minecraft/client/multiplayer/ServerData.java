/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    public ServerData(String name, String ip) { this.name = name; this.ip = ip; }
}
