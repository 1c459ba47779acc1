/*
 * Lets the player flag an item's classification as wrong, then shows what happened to the report.
 * init builds the reason buttons, the note box and the footer buttons from the current reason,
 * note and outcome fields. Choosing a reason or submitting calls rebuildWidgets, so init runs
 * again and picks up the new state. submit packs the subject, reason and trimmed note into a
 * ReportDraft, hands it to the reporter function and keeps the returned outcome; once that outcome
 * is set, the form can no longer be edited. Both render methods take every position from the same
 * layout helpers, so the drawn labels line up with the widgets at either panel size.
 */
package dev.sydetor.ui;

import dev.sydetor.canonical.CanonicalProvenance;
import dev.sydetor.canonical.CanonicalSource;
import dev.sydetor.protocol.v1.ReportReason;
import dev.sydetor.remote.RemoteSyncService;
import dev.sydetor.remote.ReportDraft;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Form for reporting a wrong item classification: the player picks a reason, may add a short note,
 * and the resulting {@link ReportDraft} is handed to the reporter, whose outcome is then shown.
 */
public final class ReportClassificationScreen extends Screen {

    // The item data the report refers to.
    public record Subject(String specialItemId, String displayName, String baseItem,
                          Map<String, Integer> enchantments, String condition,
                          CanonicalProvenance provenance) {
    }

    /**
     * List order decides button placement: entry i goes to column i % 2 and row i / 2, so these
     * eight reasons fill four rows of two, which noteTop relies on with its 4 * pitch().
     */
    private static final List<ReportReason> REASONS = List.of(
            ReportReason.SHOULD_BE_CLEAN,
            ReportReason.SHOULD_BE_UNCLEAN,
            ReportReason.WRONG_ENCHANTMENTS,
            ReportReason.WRONG_BASE_ITEM,
            ReportReason.WRONG_VARIANT,
            ReportReason.WRONG_BUGGED,
            ReportReason.MISSING_CANONICAL,
            ReportReason.OTHER);

    /**
     * Caps the edit box and is the right-hand side of the counter drawn above the note.
     */
    private static final int NOTE_LIMIT = 200;

    private final Screen parent;
    private final Subject subject;
    /**
     * Called from submit with the built draft; its return value becomes outcome.
     */
    private final Function<ReportDraft, RemoteSyncService.ReportOutcome> reporter;

    /**
     * Null until a reason button is clicked; while null, Send is inactive and submit does nothing.
     */
    private ReportReason reason;
    /**
     * Mirrors the edit box through its responder, so the text survives rebuildWidgets recreating
     * noteBox.
     */
    private String note = "";
    private EditBox noteBox;
    /**
     * Null while the form is open; once set, init and extractRenderState switch to the result
     * view.
     */
    private RemoteSyncService.ReportOutcome outcome;

    public ReportClassificationScreen(Screen parent, Subject subject,
                                      Function<ReportDraft, RemoteSyncService.ReportOutcome> reporter) {
        super(Component.literal("Report classification"));
        this.parent = parent;
        this.subject = subject;
        this.reporter = reporter;
    }

    /**
     * These enum switch expressions have no default, so a new ReportReason constant needs a case
     * here and in hint or the class will not compile.
     */
    public static String label(ReportReason reason) {
        return switch (reason) {
            case SHOULD_BE_CLEAN -> "Should be CLEAN";
            case SHOULD_BE_UNCLEAN -> "Should be UNCLEAN";
            case WRONG_ENCHANTMENTS -> "Wrong default enchants";
            case WRONG_BASE_ITEM -> "Wrong base item";
            case WRONG_VARIANT -> "Wrong variant";
            case WRONG_BUGGED -> "Wrong bugged status";
            case MISSING_CANONICAL -> "Should be known";
            case OTHER -> "Other";
        };
    }

