/*
 * Reads a whole number written with dot, comma or space grouping by deleting the separators.
 * "1.234,5" becomes 12345, so decimal parts are not kept. Text that does not start with a digit,
 * or a value beyond the range of a long, gives empty.
 */
package dev.sydetor.mixelpixel;

import java.util.OptionalLong;

public final class NumberParser {
    private NumberParser() {
    }

    public static OptionalLong integer(String raw) {
        if (raw == null || !raw.matches("[0-9][0-9.,\\s]*")) {
            return OptionalLong.empty();
        }
        String normalized = raw.replaceAll("[.,\\s]", "");
        try {
            return OptionalLong.of(Long.parseLong(normalized));
        } catch (NumberFormatException ignored) {
            return OptionalLong.empty();
        }
    }
}
