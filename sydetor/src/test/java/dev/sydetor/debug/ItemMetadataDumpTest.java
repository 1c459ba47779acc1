/*
 * Tests ItemMetadataDump against a verified canonical: a special sword is observed, its held
 * variant verified as the reference, and a dump of a copy with an extra enchantment must show its
 * identity, the canonical enchantments and an UNCLEAN condition. It also checks the section order,
 * the readable and JSON forms, and how a plain item without special identity is dumped and parsed.
 */
package dev.sydetor.debug;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.sydetor.Stacks;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.InferredCanonicalStore;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ItemMetadataDumpTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");

    @Test
    void dumpShowsIdentityAndConditionAgainstTheVerifiedCanonical(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LOG);
        var canonical = new CanonicalEventItemRepository(dir.resolve("verified-special-items.json"), LOG, new InferredCanonicalStore(storage));
        var registry = new DiscoveredSpecialItemRegistry(storage, canonical);
        // The registry must see the item first so verifyVariant has an observed variant to take as
        // reference.
        registry.observe(Stacks.special("minecraft:diamond_sword", "event:blade", Map.of("minecraft:sharpness", 5)));
        // The player verifies the copy they hold as the clean reference.
        assertEquals(CanonicalEventItemRepository.VerifyResult.CREATED,
                canonical.verifyVariant("event:blade", registry.get("event:blade").orElseThrow().observedVariants().getFirst()));

        // Mending on top of the verified Sharpness 5 is what makes this copy UNCLEAN; the lore
        // line lands in the Lore section.
        var mended = Stacks.special("minecraft:diamond_sword", "event:blade",
                Map.of("minecraft:sharpness", 5, "minecraft:mending", 1), "Sommerklinge");
        var dump = ItemMetadataDump.capture(Minecraft.getInstance(), mended, canonical);
        assertEquals(List.of("Item", "Identity", "Canonical Resolution", "Enchantments", "Lore", "Tooltip", "Components"),
                List.copyOf(dump.sections().keySet()));
        assertEquals(List.of("Special Item ID: event:blade", "Kind: EVENT_ITEM"), dump.sections().get("Identity").subList(0, 2));
        var resolution = dump.sections().get("Canonical Resolution");
        assertTrue(resolution.contains("Canonical Enchantments: {minecraft:sharpness=5}"), resolution::toString);
        assertTrue(resolution.contains("Condition: UNCLEAN"), resolution::toString);
        assertEquals(List.of("minecraft:mending = 1", "minecraft:sharpness = 5"), dump.sections().get("Enchantments"));
        // Readable text prints each section as a "== title ==" header followed by its lines, one
        // per line.
        assertTrue(dump.readable().startsWith("== Item ==\nBase: minecraft:diamond_sword\nCount: 1\n"));
        assertTrue(dump.readable().contains("== Lore ==\nSommerklinge\n"));
        // raw is JSON that parses back to a map equal to sections.
        assertEquals(dump.sections(), new Gson().fromJson(dump.raw(), new TypeToken<Map<String, List<String>>>() {}.getType()));

        var plain = ItemMetadataDump.capture(Minecraft.getInstance(), Stacks.stack("minecraft:stone", null), canonical);
        assertEquals(List.of("No special item identity"), plain.sections().get("Identity"));
        // Without an identity the Canonical Resolution section is left out, and parsing marks the
        // empty Enchantments section and ends with a raw section.
        assertFalse(plain.sections().containsKey("Canonical Resolution"));
        var sections = ItemMetadataSections.parse(plain);
        assertEquals("empty", sections.stream().filter(s -> s.title().equals("Enchantments")).findFirst().orElseThrow().note());
        assertTrue(sections.getLast().raw());
    }
}
