/*
 * Reads the currently open container menu once per change and turns it into job progress. The
 * title must contain a whole word job, jobs, beruf or berufe, or name exactly one job. Each
 * non-empty slot contributes its item name followed by its lore lines. The title plus these lines
 * form a signature, and a signature equal to the previous one is skipped unless forced. The
 * combined text is parsed first; if that fails, each item is parsed alone and all successful
 * results must agree. lastSignature is the only state carried between calls.
 */
package dev.sydetor.mixelpixel;

import dev.sydetor.leveltracker.ParsedJobProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.slf4j.Logger;

/**
 * Edge-detects open job menus so polling does not repeatedly reinterpret an
 * unchanged GUI. Menus whose title names no job are ignored.
 */
public final class MenuObserver {
    /**
     * Case-insensitive with Unicode case folding; "Jobs" and "BERUF" match, "Jobber" does not.
     */
    private static final Pattern JOB_TITLE = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}_])(?:jobs?|berufe?)(?![\\p{L}\\p{N}_])");
    private final MixelPixelJobParser parser = new MixelPixelJobParser();
    /**
     * An empty value means no menu has been seen since the last screen that was not a container.
     */
    private String lastSignature = "";

    public Optional<ParsedJobProgress> scan(Minecraft client, boolean debug, Logger logger) {
        return scan(client, debug, logger, false);
    }

    /**
     * When {@code force} is set, an unchanged menu is read again instead of
     * being skipped.
     */
    public Optional<ParsedJobProgress> scan(Minecraft client, boolean debug, Logger logger, boolean force) {
        // Resetting here means that closing and reopening an unchanged menu is parsed again.
        if (!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
            lastSignature = "";
            return Optional.empty();
        }

        String title = screen.getTitle().getString();
        boolean titleMentionsJob = JOB_TITLE.matcher(title).find()
                || JobNameAliases.findUnique(title).isPresent();
        if (!titleMentionsJob) {
            return Optional.empty();
        }

        ArrayList<String> lines = new ArrayList<>();
        ArrayList<List<String>> slotLines = new ArrayList<>();
        for (Slot slot : screen.getMenu().slots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            ArrayList<String> itemLines = new ArrayList<>();
            // The same itemLines list is appended to the flat list and kept per slot for the
            // fallback pass.
            itemLines.add(stack.getHoverName().getString());
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) {
                for (Component line : lore.lines()) {
                    itemLines.add(line.getString());
                }
            }
            lines.addAll(itemLines);
            slotLines.add(itemLines);
            if (debug) {
                logger.info("Job menu slot {}: {}", slot.index, itemLines);
            }
        }

        // Built from the list's toString, so any change in any item's name or lore changes it. An
        // empty result here means "nothing new", not "no job".
        String signature = title + lines;
        if (!force && signature.equals(lastSignature)) {
            return Optional.empty();
        }
        lastSignature = signature;
        if (debug) {
            logger.info("Job menu capture: title={}", title);
        }

        // The combined text fails when items name different jobs, because findUnique then returns
        // empty. That case is what the per-item pass below handles.
        Optional<ParsedJobProgress> direct = parser.parse(title, lines);
        if (direct.isPresent()) {
            return direct;
        }

        // Fall back to parsing each item on its own. Contradictory counters remain unknown.
        ParsedJobProgress candidate = null;
        for (List<String> itemLines : slotLines) {
            Optional<ParsedJobProgress> parsed = parser.parse(title, itemLines);
            if (parsed.isEmpty()) {
                continue;
            }
            // Agreement relies on ParsedJobProgress.equals. Two items both reading Miner level 12
            // with 30/100 XP agree; any difference gives empty.
            if (candidate != null && !candidate.equals(parsed.get())) {
                return Optional.empty();
            }
            candidate = parsed.get();
        }
        // Null when no single item parsed.
        return Optional.ofNullable(candidate);
    }
}
