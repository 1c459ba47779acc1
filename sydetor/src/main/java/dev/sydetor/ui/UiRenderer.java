/*
 * Provides stateless static drawing routines that turn positions, sizes, state flags and 0→1
 * animation coefficients into calls on UiShapes, UiIcons and the vanilla GuiGraphicsExtractor.
 * Composite widgets are layered from simpler ones: panel and card stack shadows, fills and
 * borders; button splits into buttonFace for the surface and buttonText for the label colour;
 * header, section and stat build on the scaled text helpers. Text scale is derived on each call
 * from the window's current GUI scale, and the clip and wrap helpers divide that scale out so
 * pixel limits become font-unit limits. Animated pieces read the system clock each frame, and
 * every pose push is matched by a pop before the method returns.
 */
package dev.sydetor.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Drawing helpers for the whole UI: rounded shapes from {@link UiShapes},
 * scaled text, buttons and the other widgets built from them. Text stays on
 * vanilla's font; glyphs use {@link UiIcons} where supported.
 */
public final class UiRenderer {

    /**
     * Selects the branch taken in buttonFace and buttonText; SECONDARY has no case of its own and
     * is served by the default branch of both switches.
     */
    public enum ButtonStyle {
        SECONDARY, PRIMARY, DANGER, TAB, GHOST
    }

    /** The style id used for the app's tooltips. */
    public static final Identifier TOOLTIP_STYLE =
            Identifier.fromNamespaceAndPath("sydetor", "mixel");

    /**
     * Private constructor: the class only holds static helpers.
     */
    private UiRenderer() {}

    // ----------------------------------------------------------- shapes ----

    public static void outline(GuiGraphicsExtractor graphics, int x, int y,
            int width, int height, float radius, int color) {
        UiShapes.border(graphics, x, y, width, height, radius, color);
    }

    /**
     * The radius is half the height, so both ends are full semicircles; a 12-tall pill gets radius
     * 6.
     */
    public static void pill(GuiGraphicsExtractor graphics, int x, int y,
            int width, int height, int color) {
        UiShapes.rect(graphics, x, y, width, height, height / 2f, color);
    }

    public static void divider(GuiGraphicsExtractor graphics, int x, int y, int width) {
        hairline(graphics, x, y, width, MixelTheme.DIVIDER);
    }

    public static void hairline(GuiGraphicsExtractor graphics, int x, int y,
            int width, int color) {
        // The thickness is UiShapes.hairline(k) divided by the current pixel scale k; vhairline
        // uses the same formula for its width, so horizontal and vertical hairlines come out
        // equally thick.
        float k = UiShapes.pixelScale(graphics);
        UiShapes.rect(graphics, x, y, width, UiShapes.hairline(k) / k, 0f, color);
    }

