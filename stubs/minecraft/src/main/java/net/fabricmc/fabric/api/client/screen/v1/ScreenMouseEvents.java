/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** Per-screen mouse gates: the screen gets the event only if every listener allows it. */
public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> CLICK = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseRelease>> RELEASE = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseDrag>> DRAG = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseScroll>> SCROLL = new WeakHashMap<>();

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        // allMatch stops at the first listener that returns false, so later listeners are not
        // asked and the click is blocked.
        return CLICK.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, e) -> ls.stream().allMatch(l -> l.allowMouseClick(sc, e))));
    }
    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return RELEASE.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, e) -> ls.stream().allMatch(l -> l.allowMouseRelease(sc, e))));
    }
    public static Event<AllowMouseDrag> allowMouseDrag(Screen screen) {
        return DRAG.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, e, dx, dy) -> ls.stream().allMatch(l -> l.allowMouseDrag(sc, e, dx, dy))));
    }
    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return SCROLL.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, x, y, h, v) -> ls.stream().allMatch(l -> l.allowMouseScroll(sc, x, y, h, v))));
    }
    /**
     * Called from ScreenEvents.clear, so each re-init drops all four gates for that screen.
     */
    static void clear(Screen screen) {
        CLICK.remove(screen);
        RELEASE.remove(screen);
        DRAG.remove(screen);
        SCROLL.remove(screen);
    }

    public interface AllowMouseClick { boolean allowMouseClick(Screen screen, MouseButtonEvent event); }
    public interface AllowMouseRelease { boolean allowMouseRelease(Screen screen, MouseButtonEvent event); }
    public interface AllowMouseDrag { boolean allowMouseDrag(Screen screen, MouseButtonEvent event, double deltaX, double deltaY); }
    public interface AllowMouseScroll { boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount); }
}
