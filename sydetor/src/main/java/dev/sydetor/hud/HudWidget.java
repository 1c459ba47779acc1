/*
 * HudWidget holds the stored layout, look and behavior settings of one HUD element. Position is
 * kept as fractions of the free screen space. screenX/screenY turn those fractions into pixels,
 * and moveTo and resizeKeeping turn pixels back into fractions. Each color slot pairs a stored RGB
 * with a custom flag, and color() chooses between that RGB and a theme value. validate() repairs
 * loaded or reset data, and the reset methods copy fields from a defaults widget before calling it
 * again.
 */
package dev.sydetor.hud;

public final class HudWidget {
	public static final int MAX_WIDTH = 600;
	public static final int MAX_HEIGHT = 400;
	public static final double MIN_SCALE = 0.5;
	public static final double MAX_SCALE = 2.5;

	// Default colors of widgets saved before the color model existed; migrateColors()
	// treats any other stored value as a custom color.
	static final int LEGACY_TEXT = 0xFFFFFF;
	static final int LEGACY_ACCENT = 0x5FE3EF;
	static final int LEGACY_BACKGROUND = 0x0E1522;
	static final int LEGACY_BORDER = 0x4C5E73;
	/**
	 * The no-arg constructor leaves colorModel at 0, so the first validate() on such an instance
	 * runs migrateColors; the full constructor marks the widget as already on this model.
	 */
	static final int COLOR_MODEL = 1;

	public enum Align { LEFT, CENTER, RIGHT }

	public enum VAlign { TOP, CENTER, BOTTOM }

	public enum AccentSide { LEFT, RIGHT, TOP, BOTTOM }

	public enum ColorSlot { ACCENT, BACKGROUND, TEXT, SECONDARY, BORDER }

	public String id;
	public HudWidgetType type;
	/**
	 * x and y run from 0 to 1 across the space left once the rendered size is subtracted: 0 puts
	 * the widget at the left or top edge, 1 at the right or bottom edge.
	 */
	public double x;
	public double y;
	/**
	 * width and height are unscaled; renderedWidth and renderedHeight apply scale.
	 */
	public int width;
	public int height;
	public double scale = 1.0;
	public boolean visible = true;
	public boolean locked;
	public double opacity = 1.0;
	public double backgroundOpacity = 0.72;
	public int zIndex;

	// Appearance.
	public int textColor = 0xFFFFFF;
	public int accentColor = 0x5FE3EF;
	public int backgroundColor = 0x0E1522;
	public int borderColor = 0x4C5E73;
	public boolean background = true;
	public boolean border;
	public boolean shadow = true;
	public int padding = 7;
	public Align align = Align.LEFT;
	public int messageLimit = 7;
	public int fadeSeconds = 16;

	// Extended appearance.
	public double textOpacity = 1.0;
	public double borderOpacity = 1.0;
	public double cornerRadius = 6.0;
	public boolean showAccent = true;
	public AccentSide accentSide = AccentSide.LEFT;
	public boolean surfaceShadow = true;
	public VAlign verticalAlign = VAlign.CENTER;
	public boolean showLabel = true;

	// Extended behavior.
	public boolean compact;
	public double textScale = 1.0;
	public int lineSpacing = 2;
	public boolean showScrollbar;
	// Ranges from 0 to 2.
	public int detailLevel = 2;

	// Colors without their custom flag set inherit the theme.
	public int secondaryTextColor = 0xA9B6BB;
	public boolean customAccent;
	public boolean customBackground;
	public boolean customText;
	public boolean customSecondary;
	public boolean customBorder;
	public int colorModel;

	public HudWidget() {
	}

	public HudWidget(String id, HudWidgetType type, double x, double y, int width, int height, int zIndex) {
		this.id = id;
		this.type = type;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.zIndex = zIndex;
		this.colorModel = COLOR_MODEL;
	}

	/**
	 * Copies every field into a new instance; appearance fields go through copyAppearance and the
	 * rest are set one by one below.
	 */
	public HudWidget copy() {
		HudWidget copy = new HudWidget(this.id, this.type, this.x, this.y, this.width, this.height, this.zIndex);
		copy.copyAppearance(this);
		copy.scale = this.scale;
		copy.visible = this.visible;
		copy.locked = this.locked;
		copy.messageLimit = this.messageLimit;
		copy.fadeSeconds = this.fadeSeconds;
		copy.textScale = this.textScale;
		copy.lineSpacing = this.lineSpacing;
		copy.showScrollbar = this.showScrollbar;
		copy.showLabel = this.showLabel;
		copy.compact = this.compact;
		copy.detailLevel = this.detailLevel;
		// Set after construction because the constructor forces the current model; an unmigrated
		// source must stay unmigrated so validate() still migrates the copy.
		copy.colorModel = this.colorModel;
		return copy;
	}

