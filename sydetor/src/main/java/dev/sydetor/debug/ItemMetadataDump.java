/*
 * A snapshot of everything known about one item stack for the metadata debugger: identity, base
 * item, name, lore, tooltip, enchantments, components, custom data and the canonical resolution.
 * readable is sectioned text ("== Title ==" headers); raw is the same data as JSON.
 */
package dev.sydetor.debug;

import com.google.gson.GsonBuilder;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.CanonicalResolution;
import dev.sydetor.special.EventItemConditionEvaluator;
import dev.sydetor.special.SpecialItemIdentityExtractor;
import dev.sydetor.special.SpecialItemObservation;
import dev.sydetor.special.VariantFingerprint;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public record ItemMetadataDump(Map<String, List<String>> sections, String readable, String raw) {
    /**
     * Reads the stack in a fixed sequence and fills one titled list per section; the tooltip step
     * uses the client's current level and player, and the canonical steps run only when the stack
     * yields a special item identity.
     */
    public static ItemMetadataDump capture(Minecraft client, ItemStack stack, CanonicalEventItemRepository repository) {
        // Insertion order is the output order: Item, Identity, Canonical Resolution (only with an
        // identity), Enchantments, Lore, Tooltip, Components.
        Map<String, List<String>> sections = new LinkedHashMap<>();
        // The registry key as text, such as minecraft:diamond_sword, is both shown and passed to
        // the repository lookup.
        String base = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        sections.put("Item", List.of("Base: " + base, "Count: " + stack.getCount(),
                "Name: " + stack.getHoverName().getString()));
        var identity = SpecialItemIdentityExtractor.extract(stack);
        List<String> identityLines = new ArrayList<>();
        // Sorted by registered name so the Enchantments lines come out in a stable order, e.g.
        // minecraft:looting before minecraft:sharpness.
        Map<String, Integer> enchantments = new TreeMap<>();
        for (var entry : stack.getEnchantments().entrySet()) {
            enchantments.put(entry.getKey().getRegisteredName(), entry.getIntValue());
        }
        if (identity.isPresent()) {
            // One observation feeds both the fingerprint and the condition check, so both judge
            // the same data.
            SpecialItemObservation observation = SpecialItemObservation.from(stack, identity.get());
            identityLines.add("Special Item ID: " + identity.get().specialItemId());
            identityLines.add("Kind: " + identity.get().kind());
            identityLines.add("Variant Fingerprint: " + VariantFingerprint.of(observation));
            CanonicalResolution resolution = repository.resolve(identity.get().specialItemId(), base);
            // Put before Canonical Resolution so the Identity section is listed first.
            sections.put("Identity", identityLines);
            List<String> canonical = new ArrayList<>();
            canonical.add("Status: " + resolution.provenance().summary());
            canonical.add("Canonical Enchantments: " + resolution.decision().effectiveEnchantments());
            canonical.add("Condition: " + EventItemConditionEvaluator.assess(resolution, observation).condition());
            // The Reason line appears only when the decision carries one.
            if (resolution.decision().reason() != null) canonical.add("Reason: " + resolution.decision().reason());
            sections.put("Canonical Resolution", canonical);
        } else {
            // Without an identity the Canonical Resolution section is left out entirely rather
            // than shown empty.
            sections.put("Identity", List.of("No special item identity"));
        }
        List<String> enchantmentLines = new ArrayList<>();
        enchantments.forEach((id, level) -> enchantmentLines.add(id + " = " + level));
        sections.put("Enchantments", enchantmentLines);
        var lore = stack.get(DataComponents.LORE);
        // A stack without lore still gets a Lore section, with no lines under its header.
        sections.put("Lore", lore == null ? List.of() : lore.lines().stream().map(Component::getString).toList());
        List<String> tooltip;
        try {
            tooltip = stack.getTooltipLines(Item.TooltipContext.of(client.level), client.player, TooltipFlag.ADVANCED)
                    .stream().map(Component::getString).toList();
        } catch (RuntimeException ignored) {
            tooltip = List.of();
        }
        sections.put("Tooltip", tooltip);
        List<String> components = new ArrayList<>();
        components.add("Custom Data: " + SpecialItemObservation.relevantCustomData(stack));
        components.add("Custom Model Data: " + stack.get(DataComponents.CUSTOM_MODEL_DATA));
        components.add("All: " + stack.getComponents());
        sections.put("Components", components);
        StringBuilder readable = new StringBuilder();
        // Each section becomes a header and its lines, e.g. "== Lore ==" followed by one line per
        // lore entry; an empty section yields the header alone.
        sections.forEach((title, lines) -> {
            readable.append("== ").append(title).append(" ==\n");
            lines.forEach(line -> readable.append(line).append('\n'));
        });
        String raw = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(sections);
        return new ItemMetadataDump(sections, readable.toString(), raw);
    }
}
