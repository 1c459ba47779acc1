package dev.sydetor.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WheelSelectionTest {
    /** Pointer 50 px from the centre at the angle, clockwise from the top (screen y grows downwards). */
    private static int at(double angle, int previous) {
        return WheelSelection.sector(50 * Math.sin(angle), -50 * Math.cos(angle), 4, previous, 14);
    }

    @Test
    void slicesRunClockwiseFromTheTopWithADeadzoneAndHysteresis() {
        assertEquals(0, WheelSelection.sector(20, -20, 4, -1, 14), "up-right");
        assertEquals(1, WheelSelection.sector(20, 20, 4, -1, 14), "down-right");
        assertEquals(2, WheelSelection.sector(-20, 20, 4, -1, 14), "down-left");
        assertEquals(3, WheelSelection.sector(-20, -20, 4, -1, 14), "up-left");
        assertEquals(0, WheelSelection.sector(0, -50, 4, -1, 14), "slice 0 starts at the top");
        assertEquals(-1, WheelSelection.sector(0, -10, 4, 2, 14), "inside the deadzone");
        assertEquals(-1, WheelSelection.sector(20, 20, 0, -1, 14), "no entries");
        assertEquals(0, WheelSelection.sector(-30, 30, 1, -1, 14), "one entry fills the ring");

        double edge = Math.PI / 2;
        assertEquals(1, at(edge + 0.03, -1));
        assertEquals(0, at(edge + 0.03, 0), "just past the edge the previous slice is kept");
        assertEquals(1, at(edge + 0.1, 0));
        assertEquals(0, at(2 * Math.PI - 0.03, 0), "also across the top");
        assertEquals(3, at(2 * Math.PI - 0.03, 7), "an out-of-range previous is ignored");
    }
}
