/*
 * Wires the client mod together at startup and then runs it from game events. It loads JSON-backed
 * settings and stores from a folder under the game directory, and builds the market, special-item,
 * watchlist and optional backend sync services. It registers three key bindings and hooks screen,
 * connection, chat, lifecycle and tick events. Most of the work runs in the end-of-tick handler,
 * which acts on key flags set by screen key handlers and spaces out auction capture, item scans
 * and session checks with a shared tick counter. The backend sync may be null in local-only mode
 * or replaced on reconnect, so consumers read the field through null checks or suppliers at each
 * use rather than holding it.
 */
package dev.sydetor.core;

import com.mojang.blaze3d.platform.InputConstants;

import dev.sydetor.debug.ItemMetadataDump;
import dev.sydetor.hud.HudManager;
import dev.sydetor.leveltracker.DataSource;
import dev.sydetor.leveltracker.ParsedJobProgress;
import dev.sydetor.links.ChatLinkHistory;
import dev.sydetor.market.AuctionObserver;
import dev.sydetor.market.JsonMarketRepository;
import dev.sydetor.market.MarketInsight;
import dev.sydetor.market.MarketModels;
import dev.sydetor.market.MarketService;
import dev.sydetor.mixelpixel.JobXpGainParser;
import dev.sydetor.mixelpixel.MenuObserver;
import dev.sydetor.mixelpixel.MixelPixelJobParser;
import dev.sydetor.mixelpixel.MixelPixelServerDetector;
import dev.sydetor.mixin.AuctionScreenAccessor;
import dev.sydetor.persistence.JsonStorage;
import dev.sydetor.protocol.v1.ProtocolV1;
import dev.sydetor.remote.GlobalMarketData;
import dev.sydetor.remote.HttpBackendTransport;
import dev.sydetor.remote.InstallationIdentity;
import dev.sydetor.remote.LocalCanonicalInference;
import dev.sydetor.remote.LocalVariantEvidence;
import dev.sydetor.remote.NetworkJoin;
import dev.sydetor.remote.NetworkSite;
import dev.sydetor.remote.RemoteSyncService;
import dev.sydetor.remote.ReportDraft;
import dev.sydetor.remote.UpdateNotice;
import dev.sydetor.remote.UploadQueue;
import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.CanonicalResolution;
import dev.sydetor.special.ConditionEligibleItems;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.EventItemCondition;
import dev.sydetor.special.EventItemConditionEvaluator;
import dev.sydetor.special.InferredCanonicalStore;
import dev.sydetor.special.SpecialItemIdentity;
import dev.sydetor.special.SpecialItemIdentityExtractor;
import dev.sydetor.special.SpecialItemObservation;
import dev.sydetor.ui.AuctionLiveOverlay;
import dev.sydetor.ui.AuctionScreen;
import dev.sydetor.ui.BrowserOpener;
import dev.sydetor.ui.DealHud;
import dev.sydetor.ui.ItemMetadataDebugScreen;
import dev.sydetor.ui.LinksScreen;
import dev.sydetor.ui.MenuColorsConfig;
import dev.sydetor.ui.MixelTheme;
import dev.sydetor.ui.NetworkOnboardingScreen;
import dev.sydetor.ui.ReportClassificationScreen;
import dev.sydetor.ui.SettingsScreen;
import dev.sydetor.ui.WheelEntry;
import dev.sydetor.ui.WheelScreen;
import dev.sydetor.watch.WatchlistService;
import dev.sydetor.watch.WatchlistStore;
import dev.sydetor.web.DashboardServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are filled in onInitializeClient. Several stay null until needed or depending on config:
 * dashboard until first opened, remoteSync in local-only mode, and localInference when local
 * inference is off. This is why the code checks them before use.
 */