	/**
	 * Copies only the look, not position, size, visibility or behavior fields such as compact,
	 * textScale or showLabel, which resetAppearance therefore leaves alone.
	 */
	private void copyAppearance(HudWidget from) {
		opacity = from.opacity;
		backgroundOpacity = from.backgroundOpacity;
		textOpacity = from.textOpacity;
		borderOpacity = from.borderOpacity;
		cornerRadius = from.cornerRadius;
		textColor = from.textColor;
		accentColor = from.accentColor;
		backgroundColor = from.backgroundColor;
		borderColor = from.borderColor;
		secondaryTextColor = from.secondaryTextColor;
		customAccent = from.customAccent;
		customBackground = from.customBackground;
		customText = from.customText;
		customSecondary = from.customSecondary;
		customBorder = from.customBorder;
		background = from.background;
		border = from.border;
		shadow = from.shadow;
		surfaceShadow = from.surfaceShadow;
		showAccent = from.showAccent;
		accentSide = from.accentSide;
		padding = from.padding;
		align = from.align;
		verticalAlign = from.verticalAlign;
	}

	// Fills missing identity fields, migrates old colors and clamps every value into a safe range.
	public void validate() {
		if (this.type == null) this.type = HudWidgetType.MARKET_DEAL;
		if (this.id == null || this.id.isBlank()) this.id = this.type.name().toLowerCase();
		// Sets colorModel, so it runs at most once per widget. For example, a stored textColor of
		// 0xFFFFFF leaves customText false and the theme is used, while 0xFF0000 becomes custom.
		if (this.colorModel < 1) migrateColors();
		// NaN or infinite positions fall back to 0, the left or top edge.
		this.x = Math.clamp(Double.isFinite(this.x) ? this.x : 0, 0.0, 1.0);
		this.y = Math.clamp(Double.isFinite(this.y) ? this.y : 0, 0.0, 1.0);
		this.scale = Math.clamp(Double.isFinite(this.scale) ? this.scale : 1.0, MIN_SCALE, MAX_SCALE);
		this.opacity = unit(this.opacity, 1.0);
		this.backgroundOpacity = unit(this.backgroundOpacity, 0.72);
		this.textOpacity = unit(this.textOpacity, 1.0);
		this.borderOpacity = unit(this.borderOpacity, 1.0);
		this.cornerRadius = Math.clamp(Double.isFinite(this.cornerRadius) ? this.cornerRadius : 6.0, 0.0, 16.0);
		this.padding = Math.clamp(this.padding, 0, 20);
		this.messageLimit = Math.clamp(this.messageLimit, 1, 30);
		this.fadeSeconds = Math.clamp(this.fadeSeconds, 0, 120);
		this.textScale = Math.clamp(Double.isFinite(this.textScale) ? this.textScale : 1.0, 0.5, 2.0);
		this.lineSpacing = Math.clamp(this.lineSpacing, 0, 8);
		this.detailLevel = Math.clamp(this.detailLevel, 0, 2);
		if (this.align == null) this.align = Align.LEFT;
		if (this.verticalAlign == null) this.verticalAlign = VAlign.CENTER;
		if (this.accentSide == null) this.accentSide = AccentSide.LEFT;
		// Drops the alpha byte so only RGB is stored; transparency comes from the opacity fields.
		this.textColor &= 0x00FFFFFF;
		this.accentColor &= 0x00FFFFFF;
		this.backgroundColor &= 0x00FFFFFF;
		this.borderColor &= 0x00FFFFFF;
		this.secondaryTextColor &= 0x00FFFFFF;
		// Runs last because minWidth and minHeight read padding, compact, lineSpacing, textScale
		// and detailLevel, which are clamped above; both minimums are capped at the maximums, so
		// Math.clamp never gets a lower bound above its upper bound.
		this.width = Math.clamp(this.width, minWidth(), MAX_WIDTH);
		this.height = Math.clamp(this.height, minHeight(), MAX_HEIGHT);
	}

	/**
	 * Non-finite values become the fallback, then the result is clamped into 0..1.
	 */
	private static double unit(double value, double fallback) {
		return Math.clamp(Double.isFinite(value) ? value : fallback, 0.0, 1.0);
	}

