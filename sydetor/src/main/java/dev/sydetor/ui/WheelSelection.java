/*
 * Maps a pointer offset from the wheel centre to a slice index. Slices run clockwise from the top,
 * as WheelScreen draws them (x uses sin, y uses -cos). Inside the deadzone nothing is selected; near
 * the edge of the previously hovered slice that slice is kept, so the highlight doesn't flicker.
 */
package dev.sydetor.ui;

public final class WheelSelection {
	/** Angle in radians by which the previous slice reaches past its own edges. */
	private static final double HYSTERESIS = 0.06;

	private WheelSelection() {
	}

	public static int sector(double dx, double dy, int count, int previous, double deadzone) {
		if (count <= 0 || dx * dx + dy * dy < deadzone * deadzone) return -1;
		double full = Math.PI * 2.0;
		double angle = Math.atan2(dx, -dy);
		if (angle < 0) angle += full;
		double segment = full / count;
		int index = Math.min(count - 1, (int) (angle / segment));
		if (previous >= 0 && previous < count && previous != index) {
			double centre = (previous + 0.5) * segment;
			double distance = Math.abs(Math.IEEEremainder(angle - centre, full));
			if (distance <= segment / 2.0 + HYSTERESIS) return previous;
		}
		return index;
	}
}
