/*
 * Shows a radial picker centred on the window and turns the mouse offset from the centre into a
 * slice index with WheelSelection.sector. That index is recomputed on each mouse move, click and
 * drawn frame, and it is both what gets highlighted and what gets picked. Releasing the wheel key
 * commits the hovered entry, or nothing, and then runs the onKeyReleased callback. A left click
 * runs a leaf, opens a child WheelScreen for an entry with children, or closes when no slice is
 * aimed at. Every exit goes through finish, which the finished flag limits to one run, and drawing
 * is scaled by fit() and by an opening animation timed from openedAt.
 */
package dev.sydetor.ui;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The command wheel: a fullscreen radial picker anchored at the screen center.
 * Aim the mouse at a slice, then release the wheel key or click to pick it.
 * Entries with children open a nested wheel instead of acting.
 */
public final class WheelScreen extends Screen {
    /**
     * Immutable copy taken in the constructor; it is never empty, because its size is used as a
     * divisor for slice angles.
     */
    private final List<WheelEntry> entries;
    private final KeyMapping wheelKey;
    private final Runnable onKeyReleased;
    /**
     * Start time for both the backdrop fade and the ring opening animation.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * -1 means no slice is aimed at; the previous value is fed back into WheelSelection.sector on
     * each update.
     */
    private int hovered = -1;
    /**
     * One animation per entry, at the same index as in entries, eased toward 1 while that slice is
     * hovered.
     */
    private final UiAnim[] hover;
    /**
     * Once set, finish returns at once and left clicks fall through to the default handling.
     */
    private boolean finished;

    // Layout.
    private static final float OUTER = 104.0F;
    private static final float INNER = 31.0F;
    private static final float POP = 3.5F;
    /**
     * Subtracted from half the height in fit() so the ring leaves room below it.
     */
    private static final int CAPTION_ROOM = 30; // keep clear of the info pill

    public WheelScreen(List<WheelEntry> entries, KeyMapping wheelKey, Runnable onKeyReleased) {
        super(Component.literal("Mixel Companion"));
        // Rejecting an empty list avoids a zero slice count, which would break the angle math in
        // extractRenderState.
        if (entries == null || entries.isEmpty()) throw new IllegalArgumentException("Wheel needs entries");
        this.entries = List.copyOf(entries);
        this.hover = new UiAnim[this.entries.size()];
        for (int i = 0; i < hover.length; i++) hover[i] = new UiAnim();
        this.wheelKey = wheelKey;
        this.onKeyReleased = onKeyReleased;
    }

    public boolean isPauseScreen() {
        return false; // the world keeps running; the wheel is a quick pick
    }

    public boolean shouldCloseOnEsc() {
        return false; // handled by keyPressed so cancel stays explicit
    }

