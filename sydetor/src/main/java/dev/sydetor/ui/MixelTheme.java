/*
 * ARGB color tokens and layout constants held in static fields that components read each time they
 * draw, plus helpers for blending and alpha scaling. The non-final colors start at built-in
 * defaults and are overwritten by apply from a MenuColorsConfig; final fields never change. Code
 * that reads the fields directly sees a new scheme on its next draw. A value already copied
 * elsewhere, such as a built button's accent, keeps its old color.
 */
package dev.sydetor.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared color tokens for every component. Colors are mutable because they follow the menu color
 * settings at runtime (see {@link #apply}).
 */
public final class MixelTheme {
  // Accents follow the menu color settings at runtime; these initial values are the defaults.
  public static int GOLD = 0xffffd44a;
  public static int CYAN = 0xff5fe3ef;
  public static int GREEN = 0xff8be475;
  public static int VIOLET = 0xffd28af2;
  public static int TEXT = 0xfff2f5f1;
  public static final int MUTED = 0xffa9b6bb;

  /**
   * Slightly translucent (alpha 0xf4); apply keeps this alpha for custom panel colors.
   */
  public static int PANEL = 0xf40e1522;
  public static int ROW = 0xff202a37;

  // Material layers behind shared shells and card states.
  public static int SURFACE = 0xe80d131f;
  public static int SURFACE_INSET = 0x8c060a12;
  public static int ROW_REST = 0xa6202a37;
  public static int ROW_HOVER = 0xd02a3647;
  /** A deliberately denser state for the moment between press and release. */
  public static int ROW_PRESSED = 0xd0182130;

  public static final int SHADOW = 0x78000000;

  /** Screen dim above a blurred world. */
  public static final int CANVAS_DIM = 0x28060a12;

  // Guide layers use fixed colors, never the user accent colors.
  public static final int GRID = 0x09ffffff;
  public static final int GRID_ACTIVE = 0x16ffffff;
  public static final int GUIDE_FAINT = 0x14ffffff;
  public static final int OUTLINE_FAINT = 0x26ffffff;

  // Radius scale shared by surfaces and their clips.
  public static final float RADIUS_S = 3f;
  public static final float RADIUS = 5f;
  public static final float RADIUS_L = 8f;
  public static int BORDER = 0x17f2f5f1;
  public static int BORDER_STRONG = 0x2ef2f5f1;
  public static int DIVIDER = 0x10f2f5f1;
  public static int WASH = 0x0ff2f5f1;
  public static int TEXT_DIM = 0xff6f7c88;
  public static int TEXT_BODY = 0xffd6e0e6;
  public static int ON_ACCENT = 0xff0a0f18;

  public static final int SUCCESS = 0xff7edb8f;
  public static final int WARNING = 0xffffb45c;
  public static final int ERROR = 0xffff7a7a;
  public static final int NEUTRAL = 0xff9aa7b2;
  public static final int BACKDROP = 0x9a05080f;

  // Uniform rhythm. Every widget snaps to these instead of per-screen one-off pixels.
  public static final int BUTTON_HEIGHT = 20;
  public static final int BADGE_HEIGHT = 12;
  public static final int LINE_HEIGHT = 11;
  public static final int ANIM_FAST = 90;
  public static final int ANIM_MEDIUM = 160;

  private MixelTheme() {}

  /** Validates the menu color settings and derives every mutable color token from them. */
  public static void apply(MenuColorsConfig colors) {
    // Validation runs before any field is read; config colors are treated as 0xRRGGBB and given
    // alpha by OR.
    colors.validate();
    GOLD = 0xff000000 | colors.gold;
    CYAN = 0xff000000 | colors.cyan;
    GREEN = 0xff000000 | colors.green;
    VIOLET = 0xff000000 | colors.violet;
    TEXT = 0xff000000 | colors.text;
    PANEL = 0xf4000000 | colors.panel; // always translucent over the blur
    ROW = 0xff000000 | colors.row;
    // mix blends alpha too, so its result is masked to RGB before the fixed 0xe8 alpha is applied.
    // The same pattern is used for the other derived layers.
    SURFACE = 0xe8000000 | (mix(colors.panel, 0x000000, 0.08) & 0x00ffffff);
    SURFACE_INSET = 0x8c000000 | (mix(colors.panel, 0x000000, 0.55) & 0x00ffffff);
    ROW_REST = 0xa6000000 | colors.row;
    ROW_HOVER = 0xd0000000 | (mix(colors.row, colors.text, 0.08) & 0x00ffffff);
    ROW_PRESSED = 0xd0000000 | (mix(colors.row, colors.panel, 0.45) & 0x00ffffff);
    BORDER = 0x17000000 | colors.text;
    BORDER_STRONG = 0x2e000000 | colors.text;
    DIVIDER = 0x10000000 | colors.text;
    WASH = 0x0f000000 | colors.text;
    // Functional text tones follow the active scheme instead of fixed gray values, keeping the
    // muted-versus-body hierarchy in every theme.
    TEXT_DIM = opaque(mix(colors.text, colors.panel, 0.52));
    // Blends 25% toward the fixed gray that MUTED also uses.
    TEXT_BODY = opaque(mix(colors.text, 0xa9b6bb, 0.25));
    // Ink for primary controls: a darkened panel color.
    ON_ACCENT = opaque(mix(colors.panel, 0x000000, 0.3));
  }

  public static void backdrop(GuiGraphicsExtractor graphics, int width, int height) {
    backdrop(graphics, width, height, 1f);
  }

  /** Blurred world under one dark scrim. */
  public static void backdrop(GuiGraphicsExtractor graphics, int width, int height, float alpha) {
    UiRenderer.blur(graphics);
    // The alpha argument scales BACKDROP's own 0x9a alpha rather than replacing it.
    graphics.fill(0, 0, width, height, withAlpha(BACKDROP, alpha));
  }

  public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int accent) {
    UiRenderer.panel(graphics, x, y, width, height, accent);
  }

  /** Linear blend `t` (0..1) between two ARGB colors, per channel. `t` is clamped. */
  public static int mix(int a, int b, double t) {
    // Example: mix(0xff000000, 0xffffffff, 0.5) gives each color channel round(127.5) = 128, so
    // the result is 0xff808080.
    t = Math.clamp(t, 0d, 1d);
    int r = (int) Math.round(((a >> 16) & 0xff) * (1d - t) + ((b >> 16) & 0xff) * t);
    int gr = (int) Math.round(((a >> 8) & 0xff) * (1d - t) + ((b >> 8) & 0xff) * t);
    int bl = (int) Math.round((a & 0xff) * (1d - t) + (b & 0xff) * t);
    int alpha = (int) Math.round(((a >>> 24) & 0xff) * (1d - t) + ((b >>> 24) & 0xff) * t);
    return (alpha << 24) | (r << 16) | (gr << 8) | bl;
  }

  /** ARGB with full opacity when the caller only provides 0xRRGGBB. */
  public static int opaque(int rgb) {
    return 0xff000000 | (rgb & 0x00ffffff);
  }

  /** Scales an ARGB color's alpha by `alpha` (clamped to 0..1), keeping its RGB. */
  public static int withAlpha(int argb, double alpha) {
    int base = (argb >>> 24) & 0xff;
    // Example: withAlpha(0x9a05080f, 0.5) turns base 154 into 77 (0x4d), giving 0x4d05080f.
    return (int) Math.round(base * Math.clamp(alpha, 0d, 1d)) << 24 | (argb & 0x00ffffff);
  }

  /** The color made opaque, then given an alpha of `amount` (clamped to 0..1) times 0.9. */
  public static int tint(int color, double amount) {
    // At amount 1 the alpha becomes round(255 × 0.9) = 230 (0xe6); at 0 it is fully transparent.
    return withAlpha(opaque(color), Math.clamp(amount, 0d, 1d) * 0.9d);
  }
}
