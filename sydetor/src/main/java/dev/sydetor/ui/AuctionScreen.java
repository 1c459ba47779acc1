/*
 * Local market browser. Every item known to the market service is one entry, grouped by its
 * fingerprint: items on the captured auction page come first, the rest newest first, optionally
 * filtered by a name query. The left column is a scrolling list of entry buttons; the right pane
 * shows the selected entry: type and condition, price figures, enchantment chips, the price
 * history chart and, for event items, the backend report state. Footer buttons go back, open the
 * dashboard, add a watch rule and report a wrong classification (only with a reporter).
 */
package dev.sydetor.ui;

import dev.sydetor.market.AuctionObserver;
import dev.sydetor.market.MarketHistory;
import dev.sydetor.market.MarketModels;
import dev.sydetor.market.MarketService;
import dev.sydetor.remote.RemoteSyncService;
import dev.sydetor.remote.ReportDraft;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.CanonicalResolution;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.watch.WatchlistStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Browser over the locally observed market. */
public final class AuctionScreen extends Screen {
    /** Looks up the backend's report state for a canonical item. */
    @FunctionalInterface
    public interface ReportStates {
        /**
         * Only the returned map's values are shown, joined with " · " under the detail pane. A
         * null or empty map shows nothing. revision is the provenance revision of the current
         * canonical resolution.
         */
        Map<String, String> state(String specialItemId, String baseItem, Map<String, Integer> enchantments, long revision);
    }

    /** One fingerprint: its newest listing, lowest asking price, listing count and an icon stack. */
    private record Entry(String fingerprint, MarketModels.AuctionListing listing, Long lowest, int count, ItemStack stack) {
        /**
         * An entry's name, classification and enchantments come from its newest listing.
         */
        MarketModels.ItemSnapshot item() { return listing.itemSnapshot(); }
    }

    /**
     * Rows are spaced 24 px apart while each button is 21 px high, which leaves a 3 px gap.
     * perPage divides the list height by this pitch.
     */
    private static final int ROW_PITCH = 24;

    private final MarketService market;
    private final String query;
    /**
     * Items on the auction page currently captured. They supply the icon stacks and decide which
     * entries are sorted to the top.
     */
    private final List<AuctionObserver.RawItem> captured;
    private final CanonicalEventItemRepository canonical;
    private final DiscoveredSpecialItemRegistry discovered;
    private final Screen source;
    private final Runnable dashboard;
    /**
     * When no reporter is set, the Report button stays inactive.
     */
    private Function<ReportDraft, RemoteSyncService.ReportOutcome> reporter;
    private ReportStates reportStates;
    /**
     * When no watchlist is set, the Watch button stays inactive.
     */
    private WatchlistStore watchlist;
    /**
     * Defaults to a no-op, so onClose can always run it.
     */
    private Runnable configSaver = () -> {};
    private Runnable onReturn;
    /**
     * Rebuilt from the market service on every init.
     */
    private List<Entry> entries = List.of();
    /**
     * Selection survives a rebuild by matching fingerprints, because init creates new Entry
     * objects each time.
     */
    private Entry selected;
    /**
     * Index of the first row shown. It is clamped in init, so scroll handlers may push it past
     * either end.
     */
    private int scroll;
    /**
     * Time window of the price chart. The chart's own click areas change it.
     */
    private MarketHistory.Window window = MarketHistory.Window.WEEK;
    /**
     * Click areas that DetailSections registers while rendering. They are cleared and refilled
     * every frame.
     */
    private final List<DetailSections.Hit> hits = new ArrayList<>();

    public AuctionScreen(MarketService market, String query, List<AuctionObserver.RawItem> captured,
                         CanonicalEventItemRepository canonical, DiscoveredSpecialItemRegistry discovered,
                         Screen source, Runnable dashboard) {
        super(Component.literal("Market"));
        this.market = market;
        // The query is lowercased once, and collect matches it with contains against lowercased
        // names. A null query becomes empty, which matches every item.
        this.query = query == null ? "" : query.toLowerCase(Locale.ROOT);
        this.captured = captured == null ? List.of() : captured;
        this.canonical = canonical;
        this.discovered = discovered;
        this.source = source;
        this.dashboard = dashboard;
    }

