/*
 * Owns the loaded HUD layout and links it to the game client. The constructor loads the layout or
 * creates it, registers a HUD element that draws widgets only when no screen is open and the
 * server detector reports a connection, and stores itself in a static field for the static hide
 * checks. Editing methods change the layout and save it, and changed() also relabels it "Custom".
 * render fits widgets and re-arranges named presets whenever the screen size changes, clears
 * cached info on a world change and draws widgets in zIndex order.
 */
package dev.sydetor.hud;

import dev.sydetor.market.MarketModels;
import dev.sydetor.mixelpixel.MixelPixelServerDetector;
import dev.sydetor.persistence.JsonStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class HudManager {
    /**
     * The most recently constructed manager; the static hide checks return false until one exists.
     */
    private static HudManager active;
    private final JsonStorage storage;
    private final HudChatRouter chat = new HudChatRouter();
    private final HudInfoCache infoCache = new HudInfoCache();
    private HudLayout layout;
    private MarketModels.DealCandidate deal;
    /**
     * render treats the deal as recently offered for 7000 ms after this time.
     */
    private long dealShownAt;
    /**
     * -1 makes the first render count as a size change, so the layout gets fitted and arranged on
     * its first frame.
     */
    private int lastScreenWidth = -1, lastScreenHeight = -1;
    /**
     * Compared by reference with client.level to detect a world change.
     */
    private Object lastWorld;

    public HudManager(JsonStorage storage) {
        this.storage = storage;
        // The fallback preset is not arranged here; the first render arranges it because "Default"
        // is in PRESETS.
        layout = storage.load("hud-layout.json", HudLayout.class, () -> HudLayout.preset("Default"));
        layout.validate();
        active = this;
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("sydetor", "widgets"),
                (graphics, delta) -> {
                    Minecraft client = Minecraft.getInstance();
                    if (client.gui.screen() == null && MixelPixelServerDetector.connected(client))
                        render(graphics, client, false);
                });
    }

    /**
     * True while the editor screen is open, or during play when a visible SCOREBOARD widget
     * exists; false whenever the server detector reports no connection.
     */
    public static boolean hideVanillaSidebar() {
        var manager = active;
        if (manager == null)
            return false;
        var client = Minecraft.getInstance();
        return MixelPixelServerDetector.connected(client) && (client.gui.screen() instanceof HudEditorScreen
                || client.gui.screen() == null && manager.hasVisible(HudWidgetType.SCOREBOARD));
    }


    /**
     * Only visible NORMAL_CHAT or SYSTEM_CHAT widgets hide vanilla chat; other chat widget types
     * leave it shown.
     */
    public static boolean hideVanillaChat() {
        var manager = active;
        if (manager == null)
            return false;
        var client = Minecraft.getInstance();
        if (client.gui.screen() != null || !MixelPixelServerDetector.connected(client))
            return false;
        Set<HudWidgetType> visible = manager.widgets().stream().filter(w -> w.visible && w.type.chat()).map(w -> w.type).collect(Collectors.toSet());
        return visible.contains(HudWidgetType.NORMAL_CHAT) || visible.contains(HudWidgetType.SYSTEM_CHAT);
    }

    public HudLayout layout() {
        return layout;
    }

    public List<HudWidget> widgets() {
        return layout.widgets;
    }

    public HudChatRouter chat() {
        return chat;
    }

    public void save() {
        layout.validate();
        storage.save("hud-layout.json", storage.encode(layout));
    }

    /**
     * Marking the layout "Custom" also stops render from re-arranging it on resize, since "Custom"
     * is not in PRESETS.
     */
    public void changed() {
        layout.preset = "Custom";
        save();
    }

    public HudWidget add(HudWidgetType type) {
        var widget = HudLayout.newWidget(type, freeSuffix(type));
        widgets().add(widget);
        changed();
        return widget;
    }

    /**
     * The copy gets a fresh id, is unlocked, goes one layer above every widget and is placed 12 px
     * down and right of the source.
     */
    public HudWidget duplicate(HudWidget source, int screenWidth, int screenHeight) {
        var copy = source.copy();
        copy.id = source.type.name().toLowerCase() + "_" + freeSuffix(source.type);
        copy.locked = false;
        copy.zIndex = topLayer() + 1;
        copy.moveTo(source.screenX(screenWidth) + 12, source.screenY(screenHeight) + 12, screenWidth, screenHeight, false);
        widgets().add(copy);
        changed();
        return copy;
    }

    /**
     * Returns the lowest unused number from 1, so gaps are reused: with normal_chat_1 and
     * normal_chat_3 present it returns 2. Built-in ids have no suffix, so the first added MONEY
     * widget becomes "money_1".
     */
    private int freeSuffix(HudWidgetType type) {
        int suffix = 1;
        while (containsId(type.name().toLowerCase() + "_" + suffix)) suffix++;
        return suffix;
    }

    public int topLayer() {
        return widgets().stream().mapToInt(widget -> widget.zIndex).max().orElse(0);
    }

    public int bottomLayer() {
        return widgets().stream().mapToInt(widget -> widget.zIndex).min().orElse(0);
    }

    public boolean removable(HudWidget widget) {
        return !HudLayout.builtIn(widget);
    }

    public boolean remove(HudWidget widget) {
        if (!removable(widget))
            return false;
        widgets().remove(widget);
        changed();
        return true;
    }

    private boolean containsId(String id) {
        return widgets().stream().anyMatch(widget -> id.equals(widget.id));
    }

    /**
     * Undo is recorded first. "Custom" restores a copy of the saved custom widgets only when there
     * are some; otherwise the current widgets stay but are still labelled "Custom". Named presets
     * are rebuilt and arranged at the current size.
     */
    public void applyPreset(String name, int screenWidth, int screenHeight) {
        layout.rememberForUndo();
        if ("Custom".equals(name)) {
            if (!layout.savedCustom.isEmpty())
                layout.widgets = new ArrayList<>(HudLayout.copy(layout.savedCustom));
        } else {
            layout.widgets = HudLayout.preset(name, screenWidth, screenHeight).widgets;
            layout.basePreset = name;
        }
        layout.preset = name;
        save();
    }

    public boolean hasSavedCustom() {
        return !layout.savedCustom.isEmpty();
    }

    /**
     * Only a "Custom" layout can have unsaved edits. Widgets are compared by their encoded JSON
     * index by index, so the same widgets in a different order count as an edit.
     */
    public boolean unsavedEdits() {
        if (!"Custom".equals(layout.preset)) return false;
        if (layout.savedCustom.size() != widgets().size()) return true;
        for (int i = 0; i < widgets().size(); i++)
            if (!storage.encode(widgets().get(i)).equals(storage.encode(layout.savedCustom.get(i))))
                return true;
        return false;
    }

    /**
     * Saves without calling changed(), so the preset name restored by undo is kept.
     */
    public void undo() {
        layout.undo();
        save();
    }

    public void resetWidget(HudWidget widget, int screenWidth, int screenHeight) {
        widget.resetAll(layout.defaultsFor(widget, screenWidth, screenHeight));
        changed();
    }

    public HudWidget defaultsFor(HudWidget widget, int screenWidth, int screenHeight) {
        return layout.defaultsFor(widget, screenWidth, screenHeight);
    }

    public void saveCustom() {
        layout.savedCustom = new ArrayList<>(HudLayout.copy(widgets()));
        layout.preset = "Custom";
        save();
    }

    public void resetOffscreen(int width, int height) {
        layout.resetOffscreen(width, height);
        changed();
    }

    public boolean hasVisible(HudWidgetType type) {
        return widgets().stream().anyMatch(widget -> widget.type == type && widget.visible);
    }

    public void offerDeal(MarketModels.DealCandidate candidate) {
        deal = candidate;
        dealShownAt = System.currentTimeMillis();
    }

    /**
     * Screen size is not reset, so the layout is not fitted again until the size changes.
     */
    public void clearSession() {
        chat.clear();
        deal = null;
        infoCache.clear();
        lastWorld = null;
    }

    /**
     * Returns false when no visible chat widget takes the message's category. The set of visible
     * chat types is rebuilt for each message.
     */
    public boolean routeMessage(Component message, boolean signedPlayerChat, long now) {
        HudWidgetType category = HudChatRouter.classify(message.getString(), signedPlayerChat);
        Set<HudWidgetType> visible = widgets().stream().filter(widget -> widget.visible && widget.type.chat()).map(widget -> widget.type).collect(Collectors.toSet());
        HudWidgetType target = HudChatRouter.targetFor(category, visible);
        if (target == null) return false;
        chat.add(target, message, now);
        return true;
    }

    public void render(GuiGraphicsExtractor graphics, Minecraft client, boolean editing) {
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        if (screenWidth != lastScreenWidth || screenHeight != lastScreenHeight) {
            lastScreenWidth = screenWidth;
            lastScreenHeight = screenHeight;
            // Fitting runs for every layout, but only named presets are re-arranged, so a "Custom"
            // layout keeps its positions and is only shrunk.
            boolean changed = layout.fitOversizedWidgets(screenWidth, screenHeight);
            if (HudLayout.PRESETS.contains(layout.preset)) {
                layout.arrange(screenWidth, screenHeight);
                changed = true;
            }
            if (changed)
                save();
        }
        if (client.level != lastWorld) {
            infoCache.clear();
            lastWorld = client.level;
        }
        var info = infoCache.update(HudInfoSource.read(client), System.currentTimeMillis());
        // Sorted in ascending order, so widgets with a higher zIndex are drawn later and appear on
        // top; the sort is stable, so widgets with equal zIndex keep their list order.
        widgets().stream().sorted(Comparator.comparingInt(widget -> widget.zIndex))
                .forEach(widget -> HudWidgetRenderer.render(graphics, client, widget, info, chat, deal,
                        System.currentTimeMillis() - dealShownAt < 7000L, editing));
    }
}