    @Override
    public void onClose() {
        // Any non-key close: leave the wheel without acting.
        finish(null, false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape passes releasedKey false, so it closes without acting and without running
        // onKeyReleased.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            finish(null, false);
            return true;
        }
        // Swallow the wheel key itself; its release is the commit.
        if (wheelKey.matches(event)) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Commits whatever the last updateHover left in hovered; with -1 the entry is null, so the
        // wheel closes and onKeyReleased still runs. A hovered entry with children does nothing
        // here, because finish only acts on leaves.
        if (wheelKey.matches(event)) {
            finish(hovered < 0 ? null : entries.get(hovered), true);
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        updateHover(mouseX, mouseY);
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a left click on a live wheel picks; every other button goes to the default
        // handling.
        if (event.button() != 0 || finished) return super.mouseClicked(event, doubleClick);
        // Recomputed at the click point instead of trusting the last mouseMoved.
        int selected = updateHover(event.x(), event.y());
        if (selected < 0) {
            finish(null, false);
        } else {
            WheelEntry entry = entries.get(selected);
            if (entry.children().isEmpty()) {
                finish(entry, false);
            } else {
                // Marking this wheel finished before swapping in the child means any later finish
                // on this instance does nothing. The child receives the same key and callback, so
                // releasing the key there commits in the nested wheel.
                finished = true;
                minecraft.gui.setScreen(new WheelScreen(entry.children(), wheelKey, onKeyReleased));
            }
        }
        return true;
    }

    /**
     * Order matters: the screen is cleared first, then the release callback runs, then the action.
     * So an action always runs with the wheel already closed, and only for a leaf that has a
     * non-null action.
     */
    private void finish(WheelEntry entry, boolean releasedKey) {
        if (finished) return;
        finished = true;
        minecraft.gui.setScreen(null);
        if (releasedKey) onKeyReleased.run();
        if (entry != null && entry.children().isEmpty() && entry.action() != null) {
            entry.action().run();
        }
    }

    private int updateHover(double mouseX, double mouseY) {
        // Converts to coordinates relative to the window centre, which is where the ring is drawn.
        hovered = WheelSelection.sector(mouseX - width / 2.0, mouseY - height / 2.0,
                entries.size(), hovered, 14.0);
        return hovered;
    }

    /** Scale factor keeping the ring plus caption legible inside the window. */
    private float fit() {
        // For example, height 200 and width 400 give room = min(70, 194) = 70, and 70 / 107.5 ≈
        // 0.65; large windows clamp to 1 and tiny ones to 0.5.
        float room = Math.min(height / 2.0F - CAPTION_ROOM, width / 2.0F - 6.0F);
        return Math.clamp(room / (OUTER + POP), 0.5F, 1.0F);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Backdrop strength rises from 0.55 toward 1.0 as the open progress grows.
        MixelTheme.backdrop(graphics, width, height, 0.55F + 0.45F * UiAnim.since(openedAt, 170));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        float open = UiAnim.since(openedAt, 190);
        float fit = fit();
        // Opening grows the ring from 0.86 × fit up to the full fit.
        float scale = (0.86F + 0.14F * open) * fit;
        int cx = width / 2;
        int cy = height / 2;
        // Hover is refreshed every frame with the frame's mouse position, so highlighting follows
        // the pointer even without mouseMoved events.
        int selected = updateHover(mouseX, mouseY);
        int count = entries.size();
        // Angle per slice; for example, 4 entries give π/2 each.
        double segment = Math.PI * 2.0 / count;
        // A single entry gets no gap, so it draws as an unbroken ring.
        float gap = count > 1 ? 1.5F : 0.0F;

        // Ring: drop shadow, then one sector per entry that pops outward while hovered.
        UiShapes.shadow(graphics, cx - OUTER * scale, cy - OUTER * scale + 3.0F, OUTER * 2.0F * scale,
                OUTER * 2.0F * scale, OUTER * scale, 16.0F, MixelTheme.withAlpha(MixelTheme.SHADOW, 0.7 * open));
        for (int i = 0; i < count; i++) {
            float hot = hover[i].update(i == selected, MixelTheme.ANIM_MEDIUM);
            // Angles run clockwise from the top (x uses sin, y uses -cos); with 4 entries, slice 0
            // centres at π/4, so it pops up and to the right.
            double angle = (i + 0.5) * segment;
            float pop = POP * hot * fit;
            float ox = (float) Math.sin(angle) * pop;
            float oy = -(float) Math.cos(angle) * pop;
            int accent = accent(i);
            // Blends the plain surface toward an accent-tinted surface as hot goes from 0 to 1.
            int fill = MixelTheme.mix(MixelTheme.withAlpha(MixelTheme.SURFACE, 0.94 * open),
                    MixelTheme.withAlpha(MixelTheme.mix(MixelTheme.SURFACE, accent, 0.32), 0.97 * open), hot);
            UiShapes.sector(graphics, cx + ox, cy + oy, INNER, OUTER, count, gap, angle, scale, fill);
            UiShapes.arc(graphics, cx + ox, cy + oy, 1.5F + 1.5F * hot, OUTER, count, gap, angle, scale,
                    MixelTheme.withAlpha(accent, (0.4 + 0.6 * hot) * open));
        }

        if (open < 0.35F) return; // early growth: ring only, captions arrive late

        // Captions and core glyphs fade in once the ring has mostly opened, so
        // nothing is legible during the compressed opening frames.
        float labelAlpha = Math.clamp((open - 0.35F) / 0.65F, 0.0F, 1.0F);
        for (int i = 0; i < count; i++) {
            float hot = hover[i].value();
            // The -π/2 offset with cos and sin gives the same direction as the ring's sin and
            // -cos, so each caption sits on its slice centre.
            double angle = -Math.PI / 2.0 + (i + 0.5) * (Math.PI * 2.0 / count);
            // The radius of 67 lies between INNER and OUTER and moves out with the pop, keeping
            // the caption on the shifted slice.
            double radius = (67.0F + POP * hot) * scale;
            int tx = cx + (int) Math.round(radius * Math.cos(angle));
            int ty = cy + (int) Math.round(radius * Math.sin(angle));
            int accent = accent(i);
            // Icon badge sits 8 above the caption anchor, and the title sits 6 below it, clipped
            // to 84.
            UiShapes.circle(graphics, tx, ty - 8, 9.0F + hot, MixelTheme.withAlpha(accent, (0.14 + 0.14 * hot) * labelAlpha));
            UiIcons.draw(graphics, entries.get(i).icon(), tx, ty - 8, 10.0F + hot, MixelTheme.withAlpha(accent, labelAlpha));
            String title = UiRenderer.clip(font, entries.get(i).title(), 84);
            graphics.centeredText(font, title, tx, ty + 6, MixelTheme.withAlpha(MixelTheme.mix(MixelTheme.MUTED, MixelTheme.TEXT, hot), labelAlpha));
        }

        // Hub: MP default, the aimed entry's glyph when hovering.
        float hub = 25.0F * scale;
        // Hub radius 25 stays inside INNER, so it covers the ring's empty centre.
        UiShapes.circle(graphics, cx, cy, hub, MixelTheme.withAlpha(MixelTheme.SURFACE, 0.98));
        UiShapes.ring(graphics, cx, cy, hub, selected < 0 ? MixelTheme.BORDER_STRONG : MixelTheme.withAlpha(accent(selected), 0.7), 0);
        if (selected < 0) {
            UiShapes.circle(graphics, cx - 9, cy - 9, 2.0F, MixelTheme.GOLD);
            UiShapes.circle(graphics, cx + 9, cy + 9, 2.0F, MixelTheme.CYAN);
            UiRenderer.scaledText(graphics, font, "MP",
                    cx - Math.round(font.width("MP") * UiRenderer.titleScale() / 2.0F),
                    cy - UiRenderer.titleHeight() / 2, MixelTheme.TEXT, UiRenderer.titleScale());
        } else {
            UiIcons.draw(graphics, entries.get(selected).icon(), cx, cy, 18.0F, accent(selected));
        }

        // Info pill (hovered entry) with the key hint beneath it when it fits.
        int infoY = cy + Math.round(107.5F * fit) + 12;
        if (selected >= 0) {
            WheelEntry entry = entries.get(selected);
            String title = entry.title();
            String description = entry.description() == null ? "" : entry.description();
            int max = width - 24;
            int titleW = font.width(title);
            int descW = description.isBlank() ? 0 : font.width(description) + 14;
            // The description gets the width left after the title and 36 of padding; Math.max
            // keeps that width from going negative.
            String shownDesc = description.isBlank() ? "" : UiRenderer.clip(font, description, Math.max(0, max - titleW - 36));
            // For example, title width 40 and description width 60 give 40 + 74 + 26 = 140, capped
            // at width − 24.
            int pillW = Math.min(max, titleW + (shownDesc.isEmpty() ? 0 : font.width(shownDesc) + 14) + 26);
            int px = cx - pillW / 2;
            UiShapes.shadow(graphics, px, infoY - 5, pillW, 18, 9.0F, 6.0F, MixelTheme.withAlpha(MixelTheme.SHADOW, 0.6));
            UiRenderer.pill(graphics, px, infoY - 5, pillW, 18, MixelTheme.withAlpha(MixelTheme.SURFACE, 0.97));
            UiShapes.circle(graphics, px + 9, infoY + 4, 2.2F, accent(selected));
            // The title is clipped again in case the cap shrank the pill below its natural width.
            graphics.text(font, UiRenderer.clip(font, title, pillW - 26), px + 16, infoY, MixelTheme.TEXT, false);
            if (!shownDesc.isEmpty()) {
                // The description starts after the accent dot and the title.
                graphics.text(font, shownDesc, px + 30 + titleW, infoY, MixelTheme.MUTED, false);
            }
        }
        String hint = "Release or click · Select     Esc · Cancel";
        // The hint line is drawn only when it fits above the bottom edge.
        if (infoY + 28 <= height) {
            UiRenderer.small(graphics, font, hint, cx - UiRenderer.smallWidth(font, hint) / 2,
                    infoY + 20, MixelTheme.withAlpha(MixelTheme.MUTED, 0.8));
        }
    }

    /** Accent color cycling through four theme colors by slice index. */
    private static int accent(int index) {
        // Index 5, for example, gives 5 % 4 = 1, which is GOLD.
        switch (index % 4) {
            case 0:
                return MixelTheme.CYAN;
            case 1:
                return MixelTheme.GOLD;
            case 2:
                return MixelTheme.GREEN;
            default:
                return MixelTheme.VIOLET;
        }
    }
}
