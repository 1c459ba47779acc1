/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.platform.cursor.CursorType;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Records what a frame draws (in screen coordinates after the pose) and can paint it into an image. */
public final class GuiGraphicsExtractor {
    public sealed interface Op {}
    public record Fill(int x0, int y0, int x1, int y1, int color) implements Op {}
    public record Text(String text, int x, int y, int color, boolean shadow) implements Op {}
    public record ItemOp(ItemStack stack, int x, int y) implements Op {}
    public record Blit(Identifier texture, int x0, int y0, int x1, int y1, int color) implements Op {}
    /** Boundary between two strata. */
    public record Stratum() implements Op {}

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<Op> ops = new ArrayList<>();
    private int[] scissor;
    public CursorType cursor;
    public List<Component> tooltip;

    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }

    public Matrix3x2fStack pose() { return pose; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public void nextStratum() { ops.add(new Stratum()); }
    /**
     * Does nothing here; the game's version blurs what was drawn before the current stratum.
     */
    public void blurBeforeThisStratum() {}
    public void requestCursor(CursorType type) { cursor = type; }
    /**
     * Keeps a single rectangle, so a nested call replaces the outer area and disableScissor drops
     * all clipping, whereas the game keeps a stack of intersected areas.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissor = new int[]{x0, y0, x1, y1}; }
    public void disableScissor() { scissor = null; }

    private Vector2f at(float x, float y) { return pose.transformPosition(x, y, new Vector2f()); }
    private boolean clipped(Vector2f p) {
        return scissor != null && (p.x < scissor[0] || p.y < scissor[1] || p.x >= scissor[2] || p.y >= scissor[3]);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector2f a = at(Math.min(x0, x1), Math.min(y0, y1)), b = at(Math.max(x0, x1), Math.max(y0, y1));
        int ax = Math.round(a.x), ay = Math.round(a.y), bx = Math.round(b.x), by = Math.round(b.y);
        if (scissor != null) {
            ax = Math.max(ax, scissor[0]); ay = Math.max(ay, scissor[1]);
            bx = Math.min(bx, scissor[2]); by = Math.min(by, scissor[3]);
        }
        if (ax < bx && ay < by) ops.add(new Fill(ax, ay, bx, by, color));
    }
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // Only the starting point is tested against the scissor, so text that starts inside is
        // recorded whole; the game clips the drawn pixels.
        Vector2f p = at(x, y);
        if (!clipped(p)) ops.add(new Text(text, Math.round(p.x), Math.round(p.y), color, shadow));
    }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }
    public void item(ItemStack stack, int x, int y) {
        Vector2f p = at(x, y);
        if (!clipped(p)) ops.add(new ItemOp(stack, Math.round(p.x), Math.round(p.y)));
    }
    public void blit(RenderPipelines pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int uw, int vh, int texW, int texH, int color) {
        // Ignores the pipeline, the texture coordinates and the scissor, recording only the
        // transformed rectangle.
        Vector2f a = at(x, y), b = at(x + w, y + h);
        ops.add(new Blit(texture, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)), color));
    }
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { tooltip = List.of(text); }
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        tooltip = lines.stream().map(FormattedCharSequence::component).toList();
    }
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) { tooltip = List.copyOf(lines); }
    public void setTooltipForNextFrame(Font font, Component text, int x, int y, Identifier style) { tooltip = List.of(text); }
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y, Identifier style) { tooltip = List.copyOf(lines); }
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        tooltip = stack.getTooltipLines(Item.TooltipContext.of(null), null, net.minecraft.world.item.TooltipFlag.NORMAL);
    }

    /** Paints the recorded operations: fills and textures as rectangles, text with a monospaced AWT font, items as grey boxes. */
    public BufferedImage toImage() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
        // As in the game, each stratum's text is drawn above that stratum's fills, textures and items.
        int start = 0;
        for (int end = 0; end <= ops.size(); end++) {
            if (end < ops.size() && !(ops.get(end) instanceof Stratum)) continue;
            List<Op> stratum = ops.subList(start, end);
            for (Op op : stratum) if (!(op instanceof Text)) paint(g, op);
            for (Op op : stratum) if (op instanceof Text) paint(g, op);
            start = end + 1;
        }
        g.dispose();
        return img;
    }

    private static void paint(Graphics2D g, Op op) {
        switch (op) {
            case Fill f -> { g.setColor(new Color(f.color(), true)); g.fillRect(f.x0(), f.y0(), f.x1() - f.x0(), f.y1() - f.y0()); }
            case Blit b -> { g.setColor(new Color(b.color(), true)); g.fillRect(b.x0(), b.y0(), b.x1() - b.x0(), b.y1() - b.y0()); }
            case ItemOp i -> { g.setColor(Color.GRAY); g.fillRect(i.x(), i.y(), 16, 16); }
            case Text t -> {
                int c = (t.color() >>> 24) == 0 ? t.color() | 0xFF000000 : t.color();
                if (t.shadow()) { g.setColor(new Color(0xFF3F3F3F, true)); g.drawString(t.text(), t.x() + 1, t.y() + 9); }
                g.setColor(new Color(c, true));
                g.drawString(t.text(), t.x(), t.y() + 8);
            }
            case Stratum s -> { }
        }
    }
}
