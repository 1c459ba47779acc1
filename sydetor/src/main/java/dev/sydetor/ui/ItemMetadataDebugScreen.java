/*
 * Shows an item metadata dump as a scrollable list of foldable sections. Footer buttons copy the
 * whole dump or its raw JSON and, when armed, open a report screen. The constructor parses the
 * dump into sections once. relayout then turns those sections and the collapsed set into a flat
 * row list, with y offsets measured from the top of the content, plus a total height. Drawing and
 * click handling both walk that list, shifted by the scroll value, so any change to folding or
 * panel size must be followed by relayout.
 */
package dev.sydetor.ui;

import dev.sydetor.debug.ItemMetadataDump;
import dev.sydetor.debug.ItemMetadataSections;
import dev.sydetor.remote.RemoteSyncService;
import dev.sydetor.remote.ReportDraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A scrollable viewer for the item metadata dump, with sections that can be folded and copied one by one.
 */
public final class ItemMetadataDebugScreen extends Screen {
	/**
	 * Pixel sizes. A header row takes HEADER_H and each wrapped text line takes LINE_H.
	 * SECTION_GAP is added once after the body of an expanded section and once more after every
	 * section.
	 */
	private static final int HEADER_H = 20;
	private static final int LINE_H = 10;
	private static final int SECTION_GAP = 4;
	/**
	 * Width of the per-header Copy pill; copyX derives both its drawing position and its click
	 * zone from this.
	 */
	private static final int COPY_W = 46;

	private final ItemMetadataDump dump;
	private final List<ItemMetadataSections.Section> sections;

	/**
	 * One laid-out row: the section index, the wrapped text or null for a header, a y offset into
	 * the content rather than the screen, and a height. A null text is what marks a row as a
	 * header.
	 */
	private record Row(int section, FormattedCharSequence text, int y, int height) {
		boolean header() {
			return text == null;
		}
	}

	/**
	 * Indices of folded sections. relayout skips their lines, and the footer toggle reads whether
	 * the set is empty.
	 */
	private final Set<Integer> collapsed = new HashSet<>();
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Pixel offset into the content, kept within 0..maxScroll by every write.
	 */
	private int scroll;
	private int contentHeight;
	/**
	 * Right edge of the last footer action button, set by init. The bottom status text is only
	 * drawn if it fits to the right of this.
	 */
	private int footerEnd;
	/**
	 * Message from the last copy and its time in epoch millis; the render pass shows it for 2500
	 * ms.
	 */
	private String notice = "";
	private long noticeAt;
	private ReportClassificationScreen.Subject reportSubject;
	private Function<ReportDraft, RemoteSyncService.ReportOutcome> reporter;

	/** Arms the "Report" action for the inspected item; it only shows when both subject and reporter are set. */
	public ItemMetadataDebugScreen report(ReportClassificationScreen.Subject subject,
			Function<ReportDraft, RemoteSyncService.ReportOutcome> reporter) {
		this.reportSubject = subject;
		this.reporter = reporter;
		// Returns this so it can be chained after the constructor. init reads both fields when it
		// builds the footer, so they must be set before init runs for the Report button to appear.
		return this;
	}

