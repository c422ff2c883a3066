// The dev host (not a stand-in): one dedicated server stand-in and one local client in one JVM, driven from a console or from tests.
package devhost;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

import devhost.guichet.Guichet;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;

/**
 * A server on a folder ({@code <dir>/world} is its world), players who join through the login listener, commands run as a
 * player or as the console, ticks, stop. What players are sent is printed as {@code [name] text} and handed back to the caller.
 */
public final class DevHost {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String VERBS = "/COMMAND | join NAME [op] | as [NAME] | leave NAME | tick [N] | stop | luckperms group NAME WEIGHT | luckperms user PLAYER GROUP [PREFIX] | " + SiteVerbs.VERBS + " | hurt AMOUNT [void] | chatclick TEXT | " + WorldVerbs.VERBS + " | " + RequestVerb.VERBS + " | " + ClientVerbs.VERBS;
    /** The current player, whom the local client plays as: it receives the payloads sent to that player. */
    private static volatile ServerPlayer client;

    static {
        Guichet.install(); // the Discord whitelist site, started with a server that has whitelist.enabled
        NetworkRegistry.clientbound = (player, payload) -> {
            if (player == client) NetworkRegistry.handleClientbound(payload, Minecraft.getInstance().player, Minecraft.getInstance());
        };
        NetworkRegistry.serverbound = payload -> {
            if (client != null) NetworkRegistry.handleServerbound(client, payload);
        };
    }

    public final MinecraftServer server;
    /** Online players and how many of their chat and action-bar messages were already shown. */
    private final Map<ServerPlayer, int[]> shown = new LinkedHashMap<>();
    /** The menu each player was last shown in. */
    private final Map<ServerPlayer, AbstractContainerMenu> menus = new HashMap<>();
    private Screen screen;

    private DevHost(MinecraftServer server) { this.server = server; }

    /** Loads the mods on first use, then starts a server on {@code dir}: configs, outside mods, started event. */
    public static DevHost start(Path dir) {
        Path mod = ModLoader.modFile();
        FMLPaths.loadAbsolutePaths(dir);
        MinecraftServer server = new MinecraftServer(dir, List.of(mod), true);
        server.setUsesAuthentication(true); // online-mode=true, a dedicated server's default
        for (ServerLevel level : server.getAllLevels()) TicketController.validateTickets(level);
        try {
            TeamManagerImpl.start(server);
            ClaimedChunkManager.start(server);
            EconomyStorage.load(server);
            server.initServer();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Server start failed, stopping", e);
            new DevHost(server).stop();
            throw new IllegalStateException("Server start failed: " + e.getMessage(), e);
        }
        LOGGER.info("Server started on {}", server.getServerDirectory());
        return new DevHost(server);
    }

