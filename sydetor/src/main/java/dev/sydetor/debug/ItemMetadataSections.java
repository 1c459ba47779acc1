/*
 * Splits a dump into the collapsible sections of the debugger: one per captured section, with a
 * note on empty ones, and the raw JSON as a last section.
 */
package dev.sydetor.debug;

import java.util.ArrayList;
import java.util.List;

public final class ItemMetadataSections {
    public record Section(String title, List<String> lines, String note, boolean raw) {
    }

    private ItemMetadataSections() {
    }

    public static List<Section> parse(ItemMetadataDump dump) {
        List<Section> sections = new ArrayList<>();
        dump.sections().forEach((title, lines) -> sections.add(
                new Section(title, List.copyOf(lines), lines.isEmpty() ? "empty" : null, false)));
        sections.add(new Section("Raw JSON", List.of(dump.raw().split("\n")), "copy for reports", true));
        return List.copyOf(sections);
    }
}
