/*
 * Runs a full-screen, non-pausing editor over the live HUD. It draws every widget from the manager
 * and layers selection outlines, resize handles, snap guides, a floating property palette, a
 * status pill and a right-click menu on top. init() rebuilds the palette's buttons from a list of
 * Control rows that the page builder for the shown page produces. Most edits end in changed() or
 * rebuildWidgets(), and rebuildWidgets clears the widgets and runs init() again, so every label
 * and value is read fresh. A press captures start values in beginDrag or the palette branch.
 * mouseDragged then applies offsets from those values, mouseReleased commits with
 * manager.changed(), and onClose saves and returns to the parent.
 */
package dev.sydetor.hud;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import dev.sydetor.ui.MixelButton;
import dev.sydetor.ui.MixelSlider;
import dev.sydetor.ui.MixelTheme;
import dev.sydetor.ui.UiAnim;
import dev.sydetor.ui.UiIcons;
import dev.sydetor.ui.UiRenderer;
import dev.sydetor.ui.UiShapes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Direct-manipulation HUD editor: it shows the live widgets of
 * {@link HudManager}, drags them on the 1:1 canvas and exposes property
 * editing through a collapsible, scrollable, movable palette.
 */
public final class HudEditorScreen extends Screen {
	/**
	 * Upper bound on the palette width. paletteW() shrinks it to the screen width minus 12 on
	 * narrow screens.
	 */
	private static final int PALETTE_WIDTH = 214;
	private static final int ROW_GAP = 4;
	/**
	 * Snap reach in screen pixels. snapAxis and snapEdge start their best distance at SNAP + 1, so
	 * a target 4 px away still snaps and one 5 px away does not.
	 */
	private static final int SNAP = 4;
	/**
	 * Width of the collapsed "HUD Menu" button. It is also the width of the hit box that
	 * overPalette and the right-drag test use while the palette is closed.
	 */
	private static final int MENU_W = 82;
	// How long a destructive action stays armed for its confirming second click.
	private static final int CONFIRM_MS = 4000;

	/**
	 * The palette's pages. Widget-scoped pages ({@link #widget}) act on the
	 * current selection; {@link #ADD} and {@link #PRESETS} work without one.
	 */
	private enum Page {
		/**
		 * The first four pages carry widget = true and need a selection. ADD and PRESETS carry
		 * false and are the only tabs offered when nothing is selected.
		 */
		LAYOUT("Layout", true), STYLE("Style", true), CONTENT("Content", true), COLORS("Colors", true),
		ADD("Add", false), PRESETS("Presets", false);

		final String label;
		/**
		 * Read by shownPage() to decide whether the remembered page can be shown without a
		 * selection.
		 */
		final boolean widget;

		Page(String label, boolean widget) {
			this.label = label;
			this.widget = widget;
		}
	}

	/**
	 * What the current press is doing. NONE between presses, PALETTE moves the panel, and MOVE and
	 * RESIZE act on the selected widget until mouseReleased resets it.
	 */
	private enum Drag { NONE, MOVE, RESIZE, PALETTE }

	/** The eight resize handles and the direction each one moves its edge. */
	private enum Handle {
		/**
		 * For example NE(1, -1) moves the right edge and the top edge and leaves the left and
		 * bottom edges anchored, while E(1, 0) moves only the right edge.
		 */
		NW(-1, -1), N(0, -1), NE(1, -1), E(1, 0), SE(1, 1), S(0, 1), SW(-1, 1), W(-1, 0);

		/** Which way this handle grows: +1 right/down, -1 left/up, 0 fixed. */
		final int dx;

		/**
		 * Same convention as dx on the vertical axis: +1 moves the bottom edge, -1 moves the top
		 * edge and 0 leaves height alone.
		 */
		final int dy;

		Handle(int dx, int dy) {
			this.dx = dx;
			this.dy = dy;
		}

		/**
		 * True for NW, NE, SE and SW, the four handles that move two edges at once.
		 */
		boolean corner() {
			return dx != 0 && dy != 0;
		}
	}

	/** Diagonal resize cursors, created on first use. */
	private static CursorType resizeNwse;
	/**
	 * Created together with resizeNwse in requestCursor. They are static, so they are made once
	 * and shared by every editor instance.
	 */
	private static CursorType resizeNesw;

	/**
	 * Source of the widget list, the layout and its undo, and of persistence. Edits are announced
	 * to it through changed().
	 */
	private final HudManager manager;
	/**
	 * Screen restored by onClose. The one-argument constructor leaves it null.
	 */
	private final Screen parent;
	/**
	 * The widget the palette edits and the handles surround. Null means no selection, and init()
	 * clears it when the manager no longer lists the widget.
	 */
	private HudWidget selected;
	/**
	 * The page the user last picked. shownPage() can show a different one while nothing is
	 * selected.
	 */
	private Page page = Page.LAYOUT;
	private Drag drag = Drag.NONE;
	/**
	 * Set only while a RESIZE drag is running. mouseReleased clears it again.
	 */
	private Handle resizeHandle;
	/**
	 * Starts false, so the editor opens with only the collapsed button. The M key, the button and
	 * several menu actions open it.
	 */
	private boolean paletteOpen;
	/**
	 * While true, arrow keys resize instead of move, the handles pulse and the status hints
	 * change. select() clears it whenever the selection changes.
	 */
	private boolean resizeMode;

	/**
	 * Top-left corner of the open palette or of the collapsed button. init() and palette drags
	 * clamp it to the screen.
	 */
	private int paletteX = 8;
	private int paletteY = 8;
	/**
	 * Index of the first control row drawn. Switching tab or widget resets it to 0.
	 */
	private int pageOffset;
	/**
	 * How many rows fit below pageOffset in the last init(). Scrolling and the footer counter use
	 * it.
	 */
	private int shownControls;
	/**
	 * Total rows on the shown page, set by initControls.
	 */
	private int controlCount;
	/**
	 * Pointer position at the press. Drags measure the total offset from here rather than adding
	 * up per-event deltas, so rounding does not accumulate.
	 */
	private double pointerX;
	private double pointerY;
	/**
	 * Position and rendered size of the dragged item at the press, in screen pixels. Palette drags
	 * use only startX and startY.
	 */
	private int startX;
	private int startY;
	private int startW;
	private int startH;
	// Snap guides from the current drag, screen pixels or null. Recomputed on
	// every move so a snap that no longer holds stops drawing its line.
	private Integer guideX;
	private Integer guideY;
	/**
	 * Status text shown in the pill at the bottom. Actions overwrite it, and it is never cleared.
	 */
	private String notice = "Drag widgets to move them. Right-click for options.";
	/**
	 * Exists only while the Colors page is built. init() resets it to null first.
	 */
	private EditBox colorHex;
	/**
	 * Slot the colour page edits. It persists across rebuilds and across changes of selection.
	 */
	private HudWidget.ColorSlot colorSlot = HudWidget.ColorSlot.ACCENT;
	// The destructive action currently one click from running, and when it was armed.
	private String armed;
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis, compared against CONFIRM_MS.
	 */
	private long armedAt;

	// Labels and tracks laid out in init() and drawn by renderPalette().
	private final List<Object[]> rowLabels = new ArrayList<>(); // {label, x, y, w, value}
	/**
	 * Each entry is drawn by renderPalette as a rounded track behind one segmented control.
	 */
	private final List<int[]> segmentTracks = new ArrayList<>(); // {x, y, w, h}
	private final List<int[]> headers = new ArrayList<>(); // {x, y, w}
	/**
	 * Parallel to headers: entry i is the text drawn at headers.get(i).
	 */
	private final List<String> headerText = new ArrayList<>();

	// The right-click options menu. Null while closed.
	private List<MenuItem> menu;
	/**
	 * Heading drawn at the top of the menu.
	 */
	private String menuTitle;
	/**
	 * Widget whose menu is open, outlined in gold by renderCanvasChrome. It is null for the canvas
	 * menu.
	 */
	private HudWidget menuTarget;
	/**
	 * Menu rectangle, computed in openMenu and used for drawing, hit-testing and pointer masking.
	 */
	private int menuX;
	private int menuY;
	private int menuW;
	private int menuH;
	/**
	 * Highlighted row, or -1 for none. Hovering in renderMenu and the arrow keys both move it.
	 */
	private int menuFocus = -1;
	/**
	 * Start time of the menu's fade-in animation.
	 */
	private long menuOpenedAt;

	/**
	 * Opens the editor with no screen to return to when it closes.
	 */
	public HudEditorScreen(HudManager manager) {
		this(manager, null);
	}

	/**
	 * Titles the screen and keeps the manager and return screen for later use.
	 */
	public HudEditorScreen(HudManager manager, Screen parent) {
		super(Component.literal("HUD Editor"));
		this.manager = manager;
		this.parent = parent;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return true;
	}

	@Override
	public void onClose() {
		manager.save();
		minecraft.gui.setScreen(parent);
	}

	/**
	 * For example a 200-wide screen gives 188 and a 400-wide screen gives 214.
	 */
	private int paletteW() {
		return Math.min(PALETTE_WIDTH, this.width - 12);
	}

	/**
	 * Capped at 300 and kept 12 px shorter than the screen.
	 */
	private int paletteH() {
		return Math.min(300, this.height - 12);
	}

	/**
	 * What is actually shown, which is not always what has been chosen.
	 *
	 * A widget-scoped tab with nothing selected has nothing to act on, so the
	 * palette settles on {@link Page#PRESETS}. The remembered {@link #page} is
	 * shown again the moment a widget is selected.
	 */
	private Page shownPage() {
		// For example page = STYLE with no selection yields PRESETS, while page = ADD is shown as
		// is.
		return selected == null && page.widget ? Page.PRESETS : page;
	}

	/**
	 * The tabs to draw: every page while a widget is selected, only Add and
	 * Presets while not.
	 */
	private List<Page> tabs() {
		// Page.values() declares the six pages in tab order, so the widget set draws two full rows
		// of three.
		return selected == null ? List.of(Page.ADD, Page.PRESETS) : List.of(Page.values());
	}

	/** Rows of tabs, three across, so the wider set wraps instead of crowding. */
	private int tabRows() {
		// Ceiling division by three: the two selection-free tabs need one row and all six need
		// two.
		return (tabs().size() + 2) / 3;
	}

	/** Top of the control list, just below the tab rows. */
	private int controlsTop() {
		// 38 px of title area, 19 px per tab row, then 6 px of gap. With six tabs the list starts
		// at paletteY + 82.
		return paletteY + 38 + tabRows() * 19 + 6;
	}

	/** Bottom of the control list, above the prev/next footer. */
	private int controlsBottom() {
		// Leaves 30 px at the bottom for the prev/next footer and the range counter.
		return paletteY + paletteH() - 30;
	}

	/**
	 * The open palette owns its full rectangle, while the collapsed state owns only the 82 by 20
	 * button.
	 */
	private boolean overPalette(double mx, double my) {
		return paletteOpen
				? UiRenderer.inside(mx, my, paletteX, paletteY, paletteW(), paletteH())
				: UiRenderer.inside(mx, my, paletteX, paletteY, MENU_W, 20);
	}

	/** Runs {@code action}, validates the selected widget and refreshes every view. */
	private void changed(Runnable action) {
		// Validating after the action clamps the widget before the manager is notified and the
		// palette re-reads its values.
		action.run();
		if (selected != null) {
			selected.validate();
		}
		manager.changed();
		rebuildWidgets();
	}

	/**
	 * Switching to another widget drops resize mode and any armed confirmation. Reselecting the
	 * same widget keeps both.
	 */
	private void select(HudWidget widget) {
		if (widget != selected) {
			this.resizeMode = false;
			this.armed = null;
		}
		this.selected = widget;
		// Selecting a widget from the Add page switches to its Layout page.
		if (widget != null && page == Page.ADD) {
			page = Page.LAYOUT;
			pageOffset = 0;
		}
	}

	/**
	 * Lets a destructive action actually run.
	 *
	 * The first click announces the consequence instead of acting — in the
	 * status bar and on the button, which relabels to "Confirm: …" — and the
	 * <em>same</em> button is the confirmation. Only its second press within
	 * {@link #CONFIRM_MS} carries through.
	 */
	private void confirm(String key, String what, Runnable action) {
		long now = System.currentTimeMillis();
		// A second press only runs the action when it uses the same key within CONFIRM_MS. A press
		// with another key, or after the timeout, re-arms instead.
		if (key.equals(armed) && now - armedAt < CONFIRM_MS) {
			armed = null;
			action.run();
		} else {
			armed = key;
			armedAt = now;
			notice = what + " — click again to confirm.";
		}
		// The rebuild lets the row relabel itself to "Confirm: …" on the first press, or back to
		// its plain label after running.
		rebuildWidgets();
	}

