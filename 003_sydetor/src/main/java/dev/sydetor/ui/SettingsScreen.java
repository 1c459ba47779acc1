/*
 * Builds a settings dashboard for the mod with five categories, which are picked from a left rail
 * or, on small windows, from a top tab row. Each category is a list of rows. A row is either a
 * caption or a builder that gets pixel bounds and adds widgets or records where custom drawing
 * goes. init() lays out the visible slice of rows from firstRow down and rebuilds everything after
 * each change, and the render methods then draw captions, segment labels and the Appearance and
 * Network pages from the bounds that were recorded. Every control writes straight into the shared
 * feature, HUD or colour config and saves through the JsonStorage it was given.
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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

/**
 * One settings dashboard: a category rail on the left, the selected category on the right.
 */
public final class SettingsScreen extends Screen {
    /**
     * Width in pixels of the left category rail; content starts 10 pixels past it when the rail is
     * shown.
     */
    private static final int NAV_W = 108;
    /**
     * Vertical pixels left between consecutive rows during layout.
     */
    private static final int ROW_GAP = 5;

    private final HudManager hud;
    private final MenuColorsConfig colors;
    private final JsonStorage storage;
    private final CompanionFeaturesConfig features;
    /**
     * Declaration order sets the order of the navigation buttons, because init() walks
     * Category.values().
     */
    private enum Category {
        APPEARANCE("Appearance", "\u273f"),
        HUD("HUD", "▦"),
        MARKET("Market", "◆"),
        NETWORK("Network", "◎"),
        GENERAL("General", "⚙");

        final String label;
        final String icon;

        Category(String label, String icon) {
            this.label = label;
            this.icon = icon;
        }

        /**
         * Accent colour used for the panel border, captions, toggles, sliders and segment buttons
         * while this category is open.
         */
        int accent() {
            return switch (this) {
                case APPEARANCE -> MixelTheme.VIOLET;
                case HUD -> MixelTheme.CYAN;
                case MARKET -> MixelTheme.GOLD;
                case NETWORK -> MixelTheme.CYAN;
                case GENERAL -> MixelTheme.GREEN;
            };
        }
    }

    /**
     * A layout row: a non-null caption makes it a section heading and its builder is never called.
     * Otherwise build receives {x, y, width, height} in screen pixels. Height is the row's pixel
     * height before ROW_GAP.
     */
    private record Row(String caption, int height, Consumer<int[]> build) {
    }

    /**
     * Persists across rebuilds; only the navigation buttons and page() change it.
     */
    private Category category = Category.APPEARANCE;
    /**
     * Index of the first row laid out. Scrolling changes it and init() clamps it into range.
     */
    private int firstRow;
    /**
     * Caption positions {x, y, width} for the rows laid out in the last init(); captionText holds
     * the matching heading at the same index.
     */
    private final List<int[]> captions = new ArrayList<>();
    private final List<String> captionText = new ArrayList<>();
    /**
     * True when the last layout stopped because a row did not fit; it enables scrolling down.
     */
    private boolean moreBelow;
    /** The Network category's live state. */
    private final Network network;

    /**
     * @param backend the current server origin, read again on each use.
     */
    public record Network(Supplier<RemoteSyncService.Status> status, Runnable syncNow,
                          Runnable confidenceChanged, Supplier<String> backend) {
        /**
         * Convenience form for a fixed backend origin, which is wrapped in a supplier that always
         * returns it.
         */
        public Network(Supplier<RemoteSyncService.Status> status, Runnable syncNow,
                       Runnable confidenceChanged, String backend) {
            this(status, syncNow, confidenceChanged, () -> backend);
        }
    }

    public SettingsScreen(HudManager hud, MenuColorsConfig colors, JsonStorage storage,
                          CompanionFeaturesConfig features) {
        // Without a Network, the Network page runs on the fallback built by the full constructor.
        this(hud, colors, storage, features, null);
    }

    public SettingsScreen(HudManager hud, MenuColorsConfig colors, JsonStorage storage,
                          CompanionFeaturesConfig features, Network network) {
        super(Component.literal("Mixel Companion Settings"));
        this.hud = hud;
        this.colors = colors;
        this.storage = storage;
        this.features = features;
        // Fallback: status is always null, so the Network page shows "Not connected", disables
        // Sync now and renders diagnostics as "–". Sync and confidence callbacks do nothing.
        this.network = network != null ? network
                : new Network(() -> null, () -> {
                }, () -> {
                }, "https://backend.example");
    }