public final class SydeTorClient implements ClientModInitializer {
    public static final Logger LOGGER=LoggerFactory.getLogger("sydetor");
    private CompanionContext context;
    private KeyMapping open;
    private KeyMapping wheel;
    private KeyMapping itemDebug;
    private final MenuObserver menus=new MenuObserver();
    private final MixelPixelJobParser messages=new MixelPixelJobParser();
    private final JobXpGainParser gains=new JobXpGainParser();
    private DashboardServer dashboard;
    private JsonStorage featureStorage;
    private CompanionFeaturesConfig featureConfig;
    private ChatLinkHistory links;
    private AuctionObserver auctions;
    private CanonicalEventItemRepository canonicalEvents;
    private DiscoveredSpecialItemRegistry discoveredSpecialItems;
    private MarketService market;
    private LocalVariantEvidence localVariantEvidence;
    private LocalCanonicalInference localInference;
    private RemoteSyncService remoteSync;
    private InferredCanonicalStore inferredCanonicals;
    /**
     * Set once the network onboarding prompt has been opened, so later title screen inits in the
     * same run do not show it again.
     */
    private boolean networkPromptShown;
    /**
     * Stripped backend URL of the sync that is currently running, or null after a reconnect clears
     * it; the settings screen shows it only while remoteSync is non-null.
     */
    private String runningBackendUrl;
    private AuctionLiveOverlay auctionOverlay;
    private DealHud dealHud;
    private WatchlistService watchlist;
    private WatchlistStore watchStore;
    private HudManager hudManager;
    private MenuColorsConfig menuColors;
    /**
     * Signature of the last hovered auction item that was logged, used to log each distinct item
     * once; it is reset to empty whenever no auction screen is open.
     */
    private String lastDebugItem="";
    /**
     * Set by the key-press handler inside container screens and consumed on the next tick, which
     * opens the wheel only if wheelHeld is still true at that point.
     */
    private boolean wheelRequested;
    /**
     * True while the wheel binding is held. It stops key repeat from re-requesting the wheel, and
     * it is cleared on release, by polling when no screen is open, or by the wheel's own close
     * callback.
     */
    private boolean wheelHeld;
    private boolean itemDebugRequested;
    /**
     * Copy of the stack under the cursor when the debug key was pressed in a container screen. The
     * debugger falls back to the main-hand item when this is null.
     */
    private ItemStack pendingDebugStack;
    /**
     * Incremented once per tick inside the session check. Checks above the increment see the old
     * value and checks after it see the new one. For example, with ticks at 0 the update check and
     * auction capture both run, then ticks becomes 1.
     */
    private int ticks;