	private boolean armed(String key) {
		// Also used by renderStatus to turn the status dot red while a confirmation is pending.
		return key.equals(armed) && System.currentTimeMillis() - armedAt < CONFIRM_MS;
	}

	@Override
	protected void init() {
		// rebuildWidgets runs init() again, so the per-layout lists must be emptied or rows would
		// be drawn twice.
		rowLabels.clear();
		segmentTracks.clear();
		headers.clear();
		headerText.clear();
		colorHex = null;
		// The Math.max(0, …) bound keeps the clamp's upper limit from falling below zero, which
		// Math.clamp rejects with an exception on screens smaller than the palette.
		paletteX = Math.clamp(paletteX, 0, Math.max(0, this.width - paletteW()));
		// A collapsed palette is only 20 px tall, so it can sit lower than the open panel.
		paletteY = Math.clamp(paletteY, 0, Math.max(0, this.height - (paletteOpen ? paletteH() : 20)));

		// An undo, preset load or removal can drop the selected widget from the manager, and the
		// selection must not outlive it.
		if (selected != null && !manager.widgets().contains(selected)) {
			selected = null;
		}

		// Collapsed: only the single button is built, and none of the palette controls exist.
		if (!paletteOpen) {
			addRenderableWidget(MixelButton.styled(Component.literal("HUD Menu"), b -> {
				paletteOpen = true;
				rebuildWidgets();
			}).icon("▦").primary().accent(MixelTheme.GOLD).tooltip("Open the properties palette (M). Right-drag to move.").bounds(paletteX, paletteY, MENU_W, 20).build());
			return;
		}

		int x = paletteX;
		int y = paletteY;
		int w = paletteW();

		// The previous/next arrows cycle the selection through manager.widgets() order and wrap at
		// either end.
		if (!manager.widgets().isEmpty()) {
			addRenderableWidget(MixelButton.styled(Component.literal("‹"), b -> {
				selectStep(-1);
				rebuildWidgets();
			}).ghost().tooltip("Select previous widget").bounds(x + w - 66, y + 8, 18, 18).build());
			addRenderableWidget(MixelButton.styled(Component.literal("›"), b -> {
				selectStep(1);
				rebuildWidgets();
			}).ghost().tooltip("Select next widget").bounds(x + w - 46, y + 8, 18, 18).build());
		}
		addRenderableWidget(MixelButton.styled(Component.literal("×"), b -> {
			paletteOpen = false;
			rebuildWidgets();
		}).ghost().tooltip("Collapse palette (M)").bounds(x + w - 26, y + 8, 18, 18).build());

		// With w = 214 and three tabs per row each tab is (214 - 20) / 3 = 64 wide. Tab i = 4
		// lands in column 1 of row 1.
		int tabTop = y + 38;
		List<Page> tabs = tabs();
		int perRow = Math.min(3, tabs.size());
		int tabW = (w - 20) / perRow;
		for (int i = 0; i < tabs.size(); i++) {
			Page target = tabs.get(i);
			// Picking a tab restarts the list at its top and disarms any pending confirmation, so
			// a stale "Confirm" cannot carry over to another page.
			addRenderableWidget(MixelButton.styled(Component.literal(target.label), b -> {
				page = target;
				pageOffset = 0;
				armed = null;
				rebuildWidgets();
			}).tab().icon("").accent(MixelTheme.GOLD).selected(shownPage() == target).bounds(x + 10 + i % perRow * tabW, tabTop + i / perRow * 19, tabW, 17).build());
		}

		// The colour page lays out its own chips, field and swatches instead of Control rows.
		if (shownPage() == Page.COLORS) {
			initColorEditor(x, w);
		} else {
			initControls(x, w);
		}
	}

	private void initControls(int x, int w) {
		// Builds one widget per Control that fits between controlsTop() and controlsBottom(),
		// starting at pageOffset, and records how many fit.
		List<Control> controls = controls();

		// Rows that do not fit are paged with the mouse wheel instead of overlapping.
		controlCount = controls.size();
		// The page may have become shorter since the last build, so the offset is kept within its
		// last index.
		pageOffset = Math.clamp(pageOffset, 0, Math.max(0, controls.size() - 1));
		int y = controlsTop();
		shownControls = 0;
		// The first row that does not fit ends the loop. Rows after it are not counted in
		// shownControls even if a shorter one would fit.
		for (int i = pageOffset; i < controls.size(); i++) {
			Control control = controls.get(i);
			// A heading is not a control: stranding it at the bottom with none
			// of its rows beside it would be worse than pushing it to a page
			// of its own.
			if (y + control.height() > controlsBottom() || control.kind() == Kind.HEADER && i + 1 < controls.size() && y + control.height() + controls.get(i + 1).height() > controlsBottom()) {
				break;
			}
			shownControls++;

			int rowY = y;
			// Headers sit 1 px above their first row, while other rows are spaced 4 px apart.
			y += control.height() + (control.kind() == Kind.HEADER ? 1 : 4);
			switch (control.kind()) {
			case HEADER:
				headers.add(new int[] { x + 12, rowY + 3, w - 24 });
				headerText.add(control.label());
				break;
			case ACTION, TOGGLE:
				// The row label doubles as the confirm key, and every confirm() call made from
				// these rows passes its own label. That match is what makes the armed lookup find
				// the right row.
				String key = control.label();
				boolean armedRow = armed(key);
				// An armed row relabels to "Confirm: label?" and takes the danger style, so the
				// same button performs the second press.
				MixelButton.Builder builder = MixelButton.styled(Component.literal(armedRow ? "Confirm: " + control.label() + "?" : control.label()), b -> control.action().run()).bounds(x + 10, rowY, w - 20, 20).accent(MixelTheme.GOLD).icon(control.icon());
				if (control.danger() || armedRow) {
					builder.danger();
				}
				if (control.tooltip() != null) {
					builder.tooltip(control.tooltip());
				}
				// Toggles show an on/off switch. Choice rows carry a value ("Active") and are
				// marked selected, and plain actions have their label left-aligned.
				if (control.kind() == Kind.TOGGLE) {
					builder.toggle(control.on());
				} else {
					if (control.value() != null) {
						builder.value(control.value()).selected(control.on());
					} else {
						builder.alignLeft();
					}
				}
				addRenderableWidget(builder.build());
				break;
			case SLIDER:
				Slider s = control.slider();
				// The first callback writes the value and validates the widget without rebuilding,
				// so the slider being dragged is not replaced mid-drag. The second callback
				// notifies the manager and updates the notice.
				addRenderableWidget(new MixelSlider(x + 14, rowY, w - 28, 24, control.label(), s.min(), s.max(), s.step(), s.get().getAsDouble(), s.format(), MixelTheme.GOLD, value -> {
					// Guards the write in case the selection has been cleared while this slider
					// still exists.
					if (selected != null) {
						s.set().accept(value);
						selected.validate();
					}
				}, () -> {
					manager.changed();
					notice = control.label() + " updated.";
				}));
				break;
			case STEPPER:
				// The label and the current value are drawn by renderPalette. Only the two buttons
				// are real widgets.
				rowLabels.add(new Object[] { control.label(), x + 10, rowY, w - 20, control.value() });
				// Each step goes through changed(), so validate() clamps the new value and the row
				// is rebuilt with its new number.
				addRenderableWidget(MixelButton.styled(Component.literal("−"), b -> changed(control.minus())).ghost().icon("").tooltip("Decrease " + control.label().toLowerCase(Locale.ROOT)).bounds(x + w - 54, rowY + 1, 18, 18).build());
				addRenderableWidget(MixelButton.styled(Component.literal("+"), b -> changed(control.plus())).ghost().tooltip("Increase " + control.label().toLowerCase(Locale.ROOT)).bounds(x + w - 30, rowY + 1, 18, 18).build());
				break;
			case SEGMENT:
				String[] options = control.options();
				// With w = 214 and four options, (194 × 55 / 100) / 4 = 26 px per segment. With
				// three options the result 35 is capped at 34.
				int segW = Math.min(34, (w - 20) * 55 / 100 / options.length);
				int groupX = x + w - 12 - segW * options.length;
				// The track extends 2 px past the segments on each side.
				segmentTracks.add(new int[] { groupX - 2, rowY, segW * options.length + 4, 20 });
				// A zero width and a null value make renderPalette draw the label only, with no
				// value pill.
				rowLabels.add(new Object[] { control.label(), x + 10, rowY, 0, null });
				for (int option = 0; option < options.length; option++) {
					// The loop variable changes, so a copy is captured for the lambda.
					int index = option;
					addRenderableWidget(MixelButton.styled(Component.literal(options[option]), b -> changed(() -> control.choose().accept(index))).tab().icon("").accent(MixelTheme.GOLD).selected(option == control.index()).tooltip(control.label() + ": " + options[option]).bounds(groupX + option * segW, rowY + 2, segW, 16).build());
				}
				break;
			}
		}

		// The footer is built only when rows exist before the offset or after the last one shown.
		if (pageOffset > 0 || shownControls < controls.size() - pageOffset) {
			// Prev/next footer at the bottom of the palette when the controls overflow.
			int by = paletteY + paletteH() - 26;
			// Paging moves by one full page, and at least one row when none fit, so the buttons
			// always make progress.
			addRenderableWidget(MixelButton.styled(Component.literal("‹"), b -> scrollControls(-Math.max(1, shownControls))).ghost().tooltip("Previous controls (mouse wheel)").bounds(x + 10, by, 20, 18).build()).active = pageOffset > 0;
			addRenderableWidget(MixelButton.styled(Component.literal("›"), b -> scrollControls(Math.max(1, shownControls))).ghost().tooltip("More controls (mouse wheel)").bounds(x + w - 30, by, 20, 18).build()).active = pageOffset + shownControls < controls.size();
		}
	}

	/**
	 * Moves the first shown row by the given count, clamped to the list. For example offset 0 with
	 * 6 shown and 20 rows goes to 6 on a forward page.
	 */
	private void scrollControls(int rows) {
		int next = Math.clamp(pageOffset + rows, 0, Math.max(0, controlCount - 1));
		// Nothing is left below the rows already shown.
		if (rows > 0 && pageOffset + shownControls >= controlCount) {
			return;
		}
		if (next != pageOffset) {
			pageOffset = next;
			rebuildWidgets();
		}
	}

	/**
	 * Row kinds handled by initControls. Each kind reads a different subset of Control's fields.
	 */
	private enum Kind { HEADER, ACTION, TOGGLE, SLIDER, STEPPER, SEGMENT }

	/**
	 * One flat record for every row kind. The factories fill in only the fields their kind reads
	 * and leave the rest null or 0.
	 */
	private record Control(Kind kind, String label, String icon, boolean on, boolean danger, Runnable action, Runnable minus, Runnable plus, String value, Slider slider, String[] options, int index, IntConsumer choose, String tooltip) {
		static Control header(String label) {
			return new Control(Kind.HEADER, label, "", false, false, null, null, null, null, null, null, 0, null, null);
		}

		static Control action(String icon, String label, Runnable action) {
			return new Control(Kind.ACTION, label, icon, false, false, action, null, null, null, null, null, 0, null, null);
		}

		static Control danger(String icon, String label, Runnable action) {
			return new Control(Kind.ACTION, label, icon, false, true, action, null, null, null, null, null, 0, null, null);
		}

		static Control choice(String label, boolean selected, Runnable action) {
			return new Control(Kind.ACTION, label, "", selected, false, action, null, null, selected ? "Active" : null, null, null, 0, null, null);
		}

		static Control toggle(String label, boolean on, Runnable action) {
			return new Control(Kind.TOGGLE, label, "", on, false, action, null, null, null, null, null, 0, null, null);
		}

		static Control stepper(String label, String value, Runnable minus, Runnable plus) {
			return new Control(Kind.STEPPER, label, "", false, false, null, minus, plus, value, null, null, 0, null, null);
		}

		static Control slider(String label, double min, double max, double step, DoubleSupplier get, DoubleConsumer set, DoubleFunction<String> format) {
			return new Control(Kind.SLIDER, label, "", false, false, null, null, null, null, new Slider(min, max, step, get, set, format), null, 0, null, null);
		}

		static Control segment(String label, String[] options, int index, IntConsumer choose) {
			return new Control(Kind.SEGMENT, label, "", false, false, null, null, null, null, null, options, index, choose, null);
		}

