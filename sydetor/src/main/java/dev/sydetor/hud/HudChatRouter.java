/*
 * Sorts plain chat text into one chat category using checks in a fixed order. It then maps that
 * category to a visible widget, with a fallback when the category's widget is hidden. It keeps a
 * queue of at most 100 recent lines for each chat widget type.
 */
package dev.sydetor.hud;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/** Routes one server message to exactly one HUD chat category. */
public final class HudChatRouter {
    public record Line(Component text, long receivedAt) {}
    /**
     * The s flag lets a bracket tag followed by a multi-line body still match as a whole.
     */
    private static final Pattern PRIVATE = Pattern.compile("(?ius)^\\s*\\[(?:msg|pm|privat|private)\\]\\s*.+$");
    private static final Pattern MARKET = Pattern.compile("(?ius)^\\s*\\[(?:markt|market|handel|auction|auktion)\\]\\s*.+$");
    /**
     * "clearlag" may follow up to four non-alphanumeric characters, so "» ClearLag: ..." matches.
     */
    private static final Pattern CLEARLAG = Pattern.compile("(?iu)^\\s*[^\\p{L}\\p{N}]{0,4}clearlag(?:\\b|[^\\p{L}\\p{N}])");
    /**
     * The pattern allows an optional short bracket tag of symbols, then a 3–16 character name and
     * > or ». The text after that is captured as the body, so "Steve » hi" gives "hi".
     */
    private static final Pattern PLAYER = Pattern.compile("(?us)^\\s*(?:\\[[^\\p{L}\\p{N}\\]\\r\\n]{1,5}\\]\\s*)?[^\\p{L}\\p{N}\\[\\]]*[A-Za-z0-9_]{3,16}\\s*[>»]\\s*(\\S.*)$");
    private static final Pattern PLOT_WARP = Pattern.compile("(?iu)(?:^|\\s)/p\\s+warp\\s+[A-Za-z0-9_]{3,16}(?:\\b|\\s|\\.)");
    private static final Pattern SALE_WORD = Pattern.compile("(?iu)\\b(?:shop|kartenshop|angebote?|günstig\\p{L}*|verkauf\\p{L}*|kauf\\p{L}*|preise?)\\b");
    private final Map<HudWidgetType, Deque<Line>> messages = new EnumMap<>(HudWidgetType.class);

    /**
     * Only chat types get a queue, so add ignores other types and recent returns an empty list for
     * them.
     */
    public HudChatRouter() { for (var type : HudWidgetType.values()) if (type.chat()) messages.put(type, new ArrayDeque<>()); }

    public static HudWidgetType classify(String plain, boolean authenticatedPlayer) {
        // The clearlag check runs first, so it wins even over an authenticated player's message.
        if (CLEARLAG.matcher(plain).find()) return HudWidgetType.SYSTEM_CHAT;
        if (authenticatedPlayer) return HudWidgetType.NORMAL_CHAT;
        if (PRIVATE.matcher(plain).matches()) return HudWidgetType.MSG_CHAT;
        if (MARKET.matcher(plain).matches()) return HudWidgetType.MARKET_CHAT;
        var player = PLAYER.matcher(plain);
        if (player.matches()) {
            var body = player.group(1);
            // A line needs both a "/p warp name" reference and a sale word. "Steve » Günstige
            // Angebote /p warp Shop1" goes to MARKET_CHAT.
            if (PLOT_WARP.matcher(body).find() && SALE_WORD.matcher(body).find()) return HudWidgetType.MARKET_CHAT;
            return HudWidgetType.NORMAL_CHAT;
        }
        return HudWidgetType.SYSTEM_CHAT;
    }

    public static HudWidgetType targetFor(HudWidgetType category, Set<HudWidgetType> visible) {
        if (visible.contains(category)) return category;
        // The fallback order is NORMAL_CHAT, then SYSTEM_CHAT. If neither is visible, the result
        // is null.
        return visible.contains(HudWidgetType.NORMAL_CHAT) ? HudWidgetType.NORMAL_CHAT : visible.contains(HudWidgetType.SYSTEM_CHAT) ? HudWidgetType.SYSTEM_CHAT : null;
    }

    public void add(HudWidgetType type, String plain, long now) { if (plain != null) add(type, Component.literal(plain), now); }
    public void add(HudWidgetType type, Component styled, long now) {
        var queue = messages.get(type);
        // Null and blank messages are dropped, and so are messages for types that have no queue.
        if (queue == null || styled == null || styled.getString().isBlank()) return;
        // When a queue grows past 100 lines, its oldest lines are removed.
        queue.addLast(new Line(styled.copy(), now));
        while (queue.size() > 100) queue.removeFirst();
    }
    /**
     * The list returned is an unmodifiable copy, so later adds don't change it.
     */
    public List<Line> recent(HudWidgetType type) { var queue = messages.get(type); return queue == null ? List.of() : List.copyOf(queue); }
    public void clear() { messages.values().forEach(Collection::clear); }
}
