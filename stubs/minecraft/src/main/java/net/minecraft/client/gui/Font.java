/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Fixed-width font: every character is 6 px wide, lines are 9 px high. */
public final class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Width is code points times 6, whatever the characters are; Minecraft's font adds up each
     * glyph's own width, so text measured here can come out wider or narrower than in the game.
     */
    public int width(String s) { return s.codePointCount(0, s.length()) * CHAR_WIDTH; }
    public int width(Component c) { return width(c.getString()); }
    public int width(FormattedCharSequence s) { return width(s.getString()); }
    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = Math.min(s.length(), Math.max(0, maxWidth / CHAR_WIDTH));
        return s.substring(0, n);
    }

    /** Wraps at spaces (or mid-word when a word alone is too wide), keeping each piece's style. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        MutableComponent[] line = {Component.empty()};
        int[] len = {0};
        text.visit((style, s) -> {
            for (String part : s.split("(?<=\n)|(?<= )")) {
                boolean newline = part.endsWith("\n");
                String word = newline ? part.substring(0, part.length() - 1) : part;
                while (!word.isEmpty()) {
                    if (len[0] > 0 && (len[0] >= max || len[0] + word.stripTrailing().length() > max)) {
                        lines.add(FormattedCharSequence.of(line[0]));
                        line[0] = Component.empty();
                        len[0] = 0;
                    }
                    String piece = word.length() > max - len[0] ? word.substring(0, max - len[0]) : word;
                    line[0].append(Component.literal(piece).setStyle(style));
                    len[0] += piece.length();
                    word = word.substring(piece.length());
                }
                if (newline) {
                    lines.add(FormattedCharSequence.of(line[0]));
                    line[0] = Component.empty();
                    len[0] = 0;
                }
            }
            return Optional.empty();
        }, Style.EMPTY);
        if (len[0] > 0 || lines.isEmpty()) lines.add(FormattedCharSequence.of(line[0]));
        return lines;
    }
}
