/*
 * Tests WheelSelection.sector, which turns a pointer offset into a slice index. Slices run
 * clockwise from the top, with a deadzone and hysteresis toward the previous slice. It also tests
 * UiShapes.sector, which draws a wedge as a masked texture blit; the second test measures the
 * mask's opaque pixels to check the gap left at the wedge's edge.
 */
package dev.sydetor.ui;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.junit.jupiter.api.Test;

class WheelSelectionTest {
    /** Pointer 50 px from the centre at the angle, clockwise from the top (screen y grows downwards). */
    private static int at(double angle, int previous) {
        // Offsets come from the angle, then 4 slices, the previous slice, and a deadzone radius of
        // 14.
        return WheelSelection.sector(50 * Math.sin(angle), -50 * Math.cos(angle), 4, previous, 14);
    }

    @Test
    void slicesRunClockwiseFromTheTopWithADeadzoneAndHysteresis() {
        assertEquals(0, WheelSelection.sector(20, -20, 4, -1, 14), "up-right");
        assertEquals(1, WheelSelection.sector(20, 20, 4, -1, 14), "down-right");
        assertEquals(2, WheelSelection.sector(-20, 20, 4, -1, 14), "down-left");
        assertEquals(3, WheelSelection.sector(-20, -20, 4, -1, 14), "up-left");
        assertEquals(0, WheelSelection.sector(0, -50, 4, -1, 14), "slice 0 starts at the top");
        // The offset has length 10, under the 14 deadzone, so even a previous selection gives -1.
        assertEquals(-1, WheelSelection.sector(0, -10, 4, 2, 14), "inside the deadzone");
        assertEquals(-1, WheelSelection.sector(20, 20, 0, -1, 14), "no entries");
        assertEquals(0, WheelSelection.sector(-30, 30, 1, -1, 14), "one entry fills the ring");

        // With four slices the boundary between slices 0 and 1 is a quarter turn clockwise from
        // the top.
        double edge = Math.PI / 2;
        assertEquals(1, at(edge + 0.03, -1));
        // 0.03 rad past the edge is within the hysteresis margin, so previous slice 0 holds; at
        // 0.1 rad it is dropped.
        assertEquals(0, at(edge + 0.03, 0), "just past the edge the previous slice is kept");
        assertEquals(1, at(edge + 0.1, 0));
        assertEquals(0, at(2 * Math.PI - 0.03, 0), "also across the top");
        // Previous 7 is outside 0 to 3, so hysteresis is skipped and the raw slice 3 wins.
        assertEquals(3, at(2 * Math.PI - 0.03, 7), "an out-of-range previous is ignored");
    }

    @Test
    void neighbouringWedgesAreTheRequestedGapApart() {
        // GUI scale 2: outer 20 and gap 2 are 40 and 4 physical pixels, so each side of a quarter wedge gives up 2.
        var frame = new GuiGraphicsExtractor(427, 240);
        UiShapes.sector(frame, 100, 100, 10, 20, 4, 2, 0, 1, 0xFFFFFFFF);
        var blit = (GuiGraphicsExtractor.Blit) frame.ops.getFirst();
        var mask = ((DynamicTexture) Minecraft.getInstance().getTextureManager().textures.get(blit.texture())).getPixels();
        double centre = mask.getWidth() / 2.0, nearest = Double.MAX_VALUE;
        for (int y = 0; y < mask.getHeight(); y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                double dx = x + 0.5 - centre, dy = y + 0.5 - centre, dist = Math.hypot(dx, dy);
                // Distance inside the wedge's right edge, the line from the centre up and right at 45°.
                if ((mask.getPixel(x, y) >>> 24) >= 128 && dx > 0 && dist > 24 && dist < 36) {
                    // -(dx + dy) / √2 is the signed distance from the 45° line; its minimum is how
                    // far the wedge stays back from that edge.
                    nearest = Math.min(nearest, -(dx + dy) / Math.sqrt(2));
                }
            }
        }
        // Two physical pixels per side make the four-pixel gap; 0.5 allows for pixel-centre
        // sampling.
        assertEquals(2.0, nearest, 0.5);
    }
}
