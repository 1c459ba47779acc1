/*
 * Runs a first-run screen in three steps (intro, join, done) that offers to join a network backend
 * or stay local. The step field picks which buttons init builds and what extractRenderState draws,
 * and each state change ends in rebuildWidgets so button labels and active flags stay current. The
 * connectivity check and the join request both run on a shared daemon pool. The check queues its
 * rebuild onto the client thread, while the join result waits in a volatile field until tick
 * applies it on the client thread. onClose steps back from join to intro, and closing from the
 * intro counts as staying local.
 */
package dev.sydetor.ui;

import dev.sydetor.remote.NetworkJoin;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * First-run offer to join a community network, explaining what gets shared and what does not.
 * It then walks the join itself in place ({@link NetworkJoin}).
 *
 * <p>Every network call runs off the render thread: the connectivity check when the join step
 * opens, and the join request when Connect is pressed.
 */
public final class NetworkOnboardingScreen extends Screen {

    /** The seam between this screen and the {@link NetworkJoin} flow. */
    public interface Controller {
        /** URL of the configured backend. */
        String backendUrl();
        /**
         * Runs on a worker thread each time the join step opens; only an outcome whose ok() is
         * true enables Connect.
         */
        NetworkJoin.Outcome check();
        /**
         * Runs on a worker thread with the code captured when Connect was pressed; a null result
         * or an exception is turned into a SERVER_ERROR outcome.
         */
        NetworkJoin.Outcome join(String joinCode);
        /** Called once a join succeeded. */
        void joined(String joinCode);
        /** The player chose to stay local. */
        void stayLocal();
        /** Opens the website in the browser (after a confirmation). */
        void openWebsite(Screen parent);
    }

    /**
     * INTRO goes to JOIN through beginJoin, JOIN goes back through Back or onClose, and JOIN
     * reaches DONE only in tick after a successful join.
     */
    private enum Step { INTRO, JOIN, DONE }
    /**
     * Reset to CHECKING by every beginJoin and settled by that call's completion callback.
     */
    private enum Check { CHECKING, OK, PROBLEM }