		/**
		 * Records are immutable, so adding a tooltip returns a copy with every other field kept.
		 */
		Control tip(String text) {
			return new Control(kind, label, icon, on, danger, action, minus, plus, value, slider, options, index, choose, text);
		}

		/**
		 * These heights must match what initControls builds: 13 px headers, 24 px sliders (the
		 * MixelSlider is created 24 tall) and 20 px buttons.
		 */
		int height() {
			return kind == Kind.HEADER ? 13 : kind == Kind.SLIDER ? 24 : 20;
		}
	}

	/**
	 * Range, step, getter, setter and value formatter handed straight to a MixelSlider.
	 */
	private record Slider(double min, double max, double step, DoubleSupplier get, DoubleConsumer set, DoubleFunction<String> format) {
	}

	/**
	 * Colors is laid out elsewhere, so its case adds nothing here.
	 */
	private List<Control> controls() {
		List<Control> c = new ArrayList<>();
		// shownPage(), not page: this must agree with the tab drawn as active.
		switch (shownPage()) {
		// The widget pages pass selected without a null check. shownPage() only returns them while
		// a widget is selected.
		case LAYOUT -> layoutPage(c, selected);
		case STYLE -> stylePage(c, selected);
		case CONTENT -> contentPage(c, selected);
		case ADD -> addPage(c);
		case PRESETS -> presetsPage(c);
		default -> {
		}
		}
		return c;
	}

	/**
	 * Every widget type as a one-click add row, followed by any hidden
	 * widgets that can be shown again.
	 */
	private void addPage(List<Control> c) {
		// One add row per HudWidgetType, in the enum's declaration order.
		c.add(Control.header("ADD WIDGET"));
		for (HudWidgetType type : HudWidgetType.values()) {
			c.add(Control.action("+", type.label(), () -> {
				HudWidget added = manager.add(type);
				// Above everything already placed — a freshly added widget
				// belongs in front, not behind whatever overlaps it.
				added.zIndex = manager.topLayer() + 1;
				select(added);
				page = Page.LAYOUT;
				pageOffset = 0;
				notice = type.label() + " added.";
				rebuildWidgets();
			}));
		}

		// Widgets that are hidden still belong to the manager, and this list is how they can be
		// brought back.
		List<HudWidget> hidden = manager.widgets().stream().filter(widget -> !widget.visible).toList();
		if (hidden.isEmpty()) {
			return;
		}

		c.add(Control.header("HIDDEN"));
		for (HudWidget widget : hidden) {
			// Showing a widget also selects it, and select() then moves the palette from Add to
			// Layout.
			c.add(Control.action("✓", "Show " + name(widget), () -> {
				widget.visible = true;
				manager.changed();
				select(widget);
				notice = name(widget) + " is visible again.";
				rebuildWidgets();
			}));
		}
	}

	/**
	 * Presets, saving and undoing the custom layout, resets for the selected
	 * widget and actions on the whole HUD.
	 */
	private void presetsPage(List<Control> c) {
		// The layout is read once per build. The rows' labels and enablement reflect the state at
		// that moment.
		HudLayout layout = manager.layout();

		c.add(Control.header("PRESETS"));
		// Captured when the rows are built. The rows are rebuilt after each action, so the
		// snapshot is refreshed each time.
		boolean unsaved = manager.unsavedEdits();
		for (String preset : HudLayout.PRESETS) {
			Runnable load = () -> {
				// Presets are applied at the current screen size, so positions fit this screen.
				manager.applyPreset(preset, width, height);
				this.selected = null;
				notice = preset + " loaded. Undo is available below.";
				rebuildWidgets();
			};
			// Loading a preset over unsaved edits asks for confirmation first.
			c.add(Control.choice(preset, preset.equals(layout.preset), () -> {
				// Only unsaved edits need a confirmation, and a clean layout loads a preset on the
				// first press.
				if (unsaved) {
					confirm(preset, "Replace your unsaved layout with " + preset, load);
				} else {
					load.run();
				}
			}).tip(preset + " preset, laid out for this screen size"));
		}
		if (manager.hasSavedCustom()) {
			Runnable load = () -> {
				manager.applyPreset("Custom", width, height);
				this.selected = null;
				notice = "Saved custom layout loaded.";
				rebuildWidgets();
			};
			// Custom is marked active only when it is the current preset and nothing has been
			// changed since.
			c.add(Control.choice("Custom", "Custom".equals(layout.preset) && !unsaved, () -> {
				if (unsaved) {
					confirm("Custom", "Replace your unsaved layout with the saved one", load);
				} else {
					load.run();
				}
			}).tip("Your saved custom layout"));
		}

		c.add(Control.action("↓", "Save as custom", () -> {
			Runnable save = () -> {
				manager.saveCustom();
				notice = "Custom layout saved.";
				rebuildWidgets();
			};
			// Confirmation is only asked for when an earlier saved custom layout would be
			// overwritten while edits are unsaved.
			if (manager.hasSavedCustom() && unsaved) {
				confirm("Save as custom", "Overwrite the saved custom layout", save);
			} else {
				save.run();
			}
		}).tip("Keeps the current layout as the Custom preset"));
		// Offered only while the layout holds an undo snapshot.
		if (layout.canUndo()) {
			c.add(Control.action("↺", "Undo last preset / reset", () -> {
				manager.undo();
				this.selected = null;
				notice = "Previous layout restored.";
				rebuildWidgets();
			}).tip("Swaps back to the layout before the last preset load or reset"));
		}

		// Captured so the reset rows keep acting on this widget even if the selection changes
		// before they are pressed.
		HudWidget w = selected;
		if (w != null) {
			c.add(Control.header("SELECTED · " + name(w).toUpperCase(Locale.ROOT)));
			c.add(Control.action("⌖", "Reset position", () -> resetPart(w, "position")));
			c.add(Control.action("⤡", "Reset size", () -> resetPart(w, "size")));
			c.add(Control.action("✿", "Reset appearance", () -> resetPart(w, "appearance")));
			// Of the four per-widget resets, only the full reset asks for confirmation. Its key
			// matches its row label so the row can relabel itself.
			c.add(Control.action("↻", "Reset widget", () -> confirm("Reset widget", "Reset every setting of " + name(w), () -> resetPart(w, "all"))));
		}

		c.add(Control.header("WHOLE HUD"));
		// The snapping flag is saved straight away through manager.save() rather than
		// manager.changed().
		c.add(Control.toggle("Snapping", layout.snapToEdges, () -> {
			layout.snapToEdges = !layout.snapToEdges;
			manager.save();
			rebuildWidgets();
		}).tip("Hold Shift while dragging to ignore snapping"));
		// Moves widgets that lie outside the current screen size back into view.
		c.add(Control.action("↺", "Bring off-screen widgets back", () -> {
			manager.resetOffscreen(width, height);
			notice = "Widgets moved into view.";
			rebuildWidgets();
		}));
		// Resets to the layout's base preset after a confirming second press, with the previous
		// layout kept for Undo.
		c.add(Control.danger("↻", "Reset entire HUD", () -> confirm("Reset entire HUD", "Reset the whole HUD to " + layout.basePreset, () -> {
			manager.applyPreset(layout.basePreset, width, height);
			this.selected = null;
			notice = "HUD reset to " + layout.basePreset + ". Undo is available.";
			rebuildWidgets();
		})).tip("Loads the " + layout.basePreset + " preset; your current layout can be restored with Undo"));
	}

	/**
	 * maxX and maxY are the furthest top-left positions that keep the whole rendered widget on
	 * screen. They never go below 0.
	 */
	private void layoutPage(List<Control> c, HudWidget w) {
		int maxX = Math.max(0, this.width - w.renderedWidth());
		int maxY = Math.max(0, this.height - w.renderedHeight());

		c.add(Control.header("POSITION"));
		// A range of at least 0..1 keeps the slider usable when the widget is as wide as the
		// screen. The move is done without snapping.
		c.add(Control.slider("X", 0, Math.max(1, maxX), 1, () -> w.screenX(this.width), v -> w.moveTo((int) Math.round(v), w.screenY(this.height), this.width, this.height, false), v -> ((int) Math.round(v)) + " px"));
		c.add(Control.slider("Y", 0, Math.max(1, maxY), 1, () -> w.screenY(this.height), v -> w.moveTo(w.screenX(this.width), (int) Math.round(v), this.width, this.height, false), v -> ((int) Math.round(v)) + " px"));

		c.add(Control.header("SIZE"));
		// The limits are in HUD pixels before scale. For example a 480-wide screen at scale 2
		// allows 240, capped at 600, and always at least one more than the minimum.
		int maxW = Math.max(w.minWidth() + 1, Math.min(HudWidget.MAX_WIDTH, (int) (this.width / w.scale)));
		int maxH = Math.max(w.minHeight() + 1, Math.min(HudWidget.MAX_HEIGHT, (int) (this.height / w.scale)));

		// resizeKeeping is given the current screen position without anchoring the right or bottom
		// edge, so the top-left corner stays where it is.
		c.add(Control.slider("Width", w.minWidth(), maxW, 1, () -> w.width, v -> w.resizeKeeping((int) Math.round(v), w.height, w.screenX(this.width), w.screenY(this.height), false, false, this.width, this.height), v -> ((int) Math.round(v)) + " px"));
		c.add(Control.slider("Height", w.minHeight(), maxH, 1, () -> w.height, v -> w.resizeKeeping(w.width, (int) Math.round(v), w.screenX(this.width), w.screenY(this.height), false, false, this.width, this.height), v -> ((int) Math.round(v)) + " px"));
		// Records the screen position before changing scale and moves back to it afterwards, so
		// the top-left corner stays put as the rendered size changes.
		c.add(Control.slider("Scale", HudWidget.MIN_SCALE, HudWidget.MAX_SCALE, 0.05, () -> w.scale, v -> {
			int px = w.screenX(this.width);
			int py = w.screenY(this.height);
			w.scale = v;
			w.moveTo(px, py, this.width, this.height, false);
		}, v -> String.format(Locale.ROOT, "%.0f%%", v * 100)));

		c.add(Control.header("ARRANGE"));
		c.add(Control.toggle("Visible", w.visible, () -> this.changed(() -> w.visible = !w.visible)));
		c.add(Control.toggle("Locked", w.locked, () -> this.changed(() -> w.locked = !w.locked)).tip("Locked widgets cannot be dragged or resized"));
		// Layers step by one with no bound, and changed() runs validate() after each step.
		c.add(Control.stepper("Layer", Integer.toString(w.zIndex), () -> w.zIndex--, () -> w.zIndex++));
		// One above the current topmost layer, so the widget draws over everything.
		c.add(Control.action("⇈", "Bring to front", () -> this.changed(() -> w.zIndex = manager.topLayer() + 1)));
		c.add(Control.action("⇊", "Send to back", () -> this.changed(() -> w.zIndex = manager.bottomLayer() - 1)));
		c.add(Control.action("▣", "Duplicate", () -> duplicate(w)));
		// The remove row appears only for widgets the manager agrees to remove, and it needs a
		// confirming second press.
		if (manager.removable(w)) {
			c.add(Control.danger("×", "Remove widget", () -> confirm("Remove widget", "Remove " + name(w), () -> this.remove(w))));
		}
	}

