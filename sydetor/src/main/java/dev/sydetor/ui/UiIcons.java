/*
 * Draws small UI icons centred on a point: each supported glyph string maps to a fixed recipe of
 * bars, rounded rectangles, circles, rings, borders and arcs from UiShapes. Any other glyph is
 * drawn as font text. supports() gates draw(): a glyph added only to draw's switch still falls
 * back to text, and a glyph added only to supports() draws nothing. Shapes are laid out in a
 * design box about ten units across, centred on the origin and multiplied by size/10. Every pose
 * push is matched by a pop in the same method, so transforms never leak to the caller.
 */
package dev.sydetor.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws supported icon glyphs as vector shapes; unsupported glyphs fall back to scaled font text.
 */
public final class UiIcons {
    /**
     * Only static methods are offered; the class is never instantiated.
     */
    private UiIcons() {
    }

    /**
     * Returns true only for an exact match with one of the listed strings. Null is rejected, and
     * "⋮⋮" must be passed whole, as two characters.
     */
    public static boolean supports(String glyph) {
        if (glyph == null) {
            return false;
        }
        return switch (glyph) {
            case "↗", "◇", "◆", "☼", "⚙", "✿", "▦", "⌕", "✦", "✓", "×", "‹", "›", "▣", "≡", "↓", "↑", "+", "✎",
                 "↻", "◎", "▾", "▸", "▴", "⋮⋮", "↺", "!", "?", "⤡", "⊘", "⌖", "⚿", "⇈", "⇊" -> true;
            default -> false;
        };
    }

