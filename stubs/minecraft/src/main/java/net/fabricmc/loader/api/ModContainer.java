/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.fabricmc.loader.api;

public interface ModContainer {
    ModMetadata getMetadata();
}
