// Stand-in example host (not the game): does the game's part for the mod. It creates the client
// entrypoints named in fabric.mod.json, calls onInitializeClient, then reads one command per line
// from standard input (see `help`) and turns each into what the game would do: screens, key and
// mouse input, server messages, container contents, ticks and frames.
package dev.sydetor.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class HostConsole {
    private static final String HELP = """
            title | connect <server> <player> | disconnect | tick [n]
            key press|hold|release <key>          (A-Z, 0-9, ESCAPE, ENTER, TAB, BACKSPACE, LEFT_SHIFT, ...)
            chat <text> | game <text> | actionbar <text> | sidebar <title>|<line>|<line>...
            open <rows> <title>                   chest container with the player inventory below
            item <slot> <id> [count] [json]       json: {"name":..,"lore":[..],"data":{..},"model":"..","ench":{"id":lvl},"damage":[d,max]}
            hand <id> [count] [json] | inv <index> <id> [count] [json] | close
            hover <x> <y> | hover slot <n> | click <x> <y> [button] | click slot <n> [button] | drag <x> <y>
            scroll <amount> | type <text> | clipboard <text> | print | screenshot <file.png> | quit""";
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
            Map.entry("SPACE", 32), Map.entry("ESCAPE", 256), Map.entry("ENTER", 257), Map.entry("TAB", 258),
            Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263),
            Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("F3", 292), Map.entry("LEFT_SHIFT", 340),
            Map.entry("LEFT_CONTROL", 341), Map.entry("LEFT_ALT", 342));

    private final Minecraft mc = Minecraft.getInstance();
    private final Hud hud = new Hud();
    private double mouseX;
    private double mouseY;
    private String actionBar = "";
    private GuiGraphicsExtractor lastFrame;

    private HostConsole() {
    }

    public static void run(String dataDir, String modJson) throws Exception {
        System.setProperty("sydetor.gameDir", dataDir);
        new HostConsole().start(JsonParser.parseString(modJson).getAsJsonObject());
    }

    private void start(JsonObject mod) throws Exception {
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ClientModInitializer init = (ClientModInitializer) Class.forName(entry.getAsString(), true,
                    HostConsole.class.getClassLoader()).getDeclaredConstructor().newInstance();
            init.onInitializeClient();
        }
        System.out.println("host: " + mod.get("id").getAsString() + " " + mod.get("version").getAsString()
                + " started; type `help` for commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (RuntimeException exception) {
                System.out.println("host: " + line + " failed: " + exception);
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        System.out.println("host: stopped");
        System.exit(0);
    }

    private void command(String line) throws Exception {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split(" ");
        switch (w[0]) {
            case "help" -> System.out.println(HELP);
            case "title" -> mc.gui.setScreen(new TitleScreen());
            case "connect" -> connect(a[0], a[1]);
            case "disconnect" -> disconnect();
            case "tick" -> {
                for (int i = 0, n = a.length > 0 ? Integer.parseInt(a[0]) : 1; i < n; i++) tick();
            }
            case "key" -> key(a[0], keyCode(a[1]));
            case "chat" -> {
                Component message = Component.literal(rest);
                if (ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(message, null, null, null, Instant.now()))
                    mc.gui.getChat().addMessage(message);
            }
            case "game" -> {
                Component message = Component.literal(rest);
                if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, false))
                    mc.gui.getChat().addMessage(message);
            }
            case "actionbar" -> {
                if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(Component.literal(rest), true))
                    actionBar = rest;
            }
            case "sidebar" -> {
                // The server's sidebar: a title and its lines, top line first.
                String[] parts = rest.split("\\|");
                var board = mc.level.getScoreboard();
                var objective = new net.minecraft.world.scores.Objective("sidebar", Component.literal(parts[0]));
                board.displayed.put(net.minecraft.world.scores.DisplaySlot.SIDEBAR, objective);
                java.util.List<net.minecraft.world.scores.PlayerScoreEntry> lines = new java.util.ArrayList<>();
                for (int i = 1; i < parts.length; i++)
                    lines.add(new net.minecraft.world.scores.PlayerScoreEntry("line" + i, parts.length - i, Component.literal(parts[i])));
                board.scores.put(objective, lines);
            }
            case "open" -> open(Integer.parseInt(a[0]), rest.substring(a[0].length()).strip());
            case "item" -> {
                Slot slot = menuSlot(Integer.parseInt(a[0]));
                ((SimpleContainer) slot.container).setItem(slot.index, stack(a, 1));
            }
            case "hand" -> player().getInventory().setItem(player().getInventory().selected, stack(a, 0));
            case "inv" -> player().getInventory().setItem(Integer.parseInt(a[0]), stack(a, 1));
            case "close" -> {
                if (mc.gui.screen() != null) mc.gui.screen().onClose();
            }
            case "hover" -> point(a);
            case "click" -> click(a);
            case "drag" -> drag(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            case "scroll" -> {
                Screen screen = screen();
                double amount = Double.parseDouble(a[0]);
                if (ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, mouseX, mouseY, 0, amount))
                    screen.mouseScrolled(mouseX, mouseY, 0, amount);
            }
            // Only character events are sent, with no key press or release for each character,
            // unlike typing in the game, which also delivers the key events.
            case "type" -> rest.codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
            case "clipboard" -> mc.keyboardHandler.setClipboard(rest);
            case "print" -> print();
            case "screenshot" -> {
                frame();
                ImageIO.write(lastFrame.toImage(), "png", new File(rest));
                System.out.println("host: saved " + rest);
            }
            default -> System.out.println("host: unknown command; type `help`");
        }
    }

    private void connect(String server, String name) {
        if (mc.player != null) disconnect();
        mc.user = new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        mc.currentServer = new ServerData(server, server);
        ClientPacketListener connection = new ClientPacketListener();
        mc.player = new LocalPlayer(connection);
        mc.level = new ClientLevel();
        mc.gameMode = new MultiPlayerGameMode();
        mc.gui.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, mc);
        System.out.println("host: joined " + server + " as " + name);
    }

    private void disconnect() {
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
        mc.currentServer = null;
        mc.gui.setScreen(new TitleScreen());
    }

    /** One game tick: a frame is drawn first, so hover state is current when the mod ticks. */
    private void tick() {
        frame();
        if (mc.gui.screen() != null) mc.gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    private void frame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        Screen screen = mc.gui.screen();
        if (mc.player != null) {
            hud.extractRenderState(g, DeltaTracker.ONE);
            if (!actionBar.isEmpty()) g.centeredText(mc.font, actionBar, g.guiWidth() / 2, g.guiHeight() - 60, 0xFFFFFFFF);
        }
        if (screen != null) {
            g.nextStratum(); // the game draws an open screen above the HUD
            screen.extractRenderState(g, (int) mouseX, (int) mouseY, 1f);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, (int) mouseX, (int) mouseY, 1f);
        }
        lastFrame = g;
    }

    private void print() {
        frame();
        Screen screen = mc.gui.screen();
        System.out.println("screen: " + (screen == null ? "none (in game)" : screen.getClass().getSimpleName()
                + " \"" + screen.getTitle().getString() + "\""));
        for (GuiGraphicsExtractor.Op op : lastFrame.ops) {
            if (op instanceof GuiGraphicsExtractor.Text t && !t.text().isBlank()) System.out.println("  text " + t.x() + "," + t.y() + " " + t.text());
            else if (op instanceof GuiGraphicsExtractor.ItemOp i) System.out.println("  item " + i.x() + "," + i.y() + " " + i.stack().getHoverName().getString());
        }
        System.out.println("  chat: " + mc.gui.getChat().messages.size() + " lines kept");
        if (lastFrame.tooltip != null) lastFrame.tooltip.forEach(c -> System.out.println("  tooltip " + c.getString()));
        if (mc.getConnection() != null && !mc.getConnection().sentCommands.isEmpty())
            System.out.println("  commands sent: " + mc.getConnection().sentCommands);
        if (mc.gameMode != null && !mc.gameMode.clicks.isEmpty()) System.out.println("  container clicks: " + mc.gameMode.clicks);
        if (!Screen.OPENED_LINKS.isEmpty()) System.out.println("  links opened: " + Screen.OPENED_LINKS);
        if (!mc.keyboardHandler.getClipboard().isEmpty()) System.out.println("  clipboard: " + mc.keyboardHandler.getClipboard());
    }

    private void key(String action, int code) {
        KeyEvent event = new KeyEvent(code, 0, 0);
        if (!action.equals("release")) {
            mc.getWindow().keysDown.add(code);
            Screen screen = mc.gui.screen();
            if (screen != null) {
                ScreenKeyboardEvents.beforeKeyPress(screen).invoker().beforeKeyPress(screen, event);
                screen.keyPressed(event);
            } else {
                // As in the game, bindings see keys only while no screen is open.
                for (KeyMapping mapping : mc.options.keyMappings) if (mapping.matches(event)) mapping.setDown(true);
            }
        }
        if (!action.equals("hold")) {
            mc.getWindow().keysDown.remove(code);
            for (KeyMapping mapping : mc.options.keyMappings) if (mapping.matches(event)) mapping.setDown(false);
            Screen screen = mc.gui.screen();
            if (screen != null) {
                ScreenKeyboardEvents.beforeKeyRelease(screen).invoker().beforeKeyRelease(screen, event);
                screen.keyReleased(event);
            }
        }
    }

    private static int keyCode(String name) {
        String key = name.toUpperCase(java.util.Locale.ROOT);
        if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) return key.charAt(0);
        Integer code = NAMED_KEYS.get(key);
        if (code == null) throw new IllegalArgumentException("unknown key " + name);
        return code;
    }

    private void point(String[] a) {
        if (a[0].equals("slot")) {
            Slot slot = menuSlot(Integer.parseInt(a[1]));
            int[] origin = containerOrigin();
            mouseX = origin[0] + slot.x + 8;
            mouseY = origin[1] + slot.y + 8;
        } else {
            mouseX = Double.parseDouble(a[0]);
            mouseY = Double.parseDouble(a[1]);
        }
        frame();
    }

    private void click(String[] a) {
        point(a);
        int button = a.length > 2 ? Integer.parseInt(a[2]) : 0;
        Screen screen = screen();
        MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY, button);
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            boolean handled = screen.mouseClicked(event, false);
            if (!handled && screen instanceof AbstractContainerScreen<?> container) {
                // A click on a slot is sent to the server as a container click.
                Slot slot = slotAt(container);
                if (slot != null && mc.gameMode != null)
                    mc.gameMode.handleContainerInput(container.getMenu().containerId, slot.index, button,
                            net.minecraft.world.inventory.ContainerInput.PICKUP, mc.player);
            }
        }
        Screen now = mc.gui.screen();
        if (now != null && ScreenMouseEvents.allowMouseRelease(now).invoker().allowMouseRelease(now, event)) now.mouseReleased(event);
    }

    /** Presses the left button at the mouse, moves it to (x, y) and releases it there. */
    private void drag(double x, double y) {
        Screen screen = screen();
        MouseButtonEvent press = new MouseButtonEvent(mouseX, mouseY, 0);
        if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, press)) return;
        screen.mouseClicked(press, false);
        MouseButtonEvent at = new MouseButtonEvent(x, y, 0);
        // The whole move is reported as a single drag event, whereas the game sends one drag event
        // for each cursor movement while the button is held.
        if (ScreenMouseEvents.allowMouseDrag(screen).invoker().allowMouseDrag(screen, at, x - mouseX, y - mouseY))
            screen.mouseDragged(at, x - mouseX, y - mouseY);
        mouseX = x;
        mouseY = y;
        if (ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, at)) screen.mouseReleased(at);
        frame();
    }

    private Slot slotAt(AbstractContainerScreen<?> screen) {
        int[] origin = containerOrigin();
        for (Slot slot : screen.getMenu().slots) {
            int x = origin[0] + slot.x, y = origin[1] + slot.y;
            if (mouseX >= x && mouseY >= y && mouseX < x + 16 && mouseY < y + 16) return slot;
        }
        return null;
    }

    /** The stand-in container screen centres its 176x166 frame. */
    private int[] containerOrigin() {
        Screen screen = screen();
        return new int[]{(screen.width - 176) / 2, (screen.height - 166) / 2};
    }

    private void open(int rows, String title) {
        // The new id is one more than the open menu's id and never wraps, whereas a vanilla server
        // cycles container ids through 1 to 100.
        ChestMenu menu = new ChestMenu(1 + (mc.player.containerMenu == null ? 0 : mc.player.containerMenu.containerId));
        SimpleContainer chest = new SimpleContainer(rows * 9);
        for (int i = 0; i < rows * 9; i++) menu.addSlot(new Slot(chest, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        int top = 18 + rows * 18 + 13;
        for (int i = 9; i < 36; i++) menu.addSlot(new Slot(player().getInventory(), i, 8 + i % 9 * 18, top + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) menu.addSlot(new Slot(player().getInventory(), i, 8 + i * 18, top + 58));
        mc.player.containerMenu = menu;
        mc.gui.setScreen(new ContainerScreen(menu, Component.literal(title)));
    }

    private Slot menuSlot(int index) {
        if (!(mc.gui.screen() instanceof AbstractContainerScreen<?> screen)) throw new IllegalStateException("no container open");
        return screen.getMenu().slots.get(index);
    }

    private Screen screen() {
        Screen screen = mc.gui.screen();
        if (screen == null) throw new IllegalStateException("no screen open");
        return screen;
    }

    private LocalPlayer player() {
        if (mc.player == null) throw new IllegalStateException("not connected");
        return mc.player;
    }

    /** Builds a stack from `<id> [count] [json]` starting at a[from]. */
    private static ItemStack stack(String[] a, int from) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(a[from])),
                a.length > from + 1 ? Integer.parseInt(a[from + 1]) : 1);
        if (a.length <= from + 2) return stack;
        StringBuilder json = new StringBuilder();
        for (int i = from + 2; i < a.length; i++) json.append(i > from + 2 ? " " : "").append(a[i]);
        JsonObject o = JsonParser.parseString(json.toString()).getAsJsonObject();
        if (o.has("name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(o.get("name").getAsString()));
        if (o.has("lore")) stack.set(DataComponents.LORE, new ItemLore(o.getAsJsonArray("lore").asList().stream()
                .map(e -> (Component) Component.literal(e.getAsString())).toList()));
        if (o.has("data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag(o.getAsJsonObject("data"))));
        if (o.has("model")) stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(java.util.List.of(),
                java.util.List.of(), java.util.List.of(o.get("model").getAsString()), java.util.List.of()));
        if (o.has("ench")) {
            Map<String, Integer> levels = new java.util.TreeMap<>();
            o.getAsJsonObject("ench").entrySet().forEach(e -> levels.put(e.getKey(), e.getValue().getAsInt()));
            stack.setEnchantments(new ItemEnchantments(levels));
        }
        if (o.has("damage")) stack.setDamage(o.getAsJsonArray("damage").get(0).getAsInt(), o.getAsJsonArray("damage").get(1).getAsInt());
        return stack;
    }

    private static CompoundTag tag(JsonObject o) {
        CompoundTag tag = new CompoundTag();
        o.entrySet().forEach(e -> tag.put(e.getKey(), e.getValue().isJsonObject() ? tag(e.getValue().getAsJsonObject())
                : e.getValue().getAsString()));
        return tag;
    }
}