	private void migrateColors() {
		this.customText = (this.textColor & 0x00FFFFFF) != LEGACY_TEXT;
		this.customAccent = (this.accentColor & 0x00FFFFFF) != LEGACY_ACCENT;
		this.customBackground = (this.backgroundColor & 0x00FFFFFF) != LEGACY_BACKGROUND;
		this.customBorder = (this.borderColor & 0x00FFFFFF) != LEGACY_BORDER;
		// The secondary color always inherits the theme after migration.
		this.customSecondary = false;
		this.colorModel = COLOR_MODEL;
	}

	public boolean custom(ColorSlot slot) {
		return switch (slot) {
			case ACCENT -> customAccent;
			case BACKGROUND -> customBackground;
			case TEXT -> customText;
			case SECONDARY -> customSecondary;
			case BORDER -> customBorder;
		};
	}

	public int storedColor(ColorSlot slot) {
		return switch (slot) {
			case ACCENT -> accentColor;
			case BACKGROUND -> backgroundColor;
			case TEXT -> textColor;
			case SECONDARY -> secondaryTextColor;
			case BORDER -> borderColor;
		};
	}

	/**
	 * Storing a color also marks the slot custom, so the new value overrides the theme at once.
	 */
	public void setColor(ColorSlot slot, int rgb) {
		rgb &= 0x00FFFFFF;
		switch (slot) {
			case ACCENT -> {
				accentColor = rgb;
				customAccent = true;
			}
			case BACKGROUND -> {
				backgroundColor = rgb;
				customBackground = true;
			}
			case TEXT -> {
				textColor = rgb;
				customText = true;
			}
			case SECONDARY -> {
				secondaryTextColor = rgb;
				customSecondary = true;
			}
			case BORDER -> {
				borderColor = rgb;
				customBorder = true;
			}
		}
	}

	/**
	 * Clearing the flag keeps the stored RGB, so setting it true again brings back the earlier
	 * custom color.
	 */
	public void setCustom(ColorSlot slot, boolean custom) {
		switch (slot) {
			case ACCENT -> customAccent = custom;
			case BACKGROUND -> customBackground = custom;
			case TEXT -> customText = custom;
			case SECONDARY -> customSecondary = custom;
			case BORDER -> customBorder = custom;
		}
	}

	/**
	 * For example, with the slot not custom and a theme of 0xAABBCC, the result is 0xAABBCC; the
	 * mask strips any alpha the caller passes in.
	 */
	public int color(ColorSlot slot, int themeRgb) {
		return (custom(slot) ? storedColor(slot) : themeRgb) & 0x00FFFFFF;
	}

	// Each type's base width plus room for its padding, capped at the maximum width.
	public int minWidth() {
		if (this.type == null) return 60;
		int base = switch (this.type) {
			case MARKET_DEAL -> this.compact ? 90 : 110;
			case NORMAL_CHAT, MARKET_CHAT, MSG_CHAT, SYSTEM_CHAT -> 90;
			case SCOREBOARD -> 70;
			case MONEY, BOOSTER, PLOT -> this.compact ? 60 : 50;
		};
		return Math.min(MAX_WIDTH, base + this.padding * 2);
	}

	/**
	 * Info types count at most 4 px of padding per side. For MONEY, not compact, with its label
	 * and padding 7, the result is 8 + 19 = 27. A chat with padding 7, lineSpacing 2 and textScale
	 * 1 gives 14 + 14 + 11 = 39. The result is then kept within 16..400.
	 */
	public int minHeight() {
		if (this.type == null) return 20;
		int edge = Math.min(this.padding, 4) * 2;
		int content = switch (this.type) {
			case MARKET_DEAL -> (this.compact || this.detailLevel == 0) ? 22 : 34;
			case MONEY, BOOSTER, PLOT -> edge + this.infoContentHeight(false);
			case NORMAL_CHAT, MARKET_CHAT, MSG_CHAT, SYSTEM_CHAT ->
					this.padding * 2 + 14 + (int) Math.ceil((9 + this.lineSpacing) * this.textScale);
			case SCOREBOARD -> this.padding * 2 + 11 + 3 + 11;
		};
		return Math.clamp(content, 16, MAX_HEIGHT);
	}

