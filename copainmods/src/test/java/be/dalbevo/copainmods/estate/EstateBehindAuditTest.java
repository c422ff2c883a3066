/*
 * Drives a real development server through DevHost to check CopainEstate end to end. Each test
 * starts a host in a temporary directory, enters the audited economy mode and joins players, with
 * "admin" as the only operator. Properties are built by a helper, registered by command or through
 * EstateService, and linked to property boards that players then click. Results are read back from
 * the estate ledger, the EstateMod region projected from it, world block states and EconomyStorage
 * balances. Events are posted straight on the NeoForge bus to see which get cancelled, and the
 * last test restarts the server to check what a save keeps.
 */
package be.dalbevo.copainmods.estate;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.commerce.AtomicBundle;
import be.dalbevo.copainmods.commerce.CommerceBlocks;
import be.dalbevo.copainmods.commerce.CommerceOperations;
import be.dalbevo.copainmods.commerce.CommercePersistence;
import be.dalbevo.copainmods.testing.BehindAudit;

import com.example.estatemod.data.RegionData;
import com.example.estatemod.region.Region;
import com.example.estatemod.region.RegionFlags;
import com.google.gson.JsonParser;

import devhost.DevHost;
import devhost.PlayerVerbs;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CopainEstate behind the integration audit: properties, boards, protected worlds, leases, and their projection into EstateMod. */
class EstateBehindAuditTest {
    /**
     * Dimension id used by the property helper and by the board keys read back from the snapshot,
     * in the form WORLD@x,y,z.
     */
    private static final String WORLD = "minecraft:overworld";
    /**
     * JUnit gives each test a fresh directory, so no world leaks between tests; the restart test
     * reuses it to reload its own save.
     */
    @TempDir Path dir;
    DevHost host;

    /**
     * Depends on start having run; it stops whichever host was started last, including the second
     * host of the restart test.
     */
    @AfterEach void stop() { host.stop(); }

