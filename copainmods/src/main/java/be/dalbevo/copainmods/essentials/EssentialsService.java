/*
 * Keeps one service per running server, with persistent homes, back points, spawn and block and
 * ignore lists in EssentialsData, and session-only state in memory: requests, pending warmups,
 * cooldowns, message windows, reply links, and fly and god grants. Every teleport becomes a
 * Pending entry, which tick completes once its due tick passes or drops if the player moves,
 * changes state or leaves. safe checks the destination when the teleport is queued and again at
 * finish. Fly and god grants remember who granted them, and tick rechecks that player every 20
 * ticks. All times are server tick counts, with config seconds multiplied by 20.
 */
package be.dalbevo.copainmods.essentials;

import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** Comportement Essentials isolé par serveur. */
public final class EssentialsService {
    /**
     * Keyed by server identity rather than equals, so each server instance gets its own service;
     * entries stay until close removes them.
     */
    private static final Map<MinecraftServer, EssentialsService> SERVICES = new IdentityHashMap<>();

    /**
     * The first call for a server runs the constructor, which loads or creates the saved data.
     */
    public static EssentialsService get(MinecraftServer server) {
        return SERVICES.computeIfAbsent(server, EssentialsService::new);
    }

    /**
     * Accepted only on the server thread and only for a dimension the server has loaded. The spawn
     * pitch is fixed at 0, and the data is only marked dirty, not written at once as save does.
     */
    public static void configureSpawn(MinecraftServer server, String dimension, double x, double y, double z, float yaw) {
        if (!server.isSameThread() || server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension))) == null)
            throw new IllegalArgumentException("Monde de spawn indisponible.");
        EssentialsService service = get(server);
        service.data.spawn = new EssentialsData.Place(dimension, x, y, z, yaw, 0f);
        service.data.setDirty();
    }

    public static void close(MinecraftServer server) {
        // The service is removed first, then forget revokes each online player's fly grant and
        // clears their session entries on that removed instance.
        EssentialsService service = SERVICES.remove(server);
        if (service != null)
            for (ServerPlayer player : server.getPlayerList().getPlayers()) service.forget(player);
    }

    /**
     * here is true when the target is to come to the sender; expires is the tick from which the
     * request no longer matches.
     */
    private record Request(UUID sender, UUID target, boolean here, long expires) {}
    /**
     * origin is the mover's position when queued and lets tick detect movement; author and consent
     * are rechecked in finish because permissions or blocks may change during the warmup.
     */
    private record Pending(EssentialsData.Place origin, EssentialsData.Place destination, long due, UUID author, String permission, Request consent) {}

    private final MinecraftServer server;
    public final EssentialsData data;
    /**
     * Keyed by sender, so each player has at most one outgoing request.
     */
    private final Map<UUID, Request> requests = new HashMap<>();
    /**
     * Keyed by the player who will move.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Tick before which the player cannot start another warmup teleport.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    private final Map<UUID, Long> requestCooldowns = new HashMap<>();
    /**
     * Send ticks per sender, oldest first, used as a 100-tick sliding window.
     */
    private final Map<UUID, Deque<Long>> messages = new HashMap<>();
    /**
     * Maps the flying player to the player who granted flight; gods uses the same layout.
     */
    private final Map<UUID, UUID> flyers = new HashMap<>();
    private final Map<UUID, UUID> gods = new HashMap<>();
    /**
     * Each side of the latest private message points to the other.
     */
    private final Map<UUID, UUID> replies = new HashMap<>();

    private EssentialsService(MinecraftServer server) {
        this.server = server;
        // Loads the data from overworld storage under a fixed name, or creates it if none exists.
        data = server.overworld().getDataStorage().computeIfAbsent(EssentialsData.FACTORY, "copainmods_essentials");
        // If the file exists but the data was not marked as loaded from disk, startup stops, so an
        // empty set is never saved over it. Setting the flag afterwards keeps a data set created
        // here from tripping this check on a later construction.
        if (Files.exists(server.getWorldPath(LevelResource.ROOT).resolve("data/copainmods_essentials.dat")) && !data.loadedFromDisk)
            throw new IllegalStateException("Données Essentials illisibles : restauration requise avant démarrage.");
        data.loadedFromDisk = true;
    }
    public static void say(ServerPlayer player, String message) { player.sendSystemMessage(Component.literal(message)); }
    public static void require(ServerPlayer player, String node) { ServerPermissions.require(player, "essentials." + node); }
    private long now() { return server.getTickCount(); }
    public boolean hasPendingTeleport(UUID player) { return pending.containsKey(player); }
    /**
     * Marks the data dirty and writes all of the overworld storage at once.
     */
    public void save() { data.setDirty(); server.overworld().getDataStorage().save(); }

    /**
     * A player with no homes gets an empty map, so an unknown name and a missing map both end in
     * the same error. The player is both mover and author, so the normal warmup and cooldown
     * apply.
     */
    public void home(ServerPlayer player, String raw) {
        require(player, "home");
        EssentialsData.Place place = data.homes.getOrDefault(player.getUUID(), Map.of()).get(EssentialsData.name(raw));
        if (place == null) throw new IllegalArgumentException("Home introuvable.");
        teleport(player, place, player, "home", false);
    }

    public void sethome(ServerPlayer player, String raw) {
        require(player, "sethome");
        String name = EssentialsData.name(raw);
        var homes = data.homes.computeIfAbsent(player.getUUID(), id -> new LinkedHashMap<>());
        // Replacing an existing name never counts toward the limit. With a limit of 3 and homes a,
        // b and c, setting a again overwrites it, but setting d throws. The unlimited permission
        // still caps homes at 100.
        int limit = ServerPermissions.allowed(player, "essentials.homes.unlimited") ? 100 : ServerConfig.HOMES.get();
        if (!homes.containsKey(name) && homes.size() >= limit) throw new IllegalArgumentException("Limite de homes : " + limit);
        homes.put(name, EssentialsData.Place.of(player));
        save();
    }

    public void request(ServerPlayer sender, ServerPlayer target, boolean here) {
        require(sender, here ? "tpahere" : "tpa");
        if (sender == target) throw new IllegalArgumentException("Choisir un autre joueur.");
        // A block by the target, or an ignore in either direction, refuses the request.
        if (data.blocked.contains(target.getUUID()) || ignored(target, sender) || ignored(sender, target)) throw new IllegalArgumentException("Ce joueur refuse les demandes.");
        if (pending.containsKey(sender.getUUID())) throw new IllegalArgumentException("Téléportation déjà en préparation.");
        if (requests.containsKey(sender.getUUID())) throw new IllegalArgumentException("Annuler la demande précédente avec /copain essentials tpacancel.");
        // 100 ticks is 5 seconds. The cooldown is set before the request is stored, so it applies
        // even to a request that later expires or is denied.
        if (requestCooldowns.getOrDefault(sender.getUUID(), 0L) > now()) throw new IllegalArgumentException("Attendre 5 secondes entre les demandes.");
        requestCooldowns.put(sender.getUUID(), now() + 100L);
        // TP_EXPIRY is in seconds, so a value of 60 gives an expiry 1200 ticks from now.
        requests.put(sender.getUUID(), new Request(sender.getUUID(), target.getUUID(), here, now() + ServerConfig.TP_EXPIRY.get() * 20L));
        say(target, sender.getGameProfile().getName() + (here ? " souhaite vous faire venir à lui." : " souhaite venir à vous.")
                + " /copain essentials tpaccept " + sender.getGameProfile().getName()
                + " ou /copain essentials tpdeny " + sender.getGameProfile().getName());
    }

    public void answer(ServerPlayer target, ServerPlayer named, boolean accept) {
        require(target, accept ? "tpaccept" : "tpdeny");
        // Only unexpired requests aimed at this target match. A null named accepts any sender, so
        // exactly one match is needed: two requests with no name given fail with a count of 2.
        List<Request> matches = requests.values().stream()
                .filter(request -> request.target.equals(target.getUUID()) && request.expires > now())
                .filter(request -> named == null || request.sender.equals(named.getUUID()))
                .toList();
        if (matches.size() != 1) throw new IllegalArgumentException("Précisez le joueur : " + matches.size() + " demande(s) active(s).");
        Request request = matches.getFirst();
        // The request is removed before the later checks, so an accept that fails still uses it
        // up.
        requests.remove(request.sender);
        ServerPlayer sender = server.getPlayerList().getPlayer(request.sender);
        if (sender == null) throw new IllegalArgumentException("Joueur déconnecté.");
        if (!accept) { say(sender, "Demande refusée."); return; }
        if (data.blocked.contains(target.getUUID()) || ignored(target, sender) || ignored(sender, target))
            throw new IllegalArgumentException("Demandes désactivées.");
        // The sender's permission is checked again, since it may have changed since the request.
        require(sender, request.here ? "tpahere" : "tpa");
        // For tpahere the target moves to the sender. The destination is a snapshot taken at
        // acceptance, so the mover does not follow the other player if they walk away.
        ServerPlayer mover = request.here ? target : sender;
        ServerPlayer destination = request.here ? sender : target;
        // The sender is the author, and the request goes along as consent so finish can recheck
        // the target.
        teleport(mover, EssentialsData.Place.of(destination), sender, request.here ? "tpahere" : "tpa", false, request);
        say(target, "Demande acceptée.");
    }

    /**
     * Drops the player's own request, their own pending teleport, and any pending teleport they
     * authored, such as a tpahere target still warming up.
     */
    public void cancel(ServerPlayer player) { requests.remove(player.getUUID()); pending.remove(player.getUUID()); pending.values().removeIf(t -> t.author.equals(player.getUUID())); }

    public boolean ignored(ServerPlayer target, ServerPlayer sender) {
        // True when target's ignore set holds sender; a player with no set ignores no one.
        return data.ignored.getOrDefault(target.getUUID(), Set.of()).contains(sender.getUUID());
    }

    public void message(ServerPlayer sender, ServerPlayer target, String text) {
        if (sender == target) throw new IllegalArgumentException("Choisir un autre joueur.");
        // Rejects blank text, more than 256 UTF-16 chars, control or format characters, and code
        // point 167.
        if (text.isBlank() || text.length() > 256 || text.codePoints().anyMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT || c == 167))
            throw new IllegalArgumentException("Message invalide (256 caractères maximum).");
        if (ignored(target, sender) || ignored(sender, target)) throw new IllegalArgumentException("Messages bloqués.");
        var times = messages.computeIfAbsent(sender.getUUID(), id -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now() - 100) times.removeFirst();
        if (times.size() >= 5) throw new IllegalArgumentException("Messages trop rapides : 5 messages par 5 secondes.");
        times.addLast(now());
        say(target, "[MP de " + sender.getGameProfile().getName() + "] " + text);
        say(sender, "[MP à " + target.getGameProfile().getName() + "] " + text);
        replies.put(sender.getUUID(), target.getUUID());
        replies.put(target.getUUID(), sender.getUUID());
    }

    public ServerPlayer replyTarget(ServerPlayer player) {
        UUID id = replies.get(player.getUUID());
        // A stored partner who has gone offline is handled the same as having no partner.
        var target = id == null ? null : server.getPlayerList().getPlayer(id);
        if (target == null) throw new IllegalArgumentException("Aucun correspondant connecté.");
        return target;
    }
    /**
     * Teleports started this way have no consent request to recheck.
     */
    public void teleport(ServerPlayer mover, EssentialsData.Place destination, ServerPlayer author, String permission, boolean immediate) {
        teleport(mover, destination, author, permission, immediate, null);
    }
    private void teleport(ServerPlayer mover, EssentialsData.Place destination, ServerPlayer author, String permission, boolean immediate, Request consent) {
        // Checks run in order: author permission, mover state, destination safety, cooldown, then
        // any existing pending teleport. Any failure throws before anything is queued.
        require(author, permission);
        if (mover.isPassenger() || mover.isSleeping() || !mover.isAlive()) throw new IllegalArgumentException("Téléportation impossible dans cet état.");
        safe(mover, destination);
        if (!immediate && !ServerPermissions.allowed(mover, "essentials.cooldown.bypass")
                && cooldowns.getOrDefault(mover.getUUID(), 0L) > now()) throw new IllegalArgumentException("Téléportation en recharge.");
        if (pending.containsKey(mover.getUUID())) throw new IllegalArgumentException("Téléportation déjà en préparation.");
        // The cooldown bypass also skips the warmup. With TP_WARMUP 3 the delay is 60 ticks, while
        // immediate or bypass gives 0.
        long delay = immediate || ServerPermissions.allowed(mover, "essentials.cooldown.bypass") ? 0 : ServerConfig.TP_WARMUP.get() * 20L;
        pending.put(mover.getUUID(), new Pending(EssentialsData.Place.of(mover), destination, now() + delay, author.getUUID(), permission, consent));
        // With no delay the teleport finishes inside this call, so finish's exceptions reach the
        // caller here, whereas tick catches them.
        if (delay == 0) finish(mover);
        else say(mover, "Téléportation dans " + ServerConfig.TP_WARMUP.get() + " s. Ne bougez pas ; les dégâts l'annulent.");
    }

    private ServerLevel safe(ServerPlayer player, EssentialsData.Place place) {
        // Resolves the dimension id. Both queueing and finish call this, so a destination that
        // turns unsafe during the warmup is refused.
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(place.dimension())));
        if (level == null) throw new IllegalArgumentException("Dimension indisponible.");
        BlockPos pos = BlockPos.containing(place.x(), place.y(), place.z());
        // With a build range from -64 to 320, y must lie between -63 and 318 inclusive.
        if (!level.getWorldBorder().isWithinBounds(pos) || place.y() < level.getMinBuildHeight() + 1 || place.y() > level.getMaxBuildHeight() - 2)
            throw new IllegalArgumentException("Destination hors limites.");
        // Loads the chunk first so the collision and block checks below read real blocks.
        level.getChunk(pos);
        // Moves the player's current hitbox to the destination, so the check uses the player's
        // actual size.
        var box = player.getBoundingBox().move(place.x() - player.getX(), place.y() - player.getY(), place.z() - player.getZ());
        // Needs free space for the hitbox, no fluid at feet or head, a sturdy top face below, and
        // no magma block or campfire underfoot.
        if (!level.noCollision(player, box) || !level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.above()).isEmpty()
                || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)
                || level.getBlockState(pos.below()).is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                || level.getBlockState(pos.below()).is(net.minecraft.world.level.block.Blocks.CAMPFIRE))
            throw new IllegalArgumentException("Destination dangereuse ou obstruée. Replacer le point sur un sol stable.");
        // Checks the block below, the feet block and the head block against the listed hazards.
        for (BlockPos at : List.of(pos.below(), pos, pos.above())) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(at);
            if (List.of(net.minecraft.world.level.block.Blocks.FIRE, net.minecraft.world.level.block.Blocks.SOUL_FIRE,
                    net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE, net.minecraft.world.level.block.Blocks.CACTUS,
                    net.minecraft.world.level.block.Blocks.SWEET_BERRY_BUSH, net.minecraft.world.level.block.Blocks.WITHER_ROSE,
                    net.minecraft.world.level.block.Blocks.POWDER_SNOW, net.minecraft.world.level.block.Blocks.POINTED_DRIPSTONE)
                    .contains(state.getBlock()))
                throw new IllegalArgumentException("Bloc dangereux à destination.");
        }
        return level;
    }

    private void finish(ServerPlayer player) {
        // The task is removed first, so any failure below drops it instead of retrying every tick.
        Pending task = pending.remove(player.getUUID());
        if (task == null) return;
        ServerPlayer author = server.getPlayerList().getPlayer(task.author);
        // Permissions, and the consenting target's presence and settings, are checked again
        // because any of them may have changed during the warmup.
        if (author == null) throw new IllegalArgumentException("Auteur déconnecté.");
        require(author, task.permission);
        if (task.consent != null) {
            ServerPlayer receiver = server.getPlayerList().getPlayer(task.consent.target);
            if (receiver == null) throw new IllegalArgumentException("Joueur déconnecté.");
            require(receiver, "tpaccept");
            if (data.blocked.contains(receiver.getUUID()) || ignored(receiver, author) || ignored(author, receiver))
                throw new IllegalArgumentException("Consentement retiré.");
        }
        ServerLevel level = safe(player, task.destination);
        EssentialsData.Place previous = EssentialsData.Place.of(player);
        // No relative flags are passed, so the coordinates are absolute.
        if (!player.teleportTo(level, task.destination.x(), task.destination.y(), task.destination.z(), Set.of(),
                task.destination.yaw(), task.destination.pitch()))
            throw new IllegalArgumentException("Téléportation refusée.");
        // Clears fall distance so a fall started before the teleport does no damage on arrival.
        player.fallDistance = 0f;
        // The back point and cooldown are recorded only after a successful teleport.
        data.back.put(player.getUUID(), previous);
        save();
        cooldowns.put(player.getUUID(), now() + ServerConfig.TP_COOLDOWN.get() * 20L);
        say(player, "Téléportation effectuée.");
    }

    public void damage(ServerPlayer player) {
        // Damage cancels only a warmup, never a finished teleport or a request.
        if (pending.remove(player.getUUID()) != null) say(player, "Téléportation annulée : dégâts reçus.");
    }
    /**
     * Stores the death location as the back point before clearing the session state.
     */
    public void death(ServerPlayer player) { data.back.put(player.getUUID(), EssentialsData.Place.of(player)); save(); forget(player); }
    public boolean god(ServerPlayer player) { return valid(gods.get(player.getUUID()), player, "god"); }

    /**
     * Valid only while the granter is online and holds essentials.use and the node, plus
     * node.others when the target is someone else. An admin who grants god to another and then
     * loses god.others makes the grant invalid.
     */
    private boolean valid(UUID owner, ServerPlayer target, String node) {
        if (owner == null) return false;
        ServerPlayer granter = server.getPlayerList().getPlayer(owner);
        return granter != null && ServerPermissions.allowed(granter, "essentials.use")
                && ServerPermissions.allowed(granter, "essentials." + node)
                && (granter == target || ServerPermissions.allowed(granter, "essentials." + node + ".others"));
    }

    public void toggleGod(ServerPlayer actor, ServerPlayer target) {
        require(actor, "god");
        if (actor != target) require(actor, "god.others");
        // The granter is recorded, so the grant lasts only while that player stays online and
        // permitted.
        if (gods.remove(target.getUUID()) == null) { gods.put(target.getUUID(), actor.getUUID()); say(target, "God activé pour cette session."); }
        else say(target, "God désactivé.");
    }

    public void toggleFly(ServerPlayer actor, ServerPlayer target) {
        require(actor, "fly");
        if (actor != target) require(actor, "fly.others");
        if (flyers.containsKey(target.getUUID())) { revokeFly(target); return; }
        // Refuses when flight already comes from the game mode or elsewhere, so revoking later
        // cannot take away flight this service did not grant.
        if (target.isCreative() || target.isSpectator() || target.getAbilities().mayfly)
            throw new IllegalArgumentException("Vol déjà géré par le mode de jeu ou un autre mod.");
        flyers.put(target.getUUID(), actor.getUUID());
        // A flag and the original speed go into persistent player data, so login can undo a grant
        // that was still active when the session ended.
        target.getPersistentData().putBoolean("copainmods_fly", true);
        target.getPersistentData().putFloat("copainmods_fly_speed", target.getAbilities().getFlyingSpeed());
        target.getAbilities().mayfly = true;
        target.onUpdateAbilities();
        say(target, "Vol activé pour cette session.");
    }

    private void revokeFly(ServerPlayer target) {
        flyers.remove(target.getUUID());
        // Restores the stored speed, or 0.05 when none was stored.
        target.getAbilities().setFlyingSpeed(target.getPersistentData().contains("copainmods_fly_speed")
                ? target.getPersistentData().getFloat("copainmods_fly_speed") : 0.05f);
        target.getPersistentData().remove("copainmods_fly");
        target.getPersistentData().remove("copainmods_fly_speed");
        // Creative and spectator players keep their flight. Anyone else in the air gets 200 ticks
        // of slow falling.
        if (!target.isCreative() && !target.isSpectator()) {
            target.getAbilities().mayfly = false;
            target.getAbilities().flying = false;
            target.fallDistance = 0;
            if (!target.onGround()) target.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0));
            target.onUpdateAbilities();
        }
        say(target, "Vol désactivé.");
    }

    /**
     * A flag still present at login is a grant the last session left behind, so it is revoked.
     */
    public void login(ServerPlayer player) { if (player.getPersistentData().getBoolean("copainmods_fly")) revokeFly(player); }

    public boolean managesFly(ServerPlayer player) { return flyers.containsKey(player.getUUID()); }

    public void forget(ServerPlayer player) {
        cancel(player);
        // Also drops requests aimed at this player, and below, every fly or god grant this player
        // gave to others.
        requests.values().removeIf(r -> r.target.equals(player.getUUID()));
        replies.remove(player.getUUID());
        replies.values().removeIf(id -> id.equals(player.getUUID()));
        gods.remove(player.getUUID());
        if (flyers.containsKey(player.getUUID())) revokeFly(player);
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(flyers.get(other.getUUID()))) revokeFly(other);
            if (player.getUUID().equals(gods.get(other.getUUID()))) gods.remove(other.getUUID());
        }
    }

    public void tick() {
        // Expired requests are removed, and the sender is told if still online.
        requests.values().removeIf(request -> {
            if (request.expires > now()) return false;
            ServerPlayer sender = server.getPlayerList().getPlayer(request.sender);
            if (sender != null) say(sender, "Demande de téléportation expirée.");
            return true;
        });
        // Iterates over a copy because finish and the removals change pending during the loop.
        for (UUID id : new ArrayList<>(pending.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            Pending task = pending.get(id);
            if (player == null) { pending.remove(id); continue; }
            if (!player.isAlive() || player.isPassenger() || player.isSleeping()
                    || !player.level().dimension().location().toString().equals(task.origin.dimension())
                    || player.position().distanceToSqr(new Vec3(task.origin.x(), task.origin.y(), task.origin.z())) > 0.01) {
                pending.remove(id);
                say(player, "Téléportation annulée : déplacement ou changement d'état.");
                continue;
            }
            // Exceptions are caught and shown to the player; finish has already removed the task.
            if (now() >= task.due) try { finish(player); } catch (RuntimeException ex) { say(player, ex.getMessage()); }
        }
        // Grants are checked again once every 20 ticks, about once a second.
        if (now() % 20 == 0) for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (flyers.containsKey(player.getUUID()) && !valid(flyers.get(player.getUUID()), player, "fly")) revokeFly(player);
            // Without essentials.speed, a player flying by grant is reset to the speed stored when
            // flight was granted.
            if (flyers.containsKey(player.getUUID()) && !ServerPermissions.allowed(player, "essentials.speed")) {
                player.getAbilities().setFlyingSpeed(player.getPersistentData().getFloat("copainmods_fly_speed"));
                player.onUpdateAbilities();
            }
            if (gods.containsKey(player.getUUID()) && !god(player)) gods.remove(player.getUUID());
        }
    }
}
