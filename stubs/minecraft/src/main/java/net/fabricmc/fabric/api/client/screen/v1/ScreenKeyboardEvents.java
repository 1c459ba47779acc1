/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private static final Map<Screen, Event<BeforeKeyPress>> PRESS = new WeakHashMap<>();
    private static final Map<Screen, Event<BeforeKeyRelease>> RELEASE = new WeakHashMap<>();

    public static Event<BeforeKeyPress> beforeKeyPress(Screen screen) {
        return PRESS.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, e) -> ls.forEach(l -> l.beforeKeyPress(sc, e))));
    }
    public static Event<BeforeKeyRelease> beforeKeyRelease(Screen screen) {
        return RELEASE.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, e) -> ls.forEach(l -> l.beforeKeyRelease(sc, e))));
    }
    /**
     * ScreenEvents.clear calls this, so a screen that is initialised again starts with no key
     * listeners.
     */
    static void clear(Screen screen) {
        PRESS.remove(screen);
        RELEASE.remove(screen);
    }

    public interface BeforeKeyPress { void beforeKeyPress(Screen screen, KeyEvent event); }
    public interface BeforeKeyRelease { void beforeKeyRelease(Screen screen, KeyEvent event); }
}
