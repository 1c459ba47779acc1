/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import com.mojang.blaze3d.platform.Window;

/** The client singleton. Its plain public fields are set by whoever drives the stand-in. */
public final class Minecraft implements java.util.concurrent.Executor {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window(854, 480, 2);
    private final TextureManager textureManager = new TextureManager();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public ServerData currentServer;
    public User user = new User("Player", null);

    public static Minecraft getInstance() { return INSTANCE; }
    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public ServerData getCurrentServer() { return currentServer; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public User getUser() { return user; }
    /**
     * Runs the task at once on whichever thread calls it; Minecraft's own client queues a task
     * that comes from another thread and runs it later on the client thread.
     */
    @Override public void execute(Runnable task) { task.run(); }
}
