/*
 * Tests chat links from detection to opening. ChatLinkDetector finds http(s) and www links in
 * text, ChatLinkHistory keeps them newest first without duplicates and saves them through
 * JsonStorage, ChatLinkifier turns links inside a chat component into clickable underlined parts,
 * and LinksScreen opens the latest stored link. The storage-backed tests each use a fresh
 * temporary folder, and a second history built on the same storage reads what the first saved.
 */
package dev.sydetor.links;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.ui.LinksScreen;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class ChatLinksTest {
    @Test
    void chatLinksAreKeptNewestFirstAndMadeClickable(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LoggerFactory.getLogger("test"));
        var history = new ChatLinkHistory(storage);
        history.observe("Shop: https://shop.example/a?b=1, und www.example.org.", 20);
        history.observe("Ohne Link", 20);
        // Seeing a known URL again moves it back to the front with this message as its source,
        // instead of adding a second entry.
        history.observe("nochmal (https://shop.example/a?b=1)", 20);
        assertEquals(List.of("https://shop.example/a?b=1", "https://www.example.org"), urls(history));
        assertEquals("nochmal (https://shop.example/a?b=1)", history.latest().sourceText());
        assertEquals(urls(history), urls(new ChatLinkHistory(storage)), "the history is saved");
        history.observe("https://neu.example", 0);
        assertEquals(List.of("https://neu.example"), urls(history), "a limit below one keeps one link");

        // The closing parenthesis after /x stays plain text, and the plain parts keep the
        // message's red colour while only the link part is clickable and underlined.
        Component message = ChatLinkifier.linkify(Component.literal("Siehe https://a.example/x). Danke").withColor(0xFF0000));
        List<Component> parts = message.getSiblings();
        assertEquals(List.of("Siehe ", "https://a.example/x", "). Danke"), parts.stream().map(Component::getString).toList());
        assertEquals(new ClickEvent.OpenUrl(URI.create("https://a.example/x")), parts.get(1).getStyle().getClickEvent());
        assertTrue(parts.get(1).getStyle().underlined());
        assertEquals(0xFF0000, parts.get(0).getStyle().getColor(), "text keeps the message style");
        Component plain = Component.literal("kein Link hier");
        // A message without a link comes back as the very same object.
        assertSame(plain, ChatLinkifier.linkify(plain));
    }

    @Test
    void linksScreenOpensTheLatestLinkAndSkipsOneThatIsNoValidUri(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LoggerFactory.getLogger("test"));
        // Seeds the store with a URL holding a space, which URI parsing rejects, so the click must
        // open nothing rather than throw.
        storage.save("links.json", storage.encode(List.of(new ChatLinkHistory.Entry("https://example.org/a b", 1L, "alt"))));
        var history = new ChatLinkHistory(storage);
        // OPENED_LINKS is a static list shared across tests, so it is emptied before this test
        // counts what gets opened.
        Screen.OPENED_LINKS.clear();
        var screen = new LinksScreen(history, () -> {});
        screen.init(400, 240);
        assertDoesNotThrow(() -> screen.mouseClicked(new MouseButtonEvent(100, 52, 0), false), "Open latest");
        assertEquals(List.of(), Screen.OPENED_LINKS);

        history.observe("<Bob> https://example.org/b", 20);
        // The screen is initialised again so it picks up the newly observed link as the latest.
        screen.init(400, 240);
        screen.mouseClicked(new MouseButtonEvent(100, 52, 0), false);
        assertEquals(List.of(URI.create("https://example.org/b")), Screen.OPENED_LINKS);
    }

    @Test
    void detectorTakesWellFormedHttpAndWwwLinksOnly() {
        assertEquals(List.of(URI.create("HTTP://EXAMPLE.COM/Pfad"), URI.create("https://www.foo.de")),
                ChatLinkDetector.detect("HTTP://EXAMPLE.COM/Pfad! und www.foo.de?"));
        // Offsets are character positions: the link starts after "[a] " at 4 and ends at 25, 21
        // characters later, leaving out the closing bracket.
        assertEquals(List.of(new ChatLinkDetector.Match(4, 25, URI.create("https://example.com/p"))),
                ChatLinkDetector.matches("[a] https://example.com/p]"));
        assertEquals(List.of(), ChatLinkDetector.detect("https://bad|pipe.example"), "not a valid URI");
        // A www link counts only at a word start, and schemes other than http and https are not
        // taken.
        assertEquals(List.of(), ChatLinkDetector.detect("notwww.example.com ftp://x.example mailto:a@b.example"));
        assertEquals(List.of(), ChatLinkDetector.detect("https://"));
    }

    private static List<String> urls(ChatLinkHistory history) {
        return history.recent().stream().map(ChatLinkHistory.Entry::url).toList();
    }
}
