/*
 * Keeps an overlay drawn over the server's auction container screen in step with whatever page the
 * server is showing, and turns overlay clicks back into container slot clicks. A small state
 * machine (CLOSED, OPENING, READY, CHANGING_PAGE, ERROR) with wall-clock deadlines drives it. open
 * sends the auction command, onScreenOpened rebinds to each new container screen, and tick
 * captures slot contents through the observer, spots page changes by a signature string, clicks
 * the root menu's "all auctions" control once and feeds listings to the market service. render and
 * click compute the same Layout so hit areas match what is drawn, each click revalidates the live
 * menu before sending a PICKUP, and close resets the shared state.
 */
package dev.sydetor.ui;

import dev.sydetor.market.AuctionMenu;
import dev.sydetor.market.AuctionObserver;
import dev.sydetor.market.AuctionTooltipParser;
import dev.sydetor.market.MarketModels;
import dev.sydetor.market.MarketService;
import dev.sydetor.special.ConditionEligibleItems;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.slf4j.Logger;

/** Live overlay synchronized to the current server auction page. */
public final class AuctionLiveOverlay {
    /**
     * Tab index i stands for server slot i + 1 of the listing menu (render, click and hasCategory
     * all use index + 1). A label is compared with AuctionMenu.category(page.category()) to mark
     * the active tab.
     */
    private static final List<String> CATEGORY_LABELS = List.of("Unsortiert", "Blöcke", "Essen", "Ausrüstung", "Bücher", "Job Items", "Spezial Items", "Möbel");

    private final AuctionObserver observer;
    private final MarketService market;
    private final Logger logger;
    private final boolean debug;

    public enum State { CLOSED, OPENING, READY, CHANGING_PAGE, ERROR }

    private State state = State.CLOSED;
    /**
     * The exact screen instance the overlay is bound to; visible() is true only for this instance,
     * so a stale screen never gets the overlay.
     */
    private AbstractContainerScreen<?> screen;
    private AuctionObserver.Capture capture = new AuctionObserver.Capture(List.of(), List.of());
    private AuctionMenu.Page page = new AuctionMenu.Page(0, 0, "Alle Auktionen");
    /**
     * Container id, title and per-slot item hashes of the last processed capture. Setting it to ""
     * forces the next tick to treat the page as changed.
     */
    private String signature = "";
    private String capturedTitle = "";
    /**
     * Menu state id recorded with the capture; valid() refuses listing clicks once the live menu's
     * state id differs from it.
     */
    private int capturedStateId;
    private String message = "";
    /**
     * Until this time tick leaves message alone instead of writing the scan summary, so a warning
     * stays readable for 2.5 s.
     */
    private long noticeUntil;
    /**
     * Wall-clock ms after which a waiting state gives up: 10 s after open, 8 s after a control
     * click or screen swap, 60 s after opening a listing.
     */
    private long deadline;
    private int scroll;
    /**
     * Set after a listing is clicked, so tick keeps the overlay armed while a non-auction
     * container is open and until the deadline.
     */
    private boolean pendingReturn;
    /**
     * Makes the root menu's ALL control auto-click at most once until close() clears it.
     */
    private boolean openedAll;
    /**
     * Control click in flight, plus the menu id and title it was sent from. While the screen still
     * shows that menu and title, tick waits rather than reprocessing.
     */
    private AuctionMenu.Control pendingControl = AuctionMenu.Control.NONE;
    private int pendingMenuId;
    private String pendingTitle = "";

    private static final int ROW_H = 34;
    /**
     * Rows are 34 px tall with a 4 px gap, so each row takes 38 px.
     */
    private static final int ROW_PITCH = ROW_H + 4;
    private static final int BUTTON_H = 20;

    public AuctionLiveOverlay(AuctionObserver observer, MarketService market, Logger logger, boolean debug) {
        this.observer = observer; this.market = market; this.logger = logger; this.debug = debug;
    }

    public State state() { return state; }

    public void onScreenOpened(Screen candidate) {
        // Minecraft creates a fresh container/screen instance for every auction server page. Rebind immediately so
        // visibility/click never point at the previous page while the new server response is still arriving.
        if (state == State.CLOSED || !(candidate instanceof AbstractContainerScreen<?> current)
                || !AuctionMenu.isAuctionTitle(current.getTitle().getString()) || current == screen) return;
        screen = current;
        signature = "";
        // Only a settled overlay switches into CHANGING_PAGE; OPENING keeps its running deadline.
        // pendingMenuId -1 matches no real menu, so tick's same-menu wait cannot hold the new
        // screen back.
        if (state == State.READY || state == State.ERROR) {
            state = State.CHANGING_PAGE;
            pendingControl = AuctionMenu.Control.NONE;
            pendingMenuId = -1;
            pendingTitle = "";
            deadline = System.currentTimeMillis() + 8000;
        }
    }

    /**
     * On an auction screen already, no command is sent and the screen is processed at once through
     * tick. Otherwise a second call while loading is ignored, and a fresh open resets the binding,
     * the ALL flag and the deadline before sending the command.
     */
    public void open(Minecraft client) {
        if (client.player == null || client.player.connection == null) return;
        if (isAuction(client)) {
            state = State.OPENING;
            pendingReturn = false;
            signature = "";
            tick(client);
            return;
        }
        if (state == State.OPENING || state == State.CHANGING_PAGE) return;
        screen = null;
        state = State.OPENING;
        pendingReturn = false;
        openedAll = false;
        deadline = System.currentTimeMillis() + 10_000;
        message = "Opening /ah…";
        client.player.connection.sendCommand("ah");
    }

