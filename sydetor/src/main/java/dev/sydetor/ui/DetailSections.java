/*
 * Draws the sections of an item detail panel: a price-history chart with range chips, a
 * data-source line, condition headline, review banner, change chips, reported reasons, and a
 * collapsible evidence block. Each drawing method takes a top y and returns the y just below what
 * it drew, so the caller stacks sections by feeding one result into the next call. Clicks are not
 * handled here. history and evidenceHeader append Hit rectangles to a caller-owned list during
 * render, and the caller later tests a click against that list and runs the matching action.
 * Tooltips are drawn straight away from the mouse coordinates passed in.
 */
package dev.sydetor.ui;

import dev.sydetor.market.MarketHistory;
import dev.sydetor.market.MarketInsight;
import dev.sydetor.protocol.v1.ReportReason;
import dev.sydetor.special.ConditionView;
import dev.sydetor.special.EvidenceView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/// Renders history, diff and evidence sections on their own layout track.
final class DetailSections {

    /**
     * Private constructor, because the class holds only static members and records.
     */
    private DetailSections() {
    }

    /// A clickable rectangle minted during render and hit-tested against the
    /// later click frame.
    record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * The bounds are half-open, so the right and bottom edges are excluded. A hit with x=10
         * and w=20 accepts mx from 10 up to, but not including, 30.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Bucket starts are passed to Instant.ofEpochMilli, and from is subtracted from them, so the
     * times here are epoch milliseconds. loading can be true while older buckets are still
     * present.
     */
    record History(List<MarketHistory.Bucket> asking, List<MarketHistory.Bucket> sales,
                   long from, long to, long bucketMillis, String source, boolean loading) {
        /**
         * True only when neither series has a bucket. history uses this to choose between the
         * placeholder, the "no prices" message and the chart.
         */
        boolean empty() {
            return asking.isEmpty() && sales.isEmpty();
        }
    }

