/*
 * Runs a per-server player economy: bank notes, deposit bags and vaults, bank cards, a player
 * market with counters and a mailbox, an admin shop read from a config file, and job rewards. One
 * instance per server is created lazily by get and dropped by close; it holds the validated admin
 * catalog and, when the economy integration audit reads as available, a wallet. State-changing
 * methods first check permissions and player conditions, then hand a lambda to the wallet's
 * transact (or automatic) that edits the shared MarketState and returns the chat message. Sold or
 * returned items are never moved straight between inventories: they are encoded to text, held in
 * offers, and delivered as mailbox parcels that claim decodes back into stacks.
 */
package be.dalbevo.copainmods.commerce;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.config.ServerConfig;
import be.dalbevo.copainmods.integration.IntegrationAudit;
import be.dalbevo.copainmods.permissions.ServerPermissions;
import be.dalbevo.copainmods.power.PowerBilling;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public final class CommerceService {
    /**
     * Admin shop entry: price is per unit and stock is the per-cycle limit checked against
     * adminSold in adminbuy; reloadCatalog checks the id, stock 1..4096, a known item and the
     * price.
     */
    public record AdminOffer(String id, String item, long price, int stock) {
    }

    public record Catalog(List<AdminOffer> offers, long dailyJobCap, int economyProfileVersion) {
        /**
         * The two-argument form fixes economyProfileVersion at 1, so a catalog built in code
         * already counts as migrated and skips the version-0 upgrade in reloadCatalog.
         */
        public Catalog(List<AdminOffer> offers, long dailyJobCap) {
            this(offers, dailyJobCap, 1);
        }
    }

    /**
     * One service per server object, keyed by identity rather than equals; entries are added by
     * get and removed by close.
     */
    private static final Map<MinecraftServer, CommerceService> SERVICES = new IdentityHashMap<>();
    /**
     * Job keys accepted by the job action and by reward, mapped to display names; Map.of makes the
     * map immutable with unspecified order, so the key list in the job error message may print in
     * any order.
     */
    public static final Map<String, String> JOBS = Map.of("mineur", "Mineur", "bucheron", "Bûcheron", "fermier",
            "Fermier", "pecheur", "Pêcheur", "chasseur", "Chasseur", "batisseur", "Bâtisseur");

    private final MinecraftServer server;
    private final EvoCommerceWallet wallet;
    private Catalog catalog;

    private CommerceService(MinecraftServer server) {
        this.server = server;
        // The wallet exists only when the economy audit reports the configured integration as
        // readable; otherwise it stays null, available() is false and every wallet() call throws.
        this.wallet = IntegrationAudit.economy(ServerConfig.EVO.get()).readable()
                ? new EvoCommerceWallet(server) : null;
        // Loading here means a missing-and-unwritable or invalid catalog file makes construction,
        // and so the first get for this server, throw.
        reloadCatalog();
    }

    public static CommerceService get(MinecraftServer s) {
        // Creates the service on first request; if the constructor throws, computeIfAbsent stores
        // nothing and the next call tries again.
        return SERVICES.computeIfAbsent(s, CommerceService::new);
    }

    public static void close(MinecraftServer s) {
        // Releases the per-server state of the sell service, power billing and commerce network
        // along with this service; a later get builds a fresh instance and reloads the catalog.
        SellService.close(s);
        PowerBilling.clear(s);
        SERVICES.remove(s);
        CommerceNetwork.clear(s);
    }

    public boolean available() {
        return wallet != null;
    }

    private EvoCommerceWallet wallet() {
        // Every ledger, state and balance accessor goes through here, so all of them fail with
        // this message when the economy integration is unavailable.
        if (wallet == null)
            throw new IllegalArgumentException("EvoEconomy audité requis pour les transactions.");
        return wallet;
    }

    public EvoCommerceWallet ledger() {
        return wallet();
    }

    public MarketState state() {
        return wallet().state();
    }

    public Catalog catalog() {
        return catalog;
    }

    public long balanceById(String id) {
        // The id must be a UUID string; UUID.fromString throws IllegalArgumentException otherwise.
        return wallet().balance(UUID.fromString(id));
    }

    public List<ServerShop.Offer> serverShopCatalog() {
        return ServerShop.catalog(server);
    }

    public long balance(ServerPlayer p) {
        return wallet().balance(p.getUUID());
    }

    public boolean mayor(ServerPlayer p) {
        var g = CopainMods.service(server).snapshot().government;
        // Mayor status needs both the matching UUID and an unexpired term: once the current time
        // reaches termEnd the title is dropped even though the UUID still matches.
        return p.getUUID().equals(g.mayor()) && System.currentTimeMillis() < g.termEnd();
    }

    public String role(ServerPlayer p) {
        if (mayor(p))
            return "Maire";
        // Role precedence is mayor, then the LuckPerms role when that mod is loaded, then the team
        // display name, then Citoyen or Coupaing from the identity record. Linkage or runtime
        // errors on the LuckPerms path are swallowed, so the lookup falls through to the team.
        try {
            if (ModList.get().isLoaded("luckperms"))
                return LuckPermsRoles.role(p);
        } catch (LinkageError | RuntimeException ignored) {
        }
        String team = p.getTeam() == null ? "" : p.getTeam().getDisplayName().getString();
        if (!team.isBlank())
            return team;
        var i = CopainMods.service(server).snapshot().identities.get(p.getUUID());
        return i != null && i.citizen() ? "Citoyen" : "Coupaing";
    }

    public MarketState.Profession profession(ServerPlayer p) {
        // Without a wallet a placeholder profession with job aucun and zero counters is returned
        // instead of throwing.
        return available() ? wallet.profession(p.getUUID())
                : new MarketState.Profession("aucun", 0, 0, 0, 0);
    }

    /**
     * Reads copainmods-shops.json from the config directory, writing a six-offer default with a
     * daily job cap of 250 when the file is absent, then migrates and validates; catalog is
     * replaced only at the end, so any failure leaves the previous catalog in place.
     */
    public void reloadCatalog() {
        var p = FMLPaths.CONFIGDIR.get().resolve("copainmods-shops.json");
        try {
            Catalog next;
            if (Files.exists(p)) {
                next = CommercePersistence.JSON.fromJson(Files.readString(p), Catalog.class);
            } else {
                next = new Catalog(List.of(
                        new AdminOffer("pierre", "minecraft:cobblestone", 100, 64),
                        new AdminOffer("buches", "minecraft:oak_log", 250, 32),
                        new AdminOffer("pain", "minecraft:bread", 300, 16),
                        new AdminOffer("fer", "minecraft:iron_ingot", 1_200, 16),
                        new AdminOffer("or", "minecraft:gold_ingot", 2_400, 8),
                        new AdminOffer("diamant", "minecraft:diamond", 12_000, 2)),
                        250);
                AtomicBundle.write(p, CommercePersistence.JSON.toJson(next).getBytes(StandardCharsets.UTF_8));
            }
            // A catalog whose economyProfileVersion reads as 0 is upgraded once: the file is
            // copied to a backup that is never overwritten, the daily job cap is lowered to at
            // most 250 (5000 becomes 250, 100 stays 100) and the result is rewritten as version 1.
            if (next != null && next.economyProfileVersion() == 0) {
                Path backup = p.resolveSibling("copainmods-shops.pre-hard-economy.json");
                if (Files.exists(p) && !Files.exists(backup)) {
                    Files.copy(p, backup);
                }
                next = new Catalog(next.offers(), Math.min(next.dailyJobCap(), 250), 1);
                AtomicBundle.write(p,
                        CommercePersistence.JSON.toJson(next).getBytes(StandardCharsets.UTF_8));
            }
            // Validation runs after migration, so only version 1 is accepted, with at most 64
            // offers and a daily cap from 0 to 1,000,000 inclusive.
            if (next == null || next.economyProfileVersion() != 1 || next.offers() == null
                    || next.offers().size() > 64
                    || next.dailyJobCap() < 0 || next.dailyJobCap() > 1_000_000L)
                throw new IllegalArgumentException("Catalogue invalide");
            HashSet<String> ids = new HashSet<>();
            for (AdminOffer o : next.offers()) {
                // Each id must be 1 to 24 lowercase letters, digits or underscores and unique (fer
                // passes, Fer or a second fer fails), stock must be 1..4096 and the item key must
                // resolve to something other than air.
                if (!o.id().matches("[a-z0-9_]{1,24}") || !ids.add(o.id()) || o.stock() < 1 || o.stock() > 4096
                        || item(o.item()) == Items.AIR)
                    throw new IllegalArgumentException("Offre admin invalide");
                // Prices pass through MarketState.positive, the same check used below for market
                // prices and transfer amounts.
                MarketState.positive(o.price());
            }
            catalog = next;
        } catch (IOException ex) {
            throw new IllegalStateException("Catalogue illisible", ex);
        }
    }

    public static Item item(String key) {
        // Keys that fail to parse map directly to air, which reloadCatalog rejects as an unknown
        // item.
        ResourceLocation id = ResourceLocation.tryParse(key);
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
    }

    public String encode(ItemStack stack) {
        // The saved form always has count 1, so the same item in stacks of different sizes encodes
        // identically; stock relies on this when comparing the held item with an offer's item
        // text.
        ItemStack one = stack.copyWithCount(1);
        String text = one.save(server.registryAccess()).toString();
        // Escrowed items are bounded: the serialized text may be at most 16,384 characters and the
        // displayed name at most 96.
        if (text.length() > 16_384 || stack.getHoverName().getString().length() > 96)
            throw new IllegalArgumentException("Objet trop complexe pour ce marché.");
        return text;
    }

    public ItemStack decode(String text, int count) {
        try {
            ItemStack s = ItemStack
                    .parse(server.registryAccess(), TagParser.parseTag(text)).orElseThrow();
            // The requested count must be within 1..the item's max stack size. Because the catch
            // below wraps every exception, this error and any parse failure both reach the caller
            // as the unreadable-escrow message, with the original as cause.
            if (count < 1 || count > s.getMaxStackSize())
                throw new IllegalArgumentException("Lot invalide");
            s.setCount(count);
            return s;
        } catch (Exception e) {
            throw new IllegalArgumentException("Objet en séquestre illisible; contacter le staff.", e);
        }
    }

    private void permission(ServerPlayer p, String action) {
        // Every permission node gets the commerce. prefix, so bank checks commerce.bank.
        ServerPermissions.require(p, "commerce." + action);
    }

    private void survival(ServerPlayer p) {
        // Passes only for players who are neither spectators nor able to build instantly; the
        // inline checks in the bank methods apply the same condition.
        if (!p.isSpectator() && !p.getAbilities().instabuild)
            return;
        throw new IllegalArgumentException("Mode survie requis pour déposer ou retirer des objets.");
    }

    /**
     * Checks run before the transaction: bank permission, ATM access, survival, no open container
     * or carried stack, a free slot and a value listed in BankNotes.VALUES.
     */
    public String withdrawNote(ServerPlayer p, UUID operation, long value) {
        permission(p, "bank");
        AtmAccess.require(p, true);
        if (p.isSpectator() || p.getAbilities().instabuild)
            throw new IllegalArgumentException("Mode survie requis.");
        if (p.containerMenu != p.inventoryMenu || !p.containerMenu.getCarried().isEmpty())
            throw new IllegalArgumentException("Ferme ton conteneur avant le retrait.");
        if (p.getInventory().getFreeSlot() < 0)
            throw new IllegalArgumentException("Libère une place dans ton inventaire.");
        if (Arrays.stream(BankNotes.VALUES).noneMatch(v -> v == value))
            throw new IllegalArgumentException("Coupure indisponible.");
        return wallet().transact(p, operation, "note.withdraw:" + value, true, (s, b) -> {
            // Inside the transaction the note registry is capped at 250,000 entries; the balance
            // is debited, a fresh serial is recorded with owner vault and unredeemed, and the note
            // item is given. If the inventory no longer accepts the note, IllegalStateException is
            // thrown from inside the callback.
            if (s.notes.size() >= 250_000)
                throw new IllegalArgumentException("Registre des billets plein.");
            MarketState.debit(b, p.getStringUUID(), value);
            String serial = CommerceOperations.id().toString();
            s.notes.put(serial, new MarketState.Note("vault", value, false));
            if (!p.getInventory().add(BankNotes.create(serial, value)))
                throw new IllegalStateException("Un emplacement d'inventaire a changé pendant le retrait.");
            return "Retrait confirmé : billet de " + value + " crédits.";
        });
    }

    /**
     * The held note's serial must match the requested one before the transaction; inside it the
     * registry entry must exist, be unredeemed with owner vault, and exactly one copy of the
     * serial may be in the inventory, which rejects duplicated note items.
     */
    public String depositNote(ServerPlayer p, UUID operation, String serial) {
        permission(p, "bank");
        AtmAccess.require(p, true);
        if (p.isSpectator() || p.getAbilities().instabuild)
            throw new IllegalArgumentException("Mode survie requis.");
        if (p.containerMenu != p.inventoryMenu || !p.containerMenu.getCarried().isEmpty())
            throw new IllegalArgumentException("Ferme ton conteneur avant le dépôt.");
        if (!BankNotes.id(p.getMainHandItem()).equals(serial))
            throw new IllegalArgumentException("Tiens le billet à déposer dans ta main principale.");
        return wallet().transact(p, operation, "note.deposit:" + serial, true, (s, b) -> {
            MarketState.Note note = s.notes.get(serial);
            if (note == null || note.redeemed() || !note.owner().equals("vault")
                    || BankNotes.count(p, serial) != 1)
                throw new IllegalArgumentException("Billet inconnu, déjà utilisé ou en double.");
            // The held value must equal the registered value and one copy must actually be removed
            // before crediting; the note is then stored as redeemed with owner redeemed, so any
            // later deposit, count or pack of that serial fails.
            if (BankNotes.heldValue(p, serial) != note.value() || !BankNotes.removeOne(p, serial))
                throw new IllegalArgumentException("Billet invalide.");
            MarketState.credit(b, p.getStringUUID(), note.value());
            s.notes.put(serial, new MarketState.Note("redeemed", note.value(), true));
            return "Dépôt confirmé : " + note.value() + " crédits crédités.";
        });
    }

    public long vaultBalance(String owner) {
        // Reads the vault reserve straight from state, defaulting to 0 for owners who never
        // deposited.
        return state().bankVaults.getOrDefault(owner, 0L);
    }

    /**
     * Read-only check of every note in the main inventory and offhand against the registry; armor
     * slots are not scanned. The first failing note aborts the count with no partial result. Two
     * notes of 100 and 500 give 2 billet(s), total 600.
     */
    public String countCash(ServerPlayer player) {
        permission(player, "bank");
        MarketState current = state();
        HashSet<String> serials = new HashSet<>();
        ArrayList<ItemStack> inventory = new ArrayList<>(player.getInventory().items);
        inventory.addAll(player.getInventory().offhand);
        long total = 0L;
        int count = 0;
        for (ItemStack stack : inventory) {
            String serial = BankNotes.id(stack);
            if (serial.isBlank())
                continue;
            MarketState.Note note = current.notes.get(serial);
            // A serial seen twice across slots, a stack of more than one, or a value differing
            // from the registry all reject the whole count.
            if (!serials.add(serial) || stack.getCount() != 1 || note == null || note.redeemed()
                    || !note.owner().equals("vault") || note.value() != BankNotes.value(stack))
                throw new IllegalArgumentException(
                        "Comptage refusé : billet inconnu, falsifié, dupliqué ou déjà encaissé.");
            count++;
            // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
            total = Math.addExact(total, note.value());
        }
        return "Compteuse : " + count + " billet(s) authentique(s), total " + total
                + " C$. Inventaire inchangé.";
    }

    public long snapshotBalance(UUID owner) {
        // Any call not on the server thread gets IllegalStateException instead of a balance.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Lecture bancaire hors thread serveur");
        }
        return wallet().balance(owner);
    }

    public void registerVault(ServerPlayer p, BlockPos pos) {
        permission(p, "bank");
        // Without a wallet the registration is skipped silently rather than throwing.
        if (!available())
            return;
        String key = key(p, pos);
        // No operation id is passed. putIfAbsent keeps the first owner: re-registering by the same
        // player succeeds, while another player's attempt throws and leaves the entry unchanged.
        wallet().transact(p, null, "vault-register:" + key, false, (s, b) -> {
            String old = s.safeOwners.putIfAbsent(key, p.getStringUUID());
            if (old != null && !old.equals(p.getStringUUID()))
                throw new IllegalArgumentException("Coffre déjà enregistré pour un autre banquier.");
            return "Coffre bancaire enregistré.";
        });
    }

    /**
     * Requires an empty deposit bag (no bag id) in the main hand; that bag is later overwritten in
     * the selected slot by a sealed bag holding the notes' total.
     */
    public String packNotes(ServerPlayer p, UUID operation) {
        permission(p, "bank");
        if (p.isSpectator() || p.getAbilities().instabuild)
            throw new IllegalArgumentException("Mode survie requis.");
        if (p.containerMenu != p.inventoryMenu || !p.containerMenu.getCarried().isEmpty())
            throw new IllegalArgumentException("Ferme ton conteneur avant l'empaquetage.");
        if (p.getMainHandItem().isEmpty() || !p.getMainHandItem()
                .is(CommerceBlocks.DEPOSIT_BAG.get()) || !BankNotes.bagId(p.getMainHandItem()).isBlank())
            throw new IllegalArgumentException("Tiens un sac de dépôt vide dans ta main principale.");
        return wallet().transact(p, operation, "bankbag:pack", true, (s, b) -> {
            ArrayList<String> serials = new ArrayList<>();
            long total = 0;
            ArrayList<ItemStack> inventory = new ArrayList<>(p.getInventory().items);
            inventory.addAll(p.getInventory().offhand);
            for (ItemStack stack : inventory) {
                String serial = BankNotes.id(stack);
                if (serial.isBlank())
                    continue;
                // BankNotes.count across the inventory must be exactly 1 and the serial unseen so
                // far, so a serial present in two stacks aborts packing.
                if (BankNotes.count(p, serial) != 1 || serials.contains(serial))
                    throw new IllegalArgumentException(
                            "Copie détectée : un billet en double ne peut pas être empaqueté.");
                MarketState.Note note = s.notes.get(serial);
                if (note == null || note.redeemed() || !note.owner().equals("vault")
                        || stack.getCount() != 1 || BankNotes.value(stack) != note.value())
                    throw new IllegalArgumentException(
                            "Billet falsifié, dupliqué ou déjà empaqueté détecté.");
                // At most 16 notes go in one bag. The cap is checked after validation, so the
                // seventeenth note found is still validated before the loop stops, and later notes
                // stay in the inventory.
                if (serials.size() == 16)
                    break;
                total = Math.addExact(total, note.value());
                serials.add(serial);
            }
            if (serials.isEmpty())
                throw new IllegalArgumentException("Aucun billet authentique à empaqueter.");
            // Notes are removed only after the full scan; each is stored as packed and redeemed,
            // so it can no longer be deposited or counted on its own.
            for (String serial : serials) {
                if (!BankNotes.removeOne(p, serial))
                    throw new IllegalStateException("L'inventaire a changé durant l'empaquetage.");
                s.notes.put(serial, new MarketState.Note("packed",
                        s.notes.get(serial).value(), true));
            }
            String bag = CommerceOperations.id().toString();
            // The bag gets its own registry entry with owner bag and the summed value; depositBag
            // checks both.
            s.notes.put(bag, new MarketState.Note("bag", total, false));
            // The selected slot holds the main-hand item, so this overwrites the empty bag checked
            // at the start.
            p.getInventory().setItem(p.getInventory().selected, BankNotes.createBag(bag, total));
            return serials.size() + " billet(s) scellé(s), total " + total
                    + " C$. Dépose le sac au coffre bancaire.";
        });
    }

    /**
     * The target is checked again inside the transaction: the block at pos must be a bank vault,
     * it must be the vault the player is looking at within six blocks, and the player must own it.
     */
    public String depositBag(ServerPlayer p, UUID operation, String serial, BlockPos pos) {
        permission(p, "bank");
        if (p.isSpectator() || p.getAbilities().instabuild)
            throw new IllegalArgumentException("Mode survie requis.");
        if (!p.getMainHandItem().is(CommerceBlocks.DEPOSIT_BAG.get())
                || !BankNotes.bagId(p.getMainHandItem()).equals(serial))
            throw new IllegalArgumentException("Tiens le sac scellé à déposer.");
        String safeKey = key(p, pos), actor = p.getStringUUID();
        return wallet().transact(p, operation, "bankbag:deposit:" + serial + ":" + safeKey, true,
                (s, b) -> {
                    if (!p.level().getBlockState(pos).is(CommerceBlocks.BANK_VAULT.get())
                            || !safeKey.equals(pickVaultKey(p)))
                        throw new IllegalArgumentException("Vise un coffre bancaire chargé.");
                    if (!actor.equals(s.safeOwners.get(safeKey)))
                        throw new IllegalArgumentException(
                                "Seul le propriétaire du coffre peut y déposer des fonds.");
                    MarketState.Note bag = s.notes.get(serial);
                    // The bag must be registered, unredeemed, with owner bag, the held value must
                    // match, and exactly one copy may be in the inventory.
                    if (bag == null || bag.redeemed() || !bag.owner().equals("bag")
                            || BankNotes.bagValue(p.getMainHandItem()) != bag.value()
                            || BankNotes.countBags(p, serial) != 1)
                        throw new IllegalArgumentException("Sac inconnu, dupliqué ou falsifié.");
                    // One item is removed from the selected slot, the main-hand bag checked above;
                    // the bag is marked redeemed and its value added to the actor's reserve with
                    // overflow checking.
                    p.getInventory().removeItem(p.getInventory().selected, 1);
                    s.notes.put(serial,
                            new MarketState.Note("redeemed", bag.value(), true));
                    s.bankVaults.put(actor, Math
                            .addExact(s.bankVaults.getOrDefault(actor, 0L), bag.value()));
                    return "Dépôt bancaire sécurisé : " + bag.value() + " C$ ajoutés au coffre.";
                });
    }

    public String releaseVault(ServerPlayer p, UUID operation, String safeKey) {
        permission(p, "bank");
        if (p.isSpectator() || p.getAbilities().instabuild)
            throw new IllegalArgumentException("Mode survie requis.");
        // The vault must be the one currently in the player's sight; pickVaultKey returns an empty
        // string when no vault is there, and a real key always contains a colon, so it never
        // matches.
        if (!safeKey.equals(pickVaultKey(p)))
            throw new IllegalArgumentException("Vise le coffre bancaire à moins de six blocs.");
        String actor = p.getStringUUID();
        return wallet().transact(p, operation, "vault.release:" + safeKey, false, (s, b) -> {
            if (!actor.equals(s.safeOwners.get(safeKey)))
                throw new IllegalArgumentException("Seul le propriétaire du coffre peut retirer ses fonds.");
            // Only the safe's registered owner may release; the amount moved is whatever
            // s.releaseVault returns and is echoed in the message.
            long amount = s.releaseVault(b, actor);
            return amount + " C$ transférés de ta réserve vers ton portefeuille EvoEconomy.";
        });
    }

    private static BlockPos pickVaultPos(ServerPlayer p) {
        // Ray trace of 6 blocks ignoring fluids; the hit position must also lie strictly within 6
        // blocks of the player's block position, otherwise null.
        var hit = p.pick(6.0, 0, false);
        return hit instanceof BlockHitResult b && b.getBlockPos().closerThan(p.blockPosition(), 6)
                ? b.getBlockPos()
                : null;
    }

    private static String pickVaultKey(ServerPlayer p) {
        BlockPos pos = pickVaultPos(p);
        // An empty string means no bank vault is in sight.
        return pos != null && p.level().getBlockState(pos).is(CommerceBlocks.BANK_VAULT.get())
                ? key(p, pos)
                : "";
    }

    /**
     * Dispatches bank actions by name. Numbers are parsed with Long.parseLong, whose
     * NumberFormatException is an IllegalArgumentException, and a missing argument throws
     * IndexOutOfBoundsException. bag.deposit receives the position as a packed long decoded by
     * BlockPos.of.
     */
    public String executeNote(ServerPlayer p, UUID operation, String action, List<String> args) {
        permission(p, "bank");
        return switch (action) {
            case "note.withdraw" -> withdrawNote(p, operation, Long.parseLong(args.get(0)));
            case "note.deposit" -> depositNote(p, operation, args.get(0));
            case "card.issue" -> issueCard(p, operation);
            case "card.insert" -> AtmAccess.insert(p);
            case "card.eject" -> AtmAccess.eject(p);
            case "card.pin" -> BankPins.submit(p, args.get(0));
            case "bag.pack" -> packNotes(p, operation);
            case "bag.deposit" ->
                depositBag(p, operation, args.get(0), BlockPos.of(Long.parseLong(args.get(1))));
            case "vault.release" -> releaseVault(p, operation, args.get(0));
            default -> throw new IllegalArgumentException("Action de billet inconnue.");
        };
    }

    /**
     * ATM access is checked with false here, while withdrawal and deposit pass true.
     */
    public String issueCard(ServerPlayer p, UUID operation) {
        permission(p, "bank");
        AtmAccess.require(p, false);
        survival(p);
        return wallet().transact(p, operation, "card.issue", true, (s, b) -> {
            // The card registry is capped at 100,000 entries. The card stores its serial in custom
            // data under CopainCard and is named after the player's profile name.
            if (s.bankCards.size() >= 100_000)
                throw new IllegalArgumentException("Registre de cartes plein.");
            String serial = UUID.randomUUID().toString();
            ItemStack stack = new ItemStack(CommerceBlocks.BANK_CARD.get());
            var tag = new CompoundTag();
            tag.putString("CopainCard", serial);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            stack.set(DataComponents.CUSTOM_NAME,
                    Component.literal("Carte bancaire · " + p.getGameProfile().getName()));
            if (!p.getInventory().add(stack))
                throw new IllegalArgumentException("Libère une place pour ta carte.");
            // Only after the card item is in the inventory is every earlier card mapped to this
            // player removed, so the new serial is the player's only valid card.
            s.bankCards.entrySet().removeIf(e -> e.getValue().equals(p.getStringUUID()));
            s.bankCards.put(serial, p.getStringUUID());
            return "Carte créée. Les anciennes cartes sont révoquées. Choisis Insérer ma carte.";
        });
    }

    public String execute(ServerPlayer p, UUID operation, String action, List<String> args) {
        // Permission node by action: give, take and reload need admin, job, claim, counterclose
        // and pay their own nodes, and every other action, buy and sell included, needs trade.
        permission(p, switch (action) {
            case "give", "take", "reload" -> "admin";
            case "job" -> "jobs";
            case "claim" -> "claim";
            case "counterclose" -> "counter";
            case "pay" -> "pay";
            default -> "trade";
        });
        // The fingerprint joins the action and its JSON-encoded arguments, so two pay actions with
        // the same target and amount produce the same text; now is fixed once and used for every
        // timestamp and expiry check below.
        String fingerprint = action + CommercePersistence.JSON.toJson(args);
        long now = System.currentTimeMillis();
        // reload runs outside the wallet, so it works even without the economy integration.
        if (action.equals("reload")) {
            reloadCatalog();
            return "Catalogue rechargé. Le stock reste global au cycle courant.";
        }
        // The flag passed to transact is true only for sell, stock and claim, the actions that
        // move items between the inventory and escrow.
        return wallet().transact(p, operation, fingerprint, Set.of("sell", "stock", "claim")
                .contains(action), (s, b) -> {
            String actor = p.getStringUUID();
            switch (action) {
                case "pay" -> {
                    // The target is looked up by exact name among online players; paying oneself
                    // is refused by identity comparison.
                    ServerPlayer to = server.getPlayerList().getPlayerByName(args.get(0));
                    if (to == null || to == p)
                        throw new IllegalArgumentException("Choisis un autre joueur connecté.");
                    long amount = Long.parseLong(args.get(1));
                    MarketState.positive(amount);
                    MarketState.debit(b, actor, amount);
                    MarketState.credit(b, to.getStringUUID(), amount);
                    return "Virement confirmé : " + amount + " à " + to.getGameProfile().getName() + ".";
                }
                case "give", "take" -> {
                    ServerPlayer to = server.getPlayerList().getPlayerByName(args.get(0));
                    if (to == null)
                        throw new IllegalArgumentException("Joueur connecté requis.");
                    long amount = Long.parseLong(args.get(1));
                    MarketState.positive(amount);
                    // give and take adjust any online player's balance, the actor included, after
                    // the positive-amount check.
                    if (action.equals("give"))
                        MarketState.credit(b, to.getStringUUID(), amount);
                    else
                        MarketState.debit(b, to.getStringUUID(), amount);
                    return "Ajustement EvoEconomy confirmé et journalisé.";
                }
                case "job" -> {
                    // Switching job first saves the current job's progress under its own key, then
                    // loads the new job's stored xp, keeping earned and day and setting the change
                    // time to now; aucun is accepted as no main job. A mineur switching to fermier
                    // keeps mineur's xp in jobProgress and starts with any stored fermier xp.
                    String job = args.getFirst();
                    if (!JOBS.containsKey(job) && !job.equals("aucun"))
                        throw new IllegalArgumentException("Métiers : " + JOBS.keySet());
                    var old = s.professions.getOrDefault(actor,
                            new MarketState.Profession("aucun", 0, 0, 0, 0));
                    s.jobProgress.put(JobProgression.key(actor, old.job()),
                            JobProgression.progress(s, actor, old.job()));
                    s.professions.put(actor, new MarketState.Profession(job,
                            JobProgression.progress(s, actor, job).xp(), old.earned(), old.day(), now));
                    return "Métier principal : " + JOBS.getOrDefault(job, "aucun") + ".";
                }
                case "sell" -> {
                    survival(p);
                    long price = Long.parseLong(args.get(0));
                    MarketState.positive(price);
                    int count = Integer.parseInt(args.get(1));
                    String kind = args.get(2);
                    // Shop sales need the player to look at an owned counter within 6 blocks;
                    // plain market sales use an empty counter key.
                    String counter = kind.equals("shop") ? ownedCounter(p, s) : "";
                    // Limits are counted separately, 20 counter offers and 10 market offers per
                    // player, telling the two apart by whether the counter key is empty.
                    long limit = kind.equals("shop") ? 20 : 10;
                    if (s.offers.values().stream().filter(o -> o.owner().equals(actor)
                            && o.counter().isEmpty() == counter.isEmpty()).count() >= limit)
                        throw new IllegalArgumentException("Limite d'offres atteinte (" + limit + ").");
                    var held = p.getMainHandItem();
                    // count must be 1..64 and no more than the held stack.
                    if (count < 1 || count > 64 || held.getCount() < count || held.isEmpty())
                        throw new IllegalArgumentException("Tiens le lot à vendre dans ta main principale.");
                    String encoded = encode(held);
                    String id = UUID.randomUUID().toString();
                    // Market offers expire 48 hours later (48 × 60 × 60,000 = 172,800,000 ms);
                    // counter offers use Long.MAX_VALUE and so are never swept by maintenance.
                    s.offers.put(id, new MarketState.Offer(id, actor,
                            p.getGameProfile().getName(), encoded, count, price,
                            counter.isEmpty() ? now + 48L * 60 * 60_000 : Long.MAX_VALUE, counter));
                    // The held stack shrinks only after the offer is stored; from then on the
                    // items exist only as encoded text in the offer.
                    held.shrink(count);
                    return "Offre créée : " + id + " · " + count + " objet(s) à " + price
                            + " l'unité. Stock mis en séquestre.";
                }
                case "stock" -> {
                    survival(p);
                    var o = offer(s, args.get(0));
                    // Restocking applies only to the actor's own counter offers, and the player
                    // must still be looking at that counter.
                    if (!o.owner().equals(actor) || o.counter().isEmpty())
                        throw new IllegalArgumentException("Ta boutique joueur est requise.");
                    ownedCounter(p, s, o.counter());
                    int count = Integer.parseInt(args.get(1));
                    var held = p.getMainHandItem();
                    // Capacity is the smaller of 64 and the held item's max stack size, and the
                    // held item must encode identically. With 10 ender pearls on offer and a max
                    // stack of 16, adding 7 gives 17 and is refused.
                    if (count < 1 || count > held.getCount()
                            || o.stock() + count > Math.min(64, held.getMaxStackSize())
                            || !encode(held).equals(o.item()))
                        throw new IllegalArgumentException("Mauvais objet ou capacité de lot dépassée.");
                    s.offers.put(o.id(), new MarketState.Offer(o.id(), o.owner(),
                            o.ownerName(), o.item(), o.stock() + count, o.price(), o.expires(),
                            o.counter()));
                    held.shrink(count);
                    return "Stock ajouté.";
                }
                case "buy" -> {
                    var o = offer(s, args.get(0));
                    if (o.owner().equals(actor))
                        throw new IllegalArgumentException("Tu ne peux pas acheter ta propre offre.");
                    if (o.expires() <= now)
                        throw new IllegalArgumentException("Offre expirée.");
                    // Market offers sell their whole stock at once; only counter offers take a
                    // count argument.
                    int count = o.counter().isEmpty() ? o.stock() : Integer.parseInt(args.get(1));
                    if (count < 1 || count > o.stock())
                        throw new IllegalArgumentException("Stock insuffisant.");
                    // Cost comes from MarketState.cost for price and count; the seller is credited
                    // in the same callback and the buyer receives the items as a parcel rather
                    // than directly.
                    long cost = MarketState.cost(o.price(), count);
                    MarketState.debit(b, actor, cost);
                    MarketState.credit(b, o.owner(), cost);
                    parcel(s, actor, o.item(), count, "Achat à " + o.ownerName());
                    // Selling out removes the offer; otherwise it is replaced with the reduced
                    // stock and the same expiry.
                    if (count == o.stock())
                        s.offers.remove(o.id());
                    else
                        s.offers.put(o.id(), new MarketState.Offer(o.id(),
                                o.owner(), o.ownerName(), o.item(), o.stock() - count, o.price(),
                                o.expires(), o.counter()));
                    return "Achat confirmé : " + cost + ". Récupère ton lot dans Livraisons.";
                }
                case "cancel" -> {
                    var o = offer(s, args.getFirst());
                    if (!o.owner().equals(actor))
                        throw new IllegalArgumentException("Seul le vendeur peut retirer cette offre.");
                    // The full remaining stock goes back as a parcel, including expired offers not
                    // yet swept by maintenance.
                    parcel(s, actor, o.item(), o.stock(), "Retour de ton offre");
                    s.offers.remove(o.id());
                    return "Offre retirée ; objets disponibles dans Livraisons.";
                }
                case "adminbuy" -> {
                    AdminOffer o = catalog.offers().stream().filter(x -> x.id().equals(args.get(0)))
                            .findFirst().orElseThrow(() -> new IllegalArgumentException("Offre inconnue"));
                    int count = Integer.parseInt(args.get(1));
                    // resetStock runs before the sold count is read. count must not exceed min(64,
                    // the item's default max stack) or the remaining stock: diamant with stock 2
                    // and 1 already sold allows only 1.
                    s.resetStock(now);
                    int sold = s.adminSold.getOrDefault(o.id(), 0);
                    if (count < 1 || count > Math.min(64, item(o.item()).getDefaultMaxStackSize())
                            || count > o.stock() - sold)
                        throw new IllegalArgumentException("Stock admin insuffisant. Réassort toutes les 20 minutes.");
                    long cost = MarketState.cost(o.price(), count);
                    MarketState.debit(b, actor, cost);
                    s.adminSold.put(o.id(), sold + count);
                    // The parcel holds a freshly built one-item stack of the catalog item, encoded
                    // the same way as player offers.
                    parcel(s, actor, encode(new ItemStack(item(o.item()))), count,
                            "Boutique administrative");
                    return "Achat admin confirmé : " + cost + ". Lot disponible dans Livraisons.";
                }
                case "counterclose" -> {
                    String key = args.getFirst();
                    var counter = s.counters.get(key);
                    // Owners close their own counters; holders of commerce.admin can close any.
                    if (counter == null || (!counter.owner().equals(actor)
                            && !ServerPermissions.allowed(p, "commerce.admin")))
                        throw new IllegalArgumentException("Ce comptoir ne t’appartient pas.");
                    // Iterates over a copy because offers are removed from the same map inside the
                    // loop; each offer on the counter returns its stock to the offer owner's
                    // mailbox.
                    for (var o : new ArrayList<>(s.offers.values()))
                        if (o.counter().equals(key)) {
                            parcel(s, o.owner(), o.item(), o.stock(), "Fermeture de comptoir");
                            s.offers.remove(o.id());
                        }
                    s.counters.remove(key);
                    return "Comptoir fermé. Son stock est dans les livraisons du propriétaire.";
                }
                case "claim" -> {
                    survival(p);
                    var delivery = s.mailbox.get(args.getFirst());
                    if (delivery == null || !delivery.owner().equals(actor))
                        throw new IllegalArgumentException("Livraison indisponible.");
                    // decode restores the stored stack; the claim needs add to report success and
                    // the stack to be fully consumed, so a partial fit is refused, and the parcel
                    // is removed only after that.
                    ItemStack stack = decode(delivery.item(), delivery.count());
                    if (!p.getInventory().add(stack) || !stack.isEmpty())
                        throw new IllegalArgumentException(
                                "Libère assez de place dans ton inventaire.");
                    s.mailbox.remove(delivery.id());
                    return "Lot récupéré dans ton inventaire.";
                }
                // Note actions are refused on this path; they go through executeNote.
                case "note.withdraw" -> throw new IllegalArgumentException(
                        "Utilise l'action bancaire avec sa sauvegarde d'inventaire.");
                case "note.deposit" -> throw new IllegalArgumentException(
                        "Utilise l'action bancaire avec sa sauvegarde d'inventaire.");
                default -> throw new IllegalArgumentException("Action inconnue.");
            }
        });
    }

    private static MarketState.Offer offer(MarketState s, String id) {
        var o = s.offers.get(id);
        if (o == null)
            throw new IllegalArgumentException("Offre déjà vendue ou retirée.");
        return o;
    }

    /**
     * Each parcel gets a random UUID as id and mailbox key; claim looks it up by that id and
     * checks the owner.
     */
    static void parcel(MarketState s, String owner, String item, int count,
            String reason) {
        String id = UUID.randomUUID().toString();
        s.mailbox.put(id, new MarketState.Parcel(id, owner, item, count, reason));
    }

    public static String key(ServerPlayer p, BlockPos pos) {
        // Keys join the dimension id and the packed block position, so equal coordinates in
        // different dimensions give different keys.
        return p.level().dimension().location() + ":" + pos.asLong();
    }

    public String ownedCounter(ServerPlayer p, MarketState s) {
        // The key comes from the block under the crosshair and is checked by the overload below,
        // which casts the ray again.
        if (!(p.pick(6, 0, false) instanceof BlockHitResult hit))
            throw new IllegalArgumentException("Vise ton comptoir à moins de 6 blocs.");
        String key = key(p, hit.getBlockPos());
        ownedCounter(p, s, key);
        return key;
    }

    /**
     * Needs a registered counter owned by the player, the crosshair block within 6 blocks giving
     * the same key, and that block still being a counter.
     */
    private void ownedCounter(ServerPlayer p, MarketState s, String key) {
        var c = s.counters.get(key);
        if (c == null || !c.owner().equals(p.getStringUUID())
                || !(p.pick(6, 0, false) instanceof BlockHitResult hit)
                || !key(p, hit.getBlockPos()).equals(key)
                || !p.level().getBlockState(hit.getBlockPos()).is(CommerceBlocks.COUNTER.get()))
            throw new IllegalArgumentException(
                    "Vise un comptoir qui t'appartient à moins de 6 blocs.");
    }

    public void placeCounter(ServerPlayer p, BlockPos pos) {
        permission(p, "counter");
        String key = key(p, pos);
        // Each registration uses a fresh operation id.
        wallet().transact(p, CommerceOperations.id(), "counter:" + key, false, (s, b) -> {
            // Another player's counter at this key is refused; the owner re-placing it overwrites
            // the record with the current name.
            if (s.counters.containsKey(key)
                    && !s.counters.get(key).owner().equals(p.getStringUUID()))
                throw new IllegalArgumentException("Comptoir déjà attribué.");
            // A player may own at most 8 counters; re-registering a key already in the map is
            // allowed at the limit.
            if (s.counters.values().stream()
                    .filter(c -> c.owner().equals(p.getStringUUID())).count() >= 8
                    && !s.counters.containsKey(key))
                throw new IllegalArgumentException("Maximum 8 comptoirs.");
            s.counters.put(key, new MarketState.Counter(key, p.getStringUUID(),
                    p.getGameProfile().getName()));
            return "Comptoir enregistré.";
        });
    }

    public boolean canBreak(ServerPlayer p, BlockPos pos) {
        // Without a wallet there is no ownership data, so only commerce.admin holders may break.
        if (!available()) {
            return ServerPermissions.allowed(p, "commerce.admin");
        }
        String key = key(p, pos);
        var s = state();
        var c = s.counters.get(key);
        String vaultOwner = s.safeOwners.get(key);
        // Breakable when the position is neither another player's counter nor another player's
        // vault, or by any commerce.admin holder.
        return ((c == null || c.owner().equals(p.getStringUUID()))
                && (vaultOwner == null || vaultOwner.equals(p.getStringUUID())))
                || ServerPermissions.allowed(p, "commerce.admin");
    }

    public void maintenance() {
        if (!available()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Reading current state first avoids starting an automatic transaction when nothing has
        // expired.
        if (wallet.state().offers.values().stream().noneMatch(o -> o.expires() <= now)) {
            return;
        }
        wallet.automatic((s, b) -> {
            // Expired offers are returned to their owners as parcels, counter offers never
            // matching thanks to their Long.MAX_VALUE expiry; iteration runs over a copy since
            // offers are removed inside the loop.
            for (var o : new ArrayList<>(s.offers.values()))
                if (o.expires() <= now) {
                    parcel(s, o.owner(), o.item(), o.stock(), "Expiration de l’offre HDV");
                    s.offers.remove(o.id());
                }
            return "Offres expirées rendues.";
        });
    }

    public void reward(ServerPlayer p, String job, int units) {
        // Rewards are skipped silently for a missing wallet or jobs permission, spectators,
        // creative players, unknown jobs and unit counts outside 1..64.
        if (!available() || !ServerPermissions.allowed(p, "commerce.jobs") || p.isSpectator()
                || p.getAbilities().instabuild)
            return;
        if (!JOBS.containsKey(job) || units < 1 || units > 64)
            return;
        wallet.transact(p, null, "job-reward", false, (s, b) -> {
            var old = s.professions.getOrDefault(p.getStringUUID(),
                    new MarketState.Profession("aucun", 0, 0, 0, 0));
            // The day index is epoch milliseconds divided by 86,400,000, so it rolls over at UTC
            // midnight; earnings, actions and quest flags from an earlier day count as 0.
            long day = System.currentTimeMillis() / 86_400_000L;
            long earned = old.day() == day ? old.earned() : 0;
            var progress = JobProgression.progress(s, p.getStringUUID(), job);
            long actions = (progress.day() == day ? progress.actions() : 0) + units;
            int quests = progress.day() == day ? progress.quests() : 0;
            long bonus = 0;
            // quests is a bit mask where bit i set means quest i already paid today; every goal
            // reached by the new action total pays its reward once and sets its bit.
            for (int i = 0; i < JobProgression.QUEST_GOALS.length; i++) {
                if (actions >= JobProgression.QUEST_GOALS[i]
                        && (quests & (1 << i)) == 0) {
                    bonus += JobProgression.QUEST_REWARDS[i];
                    quests |= 1 << i;
                }
            }
            // Les quêtes restent disponibles si leur récompense dépasserait le plafond journalier.
            if (catalog.dailyJobCap() - earned < bonus) {
                bonus = 0;
                quests = progress.day() == day ? progress.quests() : 0;
            }
            // XP grows by units, passed through JobProgression.capped.
            long xp = JobProgression.capped(progress.xp() + units);
            // Base pay is units, doubled for pecheur and chasseur, limited to what remains of the
            // daily cap after the quest bonus, then the bonus is added. With cap 250, 240 earned,
            // no bonus and 20 pecheur units, pay is min(10, 40) = 10.
            long value = Math.min(Math.max(0, catalog.dailyJobCap() - earned - bonus), Math.multiplyExact(units,
                    job.equals("pecheur") || job.equals("chasseur") ? 2 : 1)) + bonus;
            if (value < 0)
                value = 0;
            MarketState.credit(b, p.getStringUUID(), value);
            // The rewarded job's progress is always stored, but the profession xp follows it only
            // when that job is the main job; earned and day are updated either way.
            s.jobProgress.put(JobProgression.key(p.getStringUUID(), job),
                    new JobProgression.Progress(xp, day, actions, quests));
            s.professions.put(p.getStringUUID(), new MarketState.Profession(
                    old.job(), old.job().equals(job) ? xp : old.xp(),
                    earned + value, day, old.changed()));
            return "Activité récompensée : " + value;
        });
    }

}
