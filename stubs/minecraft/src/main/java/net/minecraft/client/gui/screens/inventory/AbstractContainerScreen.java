/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** Slots drawn as boxes at leftPos/topPos; hoveredSlot follows the mouse. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Component title) { super(title); this.menu = menu; }
    public T getMenu() { return menu; }
    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        g.text(font, title, leftPos + 8, topPos + 6, 0xFF404040, false);
        hoveredSlot = null;
        for (Slot s : menu.slots) {
            int x = leftPos + s.x, y = topPos + s.y;
            g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            if (!s.getItem().isEmpty()) g.item(s.getItem(), x, y);
            if (mouseX >= x && mouseY >= y && mouseX < x + 16 && mouseY < y + 16) hoveredSlot = s;
        }
        // Unlike the game, the tooltip shows even while the cursor carries an item.
        if (hoveredSlot != null && hoveredSlot.hasItem()) g.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
    }
}