    /** Logs {@code name} in (offline-mode UUID), at permission level 4 if {@code op}; returns what it was sent. */
    public List<String> join(String name, boolean op) {
        // The UUID is the offline-mode one even though authentication is on, whereas a dedicated
        // server in online mode takes the UUID that the session service returns.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        Connection connection = new Connection();
        ServerLoginPacketListenerImpl login = new ServerLoginPacketListenerImpl(server, connection);
        login.handleHello(profile);
        // The login listener is ticked with the server until it decides, as a game tick would (30 s at most).
        for (int ticks = 0; login.getState() == ServerLoginPacketListenerImpl.State.VERIFYING && connection.isConnected(); ticks++) {
            login.tick();
            if (login.getState() != ServerLoginPacketListenerImpl.State.VERIFYING || !connection.isConnected()) break;
            if (ticks == 600) connection.disconnect(Component.literal("Took too long to log in"));
            tick(1);
            sleep(50);
        }
        if (login.getState() != ServerLoginPacketListenerImpl.State.ACCEPTED || !connection.isConnected()) {
            // The client shows the login disconnect packet's reason when the server sent one.
            String reason = connection.getSentPackets().stream().filter(p -> p instanceof ClientboundLoginDisconnectPacket)
                    .map(p -> ((ClientboundLoginDisconnectPacket) p).reason().getString()).reduce((a, b) -> b)
                    .orElse(connection.getDisconnectReason() == null ? "refused" : connection.getDisconnectReason().getString());
            List<String> lines = new ArrayList<>();
            show(name, "disconnected: " + reason, lines);
            return lines;
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        // Op is a permission level set on the player here, not an entry in the server's ops list
        // as with /op.
        player.permissionLevel = op ? 4 : 0;
        shown.put(player, new int[2]);
        server.getPlayerList().placeNewPlayer(connection, player);
        play(player);
        return deliver(player);
    }

    /** The player {@code name} leaves the game. */
    public void leave(String name) {
        ServerPlayer player = player(name);
        deliver(player);
        shown.remove(player);
        if (client == player) play(null);
        player.connection.disconnect(Component.literal("Disconnected"));
    }

    /** Runs a command as {@code name}, or as the console when null; returns what that player (or the console) was sent. */
    public List<String> run(String name, String command) {
        ServerPlayer player = name == null ? null : player(name);
        if (player == null) {
            List<String> console = new ArrayList<>();
            CommandSourceStack base = server.createCommandSourceStack();
            server.getCommands().performPrefixedCommand(new CommandSourceStack(message -> {
                console.add(message.getString());
                System.out.println(message.getString());
            }, base.getPosition(), base.getLevel(), 4, "Server", server, null), command);
            deliver(null);
            return console;
        }
        if (player == client && ClientVerbs.command(command)) return deliver(player); // a client command, run by the local client
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        return deliver(player);
    }

    /** {@code n} server ticks, each followed by a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            // The game passes whether the tick still has time left; here the answer is always yes.
            server.tickServer(() -> true);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            Minecraft.getInstance().tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        deliver(null);
    }

    /** Stopping and stopped events, everyone disconnected, the world and the outside mods saved. */
    public void stop() {
        if (server.isStopped()) return;
        play(null);
        server.stopServer();
        deliver(null);
        TeamManagerImpl.stop();
        ClaimedChunkManager.stop();
        try { if (EconomyStorage.get() != null) EconomyStorage.get().save(); } catch (RuntimeException e) { LOGGER.error("EvoEconomy save failed", e); } // what EvoEconomy does on stop
        LOGGER.info("Server stopped");
    }

    // The world verbs (WorldVerbs): each returns what the player was sent.
    public List<String> tp(String name, double x, double y, double z) { return world(name, p -> WorldVerbs.tp(p, x, y, z)); }
    public List<String> look(String name, int x, int y, int z) { return world(name, p -> WorldVerbs.look(p, new BlockPos(x, y, z))); }
    public List<String> give(String name, String item, int count) { return world(name, p -> WorldVerbs.give(p, item, count)); }
    public List<String> place(String name, String block, int x, int y, int z) { return world(name, p -> WorldVerbs.place(p, block, new BlockPos(x, y, z))); }
    public List<String> breakBlock(String name, int x, int y, int z) { return world(name, p -> WorldVerbs.breakBlock(p, new BlockPos(x, y, z))); }
    public List<String> use(String name, int x, int y, int z) { return world(name, p -> WorldVerbs.use(p, new BlockPos(x, y, z))); }
    public List<String> fish(String name) { return world(name, WorldVerbs::fish); }
    public List<String> kill(String name, String mob) { return world(name, p -> WorldVerbs.kill(p, mob)); }
    /** A block of the world as generated (no event), and a piston at x y z facing {@code facing} that extends. */
    public void setBlock(String block, int x, int y, int z) { WorldVerbs.setBlock(server.overworld(), block, new BlockPos(x, y, z)); deliver(null); }
    public void push(int x, int y, int z, net.minecraft.core.Direction facing) { WorldVerbs.push(server.overworld(), new BlockPos(x, y, z), facing); deliver(null); }
    private List<String> world(String name, java.util.function.Consumer<ServerPlayer> verb) { ServerPlayer p = player(name); verb.accept(p); return deliver(p); }

    /** The current player, whom the local client plays as (null: none). */
    static ServerPlayer client() { return client; }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** One console line; false once the server has stopped. */
    public boolean console(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (line.isBlank() || line.strip().startsWith("#") ? "" : words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "as" -> play(words.length > 1 ? player(words[1]) : null);
                case "leave" -> leave(words[1]);
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "stop" -> stop();
                case "key", "screen", "click", "type", "esc", "hud", "tab" -> ClientVerbs.console(this, line);
                case "site" -> SiteVerbs.run(words);
                case "hurt", "chatclick" -> PlayerVerbs.console(this, client, line);
                case "request" -> RequestVerb.console(client, line);
                case "tp", "look", "give", "setblock", "place", "break", "use", "push", "fish", "kill" -> WorldVerbs.console(this, client == null ? null : client.getGameProfile().getName(), words);
                case "luckperms" -> { if (words[1].equals("group")) LuckPermsStandIn.group(words[2], Integer.parseInt(words[3]));
                    else LuckPermsStandIn.user(player(words[2]).getUUID(), words[3], words.length > 4 ? line.strip().split("\\s+", 5)[4] : null); }
                default -> {
                    if (words[0].startsWith("/")) run(client == null ? null : client.getGameProfile().getName(), line.strip());
                    else System.out.println("Unknown line: " + line + "\nLines: " + VERBS);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e.getMessage() + "\nLines: " + VERBS);
        }
        return !server.isStopped();
    }

    /** Shows each player's new messages (and who was disconnected); returns the texts sent to {@code who}. */
    List<String> deliver(ServerPlayer who) {
        List<String> mine = new ArrayList<>();
        for (var it = shown.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            ServerPlayer player = entry.getKey();
            int[] seen = entry.getValue();
            String name = player.getGameProfile().getName();
            List<String> sink = player == who ? mine : new ArrayList<>();
            for (; seen[0] < player.chat.size(); seen[0]++) show(name, player.chat.get(seen[0]).getString(), sink);
            for (; seen[1] < player.actionBar.size(); seen[1]++) show(name, "(action bar) " + player.actionBar.get(seen[1]).getString(), sink);
            // A menu opened or closed on the server (the client is sent its title); printed only, tests read the menu itself.
            AbstractContainerMenu menu = menus.put(player, player.containerMenu);
            if (menu != null ? menu != player.containerMenu : player.containerMenu != player.inventoryMenu) System.out.println("[" + name + "] (menu) "
                    + (player.containerMenu == player.inventoryMenu ? "closed" : player.menuTitle == null ? "" : player.menuTitle.getString()));
            if (!server.getPlayerList().getPlayers().contains(player)) {
                Component reason = player.connection.getConnection().getDisconnectReason();
                show(name, "disconnected: " + (reason == null ? "" : reason.getString()), sink);
                it.remove();
                menus.remove(player);
                if (client == player) play(null);
            }
        }
        // What the local client shows: a screen opened or closed by what the server sent.
        ClientVerbs.sync(this, client);
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != screen && client != null) {
            screen = mc.screen;
            show(client.getGameProfile().getName(), "(screen) " + (screen == null ? "closed"
                    : screen.getClass().getSimpleName() + " " + screen.getTitle().getString()), client == who ? mine : new ArrayList<>());
        }
        return mine;
    }

