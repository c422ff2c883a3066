/*
 * Keeps CopainEstate properties, sign bindings and protected worlds in the commerce ledger's
 * estate state, and mirrors each property into an EstateMod region. Changes go through the ledger:
 * automatic for admin and timed work, transact for player actions. In both, a callback edits the
 * next state and the balances. After changes, reconcile walks the stored properties, creates
 * missing regions and forces owner, tenant, flags and locks to match. Signs map a dimension@x,y,z
 * key to a property key, and opening a sign hands that key to the registered Backend.
 */
package be.dalbevo.copainmods.estate;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceBlocks;
import be.dalbevo.copainmods.commerce.CommercePersistence;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.commerce.MarketState;
import be.dalbevo.copainmods.permissions.ServerPermissions;

import com.example.estatemod.data.RegionData;
import com.example.estatemod.region.Region;
import com.example.estatemod.region.RegionFlags;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class EstateService {
    /**
     * Receives the player and the property key when a bound sign is opened. Until backend is given
     * a value, open only reports the sign as unbound.
     */
    public interface Backend { void open(ServerPlayer player, String property); }
    private static Backend backend;
    public static void backend(Backend next) { backend = next; }
    /**
     * True on the current thread only while reconcile writes regions; the remove call in its
     * finally block restores the default false.
     */
    public static final ThreadLocal<Boolean> PROJECTING = ThreadLocal.withInitial(() -> false);
    /**
     * True when the server is ready and a property in SpawnProtection's state uses this region id.
     * False for a null id or when no server is running.
     */
    public static boolean managed(UUID id) {
        var server = ServerLifecycleHooks.getCurrentServer();
        return id != null && server != null && CopainMods.ready(server) && SpawnProtection.state(server).properties.values().stream().anyMatch(p -> p.id().equals(id.toString()));
    }
    /**
     * When the commerce service is unavailable, a new empty EstateState is returned, so reads find
     * nothing and changes to it are not kept.
     */
    public static EstateState state(MinecraftServer s) { var svc = CommerceService.get(s); return svc.available() ? svc.state().estate : new EstateState(); }
    /**
     * Example: minecraft:overworld at 10, 64, -3 gives minecraft:overworld@10,64,-3.
     */
    public static String boardKey(String dimension, int x, int y, int z) { return dimension + "@" + x + "," + y + "," + z; }
    public static void open(ServerPlayer p, BlockPos pos) {
        var key = state(p.server).boards.get(boardKey(p.level().dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ()));
        // An unbound sign and a missing backend give the same message.
        if (key == null || backend == null) {
            p.sendSystemMessage(Component.literal("Cette pancarte n'est pas encore reliée à un bien disponible."));
            return;
        }
        backend.open(p, key);
    }
    /**
     * The sign must already be a property board in a loaded chunk. The || short-circuit means the
     * block is read only after hasChunkAt passes.
     */
    public static void bind(MinecraftServer s, String key, String dimension, int x, int y, int z) {
        var level = s.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
        if (level == null || !level.hasChunkAt(new BlockPos(x, y, z)) || !level.getBlockState(new BlockPos(x, y, z)).is(CommerceBlocks.PROPERTY_BOARD.get())) {
            throw new IllegalArgumentException("La pancarte CopainEstate doit être placée dans un chunk chargé.");
        }
        // Binding a position again replaces its previous key. required is called on the key in the
        // next state before the mapping is stored.
        CommerceService.get(s).ledger().automatic((next, balances) -> {
            next.estate.required(key);
            next.estate.boards.put(boardKey(dimension, x, y, z), key);
            return "Pancarte CopainEstate reliée : " + key;
        });
    }
    public static void placeBoard(MinecraftServer s, String key, String dimension, int x, int y, int z, String facing) {
        // The key is checked before anything in the world changes.
        state(s).required(key);
        var level = s.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
        if (level == null) throw new IllegalArgumentException("Monde inconnu");
        var pos = new BlockPos(x, y, z);
        // Loading the chunk lets the air and ground checks, and the later loaded-chunk check in
        // bind, see real blocks.
        level.getChunkAt(pos);
        if (!level.getBlockState(pos).isAir()) {
            throw new IllegalArgumentException("Emplacement occupé, aucun bloc remplacé");
        }
        // Direction.byName returns null for an unknown name; only north, south, east and west
        // pass.
        var direction = Direction.byName(facing);
        if (direction == null || direction.getAxis().isVertical()) {
            throw new IllegalArgumentException("Orientation horizontale requise");
        }
        if (!level.getBlockState(pos.below()).isSolid()) {
            throw new IllegalArgumentException("Sol solide requis");
        }
        level.setBlockAndUpdate(pos, CommerceBlocks.PROPERTY_BOARD.get().defaultBlockState().setValue(CommerceBlocks.FacingMachineBlock.FACING, direction));
        bind(s, key, dimension, x, y, z);
    }
    /**
     * Region flags for every projected property: tenants may build and interact, explosions are
     * blocked and PvP is off.
     */
    private static RegionFlags flags() { var f = RegionFlags.defaults(); f.tenantCanBuild = true; f.tenantCanInteract = true; f.protectFromExplosions = true; f.pvp = false; return f; }
    public static void registerJson(MinecraftServer s, String json) { register(s, CommercePersistence.JSON.fromJson(json, EstateState.Property.class)); }
    public static String snapshot(MinecraftServer s) { return CommercePersistence.JSON.toJson(state(s)); }
    public static void register(MinecraftServer s, EstateState.Property property) {
        // Rebuilt from the given record with revision 1 and an immutable copy of trusted, so the
        // input cannot choose its own revision.
        property = new EstateState.Property(property.key(), property.id(), property.dimension(), property.region(), property.name(), property.minX(), property.minY(), property.minZ(), property.maxX(), property.maxY(), property.maxZ(), property.mode(), property.price(), property.period(), property.owner(), property.tenant(), property.until(), property.listed(), Set.copyOf(property.trusted()), 1L);
        // Needed because property is reassigned above, and the ledger lambda can capture only an
        // effectively final variable.
        final var candidate = property;
        var dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(candidate.dimension()));
        var min = new BlockPos(candidate.minX(), candidate.minY(), candidate.minZ());
        var max = new BlockPos(candidate.maxX(), candidate.maxY(), candidate.maxZ());
        var nativeRegion = new Region(UUID.fromString(candidate.id()), candidate.name(), dimension, min, max, flags());
        // Checks overlap against every EstateMod region except one with the same id, before
        // anything is stored.
        for (var existing : RegionData.get(s).all()) {
            if (!existing.id().equals(nativeRegion.id()) && existing.overlaps(nativeRegion)) {
                throw new IllegalArgumentException("Cette zone chevauche une propriété EstateMod existante.");
            }
        }
        CommerceService.get(s).ledger().automatic((next, b) -> {
            // Duplicate keys are refused inside the callback, against the next state.
            if (next.estate.properties.containsKey(candidate.key())) throw new IllegalArgumentException("Bien déjà géré.");
            next.estate.properties.put(candidate.key(), candidate);
            return "Bien CopainEstate enregistré : " + candidate.key();
        });
        // Creates the EstateMod region for the new property.
        reconcile(s);
    }
    public static String transact(ServerPlayer p, UUID operation, String key, String action, long revision, long displayedPrice, String argument) {
        ServerPermissions.require(p, "commerce.trade");
        var svc = CommerceService.get(p.server);
        // The ledger receives the player's operation id and a text built from key, action,
        // revision, displayed price and argument. The callback edits next and the balances b.
        var result = svc.ledger().transact(p, operation, "estate:" + key + ":" + action + ":" + revision + ":" + displayedPrice + ":" + argument, false, (next, b) -> {
            var estate = next.estate;
            var property = estate.required(key);
            var actor = p.getStringUUID(); var now = System.currentTimeMillis();
            switch (action) {
                // Purchase or rental and lease extension, including payment through b, are handled
                // by EstateState.
                case "buy" -> estate.purchase(key, actor, revision, displayedPrice, now, b);
                case "extend" -> estate.extend(key, actor, revision, displayedPrice, now, b);
                case "trust", "untrust" -> {
                    // A revision mismatch means the request was built from an outdated view; only
                    // the current occupant may change access.
                    if (property.revision() != revision || !actor.equals(property.occupant(now))) throw new IllegalArgumentException("Seul l'occupant actuel peut gérer les accès.");
                    // Parsed only to reject text that is not a UUID; the string itself is what
                    // gets stored.
                    UUID.fromString(argument);
                    var trusted = new HashSet<>(property.trusted());
                    if (action.equals("trust")) trusted.add(argument); else trusted.remove(argument);
                    // Checked after the change: with 16 people trusted, adding a 17th fails, while
                    // re-adding an existing one passes because the set does not grow.
                    if (trusted.size() > 16) throw new IllegalArgumentException("Maximum 16 personnes autorisées.");
                    estate.properties.put(key, property.change(property.mode(), property.price(), property.period(), property.owner(), property.tenant(), property.until(), property.listed(), trusted));
                }
                case "list" -> {
                    // && binds tighter than ||, so a tenant blocks the sale only while the lease
                    // is still running.
                    if (property.revision() != revision || !actor.equals(property.owner()) || property.tenant() != null && property.until() > now) {
                        throw new IllegalArgumentException("Seul le propriétaire d'un bien libre peut le vendre.");
                    }
                    long price = Long.parseLong(argument);
                    MarketState.positive(price);
                    // Becomes a listed sale owned by the actor, with no tenant, no period and an
                    // empty trusted set.
                    estate.properties.put(key, property.change("SALE", price, 0L, actor, null, 0L, true, Set.of()));
                }
                case "let" -> {
                    if (property.revision() != revision || !actor.equals(property.owner()) || property.tenant() != null && property.until() > now) {
                        throw new IllegalArgumentException("Seul le propriétaire d'un bien libre peut le louer.");
                    }
                    // The argument is rent:days. For example, 500:30 gives price 500 and period 30
                    // × 86,400,000 = 2,592,000,000 ms.
                    var parts = argument.split(":");
                    if (parts.length != 2) throw new IllegalArgumentException("Loyer et durée requis");
                    long price = Long.parseLong(parts[0]);
                    long days = Long.parseLong(parts[1]);
                    MarketState.positive(price);
                    if (days < 1 || days > 90) throw new IllegalArgumentException("Durée entre 1 et 90 jours");
                    estate.properties.put(key, property.change("RENT", price, days * 86_400_000L, actor, null, 0L, true, Set.of()));
                }
                case "unlist" -> {
                    // Only the listed flag changes. Unlike list and let, this is allowed while a
                    // tenant is in place.
                    if (property.revision() != revision || !actor.equals(property.owner())) throw new IllegalArgumentException("Propriétaire requis.");
                    estate.properties.put(key, property.change(property.mode(), property.price(), property.period(), property.owner(), property.tenant(), property.until(), false, property.trusted()));
                }
                case "leave" -> {
                    if (property.revision() != revision || !actor.equals(property.tenant())) throw new IllegalArgumentException("Locataire requis.");
                    // Ends the tenancy at once, puts the property back on the market and clears
                    // its trusted set.
                    estate.properties.put(key, property.change(property.mode(), property.price(), property.period(), property.owner(), null, 0L, true, Set.of()));
                }
                default -> throw new IllegalArgumentException("Action immobilière inconnue.");
            }
            return "Opération immobilière confirmée. Le paiement et les droits sont enregistrés ensemble.";
        });
        // Runs only after transact returns, so the regions follow the stored state.
        SpawnProtection.invalidate(p.server); reconcile(p.server); return result;
    }
    public static void protect(MinecraftServer s, String dimension) {
        // Returns without a ledger write when the world is already protected.
        if (state(s).protectedWorlds.contains(dimension)) return;
        CommerceService.get(s).ledger().automatic((next, b) -> { next.estate.protectedWorlds.add(dimension); return "Monde spawn protégé : " + dimension; });
    }
    public static void tick(MinecraftServer s) {
        var svc = CommerceService.get(s); if (!svc.available()) return; var state = svc.state().estate; long now = System.currentTimeMillis();
        // A scan of the stored state runs first, so the ledger is written only when at least one
        // lease has ended. expire then runs on the next state with the same now.
        if (state.properties.values().stream().anyMatch(p -> p.tenant() != null && p.until() <= now)) { svc.ledger().automatic((next, b) -> { next.estate.expire(now); return "Échéances immobilières réconciliées"; }); reconcile(s); }
    }
    /**
     * Writes happen only on a mismatch, so calling this again once regions match changes nothing.
     */
    public static void reconcile(MinecraftServer s) {
        SpawnProtection.invalidate(s); PROJECTING.set(true);
        try {
            var data = RegionData.get(s);
            for (var p : state(s).properties.values()) {
                UUID id = UUID.fromString(p.id());
                Region r = data.byId(id);
                // A property without a region gets one built from its stored bounds, name and
                // dimension.
                if (r == null) {
                    r = new Region(id, p.name(), ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(p.dimension())), new BlockPos(p.minX(), p.minY(), p.minZ()), new BlockPos(p.maxX(), p.maxY(), p.maxZ()), flags());
                    data.add(r);
                }
                UUID owner = p.owner() == null ? null : UUID.fromString(p.owner());
                UUID tenant = p.tenant() == null ? null : UUID.fromString(p.tenant());
                // Only these fields are compared. If any differs, every setting below is rewritten
                // and the data is marked dirty; otherwise the region is left untouched.
                if (!r.flags().tenantCanBuild || !r.flags().tenantCanInteract || !Objects.equals(r.owner(), owner) || !Objects.equals(r.tenant(), tenant) || r.status() != Region.Status.OWNED || r.rentAmount() != 0) {
                    r.flags().tenantCanBuild = true; r.flags().tenantCanInteract = true; r.flags().protectFromExplosions = true;
                    // Each rewrite sets all five locks, drops team sharing, zeroes rent and sale
                    // price and forces OWNED status, whatever the property's mode in the ledger.
                    r.locks().resell = true; r.locks().relet = true; r.locks().delete = true; r.locks().rename = true; r.locks().editFlags = true;
                    r.setOwner(owner); r.setTenant(tenant); r.setOwnerSharedWithTeam(false); r.setTenantSharedWithTeam(false); r.setRentAmount(0); r.setSalePrice(0); r.setStatus(Region.Status.OWNED); data.markDirty();
                }
            }
        } finally { PROJECTING.remove(); }
    }

}