	/**
	 * Chat widgets relabel the text opacity as message opacity. The rest of the page is shared by
	 * every type.
	 */
	private void stylePage(List<Control> c, HudWidget w) {
		boolean chat = w.type.chat();
		c.add(Control.header("WIDGET"));
		c.add(Control.slider("Opacity", 0.0, 1.0, 0.05, () -> w.opacity, v -> w.opacity = v, HudEditorScreen::percent));

		c.add(Control.header("SURFACE"));
		c.add(Control.toggle("Background", w.background, () -> this.changed(() -> w.background = !w.background)));
		// Background sub-options exist only while the background is on. The toggle rebuilds the
		// page, so they appear or disappear at once.
		if (w.background) {
			c.add(Control.slider("Background opacity", 0.0, 1.0, 0.05, () -> w.backgroundOpacity, v -> w.backgroundOpacity = v, HudEditorScreen::percent));
			// Whole values print without decimals: 3.0 gives "3 px" and 3.5 gives "3.5 px".
			c.add(Control.slider("Corner radius", 0.0, 16.0, 0.5, () -> w.cornerRadius, v -> w.cornerRadius = v, v -> String.format(Locale.ROOT, v % 1.0 == 0 ? "%.0f px" : "%.1f px", v)));
			c.add(Control.toggle("Drop shadow", w.surfaceShadow, () -> this.changed(() -> w.surfaceShadow = !w.surfaceShadow)));
			c.add(Control.toggle("Accent strip", w.showAccent, () -> this.changed(() -> w.showAccent = !w.showAccent)));
			if (w.showAccent) {
				// The segment index is used directly as an AccentSide ordinal, so the L, R, T, B
				// labels are read in the enum's declaration order.
				c.add(Control.segment("Accent side", new String[] { "L", "R", "T", "B" }, w.accentSide.ordinal(), i -> w.accentSide = HudWidget.AccentSide.values()[i]));
			}
		}

		c.add(Control.toggle("Border", w.border, () -> this.changed(() -> w.border = !w.border)));
		if (w.border) {
			c.add(Control.slider("Border opacity", 0.0, 1.0, 0.05, () -> w.borderOpacity, v -> w.borderOpacity = v, HudEditorScreen::percent));
		}

		c.add(Control.header("TEXT"));
		c.add(Control.slider(chat ? "Message opacity" : "Text opacity", 0.0, 1.0, 0.05, () -> w.textOpacity, v -> w.textOpacity = v, HudEditorScreen::percent));
		c.add(Control.toggle("Text shadow", w.shadow, () -> this.changed(() -> w.shadow = !w.shadow)));
		// As with the accent side, the chosen index is taken as an Align ordinal.
		c.add(Control.segment("Align", new String[] { "Left", "Mid", "Right" }, w.align.ordinal(), i -> w.align = HudWidget.Align.values()[i]));
		// Vertical alignment is offered only for info types and the market-deal widget.
		if (w.type.info() || w.type == HudWidgetType.MARKET_DEAL) {
			c.add(Control.segment("Vertical", new String[] { "Top", "Mid", "Bot" }, w.verticalAlign.ordinal(), i -> w.verticalAlign = HudWidget.VAlign.values()[i]));
		}
		// Slider values are rounded to whole pixels before they are stored.
		c.add(Control.slider("Padding", 0, 20, 1, () -> w.padding, v -> w.padding = (int) Math.round(v), v -> ((int) Math.round(v)) + " px"));
	}

	private void contentPage(List<Control> c, HudWidget w) {
		// Chat widgets get their own message and text settings and return before the generic
		// content rows.
		if (w.type.chat()) {
			c.add(Control.header("MESSAGES"));
			c.add(Control.slider("Max messages", 1, 30, 1, () -> w.messageLimit, v -> w.messageLimit = (int) Math.round(v), v -> Integer.toString((int) Math.round(v))));
			// Steps of 5 seconds. A value of 0 is shown as "never".
			c.add(Control.slider("Fade after", 0, 120, 5, () -> w.fadeSeconds, v -> w.fadeSeconds = (int) Math.round(v), v -> Math.round(v) == 0 ? "never" : Math.round(v) + "s"));

			c.add(Control.header("TEXT"));
			c.add(Control.slider("Text scale", 0.5, 2.0, 0.05, () -> w.textScale, v -> w.textScale = v, HudEditorScreen::percent));
			c.add(Control.slider("Line spacing", 0, 8, 1, () -> w.lineSpacing, v -> w.lineSpacing = (int) Math.round(v), v -> ((int) Math.round(v)) + " px"));
			c.add(Control.toggle("Scrollbar", w.showScrollbar, () -> this.changed(() -> w.showScrollbar = !w.showScrollbar)).tip("Shows how many older messages are hidden above"));
			return;
		}

		c.add(Control.header("CONTENT"));
		// Scoreboard, market deal and every other type get different content rows.
		switch (w.type) {
		case SCOREBOARD -> c.add(Control.toggle("Show title", w.showLabel, () -> this.changed(() -> w.showLabel = !w.showLabel)));
		case MARKET_DEAL -> {
			c.add(Control.toggle("Show title", w.showLabel, () -> this.changed(() -> w.showLabel = !w.showLabel)));
			c.add(Control.toggle("Compact layout", w.compact, () -> toggleCompact(w)).tip("One row: item, profit and discount"));
			// The detail level is stored as the raw segment index, 0 to 2.
			c.add(Control.segment("Details", new String[] { "Name", "Profit", "Full" }, w.detailLevel, i -> w.detailLevel = i));
		}
		default -> {
			c.add(Control.toggle("Show label", w.showLabel, () -> this.changed(() -> w.showLabel = !w.showLabel)));
			c.add(Control.toggle("Compact layout", w.compact, () -> toggleCompact(w)).tip("Label and value on one line"));
		}
		}
	}

	/**
	 * Flips compactness and resizes the widget in place: compact takes its
	 * minimum height, otherwise at least its default height.
	 */
	private void toggleCompact(HudWidget w) {
		// The screen position is captured before the flag changes, and resizeKeeping keeps the
		// widget at that spot after its height changes.
		changed(() -> {
			int px = w.screenX(this.width);
			int py = w.screenY(this.height);
			w.compact = !w.compact;
			// Compact shrinks to the minimum height. Expanding uses the type's default height, but
			// never less than the minimum.
			int target = w.compact ? w.minHeight() : Math.max(w.minHeight(), manager.defaultsFor(w, this.width, this.height).height);
			w.resizeKeeping(w.width, target, px, py, false, false, this.width, this.height);
		});
	}

	/**
	 * For example 0.35 gives "35%" and 1.0 gives "100%".
	 */
	private static String percent(double v) {
		return Math.round(v * 100) + "%";
	}

	/**
	 * Only reached while a widget is selected, because the Colors tab is only shown with a
	 * selection.
	 */
	private void initColorEditor(int x, int w) {
		HudWidget widget = selected;
		int top = controlsTop();
		// One chip per colour slot.
		HudWidget.ColorSlot[] slots = HudWidget.ColorSlot.values();
		// The slot switches cover five slots, so with w = 214 each chip gets 194 / 5 = 38 px, less
		// a 3 px gap.
		int chipW = (w - 20) / slots.length;
		for (int i = 0; i < slots.length; i++) {
			HudWidget.ColorSlot slot = slots[i];
			addRenderableWidget(MixelButton.styled(Component.literal(slotName(slot)), b -> {
				colorSlot = slot;
				rebuildWidgets();
			}).tooltip(slotName(slot) + (widget.custom(slot) ? " · custom" : " · global theme")).accent(MixelTheme.GOLD).selected(colorSlot == slot).content((g, bx, by, bw, bh, hover, active) -> {
				float cx = bx + bw / 2f;
				float cy = by + 11;
				// Slot colours are 24-bit RGB, so full alpha is added before drawing.
				int rgb = 0xFF000000 | resolved(widget, slot);
				UiShapes.circle(g, cx, cy, 6.5f + hover * 0.5f, rgb);
				UiShapes.ring(g, cx, cy, 6.5f + hover * 0.5f, MixelTheme.BORDER_STRONG, 0);
				// A gold dot marks a slot with its own colour.
				if (widget.custom(slot)) {
					UiShapes.circle(g, cx + 6f, cy - 5f, 2f, MixelTheme.GOLD);
				}
				String label = slotShort(slot);
				UiRenderer.small(g, font, label, Math.round(cx - UiRenderer.smallWidth(font, label) / 2f), by + 21, colorSlot == slot ? MixelTheme.TEXT : MixelTheme.MUTED);
			}).bounds(x + 10 + i * chipW, top, chipW - 3, 30).build());
		}

		// These offsets must line up with renderColorPage: the toggle at top + 48 and the hex row
		// at top + 74, where the swatch and field frame are drawn.
		int y = top + 48;
		// Toggling flips the custom flag for the current slot. The switch shows "on" when the slot
		// follows the theme.
		addRenderableWidget(MixelButton.styled(Component.literal("Use global theme"), b -> this.changed(() -> widget.setCustom(colorSlot, !widget.custom(colorSlot)))).toggle(!widget.custom(colorSlot)).icon("").accent(MixelTheme.GOLD).tooltip("On: follows Settings › Appearance › Menu colors. Off: uses this widget's own colour.").bounds(x + 10, y, w - 20, 20).build());

		y += 26;
		// Placed inside the field frame that renderColorPage draws at x + 34, just right of the
		// "#" it prints.
		colorHex = new EditBox(font, x + 46, y + 6, w - 116, 10, Component.literal("Hex colour"));
		colorHex.setBordered(false);
		// Seven characters leave room for six hex digits plus a typed leading '#'.
		colorHex.setMaxLength(7);
		// Prefilled with the colour the slot currently draws with, as six upper-case hex digits.
		colorHex.setValue(String.format("%06X", resolved(widget, colorSlot)));
		this.addRenderableWidget(colorHex);
		addRenderableWidget(MixelButton.styled(Component.literal("Apply"), b -> {
			try {
				// A leading '#' and surrounding spaces are stripped before parsing. Anything that
				// is not hex leaves the colour unchanged and shows a hint.
				setColor(Integer.parseInt(colorHex.getValue().replace("#", "").trim(), 16));
			} catch (NumberFormatException ignored) {
				notice = "Enter a six-digit hex colour.";
			}
		}).primary().accent(MixelTheme.GOLD).icon("").bounds(x + w - 60, y, 50, 20).build());
		y += 38;

		// With w = 214, (194 - 8 × 3) / 9 = 18, so each swatch is 18 px with 3 px gaps.
		int size = Math.min(18, (w - 20 - (SWATCHES.length - 1) * 3) / SWATCHES.length);
		for (int i = 0; i < SWATCHES.length; i++) {
			int rgb = SWATCHES[i];
			addRenderableWidget(MixelButton.styled(Component.literal(String.format("Use #%06X", rgb)), b -> setColor(rgb)).tooltip(String.format("#%06X", rgb)).content((g, bx, by, bw, bh, hover, active) -> {
				// The disc grows by the hover amount, and its colour also gets full alpha.
				UiShapes.circle(g, bx + bw / 2f, by + bh / 2f, bw / 2f - 2 + hover, 0xFF000000 | rgb);
				UiShapes.ring(g, bx + bw / 2f, by + bh / 2f, bw / 2f - 2 + hover, MixelTheme.BORDER_STRONG, 0);
			}).bounds(x + 10 + i * (size + 3), y, size, size).build());
		}
	}

	// Full name of a colour slot, for tooltips, headings and notices.
	private static String slotName(HudWidget.ColorSlot slot) {
		// Exhaustive over the enum, so a new ColorSlot fails to compile until it is named here and
		// in the other slot switches.
		return switch (slot) {
		case ACCENT -> "Accent";
		case BACKGROUND -> "Background";
		case TEXT -> "Primary text";
		case SECONDARY -> "Secondary text";
		case BORDER -> "Border";
		};
	}

	// Short caption shown under each slot chip.
	private static String slotShort(HudWidget.ColorSlot slot) {
		return switch (slot) {
		case ACCENT -> "Accent";
		case BACKGROUND -> "Surface";
		case TEXT -> "Text";
		case SECONDARY -> "Muted";
		case BORDER -> "Border";
		};
	}

	/** What each slot falls back to, reached when the global theme is followed. */
	private static int themeColor(HudWidget.ColorSlot slot) {
		// The mask strips alpha so theme fallbacks compare and print like stored widget colours.
		// Callers add alpha back when drawing.
		return switch (slot) {
		case ACCENT -> MixelTheme.CYAN;
		case BACKGROUND -> MixelTheme.PANEL;
		case TEXT -> MixelTheme.TEXT;
		case SECONDARY -> MixelTheme.MUTED;
		case BORDER -> MixelTheme.mix(MixelTheme.PANEL, MixelTheme.TEXT, 0.28);
		} & 0xFFFFFF;
	}

	/** The colour a slot actually draws with: its own when custom, the theme otherwise. */
	private static int resolved(HudWidget widget, HudWidget.ColorSlot slot) {
		// The widget returns its own colour for a custom slot and the fallback otherwise.
		return widget.color(slot, themeColor(slot));
	}

	private void setColor(int rgb) {
		// Guarded because the hex field's Enter key can reach here after the selection has gone.
		HudWidget widget = selected;
		if (widget == null) {
			return;
		}
		changed(() -> widget.setColor(colorSlot, rgb));
		// Masked to 24 bits so the notice always shows six hex digits.
		notice = slotName(colorSlot) + " set to #" + String.format("%06X", rgb & 0xFFFFFF) + ".";
	}

