/*
 * Finds which job a piece of visible text names, in German or English spellings. Each spelling is
 * compiled into its own case-insensitive pattern that refuses a match when a letter, digit or
 * underscore touches either end. findUnique cleans the text, tries every pattern and returns a job
 * only when all matching spellings belong to that one job.
 */
package dev.sydetor.mixelpixel;

import dev.sydetor.leveltracker.JobType;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Recognises the German and English MixelPixel job names in visible text.
 */
public final class JobNameAliases {
    /**
     * One entry per spelling, so a job with three spellings has three entries.
     */
    private record Alias(JobType job, Pattern pattern) {}

    // Word-boundary matching avoids recognising job names embedded in unrelated words.
    private static final List<Alias> ALIASES = aliases();

    private JobNameAliases() {
    }

    private static List<Alias> aliases() {
        List<Alias> values = new ArrayList<>();
        add(values, JobType.MINER, "Miner");
        add(values, JobType.FARMER, "Farmer");
        add(values, JobType.WOODCUTTER, "Holzfäller", "Holzfaeller", "Woodcutter");
        add(values, JobType.FISHER, "Fischer", "Fisher");
        add(values, JobType.HUNTER, "Jäger", "Jaeger", "Hunter");
        // The list is unmodifiable. Its order does not affect the result, because any disagreement
        // between matches yields empty.
        return List.copyOf(values);
    }

    private static void add(List<Alias> values, JobType job, String... names) {
        for (String name : names) {
            // Lookarounds are used instead of \b so that umlauts count as word characters.
            // "Fischerei" does not match "Fischer", and "Miner_2" does not match "Miner".
            String prefix = "(?<![\\p{L}\\p{N}_])";
            String suffix = "(?![\\p{L}\\p{N}_])";
            // Pattern.quote keeps each name literal. UNICODE_CASE lets "JÄGER" match "Jäger".
            values.add(new Alias(job, Pattern.compile(prefix + Pattern.quote(name) + suffix, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
        }
    }

    /** Returns a job only when no conflicting job is named in the text. */
    public static Optional<JobType> findUnique(String visibleText) {
        if (visibleText == null) {
            return Optional.empty();
        }
        // Replaces non-breaking spaces, strips § colour and style codes in either case, then
        // composes decomposed umlauts with NFC before matching.
        String normalized = Normalizer.normalize(visibleText.replace('\u00a0', ' ')
                .replaceAll("(?i)§[0-9a-fk-or]", "").strip(), Normalizer.Form.NFC);
        JobType found = null;
        for (Alias alias : ALIASES) {
            if (alias.pattern().matcher(normalized).find()) {
                // "Miner Farmer" returns empty. "Fischer / Fisher" matches twice, both as FISHER,
                // and returns FISHER.
                if (found != null && found != alias.job()) {
                    return Optional.empty();
                }
                found = alias.job();
            }
        }
        return Optional.ofNullable(found);
    }
}
