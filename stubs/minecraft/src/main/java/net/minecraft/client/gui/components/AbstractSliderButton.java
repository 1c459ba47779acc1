/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A slider over 0..1: clicks and drags set the value from the mouse position, arrows step it. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    private void setValue(double v) {
        double old = value;
        value = Math.clamp(v, 0d, 1d);
        if (old != value) applyValue();
        updateMessage();
    }
    private void setValueFromMouse(double mouseX) { setValue((mouseX - (getX() + 4)) / (width - 8)); }
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { setValueFromMouse(event.x()); }
    @Override protected void onDrag(MouseButtonEvent event, double dx, double dy) { setValueFromMouse(event.x()); }
    /**
     * The arrow keys step the value at once here. Minecraft's slider first needs Enter or Space to
     * start changing it.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() != GLFW.GLFW_KEY_LEFT && event.key() != GLFW.GLFW_KEY_RIGHT) return false;
        setValue(value + (event.key() == GLFW.GLFW_KEY_LEFT ? -1d : 1d) / (width - 8));
        return true;
    }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF404040);
        int knob = getX() + (int) (value * (width - 8));
        g.fill(knob, getY(), knob + 8, getY() + height, isHovered() ? 0xFFC0C0C0 : 0xFF909090);
        g.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFFFF);
    }
}
