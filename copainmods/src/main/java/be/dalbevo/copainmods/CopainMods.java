/*
 * Wires the mod into NeoForge: the constructor registers blocks, configs, network payloads and
 * listeners on the mod bus and the game bus, and those listeners then drive each module through
 * the server lifecycle. On server start a CivicService is built around a journal file and kept in
 * a static map keyed by server. Its presence in that map is what ready and service test, and the
 * tick and login handlers skip civic work until it is there. A failed start closes the journal and
 * stops the server rather than running without saved state, while the stopping and stopped events
 * tear the modules down and drop the map entry.
 */
package be.dalbevo.copainmods;

import be.dalbevo.copainmods.administration.Commands;
import be.dalbevo.copainmods.api.EconomyAdapter;
import be.dalbevo.copainmods.api.PropertyAdapter;
import be.dalbevo.copainmods.commerce.AtmAccess;
import be.dalbevo.copainmods.commerce.CommerceBlocks;
import be.dalbevo.copainmods.commerce.CommerceCommands;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommercePersistence;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.commerce.JobsEvents;
import be.dalbevo.copainmods.commerce.SellService;
import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.essentials.EssentialsCommands;
import be.dalbevo.copainmods.essentials.EssentialsService;
import be.dalbevo.copainmods.essentials.TimeVotes;
import be.dalbevo.copainmods.estate.EstateCommands;
import be.dalbevo.copainmods.estate.EstateService;
import be.dalbevo.copainmods.estate.SpawnProtection;
import be.dalbevo.copainmods.government.CivicService;
import be.dalbevo.copainmods.integration.IntegrationAudit;
import be.dalbevo.copainmods.nations.NationsCommands;
import be.dalbevo.copainmods.nations.NationsConfig;
import be.dalbevo.copainmods.nations.NationsModule;
import be.dalbevo.copainmods.network.Network;
import be.dalbevo.copainmods.permissions.ServerPermissions;
import be.dalbevo.copainmods.persistence.JournalStore;
import be.dalbevo.copainmods.power.PowerModule;
import be.dalbevo.copainmods.whitelist.WhitelistBridge;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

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
    /**
     * An identity map, so each server instance has its own entry whatever its equals does; written
     * in start and removed in stop.
     */
    private static final Map<MinecraftServer, CivicService> SERVICES = new IdentityHashMap<>();
    public static boolean ready(MinecraftServer server) { return SERVICES.containsKey(server); }
    /**
     * Runs once at mod construction, before any server exists, so it only registers configs and
     * listeners; all per-server state is created later in start. Listeners at LOWEST priority run
     * after those registered at default priority for the same event.
     */
    public CopainMods(IEventBus bus, ModContainer container) {
        PowerModule.register(bus, container);
        CommerceBlocks.register(bus);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CommerceCommands::register);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, JobsEvents::placed);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, JobsEvents::piston);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, JobsEvents::breaking);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, JobsEvents::drops);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, JobsEvents::fish);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, JobsEvents::hunted);
        NeoForge.EVENT_BUS.addListener(JobsEvents::tick);
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, NationsConfig.SPEC, "copainnations-server.toml");
        NeoForge.EVENT_BUS.addListener(NationsCommands::register);
        NeoForge.EVENT_BUS.addListener(EstateCommands::register);
        EstateService.backend(EstateCommands::show);
        SpawnProtection.register();
        bus.addListener(Network::register);
        NeoForge.EVENT_BUS.addListener(this::start);
        NeoForge.EVENT_BUS.addListener(this::stop);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::logout);
        NeoForge.EVENT_BUS.addListener(ServerPermissions::register);
        NeoForge.EVENT_BUS.addListener(Commands::register);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EssentialsCommands::register);
        NeoForge.EVENT_BUS.addListener(this::damage); NeoForge.EVENT_BUS.addListener(this::death);
        NeoForge.EVENT_BUS.addListener(this::stopping);
        NeoForge.EVENT_BUS.addListener(this::login);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, TimeVotes::register);
    }
    /**
     * Order matters: commerce data is recovered before the adapters and journal are opened, and
     * the service is put in SERVICES before CommerceService and the other modules start, so
     * anything they reach through service(server) finds it. journal is declared outside the try so
     * the catch can close it.
     */
    private void start(ServerStartedEvent event) { MinecraftServer server = event.getServer(); JournalStore journal = null; try {
        CommercePersistence.recover(server);
        EconomyAdapter economy = IntegrationAudit.economy(ServerConfig.EVO.get());
        PropertyAdapter estate = IntegrationAudit.estate(server, ServerConfig.ESTATE.get());
        // The journal lives under the world root, so each world keeps its own state file.
        journal = new JournalStore(server.getWorldPath(LevelResource.ROOT).resolve("copainmods/state.cpmj"));
        CivicService service = new CivicService(journal, economy, estate, Clock.systemUTC(), ServerConfig.limits(), ServerPermissions.policy(server), ServerConfig.civicLimits());
        SERVICES.put(server, service);
        CommerceService.get(server);
        // Une entreprise ne peut être dissoute que sans banque, sans solde et sans contrat d'énergie ouvert.
        service.dissolutionGuard(company -> {
            // CommerceService is looked up on each check rather than captured at start, so the
            // guard sees current balances, banks and contracts. Ids are compared in their toString
            // form because commerce state is keyed by strings. If commerce is unavailable,
            // dissolution is allowed only when no economy file exists under the world root.
            // Example: a company with balance 0 and no bank, but one unclosed contract naming it
            // as supplier, is refused.
            CommerceService commerce = CommerceService.get(server);
            return commerce.available()
                    ? !commerce.state().banking.banks.containsKey(company.toString())
                    && commerce.state().companyBalances.getOrDefault(company.toString(), 0L) == 0
                    && commerce.state().power.contracts.values().stream().noneMatch(c -> !c.closed() && c.supplier().equals(company.toString()))
                    : !Files.exists(server.getWorldPath(LevelResource.ROOT).resolve("evoeconomy/economy.json"));
        });
        EssentialsService.get(server);
        WhitelistBridge.start(server);
        NationsModule.start(server);
        // Only logs; a start that recovered a partial journal write still succeeds and points to
        // the preserved original.
        for (Path tail : journal.recoveredTails()) LOGGER.warn("CopainMods recovered incomplete journal tail; original preserved at {}", tail);
        LOGGER.info("CopainMods compatibility report\n{}\n{}", service.diagnostic(), IntegrationAudit.inventory());
    } catch (IOException | RuntimeException ex) { if (journal != null) try { journal.close(); } catch (IOException suppressed) { ex.addSuppressed(suppressed);} throw new IllegalStateException("CopainMods : sauvegarde non charg\u00e9e, arr\u00eat pour pr\u00e9server les donn\u00e9es.", ex); } }
    /**
     * Runs after every server tick. Estate work runs every 200 ticks (ten seconds at the usual 20
     * ticks per second) and only once the civic service exists, while TimeVotes.tick is called
     * every tick regardless.
     */
    private void tick(ServerTickEvent.Post event) { if (SERVICES.containsKey(event.getServer()) && event.getServer().getTickCount() % 200 == 0) EstateService.tick(event.getServer()); TimeVotes.tick(event.getServer());
        // Every 100 ticks market maintenance runs, then each online player's HUD is refreshed
        // inside its own try, so one player's failure does not skip the others.
        if (SERVICES.containsKey(event.getServer()) && event.getServer().getTickCount() % 100 == 0) {
            try { CommerceService.get(event.getServer()).maintenance(); } catch (RuntimeException ex) { LOGGER.error("R\u00e9conciliation du march\u00e9 impossible", ex); }
            for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) try { CommerceNetwork.hud(p); } catch (RuntimeException ex) { LOGGER.debug("HUD indisponible", ex); }
        }
        WhitelistBridge whitelist = WhitelistBridge.get(event.getServer()); if (whitelist != null) whitelist.tick();
        if (SERVICES.containsKey(event.getServer())) EssentialsService.get(event.getServer()).tick();
        // Properties are revalidated before elections advance; if revalidation throws,
        // advanceElections is skipped for that cycle and the error is logged instead of reaching
        // the server tick.
        if (event.getServer().getTickCount() % 200 == 0) { CivicService service = SERVICES.get(event.getServer());
            if (service != null) { try { service.revalidateProperties(); service.advanceElections(); }
                catch (RuntimeException ex) { LOGGER.error("CopainMods property reconciliation failed; rights remain checked at use", ex); } } } }
    /**
     * Each cleanup step has its own instanceof test, while Network.forget runs for any logged-out
     * entity.
     */
    private void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) NationsModule.forget(player.server, player.getUUID()); if (event.getEntity() instanceof ServerPlayer p) SellService.logout(p); Network.forget(event.getEntity().getUUID()); if (event.getEntity() instanceof ServerPlayer p) AtmAccess.close(p); if (event.getEntity() instanceof ServerPlayer p) EssentialsService.get(p.server).forget(p); }
    /**
     * s.damage is notified before the god-mode check, so it also sees hits that end up cancelled;
     * damage whose type is tagged as bypassing invulnerability is never cancelled here.
     */
    private void damage(LivingIncomingDamageEvent event) { if (event.getEntity() instanceof ServerPlayer p) { EssentialsService s = EssentialsService.get(p.server); s.damage(p); if (s.god(p) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) event.setCanceled(true); } }
    private void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer p) EssentialsService.get(p.server).death(p); }
    private void stopping(ServerStoppingEvent event) { NationsModule.close(event.getServer()); WhitelistBridge.stop(event.getServer()); EssentialsService.close(event.getServer()); }
    /**
     * A civic profile is created only when the snapshot has no identity for this player, with a
     * fresh random UUID and the game profile name. Any runtime failure, including service throwing
     * before start has finished, is logged at debug and does not stop the Essentials login step.
     */
    private void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) try { CivicService svc = service(player.server); if (!svc.snapshot().identities.containsKey(player.getUUID())) svc.profile(player.getUUID(), UUID.randomUUID(), player.getGameProfile().getName()); } catch (RuntimeException ex) { LOGGER.debug("Profil citoyen non cr\u00e9\u00e9 automatiquement", ex); } if (event.getEntity() instanceof ServerPlayer p) EssentialsService.get(p.server).login(p); }
    /**
     * The service is removed from the map before being closed, so later lookups fail instead of
     * reaching a closed journal; a close failure is logged, not thrown. Nations and Essentials
     * close is also called from stopping.
     */
    private void stop(ServerStoppedEvent event) { NationsModule.close(event.getServer()); TimeVotes.close(event.getServer()); CommerceService.close(event.getServer()); JobsEvents.close(event.getServer()); EssentialsService.close(event.getServer()); CivicService service = SERVICES.remove(event.getServer()); Network.clear(); if (service != null) try { service.close(); } catch (IOException ex) { LOGGER.error("CopainMods journal close failed", ex); } }
    /**
     * Throws instead of returning null, so callers either get a live service or fail; ready lets a
     * caller test first.
     */
    public static CivicService service(MinecraftServer server) { CivicService service = SERVICES.get(server); if (service == null) throw new IllegalStateException("Service indisponible.");return service; }
}
