/*
 * Holds one HUD layout: the live widget list, a saved custom list and a single undo backup, along
 * with the preset name and the base preset it came from. Static factories build the preset widgets
 * from fractional screen positions, and arrange() turns them into pixel positions stacked against
 * the top-right edge for a given screen size. defaultsFor rebuilds the base preset to find a
 * widget's reset values, and falls back to a fresh widget for added ones. validate repairs null
 * lists, entries and names, and the fitting methods lower widget scale so each widget fits the
 * screen.
 */
package dev.sydetor.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class HudLayout {
    /**
     * "Custom" is not in this list, so validate and defaultsFor always fall back to one of these
     * three as the base preset.
     */
    public static final List<String> PRESETS = List.of("Default", "Compact", "Minimal");
    /**
     * Ids created by preset(); builtIn checks widget ids against this set.
     */
    public static final Set<String> BUILT_IN = Set.of("market_deal", "money", "booster", "plot");
    private static final int MARGIN = 4;
    private static final int GAP = 4;

    /**
     * preset is the shown name and may be "Custom"; basePreset stays one of PRESETS after validate
     * and is the source of per-widget defaults; backupPreset is restored together with backup by
     * undo.
     */
    public String preset = "Default", basePreset = "Default", backupPreset;
    public List<HudWidget> widgets = new ArrayList<>();
    public List<HudWidget> savedCustom = new ArrayList<>();
    public boolean snapToEdges = true;
    public List<HudWidget> backup = new ArrayList<>();

    /**
     * An unknown name still gets the Default widgets and keeps that name as preset, while
     * basePreset becomes "Default". Compact scales the three smaller widgets to .8 and moves money
     * and booster up, Minimal hides them, and market_deal is the same in every preset.
     */
    public static HudLayout preset(String name) {
        var layout = new HudLayout();
        layout.preset = name;
        layout.basePreset = PRESETS.contains(name) ? name : "Default";
        layout.widgets.add(new HudWidget("market_deal", HudWidgetType.MARKET_DEAL, 1, .03, 190, 59, 40));
        var money = new HudWidget("money", HudWidgetType.MONEY, 1, .17, 150, 40, 10);
        var booster = new HudWidget("booster", HudWidgetType.BOOSTER, 1, .25, 150, 40, 11);
        var plot = new HudWidget("plot", HudWidgetType.PLOT, .5, .02, 170, 40, 12);
        layout.widgets.add(money);
        layout.widgets.add(booster);
        layout.widgets.add(plot);
        if ("Compact".equals(name)) {
            money.scale = .8;
            booster.scale = .8;
            plot.scale = .8;
            money.y = .12;
            booster.y = .18;
        } else if ("Minimal".equals(name)) {
            money.visible = false;
            booster.visible = false;
            plot.visible = false;
        }
        return layout;
    }

    public static HudLayout preset(String name, int screenWidth, int screenHeight) {
        var layout = preset(name);
        layout.arrange(screenWidth, screenHeight);
        return layout;
    }

    /**
     * The id is the lowercased type name plus the suffix, e.g. MONEY with 2 gives "money_2". Each
     * suffix step adds .03 to both position fractions, so suffix 2 starts at .14, .19 and later
     * widgets cascade. Chat types get 250x105 and a .55 background opacity.
     */
    public static HudWidget newWidget(HudWidgetType type, int suffix) {
        var id = type.name().toLowerCase() + "_" + suffix;
        var widget = new HudWidget(id, type, .08 + suffix * .03, .13 + suffix * .03,
                type.chat() ? 250 : type == HudWidgetType.SCOREBOARD ? 170 : type == HudWidgetType.MARKET_DEAL ? 190 : 150,
                type.chat() ? 105 : type == HudWidgetType.SCOREBOARD ? 155 : type == HudWidgetType.MARKET_DEAL ? 59 :
                        40,
                20 + suffix);
        if (type.chat())
            widget.backgroundOpacity = .55;
        return widget;
    }

    /// Whether the widget is one of the preset widgets, which cannot be removed.
    public static boolean builtIn(HudWidget widget) {
        return BUILT_IN.contains(widget.id);
    }

    /**
     * Stacks deal, money and booster down the right edge from MARGIN, with each one GAP below
     * where the previous one landed. Plot is centred at the top when its right edge plus MARGIN
     * stays left of the stack; otherwise it goes under the stack. Example: a deal widget rendered
     * 190 wide on a 400-wide screen sits at x 206, and a 170-wide plot centred at 115 ends at 289,
     * which is past 206, so plot goes below.
     */
    public void arrange(int screenWidth, int screenHeight) {
        HudWidget deal = find("market_deal");
        HudWidget money = find("money");
        HudWidget booster = find("booster");
        HudWidget plot = find("plot");
        // Starts at the full width, so with no stacked widgets the plot only has to fit on screen.
        int topRight = screenWidth;
        int y = MARGIN;
        for (HudWidget widget : new HudWidget[]{deal, money, booster}) {
            if (widget == null)
                continue;
            widget.moveTo(screenWidth - widget.renderedWidth() - MARGIN, y, screenWidth, screenHeight, false);
            topRight = Math.min(topRight, widget.screenX(screenWidth));
            // Reads the position back from the widget after moveTo rather than using y, so the
            // next widget follows where this one actually landed.
            y = widget.screenY(screenHeight) + widget.renderedHeight() + GAP;
        }
        if (plot == null)
            return;
        int centeredX = (screenWidth - plot.renderedWidth()) / 2;
        boolean fits = centeredX + plot.renderedWidth() + MARGIN <= topRight;
        if (!fits)
            plot.moveTo(screenWidth - plot.renderedWidth() - MARGIN, y, screenWidth, screenHeight, false);
        else
            plot.moveTo(centeredX, MARGIN, screenWidth, screenHeight, false);
    }

    private HudWidget find(String id) {
        for (HudWidget widget : widgets)
            if (id.equals(widget.id))
                return widget;
        return null;
    }

    /**
     * Builds the base preset at the current size, so a match carries arranged pixel positions. Ids
     * not in the preset get a new widget of the same type, with the suffix taken from the id and
     * the id itself kept.
     */
    public HudWidget defaultsFor(HudWidget widget, int screenWidth, int screenHeight) {
        HudLayout source = preset(PRESETS.contains(basePreset) ? basePreset : "Default", screenWidth, screenHeight);
        HudWidget match = source.find(widget.id);
        if (match != null)
            return match;
        HudWidget fresh = newWidget(widget.type, suffix(widget.id));
        fresh.id = widget.id;
        return fresh;
    }

    /**
     * Takes the digits after the last underscore and clamps them to 1..20: "normal_chat_3" gives
     * 3, "money_99" gives 20, and a null id, an id with no underscore or text that is not a number
     * gives 1.
     */
    private static int suffix(String id) {
        int index = id == null ? -1 : id.lastIndexOf('_');
        try {
            return index < 0 ? 1 : Math.clamp(Integer.parseInt(id.substring(index + 1)), 1, 20);
        } catch (NumberFormatException exception) {
            return 1;
        }
    }

    /**
     * Stream.toList returns an unmodifiable list, so the copy is wrapped in an ArrayList.
     */
    public void rememberForUndo() {
        backup = new ArrayList<>(copy(widgets));
        backupPreset = preset;
    }

    public boolean canUndo() {
        return backup != null && !backup.isEmpty();
    }

    /**
     * Swaps the current state with the backup, so a second undo brings the edits back. A null
     * backupPreset is shown as "Custom".
     */
    public void undo() {
        if (!canUndo())
            return;
        List<HudWidget> current = new ArrayList<>(copy(widgets));
        String currentPreset = preset;
        widgets = new ArrayList<>(copy(backup));
        preset = backupPreset == null ? "Custom" : backupPreset;
        backup = current;
        backupPreset = currentPreset;
    }

    /**
     * basePreset is fixed after preset, so a null preset becomes "Custom" first and basePreset
     * then falls back to "Default".
     */
    public void validate() {
        if (widgets == null)
            widgets = new ArrayList<>();
        if (savedCustom == null)
            savedCustom = new ArrayList<>();
        if (backup == null)
            backup = new ArrayList<>();
        widgets.removeIf(widget -> widget == null);
        widgets.forEach(HudWidget::validate);
        savedCustom.removeIf(widget -> widget == null);
        savedCustom.forEach(HudWidget::validate);
        backup.removeIf(widget -> widget == null);
        backup.forEach(HudWidget::validate);
        if (preset == null)
            preset = "Custom";
        if (basePreset == null || !PRESETS.contains(basePreset))
            basePreset = PRESETS.contains(preset) ? preset : "Default";
    }

    /**
     * For each widget, scale is lowered first, then the widget is validated, then its current
     * pixel position is passed again through moveTo with this screen size.
     */
    public void resetOffscreen(int width, int height) {
        for (HudWidget widget : widgets) {
            fitWidget(widget, width, height);
            widget.validate();
            widget.moveTo(widget.screenX(width), widget.screenY(height), width, height, false);
        }
    }

    public boolean fitOversizedWidgets(int width, int height) {
        boolean changed = false;
        for (HudWidget widget : widgets)
            changed |= fitWidget(widget, width, height);
        return changed;
    }

    /**
     * fit is the largest scale that keeps the widget within the screen less 8 px. The result is
     * never below .5 and can only lower the scale. Example: a 150-wide widget on a 100-wide screen
     * gives 92/150 ≈ .61; on a 60-wide screen it gives .35, raised to .5. Returns true only when
     * the scale changed.
     */
    private static boolean fitWidget(HudWidget widget, int width, int height) {
        double fit = Math.min((width - 8.0) / widget.width, (height - 8.0) / widget.height);
        double next = Math.max(HudWidget.MIN_SCALE, fit);
        if (widget.scale <= next)
            return false;
        widget.scale = next;
        return true;
    }

    /**
     * The result is unmodifiable, so callers that add or remove widgets wrap it in an ArrayList.
     */
    public static List<HudWidget> copy(List<HudWidget> source) {
        return source.stream().map(HudWidget::copy).toList();
    }
}