    private static String hint(ReportReason reason) {
        return switch (reason) {
            case SHOULD_BE_CLEAN -> "This copy is unmodified but is not shown as CLEAN";
            case SHOULD_BE_UNCLEAN -> "This copy was modified but is shown as CLEAN";
            case WRONG_ENCHANTMENTS -> "The default (canonical) enchantments are wrong";
            case WRONG_BASE_ITEM -> "The canonical base item is wrong";
            case WRONG_VARIANT -> "The item is matched against the wrong variant";
            case WRONG_BUGGED -> "Bugged-variant classification is wrong";
            case MISSING_CANONICAL -> "Item is UNKNOWN but should already have a definition";
            case OTHER -> "Something else; please describe it in the note";
        };
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one rather than closing every screen.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Below 300 scaled pixels of height, every layout offset takes its smaller value.
     */
    private boolean compact() {
        return height < 300;
    }

    private int panelW() {
        // Keeps at least 8 pixels of margin per side; a 300-wide window gives a 284-wide panel.
        return Math.min(360, width - 16);
    }

    private int panelH() {
        // At height 280: compact, so min(256, 268) = 256, and top() becomes (280 - 256) / 2 = 12.
        return Math.min(compact() ? 256 : 298, height - 12);
    }

    private int left() {
        return (width - panelW()) / 2;
    }

    private int top() {
        return (height - panelH()) / 2;
    }

    private int reasonsTop() {
        return top() + (compact() ? 84 : 98);
    }

    private int pitch() {
        return compact() ? 20 : 22;
    }

    private int noteTop() {
        // Sits below four reason rows plus a gap; with top 0 and full size that is 98 + 4 * 22 +
        // 18 = 204.
        return reasonsTop() + 4 * pitch() + (compact() ? 14 : 18);
    }

    @Override
    protected void init() {
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();
        boolean done = outcome != null;

        // Two columns inside 14-pixel side margins with a 6-pixel gap; a 360-wide panel gives (360
        // - 34) / 2 = 163.
        int columnW = (w - 28 - 6) / 2;
        for (int i = 0; i < REASONS.size(); i++) {
            ReportReason option = REASONS.get(i);
            int bx = x + 14 + (i % 2) * (columnW + 6);
            int by = reasonsTop() + (i / 2) * pitch();
            MixelButton button = addRenderableWidget(MixelButton.styled(
                            Component.literal(label(option)), b -> {
                                reason = option;
                                // Rebuilding refreshes which button shows as selected, plus the
                                // Send button's active state and tooltip.
                                rebuildWidgets();
                            }).tab().icon("").accent(MixelTheme.GOLD).selected(option == reason)
                    .tooltip(hint(option)).bounds(bx, by, columnW, pitch() - 3).build());
            // Reason buttons stay visible but cannot be clicked once a result is shown.
            button.active = !done;
        }

        // The box is 10 pixels tall and sits inside the 22-pixel field drawn by extractBackground,
        // which acts as its frame, hence no border.
        noteBox = addRenderableWidget(new EditBox(font, x + 20, noteTop() + 6, w - 40, 10,
                Component.literal("Note")));
        noteBox.setBordered(false);
        noteBox.setMaxLength(NOTE_LIMIT);
        noteBox.setHint(Component.literal("Optional note, e.g. what you checked")
                .withColor(MixelTheme.TEXT_DIM));
        // Restores the text typed before the last rebuild.
        noteBox.setValue(note);
        // Keeps note current for the live counter and for submit.
        noteBox.setResponder(value -> note = value);
        // The note cannot be edited once a result is shown.
        noteBox.setEditable(!done);

        // The same footer row that extractRenderState uses to bound the info text.
        int by = y + h - 30;
        if (done) {
            // Once a result is shown, Close replaces Cancel and Send.
            addRenderableWidget(MixelButton.styled(Component.literal("Close"), b -> onClose())
                    .primary().icon("").accent(MixelTheme.GOLD).bounds(x + w - 84, by, 70, 20).build());
        } else {
            addRenderableWidget(MixelButton.styled(Component.literal("Cancel"), b -> onClose())
                    .ghost().icon("").bounds(x + w - 190, by, 70, 20).build());
            MixelButton send = addRenderableWidget(MixelButton.styled(
                            Component.literal("Send report"), b -> submit())
                    .primary().icon("!").accent(MixelTheme.GOLD)
                    .tooltip(reason == null ? "Choose what is wrong first"
                            : "Queue the report; it is sent in the background")
                    .bounds(x + w - 114, by, 100, 20).build());
            // Send cannot be clicked until a reason is chosen.
            send.active = reason != null;
        }
    }

    private void submit() {
        // Blocks sending without a reason and sending again once an outcome is stored.
        if (reason == null || outcome != null) {
            return;
        }
        // The note is stripped, then cut to 280 characters; "  ok  " becomes "ok", while "   "
        // becomes empty and is sent as null.
        String trimmed = note == null ? null : note.strip();
        if (trimmed != null && trimmed.length() > 280) {
            trimmed = trimmed.substring(0, 280);
        }
        CanonicalProvenance provenance = subject.provenance();
        // A subject without provenance is reported with source NONE and revision 0.
        CanonicalSource source = provenance == null ? CanonicalSource.NONE : provenance.source();
        outcome = reporter.apply(new ReportDraft(
                subject.specialItemId(), subject.baseItem(), subject.enchantments(), reason,
                trimmed == null || trimmed.isEmpty() ? null : trimmed,
                subject.condition() == null ? "UNKNOWN" : subject.condition(),
                source.name(),
                provenance == null ? 0L : provenance.revision()));
        // Rebuilding disables the inputs and swaps the footer to Close.
        rebuildWidgets();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        MixelTheme.backdrop(g, width, height);
        MixelTheme.panel(g, left(), top(), panelW(), panelH(), MixelTheme.GOLD);
        // The note field is highlighted when the box has focus or the mouse is over the same
        // rectangle.
        UiRenderer.field(g, left() + 14, noteTop(), panelW() - 28, 22,
                noteBox != null && noteBox.isFocused(),
                AuctionVisuals.inside(mouseX, mouseY, left() + 14, noteTop(), panelW() - 28, 22));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = left();
        int y = top();
        int w = panelW();
        int h = panelH();

        UiRenderer.header(g, font, x + 14, y + 13, "Report classification", null, MixelTheme.GOLD, w - 28);

        // Subject card: what the report refers to, plus its current classification.
        int line = y + (compact() ? 32 : 36);
        // A missing or blank display name falls back to the item ID.
        String name = subject.displayName() == null || subject.displayName().isBlank()
                ? subject.specialItemId() : subject.displayName();
        g.text(font, UiRenderer.clip(font, name, w - 28), x + 14, line, MixelTheme.TEXT, false);
        UiRenderer.small(g, font, UiRenderer.clipSmall(
                        font, subject.specialItemId() + " · " + subject.baseItem(), w - 28),
                x + 14, line + 11, MixelTheme.MUTED);
        int current = line + (compact() ? 22 : 26);
        String condition = subject.condition() == null ? "UNKNOWN" : subject.condition();
        // badge returns its drawn width, which places the provenance text beside it and narrows
        // that text's clip width.
        int bw = UiRenderer.badge(g, font, condition, x + 14, current, conditionColor(condition));
        String provenance = subject.provenance() == null
                ? "no canonical definition" : subject.provenance().summary();
        UiRenderer.small(g, font, UiRenderer.clipSmall(font, "currently · " + provenance, w - 36 - bw),
                x + 20 + bw, current + 3, MixelTheme.MUTED);

        UiRenderer.section(g, font, "WHAT IS WRONG?", x + 14, reasonsTop() - (compact() ? 10 : 12),
                w - 28, MixelTheme.GOLD);
        UiRenderer.section(g, font, "NOTE \u00b7 OPTIONAL", x + 14, noteTop() - (compact() ? 10 : 12),
                w - 28, MixelTheme.GOLD);
        String counter = note.length() + "/" + NOTE_LIMIT;
        // The counter is right-aligned to the panel's inner edge, on the same baseline as the note
        // heading.
        UiRenderer.small(g, font, counter, x + w - 14 - UiRenderer.smallWidth(font, counter),
                noteTop() - (compact() ? 10 : 12), MixelTheme.TEXT_DIM);

        int info = noteTop() + 27;
        int footer = y + h - 30;
        if (outcome == null) {
            String text = compact()
                    ? "Only item metadata is sent. No chat, inventory or account data."
                    : "Only item metadata is sent: item ID, variant, canonical revision, classification, "
                            + "reason and note. No chat, inventory or account data.";
            // The line budget is the space down to the footer divided by 11 per line, never below
            // 1. Compact with top 12: footer 238, info 217, so (238 - 4 - 217) / 11 = 1 line.
            UiRenderer.wrapped(g, font, text, x + 14, info, w - 28,
                    Math.max(1, (footer - 4 - info) / 11), MixelTheme.MUTED);
        } else {
            // This switch is exhaustive over the outcome constants, so a new constant needs a
            // message here.
            String result = switch (outcome) {
                case QUEUED -> "\u2713 Report saved. It is sent to the server in the background.";
                case ALREADY_REPORTED -> "You already reported this item for this reason and revision.";
                case INVALID -> "This item cannot be reported (its data is incomplete).";
            };
            // QUEUED uses the same colour value as CLEAN, and INVALID the same as UNCLEAN, in
            // conditionColor.
            int color = outcome == RemoteSyncService.ReportOutcome.QUEUED ? MixelTheme.SUCCESS
                    : outcome == RemoteSyncService.ReportOutcome.INVALID ? MixelTheme.ERROR : MixelTheme.WARNING;
            UiRenderer.wrapped(g, font, result, x + 14, info, w - 28, 2, color);
        }

        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    private static int conditionColor(String condition) {
        // Callers pass "UNKNOWN" in place of null; any string other than the three listed, UNKNOWN
        // included, gets the default colour.
        return switch (condition) {
            case "CLEAN" -> MixelTheme.SUCCESS;
            case "UNCLEAN" -> MixelTheme.ERROR;
            case "BUGGED" -> MixelTheme.VIOLET;
            default -> MixelTheme.NEUTRAL;
        };
    }
}
