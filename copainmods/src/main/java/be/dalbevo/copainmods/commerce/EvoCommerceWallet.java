/*
 * Keeps the commerce state and the player wallet balances in step and writes both to disk in one
 * commit. The constructor loads the commerce state from the copainmodsCommerce entry of the
 * economy JSON and applies the jobs reset once. Each transaction runs a Work callback on copies of
 * the state and balances, builds the new file images, commits them, and only then swaps the copies
 * in. Operations carrying an id leave receipts, so a repeated request returns the stored result.
 * An I/O failure marks the wallet unusable and halts the server, and calls must come from the
 * server thread.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.CopainMods;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class EvoCommerceWallet {
	@FunctionalInterface
	public interface Work {
		String run(MarketState state, Map<String, Long> balances);
	}
	
	@FunctionalInterface
	public interface ImageCommitter {
		void commit(Path root, Map<String, byte[]> images) throws IOException;
	}
	
	private final MinecraftServer server;
	private final Path root;
	private final Path file;
	private MarketState state;
	/**
	 * Set after an IOException in a transaction; from then on storage() refuses every balance read
	 * and transaction.
	 */
	private boolean poisoned;
	
	public EvoCommerceWallet(MinecraftServer server) {
		this.server = server;
		root = server.getWorldPath(LevelResource.ROOT);
		file = root.resolve("evoeconomy/economy.json");
		try {
			CommercePersistence.recover(server);
			if (Files.exists(file)) {
				JsonObject d = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
				state = d.has("copainmodsCommerce")
						? CommercePersistence.JSON.fromJson(d.get("copainmodsCommerce"), MarketState.class)
						: new MarketState();
			} else {
				state = new MarketState();
			}
			state.validate();
			// The backup is written only if it does not already exist. When the economy file is
			// absent, the reset stays in memory until the next commit writes it.
			if (state.jobsRevision < JobProgression.RESET_REVISION) {
				Path backup = root.resolve("copainmods/backups/jobs-before-revision-1.json");
				if (!Files.exists(backup)) {
					AtomicBundle.write(backup, CommercePersistence.JSON.toJson(state).getBytes(StandardCharsets.UTF_8));
				}
				JobProgression.resetForRelease(state);
				CopainMods.LOGGER.info("Jobs reset revision {} applied to all players; wallet balances preserved",
						JobProgression.RESET_REVISION);
				if (Files.exists(file)) {
					JsonObject doc = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
					doc.add("copainmodsCommerce", CommercePersistence.JSON.toJsonTree(state));
					AtomicBundle.commit(root, Map.of("evoeconomy/economy.json",
							CommercePersistence.JSON.toJson(doc).getBytes(StandardCharsets.UTF_8)));
				}
			}
		} catch (IOException ex) {
			throw new IllegalStateException("Lecture du commerce impossible", ex);
		}
	}
	
	// Deep copy through JSON so callers cannot mutate the committed state.
	public MarketState state() {
		return CommercePersistence.JSON.fromJson(CommercePersistence.JSON.toJson(state), MarketState.class);
	}
	
	public MarketState.Profession profession(UUID player) {
		// A player with no stored profession gets a fresh record named aucun with zero values, and
		// that record is not added to the state.
		return state.professions.getOrDefault(player.toString(), new MarketState.Profession("aucun", 0, 0, 0, 0));
	}
	
	public long balance(UUID player) {
		return storage().balance(player);
	}
	
	private EconomyStorage storage() {
		EconomyStorage s = EconomyStorage.get();
		if (s == null || poisoned) {
			throw new IllegalArgumentException("Économie temporairement indisponible.");
		}
		return s;
	}
	
	public String automatic(Work work) {
		// Runs without an actor or operation id, so no receipt is written and a repeat is not
		// detected.
		return transact(null, null, "maintenance", false, work);
	}
	
	public String transact(ServerPlayer player, UUID operation, String fingerprint, boolean inventory, Work work) {
		return transactTogether(player, operation, fingerprint, inventory, work, null);
	}
	
	public String transactTogether(ServerPlayer player, UUID operation, String fingerprint, boolean inventory,
			Work work, ImageCommitter together) {
		if (player == null && (operation != null || inventory)) {
			throw new IllegalArgumentException("Acteur de transaction manquant");
		}
		// Requires the player's own inventory screen and an empty cursor, so no held items sit
		// outside the inventory snapshot taken below.
		if (inventory && (player.containerMenu != player.inventoryMenu || !player.containerMenu.getCarried().isEmpty())) {
			throw new IllegalArgumentException(
					"Ferme ton coffre et range les objets portés par le curseur avant de commercer.");
		}
		if (!server.isSameThread()) {
			throw new IllegalStateException("Transaction hors thread serveur");
		}
		if (operation != null) {
			CommerceOperations.validate(operation, System.currentTimeMillis());
		}
		EconomyStorage storage = storage();
		// A known operation id replays its stored result only for the same player with the same
		// fingerprint, and any other reuse is refused; e.g. retrying a company deposit with
		// identical arguments returns the first confirmation without charging twice.
		MarketState.Receipt previous = operation == null ? null : state.receipts.get(operation.toString());
		if (previous != null) {
			if (previous.actor().equals(player.getStringUUID())
					&& previous.fingerprint().equals(fingerprint)) {
				return previous.result();
			}
			throw new IllegalArgumentException("Identifiant d'opération réutilisé.");
		}
		MarketState next = state();
		// Drop time-based receipts older than one day.
		next.receipts.keySet().removeIf(k -> {
			UUID id = UUID.fromString(k);
			return id.version() == 7 && System.currentTimeMillis() - CommerceOperations.time(id) > 86_400_000L;
		});
		// The 100,000 cap applies only to calls that would add a receipt, and it is checked after
		// expired receipts are pruned.
		if (operation != null && next.receipts.size() >= 100_000) {
			throw new IllegalArgumentException("Journal de transactions plein; contacter le staff.");
		}
		HashMap<String, Long> balances = new HashMap<>(storage.balances);
		// Saved before the work runs so a failing work can have the inventory restored below.
		ListTag before = inventory ? player.getInventory().save(new ListTag()) : null;
		boolean started = false;
		try {
			String result = work.run(next, balances);
			if (operation != null) {
				next.receipts.put(operation.toString(),
						new MarketState.Receipt(player.getStringUUID(), fingerprint, result));
			}
			next.validate();
			// The economy document is rebuilt from the live storage object, with its balances
			// replaced by the working copy and the commerce state embedded, so both land in the
			// same image.
			JsonObject doc = CommercePersistence.JSON.toJsonTree(storage).getAsJsonObject();
			doc.add("balances", CommercePersistence.JSON.toJsonTree(balances));
			doc.add("copainmodsCommerce", CommercePersistence.JSON.toJsonTree(next));
			LinkedHashMap<String, byte[]> images = new LinkedHashMap<>();
			images.put("evoeconomy/economy.json", CommercePersistence.JSON.toJson(doc).getBytes(StandardCharsets.UTF_8));
			if (inventory) {
				CompoundTag tag = player.saveWithoutId(new CompoundTag());
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				NbtIo.writeCompressed(tag, bytes);
				images.put("playerdata/" + player.getStringUUID() + ".dat", bytes.toByteArray());
			}
			// From here on, a RuntimeException no longer restores the inventory snapshot.
			started = true;
			if (together == null) {
				AtomicBundle.commit(root, images);
			} else {
				together.commit(root, images);
			}
			// The live balances map is refilled in place and the state is swapped only after the
			// commit returns, so a failed commit leaves the in-memory values unchanged.
			storage.balances.clear();
			storage.balances.putAll(balances);
			state = next;
			if (inventory) {
				player.containerMenu.broadcastChanges();
			}
			return result;
		} catch (IOException ex) {
			// Any IOException, including one from NBT encoding before the commit starts, poisons
			// the wallet and halts the server instead of continuing.
			poisoned = true;
			server.halt(false);
			throw new IllegalStateException(
					"Transaction interrompue; reprise automatique au redémarrage. Ne répète pas l'achat.", ex);
		} catch (RuntimeException ex) {
			if (!started && inventory) {
				player.getInventory().load(before);
				player.containerMenu.broadcastChanges();
			}
			throw ex;
		}
	}
}
