/*
 * Lists recently seen chat links as paged rows that open or copy each link, with shortcuts for the
 * newest link and a dashboard callback. init reads the history on every widget build, clamps the
 * page to the current list and adds one row button and one copy button per visible entry. Paging
 * only changes page and rebuilds. The render pass reads the history again for the empty state and
 * page counter.
 */
package dev.sydetor.ui;

import dev.sydetor.links.ChatLinkHistory;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class LinksScreen extends Screen {
	/**
	 * A row button is 28 px tall; the 31 px pitch leaves a 3 px gap between rows.
	 */
	private static final int ROW_H = 28;
	private static final int ROW_PITCH = 31;

	private final ChatLinkHistory history;
	private final Runnable dashboard;
	/**
	 * Zero-based page index. Stepping down is labelled "Newer links" and stepping up "Older
	 * links".
	 */
	private int page;
	private String notice = "";
	private long noticeAt;

	public LinksScreen(ChatLinkHistory history, Runnable dashboard) {
		super(Component.literal("Browser / Links"));
		this.history = history;
		this.dashboard = dashboard;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private int panelW() {
		// Panel is at most 400 by 290, shrunk to leave an 8 px margin, and centred.
		return Math.min(400, width - 16);
	}

	private int panelH() {
		return Math.min(290, height - 16);
	}

	private int left() {
		return (width - panelW()) / 2;
	}

	private int top() {
		return (height - panelH()) / 2;
	}

	private int listTop() {
		return top() + 66;
	}

	private int perPage() {
		// Rows that fit between listTop and 40 px above the panel bottom, at least 1. A 290 px
		// panel gives (290 - 40 - 66) / 31 = 5.
		return Math.max(1, (top() + panelH() - 40 - listTop()) / ROW_PITCH);
	}

	@Override
	protected void init() {
		int x = left();
		int y = top();
		int w = panelW();
		int h = panelH();
		// latest is read once per build, so both shortcut buttons are disabled when it is null,
		// and their lambdas check it again.
		ChatLinkHistory.Entry latest = history.latest();
		addRenderableWidget(MixelButton.styled(Component.literal("Dashboard"), button -> dashboard.run())
			.ghost().icon("\u2197").tooltip("Open the local web dashboard")
			.bounds(x + w - 96, y + 10, 82, 20).build());
		int half = (w - 32) / 2;
		addRenderableWidget(MixelButton.styled(Component.literal("Open latest"), button -> {
			if (latest != null) {
				open(latest.url());
			}
		}).icon("\u2197").primary().bounds(x + 14, y + 38, half, 20).build()).active = latest != null;
		addRenderableWidget(MixelButton.styled(Component.literal("Copy latest"), button -> {
			if (latest != null) {
				copy(latest.url());
			}
		}).icon("\u25a3").bounds(x + 18 + half, y + 38, half, 20).build()).active = latest != null;

		List<ChatLinkHistory.Entry> links = history.recent();
		int perPage = perPage();
		// The last valid page is (size - 1) / perPage: 11 links at 5 per page gives 2. An empty
		// list gives 0.
		page = Math.clamp(page, 0, Math.max(0, (links.size() - 1) / perPage));
		long now = System.currentTimeMillis();
		for (int i = page * perPage; i < Math.min(links.size(), page * perPage + perPage); i++) {
			ChatLinkHistory.Entry entry = links.get(i);
			Parts parts = parts(entry.url());
			// The relative time is fixed at build time and refreshes only when widgets are
			// rebuilt.
			String time = RelativeTimeFormatter.format(entry.observedAt(), now);
			int rowY = listTop() + (i - page * perPage) * ROW_PITCH;
			int accent = monogramColor(parts.host());
			addRenderableWidget(MixelButton.styled(Component.literal(entry.url()), button -> open(entry.url()))
				.tooltip(entry.url() + (entry.sourceText() == null ? "" : "\n\n" + entry.sourceText()))
				.content((g, bx, by, bw, bh, hover, active) -> {
					UiShapes.rect(g, bx + 6, by + 5, 18, 18, 5,
						MixelTheme.withAlpha(accent, 0.18 + 0.08 * hover));
					String letter = parts.host().isEmpty() ? "?" : parts.host().substring(0, 1).toUpperCase(Locale.ROOT);
					g.text(font, letter, bx + 15 - font.width(letter) / 2, by + 10, accent, false);
					int textX = bx + 32;
					int right = bx + bw - 30 - UiRenderer.smallWidth(font, time);
					g.text(font, UiRenderer.clip(font, parts.host(), right - textX - 6), textX, by + 5, MixelTheme.TEXT, false);
					UiRenderer.small(g, font, UiRenderer.clipSmall(font, parts.rest(), bw - 70), textX, by + 16, MixelTheme.MUTED);
					UiRenderer.small(g, font, time, right, by + 6, MixelTheme.TEXT_DIM);
				}).accent(MixelTheme.CYAN).bounds(x + 14, rowY, w - 28 - 24, ROW_H).build());
			addRenderableWidget(MixelButton.styled(Component.literal("Copy link"), button -> copy(entry.url()))
				.ghost().iconOnly("\u25a3").accent(MixelTheme.CYAN).tooltip("Copy link")
				.bounds(x + w - 36, rowY + 4, 22, 20).build());
		}
		int by = y + h - 32;
		addRenderableWidget(MixelButton.styled(Component.literal("\u2039"), button -> {
			page--;
			rebuildWidgets();
		}).ghost().tooltip("Newer links").bounds(x + 14, by, 22, 20).build()).active = page > 0;
		addRenderableWidget(MixelButton.styled(Component.literal("\u203a"), button -> {
			page++;
			rebuildWidgets();
		}).ghost().tooltip("Older links").bounds(x + 38, by, 22, 20).build()).active = (page + 1) * perPage < links.size();
	}

	private void copy(String url) {
		minecraft.keyboardHandler.setClipboard(url);
		notice = "✓ Link copied";
		noticeAt = System.currentTimeMillis();
	}

	/**
	 * floorMod keeps the index in 0..3 even for a negative hashCode, so a given host always gets
	 * the same colour.
	 */
	private static int monogramColor(String host) {
		int[] palette = {MixelTheme.CYAN, MixelTheme.GOLD, MixelTheme.GREEN, MixelTheme.VIOLET};
		return palette[Math.floorMod(host.hashCode(), palette.length)];
	}

	private record Parts(String host, String rest) {
	}

	private static Parts parts(String url) {
		try {
			URI uri = URI.create(url);
			String host = uri.getHost() == null ? url : uri.getHost().replaceFirst("^www\\.", "");
			String rest = (uri.getRawPath() == null ? "" : uri.getRawPath())
				+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			return new Parts(host, rest.isEmpty() || rest.equals("/") ? url : rest);
		} catch (IllegalArgumentException exception) {
			return new Parts(url, "");
		}
	}

	private void open(String link) {
		URI uri;
		try {
			uri = URI.create(link);
		} catch (IllegalArgumentException exception) {
			return;
		}
		// Only valid http or https URIs with a host are passed on; anything else is ignored.
		if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
			return;
		}
		clickUrlAction(minecraft, this, uri);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		MixelTheme.backdrop(graphics, width, height);
		MixelTheme.panel(graphics, left(), top(), panelW(), panelH(), MixelTheme.CYAN);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		int x = left();
		int y = top();
		int w = panelW();
		int h = panelH();
		UiRenderer.header(graphics, font, x + 14, y + 13, "Links", null, MixelTheme.CYAN, w - 124);
		String subtitle = "From MixelPixel chat";
		int titleEnd = x + 23 + UiRenderer.titleWidth(font, "Links") + 8;
		// Subtitle is drawn only if it fits before the 100 px kept for the Dashboard button.
		if (x + w - 100 - titleEnd > UiRenderer.smallWidth(font, subtitle)) {
			UiRenderer.small(graphics, font, subtitle, titleEnd, y + 16, MixelTheme.MUTED);
		}
		List<ChatLinkHistory.Entry> links = history.recent();
		if (links.isEmpty()) {
			UiRenderer.emptyState(graphics, font, x + w / 2, listTop() + Math.max(4, (top() + h - 40 - listTop()) / 2 - 40),
				w - 50, "\u2197", "No links yet",
				"Links posted in MixelPixel chat, even plain-text ones, are collected here.", MixelTheme.CYAN);
		} else {
			// Ceiling division: 11 links at 5 per page gives 3 pages.
			int pages = Math.max(1, (links.size() + perPage() - 1) / perPage());
			String counter = links.size() + (links.size() == 1 ? " link" : " links") + " · page " + (page + 1) + " of " + pages;
			UiRenderer.small(graphics, font, counter, x + 68, y + h - 26, MixelTheme.MUTED);
		}
		if (!notice.isBlank() && System.currentTimeMillis() - noticeAt < 2500L) {
			graphics.text(font, notice, x + w - 14 - font.width(notice), y + h - 26, MixelTheme.SUCCESS, false);
		}
		super.extractRenderState(graphics, mouseX, mouseY, delta);
	}
}
