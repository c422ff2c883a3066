/*
 * Routes each Nations screen request from a player to checks, the database and the foundation
 * coordinator, then sends the resulting view or an error back to that player. `handle` runs on the
 * server thread: it validates the request, builds a future for the chosen action, and turns
 * synchronous exceptions into a failed future. It replies on the server thread, and only if the
 * service is open and the same player object is still online. Unconfirmed foundation quotes and
 * per-player rate-limit timestamps live in two in-memory maps. These maps are read and written
 * only from the server thread; `forget` and `close` clear them.
 */
package be.dalbevo.copainmods.nations;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.nations.persistence.CitizenshipRepository;
import be.dalbevo.copainmods.nations.persistence.FoundationRepository;
import be.dalbevo.copainmods.nations.persistence.FoundationStore;
import be.dalbevo.copainmods.nations.persistence.NationsDatabase;
import be.dalbevo.copainmods.nations.persistence.NationsOperations;
import be.dalbevo.copainmods.nations.persistence.NationsRepository;
import be.dalbevo.copainmods.nations.persistence.TerritoryRepository;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.permissions.ServerPermissions;
import be.dalbevo.copainmods.territories.ChunkKey;
import be.dalbevo.copainmods.territories.FtbChunksAccess;
import be.dalbevo.copainmods.territories.TerritoryReservations;
import be.dalbevo.copainmods.territories.TerritoryStatus;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NationsService implements AutoCloseable {
	private final MinecraftServer server;
	private final NationsDatabase database;
	private final FtbFoundationWorld world;
	private final FoundationCoordinator foundations;
	/**
	 * Quote awaiting confirmation per player, kept in memory only; a confirmed or cancelled
	 * operation is looked up in the database instead when it is no longer here.
	 */
	private final Map<UUID, FoundationRequest> quotes = new HashMap<>();
	/**
	 * Time in milliseconds of each player's last accepted request, used for the 200 ms throttle.
	 */
	private final Map<UUID, Long> last = new HashMap<>();
	/**
	 * Once set, new requests are rejected and completions still in flight are dropped without
	 * reply.
	 */
	private boolean closed;

	public NationsService(MinecraftServer server, NationsDatabase database) {
		this.server = server;
		this.database = database;
		world = new FtbFoundationWorld(server);
		foundations = new FoundationCoordinator(new FoundationStore(database, Clock.systemUTC()), world);
	}

	public void handle(ServerPlayer player, Messages.Request request, boolean open) {
		if (!server.isSameThread()) throw new IllegalStateException("Nations hors thread serveur.");
		if (closed || !ServerPermissions.allowed(player, "nations.use")) throw new IllegalArgumentException("Permission Nations refusée.");
		UUID actor = player.getUUID();
		UUID token = request.operation();
		long now = System.currentTimeMillis();
		// A player with no entry defaults to 0, so the first request always passes. The timestamp
		// is stored before the action runs, so a failed request still starts the 200 ms wait.
		if (now - last.getOrDefault(actor, 0L) < 200) {
			NationsNetwork.error(player, token, "Patiente un instant avant la prochaine action.", open);
			return;
		}
		last.put(actor, now);
		CompletableFuture<NationsNetwork.View> response;
		try {
			List<String> args = request.args();
			switch (request.action()) {
				// A missing or blank first argument requests the first page; otherwise it is the
				// id after which the list resumes.
				case "nation.view" -> { UUID after = args.isEmpty() || args.getFirst().isBlank() ? null : UUID.fromString(args.getFirst()); response = view(actor, token, "", after); }
				case "nation.members", "nation.invite", "nation.accept", "nation.decline", "nation.leave", "nation.expel", "nation.revoke" -> {
					if (!ServerPermissions.allowed(player, "nations.citizenship")) throw new IllegalArgumentException("Citoyenneté non autorisée.");
					String action = request.action();
					if ((action.equals("nation.invite") || action.equals("nation.expel") || action.equals("nation.revoke")) && !ServerPermissions.allowed(player, "nations.manage"))
						throw new IllegalArgumentException("Gestion municipale non autorisée.");
					UUID target = null;
					// Only the members page takes no target. Every other citizenship action needs
					// exactly one argument.
					if (!action.equals("nation.members")) {
						if (args.size() != 1) throw new IllegalArgumentException("Sélectionne un joueur ou une invitation.");
						if (action.equals("nation.leave")) {
							// Leaving requires the literal word CONFIRMER as its single argument,
							// and the target is always the actor.
							if (!args.getFirst().equals("CONFIRMER")) throw new IllegalArgumentException("Confirme le départ de la ville.");
							target = actor;
						} else if (action.equals("nation.invite")) {
							// An invitation first resolves the argument as an online player's
							// name. If no such player is online, the argument must parse as a full
							// UUID.
							ServerPlayer online = server.getPlayerList().getPlayerByName(args.getFirst());
							try { target = online != null ? online.getUUID() : UUID.fromString(args.getFirst()); }
							catch (IllegalArgumentException ex) { throw new IllegalArgumentException("Joueur non connecté : utilise son UUID complet."); }
						} else target = UUID.fromString(args.getFirst());
					}
					// Effectively final copy of the target so the database lambda can capture it.
					UUID selected = target;
					UUID cursor = action.equals("nation.members") && !args.isEmpty() && !args.getFirst().isBlank() ? UUID.fromString(args.getFirst()) : null;
					Map<UUID, String> names = new HashMap<>();
					// Names of online players are snapshotted here on the server thread so the
					// database task can label members without touching the player list. Offline
					// players fall back to their UUID string.
					for (ServerPlayer online : server.getPlayerList().getPlayers()) names.put(online.getUUID(), online.getGameProfile().getName());
					response = database.submit(connection -> switch (action) {
						case "nation.invite" -> CitizenshipRepository.invite(connection, token, actor, selected, now);
						case "nation.accept" -> CitizenshipRepository.respond(connection, token, actor, selected, true, now);
						case "nation.decline" -> CitizenshipRepository.respond(connection, token, actor, selected, false, now);
						case "nation.leave" -> CitizenshipRepository.remove(connection, token, actor, actor, false, now);
						case "nation.expel" -> CitizenshipRepository.remove(connection, token, actor, selected, true, now);
						case "nation.revoke" -> CitizenshipRepository.revoke(connection, token, actor, selected, now);
						// Only `nation.members` reaches this case: nothing is changed and the page
						// is shown with an empty message.
						default -> "";
					}).thenCompose(message -> citizens(actor, token, message, names, cursor));
				}
				case "nation.territories" -> {
					// Either no arguments (first page) or exactly dimension, x and z of the chunk
					// to resume after. A non-numeric coordinate throws NumberFormatException,
					// which the outer catch turns into a failed response.
					if (!args.isEmpty() && args.size() != 3) throw new IllegalArgumentException("Page territoriale invalide.");
					ChunkKey cursor = args.isEmpty() ? null : new ChunkKey(args.get(0), Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2)));
					response = database.submit(connection -> TerritoryRepository.forCitizen(connection, actor, cursor)).thenCompose(page ->
						{
							CompletableFuture<NationsNetwork.View> checked = new CompletableFuture<>();
							// FTB state is inspected back on the server thread once the database
							// page arrives. The session and permission are checked again because
							// the player may have left or lost access meanwhile.
							server.execute(() ->
							{
								try {
									if (closed || server.getPlayerList().getPlayer(actor) != player) throw new IllegalStateException("Session terminée.");
									if (!ServerPermissions.allowed(player, "nations.use")) throw new IllegalArgumentException("Permission Nations refusée.");
									FtbChunksAccess ftb = new FtbChunksAccess(server, (candidate, action) -> false);
									List<NationsNetwork.Territory> chunks = page.chunks().stream().map(chunk -> {
										TerritoryStatus status;
										try { status = TerritoryStatus.compare(chunk.team(), ftb.inspect(chunk.key())); }
										catch (RuntimeException unavailable) { status = TerritoryStatus.UNKNOWN; }
										return new NationsNetwork.Territory(chunk.key().dimension(), chunk.key().x(), chunk.key().z(), chunk.team().toString(), status.name());
									}).toList();
									checked.complete(new NationsNetwork.View(token.toString(), "État FTB vérifié à l’actualisation. Aucun terrain modifié.", page.town(), List.of(), false, "", null, false, false, null, new NationsNetwork.Territories(chunks, page.more())));
								} catch (RuntimeException ex) { checked.completeExceptionally(ex); }
							});
							return checked;
						});
				}
				// Same view as the list, with only the final flag set to true.
				case "nation.new" -> response = view(actor, token, "", null).thenApply(v -> new NationsNetwork.View(v.token(), v.message(), v.ownTown(), v.rows(), v.more(), v.after(), v.offer(), false, true));
				// The local quote is dropped before building the view, so any remaining offer
				// comes from a persisted pending operation and the message tells the player to
				// resume or cancel it.
				case "nation.discard" -> { quotes.remove(actor); response = view(actor, token, "", null).thenApply(v -> new NationsNetwork.View(v.token(), v.offer() == null ? "Devis abandonné sans débit." : "Une opération est engagée : reprends-la ou annule-la ici.", v.ownTown(), v.rows(), v.more(), v.after(), v.offer(), false, false)); }
				case "nation.quote" -> {
					if (!ServerPermissions.allowed(player, "nations.found")) throw new IllegalArgumentException("Fondation non autorisée.");
					if (args.size() != 4) throw new IllegalArgumentException("Nom, nom court, couleur et description requis.");
					// The foundation chunk is always the one the player is standing in.
					ChunkKey chunk = new ChunkKey(player.serverLevel().dimension().location().toString(), player.chunkPosition().x, player.chunkPosition().z);
					// A player without an FTB team makes `orElseThrow` throw
					// NoSuchElementException, which is reported with the generic unconfirmed
					// message.
					Team team = FTBTeamsAPI.api().getManager().getTeamForPlayer(player).orElseThrow();
					String hex = args.get(2).replace("#", "");
					if (!hex.matches("[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Couleur : six chiffres hexadécimaux, par exemple 00FFFF.");
					// For example, "#00FFFF" becomes "00FFFF" and parses to 65535.
					int color = Integer.parseInt(hex, 16);
					FoundationRequest quote = new FoundationRequest(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), actor, args.get(0), args.get(1), color, args.get(3), chunk, team.getId(), NationsConfig.FOUNDATION_FEE.get(), now);
					// The quote is stored only if this preflight returns without throwing, so a
					// rejected chunk leaves no quote behind.
					new FtbChunksAccess(server, (ignored, value) -> TerritoryReservations.mayClaim(server, value, NationsConfig.SPAWN_RESERVATION.get())).preflight(player, team.getId(), chunk);
					quotes.put(actor, quote);
					response = view(actor, token, "Vérifie le terrain et les frais avant confirmation.", null);
				}
				case "nation.confirm", "nation.cancel" -> {
					if (args.size() != 1) throw new IllegalArgumentException("Devis manquant.");
					UUID operation = UUID.fromString(args.getFirst());
					boolean cancel = request.action().equals("nation.cancel");
					FoundationRequest offer = quotes.get(actor);
					// The in-memory quote is used only when its operation id matches the argument.
					// Otherwise the request is loaded from the database, and a missing one throws
					// NoSuchElementException, giving the generic message.
					CompletableFuture<FoundationRequest> lookup = offer != null && offer.operation().equals(operation) ? CompletableFuture.completedFuture(offer) :
						database.submit(connection -> FoundationRepository.find(connection, operation).orElseThrow());
					response = lookup.thenCompose(quote -> {
						if (!actor.equals(quote.actor())) throw new IllegalArgumentException("Ce devis appartient à un autre joueur.");
						return cancel ? foundations.cancel(quote) : foundations.confirm(quote);
					}).thenCompose(result -> view(actor, token, switch (result.status()) {
						case APPLIED -> "Implantation fondée : paiement et premier territoire confirmés.";
						case REFUNDED -> "Fondation abandonnée : terrain retiré et remboursement confirmé.";
						case CANCELLED -> "Devis annulé sans débit.";
						default -> "Opération enregistrée : " + result.status();
					}, null, false));
				}
				default -> throw new IllegalArgumentException("Action Nations inconnue.");
			}
		} catch (RuntimeException ex) {
			response = CompletableFuture.failedFuture(ex);
		}
		response.whenComplete((view, failure) -> server.execute(() -> {
			if (closed) return;
			ServerPlayer current = server.getPlayerList().getPlayer(actor);
			if (current == null || current != player) return;
			if (failure == null) {
				// A quote survives only while the returned view still shows it in the DEVIS state;
				// any other outcome removes it.
				if (view.offer() == null || !view.offer().state().equals("DEVIS")) quotes.remove(actor);
				NationsNetwork.send(current, view, open);
			} else {
				Throwable cause = FoundationCoordinator.root(failure);
				// Only argument and state errors carrying a message are shown verbatim. Every
				// other failure, including a missing quote or team, gets the generic message, and
				// only the exception class name is logged.
				String message = (cause instanceof IllegalArgumentException || cause instanceof IllegalStateException) && cause.getMessage() != null
					? cause.getMessage()
					: "Résultat non confirmé. Actualise pour reprendre la même opération ; aucun second achat automatique.";
				CopainMods.LOGGER.warn("Nations actor={} request={} failure={}", actor, token, cause.getClass().getSimpleName());
				NationsNetwork.error(current, token, message, open);
			}
		}));
	}

	private CompletableFuture<NationsNetwork.View> view(UUID actor, UUID token, String message, UUID after) {
		return view(actor, token, message, after, true);
	}

	private CompletableFuture<NationsNetwork.View> view(UUID actor, UUID token, String message, UUID after, boolean includeLocalQuote) {
		// The quote map is read only when already on the server thread. When this runs as a
		// continuation on another thread, no local quote is included.
		FoundationRequest local = server.isSameThread() && includeLocalQuote ? quotes.get(actor) : null;
		return database.submit(connection -> {
			// One row beyond the page size of 20 is fetched only to learn whether another page
			// exists. For example, 21 results give more = true, 20 rows, and a cursor equal to the
			// 20th row's id.
			List<NationsRepository.Civilization> list = NationsRepository.list(connection, after, 21);
			boolean more = list.size() > 20;
			List<NationsNetwork.Row> rows = list.stream().limit(20).map(value -> new NationsNetwork.Row(value.id().toString(), value.name(), value.tier().label(), value.description(), value.color())).toList();
			Optional<FoundationRequest> pending = FoundationRepository.pendingForActor(connection, actor);
			NationsNetwork.Offer offer = local == null ? null : offer(local, "DEVIS");
			// A persisted pending operation replaces the local quote in the offer, with its state
			// taken from the operation's recorded status. If that operation record is missing,
			// `orElseThrow` throws.
			if (pending.isPresent()) {
				FoundationRequest value = pending.get();
				String state = NationsOperations.find(connection, value.operation()).orElseThrow().status().name();
				offer = offer(value, state);
			}
			String own = NationsRepository.forCitizen(connection, actor).map(NationsRepository.Civilization::name).orElse("");
			return new NationsNetwork.View(token.toString(), message, own, rows, more, rows.isEmpty() ? "" : rows.getLast().id(), offer, false, false);
		});
	}

	private static NationsNetwork.Offer offer(FoundationRequest value, String state) {
		// The location reads as dimension then chunk coordinates, for example "minecraft:overworld
		// [3, -7]".
		return new NationsNetwork.Offer(value.operation().toString(), value.name(), value.slug(), value.fee(), value.chunk().dimension() + " [" + value.chunk().x() + ", " + value.chunk().z() + "]", state);
	}

	private CompletableFuture<NationsNetwork.View> citizens(UUID actor, UUID token, String message, Map<UUID, String> names, UUID cursor) {
		return database.submit(connection -> {
			var data = CitizenshipRepository.overview(connection, actor, System.currentTimeMillis(), cursor);
			Function<UUID, String> label = id -> names.getOrDefault(id, id.toString());
			Function<CitizenshipRepository.Invitation, NationsNetwork.Invitation> invitation = value -> new NationsNetwork.Invitation(value.id().toString(), value.name(), value.player().toString(), label.apply(value.player()), value.expiresAt());
			// The mayor flag is true only when the actor belongs to a town and is its mayor. The
			// next-page cursor is the last listed member's UUID, or empty when there are none.
			NationsNetwork.Citizens detail = new NationsNetwork.Citizens(data.town() != null && data.town().mayor().equals(actor), data.members().stream().map(value -> new NationsNetwork.Citizen(value.player().toString(), label.apply(value.player()), value.mayor())).toList(), data.more(), data.members().isEmpty() ? "" : data.members().getLast().player().toString(), data.inbox().stream().map(invitation).toList(), data.outbox().stream().map(invitation).toList());
			return new NationsNetwork.View(token.toString(), message, data.town() == null ? "" : data.town().name(), List.of(), false, "", null, false, false, detail);
		});
	}

	public void forget(UUID actor) {
		// Clears the quote and throttle entry for one player so neither outlives that player's
		// session.
		quotes.remove(actor);
		last.remove(actor);
	}

	@Override
	public void close() {
		// The flag is set first so completions already queued on the server thread see it and drop
		// their reply.
		closed = true;
		world.close();
		quotes.clear();
		last.clear();
	}
}