    /**
     * Called repeatedly. Off an auction screen it closes the overlay unless a listing was just
     * opened and a container is showing, or an opening, page-change or return deadline has not yet
     * passed.
     */
    public void tick(Minecraft client) {
        if (state == State.CLOSED) return;
        if (!isAuction(client)) {
            if (pendingReturn && client.gui.screen() instanceof AbstractContainerScreen) return;
            if (state == State.OPENING && System.currentTimeMillis() < deadline) return;
            if (state == State.CHANGING_PAGE && System.currentTimeMillis() < deadline) return;
            if (pendingReturn && System.currentTimeMillis() < deadline) return;
            close();
            return;
        }
        AbstractContainerScreen<?> current = (AbstractContainerScreen<?>) client.gui.screen();
        if (client.player == null) return;
        long started = System.nanoTime();
        AuctionObserver.Capture latest = observer.capture(client);
        AuctionMenu.Page latestPage = AuctionMenu.page(current.getTitle().getString());
        // Example: container 7 titled "X" with items in slots 10 and 11 gives "7|X|[10:h1,
        // 11:h2]", where h1 and h2 are the item-and-component hashes; any slot change alters the
        // string.
        String latestSignature = current.getMenu().containerId + "|" + current.getTitle().getString() + "|"
                + latest.rawItems().stream().map(item -> item.slot() + ":" + ItemStack.hashItemAndComponents(item.stack())).toList();
        // A new screen instance or changed slot contents counts as a fresh page.
        boolean changed = current != screen || !latestSignature.equals(signature);
        // A non-refresh click was sent from this same menu id and title, so the server has not
        // turned the page yet. Only the deadline can end this wait, turning it into ERROR. REFRESH
        // is left out because its reply may keep the same menu and title.
        if (state == State.CHANGING_PAGE && pendingControl != AuctionMenu.Control.REFRESH
                && pendingMenuId == current.getMenu().containerId
                && Objects.equals(pendingTitle, current.getTitle().getString())) {
            if (System.currentTimeMillis() > deadline) {
                state = State.ERROR; message = "Auction page did not change. Try again.";
            }
            return;
        }
        // Covers a refresh or screen swap whose contents never changed: after the deadline it
        // becomes an error instead of waiting forever.
        if (!changed && state == State.CHANGING_PAGE && System.currentTimeMillis() > deadline) {
            state = State.ERROR; message = "Auction page did not change. Try again.";
        }
        if (!changed) return;
        // Compares number and category only, so scroll resets when navigating but not when the
        // same page's contents update.
        boolean pageChanged = page.number() != latestPage.number() || !Objects.equals(page.category(), latestPage.category());
        screen = current; signature = latestSignature; capturedTitle = current.getTitle().getString();
        capturedStateId = current.getMenu().getStateId(); capture = latest; page = latestPage;
        if (pageChanged) scroll = 0;
        if (pendingReturn) pendingReturn = false;
        // The root menu holds no listings; the overlay clicks ALL once and returns before capture,
        // so root contents never reach the market service. If no ALL control is found it stays in
        // ERROR.
        if (isRoot(current) && !openedAll) {
            AuctionObserver.RawItem all = control(AuctionMenu.Control.ALL);
            if (all != null) { openedAll = true; clickControl(client, all, AuctionMenu.Control.ALL); return; }
            state = State.ERROR; message = "Alle Auktionen control was not found in this server menu."; return;
        }
        // added is the growth of market.observations() over this capture; 120 before and 125 after
        // shows "… · 5 new".
        int before = market.observations().size(); market.capture(latest);
        int added = market.observations().size() - before; state = State.READY;
        if (System.currentTimeMillis() >= noticeUntil)
            message = latest.listings().size() + " listings scanned · " + added + " new";
        // Parse time is measured from the start of this tick, so it includes capture and signature
        // building.
        if (debug) logger.info("Auction GUI: menu={} id={} page={}/{} category={} listings={} previous={} next={} parse={}ms added={}",
                current.getMenu().getClass().getSimpleName(), current.getMenu().containerId, page.number(), page.total(),
                page.category(), latest.listings().size(), slot(AuctionMenu.Control.PREVIOUS), slot(AuctionMenu.Control.NEXT),
                (System.nanoTime() - started) / 1_000_000, added);
    }

    /**
     * Needs the exact bound instance, so a screen seen before onScreenOpened or tick rebinds gets
     * no overlay.
     */
    public boolean visible(Screen candidate) { return state != State.CLOSED && candidate == screen && candidate instanceof AbstractContainerScreen; }

