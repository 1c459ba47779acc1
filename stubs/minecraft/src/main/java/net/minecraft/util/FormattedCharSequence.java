/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.util;

import net.minecraft.network.chat.Component;

/** A line of already styled text, kept as the component it came from. */
public record FormattedCharSequence(Component component) {
    public static final FormattedCharSequence EMPTY = forward("");
    public static FormattedCharSequence of(Component c) { return new FormattedCharSequence(c); }
    public static FormattedCharSequence forward(String text) { return new FormattedCharSequence(Component.literal(text)); }
    public String getString() { return component.getString(); }
}