    /**
     * cx and cy give the icon centre, and size the nominal icon extent. Color is passed through to
     * every shape, though some parts fade it with MixelTheme.withAlpha.
     */
    public static void draw(GuiGraphicsExtractor g, String glyph, float cx, float cy, float size, int color) {
        if (!supports(glyph)) {
            Font font = Minecraft.getInstance().font;
            // Treats the font line as 9 units tall and never shrinks below 1x. For example, size
            // 18 gives scale 2, and size 6 stays at scale 1.
            float scale = Math.max(1.0f, size / 9.0f);
            g.pose().pushMatrix();
            g.pose().translate(cx, cy);
            g.pose().scale(scale, scale);
            // Shifts by half the text width and about half the line height so the text sits
            // centred on (cx, cy). The integer division floors the shift: a width of 5 gives -2.
            g.text(font, glyph, -font.width(glyph) / 2, -4, color, false);
            g.pose().popMatrix();
            return;
        }

        // Converts design units to output units. At size 20, s is 2, so a coordinate of 4.4
        // becomes 8.8.
        float s = size / 10.0f;
        // Stroke thickness with a floor of 1.1 so strokes stay visible at small sizes. At size 10,
        // t is 1.35; at size 5, 1.35*0.5 is 0.675, which is raised to 1.1.
        float t = Math.max(1.1f, 1.35f * s);
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        switch (glyph) {
            case "◇" -> diamond(g, 4.4f * s, color, t);
            case "◆" -> diamond(g, 4.4f * s, color, 0.0f);
            case "☼" -> {
                UiShapes.circle(g, 0, 0, 2.3f * s, color);
                // Eight rays at 45° steps, each running from radius 3.6 to 4.9 around the central
                // disc.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0;
                    bar(g, (float) Math.cos(a) * 3.6f * s, (float) Math.sin(a) * 3.6f * s,
                            (float) Math.cos(a) * 4.9f * s, (float) Math.sin(a) * 4.9f * s, t * 0.9f, color);
                }
            }
            case "⚙" -> {
                // Each tooth is drawn pointing up at y -5 to -2.6, then rotated about the centre
                // in its own push/pop, so the rotations never accumulate.
                for (int i = 0; i < 8; i++) {
                    g.pose().pushMatrix();
                    g.pose().rotate((float) (i * Math.PI / 4.0));
                    UiShapes.rect(g, -1.1f * s, -5.0f * s, 2.2f * s, 2.4f * s, 0.5f * s, color);
                    g.pose().popMatrix();
                }
                // Ring thickness is taken as an integer: the design thickness is multiplied by
                // UiShapes.pixelScale(g), rounded, and clamped to at least 1.
                UiShapes.ring(g, 0, 0, 3.4f * s, color, Math.max(1, Math.round(1.5f * s * UiShapes.pixelScale(g))));
                UiShapes.circle(g, 0, 0, 1.1f * s, color);
            }
            case "✿" -> {
                // Three overlapping discs with falling alpha (0.95, 0.70, 0.50) give the petals a
                // layered look.
                UiShapes.circle(g, -1.7f * s, -1.4f * s, 2.4f * s, MixelTheme.withAlpha(color, 0.95));
                UiShapes.circle(g, 1.9f * s, -1.1f * s, 2.2f * s, MixelTheme.withAlpha(color, 0.70));
                UiShapes.circle(g, 0, 2.1f * s, 2.3f * s, MixelTheme.withAlpha(color, 0.50));
            }
            case "▦" -> {
                float q = 3.7f * s;
                float gap = 1.1f * s;
                // Four q-sized squares are split by a gap centred on the axes. The diagonal pair
                // is drawn at full colour and the other pair at 60%.
                UiShapes.rect(g, -q - gap / 2, -q - gap / 2, q, q, 0.9f * s, color);
                UiShapes.rect(g, gap / 2, -q - gap / 2, q, q, 0.9f * s, MixelTheme.withAlpha(color, 0.60));
                UiShapes.rect(g, -q - gap / 2, gap / 2, q, q, 0.9f * s, MixelTheme.withAlpha(color, 0.60));
                UiShapes.rect(g, gap / 2, gap / 2, q, q, 0.9f * s, color);
            }
            case "⌕" -> {
                // The lens ring is shifted up and left so the handle bar can start just outside
                // it, toward the lower right.
                UiShapes.ring(g, -0.9f * s, -0.9f * s, 3.1f * s, color, Math.max(1, Math.round(t * 0.8f * UiShapes.pixelScale(g))));
                bar(g, 1.5f * s, 1.5f * s, 3.9f * s, 3.9f * s, t, color);
            }
            case "✦" -> star(g, 5.0f * s, color);
            case "✓" -> {
                bar(g, -3.6f * s, 0.2f * s, -1.1f * s, 2.8f * s, t, color);
                bar(g, -1.1f * s, 2.8f * s, 3.8f * s, -2.6f * s, t, color);
            }
            case "×" -> {
                bar(g, -3.0f * s, -3.0f * s, 3.0f * s, 3.0f * s, t, color);
                bar(g, -3.0f * s, 3.0f * s, 3.0f * s, -3.0f * s, t, color);
            }
            case "+" -> {
                bar(g, -3.6f * s, 0, 3.6f * s, 0, t, color);
                bar(g, 0, -3.6f * s, 0, 3.6f * s, t, color);
            }
            case "‹" -> {
                bar(g, 1.2f * s, -3.2f * s, -1.8f * s, 0, t, color);
                bar(g, -1.8f * s, 0, 1.2f * s, 3.2f * s, t, color);
            }
            case "›" -> {
                bar(g, -1.2f * s, -3.2f * s, 1.8f * s, 0, t, color);
                bar(g, 1.8f * s, 0, -1.2f * s, 3.2f * s, t, color);
            }
            case "▾" -> {
                bar(g, -3.0f * s, -1.3f * s, 0.0f, 1.7f * s, t, color);
                bar(g, 0.0f, 1.7f * s, 3.0f * s, -1.3f * s, t, color);
            }
            case "▴" -> {
                bar(g, -3.0f * s, 1.3f * s, 0.0f, -1.7f * s, t, color);
                bar(g, 0.0f, -1.7f * s, 3.0f * s, 1.3f * s, t, color);
            }
            case "▸" -> {
                bar(g, -1.3f * s, -3.0f * s, 1.7f * s, 0, t, color);
                bar(g, 1.7f * s, 0, -1.3f * s, 3.0f * s, t, color);
            }
            case "▣" -> {
                int th = Math.max(1, Math.round(t * 0.8f * UiShapes.pixelScale(g)));
                // The faded outline is drawn first, so the filled square, offset down and left,
                // paints over where the two overlap.
                UiShapes.border(g, -1.6f * s, -4.0f * s, 5.6f * s, 5.6f * s, 1.2f * s, MixelTheme.withAlpha(color, 0.60), th);
                UiShapes.rect(g, -4.0f * s, -1.6f * s, 5.6f * s, 5.6f * s, 1.2f * s, color);
            }
            case "≡" -> {
                for (int i = -1; i <= 1; i++) {
                    // Three pills at y = -3s, 0 and 3s. Subtracting t/2 centres each bar on its
                    // row, and a radius of t/2 rounds the ends fully.
                    UiShapes.rect(g, -3.8f * s, i * 3.0f * s - t / 2.0f, 7.6f * s, t, t / 2.0f, color);
                }
            }
            case "↓" -> {
                bar(g, 0, -4.0f * s, 0, 3.2f * s, t, color);
                bar(g, -3.0f * s, 0.6f * s, 0, 3.6f * s, t, color);
                bar(g, 0, 3.6f * s, 3.0f * s, 0.6f * s, t, color);
            }
            case "↑" -> {
                bar(g, 0, 4.0f * s, 0, -3.2f * s, t, color);
                bar(g, -3.0f * s, -0.6f * s, 0, -3.6f * s, t, color);
                bar(g, 0, -3.6f * s, 3.0f * s, -0.6f * s, t, color);
            }
            case "✎" -> {
                int tb = Math.max(1, Math.round(t * 0.8f * UiShapes.pixelScale(g)));
                UiShapes.border(g, -4.4f * s, -3.8f * s, 8.8f * s, 6.4f * s, 2.0f * s, color, tb);
                bar(g, -2.0f * s, 2.4f * s, -3.2f * s, 4.4f * s, t, color);
            }
            case "↻", "↺" -> {
                float r = 4.2f * s;
                // dir mirrors the whole figure horizontally: +1 for ↻ and -1 for ↺.
                float dir = glyph.equals("↻") ? 1.0f : -1.0f;
                for (int i = 0; i < 3; i++) {
                    // Three arc calls whose angle argument is dir times 3π/4, 5π/4 and 7π/4 for i
                    // = 0, 1 and 2.
                    UiShapes.arc(g, 0, 0, t * 0.9f, r, 4, 0.0f, dir * (Math.PI / 2.0 * i + Math.PI * 3.0 / 4.0), 1.0f, color);
                }
                // Two bars meet at (dir*2.4s, -r), the top of the circle, forming the arrowhead.
                bar(g, dir * 2.4f * s, -r, dir * 0.2f * s, -r - 2.1f * s, t, color);
                bar(g, dir * 2.4f * s, -r, dir * 0.2f * s, -r + 2.1f * s, t, color);
            }
            case "◎" -> {
                UiShapes.ring(g, 0, 0, 4.2f * s, color, Math.max(1, Math.round(t * 0.8f * UiShapes.pixelScale(g))));
                UiShapes.circle(g, 0, 0, 1.8f * s, color);
            }
            case "⋮⋮" -> {
                for (int col = 0; col < 2; col++) {
                    for (int row = -1; row <= 1; row++) {
                        UiShapes.circle(g, (col == 0 ? -1.4f : 1.4f) * s, row * 2.8f * s, 0.85f * s, color);
                    }
                }
            }
            case "!" -> {
                UiShapes.rect(g, -0.8f * s, -4.0f * s, 1.6f * s, 5.4f * s, 0.8f * s, color);
                UiShapes.circle(g, 0, 3.4f * s, 0.95f * s, color);
            }
            case "?" -> {
                Font font = Minecraft.getInstance().font;
                // Drawn as plain text at the font's own size, without the size-based scaling that
                // the fallback branch applies.
                g.text(font, "?", -font.width("?") / 2, -4, color, false);
            }
            case "⤡" -> {
                bar(g, -3.4f * s, -3.4f * s, 3.4f * s, 3.4f * s, t, color);
                bar(g, -3.6f * s, -3.6f * s, -0.6f * s, -3.6f * s, t, color);
                bar(g, -3.6f * s, -3.6f * s, -3.6f * s, -0.6f * s, t, color);
                bar(g, 3.6f * s, 3.6f * s, 0.6f * s, 3.6f * s, t, color);
                bar(g, 3.6f * s, 3.6f * s, 3.6f * s, 0.6f * s, t, color);
            }
            case "⊘" -> {
                UiShapes.ring(g, 0, 0, 4.2f * s, color, Math.max(1, Math.round(t * 0.8f * UiShapes.pixelScale(g))));
                bar(g, -2.8f * s, 2.8f * s, 2.8f * s, -2.8f * s, t, color);
            }
            case "⌖" -> {
                UiShapes.ring(g, 0, 0, 3.0f * s, color, Math.max(1, Math.round(t * 0.8f * UiShapes.pixelScale(g))));
                bar(g, 0, -4.8f * s, 0, -2.2f * s, t * 0.9f, color);
                bar(g, 0, 2.2f * s, 0, 4.8f * s, t * 0.9f, color);
                bar(g, -4.8f * s, 0, -2.2f * s, 0, t * 0.9f, color);
                bar(g, 2.2f * s, 0, 4.8f * s, 0, t * 0.9f, color);
            }
            case "⚿" -> {
                int tb = Math.max(1, Math.round(t * 0.8f * UiShapes.pixelScale(g)));
                UiShapes.border(g, -2.4f * s, -4.6f * s, 4.8f * s, 5.6f * s, 2.4f * s, color, tb);
                UiShapes.rect(g, -3.8f * s, -0.8f * s, 7.6f * s, 5.4f * s, 1.1f * s, color);
            }
            case "⇈", "⇊" -> {
                // d flips the chevron vertically. The 60% bar at y = 3.3s*d lies on the side
                // opposite the chevron tip.
                float d = glyph.equals("⇈") ? 1.0f : -1.0f;
                bar(g, -3.2f * s, 0.4f * s * d, 0, -2.6f * s * d, t, color);
                bar(g, 0, -2.6f * s * d, 3.2f * s, 0.4f * s * d, t, color);
                UiShapes.rect(g, -3.8f * s, 3.3f * s * d - t / 2.0f, 7.6f * s, t, t / 2.0f, MixelTheme.withAlpha(color, 0.60));
            }
            case "↗" -> {
                bar(g, -3.2f * s, 3.2f * s, 3.4f * s, -3.4f * s, t, color);
                bar(g, -0.4f * s, -3.6f * s, 3.6f * s, -3.6f * s, t, color);
                bar(g, 3.6f * s, -3.6f * s, 3.6f * s, 0.4f * s, t, color);
            }
            // Every glyph accepted by supports() has a case above, so this branch is reached only
            // when the two lists drift apart, and it draws nothing.
            default -> {
            }
        }
        // Matches the push before the switch, undoing the translate to (cx, cy).
        g.pose().popMatrix();
    }

    /**
     * Draws a capsule from (x1, y1) to (x2, y2). It moves to the start, rotates the x-axis onto
     * the segment, and draws a rectangle extending half the thickness past each end, with end
     * radius thickness/2. For example, from (0,0) to (3,4) with thickness 1, the length is 5 and
     * the rectangle spans x from -0.5 to 5.5.
     */
    private static void bar(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, float thickness, int color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.hypot(dx, dy);
        g.pose().pushMatrix();
        g.pose().translate(x1, y1);
        g.pose().rotate((float) Math.atan2(dy, dx));
        UiShapes.rect(g, -thickness / 2.0f, -thickness / 2.0f, length + thickness, thickness, thickness / 2.0f, color);
        g.pose().popMatrix();
    }

    /**
     * A square of side radius*1.414, rotated 45°, puts its corners at the given radius from the
     * centre. For example, radius 4.4 gives a side of about 6.22. A stroke of zero or less fills
     * the shape; otherwise it draws an outline whose width is converted with pixelScale and is at
     * least 1.
     */
    private static void diamond(GuiGraphicsExtractor g, float radius, int color, float stroke) {
        float side = radius * 1.414f;
        g.pose().pushMatrix();
        g.pose().rotate((float) (Math.PI / 4.0));
        if (stroke <= 0.0f) {
            UiShapes.rect(g, -side / 2.0f, -side / 2.0f, side, side, side * 0.12f, color);
        } else {
            UiShapes.border(g, -side / 2.0f, -side / 2.0f, side, side, side * 0.12f, color,
                    Math.max(1, Math.round(stroke * 0.85f * UiShapes.pixelScale(g))));
        }
        g.pose().popMatrix();
    }

    /**
     * Vertices are rotated 45° into a diamond, then squeezed to 36% width, which leaves a tall,
     * thin rhombus with its tips at about the given radius. The second pass also turns it 90° to
     * lie horizontally, and the two rhombi cross to form a four-pointed star.
     */
    private static void star(GuiGraphicsExtractor g, float radius, int color) {
        for (int i = 0; i < 2; i++) {
            g.pose().pushMatrix();
            if (i == 1) {
                g.pose().rotate((float) (Math.PI / 2.0));
            }
            g.pose().scale(0.36f, 1.0f);
            g.pose().rotate((float) (Math.PI / 4.0));
            float side = radius * 1.414f;
            UiShapes.rect(g, -side / 2.0f, -side / 2.0f, side, side, side * 0.08f, color);
            g.pose().popMatrix();
        }
    }
}
