/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack carried) { this.carried = carried; }
    public int getStateId() { return stateId; }
    /**
     * This never wraps, while the game's version masks the id to 15 bits.
     */
    public void incrementStateId() { stateId++; }
    public Slot addSlot(Slot slot) { slots.add(slot); return slot; }
}
