/*
 * Follows special items from identity to canonical. The first test reads the identity from the
 * item's custom data and counts copies per distinct source in DiscoveredSpecialItemRegistry.
 * Eligible copies become local evidence, from which LocalCanonicalInference derives a canonical
 * enchantment set that then judges each copy. The test then saves that canonical, exports it and
 * imports it elsewhere. The second test drives SpecialItemVerificationScreen through simulated
 * clicks and scrolls, then reads the text ops it records. The third fixes which raw values give an
 * identity and which base items are condition-eligible.
 */
package dev.sydetor.special;

import static org.junit.jupiter.api.Assertions.*;

import dev.sydetor.Stacks;
import dev.sydetor.canonical.CanonicalConfidence;
import dev.sydetor.canonical.CanonicalSource;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.remote.LocalCanonicalInference;
import dev.sydetor.remote.LocalVariantEvidence;
import dev.sydetor.ui.SpecialItemVerificationScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SpecialItemIdentificationTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");
    private static final String SWORD = "minecraft:diamond_sword";

    @Test
    void heldCopiesInferTheCanonicalThatJudgesEachCopy(@TempDir Path dir) throws Exception {
        var storage = new JsonStorage(dir, LOG);
        var inferred = new InferredCanonicalStore(storage);
        var canonical = new CanonicalEventItemRepository(dir.resolve("verified-special-items.json"), LOG, inferred);
        // With the minimum at MEDIUM, the MEDIUM inference asserted below is enough for resolve to
        // use it.
        canonical.setMinimumInferredConfidence(CanonicalConfidence.MEDIUM);
        var registry = new DiscoveredSpecialItemRegistry(storage, canonical);
        var evidence = new LocalVariantEvidence(storage);
        var inference = new LocalCanonicalInference(canonical, inferred, evidence, LOG);
        // As the client wires it: eligible items seen from a new source become local evidence.
        registry.setHoldingListener((observation, source) -> {
            // Non-eligible bases, like the stick observed below, are skipped, which is why
            // evidence ends up holding only the blade.
            if (!ConditionEligibleItems.supports(observation.baseMinecraftItem())) return;
            // The inference is marked dirty only when record reports a change, so runIfDirty below
            // has work to do.
            if (evidence.record(observation.identity().specialItemId(), observation.baseMinecraftItem(),
                    observation.enchantments(), source, System.currentTimeMillis())) inference.markDirty();
        });

        Map<String, Integer> canon = Map.of("minecraft:sharpness", 5, "minecraft:unbreaking", 3);
        // The lore holds a blank line and an auction price line, which must not reach the
        // variant's intrinsic lore.
        ItemStack plain = Stacks.special(SWORD, "event:Summer_Blade", canon, "Sommerklinge", " ", "Preis: 5.000");
        ItemStack mended = Stacks.special(SWORD, "event:Summer_Blade",
                Map.of("minecraft:sharpness", 5, "minecraft:unbreaking", 3, "minecraft:mending", 1));
        // Five slots give five distinct sources for one variant; each key joins the slot with the
        // item-and-components hash.
        for (int slot = 0; slot < 5; slot++) registry.observe(plain, "inventory|" + slot + "|" + ItemStack.hashItemAndComponents(plain));
        // Repeats the slot-0 source exactly, so it must not raise the count.
        registry.observe(plain, "inventory|0|" + ItemStack.hashItemAndComponents(plain));
        // One copy with extra mending, from a container source, forms a second variant with a
        // single sample.
        registry.observe(mended, "container|7|3|" + ItemStack.hashItemAndComponents(mended));
        registry.observe(Stacks.special("minecraft:stick", "core:wand", Map.of()), "inventory|9|1");

        SpecialItemIdentity identity = SpecialItemIdentityExtractor.extract(plain).orElseThrow();
        // The id is the lowercased raw value, while the raw value itself is kept as given.
        assertEquals(new SpecialItemIdentity("event:summer_blade", SpecialItemIdentity.Kind.EVENT_ITEM, "event:Summer_Blade"), identity);
        var entry = registry.get("event:summer_blade").orElseThrow();
        // Five plain plus one mended copy make 6; the stick is counted under its own id.
        assertEquals(6, entry.observations(), "the repeated source counts once");
        assertEquals(List.of(5L, 1L), entry.observedVariants().stream().map(ObservedVariant::sampleCount).toList());
        assertEquals(List.of("Sommerklinge"), entry.observedVariants().getFirst().intrinsicLore(), "auction lines and trailing blanks dropped");
        assertEquals(Set.of("event:summer_blade"), evidence.all().keySet(), "a stick is no condition-eligible item");

        inference.runIfDirty(List::of, System.currentTimeMillis());
        inference.close();
        var resolution = canonical.resolve("event:summer_blade", SWORD);
        // Five of six copies agree, but one reporter within one day gives MEDIUM, not HIGH.
        assertEquals(canon, resolution.decision().effectiveEnchantments());
        assertEquals(CanonicalSource.LOCAL_INFERRED, resolution.provenance().source());
        assertEquals(CanonicalConfidence.MEDIUM, resolution.provenance().confidence());
        // The plain copy matches the inferred set exactly and is CLEAN.
        assertEquals(EventItemCondition.CLEAN, EventItemConditionEvaluator.assess(resolution, SpecialItemObservation.from(plain, identity)).condition());
        var extra = EventItemConditionEvaluator.assess(resolution, SpecialItemObservation.from(mended, identity));
        // The mended copy carries one enchantment beyond the canonical set, so it is UNCLEAN and
        // flagged ADDED_MENDING.
        assertEquals(EventItemCondition.UNCLEAN, extra.condition());
        assertEquals(Set.of(ValueModifier.ADDED_MENDING), extra.valueModifiers());

        registry.save();
        // A new registry over the same storage reads back the saved count, so save must come
        // first.
        assertEquals(6, new DiscoveredSpecialItemRegistry(storage, canonical).get("event:summer_blade").orElseThrow().observations());

        // Verified, exported and handed to another player under the file names the screen shows.
        canonical.verifyVariant("event:summer_blade", entry.observedVariants().getFirst());
        // The export is written as special-items-export.json beside the repository file and copied
        // under the import name the second repository reads.
        canonical.exportToFile();
        Path other = Files.createDirectories(dir.resolve("other"));
        Files.copy(dir.resolve("special-items-export.json"), other.resolve("special-items-import.json"));
        var imported = new CanonicalEventItemRepository(other.resolve("verified-special-items.json"), LOG,
                new InferredCanonicalStore(new JsonStorage(other, LOG)));
        // The import stages one pending entry rather than applying it, and that entry carries the
        // verified enchantments.
        assertEquals(1, imported.importFromFile().staged());
        assertEquals(canon, imported.pending("event:summer_blade").getFirst().canonicalEnchantments());
    }

    @Test
    void detailsViewScrollsToItsLastRowBelowAStatusBanner(@TempDir Path dir) {
        var storage = new JsonStorage(dir, LOG);
        var canonical = new CanonicalEventItemRepository(dir.resolve("verified-special-items.json"), LOG,
                new InferredCanonicalStore(storage));
        var registry = new DiscoveredSpecialItemRegistry(storage, canonical);
        ItemStack blade = Stacks.special(SWORD, "event:Summer_Blade", Map.of("minecraft:sharpness", 5));
        registry.observe(blade, "inventory|0|" + ItemStack.hashItemAndComponents(blade));
        // The screen runs through the client's Gui and is rendered into a 427 by 240 frame whose
        // recorded ops are then searched for text.
        Gui gui = Minecraft.getInstance().gui;
        gui.setScreen(SpecialItemVerificationScreen.forItem(registry, canonical, "event:summer_blade"));
        gui.screen().mouseClicked(new MouseButtonEvent(60, 212, 0), false); // Verify as clean
        gui.screen().mouseClicked(new MouseButtonEvent(240, 210, 0), false); // Cancel: "No changes made."
        gui.screen().mouseClicked(new MouseButtonEvent(365, 85, 0), false); // Details
        // Ten downward wheel steps push the details list toward its end, where the Item Model row
        // is expected.
        for (int step = 0; step < 10; step++) gui.screen().mouseScrolled(200, 130, 0, -1);
        var frame = new GuiGraphicsExtractor(427, 240);
        gui.screen().extractRenderState(frame, 0, 0, 0);
        List<String> texts = frame.ops.stream().filter(GuiGraphicsExtractor.Text.class::isInstance)
                .map(op -> ((GuiGraphicsExtractor.Text) op).text()).toList();
        // The banner from the cancel must still show above the scrolled details.
        assertTrue(texts.contains("No changes made."), texts.toString());
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("Item Model:")), texts.toString());
        // Closes the screen so no other test starts with it open.
        gui.setScreen(null);
    }

    @Test
    void identityComesOnlyFromTheSpecialItemValue() {
        assertEquals(SpecialItemIdentity.Kind.EVENT_ITEM, SpecialItemIdentityExtractor.fromRawValue("mixel:EVENT_Pumpkin").kind());
        // Surrounding spaces are trimmed and the value is lowercased for the id.
        assertEquals("mixel:event_pumpkin", SpecialItemIdentityExtractor.fromRawValue(" mixel:EVENT_Pumpkin ").specialItemId());
        // A path merely containing "event" is still a SPECIAL_ITEM here.
        assertEquals(SpecialItemIdentity.Kind.SPECIAL_ITEM, SpecialItemIdentityExtractor.fromRawValue("core:eventful_wand").kind());
        assertEquals(Optional.empty(), SpecialItemIdentityExtractor.extract(Stacks.stack(SWORD, "Klinge")));
        // A blank special value yields no identity, just like a stack without one.
        assertEquals(Optional.empty(), SpecialItemIdentityExtractor.extract(Stacks.special(SWORD, "  ", Map.of())));
        var otherKey = Stacks.stack(SWORD, null);
        // The value sits under a different key inside PublicBukkitValues, and the extractor must
        // ignore it.
        CompoundTag values = new CompoundTag();
        values.putString("core:other", "event:blade");
        CompoundTag root = new CompoundTag();
        root.put("PublicBukkitValues", values);
        otherKey.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        assertEquals(Optional.empty(), SpecialItemIdentityExtractor.extract(otherKey));
        assertTrue(ConditionEligibleItems.supports("minecraft:iron_boots"));
        // Eligibility depends on both namespace and path: a bare boots path or a foreign namespace
        // is rejected.
        assertFalse(ConditionEligibleItems.supports("minecraft:boots"));
        assertFalse(ConditionEligibleItems.supports("other:iron_sword"));
    }
}
