/*
 * Hooks the vanilla chat component. Each incoming message is passed through the linkifier before
 * vanilla stores it. In two methods the literal 100 is replaced with 2000, raising both the
 * displayed-line and stored-message limits.
 */
package dev.sydetor.mixin;

import dev.sydetor.links.ChatLinkifier;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    /**
     * Shared by both limits, so they always stay equal.
     */
    private static final int HISTORY_LIMIT = 2000;

    /** Makes links in incoming chat messages clickable. */
    @ModifyVariable(method = "addMessage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component sydetor$makeLinksClickable(Component message) {
        // Runs at HEAD on the first Component argument, so every later step of addMessage sees the
        // linkified message.
        return ChatLinkifier.linkify(message);
    }

    /** Raises the vanilla limit of 100 displayed chat lines. */
    @ModifyConstant(method = "addMessageToDisplayQueue", constant = @Constant(intValue = 100))
    private int sydetor$keepScrolledLines(int original) {
        // Every int constant 100 in this method is replaced, not only the one used as the limit.
        return HISTORY_LIMIT;
    }

    /** Raises the vanilla limit of 100 stored chat messages. */
    @ModifyConstant(method = "addMessageToQueue", constant = @Constant(intValue = 100))
    private int sydetor$keepMessages(int original) {
        return HISTORY_LIMIT;
    }
}
