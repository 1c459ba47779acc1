/*
 * Modal dialog that creates or edits one watchlist rule for a Subject. The constructor works out
 * the allowed scopes from the identifiers the subject carries, then picks the starting scope and
 * prefills the text from an existing rule or a suggested price. init builds the edit boxes and
 * buttons. Scope and CLEAN clicks change state and call rebuildWidgets, so typed values are kept
 * in priceText and discountText to survive each rebuild. save turns the form into a WatchRule,
 * stores it and persists it, runs the saved callback and returns to the parent screen.
 */
package dev.sydetor.ui;

import dev.sydetor.watch.WatchRule;
import dev.sydetor.watch.WatchlistStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Dialog to add or edit a watchlist rule: the caller supplies the subject, this screen asks for the scope and an
 * at-or-below price and/or a minimum discount %.
 */
public final class WatchRuleScreen extends Screen {
    /** Everything needed to show and create rules for one subject. */
    public record Subject(String name, String marketKey, String specialItemId, String baseItem, Double currentLowest) { }

    private final Screen parent;
    private final WatchlistStore store;
    private final Subject subject;
    private final WatchRule existing;
    /**
     * Never null; the constructor swaps a null callback for a no-op.
     */
    private final Runnable saved;
    /**
     * Scopes offered as cards, in the order added here: MARKET, then SPECIAL_ITEM, then ITEM.
     */
    private final List<WatchRule.Kind> kinds = new ArrayList<>();
    private WatchRule.Kind kind;
    private boolean cleanOnly;
    private String priceText = "";
    private String discountText = "";

    private EditBox price;
    private EditBox discount;
    private String error = "";

    public WatchRuleScreen(Screen parent, WatchlistStore store, Subject subject, WatchRule existing, Runnable saved) {
        super(Component.literal("Watch"));
        this.parent = parent;
        this.store = store;
        this.subject = subject;
        this.existing = existing;
        this.saved = saved == null ? () -> { } : saved;
        if (subject.marketKey() != null) {
            kinds.add(WatchRule.Kind.MARKET);
        }
        if (subject.specialItemId() != null) {
            kinds.add(WatchRule.Kind.SPECIAL_ITEM);
        }
        // A plain-item scope is offered only when the subject is not a special item.
        if (subject.specialItemId() == null && subject.baseItem() != null) {
            kinds.add(WatchRule.Kind.ITEM);
        }
        this.kind = existing != null && kinds.contains(existing.kind()) ? existing.kind()
            : (kinds.isEmpty() ? WatchRule.Kind.ITEM : kinds.getFirst());
        if (existing != null) {
            this.cleanOnly = existing.cleanOnly();
            this.priceText = existing.maxPrice() == null ? "" : Long.toString(existing.maxPrice());
            this.discountText = existing.minDiscountPercent() == null ? "" : Integer.toString(existing.minDiscountPercent());
        } else if (subject.currentLowest() != null && subject.currentLowest() > 0) {
            // Default suggestion: ten percent under the current lowest listing.
            this.priceText = Long.toString(Math.max(1, Math.round(subject.currentLowest() * 0.9)));
        }
    }

    public boolean isPauseScreen() {
        // The game keeps running while this dialog is open.
        return false;
    }

    private int w() {
        // The panel is at most 360×226 and keeps an 8-pixel margin on each side of smaller
        // windows.
        return Math.min(this.width - 16, 360);
    }

    private int h() {
        return Math.min(this.height - 16, 226);
    }

    private int x() {
        return (this.width - w()) / 2;
    }

    private int y() {
        return (this.height - h()) / 2;
    }