    /**
     * Every coordinate is derived from the screen size so render and click agree. The eight tabs
     * form a 4 × 2 grid with 3 px gaps between columns and rows 21 px apart.
     */
    private record Layout(int x, int y, int w, int h, int categoryY, int categoryW, int listTop, int bottom, int rows, int closeX,
                          int marketX, int marketW, int navY, int prevX, int prevW, int nextX, int nextW, int refreshX) {
        int categoryX(int index) { return x + 14 + (index % 4) * (categoryW + 3); }
        int categoryRowY(int index) { return categoryY + (index / 4) * 21; }
    }
    private static Layout layout(Screen candidate) {
        // Panel is at most 740 × 460, keeps 8 px margins and is centered.
        int w = Math.min(candidate.width - 16, 740), h = Math.min(candidate.height - 16, 460);
        int x = (candidate.width - w) / 2, y = (candidate.height - h) / 2;
        // For w = 740: categoryW = (740 − 28 − 9) / 4 = 175. With h = 460 the list spans 460 − 36
        // − 90 = 334 px, so rows = (334 + 4) / 38 = 8, never below 1.
        int categoryW = (w - 28 - 3 * 3) / 4, categoryY = y + 40;
        int listTop = y + 90, bottom = y + h - 36;
        // Below 420 px width the market, previous and next buttons shrink to 24 px and show only
        // their icons, because render drops the text when width is 30 or less.
        int closeX = x + w - 34, marketW = w >= 420 ? 96 : 24, marketX = closeX - 6 - marketW;
        int navY = y + h - 28, prevW = w >= 420 ? 78 : 24, nextW = w >= 420 ? 62 : 24;
        // 46 px between previous and next holds the page-number pill, with 6 px gaps on both
        // sides; refresh follows next.
        int prevX = x + 14, nextX = prevX + prevW + 6 + 46 + 6, refreshX = nextX + nextW + 6;
        return new Layout(x, y, w, h, categoryY, categoryW, listTop, bottom, Math.max(1, (bottom - listTop + 4) / ROW_PITCH), closeX, marketX, marketW, navY, prevX, prevW, nextX, nextW, refreshX);
    }

    /** Opener for the market browser, set by the host. */
    private BiConsumer<AbstractContainerScreen<?>, List<AuctionObserver.RawItem>> marketBrowser;

    public void setMarketBrowser(BiConsumer<AbstractContainerScreen<?>, List<AuctionObserver.RawItem>> opener) {
        this.marketBrowser = opener;
    }

    private final Map<String, UiAnim> hovers = new HashMap<>();
    /**
     * One animation per control id, created on first use. Row keys use the visible row position,
     * not the listing index.
     */
    private float hover(String id, boolean hot) { return hovers.computeIfAbsent(id, k -> new UiAnim()).update(hot, MixelTheme.ANIM_FAST); }

