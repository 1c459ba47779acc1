/*
 * Drives a three-mode Minecraft screen for special items: a queue of item IDs ordered by
 * verification state, a per-item review of observed variants and imported proposals, and a
 * confirmation dialog. Each instance has one fixed view. Switching modes constructs a new screen
 * through showQueue, showReview or confirm, which carries the registry, repository and parent
 * along and hands the screen to the game GUI. Observed variants come from
 * DiscoveredSpecialItemRegistry, and approved and pending definitions come from
 * CanonicalEventItemRepository. Verification, approval and discard calls run only inside Runnables
 * that the confirmation screen executes when Confirm is pressed. Layout helpers such as
 * panelWidth, cardsPerPage and footerY are shared by init, the render methods and mouse handling,
 * so buttons, drawing and hit-testing stay aligned.
 */
package dev.sydetor.ui;

import dev.sydetor.special.CanonicalEventItemRepository;
import dev.sydetor.special.CanonicalSpecialItemDefinition;
import dev.sydetor.special.ConditionEligibleItems;
import dev.sydetor.special.DiscoveredSpecialItemRegistry;
import dev.sydetor.special.EnchantmentDiff;
import dev.sydetor.special.ObservedVariant;
import dev.sydetor.special.SpecialItemBaseVariants;
import dev.sydetor.special.VerificationState;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class SpecialItemVerificationScreen extends Screen {
    /**
     * Selects which init and render path an instance uses; it is final per instance, so changing
     * mode means opening a new screen.
     */
    private enum View {
        QUEUE,
        REVIEW,
        CONFIRM
    }

    private final DiscoveredSpecialItemRegistry discovered;
    private final CanonicalEventItemRepository canonical;
    private final View view;
    /**
     * Null in queue mode; in review and confirm modes it is the special-item ID that every
     * repository and registry lookup is keyed on.
     */
    private final String itemId;
    /**
     * Status text drawn as a banner in queue and review modes, and in confirm mode the multi-line
     * question drawn by renderConfirm; an empty string means no banner and no extra layout space.
     */
    private final String message;
    /**
     * Deferred repository change run by the Confirm button; only confirm() supplies one, and every
     * other construction passes null.
     */
    private final Runnable confirmAction;
    /**
     * Screen restored by onClose; passed along unchanged through every mode switch.
     */
    private final Screen parent;
    /**
     * The mutable view state from here down lives only on this instance: it survives
     * rebuildWidgets, for example on a resize, but every newly constructed screen starts at zero
     * or false.
     */
    private int page;
    private int variantIndex;
    private int proposalIndex;
    /**
     * First visible wrapped row of the technical field dump; reset whenever the viewed variant,
     * the proposal or the review mode changes.
     */
    private int scroll;
    private boolean technicalReview;

    /**
     * Opens the queue with no parent screen to return to.
     */
    public SpecialItemVerificationScreen(
            DiscoveredSpecialItemRegistry discovered,
            CanonicalEventItemRepository canonical
    ) {
        this(discovered, canonical, View.QUEUE, null, "", null, null);
    }

    /**
     * Opens the queue; onClose later returns to the given parent.
     */
    public SpecialItemVerificationScreen(
            DiscoveredSpecialItemRegistry discovered,
            CanonicalEventItemRepository canonical,
            Screen parent
    ) {
        this(discovered, canonical, View.QUEUE, null, "", null, parent);
    }

    /**
     * Opens the review directly at index 0, the most-observed eligible variant, without a parent.
     */
    public static SpecialItemVerificationScreen forItem(
            DiscoveredSpecialItemRegistry discovered,
            CanonicalEventItemRepository canonical,
            String itemId
    ) {
        return new SpecialItemVerificationScreen(discovered, canonical, View.REVIEW, itemId, "", null, null);
    }

    /**
     * Picks the starting variant: with a fingerprint, only an exact fingerprint match counts; with
     * a null fingerprint, the first variant in sorted order with the given base item is used. If
     * nothing matches, variantIndex stays 0.
     */
    public static SpecialItemVerificationScreen forItem(
            DiscoveredSpecialItemRegistry discovered,
            CanonicalEventItemRepository canonical,
            String itemId,
            String baseMinecraftItem,
            String variantFingerprint
    ) {
        SpecialItemVerificationScreen screen = forItem(discovered, canonical, itemId);
        List<ObservedVariant> variants = screen.variants();
        for (int index = 0; index < variants.size(); index++) {
            ObservedVariant variant = variants.get(index);
            // && binds tighter than ||, so the base-item fallback applies only when
            // variantFingerprint is null; equals(null) is false by contract, so a null fingerprint
            // never matches through the first clause.
            if (variant.fingerprint().equals(variantFingerprint)
                    || variantFingerprint == null && variant.baseMinecraftItem().equals(baseMinecraftItem)) {
                screen.variantIndex = index;
                break;
            }
        }
        return screen;
    }

    /**
     * Single full constructor; the public constructors and forItem fill in the view, the item and
     * the status for their mode.
     */
    private SpecialItemVerificationScreen(
            DiscoveredSpecialItemRegistry discovered,
            CanonicalEventItemRepository canonical,
            View view,
            String itemId,
            String message,
            Runnable confirmAction,
            Screen parent
    ) {
        super(Component.literal("Special Item Verification"));
        this.discovered = discovered;
        this.canonical = canonical;
        this.view = view;
        this.itemId = itemId;
        this.message = message;
        this.confirmAction = confirmAction;
        this.parent = parent;
    }

    /**
     * Returning false keeps a singleplayer game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Confirm dialogs are narrower, and both sizes keep an 8-pixel margin per side. For a 400-wide
     * window this gives min(384, 560) = 384 for the queue and review, and min(384, 380) = 380 for
     * confirm.
     */
    private int panelWidth() {
        return view == View.CONFIRM ? Math.min(width - 16, 380) : Math.min(width - 16, 560);
    }

    /**
     * Same rule vertically: caps of 236 for confirm and 360 otherwise, with 8 pixels kept free
     * above and below.
     */
    private int panelHeight() {
        return view == View.CONFIRM ? Math.min(height - 16, 236) : Math.min(height - 16, 360);
    }

    /**
     * Centres the panel; integer division drops a leftover odd pixel.
     */
    private int left() {
        return (width - panelWidth()) / 2;
    }

    private int top() {
        return (height - panelHeight()) / 2;
    }

    /**
     * Runs when the screen opens and again on every rebuildWidgets, so each init method must
     * recreate all of its widgets and re-clamp indices from current data.
     */
    @Override
    protected void init() {
        if (view == View.QUEUE) initQueue();
        else if (view == View.REVIEW) initReview();
        else initConfirm();
    }

    /**
     * The first queue row sits below the title and the state tallies, and moves 24 pixels further
     * down when a status banner is shown.
     */
    private int queueTop() {
        return top() + 62 + (message.isBlank() ? 0 : 24);
    }

    /**
     * Counts the rows that fit between queueTop and the footer at 40 pixels each, reclaiming the
     * last row's 4-pixel gap. A 360-high panel with no message gives (360 - 38 - 62 + 4) / 40 = 6.
     * At least one row is returned, so paging never divides by zero.
     */
    private int queueRows() {
        return Math.max(1, (top() + panelHeight() - 38 - queueTop() + 4) / 40);
    }

    /**
     * BUTTON_H is the common button height. Queue rows are 36 high on a 40 pitch and variant cards
     * 78 high on an 84 pitch, so pitch minus height is the gap between rows.
     */
    private static final int BUTTON_H = 20;
    private static final int QUEUE_ROW_H = 36;
    private static final int QUEUE_PITCH = 40;
    private static final int CARD_H = 78;
    private static final int CARD_PITCH = 84;

    // Narrow panels with pending proposals move the verify button above the footer row.
    private boolean compactReview() {
        return panelWidth() < 470 && !canonical.pending(itemId).isEmpty();
    }

    /**
     * Top edge of the footer button row, 30 pixels above the panel bottom.
     */
    private int footerY() {
        return top() + panelHeight() - 30;
    }

    /**
     * Two card columns from 380 pixels of panel width, otherwise one.
     */
    private int cardColumns() {
        return panelWidth() >= 380 ? 2 : 1;
    }

    /**
     * Splits the inner width (28 pixels of padding) among the columns, with 8-pixel gutters
     * between them. A 560 panel gives (560 - 28 - 8) / 2 = 262 per card; a 360 panel gives one
     * 332-wide column.
     */
    private int cardW() {
        return (panelWidth() - 28 - 8 * (cardColumns() - 1)) / cardColumns();
    }

    /**
     * Only tall panels show the reference-versus-variant strip, and only when the selected
     * variant's base has a verified definition; renderReview relies on this to pass a non-null
     * reference to comparison.
     */
    private boolean showComparison() {
        return panelHeight() >= 330 && referenceFor(currentVariant()) != null;
    }

    /**
     * Cards start 60 pixels lower when the 52-high comparison strip is drawn above them.
     */
    private int cardsTop() {
        return top() + 92 + (showComparison() ? 60 : 0);
    }

    /**
     * Leaves room for the compact verify button and the status banner, so neither overlaps the
     * cards.
     */
    private int cardsBottom() {
        return footerY() - (compactReview() ? 28 : 6) - (message.isBlank() ? 0 : 22);
    }

    /**
     * Rows are clamped to 1 or 2. For a 360 panel with the comparison shown and no message, cards
     * run from offset 152 to 324, so (324 - 152 + 6) / 84 = 2 rows, or 4 cards in two columns.
     */
    private int cardsPerPage() {
        int rows = Math.clamp((cardsBottom() - cardsTop() + 6) / CARD_PITCH, 1, 2);
        return cardColumns() * rows;
    }

    /**
     * Slots fill left to right, then down; with two columns, slot 3 is column 1 of row 1.
     */
    private int cardX(int slot) {
        return left() + 14 + slot % cardColumns() * (cardW() + 8);
    }

    private int cardY(int slot) {
        return cardsTop() + slot / cardColumns() * CARD_PITCH;
    }

    /**
     * Clamps instead of trusting variantIndex, so the result stays valid if the variant list
     * shrank; returns null only when no eligible variant exists.
     */
    private ObservedVariant currentVariant() {
        List<ObservedVariant> variants = variants();
        return variants.isEmpty() ? null : variants.get(Math.clamp(variantIndex, 0, variants.size() - 1));
    }

    /**
     * Looks up the verified definition for the variant's own base item, since approvals are looked
     * up per ID and base; returns null for a null variant or when nothing is approved for that
     * base.
     */
    private CanonicalSpecialItemDefinition referenceFor(ObservedVariant variant) {
        return variant == null ? null
                : canonical.findFull(itemId, variant.baseMinecraftItem()).orElse(null);
    }

    /**
     * Builds one Inspect button per visible queue row, then the footer.
     */
    private void initQueue() {
        int x = left(), y = top(), w = panelWidth();
        List<String> ids = queueIds();
        int rows = queueRows();
        // Re-clamps page against current data, because the list may have shrunk since the last
        // paging. Example: 13 IDs at 6 rows allow pages 0 to (13 - 1) / 6 = 2, and an empty list
        // clamps to page 0.
        page = Math.clamp(page, 0, Math.max(0, (ids.size() - 1) / rows));
        int start = page * rows;
        for (int i = start; i < Math.min(ids.size(), start + rows); i++) {
            String id = ids.get(i);
            int rowY = queueTop() + (i - start) * QUEUE_PITCH;
            // Each row's button captures its own id and opens that item's review with an empty
            // status.
            addRenderableWidget(MixelButton.styled(Component.literal("Inspect"), button -> showReview(id, ""))
                    .icon("›").accent(MixelTheme.VIOLET)
                    .bounds(x + w - 90, rowY + 8, 76, BUTTON_H).build());
        }
        // Three equal-width transfer actions on the left, paging and Done on the right. When the
        // actions get too narrow for their labels they show only their icons.
        int by = footerY();
        int gap = 8;
        // The three actions share what remains after the padding, the 150-pixel right group and
        // one gap, clamped to 26..92 each. A 560 panel gives 374 / 3 = 124, clamped to 92. A 300
        // panel gives 38, below 60, so only icons are shown. renderQueue repeats this formula for
        // its page counter.
        int actionW = Math.clamp((w - 28 - 150 - gap) / 3, 26, 92);
        boolean iconsOnly = actionW < 60;
        // Buttons start at x + 14, x + 18 + actionW and x + 22 + 2·actionW, leaving 4 pixels
        // between neighbours.
        addRenderableWidget(queueAction("Export JSON", "↓",
                        "Save to special-items-export.json and copy to clipboard", iconsOnly, this::export)
                .bounds(x + 14, by, actionW, BUTTON_H).build());
        addRenderableWidget(queueAction("Import File", "↑",
                        "Stage definitions from special-items-import.json for review", iconsOnly, this::importFile)
                .bounds(x + 18 + actionW, by, actionW, BUTTON_H).build());
        addRenderableWidget(queueAction("Paste JSON", "▣",
                        "Stage definitions from the clipboard for review", iconsOnly, this::importClipboard)
                .bounds(x + 22 + 2 * actionW, by, actionW, BUTTON_H).build());

        addRenderableWidget(MixelButton.styled(Component.literal("‹"), button -> {
            // Paging is reachable only while the button is active: page > 0 here, and IDs beyond
            // the current page for the next button. rebuildWidgets reruns init, which re-clamps
            // page and recreates the row buttons.
            page--;
            rebuildWidgets();
        }).ghost().tooltip("Previous page")
                .bounds(x + w - 132, by, 20, BUTTON_H).build()).active = page > 0;
        addRenderableWidget(MixelButton.styled(Component.literal("›"), button -> {
            page++;
            rebuildWidgets();
        }).ghost().tooltip("Next page")
                .bounds(x + w - 110, by, 20, BUTTON_H).build()).active = (page + 1) * rows < ids.size();
        // Done leaves through onClose, back to the parent.
        addRenderableWidget(MixelButton.styled(Component.literal("Done"), button -> onClose())
                .primary().icon("")
                .accent(MixelTheme.VIOLET).bounds(x + w - 84, by, 70, BUTTON_H).build());
    }

    /**
     * Shared builder for the footer transfer actions: a label with an icon normally, or the icon
     * alone when space is short; the tooltip is set in both cases.
     */
    private static MixelButton.Builder queueAction(String label, String icon, String tooltip,
                                                   boolean iconsOnly, Runnable action) {
        MixelButton.Builder b = MixelButton.styled(Component.literal(label), button -> action.run())
                .tooltip(tooltip);
        return iconsOnly ? b.iconOnly(icon) : b.icon(icon);
    }

    /**
     * Builds the review controls: variant and proposal navigation on the header strip, the
     * Cards/Details tab, and the footer actions.
     */
    private void initReview() {
        int x = left(), y = top(), w = panelWidth();
        List<ObservedVariant> variants = variants();
        // Indices are re-clamped against fresh data on every init, so a resize or a list that
        // shrank never leaves them out of range.
        variantIndex = variants.isEmpty() ? 0 : Math.clamp(variantIndex, 0, variants.size() - 1);
        List<CanonicalSpecialItemDefinition> proposals = canonical.pending(itemId);
        proposalIndex = proposals.isEmpty() ? 0 : Math.clamp(proposalIndex, 0, proposals.size() - 1);
        int by = footerY();

        // Variant navigation sits on the left of the header strip, proposal navigation on the right.
        addRenderableWidget(MixelButton.styled(Component.literal("‹"), button -> {
            // Changing variant resets scroll, so the field dump starts at the top for the new
            // selection.
            variantIndex--;
            scroll = 0;
            rebuildWidgets();
        }).ghost().tooltip("Previous variant")
                .bounds(x + 16, y + 44, 20, 18).build()).active = variantIndex > 0;
        addRenderableWidget(MixelButton.styled(Component.literal("›"), button -> {
            variantIndex++;
            scroll = 0;
            rebuildWidgets();
        }).ghost().tooltip("Next variant")
                .bounds(x + 124, y + 44, 20, 18).build()).active = variantIndex + 1 < variants.size();
        // Proposal navigation exists only while the item has pending proposals; extractBackground
        // checks the same condition for its track.
        if (!proposals.isEmpty()) {
            addRenderableWidget(MixelButton.styled(Component.literal("‹"), button -> {
                proposalIndex--;
                scroll = 0;
                rebuildWidgets();
            }).ghost().accent(MixelTheme.GOLD).tooltip("Previous imported proposal")
                    .bounds(x + w - 146, y + 44, 20, 18).build()).active = proposalIndex > 0;
            addRenderableWidget(MixelButton.styled(Component.literal("›"), button -> {
                proposalIndex++;
                scroll = 0;
                rebuildWidgets();
            }).ghost().accent(MixelTheme.GOLD).tooltip("Next imported proposal")
                    .bounds(x + w - 36, y + 44, 20, 18).build()).active = proposalIndex + 1 < proposals.size();
        }

        // Footer: the clean-reference action leads; it asks for confirmation before anything is saved.
        boolean compact = compactReview();
        Component verifyLabel = Component.literal("Verify as clean");
        // In the normal layout this button is 136 wide at the left of the footer. In compact mode
        // it spans the full inner width one row higher (by - 26), so the resolve and Back buttons
        // can share the footer row.
        MixelButton verify = addRenderableWidget(MixelButton.styled(verifyLabel, button -> confirmVariant())
                .primary().icon("✓").accent(MixelTheme.GOLD)
                .tooltip("Use the selected variant as the CLEAN reference (asks for confirmation)")
                .bounds(x + 14, compact ? by - 26 : by, compact ? w - 28 : 136, BUTTON_H).build());
        // Disabled when there are no variants, which also keeps confirmVariant from indexing an
        // empty list.
        verify.active = !variants.isEmpty();

        if (!proposals.isEmpty()) {
            // Compact layout splits the footer into thirds with 4-pixel gaps. For w = 400,
            // resolveW is 121, the buttons start at x+14 and x+139, and Back starts at x+265,
            // ending at x+w-14.
            int resolveW = compact ? (w - 36) / 3 : 104;
            int resolveX = compact ? x + 14 : x + 156;
            addRenderableWidget(MixelButton.styled(Component.literal("Use Proposed"), button -> confirmProposal())
                    .accent(MixelTheme.GOLD)
                    .bounds(resolveX, by, resolveW, BUTTON_H).build());
            // The label depends on whether any approved definition exists for the item; both
            // labels run confirmKeep.
            addRenderableWidget(MixelButton.styled(Component.literal(canonical.findFull(itemId).isPresent()
                    ? "Keep Current" : "Discard Import"), button -> confirmKeep())
                    .bounds(resolveX + resolveW + 4, by, resolveW, BUTTON_H).build());
        }
        // Back takes the last third in compact mode; otherwise it is a 64-wide button ending 14
        // pixels from the right edge.
        addRenderableWidget(MixelButton.styled(Component.literal("Back"), button -> showQueue(""))
                .icon("‹").bounds(x + w - (compact ? (w - 36) / 3 + 14 : 78), by, compact ? (w - 36) / 3 : 64, BUTTON_H).build());
        // Card review is the default; this toggles into the selected variant's complete field dump
        // and back.
        addRenderableWidget(MixelButton.styled(Component.literal(technicalReview ? "Cards" : "Details"),
                        button -> {
                            // Toggling rebuilds the widgets, so this tab's label, icon and
                            // selected state are recreated from the new value.
                            technicalReview = !technicalReview;
                            scroll = 0;
                            rebuildWidgets();
                        })
                .icon(technicalReview ? "▦" : "≡").tab()
                .selected(technicalReview).accent(MixelTheme.VIOLET)
                .tooltip(technicalReview ? "Back to variant cards" : "Show every stored field")
                .bounds(x + w - 84, y + 68, 70, 18).build());
    }

    /**
     * Confirm sits at the lower right with Cancel 8 pixels to its left, both 32 pixels above the
     * panel bottom.
     */
    private void initConfirm() {
        int x = left(), y = top(), w = panelWidth(), h = panelHeight();
        addRenderableWidget(MixelButton.styled(Component.literal("Confirm"), button -> {
                    // The null check covers an instance without an action; confirm() is the only
                    // method that opens this mode, and it passes a lambda.
                    if (confirmAction != null) confirmAction.run();
                })
                .primary().icon("✓").accent(MixelTheme.GOLD)
                .bounds(x + w - 14 - 96, y + h - 32, 96, BUTTON_H).build());
        // Cancel reopens the review with a status line, and the deferred action is dropped without
        // running.
        addRenderableWidget(MixelButton.styled(Component.literal("Cancel"),
                        button -> showReview(itemId, "No changes made."))
                .ghost().icon("")
                .bounds(x + w - 14 - 96 - 8 - 76, y + h - 32, 76, BUTTON_H).build());
    }

    /**
     * Takes the union of observed IDs and IDs with pending proposals, deduplicated by the TreeSet.
     * IDs without a variant accepted by ConditionEligibleItems.supports are removed, including
     * proposal-only IDs that were never observed, since eligibleVariants is empty for them.
     * Sorting ranks by state, then alphabetically by ID.
     */
    private List<String> queueIds() {
        Set<String> ids = new TreeSet<>(discovered.all().keySet());
        ids.addAll(canonical.allPending().keySet());
        return ids.stream()
                .filter(id -> !eligibleVariants(id).isEmpty())
                .sorted(Comparator
                        .comparingInt((String id) -> switch (state(id)) {
                            case CONFLICT -> 0;
                            case NEEDS_REVIEW -> 1;
                            case UNVERIFIED -> 2;
                            case VERIFIED -> 3;
                        })
                        .thenComparing(id -> id))
                .toList();
    }

    /**
     * The observed entry's state takes precedence; the repository's state is used only for IDs
     * absent from the registry.
     */
    private VerificationState state(String id) {
        return discovered.get(id).map(DiscoveredSpecialItemRegistry.Entry::verificationState).orElse(canonical.state(id));
    }

    /**
     * Orders by sample count descending, then earliest firstSeen, then fewer enchantments;
     * reversed() applies only to the sample-count key. variantIndex, card slots and every "Variant
     * n" label refer to this order, which is recomputed on each call.
     */
    private List<ObservedVariant> variants() {
        // Most commonly observed first: the leading variant is the unverified clean candidate.
        return eligibleVariants(itemId).stream().sorted(Comparator
                .comparingLong(ObservedVariant::sampleCount).reversed()
                .thenComparingLong(ObservedVariant::firstSeen)
                .thenComparingInt(v -> v.enchantments().size())).toList();
    }

    /**
     * Returns the ID's observed variants whose base item ConditionEligibleItems supports; empty
     * for IDs the registry does not know.
     */
    private List<ObservedVariant> eligibleVariants(String id) {
        return discovered.get(id).map(DiscoveredSpecialItemRegistry.Entry::observedVariants)
                .orElse(List.of())
                .stream()
                .filter(variant -> ConditionEligibleItems.supports(variant.baseMinecraftItem()))
                .toList();
    }

    /**
     * Captures the selected variant now, so the deferred action verifies exactly what was on
     * screen. A CONFLICT result gets its own banner text, which renderReview styles by its
     * "Conflict" prefix; any other result is shown by name.
     */
    private void confirmVariant() {
        List<ObservedVariant> variants = variants();
        ObservedVariant selected = variants.get(variantIndex);
        String lead = "Use this exact variant as the CLEAN reference?";
        confirm(lead, () -> {
            CanonicalEventItemRepository.VerifyResult result = canonical.verifyVariant(itemId, selected);
            showReview(itemId, result == CanonicalEventItemRepository.VerifyResult.CONFLICT
                    ? "Conflict: existing definition retained. Review both states below."
                    : "Reference: " + result);
        });
    }

    /**
     * The proposal index is copied at click time; the lead text lists that proposal's
     * enchantments, and Confirm approves that same index.
     */
    private void confirmProposal() {
        int selected = proposalIndex;
        String lead = "Approve this imported/proposed original state?\n"
                + "An existing verified definition will be replaced only after Confirm.\n\n"
                + itemId + "\nProposed: "
                + canonical.pending(itemId).get(selected).canonicalEnchantments();
        confirm(lead, () -> {
            canonical.approvePending(itemId, selected);
            showReview(itemId, "Proposed definition approved.");
        });
    }

    /**
     * The lead asks about all pending proposals of the item, and keepCurrent is called without a
     * proposal index.
     */
    private void confirmKeep() {
        String lead = "Discard pending proposals for " + itemId + "?\n"
                + "The current verified definition will stay as it is.";
        confirm(lead, () -> {
            canonical.keepCurrent(itemId);
            showReview(itemId, "Pending proposals discarded.");
        });
    }

    // Opens the confirmation dialog; the action only runs once Confirm is pressed.
    private void confirm(String lead, Runnable action) {
        SpecialItemVerificationScreen confirmScreen = new SpecialItemVerificationScreen(
                this.discovered, this.canonical, View.CONFIRM,
                this.itemId, lead, action, this.parent);
        // variantIndex is copied so the dialog's item card shows the variant the user was
        // reviewing.
        confirmScreen.variantIndex = this.variantIndex;
        this.minecraft.gui.setScreen(confirmScreen);
    }

    /**
     * Each navigation builds a fresh screen, so page, indices, scroll and the Details toggle start
     * from their defaults, and status becomes the banner text.
     */
    private void showQueue(String status) {
        minecraft.gui.setScreen(new SpecialItemVerificationScreen(
                discovered, canonical, View.QUEUE, null, status, null, parent));
    }

    /**
     * Opens a new review for id, which starts at the first variant and the first proposal.
     */
    private void showReview(String id, String status) {
        minecraft.gui.setScreen(new SpecialItemVerificationScreen(
                discovered, canonical, View.REVIEW, id, status, null, parent));
    }

    /**
     * The string from exportJson goes to the clipboard, exportToFile writes the file, and the
     * queue reopens with a status banner.
     */
    private void export() {
        String json = canonical.exportJson();
        canonical.exportToFile();
        minecraft.keyboardHandler.setClipboard(json);
        showQueue("Exported to special-items-export.json and clipboard.");
    }

    /**
     * Any exception is reported in the queue banner; renderQueue picks the warning icon and colour
     * from the "Import failed" prefix, so the two strings must stay in step.
     */
    private void importFile() {
        try {
            CanonicalEventItemRepository.ImportResult result = canonical.importFromFile();
            showQueue("Import staged " + result.staged() + ", skipped " + result.skipped()
                    + ", conflicts " + result.conflicts() + ". Review before approval.");
        } catch (Exception exception) {
            showQueue("Import failed: " + exception.getMessage());
        }
    }

    /**
     * Same flow as importFile, with the clipboard text as the JSON source.
     */
    private void importClipboard() {
        try {
            CanonicalEventItemRepository.ImportResult result = canonical.importJson(minecraft.keyboardHandler.getClipboard());
            showQueue("Import staged " + result.staged() + ", skipped " + result.skipped()
                    + ", conflicts " + result.conflicts() + ". Review before approval.");
        } catch (Exception exception) {
            showQueue("Import failed: " + exception.getMessage());
        }
    }

    /**
     * Closing from any mode, including a confirm dialog, returns to the parent rather than to the
     * review.
     */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a button drawn over a card still works.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Cards mode: clicking a card anywhere selects it.
        if (view == View.REVIEW && !technicalReview) {
            int perPage = cardsPerPage();
            // Cards are paged by the selection: with 4 per page and variantIndex 5, start is 4,
            // matching the slots renderReview draws.
            int start = variantIndex / perPage * perPage;
            for (int i = start; i < Math.min(variants().size(), start + perPage); i++) {
                if (AuctionVisuals.inside((int) event.x(), (int) event.y(),
                        cardX(i - start), cardY(i - start), cardW(), CARD_H)) {
                    variantIndex = i;
                    rebuildWidgets();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        // Only the technical review scrolls.
        if (view == View.REVIEW && technicalReview && amountY != 0) {
            // Each wheel step moves 3 rows, and a positive amountY scrolls up. The result stays
            // between 0 and the row count minus the visible lines; with 50 rows and 20 visible,
            // scroll stays within 0..30.
            scroll = Math.max(0, Math.min(Math.max(0, reviewRows().size() - visibleLines()),
                    scroll - (int) Math.signum(amountY) * 3));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, amountX, amountY);
    }

    private int reviewTextTop() {
        return top() + 92;
    }

    private int reviewTextBottom() {
        return footerY() - (compactReview() ? 30 : 8);
    }

    /**
     * Fits 11-pixel rows after 10 pixels of padding; a 360 panel gives (322 - 92 - 10) / 11 = 20
     * lines, and a status banner takes another 24 pixels.
     */
    private int visibleLines() {
        return Math.max(1, (reviewTextBottom() - (message.isBlank() ? 0 : 24) - reviewTextTop() - 10) / 11);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        MixelTheme.backdrop(graphics, width, height);
        // Confirm mode draws a gold modal, and the other modes a violet panel.
        if (view == View.CONFIRM) {
            UiRenderer.modal(graphics, width, height, left(), top(), panelWidth(), panelHeight(), MixelTheme.GOLD);
        } else {
            MixelTheme.panel(graphics, left(), top(), panelWidth(), panelHeight(), MixelTheme.VIOLET);
        }
        if (view == View.REVIEW) {
            // Recessed strips behind the variant and proposal navigation; the right one uses the
            // same pending-proposal check as initReview.
            UiRenderer.track(graphics, left() + 14, top() + 42, 132, 22);
            if (!canonical.pending(itemId).isEmpty()) {
                UiRenderer.track(graphics, left() + panelWidth() - 148, top() + 42, 134, 22);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int x = left(), y = top(), w = panelWidth(), h = panelHeight();
        if (view == View.QUEUE) renderQueue(graphics, x, y, w, h, mouseX, mouseY);
        else if (view == View.REVIEW) renderReview(graphics, x, y, w, h, mouseX, mouseY);
        else renderConfirm(graphics, x, y, w, h);
        // Panel content is drawn before super, so the widgets are drawn after it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private void renderQueue(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                             int mouseX, int mouseY) {
        UiRenderer.header(graphics, font, x + 14, y + 13, "Special items", null,
                MixelTheme.VIOLET, w - 28);
        String subtitle = "Verification is always manual";
        // The subtitle follows the title text and is dropped unless it fits before the right
        // padding.
        int chipX = x + 23 + UiRenderer.titleWidth(font, "Special items") + 8;
        if (x + w - 14 - chipX > UiRenderer.smallWidth(font, subtitle)) {
            UiRenderer.small(graphics, font, subtitle, chipX, y + 16, MixelTheme.MUTED);
        }

        List<String> ids = queueIds();
        // State tallies below the title; chips that would overflow the panel are left out.
        chipX = x + 14;
        for (VerificationState state : new VerificationState[]{
                VerificationState.CONFLICT, VerificationState.NEEDS_REVIEW,
                VerificationState.UNVERIFIED, VerificationState.VERIFIED}) {
            // Counts are recomputed from the filtered queue on every frame.
            long count = ids.stream().filter(id -> state(id) == state).count();
            String label = AuctionVisuals.verificationLabel(state) + " " + count;
            // The loop stops at the first chip that would cross the right padding, so every later
            // state is dropped too.
            if (chipX + UiRenderer.badgeWidth(font, label) > x + w - 14) break;
            chipX += UiRenderer.badge(graphics, font, label, chipX, y + 40,
                    count == 0 ? MixelTheme.TEXT_DIM : AuctionVisuals.verificationColor(state)) + 5;
        }
        if (!message.isBlank()) {
            // The styling keys off the message prefix that importFile and importClipboard produce.
            boolean bad = message.startsWith("Import failed");
            UiRenderer.banner(graphics, font, x + 14, y + 58, w - 28, bad ? "!" : "✓", message,
                    bad ? MixelTheme.ERROR : MixelTheme.CYAN);
        }
        int rows = queueRows();
        int start = page * rows;
        if (ids.isEmpty()) {
            UiRenderer.emptyState(graphics, font, x + w / 2, queueTop() + 20, w - 60, "✦",
                    "No special items observed yet",
                    "Swords and armor with a special-item ID appear here once seen in your inventory, containers or the auction house.",
                    MixelTheme.VIOLET);
        }
        for (int i = start; i < Math.min(ids.size(), start + rows); i++) {
            String id = ids.get(i);
            int rowY = queueTop() + (i - start) * QUEUE_PITCH;
            DiscoveredSpecialItemRegistry.Entry entry = discovered.get(id).orElse(null);
            String displayName = entry == null ? id : entry.displayName();
            List<ObservedVariant> variants = eligibleVariants(id);
            // getFirst always finds an element, because queueIds keeps only IDs with at least one
            // eligible variant.
            String baseItem = variants.getFirst().baseMinecraftItem();
            VerificationState state = state(id);
            UiRenderer.card(graphics, x + 12, rowY, w - 24, QUEUE_ROW_H,
                    UiRenderer.inside(mouseX, mouseY, x + 12, rowY, w - 24, QUEUE_ROW_H), false,
                    AuctionVisuals.verificationColor(state));
            AuctionVisuals.item(graphics, font,
                    AuctionVisuals.fallback(baseItem, false), x + 17, rowY + 5, 0, 0);
            int statusWidth = UiRenderer.badgeWidth(font, AuctionVisuals.verificationLabel(state));
            // The badge ends 98 pixels from the right edge, clear of the 76-wide Inspect button at
            // x + w - 90.
            int statusX = x + w - 98 - statusWidth;
            AuctionVisuals.verificationBadge(graphics, font, state, statusX, rowY + 12);
            graphics.text(font, UiRenderer.clip(font, displayName, statusX - x - 56), x + 50,
                    rowY + 7, MixelTheme.TEXT, false);
            // Base item, variant count and total observations.
            String summary = baseItem + "  ·  " + variants.size()
                    + (variants.size() == 1 ? " variant" : " variants")
                    + "  ·  " + (entry == null ? 0 : entry.observations()) + " observations";
            UiRenderer.small(graphics, font,
                    UiRenderer.clipSmall(font, summary, statusX - x - 56),
                    x + 50, rowY + 20, MixelTheme.MUTED);
        }
        // Page counter only in a genuinely free corner left of the footer buttons, so it can never
        // collide with the export/import group on a narrow rail.
        if (!ids.isEmpty()) {
            // Ceiling division: 13 IDs at 6 rows give 3 pages.
            int pages = Math.max(1, (ids.size() + rows - 1) / rows);
            String counter = (page + 1) + " / " + pages;
            int counterX = x + w - 138 - UiRenderer.smallWidth(font, counter);
            // Repeats initQueue's actionW formula to find the right edge of the third transfer
            // action; the two must change together.
            int footerEnd = x + 22 + 3 * Math.clamp((w - 28 - 150 - 8) / 3, 26, 92);
            if (counterX > footerEnd + 4) {
                UiRenderer.small(graphics, font, counter, counterX, footerY() + 6, MixelTheme.MUTED);
            }
        }
    }

    private void renderReview(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                              int mouseX, int mouseY) {
        DiscoveredSpecialItemRegistry.Entry entry = discovered.get(itemId).orElse(null);
        List<ObservedVariant> variants = variants();
        ObservedVariant selected = currentVariant();
        String selectedBase = selected == null ? null : selected.baseMinecraftItem();
        CanonicalSpecialItemDefinition reference = referenceFor(selected);
        VerificationState state = state(itemId);
        String stateLabel = AuctionVisuals.verificationLabel(state);
        // The state badge is right-aligned 44 pixels from the edge. The title is clipped to stop
        // before it, and the ID below is clipped to the badge's column.
        int stateX = x + w - 44 - UiRenderer.badgeWidth(font, stateLabel);
        UiRenderer.header(graphics, font, x + 14, y + 13,
                entry == null ? itemId : entry.displayName(), null, MixelTheme.VIOLET,
                stateX - x - 22);
        AuctionVisuals.verificationBadge(graphics, font, state, stateX, y + 14);
        UiRenderer.small(graphics, font, UiRenderer.clipSmall(font, itemId,
                        44 + UiRenderer.badgeWidth(font, stateLabel) - 2),
                stateX, y + 30, MixelTheme.TEXT_DIM);

        // Variant counter over the left strip, proposal counter over the right one.
        String counter = variants.isEmpty() ? "No variants"
                : "Variant " + (variantIndex + 1) + " / " + variants.size();
        // Centred at x + 80 over the 132-wide left track and clipped to 84 pixels, so it fits
        // between the arrow buttons.
        graphics.centeredText(font, UiRenderer.clip(font, counter, 84), x + 80, y + 49, MixelTheme.TEXT);
        int proposals = canonical.pending(itemId).size();
        if (proposals > 0) {
            graphics.centeredText(font, UiRenderer.clip(font, "Proposal "
                    + (proposalIndex + 1) + " / " + proposals, 84), x + w - 81, y + 49, MixelTheme.GOLD);
            // The hover area covers the proposal counter between its arrow buttons.
            if (UiRenderer.inside(mouseX, mouseY, x + w - 124, y + 44, 86, 18)) {
                UiRenderer.tooltipNow(graphics, font, Component.literal(
                        "Imported definition proposals are not active until approved."), mouseX, mouseY);
            }
        }

        // Status strip: reference verdict, then the viewed base's identity and its own legacy flag.
        int sx = x + 14, sy = y + 71;
        // sx accumulates badge widths plus 5-pixel gaps; the later badges and the variant range
        // label check it to avoid overlap.
        sx += UiRenderer.badge(graphics, font, reference != null
                ? "✓ CLEAN REFERENCE" : "? NO CLEAN REFERENCE", sx, sy,
                reference != null ? MixelTheme.SUCCESS : MixelTheme.NEUTRAL) + 5;
        if (selectedBase != null) {
            String baseLabel = SpecialItemBaseVariants.label(itemId, selectedBase);
            String baseText = baseLabel == null ? selectedBase : baseLabel;
            // The base badge is skipped unless it ends before x + w - 90, which keeps the strip
            // clear of the Details tab.
            if (sx + UiRenderer.badgeWidth(font, baseText) < x + w - 90) {
                sx += UiRenderer.badge(graphics, font, baseText, sx, sy, MixelTheme.NEUTRAL) + 5;
            }
            if (SpecialItemBaseVariants.status(itemId, selectedBase)
                    == SpecialItemBaseVariants.LegacyStatus.LEGACY && sx + 50 < x + w - 90) {
                sx += UiRenderer.badge(graphics, font, "LEGACY", sx, sy, MixelTheme.WARNING) + 5;
            }
        }
        if (!message.isBlank()) {
            // The banner sits 24 pixels above the footer, or above the compact verify button, in
            // the band that cardsBottom and the technical list leave free.
            UiRenderer.banner(graphics, font, x + 14, footerY() - (compactReview() ? 28 : 0) - 24,
                    w - 28, message.startsWith("Conflict") ? "✕" : "✓", message,
                    message.startsWith("Conflict") ? MixelTheme.ERROR : MixelTheme.CYAN);
        }

        if (technicalReview) {
            // The complete field dump, scrollable, opt-in only.
            int listTop = reviewTextTop();
            // The list loses another 24 pixels when a banner is shown, as in visibleLines.
            int listBottom = reviewTextBottom() - (message.isBlank() ? 0 : 24);
            UiRenderer.inset(graphics, x + 14, listTop, w - 28, listBottom - listTop);
            List<FormattedCharSequence> rows = reviewRows();
            int lines = visibleLines();
            // start is clamped again at draw time, which covers a scroll value that was stored for
            // a taller list.
            int start = Math.min(scroll, Math.max(0, rows.size() - lines));
            for (int i = start; i < Math.min(rows.size(), start + lines); i++) {
                graphics.text(font, rows.get(i), x + 22, listTop + 6 + (i - start) * 11,
                        MixelTheme.TEXT, false);
            }
            UiRenderer.scrollbar(graphics, x + w - 22, listTop + 4, listBottom - listTop - 8,
                    start, lines, rows.size());
            // Technical mode ends here, skipping the comparison and the cards.
            return;
        }

        if (showComparison()) {
            // showComparison guarantees a non-null reference here.
            comparison(graphics, x + 14, y + 92, w - 28, reference, selected, mouseX, mouseY);
        }

        // Normal card review: every variant is a clickable card with its observation count and,
        // when a verified definition exists, a one-word verdict against it.
        int perPage = cardsPerPage();
        // start is the first index on the page that contains variantIndex; mouseClicked uses the
        // same formula.
        int start = variantIndex / perPage * perPage;
        for (int i = start; i < Math.min(variants.size(), start + perPage); i++) {
            ObservedVariant variant = variants.get(i);
            int cx = cardX(i - start), cy = cardY(i - start), cw = cardW();
            boolean active = i == variantIndex;
            boolean hovered = UiRenderer.inside(mouseX, mouseY, cx, cy, cw, CARD_H);
            UiRenderer.card(graphics, cx, cy, cw, CARD_H, hovered, active, MixelTheme.VIOLET);
            AuctionVisuals.item(graphics, font,
                    AuctionVisuals.fallback(variant.baseMinecraftItem(), !variant.enchantments().isEmpty()),
                    cx + 8, cy + 7, mouseX, mouseY);
            String baseLabel = SpecialItemBaseVariants.label(itemId, variant.baseMinecraftItem());
            // approved is looked up per card for that card's base item, so cards with different
            // bases compare against different definitions.
            Map<String, Integer> approved = canonical.findFull(itemId, variant.baseMinecraftItem())
                    .map(CanonicalSpecialItemDefinition::canonicalEnchantments).orElse(null);
            String verdict = null;
            // Chips for the variant's enchantments are built against the approved map, then
            // enchantments missing from the variant are appended as removed chips.
            List<AuctionVisuals.Chip> chips = new ArrayList<>(
                    AuctionVisuals.enchantments(variant.enchantments(), approved));
            if (approved != null) {
                EnchantmentDiff diff = EnchantmentDiff.compare(approved, variant.enchantments());
                diff.removed().forEach((key, level) -> chips.add(AuctionVisuals.removed(key, level)));
                // MATCHES only when compare reports an empty diff; any added, changed or removed
                // enchantment gives DIFFERS.
                verdict = diff.isEmpty() ? "✓ MATCHES" : "! DIFFERS";
                UiRenderer.badge(graphics, font, verdict,
                        cx + cw - 8 - UiRenderer.badgeWidth(font, verdict), cy + 7,
                        diff.isEmpty() ? MixelTheme.SUCCESS : MixelTheme.WARNING);
            }
            // The verdict badge sits at the right of the title line; the title is clipped before it.
            int rightEdge = cx + cw - 12 - (verdict == null ? 0 : UiRenderer.badgeWidth(font, verdict));
            graphics.text(font, UiRenderer.clip(font, "Variant " + (i + 1)
                            + (baseLabel == null ? "" : " · " + baseLabel), rightEdge - cx - 42),
                    cx + 42, cy + 9, MixelTheme.TEXT, false);
            // Index 0 is the most-observed variant because of the ordering in variants().
            UiRenderer.small(graphics, font, "Seen " + variant.sampleCount() + "×"
                            + (i == 0 ? " · most common" : "") + (active ? " · selected" : ""),
                    cx + 42, cy + 21, active ? MixelTheme.mix(MixelTheme.VIOLET,
                            MixelTheme.TEXT, 0.3) : MixelTheme.MUTED);
            if (chips.isEmpty()) {
                UiRenderer.small(graphics, font, "No enchantments", cx + 9, cy + 42, MixelTheme.TEXT_DIM);
            } else {
                AuctionVisuals.chips(graphics, font, chips, cx + 8, cy + 40, cw - 16, 2, mouseX, mouseY);
            }
        }
        // The range label appears only when variants spill over one page, for example "Variants
        // 5–8 of 9" on the second page of 4.
        if (variants.size() > perPage) {
            String more = "Variants " + (start + 1) + "–"
                    + Math.min(variants.size(), start + perPage) + " of " + variants.size();
            int moreX = x + w - 92 - UiRenderer.smallWidth(font, more);
            // Drawn only if it starts clear of the status-strip badges.
            if (moreX > sx + 8) {
                UiRenderer.small(graphics, font, more, moreX, y + 74, MixelTheme.MUTED);
            }
        }
        if (variants.isEmpty()) {
            UiRenderer.emptyState(graphics, font, x + w / 2, y + 110, w - 60, "?",
                    "No variants observed yet",
                    "Only swords and armor are compared. Hold or browse the item to record a variant.",
                    MixelTheme.VIOLET);
        }
    }

    // Verified reference beside the selected variant; enchantments the variant lacks are added as
    // removed chips.
    private void comparison(GuiGraphicsExtractor graphics, int x, int y, int width,
                            CanonicalSpecialItemDefinition reference, ObservedVariant variant,
                            int mouseX, int mouseY) {
        // Two equal halves with an 8-pixel gap inside the 52-pixel strip that cardsTop reserves 60
        // pixels for; a 532-wide strip gives halves of 262.
        int half = (width - 8) / 2;
        int height = 52;
        UiShapes.rect(graphics, x, y, half, height, 5, MixelTheme.tint(MixelTheme.SUCCESS, 0.07));
        UiShapes.border(graphics, x, y, half, height, 5,
                MixelTheme.withAlpha(MixelTheme.SUCCESS, 0.25));
        UiShapes.rect(graphics, x + half + 8, y, half, height, 5, MixelTheme.ROW_REST);
        UiRenderer.small(graphics, font, "✓ VERIFIED REFERENCE", x + 8, y + 6, MixelTheme.SUCCESS);
        UiRenderer.small(graphics, font, "SELECTED VARIANT " + (variantIndex + 1),
                x + half + 16, y + 6, MixelTheme.mix(MixelTheme.VIOLET, MixelTheme.TEXT, 0.3));
        AuctionVisuals.chips(graphics, font, AuctionVisuals.enchantments(reference.canonicalEnchantments(), null),
                x + 8, y + 18, half - 16, 2, mouseX, mouseY);
        List<AuctionVisuals.Chip> chips = new ArrayList<>(AuctionVisuals.enchantments(
                variant.enchantments(), reference.canonicalEnchantments()));
        EnchantmentDiff.compare(reference.canonicalEnchantments(), variant.enchantments())
                .removed().forEach((key, level) -> chips.add(AuctionVisuals.removed(key, level)));
        AuctionVisuals.chips(graphics, font, chips, x + half + 16, y + 18, half - 16, 2, mouseX, mouseY);
    }

    /**
     * Turns reviewLines into wrapped, coloured rows; scrolling and the scrollbar count these rows,
     * not source lines.
     */
    private List<FormattedCharSequence> reviewRows() {
        List<FormattedCharSequence> rows = new ArrayList<>();
        int textWidth = panelWidth() - 52;
        for (String line : reviewLines()) {
            // Empty strings become blank spacer rows between sections.
            if (line.isEmpty()) {
                rows.add(FormattedCharSequence.EMPTY);
                continue;
            }
            int split = line.indexOf(": ");
            MutableComponent text;
            // A line without ": " that is entirely upper case, such as "CURRENT VERIFIED
            // DEFINITION", is treated as a section header.
            if (split < 0 && line.equals(line.toUpperCase(Locale.ROOT))) {
                text = Component.literal(line).withColor(MixelTheme.VIOLET); // section header
            } else if (split > 0 && split < 24) {
                text = Component.literal(line.substring(0, split + 1))
                        .withColor(MixelTheme.MUTED)
                        .append(Component.literal(line.substring(split + 1)).withColor(MixelTheme.TEXT));
            } else {
                text = Component.literal(line).withColor(MixelTheme.TEXT_BODY);
            }
            // font.split wraps each line to panelWidth - 52, so one long line can yield several
            // rows.
            rows.addAll(font.split(text, textWidth));
        }
        return rows;
    }

    private void renderConfirm(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        UiShapes.circle(graphics, x + 26, y + 26, 11, MixelTheme.withAlpha(MixelTheme.GOLD, 0.18));
        UiIcons.draw(graphics, "!", x + 26, y + 26, 11, MixelTheme.GOLD);
        UiRenderer.title(graphics, font, "Confirm change", x + 44, y + 15, MixelTheme.TEXT);
        UiRenderer.small(graphics, font, "Nothing is saved until you press Confirm",
                x + 44, y + 30, MixelTheme.MUTED);

        // Card of the item concerned: base item, legacy status and the selected variant's enchantments.
        DiscoveredSpecialItemRegistry.Entry entry = discovered.get(itemId).orElse(null);
        List<ObservedVariant> variants = variants();
        // The item card occupies 58 pixels from y + 48, and the message starts 10 pixels below it.
        int cardY = y + 48;
        UiShapes.rect(graphics, x + 14, cardY, w - 28, 58, 5, MixelTheme.ROW_REST);
        if (entry != null) {
            // Uses the selected variant's base when variants exist, otherwise the entry's base
            // item; variantIndex is capped to the list length.
            String base = variants.isEmpty() ? entry.baseMinecraftItem()
                    : variants.get(Math.min(variantIndex, variants.size() - 1)).baseMinecraftItem();
            AuctionVisuals.item(graphics, font,
                    AuctionVisuals.fallback(base, !variants.isEmpty()), x + 20, cardY + 6, 0, 0);
            graphics.text(font, UiRenderer.clip(font, entry.displayName(), w - 76), x + 52,
                    cardY + 8, MixelTheme.TEXT, false);
            UiRenderer.small(graphics, font, UiRenderer.clipSmall(font, base + " · "
                    + SpecialItemBaseVariants.status(itemId, base), w - 76),
                    x + 52, cardY + 20, MixelTheme.MUTED);
        }
        if (!variants.isEmpty()) {
            ObservedVariant selected = variants.get(Math.min(variantIndex, variants.size() - 1));
            AuctionVisuals.chips(graphics, font, AuctionVisuals.enchantments(selected.enchantments(), null),
                    x + 20, cardY + 38, w - 40, 1, 0, 0);
        }
        // Each message line wraps to at most three lines; drawing stops before the buttons.
        int cursor = cardY + 68;
        boolean leadLine = true;
        // Splitting on newlines keeps the lead apart from the detail lines; the blank paragraph
        // from a double newline adds only 5 pixels. Only the first paragraph drawn uses the strong
        // text colour.
        for (String paragraph : message.split("\\n")) {
            if (paragraph.isBlank()) {
                cursor += 5;
                continue;
            }
            cursor += UiRenderer.wrapped(graphics, font, paragraph, x + 16, cursor, w - 32, 3,
                    leadLine ? MixelTheme.TEXT : MixelTheme.TEXT_BODY) * 11;
            leadLine = false;
            // The limit y + h - 44 lies 12 pixels above the button row at y + h - 32.
            if (cursor > y + h - 44) break;
        }
    }

    // Technical field dump for the advanced review mode — every stored field.
    private List<String> reviewLines() {
        List<String> lines = new ArrayList<>();
        DiscoveredSpecialItemRegistry.Entry entry = discovered.get(itemId).orElse(null);
        // Item-level fields come first and are listed even when nothing has been observed.
        lines.add("State: " + state(itemId));
        lines.add("Display Name: " + (entry == null ? "<not observed>" : entry.displayName()));
        lines.add("Base Item: " + (entry == null ? "<not observed>" : entry.baseMinecraftItem()));
        lines.add("Total observations: " + (entry == null ? 0 : entry.observations()));

        List<ObservedVariant> variants = variants();
        if (!variants.isEmpty()) {
            ObservedVariant selected = variants.get(Math.min(variantIndex, variants.size() - 1));
            lines.add("");
            lines.add("OBSERVED VARIANT " + (variantIndex + 1) + "/" + variants.size()
                    + " · " + selected.sampleCount() + " SAMPLES");
            // Index 0 is the top of the ordering in variants(), hence the candidate note.
            if (variantIndex == 0) {
                lines.add("Most commonly observed · Possible clean candidate (UNVERIFIED)");
            }
            lines.add("Fingerprint: " + selected.fingerprint());
            // Timestamps are read as epoch milliseconds and printed as ISO-8601 UTC instants.
            lines.add("First Seen: " + Instant.ofEpochMilli(selected.firstSeen()));
            lines.add("Last Seen: " + Instant.ofEpochMilli(selected.lastSeen()));
            lines.add("Base: " + selected.baseMinecraftItem());
            lines.add("Enchantments: " + selected.enchantments());
            lines.add("Intrinsic Lore: " + selected.intrinsicLore());
            lines.add("Relevant Components: " + selected.relevantComponents());
            lines.add("Attributes: " + selected.attributes());
            lines.add("Custom Name: " + selected.customName());
            lines.add("Item Model: " + selected.itemModel());
        }
        String selectedBase = variants.isEmpty() ? null
                : variants.get(Math.min(variantIndex, variants.size() - 1)).baseMinecraftItem();
        // The definition for the selected base is listed as current; approved definitions of the
        // same ID with other bases follow, sorted by base item.
        canonical.findFull(itemId, selectedBase).ifPresent(definition -> {
            lines.add("");
            definitionLines(lines, "CURRENT VERIFIED DEFINITION", definition);
        });
        canonical.allApproved().values().stream()
                .filter(definition -> definition.specialItemId().equals(itemId)
                        && !definition.baseMinecraftItem().equals(selectedBase))
                .sorted(Comparator.comparing(CanonicalSpecialItemDefinition::baseMinecraftItem))
                .forEach(definition -> {
                    lines.add("");
                    definitionLines(lines, "OTHER VERIFIED BASE", definition);
                });
        // Only the proposal chosen by proposalIndex is listed, with the index capped to the list
        // length.
        List<CanonicalSpecialItemDefinition> proposals = canonical.pending(itemId);
        if (!proposals.isEmpty()) {
            lines.add("");
            definitionLines(lines, "PROPOSED DEFINITION " + (proposalIndex + 1)
                    + "/" + proposals.size() + " (NOT ACTIVE)",
                    proposals.get(Math.min(proposalIndex, proposals.size() - 1)));
        }
        return lines;
    }

    /**
     * Shared block for approved and proposed definitions. The heading comes first and is upper
     * case, so reviewRows colours it as a section header.
     */
    private static void definitionLines(List<String> lines, String heading, CanonicalSpecialItemDefinition definition) {
        lines.add(heading);
        lines.add("ID: " + definition.specialItemId());
        lines.add("Base: " + definition.baseMinecraftItem());
        lines.add("Enchantments: " + definition.canonicalEnchantments());
        lines.add("Intrinsic Lore: " + definition.canonicalIntrinsicLore());
        lines.add("Relevant Components: " + definition.canonicalRelevantComponents());
        lines.add("Attributes: " + definition.canonicalAttributes());
        lines.add("Source: " + definition.verificationSource());
    }
}