	private static String name(HudWidget widget) {
		// Built-in widgets and widgets without an id get no suffix. Otherwise the suffix is the
		// text after the id's last underscore.
		String suffix = HudLayout.builtIn(widget) || widget.id == null ? "" : widget.id.substring(widget.id.lastIndexOf('_') + 1);
		// Only an all-digit suffix is shown: an id ending in "_2" appends " 2", while a
		// non-numeric or empty suffix appends nothing.
		return widget.type.label() + (suffix.isEmpty() || !suffix.chars().allMatch(Character::isDigit) ? "" : " " + suffix);
	}

	private void duplicate(HudWidget widget) {
		// The manager places the copy for the current screen size. The copy becomes the selection.
		HudWidget copy = manager.duplicate(widget, this.width, this.height);
		select(copy);
		notice = name(widget) + " duplicated.";
		rebuildWidgets();
	}

	/**
	 * Does nothing for widgets the manager refuses to remove.
	 */
	private void remove(HudWidget widget) {
		if (!manager.removable(widget)) {
			return;
		}
		// The undo snapshot is taken before removal, which is what lets "Undo in Presets" bring
		// the widget back.
		manager.layout().rememberForUndo();
		if (manager.remove(widget)) {
			notice = name(widget) + " deleted. Undo in Presets.";
			if (selected == widget) {
				selected = null;
			}
		}
		rebuildWidgets();
	}

	/** Hides or shows a widget; everything else about it is kept. */
	private void setHidden(HudWidget widget, boolean hidden) {
		// Only the visible flag changes, so layer, size and style survive a hide.
		widget.visible = !hidden;
		manager.changed();
		notice = hidden ? name(widget) + " hidden. Show it again from the Add tab or right-click." : name(widget) + " is visible.";
		rebuildWidgets();
	}

	/**
	 * Resets one aspect of {@code widget}, recording an undo first.
	 *
	 * Resetting the size keeps the widget's current screen position.
	 */
	private void resetPart(HudWidget widget, String part) {
		HudWidget defaults = manager.defaultsFor(widget, this.width, this.height);
		// The snapshot is taken before any change, so Undo restores the widget as it was.
		manager.layout().rememberForUndo();
		switch (part) {
		case "position" -> widget.resetPosition(defaults);
		// The reset size is applied around the old top-left corner instead of the default
		// position.
		case "size" -> {
			int px = widget.screenX(this.width);
			int py = widget.screenY(this.height);
			widget.resetSize(defaults);
			widget.moveTo(px, py, this.width, this.height, false);
		}
		case "appearance" -> widget.resetAppearance(defaults);
		default -> widget.resetAll(defaults);
		}
		manager.changed();
		notice = name(widget) + ": " + (part.equals("all") ? "all settings" : part) + " reset. Undo in Presets.";
		rebuildWidgets();
	}

	/** Selects {@code widget} and opens the palette on {@code target}, clear of it. */
	private void customize(HudWidget widget, Page target) {
		select(widget);
		page = target;
		pageOffset = 0;
		if (!paletteOpen) {
			paletteOpen = true;
		}
		// If the palette would cover the widget, move it to the roomier side.
		int wx = widget.screenX(this.width);
		int wy = widget.screenY(this.height);
		// A standard rectangle-intersection test between the palette and the widget's rendered
		// bounds.
		boolean overlaps = paletteX < wx + widget.renderedWidth() && paletteX + paletteW() > wx && paletteY < wy + widget.renderedHeight() && paletteY + paletteH() > wy;
		if (overlaps) {
			int leftSpace = wx;
			int rightSpace = this.width - wx - widget.renderedWidth();
			// The palette moves 8 px in from the side with more free space. A tie goes to the
			// right.
			paletteX = rightSpace >= leftSpace ? this.width - paletteW() - 8 : 8;
		}
		rebuildWidgets();
	}

	/**
	 * Steps through manager.widgets() in list order and wraps at both ends.
	 */
	private void selectStep(int direction) {
		List<HudWidget> list = manager.widgets();
		if (list.isEmpty()) {
			selected = null;
			return;
		}
		// With nothing selected, forward starts from -1 to land on the first widget and backward
		// starts from 0 to wrap to the last. For example three widgets and -1 give floorMod(-1, 3)
		// = 2.
		int index = selected == null ? direction > 0 ? -1 : 0 : list.indexOf(selected);
		select(list.get(Math.floorMod(index + direction, list.size())));
	}

	// ---------------------------------------------------------------------
	// Context menu
	// ---------------------------------------------------------------------

	/** One row of the context menu. A null label is a divider. */
	private record MenuItem(String icon, String label, Runnable action, boolean danger, boolean enabled) {
		/**
		 * Dividers have no action and are never enabled, so activateMenu and moveMenuFocus skip
		 * them.
		 */
		static MenuItem divider() {
			return new MenuItem(null, null, null, false, false);
		}

		boolean separator() {
			return label == null;
		}

		/**
		 * Dividers take 7 px and rows take 17 px, and openMenu, menuRowAt and renderMenu all sum
		 * these same heights.
		 */
		int height() {
			return separator() ? 7 : 17;
		}
	}

	/** Opens the options menu for a widget at the point. */
	private void openWidgetMenu(HudWidget widget, double mx, double my) {
		List<MenuItem> items = new ArrayList<>();
		items.add(new MenuItem("✿", "Customize", () -> customize(widget, Page.STYLE), false, true));
		items.add(new MenuItem("⤡", "Resize", () -> enterResizeMode(widget), false, !widget.locked));
		items.add(new MenuItem("▣", "Duplicate", () -> duplicate(widget), false, true));
		items.add(MenuItem.divider());
		items.add(new MenuItem("⇈", "Bring to Front", () -> {
			widget.zIndex = manager.topLayer() + 1;
			manager.changed();
			notice = name(widget) + " is on top.";
		}, false, widget.zIndex <= manager.topLayer() && manager.widgets().stream().anyMatch(other -> other != widget && other.zIndex >= widget.zIndex)));
		items.add(new MenuItem("⇊", "Send to Back", () -> {
			widget.zIndex = manager.bottomLayer() - 1;
			manager.changed();
			notice = name(widget) + " is at the back.";
		}, false, manager.widgets().stream().anyMatch(other -> other != widget && other.zIndex <= widget.zIndex)));
		items.add(MenuItem.divider());
		items.add(new MenuItem("⌖", "Reset Position", () -> resetPart(widget, "position"), false, true));
		items.add(new MenuItem("⤡", "Reset Size", () -> resetPart(widget, "size"), false, true));
		// Menu resets run at once, without the confirm() step the palette uses. resetPart still
		// records an undo first.
		items.add(new MenuItem("↻", "Reset Widget", () -> resetPart(widget, "all"), false, true));
		items.add(MenuItem.divider());
		items.add(new MenuItem("⚿", widget.locked ? "Unlock" : "Lock", () -> {
			widget.locked = !widget.locked;
			manager.changed();
			notice = name(widget) + (widget.locked ? " locked." : " unlocked.");
		}, false, true));
		items.add(new MenuItem(widget.visible ? "⊘" : "✓", widget.visible ? "Hide" : "Show", () -> setHidden(widget, widget.visible), false, true));
		if (manager.removable(widget)) {
			// Deleting from the menu also runs at once. remove() takes an undo snapshot, so
			// Presets can restore the widget.
			items.add(new MenuItem("×", "Delete", () -> this.remove(widget), true, true));
		}
		openMenu(name(widget).toUpperCase(Locale.ROOT), widget, items, mx, my);
	}

	/**
	 * Menu for empty canvas space. It is not tied to any widget, so menuTarget stays null.
	 */
	private void openCanvasMenu(double mx, double my) {
		List<MenuItem> items = new ArrayList<>();
		items.add(new MenuItem("+", "Add widget", () -> {
			select(null);
			page = Page.ADD;
			pageOffset = 0;
			paletteOpen = true;
			rebuildWidgets();
		}, false, true));
		items.add(new MenuItem("▦", "Presets", () -> {
			page = Page.PRESETS;
			pageOffset = 0;
			paletteOpen = true;
			rebuildWidgets();
		}, false, true));
		items.add(new MenuItem("↺", "Undo last reset", () -> {
			manager.undo();
			this.selected = null;
			notice = "Previous layout restored.";
			rebuildWidgets();
		}, false, manager.layout().canUndo()));
		items.add(MenuItem.divider());
		// Captured when the menu opens. The entry's label and its action both use this snapshot.
		boolean snap = manager.layout().snapToEdges;
		items.add(new MenuItem("⌖", snap ? "Turn snapping off" : "Turn snapping on", () -> {
			manager.layout().snapToEdges = !snap;
			manager.save();
			notice = "Snapping " + (snap ? "off." : "on.");
			rebuildWidgets();
		}, false, true));
		// Routes through onClose, so the layout is saved before leaving.
		items.add(new MenuItem("✓", "Save & close", this::onClose, false, true));
		openMenu("HUD", null, items, mx, my);
	}

	/**
	 * Replaces any open menu and clears keyboard focus. The fade-in timer restarts from now.
	 */
	private void openMenu(String title, HudWidget target, List<MenuItem> items, double mx, double my) {
		this.menu = items;
		this.menuTitle = title;
		this.menuTarget = target;
		this.menuFocus = -1;
		this.menuOpenedAt = System.currentTimeMillis();

		int labelW = 0;
		for (MenuItem item : items) {
			if (!item.separator()) {
				labelW = Math.max(labelW, font.width(item.label()));
			}
		}
		// At least 120 px wide. The extra 44 px leaves room for the icon column and padding around
		// the widest label.
		this.menuW = Math.max(120, labelW + 44);
		// 23 px for the title and padding plus the sum of row heights. For example the widget menu
		// without Delete is 23 + 10 × 17 + 3 × 7 = 214.
		this.menuH = 23 + items.stream().mapToInt(MenuItem::height).sum();

		// Open at the point, but never off screen.
		int x = (int) mx + 2;
		int y = (int) my + 2;
		if (x + menuW > this.width - 2) {
			x = (int) mx - menuW - 2;
		}
		if (y + menuH > this.height - 2) {
			y = (int) my - menuH - 2;
		}
		// The Math.max guard keeps the clamp valid when the menu is larger than the screen.
		this.menuX = Math.clamp(x, 2, Math.max(2, this.width - menuW - 2));
		this.menuY = Math.clamp(y, 2, Math.max(2, this.height - menuH - 2));
	}

	/**
	 * Only the list, target and focus are cleared. The geometry is left as is, because every
	 * reader checks menu for null first.
	 */
	private void closeMenu() {
		this.menu = null;
		this.menuTarget = null;
		this.menuFocus = -1;
	}

	/** Row index under the point, or -1 over padding, dividers and the header. */
	private int menuRowAt(double mx, double my) {
		if (menu == null || !UiRenderer.inside(mx, my, menuX, menuY, menuW, menuH)) {
			return -1;
		}
		// Rows start 19 px below the top, after the 15 px title and 4 px of padding. renderMenu
		// uses the same offset.
		int cursor = menuY + 15 + 4;
		for (int i = 0; i < menu.size(); i++) {
			int h = menu.get(i).height();
			if (my >= cursor && my < cursor + h) {
				return menu.get(i).separator() ? -1 : i;
			}
			cursor += h;
		}
		return -1;
	}

	/**
	 * Ignores indices out of range, such as -1 from a padding or header hit, as well as dividers
	 * and disabled rows.
	 */
	private void activateMenu(int index) {
		if (menu == null || index < 0 || index >= menu.size()) {
			return;
		}
		MenuItem item = menu.get(index);
		if (item.separator() || !item.enabled()) {
			return;
		}
		// Close before acting: several entries rebuild the screen.
		closeMenu();
		item.action().run();
	}

	/** Selects a widget and enters resize mode on its Layout page. */
	private void enterResizeMode(HudWidget widget) {
		select(widget);
		this.resizeMode = true;
		this.page = Page.LAYOUT;
		this.pageOffset = 0;
		notice = "Resize: drag any handle, or use the arrow keys (Shift = 1 px). Enter finishes.";
		rebuildWidgets();
	}

	/** The widget under the point, topmost first; ties by list order. */
	private HudWidget widgetAt(double mx, double my) {
		// The reversed comparator puts the highest zIndex first, and findFirst returns the topmost
		// widget under the point.
		return manager.widgets().stream()
				.sorted(Comparator.<HudWidget>comparingInt(widget -> widget.zIndex).reversed())
				.filter(widget -> UiRenderer.inside(mx, my, widget.screenX(this.width), widget.screenY(this.height), widget.renderedWidth(), widget.renderedHeight()))
				.findFirst()
				.orElse(null);
	}

