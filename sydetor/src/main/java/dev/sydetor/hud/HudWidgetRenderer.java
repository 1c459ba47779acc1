/*
 * Draws one configurable HUD widget per call. render picks a path by widget type: chat types go to
 * renderChat, the scoreboard to renderScoreboard, and every other type gets an Info from content()
 * and is drawn either as a market-deal row or as a label/value box. Each drawing path pushes a
 * pose matrix that is translated to the widget's screen position and scaled, draws in widget-local
 * pixels, then pops the matrix, so pushes and pops must stay paired. Layout helpers derive the
 * edges, content width and vertical start from padding and the accent side. In editing mode,
 * hidden widgets still draw at 45% opacity, with sample content where no data exists.
 */
package dev.sydetor.hud;

import dev.sydetor.market.MarketModels;
import dev.sydetor.ui.MixelTheme;
import dev.sydetor.ui.UiIcons;
import dev.sydetor.ui.UiRenderer;
import dev.sydetor.ui.UiShapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class HudWidgetRenderer {
	/**
	 * Row pitch in widget-local pixels, used for every stacked text line: 8 px of glyph plus
	 * spacing.
	 */
	private static final int LINE = 11;
	/**
	 * One wrapped visual chat line with its fade factor from 0 to 1, which multiplies the text
	 * alpha.
	 */
	private record ChatLine(FormattedCharSequence text, double opacity) {
	}

	private HudWidgetRenderer() {
	}


	public static void render(GuiGraphicsExtractor g, Minecraft client, HudWidget widget, HudInfoSource.Snapshot info,
			HudChatRouter chat, MarketModels.DealCandidate deal, boolean dealActive, boolean editing) {
		// In the editor, hidden widgets are still drawn so they can be positioned.
		if (!editing && !widget.visible)
			return;
		if (widget.type.chat()) {
			renderChat(g, client, widget, chat, editing);
			return;
		}
		if (widget.type == HudWidgetType.SCOREBOARD) {
			renderScoreboard(g, client, widget, info, editing);
			return;
		}
		// A null result means there is nothing to show; returning before begin() means no matrix
		// is pushed.
		Info content = content(widget, info, deal, dealActive, editing);
		if (content == null)
			return;
		Style s = Style.of(widget, editing && !widget.visible ? .45 : widget.opacity);
		begin(g, widget);
		frame(g, widget, s, 0, widget.height, 1.0);
		Font font = client.font;
		if (widget.type == HudWidgetType.MARKET_DEAL) {
			// Passing null when no deal is active makes renderDeal show its example values.
			renderDeal(g, font, widget, s, dealActive ? deal : null, editing && !widget.visible);
			// Pops the matrix pushed by begin(); each return after begin() needs this.
			g.pose().popMatrix();
			return;
		}
		renderInfo(g, font, widget, s, content, info, editing);
		g.pose().popMatrix();
	}

	private static void renderInfo(GuiGraphicsExtractor g, Font font, HudWidget widget, Style s, Info content,
			HudInfoSource.Snapshot info, boolean editing) {
		// A booster icon line replaces the extra line, and compact mode shows neither.
		boolean boosterSymbols = widget.type == HudWidgetType.BOOSTER && info.boosterIcons() != null && !widget.compact;
		boolean extra = !boosterSymbols && content.extra() != null && !widget.compact;
		int inner = contentWidth(widget);
		String label = content.label() + (editing && !widget.visible ? " · hidden" : "");
		int accent = color(s.accent(), s.textAlpha() * .95);
		if (widget.compact) {
			int top = verticalStart(widget, 9);
			String value = content.value() == null ? "" : content.value();
			// The label is clipped to half the content width and takes its small-font width plus a
			// 5 px gap, or nothing when labels are off.
			String shownLabel = UiRenderer.clipSmall(font, label, inner / 2);
			int labelW = widget.showLabel ? UiRenderer.smallWidth(font, shownLabel) + 5 : 0;
			// The value gets the remaining width, with at least 10 px even when the label is wide.
			String shownValue = UiRenderer.clip(font, value, Math.max(10, inner - labelW));
			int total = labelW + font.width(shownValue);
			// The total is capped to inner so the alignment start never moves left of the left
			// edge.
			int x = aligned(widget, Math.min(inner, total));
			if (widget.showLabel)
				UiRenderer.small(g, font, shownLabel, x, top + 1, accent);
			g.text(font, shownValue, x + labelW, top, color(s.text(), s.textAlpha()), widget.shadow);
			return;
		}
		// Height is an optional label row, 8 px for the value glyphs and an optional second row;
		// with a label and an extra line that is 11 + 8 + 11 = 30.
		int contentHeight = (widget.showLabel ? LINE : 0) + 8 + ((boosterSymbols || extra) ? LINE : 0);
		int top = verticalStart(widget, contentHeight);
		if (widget.showLabel) {
			String aside = content.aside();
			int asideW = aside == null ? 0 : UiRenderer.smallWidth(font, aside);
			// The aside may take at most 55% (11/20) of inner, the label keeps the rest minus a 6
			// px gap and at least 20 px; with inner 100 and an aside 70 px wide the aside counts
			// as 55, so the label max is 39.
			int labelMax = aside == null ? inner : Math.max(20, inner - Math.min(asideW, inner * 11 / 20) - 6);
			String shownLabel = UiRenderer.clipSmall(font, label, labelMax);
			UiRenderer.small(g, font, shownLabel, aligned(widget, UiRenderer.smallWidth(font, shownLabel)), top, accent);
			// The aside is drawn only when more than 12 px remain beside the clipped label.
			if (aside != null && inner - UiRenderer.smallWidth(font, shownLabel) - 6 > 12) {
				String shown = UiRenderer.clipSmall(font, aside, inner - UiRenderer.smallWidth(font, shownLabel) - 6);
				// The aside sits on the side opposite the label: at the left edge when the label
				// is right-aligned, otherwise flush right.
				int ax = widget.align == HudWidget.Align.RIGHT ? leftEdge(widget) : rightEdge(widget) - UiRenderer.smallWidth(font, shown);
				UiRenderer.small(g, font, shown, ax, top, color(s.secondary(), s.textAlpha()));
			}
			top += LINE;
		}
		if (content.value() == null)
			return;
		text(g, font, widget, UiRenderer.clip(font, content.value(), inner), top, color(s.text(), s.textAlpha()), widget.shadow);
		if (boosterSymbols) {
			Component icons = info.boosterIcons();
			g.text(font, icons, aligned(widget, font.width(icons)), top + LINE, color(s.text(), s.textAlpha()),
					widget.shadow);
		} else if (extra && top + LINE + 8 <= widget.height) {
			text(g, font, widget, UiRenderer.clip(font, content.extra(), inner), top + LINE, color(s.secondary(), s.textAlpha()),
					false);
		}
	}

	private static void renderDeal(GuiGraphicsExtractor g, Font font, HudWidget widget, Style s,
			MarketModels.DealCandidate deal, boolean hidden) {
		// With no deal, each field falls back to a fixed preview string.
		String name = deal == null ? "Example item" : deal.listing().itemSnapshot().plainDisplayName();
		String netProfit = deal == null ? "+25k net" : "+" + compact(deal.estimatedNetProfit()) + " net";
		// Rounds the discount to whole percent, so 31.4 becomes "−31%".
		String below = deal == null ? "−31%" : String.format(Locale.GERMAN, "−%.0f%%", deal.percentBelowMarket());
		String price = deal == null ? "40k ⛀" : compact(deal.askingPrice()) + " ⛀";
		String confidence = deal == null ? "GOOD" : (deal.grade() != null ? deal.grade() : deal.confidence().name());
		// Falls back to "Local" when there is no data source; the suffix depends on whether the
		// basis is asking prices.
		String via = deal == null ? "Global sales" : (deal.dataSource() == null ? "Local" : deal.dataSource())
				+ ("ASKING".equals(deal.basis()) ? " asking" : " sales");
		int text = color(s.text(), s.textAlpha());
		int secondary = color(s.secondary(), s.textAlpha());
		int success = color(MixelTheme.SUCCESS, s.textAlpha());
		// Padding is at least 4 px here, even if the widget's padding is smaller.
		int pad = Math.max(4, widget.padding);

		boolean compactRow = widget.compact;
		// Icon radius is 7 (compact) or 10, capped at half the padded height; height 20 with pad 4
		// gives 6.
		float iconR = Math.min(compactRow ? 7 : 10, (widget.height - pad * 2) / 2f);
		float icx = pad + iconR;
		float icy = widget.height / 2f;
		UiShapes.circle(g, icx, icy, iconR, color(s.accent(), s.alpha() * .18));
		UiIcons.draw(g, "◆", icx, icy, iconR * 1.05f, color(s.accent(), s.textAlpha()));

		// Text starts 7 px right of the icon's diameter.
		int textX = Math.round(pad + iconR * 2 + 7);
		int right = widget.width - pad;
		// The discount pill has 5 px of padding on each side of its text.
		int pillW = font.width(below) + 10;

		if (compactRow) {
			// Centers an 8 px glyph row on the icon's center line.
			int y = Math.round(icy - 4);

			// Net profit is shown only from detail level 1, with a 6 px gap before the pill.
			int tail = widget.detailLevel >= 1 ? font.width(netProfit) + 6 : 0;
			int nameMax = Math.max(12, right - textX - tail - pillW - 6);
			g.text(font, UiRenderer.clip(font, name, nameMax), textX, y, text, widget.shadow);
			int cursor = right - pillW;
			UiShapes.rect(g, cursor, y - 2, pillW, 11, 5.5f, color(MixelTheme.SUCCESS, s.alpha() * .20));
			g.text(font, below, cursor + 5, y, color(MixelTheme.mix(MixelTheme.SUCCESS, MixelTheme.TEXT, .25), s.textAlpha()),
					false);
			// Net profit is drawn only if it does not run into the clipped name.
			if (tail > 0 && textX + font.width(UiRenderer.clip(font, name, nameMax)) + 6 < cursor - tail)
				g.text(font, netProfit, cursor - tail, y, success, widget.shadow);
			return;
		}

		boolean caption = widget.showLabel;
		int rows = (caption ? LINE : 0) + 9 + (widget.detailLevel >= 1 ? LINE : 0);
		// Keeps at least 3 px above the first row, even when verticalStart would give less.
		int top = Math.max(3, verticalStart(widget, rows));

		int nameY = caption ? top + LINE : top;
		if (caption) {
			String label = "MARKET DEAL" + (hidden ? " · hidden" : "");
			UiRenderer.small(g, font, UiRenderer.clipSmall(font, label, right - textX - pillW - 4), textX, top,
					color(s.accent(), s.textAlpha() * .95));
		}

		// The pill shares the caption row when there is one, otherwise the name row; in the second
		// case the name max reserves the pill width.
		int pillY = caption ? top : nameY;
		UiShapes.rect(g, right - pillW, pillY - 2, pillW, 11, 5.5f, color(MixelTheme.SUCCESS, s.alpha() * .20));
		g.text(font, below, right - pillW + 5, pillY, color(MixelTheme.mix(MixelTheme.SUCCESS, MixelTheme.TEXT, .25), s.textAlpha()),
				false);

		int nameMax = caption ? right - textX : right - textX - pillW - 4;
		g.text(font, UiRenderer.clip(font, hidden && !caption ? name + " · hidden" : name, nameMax), textX, nameY,
				text, widget.shadow);
		// The second row needs 19 px below the name's top: an 11 px row step plus 8 px of glyph.
		if (widget.detailLevel >= 1 && nameY + 19 <= widget.height) {
			g.text(font, netProfit, textX, nameY + LINE, success, widget.shadow);
			// Detail level 1 stops after net profit; level 2 and up add price, grade and source.
			if (widget.detailLevel < 2)
				return;
			String rest = price + " · " + confidence + " · " + via;
			int restX = textX + font.width(netProfit) + 6;
			// The detail text is drawn only if more than 16 px remain after net profit.
			if (right - restX > 16)
				UiRenderer.small(g, font, UiRenderer.clipSmall(font, rest, right - restX), restX, nameY + LINE + 1,
						secondary);
		}
	}

	private static void renderScoreboard(GuiGraphicsExtractor g, Minecraft client, HudWidget widget,
			HudInfoSource.Snapshot info, boolean editing) {
		// In the editor, an empty scoreboard shows three placeholder lines so the box has content.
		List<String> lines = info.scoreboard().isEmpty() && editing
				? List.of("SCOREBOARD", "Visible server lines", "appear here") : info.scoreboard();
		if (lines.isEmpty())
			return;
		Style s = Style.of(widget, editing && !widget.visible ? .45 : widget.opacity);
		Font font = client.font;
		begin(g, widget);
		frame(g, widget, s, 0, widget.height, 1.0);
		int inner = contentWidth(widget);
		int top = widget.padding + accentInsetTop(widget);
		// Entry 0 is the title; body rows start at entry 1 whether or not the title is shown.
		int first = 1;
		if (widget.showLabel) {
			String title = lines.getFirst() + (editing && !widget.visible ? " · hidden" : "");
			String shown = UiRenderer.clip(font, title, inner);
			// The title is centered in the widget but never placed left of the content edge.
			g.text(font, shown, Math.max(leftEdge(widget), (widget.width - font.width(shown)) / 2), top,
					color(s.accent(), s.textAlpha()), widget.shadow);
			top += LINE;
			UiRenderer.hairline(g, leftEdge(widget), top, inner, color(s.accent(), s.alpha() * .35));
			top += 3;
		}
		// Counts how many body rows fit below the title; height 80 and padding 4 give top 18 and
		// (80 − 18 − 4) / 11 = 5 rows.
		int max = Math.max(0, (widget.height - top - widget.padding) / LINE);
		for (int i = first; i < Math.min(lines.size(), max + first); i++)
			text(g, font, widget, UiRenderer.clip(font, lines.get(i), inner), top + (i - first) * LINE,
					color(s.text(), s.textAlpha()), widget.shadow);
		g.pose().popMatrix();
	}

	private static void renderChat(GuiGraphicsExtractor g, Minecraft client, HudWidget widget, HudChatRouter chat, boolean editing) {
		List<HudChatRouter.Line> messages = chat.recent(widget.type);

		List<ChatLine> wrapped = new ArrayList<>();
		int latestMessageLines = 0;
		long now = System.currentTimeMillis();
		float ts = (float) widget.textScale;
		// Leaves 5 px for the scrollbar when it is shown, and at least 20 px of text.
		int textArea = Math.max(20, contentWidth(widget) - (widget.showScrollbar ? 5 : 0));

		// Text is drawn scaled by ts, so wrapping uses unscaled font width; a 120 px area at scale
		// 1.5 wraps at 80.
		int splitWidth = Math.max(20, (int) (textArea / ts));
		// Only the newest messageLimit messages are considered.
		int firstMessage = Math.max(0, messages.size() - widget.messageLimit);
		for (int i = firstMessage; i < messages.size(); i++) {
			HudChatRouter.Line message = messages.get(i);
			// Age is clamped at 0, so timestamps ahead of the clock count as brand new.
			long lifetime = widget.fadeSeconds * 1000L, age = Math.max(0, now - message.receivedAt());
			// A lifetime of 0 or less keeps messages forever; the editor ignores expiry.
			if (editing || lifetime <= 0 || age < lifetime) {
				// Full opacity until the last quarter of the lifetime, then a linear fade to 0;
				// with lifetime 10000 ms and age 8500 ms, 1500 / 2500 gives 0.6.
				double fade = editing || lifetime == 0 ? 1 : Math.clamp((lifetime - age) / (lifetime * .25), 0.0, 1.0);
				List<FormattedCharSequence> visualLines = client.font.split(message.text(), splitWidth);
				// Ends up holding the wrapped line count of the newest kept message, which decides
				// whether the panel expands.
				latestMessageLines = visualLines.size();
				for (FormattedCharSequence visual : visualLines)
					wrapped.add(new ChatLine(visual, fade));
			}
		}

		if (wrapped.isEmpty() && editing) {
			for (FormattedCharSequence visual : client.font
					.split(Component.literal("[MSG] Player » A sample wrapped Minecraft chat message"), splitWidth))
				wrapped.add(new ChatLine(visual, 1));
		}
		if (wrapped.isEmpty())
			return;

		// Line height is (9 + lineSpacing) scaled by ts, rounded, and at least 1; the default
		// spacing at scale 1 gives 9.
		int lineHeight = Math.max(1, Math.round((LINE - 2 + widget.lineSpacing) * ts));
		// The editor reserves 14 px at the top for the title header.
		int header = editing ? 14 : 0;
		int x = widget.screenX(g.guiWidth()), y = widget.screenY(g.guiHeight());
		int capacity = Math.max(1, (widget.height - widget.padding * 2 - header) / lineHeight);
		boolean growUp = true;
		if (!editing && latestMessageLines > capacity) {
			// Let a long latest message expand into whichever side of the widget has more screen room.
			int above = (int) (y / widget.scale);
			// Screen room is divided by the widget scale to get widget-local pixels, matching
			// lineHeight.
			int below = (int) ((g.guiHeight() - y - widget.renderedHeight()) / widget.scale);
			growUp = above >= below;
			int room = growUp ? above : below;
			// Expansion adds the free room to the widget height but never shows more lines than
			// the newest message has.
			int expanded = Math.max(capacity, (widget.height + room - widget.padding * 2) / lineHeight);
			capacity = Math.min(expanded, latestMessageLines);
		}
		// Keeps the newest capacity lines, so older lines scroll off the top.
		int start = Math.max(0, wrapped.size() - capacity);
		int count = wrapped.size() - start;
		int usedHeight = count * lineHeight + widget.padding * 2 + header;
		// Outside the editor the panel is bottom-anchored (top becomes negative when it grows
		// upward past the widget), or anchored at 0 when it grows downward.
		int panelTop = editing ? 0 : usedHeight > widget.height && !growUp ? 0 : widget.height - usedHeight;

		Style s = Style.of(widget, editing && !widget.visible ? .45 : widget.opacity);
		g.nextStratum();
		// Pushed here and popped at the end of this method; the frame and the text share this
		// transform.
		g.pose().pushMatrix();

		g.pose().translate(x, y);
		g.pose().scale((float) widget.scale, (float) widget.scale);
		if (editing) {
			frame(g, widget, s, 0, widget.height, 1.0);
			String title = widget.type.label().toUpperCase(Locale.ROOT) + (widget.visible ? "" : " · hidden");
			// Editor chrome uses fixed alphas instead of the widget's opacity so it stays legible.
			int accent = color(s.accent(), .95);
			int left = leftEdge(widget);
			UiIcons.draw(g, "✎", left + 3, widget.padding + 3.5f, 8, accent);
			UiRenderer.small(g, client.font, UiRenderer.clipSmall(client.font, title, contentWidth(widget) - 12),
					left + 10, widget.padding, accent);
			UiRenderer.hairline(g, left, widget.padding + 10, contentWidth(widget), color(s.accent(), .25));
		} else {
			// The panel fades with the most opaque visible line, so the background vanishes once
			// every line has faded.
			double strongestLine = wrapped.subList(start, wrapped.size()).stream().mapToDouble(ChatLine::opacity).max()
					.orElse(1);
			frame(g, widget, s, panelTop, usedHeight, strongestLine);
		}

		int textLeft = leftEdge(widget);
		for (int i = 0; i < count; i++) {
			ChatLine line = wrapped.get(start + i);
			int lineY = panelTop + widget.padding + header + i * lineHeight;
			// Measured width is multiplied by ts because alignment is done in unscaled widget
			// pixels.
			int textWidth = Math.round(client.font.width(line.text()) * ts);
			int textX = switch (widget.align) {
				case CENTER -> Math.max(textLeft, textLeft + (textArea - textWidth) / 2);
				case LEFT -> textLeft;
				case RIGHT -> Math.max(textLeft, textLeft + textArea - textWidth);
			};
			int color = color(s.text(), s.textAlpha() * line.opacity());
			// Skips the extra matrix push when text is drawn at natural size.
			if (ts == 1)
				g.text(client.font, line.text(), textX, lineY, color, widget.shadow);
			else {
				g.pose().pushMatrix();
				g.pose().translate(textX, lineY);
				g.pose().scale(ts, ts);
				g.text(client.font, line.text(), 0, 0, color, widget.shadow);
				g.pose().popMatrix();
			}
		}
		if (widget.showScrollbar)
			UiRenderer.scrollbar(g, textLeft + textArea + 2, panelTop + widget.padding + header, count * lineHeight,
					start, count, wrapped.size());
		g.pose().popMatrix();
	}

	/**
	 * Pushes a matrix that every caller must pop after drawing.
	 */
	private static void begin(GuiGraphicsExtractor g, HudWidget widget) {
		g.nextStratum();
		g.pose().pushMatrix();
		g.pose().translate(widget.screenX(g.guiWidth()), widget.screenY(g.guiHeight()));
		g.pose().scale((float) widget.scale, (float) widget.scale);
	}

	private static void frame(GuiGraphicsExtractor g, HudWidget widget, Style s, int top, int height, double fade) {
		// Corner radius is capped at half the height so short panels still draw a valid rounded
		// rectangle.
		float r = (float) Math.min(widget.cornerRadius, height / 2.0);
		double alpha = s.alpha();
		if (widget.background) {
			// Background alpha combines style alpha, background opacity and the chat fade.
			double surface = alpha * widget.backgroundOpacity * fade;
			if (widget.surfaceShadow)
				UiShapes.shadow(g, 0, top + 1, widget.width, height, r, 5, color(0, surface * .35));
			UiShapes.rect(g, 0, top, widget.width, height, r, color(s.background(), surface));
			if (widget.showAccent) {
				int accent = color(s.accent(), alpha * .9 * fade);
				// The accent bar inset is at most 5 px, or a quarter of the smaller side for tiny
				// panels.
				float inset = Math.min(5, Math.min(height, widget.width) / 4f);
				switch (widget.accentSide) {
					case LEFT ->
						UiShapes.rect(g, 3, top + inset, 2, Math.max(2, height - inset * 2), 1, accent);
					case RIGHT ->
						UiShapes.rect(g, widget.width - 5, top + inset, 2, Math.max(2, height - inset * 2), 1, accent);
					case TOP ->
						UiShapes.rect(g, inset + r / 2, top + 3, Math.max(2, widget.width - (inset + r / 2) * 2), 2, 1, accent);
					case BOTTOM ->
						UiShapes.rect(g, inset + r / 2, top + height - 5, Math.max(2, widget.width - (inset + r / 2) * 2),
								2, 1, accent);
					default -> {
					}
				}
			}
		}
		if (widget.border)
			UiShapes.border(g, 0, top, widget.width, height, r, color(s.border(), alpha * widget.borderOpacity * fade));
	}

	private static boolean accentOn(HudWidget widget, HudWidget.AccentSide side) {
		// The accent bar exists only when a background is drawn, so layout insets follow the same
		// rule.
		return widget.background && widget.showAccent && widget.accentSide == side;
	}

	private static int accentInsetTop(HudWidget widget) {
		return accentOn(widget, HudWidget.AccentSide.TOP) ? 3 : 0;
	}

	private static int leftEdge(HudWidget widget) {
		// Adds 4 px to clear a left accent bar drawn at x 3 to 5.
		return widget.padding + (accentOn(widget, HudWidget.AccentSide.LEFT) ? 4 : 0);
	}

	private static int rightEdge(HudWidget widget) {
		return widget.width - widget.padding - (accentOn(widget, HudWidget.AccentSide.RIGHT) ? 4 : 0);
	}

	private static int contentWidth(HudWidget widget) {
		return Math.max(10, rightEdge(widget) - leftEdge(widget));
	}

	/**
	 * Places a block of the given height in the free space; padding is limited to half the free
	 * space. Height 30, block 19 and padding 6 give free 11 and pad 5, so TOP gives 5, CENTER 5
	 * and BOTTOM 6.
	 */
	private static int verticalStart(HudWidget widget, int height) {
		int top = accentInsetTop(widget);
		int bottomInset = accentOn(widget, HudWidget.AccentSide.BOTTOM) ? 3 : 0;
		int free = Math.max(0, widget.height - top - bottomInset - height);
		int pad = Math.min(widget.padding, free / 2);
		return top + switch (widget.verticalAlign) {
			case TOP -> pad;
			case CENTER -> free / 2;
			case BOTTOM -> free - pad;
		};
	}

	private static int aligned(HudWidget widget, int textWidth) {
		int left = leftEdge(widget), right = rightEdge(widget);
		return switch (widget.align) {
			case LEFT -> left;
			// Centering and right alignment clamp to the left edge when the text is wider than the
			// content area.
			case CENTER -> Math.max(left, left + (right - left - textWidth) / 2);
			case RIGHT -> Math.max(left, right - textWidth);
		};
	}

	private static void text(GuiGraphicsExtractor g, Font font, HudWidget widget, String text, int y, int color, boolean shadow) {
		g.text(font, text, aligned(widget, font.width(text)), y, color, shadow);
	}

	private static Info content(HudWidget widget, HudInfoSource.Snapshot info, MarketModels.DealCandidate deal,
			boolean dealActive, boolean editing) {
		// Returns null when the widget has nothing to show; chat and scoreboard types never use
		// Info.
		return switch (widget.type) {
			case MONEY -> value("MONEY", info.money(), "125.000 ⛀", editing);
			case BOOSTER ->
				info.boosterIcons() == null ? value("BOOSTER", info.booster(), "+25% XP", editing) : new Info("BOOSTER", info.booster(), null, null);
			case PLOT -> info.plot() == null ? editing ? new Info("PLOT", "VanillaSky", "von PlotOwner", null) : null
					: new Info("PLOT", info.plot(), info.plotOwner() == null ? null : "von " + info.plotOwner(), null);
			// The empty value only signals that the deal widget should be drawn at all.
			case MARKET_DEAL -> dealActive && deal != null || editing ? new Info("MARKET DEAL", "", null, null) : null;
			case SCOREBOARD, NORMAL_CHAT, MARKET_CHAT, MSG_CHAT, SYSTEM_CHAT -> null;
		};
	}

	private static Info value(String title, String value, String preview, boolean editing) {
		// A missing value hides the widget, except in the editor, where the preview text is used.
		if (value == null && !editing)
			return null;
		return new Info(title, value == null ? preview : value, null, null);
	}

	private static int color(int rgb, double alpha) {
		// Replaces the alpha byte with the clamped alpha scaled to 0–255; 0.5 rounds to 128
		// (0x80).
		return (int) Math.round(Math.clamp(alpha, 0.0, 1.0) * 255) << 24 | rgb & 0x00FFFFFF;
	}

	private static String compact(double value) {
		// German locale formatting gives a decimal comma: 1 234 567 becomes "1,23m" and 25 400
		// becomes "25k".
		return value >= 1_000_000 ? String.format(Locale.GERMAN, "%.2fm", value / 1_000_000)
				: value >= 1_000 ? String.format(Locale.GERMAN, "%.0fk", value / 1_000)
						: String.format(Locale.GERMAN, "%.0f", value);
	}

	/**
	 * Label row text, main value, optional right-side note and optional second line.
	 */
	private record Info(String label, String value, String aside, String extra) {
	}

	private record Style(int accent, int background, int text, int secondary, int border, double alpha,
			double textAlpha) {
		/**
		 * Each color falls back to a theme color when the widget has no override; text alpha is
		 * the base alpha times the widget's text opacity.
		 */
		static Style of(HudWidget w, double alpha) {
			return new Style(w.color(HudWidget.ColorSlot.ACCENT, MixelTheme.CYAN),
					w.color(HudWidget.ColorSlot.BACKGROUND, MixelTheme.PANEL),
					w.color(HudWidget.ColorSlot.TEXT, MixelTheme.TEXT),
					w.color(HudWidget.ColorSlot.SECONDARY, MixelTheme.MUTED),
					w.color(HudWidget.ColorSlot.BORDER, MixelTheme.mix(MixelTheme.PANEL, MixelTheme.TEXT, .28)), alpha,
					alpha * w.textOpacity);
		}
	}
}
