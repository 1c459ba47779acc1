/*
 * Reads an XP gain such as "+12 XP (Miner)" or "Holzfäller: +1.250 Erfahrung" from a chat or
 * action-bar line. The line must name exactly one job and carry a "+n XP" amount above zero.
 */
package dev.sydetor.mixelpixel;

import dev.sydetor.leveltracker.JobType;

import java.util.Optional;
import java.util.regex.Pattern;

public final class JobXpGainParser {
    private static final Pattern GAIN = Pattern.compile("(?i)\\+\\s*([0-9][0-9.,]*)\\s*(?:xp|erfahrung)\\b");

    public record Gain(JobType job, long xp) {}

    public Optional<Gain> parse(String line) {
        if (line == null) return Optional.empty();
        String text = line.replaceAll("(?i)§[0-9a-fk-or]", "").replace('\u00a0', ' ');
        var matcher = GAIN.matcher(text);
        var job = JobNameAliases.findUnique(text);
        if (!matcher.find() || job.isEmpty()) return Optional.empty();
        var xp = NumberParser.integer(matcher.group(1));
        return xp.isPresent() && xp.getAsLong() > 0L ? Optional.of(new Gain(job.get(), xp.getAsLong())) : Optional.empty();
    }
}
