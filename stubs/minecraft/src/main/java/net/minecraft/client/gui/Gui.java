/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

/** Holds the open screen and the chat. */
public final class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }
    public Screen screen() { return screen; }
    public ChatComponent getChat() { return chat; }
    /** Closes the old screen and initialises the new one at the window's GUI size, firing the screen init events. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next == null) return;
        int w = minecraft.getWindow().getGuiScaledWidth(), h = minecraft.getWindow().getGuiScaledHeight();
        ScreenEvents.clear(next);
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(minecraft, next, w, h);
        next.init(w, h);
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, w, h);
    }
}
