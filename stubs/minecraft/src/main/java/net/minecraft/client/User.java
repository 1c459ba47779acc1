/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client;

import java.util.UUID;

public record User(String name, UUID profileId) {
    public String getName() { return name; }
    public UUID getProfileId() { return profileId; }
}
