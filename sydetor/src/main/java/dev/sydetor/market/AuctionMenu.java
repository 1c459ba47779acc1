/*
 * Reads the auction menu's plain-text titles and button labels: it extracts page number, page
 * count and category from a title, recognizes auction and root titles, and maps a button's name
 * and lore to a navigation control. Comparisons go through key, so they ignore case, accents, ß
 * and extra whitespace.
 */
package dev.sydetor.market;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuctionMenu {
    public enum Control { ALL, PREVIOUS, NEXT, REFRESH, CATEGORY, NONE }
    public record Page(int number, int total, String category) {}
    private static final Pattern PAGE = Pattern.compile("(?iu)(\\d+)\\s*/\\s*(\\d+)");
    private static final List<String> CATEGORIES = List.of("Unsortiert", "Blöcke", "Essen", "Ausrüstung", "Bücher", "Job Items", "Spezial Items", "Spezialitems", "Möbel");

    private AuctionMenu() {}

    /**
     * Example: "Auktionen > Essen (2/5)" gives 2 and 5, and the text between '>' and the counter,
     * " Essen (", loses its trailing bracket and space to become "Essen". '|' is used only when
     * there is no '>'; without a counter both numbers stay 0, and without a separator the category
     * is "Alle Auktionen".
     */
    public static Page page(String title) {
        String plain = MarketText.plain(title == null ? "" : title);
        Matcher found = PAGE.matcher(plain);
        int number = 0; int total = 0; boolean hasPage = found.find();
        if (hasPage) { number = Integer.parseInt(found.group(1)); total = Integer.parseInt(found.group(2)); }
        int separator = plain.indexOf('>');
        if (separator < 0) separator = plain.indexOf('|');
        // A separator at or after the counter would give substring a start past its end, so it is
        // dropped and the default category applies.
        if (hasPage && separator >= found.start()) separator = -1;
        String category = separator >= 0
                ? plain.substring(separator + 1, hasPage ? found.start() : plain.length()).replaceAll("[\\s(<‹«]+$", "").trim()
                : "Alle Auktionen";
        return new Page(number, total, category);
    }
    public static boolean isRootTitle(String title) { return key(title).equals("auktionen"); }

    /**
     * The first matching check wins, in the order ALL, CATEGORY, NEXT, PREVIOUS, REFRESH; labels
     * are keyed, so "Nächste Seite" compares as "nachste seite", and null lore counts as empty.
     */
    public static Control control(String name, List<String> lore) {
        String label = key(name); String description = key(String.join(" ", lore == null ? List.of() : lore));
        if (label.startsWith("alle auktionen") && description.contains("alle auktionen")) return Control.ALL;
        if (category(name) != null && (description.contains("kategorie") || description.contains("items dieser"))) return Control.CATEGORY;
        if (matches(label, "nachste seite", "nachste", "weiter", "next page", "next") || label.startsWith("nachste seite ")
                || label.startsWith("weiter zu seite ") || description.contains("nachste seite") || description.contains("nachsten seite")) return Control.NEXT;
        if (matches(label, "vorherige seite", "vorherige", "zuruck", "previous page", "previous") || label.startsWith("vorherige seite ")
                || label.startsWith("zuruck zu seite ") || description.contains("vorherige seite")) return Control.PREVIOUS;
        if (matches(label, "aktualisieren", "refresh", "neu laden")) return Control.REFRESH;
        return Control.NONE;
    }

    public static String category(String name) {
        // Drops a count suffix before comparing, so "Essen 12 Auktionen" keys to "essen" and
        // returns "Essen"; names outside CATEGORIES give null.
        String normalized = key(name).replaceAll("\\s+\\d+\\s+auktionen.*$", "").trim();
        for (String candidate : CATEGORIES) if (key(candidate).equals(normalized)) return candidate;
        return null;
    }

    public static boolean isAuctionTitle(String title) {
        String label = key(title);
        return label.equals("auktionen") || label.equals("alle auktionen") || label.startsWith("auktionen >")
                || label.startsWith("auktionen |") || label.startsWith("auktionen (")
                || label.startsWith("alle auktionen (") || label.startsWith("alle auktionen >")
                || label.startsWith("alle auktionen |");
    }

    private static boolean matches(String label, String... choices) { for (String choice : choices) if (label.equals(choice)) return true; return false; }
    private static String key(String value) {
        String plain = MarketText.plain(value == null ? "" : value).toLowerCase(Locale.ROOT).trim();
        return Normalizer.normalize(plain, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replace('ß', 's').replaceAll("\\s+", " ");
    }
}
