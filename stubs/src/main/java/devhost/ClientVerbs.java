// The dev host's client verbs (not a stand-in): what a player does at the local client (the K key, clicks, typing, Esc, TAB
// held with the wheel) and pictures of the open screen and of the GUI layers; with what the game's client does besides:
// the client commands typed in chat, the tab list the server sends, and the container menus the server opens.
package devhost;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** The local client's input and pictures, for the console and for tests; each action returns what it led to. */
public final class ClientVerbs {
    static final String VERBS = "key | screen [FILE.png] | click LABEL [#N] | type N TEXT | esc | hud FILE.png | tab [SCROLL] [FILE.png]";
    private static CommandDispatcher<CommandSourceStack> commands;
    /** The container menu the server opened for the client's player, its client copy and the screen showing it. */
    private static ServerPlayer menuOwner;
    private static AbstractContainerMenu serverMenu;
    private static Screen menuScreen;

    private ClientVerbs() { }

    static void console(DevHost host, String line) {
        String[] w = line.strip().split("\\s+", 3);
        List<String> shown = switch (w[0].toLowerCase(Locale.ROOT)) {
            case "key" -> { key(host); yield List.of(); }
            case "screen" -> screen(w.length > 1 ? Path.of(w[1]) : null);
            case "click" -> { click(host, line.strip().substring(5).strip()); yield List.of(); }
            case "type" -> { type(host, Integer.parseInt(w[1]), w.length > 2 ? w[2] : ""); yield List.of(); }
            case "esc" -> { esc(host); yield List.of(); }
            case "hud" -> hud(Path.of(w[1]));
            default -> {
                Double scroll = null;
                Path file = null;
                String[] words = line.strip().split("\\s+");
                for (int i = 1; i < words.length; i++) {
                    try { scroll = Double.parseDouble(words[i]); } catch (NumberFormatException e) { file = Path.of(words[i]); }
                }
                yield tab(host, scroll, file);
            }
        };
        for (String text : shown) System.out.println("  " + text);
    }