    /**
     * Static, so every instance of this screen shares it; the cached pool starts threads on
     * demand, and daemon threads do not keep the process alive on exit.
     */
    private static final Executor WORKER = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "SydeTor-Join");
        thread.setDaemon(true);
        return thread;
    });

    private final Screen parent;
    private final Controller controller;

    private Step step = Step.INTRO;
    /**
     * Volatile because worker callbacks write these fields while the client thread reads them in
     * init, rendering and tick.
     */
    private volatile Check check = Check.CHECKING;
    private volatile NetworkJoin.Outcome checkOutcome;
    /** Counts started checks, so a result from an earlier visit to the join step is dropped. */
    private volatile int checkRun;
    /**
     * Set on the client thread in connect and cleared on a worker; while true, Back, paste and
     * Connect are disabled and onClose does nothing.
     */
    private volatile boolean busy;
    /**
     * Handoff from the join worker to tick; a non-null value also keeps paste disabled until tick
     * consumes it.
     */
    private volatile NetworkJoin.Outcome joinOutcome;
    /** Never displayed on screen. */
    private String joinCode = "";
    /**
     * Null means no message; when present it takes precedence over the check-problem text in the
     * join step.
     */
    private String message;
    private int messageColor = MixelTheme.MUTED;
    /**
     * Makes sure controller.joined runs at most once per screen instance; it is never reset.
     */
    private boolean joinedHandled;

    public NetworkOnboardingScreen(Screen parent, Controller controller) {
        super(Component.literal("Mixel Companion network"));
        this.parent = parent;
        this.controller = controller;
    }

    /** Skips the intro and opens the join step directly. */
    public NetworkOnboardingScreen startAtJoin() {
        // Usually called before the screen is shown, when minecraft is still null; beginJoin skips
        // its rebuild in that case.
        beginJoin();
        return this;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // In the join step, Escape returns to the intro instead of closing; while a request is in
        // flight it is ignored so the result still lands on this screen.
        if (step == Step.JOIN) {
            if (!busy) {
                step = Step.INTRO;
                rebuildWidgets();
            }
            return;
        }
        // Leaving now is an explicit decline unless a join already completed.
        if (step == Step.INTRO) {
            controller.stayLocal();
        }
        minecraft.gui.setScreen(parent);
    }

    // region layout

    private boolean compact() {
        // Below 300 px of height, the panel is capped lower and the content starts higher.
        return height < 300;
    }

    private int panelW() {
        // Keeps at least 8 px on each side, e.g. width 300 gives min(380, 284) = 284.
        return Math.min(380, width - 16);
    }

    private int panelH() {
        // E.g. height 250 is compact, so min(244, 238) = 238.
        return Math.min(compact() ? 244 : 270, height - 12);
    }

    private int left() {
        return (width - panelW()) / 2;
    }

    private int top() {
        return (height - panelH()) / 2;
    }

    private String host() {
        try {
            // Without a scheme, for example "localhost:8080", URI parses "localhost" as the scheme
            // and getHost returns null, so the raw URL is shown; a syntax error throws
            // IllegalArgumentException and also falls back to the raw string.
            String host = URI.create(controller.backendUrl()).getHost();
            return host == null ? controller.backendUrl() : host;
        } catch (IllegalArgumentException invalid) {
            return controller.backendUrl();
        }
    }

    // endregion

    @Override
    protected void init() {
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        // All button rows sit 30 px above the panel bottom.
        int by = y + h - 30;
        switch (step) {
            case INTRO -> {
                int gap = 6;
                // Sized so three buttons and two gaps fit inside the 14 px insets: w = 380 gives
                // (380 - 28 - 12) / 3 = 113, capped to 86; w = 284 gives 81.
                int small = Math.min(86, (w - 28 - gap * 2) / 3);
                addRenderableWidget(MixelButton.styled(Component.literal("Website"),
                                b -> controller.openWebsite(this))
                        .ghost().icon("\u2197")
                        .tooltip("Opens " + host() + " in your browser after a confirmation")
                        .bounds(x + 14, by, small, 20).build());
                // Join Network is right-aligned at 100 px, and Stay Local sits 90 px wide one gap
                // to its left.
                int right = x + w - 14;
                addRenderableWidget(MixelButton.styled(Component.literal("Join Network"), b -> beginJoin())
                        .primary().icon("").accent(MixelTheme.GOLD)
                        .tooltip("Share auction data with the hosted network (needs a join code)")
                        .bounds(right - 100, by, 100, 20).build());
                addRenderableWidget(MixelButton.styled(Component.literal("Stay Local"), b -> {
                            controller.stayLocal();
                            minecraft.gui.setScreen(parent);
                        }).icon("").accent(MixelTheme.CYAN)
                        .tooltip("Nothing is uploaded. You can join later in Settings \u2192 Network")
                        .bounds(right - 100 - gap - 90, by, 90, 20).build());
            }
            case JOIN -> {
                // The label shows whether a valid code is held without ever showing the code.
                MixelButton paste = addRenderableWidget(MixelButton.styled(Component.literal(
                                NetworkJoin.validJoinCode(joinCode) ? "Join code ready \u00b7 paste again"
                                        : "Paste join code from clipboard"),
                                b -> pasteCode())
                        .icon("\u25ce").alignLeft()
                        .accent(MixelTheme.CYAN)
                        .tooltip("Ask the network operator for a join code. It is never shown on screen.")
                        .bounds(x + 14, joinTop() + 46, w - 28, 22).build());
                // Disabled while a request runs or while an outcome is still waiting for tick.
                paste.active = !busy && joinOutcome == null;
                MixelButton back = addRenderableWidget(MixelButton.styled(Component.literal("Back"), b -> {
                            step = Step.INTRO;
                            message = null;
                            rebuildWidgets();
                        }).ghost().icon("")
                        .bounds(x + w - 190, by, 70, 20).build());
                back.active = !busy;
                MixelButton connect = addRenderableWidget(MixelButton.styled(
                                Component.literal(busy ? "Connecting\u2026" : "Connect"), b -> connect())
                        .primary().icon("").accent(MixelTheme.GOLD)
                        .tooltip("Enroll this installation and start sharing")
                        .bounds(x + w - 114, by, 100, 20).build());
                // The same three conditions are checked again inside connect.
                connect.active = !busy && check == Check.OK && NetworkJoin.validJoinCode(joinCode);
            }
            case DONE -> {
                addRenderableWidget(MixelButton.styled(Component.literal("Website"),
                                b -> controller.openWebsite(this))
                        .ghost().icon("\u2197").bounds(x + 14, by, 86, 20).build());
                addRenderableWidget(MixelButton.styled(Component.literal("Done"),
                                b -> minecraft.gui.setScreen(parent))
                        .primary().icon("").accent(MixelTheme.GOLD)
                        .bounds(x + w - 84, by, 70, 20).build());
            }
        }
    }

    /**
     * The join code section, the paste button and the status text are positioned relative to this
     * offset.
     */
    private int joinTop() {
        return top() + (compact() ? 70 : 80);
    }

    // region join flow

    private void beginJoin() {
        // Resets all per-attempt state so every visit to the join step runs a fresh check;
        // joinCode is kept, so a code pasted earlier survives a trip Back.
        step = Step.JOIN;
        message = null;
        joinOutcome = null;
        check = Check.CHECKING;
        checkOutcome = null;
        // The callback runs on the worker; a failure leaves outcome null, which gives PROBLEM with
        // a null checkOutcome and the label "Unavailable".
        int run = ++checkRun;
        CompletableFuture.supplyAsync(controller::check, WORKER).whenComplete((outcome, failure) -> {
            if (run != checkRun) return;
            checkOutcome = outcome;
            check = outcome != null && outcome.ok() ? Check.OK : Check.PROBLEM;
            Minecraft client = Minecraft.getInstance();
            // The rebuild is queued onto the client thread and skipped if the player has left this
            // screen or gone back to the intro in the meantime.
            client.execute(() -> {
                if (client.gui.screen() == this && step == Step.JOIN) {
                    rebuildWidgets();
                }
            });
        });
        // When called through startAtJoin before display, init builds the widgets later instead.
        if (minecraft != null) {
            rebuildWidgets();
        }
    }

    private void pasteCode() {
        // Surrounding whitespace is stripped; an invalid clipboard also drops any code held
        // before.
        String value = minecraft.keyboardHandler.getClipboard().strip();
        if (NetworkJoin.validJoinCode(value)) {
            joinCode = value;
            message = null;
        } else {
            joinCode = "";
            message = "The clipboard does not contain a join code.";
            messageColor = MixelTheme.WARNING;
        }
        rebuildWidgets();
    }

    private void connect() {
        // Guards against a repeated press, or a press before the check passed or without a valid
        // code.
        if (busy || check != Check.OK || !NetworkJoin.validJoinCode(joinCode)) {
            return;
        }
        busy = true;
        message = null;
        // Captured so the worker uses the code as it was when Connect was pressed.
        String code = joinCode;
        rebuildWidgets();
        // The worker only stores the result; tick applies it on the client thread, and busy is
        // cleared after joinOutcome is set.
        CompletableFuture.supplyAsync(() -> controller.join(code), WORKER).whenComplete((outcome, failure) -> {
            // With this fallback, describe reads "The server had a problem (Unexpected error). Try
            // again later."
            joinOutcome = outcome != null ? outcome
                    : new NetworkJoin.Outcome(NetworkJoin.Result.SERVER_ERROR, "Unexpected error", null, 0);
            busy = false;
        });
    }

    @Override
    public void tick() {
        // Read once into a local so the checks and the handling below all see the same value.
        NetworkJoin.Outcome outcome = joinOutcome;
        if (outcome == null || joinedHandled || step != Step.JOIN) {
            return;
        }
        // On success the controller is told once, the code is forgotten, and the screen moves to
        // DONE.
        if (outcome.ok()) {
            joinedHandled = true;
            controller.joined(joinCode);
            joinCode = "";
            step = Step.DONE;
        } else {
            // On failure the message is shown and joinOutcome is cleared so paste becomes active
            // again; only INVALID_CODE drops the code, which keeps Connect disabled until a new
            // paste.
            message = describe(outcome);
            messageColor = outcome.result() == NetworkJoin.Result.RATE_LIMITED
                    ? MixelTheme.WARNING : MixelTheme.ERROR;
            joinOutcome = null;
            if (outcome.result() == NetworkJoin.Result.INVALID_CODE) {
                joinCode = "";
            }
        }
        rebuildWidgets();
    }

    /** Plain-language description of a join or check outcome. */
    public static String describe(NetworkJoin.Outcome outcome) {
        // Covers each Result value; detail is added to the text only for the incompatible,
        // outdated and server-error cases.
        return switch (outcome.result()) {
            case OK -> "Connected.";
            case INVALID_URL -> "The server address in your settings is not valid.";
            case UNREACHABLE -> "The server is not reachable. Check your connection and try again.";
            case INCOMPATIBLE_SERVER -> "This server is not compatible with this mod version (" + outcome.detail() + ").";
            case OUTDATED_CLIENT -> "Your mod is out of date. " + outcome.detail() + ".";
            case INVALID_CODE -> "The server did not accept this join code. Check it with the network operator.";
            case ENROLLMENT_DISABLED -> "This network is not accepting new members right now.";
            case RATE_LIMITED -> "Too many attempts. Wait a few minutes and try again.";
            case SERVER_ERROR -> "The server had a problem (" + outcome.detail() + "). Try again later.";
        };
    }

    // endregion

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        MixelTheme.backdrop(g, width, height);
        // The panel accent turns green on the done step and is gold otherwise.
        MixelTheme.panel(g, left(), top(), panelW(), panelH(), step == Step.DONE ? MixelTheme.GREEN : MixelTheme.GOLD);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        int tx = x + 14;
        int tw = w - 28;
        int footer = y + h - 34;
        switch (step) {
            case INTRO -> {
                UiRenderer.header(g, font, tx, y + 13, "Join the Mixel Companion network?", null, MixelTheme.GOLD, tw);
                // cursor moves down by each block's pixel height plus a fixed gap.
                int cursor = y + (compact() ? 34 : 40);
                cursor += block(g, "Build a live, player-made market together: prices, supply and special-item "
                        + "conditions that you can browse in the mod and on the website.", tx, cursor, tw, 3,
                        MixelTheme.TEXT_BODY) + 8;
                UiRenderer.section(g, font, "WHAT IS SHARED", tx, cursor, tw, MixelTheme.GREEN);
                cursor += 12;
                cursor += block(g, "Auction listings you see (item, price, amount, time left, seller name), "
                        + "prices you confirm paying, and enchantments of special items you hold.", tx, cursor,
                        tw, 4, MixelTheme.MUTED) + 7;
                UiRenderer.section(g, font, "WHAT IS NOT", tx, cursor, tw, MixelTheme.CYAN);
                cursor += 12;
                cursor += block(g, "Your Minecraft account, chat, inventory contents, location or files.", tx, cursor, tw, 2,
                        MixelTheme.MUTED) + 7;
                // The last hint is drawn only if one 11 px line fits above the footer, 34 px above
                // the panel bottom, so short panels leave it out.
                if (cursor + MixelTheme.LINE_HEIGHT < footer) {
                    block(g, "A join code from the operator is needed. Change this anytime in Settings \u2192 Network.",
                            tx, cursor, tw, 2, MixelTheme.TEXT_DIM);
                }
            }
            case JOIN -> {
                UiRenderer.header(g, font, tx, y + 13, "Connect to the network", null, MixelTheme.GOLD, tw);
                int top = y + (compact() ? 34 : 40);
                UiRenderer.section(g, font, "SERVER", tx, top, tw, MixelTheme.CYAN);
                UiRenderer.inset(g, tx, top + 12, tw, 22);
                g.text(font, UiRenderer.clip(font, host(), tw - 140), tx + 8, top + 19, MixelTheme.TEXT, false);
                NetworkJoin.Outcome outcome = checkOutcome;
                String label = switch (check) {
                    case CHECKING -> "Checking" + UiRenderer.dots();
                    case OK -> "Compatible \u00b7 API v1";
                    // PROBLEM with a null outcome means the check call itself failed.
                    default -> outcome == null ? "Unavailable"
                            : switch (outcome.result()) {
                                case UNREACHABLE -> "Unreachable";
                                case INCOMPATIBLE_SERVER -> "Incompatible";
                                case OUTDATED_CLIENT -> "Mod outdated";
                                default -> "Problem";
                            };
                };
                int color = check == Check.OK ? MixelTheme.SUCCESS
                        : check == Check.CHECKING ? MixelTheme.CYAN : MixelTheme.WARNING;
                int pill = UiRenderer.statusPillWidth(font, label);
                UiRenderer.statusPill(g, font, label, tx + tw - 6 - pill, top + 16, color, check == Check.CHECKING);
                UiRenderer.section(g, font, "JOIN CODE", tx, joinTop() + 30, tw, MixelTheme.GOLD);
                int cursor = joinTop() + 74;
                // The check problem is described only while no message is set.
                if (check == Check.PROBLEM && outcome != null && message == null) {
                    cursor += block(g, describe(outcome) + " Press Back and try again later.", tx, cursor, tw, 3,
                            MixelTheme.WARNING) + 4;
                } else if (message != null) {
                    cursor += block(g, message, tx, cursor, tw, 3, messageColor) + 4;
                } else if (busy) {
                    block(g, "Connecting" + UiRenderer.dots(), tx, cursor, tw, 1, MixelTheme.CYAN);
                } else if (NetworkJoin.validJoinCode(joinCode) && check == Check.OK) {
                    block(g, "Ready. Press Connect to start sharing.", tx, cursor, tw, 1, MixelTheme.SUCCESS);
                } else {
                    block(g, "Copy the join code from the operator, then paste it here.", tx, cursor, tw, 2,
                            MixelTheme.TEXT_DIM);
                }
            }
            case DONE -> {
                UiRenderer.header(g, font, tx, y + 13, "You're connected", null, MixelTheme.GREEN, tw);
                int cursor = y + (compact() ? 34 : 40);
                cursor += block(g, "Sharing is on. Your auction observations are uploaded in the background; "
                        + "if the server is offline they wait in a queue on your computer.", tx, cursor, tw, 4,
                        MixelTheme.TEXT_BODY) + 8;
                block(g, "Turn sharing off or review the connection any time in Settings \u2192 Network.", tx,
                        cursor, tw, 2, MixelTheme.MUTED);
            }
        }
        // Called last, so the widgets are drawn on top of the panel text.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    /** Draws wrapped text and reports how many pixels it occupied. */
    private int block(GuiGraphicsExtractor g, String text, int x, int y, int w, int maxLines, int color) {
        // The count returned by wrapped is multiplied by the 11 px line height, e.g. 3 lines give
        // 33 px.
        return UiRenderer.wrapped(g, font, text, x, y, w, maxLines, color) * MixelTheme.LINE_HEIGHT;
    }
}