	/** The handle under the point on the selected widget, when resizing is allowed. */
	private Handle handleAt(double mx, double my) {
		// Locked widgets and an empty selection offer no handles, which blocks both resize drags
		// and resize cursors.
		if (selected == null || selected.locked) {
			return null;
		}
		// The handle box is 2 px larger on every side than the rendered widget, matching the drawn
		// selection outline.
		int x = selected.screenX(this.width) - 2;
		int y = selected.screenY(this.height) - 2;
		int w = selected.renderedWidth() + 4;
		int h = selected.renderedHeight() + 4;
		for (Handle handle : Handle.values()) {
			if (handle.corner()) {
				double hx = handle.dx < 0 ? x : x + w;
				double hy = handle.dy < 0 ? y : y + h;
				// Corners react within a 5 px square around each corner point, which is checked
				// before the edges.
				if (Math.abs(mx - hx) <= 5 && Math.abs(my - hy) <= 5) {
					return handle;
				}
			}
		}
		// Edges: only along the middle, so corners keep priority.
		boolean withinX = mx > x + 4 && mx < x + w - 4;
		boolean withinY = my > y + 4 && my < y + h - 4;
		if (withinX && Math.abs(my - y) <= 4) {
			return Handle.N;
		}
		if (withinX && Math.abs(my - (y + h)) <= 4) {
			return Handle.S;
		}
		if (withinY && Math.abs(mx - x) <= 4) {
			return Handle.W;
		}
		if (withinY && Math.abs(mx - (x + w)) <= 4) {
			return Handle.E;
		}
		return null;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x();
		double my = event.y();

		// An open menu takes clicks first.
		if (menu != null) {
			if (UiRenderer.inside(mx, my, menuX, menuY, menuW, menuH)) {
				if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
					activateMenu(menuRowAt(mx, my));
				}
				// The menu owns its rectangle: a press under it must never act
				// on whatever canvas element happens to be beneath.
				return true;
			}
			// An outside click only dismisses the menu; a right-click goes on
			// to open a new menu where it landed.
			closeMenu();
			if (event.button() != GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
				return true;
			}
		}

