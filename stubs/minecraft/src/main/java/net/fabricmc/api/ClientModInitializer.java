/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