    // ------------------------------------------------------------------
    // Price history
    // ------------------------------------------------------------------

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
            .withZone(ZoneId.systemDefault());
    /**
     * Both formatters use English month names in the system default zone. DAY is also used by
     * date() for the evidence rows.
     */
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH)
            .withZone(ZoneId.systemDefault());
    /**
     * Height of the chart inset. The plot area starts 8 below the inset top and is GRAPH_H - 24 =
     * 50 tall, which leaves room for the time labels under it.
     */
    static final int GRAPH_H = 74;

    /// Range buttons + chart. Missing buckets render as gaps rather than being
    /// interpolated.
    static int history(GuiGraphicsExtractor g, Font font, int x, int y, int w, History data,
            MarketHistory.Window selected, Consumer<MarketHistory.Window> choose,
            List<Hit> hits, int mx, int my) {
        String title = "PRICE HISTORY" + (data != null && data.source() != null ? " · " + data.source() : "");
        // Total chip-row width: each label width plus 10 padding plus a 3 gap. It must match the
        // drawing loop below, and the title is clipped to the space that is left.
        int chipsW = 0;
        for (MarketHistory.Window window : MarketHistory.Window.values()) {
            chipsW += font.width(window.label) + 10 + 3;
        }
        UiRenderer.section(g, font, UiRenderer.clipSmall(font, title, w - chipsW - 20), x, y + 2, w - chipsW - 6, MixelTheme.CYAN);

        // Each chip adds a 3 gap to chipsW, so starting at x + w - chipsW + 3 makes the last
        // chip's right edge land exactly on x + w.
        int cx = x + w - chipsW + 3;
        for (MarketHistory.Window window : MarketHistory.Window.values()) {
            int cw = font.width(window.label) + 10;
            boolean on = window == selected;
            boolean hover = UiRenderer.inside(mx, my, cx, y, cw, 12);
            UiRenderer.pill(g, cx, y, cw, 12, on ? MixelTheme.tint(MixelTheme.CYAN, 0.30)
                    : MixelTheme.withAlpha(MixelTheme.TEXT, hover ? 0.12 : 0.06));
            g.text(font, window.label, cx + 5, y + 2, on ? MixelTheme.TEXT : MixelTheme.MUTED, false);
            // The selected chip also gets a Hit, so clicking it passes the same window to choose
            // again.
            hits.add(new Hit(cx, y, cw, 12, () -> choose.accept(window)));
            if (hover && !on) {
                UiRenderer.tooltipNow(g, font, Component.literal("Show the last " + window.label), mx, my);
            }
            cx += cw + 3;
        }

        int top = y + 16;
        UiRenderer.inset(g, x, top, w, GRAPH_H);

        // Because && binds tighter than ||, this covers a null History, or a load that has no
        // buckets yet. A reload that still has old buckets keeps drawing the old chart.
        if (data == null || data.loading() && data.empty()) {
            UiRenderer.skeleton(g, x + 8, top + GRAPH_H / 2 - 3, w - 16, 6, 0);
            UiRenderer.small(g, font, "Loading history" + UiRenderer.dots(), x + 8, top + GRAPH_H - 12, MixelTheme.TEXT_DIM);
            // Returns less height than the full chart, because no legend row is drawn.
            return top + GRAPH_H + 6;
        }

        if (data.empty()) {
            String text = "No prices recorded in the last " + selected.label;
            g.text(font, text, x + (w - font.width(text)) / 2, top + GRAPH_H / 2 - 4, MixelTheme.TEXT_DIM, false);
            return top + GRAPH_H + 6;
        }

        // A gutter on the right for the price labels, sized to a wide sample label, at least 28,
        // plus a 6 margin.
        int gutter = Math.max(UiRenderer.smallWidth(font, "999,9m"), 28) + 6;
        int px = x + 6;
        int pw = w - 12 - gutter;
        int py = top + 8;
        int ph = GRAPH_H - 24;

        // lo and hi span both series. The emptiness check above ensures at least one bucket, so lo
        // never stays at Double.MAX_VALUE.
        double lo = Double.MAX_VALUE;
        double hi = 0;
        for (MarketHistory.Bucket b : data.asking()) {
            lo = Math.min(lo, b.low());
            hi = Math.max(hi, b.high());
        }
        for (MarketHistory.Bucket b : data.sales()) {
            lo = Math.min(lo, b.low());
            hi = Math.max(hi, b.high());
        }
        // Widens a flat range so the scale has height. If every price is 100, hi becomes 111 and
        // lo becomes 90. If every price is 0, hi becomes 1 and lo stays 0.
        if (hi <= lo) {
            hi = lo * 1.1 + 1;
            lo = Math.max(0, lo * 0.9);
        }
        // Adds 8% headroom on both sides, with the floor kept at 0. For lo 90 and hi 111, pad is
        // 1.68, giving 88.32 to 112.68.
        double pad = (hi - lo) * 0.08;
        lo = Math.max(0, lo - pad);
        hi += pad;

        // Clamps the bucket width to at least 1 so the divisions below cannot divide by zero.
        long bucket = Math.max(1, data.bucketMillis());
        // Rounds the range up to whole buckets, never less than one bucket. For 25h with 6h
        // buckets: (25h + 6h - 1) / 6h = 5, times 6h = 30h.
        long span = Math.max(bucket, (data.to() - data.from() + bucket - 1) / bucket * bucket);

        // Three gridlines at the top, middle and bottom of the plot, labelled hi, the midpoint and
        // lo.
        for (int i = 0; i <= 2; i++) {
            int gy = py + ph * i / 2;
            UiRenderer.hairline(g, px, gy, pw, 0x16FFFFFF);
            String label = AuctionVisuals.money(hi - (hi - lo) * i / 2);
            UiRenderer.small(g, font, label, x + w - 6 - UiRenderer.smallWidth(font, label), gy - 3, MixelTheme.TEXT_DIM);
        }

        // Pixel width of one bucket, at least 2. With pw 300, 6h buckets and a 30h span, each slot
        // is 60px.
        float slot = Math.max(2f, (float) pw * data.bucketMillis() / span);
        int hovered = -1;
        // Hover resolution runs over the union of asking and sale buckets, so a
        // bucket with sales but no listings can still be inspected.
        List<Long> starts = new ArrayList<>();
        // Builds a list of distinct bucket starts, asking first and then sales, each in first-seen
        // order. contains is a linear search, so the cost grows with the square of the bucket
        // count.
        for (MarketHistory.Bucket b : data.asking()) {
            if (!starts.contains(b.start())) {
                starts.add(b.start());
            }
        }
        for (MarketHistory.Bucket b : data.sales()) {
            if (!starts.contains(b.start())) {
                starts.add(b.start());
            }
        }
        // The loop does not break, so where slots overlap the last matching start wins. The
        // vertical test uses the whole inset, not just the plot area.
        for (long start : starts) {
            float bx = px + (float) (start - data.from()) / span * pw;
            if (mx >= bx && mx < bx + slot && my >= top && my < top + GRAPH_H) {
                hovered = starts.indexOf(start);
            }
        }

        // Each asking bucket draws a faint band from low to high (at least 1.5 tall) and a 2px bar
        // at its median.
        for (MarketHistory.Bucket b : data.asking()) {
            float bx = px + (float) (b.start() - data.from()) / span * pw + 0.5f;
            float bw = Math.max(1.5f, slot - 1.5f);
            float yHigh = yOf(b.high(), lo, hi, py, ph);
            float yLow = yOf(b.low(), lo, hi, py, ph);
            float yMed = yOf(b.median(), lo, hi, py, ph);
            UiShapes.rect(g, bx, yHigh, bw, Math.max(1.5f, yLow - yHigh), 1f, MixelTheme.withAlpha(MixelTheme.CYAN, 0.16));
            UiShapes.rect(g, bx, yMed - 1, bw, 2f, 1f, MixelTheme.CYAN);
        }

        // Each sale is centred in its slot. The low-to-high line is drawn only for buckets with
        // more than one sale, and the median dot is always drawn.
        for (MarketHistory.Bucket b : data.sales()) {
            float cxs = px + (float) (b.start() - data.from()) / span * pw + slot / 2;
            if (b.count() > 1) {
                UiShapes.rect(g, cxs - 0.5f, yOf(b.high(), lo, hi, py, ph), 1f,
                        Math.max(1f, yOf(b.low(), lo, hi, py, ph) - yOf(b.high(), lo, hi, py, ph)), 0f,
                        MixelTheme.withAlpha(MixelTheme.GOLD, 0.45));
            }
            UiShapes.circle(g, cxs, yOf(b.median(), lo, hi, py, ph), 2.4f, MixelTheme.GOLD);
        }

        // End labels on the time axis: the left edge is the window length ago, the right edge is
        // now.
        String left = selected.label + " ago";
        UiRenderer.small(g, font, left, px, top + GRAPH_H - 11, MixelTheme.TEXT_DIM);
        UiRenderer.small(g, font, "now", px + pw - UiRenderer.smallWidth(font, "now"), top + GRAPH_H - 11, MixelTheme.TEXT_DIM);

        // Highlights the hovered slot and lists both series for that start. If several buckets
        // share a start, only the first of each series is shown.
        if (hovered >= 0) {
            long start = starts.get(hovered);
            float bx = px + (float) (start - data.from()) / span * pw;
            UiShapes.rect(g, bx, py - 2, Math.max(1.5f, slot - 1f), ph + 4, 1f, MixelTheme.withAlpha(MixelTheme.TEXT, 0.08));
            List<Component> lines = new ArrayList<>();
            // Day-long buckets are labelled by date only.
            lines.add(Component.literal((data.bucketMillis() >= 24 * 3600_000L ? DAY : HOUR)
                    .format(Instant.ofEpochMilli(start))).withColor(MixelTheme.MUTED));
            data.asking().stream().filter(b -> b.start() == start).findFirst().ifPresent(b ->
                    lines.add(Component.literal("Asking median " + AuctionVisuals.money(b.median())
                            + " (" + AuctionVisuals.money(b.low()) + " – " + AuctionVisuals.money(b.high())
                            + ") · " + b.count() + (b.count() == 1 ? " listing" : " listings")).withColor(MixelTheme.CYAN)));
            data.sales().stream().filter(b -> b.start() == start).findFirst().ifPresent(b ->
                    lines.add(Component.literal("Paid median " + AuctionVisuals.money(b.median())
                            + " · " + b.count() + (b.count() == 1 ? " sale" : " sales")).withColor(MixelTheme.GOLD)));
            UiRenderer.tooltipNow(g, font, lines, mx, my);
        }

        // Legend row under the inset.
        int ly = top + GRAPH_H + 4;
        UiShapes.rect(g, x + 2, ly + 3, 8f, 2f, 1f, MixelTheme.CYAN);
        // UiRenderer.small returns the drawn width, which is used here to place the gold dot 10
        // past the end of the first legend entry.
        int lx = x + 13 + UiRenderer.small(g, font, "Asking prices (band low–high)", x + 13, ly, MixelTheme.MUTED) + 10;
        UiShapes.circle(g, lx + 3, ly + 4, 2.4f, MixelTheme.GOLD);
        UiRenderer.small(g, font, "Completed sales", lx + 9, ly, MixelTheme.MUTED);

        // Totals across all buckets.
        int listings = data.asking().stream().mapToInt(MarketHistory.Bucket::count).sum();
        int sales = data.sales().stream().mapToInt(MarketHistory.Bucket::count).sum();
        String counts = listings + (listings == 1 ? " listing" : " listings") + " · "
                + sales + (sales == 1 ? " sale" : " sales");
        // The totals are drawn right-aligned only when they fit after the legend with a 12 gap.
        // Otherwise they are left out.
        if (lx + 9 + UiRenderer.smallWidth(font, "Completed sales") + 12 + UiRenderer.smallWidth(font, counts) < x + w) {
            UiRenderer.small(g, font, counts, x + w - UiRenderer.smallWidth(font, counts), ly, MixelTheme.TEXT_DIM);
        }
        // The full chart takes 16 + GRAPH_H + 4 + 14 below y.
        return ly + 14;
    }

    /**
     * Maps a price linearly so lo sits at the plot bottom and hi at its top. With lo 0, hi 100, py
     * 10 and ph 50, a price of 25 gives 10 + 50 - 12.5 = 47.5. The range fixes in history make hi
     * greater than lo.
     */
    private static float yOf(double price, double lo, double hi, int py, int ph) {
        return (float) (py + ph - (price - lo) / (hi - lo) * ph);
    }

    // ------------------------------------------------------------------
    // Source provenance line
    // ------------------------------------------------------------------

    /// One plain-language sentence naming where the numbers come from, with the
    /// per-figure sources explained on hover.
    static int sourceLine(GuiGraphicsExtractor g, Font font, int x, int y, int w,
            MarketInsight insight, boolean offline, long now, int mx, int my) {
        // Picks the status dot colour from the data source. CACHED_GLOBAL and MIXED share cyan.
        int color = switch (insight.source()) {
            case GLOBAL -> MixelTheme.SUCCESS;
            case CACHED_GLOBAL, MIXED -> MixelTheme.CYAN;
            case LOCAL -> MixelTheme.NEUTRAL;
            case NONE -> MixelTheme.TEXT_DIM;
        };
        UiShapes.circle(g, x + 3, y + 4, 2.3f, color);
        // When offline, sources that are neither global nor MIXED get "server offline", and the
        // rest get plain "offline".
        String text = "Market data · " + insight.sourceLine(now)
                + (offline
                ? (!insight.source().global() && insight.source() != MarketInsight.DataSource.MIXED
                    ? " · server offline" : " · offline")
                : "");
        // The returned text width sets the hover area: the dot and the text plus 12, in a band 11
        // tall starting 2 above y.
        int tw = UiRenderer.small(g, font, UiRenderer.clipSmall(font, text, w - 10), x + 9, y, MixelTheme.MUTED);
        if (UiRenderer.inside(mx, my, x, y - 2, tw + 12, 11)) {
            UiRenderer.tooltipNow(g, font, List.of(
                    Component.literal("Asking prices: " + insight.askingSource().label + " · " + insight.sampleCount() + " samples"),
                    Component.literal("Completed sales: " + insight.salesSource().label + " · " + insight.saleCount() + " sales"),
                    Component.literal("Each figure comes from one source; the one with more data wins.")
                            .withColor(MixelTheme.MUTED)
            ), mx, my);
        }
        return y + 12;
    }

    // ------------------------------------------------------------------
    // Condition family
    // ------------------------------------------------------------------

    static int conditionColor(ConditionView view) {
        // With a NONE basis the colour is grey, whatever the condition is.
        if (view.basis() == ConditionView.Basis.NONE) {
            return MixelTheme.NEUTRAL;
        }
        return AuctionVisuals.conditionColor(view.condition());
    }

    static int conditionHeadline(GuiGraphicsExtractor g, Font font, int x, int y, int w, ConditionView view) {
        int color = conditionColor(view);
        String label = view.symbolHeadline();
        // The pill is 8 wider than the label on each side, matching the text offset at x + 8.
        int pw = font.width(label) + 16;
        // Inferred classifications get a lighter fill and a stronger outline.
        UiShapes.rect(g, x, y, pw, 18f, 9f, MixelTheme.tint(color, view.basis() == ConditionView.Basis.INFERRED ? 0.14 : 0.24));
        UiShapes.border(g, x, y, pw, 18f, 9f, MixelTheme.withAlpha(color, view.basis() == ConditionView.Basis.INFERRED ? 0.55 : 0.30));
        g.text(font, label, x + 8, y + 5, MixelTheme.mix(color, MixelTheme.TEXT, 0.25), false);
        // The optional subtitle sits to the right of the pill, clipped to the width that remains.
        if (view.subtitle() != null) {
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, view.subtitle(), w - pw - 10), x + pw + 8, y + 6, MixelTheme.MUTED);
        }
        return y + 22;
    }

    static int review(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mx, int my) {
        // A fixed amber banner. The tooltip repeats the text in full because the single line may
        // be clipped.
        UiShapes.rect(g, x, y, w, 16f, 5f, MixelTheme.tint(MixelTheme.WARNING, 0.10));
        UiIcons.draw(g, "!", x + 9, y + 8, 8f, MixelTheme.WARNING);
        String text = "Canonical under review · The current definition still applies until an owner decides.";
        UiRenderer.small(g, font, UiRenderer.clipSmall(font, text, w - 24), x + 18, y + 5,
                MixelTheme.mix(MixelTheme.WARNING, MixelTheme.TEXT, 0.4));
        if (UiRenderer.inside(mx, my, x, y, w, 16)) {
            UiRenderer.tooltipNow(g, font, List.of(
                    Component.literal("Canonical under review"),
                    Component.literal("Owners were asked to look at this definition (reports or contradicting evidence).")
                            .withColor(MixelTheme.MUTED),
                    Component.literal("The current definition still applies until an owner decides.")
                            .withColor(MixelTheme.MUTED)
            ), mx, my);
        }
        return y + 20;
    }

    /// Chips summarising how the item differs from the default definition.
    static List<AuctionVisuals.Chip> changeChips(ConditionView view) {
        // ADDED chips show the new level, REMOVED chips the old level, and LEVEL chips both. Any
        // other kind adds no chip. Labels use the display name, while tooltips show the raw
        // enchantment key.
        List<AuctionVisuals.Chip> chips = new ArrayList<>();
        for (ConditionView.Change change : view.changes()) {
            String name = AuctionVisuals.enchantmentName(change.enchantment());
            switch (change.kind()) {
                case ADDED -> chips.add(new AuctionVisuals.Chip("+ " + name + level(change.enchantment(), change.to()),
                        MixelTheme.WARNING, Component.literal(change.enchantment() + " added · not part of the default definition")));
                case REMOVED -> chips.add(new AuctionVisuals.Chip("− " + name + level(change.enchantment(), change.from()),
                        MixelTheme.ERROR, Component.literal(change.enchantment() + " missing compared to the default definition")));
                case LEVEL -> chips.add(new AuctionVisuals.Chip(name + " " + AuctionVisuals.roman(change.from())
                        + " → " + AuctionVisuals.roman(change.to()), MixelTheme.WARNING,
                        Component.literal(change.enchantment() + " level " + change.from() + " → " + change.to())));
                default -> {
                }
            }
        }
        return chips;
    }

    /**
     * Drops the level suffix only at level 1 for keys ending in mending or soul_bound. For
     * example, ("minecraft:mending", 1) gives "", and level 2 gives a space plus roman(2).
     */
    private static String level(String key, int level) {
        return level == 1 && (key.endsWith("mending") || key.endsWith("soul_bound"))
                ? "" : " " + AuctionVisuals.roman(level);
    }

    /// Names the reasons the user reported this revision for and whether each
    /// report is queued or sent.
    static int reported(GuiGraphicsExtractor g, Font font, int x, int y, int w,
            Map<String, String> reported) {
        // An empty map draws nothing and returns y unchanged, so the line takes no space.
        if (reported.isEmpty()) {
            return y;
        }
        List<String> parts = new ArrayList<>();
        // Parts follow the map's own iteration order.
        reported.forEach((reason, state) -> {
            String label;
            try {
                // Reason names that valueOf does not recognise throw IllegalArgumentException, and
                // the raw string is shown instead.
                label = ReportClassificationScreen.label(ReportReason.valueOf(reason));
            } catch (IllegalArgumentException ignored) {
                label = reason;
            }
            // Any state other than "QUEUED" is labelled as sent.
            parts.add(label + (state.equals("QUEUED") ? " (queued)" : " (sent)"));
        });
        UiIcons.draw(g, "✓", x + 4, y + 4, 7f, MixelTheme.SUCCESS);
        UiRenderer.small(g, font, UiRenderer.clipSmall(font,
                "You reported this revision: " + String.join(", ", parts), w - 12),
                x + 11, y, MixelTheme.mix(MixelTheme.SUCCESS, MixelTheme.TEXT, 0.5));
        return y + 12;
    }

    // ------------------------------------------------------------------
    // Evidence disclosure
    // ------------------------------------------------------------------

    /// The direction triangle shows whether the section is open.
    static int evidenceHeader(GuiGraphicsExtractor g, Font font, int x, int y, int w,
            EvidenceView view, boolean open, Runnable toggle, List<Hit> hits, int mx, int my) {
        // The hover and click area reaches 2 past each side of the row.
        boolean hover = UiRenderer.inside(mx, my, x - 2, y, w + 4, 14);
        if (hover) {
            UiShapes.rect(g, x - 3, y, w + 6, 14f, 3f, MixelTheme.ROW_HOVER);
        }
        UiIcons.draw(g, open ? "▾" : "▸", x + 3, y + 7, 7f, MixelTheme.VIOLET);
        // The revision appears only when it is positive.
        String summary = view.statusLabel() + (view.revision() > 0 ? " · rev " + view.revision() : "");
        int sw = UiRenderer.smallWidth(font, summary);
        // The heading is clipped so the right-aligned summary keeps its space.
        UiRenderer.section(g, font, UiRenderer.clipSmall(font, "CANONICAL EVIDENCE", w - 34 - sw),
                x + 10, y + 3, w - 16 - sw, MixelTheme.VIOLET);
        UiRenderer.small(g, font, summary, x + w - sw, y + 4, MixelTheme.MUTED);
        // The whole row toggles. The caller keeps the open state, passes it in, and flips it
        // through toggle.
        hits.add(new Hit(x - 2, y, w + 4, 14, toggle));
        if (hover) {
            UiRenderer.tooltipNow(g, font,
                    Component.literal(open ? "Hide evidence" : "Show how this canonical definition is supported"), mx, my);
        }
        return y + 17;
    }

    static int evidenceBody(GuiGraphicsExtractor g, Font font, int x, int y, int w,
            EvidenceView view, long now, int mx, int my) {
        // Each row is a label and value pair. The first four rows always appear, and the rest only
        // when server evidence is available.
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Status", view.statusLabel()});
        rows.add(new String[]{"Source", view.sourceLabel()});
        rows.add(new String[]{"Revision", view.revision() <= 0 ? "–"
                : view.revision() + (view.definitionVersion() > 0 ? " · definition v" + view.definitionVersion() : "")});
        rows.add(new String[]{"Inference", view.inferenceConfidence() == null ? "–"
                : view.inferenceConfidence() + (view.advisory() ? " · advisory" : "")});
        if (view.available()) {
            rows.add(new String[]{"Exact copies", Integer.toString(view.exact())});
            rows.add(new String[]{"Explainable variants", Integer.toString(view.explainable())});
            rows.add(new String[]{"Unexplained variants", Integer.toString(view.unexplained())});
            rows.add(new String[]{"Unique sellers", Integer.toString(view.sellers())});
            rows.add(new String[]{"Sources", Integer.toString(view.sources())});
            rows.add(new String[]{"Copies total", Integer.toString(view.copies())});
            rows.add(new String[]{"First seen", date(view.firstSeen())});
            rows.add(new String[]{"Last seen", view.lastSeen() <= 0 ? "–"
                    : MarketInsight.ago(view.lastSeen(), now)});
        }

        // Two columns once the panel is wide enough; single otherwise.
        int columns = w >= 360 ? 2 : 1;
        // Column width after the 12 gaps. With w = 400, two columns are (400 - 12) / 2 = 194 wide.
        // Row i goes in column i % columns, on line i / columns.
        int colW = (w - (columns - 1) * 12) / columns;
        for (int i = 0; i < rows.size(); i++) {
            int cx = x + (i % columns) * (colW + 12);
            int cy = y + (i / columns) * 11;
            String[] row = rows.get(i);
            UiRenderer.small(g, font, row[0], cx, cy, MixelTheme.MUTED);
            // The value is clipped to what the label leaves, less 8, and then right-aligned in the
            // column.
            String value = UiRenderer.clipSmall(font, row[1], colW - UiRenderer.smallWidth(font, row[0]) - 8);
            UiRenderer.small(g, font, value, cx + colW - UiRenderer.smallWidth(font, value), cy, MixelTheme.TEXT_BODY);
        }
        // Advances by the rounded-up number of lines times 11, plus 4. Twelve rows in two columns
        // give 6 × 11 + 4 = 70.
        y += ((rows.size() + columns - 1) / columns) * 11 + 4;

        // Without server evidence, a note replaces the variants and the footer, and the method
        // stops here.
        if (!view.available()) {
            y = wrappedSmall(g, font, "No server evidence synced for this item. The classification uses this installation's data.",
                    x, y, w, MixelTheme.TEXT_DIM);
            return y + 4;
        }

        if (!view.modifications().isEmpty()) {
            UiRenderer.small(g, font, "COMMON VARIANTS", x, y + 2, MixelTheme.withAlpha(MixelTheme.VIOLET, 0.9));
            y += 13;
            // Bars are scaled against the largest count among all modifications, not just the six
            // shown. With max 40, a 60px bar and 10 copies, the fill is 15px, never below 2.
            int max = view.modifications().stream().mapToInt(EvidenceView.Modification::copies).max().orElse(1);
            for (EvidenceView.Modification modification : view.modifications().stream().limit(6).toList()) {
                String label = modificationLabel(modification);
                String count = Integer.toString(modification.copies());
                // The count column is always wide enough for four digits, so the bars line up.
                int countW = UiRenderer.smallWidth(font, "9999");
                // Bar width is at most 60, or a fifth of the panel if that is smaller.
                int barW = Math.min(60, w / 5);
                g.text(font, UiRenderer.clip(font, label, w - barW - countW - 14),
                        x + 2, y, MixelTheme.TEXT_BODY, false);
                int bx = x + w - countW - 6 - barW;
                UiShapes.rect(g, bx, y + 3, barW, 3f, 1.5f, MixelTheme.withAlpha(MixelTheme.TEXT, 0.08));
                UiShapes.rect(g, bx, y + 3, Math.max(2f, (float) (barW * modification.copies()) / max), 3f, 1.5f,
                        MixelTheme.withAlpha(MixelTheme.VIOLET, 0.8));
                UiRenderer.small(g, font, count, x + w - UiRenderer.smallWidth(font, count), y + 1, MixelTheme.MUTED);
                y += 12;
            }
        }

        if (!view.reviewReasons().isEmpty()) {
            y = wrappedSmall(g, font, "Review: " + String.join(" · ", view.reviewReasons()),
                    x, y + 2, w, MixelTheme.WARNING);
        }

        // Uses the server's evidenceUpdatedAt when it is positive, and otherwise the time the
        // evidence was received.
        String footer = (view.evidenceUpdatedAt() > 0
                ? "Evidence updated " + MarketInsight.ago(view.evidenceUpdatedAt(), now)
                : "Evidence synced " + MarketInsight.ago(view.receivedAt(), now))
                + (view.advisory() ? " · inference is advisory and never changes a verified definition" : "");
        y = wrappedSmall(g, font, footer, x, y + 2, w, MixelTheme.TEXT_DIM);
        return y + 4;
    }

    /**
     * '+' and '-' parts reuse the same level rule as the change chips. Any other kind is shown as
     * a level change. A modification with no parts is labelled "Other base item".
     */
    static String modificationLabel(EvidenceView.Modification modification) {
        List<String> parts = new ArrayList<>();
        for (EvidenceView.Part part : modification.parts()) {
            String name = AuctionVisuals.enchantmentName(part.enchantment());
            parts.add(switch (part.kind()) {
                case '+' -> "+ " + name + level(part.enchantment(), part.to());
                case '-' -> "− " + name + level(part.enchantment(), part.from());
                default -> name + " " + AuctionVisuals.roman(part.from()) + " → " + AuctionVisuals.roman(part.to());
            });
        }
        return parts.isEmpty() ? "Other base item" : String.join(", ", parts);
    }

    /**
     * Times of zero or below are shown as a dash.
     */
    static String date(long at) {
        return at <= 0 ? "–" : DAY.format(Instant.ofEpochMilli(at));
    }

    /**
     * The text is drawn at small scale, so the wrap width is w divided by that scale, with at
     * least 40 unscaled units. At most three lines are drawn, 9px apart, and any further text is
     * dropped. Each line pushes and pops its own transform so the scale does not leak.
     */
    private static int wrappedSmall(GuiGraphicsExtractor g, Font font, String text, int x, int y, int w, int color) {
        int limit = (int) (w / UiRenderer.smallScale());
        List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.max(40, limit));
        for (FormattedCharSequence line : lines.stream().limit(3).toList()) {
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().scale(UiRenderer.smallScale(), UiRenderer.smallScale());
            g.text(font, line, 0, 0, color, false);
            g.pose().popMatrix();
            y += 9;
        }
        return y;
    }
}