	public ItemMetadataDebugScreen(ItemMetadataDump dump) {
		super(Component.literal("Item Metadata Debugger"));
		this.dump = dump;
		// Sections are parsed once here. The dump itself is kept for the two whole-dump copy
		// buttons.
		this.sections = ItemMetadataSections.parse(dump);
		// The last section starts collapsed.
		collapsed.add(sections.size() - 1);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Screen width less an 8 px margin on each side, capped at 640, centred by left(). On a 1000
	 * px wide screen this gives 640 and left = 180.
	 */
	private int panelW() {
		return Math.min(width - 16, 640);
	}

	private int panelH() {
		return height - 16;
	}

	private int left() {
		return (width - panelW()) / 2;
	}

	private int top() {
		return 8;
	}

	private int viewX() {
		return left() + 12;
	}

	private int viewW() {
		return panelW() - 24;
	}

	private int viewTop() {
		return top() + 40;
	}

	/**
	 * The viewport runs from 40 px below the panel top to 38 px above its bottom. This leaves room
	 * for the title and for the footer row placed at panelH - 30.
	 */
	private int viewBottom() {
		return top() + panelH() - 38;
	}

	@Override
	protected void init() {
		int x = left();
		int w = panelW();
		int by = top() + panelH() - 30;
		boolean reportable = reportSubject != null && reporter != null;
		int count = reportable ? 4 : 3;
		// Subtracts the outer margins, the 84 px kept for Done and 4 px per button, then splits
		// the rest and clamps it to 26..112. A 640 px panel with four buttons gives 128, clamped
		// to 112. A 300 px panel with three gives 58, which is under 70, so the buttons turn
		// icon-only.
		int bw = Math.clamp((w - 28 - 84 - 4 * count) / count, 26, 112);
		boolean icons = bw < 70;
		// Buttons start at x + 14 and step by bw + 4, so each later one sits at x + 14 + n * (bw +
		// 4).
		addRenderableWidget(footer("Copy debug data", "\u25a3", "Copy the full readable dump", icons, () ->
			copy(dump.readable(), "Debug data copied")).bounds(x + 14, by, bw, 20).build());
		addRenderableWidget(footer("Copy raw JSON", "\u2261", "Copy the ItemStack codec JSON", icons, () ->
			copy(dump.raw(), "Raw JSON copied")).bounds(x + 18 + bw, by, bw, 20).build());
		// allOpen is fixed when init runs, so the label shows the state at build time. The action
		// re-checks collapsed itself and rebuilds the widgets so the label flips.
		boolean allOpen = collapsed.isEmpty();
		addRenderableWidget(footer(allOpen ? "Collapse all" : "Expand all", allOpen ? "\u25b4" : "\u25be",
			allOpen ? "Fold every section" : "Unfold every section", icons, () -> {
			if (collapsed.isEmpty()) {
				for (int i = 0; i < sections.size(); i++) {
					collapsed.add(i);
				}
			} else {
				collapsed.clear();
			}
			relayout();
			rebuildWidgets();
		}).bounds(x + 22 + 2 * bw, by, bw, 20).build());
		// Matches the right edge of the third button, or the fourth one when Report is added
		// below.
		footerEnd = x + 22 + 3 * bw;
		if (reportable) {
			addRenderableWidget(footer("Report", "!", "Report classification: tell the server owners that CLEAN/UNCLEAN looks wrong", icons, () ->
				minecraft.gui.setScreen(new ReportClassificationScreen(this, reportSubject, reporter))).accent(MixelTheme.GOLD)
				.bounds(x + 26 + 3 * bw, by, bw, 20).build());
			footerEnd = x + 26 + 4 * bw;
		}
		// Done is anchored 84 px from the panel's right edge, independent of bw.
		addRenderableWidget(MixelButton.styled(Component.literal("Done"), button -> onClose()).primary()
			.icon("").accent(MixelTheme.GOLD).bounds(x + w - 84, by, 70, 20).build());
		// Runs on every init because a resize changes viewW and therefore the wrap width of each
		// line.
		relayout();
	}

	/**
	 * In icon-only mode the label is replaced by the icon, and the tooltip still explains the
	 * action.
	 */
	private static MixelButton.Builder footer(String label, String icon, String tooltip, boolean iconOnly, Runnable action) {
		MixelButton.Builder builder = MixelButton.styled(Component.literal(label), button -> action.run()).tooltip(tooltip);
		return iconOnly ? builder.iconOnly(icon) : builder.icon(icon);
	}

	private void copy(String text, String message) {
		minecraft.keyboardHandler.setClipboard(text);
		notice = "✓ " + message;
		noticeAt = System.currentTimeMillis();
	}

	/** Rebuilds the wrapped, possibly-collapsed row list the scroller walks. */
	private void relayout() {
		// Wrap width is the viewport less 40 px, never below 40. Example: the first section is
		// expanded with 3 wrapped lines and the second is folded. Header at 4, lines at 26, 36 and
		// 46, then gaps up to 64. The second header sits at 64, then 86 + 4 gives a contentHeight
		// of 90.
		rows.clear();
		int wrap = Math.max(40, viewW() - 40);
		int y = 4;
		for (int s = 0; s < sections.size(); s++) {
			rows.add(new Row(s, null, y, HEADER_H));
			y += HEADER_H + 2;
			if (!collapsed.contains(s)) {
				for (String line : sections.get(s).lines()) {
					for (FormattedCharSequence part : font.split(styled(line, sections.get(s).raw()), wrap)) {
						rows.add(new Row(s, part, y, LINE_H));
						y += LINE_H;
					}
				}
				y += SECTION_GAP;
			}
			y += SECTION_GAP;
		}
		contentHeight = y;
		// Re-clamped because folding or resizing can shrink the content below the current scroll.
		scroll = Math.clamp(scroll, 0, maxScroll());
	}

	/** Dims the `key:` of a curated line so the value reads as the subject; the raw section stays muted. */
	private static Component styled(String line, boolean raw) {
		if (raw) {
			return Component.literal(line).withColor(MixelTheme.MUTED);
		}
		int colon = line.indexOf(": ");
		// A line ending in a colon with no ": " inside is drawn as a sub-heading.
		if (line.endsWith(":") && colon < 0) {
			return Component.literal(line).withColor(MixelTheme.CYAN);
		}
		if (line.equals("<none>") || line.equals("<absent>") || line.equals("<not present>")) {
			return Component.literal(line).withColor(MixelTheme.TEXT_DIM);
		}
		// The line is split only when the colon falls after index 0 and before 36, so prose with a
		// late ": " stays one colour. The key keeps its colon and the value starts with the space,
		// e.g. "count:" is dimmed and " 3" is bright.
		if (colon > 0 && colon < 36) {
			return Component.literal(line.substring(0, colon + 1)).withColor(MixelTheme.MUTED)
				.append(Component.literal(line.substring(colon + 1)).withColor(MixelTheme.TEXT));
		}
		return Component.literal(line).withColor(MixelTheme.TEXT_BODY);
	}

	/**
	 * Content height minus viewport height, or zero when everything fits.
	 */
	private int maxScroll() {
		return Math.max(0, contentHeight - (viewBottom() - viewTop()));
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		if (vertical != 0) {
			// Only the sign of the wheel delta is used. Each notch moves three lines (30 px), and
			// a positive delta scrolls up toward 0.
			scroll = Math.clamp(scroll - (int) Math.signum(vertical) * LINE_H * 3, 0, maxScroll());
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Widgets are checked first, so footer buttons win over the viewport.
		if (super.mouseClicked(event, doubleClick)) {
			return true;
		}
		if (event.button() == 0 && UiRenderer.inside(event.x(), event.y(), viewX(), viewTop(), viewW(), viewBottom() - viewTop())) {
			// Converts to content coordinates, the same frame as Row.y, by removing the viewport
			// top and adding the scroll.
			double contentY = event.y() - viewTop() + scroll;
			for (Row row : rows) {
				if (row.header() && contentY >= row.y() && contentY < row.y() + row.height()) {
					// A click at or right of copyX copies the section title followed by its lines.
					// Anything left of it toggles the fold.
					if (event.x() >= copyX()) {
						ItemMetadataSections.Section section = sections.get(row.section());
						copy(section.title() + "\n" + String.join("\n", section.lines()), section.title() + " copied");
					} else {
						// remove returns false when the index was absent, so a single lookup turns
						// a fold into an unfold and the reverse.
						if (!collapsed.remove(row.section())) {
							collapsed.add(row.section());
						}
						relayout();
						// rebuildWidgets re-runs init, so the footer toggle label follows the new
						// collapsed set.
						rebuildWidgets();
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pill is inset 8 px from the viewport's right edge.
	 */
	private int copyX() {
		return viewX() + viewW() - 8 - COPY_W;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		MixelTheme.backdrop(graphics, width, height);
		MixelTheme.panel(graphics, left(), top(), panelW(), panelH(), MixelTheme.GOLD);
		UiRenderer.inset(graphics, viewX(), viewTop() - 2, viewW(), viewBottom() - viewTop() + 4);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		int x = viewX();
		int w = viewW();
		UiRenderer.header(graphics, font, left() + 14, top() + 13, "Item metadata", null, MixelTheme.GOLD, panelW() - 28);
		String sub = "Read-only client snapshot · click a section to fold it";
		int subX = left() + 23 + UiRenderer.titleWidth(font, "Item metadata") + 8;
		if (left() + panelW() - 14 - subX > 60) {
			UiRenderer.small(graphics, font, UiRenderer.clipSmall(font, sub, left() + panelW() - 14 - subX), subX, top() + 16, MixelTheme.MUTED);
		}

		// The scissor clips partly visible rows at the viewport edges, and rows lying fully
		// outside are skipped before drawing.
		graphics.enableScissor(x, viewTop(), x + w, viewBottom());
		int origin = viewTop() - scroll;
		for (Row row : rows) {
			int y = origin + row.y();
			if (y + row.height() < viewTop() || y > viewBottom()) {
				continue;
			}
			if (row.header()) {
				renderHeader(graphics, row.section(), x + 4, y, w - 12, mouseX, mouseY);
			} else {
				UiRenderer.vhairline(graphics, x + 14, y, LINE_H, MixelTheme.withAlpha(
					sections.get(row.section()).raw() ? MixelTheme.VIOLET : MixelTheme.GOLD, 0.35));
				graphics.text(font, row.text(), x + 22, y + 1, MixelTheme.TEXT, false);
			}
		}
		graphics.disableScissor();
		// The scrollbar counts as hovered when the mouse is in the rightmost 8 px strip of the
		// viewport.
		UiRenderer.scrollbar(graphics, x + w - 5, viewTop() + 2, viewBottom() - viewTop() - 4, scroll, viewBottom() - viewTop(),
			Math.max(1, contentHeight), UiRenderer.inside(mouseX, mouseY, x + w - 8, viewTop(), 8, viewBottom() - viewTop()));

		// Counts source lines, not wrapped rows, so folding does not change it.
		String lines = sections.stream().mapToInt(s -> s.lines().size()).sum() + " lines · " + sections.size() + " sections";
		// The copy notice takes priority for 2.5 s when it fits right of footerEnd; otherwise the
		// line and section counts show if they fit. Both are right-aligned 92 px from the panel
		// edge to clear Done.
		if (!notice.isBlank() && System.currentTimeMillis() - noticeAt < 2500L
			&& left() + panelW() - 92 - font.width(notice) > footerEnd + 4) {
			graphics.text(font, notice, left() + panelW() - 92 - font.width(notice), top() + panelH() - 24, MixelTheme.SUCCESS, false);
		} else if (left() + panelW() - 92 - UiRenderer.smallWidth(font, lines) > footerEnd + 8) {
			UiRenderer.small(graphics, font, lines, left() + panelW() - 92 - UiRenderer.smallWidth(font, lines), top() + panelH() - 23, MixelTheme.TEXT_DIM);
		}
		// Widgets are drawn last so they sit above the rows and text.
		super.extractRenderState(graphics, mouseX, mouseY, delta);
	}

	/**
	 * Hover zones split at copyX so the fold area and Copy pill highlight separately. Both also
	 * require the mouse to be inside the viewport vertically, because a partly scrolled-out header
	 * is still drawn under the scissor.
	 */
	private void renderHeader(GuiGraphicsExtractor g, int index, int x, int y, int w, int mouseX, int mouseY) {
		ItemMetadataSections.Section section = sections.get(index);
		boolean open = !collapsed.contains(index);
		boolean inView = mouseY >= viewTop() && mouseY < viewBottom();
		boolean copyHover = inView && UiRenderer.inside(mouseX, mouseY, copyX(), y, viewX() + viewW() - copyX(), HEADER_H);
		boolean hover = inView && !copyHover && UiRenderer.inside(mouseX, mouseY, x, y, copyX() - x, HEADER_H);
		int accent = section.raw() ? MixelTheme.VIOLET : MixelTheme.GOLD;
		UiShapes.rect(g, x, y, w, HEADER_H, 5, hover ? MixelTheme.ROW_HOVER : MixelTheme.withAlpha(MixelTheme.ROW_REST, 0.85));
		UiIcons.draw(g, open ? "\u25be" : "\u25b8", x + 10, y + HEADER_H / 2f, 7, hover ? accent : MixelTheme.MUTED);
		g.text(font, section.title(), x + 20, y + 6, MixelTheme.TEXT, false);

		int after = x + 28 + font.width(section.title());
		String count = section.lines().size() + (section.lines().size() == 1 ? " line" : " lines");
		int countX = copyX() - 10 - UiRenderer.smallWidth(font, count);
		// The note appears only with more than 24 px between the title end and the count, and it
		// is clipped to leave an 8 px gap.
		if (section.note() != null && countX - after > 24) {
			UiRenderer.small(g, font, UiRenderer.clipSmall(font, section.note(), countX - after - 8), after, y + 7, MixelTheme.TEXT_DIM);
		}
		UiRenderer.small(g, font, count, countX, y + 7, MixelTheme.TEXT_DIM);

		int cx = copyX();
		UiRenderer.pill(g, cx, y + 3, COPY_W, HEADER_H - 6, copyHover ? MixelTheme.withAlpha(MixelTheme.CYAN, 0.2) : MixelTheme.WASH);
		UiIcons.draw(g, "\u25a3", cx + 10, y + HEADER_H / 2f, 7, copyHover ? MixelTheme.CYAN : MixelTheme.MUTED);
		UiRenderer.small(g, font, "Copy", cx + 18, y + 7, copyHover ? MixelTheme.TEXT : MixelTheme.MUTED);
		if (copyHover) {
			UiRenderer.tooltipNow(g, font, Component.literal("Copy the " + section.title() + " section"), mouseX, mouseY);
		}
	}
}
