/*
 * Reads the scoreboard sidebar and pulls money, booster, plot and plot owner from its lines. It
 * tries labelled "Name: value" rows first and then unlabelled rows that match the sidebar layout.
 * Lines are stripped of § format codes first, and their indexes are kept so that rows near a
 * booster or plot line can be inspected. read supplies the title plus up to 15 score rows, and
 * parse wraps plain strings for tests or other callers.
 */
package dev.sydetor.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;

public final class HudInfoSource {
    public record Snapshot(String money, String booster, Component boosterIcons, String plot, String plotOwner, List<String> scoreboard) {}
    private static final Pattern MONEY = Pattern.compile("(?iu)^\\s*(?:geld|money|kontostand|balance)\\s*[:：]\\s*(\\S.*)$");
    private static final Pattern BOOSTER = Pattern.compile("(?iu)^\\s*(?:booster|boost)\\s*[:：]\\s*(\\S.*)$");
    private static final Pattern PLOT = Pattern.compile("(?iu)^\\s*(?:plot|grundst[uü]ck|bereich|area)\\s*[:：]\\s*(\\S.*)$");
    private static final Pattern MINECRAFT_FORMAT = Pattern.compile("§[0-9A-FK-ORa-fk-or]");
    private static final Pattern LEADING_ICONS = Pattern.compile("^[^\\p{L}\\p{N}]*");
    /**
     * "1.234.567,89" and "12,50" match, with optional trailing symbols. "1234" does not match.
     */
    private static final Pattern M_PIXEL_MONEY = Pattern.compile("(?iu)^(\\d{1,3}(?:\\.\\d{3})+(?:,\\d{2})?|\\d+,\\d{2})\\s*[^\\p{L}\\p{N}]*$");
    private static final Pattern M_PIXEL_BOOSTER = Pattern.compile("(?iu)^(\\d+)\\s+Booster\\s+aktiv$");
    private static final Pattern M_PIXEL_PLOT = Pattern.compile("(?iu)^(Plot\\s+\\S.*|Farmwelt\\s+\\d+)$");
    private static final Pattern PLOT_OWNER = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private HudInfoSource() {}

    public static Snapshot parse(List<String> rawLines) {
        return parseComponents(rawLines.stream().<Component>map(Component::literal).toList());
    }

    public static Snapshot parseComponents(List<Component> rawLines) {
        String money = null, booster = null, plot = null, plotOwner = null;
        Component boosterIcons = null;
        var lines = new ArrayList<String>();
        int boosterIndex = -1, plotIndex = -1;
        for (int index = 0; index < rawLines.size(); index++) {
            Component rawLine = rawLines.get(index);
            // A null line becomes "" but still takes its index, so lines and rawLines stay
            // aligned.
            String line = rawLine == null ? "" : MINECRAFT_FORMAT.matcher(rawLine.getString()).replaceAll("").trim();
            lines.add(line);
            Matcher m = MONEY.matcher(line);
            Matcher b = BOOSTER.matcher(line);
            Matcher p = PLOT.matcher(line);
            // The labelled patterns are checked in order, and only one of them applies per line.
            if (m.matches()) money = m.group(1);
            else if (b.matches()) { booster = b.group(1); boosterIndex = index; }
            else if (p.matches()) { plot = p.group(1); plotIndex = index; }
            // Unlabelled sidebar rows, matched after stripping leading icons.
            String hudLine = LEADING_ICONS.matcher(line).replaceFirst("").trim();
            // Unlabelled rows are checked on every line, and a later match overwrites an earlier
            // value, including a labelled one.
            if (M_PIXEL_PLOT.matcher(hudLine).matches()) { plot = hudLine; plotIndex = index; }
            if (M_PIXEL_BOOSTER.matcher(hudLine).matches()) { booster = hudLine; boosterIndex = index; }
        }
        // The icon row is taken from the raw component rather than the stripped text, so its
        // styling is kept.
        if (boosterIndex >= 0 && boosterIndex + 1 < rawLines.size() && isBoosterIconRow(lines.get(boosterIndex + 1))) boosterIcons = rawLines.get(boosterIndex + 1).copy();
        // Unlabelled money is only searched for when the layout looks familiar: a plot or booster
        // was found, or a line contains "MIXEL". The first matching line wins.
        if (money == null && (plot != null || booster != null || lines.stream().anyMatch(line -> line.contains("MIXEL")))) {
            for (var line : lines) {
                String hudLine = LEADING_ICONS.matcher(line).replaceFirst("").trim();
                var hudMoney = M_PIXEL_MONEY.matcher(hudLine);
                if (hudMoney.matches()) { money = hudLine; break; }
            }
        }
        // Only "Plot ..." values go through the name scan, so "Farmwelt 3" is kept as it is.
        if (plotIndex >= 0 && plot != null && plot.matches("(?iu)^Plot\\s+.+")) {
            var names = new ArrayList<String>(2);
            // When the booster row lies below the plot row, the scan stops at the booster row.
            int limit = boosterIndex > plotIndex ? boosterIndex : lines.size();
            for (int index = plotIndex + 1; index < limit; index++) {
                String candidate = LEADING_ICONS.matcher(lines.get(index)).replaceFirst("").trim();
                if (candidate.isBlank() || M_PIXEL_MONEY.matcher(candidate).matches() || MONEY.matcher(candidate).matches() || isBoosterIconRow(candidate)) continue;
                // Name rows hold only letters, digits and simple separators.
                if (!candidate.matches("[\\p{L}\\p{N}_ -]{3,32}")) break;
                names.add(candidate);
                // Example: "Plot 12", "Gartenhaus", "Steve_1" gives plot "Gartenhaus" and owner
                // "Steve_1". "Max Mustermann" fails the owner pattern, so plot stays "Plot 12".
                if (names.size() == 2) break;
            }
            // The two rows after the plot line are the plot name and its owner.
            if (names.size() == 2 && PLOT_OWNER.matcher(names.get(1)).matches()) { plot = names.get(0); plotOwner = names.get(1); }
        }
        return new Snapshot(money, booster, boosterIcons, plot, plotOwner, List.copyOf(lines));
    }

    /**
     * A row counts as icons when it is at most 48 characters, has no letters or digits, is not
     * only dashes or rule characters, and has at least two non-space characters.
     */
    private static boolean isBoosterIconRow(String line) {
        // A short row of icons only, not a separator line.
        return !line.isBlank() && line.length() <= 48 && !line.codePoints().anyMatch(Character::isLetterOrDigit)
            && !line.matches("[\\s\\p{Pd}=_·─━]+") && line.codePoints().filter(cp -> !Character.isWhitespace(cp)).count() >= 2;
    }

    /**
     * With no level or no sidebar objective, parse of an empty list gives all-null fields and an
     * empty scoreboard.
     */
    public static Snapshot read(Minecraft client) {
        if (client.level == null) return parse(List.of());
        var scoreboard = client.level.getScoreboard();
        var objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return parse(List.of());
        // The objective title is row 0, and score rows follow from index 1.
        var raw = new ArrayList<Component>(); raw.add(objective.getDisplayName());
        // Hidden scores are skipped, and rows are sorted by descending score value and cut to 15.
        // Rows without custom display text use the owner name formatted by its team.
        scoreboard.listPlayerScores(objective).stream().filter(entry -> !entry.isHidden()).sorted(Comparator.comparingInt(PlayerScoreEntry::value).reversed()).limit(15)
            .forEach(entry -> raw.add(entry.display() != null ? entry.display()
                : PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()), Component.literal(entry.owner()))));
        return parseComponents(raw);
    }
}
