/*
 * Turns world events into job actions and guards the placing and breaking of commerce and bank
 * blocks. One instance per server holds three things: a register of ore and log positions placed
 * by players or moved by pistons, whose later drops earn nothing; a per-day set of building
 * positions; and pending action counts per player. Event handlers add to the pending counts, and
 * the tick handler passes them to the commerce service as rewards in batches. Both registers are
 * rewritten to JSON under the world folder on every change, and a failed save of the placed
 * register sets a full flag that stops block-drop rewards.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class JobsEvents {
	/**
	 * Keyed by server identity; an entry is created on the first event that needs it and removed
	 * only by close.
	 */
	private static final Map<MinecraftServer, JobsEvents> INSTANCES = new IdentityHashMap<>();
	private final MinecraftServer server;
	private final Set<String> placed = new HashSet<>();
	private final Map<UUID, Map<String, Integer>> pending = new HashMap<>();
	/**
	 * Set once the placed register reaches its size limit or fails to save; while set, drops earn
	 * nothing and pistons are not tracked.
	 */
	private boolean full;
	private record BuildingDay(long day, Set<String> positions) {}
	/**
	 * Day -1 never matches a real day number, so the first placement starts a new day's set.
	 */
	private BuildingDay building = new BuildingDay(-1, new HashSet<>());
	
	private JobsEvents(MinecraftServer s) {
		server = s;
		Path p = path();
		try {
			if (Files.exists(p)) {
				String[] ids = CommercePersistence.JSON.fromJson(Files.readString(p), String[].class);
				placed.addAll(Arrays.asList(ids));
				full = placed.size() >= 250_000;
			}
			Path buildPath = server.getWorldPath(LevelResource.ROOT).resolve("copainmods/job-building-day.json");
			if (Files.exists(buildPath)) {
				building = CommercePersistence.JSON.fromJson(Files.readString(buildPath), BuildingDay.class);
				if (building == null || building.positions() == null) {
					throw new IllegalStateException("Registre bâtisseur invalide");
				}
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Registre des blocs placés illisible", ex);
		}
	}
	
	private Path path() {
		return server.getWorldPath(LevelResource.ROOT).resolve("copainmods/job-placed-blocks.json");
	}
	
	private static JobsEvents get(MinecraftServer s) {
		return INSTANCES.computeIfAbsent(s, JobsEvents::new);
	}
	
	public static void close(MinecraftServer s) {
		INSTANCES.remove(s);
	}
	
	private static boolean tracked(BlockState state) {
		return state.is(Tags.Blocks.ORES) || state.is(BlockTags.LOGS);
	}
	
	public static void placed(BlockEvent.EntityPlaceEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			if (e.getPlacedBlock().is(CommerceBlocks.COUNTER.get())) {
				CommerceService service = CommerceService.get(p.server);
				// A refused counter placement is canceled and returns before any job tracking
				// below runs.
				if (!service.available() || !ServerPermissions.allowed(p, "use") || !ServerPermissions.allowed(p,
						"commerce.counter")) {
					e.setCanceled(true);
					p.sendSystemMessage(Component.literal("Permission de comptoir ou EvoEconomy indisponible."));
					return;
				}
				MarketState state = service.state();
				MarketState.Counter old = state.counters.get(CommerceService.key(p, e.getPos()));
				if (old != null && !old.owner().equals(p.getStringUUID())) {
					e.setCanceled(true);
					return;
				}
				// Only a new position counts toward the limit, so placing again at one of the
				// owner's existing counter positions is still allowed.
				if (old == null && state.counters.values().stream()
						.filter(c -> c.owner().equals(p.getStringUUID())).count() >= 8) {
					e.setCanceled(true);
					p.sendSystemMessage(Component.literal("Maximum 8 comptoirs."));
					return;
				}
			}
			// A position counts once per day for the builder job; e.g. placing, breaking and
			// placing again at one spot earns one action. Air and blocks holding fluid are
			// skipped.
			if (!e.isCanceled() && !e.getPlacedBlock().isAir() && e.getPlacedBlock().getFluidState().isEmpty()) {
				JobsEvents jobs = get(p.server);
				// Days are whole days since the epoch, so the set rolls over at midnight UTC.
				long day = System.currentTimeMillis() / 86_400_000L;
				if (jobs.building.day() != day) jobs.building = new BuildingDay(day, new HashSet<>());
				String buildKey = CommerceService.key(p, e.getPos());
				if (jobs.building.positions().size() < 250_000 && jobs.building.positions().add(buildKey)) {
					try {
						AtomicBundle.write(jobs.server.getWorldPath(LevelResource.ROOT).resolve("copainmods/job-building-day.json"),
								CommercePersistence.JSON.toJson(jobs.building).getBytes(StandardCharsets.UTF_8));
					} catch (IOException ex) {
						// The position is removed again when the save fails, so the in-memory set
						// matches the file and a later placement can still count.
						jobs.building.positions().remove(buildKey);
						throw new IllegalStateException("Suivi bâtisseur non sauvegardé", ex);
					}
					jobs.add(p, "batisseur", 1);
				}
			}
			if (!tracked(e.getPlacedBlock())) {
				return;
			}
			JobsEvents jobs = get(p.server);
			// At 250,000 entries, new placements are no longer recorded, and the full flag stops
			// drop rewards.
			if (jobs.placed.size() >= 250_000) {
				jobs.full = true;
				return;
			}
			if (jobs.placed.add(CommerceService.key(p, e.getPos()))) {
				try {
					AtomicBundle.write(jobs.path(),
							CommercePersistence.JSON.toJson(jobs.placed).getBytes(StandardCharsets.UTF_8));
				} catch (IOException ex) {
					jobs.full = true;
					throw new IllegalStateException(
							"Suivi métier non sauvegardé; récompenses suspendues", ex);
				}
			}
		}
	}
	
	public static void piston(PistonEvent.Pre e) {
		if (e.getLevel() instanceof ServerLevel level) {
			PistonStructureResolver resolver = e.getStructureHelper();
			// Only a push or pull that resolves is tracked, and block states are read before the
			// move.
			if (resolver == null || !resolver.resolve()) {
				return;
			}
			JobsEvents jobs = get(level.getServer());
			if (jobs.full) {
				return;
			}
			boolean changed = false;
			Direction direction = e.getPistonMoveType().isExtend ? e.getDirection()
					: e.getDirection().getOpposite();
			// Moved tracked blocks stay marked as placed at both their old and new positions.
			for (BlockPos pos : resolver.getToPush()) {
				if (tracked(level.getBlockState(pos))) {
					// Checked before each block, this leaves 24 entries of headroom below 250,000
					// for the two keys each block adds.
					if (jobs.placed.size() >= 249_976) {
						jobs.full = true;
						return;
					}
					// Any tracked block moved by a piston is marked, including blocks never placed
					// by a player, so breaking it later earns nothing.
					changed |= jobs.placed.add(level.dimension().location() + ":" + pos.asLong());
					changed |= jobs.placed.add(level.dimension().location() + ":" + pos.relative(direction).asLong());
				}
			}
			if (changed) {
				try {
					AtomicBundle.write(jobs.path(),
							CommercePersistence.JSON.toJson(jobs.placed).getBytes(StandardCharsets.UTF_8));
				} catch (IOException ex) {
					jobs.full = true;
					throw new IllegalStateException("Suivi piston non sauvegardé", ex);
				}
			}
		}
	}
	
	public static void breaking(BlockEvent.BreakEvent e) {
		// Bank devices are handled first and the method returns after them; a failed removal
		// cancels the break and shows the error.
		if (e.getPlayer() instanceof ServerPlayer banker && BankDevices.isDevice(e.getState().getBlock())) {
			if (!BankingService.canBreak(banker, e.getPos())) {
				e.setCanceled(true);
				banker.sendSystemMessage(Component.literal(
						"Cet appareil bancaire appartient à un autre joueur ou une autre société."));
			} else {
				try {
					BankingService.remove(banker, e.getPos());
				} catch (RuntimeException ex) {
					e.setCanceled(true);
					banker.sendSystemMessage(Component.literal("Retrait non confirmé : " + ex.getMessage()));
				}
			}
			return;
		}
		if (e.getPlayer() instanceof ServerPlayer p && (e.getState().is(CommerceBlocks.COUNTER.get())
				|| e.getState().is(CommerceBlocks.BANK_VAULT.get()))) {
			CommerceService svc = CommerceService.get(p.server);
			if (!svc.canBreak(p, e.getPos())) {
				e.setCanceled(true);
				p.sendSystemMessage(Component.literal("Ce bloc bancaire ou commercial appartient à un autre joueur."));
				return;
			}
			String key = CommerceService.key(p, e.getPos());
			if (e.getState().is(CommerceBlocks.BANK_VAULT.get())) {
				// The safe owner entry is removed through a maintenance transaction. When the
				// service is unavailable, the vault still breaks without touching the entry.
				if (svc.available()) {
					svc.ledger().automatic((state, balances) -> {
						state.safeOwners.remove(key);
						return "Coffre bancaire retiré.";
					});
				}
				return;
			}
			if (svc.available() && svc.state().counters.containsKey(key)) {
				try {
					// A registered counter is closed with a fresh operation id as a normal
					// commerce action; if closing fails, the break is canceled and the reason is
					// shown.
					svc.execute(p, CommerceOperations.id(), "counterclose", List.of(key));
				} catch (RuntimeException ex) {
					e.setCanceled(true);
					p.sendSystemMessage(Component.literal(ex.getMessage()));
				}
			}
		}
	}
	
	public static void drops(BlockDropsEvent e) {
		if (e.getBreaker() instanceof ServerPlayer p && !e.getDrops().isEmpty() && !p.getAbilities().instabuild && !p.isSpectator()) {
			JobsEvents jobs = get(p.server);
			if (jobs.full) {
				return;
			}
			// A broken placed block frees its position, so the register keeps only the blocks still standing.
			if (jobs.placed.remove(CommerceService.key(p, e.getPos()))) {
				try {
					AtomicBundle.write(jobs.path(),
							CommercePersistence.JSON.toJson(jobs.placed).getBytes(StandardCharsets.UTF_8));
				} catch (IOException ex) {
					jobs.full = true;
					throw new IllegalStateException("Suivi métier non sauvegardé; récompenses suspendues", ex);
				}
				return;
			}
			// Ores are checked before logs, and crops count only at full age; any other block
			// earns nothing.
			String job = e.getState().is(Tags.Blocks.ORES) ? "mineur"
					: e.getState().is(BlockTags.LOGS) ? "bucheron"
					: (e.getState().getBlock() instanceof CropBlock crop && crop.isMaxAge(e.getState())) ? "fermier" : "";
			if (!job.isEmpty()) {
				jobs.add(p, job, 1);
			}
		}
	}
	
	public static void fish(ItemFishedEvent e) {
		if (e.getEntity() instanceof ServerPlayer p && !e.getDrops().isEmpty()) {
			get(p.server).add(p, "pecheur", 1);
		}
	}
	
	public static void hunted(LivingDeathEvent e) {
		// Only monsters whose death is not canceled and whose damage source entity is a server
		// player count for the hunter job.
		if (!e.isCanceled() && e.getEntity() instanceof Monster && e.getSource().getEntity() instanceof ServerPlayer p) {
			get(p.server).add(p, "chasseur", 1);
		}
	}
	
	private void add(ServerPlayer p, String job, int count) {
		// Actions are dropped for spectators and creative players, for player objects that are no
		// longer the online entity for that UUID, and while the commerce service is unavailable.
		if (p.isSpectator() || p.getAbilities().instabuild) {
			return;
		}
		if (server.getPlayerList().getPlayer(p.getUUID()) != p) {
			return;
		}
		if (!CommerceService.get(server).available()) {
			return;
		}
		// Counts add up per player and job until the next batch; e.g. three broken logs give
		// bucheron 3.
		pending.computeIfAbsent(p.getUUID(), x -> new HashMap<>()).merge(job, count, Integer::sum);
	}
	
	// Pending job actions are rewarded in batches every 100 ticks.
	public static void tick(ServerTickEvent.Post e) {
		JobsEvents jobs = INSTANCES.get(e.getServer());
		// Reads the map directly, so ticks never create an instance and nothing is paid before the
		// first job event on that server.
		if (jobs == null || e.getServer().getTickCount() % 100 != 0) {
			return;
		}
		// Pending counts are copied and cleared before paying, so the counts of players who are
		// offline at batch time are lost.
		HashMap<UUID, Map<String, Integer>> batch = new HashMap<>(jobs.pending);
		jobs.pending.clear();
		batch.forEach((id, byJob) -> {
			ServerPlayer p = e.getServer().getPlayerList().getPlayer(id);
			if (p != null) {
				byJob.forEach((job, count) -> {
					try {
						// Each job pays at most 64 actions per batch and the excess is discarded;
						// e.g. 100 logs in one batch reward 64. A failure is logged and the
						// remaining jobs still run.
						CommerceService.get(e.getServer()).reward(p, job, Math.min(64, count));
					} catch (RuntimeException ex) {
						CopainMods.LOGGER.error("Récompense métier non confirmée", ex);
					}
				});
			}
		});
	}
}