    /**
     * Draws nothing unless visible. Sections run in order: header, category tabs, listing rows,
     * footer.
     */
    public void render(Screen candidate, GuiGraphicsExtractor g, int mx, int my) {
        if (!visible(candidate)) return;
        g.nextStratum();
        Font font = Minecraft.getInstance().font;
        Layout l = layout(candidate);
        int x = l.x(), y = l.y(), w = l.w();

        // Backdrop and panel.
        MixelTheme.backdrop(g, candidate.width, candidate.height);
        UiRenderer.panel(g, x, y, w, l.h(), MixelTheme.GOLD, true);
        // While waiting, every control except close is drawn disabled and the list shows
        // placeholders.
        boolean waiting = state == State.OPENING || state == State.CHANGING_PAGE;
        boolean ready = !waiting;

        // Header: title, status pill, breadcrumb, market and close buttons.
        int titleW = UiRenderer.title(g, font, "Auktionen", x + 23, y + 13, MixelTheme.TEXT);
        UiShapes.rect(g, x + 14, y + 13, 3, UiRenderer.titleHeight(), 1.5f, MixelTheme.GOLD);
        String status = waiting ? "LOADING" : state == State.ERROR ? "ERROR" : "LIVE";
        int statusColor = waiting ? MixelTheme.CYAN : state == State.ERROR ? MixelTheme.ERROR : MixelTheme.SUCCESS;
        int pillX = x + 23 + titleW + 8;
        int room = l.marketX() - 8 - pillX;
        // The status pill and breadcrumb are drawn only if they fit before the Market button; the
        // breadcrumb needs another 30 px after the pill.
        if (room > UiRenderer.statusPillWidth(font, status)) {
            pillX += UiRenderer.statusPill(g, font, status, pillX, y + 12, statusColor, !waiting && state != State.ERROR) + 8;
            // Page numbers are added only once the title yields a page number above 0.
            String crumb = page.category() + (page.number() > 0 ? "  ·  Seite " + page.number() + " / " + page.total() : "");
            if (l.marketX() - 8 - pillX > 30)
                UiRenderer.small(g, font, UiRenderer.clipSmall(font, crumb, l.marketX() - 8 - pillX), pillX, y + 16, MixelTheme.MUTED);
        }
        boolean marketEnabled = ready && marketBrowser != null;
        float marketHot = hover("market", marketEnabled && inside(mx, my, l.marketX(), y + 10, l.marketW(), BUTTON_H));
        UiRenderer.button(g, font, l.marketX(), y + 10, l.marketW(), BUTTON_H, l.marketW() > 30 ? "Market" : "", "◇",
                marketHot, marketEnabled, false, MixelTheme.GOLD, UiRenderer.ButtonStyle.PRIMARY);
        // The tooltip shows even while the button is disabled, explaining why.
        if (inside(mx, my, l.marketX(), y + 10, l.marketW(), BUTTON_H))
            UiRenderer.tooltipNow(g, font, Component.literal(marketEnabled
                    ? "Market browser: deals, recorded listings and price history" : "Available once the page has loaded"), mx, my);
        float closeHot = hover("close", inside(mx, my, l.closeX(), y + 10, 20, 20));
        UiRenderer.button(g, font, l.closeX(), y + 10, 20, 20, "", "×", closeHot, true, false, MixelTheme.MUTED, UiRenderer.ButtonStyle.GHOST);

        // Segmented category control.
        UiRenderer.track(g, x + 10, l.categoryY() - 3, w - 20, 44);
        String active = AuctionMenu.category(page.category());
        for (int index = 0; index < CATEGORY_LABELS.size(); index++) {
            // The tab badge is the stack count of the live item in slot index + 1; it is empty
            // unless a listing menu is bound.
            ItemStack icon = serverControlStack(index + 1);
            String label = CATEGORY_LABELS.get(index);
            // The "Spezial Items" tab is also marked active when the category reads
            // "Spezialitems".
            boolean current = label.equals(active) || ("Spezial Items".equals(label) && "Spezialitems".equals(active));
            boolean enabled = !waiting && hasCategory(index);
            int cx = l.categoryX(index), cy = l.categoryRowY(index);
            float hot = hover("cat" + index, enabled && inside(mx, my, cx, cy, l.categoryW(), 18));
            UiRenderer.buttonFace(g, cx, cy, l.categoryW(), 18, hot, false, false, enabled, current, MixelTheme.GOLD, UiRenderer.ButtonStyle.TAB);
            String count = icon.isEmpty() ? "" : Integer.toString(icon.getCount());
            int countW = count.isEmpty() ? 0 : UiRenderer.smallWidth(font, count) + 6;
            // The label is clipped to leave 12 px padding plus the badge width, then centered with
            // the badge.
            String shown = UiRenderer.clip(font, label, l.categoryW() - 12 - countW);
            int textX = cx + (l.categoryW() - font.width(shown) - countW) / 2;
            g.text(font, shown, textX, cy + 5, UiRenderer.buttonText(hot, enabled, current, MixelTheme.GOLD, UiRenderer.ButtonStyle.TAB), false);
            if (!count.isEmpty()) UiRenderer.small(g, font, count, textX + font.width(shown) + 6, cy + 6, MixelTheme.TEXT_DIM);
        }

        // Listing rows.
        List<AuctionObserver.RawItem> items = listings();
        int listX = x + 12, listW = w - 24;
        // Up to four skeleton rows fade from alpha 0.6 down to 0.24 in steps of 0.12, under a
        // centered loading card.
        if (waiting) {
            for (int i = 0; i < Math.min(4, l.rows()); i++) {
                int ry = l.listTop() + i * ROW_PITCH;
                UiShapes.rect(g, listX, ry, listW, ROW_H, 5, MixelTheme.withAlpha(MixelTheme.ROW_REST, 0.6 - i * 0.12));
                UiRenderer.skeleton(g, listX + 5, ry + 4, 26, 26, i);
                UiRenderer.skeleton(g, listX + 40, ry + 8, Math.min(180, listW / 3), 7, i);
                UiRenderer.skeleton(g, listX + 40, ry + 20, Math.min(110, listW / 5), 6, i + 1);
                UiRenderer.skeleton(g, listX + listW - 90, ry + 8, 56, 7, i);
            }
            int cy = l.listTop() + Math.max(8, (l.bottom() - l.listTop()) / 2 - 30);
            UiShapes.rect(g, x + w / 2 - 130, cy - 8, 260, 74, 8, MixelTheme.withAlpha(MixelTheme.opaque(MixelTheme.SURFACE), 0.92));
            UiRenderer.emptyState(g, font, x + w / 2, cy, Math.min(240, w - 80),
                    "↻", (state == State.OPENING ? "Opening server auction" : "Waiting for server page") + UiRenderer.dots(),
                    "The overlay updates as soon as the server sends the page.", MixelTheme.CYAN);
        } else {
            // Shows listings scroll through scroll + rows − 1 and stops early at the list end.
            for (int index = scroll; index < Math.min(items.size(), scroll + l.rows()); index++) {
                AuctionObserver.RawItem item = items.get(index);
                int ry = l.listTop() + (index - scroll) * ROW_PITCH;
                boolean rowHover = inside(mx, my, listX, ry, listW, ROW_H);
                UiRenderer.card(g, listX, ry, listW, ROW_H, hover("row" + (index - scroll), rowHover), false, MixelTheme.GOLD);
                AuctionVisuals.item(g, font, item.stack(), listX + 4, ry + 4, mx, my);
                int textX = listX + 38, priceRight = listX + listW - 34, textRight = priceRight - 110;
                g.text(font, AuctionVisuals.clip(font, item.name(), textRight - textX), textX, ry + 6, MixelTheme.TEXT, false);
                int detailX = textX;
                // Event items whose id supports conditions get a badge instead of the raw item id;
                // other details follow the badge.
                if (item.eventItem() != null && ConditionEligibleItems.supports(item.itemId())) {
                    detailX += AuctionVisuals.conditionBadge(g, font, item.eventItem().condition().name(), detailX, ry + 17,
                            mx, my) + 5;
                }
                String detail = item.eventItem() != null && ConditionEligibleItems.supports(item.itemId()) ? ""
                        : item.itemId();
                if (!item.enchantments().isEmpty()) detail += (detail.isEmpty() ? "" : " · ") + item.enchantments().size() + " ench";
                // Remaining time is shown in whole minutes: 754 s gives 754 / 60 = 12, "12m left".
                if (item.remainingSeconds() != null)
                    detail += (detail.isEmpty() ? "" : " · ") + item.remainingSeconds().intValue() / 60 + "m left";
                UiRenderer.small(g, font, UiRenderer.clipSmall(font, detail, textRight - detailX), detailX, ry + 20, MixelTheme.MUTED);
                String price = AuctionVisuals.money(item.parsedPrice().longValue()) + " ⛀";
                g.text(font, price, priceRight - font.width(price), ry + 6, MixelTheme.GOLD, false);
                // Highest recent paid sale recorded for this listing's fingerprint.
                MarketModels.SaleStats sales = market.stats(item.fingerprint()).sales();
                String value = sales.highestRecentSale() == null ? "No paid sales"
                        : "Paid " + AuctionVisuals.money(sales.highestRecentSale().doubleValue());
                UiRenderer.small(g, font, value, priceRight - UiRenderer.smallWidth(font, value), ry + 20,
                        sales.highestRecentSale() == null ? MixelTheme.TEXT_DIM : MixelTheme.MUTED);
                // The ↗ button is only visual; click() opens the listing for a press anywhere in
                // the row area.
                int ox = listX + listW - 26, oy = ry + 7;
                boolean openHover = inside(mx, my, ox, oy, 20, 20);
                UiRenderer.button(g, font, ox, oy, 20, 20, "", "↗", hover("open" + (index - scroll), openHover),
                        true, false, MixelTheme.CYAN, UiRenderer.ButtonStyle.GHOST);
                if (openHover) UiRenderer.tooltipNow(g, font, Component.literal("Open in Auction"), mx, my);
            }
            if (items.isEmpty()) {
                // An empty list on the root menu means the ALL click is still on its way, so a
                // loading hint is shown.
                boolean root = isRoot(screen);
                UiRenderer.emptyState(g, font, x + w / 2, l.listTop() + Math.max(8, (l.bottom() - l.listTop()) / 2 - 34),
                        w - 80, root ? "↻" : "◇",
                        root ? "Opening all auctions" + UiRenderer.dots() : "No listings on this server page",
                        root ? null : "Try another category or page.", root ? MixelTheme.CYAN : MixelTheme.MUTED);
            }
            UiRenderer.scrollbar(g, x + w - 8, l.listTop(), l.rows() * ROW_PITCH - 4, scroll, l.rows(), items.size());
        }

        // Footer pagination + refresh + status line.
        int navY = l.navY();
        // Previous and next are enabled only when ready and hasPageControl accepts the live slot
        // 45 or 53 item.
        boolean prev = ready && hasPageControl(AuctionMenu.Control.PREVIOUS), next = ready && hasPageControl(AuctionMenu.Control.NEXT);
        UiRenderer.button(g, font, l.prevX(), navY, l.prevW(), BUTTON_H, l.prevW() > 30 ? "Previous" : "", "‹",
                hover("prev", prev && inside(mx, my, l.prevX(), navY, l.prevW(), BUTTON_H)), prev, false, MixelTheme.GOLD, UiRenderer.ButtonStyle.SECONDARY);
        // "–" when the title gave no page number (0).
        String pageText = page.number() > 0 ? page.number() + " / " + page.total() : "–";
        int pageX = l.prevX() + l.prevW() + 6;
        UiRenderer.pill(g, pageX, navY + 2, 46, 16, MixelTheme.SURFACE_INSET);
        g.text(font, pageText, pageX + 23 - font.width(pageText) / 2, navY + 6, MixelTheme.TEXT, false);
        UiRenderer.button(g, font, l.nextX(), navY, l.nextW(), BUTTON_H, l.nextW() > 30 ? "Next" : "", "›",
                hover("next", next && inside(mx, my, l.nextX(), navY, l.nextW(), BUTTON_H)), next, false, MixelTheme.GOLD, UiRenderer.ButtonStyle.SECONDARY);
        boolean refreshHover = ready && inside(mx, my, l.refreshX(), navY, 20, 20);
        UiRenderer.button(g, font, l.refreshX(), navY, 20, 20, "", "↻",
                hover("refresh", refreshHover), ready, false, MixelTheme.CYAN, UiRenderer.ButtonStyle.GHOST);
        if (refreshHover) UiRenderer.tooltipNow(g, font, Component.literal("Refresh this page"), mx, my);
        // The message area starts right of refresh. An error is shown as a banner; otherwise the
        // plain message is drawn only if the space is wider than 30 px.
        int messageX = l.refreshX() + 28, messageW = x + w - 14 - messageX;
        if (state == State.ERROR && !message.isBlank()) {
            UiRenderer.banner(g, font, messageX, navY + 1, messageW, "!", message, MixelTheme.ERROR);
        } else if (messageW > 30) {
            UiRenderer.small(g, font, UiRenderer.clipSmall(font, message, messageW), messageX, navY + 7, MixelTheme.MUTED);
        }
    }