	/**
	 * Compact shows a single 9 px line. Otherwise the height is an 11 px label, an 8 px value and
	 * 11 px more for BOOSTER or when an extra line is asked for. For example, a BOOSTER with its
	 * label gives 11 + 8 + 11 = 30.
	 */
	public int infoContentHeight(boolean extraLine) {
		if (this.compact) return 9;
		return (this.showLabel ? 11 : 0) + 8 + ((extraLine || this.type == HudWidgetType.BOOSTER) ? 11 : 0);
	}

	/**
	 * Rounds up, so width 125 at scale 1.5 gives 188, not 187.
	 */
	public int renderedWidth() {
		return (int) Math.ceil(this.width * this.scale);
	}

	public int renderedHeight() {
		return (int) Math.ceil(this.height * this.scale);
	}

	/**
	 * For example, screen width 800, rendered width 200 and x 0.5 give 300; a widget wider than
	 * the screen gets free space 0 and sits at 0.
	 */
	public int screenX(int screenWidth) {
		return (int) Math.round(this.x * Math.max(0, screenWidth - renderedWidth()));
	}

	public int screenY(int screenHeight) {
		return (int) Math.round(this.y * Math.max(0, screenHeight - renderedHeight()));
	}

	/**
	 * Clamps the pixel position onto the screen, optionally snaps to any edge within 8 px, then
	 * stores it as a fraction. With maxX 600 and snapping on, px 595 snaps to 600, so x becomes
	 * 1.0. When maxX is 0, the fraction is 0, which avoids dividing by zero.
	 */
	public void moveTo(int px, int py, int screenWidth, int screenHeight, boolean snap) {
		int maxX = Math.max(0, screenWidth - renderedWidth());
		int maxY = Math.max(0, screenHeight - renderedHeight());
		px = Math.clamp(px, 0, maxX);
		py = Math.clamp(py, 0, maxY);
		if (snap) {
			if (px < 8) px = 0;
			else if (maxX - px < 8) px = maxX;
			if (py < 8) py = 0;
			else if (maxY - py < 8) py = maxY;
		}
		this.x = maxX == 0 ? 0 : px / (double) maxX;
		this.y = maxY == 0 ? 0 : py / (double) maxY;
	}

	/**
	 * Clamps the new size first, so the anchor math uses the final rendered size. With anchorRight
	 * true, anchorX 500 and a new rendered width of 180, the left edge becomes 320 and the right
	 * edge stays put; no snapping is applied.
	 */
	public void resizeKeeping(int newWidth, int newHeight, int anchorX, int anchorY,
			boolean anchorRight, boolean anchorBottom, int screenWidth, int screenHeight) {
		this.width = Math.clamp(newWidth, minWidth(), MAX_WIDTH);
		this.height = Math.clamp(newHeight, minHeight(), MAX_HEIGHT);
		int px = anchorRight ? anchorX - renderedWidth() : anchorX;
		int py = anchorBottom ? anchorY - renderedHeight() : anchorY;
		moveTo(px, py, screenWidth, screenHeight, false);
	}

	/**
	 * Copies the fractions directly without validate(); they follow the defaults as they stand.
	 */
	public void resetPosition(HudWidget defaults) {
		this.x = defaults.x;
		this.y = defaults.y;
	}

	/**
	 * validate() re-clamps the copied size against this widget's current type, padding and compact
	 * settings.
	 */
	public void resetSize(HudWidget defaults) {
		this.width = defaults.width;
		this.height = defaults.height;
		this.scale = defaults.scale;
		this.validate();
	}

	public void resetAppearance(HudWidget defaults) {
		this.copyAppearance(defaults);
		this.validate();
	}

	/**
	 * id, type and colorModel are kept. validate() runs inside resetAppearance and again at the
	 * end, once every remaining field has been copied.
	 */
	public void resetAll(HudWidget defaults) {
		this.resetAppearance(defaults);
		this.x = defaults.x;
		this.y = defaults.y;
		this.width = defaults.width;
		this.height = defaults.height;
		this.scale = defaults.scale;
		this.visible = defaults.visible;
		this.locked = defaults.locked;
		this.zIndex = defaults.zIndex;
		this.messageLimit = defaults.messageLimit;
		this.fadeSeconds = defaults.fadeSeconds;
		this.textScale = defaults.textScale;
		this.lineSpacing = defaults.lineSpacing;
		this.showScrollbar = defaults.showScrollbar;
		this.showLabel = defaults.showLabel;
		this.compact = defaults.compact;
		this.detailLevel = defaults.detailLevel;
		this.validate();
	}
}
