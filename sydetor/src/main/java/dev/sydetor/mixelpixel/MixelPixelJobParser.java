/*
 * Extracts a job, a level and an XP counter from menu or scoreboard lines, and refuses anything
 * incomplete. The lines are joined, formatting codes are removed, and exactly one job must be
 * named. The level comes from a labelled number, or else from an "n / 250" counter. XP comes from
 * an "a / b XP" form, or else from an "XP: a / b" form.
 */
package dev.sydetor.mixelpixel;

import dev.sydetor.leveltracker.DataSource;
import dev.sydetor.leveltracker.JobType;
import dev.sydetor.leveltracker.ParsedJobProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conservatively parses level/XP wording from a MixelPixel job menu or scoreboard.
 */
public final class MixelPixelJobParser {
    /**
     * Matches "Level: 12", "Stufe 7" or "lvl12". Allowing at most five digits keeps
     * Integer.parseInt within range.
     */
    private static final Pattern LEVEL = Pattern.compile("(?i)\\b(?:level|lvl|stufe)\\s*:?\\s*(\\d{1,5})\\b");
    /**
     * Number groups may contain dots, commas and spaces, so "1.234 / 5.000 XP" yields "1.234 " and
     * "5.000 "; NumberParser removes the separators.
     */
    private static final Pattern XP_TRAILING = Pattern.compile("(?i)([0-9][0-9.,\\s]*)\\s*/\\s*([0-9][0-9.,\\s]*)\\s*(?:xp|erfahrung)\\b");
    private static final Pattern XP_LEADING = Pattern.compile("(?i)\\b(?:xp|erfahrung)\\s*:?\\s*([0-9][0-9.,\\s]*)\\s*/\\s*([0-9][0-9.,\\s]*)");
    // A bare "level / 250" counter without a level label.
    private static final Pattern BARE_LEVEL = Pattern.compile("\\b(\\d{1,5})\\s*/\\s*250\\b");

    public Optional<ParsedJobProgress> parse(List<String> visibleLines, DataSource source) {
        if (visibleLines == null || visibleLines.isEmpty()) {
            return Optional.empty();
        }
        // The " | " separator stops words on adjacent lines from running together into one word.
        String text = String.join(" | ", visibleLines)
                .replaceAll("(?i)§[0-9a-fk-or]", "")
                .replace('\u00a0', ' ');

        JobType job = JobNameAliases.findUnique(text).orElse(null);
        if (job == null) {
            return Optional.empty();
        }

        Integer level = null;
        Long xp = null;
        Long capacity = null;
        Matcher levelMatcher = LEVEL.matcher(text);
        if (levelMatcher.find()) {
            level = Integer.parseInt(levelMatcher.group(1));
        } else {
            // Used only when no labelled level exists.
            levelMatcher = BARE_LEVEL.matcher(text);
            if (levelMatcher.find()) {
                level = Integer.parseInt(levelMatcher.group(1));
            }
        }
        Matcher xpMatcher = XP_TRAILING.matcher(text);
        // When both XP forms are present, the trailing form wins.
        boolean xpFound = xpMatcher.find();
        if (!xpFound) {
            xpMatcher = XP_LEADING.matcher(text);
            xpFound = xpMatcher.find();
        }
        if (xpFound) {
            // An unparsable or overflowing number becomes null and is rejected below.
            xp = NumberParser.integer(xpMatcher.group(1)).isPresent() ? NumberParser.integer(xpMatcher.group(1)).getAsLong() : null;
            capacity = NumberParser.integer(xpMatcher.group(2)).isPresent() ? NumberParser.integer(xpMatcher.group(2)).getAsLong() : null;
        }

        // Refuse incomplete or inconsistent counters: a capacity of zero or
        // xp > capacity cannot be a valid progress reading.
        if (level == null || xp == null || capacity == null || capacity == 0 || xp > capacity) {
            return Optional.empty();
        }
        return Optional.of(new ParsedJobProgress(job, level, xp, capacity, null, source));
    }

    /**
     * The title is prepended so a job named only in the title still counts. The result is tagged
     * as coming from the job menu.
     */
    public Optional<ParsedJobProgress> parse(String containerTitle, List<String> slotLines) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add(containerTitle);
        lines.addAll(slotLines);
        return parse(lines, DataSource.JOB_MENU);
    }
}
