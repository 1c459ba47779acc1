/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = p -> 1f;
    float getGameTimeDeltaPartialTick(boolean ignoreFreeze);
}
