/*
 * Finds http(s) and www. links in plain chat text. Trailing punctuation such as a closing bracket
 * or full stop is not part of the link, and a www. link gets an https:// scheme. Text that does
 * not form a valid URI is skipped.
 */
package dev.sydetor.links;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detects URLs in chat text. */
public final class ChatLinkDetector {
    private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]}'»]");

    /** A link found at [start, end) of the text. */
    public record Match(int start, int end, URI uri) {}

    private ChatLinkDetector() {}

    public static List<URI> detect(String text) {
        return matches(text).stream().map(Match::uri).toList();
    }

    public static List<Match> matches(String text) {
        List<Match> found = new ArrayList<>();
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            String raw = matcher.group();
            try {
                URI uri = new URI(raw.regionMatches(true, 0, "www.", 0, 4) ? "https://" + raw : raw);
                if (uri.getHost() != null) found.add(new Match(matcher.start(), matcher.end(), uri));
            } catch (URISyntaxException ignored) {
                // Not a well-formed URI (e.g. a stray pipe or bracket inside it): left as text.
            }
        }
        return found;
    }
}
