/*
 * Tests that HudManager saves added chat widgets through JsonStorage and that a reloaded manager
 * routes chat lines into them, plus how HudChatRouter classifies sample lines.
 */
package dev.sydetor.hud;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.persistence.JsonStorage;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class HudLayoutPersistenceTest {
    @Test
    void addedChatWidgetsAreSavedAndReceiveRoutedChat(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LoggerFactory.getLogger("test"));
        var hud = new HudManager(storage);
        assertEquals("Default", hud.layout().preset);
        assertFalse(hud.routeMessage(Component.literal("Steve » hallo"), false, 1L), "no chat widget yet");

        // The two added widgets are normal_chat_1 and normal_chat_2; removing the first frees its
        // number.
        var first = hud.add(HudWidgetType.NORMAL_CHAT);
        hud.add(HudWidgetType.NORMAL_CHAT);
        assertTrue(hud.remove(first));
        assertEquals("normal_chat_1", hud.add(HudWidgetType.NORMAL_CHAT).id, "the freed number is reused");
        assertFalse(hud.remove(hud.widgets().stream().filter(w -> w.id.equals("money")).findFirst().orElseThrow()), "built-in");

        // A second manager on the same storage reads the saved layout: adding widgets switched the
        // preset to Custom, and added widgets follow the built-ins in the order added.
        var reloaded = new HudManager(storage);
        assertEquals("Custom", reloaded.layout().preset);
        assertEquals(List.of("market_deal", "money", "booster", "plot", "normal_chat_2", "normal_chat_1"),
                reloaded.widgets().stream().map(w -> w.id).toList());

        assertTrue(reloaded.routeMessage(Component.literal("Steve » hallo"), false, 1L));
        // With no private-chat widget in the layout, the [MSG] line still goes to the normal chat
        // widget.
        assertTrue(reloaded.routeMessage(Component.literal("[MSG] Alex: hi"), false, 2L), "private chat falls back to the normal chat");
        assertEquals(List.of("Steve » hallo", "[MSG] Alex: hi"),
                reloaded.chat().recent(HudWidgetType.NORMAL_CHAT).stream().map(line -> line.text().getString()).toList());
        assertEquals(HudWidgetType.MARKET_CHAT, HudChatRouter.classify("Steve » Günstige Angebote /p warp Shop1", false));
        assertEquals(HudWidgetType.SYSTEM_CHAT, HudChatRouter.classify("» ClearLag: Items entfernt", true));
        assertEquals(HudWidgetType.MSG_CHAT, HudChatRouter.classify("[PM] Alex: hi", false));
    }
}