    /** Open directly on {@code name}'s category (used by the settings wheel). */
    public SettingsScreen page(String name) {
        // Case-insensitive match against the enum constant names, not the labels. An unknown name
        // leaves the current category unchanged. Call this before the screen is shown, since it
        // does not rebuild widgets.
        for (Category value : Category.values()) {
            if (value.name().equalsIgnoreCase(name)) {
                category = value;
            }
        }
        return this;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    /**
     * Panel size is capped at 460x300 and otherwise keeps an 8-pixel margin on each side; with a
     * 400-pixel-wide window the panel is 384 wide.
     */
    private int panelW() {
        return Math.min(460, width - 16);
    }

    private int panelH() {
        return Math.min(300, height - 16);
    }

    /**
     * Integer centring; an odd leftover pixel goes to the right.
     */
    private int left() {
        return (width - panelW()) / 2;
    }

    private int top() {
        return (height - panelH()) / 2;
    }

    /** Side navigation needs room; below this the categories fall back to a top tab row. */
    private boolean sideNav() {
        // With the width cap at 460, the rail needs a window at least 396 wide and 216 tall.
        return panelW() >= 380 && panelH() >= 200;
    }

    private int contentX() {
        return left() + (sideNav() ? NAV_W + 10 : 14);
    }

    private int contentW() {
        // Content runs up to 14 pixels inside the panel's right edge. With the rail and a 460
        // panel that is 460 - 118 - 14 = 328 pixels.
        return left() + panelW() - 14 - contentX();
    }

    private int contentTop() {
        // The tab row sits at top + 38 and is 20 high, so compact layouts push content down to top
        // + 64.
        return top() + (sideNav() ? 44 : 64);
    }

    private int contentBottom() {
        // The bottom 40 pixels hold the footer, scroll arrows and Done.
        return top() + panelH() - 40;
    }

    @Override
    protected void init() {
        // Runs on every rebuildWidgets(), so all widgets and recorded bounds are recreated from
        // the current config values each time.
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        Category[] all = Category.values();
        for (int i = 0; i < all.length; i++) {
            Category target = all[i];
            // "Style" replaces "Appearance" only in tab mode when each tab is under 76 pixels,
            // which happens when (panelW - 28) / 5 < 76, that is a panel at most 407 wide.
            String label = !sideNav() && target == Category.APPEARANCE
                    && (panelW() - 28) / all.length < 76 ? "Style" : target.label;
            // Switching category resets scrolling to the top and rebuilds so the new category's
            // rows are laid out.
            MixelButton.Builder nav = MixelButton.styled(Component.literal(label), b -> {
                        category = target;
                        firstRow = 0;
                        rebuildWidgets();
                    })
                    .icon(!sideNav() && (panelW() - 28) / all.length < 88 ? "" : target.icon)
                    .accent(target.accent())
                    .selected(category == target);
            // Rail buttons stack every 24 pixels from top + 44, aligned with contentTop() in the
            // same mode.
            if (sideNav()) {
                nav.ghost().alignLeft().bounds(x + 8, y + 44 + i * 24, NAV_W - 12, 20);
            } else {
                // Compact width: a top tab row instead of the left rail.
                int tabW = (w - 28) / all.length;
                // Tabs share the panel width minus 28. With a 300-pixel panel each tab is 54 wide
                // and tab icons are dropped, since tabs below 88 pixels get an empty icon and the
                // 460 cap keeps every tab under that.
                nav.tab().bounds(x + 14 + i * tabW, y + 38, tabW, 20);
            }
            addRenderableWidget(nav.build());
        }

        // rows() only creates Row objects. Their builders run below, and only for rows that fit,
        // so off-screen controls are never added.
        List<Row> rows = rows();
        captions.clear();
        captionText.clear();
        // Builders and segmented() refill these lists and bounds during layout. Clearing them
        // first stops stale entries from another category or scroll position from being drawn.
        segmentGroups.clear();
        segmentLabels.clear();
        diagnostics.clear();
        paletteBounds = null;
        previewBounds = null;
        statusBounds = null;
        noticeBounds = null;
        // The reset confirmation survives a rebuild; only leaving Appearance disarms it.
        if (category != Category.APPEARANCE) {
            resetArmed = false;
        }
        // Keeps firstRow valid after scrolling by 2 or after switching to a shorter category; an
        // empty list clamps it to 0.
        firstRow = Math.clamp(firstRow, 0, Math.max(0, rows.size() - 1));
        int cursor = contentTop();
        int cx = contentX();
        int cw = contentW();
        moreBelow = false;
        // Places rows top-down from firstRow. A row either fits completely or stops the layout, so
        // nothing is drawn past contentBottom().
        for (int i = firstRow; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (cursor + row.height() > contentBottom()) {
                moreBelow = true;
                // Drop a caption stranded at the bottom.
                if (i > firstRow && rows.get(i - 1).caption() != null && !captions.isEmpty()) {
                    captions.removeLast();
                    captionText.removeLast();
                }
                break;
            }
            if (row.caption() != null) {
                captions.add(new int[]{cx, cursor, cw});
                captionText.add(row.caption());
            } else {
                // The builder gets a fresh bounds array. Builders that keep it for drawing
                // (palette, preview, status, notice, diagnostics) hold on to this exact array.
                row.build().accept(new int[]{cx, cursor, cw, row.height()});
            }
            cursor += row.height() + ROW_GAP;
        }

        // Scroll arrows only appear when there is something above or below, and each is disabled
        // when its direction has nothing more to show.
        if (firstRow > 0 || moreBelow) {
            MixelButton up = addRenderableWidget(MixelButton.styled(Component.literal("▴"),
                            b -> {
                                // Arrow clicks move two rows at a time; the next init() clamps any
                                // overshoot.
                                firstRow = Math.max(0, firstRow - 2);
                                rebuildWidgets();
                            })
                    .ghost().tooltip("Scroll up")
                    .bounds(x + w - 76, y + h - 30, 20, 20).build());
            up.active = firstRow > 0;
            MixelButton down = addRenderableWidget(MixelButton.styled(Component.literal("▾"),
                            b -> {
                                firstRow += 2;
                                rebuildWidgets();
                            })
                    .ghost().tooltip("Scroll down")
                    .bounds(x + w - 54, y + h - 30, 20, 20).build());
            down.active = moreBelow;
        }
        // Done moves left by 70 pixels to make room when the scroll arrows are shown.
        addRenderableWidget(MixelButton.styled(Component.literal("Done"), b -> onClose())
                .primary().icon("").accent(MixelTheme.GOLD)
                .bounds(x + w - ((firstRow > 0 || moreBelow) ? 154 : 84), y + h - 30, 70, 20).build());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // A negative vertical delta scrolls down by one row, but only while the last layout
        // reported rows below; otherwise the event passes to the base screen.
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

    /**
     * Rebuilt on every init(), so labels, toggle states and conditional rows always reflect the
     * current config and network status.
     */
    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        switch (category) {
            case APPEARANCE -> {
                rows.add(caption("THEME"));
                rows.add(new Row(null, 36, b -> addRenderableWidget(card("Menu colors",
                        "Accents, surfaces and text for every Mixel menu", "\u273f", MixelTheme.VIOLET,
                        () -> minecraft.gui.setScreen(new MenuColorsScreen(this, colors, storage)), b))));
                // Only records where palettePreview() draws the swatches; nothing is added as a
                // widget.
                rows.add(new Row(null, 24, b -> paletteBounds = b));

                rows.add(caption("PREVIEW"));
                rows.add(new Row(null, 58, b -> previewBounds = b));
                // Two-step reset: the first click arms it and relabels the button, the second
                // click resets, saves and reapplies the theme. Any rebuild in between keeps it
                // armed while Appearance stays open.
                rows.add(new Row(null, 22, b -> addRenderableWidget(MixelButton.styled(
                                Component.literal(resetArmed ? "Click again to reset colors" : "Reset menu colors"),
                                btn -> {
                                    if (resetArmed) {
                                        colors.reset();
                                        colors.save(storage);
                                        // Reapplies the saved colours to MixelTheme so the preview
                                        // and the rest of the UI pick up the defaults straight
                                        // away.
                                        MixelTheme.apply(colors);
                                        resetArmed = false;
                                    } else {
                                        resetArmed = true;
                                    }
                                    rebuildWidgets();
                                })
                                .icon("↺").alignLeft().danger()
                                .tooltip("Restore the Mixel default palette for every menu and HUD widget that follows the theme")
                                .bounds(b[0], b[1], b[2], b[3]).build())));
            }
            case HUD -> {
                rows.add(caption("LAYOUT"));
                rows.add(new Row(null, 36, b -> addRenderableWidget(card("HUD editor",
                        "Move, resize and style HUD widgets", "▦", MixelTheme.CYAN,
                        () -> minecraft.gui.setScreen(new HudEditorScreen(hud, this)), b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Snap to edges and widgets",
                        hud.layout().snapToEdges,
                        "Align widgets to screen edges, the centre and each other while dragging",
                        () -> {
                            // Flips the layout flag and saves through HudManager; toggle() then
                            // also saves the feature config and rebuilds.
                            hud.layout().snapToEdges = !hud.layout().snapToEdges;
                            hud.save();
                        }, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(MixelButton.styled(
                                Component.literal("Bring off-screen widgets back"),
                                btn -> hud.resetOffscreen(width, height))
                        .icon("↺").alignLeft()
                        .tooltip("Moves widgets that no longer fit on screen into view")
                        .bounds(b[0], b[1], b[2], b[3]).build())));
            }
            case MARKET -> {
                rows.add(caption("DEAL ALERTS"));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Deal notifications",
                        features.dealNotificationsEnabled,
                        "Show the Market Deal HUD widget when a listing is clearly below paid sales",
                        () -> features.dealNotificationsEnabled = !features.dealNotificationsEnabled, b))));
                // 5 to 90 percent in steps of 5; the slider writes the value straight into the
                // config.
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Minimum discount",
                        5, 90, 5, features.minimumDiscountPercent, v -> Math.round(v) + "%",
                        v -> features.minimumDiscountPercent = v, b))));
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Minimum net profit",
                        0, 1_000_000, 5_000, features.minimumExpectedProfit,
                        v -> AuctionVisuals.money(v) + " ⛀",
                        v -> features.minimumExpectedProfit = Math.round(v), b))));
                // The selected segment is the enum ordinal, and a click maps the index back
                // through Confidence.values(), so the three labels must match that enum's
                // declaration order.
                rows.add(new Row(null, 20, b -> segmented("Minimum confidence",
                        new String[]{"Low", "Medium", "High"},
                        features.minimumConfidence.ordinal(),
                        i -> features.minimumConfidence = CompanionFeaturesConfig.Confidence.values()[i],
                        b)));

                rows.add(caption("WATCHLIST & NOTIFICATIONS"));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Watchlist matches",
                        features.notifyWatchlist,
                        "Tell me in chat when an item on my watchlist is below my price or discount. "
                                + "Rules stay on this computer",
                        () -> features.notifyWatchlist = !features.notifyWatchlist, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Strong deals anywhere",
                        features.notifyNetworkDeals,
                        "Also tell me about strong deals found by other players, not only on the "
                                + "auction page I have open (needs the network)",
                        () -> features.notifyNetworkDeals = !features.notifyNetworkDeals, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("New CLEAN variants",
                        features.notifyNewCleanVariant,
                        "Tell me when a watched special item gets a new CLEAN variant",
                        () -> features.notifyNewCleanVariant = !features.notifyNewCleanVariant, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Canonical changes",
                        features.notifyCanonicalChange,
                        "Tell me when the canonical status of a watched special item changes "
                                + "(for example inferred to verified)",
                        () -> features.notifyCanonicalChange = !features.notifyCanonicalChange, b))));
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Data became trustworthy",
                        features.notifyConfidenceImproved,
                        "Tell me when market data for a watched variant becomes more reliable",
                        () -> features.notifyConfidenceImproved = !features.notifyConfidenceImproved, b))));
                // Stored in milliseconds but edited in whole minutes: 900000 ms shows as 15 min,
                // and choosing 20 stores 1200000.
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Same alert again after",
                        5, 240, 5, features.watchCooldownMillis / 60_000.0,
                        v -> Math.round(v) + " min",
                        v -> features.watchCooldownMillis = Math.round(v) * 60_000L, b))));

                rows.add(caption("STATISTICS"));
                rows.add(new Row(null, 20, b -> {
                    String[] ss = {"7d", "30d", "90d"};
                    // Any stored window other than 30 or 90 days highlights "7d"; choosing a
                    // segment stores 7, 30 or 90.
                    int i = switch (features.marketSaleWindowDays) {
                        case 30 -> 1;
                        case 90 -> 2;
                        default -> 0;
                    };
                    segmented("Paid-sales window", ss, i,
                            i1 -> features.marketSaleWindowDays = new int[]{7, 30, 90}[i1], b);
                }));
                // Edited in seconds and stored in milliseconds; 0 is shown as "none".
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Alert cooldown",
                        0, 300, 5, features.notificationCooldownMillis / 1000.0,
                        v -> Math.round(v) == 0 ? "none" : Math.round(v) + "s",
                        v -> features.notificationCooldownMillis = Math.round(v) * 1000L, b))));
                // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is,
                // for example "2.5%".
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Auction sale tax",
                        0, 10, 0.5, features.auctionSaleTaxPercent,
                        v -> String.format(Locale.ROOT, "%.1f%%", v),
                        v -> features.auctionSaleTaxPercent = v, b))));
            }
            case NETWORK -> networkRows(rows);
            case GENERAL -> {
                rows.add(caption("WORLD"));
                // The flip is delegated to FullbrightController, which receives the client,
                // features and storage; toggle() still saves and rebuilds afterwards.
                rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Fullbright",
                        features.fullbrightEnabled,
                        "Maximum brightness everywhere; also on the selection wheel",
                        () -> FullbrightController.toggle(minecraft, features, storage), b))));
                rows.add(caption("LINKS"));
                // Slider values are doubles and are rounded to the nearest int before display and
                // storage.
                rows.add(new Row(null, 24, b -> addRenderableWidget(slider("Link history size",
                        5, 100, 5, features.maxLinkHistory, v -> Integer.toString((int) Math.round(v)),
                        v -> features.maxLinkHistory = (int) Math.round(v), b))));

                rows.add(caption("CONTROLS"));
                // The card description shows each mod key's current binding, read through key(),
                // at the time the rows were built.
                rows.add(new Row(null, 36, b -> addRenderableWidget(card("Key bindings",
                        "Wheel " + key("key.sydetor.wheel")
                                + " · Dashboard " + key("key.sydetor.open")
                                + " · Item debugger " + key("key.sydetor.item_debug"),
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

    private Row caption(String text) {
        // Headings take 10 pixels; their builder does nothing, because init() records captions
        // itself.
        return new Row(text, 10, b -> {
        });
    }

    /** One line of the diagnostics block: a label and the value read from the live status. */
    private record Diagnostic(int[] bounds, String label, Function<RemoteSyncService.Status, String> value) {
    }

    /**
     * Filled during layout with one entry per visible diagnostic row; renderNetwork() reads their
     * values from the live status every frame.
     */
    private final List<Diagnostic> diagnostics = new ArrayList<>();
    private int[] statusBounds;
    private int[] noticeBounds;

    /** The privacy notice shown on the Network page. */
    private static final String NOTICE = "Mixel Companion connects to the network automatically. "
            + "It sends the auction listings you view, the special items you hold and the sales "
            + "you complete to power global market analytics. "
            + "It never sends chat, Minecraft account tokens or credentials, unrelated inventory "
            + "contents or file paths. "
            + "If the server is unreachable the mod keeps working with local data and uploads later.";

    /**
     * The status is read once here to decide whether to offer the update row. The status card and
     * diagnostics are read again on every frame in renderNetwork().
     */
    private void networkRows(List<Row> rows) {
        rows.add(caption("MIXEL COMPANION NETWORK"));
        // Records the bounds of the 58-pixel connection card drawn by renderNetwork().
        rows.add(new Row(null, 58, b -> statusBounds = b));
        rows.add(new Row(null, 22, b -> {
            int gap = 4;
            // Three equal buttons with two 4-pixel gaps: a 328-wide row gives (328 - 8) / 3 = 106
            // pixels each.
            int each = (b[2] - gap * 2) / 3;
            MixelButton sync = MixelButton.styled(Component.literal("Sync now"), btn -> {
                        network.syncNow().run();
                        // Rebuilds after the sync call so anything depending on the status is laid
                        // out again.
                        rebuildWidgets();
                    }).icon("↻").accent(MixelTheme.CYAN)
                    .tooltip("Upload queued data and refresh the shared data now. This is also what "
                            + "the mod does by itself every few minutes")
                    .bounds(b[0], b[1], each, b[3]).build();
            // Only enabled when a status exists, which the fallback Network never provides.
            sync.active = network.status().get() != null;
            addRenderableWidget(sync);
            MixelButton website = MixelButton.styled(Component.literal("Website"),
                            btn -> openWebsite(""))
                    .icon("↗").accent(MixelTheme.VIOLET)
                    .tooltip("Open the public market website in your browser (asks for confirmation first)")
                    .bounds(b[0] + each + gap, b[1], each, b[3]).build();
            // Website and Privacy are disabled when NetworkSite cannot build an address from the
            // backend origin and path.
            website.active = NetworkSite.website(network.backend().get(), "").isPresent();
            addRenderableWidget(website);
            MixelButton privacy = MixelButton.styled(Component.literal("Privacy"),
                            btn -> openWebsite("/privacy"))
                    .icon("↗").accent(MixelTheme.GREEN)
                    .tooltip("What is sent, why, and what is not (asks for confirmation before opening)")
                    .bounds(b[0] + (each + gap) * 2, b[1], each, b[3]).build();
            privacy.active = NetworkSite.website(network.backend().get(), "/privacy").isPresent();
            addRenderableWidget(privacy);
        }));
        // Offer the download page only when an update is available and the server has a website.
        RemoteSyncService.Status current = network.status().get();
        // The update row needs all three: a known status, an update reported for this client, and
        // a download page that can be resolved. Otherwise the row is left out entirely.
        if (current != null && current.compatibilityStatus() == VersionCompatibility.Status.CLIENT_UPDATE_AVAILABLE
                && NetworkSite.website(network.backend().get(), "/download").isPresent()) {
            rows.add(new Row(null, 22, b -> addRenderableWidget(MixelButton.styled(
                    Component.literal("View update" + (current.latestClientVersion() == null
                            ? "" : " · " + current.latestClientVersion())),
                    btn -> openWebsite("/download"))
                    .icon("↗").alignLeft().accent(MixelTheme.GOLD)
                    .tooltip("Open the download page (asks for confirmation first). "
                            + "Nothing is installed automatically")
                    .bounds(b[0], b[1], b[2], b[3]).build())));
        }
        rows.add(caption("ABOUT THE CONNECTION"));
        // The row height follows the number of wrapped notice lines, so the card grows on narrow
        // panels.
        rows.add(new Row(null, noticeHeight(), b -> noticeBounds = b));
        rows.add(caption("OPTIONS"));
        rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Global market data",
                features.globalMarketEnabled,
                "Show shared prices, search and canonical evidence from the network. "
                        + "Local data is always used when it is unavailable",
                () -> features.globalMarketEnabled = !features.globalMarketEnabled, b))));
        rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Share special-item variants",
                features.shareSpecialItemEvidence,
                "Also send the enchantment variants of special items you hold (the variant only, "
                        + "never your inventory)",
                () -> features.shareSpecialItemEvidence = !features.shareSpecialItemEvidence, b))));
        rows.add(new Row(null, 22, b -> addRenderableWidget(toggle("Check for updates",
                features.updateChecksEnabled,
                "Look for a newer Mixel Companion and tell me once. Nothing is downloaded or installed",
                () -> features.updateChecksEnabled = !features.updateChecksEnabled, b))));
        // Only Medium and High are offered, and any stored value other than HIGH shows as Medium.
        // The confidenceChanged callback runs before segmented() saves and rebuilds.
        rows.add(new Row(null, 20, b -> segmented("Min. canonical confidence",
                new String[]{"Medium", "High"},
                features.minimumCanonicalConfidence == CanonicalConfidence.HIGH ? 1 : 0,
                i -> {
                    features.minimumCanonicalConfidence =
                            i == 1 ? CanonicalConfidence.HIGH : CanonicalConfidence.MEDIUM;
                    network.confidenceChanged().run();
                }, b)));

        rows.add(caption("DIAGNOSTICS"));
        // Reports whichever of the two sync timestamps is newer.
        diagnostic(rows, "Last successful sync", s -> ago(Math.max(s.lastSyncAt(), s.lastEvidenceSyncAt())));
        diagnostic(rows, "Last successful upload", s -> ago(s.lastUploadAt()));
        diagnostic(rows, "Upload queue", s -> count(s.queuedObservations(), "listing") + " · "
                + count(s.queuedEvidence(), "variant") + " · "
                + count(s.queuedSales(), "sale") + " · "
                + count(s.queuedReports(), "report"));
        diagnostic(rows, "Canonical cache age", s -> ago(s.lastSyncAt())
                + (s.canonicalRevision() > 0 ? " · rev " + s.canonicalRevision() : ""));
        diagnostic(rows, "Global market cache age", s -> ago(s.lastMarketFetchAt())
                + " · " + count(s.cachedMarkets(), "answer"));
        diagnostic(rows, "Server version", s -> s.serverVersion() == null
                ? "unknown" : s.serverVersion());
        // The mod side is always shown as v1; the server version is appended only when it is
        // positive.
        diagnostic(rows, "API version", s -> "mod v1"
                + (s.serverProtocolVersion() > 0 ? " · server v" + s.serverProtocolVersion() : ""));
        diagnostic(rows, "Compatibility", s -> s.compatibilityStatus() == null
                ? "not checked yet" : s.compatibilityStatus().label);
        diagnostic(rows, "Mod version",
                s -> clientVersion() + " \u00b7 "
                        + UpdateNotice.statusLine(s.compatibilityStatus(), s.latestClientVersion()));
        diagnostic(rows, "Last error", s -> s.lastError() == null ? "none" : s.lastError());
    }

    /** The privacy notice needs as many lines as it wraps to. */
    private int noticeHeight() {
        // Before a font exists this assumes four lines. Otherwise the notice is wrapped to the
        // content width minus 16 (at least 60) with a minimum of two lines, matching how
        // renderNetwork() wraps it.
        int lines = font == null ? 4 : Math.max(2,
                UiRenderer.wrapSmall(font, NOTICE, Math.max(60, contentW() - 16)).size());
        // Nine pixels per small-text line plus 8 of padding; five lines give 53.
        return lines * 9 + 8;
    }

    /** The installed client version, straight from the mod metadata. */
    private static String clientVersion() {
        // Reports "dev" when the mod container is not found.
        return FabricLoader.getInstance().getModContainer("sydetor")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("dev");
    }

    /**
     * Open a page on the server's website after a confirmation. The address is the configured
     * server origin plus a fixed path.
     */
    private void openWebsite(String path) {
        // Does nothing when no address can be built, which is also why the related buttons are
        // disabled.
        NetworkSite.website(network.backend().get(), path)
                .ifPresent(uri -> BrowserOpener.open(minecraft, this, uri));
    }

    private void diagnostic(List<Row> rows, String label, Function<RemoteSyncService.Status, String> value) {
        // Each diagnostic is a 9-pixel row; its label and value function are captured only when
        // the row is laid out.
        rows.add(new Row(null, 9, b -> diagnostics.add(new Diagnostic(b, label, value))));
    }

    private static String count(int n, String noun) {
        // Plural unless the count is exactly one: "0 listings", "1 listing", "3 sales".
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    private static String ago(long at) {
        // Timestamps of zero or below mean the event never happened; otherwise MarketInsight
        // formats the age relative to now.
        return at <= 0 ? "never" : MarketInsight.ago(at, System.currentTimeMillis());
    }

    private void renderNetwork(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        RemoteSyncService.Status status = network.status().get();

        // The connection card: name, state and the status lines.
        if (statusBounds != null) {
            int x = statusBounds[0];
            int y = statusBounds[1];
            int w = statusBounds[2];
            int h = statusBounds[3];
            UiRenderer.inset(g, x, y, w, h);
            String state;
            int color;
            // With no status the card shows a disconnected pill and a single explanatory line.
            if (status == null) {
                state = "Not connected";
                color = -6641742;
            } else {
                // Each connection state maps to a fixed label. CONNECTED also mentions an
                // available client update or a newer compatible server, and any other state falls
                // back to "Offline".
                state = switch (status.connectionState()) {
                    case CONNECTED -> {
                        // Mention a pending client update or a newer server in the pill.
                        VersionCompatibility.Status relation = status.compatibilityStatus();
                        yield relation == VersionCompatibility.Status.CLIENT_UPDATE_AVAILABLE
                                ? "Connected · update available"
                                : relation == VersionCompatibility.Status.SERVER_NEWER_COMPATIBLE
                                ? "Connected · server newer" : "Connected";
                    }
                    case CONNECTING -> "Connecting";
                    case OFFLINE -> "Offline";
                    case AUTHENTICATION_FAILED -> "Authentication failed";
                    case INCOMPATIBLE_SERVER -> "Incompatible server";
                    case UPDATE_REQUIRED -> "Update required";
                    default -> "Offline";
                };
                // Only CONNECTED and CONNECTING get their own colours; every other state shares
                // one.
                color = switch (status.connectionState()) {
                    case CONNECTED -> -8463473;
                    case CONNECTING -> MixelTheme.CYAN;
                    default -> -19364;
                };
            }
            g.text(font, "Mixel Companion Network", x + 8, y + 7, MixelTheme.TEXT, false);
            int pill = UiRenderer.statusPillWidth(font, state);
            // The pill is right-aligned 8 pixels inside the card, and its last argument tells it
            // whether the service reports itself online.
            UiRenderer.statusPill(g, font, state, x + w - 8 - pill, y + 4, color,
                    status != null && status.online());

            String line1 = status == null
                    ? "Network connection is switched off (development build)"
                    : "Last sync " + ago(Math.max(status.lastSyncAt(), status.lastEvidenceSyncAt()))
                    + " · Last upload " + ago(status.lastUploadAt());
            String line2 = status == null ? "" : "Queue " + status.queuedUploads()
                    + " · Global cache " + ago(status.lastMarketFetchAt());
            // The API number falls back to 1 when the server has not reported a positive protocol
            // version.
            String line3 = status == null ? "" : "Server " + status.backendHost()
                    + " · API v" + (status.serverProtocolVersion() > 0
                    ? status.serverProtocolVersion() : 1);
            // Each status line is clipped to the card width minus 16 so long host names or errors
            // cannot run past the card.
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, line1, w - 16), x + 8, y + 22,
                    -5654853);
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, line2, w - 16), x + 8, y + 33,
                    -5654853);
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, line3, w - 16), x + 8, y + 44,
                    MixelTheme.TEXT_DIM);
        }

        // The privacy notice, exactly one block of muted text, wrapped to the card.
        if (noticeBounds != null) {
            int y = noticeBounds[1] + 2;
            // Wraps to the same width noticeHeight() assumed during layout, so the lines fill the
            // reserved row.
            for (String line : UiRenderer.wrapSmall(font, NOTICE, noticeBounds[2] - 16)) {
                UiRenderer.small(g, font, line, noticeBounds[0] + 8, y, -5654853);
                y += 9;
            }
        }

        for (Diagnostic diagnostic : diagnostics) {
            int[] b = diagnostic.bounds();
            UiRenderer.small(g, font, diagnostic.label(), b[0] + 8, b[1], -5654853);
            // Without a status every value shows as "–".
            String value = status == null ? "–" : diagnostic.value().apply(status);
            int labelW = UiRenderer.smallWidth(font, diagnostic.label());
            // The value is clipped to the space left after the label and right-aligned 4 pixels
            // inside the row.
            value = UiRenderer.clipSmall(font, value, b[2] - labelW - 24);
            // A value of exactly "no", or any real Last error text, is drawn in the highlight
            // colour; other values use the body colour.
            int color = value.equals("no") || (diagnostic.label().equals("Last error")
                    && !value.equals("none") && !value.equals("–"))
                    ? -19364 : MixelTheme.TEXT_BODY;
            UiRenderer.small(g, font, value,
                    b[0] + b[2] - 4 - UiRenderer.smallWidth(font, value), b[1], color);
        }
    }

    private MixelButton card(String title, String description, String icon, int accent,
                             Runnable action, int[] b) {
        // The button message joins title and description, while the visible face is drawn by the
        // content callback below.
        return MixelButton.styled(
                        Component.literal(title + ". " + description), btn -> action.run())
                .accent(accent)
                .content((g, bx, by, bw, bh, hover, active) -> {
                    // The icon tile is a square of side bh - 14 (22 pixels in a 36-pixel card),
                    // tinted more strongly as the hover amount rises.
                    UiShapes.rect(g, bx + 7, by + 7, bh - 14, bh - 14, 5,
                            MixelTheme.withAlpha(accent, 0.16 + 0.10 * hover));
                    UiIcons.draw(g, icon, bx + 7 + (bh - 14) / 2.0f, by + bh / 2.0f,
                            11, accent);
                    // Text starts just past the icon tile, and the description is clipped so it
                    // stops before the arrow on the right.
                    int tx = bx + bh + 2;
                    g.text(font, title, tx, by + 7, MixelTheme.TEXT, false);
                    UiRenderer.small(g, font, UiRenderer.clipSmall(font, description, bw - (tx - bx) - 22),
                            tx, by + 20, -5654853);
                    // The arrow moves up to 2 pixels right and blends toward the accent colour
                    // with the hover amount.
                    UiIcons.draw(g, "›", bx + bw - 12 + 2 * hover, by + bh / 2.0f, 8,
                            MixelTheme.mix(-5654853, accent, hover));
                })
                .bounds(b[0], b[1], b[2], b[3]).build();
    }

    /**
     * The on state is captured when the row is built. After flip and save, the rebuild creates a
     * new button showing the new state.
     */
    private MixelButton toggle(String label, boolean on, String tooltip, Runnable flip, int[] b) {
        return MixelButton.styled(Component.literal(label), btn -> {
                    flip.run();
                    features.save(storage);
                    rebuildWidgets();
                }).toggle(on).icon("").accent(category.accent()).tooltip(tooltip)
                .bounds(b[0], b[1], b[2], b[3]).build();
    }

    private MixelSlider slider(String label, double min, double max, double step, double value,
                               DoubleFunction<String> format, DoubleConsumer set, int[] b) {
        // The slider is inset 4 pixels on each side. It writes through set and is handed
        // features.save as its save callback.
        return new MixelSlider(b[0] + 4, b[1], b[2] - 8, b[3],
                label, min, max, step, value, format, category.accent(), set,
                () -> features.save(storage));
    }

    private void segmented(String label, String[] options, int selected, IntConsumer choose, int[] b) {
        // Segments take half the row width split evenly, capped at 48 pixels; three options in a
        // 328-wide row give min(48, 54) = 48.
        int segW = Math.min(48, (b[2] / 2) / options.length);
        // The group is right-aligned 2 pixels inside the row: 144 pixels starting at x + 182 in
        // that example.
        int groupX = b[0] + b[2] - segW * options.length - 2;
        // Not a widget: extractBackground() draws a track over this rectangle, padded by 2 pixels
        // sideways and 1 vertically.
        segmentGroups.add(new int[]{groupX - 2, b[1] - 1, segW * options.length + 4, b[3] + 2});
        // The label is drawn by extractRenderState() from this {text, x, y} entry rather than as a
        // widget.
        segmentLabels.add(new Object[]{label, b[0], b[1]});
        for (int i = 0; i < options.length; i++) {
            int index = i;
            addRenderableWidget(MixelButton.styled(Component.literal(options[i]), btn -> {
                        // After a choice the config is saved and the screen rebuilt, so the
                        // selected segment moves to the clicked option.
                        choose.accept(index);
                        features.save(storage);
                        rebuildWidgets();
                    }).tab().icon("").accent(category.accent()).selected(i == selected)
                    .tooltip(label + ": " + options[i])
                    .bounds(groupX + i * segW, b[1] + 1, segW, b[3] - 2).build());
        }
    }

    /**
     * Background track rectangles for segmented controls, refilled on every init().
     */
    private final List<int[]> segmentGroups = new ArrayList<>();
    /**
     * Recorded by Appearance rows; null when the row is scrolled out of view or another category
     * is open.
     */
    private int[] paletteBounds;
    private int[] previewBounds;
    /**
     * Armed state of the two-step colour reset; init() clears it whenever another category is
     * shown.
     */
    private boolean resetArmed;

    private String key(String name) {
        // Matches on the mapping's name and returns the key shown in controls; "—" when no mapping
        // has that name.
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping.getName().equals(name)) {
                return mapping.getTranslatedKeyMessage().getString();
            }
        }
        return "—";
    }

    private final List<Object[]> segmentLabels = new ArrayList<>();

    @Override
    public void onClose() {
        // Closing goes straight back to the game rather than to any screen that opened this one.
        minecraft.gui.setScreen(null);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        MixelTheme.backdrop(g, width, height);
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        // The panel border takes the current category's accent, so it changes as categories
        // change.
        MixelTheme.panel(g, x, y, w, h, category.accent());
        if (sideNav()) {
            UiRenderer.vhairline(g, x + NAV_W, y + 42, h - 54, MixelTheme.DIVIDER);
        } else {
            // Compact width: a track behind the category tab row.
            UiRenderer.track(g, x + 12, y + 36, w - 24, 24);
        }
        // Segment tracks are drawn in the background pass so the segment buttons render on top of
        // them.
        for (int[] group : segmentGroups) {
            UiRenderer.track(g, group[0], group[1], group[2], group[3]);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        UiRenderer.header(g, font, x + 14, y + 13, "Settings", null, MixelTheme.GOLD, w - 120);
        String crumb = category.label;
        // The category name is right-aligned in the header as a breadcrumb.
        UiRenderer.small(g, font, crumb, x + w - 14 - UiRenderer.smallWidth(font, crumb), y + 16,
                MixelTheme.withAlpha(category.accent(), 0.9));

        for (int i = 0; i < captions.size(); i++) {
            int[] c = captions.get(i);
            UiRenderer.section(g, font, captionText.get(i), c[0], c[1] + 1, c[2], category.accent());
        }
        for (Object[] label : segmentLabels) {
            // Entries are {label, x, y}; the label sits 8 pixels in and 6 down from the row's
            // top-left corner.
            g.text(font, (String) label[0], (Integer) label[1] + 8, (Integer) label[2] + 6,
                    MixelTheme.TEXT_BODY, false);
        }
        // Custom drawing for Appearance and Network uses only the bounds recorded by the last
        // layout.
        if (category == Category.APPEARANCE) {
            palettePreview(g);
        }
        if (category == Category.NETWORK) {
            renderNetwork(g, mouseX, mouseY);
        }

        // The rail layout has a narrow footer slot, so it gets the shorter text; both forms are
        // clipped to fit.
        String footer = sideNav() ? "Advanced: features.json" : "Advanced options: features.json";
        if (sideNav()) {
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, footer, NAV_W - 16), x + 12, y + h - 24,
                    MixelTheme.TEXT_DIM);
        } else {
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, footer, w - 190), x + 14, y + h - 24,
                    MixelTheme.TEXT_DIM);
        }
        // Called last so the widgets added in init() draw over the text drawn above.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    /** A row of the configured theme colours, so the appearance category shows what it changes. */
    private void palettePreview(GuiGraphicsExtractor g) {
        // Each part is skipped when its row is not laid out, for example when scrolled out of
        // view.
        if (paletteBounds != null) {
            int x = paletteBounds[0] + 2;
            int y = paletteBounds[1];
            // Swatches read MixelTheme at draw time, so an applied colour change shows up on the
            // next frame.
            int[] swatches = {MixelTheme.GOLD, MixelTheme.CYAN, MixelTheme.GREEN, MixelTheme.VIOLET,
                    MixelTheme.opaque(MixelTheme.PANEL), MixelTheme.ROW, MixelTheme.TEXT};
            for (int i = 0; i < swatches.length; i++) {
                // Circles of radius 7 every 20 pixels; the caption starts after the last one, 7 *
                // 20 + 6 = 146 pixels in.
                UiShapes.circle(g, x + 8 + i * 20, y + 11, 7.0f, swatches[i]);
                UiShapes.ring(g, x + 8 + i * 20, y + 11, 7.0f, MixelTheme.BORDER_STRONG, 0);
            }
            UiRenderer.small(g, font, "Current palette", x + swatches.length * 20 + 6,
                    y + 8, -5654853);
        }

        if (previewBounds == null) {
            return;
        }
        int x = previewBounds[0];
        int y = previewBounds[1];
        int w = previewBounds[2];
        int h = previewBounds[3];
        UiRenderer.inset(g, x, y, w, h);
        // Three sample buttons share the card width minus margins and two 6-pixel gaps, capped at
        // 88 each; a 328-wide card gives min(88, 97) = 88.
        int bw = Math.min(88, (w - 36) / 3);
        UiRenderer.button(g, font, x + 8, y + 8, bw, 18, "Primary", "✓",
                0, false, false, true, false, MixelTheme.GOLD, UiRenderer.ButtonStyle.PRIMARY);
        UiRenderer.button(g, font, x + 14 + bw, y + 8, bw, 18, "Button", null,
                0, false, false, true, false, MixelTheme.CYAN, UiRenderer.ButtonStyle.SECONDARY);
        UiRenderer.button(g, font, x + 20 + bw * 2, y + 8, bw, 18, "Selected", null,
                0, false, false, true, true, MixelTheme.VIOLET, UiRenderer.ButtonStyle.TAB);
        g.text(font, "Toggle", x + 10, y + 37, MixelTheme.TEXT_BODY, false);
        UiRenderer.toggle(g, x + 12 + font.width("Toggle") + 6, y + 35, true, true);
        int sx = x + 30 + font.width("Toggle") + 20;
        // The sample slider fills the space between the toggle and the badge but is never narrower
        // than 20 pixels.
        int sw = Math.max(20, w - (sx - x) - UiRenderer.badgeWidth(font, "Badge") - 20);
        UiRenderer.slider(g, sx, y + 34, sw, 14, 0.62f, 0, true, MixelTheme.GREEN);
        UiRenderer.badge(g, font, "Badge", x + w - 10 - UiRenderer.badgeWidth(font, "Badge"), y + 36,
                MixelTheme.GOLD);
    }
}