    public static void vhairline(GuiGraphicsExtractor graphics, int x, int y,
            int height, int color) {
        float k = UiShapes.pixelScale(graphics);
        UiShapes.rect(graphics, x, y, UiShapes.hairline(k) / k, height, 0f, color);
    }

    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width,
            int height, int accent) {
        // Defaults to the translucent surface fill.
        panel(graphics, x, y, width, height, accent, false);
    }

    /**
     * Panel with shadows, an accent wash along the top and a border.
     * {@code opaque} fills the surface with the fully opaque surface colour.
     */
    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width,
            int height, int accent, boolean opaque) {
        float radius = 8f;
        // Two nested shadows: a wide diffuse one and a tight contact one.
        UiShapes.shadow(graphics, x, y + 4, width, height, radius, 18f,
                MixelTheme.withAlpha(MixelTheme.SHADOW, 0.55));
        UiShapes.shadow(graphics, x, y + 1, width, height, radius, 5f,
                MixelTheme.withAlpha(MixelTheme.SHADOW, 0.60));
        UiShapes.rect(graphics, x, y, width, height, radius,
                opaque ? MixelTheme.opaque(MixelTheme.SURFACE) : MixelTheme.SURFACE);
        // Top wash in the section accent.
        UiShapes.rect(graphics, x, y, width, Math.min(height, 30), radius,
                MixelTheme.withAlpha(accent, 0.05), true, false);
        // The border is drawn last so it sits over both the fill and the accent wash.
        UiShapes.border(graphics, x, y, width, height, radius, MixelTheme.BORDER);
    }

    /** {@link #panel} with a dimmed scrim behind it (modal dialogs). */
    public static void modal(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight,
            int x, int y, int width, int height, int accent) {
        // The scrim covers the whole screen from 0,0 before the panel is drawn, so everything
        // behind is dimmed while the panel itself is not.
        graphics.fill(0, 0, screenWidth, screenHeight, 0x66000000);
        panel(graphics, x, y, width, height, accent);
    }

    public static void card(GuiGraphicsExtractor graphics, int x, int y, int width,
            int height, boolean hover, boolean selected, int accent) {
        // A boolean hover maps to exactly 0 or 1, so this overload never shows a partial hover
        // blend.
        card(graphics, x, y, width, height, hover ? 1f : 0f, selected, accent);
    }

    /**
     * A list row. {@code hover} is the 0→1 hover coefficient; the fill lerps
     * between {@link MixelTheme#ROW_REST} and {@link MixelTheme#ROW_HOVER}.
     * Selection carries an accent wash, an accent ring and an accent bar at
     * the start of the row.
     */
    public static void card(GuiGraphicsExtractor graphics, int x, int y, int width,
            int height, float hover, boolean selected, int accent) {
        float radius = 5f;
        // A selected row ignores hover and mixes the rest colour 16% toward the accent at 0.90
        // alpha; an unselected row lerps by hover, so hover 0.5 gives a colour halfway between
        // rest and hover.
        int fill = selected
                ? MixelTheme.mix(MixelTheme.ROW_REST, MixelTheme.withAlpha(accent, 0.90), 0.16)
                : MixelTheme.mix(MixelTheme.ROW_REST, MixelTheme.ROW_HOVER, hover);
        UiShapes.rect(graphics, x, y, width, height, radius, fill);
        if (selected) {
            UiShapes.border(graphics, x, y, width, height, radius,
                    MixelTheme.withAlpha(accent, 0.55));
            // The selection bar is 2 wide, inset 2 from the left and 5 from top and bottom; its
            // height is floored at 2, so a 20-tall row gets a 10-tall bar and an 8-tall row still
            // gets 2.
            UiShapes.rect(graphics, x + 2, y + 5, 2f, Math.max(2, height - 10), 1f, accent);
        } else if (hover > 0f) {
            // The hover border's alpha is the hover coefficient itself, so it fades in with the
            // animation and is skipped entirely at 0.
            UiShapes.border(graphics, x, y, width, height, radius,
                    MixelTheme.withAlpha(MixelTheme.BORDER_STRONG, hover));
        }
    }

    public static void inset(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        UiShapes.rect(graphics, x, y, width, height, 5f, MixelTheme.SURFACE_INSET);
    }

    /** A recessed read-only track. */
    public static void track(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // Identical to inset apart from the 6f corner radius.
        UiShapes.rect(graphics, x, y, width, height, 6f, MixelTheme.SURFACE_INSET);
    }

    public static void field(GuiGraphicsExtractor graphics, int x, int y, int width,
            int height, boolean focused, boolean hover) {
        field(graphics, x, y, width, height, focused, hover, false);
    }

    public static void field(GuiGraphicsExtractor graphics, int x, int y, int width,
            int height, boolean focused, boolean hover, boolean search) {
        float radius = 5f;
        // The focus glow is 2 units larger on every side with the radius grown by 2 so its corners
        // stay concentric; it is drawn first so the field fill covers its centre and only a rim
        // shows.
        if (focused) {
            UiShapes.rect(graphics, x - 2, y - 2, width + 4, height + 4, radius + 2,
                    MixelTheme.withAlpha(MixelTheme.CYAN, 0.16));
        }
        UiShapes.rect(graphics, x, y, width, height, radius, MixelTheme.SURFACE_INSET);
        // Border precedence is focused, then hover, then rest.
        UiShapes.border(graphics, x, y, width, height, radius, focused
                ? MixelTheme.withAlpha(MixelTheme.CYAN, 0.85)
                : (hover ? MixelTheme.BORDER_STRONG : MixelTheme.BORDER));
        if (search) {
            // The glyph sits 6 in from the left and is vertically centred on a 9-unit box; a
            // 20-tall field places it at y+5.
            searchGlyph(graphics, x + 6, y + (height - 9) / 2,
                    focused ? MixelTheme.CYAN : MixelTheme.MUTED);
        }
    }

    /** Magnifier from primitives: a ring plus a rotated handle. */
    public static void searchGlyph(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // A ring centred at x+3.5, y+3.5 with radius 3.5 fills the 7-unit box starting at x,y.
        UiShapes.ring(graphics, x + 3.5f, y + 3.5f, 3.5f, color, 0);
        graphics.pose().pushMatrix();
        // Translating to the handle's start before rotating by π/4 makes the handle rect, drawn
        // from the local origin along +x, run diagonally from that point; the -0.6 offset centres
        // its 1.3 thickness on that axis.
        graphics.pose().translate(x + 6.2f, y + 6.2f);
        graphics.pose().rotate((float) (Math.PI / 4.0));
        UiShapes.rect(graphics, 0, -0.6f, 3.6f, 1.3f, 0.6f, color);
        // Popping restores the caller's transform so later drawing is not rotated.
        graphics.pose().popMatrix();
    }

    // ------------------------------------------------------------ chrome ----

    /**
     * Backdrop blur, skipped when vanilla's "Menu Background Blurriness"
     * option is off.
     */
    public static void blur(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // A blurriness value below 1 means the option is off, so the method returns before
        // touching graphics.
        if (minecraft.options.getMenuBackgroundBlurriness() < 1) {
            return;
        }
        try {
            // An IllegalStateException from the blur request is swallowed so the frame continues
            // without blur instead of aborting.
            graphics.blurBeforeThisStratum();
        } catch (IllegalStateException ignored) {
            // Blur is optional; draw without it.
        }
    }

    // ----------------------------------------------------------- typography --

    /**
     * Scale for title text: {@code (guiScale + 1) / guiScale}, or {@code 1f}
     * at GUI scale 1 or below.
     */
    public static float titleScale() {
        int guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // Worked values: GUI scale 2 gives 1.5, 3 gives about 1.33, 4 gives 1.25, so the
        // enlargement shrinks as the GUI scale grows.
        return guiScale <= 1 ? 1f : (guiScale + 1f) / guiScale;
    }

    /**
     * Scale for small widget text: {@code (guiScale - 1) / guiScale}, or
     * {@code 1f} at GUI scale 2 or below.
     */
    public static float smallScale() {
        int guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // Worked values: GUI scale 3 gives about 0.67 and 4 gives 0.75; scales 1 and 2 keep text
        // at full size.
        return guiScale <= 2 ? 1f : (guiScale - 1f) / guiScale;
    }

    /**
     * Draws {@code text} with its top-left at {@code x,y}, scaled by
     * {@code scale}. Returns the on-screen advance width.
     */
    public static int scaledText(GuiGraphicsExtractor graphics, Font font, String text,
            int x, int y, int color, float scale) {
        // Exact scale 1, which title and small return at low GUI scales, skips the pose push and
        // draws directly.
        if (scale == 1f) {
            graphics.text(font, text, x, y, color, false);
            return font.width(text);
        }
        graphics.pose().pushMatrix();
        // Translating before scaling keeps x,y as an unscaled screen position while the glyphs
        // scale about their top-left corner.
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        graphics.pose().popMatrix();
        // The advance is rounded after scaling: a 40-unit string at 1.5 reports 60.
        return Math.round(font.width(text) * scale);
    }

    /** Headers and titles, drawn at {@link #titleScale}. */
    public static int title(GuiGraphicsExtractor graphics, Font font, String text,
            int x, int y, int color) {
        return scaledText(graphics, font, text, x, y, color, titleScale());
    }

    /** Small widget text (field labels, section captions), drawn at {@link #smallScale}. */
    public static int small(GuiGraphicsExtractor graphics, Font font, String text,
            int x, int y, int color) {
        return scaledText(graphics, font, text, x, y, color, smallScale());
    }

    /** Pixel height of title text on screen (8 font px at titleScale). */
    public static int titleHeight() {
        // At GUI scale 2 this is 8 × 1.5 = 12.
        return Math.round(8 * titleScale());
    }

    public static int titleWidth(Font font, String text) {
        // Uses the same rounding as scaledText, so a measured width matches what title returns
        // when drawing.
        return Math.round(font.width(text) * titleScale());
    }

    /** Pixel width of the same text once {@link #small} scaling is applied. */
    public static int smallWidth(Font font, String text) {
        return Math.round(font.width(text) * smallScale());
    }

    /**
     * {@link #clip} for text drawn through {@link #small}: the clip width is a
     * pixel width, so measure in font units by dividing out the scale.
     */
    public static String clipSmall(Font font, String text, int maxPixelWidth) {
        // At smallScale 0.75 a 60-pixel limit becomes 80 font units; the int cast truncates any
        // fraction.
        return clip(font, text, (int) (maxPixelWidth / smallScale()));
    }

    /** {@link #clip} for text drawn through {@link #title}; see {@link #clipSmall}. */
    public static String clipTitle(Font font, String text, int maxPixelWidth) {
        // At titleScale 1.5 a 60-pixel limit becomes 40 font units.
        return clip(font, text, (int) (maxPixelWidth / titleScale()));
    }

    // --------------------------------------------------------- composites ----

    public static int header(GuiGraphicsExtractor graphics, Font font, int x, int y, String title,
            String subtitle, int accent) {
        // Integer.MAX_VALUE leaves room for every title, so nothing is clipped, and maxWidth - 9
        // stays positive.
        return header(graphics, font, x, y, title, subtitle, accent, Integer.MAX_VALUE);
    }

    /** Accent bar + title + optional caption. Returns the y below the block. */
    public static int header(GuiGraphicsExtractor graphics, Font font, int x, int y, String title,
            String subtitle, int accent, int maxWidth) {
        // The accent bar is 3 wide and the text starts at x+9, leaving a 6-unit gap; both clip
        // widths subtract those 9 units.
        int titleHeight = titleHeight();
        UiShapes.rect(graphics, x, y, 3f, titleHeight, 1.5f, accent);
        title(graphics, font, clipTitle(font, title, maxWidth - 9), x + 9, y, MixelTheme.TEXT);
        if (subtitle != null && !subtitle.isBlank()) {
            // The subtitle is drawn at unscaled font size, 4 units below the title.
            graphics.text(font, clip(font, subtitle, maxWidth - 9),
                    x + 9, y + titleHeight + 4, MixelTheme.MUTED, false);
            // With a title height of 12 the next y is y+29 with a subtitle and y+18 without one.
            return y + titleHeight + 17;
        }
        return y + titleHeight + 6;
    }

    /** Section caption with an accent dot, followed by a hairline when it fits. */
    public static void section(GuiGraphicsExtractor graphics, Font font, String text,
            int x, int y, int width, int accent) {
        // The dot is centred at x+2, the label starts at x+8 at small scale, and the hairline
        // begins 6 units past the label's end, since x+14+labelWidth = x+8+labelWidth+6.
        UiShapes.circle(graphics, x + 2, y + 3.5f, 1.8f, accent);
        int labelWidth = UiRenderer.small(graphics, font, text, x + 8, y, MixelTheme.MUTED);
        int lineX = x + 14 + labelWidth;
        // The hairline is drawn only when more than 8 units remain; at x 0, width 100 and a
        // 60-wide label, lineX is 74 and the remaining 26 units get a line.
        if (x + width - lineX > 8) {
            hairline(graphics, lineX, y + 3, x + width - lineX, MixelTheme.DIVIDER);
        }
    }

    public static void caption(GuiGraphicsExtractor graphics, Font font, String text,
            int x, int y) {
        small(graphics, font, text, x, y, MixelTheme.MUTED);
    }

    /** Clips a plain string to {@code width} pixels, ending in an ellipsis. */
    public static String clip(Font font, String value, int width) {
        // Null text and a non-positive width both give an empty string rather than a partial
        // result.
        if (value == null) {
            return "";
        }
        if (width <= 0) {
            return "";
        }
        // Text that already fits is returned as the same string, with no ellipsis.
        if (font.width(value) <= width) {
            return value;
        }
        String ellipsis = "\u2026";
        // The ellipsis width is reserved from the budget first; Math.max keeps that budget at zero
        // or more when width is narrower than the ellipsis itself.
        String clipped = font.plainSubstrByWidth(value, Math.max(0, width - font.width(ellipsis)));
        return clipped + ellipsis;
    }

    /** Greedy word wrap for small captions, at the size {@link #small} draws. */
    public static List<String> wrapSmall(Font font, String text, int width) {
        // Null or blank text yields an empty mutable list.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        // Measure in font units by dividing out the small scale.
        int limit = Math.max(10, (int) (width / smallScale()));
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            // The !current.isEmpty() check always accepts the first word of a line, so a single
            // word wider than the limit becomes its own overlong line instead of being broken.
            if (!current.isEmpty() && font.width(candidate) > limit) {
                lines.add(current.toString());
                // The word that overflowed starts the next line.
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(candidate);
            }
        }
        // Flushes the last partly filled line, which the loop never adds itself.
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Renders text as up to {@code maxLines} lines wrapped by vanilla's font
     * splitting, 11 px apart. Returns the number of lines drawn.
     */
    public static int wrapped(GuiGraphicsExtractor graphics, Font font, String text, int x, int y,
            int width, int maxLines, int color) {
        // Widths of 10 or less draw nothing and report 0 lines.
        if (text == null || text.isEmpty() || width <= 10) {
            return 0;
        }
        // Unlike wrapSmall, this splits at the full font size using vanilla's word breaking, with
        // width in font units.
        List<FormattedCharSequence> visual = font.split(Component.literal(text), width);
        // Lines beyond maxLines are dropped without an ellipsis.
        int drawn = Math.min(maxLines, visual.size());
        for (int i = 0; i < drawn; i++) {
            graphics.text(font, visual.get(i), x, y + i * 11, color, false);
        }
        return drawn;
    }

    /** A hover tooltip in the app's style. */
    public static Tooltip tooltip(Component text) {
        // Both tooltip overloads end here, so each created tooltip carries TOOLTIP_STYLE.
        return Tooltip.create(text, Optional.empty(), TOOLTIP_STYLE);
    }

    public static Tooltip tooltip(String text) {
        return tooltip(Component.literal(text));
    }

    /** Queues a tooltip in the app's style ({@link #TOOLTIP_STYLE}) for the next frame. */
    public static void tooltipNow(GuiGraphicsExtractor graphics, Font font, Component text,
            int mouseX, int mouseY) {
        // This queues rather than draws; the tooltip appears on the next frame at the given mouse
        // position.
        graphics.setTooltipForNextFrame(font, text, mouseX, mouseY, TOOLTIP_STYLE);
    }

    public static void tooltipNow(GuiGraphicsExtractor graphics, Font font, List<Component> lines,
            int mouseX, int mouseY) {
        graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY, TOOLTIP_STYLE);
    }

    // -------------------------------------------------------- interactive ----

    public static void button(GuiGraphicsExtractor graphics, Font font, int x, int y,
            int width, int height, String label, String icon, float hover, boolean enabled,
            boolean selected, int accent, ButtonStyle style) {
        // Passes pressed and focused as false, so this overload never shows the press offset or
        // the focus ring.
        button(graphics, font, x, y, width, height, label, icon, hover, false, false,
                enabled, selected, accent, style);
    }

    /**
     * A button. Colours are lerped by {@code hover}, the 0→1 hover
     * coefficient. The face is drawn by {@link #buttonFace}, the label colour
     * comes from {@link #buttonText}.
     */
    public static void button(GuiGraphicsExtractor graphics, Font font, int x, int y,
            int width, int height, String label, String icon, float hover,
            boolean pressed, boolean focused, boolean enabled, boolean selected, int accent,
            ButtonStyle style) {
        // The face is drawn first so the icon and label land on top of it.
        buttonFace(graphics, x, y, width, height, hover, pressed, focused,
                enabled, selected, accent, style);

        int textColor = buttonText(hover, enabled, selected, accent, style);
        // Icon colour: disabled uses TEXT_DIM, PRIMARY matches the label, DANGER uses its fixed
        // tone mixed 15% toward TEXT, and SECONDARY, TAB and GHOST use the accent.
        int iconColor = !enabled
                ? MixelTheme.TEXT_DIM
                : style == ButtonStyle.PRIMARY ? textColor
                : style == ButtonStyle.DANGER ? MixelTheme.mix(MixelTheme.ERROR, MixelTheme.TEXT, 0.15)
                : accent;
        // Pressed content moves down by one pixel.
        int ty = y + (height - 8) / 2 + (pressed ? 1 : 0);
        int glyphWidth = iconWidth(font, icon);
        // Icon and label share the row only when the width fits the label, the glyph and 18 units
        // of padding; a 40-wide label with a 9-wide glyph needs 67. The label must be non-null,
        // since isEmpty is called on it.
        if (icon != null && !label.isEmpty() && width >= font.width(label) + glyphWidth + 18) {
            int group = glyphWidth + 5 + font.width(label);
            // With group = 9 + 5 + 40 = 54 and width 80, the group starts at x+13.
            int left = x + (width - group) / 2;
            // Icon and label are centred as one group.
            icon(graphics, font, icon, left, ty, iconColor);
            graphics.text(font, label, left + glyphWidth + 5, ty, textColor, false);
        } else if (label.isEmpty() && icon != null) {
            // An icon-only button centres the glyph on its reserved advance width.
            icon(graphics, font, icon, x + (width - glyphWidth) / 2, ty, iconColor);
        } else {
            // The fallback covers no icon, and an icon that did not fit: the icon is dropped and
            // the label is clipped to width - 10 and centred.
            String visible = clip(font, label, width - 10);
            graphics.text(font, visible, x + (width - font.width(visible)) / 2, ty, textColor, false);
        }
    }

    /** Draws a glyph as an icon; returns the advance width. */
    public static int icon(GuiGraphicsExtractor graphics, Font font, String glyph, int x, int y, int color) {
        // A null glyph draws nothing and takes no space.
        if (glyph == null) {
            return 0;
        }
        if (UiIcons.supports(glyph)) {
            // Passes x+4.5, y+3.5 and size 9, the same point form emptyState uses with its centre,
            // and reports a fixed advance of 9 to match iconWidth.
            UiIcons.draw(graphics, glyph, x + 4.5f, y + 3.5f, 9f, color);
            return 9;
        }
        graphics.text(font, glyph, x, y, color, false);
        return font.width(glyph);
    }

    /** Advance width reserved for a glyph: shader icons vs font glyphs. */
    public static int iconWidth(Font font, String glyph) {
        // Must agree with what icon returns, or button layout would centre a group whose measured
        // width differs from the drawn one.
        return glyph == null ? 0 : (UiIcons.supports(glyph) ? 9 : font.width(glyph));
    }

    /**
     * The button's face and border: radius, fills, shadows and focus ring.
     * Colours are lerped by {@code hover}, so each style animates through
     * states instead of switching per frame.
     */
    public static void buttonFace(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            float hover, boolean pressed, boolean focused, boolean enabled,
            boolean selected, int accent, ButtonStyle style) {
        // The radius is capped at half the height: a 8-tall button gets 4 and anything 10 or
        // taller gets 5.
        float radius = Math.min(5f, height / 2f);
        switch (style) {
            case PRIMARY -> {
                // A disabled PRIMARY uses the accent at 0.22; an enabled one lerps from the accent
                // at 0.86 alpha to the full accent as hover rises. Pressing darkens either by
                // mixing 18% toward opaque black.
                int base = !enabled
                        ? MixelTheme.withAlpha(accent, 0.22)
                        : MixelTheme.mix(MixelTheme.withAlpha(accent, 0.86), accent, hover);
                if (pressed) {
                    base = MixelTheme.mix(base, 0xFF000000, 0.18);
                }
                if (enabled && hover > 0f) {
                    // The glow is drawn only when enabled and hovered, before the base; its alpha
                    // scales with hover, so hover 0.5 gives 0.11.
                    UiShapes.shadow(graphics, x, y + 1, width, height, radius, 4f,
                            MixelTheme.withAlpha(accent, 0.22 * hover));
                }
                UiShapes.rect(graphics, x, y, width, height, radius, base);
                if (enabled) {
                    // A faint white overlay covers the top half, at least 2 tall, inset 1 on each
                    // side, and is skipped when disabled.
                    UiShapes.rect(graphics, x + 1, y, width - 2, Math.max(2f, height / 2f), radius,
                            0x14FFFFFF, true, false);
                }
            }
            case DANGER -> {
                int tone = MixelTheme.ERROR;
                // Fill alpha is 0.05 when disabled, a fixed 0.26 when pressed, and otherwise 0.12
                // rising to 0.24 at full hover; the border goes from 0.30 to 0.60.
                UiShapes.rect(graphics, x, y, width, height, radius,
                        MixelTheme.withAlpha(tone, !enabled ? 0.05 : pressed ? 0.26 : 0.12 + 0.12 * hover));
                UiShapes.border(graphics, x, y, width, height, radius,
                        MixelTheme.withAlpha(tone, !enabled ? 0.12 : 0.30 + 0.30 * hover));
            }
            case TAB -> {
                // A selected tab gets a wash plus a 12×2 indicator centred horizontally, 3 up from
                // the bottom. An unselected tab at hover 0 draws nothing, and tabs never get a
                // border.
                if (selected) {
                    UiShapes.rect(graphics, x, y, width, height, radius,
                            MixelTheme.withAlpha(accent, 0.17));
                    UiShapes.rect(graphics, x + width / 2f - 6f, y + height - 3, 12f, 2f,
                            1f, accent);
                } else if (enabled && hover > 0f) {
                    // Hover wash.
                    UiShapes.rect(graphics, x, y, width, height, radius,
                            MixelTheme.withAlpha(MixelTheme.WASH, hover * 1.4));
                }
            }
            case GHOST -> {
                // Same as TAB without the indicator, and with a stronger hover factor of 1.6.
                if (selected) {
                    UiShapes.rect(graphics, x, y, width, height, radius,
                            MixelTheme.withAlpha(accent, 0.20));
                } else if (enabled && hover > 0f) {
                    UiShapes.rect(graphics, x, y, width, height, radius,
                            MixelTheme.withAlpha(MixelTheme.WASH, hover * 1.6));
                }
            }
            default -> {
                // This branch serves SECONDARY. Fill precedence is selected, then disabled, then
                // the hover lerp; pressing then replaces the fill in every case, including
                // selected and disabled.
                int fill = selected
                        ? MixelTheme.withAlpha(accent, 0.20)
                        : !enabled
                                ? MixelTheme.withAlpha(MixelTheme.ROW_REST, 0.45)
                                : MixelTheme.mix(MixelTheme.ROW_REST, MixelTheme.ROW_HOVER, hover);
                if (pressed) {
                    fill = MixelTheme.ROW_PRESSED;
                }
                UiShapes.rect(graphics, x, y, width, height, radius, fill);
                // The border follows the same precedence, lerping toward the accent at 0.45 alpha
                // as hover rises.
                int border = selected
                        ? MixelTheme.withAlpha(accent, 0.60)
                        : !enabled
                                ? MixelTheme.withAlpha(MixelTheme.BORDER, 0.5)
                                : MixelTheme.mix(MixelTheme.BORDER, MixelTheme.withAlpha(accent, 0.45), hover);
                UiShapes.border(graphics, x, y, width, height, radius, border);
            }
        }

        // The focus ring applies to every style, 1 unit outside the face with radius + 1, and is
        // drawn only while hover is below 0.5.
        if (focused && enabled && hover < 0.5f) {
            UiShapes.border(graphics, x - 1, y - 1, width + 2, height + 2, radius + 1,
                    MixelTheme.withAlpha(accent, 0.70));
        }
    }

    /** Label colour ramp, lerped by {@code hover} (see {@link #buttonFace}). */
    public static int buttonText(float hover, boolean enabled,
            boolean selected, int accent, ButtonStyle style) {
        // A disabled button returns TEXT_DIM whatever its style or selection.
        if (!enabled) {
            return MixelTheme.TEXT_DIM;
        }
        return switch (style) {
            case PRIMARY -> MixelTheme.ON_ACCENT;
            // DANGER starts from its tone mixed 45% toward TEXT and reaches plain TEXT at full
            // hover.
            case DANGER -> MixelTheme.mix(MixelTheme.mix(MixelTheme.ERROR, MixelTheme.TEXT, 0.45),
                    MixelTheme.TEXT, hover);
            // Selected TAB and GHOST labels stay fixed at 35% from the accent toward TEXT;
            // unselected ones lerp from the caption tone to TEXT with hover.
            case TAB, GHOST -> selected
                    ? MixelTheme.mix(accent, MixelTheme.TEXT, 0.35)
                    : MixelTheme.mix(MixelTheme.MUTED, MixelTheme.TEXT, hover);
            default -> selected
                    ? MixelTheme.TEXT
                    : MixelTheme.mix(MixelTheme.TEXT_BODY, MixelTheme.TEXT, hover);
        };
    }

    /**
     * Track size of the toggle; knob travel is derived from TOGGLE_W, so changing it moves both
     * end stops.
     */
    public static final int TOGGLE_W = 20;
    public static final int TOGGLE_H = 11;

    /**
     * Pill toggle whose knob slides with {@code t} (0→1). A disabled toggle
     * uses a faded track and a dim knob.
     */
    public static void toggle(GuiGraphicsExtractor graphics, int x, int y, float t,
            boolean enabled) {
        // A disabled toggle uses the on colour at 0.35 alpha, so even a switched-on disabled track
        // looks faded.
        int on = enabled ? MixelTheme.GREEN : MixelTheme.withAlpha(MixelTheme.GREEN, 0.35);
        // The track lerps from TEXT at 0.14 alpha (off) to the on colour at 0.9 alpha (on) by t.
        int track = MixelTheme.mix(MixelTheme.withAlpha(MixelTheme.TEXT, 0.14),
                MixelTheme.withAlpha(on, 0.9), t);
        UiShapes.rect(graphics, x, y, TOGGLE_W, TOGGLE_H, TOGGLE_H / 2f, track);
        // The knob centre runs from x+5.5 at t 0 to x+14.5 at t 1, 5.5 in from each end of the
        // 20-wide track; t 0.5 puts it at x+10.
        float knob = x + 5.5f + (TOGGLE_W - 11f) * t;
        // A contact shadow under the knob gives the illusion of depth.
        UiShapes.circle(graphics, knob, y + 6, 4.4f, 0x40000000);
        UiShapes.circle(graphics, knob, y + 5.5f, 4.1f,
                enabled ? MixelTheme.mix(MixelTheme.TEXT_BODY, 0xFFFFFFFF, t)
                        : MixelTheme.TEXT_DIM);
    }

    public static void toggle(GuiGraphicsExtractor graphics, int x, int y, boolean on, boolean enabled) {
        // A boolean jumps straight to an end stop with no intermediate slide.
        toggle(graphics, x, y, on ? 1f : 0f, enabled);
    }

    /**
     * A range slider: value track with a knob. {@code t} (0→1) is the fill
     * into the track, {@code hover} the knob emphasis (0→1); the caller owns
     * the drag interaction and only positions {@code t}.
     */
    public static void slider(GuiGraphicsExtractor graphics, int x, int y, int width,
            int height, float t, float hover, boolean enabled, int accent) {
        // Clamping keeps an out-of-range t from pushing the fill or knob past the track ends.
        t = Math.clamp(t, 0f, 1f);
        float cy = y + height / 2f;
        // The track is inset 4 on each side so the knob stays inside the width; with x 0, width
        // 100 and t 0.25, left is 4, right 96 and the knob lands at 27.
        float left = x + 4, right = x + width - 4;
        // The rect extends 1.5 beyond each endpoint with radius 1.5, giving rounded caps centred
        // on the endpoints.
        UiShapes.rect(graphics, left - 1.5f, cy - 1.5f, right - left + 3f, 3f, 1.5f,
                MixelTheme.withAlpha(MixelTheme.TEXT, 0.14));
        float kx = left + (right - left) * t;
        // The filled part runs from the left cap to the knob centre, so it ends under the knob.
        UiShapes.rect(graphics, left - 1.5f, cy - 1.5f, kx - left + 3f, 3f, 1.5f,
                enabled ? accent : MixelTheme.TEXT_DIM);
        // The knob radius grows from 3.8 to 4.6 with hover, and the halo is 3 units larger still.
        float kr = 3.8f + 0.8f * hover;
        if (hover > 0f) {
            UiShapes.circle(graphics, kx, cy, kr + 3f, MixelTheme.withAlpha(accent, 0.20 * hover));
        }
        UiShapes.circle(graphics, kx, cy + 0.5f, kr + 0.3f, 0x40000000);
        // The knob is drawn last so it covers the fill, halo and shadow.
        UiShapes.circle(graphics, kx, cy, kr, enabled ? MixelTheme.TEXT : MixelTheme.TEXT_DIM);
    }

    /** A small filled rounded badge; returns its width. */
    public static int badge(GuiGraphicsExtractor graphics, Font font, String label, int x, int y, int color) {
        // Width comes from badgeWidth so drawing and measuring agree: 5 units of padding each
        // side, a 12-tall pill with radius 6, and text at y+2.
        int width = badgeWidth(font, label);
        pill(graphics, x, y, width, MixelTheme.BADGE_HEIGHT, MixelTheme.tint(color, 0.20));
        graphics.text(font, label, x + 5, y + 2, MixelTheme.mix(color, MixelTheme.TEXT, 0.3), false);
        return width;
    }

    public static int badgeWidth(Font font, String label) {
        return font.width(label) + 10;
    }

    /** Status pill: tinted capsule, lit dot (optionally pulsing), text. */
    public static int statusPill(GuiGraphicsExtractor graphics, Font font, String label, int x,
            int y, int color, boolean pulse) {
        // Width is the label plus 20: the dot centres at x+8, the text starts at x+14, and 6 units
        // remain after it.
        int width = statusPillWidth(font, label);
        pill(graphics, x, y, width, 14, MixelTheme.tint(color, 0.20));
        if (pulse) {
            // The phase oscillates between 0 and 1 with a period of about 1.63 s (2π × 260 ms), so
            // the halo alpha pulses between 0 and 0.35.
            float phase = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 260.0);
            UiShapes.circle(graphics, x + 8, y + 7, 3.8f,
                    MixelTheme.withAlpha(color, 0.35 * phase));
        }
        UiShapes.circle(graphics, x + 8, y + 7, 2.3f, color);
        graphics.text(font, label, x + 14, y + 3, MixelTheme.mix(color, MixelTheme.TEXT, 0.35), false);
        return width;
    }

    public static int statusPillWidth(Font font, String label) {
        return font.width(label) + 20;
    }

    /** Notice banner: tinted panel, tinted medallion with a font glyph inside. */
    public static void banner(GuiGraphicsExtractor graphics, Font font, int x, int y, int width,
            String symbol, String text, int color) {
        // The banner is a fixed 18 tall with the medallion centred at x+10, y+9.
        UiShapes.rect(graphics, x, y, width, 18, 5f, MixelTheme.tint(color, 0.13));
        UiShapes.border(graphics, x, y, width, 18, 5f, MixelTheme.withAlpha(color, 0.30));
        UiShapes.circle(graphics, x + 10, y + 9, 5.5f, MixelTheme.withAlpha(color, 0.25));
        // The symbol is centred on the medallion using half its width, rounded down by integer
        // division.
        graphics.text(font, symbol, x + 10 - font.width(symbol) / 2, y + 5, color, false);
        int textX = x + 21;
        // Text starts at x+21 and is clipped to leave 6 units at the right; a 200-wide banner
        // allows 173.
        graphics.text(font, clip(font, text, x + width - 6 - textX), textX, y + 5,
                MixelTheme.TEXT, false);
    }

    /** Statistic tile: small caption above a value. Returns its height. */
    public static int stat(GuiGraphicsExtractor graphics, Font font, int x, int y, int width,
            String label, String value, int valueColor) {
        // The label is clipped with clipSmall because it is drawn small, the value with plain clip
        // at full size; the height is always 22 regardless of content.
        small(graphics, font, clipSmall(font, label, width), x, y, MixelTheme.MUTED);
        graphics.text(font, clip(font, value, width), x, y + 10, valueColor, false);
        return 22;
    }

    // ------------------------------------------------------------- motion ----

    /**
     * A slim scrollbar: a faint track and a thumb proportional to the visible
     * rows. It is 3px wide, or 4px with a brighter thumb when {@code grab} is
     * set. Draws nothing when everything fits.
     */
    public static void scrollbar(GuiGraphicsExtractor graphics, int x, int y, int height,
            int scrollOffset, int visibleRows, int totalRows) {
        scrollbar(graphics, x, y, height, scrollOffset, visibleRows, totalRows, false);
    }

    public static void scrollbar(GuiGraphicsExtractor graphics, int x, int y, int height,
            int scrollOffset, int visibleRows, int totalRows, boolean grab) {
        // Nothing is drawn when every row fits, when the height is 4 or less, or when there are no
        // rows.
        if (totalRows <= visibleRows || height <= 4 || totalRows <= 0) {
            return;
        }
        float track = grab ? 4f : 3f;
        // This keeps the track centred on x+1.5, so widening from 3 to 4 grows it equally on both
        // sides: trackX is x at width 3 and x-0.5 at width 4.
        float trackX = x + 1.5f - track / 2f;
        UiShapes.rect(graphics, trackX, y, track, height, track / 2f,
                MixelTheme.withAlpha(MixelTheme.TEXT, 0.05));
        // The thumb is proportional with a minimum of 14; a 100-tall track showing 10 of 40 rows
        // gets a 25-tall thumb.
        int thumbHeight = Math.max(14, height * visibleRows / totalRows);
        // maxScroll is at least 1, so the division below never divides by zero.
        int maxScroll = Math.max(1, totalRows - visibleRows);
        // Clamping the offset keeps the thumb inside the track, and multiplying before dividing
        // keeps integer precision; offset 15 of 30 gives (100 - 25) × 15 / 30 = 37, so thumbY is
        // y+37.
        int thumbY = y + (height - thumbHeight) * Math.clamp(scrollOffset, 0, maxScroll) / maxScroll;
        UiShapes.rect(graphics, trackX, thumbY, track, thumbHeight, track / 2f,
                MixelTheme.withAlpha(MixelTheme.TEXT, grab ? 0.50 : 0.28));
    }

    /**
     * Centred empty/placeholder state: a quiet medallion with {@code icon}
     * (a {@link UiIcons} glyph), a title and up to three wrapped detail lines.
     */
    public static void emptyState(GuiGraphicsExtractor graphics, Font font, int centerX, int y,
            int width, String icon, String title, String detail, int accent) {
        // Two concentric circles centred at y+12 form the medallion, with the 12-unit icon drawn
        // on the same centre.
        UiShapes.circle(graphics, centerX, y + 12, 16f, MixelTheme.withAlpha(accent, 0.07));
        UiShapes.circle(graphics, centerX, y + 12, 11.5f, MixelTheme.withAlpha(accent, 0.16));
        UiIcons.draw(graphics, icon, centerX, y + 12, 12f, accent);
        // The title sits at y+34, clipped to the full width.
        graphics.centeredText(font, clip(font, title, width), centerX, y + 34, MixelTheme.TEXT);
        if (detail != null && !detail.isBlank()) {
            List<FormattedCharSequence> wrapped =
                    font.split(Component.literal(detail), Math.max(40, Math.min(width, 260)));
            for (int i = 0; i < Math.min(3, wrapped.size()); i++) {
                graphics.centeredText(font, wrapped.get(i), centerX, y + 48 + i * 11, MixelTheme.MUTED);
            }
        }
    }

    /** One placeholder bar of a skeleton-loading list; phases by {@code index}. */
    public static void skeleton(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            int index) {
        // Each index shifts the phase by 0.45 rad so consecutive bars pulse as a travelling wave;
        // the period is about 3.27 s (2π × 520 ms).
        double phase = System.currentTimeMillis() / 520.0 - index * 0.45;
        float wave = 0.5f + 0.5f * (float) Math.sin(phase);
        // The alpha swings between 0.05 and 0.10, and the radius is capped at 3 or half the
        // height.
        UiShapes.rect(graphics, x, y, width, height, Math.min(3f, height / 2f),
                MixelTheme.withAlpha(MixelTheme.TEXT, 0.05 + 0.05 * wave));
    }

    /** A three-bar confidence meter for HIGH/MEDIUM/LOW with its label. Returns its width. */
    public static int confidence(GuiGraphicsExtractor graphics, Font font, String level, int x, int y) {
        // Null maps to the empty string, so null and any unknown level both give 0 filled bars.
        int filled = switch (level == null ? "" : level) {
            case "HIGH" -> 3;
            case "MEDIUM" -> 2;
            case "LOW" -> 1;
            default -> 0;
        };
        // Three filled bars get one fixed tone, two get CYAN, and one or none get a third tone;
        // with none filled no bar shows it and the label uses the caption colour.
        int color = filled == 3 ? MixelTheme.SUCCESS : filled == 2 ? MixelTheme.CYAN : MixelTheme.WARNING;
        for (int i = 0; i < 3; i++) {
            // Bar heights are 3, 5 and 7, bottom-aligned at y+8 and spaced 4 apart, so the three
            // bars span 10.5 units before the label at x+14.
            int bh = 3 + i * 2;
            UiShapes.rect(graphics, x + i * 4, y + 8 - bh, 2.5f, bh, 1f,
                    i < filled ? color : MixelTheme.withAlpha(MixelTheme.TEXT, 0.16));
        }
        // A null level is labelled with an en dash.
        String label = level == null ? "\u2013" : level;
        int width = UiRenderer.small(graphics, font, label, x + 14, y + 1,
                filled == 0 ? MixelTheme.MUTED : MixelTheme.mix(color, MixelTheme.TEXT, 0.3));
        return 14 + width;
    }

    /** Animated ellipsis text for indeterminate waits ("Loading" -> "Loading..."). */
    public static String dots() {
        // The dot count cycles 0, 1, 2, 3 every 350 ms, a full cycle taking 1.4 s; at count 0 the
        // result is empty.
        return ".".repeat((int) ((System.currentTimeMillis() / 350L) % 4));
    }

    /** Hit test in the same coordinate space the widgets draw in. */
    public static boolean inside(double mouseX, double mouseY, int x, int y, int width,
            int height) {
        // The test is half-open, with left and top edges inclusive and right and bottom exclusive,
        // so two widgets sharing an edge never both report a hit.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