    /** The K key: a click of its key mapping when no screen is open (a key press to the screen otherwise), then a client tick. */
    public static List<String> key(DevHost host) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) {
            mc.screen.keyPressed(GLFW.GLFW_KEY_K, 0, 0);
            mc.screen.charTyped('k', 0);
        } else KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        return host.deliver(DevHost.client());
    }

    /** A left click in the middle of the visible widget labelled {@code label} ({@code "label #2"}: the second such). */
    public static List<String> click(DevHost host, String label) {
        Screen screen = open();
        int nth = 1;
        var suffix = java.util.regex.Pattern.compile("(.*\\S)\\s+#(\\d+)").matcher(label);
        if (suffix.matches()) { label = suffix.group(1); nth = Integer.parseInt(suffix.group(2)); }
        AbstractWidget widget = find(screen, label, nth);
        if (!widget.active) throw new IllegalArgumentException("\"" + label + "\" is inactive");
        double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
        // The screen gives the click to the first widget under the mouse, which may be another one drawn below this one.
        GuiEventListener taker = screen.children().stream().filter(c -> c.isMouseOver(x, y)).map(GuiEventListener.class::cast).findFirst().orElse(widget);
        if (taker != widget) System.out.println("(click) \"" + widget.getMessage().getString() + "\" is covered there by \""
                + (taker instanceof AbstractWidget other ? other.getMessage().getString() : taker.toString()) + "\", which takes the click");
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        return host.deliver(DevHost.client());
    }

    /** Types {@code text} into the {@code n}-th edit box (from 1, as {@code screen} numbers them), replacing what it held. */
    public static List<String> type(DevHost host, int n, String text) {
        Screen screen = open();
        List<EditBox> boxes = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        if (n < 1 || n > boxes.size()) throw new IllegalArgumentException("no edit box " + n + " (" + boxes.size() + " on this screen)");
        EditBox box = boxes.get(n - 1);
        if (!box.visible || !box.active) throw new IllegalArgumentException("edit box " + n + " is not usable");
        screen.mouseClicked(box.getX() + 2, box.getY() + box.getHeight() / 2.0, 0);
        screen.mouseReleased(box.getX() + 2, box.getY() + box.getHeight() / 2.0, 0);
        screen.keyPressed(GLFW.GLFW_KEY_END, 0, 0);
        for (int i = box.getValue().length(); i > 0; i--) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        return host.deliver(DevHost.client());
    }

    /** The Escape key, to the open screen. */
    public static List<String> esc(DevHost host) {
        open().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        return host.deliver(DevHost.client());
    }

    /** The open screen: its title, widgets (label, value, state) and the other texts it draws; its picture saved to {@code file}. */
    public static List<String> screen(Path file) {
        Screen screen = open();
        Recording g = new Recording();
        screen.render(g, -1, -1, 0);
        List<String> out = new ArrayList<>();
        out.add(screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        List<String> labels = new ArrayList<>();
        int fields = 0;
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget)) continue;
            String label = widget.getMessage().getString();
            labels.add(label);
            String state = (widget.active ? "" : " (inactive)") + (widget.visible ? "" : " (hidden)");
            if (widget instanceof EditBox box) out.add("field " + ++fields + " \"" + label + "\" = \"" + box.getValue() + "\"" + state);
            else out.add((widget instanceof CycleButton<?> ? "cycle" : "button") + " \"" + label + "\"" + state);
        }
        out.add("text: " + String.join(" | ", g.texts.stream().filter(t -> labels.stream().noneMatch(l -> !t.isEmpty() && l.startsWith(t))).toList()));
        g.save(file, out);
        return out;
    }

    /** The GUI layers drawn over the world with no screen (the HUD, the tab list…): the texts drawn; the picture saved to {@code file}. */
    public static List<String> hud(Path file) {
        Recording g = new Recording();
        layers(g);
        List<String> out = new ArrayList<>(List.of("layers: " + String.join(" | ", g.texts)));
        g.save(file, out);
        return out;
    }

    /** TAB held, with a wheel {@code scroll} if not null, and the GUI layers drawn meanwhile (see {@link #hud}); then TAB released. */
    public static List<String> tab(DevHost host, Double scroll, Path file) {
        KeyMapping list = Minecraft.getInstance().options.keyPlayerList;
        list.setDown(true);
        try {
            List<String> out = new ArrayList<>();
            if (scroll != null) out.add(NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, scroll, 480, 270)).isCanceled()
                    ? "wheel " + scroll + ": taken by the tab list" : "wheel " + scroll + ": scrolls the hotbar");
            out.addAll(hud(file));
            host.deliver(DevHost.client());
            return out;
        } finally {
            list.setDown(false);
        }
    }

    /** As Gui.render: each layer in order, unless a RenderGuiLayerEvent.Pre listener cancels it. */
    private static void layers(GuiGraphics g) {
        // Only RenderGuiLayerEvent.Pre is posted here. NeoForge's own layer loop also posts
        // RenderGuiLayerEvent.Post after each layer it draws.
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : ModLoader.GUI_LAYERS.entrySet())
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, DeltaTracker.ZERO, layer.getKey(), layer.getValue())).isCanceled())
                layer.getValue().render(g, DeltaTracker.ZERO);
    }

    /** The vanilla layer minecraft:tab_list: while TAB is held, the names of the players the client knows. */
    static void playerList(GuiGraphics g, DeltaTracker delta) {
        // This draws one column of names only. The vanilla tab list also draws player heads,
        // latency, and the header and footer.
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null || !mc.options.keyPlayerList.isDown()) return;
        List<PlayerInfo> players = List.copyOf(mc.getConnection().getOnlinePlayers());
        int x = g.guiWidth() / 2 - 80;
        g.fill(x, 10, x + 160, 12 + players.size() * 9, 0x80000000);
        for (int i = 0; i < players.size(); i++) g.drawString(mc.font, players.get(i).getProfile().getName(), x + 2, 11 + i * 9, 0xFFFFFFFF);
    }

    private static Screen open() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalArgumentException("no screen open");
        return screen;
    }

    private static AbstractWidget find(Screen screen, String label, int nth) {
        List<AbstractWidget> widgets = screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.visible).toList();
        String wanted = label.toLowerCase(Locale.ROOT);
        for (var match : List.<java.util.function.Predicate<String>>of(wanted::equals, l -> l.startsWith(wanted), l -> l.contains(wanted))) {
            List<AbstractWidget> found = widgets.stream().filter(w -> match.test(w.getMessage().getString().toLowerCase(Locale.ROOT))).toList();
            if (found.size() >= nth) return found.get(nth - 1);
        }
        throw new IllegalArgumentException("no widget \"" + label + "\"" + (nth > 1 ? " #" + nth : "") + "; there are: "
                + widgets.stream().map(w -> "\"" + w.getMessage().getString() + "\"").toList());
    }

    /** A command typed in chat: run by the client when its own commands (RegisterClientCommandsEvent) know it, else false. */
    static boolean command(String command) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        if (commands == null) NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands = new CommandDispatcher<>()));
        String name = mc.player.getGameProfile().getName();
        CommandSourceStack source = new CommandSourceStack(message -> System.out.println("[" + name + "] " + message.getString()),
                mc.player.position(), null, 0, name, null, mc.player);
        try {
            commands.execute(command.startsWith("/") ? command.substring(1) : command, source);
            return true;
        } catch (CommandSyntaxException unknown) {
            return false;
        }
    }

    /**
     * What the client learns from the server: the players in its tab list, and the container menu opened for it (its screen
     * made from the menu type with the server's extra data, its data slots kept in step) or closed, on either side.
     */
    static void sync(DevHost host, ServerPlayer client) {
        Minecraft mc = Minecraft.getInstance();
        if (menuOwner != client) { menuOwner = client; serverMenu = null; menuScreen = null; }
        if (client == null || mc.player == null) return;
        ClientPacketListener connection = mc.player.connection;
        List<ServerPlayer> players = host.server.getPlayerList().getPlayers();
        for (ServerPlayer p : players) {
            if (connection.getPlayerInfo(p.getUUID()) == null) connection.addPlayerInfo(new PlayerInfo(p.getGameProfile(), false));
            connection.getPlayerInfo(p.getUUID()).setGameMode(p.gameMode.getGameModeForPlayer());
        }
        for (PlayerInfo info : List.copyOf(connection.getOnlinePlayers()))
            if (players.stream().noneMatch(p -> p.getUUID().equals(info.getProfile().getId()))) connection.removePlayerInfo(info.getProfile().getId());
        if (mc.gameMode == null) mc.gameMode = new MultiPlayerGameMode(ClientVerbs::buttonClick);
        AbstractContainerMenu open = client.containerMenu == client.inventoryMenu ? null : client.containerMenu;
        if (serverMenu != null && open != serverMenu) {
            // Closed by the server: the client closes its screen.
            if (mc.screen == menuScreen) mc.setScreen(null);
            mc.player.containerMenu = mc.player.inventoryMenu;
            serverMenu = null;
        } else if (serverMenu != null && mc.screen != menuScreen) {
            // Closed by the client (its screen left): the server closes the menu.
            mc.player.containerMenu = mc.player.inventoryMenu;
            client.closeContainer();
            serverMenu = null;
            open = null;
        }
        if (open != null && serverMenu == null) openMenu(client, open);
        if (serverMenu != null) serverMenu.broadcastChanges();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openMenu(ServerPlayer client, AbstractContainerMenu open) {
        Minecraft mc = Minecraft.getInstance();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(client.server.registryAccess());
        if (client.menuData != null) client.menuData.accept(data);
        MenuType type = open.getType();
        AbstractContainerMenu menu = type.create(open.containerId, mc.player.getInventory(), data);
        open.setSynchronizer((from, slot, value) -> menu.setData(slot, value));
        serverMenu = open;
        mc.player.containerMenu = menu;
        MenuScreens.ScreenConstructor constructor = MenuScreens.getConstructor(type);
        if (constructor == null) {
            System.out.println("(menu) " + open.getClass().getSimpleName() + " opened; no screen for it in the dev host");
            menuScreen = null;
            return;
        }
        menuScreen = constructor.create(menu, mc.player.getInventory(), client.menuTitle == null ? Component.empty() : client.menuTitle);
        mc.setScreen(menuScreen);
    }

    /** As ServerGamePacketListenerImpl.handleContainerButtonClick, for the client's player. */
    private static void buttonClick(int containerId, int button) {
        ServerPlayer p = DevHost.client();
        if (p == null || p.containerMenu.containerId != containerId || p.isSpectator() || !p.containerMenu.stillValid(p)) return;
        if (p.containerMenu.clickMenuButton(p, button)) p.containerMenu.broadcastChanges();
    }

    /** A picture of the GUI (gui-scaled window size) over a plain world backdrop, recording the texts drawn on it. */
    private static final class Recording extends GuiGraphics {
        final List<String> texts = new ArrayList<>();
        private final BufferedImage image;

        Recording() { this(new BufferedImage(Minecraft.getInstance().getWindow().getGuiScaledWidth(),
                Minecraft.getInstance().getWindow().getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB)); }

        private Recording(BufferedImage image) {
            super(image);
            this.image = image;
            fill(0, 0, image.getWidth(), image.getHeight() / 2, 0xFF7FA6D9);
            fill(0, image.getHeight() / 2, image.getWidth(), image.getHeight(), 0xFF5E8C3A);
        }

        @Override
        public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
            // A text drawn again right after itself (a column of tiles) is counted: "text (×N)".
            String last = texts.isEmpty() ? "" : texts.getLast(), same = text.strip();
            if (last.equals(same) || last.startsWith(same + " (×")) texts.set(texts.size() - 1, same + " (×"
                    + (last.equals(same) ? 2 : Integer.parseInt(last.substring(same.length() + 3, last.length() - 1)) + 1) + ")");
            else if (!text.isBlank()) texts.add(same);
            return super.drawString(font, text, x, y, color, dropShadow);
        }

        void save(Path file, List<String> out) {
            if (file == null) return;
            try {
                if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
                ImageIO.write(image, "png", file.toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            out.add("saved " + file);
        }
    }
}