    /**
     * Starts a fresh server in dir and switches on the audited economy before anyone joins;
     * without BehindAudit.enter the estate commands refuse transactions, as EstateLifecycleTest
     * shows. Players join in the given order, and only the one named "admin" joins as an operator.
     */
    private void start(String... players) throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        for (String name : players) host.join(name, name.equals("admin"));
    }

    /**
     * String form of the player's UUID, the form the ledger stores for owners, tenants and trusted
     * players.
     */
    private String id(String name) { return host.player(name).getStringUUID(); }

    /** A property over x,z in [min, max] and y in [60, 70] of the overworld; RENT leases last a day. */
    private static EstateState.Property property(String key, int min, int max, String mode, long price, String owner, String tenant, long until, boolean listed) {
        // The id is a name-based UUID of the key, so a key always maps to the same EstateMod
        // region id. The region name is the text after the first colon: "copainmods:maison" gives
        // "maison", and a key without a colon keeps its whole text because indexOf returns -1. The
        // inclusive corners are (min,60,min) and (max,70,max). The period is 86 400 000 ms for
        // RENT and 0 otherwise, trusted starts empty and revision starts at 1.
        return new EstateState.Property(key, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString(), WORLD, key.substring(key.indexOf(':') + 1),
                "Bien " + key, min, 60, min, max, 70, max, mode, price, mode.equals("RENT") ? 86_400_000L : 0L, owner, tenant, until, listed, Set.of(), 1);
    }

    /**
     * Reads the live ledger entry, or null when the key is not registered.
     */
    private EstateState.Property stored(String key) { return EstateService.state(host.server).properties.get(key); }
    /**
     * Finds the projected EstateMod region through the property id, which therefore must parse as
     * a UUID.
     */
    private Region region(String key) { return RegionData.get(host.server).byId(UUID.fromString(stored(key).id())); }
    /**
     * The checks below treat stone at y = 63 as untouched ground, so stone still present means a
     * break was refused.
     */
    private boolean stone(int x, int y, int z) { return host.server.overworld().getBlockState(new BlockPos(x, y, z)).is(Blocks.STONE); }
    /**
     * Returns the message of the IllegalArgumentException the call must throw; any other outcome
     * fails the test.
     */
    private String fails(Runnable call) { return assertThrows(IllegalArgumentException.class, call::run).getMessage(); }
    /**
     * Returns what clicking the chat button with that label produces; for buttons that suggest a
     * command, the first line is the command text the caller finishes and runs.
     */
    private List<String> click(String name, String text) { return PlayerVerbs.chatClick(host, host.player(name), text); }
    /**
     * Reply to every accepted estate operation, whether a purchase, a let, a rental, a departure
     * or a trust grant.
     */
    private static final String CONFIRMED = "Opération immobilière confirmée. Le paiement et les droits sont enregistrés ensemble.";

    /** An admin registers the property and links a board at x,64,z to it. */
    private void registerWithSign(EstateState.Property property, int x, int z) {
        // Only an operator may register, and the property travels in its commerce JSON form.
        assertEquals(List.of("Bien CopainEstate enregistré."), host.run("admin", "/copainestate enregistrer " + CommercePersistence.JSON.toJson(property)));
        host.setBlock("copainmods:property_board", x, 64, z);
        // The admin stands 2.5 blocks north of the board and looks at it, because the pancarte
        // command binds the block in the admin's sight rather than taking coordinates.
        host.tp("admin", x + 0.5, 64, z - 2.5);
        host.look("admin", x, 64, z);
        assertEquals(List.of("Pancarte reliée au bien."), host.run("admin", "/copainestate pancarte " + property.key()));
    }

    /**
     * Posts the event and reports whether a listener cancelled it; the cast requires the event to
     * implement ICancellableEvent.
     */
    private static boolean cancelled(net.neoforged.bus.api.Event event) {
        return ((net.neoforged.bus.api.ICancellableEvent) NeoForge.EVENT_BUS.post(event)).isCanceled();
    }

    @Test void spawnProtectionGuardsTheProtectedWorldAndPrivateProperties() throws Exception {
        start("admin", "alice", "bob", "carol");
        // The reply names the overworld as the protected spawn world.
        assertEquals(List.of("Monde spawn protégé : " + WORLD), host.run("admin", "/copainestate proteger"));
        // bob owns the unlisted house over x,z 10..14, and its board stands outside it at
        // 20,64,20.
        registerWithSign(property("copainmods:maison", 10, 14, "SALE", 1_000, id("bob"), null, 0, false), 20, 20);
        host.tp("bob", 20.5, 64, 17.5);
        // bob opens his board, then finishes the AUTORISER command with carol's name, making her a
        // trusted player of the house.
        host.use("bob", 20, 64, 20);
        assertEquals(List.of(CONFIRMED), host.run("bob", click("bob", "AUTORISER").getFirst() + "carol"));
        // Everyone stands inside the house, so the break and place checks below meet its rule and
        // not the bare spawn rule.
        for (String name : List.of("alice", "bob", "carol", "admin")) host.tp(name, 12.5, 64, 12.5);
        // Break and place: the occupant, a trusted player (EstateMod's own verdict replaced by the mixin) and an op may; others not.
        host.breakBlock("alice", 11, 63, 11);
        // alice is neither occupant, trusted player nor op: her break leaves the stone and her
        // placement leaves air.
        host.place("alice", "minecraft:stone", 11, 64, 11);
        assertTrue(stone(11, 63, 11) && host.server.overworld().getBlockState(new BlockPos(11, 64, 11)).isAir());
        host.breakBlock("bob", 12, 63, 12);
        host.breakBlock("carol", 13, 63, 13);
        host.place("bob", "minecraft:stone", 12, 64, 12);
        // The owner and the trusted player both removed their stone, and the owner's placement
        // stuck.
        assertTrue(!stone(12, 63, 12) && !stone(13, 63, 13) && stone(12, 64, 12));
        // 2,63,2 lies outside 10..14, so only the protected-world rule applies, and it refuses a
        // non-op.
        host.breakBlock("bob", 2, 63, 2);
        assertTrue(stone(2, 63, 2), "outside his property, the protected world is closed to bob");
        // The operator passes the same outside check.
        host.breakBlock("admin", 3, 63, 3);
        assertFalse(stone(3, 63, 3));
        // Right-click: empty-handed doors stay usable outside properties; the property board is always usable.
        host.setBlock("copainmods:bank_vault_door", 5, 64, 5);
        host.setBlock("copainmods:bank_vault_door", 11, 64, 13);
        host.setBlock("copainmods:property_board", 13, 64, 11);
        String locked = "Porte de coffre verrouillée : direction de la banque requise.";
        // Outside any property the empty-handed click reaches the door itself, which answers with
        // its own lock message.
        assertEquals(List.of(locked), host.use("alice", 5, 64, 5));
        // Inside bob's house alice's click is stopped before the door answers, so no message comes
        // back.
        assertEquals(List.of(), host.use("alice", 11, 64, 13));
        // The owner's click reaches the door and gets the lock message.
        assertEquals(List.of(locked), host.use("bob", 11, 64, 13));
        // A board answers even inside a property alice has no rights to; this one is unbound, so
        // it says so.
        assertEquals(List.of("Cette pancarte n'est pas encore reliée à un bien disponible."), host.use("alice", 13, 64, 11));
        host.give("alice", "minecraft:paper", 1);
        // Once alice has been given paper, the outside door no longer answers, so the exemption
        // covers empty hands only.
        assertEquals(List.of(), host.use("alice", 5, 64, 5));
        // Entities: attacks and interactions follow the same rule at the target's position; explosions spare managed places.
        ServerLevel overworld = host.server.overworld(), nether = host.server.getLevel(net.minecraft.world.level.Level.NETHER);
        // An item entity at the centre of the house, the target for the entity checks.
        Entity inside = new ItemEntity(overworld, 12.5, 64, 12.5, ItemStack.EMPTY);
        assertTrue(cancelled(new AttackEntityEvent(host.player("alice"), inside)));
        assertTrue(cancelled(new PlayerInteractEvent.EntityInteract(host.player("alice"), InteractionHand.MAIN_HAND, inside)));
        // bob as owner and carol as trusted are let through.
        assertFalse(cancelled(new AttackEntityEvent(host.player("bob"), inside)));
        assertFalse(cancelled(new PlayerInteractEvent.EntityInteract(host.player("carol"), InteractionHand.MAIN_HAND, inside)));
        // In the protected overworld both the outside block at 0,63,0 and the in-house block at
        // 12,60,12 on the property floor are dropped from the blast, along with the entity.
        var blast = NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(overworld, List.of(new BlockPos(0, 63, 0), new BlockPos(12, 60, 12)), List.of(inside)));
        assertTrue(blast.getAffectedBlocks().isEmpty() && blast.getAffectedEntities().isEmpty());
        // The nether is not protected, so its blast keeps its block list unchanged.
        var netherBlast = NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(nether, List.of(new BlockPos(0, 63, 0)), List.of()));
        assertEquals(List.of(new BlockPos(0, 63, 0)), netherBlast.getAffectedBlocks());
        // Players take no damage in a protected world, except falling out of it.
        assertEquals("(damage) cancelled", PlayerVerbs.hurt(host.player("alice"), 4, false));
        assertNotEquals("(damage) cancelled", PlayerVerbs.hurt(host.player("alice"), 4, true));
    }

    @Test void propertiesBoardsAndTheirProjectionIntoEstateMod() throws Exception {
        start("admin", "alice");
        // The JSON claims revision 9, set by text replacement on the pretty-printed form.
        String json = CommercePersistence.JSON.toJson(property("copainmods:maison", 10, 14, "SALE", 1_000, id("alice"), null, 0, false)).replace("\"revision\": 1", "\"revision\": 9");
        // alice is not an operator, so her registration is refused.
        assertNotEquals(List.of("Bien CopainEstate enregistré."), host.run("alice", "/copainestate enregistrer " + json));
        assertEquals(List.of("Bien CopainEstate enregistré."), host.run("admin", "/copainestate enregistrer " + json));
        // The service stores revision 1 whatever the submitted JSON claims.
        assertEquals(1, stored("copainmods:maison").revision());
        // A key already in the ledger is refused, even with identical data.
        assertEquals(List.of("Refus : Bien déjà géré."), host.run("admin", "/copainestate enregistrer " + json));
        // Bounds are inclusive, so the neighbour at x,z 14..20 shares column 14 with the house at
        // 10..14 and is refused as an overlap.
        assertEquals("Cette zone chevauche une propriété EstateMod existante.",
                fails(() -> EstateService.register(host.server, property("copainmods:voisin", 14, 20, "SALE", 1, null, null, 0, true))));
        // The EstateMod region carries the ledger's owner; EstateMod's own setters no longer change it outside the projection.
        Region region = region("copainmods:maison");
        // The projected region takes its owner from the ledger and shows OWNED for an owned,
        // unlisted property.
        assertEquals(host.player("alice").getUUID(), region.owner());
        assertEquals(Region.Status.OWNED, region.status());
        // Each EstateMod setter is tried on the projected region; afterwards owner, tenant, price
        // and status are all unchanged.
        region.setOwner(UUID.randomUUID()); region.setTenant(UUID.randomUUID()); region.setSalePrice(5); region.setStatus(Region.Status.FOR_SALE);
        assertEquals(host.player("alice").getUUID(), region.owner());
        assertTrue(region.tenant() == null && region.salePrice() == 0 && region.status() == Region.Status.OWNED);
        // A region added straight to EstateMod, away from any CopainEstate property, keeps the
        // normal setter behaviour.
        Region own = new Region(UUID.randomUUID(), "Hors CopainEstate", ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(WORLD)),
                new BlockPos(100, 60, 100), new BlockPos(110, 70, 110), RegionFlags.defaults());
        RegionData.get(host.server).add(own);
        own.setSalePrice(5);
        assertEquals(5, own.salePrice());
        // A board placed by the service, or placed in the world and bound by an admin looking at it.
        EstateService.placeBoard(host.server, "copainmods:maison", WORLD, 20, 64, 20, "east");
        var board = host.server.overworld().getBlockState(new BlockPos(20, 64, 20));
        assertTrue(board.is(CommerceBlocks.PROPERTY_BOARD.get()) && board.getValue(CommerceBlocks.FacingMachineBlock.FACING) == Direction.EAST);
        // Same spot again: the first board is still there, and nothing is replaced.
        assertEquals("Emplacement occupé, aucun bloc remplacé", fails(() -> EstateService.placeBoard(host.server, "copainmods:maison", WORLD, 20, 64, 20, "east")));
        assertEquals("Orientation horizontale requise", fails(() -> EstateService.placeBoard(host.server, "copainmods:maison", WORLD, 21, 64, 20, "up")));
        // At y = 66 the spot has no solid block under it.
        assertEquals("Sol solide requis", fails(() -> EstateService.placeBoard(host.server, "copainmods:maison", WORLD, 21, 66, 20, "east")));
        // The spot at 21,64,20 is valid, so only the unknown key causes this refusal.
        assertEquals("Bien inconnu.", fails(() -> EstateService.placeBoard(host.server, "copainmods:rien", WORLD, 21, 64, 20, "east")));
        host.setBlock("copainmods:property_board", 30, 64, 30);
        host.tp("admin", 30.5, 64, 27.5);
        // Looking at the ground beside the board instead of the board itself gets a refusal, not a
        // binding.
        host.look("admin", 30, 63, 28);
        assertEquals(List.of("La pancarte CopainEstate doit être placée dans un chunk chargé."), host.run("admin", "/copainestate pancarte copainmods:maison"));
        host.look("admin", 30, 64, 30);
        assertEquals(List.of("Pancarte reliée au bien."), host.run("admin", "/copainestate pancarte copainmods:maison"));
        // Binding is for operators only, so alice gets a refusal.
        assertNotEquals(List.of("Pancarte reliée au bien."), host.run("alice", "/copainestate pancarte copainmods:maison"));
        // The snapshot maps each board as "world@x,y,z" to its property key; both boards, one
        // placed by the service and one by hand, point at the house, and no other board is
        // recorded.
        var boards = JsonParser.parseString(EstateService.snapshot(host.server)).getAsJsonObject().getAsJsonObject("boards");
        assertEquals(2, boards.size());
        assertEquals("copainmods:maison", boards.get(WORLD + "@20,64,20").getAsString());
        assertEquals("copainmods:maison", boards.get(WORLD + "@30,64,30").getAsString());
    }

    @Test void aSignShowsItsPropertyAndItsButtonsBuyLetRentAndLeave() throws Exception {
        // alice has 5000 and bob 500. The sale is listed at 1000 with its board at 20,20, while
        // dave's place is unlisted and will be let through its board at 40,40.
        start("admin", "alice", "bob", "dave");
        ServerPlayer alice = host.player("alice"), bob = host.player("bob");
        EconomyStorage.get().balances.put(id("alice"), 5_000L);
        EconomyStorage.get().balances.put(id("bob"), 500L);
        registerWithSign(property("copainmods:vente", 10, 14, "SALE", 1_000, id("bob"), null, 0, true), 20, 20);
        registerWithSign(property("copainmods:location", 30, 34, "SALE", 1, id("dave"), null, 0, false), 40, 40);
        // alice reads the sale on its sign and buys: the payment and the rights move together.
        host.tp("alice", 20.5, 64, 17.5);
        String sale = String.join("\n", host.use("alice", 20, 64, 20));
        assertTrue(sale.startsWith("Bien copainmods:vente (copainmods:vente) — vente : 1000 C$\nPropriétaire : bob ; locataire : aucun\n[ ACHETER ]"), sale);
        // A direct buy naming a price of 900 against an asking price of 1000 is refused as a
        // changed offer, so a buyer cannot pay a price other than the one shown.
        assertEquals(List.of("Refus : L'offre a changé. Rouvre la pancarte."), host.run("alice", "/copainestate operation buy copainmods:vente 1 900 " + CommerceOperations.id()));
        assertEquals(List.of(CONFIRMED), click("alice", "ACHETER"));
        assertEquals(List.of(CONFIRMED), click("alice", "ACHETER"), "the same button replays its receipt");
        // Only one payment happened despite two clicks: alice 5000 - 1000 = 4000 and bob 500 +
        // 1000 = 1500.
        assertEquals(4_000L, EconomyStorage.get().balance(alice.getUUID()));
        assertEquals(1_500L, EconomyStorage.get().balance(bob.getUUID()));
        // Ownership moved both in the ledger and in the projected region.
        assertEquals(id("alice"), stored("copainmods:vente").owner());
        assertEquals(alice.getUUID(), region("copainmods:vente").owner());
        // bob, no longer the owner, cannot let the place.
        assertEquals(List.of("Refus : Seul le propriétaire d'un bien libre peut le louer."), host.run("bob", "/copainestate operation let copainmods:vente 2 1000 " + CommerceOperations.id() + " 200:2"));
        // dave lets his place for two days (a command he completes), bob rents it from its sign.
        host.tp("dave", 40.5, 64, 37.5);
        host.use("dave", 40, 64, 40);
        // "200:2" completes the let command: 200 C$ for 2 days, as the offer text then shows.
        assertEquals(List.of(CONFIRMED), host.run("dave", click("dave", "METTRE EN LOCATION").getFirst() + "200:2"));
        host.tp("bob", 40.5, 64, 37.5);
        String offer = String.join("\n", host.use("bob", 40, 64, 40));
        // Once let, the board offers only LOUER, with no sale button.
        assertTrue(offer.contains("location : 200 C$ pour 2 jour(s)") && offer.endsWith("[ LOUER ]  ") && !offer.contains("METTRE EN VENTE"), offer);
        assertEquals(List.of(CONFIRMED), click("bob", "LOUER"));
        var rented = stored("copainmods:location");
        // Two days are 48 hours; requiring more than 47 leaves an hour of slack for time spent in
        // the test.
        assertTrue(rented.mode().equals("RENT") && id("bob").equals(rented.tenant()) && rented.until() > System.currentTimeMillis() + 47 * 3_600_000L);
        // dave received the 200 rent.
        assertEquals(200L, EconomyStorage.get().balance(host.player("dave").getUUID()));
        assertEquals(bob.getUUID(), region("copainmods:location").tenant());
        // A lease that has run out ends at the next estate tick (every 200 ticks): the place is listed again, its trust cleared.
        var lease = property("copainmods:bail", 50, 54, "RENT", 100, id("alice"), id("dave"), System.currentTimeMillis() - 1, false);
        // Rebuilt rather than taken from the helper so it can carry bob as a trusted player, which
        // the helper always leaves empty.
        EstateService.register(host.server, new EstateState.Property(lease.key(), lease.id(), WORLD, lease.region(), lease.name(), 50, 60, 50, 54, 70, 54,
                "RENT", 100, 86_400_000L, lease.owner(), lease.tenant(), lease.until(), false, Set.of(id("bob")), 1));
        // 200 ticks reach the next estate tick.
        host.tick(200);
        var expired = stored("copainmods:bail");
        assertTrue(expired.tenant() == null && expired.until() == 0 && expired.listed() && expired.trusted().isEmpty(), expired.toString());
        // bob's running lease stays; he leaves it from the sign.
        assertTrue(String.join("\n", host.use("bob", 40, 64, 40)).contains("locataire : bob jusqu'au "));
        // Leaving clears the tenant and lists the place again.
        assertEquals(List.of(CONFIRMED), click("bob", "QUITTER"));
        assertTrue(stored("copainmods:location").tenant() == null && stored("copainmods:location").listed());
    }

    @Test void evoEconomyRecoversBeforeLoadingAndItsSaveKeepsTheCommerceSection() throws Exception {
        // A commit journal left by a crash is rolled forward before EvoEconomy reads its file.
        Path world = dir.resolve("world");
        // Offline-mode UUID for the name alice, so it matches the player who joins later.
        String alice = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8)).toString();
        // The file content the journal restores: balances only, with alice at 777.
        byte[] image = ("{\"balances\":{\"" + alice + "\":777}}").getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(AtomicBundle.journal(world).getParent());
        // A commit holds each file image by relative path, as Base64 with its hash; a journal
        // found on disk at startup is treated as an unfinished commit and applied.
        Files.writeString(AtomicBundle.journal(world), CommercePersistence.JSON.toJson(new AtomicBundle.Commit(1,
                List.of(new AtomicBundle.Image("evoeconomy/economy.json", Base64.getEncoder().encodeToString(image), AtomicBundle.hash(image))))));
        start("alice");
        // The balance comes from the journal image, and the journal is removed once applied.
        assertEquals(777L, EconomyStorage.get().balance(UUID.fromString(alice)));
        assertFalse(Files.exists(AtomicBundle.journal(world)));
        // EvoEconomy saves on stop: its file keeps the CopainMods section (the estate ledger) next to the balances.
        EstateService.register(host.server, property("copainmods:maison", 10, 14, "SALE", 1_000, alice, null, 0, false));
        // Stopping triggers EvoEconomy's save. start() below reassigns host, so the after-each
        // hook stops the restarted server.
        host.stop();
        var saved = JsonParser.parseString(Files.readString(world.resolve("evoeconomy/economy.json"))).getAsJsonObject();
        assertEquals(777L, saved.getAsJsonObject("balances").get(alice).getAsLong());
        // The estate ledger is saved inside the EvoEconomy file under copainmodsCommerce.estate.
        assertTrue(saved.getAsJsonObject("copainmodsCommerce").getAsJsonObject("estate").getAsJsonObject("properties").has("copainmods:maison"));
        // Restarting with no players reloads the ledger from that file.
        start();
        assertEquals(alice, stored("copainmods:maison").owner());
    }
}
