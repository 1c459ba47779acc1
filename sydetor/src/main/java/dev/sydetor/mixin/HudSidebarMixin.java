/*
 * Suppresses vanilla HUD drawing on request. Each of the two hooks runs at the start of the
 * vanilla scoreboard-sidebar and chat methods. It asks HudManager on every call, so toggling its
 * setting takes effect the next time the method runs.
 */
package dev.sydetor.mixin;

import dev.sydetor.hud.HudManager;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class HudSidebarMixin {
    @Inject(method = "extractScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void sydetor$hideSidebar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla sidebar body.
        if (HudManager.hideVanillaSidebar()) {
            ci.cancel();
        }
    }

    @Inject(method = "extractChat", at = @At("HEAD"), cancellable = true)
    private void sydetor$hideBackgroundChat(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Same pattern for chat: a cancelled call draws no vanilla chat at all.
        if (HudManager.hideVanillaChat()) {
            ci.cancel();
        }
    }
}
