/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui.screens;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A screen: widgets are drawn in order, clicks go to the widget under the mouse, keys to the focused one. */
public abstract class Screen implements GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    public final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private GuiEventListener dragging;

    /** Links the player chose to open, for the host to act on. */
    public static final List<URI> OPENED_LINKS = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }
    public static void clickUrlAction(Minecraft minecraft, Screen screen, URI uri) { OPENED_LINKS.add(uri); }

    public Component getTitle() { return title; }
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }
    protected void init() {}
    protected void rebuildWidgets() { clearWidgets(); init(); }
    protected void clearWidgets() { renderables.clear(); children.clear(); focused = null; }
    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }
    protected <T extends GuiEventListener> T addWidget(T widget) { children.add(widget); return widget; }
    public List<? extends GuiEventListener> children() { return children; }
    public GuiEventListener getFocused() { return focused; }
    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics, mouseX, mouseY, delta);
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, delta);
    }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // A flat translucent fill; the game draws its blurred menu background here instead.
        graphics.fill(0, 0, width, height, 0xC0101010);
    }
    public void tick() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.gui.setScreen(null); }
    public void removed() {}

    /**
     * The game's Tab and arrow-key focus navigation is absent; other keys go straight to the
     * focused child.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }
    @Override public boolean keyReleased(KeyEvent event) { return focused != null && focused.keyReleased(event); }
    @Override public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener c : List.copyOf(children)) {
            if (c.mouseClicked(event, doubleClick)) {
                setFocused(c);
                dragging = c;
                return true;
            }
        }
        setFocused(null);
        return false;
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) {
        GuiEventListener d = dragging;
        dragging = null;
        return d != null && d.mouseReleased(event);
    }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return dragging != null && dragging.mouseDragged(event, dx, dy);
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        for (GuiEventListener c : List.copyOf(children))
            if (c.isMouseOver(mouseX, mouseY) && c.mouseScrolled(mouseX, mouseY, horizontal, vertical)) return true;
        return false;
    }
}
