/*
 * A Minecraft button whose Builder gathers geometry, accent, style and content options; the
 * private constructor then resolves the icon and layout once, so drawing needs no string building.
 * Each frame, extractContents takes one of three paths. It draws a custom Content over a card, or
 * the centered UiRenderer.button control, or a left-aligned row with an optional animated switch
 * or right-aligned value before an icon and a clipped label. The hover fade is per instance.
 * Switch knobs live in a static map keyed by label text and are shared by every button with that
 * label.
 */
package dev.sydetor.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Canonical button. All chrome comes from UiRenderer and motion from UiAnim. Variants are
 * content slots on the same shell, configured through the builder. */
public final class MixelButton extends Button {
  /** Toggle-knob motion keyed by widget label, so knob state survives when widgets are rebuilt. */
  private static final Map<String, UiAnim> KNOBS = new HashMap<>();

  /**
   * Eased 0..1 hover/focus amount, advanced once per frame in extractContents with 90 as the
   * duration argument.
   */
  private final UiAnim hover = new UiAnim();
  private final UiRenderer.ButtonStyle style;
  private final String icon; // resolved at construction: the hot path does no string building
  private final boolean iconOnly;
  private final Boolean toggle; // non-null → left-aligned row with an animated switch
  private final String value; // non-null → left-aligned with a right-aligned value
  private final boolean alignLeft;
  /**
   * When set, this replaces every other layout: extractContents paints it and returns early.
   */
  private final Content content;
  private final boolean selected;
  /**
   * Copied from the builder, which derives it from label keywords unless accent() overrides it.
   */
  private final int accent;

  private MixelButton(Builder b) {
    super(b.x, b.y, b.width, b.height, b.message, b.onPress, DEFAULT_NARRATION);
    this.accent = b.accent;
    this.selected = b.selected;
    this.style = b.style;
    // A short label made of a supported pictograph is itself the icon and is drawn icon-only.
    String caption = b.message.getString();
    // For example, a label "✓" with no explicit icon is drawn as that icon with no text, if
    // UiIcons supports it. The length limit counts UTF-16 chars, so a surrogate-pair pictograph
    // still fits.
    boolean pictograph = b.icon == null && caption.length() <= 2 && UiIcons.supports(caption);
    // An explicit empty icon opts out (null) and a non-empty one is used as given. Without either,
    // the keyword lookup runs, and it may also return null.
    this.icon =
        pictograph
            ? caption
            : b.icon != null ? (b.icon.isEmpty() ? null : b.icon) : icon(caption);
    this.iconOnly = b.iconOnly || pictograph;
    this.toggle = b.toggle;
    this.value = b.value;
    // A toggle or value forces the left-aligned row even when alignLeft() was never called.
    this.alignLeft = b.alignLeft || b.toggle != null || b.value != null;
    this.content = b.content;
    if (b.tooltip != null) setTooltip(b.tooltip);
  }

  /**
   * Accent and DANGER style are derived from the message here, so later builder calls override
   * them.
   */
  public static Builder styled(Component message, OnPress onPress) {
    return new Builder(message, onPress);
  }