    private static void show(String name, String text, List<String> sink) {
        sink.add(text);
        for (String line : text.split("\n", -1)) System.out.println("[" + name + "] " + line);
    }

    /** Makes {@code player} the current one, whom the local client plays as (none: the console). */
    private void play(ServerPlayer player) {
        client = player;
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        screen = null;
        mc.level = player == null ? null : new ClientLevel(player.level().dimension());
        mc.player = player == null ? null : new LocalPlayer(mc.level, player.getGameProfile(), new ClientPacketListener());
    }

    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The console: {@code java devhost.DevHost [DIR]} reads lines from standard input and ticks 20 times a second. */
    public static void main(String[] args) throws InterruptedException {
        // The event bus logs through Log4j, which has no backend here: its simple logger prints to the console, unasked.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // --luckperms loads the LuckPerms stand-in as the active permission handler; --luckperms=inactive leaves NeoForge's.
        for (String arg : args) if (arg.startsWith("--luckperms")) LuckPermsStandIn.load(!arg.endsWith("=inactive"));
        DevHost host = start(Path.of(args.length > 0 && !args[0].startsWith("--") ? args[0] : "run"));
        System.out.println("Ready. Lines: " + VERBS);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                LOGGER.error("Console read failed", e);
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        for (long next = System.nanoTime(); running; ) {
            for (String line; running && (line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) {
                if (!line.isBlank()) System.out.println("> " + line);
                running = host.console(line);
            }
            if (running) host.tick(1);
            next = Math.max(next + 50_000_000L, System.nanoTime());
        }
    }
}
