/*
 * Reads a storage crate from its hover name and tooltip. The lore layout is assumed: a
 * "Kapazität: N" (or "Capacity: N") line, then an "Inhalt:" (or "Contents:") header followed by
 * one "name: N" or "name: N%" line per stored item up to the next blank line. Anything whose name
 * doesn't say crate is not a crate and gives null.
 */
package dev.sydetor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StorageCrateParser {
    private static final Pattern CRATE_NAME = Pattern.compile("(?iu)(lager)?kiste|crate|storage");
    private static final Pattern CAPACITY = Pattern.compile("(?iu)^(?:kapazität|capacity)\\s*[:：]\\s*([0-9.]+)");
    private static final Pattern CONTENTS = Pattern.compile("(?iu)^(?:inhalt|contents)\\s*[:：]?$");
    private static final Pattern ENTRY = Pattern.compile("(?u)^[-•*]?\\s*(.+?)\\s*[:：]\\s*([0-9.,]+)\\s*(%)?$");

    private StorageCrateParser() {
    }

    static MarketModels.StorageCrateSnapshot parse(String name, List<String> tooltipLines) {
        String displayName = MarketText.plain(name);
        if (!CRATE_NAME.matcher(displayName).find()) return null;
        Long capacity = null;
        List<MarketModels.StorageContentEntry> contents = new ArrayList<>();
        boolean inContents = false;
        for (String raw : tooltipLines) {
            String line = MarketText.plain(raw);
            Matcher capacityMatch = CAPACITY.matcher(line);
            if (capacityMatch.find()) {
                OptionalLong value = MarketText.germanInteger(capacityMatch.group(1));
                if (value.isPresent()) capacity = value.getAsLong();
                continue;
            }
            if (CONTENTS.matcher(line).matches()) {
                inContents = true;
                continue;
            }
            if (!inContents) continue;
            if (line.isEmpty()) {
                inContents = false;
                continue;
            }
            Matcher entry = ENTRY.matcher(line);
            if (!entry.matches()) continue;
            String itemName = entry.group(1);
            String normalized = MarketText.key(itemName).replaceAll("[^\\p{L}\\p{N}]+", "_");
            if (entry.group(3) != null) {
                double percentage;
                try {
                    percentage = Double.parseDouble(entry.group(2).replace(',', '.'));
                } catch (NumberFormatException exception) {
                    continue;
                }
                Long estimated = capacity == null ? null : Math.round(percentage * capacity / 100.0);
                contents.add(new MarketModels.StorageContentEntry(itemName, normalized, null, percentage, estimated, null, null));
            } else {
                OptionalLong amount = MarketText.germanInteger(entry.group(2));
                if (amount.isEmpty()) continue;
                contents.add(new MarketModels.StorageContentEntry(itemName, normalized, amount.getAsLong(), null, amount.getAsLong(), null, null));
            }
        }
        boolean allExact = !contents.isEmpty() && contents.stream().allMatch(entry -> entry.exactAmount() != null);
        Long exactTotal = allExact ? contents.stream().mapToLong(MarketModels.StorageContentEntry::exactAmount).sum() : null;
        Double fillLevel = null;
        if (capacity != null && capacity > 0) {
            long stored = contents.stream().mapToLong(entry -> entry.estimatedAmount() == null ? 0L : entry.estimatedAmount()).sum();
            fillLevel = Math.min(1.0, stored / (double) capacity);
        }
        boolean allEstimated = !contents.isEmpty() && contents.stream().allMatch(entry -> entry.estimatedAmount() != null);
        MarketModels.Confidence confidence = allExact && capacity != null ? MarketModels.Confidence.HIGH
                : allEstimated ? MarketModels.Confidence.MEDIUM : MarketModels.Confidence.LOW;
        StringBuilder contentKey = new StringBuilder();
        for (MarketModels.StorageContentEntry entry : contents) {
            contentKey.append(entry.normalizedItemId()).append('=')
                    .append(entry.exactAmount() != null ? entry.exactAmount() : entry.percentage() + "%").append(';');
        }
        return new MarketModels.StorageCrateSnapshot(displayName, capacity, List.copyOf(contents), exactTotal, fillLevel, confidence,
                "STORAGE|" + Fingerprint.hash(MarketText.key(displayName) + "|" + capacity),
                Fingerprint.hash(contentKey.toString()));
    }
}