  @Override
  protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    int x = getX();
    int y = getY();
    int w = getWidth();
    int h = getHeight();
    // Requiring active means a disabled button never reports hover or press.
    boolean hovered = active && isHovered();
    // Eases toward 1 while the active button is hovered or focused, otherwise toward 0.
    float hot = hover.update(active && (hovered || isFocused()), MixelTheme.ANIM_FAST);
    // Reads the global left-button state, so this is true only while the button is held with the
    // cursor over this widget.
    boolean pressed = hovered && Minecraft.getInstance().mouseHandler.isLeftPressed();
    // The focus ring is suppressed under the mouse so hover and focus never highlight twice.
    boolean focused = isFocused() && !hovered;
    Font font = Minecraft.getInstance().font;
    String text = getMessage().getString();
    if (content != null) { // custom compositions (swatch tiles) get the selected ring + custom paint
      UiRenderer.card(g, x, y, w, h, hot, selected, accent);
      if (focused) UiRenderer.outline(g, x - 1, y - 1, w + 2, h + 2, 6f, MixelTheme.withAlpha(accent, 0.7));
      content.draw(g, x, y, w, h, hot, active);
      return;
    }
    if (!alignLeft) {
      // The canonical control — backdrop, adaptive ink, brief press and focus ring all live there.
      UiRenderer.button(
          g, font, x, y, w, h, iconOnly ? "" : text, icon, hot, pressed, focused,
          active, selected, accent, style);
      return;
    }
    // Row layouts draw SECONDARY as GHOST; every other style passes through unchanged.
    UiRenderer.buttonFace(g, x, y, w, h, hot, pressed, focused, active, selected, accent,
        style == UiRenderer.ButtonStyle.SECONDARY ? UiRenderer.ButtonStyle.GHOST : style);
    // Centers 8px-tall text: with h = 20, ty = y + 6.
    int ty = y + (h - 8) / 2;
    int textCol = !active ? MixelTheme.TEXT_DIM : MixelTheme.mix(MixelTheme.TEXT_BODY, MixelTheme.TEXT, hot);
    // Running right edge of free space, starting 7px inside. Each trailing element subtracts its
    // width plus a gap, and the label is clipped to what remains.
    int right = x + w - 7;
    if (toggle != null) { // animated switch instead of a pasted "ON"/"OFF" pill
      // A knob first seen starts at the current state, so nothing animates on creation. A rebuilt
      // widget with the same label reuses the existing knob and keeps easing from where it was.
      UiAnim knob = KNOBS.computeIfAbsent(text, k -> new UiAnim(toggle ? 1f : 0f));
      float on = knob.update(toggle, MixelTheme.ANIM_MEDIUM);
      // The 20px switch is centered on an 11px height.
      UiRenderer.toggle(g, right - UiRenderer.TOGGLE_W, y + (h - UiRenderer.TOGGLE_H) / 2, on, active);
      // Reserves 26px: the switch plus a 6px gap.
      right -= UiRenderer.TOGGLE_W + 6;
    } else if (value != null) {
      // The value is clipped to half the button width, then right-aligned against the free edge.
      String v = UiRenderer.clip(font, value, w / 2);
      right -= font.width(v);
      g.text(font, v, right, ty,
          !active ? MixelTheme.TEXT_DIM : selected ? MixelTheme.mix(accent, MixelTheme.TEXT, 0.3) : MixelTheme.MUTED, false);
      right -= 6;
    }
    // The label starts 8px in; an icon pushes it right by the width UiRenderer.icon returns plus
    // 6.
    int labelX = x + 8;
    if (icon != null) labelX += UiRenderer.icon(g, font, icon, labelX, ty,
        active ? accent : MixelTheme.TEXT_DIM) + 6;
    g.text(font, UiRenderer.clip(font, text, right - labelX), labelX, ty,
        selected && active ? MixelTheme.TEXT : textCol, false);
  }

  /**
   * Maps keywords in a label to a pictograph icon. Labels without a matching keyword get no icon
   * and simply show their text.
   */
  private static String icon(String label) {
    // Checks run in order and the first substring match wins. So "Save layout" gets "▦", because
    // layout is tested before save, and "Address" gets "+" because it contains "add".
    String t = label.toLowerCase(Locale.ROOT);
    if (t.contains("verify") || t.contains("confirm")) return "✓";
    if (t.contains("special")) return "✦";
    if (t.contains("deal")) return "◆";
    if (t.contains("market") || t.contains("auction")) return "◇";
    if (t.contains("browse") || t.contains("inspect") || t.contains("search")) return "⌕";
    if (t.contains("color") || t.contains("style")) return "✿";
    if (t.contains("layout") || t.contains("preset") || t.contains("hud")) return "▦";
    if (t.contains("chat") || t.contains("msg")) return "✎";
    if (t.contains("web") || t.contains("link") || t.contains("dashboard")) return "↗";
    if (t.contains("copy") || t.contains("kopieren")) return "▣";
    if (t.contains("save") || t.contains("export")) return "↓";
    if (t.contains("load") || t.contains("import")) return "↑";
    if (t.contains("remove") || t.contains("discard")) return "×";
    if (t.contains("add")) return "+";
    return null;
  }

  /** The fragment a custom-painted button contributes; the card is already drawn beneath it. */
  @FunctionalInterface
  public interface Content {
    /**
     * Receives the button bounds, the current hover amount and whether the button is active.
     */
    void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, float hot, boolean active);
  }

  /**
   * Mutable option holder with defaults: 150x20 at 0,0 and SECONDARY style.
   */
  public static final class Builder {
    private final Component message;
    private final OnPress onPress;
    private int x;
    private int y;
    private int width = 150;
    private int height = MixelTheme.BUTTON_HEIGHT;
    private int accent;
    private boolean selected;
    private UiRenderer.ButtonStyle style = UiRenderer.ButtonStyle.SECONDARY;
    private String icon;
    private boolean iconOnly;
    private Boolean toggle;
    private String value;
    private boolean alignLeft;
    private Content content;
    private Tooltip tooltip;

    private Builder(Component message, OnPress onPress) {
      this.message = message;
      this.onPress = onPress;
      String label = message.getString().toLowerCase(Locale.ROOT);
      // Gold keywords are tested first, so "Confirm save" becomes GOLD, not GREEN. Anything
      // unmatched gets CYAN. The theme value is read once here as an int.
      this.accent =
          label.contains("verify") || label.contains("deal") || label.contains("confirm")
                  ? MixelTheme.GOLD
                  : label.contains("special") || label.contains("color")
                      ? MixelTheme.VIOLET
                      : label.contains("done") || label.contains("save") || label.contains("export")
                          ? MixelTheme.GREEN
                          : MixelTheme.CYAN;
      // DANGER needs the label to start with the keyword, while icon lookup matches anywhere.
      if (label.startsWith("remove") || label.startsWith("discard")) this.style = UiRenderer.ButtonStyle.DANGER;
    }

    public Builder bounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      return this;
    }

    public Builder tooltip(Tooltip tooltip) {
      this.tooltip = tooltip;
      return this;
    }

    public Builder tooltip(String text) {
      this.tooltip = UiRenderer.tooltip(text);
      return this;
    }

    public Builder accent(int accent) {
      this.accent = accent;
      return this;
    }

    public Builder selected(boolean selected) {
      this.selected = selected;
      return this;
    }

    public Builder style(UiRenderer.ButtonStyle style) {
      this.style = style;
      return this;
    }

    public Builder tab() {
      return style(UiRenderer.ButtonStyle.TAB);
    }

    public Builder primary() {
      return style(UiRenderer.ButtonStyle.PRIMARY);
    }

    public Builder ghost() {
      return style(UiRenderer.ButtonStyle.GHOST);
    }

    public Builder danger() {
      return style(UiRenderer.ButtonStyle.DANGER);
    }

    /**
     * Passing "" suppresses the keyword icon entirely.
     */
    public Builder icon(String icon) {
      this.icon = icon;
      return this;
    }

    /**
     * The state is fixed per build; the shared knob animates toward it when the button is rebuilt
     * with a new state.
     */
    public Builder toggle(boolean on) {
      this.toggle = on;
      return this;
    }

    public Builder value(String value) {
      this.value = value;
      return this;
    }

    public Builder alignLeft() {
      this.alignLeft = true;
      return this;
    }

    /**
     * Sets both the icon and icon-only drawing, so the label text is not drawn.
     */
    public Builder iconOnly(String icon) {
      this.icon = icon;
      this.iconOnly = true;
      return this;
    }

    public Builder content(Content content) {
      this.content = content;
      return this;
    }

    public MixelButton build() {
      return new MixelButton(this);
    }
  }
}