    /**
     * These setters return this for chaining. init reads reporter and watchlist to enable buttons,
     * so a change takes effect only at the next init.
     */
    public AuctionScreen reporter(Function<ReportDraft, RemoteSyncService.ReportOutcome> reporter) { this.reporter = reporter; return this; }
    public AuctionScreen reportStates(ReportStates reportStates) { this.reportStates = reportStates; return this; }
    public AuctionScreen watchlist(WatchlistStore watchlist) { this.watchlist = watchlist; return this; }
    public AuctionScreen configSaver(Runnable configSaver) { this.configSaver = configSaver; return this; }
    public AuctionScreen onReturn(Runnable onReturn) { this.onReturn = onReturn; return this; }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Runs on every close, whether it comes from Back or from Escape, before the screen is
        // left.
        configSaver.run();
        // Without a return action the browser goes back to the screen it came from.
        if (onReturn != null) onReturn.run();
        else minecraft.gui.setScreen(source);
    }

    /**
     * The panel is at most 520 by 320 px. On small windows it keeps an 8 px margin on each side,
     * and left and top centre it.
     */
    private int panelW() { return Math.min(520, width - 16); }
    private int panelH() { return Math.min(320, height - 16); }
    private int left() { return (width - panelW()) / 2; }
    private int top() { return (height - panelH()) / 2; }
    /**
     * The list column is 190 px wide, or two-fifths of the panel if that is narrower.
     */
    private int listW() { return Math.min(190, panelW() * 2 / 5); }
    private int listTop() { return top() + 36; }
    /**
     * Counts the rows that fit between listTop and 36 px above the panel bottom. For a 320 px
     * panel that is (320 - 36 - 36) / 24 = 10 rows. The floor of 1 keeps tiny windows usable.
     */
    private int perPage() { return Math.max(1, (top() + panelH() - 36 - listTop()) / ROW_PITCH); }

    /** Groups observations by fingerprint; captured-page fingerprints first, then newest first. */
    private List<Entry> collect() {
        // When a fingerprint appears several times on the page, putIfAbsent keeps the first stack.
        Map<String, ItemStack> stacks = new LinkedHashMap<>();
        for (AuctionObserver.RawItem raw : captured) {
            if (raw.fingerprint() != null) stacks.putIfAbsent(raw.fingerprint(), raw.stack());
        }
        Map<String, List<MarketModels.AuctionListing>> groups = new LinkedHashMap<>();
        // Sorting newest first before grouping serves two purposes. Each group's first listing is
        // its newest one, and groups are inserted in order of each fingerprint's newest
        // observation.
        market.observations().stream()
                .filter(listing -> listing.itemSnapshot() != null && listing.itemSnapshot().fingerprint() != null)
                .filter(listing -> query.isEmpty() || listing.itemSnapshot().plainDisplayName().toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparingLong(MarketModels.AuctionListing::observedAt).reversed())
                .forEach(listing -> groups.computeIfAbsent(listing.itemSnapshot().fingerprint(), k -> new ArrayList<>()).add(listing));
        List<Entry> result = new ArrayList<>();
        // The lowest price skips null and non-positive prices and is null when none remain. It
        // uses the price as listed, not divided by quantity.
        groups.forEach((fingerprint, listings) -> result.add(new Entry(fingerprint, listings.getFirst(),
                listings.stream().map(MarketModels.AuctionListing::price).filter(p -> p != null && p > 0)
                        .min(Long::compare).orElse(null),
                listings.size(), stacks.get(fingerprint))));
        // List.sort is stable, and false sorts before true. Captured fingerprints therefore come
        // first, and both parts keep their newest-first order.
        result.sort(Comparator.comparing((Entry entry) -> !stacks.containsKey(entry.fingerprint())));
        return result;
    }

    @Override
    protected void init() {
        // Runs when the screen opens and again on every rebuildWidgets: resize, selection and
        // scrolling.
        entries = collect();
        if (selected != null) selected = entries.stream().filter(e -> e.fingerprint().equals(selected.fingerprint())).findFirst().orElse(null);
        // If the selected fingerprint has disappeared, or nothing was selected yet, the first
        // entry is taken.
        if (selected == null && !entries.isEmpty()) selected = entries.getFirst();
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        // The upper bound keeps the last page full. With 25 entries and 10 per page, scroll stops
        // at 15.
        scroll = Math.clamp(scroll, 0, Math.max(0, entries.size() - perPage()));
        // Buttons are created only for the rows of the current page, with row i placed (i -
        // scroll) pitches below listTop.
        for (int i = scroll; i < Math.min(entries.size(), scroll + perPage()); i++) {
            Entry entry = entries.get(i);
            String price = entry.lowest() == null ? "–" : AuctionVisuals.money(entry.lowest());
            // Clicking rebuilds the widgets, so the highlight and the footer buttons' active
            // states follow the new selection.
            addRenderableWidget(MixelButton.styled(Component.literal(entry.item().plainDisplayName()), button -> {
                selected = entry;
                rebuildWidgets();
            }).tooltip(entry.item().plainDisplayName() + "\n" + entry.count() + (entry.count() == 1 ? " listing" : " listings"))
                    .selected(entry == selected)
                    .content((g, bx, by, bw, bh, hover, active) -> {
                        // The stack from the captured page is used when there is one. Otherwise an
                        // icon is built from the listing snapshot.
                        AuctionVisuals.item(g, font, entry.stack() != null ? entry.stack() : AuctionVisuals.fallback(entry.item()),
                                bx + 3, by + 2, -1, -1);
                        // The price is right-aligned 6 px from the button edge. The name is
                        // clipped to the space between the 24 px icon area and the price.
                        int right = bx + bw - 6 - UiRenderer.smallWidth(font, price);
                        g.text(font, UiRenderer.clip(font, entry.item().plainDisplayName(), right - bx - 28), bx + 24, by + 6, MixelTheme.TEXT, false);
                        UiRenderer.small(g, font, price, right, by + 7, MixelTheme.GOLD);
                    }).accent(MixelTheme.GOLD).bounds(x + 10, listTop() + (i - scroll) * ROW_PITCH, listW() - 14, ROW_PITCH - 3).build());
        }
        // The footer row sits 28 px above the panel bottom.
        int by = y + h - 28;
        addRenderableWidget(MixelButton.styled(Component.literal("Back"), button -> onClose())
                .ghost().icon("\u2039").bounds(x + 10, by, 60, 20).build());
        addRenderableWidget(MixelButton.styled(Component.literal("Dashboard"), button -> dashboard.run())
                .ghost().icon("\u2197").tooltip("Open the local web dashboard").bounds(x + 74, by, 82, 20).build());
        // Watch, Report and Verify start under the detail pane and are disabled rather than
        // hidden. Watch needs a selection and a watchlist. Report needs a reporter and an event
        // item. Verify needs a definition id.
        int dx = x + listW() + 6;
        ((MixelButton) addRenderableWidget(MixelButton.styled(Component.literal("Watch"), button -> watch())
                .icon("\u2605").primary().bounds(dx, by, 70, 20).build())).active = selected != null && watchlist != null;
        ((MixelButton) addRenderableWidget(MixelButton.styled(Component.literal("Report"), button -> report())
                .icon("!").tooltip("Report a wrong classification").bounds(dx + 74, by, 70, 20).build())).active =
                selected != null && reporter != null && selected.item().eventItem() != null;
        ((MixelButton) addRenderableWidget(MixelButton.styled(Component.literal("Verify"), button -> minecraft.gui.setScreen(
                SpecialItemVerificationScreen.forItem(discovered, canonical, specialId(selected))))
                .tooltip("Review and verify this special item's variants").bounds(dx + 148, by, 70, 20).build())).active =
                selected != null && specialId(selected) != null;
    }

    /**
     * Returns null when the snapshot carries no event item info, which keeps Report and Verify
     * inactive for such entries.
     */
    private String specialId(Entry entry) {
        return entry.item().eventItem() == null ? null : entry.item().eventItem().definitionId();
    }

    /**
     * Runs only from the Watch button, so selected and watchlist are set. Each price is divided by
     * max(1, quantity): 900 for 3 items counts as 300, and a quantity of 0 counts as 1. The rule
     * screen gets null when no positive price was seen.
     */
    private void watch() {
        MarketModels.ItemSnapshot item = selected.item();
        // The dialog and its rule compare per-item prices, so it gets the lowest price of one item.
        Double lowestEach = market.observations().stream()
                .filter(l -> l.price() != null && l.price() > 0 && l.itemSnapshot() != null && selected.fingerprint().equals(l.itemSnapshot().fingerprint()))
                .map(l -> (double) l.price() / Math.max(1, l.quantity())).min(Double::compare).orElse(null);
        minecraft.gui.setScreen(new WatchRuleScreen(this, watchlist, new WatchRuleScreen.Subject(item.plainDisplayName(),
                selected.fingerprint(), specialId(selected), item.minecraftItemId(), lowestEach), null, null));
    }

    /**
     * Runs only from the Report button, so an event item and a reporter are present. The
     * provenance of the current canonical resolution goes into the report subject.
     */
    private void report() {
        MarketModels.ItemSnapshot item = selected.item();
        CanonicalResolution resolution = canonical.resolve(specialId(selected), item.minecraftItemId());
        minecraft.gui.setScreen(new ReportClassificationScreen(this, new ReportClassificationScreen.Subject(
                specialId(selected), item.plainDisplayName(), item.minecraftItemId(), item.enchantments(),
                item.eventItem().condition().name(), resolution.provenance()), reporter));
    }

    /** Asking prices from all observations and paid prices from completed sales of this fingerprint. */
    private DetailSections.History history(String fingerprint, long now) {
        // Unlike the LOWEST figure, this series keeps every non-null price, including zero.
        List<MarketHistory.Point> asking = market.observations().stream()
                .filter(l -> l.price() != null && l.itemSnapshot() != null && fingerprint.equals(l.itemSnapshot().fingerprint()))
                .map(l -> new MarketHistory.Point(l.observedAt(), l.price())).toList();
        List<MarketHistory.Point> sales = market.completedSales().stream()
                .filter(s -> fingerprint.equals(s.fingerprint()))
                .map(s -> new MarketHistory.Point(s.soldAt(), s.paidPrice())).toList();
        // Asking and paid series are bucketed over the same window ending at now, so the two lines
        // share one time axis.
        return new DetailSections.History(MarketHistory.buckets(asking, window, now), MarketHistory.buckets(sales, window, now),
                window.from(now), now, window.bucket, "local", false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel only acts while the pointer is left of the list column's right edge. It moves
        // one row per event whatever the delta, and the rebuild clamps the result.
        if (vertical != 0 && mouseX < left() + listW()) {
            scroll -= (int) Math.signum(vertical);
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first. Hit areas then use positions from the last rendered frame,
        // and only the left button triggers them.
        if (super.mouseClicked(event, doubleClick)) return true;
        // The loop runs over a copy, so an action that changes the hit list cannot disturb the
        // iteration.
        for (DetailSections.Hit hit : List.copyOf(hits)) {
            if (event.button() == 0 && hit.contains(event.x(), event.y())) {
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        MixelTheme.backdrop(graphics, width, height);
        MixelTheme.panel(graphics, left(), top(), panelW(), panelH(), MixelTheme.GOLD);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        UiRenderer.header(graphics, font, x + 14, y + 13, "Market",
                entries.size() + (entries.size() == 1 ? " item" : " items"), MixelTheme.GOLD);
        UiRenderer.scrollbar(graphics, x + listW() - 3, listTop(), perPage() * ROW_PITCH, scroll, perPage(), entries.size());
        // Clearing before the detail pane draws leaves only this frame's chart areas clickable.
        hits.clear();
        int dx = x + listW() + 6;
        int dw = w - listW() - 16;
        if (selected == null) {
            UiRenderer.emptyState(graphics, font, dx + dw / 2, listTop() + 30, dw - 20, "\u25c7", "No items yet",
                    "Open the auction house; every listing it shows is collected here.", MixelTheme.GOLD);
        } else {
            // The detail pane starts 4 px above the list so its title lines up with the first
            // row's text.
            detail(graphics, dx, listTop() - 4, dw, mouseX, mouseY);
        }
        // Widgets are drawn after the pane, so buttons appear on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private void detail(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        MarketModels.ItemSnapshot item = selected.item();
        g.text(font, UiRenderer.clip(font, item.plainDisplayName(), w), x, y, MixelTheme.TEXT, false);
        // badge returns the width it drew, which places the condition badge 4 px to its right.
        int bx = x + UiRenderer.badge(g, font, AuctionVisuals.typeLabel(item.classification()), x, y + 12,
                AuctionVisuals.typeColor(item.classification())) + 4;
        if (item.eventItem() != null) {
            AuctionVisuals.conditionBadge(g, font, item.eventItem().condition().name(), bx, y + 11, mx, my);
        }
        MarketModels.MarketStats stats = market.stats(selected.fingerprint());
        // Three stat boxes with 4 px gaps. For w = 300, sw = 292 / 3 = 97, and the boxes start at
        // x, x + 101 and x + 202.
        int sw = (w - 8) / 3;
        int sy = y + 30;
        // LOWEST comes from the entry's own listings. MEDIAN and PAID come from the market
        // service's stats for the fingerprint.
        UiRenderer.stat(g, font, x, sy, sw, "LOWEST", selected.lowest() == null ? "–" : AuctionVisuals.money(selected.lowest()), MixelTheme.GOLD);
        UiRenderer.stat(g, font, x + sw + 4, sy, sw, "MEDIAN", stats.medianPrice() == null ? "–" : AuctionVisuals.money(stats.medianPrice()), MixelTheme.TEXT);
        UiRenderer.stat(g, font, x + 2 * (sw + 4), sy, sw, "PAID", stats.sales().highestRecentSale() == null ? "–"
                : AuctionVisuals.money(stats.sales().highestRecentSale()), MixelTheme.CYAN);
        int cy = sy + 26;
        List<AuctionVisuals.Chip> chips = AuctionVisuals.enchantments(item.enchantments(), null);
        // The chip rows' height plus 2 px pushes the chart down. Without enchantments the chart
        // starts directly below the stats.
        if (!chips.isEmpty()) cy += AuctionVisuals.chips(g, font, chips, x, cy, w, 2, mx, my) + 2;
        long now = System.currentTimeMillis();
        // The history is rebuilt each frame from current observations. Picking a window option
        // only stores it, and the next frame draws the new range. The returned y is where the
        // report line goes.
        cy = DetailSections.history(g, font, x, cy, w, history(selected.fingerprint(), now), window, chosen -> window = chosen, hits, mx, my);
        String id = specialId(selected);
        // The canonical item is resolved again each frame, so the lookup always uses the current
        // provenance revision.
        if (id != null && reportStates != null) {
            CanonicalResolution resolution = canonical.resolve(id, item.minecraftItemId());
            Map<String, String> state = reportStates.state(id, item.minecraftItemId(), item.enchantments(), resolution.provenance().revision());
            if (state != null && !state.isEmpty()) {
                UiRenderer.small(g, font, UiRenderer.clipSmall(font, "Report: " + String.join(" · ", state.values()), w), x, cy + 2, MixelTheme.TEXT_DIM);
            }
        }
    }
}
