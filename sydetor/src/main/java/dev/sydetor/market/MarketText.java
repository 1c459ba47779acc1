/*
 * Reads German auction text lines: it strips formatting codes, normalises the text, and parses
 * integers with dot thousands separators, labelled prices and remaining auction time. Every parser
 * runs the text through plain first, so callers can pass raw lines. Unparseable or absent values
 * give an empty OptionalLong or null instead of throwing.
 */
package dev.sydetor.market;

import java.text.Normalizer;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarketText {
    /**
     * Accepts either dot-grouped thousands with groups of exactly three digits, such as 1.234.567,
     * or a plain digit run; "1.23" matches neither.
     */
    private static final Pattern GERMAN_INTEGER = Pattern.compile("[0-9]{1,3}(?:\\.[0-9]{3})+|[0-9]+", Pattern.CASE_INSENSITIVE);
    /**
     * Only the number in group 1 is used; the label separator and currency suffix are optional.
     */
    private static final Pattern PRICE = Pattern.compile("(?iu)\\b(?:preis|kaufpreis|sofortkauf)\\s*[:：-]?\\s*([0-9]{1,3}(?:\\.[0-9]{3})+|[0-9]+)(?:\\s*(?:\\$|€|coins?|mixel))?");
    /**
     * Every unit group is optional. The lookahead after each unit stops a short unit such as m or
     * t from matching the first letter of a longer word.
     */
    private static final Pattern REMAINING = Pattern.compile(
            "(?iu)\\b(?:restzeit|verbleibend|läuft\\s+ab\\s+in)\\s*[:：-]?\\s*"
            + "(?:(\\d+)\\s*(?:tagen|tage|tag|t)(?![\\p{L}])\\s*)?"
            + "(?:(\\d+)\\s*(?:stunden?|std|h)(?![\\p{L}])\\s*)?"
            + "(?:(\\d+)\\s*(?:minuten?|min|m)(?![\\p{L}])\\s*)?"
            + "(?:(\\d+)\\s*(?:sekunden?|sek|s)(?![\\p{L}]))?");
    /**
     * Hours may have up to four digits, while minutes and seconds must be 00 to 59; a following
     * digit or colon rejects the match.
     */
    private static final Pattern REMAINING_CLOCK = Pattern.compile(
            "(?iu)\\b(?:restzeit|verbleibend|läuft\\s+ab\\s+in)\\s*[:：-]?\\s*(\\d{1,4}):([0-5]\\d):([0-5]\\d)(?![\\d:])");
    private MarketText() {
    }

    public static String plain(String value) {
        if (value == null) {
            return "";
        }
        // Removes section-sign format codes and turns non-breaking spaces into ordinary spaces.
        // NFKC then folds compatibility forms such as fullwidth digits, and whitespace runs
        // collapse to one space.
        String cleaned = value.replaceAll("(?i)§[0-9a-fk-or]", "").replace('\u00A0', ' ');
        return Normalizer.normalize(cleaned, Normalizer.Form.NFKC).replaceAll("\\s+", " ").trim();
    }

    public static String key(String value) {
        // Locale.ROOT keeps lowercasing independent of the user's locale.
        return plain(value).toLowerCase(Locale.ROOT);
    }

    public static OptionalLong germanInteger(String value) {
        String clean = plain(value);
        // The whole cleaned string must match, not just part of it.
        if (!GERMAN_INTEGER.matcher(clean).matches()) {
            return OptionalLong.empty();
        }
        try {
            // Dots are removed before parsing; a value too large for a long makes parseLong throw,
            // which gives an empty result.
            return OptionalLong.of(Long.parseLong(clean.replace(".", "")));
        } catch (NumberFormatException exception) {
            return OptionalLong.empty();
        }
    }

    public static OptionalLong price(String line) {
        Matcher match = PRICE.matcher(plain(line));
        // Only the first labelled price in the line is read.
        return match.find() ? germanInteger(match.group(1)) : OptionalLong.empty();
    }

    /** Parsed remaining auction time; {@code exact} is true when the time includes seconds. */
    public record Remaining(int seconds, boolean exact) {}

    public static Integer remainingSeconds(String line) {
        Remaining remaining = remaining(line);
        return remaining == null ? null : remaining.seconds();
    }

    public static Remaining remaining(String line) {
        String clean = plain(line);
        // Exact HH:MM:SS clock form.
        Matcher clock = REMAINING_CLOCK.matcher(clean);
        // The clock form is tried first. Once it matches, its result is returned even when parsing
        // fails, and the unit form is not tried. For example, "Restzeit: 01:02:03" gives 3723
        // seconds, exact.
        if (clock.find()) {
            try {
                long seconds = Long.parseLong(clock.group(1)) * 3_600L
                        + Long.parseLong(clock.group(2)) * 60L
                        + Long.parseLong(clock.group(3));
                return new Remaining(Math.toIntExact(seconds), true);
            } catch (ArithmeticException | NumberFormatException exception) {
                return null;
            }
        }
        Matcher match = REMAINING.matcher(clean);
        if (!match.find()) {
            return null;
        }
        // Unit groups are scaled by days, hours, minutes and seconds. For example, "Restzeit: 1
        // Tag 2 Std 30 min" gives 86400 + 7200 + 1800 = 95400. A bare label matches with every
        // group empty, so found stays false.
        long result = 0;
        boolean found = false;
        int[] scale = {86_400, 3_600, 60, 1};
        for (int index = 1; index <= 4; index++) {
            if (match.group(index) != null) {
                result += Long.parseLong(match.group(index)) * scale[index - 1];
                found = true;
            }
        }
        // The result is exact only when a seconds part was present; totals above Integer.MAX_VALUE
        // give null.
        return found && result <= Integer.MAX_VALUE
                ? new Remaining((int) result, match.group(4) != null) : null;
    }
}