    @Override
    protected void init() {
        int x = x();
        int y = y();
        int w = w();
        int h = h();
        // Field width is whatever is left after the label column, up to 150. extractBackground
        // repeats this formula so the frames line up with the boxes.
        int fieldW = Math.min(150, w - 40 - this.font.width("Notify at or below") - 16);
        // The box is inset 6 pixels inside the frame drawn in extractBackground, and shifted down
        // 4 pixels to centre its text.
        this.price = addRenderableWidget(new EditBox(this.font, x + w - 14 - fieldW + 6, y + 96, fieldW - 12, 10,
            Component.literal("Price")));
        this.price.setBordered(false);
        // Thirteen digits always fit in a long, so save's parseLong cannot overflow.
        this.price.setMaxLength(13);
        this.price.setHint(Component.literal("price per item").withColor(MixelTheme.TEXT_DIM));
        this.price.setValue(priceText);
        this.price.setResponder(value -> {
            String digits = value.replaceAll("[^0-9]", "");
            // Setting the stripped value calls this responder again with digits only, and that
            // nested call stores priceText.
            if (!digits.equals(value)) {
                this.price.setValue(digits);
            } else {
                priceText = digits;
            }
        });
        this.discount = addRenderableWidget(new EditBox(this.font, x + w - 14 - fieldW + 6, y + 122, fieldW - 12, 10,
            Component.literal("Discount")));
        this.discount.setBordered(false);
        // Two digits limit the discount to 0–99.
        this.discount.setMaxLength(2);
        this.discount.setHint(Component.literal("e.g. 30").withColor(MixelTheme.TEXT_DIM));
        this.discount.setValue(discountText);
        this.discount.setResponder(value -> {
            String digits = value.replaceAll("[^0-9]", "");
            if (!digits.equals(value)) {
                this.discount.setValue(digits);
            } else {
                discountText = digits;
            }
        });

        // Scope selector cards, most specific first.
        int kx = x + 14;
        for (WatchRule.Kind option : kinds) {
            String label = switch (option) {
                case MARKET -> "This variant";
                case SPECIAL_ITEM -> "Any variant";
                case ITEM -> "Any listing";
            };
            // Cards share the inner width with 4-pixel gaps, up to 104 each. At w=360 with three
            // cards, (332-8)/3 = 108, capped to 104.
            int bw = Math.min(104, (w - 28 - 4 * (kinds.size() - 1)) / kinds.size());
            addRenderableWidget(MixelButton.styled(Component.literal(label), b -> {
                    this.kind = option;
                    // Rebuilding re-runs init, so the selected card changes while the typed values
                    // come back from the text fields.
                    rebuildWidgets();
                }).tab().icon("").accent(MixelTheme.VIOLET).selected(this.kind == option)
                .tooltip(switch (option) {
                    case MARKET -> "Only this exact enchantment set";
                    case SPECIAL_ITEM -> "Every variant of this special item";
                    case ITEM -> "Every listing of this base item";
                })
                .bounds(kx, y + 58, bw, 18)
                .build());
            kx += bw + 4;
        }
        if (subject.specialItemId() != null) {
            addRenderableWidget(MixelButton.styled(Component.literal("CLEAN only"), b -> {
                    this.cleanOnly = !this.cleanOnly;
                    rebuildWidgets();
                }).toggle(this.cleanOnly).icon("").accent(MixelTheme.VIOLET)
                .tooltip("Ignore variants that are not CLEAN")
                .bounds(x + 14, y + 144, w - 28, 18)
                .build());
        }

        int footerY = y + h - 30;
        addRenderableWidget(MixelButton.styled(Component.literal("Cancel"), b -> onClose())
            .ghost().bounds(x + 14, footerY, 64, 20).build());
        if (this.existing != null) {
            addRenderableWidget(MixelButton.styled(Component.literal("Remove"), b -> {
                    // Removes and saves at once; no confirmation is asked.
                    this.store.remove(this.existing.id());
                    this.store.saveIfDirty();
                    this.saved.run();
                    onClose();
                }).danger().icon("\u00d7").bounds(x + 84, footerY, 78, 20).build());
        }
        addRenderableWidget(MixelButton.styled(
                Component.literal(this.existing == null ? "Watch" : "Save"), b -> save())
            .primary().accent(MixelTheme.VIOLET).bounds(x + w - 14 - 84, footerY, 84, 20).build());
    }

