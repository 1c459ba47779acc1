/*
 * Holds the menu window colours as 24-bit RGB ints, read from and written to a JSON file through
 * JsonStorage, with every value masked to its low 24 bits after loading and before saving.
 */
package dev.sydetor.ui;

import dev.sydetor.persistence.JsonStorage;

public final class MenuColorsConfig {
	private static final String FILE = "menu-colors.json";

	/** 0xRRGGBB values used by the in-game menu windows. */
	public int gold = 0xFFD44A, cyan = 0x5FE3EF, green = 0x8BE475,
		violet = 0xD28AF2, panel = 0x0E1522, row = 0x202A37, text = 0xF2F5F1;

	public static MenuColorsConfig load(JsonStorage storage) {
		MenuColorsConfig colors = storage.load(FILE, MenuColorsConfig.class, MenuColorsConfig::new);
		// Masking drops any stored alpha or higher bits, e.g. 0xFFFFD44A becomes 0xFFD44A.
		colors.validate();
		return colors;
	}

	public void save(JsonStorage storage) {
		validate();
		storage.save(FILE, storage.encode(this));
	}

	public void validate() {
		gold &= 0xFFFFFF;
		cyan &= 0xFFFFFF;
		green &= 0xFFFFFF;
		violet &= 0xFFFFFF;
		panel &= 0xFFFFFF;
		row &= 0xFFFFFF;
		text &= 0xFFFFFF;
	}

	public void reset() {
		// Copies from a fresh instance, so the field initialisers are the one place defaults are
		// defined.
		MenuColorsConfig defaults = new MenuColorsConfig();
		this.gold = defaults.gold;
		this.cyan = defaults.cyan;
		this.green = defaults.green;
		this.violet = defaults.violet;
		this.panel = defaults.panel;
		this.row = defaults.row;
		this.text = defaults.text;
	}
}
