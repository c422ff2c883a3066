package be.dalbevo.copainmods;

import be.dalbevo.copainmods.administration.Commands;
import be.dalbevo.copainmods.api.EconomyAdapter;
import be.dalbevo.copainmods.api.PropertyAdapter;
import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.essentials.EssentialsCommands;
import be.dalbevo.copainmods.essentials.EssentialsService;
import be.dalbevo.copainmods.government.CivicService;
import be.dalbevo.copainmods.integration.IntegrationAudit;
import be.dalbevo.copainmods.network.Network;
import be.dalbevo.copainmods.permissions.ServerPermissions;
import be.dalbevo.copainmods.persistence.JournalStore;
import be.dalbevo.copainmods.whitelist.WhitelistBridge;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(CopainMods.MODID)
public final class CopainMods {
    public static final String MODID = "copainmods";
    public static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<MinecraftServer, CivicService> SERVICES = new IdentityHashMap<>();

    public CopainMods(IEventBus bus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        bus.addListener(Network::register);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> start(e));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> stop(e));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> logout(e));
        NeoForge.EVENT_BUS.addListener(ServerPermissions::register);
        NeoForge.EVENT_BUS.addListener(Commands::register);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EssentialsCommands::register);
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> damage(e));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> death(e));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> stopping(e));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> login(e));
    }

    private void start(ServerStartedEvent event) {
        MinecraftServer server = event.getServer(); JournalStore store = null;
        try {
            var evo = IntegrationAudit.economy(ServerConfig.EVO.get());
            var estate = IntegrationAudit.estate(server, ServerConfig.ESTATE.get());
            store = new JournalStore(server.getWorldPath(LevelResource.ROOT).resolve("copainmods/state.cpmj"));
            var service = new CivicService(store, evo, estate, Clock.systemUTC(), ServerConfig.limits(), ServerPermissions.policy(server), ServerConfig.civicLimits());
            SERVICES.put(server, service); EssentialsService.get(server); WhitelistBridge.start(server);
            for (Path tail : store.recoveredTails()) LOGGER.warn("CopainMods recovered incomplete journal tail; original preserved at {}", tail);
            LOGGER.info("CopainMods compatibility report\n{}\n{}", service.diagnostic(), IntegrationAudit.inventory());
        } catch (IOException | RuntimeException ex) {
            if (store != null) try { store.close(); } catch (IOException suppressed) { ex.addSuppressed(suppressed); }
            throw new IllegalStateException("CopainMods : sauvegarde non chargée, arrêt pour préserver les données.", ex);
        }
    }
    private void tick(ServerTickEvent.Post event) {
        var whitelist = WhitelistBridge.get(event.getServer()); if (whitelist != null) whitelist.tick(); if (SERVICES.containsKey(event.getServer())) EssentialsService.get(event.getServer()).tick();
        if (event.getServer().getTickCount() % 200 == 0) { var service = SERVICES.get(event.getServer()); if (service != null) { try { service.revalidateProperties(); service.advanceElections(); } catch (RuntimeException ex) { LOGGER.error("CopainMods property reconciliation failed; rights remain checked at use", ex); } } }
    }
    private void logout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) { Network.forget(event.getEntity().getUUID()); if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) EssentialsService.get(p.server).forget(p); }
    private void damage(LivingIncomingDamageEvent event) { if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) { var s = EssentialsService.get(p.server); s.damage(p); if (s.god(p) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) event.setCanceled(true); } }
    private void death(LivingDeathEvent event) { if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) EssentialsService.get(p.server).death(p); }
    private void stopping(ServerStoppingEvent event) { WhitelistBridge.stop(event.getServer()); EssentialsService.close(event.getServer()); }
    private void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) EssentialsService.get(p.server).login(p); }
    private void stop(ServerStoppedEvent event) { EssentialsService.close(event.getServer()); var service = SERVICES.remove(event.getServer()); Network.clear(); if (service != null) try { service.close(); } catch (IOException ex) { LOGGER.error("CopainMods journal close failed", ex); } }

    public static CivicService service(MinecraftServer server) { var service = SERVICES.get(server); if (service == null) throw new IllegalStateException("Service indisponible."); return service; }

}
