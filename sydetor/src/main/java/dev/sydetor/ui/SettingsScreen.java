/*
 * Builds and runs the companion's settings menu: a navigation column (or a tab row on small
 * screens) picks one of five categories, and `rows()` turns that category into a top-to-bottom
 * list of rows. `init()` lays out only the rows that fit between `contentTop()` and
 * `contentBottom()`, starting at `firstRow`. Each visible row's builder either adds a widget or
 * records bounds that `extractBackground` and `extractRenderState` later draw from (captions,
 * segment tracks, palette, preview, network banner, diagnostics). Every setting change writes to
 * the shared config objects, saves through `JsonStorage`, and calls `rebuildWidgets()`, which runs
 * `init()` again so labels and selected states reflect the new values. The network page reads live
 * data through the `Network` record's suppliers each time it is built and each frame it is drawn.
 */
package dev.sydetor.ui;

import dev.sydetor.canonical.CanonicalConfidence;
import dev.sydetor.core.CompanionFeaturesConfig;
import dev.sydetor.core.FullbrightController;
import dev.sydetor.hud.HudEditorScreen;
import dev.sydetor.hud.HudManager;
import dev.sydetor.market.MarketInsight;
import dev.sydetor.market.VersionCompatibility;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.remote.NetworkSite;
import dev.sydetor.remote.RemoteSyncService;
import dev.sydetor.remote.UpdateNotice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

/**
 * The settings menu. Navigation on the left (or a tab row on small screens), one page on the right:
 * <ul>
 *   <li><b>Appearance</b> opens the menu colours and previews the palette.</li>
 *   <li><b>HUD</b> opens the HUD Editor.</li>
 *   <li><b>Market</b> is deal sensitivity, sale window, tax and notification behaviour.</li>
 *   <li><b>Network</b> is the server connection, sharing options and diagnostics.</li>
 *   <li><b>General</b> is world, links, controls and diagnostics; advanced options stay in features.json.</li>
 * </ul>
 */
public final class SettingsScreen extends Screen {
    /** Navigation column width. */
    private static final int NAV_W = 108;
    /** Vertical gap between content rows. */
    private static final int ROW_GAP = 5;

    /**
     * The declaration order of these constants sets both the navigation order and each tab's
     * horizontal slot, because `init()` places button `i` from `values()`.
     */
    private enum Category {
        APPEARANCE("Appearance", "✿"),
        HUD("HUD", "▦"),
        MARKET("Market", "◆"),
        NETWORK("Network", "◎"),
        GENERAL("General", "⚙");

        /**
         * Shown on the navigation button and, in `extractRenderState`, as the crumb at the top
         * right of the panel.
         */
        final String label;
        final String icon;

        Category(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }

        /** One accent per page, so the open category is identifiable at a glance. */
        int accent() {
            // The panel frame, section captions, toggles, sliders and segment buttons on a page
            // all take this colour. HUD and NETWORK share the same accent.
            return switch (this) {
                case APPEARANCE -> MixelTheme.VIOLET;
                case HUD, NETWORK -> MixelTheme.CYAN;
                case MARKET -> MixelTheme.GOLD;
                case GENERAL -> MixelTheme.GREEN;
            };
        }
    }

    private final HudManager hud;

    /**
     * Edited by the appearance page's reset button and handed to `MenuColorsScreen`; saved through
     * `storage`.
     */
    private final MenuColorsConfig colors;
    /**
     * Every toggle, slider, segment choice, server field edit and join code paste persists
     * `features` through this storage immediately.
     */
    private final JsonStorage storage;
    private final CompanionFeaturesConfig features;

    /**
     * The page being shown. Nav clicks and `page(String)` change it, and `init()`, `rows()` and
     * both render methods read it.
     */
    private Category category = Category.APPEARANCE;

    /**
     * The network page's live data and actions.
     *
     * @param running supplies the backend the coordinator is currently connected to,
     *     or {@code null} when it is stopped; compared with the saved server to show
     *     when a reconnect is needed.
     */
    public record Network(
            Supplier<RemoteSyncService.Status> status,
            Runnable syncNow,
            Runnable confidenceChanged,
            Supplier<String> running,
            Runnable reconnect,
            Consumer<Screen> openOnboarding
    ) {
        /** Short form without reconnect and onboarding actions. */
        public Network(Supplier<RemoteSyncService.Status> status, Runnable syncNow,
                       Runnable confidenceChanged, String runningBackend) {
            // With this form the running backend is fixed when the record is built, because the
            // supplier always returns the same string. Reconnect and onboarding do nothing.
            this(status, syncNow, confidenceChanged, () -> runningBackend, () -> {}, screen -> {});
        }
    }

    private final Network network;

    /**
     * A screen built this way gets the placeholder `Network` below, so the network page shows its
     * disconnected state.
     */
    public SettingsScreen(HudManager hud, MenuColorsConfig colors, JsonStorage storage, CompanionFeaturesConfig features) {
        this(hud, colors, storage, features, null);
    }

    public SettingsScreen(HudManager hud, MenuColorsConfig colors, JsonStorage storage,
                          CompanionFeaturesConfig features, Network network) {
        super(Component.literal("Mixel Companion Settings"));
        this.hud = hud;
        this.colors = colors;
        this.storage = storage;
        this.features = features;
        // The placeholder's status supplier returns null. The banner therefore takes its
        // "Local-only / Not connected / Not configured" branch, the Sync button is inactive, and
        // every diagnostic value shows a dash.
        this.network = network == null ? new Network(() -> null, () -> {}, () -> {}, null) : network;
    }

