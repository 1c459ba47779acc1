/*
 * A slider that keeps vanilla's normalized 0..1 position in value and maps it onto a stepped
 * min..max range for display and callbacks. applyValue fires onChange on every position change and
 * marks the edit dirty, and commit runs onCommit once, then clears the flag. A mouse click sets
 * dragging, which defers the commit until onRelease. Keyboard changes arrive with dragging false
 * and commit immediately.
 */
package dev.sydetor.ui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Vanilla slider mechanics (click, drag, keys) with a custom look: label and value ride one line
 * and the track sits one row below. Fires the change consumer live and the commit runnable once
 * the drag/click/key edit is done. */
public final class MixelSlider extends AbstractSliderButton {
  private final String label;
  private final double min;
  private final double max;
  private final double step;
  private final DoubleFunction<String> format;
  private final DoubleConsumer onChange;
  private final Runnable onCommit;
  private final int accent;
  private final UiAnim hover = new UiAnim();
  /**
   * True from a click on an active slider until release.
   */
  private boolean dragging;
  /**
   * Lets onCommit run once per edit, and not on a release after nothing changed.
   */
  private boolean dirty;

  public MixelSlider(
      int x, int y, int w, int h, String label, double min, double max, double step,
      double current, DoubleFunction<String> format, int accent,
      DoubleConsumer onChange, Runnable onCommit) {
    // The starting value is normalized before vanilla stores it.
    super(x, y, w, h, Component.literal(label), normalize(current, min, max));
    this.label = label;
    this.min = min;
    this.max = max;
    this.step = step;
    this.format = format;
    this.accent = accent;
    this.onChange = onChange;
    this.onCommit = onCommit;
    updateMessage();
  }

  private static double normalize(double value, double min, double max) {
    // An empty or inverted range pins to 0 and avoids dividing by zero. With min 0 and max 10,
    // current 15 clamps to 1.0.
    return max <= min ? 0d : Math.clamp((value - min) / (max - min), 0d, 1d);
  }

  public double current() {
    double raw = min + value * (max - min);
    // Example: min 0, max 1, step 0.25, value 0.6 gives raw 0.6, round(2.4) = 2, result 0.5. The
    // clamp keeps a rounded value inside the range when the range isn't a multiple of step. A step
    // of 0 or less means continuous.
    return step > 0d ? Math.clamp(Math.round(raw / step) * step, min, max) : raw;
  }

  @Override
  protected void updateMessage() {
    setMessage(Component.literal(label + ": " + format.apply(current())));
  }

  @Override
  protected void applyValue() {
    onChange.accept(current());
    dirty = true;
    if (!dragging) commit(); // keyboard steps count as a finished edit immediately
  }

  private void commit() {
    if (dirty) {
      dirty = false;
      onCommit.run();
    }
  }

  @Override
  public void onClick(MouseButtonEvent event, boolean doubleClick) {
    // An inactive slider never enters the dragging state.
    dragging = active;
    super.onClick(event, doubleClick);
  }

  @Override
  public void onRelease(MouseButtonEvent event) {
    // Dragging is cleared before commit, so one onCommit covers the whole drag.
    super.onRelease(event);
    dragging = false;
    commit();
  }

  @Override
  public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    Font font = Minecraft.getInstance().font;
    int x = getX();
    int y = getY();
    int w = getWidth();
    int h = getHeight();
    float hot = hover.update(active && (isHovered() || isFocused()), MixelTheme.ANIM_FAST);
    if (hot > 0f) UiShapes.rect(g, x - 2, y - 1, w + 4, h + 2, 5f,
        MixelTheme.withAlpha(MixelTheme.WASH, hot));
    String value = format.apply(current());
    // The label is clipped to leave room for the right-aligned value plus 8px, so the value always
    // fits on the shared line.
    g.text(font, UiRenderer.clip(font, label, w - font.width(value) - 8), x + 4, y + 1,
        active ? MixelTheme.TEXT_BODY : MixelTheme.TEXT_DIM, false);
    g.text(font, value, x + w - 4 - font.width(value), y + 1,
        active ? MixelTheme.mix(accent, MixelTheme.TEXT, 0.4) : MixelTheme.TEXT_DIM, false);
    // Re-normalized from the stepped value, so the thumb snaps to steps instead of following the
    // raw drag.
    float t = (float) normalize(current(), min, max);
    // The track sits 10px below the top and fills the remaining height.
    UiRenderer.slider(g, x, y + 10, w, h - 10, t, hot, active, accent);
    // As with buttons, the focus outline shows only when the mouse is not over the slider.
    if (isFocused() && !isHovered()) {
      UiRenderer.outline(g, x - 2, y - 1, w + 4, h + 2, 5f, MixelTheme.withAlpha(accent, 0.6));
    }
    handleCursor(g);
  }
}