    private void save() {
        // Both texts hold only digits, set through the responders, so parsing fails only on a
        // value too large for the type. A blank field means no limit.
        Long maxPrice = this.priceText.isBlank() ? null : Long.parseLong(this.priceText);
        Integer minDiscount = this.discountText.isBlank() ? null : Integer.parseInt(this.discountText);
        String target = switch (this.kind) {
            case MARKET -> this.subject.marketKey();
            case SPECIAL_ITEM -> this.subject.specialItemId();
            case ITEM -> this.subject.baseItem();
        };
        if (target == null) {
            this.error = "Nothing to watch.";
            return;
        }
        // A new rule uses the id from a WatchRule.create built with the same fields; an edit keeps
        // the existing id. CLEAN-only is kept only for special items. Enabled state and creation
        // time carry over from an existing rule, and new rules start enabled.
        WatchRule rule = new WatchRule(
            this.existing == null ? WatchRule.create(this.kind, target, this.subject.name(), maxPrice, minDiscount,
                this.cleanOnly, System.currentTimeMillis()).id() : this.existing.id(),
            this.kind, target, this.subject.name(), maxPrice, minDiscount,
            this.cleanOnly && this.subject.specialItemId() != null,
            this.kind == WatchRule.Kind.SPECIAL_ITEM,
            this.kind == WatchRule.Kind.SPECIAL_ITEM,
            this.existing == null || this.existing.enabled(),
            this.existing == null ? System.currentTimeMillis() : this.existing.createdAt());
        if (!rule.valid()) {
            this.error = "Set a price or a discount to be notified at.";
            return;
        }
        // The scope changed: drop the old rule before storing the new one.
        if (this.existing != null && (this.existing.kind() != this.kind || !this.existing.target().equals(target))) {
            this.store.remove(this.existing.id());
        }
        // A false return from put is reported as a full watchlist, and the dialog stays open.
        if (!this.store.put(rule)) {
            this.error = "The watchlist is full (100 rules).";
            return;
        }
        this.store.saveIfDirty();
        this.saved.run();
        onClose();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened the dialog rather than closing all screens.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        MixelTheme.backdrop(g, this.width, this.height);
        MixelTheme.panel(g, x(), y(), w(), h(), MixelTheme.VIOLET);
        int x = x();
        int w = w();
        int y = y();
        int fieldW = Math.min(150, w - 40 - this.font.width("Notify at or below") - 16);
        // The null checks cover a draw before init has created the boxes. Focus drives the frame's
        // highlight.
        UiRenderer.field(g, x + w - 14 - fieldW, y + 92, fieldW, 18, this.price != null && this.price.isFocused(), false, true);
        UiRenderer.field(g, x + w - 14 - fieldW, y + 118, fieldW, 18, this.discount != null && this.discount.isFocused(), false, true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the text below appears on top of them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int x = x();
        int y = y();
        int w = w();
        UiRenderer.header(g, this.font, x + 14, y + 13, this.existing == null ? "Watch" : "Edit watch",
            null, MixelTheme.VIOLET, w - 28);
        g.text(this.font, AuctionVisuals.clip(this.font, this.subject.name() == null ? "" : this.subject.name(), w - 28),
            x + 14, y + 34, MixelTheme.TEXT, false);
        UiRenderer.small(g, this.font, this.subject.currentLowest() == null ? "No active listing right now"
            : "Lowest now: " + AuctionVisuals.money(this.subject.currentLowest()) + " \u26c0", x + 14, y + 46, MixelTheme.MUTED);

        UiRenderer.section(g, this.font, "NOTIFY WHEN", x + 14, y + 80, w - 28, MixelTheme.VIOLET);
        g.text(this.font, "Price at or below", x + 14, y + 96, MixelTheme.TEXT_BODY, false);
        g.text(this.font, "Discount at least %", x + 14, y + 122, MixelTheme.TEXT_BODY, false);
        UiRenderer.small(g, this.font, UiRenderer.clipSmall(this.font,
            "Either one is enough. Prices are per item. Kept on this computer only.", w - 28),
            x + 14, y + 168, MixelTheme.TEXT_DIM);
        if (!this.error.isBlank()) {
            // The banner sits just above the footer buttons and shows the last error from save.
            UiRenderer.banner(g, this.font, x + 12, y + h() - 56, w - 24, "!", this.error, MixelTheme.WARNING);
        }
    }
}