    /**
     * The order matters. Storage comes before anything that loads from it, the inferred store
     * before the canonical repository that reads it, and the market before
     * startBackendIntegration, which installs listeners on it.
     */
    @Override public void onInitializeClient(){
        context=new CompanionContext(LOGGER);
        Path dataDirectory=FabricLoader.getInstance().getGameDir().resolve("sydetor");
        featureStorage=new JsonStorage(dataDirectory,LOGGER);
        menuColors=MenuColorsConfig.load(featureStorage);
        MixelTheme.apply(menuColors);
        featureConfig=CompanionFeaturesConfig.load(featureStorage);
        featureConfig.save(featureStorage);
        FullbrightController.initialize(featureConfig);
        links=new ChatLinkHistory(featureStorage);
        inferredCanonicals=new InferredCanonicalStore(featureStorage);
        canonicalEvents=new CanonicalEventItemRepository(
                dataDirectory.resolve("verified-special-items.json"),
                LOGGER,
                inferredCanonicals);
        // Pushes the configured confidence floor into the repository at startup; the settings
        // screen reapplies it through the network bridge when it changes.
        canonicalEvents.setMinimumInferredConfidence(featureConfig.minimumCanonicalConfidence);
        discoveredSpecialItems=new DiscoveredSpecialItemRegistry(featureStorage,canonicalEvents);
        auctions=new AuctionObserver(canonicalEvents,discoveredSpecialItems);
        market=new MarketService(new JsonMarketRepository(dataDirectory,LOGGER,canonicalEvents),featureConfig);
        // Must run after market and discoveredSpecialItems exist, because it sets their listeners.
        // It also creates localVariantEvidence, which the shutdown handler and the tick handler
        // call without a null check.
        startBackendIntegration();
        watchStore=new WatchlistStore(featureStorage);
        // The global market opt-in is read from config on every lookup, so toggling it applies immediately.
        watchlist=new WatchlistService(watchStore,featureConfig,
                () -> remoteSync != null && featureConfig.globalMarketEnabled ? remoteSync : null,this::chatNotice);
        // Replaces the listener set in startBackendIntegration: also feeds each listing, with its positive
        // discount if any, to the watchlist.
        market.setListingListener(listing -> {
            // Only listings whose snapshot carries an event item make local inference rerun.
            if(localInference!=null
                    && listing.itemSnapshot()!=null
                    && listing.itemSnapshot().eventItem()!=null){
                localInference.markDirty();
            }
            if(remoteSync!=null){
                remoteSync.enqueueListing(listing);
            }
            if(watchlist!=null){
                // The watchlist receives the discount from the market's most recent judgement only
                // when it is positive. For example, 12.5 is passed through, while 0, -3 or a
                // missing value are all passed as null.
                MarketInsight insight=market.lastJudged();
                watchlist.onListing(listing,insight!=null&&insight.discountPercent()!=null
                        &&!(insight.discountPercent().doubleValue()<=0.0)?insight.discountPercent():null);
            }
        });
        auctionOverlay=new AuctionLiveOverlay(auctions,market,LOGGER,
                featureConfig.debugAuctionParsing);
        // Lets the overlay open the item browser for a captured auction page.
        auctionOverlay.setMarketBrowser((source,captured)->openMarketBrowser(
                Minecraft.getInstance(),source,captured));
        hudManager=new HudManager(featureStorage);
        dealHud=new DealHud(featureConfig,hudManager);
        // Registers one key category and three bindings with defaults L (quick dashboard), G
        // (wheel) and K (item debugger).
        KeyMapping.Category category=KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("sydetor","general"));
        open=KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.sydetor.open",InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_L,category));
        wheel=KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.sydetor.wheel",InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_G,category));
        itemDebug=KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.sydetor.item_debug",InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_K,category));
        // Runs after every screen init, so the per-screen hooks below are registered on each new
        // screen instance.
        ScreenEvents.AFTER_INIT.register((client,screen,width,height)->{
            // Ask about network mode once, on the first title screen, unless it was answered before.
            if(screen instanceof TitleScreen&&featureConfig.needsNetworkChoice()
                    &&!networkPromptShown){
                networkPromptShown=true;
                // The swap is queued through client.execute, so it runs as a separate task instead
                // of replacing the title screen inside its own init callback; the title screen is
                // handed over as the screen to return to.
                client.execute(()->client.gui.setScreen(
                        new NetworkOnboardingScreen(screen,onboarding())));
            }
            // For container screens the overlay draws after the screen, decides through its click
            // and scroll results whether those events reach the screen, and blocks mouse release
            // and drag for the screen while it is visible.
            if(screen instanceof AbstractContainerScreen){
                auctionOverlay.onScreenOpened(screen);
                ScreenEvents.afterExtract(screen).register((current,graphics,mouseX,mouseY,delta)->
                        auctionOverlay.render(current,graphics,mouseX,mouseY));
                ScreenMouseEvents.allowMouseClick(screen).register((current,event)->
                        auctionOverlay.click(current,event));
                ScreenMouseEvents.allowMouseRelease(screen).register((current,event)->
                        !auctionOverlay.visible(current));
                ScreenMouseEvents.allowMouseDrag(screen).register((current,event,deltaX,deltaY)->
                        !auctionOverlay.visible(current));
                ScreenMouseEvents.allowMouseScroll(screen).register(
                        (current,mouseX,mouseY,horizontal,vertical)->
                                auctionOverlay.scroll(current,vertical));
            }
            if(screen instanceof AbstractContainerScreen){
                // While a container screen is open, the wheel and debug bindings are matched here
                // against the raw key event. These handlers only set flags, and the tick handler
                // does the actual opening.
                ScreenKeyboardEvents.beforeKeyPress(screen).register((current,event)->{
                    // The wheelHeld check keeps a held key's repeat events from requesting the
                    // wheel again.
                    if(wheel.matches(event)&&!wheelHeld){
                        wheelHeld=true;
                        wheelRequested=true;
                    }
                    if(itemDebug.matches(event)){
                        itemDebugRequested=true;
                        // The cast relies on the accessor mixin being applied to container
                        // screens; an empty or missing hovered slot leaves pendingDebugStack null,
                        // so the main-hand fallback applies.
                        Slot slot=((AuctionScreenAccessor)current).sydetor$getHoveredSlot();
                        pendingDebugStack=slot!=null&&!slot.getItem().isEmpty()
                                ?slot.getItem().copy() : null;
                    }
                });
            }
            // WheelScreen is left out here. It is given the binding and a callback that clears
            // wheelHeld, and on every other screen a release of the binding cancels any pending
            // open.
            if(!(screen instanceof WheelScreen)){
                ScreenKeyboardEvents.beforeKeyRelease(screen).register((current,event)->{
                    if(wheel.matches(event)){
                        wheelHeld=false;
                        wheelRequested=false;
                    }
                });
            }
        });
        // Session sources are cleared on every join, but an account session starts only when the
        // detector reports the target server.
        ClientPlayConnectionEvents.JOIN.register((handler,sender,client)->{
            discoveredSpecialItems.clearSessionSources();
            if(MixelPixelServerDetector.connected(client))startSession(client);
        });
        // Discovered items are saved before the session sources are cleared, then the account
        // session is ended.
        ClientPlayConnectionEvents.DISCONNECT.register((handler,client)->{
            discoveredSpecialItems.save();
            discoveredSpecialItems.clearSessionSources();
            endSession();
        });
        // endSession runs before context.save, so a session it finalizes is persisted, and the
        // backend sync and inference are closed before the local evidence and watchlist are
        // written.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client->{
            if(dashboard!=null)dashboard.close();
            discoveredSpecialItems.save();
            endSession();
            context.save();
            if(remoteSync!=null)remoteSync.close();
            if(localInference!=null)localInference.close();
            localVariantEvidence.save(System.currentTimeMillis());
            watchStore.saveIfDirty();
        });
        // Always returns true, so game messages are observed and routed but never hidden.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message,overlay)->{
            observeMessage(message,overlay);
            // Non-overlay game messages are also routed to the HUD.
            if(!overlay&&MixelPixelServerDetector.connected(Minecraft.getInstance())){
                hudManager.routeMessage(message,false,System.currentTimeMillis());
            }
            return true;
        });
        // Player chat: links are recorded and the message is routed to the HUD; it is never cancelled.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message,signed,sender,params,receivedAt)->{
            if(MixelPixelServerDetector.connected(Minecraft.getInstance())){
                links.observe(message.getString(),featureConfig.maxLinkHistory);
                hudManager.routeMessage(message,true,System.currentTimeMillis());
            }
            return true;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client->{
            // Each press of the open key builds the dashboard on first use with the current
            // remoteSync. reconnectBackend nulls it, so it is rebuilt against the new sync.
            while(open.consumeClick()){
                if(dashboard==null)dashboard=new DashboardServer(
                        context,client,LOGGER,market,discoveredSpecialItems,canonicalEvents,
                        featureStorage,remoteSync);
                openQuickAction(client);
            }
            // A request from the screen path counts only if the key is still held at tick time;
            // the request flag is cleared every tick either way.
            boolean openWheelNow=wheelRequested&&wheelHeld;
            wheelRequested=false;
            boolean wheelClicked=false;
            while(wheel.consumeClick())wheelClicked=true;
            // A registered click opens the wheel only while no hold is in progress and the binding is
            // still physically down.
            if(wheelClicked&&!wheelHeld&&wheelPhysicallyDown(client)){
                wheelHeld=true;
                openWheelNow=true;
            }
            // Skips opening when the wheel is already the current screen.
            if(openWheelNow&&!(client.gui.screen() instanceof WheelScreen))openWheel(client);
            // With no screen open no release handler runs, so release is detected here by polling
            // the physical key state.
            if(wheelHeld&&client.gui.screen()==null&&!wheelPhysicallyDown(client))wheelHeld=false;

            // The debugger can be requested either from the container-screen key handler or from
            // the binding's own clicks; both collapse into one open per tick.
            boolean openDebugNow=itemDebugRequested;
            itemDebugRequested=false;
            while(itemDebug.consumeClick())openDebugNow=true;
            if(openDebugNow)openItemDebugger(client);

            auctionOverlay.tick(client);
            // Watchlist timing and update checks run only while a player exists. The update check
            // sees the pre-increment counter, so it runs on ticks 0, 100, 200 and so on.
            if(client.player!=null){
                watchlist.tick(System.currentTimeMillis());
                // Checks for a newer release every 100 ticks.
                if(ticks%100==0)checkForUpdate(client);
            }
            // Auction capture runs on every fourth tick (pre-increment value) while on the target
            // server.
            if(ticks%4==0&&MixelPixelServerDetector.connected(client))observeAuction(client);
            // The counter is incremented here, and the check sees the new value. For example,
            // going from 19 to 20 runs the scan branch if connected; if not connected and a
            // session is still active, the else branch ends it.
            if(++ticks%20==0&&MixelPixelServerDetector.connected(client)){
                scanSpecialItems(client);
                // Starts a session on a later tick if none started at join, for example when the
                // server was not yet detected or the profile id was missing then.
                if(context.sessions.activeAccount()==null)startSession(client);
                menus.scan(client,context.settings.debugMode,LOGGER).ifPresent(parsed->{
                    UUID uuid=context.sessions.activeAccount();
                    if(uuid!=null&&context.tracker.updateJobProgress(uuid,parsed))
                        LOGGER.info("Job data updated from menu: {}",parsed.job());
                });
            }else if(ticks%20==0&&context.sessions.activeAccount()!=null){
                endSession();
            }
            // The daily rollover and the due-based saves run whether or not the player is on the
            // target server.
            if(ticks%20==0)context.rolloverDaily();
            context.saveIfDue();
            discoveredSpecialItems.saveIfDue();
            // Every 1200 ticks, about once a minute at the normal 20 ticks per second, inference
            // reruns if marked dirty and the evidence is saved if due.
            if(ticks%1200==0){
                long now=System.currentTimeMillis();
                if(localInference!=null){
                    localInference.runIfDirty(market::observations,now);
                }
                localVariantEvidence.saveIfDue(now);
            }
        });
    }

    private void startBackendIntegration(){
        localVariantEvidence=new LocalVariantEvidence(featureStorage);
        // The local inference flag is read only here, so it takes effect only for the inference
        // object created at startup.
        if(featureConfig.localCanonicalInference){
            localInference=new LocalCanonicalInference(
                    canonicalEvents,inferredCanonicals,localVariantEvidence,LOGGER);
        }
        // Connects before the listeners are installed. The listeners and the global market
        // supplier read remoteSync on each call, so a later reconnect is picked up without
        // reinstalling them.
        connectBackend();
        market.setGlobalMarket(()->remoteSync!=null&&featureConfig.globalMarketEnabled
                ?remoteSync:null);
        // This listener is replaced by the one set in onInitializeClient after the watchlist
        // exists.
        market.setListingListener(listing->{
            if(localInference!=null
                    &&listing.itemSnapshot()!=null
                    &&listing.itemSnapshot().eventItem()!=null){
                localInference.markDirty();
            }
            if(remoteSync!=null)remoteSync.enqueueListing(listing);
        });
        market.setSaleListener((sale,listing)->{
            if(remoteSync!=null)remoteSync.enqueueSale(sale,listing);
        });
        market.setPageListener(page->{
            if(remoteSync!=null)remoteSync.enqueuePage(page);
        });
        // Eligible special items are recorded locally; they are sent to the backend only when
        // evidence sharing is enabled.
        discoveredSpecialItems.setHoldingListener((observation,source)->{
            // Items whose base item is not condition-eligible are ignored, both locally and for
            // upload.
            if(!ConditionEligibleItems.supports(observation.baseMinecraftItem())){
                return;
            }
            String id=observation.identity().specialItemId();
            // Inference is marked dirty only when record returns true for this observation.
            if(localVariantEvidence.record(id,observation.baseMinecraftItem(),
                    observation.enchantments(),source,System.currentTimeMillis())&&localInference!=null){
                localInference.markDirty();
            }
            if(remoteSync!=null&&featureConfig.shareSpecialItemEvidence){
                remoteSync.enqueueEvidence(id,observation.baseMinecraftItem(),
                        observation.enchantments(),source);
            }
        });
    }

    /** Shows a local chat line to the player. */
    private void chatNotice(String text){
        // Does nothing when no player exists, for example on the title screen.
        Minecraft client=Minecraft.getInstance();
        if(client.player!=null){
            client.player.sendSystemMessage(Component.literal(text)
                    .withStyle(style->style.withColor(0xFFD44A)));
        }
    }

    /**
     * Shows an "update available" notice with a link when the backend reports a release that has not
     * been announced yet. No-op unless update checks are enabled and a backend is connected.
     */
    private void checkForUpdate(Minecraft client){
        // Called every 100 ticks. If the backend has no release value yet, it returns and tries
        // again on a later call.
        if(remoteSync==null||!featureConfig.updateChecksEnabled||client.player==null)return;
        GlobalMarketData.Lookup<ProtocolV1.ReleaseResponse> lookup=remoteSync.latestRelease();
        if(!lookup.state().hasValue())return;
        // The game version is null if the minecraft mod container is not found; UpdateNotice.check
        // receives it as is.
        String minecraft=FabricLoader.getInstance().getModContainer("minecraft")
                .map(mod->mod.getMetadata().getVersion().getFriendlyString()).orElse(null);
        UpdateNotice.check(true,clientVersion(),minecraft,lookup.value(),
                featureConfig.announcedUpdateVersion,featureConfig.backendUrl)
                .ifPresent(notice->{
                    // The announced version is stored and saved before the message is shown, and
                    // it is passed back to UpdateNotice.check on later calls.
                    featureConfig.announcedUpdateVersion=notice.version();
                    featureConfig.save(featureStorage);
                    client.player.sendSystemMessage(Component.literal("◆ "+notice.headline()+" · ")
                            .withStyle(style->style.withColor(0x5FE3EF))
                            .append(Component.literal("View update").withStyle(style->style
                                    .withColor(0xFFD44A).withUnderlined(true)
                                    .withClickEvent(new ClickEvent.OpenUrl(notice.page())))));
                });
    }

    /**
     * Falls back to "unknown" when the mod container is absent; the same string goes into the
     * backend user agent.
     */
    private String clientVersion(){
        return FabricLoader.getInstance().getModContainer("sydetor")
                .map(mod->mod.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }

    /**
     * (Re)builds the backend sync from {@code features.json}. Local-only mode (or an invalid URL)
     * leaves {@link #remoteSync} null, which the integration points treat as "no-op".
     */
    private void connectBackend(){
        // Three outcomes: remote disabled gives empty and returns silently; enabled with a URL
        // that backendUri rejects logs a warning and returns; a valid URI builds and starts the
        // sync.
        Optional<URI> backend=featureConfig.remoteEnabled()
                ?RemoteSyncService.backendUri(featureConfig.backendUrl):Optional.empty();
        if(featureConfig.remoteEnabled()&&backend.isEmpty())
            LOGGER.warn("Ignoring invalid backendUrl in features.json");
        if(backend.isEmpty())return;
        String version=clientVersion();
        // The service and its HTTP transport share the same base URI, and the transport identifies
        // itself as SydeTor/ followed by the client version.
        remoteSync=new RemoteSyncService(backend.get(),featureConfig.backendEnrollmentToken,
                new InstallationIdentity(featureStorage),new UploadQueue(featureStorage),
                inferredCanonicals,new HttpBackendTransport(backend.get(),"SydeTor/"+version),
                LOGGER,version,System::currentTimeMillis,featureStorage);
        remoteSync.start();
        runningBackendUrl=featureConfig.backendUrl.strip();
    }

    /** Closes the running backend session and the dashboard, then connects again. */
    private void reconnectBackend(){
        // The old sync is closed before the field is nulled, so between the two steps no consumer
        // gets a closed sync.
        if(remoteSync!=null){
            remoteSync.close();
            remoteSync=null;
            runningBackendUrl=null;
        }
        // The dashboard was built with the old remoteSync, so it is closed and dropped to be
        // recreated on next use.
        if(dashboard!=null){
            dashboard.close();
            dashboard=null;
        }
        connectBackend();
    }

    /**
     * Uses the configured URL when backendUri accepts it, otherwise a fixed default that
     * onboarding shows and talks to.
     */
    private String onboardingBackend(){
        return RemoteSyncService.backendUri(featureConfig.backendUrl).isPresent()
                ?featureConfig.backendUrl.strip() : "https://backend.example";
    }

    /** Adapts config, enrollment and browser opening to the onboarding UI's controller. */
    private NetworkOnboardingScreen.Controller onboarding(){
        return new NetworkOnboardingScreen.Controller(){
            // A new transport is built per call from the current onboarding URL. orElseThrow
            // raises NoSuchElementException if even that URL is rejected by backendUri.
            private HttpBackendTransport transport(){
                URI base=RemoteSyncService.backendUri(onboardingBackend()).orElseThrow();
                return new HttpBackendTransport(base,"SydeTor/"+clientVersion());
            }
            @Override public String backendUrl(){return onboardingBackend();}
            @Override public NetworkJoin.Outcome check(){
                return NetworkJoin.checkCompatibility(transport());
            }
            @Override public NetworkJoin.Outcome join(String code){
                return NetworkJoin.enroll(transport(),new InstallationIdentity(featureStorage),
                        onboardingBackend(),code,clientVersion());
            }
            // Config is saved before reconnecting, so connectBackend reads the joined backend URL
            // and enrollment code.
            @Override public void joined(String code){
                featureConfig.chooseJoined(onboardingBackend(),code);
                featureConfig.save(featureStorage);
                reconnectBackend();
            }
            // Saves local mode, then reconnects, which stops any running sync.
            @Override public void stayLocal(){
                featureConfig.chooseLocal();
                featureConfig.save(featureStorage);
                reconnectBackend();
            }
            @Override public void openWebsite(Screen from){
                NetworkSite.website(onboardingBackend(),"").ifPresent(uri->
                        BrowserOpener.open(Minecraft.getInstance(),from,uri));
            }
        };
    }

    /** Whether the wheel binding's key or mouse button is currently held. */
    private boolean wheelPhysicallyDown(Minecraft client){
        // The saved binding string is turned back into a key: keyboard keys are polled through the
        // window, mouse buttons through GLFW, and any other type falls back to the binding's own
        // isDown.
        if(wheel.isUnbound())return false;
        InputConstants.Key key=InputConstants.getKey(wheel.saveString());
        return switch(key.getType()){
            case KEYSYM->InputConstants.isKeyDown(client.getWindow(),key.getValue());
            case MOUSE->GLFW.glfwGetMouseButton(client.getWindow().handle(),key.getValue())
                    ==GLFW.GLFW_PRESS;
            default->wheel.isDown();
        };
    }

    /** Records special items from the inventory and from open non-auction containers. */
    private void scanSpecialItems(Minecraft client){
        if(client.player!=null){
            // Each source key combines the slot index with the item-and-components hash, so a
            // different stack in the same slot gives a different source.
            for(int i=0;i<client.player.getInventory().getContainerSize();i++){
                ItemStack stack=client.player.getInventory().getItem(i);
                if(!stack.isEmpty()){
                    discoveredSpecialItems.observe(stack,"inventory|"+i+"|"
                            +ItemStack.hashItemAndComponents(stack));
                }
            }
        }
        // Auction screens are left out here; their contents go through observeAuction instead.
        if(client.gui.screen() instanceof AbstractContainerScreen<?> screen
                && !auctions.isAuctionScreen(client)){
            for(Slot slot:screen.getMenu().slots){
                if(slot.hasItem()) discoveredSpecialItems.observe(slot.getItem(),
                        "container|"+screen.getMenu().containerId+"|"+slot.index
                                +"|"+ItemStack.hashItemAndComponents(slot.getItem()));
            }
        }
    }

    private void openItemDebugger(Minecraft client){
        ItemStack stack=pendingDebugStack;
        pendingDebugStack=null;
        // The hovered stack from the key press takes priority, then the main-hand item.
        if((stack==null||stack.isEmpty())&&client.player!=null){
            stack=client.player.getMainHandItem().copy();
        }
        // Without an item or a loaded level, the player gets a hint and nothing opens.
        if(stack==null||stack.isEmpty()||client.level==null){
            if(client.player!=null){
                client.player.sendSystemMessage(Component.literal(
                        "Item Metadata Debugger: Hover an item or hold one in your main hand."));
            }
            return;
        }
        if(MixelPixelServerDetector.connected(client)){
            discoveredSpecialItems.observe(stack);
        }
        // reportSubject and reporter may each return null, for an unsupported item or when no
        // backend is connected.
        client.gui.setScreen(new ItemMetadataDebugScreen(
                ItemMetadataDump.capture(client,stack,canonicalEvents))
                .report(reportSubject(stack),reporter()));
    }

    private void openWheel(Minecraft client){
        // The dashboard is created before the wheel opens because the browser entry's links screen
        // can open the configured dashboard.
        if(dashboard==null)dashboard=new DashboardServer(
                context,client,LOGGER,market,discoveredSpecialItems,canonicalEvents,
                featureStorage,remoteSync);
        client.gui.setScreen(new WheelScreen(List.of(
                new WheelEntry("browser","Browser","↗","Recent chat links",
                    ()->client.gui.setScreen(new LinksScreen(links,
                        ()->openConfiguredDashboard(client)))),
                new WheelEntry("auctions","Auctions","◇","Opens /ah with price overlay",
                    ()->auctionOverlay.open(client)),
                new WheelEntry("fullbright","Toggle Fullbright","☼",
                    "Currently "+(FullbrightController.isActive()?"on":"off"),
                    ()->FullbrightController.toggle(client,featureConfig,featureStorage)),
                new WheelEntry("settings","Settings","⚙","Colors, HUD and market alerts",
                    ()->client.gui.setScreen(new SettingsScreen(
                        hudManager,menuColors,featureStorage,featureConfig,network())))),
                wheel,()->wheelHeld=false));
    }

    /** Opens the local item browser seeded from the captured auction page (see AuctionLiveOverlay). */
    private void openMarketBrowser(Minecraft client,AbstractContainerScreen<?> source,
                List<AuctionObserver.RawItem> captured){
        // Built here for the same reason as in openWheel: the auction screen can open the
        // configured dashboard.
        if(dashboard==null)dashboard=new DashboardServer(
                context,client,LOGGER,market,discoveredSpecialItems,canonicalEvents,
                featureStorage,remoteSync);
        client.gui.setScreen(new AuctionScreen(market,null,captured,canonicalEvents,
                discoveredSpecialItems,source,
                ()->openConfiguredDashboard(client))
                .reporter(reporter()).reportStates(reportStates())
                .watchlist(watchStore).configSaver(()->featureConfig.save(featureStorage))
                .onReturn(()->{
            // Returns to the captured container and reopens the overlay only if the player's open
            // menu is still that container; otherwise the screen is closed.
            if(client.player!=null
                    &&client.player.containerMenu==source.getMenu()){
                client.gui.setScreen(source);
                auctionOverlay.open(client);
            }else{
                client.gui.setScreen(null);
            }
                }));
    }

    /** Submits reports through the connected backend, or null when none is connected. */
    private Function<ReportDraft,RemoteSyncService.ReportOutcome> reporter(){
        // Takes the sync current at call time. The returned function stays bound to that instance
        // even after a reconnect.
        RemoteSyncService sync=remoteSync;
        return sync==null?null:sync::submitReport;
    }

    private AuctionScreen.ReportStates reportStates(){
        // Same snapshot rule as reporter: null when local-only, otherwise bound to the sync
        // present at this call.
        RemoteSyncService sync=remoteSync;
        return sync==null?null:sync::reportState;
    }

    /** Live bridge from settings controls to the optional backend and its status. */
    private SettingsScreen.Network network(){
        // Each supplier reads remoteSync when invoked, so status, manual sync and the running URL
        // reflect reconnects made from the same screen.
        return new SettingsScreen.Network(
                ()->remoteSync==null?null:remoteSync.status(),
                ()->{if(remoteSync!=null)remoteSync.sync();},
                ()->canonicalEvents.setMinimumInferredConfidence(
                        featureConfig.minimumCanonicalConfidence),
                        ()->remoteSync==null?null:runningBackendUrl,
                        this::reconnectBackend,
                        from->Minecraft.getInstance().gui.setScreen(
                                new NetworkOnboardingScreen(from,onboarding())));
    }

    /**
     * Returns null when the stack has no special identity or its base item is not eligible.
     * Otherwise it resolves the canonical entry by id and base item, and assesses the condition
     * from that resolution and the observed enchantments.
     */
    private ReportClassificationScreen.Subject reportSubject(ItemStack stack){
        Optional<SpecialItemIdentity> identity=
                SpecialItemIdentityExtractor.extract(stack);
        if(identity.isEmpty()) return null;
        String base=BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if(!ConditionEligibleItems.supports(base)) return null;
        SpecialItemObservation observation=SpecialItemObservation.from(stack,identity.get());
        CanonicalResolution resolution=canonicalEvents.resolve(
                identity.get().specialItemId(),base);
        EventItemCondition condition=EventItemConditionEvaluator
                .assess(resolution,observation).condition();
        return new ReportClassificationScreen.Subject(identity.get().specialItemId(),
                stack.getHoverName().getString(),base,observation.enchantments(),
                condition.name(),resolution.provenance());
    }

    private void openConfiguredDashboard(Minecraft client){
        try{
            // A non-blank configured base URL overrides the local dashboard. URI.create throws
            // IllegalArgumentException for a malformed value, and starting the local server can
            // throw IOException; both are logged.
            URI url=featureConfig.dashboardBaseUrl==null
                    ||featureConfig.dashboardBaseUrl.isBlank()
                    ?dashboard.start():URI.create(featureConfig.dashboardBaseUrl);
            BrowserOpener.open(client,client.gui.screen(),url);
        }catch(IOException|IllegalArgumentException exception){
            LOGGER.warn("Cannot open dashboard URL",exception);
        }
    }

    private void observeAuction(Minecraft client){
        // Leaving the auction screen clears visible listings and the debug signature, so the same
        // item is logged again on return.
        if(!auctions.isAuctionScreen(client)){
            market.clearVisible();
            lastDebugItem="";
            return;
        }
        AuctionObserver.Capture capture=auctions.capture(client);
        // If a capture grows the deal list, only its first entry goes to the HUD. For example,
        // going from 3 to 5 deals offers getFirst once.
        int before=market.deals().size();
        market.capture(capture);
        if(market.deals().size()>before)dealHud.offer(market.deals().getFirst());
        // Called only on ticks divisible by 4 (pre-increment), so this refresh runs when the
        // counter is a multiple of 20, and every refreshed deal is offered.
        if(ticks%20==0) for(MarketModels.DealCandidate deal:market.refreshDeals())
            dealHud.offer(deal);
        if(!featureConfig.debugAuctionParsing) return;
        if(!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) return;
        Slot slot=((AuctionScreenAccessor)screen).sydetor$getHoveredSlot();
        if(slot==null) return;
        capture.rawItems().stream().filter(item->item.slot()==slot.index).findFirst().ifPresent(item->{
            // Slot, fingerprint and parsed price form the signature, so a hovered item is logged
            // again only when one of them changes.
            String signature=item.slot()+"|"+item.fingerprint()+"|"+item.parsedPrice();
            if(!signature.equals(lastDebugItem)){
                LOGGER.info("Auction hovered raw item: {}",item);
                lastDebugItem=signature;
            }
        });
    }

    private void openQuickAction(Minecraft client){
        boolean updated=false;
        if(MixelPixelServerDetector.connected(client)){
            // The extra true argument makes this scan differ from the periodic one; job data is
            // applied only with an active account and a parse result.
            Optional<ParsedJobProgress> parsed=menus.scan(client,context.settings.debugMode,LOGGER,true);
            UUID account=context.sessions.activeAccount();
            if(account!=null&&parsed.isPresent())
                updated=context.tracker.updateJobProgress(account,parsed.get());
        }
        try{
            // dashboard is non-null here because the only caller creates it first. The URL is
            // copied to the clipboard and also shown as a clickable chat line.
            URI url=dashboard.start();
            client.keyboardHandler.setClipboard(url.toString());
            if(client.player!=null){
                if(updated)client.player.sendSystemMessage(
                        Component.literal("Mixel Companion: Jobdaten aktualisiert."));
                client.player.sendSystemMessage(Component.literal("Dashboard öffnen · Link kopiert")
                        .withStyle(style->style.withColor(0x56D5BC).withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenUrl(url))));
            }
        }catch(IOException exception){
            LOGGER.error("Could not start local dashboard",exception);
            if(client.player!=null)client.player.sendSystemMessage(Component.literal(
                    "Mixel Companion: Dashboard konnte nicht gestartet werden. Siehe latest.log."));
        }
    }

    private void startSession(Minecraft client){
        // Without a profile id no session starts; the tick handler retries every 20 ticks while
        // connected.
        UUID uuid=client.getUser().getProfileId();
        if(uuid==null)return;
        context.seen(uuid,client.getUser().getName());
        // seen runs first for this uuid, then the session begins with the account looked up from
        // context.accounts.
        context.sessions.begin(context.accounts.get(uuid),System.currentTimeMillis());
        LOGGER.info("MixelPixel session started for {}",client.getUser().getName());
    }

    private void observeMessage(Component message,boolean overlay){
        Minecraft client=Minecraft.getInstance();
        if(!MixelPixelServerDetector.connected(client))return;
        String content=message.getString();
        // Links are collected from normal chat only, not from action-bar overlay text.
        if(!overlay)links.observe(content,featureConfig.maxLinkHistory);
        if(context.settings.debugMode&&content.toLowerCase().contains("job"))
            LOGGER.info("Job message: {}",content);
        // Overlay text counts as action bar data and everything else as chat, both for the
        // progress parse here and for the XP gains below.
        messages.parse(List.of(content),overlay
                ?DataSource.ACTIONBAR:DataSource.CHAT).ifPresent(parsed->{
            UUID uuid=context.sessions.activeAccount();
            if(uuid!=null&&context.tracker.updateJobProgress(uuid,parsed))
                LOGGER.info("Job data updated from message: {}",parsed.job());
        });
        UUID active=context.sessions.activeAccount();
        // The active account is read again after the progress update; XP gains are applied only
        // while a session is active.
        if(active!=null)gains.parse(content).ifPresent(gain->context.tracker.applyXpGain(active,gain.job(),gain.xp(),
                overlay?DataSource.ACTIONBAR:DataSource.CHAT));
    }

    private void endSession(){
        // The HUD session is cleared even when no session was active. Saving and logging happen
        // only when finish reports that a session was closed, so repeated calls from disconnect,
        // shutdown and ticks write once.
        if(hudManager!=null)hudManager.clearSession();
        if(context.sessions.finish(System.currentTimeMillis())){
            context.markDirty();context.save();LOGGER.info("MixelPixel session finalized");
        }
    }
}
