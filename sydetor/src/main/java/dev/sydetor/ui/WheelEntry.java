/*
 * Immutable description of one radial-menu entry. The shorter constructors fill in an empty child
 * list and an empty description.
 */
package dev.sydetor.ui;

import java.util.List;

/**
 * One wedge of the radial selector, with an optional submenu in {@code children} and an optional
 * {@code description} text.
 */
public record WheelEntry(String id, String title, String icon, Runnable action, List<WheelEntry> children,
                         String description) {
    /** Convenience constructor for entries without submenus and without a detail text. */
    public WheelEntry(String id, String title, String icon, Runnable action) {
        this(id, title, icon, action, List.of(), "");
    }

    /** Convenience constructor for entries without submenus. */
    public WheelEntry(String id, String title, String icon, String description, Runnable action) {
        // Here the description comes before the action, which is the reverse of the canonical
        // order.
        this(id, title, icon, action, List.of(), description);
    }

    /** Convenience constructor for entries with a submenu and without a detail text. */
    public WheelEntry(String id, String title, String icon, Runnable action, List<WheelEntry> children) {
        this(id, title, icon, action, children, "");
    }
}
