/*
 * Builds the small visual pieces of the auction screen: item slots with hover tooltips,
 * enchantment chips compared against a verified reference, condition, verification and type
 * badges, and compact number and roman-numeral text. enchantments() turns a level map into sorted
 * Chip records, and removed() makes chips for keys that dropped out. chips() lays those chips out
 * in wrapping rows, and chipsHeight() predicts that height without drawing. Badge labels and
 * colors come from paired switches that send null to a default case. No state is kept between
 * calls, and each hover test goes through inside().
 */
package dev.sydetor.ui;

import dev.sydetor.market.MarketModels;
import dev.sydetor.special.EnchantmentDiff;
import dev.sydetor.special.VerificationState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// Item visuals, enchantment diff chips, trust badges and number formatting for
// the auction UI. Stateless rendering helpers.
final class AuctionVisuals {
    static final int CHIP_H = 12;
    /**
     * Matches the CHIP_H + 3 row step, but chips() and chipsHeight() compute that step inline
     * rather than reading this constant.
     */
    static final int CHIP_PITCH = 15;

    private AuctionVisuals() {
    }

    // Item visual: a vanilla item of the parsed id, with a glint override when
    // requested. Returns an empty stack when the id cannot be resolved.
    static ItemStack fallback(String itemId, boolean glint) {
        // A malformed id makes tryParse return null, which skips the registry lookup entirely.
        Identifier id = Identifier.tryParse(itemId);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item);
        if (glint) {
            // Forces the enchanted shimmer on a bare stack that carries no real enchantment data.
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        return stack;
    }

    static ItemStack fallback(MarketModels.ItemSnapshot item) {
        // Glint is shown when the snapshot lists at least one enchantment; null and empty maps
        // both mean no glint.
        return fallback(item.minecraftItemId(), item.enchantments() != null && !item.enchantments().isEmpty());
    }

    static void item(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        // The slot is 26 px square and the 16 px item is drawn 5 px in, so it sits centered (5 +
        // 16 + 5 = 26).
        boolean hover = inside(mouseX, mouseY, x, y, 26, 26);
        UiShapes.rect(graphics, x, y, 26f, 26f, 5f, hover
                ? MixelTheme.mix(MixelTheme.SURFACE_INSET, MixelTheme.WASH, 0.5)
                : MixelTheme.SURFACE_INSET);
        if (!stack.isEmpty()) {
            graphics.item(stack, x + 5, y + 5);
            if (hover) {
                // Only a non-empty stack gets a tooltip; an empty slot still shows the hover tint.
                graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
            }
        }
    }

    // Enchantment chips with a diff against the verified-original reference.
    // Sorted: SoulBound first, then custom (non-vanilla) ids, then vanilla.
    // Added (+) and level-changed (~) chips get a highlight color and a tooltip.
    record Chip(String label, int color, Component hint) {
    }

