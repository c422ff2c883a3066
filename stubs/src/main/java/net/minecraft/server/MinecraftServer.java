// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what CopainMods uses.
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/** One server: its world folder, the three flat dimensions, the player list, a task queue run on the server thread. */
public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final boolean dedicated;
    /**
     * The server thread is whichever thread built this object, whereas Minecraft is handed the
     * thread that runs its server loop.
     */
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ResourceManager resourceManager;
    private final PlayerList playerList;
    private final Commands commands;
    private int tickCount;
    private int spawnProtection = 16;
    private boolean onlineMode;
    private volatile boolean running = true;
    private volatile boolean stopped;

    /** The world is {@code <serverDirectory>/world}; {@code dataPacks}: folders or jars holding {@code data/<namespace>/...}. */
    public MinecraftServer(Path serverDirectory, List<Path> dataPacks, boolean dedicated) {
        this.serverDirectory = serverDirectory.toAbsolutePath().normalize();
        this.worldDirectory = this.serverDirectory.resolve("world");
        this.dedicated = dedicated;
        this.resourceManager = new MultiPackResourceManager(dataPacks);
        // The three dimensions are made at construction, while Minecraft creates its levels later
        // from the world's dimension settings.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
    }

    /** What a dedicated server does before its loop: server configs, the levels' saved chunks, permissions, then the started event. */
    public void initServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        for (ServerLevel level : getAllLevels()) level.loadChunks();
        ServerLifecycleHooks.handleServerStarting(this);
        ServerLifecycleHooks.handleServerStarted(this);
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        // Queued tasks are all drained inside the tick here, while Minecraft drains its queue in
        // the loop between ticks.
        runAllTasks();
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    public void stopServer() {
        ServerLifecycleHooks.handleServerStopping(this);
        playerList.removeAll();
        for (ServerLevel level : getAllLevels()) { level.saveChunks(); level.getDataStorage().save(); }
        running = false;
        stopped = true;
        ServerLifecycleHooks.handleServerStopped(this);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    @Override
    public void execute(Runnable task) {
        if (!isSameThread() && !stopped) pendingTasks.add(task);
        else task.run();
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return !isSameThread() && !stopped ? CompletableFuture.supplyAsync(task, this) : CompletableFuture.completedFuture(task.get());
    }

    /**
     * waitForShutdown is ignored; in Minecraft a true value also joins the server thread.
     */
    public void halt(boolean waitForShutdown) { running = false; }
    public boolean isRunning() { return running; }
    public boolean isStopped() { return stopped; }

    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()).normalize(); }
    public Path getServerDirectory() { return serverDirectory; }
    public boolean isDedicatedServer() { return dedicated; }
    public boolean usesAuthentication() { return onlineMode; }

    public void setUsesAuthentication(boolean online) {
        onlineMode = online;
        GameProfileCache.setUsesAuthentication(online);
    }

    public int getTickCount() { return tickCount; }
    public int getSpawnProtectionRadius() { return spawnProtection; }
    public void setSpawnProtectionRadius(int radius) { spawnProtection = radius; }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    /**
     * Always the empty registry access, unlike Minecraft, which returns the server's loaded
     * registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public Commands getCommands() { return commands; }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        var spawn = overworld.getSharedSpawnPos();
        return new CommandSourceStack(this, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), overworld, 4, "Server", this, null);
    }

    /** The console: what is sent to it is printed. */
    @Override
    public void sendSystemMessage(Component component) {
        // Printed to standard output; Minecraft's server writes console messages to its logger.
        System.out.println(component.getString());
    }
}
