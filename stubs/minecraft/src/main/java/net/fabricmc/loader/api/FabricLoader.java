/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Path gameDir = Path.of(System.getProperty("sydetor.gameDir", "."));
    public static FabricLoader getInstance() { return INSTANCE; }
    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    /** Versions come from system properties {@code sydetor.version.<id>}; unknown mods are absent. */
    public Optional<ModContainer> getModContainer(String id) {
        String v = System.getProperty("sydetor.version." + id, id.equals("minecraft") ? "1.21.11" : id.equals("sydetor") ? "1.0.0" : null);
        return Optional.ofNullable(v).map(ver -> () -> () -> () -> ver);
    }
}