		// Right-click outside the palette opens the widget's menu, or the
		// canvas menu over empty space.
		if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && !overPalette(mx, my)) {
			// A right-click on a handle belongs to the selected widget, even though the handle
			// lies outside its bounds.
			HudWidget hit = handleAt(mx, my) != null ? selected : widgetAt(mx, my);
			if (hit != null) {
				select(hit);
				// Selecting and rebuilding first lets the palette show the widget before its menu
				// opens. init() does not touch the menu fields.
				rebuildWidgets();
				openWidgetMenu(hit, mx, my);
			} else {
				openCanvasMenu(mx, my);
			}
			return true;
		}

		// Palette buttons, sliders and the hex field get the press before any canvas handling.
		if (super.mouseClicked(event, doubleClick)) {
			return true;
		}

		// The top 34 px of the open palette, above the tabs, is its drag strip.
		if (paletteOpen && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && UiRenderer.inside(mx, my, paletteX, paletteY, paletteW(), 34)) {
			drag = Drag.PALETTE;
			pointerX = mx;
			pointerY = my;
			startX = paletteX;
			startY = paletteY;
			return true;
		}

		// The collapsed palette button takes left clicks, so it is dragged
		// with the right button.
		if (!paletteOpen && event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && UiRenderer.inside(mx, my, paletteX, paletteY, MENU_W, 20)) {
			drag = Drag.PALETTE;
			pointerX = mx;
			pointerY = my;
			startX = paletteX;
			startY = paletteY;
			return true;
		}

		// Apart from the handled right-clicks, only the left button acts on the canvas.
		if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			return false;
		}

		// Presses on the palette's empty areas are swallowed, so they never select or drag widgets
		// beneath it.
		if (overPalette(mx, my)) {
			return true;
		}

		// Handles reach outside the widget's bounds, so they are tested first.
		Handle handle = handleAt(mx, my);
		if (handle != null) {
			beginDrag(selected, mx, my);
			drag = Drag.RESIZE;
			resizeHandle = handle;
			return true;
		}

		HudWidget hit = widgetAt(mx, my);
		// Clicking anything other than the selection ends resize mode.
		if (resizeMode && hit != selected) {
			resizeMode = false;
			notice = "Resize finished.";
		}

		// A press on empty space selects null, which deselects.
		select(hit);
		rebuildWidgets();
		if (hit == null) {
			return true;
		}
		// A locked widget is selected but not dragged.
		if (hit.locked) {
			notice = "Unlock this widget to move it.";
			return true;
		}
		beginDrag(hit, mx, my);
		drag = Drag.MOVE;
		return true;
	}

	/**
	 * Records the pointer and the widget's screen position and rendered size. Both MOVE and RESIZE
	 * read these as fixed start values.
	 */
	private void beginDrag(HudWidget widget, double mx, double my) {
		pointerX = mx;
		pointerY = my;
		startX = widget.screenX(this.width);
		startY = widget.screenY(this.height);
		startW = widget.renderedWidth();
		startH = widget.renderedHeight();
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (drag == Drag.PALETTE) {
			// The palette position comes from the start position plus the total pointer offset,
			// clamped on screen. Rebuilding moves its buttons along with it.
			paletteX = Math.clamp(startX + (int) Math.round(event.x() - pointerX), 0, Math.max(0, this.width - paletteW()));
			paletteY = Math.clamp(startY + (int) Math.round(event.y() - pointerY), 0, Math.max(0, this.height - (paletteOpen ? paletteH() : 20)));
			rebuildWidgets();
			return true;
		}
		// With no canvas drag running, the event goes to the screen's children, such as a slider
		// being dragged.
		if (drag == Drag.NONE || selected == null) {
			return super.mouseDragged(event, dx, dy);
		}

		// Shift turns snapping off for both moves and resizes.
		boolean free = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
		boolean snap = manager.layout().snapToEdges && !free;
		// Shift also slows the drag to quarter speed for fine positioning.
		double factor = free ? 0.25 : 1.0;
		// For example a 20 px pointer move with Shift held moves the widget 5 px.
		int moveX = (int) Math.round((event.x() - pointerX) * factor);
		int moveY = (int) Math.round((event.y() - pointerY) * factor);

		// Guides are cleared first. Only the snap helpers called below set them again during this
		// event.
		guideX = null;
		guideY = null;
		if (drag == Drag.MOVE) {
			int px = startX + moveX;
			int py = startY + moveY;
			if (snap) {
				// The widget's start, centre or end, whichever lands nearest
				// a target on each axis.
				px = snapAxis(px, selected.renderedWidth(), targets(true), true);
				py = snapAxis(py, selected.renderedHeight(), targets(false), false);
			}
			// moveTo also receives the snap flag, so it can clamp the widget differently when
			// snapping.
			selected.moveTo(px, py, this.width, this.height, snap);
			// A guide that no edge now touches is a lie; drop it.
			if (guideX != null && !touches(selected.screenX(this.width), selected.renderedWidth(), guideX)) {
				guideX = null;
			}
			if (guideY != null && !touches(selected.screenY(this.height), selected.renderedHeight(), guideY)) {
				guideY = null;
			}
		} else {
			resize(moveX, moveY, snap);
		}
		return true;
	}

	/** Whether a snap guide still lies on {@code start}, its end or its middle. */
	private static boolean touches(int start, int size, int guide) {
		return guide == start || guide == start + size || guide == start + size / 2;
	}

	/** Grows along the handle's axes only; the opposite edge stays anchored at its starting pixel. */
	private void resize(int moveX, int moveY, boolean snap) {
		HudWidget w = selected;
		Handle h = resizeHandle;
		// The two edges this handle controls, chosen explicitly: the
		// opposite edge is the anchor and snapping must only ever see the
		// edge that is actually moving.
		int left = startX;
		int top = startY;
		int right = startX + startW;
		int bottom = startY + startH;
		if (h.dx > 0) {
			right = Math.min(this.width, right + moveX);
		}
		if (h.dx < 0) {
			left = Math.max(0, left + moveX);
		}
		if (h.dy > 0) {
			bottom = Math.min(this.height, bottom + moveY);
		}
		if (h.dy < 0) {
			top = Math.max(0, top + moveY);
		}
		if (snap) {
			if (h.dx > 0) {
				right = snapEdge(right, targets(true), true);
			}
			if (h.dx < 0) {
				left = snapEdge(left, targets(true), true);
			}
			if (h.dy > 0) {
				bottom = snapEdge(bottom, targets(false), false);
			}
			if (h.dy < 0) {
				top = snapEdge(top, targets(false), false);
			}
		}

		// Rendered pixels include scale and min/max clamps still operate in
		// HUD pixels, so convert back before resizeKeeping() applies both.
		int newW = h.dx == 0 ? w.width : (int) Math.round((right - left) / w.scale);
		int newH = h.dy == 0 ? w.height : (int) Math.round((bottom - top) / w.scale);

		// Anchor the edges the handle does NOT move.
		boolean anchorRight = h.dx < 0;
		boolean anchorBottom = h.dy < 0;
		// When anchoring the right or bottom edge, the far screen coordinate is passed, so
		// resizeKeeping grows the widget back from it.
		w.resizeKeeping(
				newW,
				newH,
				anchorRight ? startX + startW : startX,
				anchorBottom ? startY + startH : startY,
				anchorRight,
				anchorBottom,
				this.width,
				this.height
		);

		// The clamps can shrink the result, so a guide may no longer be
		// under either edge it claimed to align.
		int x = w.screenX(this.width);
		int y = w.screenY(this.height);
		if (guideX != null && guideX != x && guideX != x + w.renderedWidth()) {
			guideX = null;
		}
		if (guideY != null && guideY != y && guideY != y + w.renderedHeight()) {
			guideY = null;
		}
	}

	/** Edges worth snapping to on one axis: the screen bounds, its middle, and every other visible widget. */
	private List<Integer> targets(boolean horizontal) {
		int size = horizontal ? this.width : this.height;
		List<Integer> targets = new ArrayList<>(List.of(0, size / 2, size));
		for (HudWidget other : manager.widgets()) {
			if (other == selected || !other.visible) {
				continue;
			}
			int start = horizontal ? other.screenX(this.width) : other.screenY(this.height);
			int extent = horizontal ? other.renderedWidth() : other.renderedHeight();
			targets.add(start);
			targets.add(start + extent);
			targets.add(start + extent / 2);
		}
		return targets;
	}

	/** Nearest of {@code position}, {@code position + size/2} and the far edge, to any target. */
	private int snapAxis(int position, int size, List<Integer> targets, boolean horizontal) {
		int best = position;
		int bestDistance = SNAP + 1;
		Integer guide = null;
		for (int target : targets) {
			for (int anchor : new int[] { 0, size / 2, size }) {
				int distance = Math.abs(position + anchor - target);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = target - anchor;
					guide = target;
				}
			}
		}
		// Screen edges need no guide line.
		if (guide != null && (guide == 0 || guide == (horizontal ? this.width : this.height))) {
			guide = null;
		}
		if (horizontal) {
			guideX = guide;
		} else {
			guideY = guide;
		}
		return best;
	}

	/** Snaps a single moving edge to the nearest target. */
	private int snapEdge(int edge, List<Integer> targets, boolean horizontal) {
		int best = edge;
		int bestDistance = SNAP + 1;
		for (int target : targets) {
			int distance = Math.abs(edge - target);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = target;
			}
		}
		// No guide is drawn when nothing was within reach. An edge already sitting exactly on a
		// target (distance 0) still shows its guide.
		Integer guide = best == edge && bestDistance != 0 ? null : best;
		if (guide != null && (guide == 0 || guide == (horizontal ? this.width : this.height))) {
			guide = null;
		}
		if (horizontal) {
			guideX = guide;
		} else {
			guideY = guide;
		}
		return best;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (drag != Drag.NONE) {
			if (drag != Drag.PALETTE) {
				// Only canvas drags change the layout. Palette moves are not reported to the
				// manager.
				manager.changed();
				rebuildWidgets();
			}
			drag = Drag.NONE;
			resizeHandle = null;
			guideX = null;
			guideY = null;
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
		// Scrolling is swallowed while the menu is open.
		if (menu != null) {
			// The canvas under an open menu must not scroll with it.
			return true;
		}
		if (paletteOpen && overPalette(mx, my) && shownPage() != Page.COLORS && vertical != 0.0) {
			// A hovered slider that has focus keeps the wheel for its own value instead of paging
			// the list.
			if (getFocused() instanceof MixelSlider slider && slider.isHovered()) {
				return super.mouseScrolled(mx, my, horizontal, vertical);
			}
			// Each wheel notch moves the list by one row. Scrolling down (negative) shows later
			// rows.
			scrollControls(vertical < 0 ? 1 : -1);
			return true;
		}
		return super.mouseScrolled(mx, my, horizontal, vertical);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		// The open menu consumes every key. Arrows move focus, and Enter or Space runs the focused
		// row.
		if (menu != null) {
			switch (key) {
			case GLFW.GLFW_KEY_ESCAPE -> closeMenu();
			case GLFW.GLFW_KEY_DOWN -> moveMenuFocus(1);
			case GLFW.GLFW_KEY_UP -> moveMenuFocus(-1);
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> activateMenu(menuFocus);
			default -> {
			}
			}
			return true;
		}
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			// Escape unwinds one level at a time: it first unfocuses the text field, then ends
			// resize mode, and only then closes and saves.
			if (getFocused() instanceof EditBox) {
				setFocused(null);
				return true;
			}
			if (resizeMode) {
				resizeMode = false;
				notice = "Resize finished.";
				return true;
			}
			onClose();
			return true;
		}
		// The focused hex field receives every key, so typing "M" or an arrow key edits the text
		// instead of toggling the palette or nudging.
		if (getFocused() instanceof EditBox) {
			if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
				try {
					setColor(Integer.parseInt(colorHex.getValue().replace("#", "").trim(), 16));
				} catch (NumberFormatException ignored) {
					notice = "Enter a six-digit hex colour.";
				}
				return true;
			}
			return super.keyPressed(event);
		}
		if (resizeMode && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
			resizeMode = false;
			notice = "Resize finished.";
			return true;
		}
		// Toggles between the open palette and the collapsed button.
		if (key == GLFW.GLFW_KEY_M) {
			paletteOpen = !paletteOpen;
			rebuildWidgets();
			return true;
		}
		// Arrows nudge the selection by 5 px, or by 1 px with Shift. Sliders with focus keep the
		// arrows for themselves.
		if (selected != null && !selected.locked && !(getFocused() instanceof MixelSlider)) {
			int step = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0 ? 1 : 5;
			int dx = switch (key) {
			case GLFW.GLFW_KEY_LEFT -> -step;
			case GLFW.GLFW_KEY_RIGHT -> step;
			default -> 0;
			};
			int dy = switch (key) {
			case GLFW.GLFW_KEY_UP -> -step;
			case GLFW.GLFW_KEY_DOWN -> step;
			default -> 0;
			};
			if (dx != 0 || dy != 0) {
				int x = selected.screenX(this.width);
				int y = selected.screenY(this.height);
				if (resizeMode) {
					// In resize mode the screen-pixel step is converted to HUD pixels, and the
					// top-left corner stays fixed.
					selected.resizeKeeping(selected.width + unscaled(dx), selected.height + unscaled(dy), x, y, false, false, this.width, this.height);
				} else {
					selected.moveTo(x + dx, y + dy, this.width, this.height, false);
				}
				manager.changed();
				return true;
			}
		}
		return super.keyPressed(event);
	}

	/**
	 * Converts a screen step to HUD pixels, keeping its sign and at least 1. For example 5 at
	 * scale 2 gives 3, and 1 at scale 2.5 gives 1 rather than 0.
	 */
	private int unscaled(int pixels) {
		return pixels == 0 ? 0 : (int) Math.signum(pixels) * Math.max(1, (int) Math.round(Math.abs(pixels) / selected.scale));
	}

	/** Moves keyboard focus to the next enabled row, skipping dividers. */
	private void moveMenuFocus(int direction) {
		if (menu == null) {
			return;
		}
		int index = menuFocus;
		for (int i = 0; i < menu.size(); i++) {
			index = Math.floorMod(index + direction, menu.size());
			if (!menu.get(index).separator() && menu.get(index).enabled()) {
				menuFocus = index;
				return;
			}
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// A translucent dim over the game, then a 20 px dot grid and a centre cross.
		g.fill(0, 0, this.width, this.height, MixelTheme.CANVAS_DIM);
		// The dot grid brightens while a widget is being moved or resized.
		int dot = drag == Drag.MOVE || drag == Drag.RESIZE ? MixelTheme.GRID_ACTIVE : MixelTheme.GRID;
		// Dot size rounded to whole physical pixels so the grid stays crisp.
		float unit = UiShapes.pixelScale(g);
		// The size is rounded to whole physical pixels. With a pixel scale of 2 it is 1 GUI pixel,
		// and with 3 it is 2/3 of one.
		float dotSize = Math.max(1, Math.round(unit * 0.75f)) / unit;
		for (int x = 20; x < this.width; x += 20) {
			for (int y = 20; y < this.height; y += 20) {
				UiShapes.rect(g, x, y, dotSize, dotSize, 0f, dot);
			}
		}

		// A faint cross marks the screen centre.
		UiRenderer.vhairline(g, this.width / 2, 0, this.height, MixelTheme.GUIDE_FAINT);
		UiRenderer.hairline(g, 0, this.height / 2, this.width, MixelTheme.GUIDE_FAINT);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// While the pointer is over an open menu, the canvas passes get an
		// off-screen pointer so nothing beneath the menu shows hover.
		boolean menuHover = menu != null && UiRenderer.inside(mouseX, mouseY, menuX, menuY, menuW, menuH);
		int mx = menuHover ? -1000 : mouseX;
		int my = menuHover ? -1000 : mouseY;

		// The live HUD is drawn first, under the editor's chrome.
		manager.render(g, minecraft, true);
		// Each layer draws on its own stratum.
		g.nextStratum();
		renderCanvasChrome(g, mx, my);
		if (paletteOpen) {
			g.nextStratum();
			renderPalette(g);
		}
		g.nextStratum();
		renderStatus(g);
		// The children also get the masked pointer, so buttons under the menu show no hover.
		super.extractRenderState(g, mx, my, delta);
		if (menu != null) {
			g.nextStratum();
			// The menu itself uses the real pointer for its row hover.
			renderMenu(g, mouseX, mouseY);
		}
		requestCursor(g, mouseX, mouseY);
	}

	/** The system cursor says what a press will do before anyone presses. */
	private void requestCursor(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// Because && binds tighter than ||, the palette hides the cursor only when no canvas drag
		// is running. A drag that passes over the palette keeps its cursor.
		if (menu != null || overPalette(mouseX, mouseY) && drag != Drag.RESIZE && drag != Drag.MOVE) {
			return;
		}
		// While resizing the grabbed handle decides the cursor, and while idle the handle under
		// the pointer does.
		Handle handle = drag == Drag.RESIZE ? resizeHandle : drag == Drag.NONE ? handleAt(mouseX, mouseY) : null;
		if (handle != null) {
			// The two diagonal cursors are created together on first need, falling back to the
			// all-directions cursor.
			if (resizeNwse == null) {
				resizeNwse = CursorType.createStandardCursor(GLFW.GLFW_RESIZE_NWSE_CURSOR, "resize_nwse", CursorTypes.RESIZE_ALL);
				resizeNesw = CursorType.createStandardCursor(GLFW.GLFW_RESIZE_NESW_CURSOR, "resize_nesw", CursorTypes.RESIZE_ALL);
			}
			CursorType type = switch (handle) {
			case NW, SE -> resizeNwse;
			case N, S -> CursorTypes.RESIZE_NS;
			case NE, SW -> resizeNesw;
			case E, W -> CursorTypes.RESIZE_EW;
			};
			g.requestCursor(type);
			return;
		}
		if (drag == Drag.MOVE) {
			g.requestCursor(CursorTypes.RESIZE_ALL);
			return;
		}
		HudWidget hover = drag == Drag.NONE ? widgetAt(mouseX, mouseY) : null;
		if (hover != null) {
			g.requestCursor(hover.locked ? CursorTypes.NOT_ALLOWED : CursorTypes.POINTING_HAND);
		}
	}

	/**
	 * The status pill at the bottom centre: the last action's notice and, when
	 * they fit, the key hints. It is skipped while the open palette covers it.
	 */
	private void renderStatus(GuiGraphicsExtractor g) {
		// The pill shows the notice alone, or the notice and the hints when both fit within the
		// screen width minus 16.
		String hints = resizeMode ? "Arrows resize · Shift 1 px · Enter done" : "Drag move · Shift free · Right-click options · Arrows nudge · M menu · Esc save";
		int maxW = this.width - 16;
		int noticeW = font.width(notice);
		boolean withHints = noticeW + 18 + UiRenderer.smallWidth(font, hints) + 20 <= maxW;
		int w = Math.min(maxW, noticeW + 26 + (withHints ? UiRenderer.smallWidth(font, hints) + 16 : 0));
		int x = (this.width - w) / 2;
		int y = this.height - 24;
		// The pill is skipped when it would intersect the open palette, rather than drawn beneath
		// it.
		if (paletteOpen && x < paletteX + paletteW() && x + w > paletteX && y < paletteY + paletteH() && y + 18 > paletteY) {
			return;
		}
		UiShapes.shadow(g, x, y, w, 18f, 9f, 6f, MixelTheme.withAlpha(MixelTheme.SHADOW, 0.6));
		UiRenderer.pill(g, x, y, w, 18, MixelTheme.withAlpha(MixelTheme.SURFACE, 0.96));
		// The dot turns red while a destructive action waits for its second press.
		UiShapes.circle(g, x + 10, y + 9, 2.3f, armed != null && armed(armed) ? MixelTheme.ERROR : MixelTheme.GOLD);
		g.text(font, UiRenderer.clip(font, notice, w - 26), x + 17, y + 5, MixelTheme.TEXT, false);
		if (withHints) {
			UiRenderer.small(g, font, hints, x + 17 + noticeW + 14, y + 6, MixelTheme.MUTED);
		}
	}

	private void renderCanvasChrome(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// Hover highlighting is only used while idle and off the palette.
		HudWidget hovered = drag == Drag.NONE && !overPalette(mouseX, mouseY) ? widgetAt(mouseX, mouseY) : null;

		// Outline every unselected widget: faint at rest, gold when hovered or
		// targeted by the open menu.
		for (HudWidget widget : manager.widgets()) {
			if (widget == selected) {
				continue;
			}
			int x = widget.screenX(this.width);
			int y = widget.screenY(this.height);
			int w = widget.renderedWidth();
			int h = widget.renderedHeight();
			// The menu's target keeps its gold outline while the menu is open, even when the
			// pointer is elsewhere.
			int color = widget == hovered || widget == menuTarget ? MixelTheme.withAlpha(MixelTheme.GOLD, 0.75) : MixelTheme.OUTLINE_FAINT;
			UiShapes.border(g, x - 2, y - 2, w + 4, h + 4, 7f, color);
		}

		// Snap guides: full-height and full-width lines.
		if (guideX != null) {
			UiShapes.rect(g, guideX - 1, 0, 3, this.height, 0f, MixelTheme.withAlpha(MixelTheme.CYAN, 0.15));
			UiRenderer.vhairline(g, guideX, 0, this.height, MixelTheme.withAlpha(MixelTheme.CYAN, 0.9));
		}
		if (guideY != null) {
			UiShapes.rect(g, 0, guideY - 1, this.width, 3, 0f, MixelTheme.withAlpha(MixelTheme.CYAN, 0.15));
			UiRenderer.hairline(g, 0, guideY, this.width, MixelTheme.withAlpha(MixelTheme.CYAN, 0.9));
		}

		if (this.selected == null) {
			return;
		}
		int x = selected.screenX(this.width);
		int y = selected.screenY(this.height);
		int w = selected.renderedWidth();
		int h = selected.renderedHeight();
		int accent = selected.locked ? MixelTheme.MUTED : MixelTheme.GOLD;

		// Tinted fill over the selected widget, stronger in resize mode.
		UiShapes.rect(g, x - 2, y - 2, w + 4, h + 4, 7f, MixelTheme.withAlpha(accent, resizeMode ? 0.12 : 0.07));

		// Selection outline, at least one physical pixel thick, and the handles.
		UiShapes.border(g, x - 2, y - 2, w + 4, h + 4, 7f, accent, Math.max(1, Math.round(UiShapes.pixelScale(g) * 0.6f)));
		renderHandles(g, x - 2, y - 2, w + 4, h + 4, accent, mouseX, mouseY);

		// The chip shows the position while moving, the HUD-pixel size and any non-100% scale
		// while resizing, and the name and state otherwise.
		String info = switch (drag) {
		case MOVE -> "x " + x + "   y " + y;
		case RESIZE -> selected.width + " × " + selected.height + (Math.abs(selected.scale - 1) > 0.001 ? String.format(Locale.ROOT, "  ·  %.0f%%", selected.scale * 100) : "");
		default -> name(selected) + "  ·  " + selected.width + "×" + selected.height + (Math.abs(selected.scale - 1) > 0.001 ? String.format(Locale.ROOT, "  ·  %.0f%%", selected.scale * 100) : "") + (selected.locked ? "  ·  locked" : selected.visible ? "" : "  ·  hidden");
		};
		int chipW = font.width(info) + 14;
		int chipX = Math.clamp(x + (w - chipW) / 2, 2, Math.max(2, this.width - chipW - 2));
		// The chip sits 23 px above the widget when there are at least 24 px of room, otherwise 9
		// px below it, and never closer than 16 px to the bottom.
		int chipY = y >= 24 ? y - 23 : Math.min(this.height - 16, y + h + 9);
		// Info chip above the widget, or below it when there is no room above.
		UiShapes.shadow(g, chipX, chipY, chipW, 14f, 7f, 4f, MixelTheme.withAlpha(MixelTheme.SHADOW, 0.6));
		UiRenderer.pill(g, chipX, chipY, chipW, 14, drag == Drag.NONE ? MixelTheme.withAlpha(MixelTheme.SURFACE, 0.97) : accent);
		g.text(font, info, chipX + 7, chipY + 3, drag == Drag.NONE ? MixelTheme.TEXT : MixelTheme.ON_ACCENT, false);
	}

	/**
	 * Eight grab points. Corners are discs; edges are short bars, drawn only
	 * when that side is long enough.
	 */
	private void renderHandles(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent, int mouseX, int mouseY) {
		// The grabbed handle, or the hovered one while idle, is drawn larger.
		Handle hot = drag == Drag.RESIZE ? resizeHandle : drag == Drag.NONE ? handleAt(mouseX, mouseY) : null;
		// Corner handles pulse while in resize mode.
		float pulse = resizeMode ? 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 180.0) : 0f;
		for (Handle handle : Handle.values()) {
			// (dx + 1) * w / 2 maps -1, 0 and +1 to the left edge, the middle and the right edge.
			// The same applies vertically.
			float hx = x + (handle.dx + 1) * w / 2f;
			float hy = y + (handle.dy + 1) * h / 2f;
			// Locked widgets show small hollow corner discs only, and no edge bars.
			if (selected.locked) {
				if (handle.corner()) {
					UiShapes.circle(g, hx, hy, 3f, MixelTheme.SURFACE);
					UiShapes.ring(g, hx, hy, 3f, accent, 0);
				}
				continue;
			}
			boolean active = handle == hot;
			if (handle.corner()) {
				float r = active ? 5f : resizeMode ? 4f + pulse * 0.6f : 3.5f;
				UiShapes.circle(g, hx, hy, r, active || resizeMode ? accent : MixelTheme.SURFACE);
				if (active || resizeMode) {
					UiShapes.circle(g, hx, hy, r * 0.4f, MixelTheme.SURFACE);
				} else {
					UiShapes.ring(g, hx, hy, r, accent, 0);
				}
				continue;
			}
			boolean horizontal = handle.dy != 0;
			float len = active ? 12f : resizeMode ? 10f : 8f;
			float thick = active ? 4f : 3f;
			// Edge bars are skipped on sides shorter than 28 px, so they do not crowd the corners.
			if ((horizontal ? w : h) < 28) {
				continue;
			}
			float rw = horizontal ? len : thick;
			float rh = horizontal ? thick : len;
			UiShapes.rect(g, hx - rw / 2f, hy - rh / 2f, rw, rh, thick / 2f, active || resizeMode ? accent : MixelTheme.withAlpha(accent, 0.8));
		}
	}

	/** The context menu, drawn above everything else in the editor. */
	private void renderMenu(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// Fades in over 90 ms after opening.
		float open = UiAnim.since(menuOpenedAt, 90);
		int x = menuX;
		int y = menuY;
		int w = menuW;
		int h = menuH;

		UiShapes.shadow(g, x, y + 3, w, h, 8f, 14f, MixelTheme.withAlpha(MixelTheme.SHADOW, 0.7 * open));
		UiShapes.rect(g, x, y, w, h, 8f, MixelTheme.withAlpha(MixelTheme.opaque(MixelTheme.PANEL), 0.98 * open));
		UiShapes.border(g, x, y, w, h, 8f, MixelTheme.withAlpha(MixelTheme.BORDER_STRONG, open));

		UiRenderer.small(g, font, UiRenderer.clipSmall(font, menuTitle, w - 20), x + 10, y + 7, MixelTheme.withAlpha(MixelTheme.GOLD, open));

		// Hovering moves the focus, so the arrow keys continue from the row under the pointer.
		int hover = menuRowAt(mouseX, mouseY);
		if (hover >= 0) {
			menuFocus = hover;
		}
		int cursor = y + 15 + 4;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.get(i);
			int rh = item.height();
			if (item.separator()) {
				UiRenderer.hairline(g, x + 8, cursor + 3, w - 16, MixelTheme.withAlpha(MixelTheme.DIVIDER, open));
				cursor += rh;
				continue;
			}
			// Disabled rows never get the highlight, even when focus sits on them.
			boolean focus = i == menuFocus && item.enabled();
			int tone = !item.enabled() ? MixelTheme.TEXT_DIM : item.danger() ? MixelTheme.ERROR : MixelTheme.TEXT;
			if (focus) {
				// The highlight covers just this row.
				UiShapes.rect(g, x + 4, cursor, w - 8, rh, 5f, MixelTheme.withAlpha(item.danger() ? MixelTheme.tint(MixelTheme.ERROR, 0.22) : MixelTheme.ROW_HOVER, open));
			}
			int iconColor = !item.enabled() ? MixelTheme.TEXT_DIM : item.danger() ? MixelTheme.ERROR : focus ? MixelTheme.GOLD : MixelTheme.MUTED;
			UiIcons.draw(g, item.icon(), x + 14, cursor + rh / 2f, 9f, MixelTheme.withAlpha(iconColor, open));
			g.text(font, item.label(), x + 25, cursor + (rh - 8) / 2, MixelTheme.withAlpha(tone, open), false);
			cursor += rh;
		}
	}

	private void renderPalette(GuiGraphicsExtractor g) {
		int x = paletteX;
		int y = paletteY;
		int w = paletteW();
		UiRenderer.panel(g, x, y, w, paletteH(), MixelTheme.GOLD, true);

		// The grip marks the header as the place to drag the panel by.
		UiIcons.draw(g, "⋮⋮", x + 11, y + 17, 8f, MixelTheme.TEXT_DIM);
		// Leaves room for three header buttons, or just the collapse button when there are no
		// widgets.
		int titleMax = w - (manager.widgets().isEmpty() ? 56 : 96);
		String title = selected == null ? "HUD Editor" : name(selected);
		UiRenderer.title(g, font, UiRenderer.clipTitle(font, title, titleMax), x + 20, y + 9, MixelTheme.TEXT);
		String subtitle = selected == null ? manager.widgets().size() + " widgets · " + manager.layout().preset
				: "x " + selected.screenX(this.width) + "  y " + selected.screenY(this.height) + "  ·  " + selected.width + "×" + selected.height + "  ·  " + Math.round(selected.scale * 100) + "%" + (selected.opacity < 0.995 ? "  ·  α " + Math.round(selected.opacity * 100) + "%" : "");
		UiRenderer.small(g, font, UiRenderer.clipSmall(font, subtitle, titleMax), x + 20, y + 23, MixelTheme.MUTED);

		// Tracks behind the tab bar and the segmented controls.
		UiRenderer.track(g, x + 8, y + 36, w - 16, tabRows() * 19 + 2);
		for (int[] track : segmentTracks) {
			UiRenderer.track(g, track[0], track[1], track[2], track[3]);
		}
		for (int i = 0; i < headers.size(); i++) {
			int[] h = headers.get(i);
			UiRenderer.section(g, font, headerText.get(i), h[0], h[1], h[2], MixelTheme.GOLD);
		}
		for (Object[] row : rowLabels) {
			int rx = (int) row[1];
			int ry = (int) row[2];
			int rw = (int) row[3];
			// Every row label is drawn, including segment labels whose value is null.
			g.text(font, (String) row[0], rx + 4, ry + 6, MixelTheme.TEXT_BODY, false);
			String value = (String) row[4];
			if (value == null) {
				continue;
			}
			// Stepper rows show their current value in a pill.
			int vw = font.width(value) + 12;
			// The pill's right end is 50 px inside the row, which sits left of the stepper's minus
			// button at x + w - 54.
			UiRenderer.pill(g, rx + rw - 50 - vw, ry + 3, vw, 14, MixelTheme.SURFACE_INSET);
			g.text(font, value, rx + rw - 44 - vw, ry + 6, MixelTheme.mix(MixelTheme.GOLD, MixelTheme.TEXT, 0.4), false);
		}

		if (shownPage() == Page.COLORS) {
			renderColorPage(g, x, w);
			return;
		}

		// Shows a hint when the shown page produced no controls.
		if (controlCount == 0) {
			emptyHint(g, controlsTop(), "Select a widget on the canvas, or add one from the Add tab.");
		}
		// The same overflow test that decides whether initControls builds the footer.
		if (pageOffset <= 0 && shownControls >= controlCount - pageOffset) {
			return;
		}
		// Range counter between the prev/next buttons when the controls overflow.
		String counter = (pageOffset + 1) + "–" + Math.min(controlCount, pageOffset + shownControls) + " of " + controlCount;
		UiRenderer.small(g, font, counter, x + (w - UiRenderer.smallWidth(font, counter)) / 2, y + paletteH() - 21, MixelTheme.MUTED);
		// A scrollbar down the palette's right edge shows the position in the list.
		UiRenderer.scrollbar(g, x + w - 6, controlsTop(), controlsBottom() - controlsTop(), pageOffset, shownControls, controlCount);
	}

	/**
	 * Draws the colour page around the widgets built by
	 * {@link #initColorEditor(int, int)}: the slot heading, a swatch of the
	 * slot's colour, the hex field frame and the quick-colour caption.
	 */
	private void renderColorPage(GuiGraphicsExtractor g, int x, int w) {
		// Guards against drawing before a selection exists. colorHex is also checked for null
		// below.
		if (selected == null) {
			return;
		}
		int top = controlsTop();
		// The heading says whether the current slot uses its own colour or follows the theme.
		String state = selected.custom(colorSlot) ? "CUSTOM" : "GLOBAL THEME";
		UiRenderer.section(g, font, slotName(colorSlot).toUpperCase(Locale.ROOT) + " · " + state, x + 12, top + 35, w - 24, MixelTheme.GOLD);

		// Hex row: a swatch of the slot's current colour beside the field.
		int fieldY = top + 74;
		UiShapes.rect(g, x + 10, fieldY, 20f, 20f, 5f, 0xFF000000 | resolved(selected, colorSlot));
		UiShapes.border(g, x + 10, fieldY, 20f, 20f, 5f, MixelTheme.BORDER_STRONG);
		UiRenderer.field(g, x + 34, fieldY, w - 98, 20, colorHex != null && colorHex.isFocused(), false);
		g.text(font, "#", x + 39, fieldY + 6, MixelTheme.MUTED, false);
		UiRenderer.caption(g, font, "QUICK COLOURS · CLICKING SETS CUSTOM", x + 12, fieldY + 26);
	}

	private void emptyHint(GuiGraphicsExtractor g, int y, String text) {
		// Draws an icon and up to four wrapped lines, centred in the palette below y.
		UiIcons.draw(g, "▦", paletteX + paletteW() / 2f, y + 16, 12f, MixelTheme.withAlpha(MixelTheme.GOLD, 0.7));
		List<FormattedCharSequence> lines = font.split(Component.literal(text), paletteW() - 28);
		for (int i = 0; i < Math.min(4, lines.size()); i++) {
			g.centeredText(font, lines.get(i), paletteX + paletteW() / 2, y + 32 + i * 11, MixelTheme.MUTED);
		}
	}

	/**
	 * Quick colours as 24-bit RGB values. The drawing and the setColor calls add alpha or mask as
	 * needed.
	 */
	private static final int[] SWATCHES = {
			0xFFFFFF, 0xFFD44A, 0x5FE3EF, 0x8BE475, 0xD28AF2, 0xFF7A7A,
			0xA9B6BB, 0x0E1522, 0x4C5E73
	};

}
