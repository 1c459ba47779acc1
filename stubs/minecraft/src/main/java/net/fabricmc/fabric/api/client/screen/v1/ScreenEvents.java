/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Global init events and per-screen events, the latter kept per screen instance and cleared on re-init. */
public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = new Event<>(ls -> (c, s, w, h) -> ls.forEach(l -> l.beforeInit(c, s, w, h)));
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (c, s, w, h) -> ls.forEach(l -> l.afterInit(c, s, w, h)));
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, g, x, y, d) -> ls.forEach(l -> l.afterExtract(sc, g, x, y, d))));
    }
    /** Drops a screen's per-screen listeners; Fabric does this before each init. */
    public static void clear(Screen screen) {
        AFTER_EXTRACT.remove(screen);
        ScreenMouseEvents.clear(screen);
        ScreenKeyboardEvents.clear(screen);
    }

    public interface BeforeInit { void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }
    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }
    public interface AfterExtract { void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta); }
}
