/*
 * Turns URLs in a chat message into clickable, underlined text. A message without links is
 * returned as the same object. Otherwise the message is rebuilt from its plain text in its own
 * style, with each link as an extra part whose click opens the URL.
 */
package dev.sydetor.links;

import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Makes links in chat components clickable. */
public final class ChatLinkifier {
    private ChatLinkifier() {}

    public static Component linkify(Component message) {
        String text = message.getString();
        List<ChatLinkDetector.Match> matches = ChatLinkDetector.matches(text);
        if (matches.isEmpty()) return message;
        Style base = message.getStyle();
        MutableComponent result = Component.literal("");
        int at = 0;
        for (ChatLinkDetector.Match match : matches) {
            if (match.start() > at) result.append(Component.literal(text.substring(at, match.start())).withStyle(style -> base));
            result.append(Component.literal(text.substring(match.start(), match.end())).withStyle(style -> base
                    .withUnderlined(true).withClickEvent(new ClickEvent.OpenUrl(match.uri()))));
            at = match.end();
        }
        if (at < text.length()) result.append(Component.literal(text.substring(at)).withStyle(style -> base));
        return result;
    }
}
