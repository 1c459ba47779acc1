/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

/** Draws the in-game overlay: the mod's registered HUD elements, the scoreboard sidebar and the chat. */
public class Hud {
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        HudElementRegistry.elements().forEach(e -> e.extractRenderState(graphics, deltaTracker));
        extractScoreboardSidebar(graphics, deltaTracker);
        extractChat(graphics, deltaTracker);
    }
    private void extractScoreboardSidebar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // This panel is drawn even when no sidebar objective is set; the game draws no sidebar
        // then.
        graphics.fill(graphics.guiWidth() - 80, graphics.guiHeight() / 2 - 30, graphics.guiWidth(), graphics.guiHeight() / 2 + 30, 0x60000000);
        Minecraft mc = Minecraft.getInstance();
        var objective = mc.level == null ? null : mc.level.getScoreboard().getDisplayObjective(net.minecraft.world.scores.DisplaySlot.SIDEBAR);
        if (objective == null) return;
        int y = graphics.guiHeight() / 2 - 28;
        graphics.text(mc.font, objective.getDisplayName(), graphics.guiWidth() - 78, y, 0xFFFFFFFF, false);
        for (var entry : mc.level.getScoreboard().listPlayerScores(objective))
            graphics.text(mc.font, entry.display() != null ? entry.display() : Component.literal(entry.owner()), graphics.guiWidth() - 78, y += 9, 0xFFFFFFFF, false);
    }
    private void extractChat(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        ChatComponent chat = mc.gui.getChat();
        int y = graphics.guiHeight() - 40;
        // Lists every stored message up to the screen top, without the game's fading and height
        // limit.
        for (int i = chat.messages.size() - 1; i >= 0 && y > 0; i--, y -= 9)
            graphics.text(mc.font, chat.messages.get(i), 2, y, 0xFFFFFFFF, true);
    }
}