    /** Open directly on a page. */
    public SettingsScreen page(String name) {
        // Matches the enum constant name case-insensitively, not the label, so "market" selects
        // MARKET. An unknown name leaves the current category unchanged. The method returns this
        // so it can be chained after the constructor.
        for (Category c : Category.values()) {
            if (c.name().equalsIgnoreCase(name)) category = c;
        }
        return this;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int panelW() {
        // Capped at 460 px and otherwise keeps 8 px free on each side. For example, a 300 px wide
        // screen gives a 284 px panel.
        return Math.min(460, width - 16);
    }

    private int panelH() {
        return Math.min(300, height - 16);
    }

    private int left() {
        // The panel is centred. Integer division can leave the extra pixel on the right when the
        // remaining space is odd.
        return (width - panelW()) / 2;
    }

    private int top() {
        return (height - panelH()) / 2;
    }

    /** Whether the two-column layout fits; below this the nav becomes a tab row. */
    private boolean sideNav() {
        // Both limits must hold. A 396×216 screen gives a 380×200 panel and the side layout. At
        // 395 px wide the panel is 379 px and the tab row is used instead.
        return panelW() >= 380 && panelH() >= 200;
    }

    /** The content column's left edge, derived from the navigation column. */
    private int contentX() {
        // In the side layout, content starts 10 px past the 108 px nav column (118 px from the
        // panel edge). In the tab layout it starts 14 px in.
        return left() + (sideNav() ? NAV_W + 10 : 14);
    }

    private int contentW() {
        // Keeps a 14 px right margin. A 460 px side-layout panel gives 460 - 14 - 118 = 328 px of
        // content width.
        return left() + panelW() - 14 - contentX();
    }

    /** First row's top edge (below the horizontal tab strip in tab layout). */
    private int contentTop() {
        // In the tab layout the tab strip occupies `top + 38` to `top + 58`, so rows start lower
        // (64 instead of 44). The side layout starts its rows level with the first nav button.
        return top() + (sideNav() ? 44 : 64);
    }

    /** Last row bottom bound, leaving clearance above the footer. */
    private int contentBottom() {
        // Reserves the bottom 40 px for the footer, where Done and the scroll arrows sit at `top +
        // panelH - 30`.
        return top() + panelH() - 40;
    }

    @Override
    protected void init() {
        // `rebuildWidgets()` clears the widgets and runs this again, so everything here is
        // recomputed from the current size, category and `firstRow` on each change.
        int lx = left();
        int ty = top();
        int pw = panelW();
        int ph = panelH();

        // Navigation.
        Category[] cats = Category.values();
        for (int i = 0; i < cats.length; i++) {
            Category c = cats[i];
            // In the tab layout, the Appearance tab is renamed "Style" when a tab would be
            // narrower than 76 px, and icons are dropped below 88 px. For example, a 300 px panel
            // gives (300 - 28) / 5 = 54 px tabs, so both rules apply.
            String label = !sideNav() && c == Category.APPEARANCE && (panelW() - 28) / cats.length < 76 ? "Style" : c.label;
            // Switching category resets `firstRow` to 0, so the new page opens at its top instead
            // of at the old page's scroll offset.
            MixelButton.Builder nav = MixelButton.styled(Component.literal(label),
                    b -> { category = c; firstRow = 0; rebuildWidgets(); })
                    .icon(!sideNav() && (panelW() - 28) / cats.length < 88 ? "" : c.icon)
                    .accent(c.accent())
                    .selected(category == c);
            if (sideNav()) {
                // Nav buttons are stacked 24 px apart starting at `top + 44`, which lines them up
                // with the first content row.
                nav.ghost()
                        .alignLeft()
                        .bounds(lx + 8, ty + 44 + i * 24, NAV_W - 12, 20);
            } else {
                // Integer division can leave up to four unused pixels at the right end of the tab
                // strip.
                int tabW = (pw - 28) / cats.length;
                nav.tab()
                        .bounds(lx + 14 + i * tabW, ty + 38, tabW, 20);
            }
            addRenderableWidget(nav.build());
        }

        // Content rows.
        List<Row> rows = rows();
        // These lists are filled by the row builders below. Without clearing them, each rebuild
        // would add duplicate captions, segment tracks and diagnostics.
        captions.clear();
        captionText.clear();
        segmentGroups.clear();
        segmentLabels.clear();
        diagnostics.clear();
        paletteBounds = null;
        previewBounds = null;
        statusBounds = null;
        urlBounds = null;
        // Leaving the appearance page disarms the two-click reset. Staying on the page keeps the
        // armed state across rebuilds.
        if (category != Category.APPEARANCE) resetArmed = false;

        // The arrow button adds 2 to `firstRow` without an upper bound, so the value is clamped to
        // the last row index. An empty list gives the range 0..0.
        firstRow = Math.clamp(firstRow, 0, Math.max(0, rows.size() - 1));
        int y = contentTop();
        int cx = contentX();
        int cw = contentW();
        moreBelow = false;
        // Layout stops at the first row that would cross `contentBottom()`, even if a later
        // shorter row would fit. `moreBelow` then enables downward scrolling.
        for (int i = firstRow; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (y + row.height() > contentBottom()) {
                moreBelow = true;
                break;
            }

            // Caption rows create no widget. Their x, y and width are kept in parallel with their
            // text for `extractRenderState`.
            if (row.caption() != null) {
                captions.add(new int[]{cx, y, cw});
                captionText.add(row.caption());
            } else {
                // Builders receive {x, y, width, height}. A builder either adds widgets at those
                // bounds or only stores them for custom drawing.
                row.build().accept(new int[]{cx, y, cw, row.height()});
            }
            // Each row takes its own height plus 5 px. For example, a caption advances 15 px and a
            // toggle row 27 px.
            y += row.height() + ROW_GAP;
        }

        // Scroll controls appear at the footer only when the page is scrolled or has more content.
        boolean scrolls = firstRow > 0 || moreBelow;
        if (scrolls) {
            // The arrow buttons move two rows per click, while the mouse wheel moves one.
            MixelButton up = addRenderableWidget(MixelButton.styled(Component.literal("▴"),
                            b -> { firstRow = Math.max(0, firstRow - 2); rebuildWidgets(); })
                    .ghost().tooltip("Scroll up")
                    .bounds(lx + pw - 76, ty + ph - 30, 20, 20)
                    .build());
            // The up arrow is inactive at the top, and the down arrow is inactive once every
            // remaining row fits.
            up.active = firstRow > 0;
            MixelButton down = addRenderableWidget(MixelButton.styled(Component.literal("▾"),
                            b -> { firstRow += 2; rebuildWidgets(); })
                    .ghost().tooltip("Scroll down")
                    .bounds(lx + pw - 54, ty + ph - 30, 20, 20)
                    .build());
            down.active = moreBelow;
        }
        // When the scroll arrows are present, Done moves 70 px further left (154 instead of 84
        // from the right edge) so it stays clear of the arrows at `pw - 76` and `pw - 54`.
        addRenderableWidget(MixelButton.styled(Component.literal("Done"), b -> onClose())
                .primary()
                .icon("")
                .accent(MixelTheme.GOLD)
                .bounds(lx + pw - (scrolls ? 154 : 84), ty + ph - 30, 70, 20)
                .build());
    }

    /**
     * The index in `rows()` of the first row laid out. It survives rebuilds and is reset only by a
     * nav click, then clamped in `init()`.
     */
    private int firstRow;
    /**
     * Written by `init()` when a row did not fit. Read by the wheel handler and the down arrow.
     */
    private boolean moreBelow;

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Only the content column scrolls — the navigation always stays reachable.
        if (vertical < 0 && moreBelow) {
            firstRow++;
            rebuildWidgets();
            return true;
        }
        if (vertical > 0 && firstRow > 0) {
            firstRow--;
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    /** The page behind the current category, built top to bottom. */
    private List<Row> rows() {
        // Returns a new list on each call, and the order added is the display order. Settings
        // values are read when the builders run in `init()`, which is after every rebuild.
        List<Row> rows = new ArrayList<>();
        switch (category) {
            case APPEARANCE -> {
                rows.add(caption("THEME"));
                // Opens `MenuColorsScreen` with this screen passed as the parent.
                rows.add(new Row(null, 36, b -> addRenderableWidget(card("Menu colors",
                        "Accents, surfaces and text for every Mixel menu", "✿", MixelTheme.VIOLET,
                        () -> minecraft.gui.setScreen(new MenuColorsScreen(this, colors, storage)),
                        b))));
                // This row adds no widget. It only stores the bounds where `palettePreview` draws
                // the swatches.
                rows.add(new Row(null, 24, b -> paletteBounds = b));
                rows.add(caption("PREVIEW"));
                rows.add(new Row(null, 58, b -> previewBounds = b));
                // Two-click reset. The first click arms the button and changes its label. The
                // second click restores the colours. Each click rebuilds so the label follows
                // `resetArmed`.
                rows.add(new Row(null, 22, b -> addRenderableWidget(MixelButton.styled(
                                Component.literal(resetArmed ? "Click again to reset colors" : "Reset menu colors"),
                                btn -> {
                                    if (resetArmed) {
                                        // The reset palette is saved and then applied to
                                        // `MixelTheme`, so the stored file and the on-screen
                                        // colours agree after the second click.
                                        colors.reset();
                                        colors.save(storage);
                                        MixelTheme.apply(colors);
                                        resetArmed = false;
                                    } else {
                                        resetArmed = true;
                                    }
                                    rebuildWidgets();
                                }).icon("↺").alignLeft().danger()
                                .tooltip("Restore the Mixel default palette for every menu and HUD widget that follows the theme")
                                .bounds(b[0], b[1], b[2], b[3])
                                .build())));
            }
            case HUD -> {
                rows.add(caption("LAYOUT"));
                rows.add(new Row(null, 36, b -> addRenderableWidget(card("HUD editor",
                        "Move, resize and style HUD widgets", "▦", MixelTheme.CYAN,
                        () -> minecraft.gui.setScreen(new HudEditorScreen(hud, this)), b))));
                // The flip saves the HUD layout through `hud.save()`. The toggle wrapper then also
                // saves `features`.
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Snap to edges and widgets",
                        hud.layout().snapToEdges,
                        "Align widgets to screen edges, the centre and each other while dragging",
                        () -> { hud.layout().snapToEdges = !hud.layout().snapToEdges; hud.save(); }, b))));
                // Passes the current screen size so the HUD manager can tell which widgets lie
                // outside it.
                rows.add(new Row(null, 22, b -> addRenderableWidget(MixelButton.styled(
                                Component.literal("Bring off-screen widgets back"),
                                btn -> hud.resetOffscreen(width, height))
                        .icon("↺").alignLeft()
                        .tooltip("Moves widgets that no longer fit on screen into view")
                        .bounds(b[0], b[1], b[2], b[3])
                        .build())));
            }
            case MARKET -> {
                rows.add(caption("DEAL ALERTS"));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Deal notifications",
                        features.dealNotificationsEnabled,
                        "Show the Market Deal HUD widget when a listing is clearly below paid sales",
                        () -> features.dealNotificationsEnabled = !features.dealNotificationsEnabled, b))));
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Minimum discount",
                        5, 90, 5, features.minimumDiscountPercent,
                        v -> Math.round(v) + "%", v -> features.minimumDiscountPercent = v, b))));
                // The slider works in doubles, so the value is rounded before it is stored as
                // profit.
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Minimum net profit",
                        0, 1_000_000, 5_000, features.minimumExpectedProfit,
                        v -> AuctionVisuals.money(v) + " ⛀", v -> features.minimumExpectedProfit = Math.round(v), b))));
                // Positions map straight to `Confidence` constants through `ordinal()` and
                // `values()[i]`, so these labels must stay in the same order as that enum.
                rows.add(new Row(null, 20, b -> segmented("Minimum confidence",
                        new String[]{"Low", "Medium", "High"}, features.minimumConfidence.ordinal(),
                        i -> features.minimumConfidence = CompanionFeaturesConfig.Confidence.values()[i], b)));

                rows.add(caption("WATCHLIST & NOTIFICATIONS"));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Watchlist matches",
                        features.notifyWatchlist,
                        "Tell me in chat when an item on my watchlist is below my price or discount. Rules stay on this computer",
                        () -> features.notifyWatchlist = !features.notifyWatchlist, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Strong deals anywhere",
                        features.notifyNetworkDeals,
                        "Also tell me about strong deals found by other players, not only on the auction page I have open (needs the network)",
                        () -> features.notifyNetworkDeals = !features.notifyNetworkDeals, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("New CLEAN variants",
                        features.notifyNewCleanVariant,
                        "Tell me when a watched special item gets a new CLEAN variant",
                        () -> features.notifyNewCleanVariant = !features.notifyNewCleanVariant, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Canonical changes",
                        features.notifyCanonicalChange,
                        "Tell me when the canonical status of a watched special item changes (for example inferred to verified)",
                        () -> features.notifyCanonicalChange = !features.notifyCanonicalChange, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Data became trustworthy",
                        features.notifyConfidenceImproved,
                        "Tell me when market data for a watched variant becomes more reliable",
                        () -> features.notifyConfidenceImproved = !features.notifyConfidenceImproved, b))));
                // Stored in milliseconds, shown in minutes. For example, 1,800,000 ms reads as
                // 30.0 and shows "30 min"; choosing 45 stores 45 × 60,000 = 2,700,000 ms.
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Same alert again after",
                        5, 240, 5, features.watchCooldownMillis / 60_000.0,
                        v -> Math.round(v) + " min", v -> features.watchCooldownMillis = Math.round(v) * 60_000L, b))));

                rows.add(caption("STATISTICS"));
                // Only 30 and 90 select their own segment. Any other stored value, including 7,
                // highlights "7d". Choosing a segment writes 7, 30 or 90 from the array by index.
                rows.add(new Row(null, 20, b -> segmented("Paid-sales window",
                        new String[]{"7d", "30d", "90d"},
                        features.marketSaleWindowDays == 30 ? 1 : features.marketSaleWindowDays == 90 ? 2 : 0,
                        i -> features.marketSaleWindowDays = new int[]{7, 30, 90}[i], b)));
                // Shown in seconds. A value that rounds to 0 is labelled "none". For example,
                // choosing 15 stores 15,000 ms.
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Alert cooldown", 0, 300, 5,
                        features.notificationCooldownMillis / 1000.0,
                        v -> Math.round(v) == 0 ? "none" : Math.round(v) + "s",
                        v -> features.notificationCooldownMillis = Math.round(v) * 1000L, b))));
                // `Locale.ROOT` keeps a dot as the decimal mark whatever the user's locale, so 2.5
                // shows as "2.5%".
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Auction sale tax", 0.0, 10.0, 0.5,
                        features.auctionSaleTaxPercent,
                        v -> String.format(Locale.ROOT, "%.1f%%", v),
                        v -> features.auctionSaleTaxPercent = v, b))));
            }
            case NETWORK -> networkRows(rows);
            case GENERAL -> {
                rows.add(caption("WORLD"));
                // `FullbrightController.toggle` changes the setting itself. The toggle wrapper
                // then saves `features` again and rebuilds.
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Fullbright",
                        features.fullbrightEnabled,
                        "Maximum brightness everywhere; also on the selection wheel",
                        () -> FullbrightController.toggle(minecraft, features, storage), b))));
                rows.add(caption("LINKS"));
                // Rounded to a whole number both for the label and for the stored int.
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Link history size",
                        5, 100, 5, features.maxLinkHistory, v -> Integer.toString((int) Math.round(v)),
                        v -> features.maxLinkHistory = (int) Math.round(v), b))));
                rows.add(caption("CONTROLS"));
                // The description shows the keys currently bound, looked up through `key()` each
                // time the page is built.
                rows.add(new Row(null, 36, b -> addRenderableWidget(card("Key bindings",
                        "Wheel " + key("key.sydetor.wheel") + " · Dashboard "
                                + key("key.sydetor.open") + " · Item debugger "
                                + key("key.sydetor.item_debug"),
                        "⚙", MixelTheme.GREEN,
                        () -> minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options)), b))));
                rows.add(caption("DIAGNOSTICS"));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Auction debug logging",
                        features.debugAuctionParsing,
                        "Logs hovered auction items and parsing details to latest.log",
                        () -> features.debugAuctionParsing = !features.debugAuctionParsing, b))));
            }
        }
        return rows;
    }

    /** Collected at the same coordinates as the buttons; drawn in extractRenderState(). */
    private final List<int[]> captions = new ArrayList<>();
    private final List<String> captionText = new ArrayList<>();

    /**
     * Ten pixels tall. The builder is empty because `init()` records a caption before ever calling
     * `build`.
     */
    private Row caption(String text) {
        // A no-op builder: the caption is recorded and drawn, never built.
        return new Row(text, 10, b -> {});
    }

    /** One diagnostic line: label left, value right. */
    private record Diagnostic(int[] bounds, String label, Function<RemoteSyncService.Status, String> value) {}

    private final List<Diagnostic> diagnostics = new ArrayList<>();
    /**
     * Set only when the banner row is laid out. `renderNetwork` skips the banner while this is
     * null.
     */
    private int[] statusBounds;
    /**
     * Set only when the server URL row is visible. It is used to draw the field frame and its
     * "Server" label.
     */
    private int[] urlBounds;

    /**
     * Network: a status banner, the actions, a server field, the options and the
     * diagnostics. The banner only shows what the status supplier reports.
     */
    private void networkRows(List<Row> rows) {
        rows.add(caption("MIXEL COMPANION NETWORK"));
        // The banner row adds no widget. `renderNetwork` fills these 52 px from `statusBounds`.
        rows.add(new Row(null, 52, b -> statusBounds = b));
        rows.add(new Row(null, 22, b -> {
            // Three equal actions; one that cannot run right now is disabled rather than hidden.
            int gap = 4;
            // Splits the row into three equal buttons with two 4 px gaps. A 328 px row gives (328
            // - 8) / 3 = 106 px buttons, with the leftover pixels at the right.
            int each = (b[2] - gap * 2) / 3;

            MixelButton sync = MixelButton.styled(Component.literal("Sync now"), btn -> {
                        network.syncNow().run();
                        rebuildWidgets();
                    })
                    .icon("↻").accent(MixelTheme.CYAN)
                    .tooltip("Upload queued data and refresh canonical definitions and evidence now")
                    .bounds(b[0], b[1], each, b[3])
                    .build();
            // Syncing only needs a running coordinator, authenticated or not.
            sync.active = network.status().get() != null;
            addRenderableWidget(sync);

            addRenderableWidget(MixelButton.styled(Component.literal("Reconnect"), btn -> {
                        // Saves `features` before calling `reconnect`, so the saved server, join
                        // code and sharing settings are on disk first.
                        features.save(storage);
                        network.reconnect().run();
                        rebuildWidgets();
                    })
                    .icon("⟳").accent(MixelTheme.GOLD)
                    .tooltip("Apply the saved server, join code and sharing settings now. Queued uploads are kept")
                    .bounds(b[0] + each + gap, b[1], each, b[3])
                    .build());

            MixelButton website = MixelButton.styled(Component.literal("Open website"), btn -> openWebsite())
                    .icon("↗").accent(MixelTheme.VIOLET)
                    .tooltip("Open the public market website in your browser (asks for confirmation first)")
                    .bounds(b[0] + (each + gap) * 2, b[1], each, b[3])
                    .build();
            // The button is inactive whenever `NetworkSite` yields no website for the saved
            // backend URL.
            website.active = NetworkSite.website(features.backendUrl, "").isPresent();
            addRenderableWidget(website);
        }));
        // When a newer client is available, link to the download page through the
        // confirming browser opener; nothing is fetched or installed.
        RemoteSyncService.Status current = network.status().get();
        if (current != null
                && current.compatibilityStatus()
                == VersionCompatibility.Status.CLIENT_UPDATE_AVAILABLE
                && NetworkSite.website(features.backendUrl, "/download").isPresent()) {
            rows.add(new Row(null, 22, b -> addRenderableWidget(MixelButton.styled(
                            Component.literal("View update" + (current.latestClientVersion() == null ? "" : " · " + current.latestClientVersion())),
                            btn -> NetworkSite.website(features.backendUrl, "/download")
                                    .ifPresent(uri -> BrowserOpener.open(minecraft, this, uri)))
                    .icon("↗").alignLeft().accent(MixelTheme.GOLD)
                    .tooltip("Open the download page (asks for confirmation first). Nothing is installed automatically")
                    .bounds(b[0], b[1], b[2], b[3])
                    .build())));
        }
        // Shown for every network choice except JOINED. The onboarding callback receives this
        // screen.
        if (features.networkChoice != CompanionFeaturesConfig.NetworkChoice.JOINED) {
            rows.add(new Row(null, 22, b -> addRenderableWidget(MixelButton.styled(
                            Component.literal("Join the network…"),
                            btn -> network.openOnboarding().accept(this))
                    .icon("◎").alignLeft().accent(MixelTheme.GREEN)
                    .tooltip("Guided setup: check the server, enter a join code and start sharing")
                    .bounds(b[0], b[1], b[2], b[3])
                    .build())));
        }

        rows.add(caption("OPTIONS"));
        // The switch shows the opposite of `localOnlyMode`, so turning sharing on clears
        // local-only mode.
        rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Share with the network",
                !features.localOnlyMode,
                "Upload anonymised auction observations and evidence to the configured server (press Reconnect to apply). Off = local-only mode",
                () -> features.localOnlyMode = !features.localOnlyMode, b))));
        rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Global market data",
                features.globalMarketEnabled,
                "Show shared prices, search and canonical evidence from the server. Local data is always used when it is unavailable",
                () -> features.globalMarketEnabled = !features.globalMarketEnabled, b))));
        rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Share special-item variants",
                features.shareSpecialItemEvidence,
                "Also upload enchantment variants of special items you hold (the variant only, never your inventory)",
                () -> features.shareSpecialItemEvidence = !features.shareSpecialItemEvidence, b))));
        rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Check for updates",
                features.updateChecksEnabled,
                "Look for a newer Mixel Companion on the server you joined and tell me once. Nothing is downloaded or installed",
                () -> features.updateChecksEnabled = !features.updateChecksEnabled, b))));

        // Only HIGH selects the second segment; anything else shows Medium. On a choice, the field
        // is set and `confidenceChanged` runs before `segmented` saves and rebuilds.
        rows.add(new Row(null, 20, b -> segmented("Min. canonical confidence",
                new String[]{"Medium", "High"},
                features.minimumCanonicalConfidence
                        == CanonicalConfidence.HIGH ? 1 : 0,
                i -> {
                    features.minimumCanonicalConfidence = i == 1
                            ? CanonicalConfidence.HIGH
                            : CanonicalConfidence.MEDIUM;
                    network.confidenceChanged().run();
                }, b)));

        // Records the row bounds so `renderNetwork` can draw the label and frame around the
        // borderless edit box.
        rows.add(new Row(null, 22, b -> {
            urlBounds = b;
            int labelW = font.width("Server") + 16;
            // The box starts 6 px past the "Server" label area and is 10 px tall, placed 7 px down
            // to sit inside the 22 px row.
            EditBox field = new EditBox(font, b[0] + labelW + 6, b[1] + 7, b[2] - labelW - 12, 10,
                    Component.literal("Server URL"));
            field.setBordered(false);
            field.setMaxLength(200);
            field.setHint(Component.literal("https://your-server.example").withColor(MixelTheme.TEXT_DIM));
            field.setValue(features.backendUrl == null ? "" : features.backendUrl);
            // Runs on every edit. The value is stripped of surrounding whitespace before it is
            // checked or stored.
            field.setResponder(value -> {
                // Only an empty value or a URL that RemoteSyncService.backendUri accepts
                // is saved, so a half-typed address never replaces a working server.
                String clean = value.strip();
                // An empty value is accepted and clears the server. Any other text is stored only
                // once `backendUri` accepts it.
                if (clean.isEmpty() || RemoteSyncService.backendUri(clean).isPresent()) {
                    features.backendUrl = clean;
                    features.save(storage);
                }
            });
            addRenderableWidget(field);
        }));

        // The label shows only whether a code is saved, never the code itself.
        rows.add(new Row(null, 22, b -> addRenderableWidget(MixelButton.styled(
                        Component.literal(features.backendEnrollmentToken.isBlank()
                                ? "Paste join code from clipboard"
                                : "Join code saved · replace from clipboard"),
                        btn -> {
                            // The code is read from the clipboard and never shown on screen.
                            String value = minecraft.keyboardHandler.getClipboard().strip();
                            // Only a stripped clipboard value of 16 to 256 characters with no
                            // newline is kept. Anything else, such as a 10-character string,
                            // changes nothing and does not rebuild.
                            if (value.length() >= 16 && value.length() <= 256 && !value.contains("\n")) {
                                features.backendEnrollmentToken = value;
                                features.save(storage);
                                rebuildWidgets();
                            }
                        })
                .icon("◎").alignLeft()
                .tooltip("Ask the server operator for a join code. It is saved locally and never shown on screen. Press Reconnect to enroll.")
                .bounds(b[0], b[1], b[2], b[3])
                .build())));

        rows.add(caption("DIAGNOSTICS"));
        // Reports "not tried yet" only when neither a success nor a failure timestamp has been
        // recorded. Otherwise it follows `reachable()`.
        diagnostic(rows, "Server reachable", s -> s.lastSuccessAt() == 0 && s.lastFailureAt() == 0
                ? "not tried yet" : s.reachable() ? "yes" : "no");
        diagnostic(rows, "Authenticated", s -> !s.enrolled() ? "not enrolled"
                : s.authenticated() ? "yes" : "not confirmed yet");
        diagnostic(rows, "Last successful upload", s -> ago(s.lastUploadAt()));
        diagnostic(rows, "Last canonical sync", s -> ago(s.lastSyncAt())
                + (s.canonicalRevision() > 0 ? " · rev " + s.canonicalRevision() : ""));
        diagnostic(rows, "Last evidence refresh", s -> ago(s.lastEvidenceSyncAt()));
        // Each count is pluralised by `count`. For example: "0 listings · 1 variant · 2 sales · 0
        // reports".
        diagnostic(rows, "Upload queue", s -> count(s.queuedObservations(), "listing") + " · "
                + count(s.queuedEvidence(), "variant") + " · " + count(s.queuedSales(), "sale")
                + " · " + count(s.queuedReports(), "report"));
        diagnostic(rows, "Canonical cache age", s -> ago(s.lastSyncAt()));
        diagnostic(rows, "Global market cache age", s -> ago(s.lastMarketFetchAt())
                + " · " + count(s.cachedMarkets(), "answer"));
        diagnostic(rows, "Backend version", s -> s.serverVersion() == null ? "unknown" : s.serverVersion());
        // The client side is the fixed text "client v1". The server part appears only when a
        // positive protocol version is known.
        diagnostic(rows, "API version",
                s -> "client v1"
                        + (s.serverProtocolVersion() > 0
                        ? " · server v" + s.serverProtocolVersion() : ""));
        // Compatibility and mod version together: what is running here and how the
        // server rates it.
        diagnostic(rows, "Compatibility",
                s -> s.compatibilityStatus() == null ? "not checked yet"
                        : s.compatibilityStatus().label);
        // Combines the local mod version with `UpdateNotice`'s reading of the server's
        // compatibility result.
        diagnostic(rows, "Mod version", s -> clientVersion() + " · "
                + UpdateNotice.statusLine(
                s.compatibilityStatus(), s.latestClientVersion()));
        diagnostic(rows, "Last error", s -> s.lastError() == null ? "none" : s.lastError());
    }

    /**
     * Reads the friendly version from the Fabric mod container with id "sydetor", and falls
     * back to "dev" when no such container is found.
     */
    private static String clientVersion() {
        return FabricLoader.getInstance()
                .getModContainer("sydetor")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("dev");
    }

    /**
     * Does nothing when no website can be derived, which matches the inactive state of the Website
     * button.
     */
    private void openWebsite() {
        NetworkSite.website(features.backendUrl, "")
                .ifPresent(uri -> BrowserOpener.open(minecraft, this, uri));
    }

    /**
     * A 9 px row with no widget. Its builder registers the diagnostic so `renderNetwork` draws it
     * at those bounds.
     */
    private void diagnostic(List<Row> rows, String label,
                            Function<RemoteSyncService.Status, String> value) {
        rows.add(new Row(null, 9, b -> diagnostics.add(new Diagnostic(b, label, value))));
    }

    /**
     * Adds "s" for every count except exactly 1. For example: 1 → "1 sale", 0 → "0 sales".
     */
    private static String count(int n, String noun) {
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    /**
     * Zero or negative timestamps mean the event has not happened and show "never". Otherwise the
     * age is measured against the current clock.
     */
    private static String ago(long at) {
        return at <= 0 ? "never" : MarketInsight.ago(at, System.currentTimeMillis());
    }

    /**
     * Whether the running coordinator's configuration differs from what is saved.
     */
    private boolean restartNeeded() {
        String running = network.running().get();
        boolean wanted = features.remoteEnabled();
        if (running == null) return wanted;
        return !wanted || !running.equals(features.backendUrl == null ? "" : features.backendUrl.strip());
    }

    /**
     * Draws the network page's status banner, the server field outline and the
     * diagnostics.
     */
    private void renderNetwork(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Read once per frame and shared by the banner and every diagnostic line.
        RemoteSyncService.Status s = network.status().get();
        if (statusBounds != null) {
            int x = statusBounds[0];
            int y = statusBounds[1];
            int w = statusBounds[2];
            int h = statusBounds[3];
            UiRenderer.inset(g, x, y, w, h);
            String state;
            int color;
            // The first matching branch wins. Version and auth problems are checked before the
            // connected state, so an auth error is reported even while the server is reachable.
            if (s == null) {
                boolean configured = features.backendUrl != null && !features.backendUrl.isBlank();
                state = features.localOnlyMode ? "Local-only"
                        : configured ? "Not connected" : "Not configured";
                color = MixelTheme.NEUTRAL;
            } else if (s.compatibilityStatus() == VersionCompatibility.Status.CLIENT_TOO_OLD
                    || (s.lastError() != null && s.lastError().startsWith("Outdated client"))) {
                state = "Update required";
                color = MixelTheme.WARNING;
            } else if (s.compatibilityStatus() == VersionCompatibility.Status.SERVER_TOO_OLD) {
                state = "Server too old";
                color = MixelTheme.WARNING;
            } else if (s.compatibilityStatus() == VersionCompatibility.Status.PROTOCOL_MISMATCH
                    || (s.lastError() != null && s.lastError().startsWith("Incompatible server"))) {
                state = "Incompatible server";
                color = MixelTheme.WARNING;
            } else if (s.lastError() != null && (s.lastError().startsWith("Enrollment rejected")
                    || s.lastError().equals("HTTP 401") || s.lastError().equals("HTTP 403")
                    || s.lastError().startsWith("No enrollment token"))) {
                state = "Auth error";
                color = MixelTheme.WARNING;
            } else if (s.online() && s.authenticated()) {
                var relation = s.compatibilityStatus();
                // Connected also reports a server-side relation: an available client update, a
                // newer compatible server, or plain "Connected".
                state = relation == VersionCompatibility.Status.CLIENT_UPDATE_AVAILABLE
                        ? "Connected · update available"
                        : relation == VersionCompatibility.Status.SERVER_NEWER_COMPATIBLE
                        ? "Connected · server newer" : "Connected";
                color = MixelTheme.SUCCESS;
            } else if (s.lastSuccessAt() == 0 && s.lastFailureAt() == 0) {
                // Nothing has been attempted yet: shown as progress rather than alarm.
                state = "Connecting";
                color = MixelTheme.CYAN;
            } else {
                state = "Offline";
                color = MixelTheme.WARNING;
            }
            g.text(font, "Mixel Companion Network", x + 8, y + 7, MixelTheme.TEXT, false);
            int pill = UiRenderer.statusPillWidth(font, state);
            // The last argument tells the pill whether the service reports itself online. A null
            // status counts as offline.
            UiRenderer.statusPill(g, font, state, x + w - 8 - pill, y + 4, color, s != null && s.online());

            String server = s == null ? "Server: " + features.backendUrl : "Server: " + s.backendHost();
            String summary = s == null
                    ? (features.localOnlyMode ? "Local only · nothing uploaded"
                    : "Press Reconnect to connect")
                    : "Last sync: " + ago(Math.max(s.lastSyncAt(), s.lastEvidenceSyncAt()))
                    + " · Queued: " + s.queuedUploads()
                    + " · API: v" + (s.serverProtocolVersion() > 0 ? s.serverProtocolVersion() : 1);
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, server, w - 16), x + 8, y + 23, MixelTheme.MUTED);
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, summary, w - 16), x + 8, y + 35, MixelTheme.MUTED);
            // The badge is drawn 6 px below the banner's bottom edge, outside the banner box,
            // whenever the running setup differs from the saved one.
            if (restartNeeded()) {
                // Changing a setting is not the same as applying it.
                String note = "Reconnect to apply";
                int nw = UiRenderer.badgeWidth(font, note);
                UiRenderer.badge(g, font, note, x + w - 8 - nw, y + h + 6, MixelTheme.WARNING);
            }
        }
        if (urlBounds != null) {
            // The frame starts after the "Server" label area. The edit box sits 6 px inside it,
            // and the frame is highlighted while the mouse is over the row.
            UiRenderer.field(g, urlBounds[0] + font.width("Server") + 16, urlBounds[1],
                    urlBounds[2] - font.width("Server") - 16, urlBounds[3], false,
                    UiRenderer.inside(mouseX, mouseY, urlBounds[0], urlBounds[1], urlBounds[2], urlBounds[3]));
            g.text(font, "Server", urlBounds[0] + 8, urlBounds[1] + 7, MixelTheme.TEXT_BODY, false);
        }
        // Labels are drawn on the left and values right-aligned, with each value clipped to the
        // width left after its label.
        for (Diagnostic d : diagnostics) {
            int[] b = d.bounds();
            UiRenderer.small(g, font, d.label(), b[0] + 8, b[1], MixelTheme.MUTED);
            // With no status, every value shows a dash, and the dash is exempt from the warning
            // colour.
            String value = s == null ? "–" : d.value().apply(s);
            int labelW = UiRenderer.smallWidth(font, d.label());
            value = UiRenderer.clipSmall(font, value, b[2] - labelW - 24);
            // Only a plain "no" or a real last error is drawn in the warning colour.
            int color = value.equals("no") || (d.label().equals("Last error") && !value.equals("none") && !value.equals("–"))
                    ? MixelTheme.WARNING : MixelTheme.TEXT_BODY;
            UiRenderer.small(g, font, value, b[0] + b[2] - 4
                    - UiRenderer.smallWidth(font, value), b[1], color);
        }
    }

    /** A navigation or hub card: icon tile, title and one line, and an arrow. */
    private MixelButton card(String title, String description, String icon, int accent, Runnable action, int[] b) {
        // The button's message joins title and description, while the content callback draws them
        // separately.
        return MixelButton.styled(Component.literal(title + ". " + description), btn -> action.run())
                .accent(accent)
                .content((gg, bx, by, bw, bh, hover, active) -> {
                    // The icon tile is a square of `height - 14`. A 36 px card gets a 22 px tile,
                    // and the tile's alpha grows with `hover` from 0.16.
                    UiShapes.rect(gg, bx + 7, by + 7, bh - 14, bh - 14, 5f,
                            MixelTheme.withAlpha(accent, 0.16 + 0.10 * hover));
                    UiIcons.draw(gg, icon, bx + 7 + (bh - 14) / 2f, by + bh / 2f, 11f, accent);
                    // Title and description start 2 px past the card height, which clears the
                    // tile. The description is clipped so it stops 22 px before the arrow side.
                    int tx = bx + bh + 2;
                    gg.text(font, title, tx, by + 7, MixelTheme.TEXT, false);
                    UiRenderer.small(gg, font, UiRenderer.clipSmall(font, description, bw - (tx - bx) - 22),
                            tx, by + 20, MixelTheme.MUTED);
                    // The arrow shifts right by up to 2 px and blends toward the accent as `hover`
                    // rises.
                    UiIcons.draw(gg, "›", bx + bw - 12 + 2 * hover, by + bh / 2f, 8f,
                            MixelTheme.mix(MixelTheme.MUTED, accent, hover));
                })
                .bounds(b[0], b[1], b[2], b[3])
                .build();
    }

    /**
     * Each click flips the value, saves `features` and rebuilds, so the switch is redrawn from the
     * new field value.
     */
    private MixelButton toggle(String label, boolean on, String tooltip, Runnable flip, int[] b) {
        return MixelButton.styled(Component.literal(label), btn -> { flip.run(); features.save(storage); rebuildWidgets(); })
                .toggle(on)
                .icon("")
                .accent(category.accent())
                .tooltip(tooltip)
                .bounds(b[0], b[1], b[2], b[3])
                .build();
    }

    private MixelSlider slider(String label, double min, double max, double step, double value,
                               DoubleFunction<String> format,
                               DoubleConsumer set, int[] b) {
        // The slider is inset 4 px on each side. `set` receives each value, and the last callback
        // saves `features`.
        return new MixelSlider(b[0] + 4, b[1], b[2] - 8, b[3], label, min, max, step, value, format,
                category.accent(), set, () -> features.save(storage));
    }

    private void segmented(String label, String[] options, int selected, IntConsumer choose, int[] b) {
        // Segments take at most 48 px each and together never more than half the row. A 328 px row
        // with three options gets min(48, 54) = 48 px segments.
        int segW = Math.min(48, b[2] / 2 / options.length);
        // The group is right-aligned 2 px from the row edge, leaving the left side free for the
        // label drawn from `segmentLabels`.
        int groupX = b[0] + b[2] - segW * options.length - 2;
        // The recessed track is 2 px wider on each side and 1 px taller at top and bottom than the
        // buttons. It is drawn in `extractBackground`, under them.
        segmentGroups.add(new int[]{groupX - 2, b[1] - 1, segW * options.length + 4, b[3] + 2});
        // Stored as {label, x, y} and cast back in `extractRenderState`.
        segmentLabels.add(new Object[]{label, b[0], b[1]});
        for (int i = 0; i < options.length; i++) {
            int index = i;
            addRenderableWidget(MixelButton.styled(Component.literal(options[i]), btn -> {
                        choose.accept(index);
                        features.save(storage);
                        rebuildWidgets();
                    })
                    .tab()
                    .icon("")
                    .accent(category.accent())
                    .selected(i == selected)
                    .tooltip(label + ": " + options[i])
                    .bounds(groupX + i * segW, b[1] + 1, segW, b[3] - 2)
                    .build());
        }
    }

    private final List<int[]> segmentGroups = new ArrayList<>();
    private int[] paletteBounds;
    private int[] previewBounds;
    private boolean resetArmed;

    /**
     * Looks up a binding by its mapping name and returns the key's display text, or "—" when no
     * mapping has that name.
     */
    private String key(String name) {
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping.getName().equals(name)) return mapping.getTranslatedKeyMessage().getString();
        }
        return "—";
    }

    /** Labels for the segmented groups, drawn at the left of their row. */
    private final List<Object[]> segmentLabels = new ArrayList<>();

    @Override
    public void onClose() {
        // Closes straight back to the game rather than to any screen that opened this one.
        minecraft.gui.setScreen(null);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        MixelTheme.backdrop(g, width, height);
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        // The panel frame takes the open category's accent, so it changes colour with the page.
        MixelTheme.panel(g, x, y, w, h, category.accent());
        // Navigation column rule, then the segmented groups' recessed tracks.
        if (sideNav()) {
            // The divider runs from the first nav row down to 12 px above the panel bottom.
            UiRenderer.vhairline(g, x + NAV_W, y + 42, h - 54, MixelTheme.DIVIDER);
        } else {
            // In the tab layout, one recessed strip sits behind the whole tab row.
            UiRenderer.track(g, x + 12, y + 36, w - 24, 24);
        }
        // Drawn in the background pass so the segment buttons, rendered later as widgets, appear
        // on top of their tracks.
        for (int[] group : segmentGroups) UiRenderer.track(g, group[0], group[1], group[2], group[3]);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        UiRenderer.header(g, font, x + 14, y + 13, "Settings", null, MixelTheme.GOLD, w - 120);
        // The open category's name, in the page's accent.
        String crumb = category.label;
        UiRenderer.small(g, font, crumb, x + w - 14 - UiRenderer.smallWidth(font, crumb), y + 16,
                MixelTheme.withAlpha(category.accent(), 0.9));
        // Captions are drawn 1 px below their recorded top in the page accent, using the
        // coordinates `init()` stored.
        for (int i = 0; i < captions.size(); i++) {
            int[] c = captions.get(i);
            UiRenderer.section(g, font, captionText.get(i), c[0], c[1] + 1, c[2], category.accent());
        }
        for (Object[] label : segmentLabels) {
            g.text(font, (String) label[0], (int) label[1] + 8,
                    (int) label[2] + 6, MixelTheme.TEXT_BODY, false);
        }
        if (category == Category.APPEARANCE) palettePreview(g);
        if (category == Category.NETWORK) renderNetwork(g, mouseX, mouseY);
        // Advanced options live in features.json.
        String footer = sideNav() ? "Advanced: features.json" : "Advanced options: features.json";
        if (sideNav()) {
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, footer, NAV_W - 16),
                    x + 12, y + h - 24, MixelTheme.TEXT_DIM);
        } else {
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, footer, w - 190),
                    x + 14, y + h - 24, MixelTheme.TEXT_DIM);
        }
        // Called last, so widgets are drawn over the custom text and banners drawn above.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    /** The appearance page's palette strip and live component sample. */
    private void palettePreview(GuiGraphicsExtractor g) {
        // Seven swatches are spaced 20 px apart, and the label starts after them at 7 × 20 + 6 =
        // 146 px.
        if (paletteBounds != null) {
            int x = paletteBounds[0] + 2;
            int y = paletteBounds[1];
            int[] swatches = {MixelTheme.GOLD, MixelTheme.CYAN, MixelTheme.GREEN, MixelTheme.VIOLET,
                    MixelTheme.opaque(MixelTheme.PANEL), MixelTheme.ROW, MixelTheme.TEXT};
            for (int i = 0; i < swatches.length; i++) {
                UiShapes.circle(g, x + 8 + i * 20, y + 11, 7f, swatches[i]);
                UiShapes.ring(g, x + 8 + i * 20, y + 11, 7f, MixelTheme.BORDER_STRONG, 0);
            }
            UiRenderer.small(g, font, "Current palette", x + swatches.length * 20 + 6, y + 8, MixelTheme.MUTED);
        }
        if (previewBounds == null) return;

        int x = previewBounds[0];
        int y = previewBounds[1];
        int w = previewBounds[2];
        int h = previewBounds[3];
        UiRenderer.inset(g, x, y, w, h);
        // Three sample buttons with 6 px gaps, each at most 88 px wide. A 328 px inset gives
        // min(88, 97) = 88 px.
        int bw = Math.min(88, (w - 36) / 3);
        UiRenderer.button(g, font, x + 8, y + 8, bw, 18, "Primary", "✓", 0, false, false, true, false,
                MixelTheme.GOLD, UiRenderer.ButtonStyle.PRIMARY);
        UiRenderer.button(g, font, x + 14 + bw, y + 8, bw, 18, "Button", null, 0, false, false, true, false,
                MixelTheme.CYAN, UiRenderer.ButtonStyle.SECONDARY);
        UiRenderer.button(g, font, x + 20 + bw * 2, y + 8, bw, 18, "Selected", null, 0, false, false, true, true,
                MixelTheme.VIOLET, UiRenderer.ButtonStyle.TAB);
        g.text(font, "Toggle", x + 10, y + 37, MixelTheme.TEXT_BODY, false);
        UiRenderer.toggle(g, x + 12 + font.width("Toggle") + 6, y + 35, true, true);
        int sx = x + 30 + font.width("Toggle") + 20;
        // The sample slider fills the space between the toggle and the badge, but is never
        // narrower than 20 px.
        int sw = Math.max(20, w - (sx - x) - UiRenderer.badgeWidth(font, "Badge") - 20);
        UiRenderer.slider(g, sx, y + 34, sw, 14, 0.62f, 0, true, MixelTheme.GREEN);
        UiRenderer.badge(g, font, "Badge", x + w - 10 - UiRenderer.badgeWidth(font, "Badge"), y + 36, MixelTheme.GOLD);
    }

    /**
     * A non-null `caption` marks a caption row, whose `build` is not called. Otherwise `build`
     * receives {x, y, width, height} from `init()`.
     */
    private record Row(String caption, int height, Consumer<int[]> build) {}
}