    /**
     * Returns true only when the overlay is not shown for this screen; every left click on a shown
     * overlay, and any other button, returns false. Close works in any state, other controls only
     * in READY or ERROR.
     */
    public boolean click(Screen candidate, MouseButtonEvent event) {
        if (!visible(candidate)) return true;
        if (event.button() != 0) return false;
        Layout l = layout(candidate); int x = l.x(), y = l.y(), w = l.w();
        double mx = event.x(), my = event.y();
        if (inside(mx, my, l.closeX(), y + 10, 20, 20)) { close(); candidate.onClose(); return false; }
        if (state != State.READY && state != State.ERROR) return false;
        if (inside(mx, my, l.marketX(), y + 10, l.marketW(), BUTTON_H)) {
            if (marketBrowser != null) marketBrowser.accept((AbstractContainerScreen<?>) candidate, capture.rawItems());
            return false;
        }
        for (int index = 0; index < CATEGORY_LABELS.size(); index++) {
            if (inside(mx, my, l.categoryX(index), l.categoryRowY(index), l.categoryW(), 18)) {
                clickStructuralControl(Minecraft.getInstance(), (AbstractContainerScreen<?>) candidate, index + 1, AuctionMenu.Control.CATEGORY);
                return false;
            }
        }
        if (inside(mx, my, x + 12, l.listTop(), w - 24, l.rows() * ROW_PITCH)) {
            // Row from the y offset: with scroll 3, a click 80 px below listTop gives 80 / 38 = 2,
            // so index 5. The 4 px gap counts toward the row above, and an index past the list end
            // does nothing.
            int index = scroll + ((int) (my - l.listTop()) / ROW_PITCH);
            List<AuctionObserver.RawItem> items = listings();
            if (index < items.size()) openListing(Minecraft.getInstance(), items.get(index));
            return false;
        }
        int navY = l.navY();
        if (inside(mx, my, l.prevX(), navY, l.prevW(), BUTTON_H)) {
            // Previous and next always target fixed slots 45 and 53 of the live menu, not a
            // captured item.
            clickStructuralControl(Minecraft.getInstance(), (AbstractContainerScreen<?>) candidate, 45, AuctionMenu.Control.PREVIOUS);
        } else if (inside(mx, my, l.nextX(), navY, l.nextW(), BUTTON_H)) {
            clickStructuralControl(Minecraft.getInstance(), (AbstractContainerScreen<?>) candidate, 53, AuctionMenu.Control.NEXT);
        } else if (inside(mx, my, l.refreshX(), navY, 20, 20)) {
            // Uses the captured REFRESH control when one exists; otherwise clearing signature
            // makes tick reprocess the current contents without a server click.
            AuctionObserver.RawItem refresh = control(AuctionMenu.Control.REFRESH);
            if (refresh != null) clickControl(Minecraft.getInstance(), refresh, AuctionMenu.Control.REFRESH);
            else { signature = ""; tick(Minecraft.getInstance()); }
        }
        return false;
    }
    public boolean scroll(Screen candidate, double amount) {
        if (!visible(candidate)) return true;
        int rows = layout(candidate).rows();
        // Each wheel notch moves 3 rows, upward for a positive amount, clamped to [0, size −
        // rows]; with 20 listings and 8 rows the maximum is 12.
        scroll = Math.clamp(scroll - (int) Math.signum(amount) * 3, 0, Math.max(0, listings().size() - rows));
        return false;
    }
    private boolean isAuction(Minecraft client) { return client.gui.screen() instanceof AbstractContainerScreen<?> current && AuctionMenu.isAuctionTitle(current.getTitle().getString()); }
    private boolean isRoot(AbstractContainerScreen<?> current) { return AuctionMenu.isRootTitle(current.getTitle().getString()); }
    /**
     * Only items with an open context count as listings, sorted by slot, so render and click map
     * row indexes the same way for a given capture.
     */
    private List<AuctionObserver.RawItem> listings() { return capture.rawItems().stream().filter(item -> item.openContext() != null).sorted(Comparator.comparingInt(AuctionObserver.RawItem::slot)).toList(); }
    /**
     * Empty unless the bound screen is a non-root menu with at least 54 slots and the slot is in
     * range.
     */
    private ItemStack serverControlStack(int slot) { return listingMenu() && slot >= 0 && slot < screen.getMenu().slots.size() ? screen.getMenu().slots.get(slot).getItem() : ItemStack.EMPTY; }
    private boolean hasCategory(int index) {
        if (index < 0 || index >= CATEGORY_LABELS.size()) return false;
        ItemStack stack = serverControlStack(index + 1);
        // Categories count as available only once a page number is known and the slot holds a
        // non-empty item without a listing preview hint.
        return page.number() > 0 && isCategoryControl(stack);
    }
    private boolean hasPageControl(AuctionMenu.Control kind) {
        if (kind != AuctionMenu.Control.NEXT && kind != AuctionMenu.Control.PREVIOUS) return false;
        // Next stays allowed when the page total is unknown (0); previous needs a page above 1. A
        // slot item with a listing preview hint is taken as a listing, not a button.
        if (kind == AuctionMenu.Control.NEXT && page.total() > 0 && page.number() >= page.total()) return false;
        if (kind == AuctionMenu.Control.PREVIOUS && page.number() <= 1) return false;
        ItemStack stack = serverControlStack(kind == AuctionMenu.Control.NEXT ? 53 : 45);
        return !stack.isEmpty() && !hasListingHint(stack);
    }
    private static boolean hasListingHint(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        // True when the item's lore lines, as plain strings, pass the parser's preview-hint test;
        // items without lore return false.
        return lore != null && AuctionTooltipParser.hasPreviewHint(lore.lines().stream().map(Component::getString).toList());
    }
    private static boolean isCategoryControl(ItemStack stack) { return !stack.isEmpty() && !hasListingHint(stack); }
    /**
     * Navigation uses the concrete current menu and its fixed slot instead of the observer's captured item map,
     * so a click always targets the container that is open right now.
     */
    private void clickStructuralControl(Minecraft client, AbstractContainerScreen<?> current, int slot, AuctionMenu.Control kind) {
        // Page and menu type come from the given screen's own title, not the stored page, so the
        // check matches what is shown right now.
        String title = current.getTitle().getString();
        AuctionMenu.Page currentPage = AuctionMenu.page(title);
        boolean listingMenu = !AuctionMenu.isRootTitle(title) && current.getMenu().slots.size() >= 54;
        ItemStack stack = slot >= 0 && slot < current.getMenu().slots.size() ? current.getMenu().slots.get(slot).getItem() : ItemStack.EMPTY;
        boolean known = listingMenu && !stack.isEmpty() && !hasListingHint(stack);
        if (kind == AuctionMenu.Control.CATEGORY) {
            // Each kind adds its own slot rule; CATEGORY needs slots 1 to 8 and a known page
            // number. Any kind other than CATEGORY, NEXT or PREVIOUS is rejected.
            known &= currentPage.number() > 0 && slot >= 1 && slot <= 8 && isCategoryControl(stack);
        } else if (kind == AuctionMenu.Control.NEXT) {
            known &= slot == 53 && (currentPage.total() == 0 || currentPage.number() < currentPage.total());
        } else if (kind == AuctionMenu.Control.PREVIOUS) {
            known &= slot == 45 && currentPage.number() > 1;
        } else { known = false; }
        boolean currentScreen = client.gui.screen() == current;
        boolean carried = !current.getMenu().getCarried().isEmpty();
        // The click also needs the screen still displayed, a player and game mode present, an
        // auction title and an empty cursor.
        if (!known || client.player == null || client.gameMode == null || !currentScreen || !AuctionMenu.isAuctionTitle(title) || carried) {
            // The warning stays for 2.5 s through noticeUntil, and clearing signature makes the
            // next tick re-capture the page.
            message = carried ? "Put the item on your cursor back first." : "Server control changed. Try again.";
            noticeUntil = System.currentTimeMillis() + 2500;
            signature = "";
            logger.warn("Auction control unavailable: {} slot={} title={} page={}/{} menu={} playerMenu={} slots={} item={} lore={} known={} currentScreen={} carried={}",
                    kind, slot, title, currentPage.number(), currentPage.total(), current.getMenu().containerId,
                    client.player != null && client.player.containerMenu != null ? client.player.containerMenu.containerId : -1,
                    current.getMenu().slots.size(),
                    stack.getHoverName().getString(), stack.get(DataComponents.LORE), known, currentScreen, carried);
            return;
        }
        // Binding and pending fields are set before the click is sent, so the following ticks can
        // tell the old menu from the server's reply.
        screen = current;
        int menuId = current.getMenu().containerId;
        state = State.CHANGING_PAGE; pendingControl = kind; pendingMenuId = menuId; pendingTitle = title;
        deadline = System.currentTimeMillis() + 8000; message = "Waiting for server page…";
        // Sends a left-button PICKUP click on the slot, in the menu id read above.
        client.gameMode.handleContainerInput(menuId, slot, 0, ContainerInput.PICKUP, client.player);
        if (debug) logger.info("Auction control click: {} menu={} slot={} page={}/{}", kind, menuId, slot, page.number(), page.total());
    }
    /**
     * First captured item that AuctionMenu.control classifies as this kind, or null if none.
     */
    private AuctionObserver.RawItem control(AuctionMenu.Control kind) { return capture.rawItems().stream()
            .filter(item -> AuctionMenu.control(item.name(), item.lore()) == kind).findFirst().orElse(null); }
    private boolean listingMenu() { return screen != null && screen.getMenu().slots.size() >= 54 && !isRoot(screen); }
    private boolean safeControlItem(AuctionObserver.RawItem item) {
        // Real controls are non-listing items.
        return item != null && item.stack() != null && !item.stack().isEmpty() && item.openContext() == null;
    }
    /**
     * Used for the debug log: fixed slots for enabled page controls, otherwise the captured
     * control's slot or −1.
     */
    private int slot(AuctionMenu.Control kind) {
        if (kind == AuctionMenu.Control.NEXT && hasPageControl(kind)) return 53;
        if (kind == AuctionMenu.Control.PREVIOUS && hasPageControl(kind)) return 45;
        AuctionObserver.RawItem found = control(kind); return found == null ? -1 : found.slot();
    }
    private void clickControl(Minecraft client, AuctionObserver.RawItem item, AuctionMenu.Control kind) {
        // Also re-runs the classifier on the captured item. On any failure the state becomes ERROR
        // and signature is cleared so the next tick reprocesses the page.
        if (item == null || !validControl(client, item, kind) || AuctionMenu.control(item.name(), item.lore()) != kind) {
            message = "Auction control changed. Page refreshed."; state = State.ERROR; signature = ""; return;
        }
        // The click targets the stored screen's menu id and the captured item's slot; validControl
        // has just confirmed that screen is displayed.
        int oldId = screen.getMenu().containerId, oldSlot = item.slot();
        state = State.CHANGING_PAGE;
        pendingControl = kind; pendingMenuId = oldId; pendingTitle = screen.getTitle().getString();
        deadline = System.currentTimeMillis() + 8000;
        message = "Waiting for server page…";
        client.gameMode.handleContainerInput(oldId, oldSlot, 0, ContainerInput.PICKUP, client.player);
        if (debug) logger.info("Auction control click: {} menu={} slot={} page={}/{}", kind, oldId, oldSlot, page.number(), page.total());
    }
    private void openListing(Minecraft client, AuctionObserver.RawItem item) {
        // Two checks run before clicking: valid() compares the live slot with the capture, then
        // the listing's open context is matched against a fresh capture, including the current
        // time.
        if (!valid(client, item) || item.openContext() == null) {
            message = "Listing is no longer available on this auction page."; state = State.ERROR; signature = ""; return;
        }
        AuctionObserver.Capture current = observer.capture(client);
        AuctionObserver.RawItem now = current.rawItems().stream().filter(raw -> raw.slot() == item.slot()).findFirst().orElse(null);
        // Revalidate the listing's open context against a fresh capture before clicking it.
        AuctionObserver.OpenContext expected = item.openContext(), actual = now == null ? null : now.openContext();
        if (actual == null || !expected.matches(actual.containerId(), actual.stateId(), actual.slot(), actual.quantity(),
                actual.baseItem(), actual.specialItemId(), actual.normalizedFingerprint(), actual.price(), actual.listingId(),
                System.currentTimeMillis())) {
            message = "Listing is no longer available on this auction page."; state = State.ERROR; signature = ""; return;
        }
        // pendingReturn with a 60 s deadline keeps the overlay alive while the server shows the
        // listing's own screen.
        pendingReturn = true; deadline = System.currentTimeMillis() + 60_000;
        client.gameMode.handleContainerInput(expected.containerId(), expected.slot(), 0, ContainerInput.PICKUP, client.player);
    }
    private boolean valid(Minecraft client, AuctionObserver.RawItem item) {
        // Rejects when the bound screen is not displayed, is not the player's open menu, lost its
        // auction title, changed title or state id since capture, has an item on the cursor, or
        // the slot is out of range.
        if (screen == null || client.player == null || client.gameMode == null || client.gui.screen() != screen
                || client.player.containerMenu != screen.getMenu() || !AuctionMenu.isAuctionTitle(screen.getTitle().getString())
                || !Objects.equals(capturedTitle, screen.getTitle().getString()) || capturedStateId != screen.getMenu().getStateId()
                || !screen.getMenu().getCarried().isEmpty() || item.slot() < 0 || item.slot() >= screen.getMenu().slots.size()) return false;
        AuctionObserver.Capture now = observer.capture(client);
        AuctionObserver.RawItem current = now.rawItems().stream().filter(raw -> raw.slot() == item.slot()).findFirst().orElse(null);
        // The live slot must still hold the same item and components, quantity, parsed price and
        // fingerprint. The container id is compared only when the item has an open context.
        return current != null && screen.getMenu().containerId == (item.openContext() == null ? screen.getMenu().containerId : item.openContext().containerId())
                && ItemStack.isSameItemSameComponents(current.stack(), item.stack())
                && current.quantity() == item.quantity()
                && Objects.equals(current.parsedPrice(), item.parsedPrice())
                && Objects.equals(current.fingerprint(), item.fingerprint());
    }
    private boolean validControl(Minecraft client, AuctionObserver.RawItem item, AuctionMenu.Control kind) {
        // Same screen, menu, title, cursor and slot range checks as valid(), but the state id is
        // not compared.
        if (screen == null || client.player == null || client.gameMode == null || client.gui.screen() != screen
                || client.player.containerMenu != screen.getMenu() || !AuctionMenu.isAuctionTitle(screen.getTitle().getString())
                || !screen.getMenu().getCarried().isEmpty() || item.slot() < 0 || item.slot() >= screen.getMenu().slots.size()) return false;
        AuctionObserver.RawItem now = observer.capture(client).rawItems().stream().filter(raw -> raw.slot() == item.slot()).findFirst().orElse(null);
        // The live slot must hold a non-empty, non-listing item with the same item id as the
        // captured one.
        if (now == null || !safeControlItem(now) || !Objects.equals(now.itemId(), item.itemId())) return false;
        return switch (kind) {
            // Page controls must sit in their fixed slots within the page bounds; refresh and all
            // are accepted when the live item still classifies as that kind.
            case CATEGORY -> listingMenu() && item.slot() >= 1 && item.slot() <= 8;
            case PREVIOUS -> listingMenu() && page.number() > 1 && item.slot() == 45;
            case NEXT -> listingMenu() && (page.total() == 0 || page.number() < page.total()) && item.slot() == 53;
            case REFRESH, ALL -> AuctionMenu.control(now.name(), now.lore()) == kind;
            default -> false;
        };
    }
    /**
     * Half-open rectangle: left and top edges count as inside, right and bottom edges do not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    /**
     * Clears the binding, capture, signature and pending flags; message, page and scroll are kept
     * for the next session.
     */
    private void close() { state = State.CLOSED; screen = null; capture = new AuctionObserver.Capture(List.of(), List.of()); pendingReturn = false; signature = ""; openedAll = false; pendingControl = AuctionMenu.Control.NONE; }
}
