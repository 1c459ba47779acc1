/*
 * Exposes the slot under the mouse of any container screen. SydeTorClient reads it to find the
 * item the item-metadata key should open, and which auction listing the cursor is over.
 */
package dev.sydetor.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AuctionScreenAccessor {
    @Accessor("hoveredSlot")
    Slot sydetor$getHoveredSlot();
}