    static List<Chip> enchantments(Map<String, Integer> current, Map<String, Integer> original) {
        if (current == null || current.isEmpty()) {
            return List.of();
        }
        // Without a reference the diff stays null, so no chip is ever marked added or changed.
        var diff = original == null ? null : EnchantmentDiff.compare(original, current);
        List<Chip> result = new ArrayList<>();
        current.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Integer>>comparingInt(e -> e.getKey().contains("soul_bound") ? 0
                        : e.getKey().startsWith("minecraft:") ? 2 : 1).thenComparing(Map.Entry::getKey))
                .forEach(entry -> {
                    String key = entry.getKey();
                    // The level suffix is dropped only for level-1 mending or soul_bound: mending
                    // 1 gives "Mend", but mending 2 gives "Mend II".
                    String label = enchantmentName(key)
                            + (entry.getValue() == 1 && (key.endsWith("mending") || key.endsWith("soul_bound"))
                            ? "" : " " + roman(entry.getValue()));
                    boolean added = diff != null && diff.added().containsKey(key);
                    boolean changed = diff != null && diff.changed().containsKey(key);
                    if (added) {
                        label = "+ " + label;
                    }
                    if (changed) {
                        // Replaces the whole label, including any "+ " prefix, and always shows
                        // old and new levels. Example: a reference level of 3 from canonical()
                        // with a current sharpness of 5 gives "~ Sharp III → V".
                        label = "~ " + enchantmentName(key) + " "
                                + roman(diff.changed().get(key).canonical()) + " → " + roman(entry.getValue());
                    }
                    boolean custom = !key.startsWith("minecraft:");
                    // Diff status outranks kind, so an added soul_bound chip takes the highlight
                    // color rather than the soul_bound color.
                    int color = added || changed ? MixelTheme.WARNING
                            : key.contains("soul_bound") ? MixelTheme.SUCCESS
                            : custom ? MixelTheme.CYAN : MixelTheme.NEUTRAL;
                    // The hint keeps the raw key and numeric level, so the full id stays readable
                    // even when the label is shortened.
                    result.add(new Chip(label, color, Component.literal(key + " · Stufe "
                            + entry.getValue() + (added ? " · added compared to the verified reference"
                            : changed ? " · level changed from the verified reference" : ""))));
                });
        return List.copyOf(result);
    }

    static Chip removed(String key, int level) {
        // Keys missing from the current map never reach enchantments(), so callers build these
        // chips themselves from the diff.
        return new Chip("− " + enchantmentName(key) + " " + roman(level), MixelTheme.ERROR,
                Component.literal(key + " · removed compared to the verified reference"));
    }

    static int chip(GuiGraphicsExtractor graphics, Font font, Chip chip, int x, int y, int mouseX, int mouseY) {
        // The 10 px of extra width gives 5 px of padding on each side, which matches the text
        // offset below. The returned width lets the caller advance its cursor.
        int width = font.width(chip.label()) + 10;
        UiRenderer.pill(graphics, x, y, width, CHIP_H, MixelTheme.tint(chip.color(), 0.18));
        graphics.text(font, chip.label(), x + 5, y + 2, MixelTheme.mix(chip.color(), MixelTheme.TEXT, 0.4), false);
        if (inside(mouseX, mouseY, x, y, width, CHIP_H)) {
            UiRenderer.tooltipNow(graphics, font, chip.hint(), mouseX, mouseY);
        }
        return width;
    }

    // Wrapping chip layout. At most `maxRows` rows; overflow collapses into a
    // "+N" chip whose tooltip lists the hidden enchantments.
    static int chips(GuiGraphicsExtractor graphics, Font font, List<Chip> chips, int x, int y, int width,
                     int maxRows, int mouseX, int mouseY) {
        int cursor = x;
        int row = 0;
        int drawn = 0;
        // Room held back on the last row for a "+N" chip of up to two digits: 10 px of padding
        // plus a 4 px gap.
        int reserve = font.width("+99") + 14;
        for (int i = 0; i < chips.size(); i++) {
            Chip chip = chips.get(i);
            // Clamp pathologically long labels (custom enchantment names) so a
            // single chip never exceeds the row or forces overlapping items.
            String visible = clip(font, chip.label(),
                    Math.max(10, width - 10));
            chip = visible.equals(chip.label()) ? chip : new Chip(visible, chip.color(), chip.hint());
            int needed = font.width(chip.label()) + 10;
            boolean last = i == chips.size() - 1;
            // On the final allowed row the reserve is held back unless this chip is the last one,
            // since nothing needs to follow it. With width 200 and a reserve of 29, non-last chips
            // there must end by x + 171.
            int limit = x + width - (row == maxRows - 1 && !last ? reserve : 0);
            // The cursor > x test always places the first chip on a row, so an oversized chip
            // cannot cause endless wrapping. On the last row a misfit stops the loop and leaves
            // the rest to the "+N" chip.
            if (cursor > x && cursor + needed > limit) {
                if (row == maxRows - 1) {
                    break;
                }
                row++;
                cursor = x;
            }
            // Each chip advances by its width plus a 4 px gap, and row n sits n * 15 px below y.
            cursor += chip(graphics, font, chip, cursor, y + row * (CHIP_H + 3), mouseX, mouseY) + 4;
            drawn++;
        }
        if (drawn < chips.size()) {
            String rest = "+" + (chips.size() - drawn);
            int restW = font.width(rest) + 10;
            // Clamps the overflow chip to the right edge; the reserve usually lets it sit at the
            // cursor already.
            int px = Math.min(cursor, x + width - restW);
            int py = y + row * (CHIP_H + 3);
            UiRenderer.pill(graphics, px, py, restW, CHIP_H, MixelTheme.withAlpha(MixelTheme.TEXT, 0.1));
            graphics.text(font, rest, px + 5, py + 2, MixelTheme.MUTED, false);
            if (inside(mouseX, mouseY, px, py, restW, CHIP_H)) {
                // The tooltip lists the hidden chips by their full, unclipped labels, since it
                // reads the original list.
                UiRenderer.tooltipNow(graphics, font, Component.literal(String.join(", ", chips.subList(drawn, chips.size()).stream().map(Chip::label).toList())), mouseX, mouseY);
            }
        }
        // Height used is rows times 15, so a two-row block returns 30 even if the second row only
        // holds the "+N" chip.
        return (row + 1) * (CHIP_H + 3);
    }

    /**
     * Replays the wrap from a cursor of 0 using clipped label widths plus padding, but draws
     * nothing and holds no overflow reserve.
     */
    static int chipsHeight(Font font, List<Chip> chips, int width, int maxRows) {
        int cursor = 0;
        int row = 0;
        for (Chip chip : chips) {
            int needed = font.width(clip(font, chip.label(),
                    Math.max(10, width - 10))) + 10;
            if (cursor > 0 && cursor + needed > width) {
                row++;
                cursor = 0;
            }
            // Stops counting once wrapping passes the row cap. With maxRows 2 and chips that need
            // three rows, the result is min(2, 3) * 15 = 30.
            if (row >= maxRows) {
                break;
            }
            cursor += needed + 4;
        }
        return Math.min(maxRows, row + 1) * (CHIP_H + 3);
    }

    // Condition badge: leading symbol + uppercase label.
    static String conditionLabel(String raw) {
        // Null and any unlisted string both end in the default branch.
        return switch (raw == null ? "UNKNOWN" : raw) {
            case "CLEAN" -> "✓ CLEAN";
            case "UNCLEAN" -> "! UNCLEAN";
            case "BUGGED" -> "◆ BUGGED";
            case "UNKNOWN_VARIANT" -> "? UNKNOWN VARIANT";
            default -> "? UNKNOWN";
        };
    }

    /**
     * UNKNOWN_VARIANT has its own label but falls through to the default color.
     */
    static int conditionColor(String raw) {
        return switch (raw == null ? "UNKNOWN" : raw) {
            case "CLEAN" -> MixelTheme.SUCCESS;
            case "UNCLEAN" -> MixelTheme.WARNING;
            case "BUGGED" -> MixelTheme.VIOLET;
            default -> MixelTheme.NEUTRAL;
        };
    }

    static int conditionBadge(GuiGraphicsExtractor graphics, Font font, String raw, int x, int y, int mouseX, int mouseY) {
        String label = conditionLabel(raw);
        // The badge is drawn 1 px lower than y, while the hover box starts at y and spans 14 px.
        int width = UiRenderer.badge(graphics, font, label, x, y + 1, conditionColor(raw));
        if (inside(mouseX, mouseY, x, y, width, 14)) {
            UiRenderer.tooltipNow(graphics, font, conditionHint(raw), mouseX, mouseY);
        }
        return width;
    }

    static String verificationLabel(VerificationState state) {
        // Null counts as UNVERIFIED; the switch covers every listed state without a default.
        return switch (state == null ? VerificationState.UNVERIFIED : state) {
            case VERIFIED -> "✓ VERIFIED";
            case NEEDS_REVIEW -> "! NEEDS REVIEW";
            case CONFLICT -> "✕ CONFLICT";
            case UNVERIFIED -> "? UNVERIFIED";
        };
    }

    static int verificationColor(VerificationState state) {
        return switch (state == null ? VerificationState.UNVERIFIED : state) {
            case VERIFIED -> MixelTheme.SUCCESS;
            case NEEDS_REVIEW -> MixelTheme.WARNING;
            case CONFLICT -> MixelTheme.ERROR;
            case UNVERIFIED -> MixelTheme.NEUTRAL;
        };
    }

    /**
     * Unlike conditionBadge, this draws no hover tooltip.
     */
    static int verificationBadge(GuiGraphicsExtractor graphics, Font font, VerificationState state, int x, int y) {
        return UiRenderer.badge(graphics, font, verificationLabel(state), x, y, verificationColor(state));
    }

    static String typeLabel(MarketModels.Classification kind) {
        // Null is shown as a plain ITEM.
        return switch (kind == null ? MarketModels.Classification.NORMAL_ITEM : kind) {
            case NORMAL_ITEM -> "ITEM";
            case SPECIAL_ITEM -> "SPECIAL";
            case EVENT_ITEM -> "EVENT";
            case STORAGE_CRATE -> "CRATE";
            case UNKNOWN_SPECIAL_ITEM -> "UNIDENTIFIED";
        };
    }

    static int typeColor(MarketModels.Classification kind) {
        return switch (kind == null ? MarketModels.Classification.NORMAL_ITEM : kind) {
            case NORMAL_ITEM -> MixelTheme.NEUTRAL;
            case SPECIAL_ITEM -> MixelTheme.VIOLET;
            case EVENT_ITEM -> MixelTheme.GOLD;
            case STORAGE_CRATE -> MixelTheme.CYAN;
            case UNKNOWN_SPECIAL_ITEM -> MixelTheme.WARNING;
        };
    }

    static String enchantmentName(String key) {
        // indexOf returns -1 when there is no colon, so the whole key is kept.
        // "minecraft:fire_aspect" maps to "Fire", and "x:deep_frost" falls to the default and
        // becomes "Deep frost".
        String path = key.substring(key.indexOf(':') + 1);
        return switch (path) {
            case "soul_bound" -> "Soul Bound";
            case "sharpness" -> "Sharp";
            case "unbreaking" -> "Unbr";
            case "mending" -> "Mend";
            case "looting" -> "Loot";
            case "fire_aspect" -> "Fire";
            case "sweeping_edge" -> "Sweep";
            case "emerald_green" -> "Smaragdgrün";
            default -> {
                String label = path.replace('_', ' ');
                // An empty path, as in "x:", returns the raw key instead of an empty label.
                yield label.isEmpty() ? key : label.substring(0, 1).toUpperCase(Locale.ROOT) + label.substring(1);
            }
        };
    }

    static String roman(int level) {
        // Levels outside 1..20 are printed as plain decimals, e.g. 0 gives "0" and 25 gives "25".
        if (level < 1 || level > 20) {
            return Integer.toString(level);
        }
        StringBuilder output = new StringBuilder();
        int remaining = level;
        // Greedy subtraction over these pairs: 14 takes X then IV to give "XIV", and 19 takes X
        // then IX to give "XIX".
        int[] values = {10, 9, 5, 4, 1};
        String[] symbols = {"X", "IX", "V", "IV", "I"};
        for (int i = 0; i < values.length; i++) {
            while (remaining >= values[i]) {
                output.append(symbols[i]);
                remaining -= values[i];
            }
        }
        return output.toString();
    }

    static String money(double value) {
        if (!Double.isFinite(value)) {
            // NaN and infinities show a dash instead of a number.
            return "–";
        }
        // Thresholds compare the absolute value, so negatives keep their sign: -2_000_000 gives
        // "-2,0m". The German locale prints a comma decimal, so 1_500_000 gives "1,5m".
        if (Math.abs(value) >= 1_000_000_000D) {
            return String.format(Locale.GERMAN, "%.1fb", value / 1_000_000_000D);
        }
        if (Math.abs(value) >= 1_000_000D) {
            return String.format(Locale.GERMAN, "%.1fm", value / 1_000_000D);
        }
        if (Math.abs(value) >= 1_000D) {
            // Thousands get no decimal place, so 12_345 gives "12k" and 2_500 rounds to "3k".
            return String.format(Locale.GERMAN, "%.0fk", value / 1_000D);
        }
        return String.format(Locale.GERMAN, "%.0f", value);
    }

    static String clip(Font font, String value, int width) {
        return UiRenderer.clip(font, value, width);
    }

    static Component conditionHint(String raw) {
        return Component.literal(switch (raw == null ? "UNKNOWN" : raw) {
            case "CLEAN" -> "Enchantments match the verified original.";
            case "UNCLEAN" -> "Enchantments differ from the verified original.";
            case "BUGGED" -> "Known historical enchantment variant.";
            case "UNKNOWN_VARIANT" -> "The base item differs from the verified reference (e.g. a legacy variant).";
            default -> "No verified clean reference exists yet.";
        });
    }

    static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // Right and bottom edges are excluded: with x = 10 and w = 26, columns 10 through 35 count
        // as inside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

}
