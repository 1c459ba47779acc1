/*
 * Editor for the menu palette opened from Settings > Appearance. Each of the seven colours of
 * MenuColorsConfig has a hex field; a complete six-digit value is stored at once, applied to
 * MixelTheme and saved, so every menu follows while the editor is open. Done or closing returns
 * to the parent screen.
 */
package dev.sydetor.ui;

import dev.sydetor.persistence.JsonStorage;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MenuColorsScreen extends Screen {
	/**
	 * The getter and setter work on the shared config itself, so init and each frame read the live
	 * value.
	 */
	private record Entry(String label, IntSupplier get, IntConsumer set) { }

	private static final int ROW_PITCH = 22;

	private final Screen parent;
	private final MenuColorsConfig colors;
	private final JsonStorage storage;
	/**
	 * Fixed order: entry i is drawn and edited in row i, ROW_PITCH pixels apart.
	 */
	private final List<Entry> entries;

	public MenuColorsScreen(Screen parent, MenuColorsConfig colors, JsonStorage storage) {
		super(Component.literal("Menu colors"));
		this.parent = parent;
		this.colors = colors;
		this.storage = storage;
		this.entries = List.of(
			new Entry("Gold accent", () -> colors.gold, v -> colors.gold = v),
			new Entry("Cyan accent", () -> colors.cyan, v -> colors.cyan = v),
			new Entry("Green accent", () -> colors.green, v -> colors.green = v),
			new Entry("Violet accent", () -> colors.violet, v -> colors.violet = v),
			new Entry("Panel", () -> colors.panel, v -> colors.panel = v),
			new Entry("Row", () -> colors.row, v -> colors.row = v),
			new Entry("Text", () -> colors.text, v -> colors.text = v));
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private int panelW() { return Math.min(300, width - 16); }
	/**
	 * The height grows with the entry count: 64 + 7 × 22 = 218 px, but never more than the window
	 * height minus 16.
	 */
	private int panelH() { return Math.min(64 + entries.size() * ROW_PITCH, height - 16); }
	private int left() { return (width - panelW()) / 2; }
	private int top() { return (height - panelH()) / 2; }

	@Override
	protected void init() {
		int x = left();
		int w = panelW();
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			// The field ends 40 px from the right edge, which leaves room for the colour swatch
			// drawn between w - 32 and w - 14.
			EditBox box = addRenderableWidget(new EditBox(font, x + w - 96, top() + 36 + i * ROW_PITCH, 56, 12,
				Component.literal(entry.label())));
			box.setMaxLength(6);
			// %06X pads with leading zeros and uses upper case, so 0x00FF00 shows as "00FF00".
			box.setValue(String.format("%06X", entry.get().getAsInt()));
			box.setResponder(value -> {
				// Only a complete hex value is taken; partial input waits for the next key.
				if (value.matches("[0-9A-Fa-f]{6}")) {
					// The steps run in a fixed order. The value is stored, the config is
					// validated, and then the checked palette is applied to the theme and saved.
					entry.set().accept(Integer.parseInt(value, 16));
					colors.validate();
					MixelTheme.apply(colors);
					colors.save(storage);
				}
			});
		}
		addRenderableWidget(MixelButton.styled(Component.literal("Done"), button -> onClose()).primary()
			.bounds(x + w - 14 - 64, top() + panelH() - 26, 64, 20).build());
	}

	@Override
	public void onClose() {
		// Nothing is saved here, because every accepted value was saved when it was typed.
		minecraft.gui.setScreen(parent);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		MixelTheme.backdrop(graphics, width, height);
		MixelTheme.panel(graphics, left(), top(), panelW(), panelH(), MixelTheme.VIOLET);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		int x = left();
		int y = top();
		int w = panelW();
		UiRenderer.header(graphics, font, x + 14, y + 13, "Menu colors", null, MixelTheme.VIOLET, w - 28);
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			int rowY = y + 36 + i * ROW_PITCH;
			graphics.text(font, entry.label(), x + 14, rowY + 2, MixelTheme.TEXT, false);
			// The swatch reads the live value each frame, so it changes as soon as a complete
			// value is accepted.
			graphics.fill(x + w - 32, rowY - 1, x + w - 14, rowY + 13, MixelTheme.opaque(entry.get().getAsInt()));
		}
		super.extractRenderState(graphics, mouseX, mouseY, delta);
	}
}
