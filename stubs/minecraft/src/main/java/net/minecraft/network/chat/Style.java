/* Stand-in for the host (Minecraft client / Fabric): only the members the mod calls. */
package net.minecraft.network.chat;

public record Style(Integer color, boolean bold, boolean italic, boolean underlined, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, false, false, false, null);
    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, bold, italic, underlined, clickEvent); }
    public Style withBold(boolean b) { return new Style(color, b, italic, underlined, clickEvent); }
    public Style withItalic(boolean b) { return new Style(color, bold, b, underlined, clickEvent); }
    public Style withUnderlined(boolean b) { return new Style(color, bold, italic, b, clickEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, e); }
    public Integer getColor() { return color; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public boolean isEmpty() { return equals(EMPTY); }
    /** Own values win; unset ones come from the parent. */
    public Style applyTo(Style parent) {
        // Flags are OR-ed, so a child's false never clears a parent's true; in the game an
        // explicit false overrides the parent.
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
                underlined || parent.underlined, clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
