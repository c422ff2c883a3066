// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: only what CopainMods uses.
package net.neoforged.neoforge.server;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;

public class ServerLifecycleHooks {
    private static final LevelResource SERVERCONFIG = new LevelResource("serverconfig");
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Loads every SERVER config from {@code <world>/serverconfig/}, writing defaults and comments where needed. */
    public static void handleServerAboutToStart(MinecraftServer server) {
        // NeoForge posts ServerAboutToStartEvent at the end of this hook, but this stub posts no
        // event here, so listeners for that event are never called.
        currentServer = server;
        Path folder = server.getWorldPath(SERVERCONFIG);
        for (ModContainer container : ModList.get().getContainers()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) continue;
                try {
                    Files.createDirectories(folder);
                    CommentedFileConfig file = CommentedFileConfig.builder(folder.resolve(config.getFileName()), TomlFormat.instance())
                            .sync().preserveInsertionOrder().build();
                    file.load();
                    if (!config.getSpec().isCorrect(file)) {
                        config.getSpec().correct(file);
                        file.save();
                    }
                    config.getSpec().acceptConfig(file);
                } catch (IOException e) {
                    throw new UncheckedIOException("Server config " + config.getFileName() + " could not be created", e);
                }
            }
        }
    }

    /**
     * NeoForge posts ServerStartingEvent right after initialising the permission API, but this
     * stub posts no ServerStartingEvent, so handlers registered for it never run.
     */
    public static void handleServerStarting(MinecraftServer server) { PermissionAPI.initializePermissionAPI(); }

    public static void handleServerStarted(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)); }

    public static void handleServerStopping(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }

    public static void handleServerStopped(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        currentServer = null;
        for (ModContainer container : ModList.get().getContainers()) {
            for (ModConfig config : container.getConfigs()) if (config.getType() == ModConfig.Type.SERVER) config.getSpec().acceptConfig(null);
        }
    }
}
