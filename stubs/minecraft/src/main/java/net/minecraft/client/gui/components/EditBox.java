/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** One-line text field: typed characters are appended, backspace removes the last one. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;
    private boolean bordered = true;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { setFocused(true); }
    /**
     * Appends at the end; the game inserts at the cursor, replaces a selection and rejects
     * characters not allowed in chat.
     */
    @Override public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !editable || value.length() >= maxLength) return false;
        setValue(value + event.codepointAsString());
        return true;
    }
    /**
     * Backspace is the only key handled; the game also moves the cursor, deletes forward and
     * supports selection and the clipboard.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !editable || event.key() != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (bordered) {
            g.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int ty = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null) g.text(font, hint, getX() + 4, ty, 0xFF808080, false);
        else g.text(font, font.plainSubstrByWidth(value, width - 8) + (isFocused() ? "_" : ""), getX() + 4, ty, 0xFFE0E0E0, false);
    }
}
