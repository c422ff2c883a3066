/*
 * An ordered JUnit session drives the Nations feature end to end in one dev host, sharing static
 * state across tests so later ones build on earlier ones; for example, `founded` from test 3 is
 * confirmed in test 4 and rechecked in tests 5 and 11. Requests go out as `Messages.Request`
 * packets tagged with a random token. The wrapped client receiver appends every reply to `got`,
 * and `await` ticks the host until a matching reply appears. `play` switches the client's player,
 * respects the request throttles and clears `got` before each request. Database rows are read back
 * through `sql`, which joins each row's columns with "|".
 */
package be.dalbevo.copainmods.nations;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.client.screens.NationsScreen;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.nations.NationsNetwork.Invitation;
import be.dalbevo.copainmods.nations.NationsNetwork.Territory;
import be.dalbevo.copainmods.nations.NationsNetwork.View;
import be.dalbevo.copainmods.nations.persistence.NationsDatabaseSettings;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.testing.BehindAudit;

import com.example.estatemod.data.RegionData;
import com.example.estatemod.region.Region;
import com.example.estatemod.region.RegionFlags;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.data.ChunkTeamDataImpl;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftblibrary.snbt.SNBT;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;

import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Nations in the dev host on the MariaDB named by the COPAINNATIONS_DB_* variables (set by .ci/run; skipped without
 * them), with {@code database.enabled = true} in the world's copainnations-server.toml. The commands are run as players,
 * the {@code nation.*} requests are sent as the client sends them, and what the client receives is checked. One server,
 * in the session's order. The database outlives the run: players, names, slugs and chunks are new at each run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NationsSessionTest {
    /**
     * One payload the client received: the decoded view and whether it asked to open the screen;
     * `ask` requires `open` to be false, `open` requires it to be true.
     */
    record Got(View view, boolean open) {}

    /**
     * Six characters of a random UUID; the database is kept between runs, so every name, slug and
     * page row below embeds this value to stay unique.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 6);
    static final String ALICE = "alice" + RUN, BOB = "bob" + RUN, CAROL = "carol" + RUN, TOWN = "Cité " + RUN.toUpperCase();
    /**
     * X lies between 1000 and 500999 and Z is its negative (X = 1000 gives Z = -1000), placing the
     * chunks far from spawn; the tests use chunks X, X+2, X+4, X+6 and X+8 on row Z, one per case.
     */
    static final int X = 1_000 + ThreadLocalRandom.current().nextInt(500_000), Z = -X;
    /**
     * The one message expected for every blocked terrain case in the quote test.
     */
    static final String REFUSED = "Terrain occupé, réservé ou protection non vérifiée.";
    /**
     * Identifier under which the test permission handler is both registered and selected.
     */
    static final ResourceLocation DENYING = ResourceLocation.fromNamespaceAndPath("copainmods_test", "denying");
    /** "player node" pairs the permission handler refuses. */
    static final Set<String> denied = ConcurrentHashMap.newKeySet();
    /**
     * Every payload the client receives, in arrival order; copy-on-write lets `await` iterate over
     * a snapshot while new payloads are appended, and `play` empties it before each request.
     */
    static final List<Got> got = new CopyOnWriteArrayList<>();
    /**
     * Per player, the wall-clock millis of their last request; `play` waits until 250 ms after it.
     */
    static final Map<String, Long> last = new HashMap<>();
    @TempDir static Path dir;
    static DevHost host;
    /**
     * The receiver that was installed before the test; each payload is still forwarded to it so
     * the screen opens, and `stop` puts it back.
     */
    static Consumer<NationsNetwork.Payload> client;
    static UUID alice, bob, carol;
    /**
     * Operation id of Alice's founding quote, set in test 3 and reused by tests 4, 5 and 11.
     */
    static String founded;

    @BeforeAll static void start() throws Exception {
        // Skips the whole class when any of the three variables is unset; `stop` still runs, which
        // is why it checks for null.
        Assumptions.assumeTrue(System.getenv("COPAINNATIONS_DB_NAME") != null && System.getenv("COPAINNATIONS_DB_USER") != null
            && System.getenv("COPAINNATIONS_DB_PASSWORD") != null, "COPAINNATIONS_DB_* absent: no MariaDB to test on");
        // The config is written before the host starts, so the world boots with the database
        // enabled.
        Path config = dir.resolve("world/serverconfig/copainnations-server.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "[database]\nenabled = true\n");
        // When permission handlers are gathered, adds one that answers FALSE for any "name node"
        // key in `denied`, such as ALICE + " copainmods.nations.use", and defers to the default
        // handler otherwise; the FALSE cast assumes the refused nodes are boolean.
        NeoForge.EVENT_BUS.addListener(PermissionGatherEvent.Handler.class, event -> event.addPermissionHandler(DENYING,
            nodes -> new DefaultPermissionHandler(nodes) {
                @Override public ResourceLocation getIdentifier() { return DENYING; }
                @SuppressWarnings("unchecked")
                @Override public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
                    return denied.contains(player.getGameProfile().getName() + " " + node.getNodeName()) ? (T) Boolean.FALSE
                        : super.getPermission(player, node, context);
                }
            }));
        // Selects that handler as the active one, before the host starts.
        PermissionAPI.setPermissionHandler(DENYING);
        host = DevHost.start(dir);
        // Polls at most 600 times, one tick and 50 ms apiece, while the diagnostic still reports
        // "en cours"; after that the setup continues regardless.
        for (int i = 0; i < 600 && NationsModule.diagnostic(host.server).contains("en cours"); i++) { host.tick(1); Thread.sleep(50); }
        host.join(ALICE, true);
        host.join(BOB, false);
        host.join(CAROL, false);
        alice = host.player(ALICE).getUUID();
        bob = host.player(BOB).getUUID();
        carol = host.player(CAROL).getUUID();
        // The receiver is wrapped only after the three players have joined.
        client = NationsNetwork.receiver;
        // Each payload's JSON is decoded into a View and recorded with its open flag before being
        // passed on.
        NationsNetwork.receiver = payload -> {
            got.add(new Got(NationsNetwork.JSON.fromJson(payload.json(), View.class), payload.open()));
            client.accept(payload);
        };
    }

    /**
     * Undoes the global changes made in start: the receiver and the permission handler, which goes
     * back to the default identifier.
     */
    @AfterAll static void stop() {
        if (host != null) host.stop();
        if (client != null) NationsNetwork.receiver = client;
        PermissionAPI.setPermissionHandler(DefaultPermissionHandler.IDENTIFIER);
    }

    /**
     * Each admin root must report the schema check as its second line and the founding terms; the
     * 5000 fee here is the one charged in test 4.
     */
    @Test @Order(1) void adminShowsTheDatabaseReady() {
        for (String root : List.of("/copainnations", "/copainterritories")) {
            List<String> lines = host.run(ALICE, root + " admin");
            assertEquals("MariaDB : schéma vérifié au démarrage.", lines.get(1), lines::toString);
            assertTrue(lines.contains("Implantation : 1 citoyens, 1 chunks, frais 5000 C$, capacité 4 chunks."), lines::toString);
        }
        // Bob's run of the same command must not mention the database.
        assertFalse(host.run(BOB, "/copainnations admin").toString().contains("MariaDB"));
    }

    @Test @Order(2) void nationAndItsAliasesOpenTheView() {
        for (String command : List.of("/nation", "/copainmods:nation", "/city", "/country", "/territory")) {
            // Alice has no town yet, so each alias opens the plain view: no error, no create mode,
            // no citizen data and an empty own town.
            View view = open(ALICE, command);
            assertFalse(view.failed() || view.create(), command + ": " + view.message());
            assertNull(view.citizens());
            assertEquals("", view.ownTown());
        }
        for (String command : List.of("/nation create", "/nation creer")) assertTrue(open(ALICE, command).create(), command);
        for (String command : List.of("/nation citoyens", "/nation members")) {
            var citizens = open(ALICE, command).citizens();
            assertTrue(citizens.members().isEmpty() && citizens.inbox().isEmpty() && !citizens.mayor(), command);
        }
        // Every territory alias fails with the same message while the player belongs to no town.
        for (String command : List.of("/nation territoires", "/nation territories", "/nation list")) {
            View view = open(ALICE, command);
            assertTrue(view.failed(), command);
            assertEquals("Rejoins ou fonde une ville pour consulter ses territoires.", view.message());
        }
        // With the use node refused, the command still prints something, but after 20 ticks no
        // payload has arrived and no screen is shown.
        denied.add(ALICE + " copainmods.nations.use");
        play(ALICE);
        assertFalse(host.run(ALICE, "/nation").isEmpty());
        host.tick(20);
        denied.clear();
        assertTrue(got.isEmpty());
        assertNull(Minecraft.getInstance().screen);
    }

    @Test @Order(3) void quoteOnThePlayersChunk() throws SQLException {
        assertEquals(REFUSED, quote(ALICE, 0, 0).message());                                            // spawn radius
        // The region spans blocks 4 to 9 inside chunk X+6; with X = 1000 that is x 16100 to 16105,
        // within chunk 1006's range 16096 to 16111.
        RegionData.get(host.server).add(new Region(UUID.randomUUID(), "Lot", Level.OVERWORLD,
            new BlockPos((X + 6) * 16 + 4, 60, Z * 16 + 4), new BlockPos((X + 6) * 16 + 9, 80, Z * 16 + 9), RegionFlags.defaults()));
        assertEquals(REFUSED, quote(ALICE, X + 6, Z).message());                                        // EstateMod region
        // Carol's team claims chunk X+8, so a quote there hits an existing FTB claim.
        FTBChunksAPI.api().getManager().getOrCreateData(FTBTeamsAPI.api().getManager().getTeamForPlayer(host.player(CAROL)).orElseThrow())
            .claim(host.server.createCommandSourceStack(), position(X + 8, Z), false);
        assertEquals(REFUSED, quote(ALICE, X + 8, Z).message());                                        // FTB claim
        // "vert" is not six hex digits; a missing slug, colour and description are then refused
        // together.
        assertEquals("Couleur : six chiffres hexadécimaux, par exemple 00FFFF.", ask(ALICE, "nation.quote", TOWN, slug(), "vert", "").message());
        assertEquals("Nom, nom court, couleur et description requis.", ask(ALICE, "nation.quote", TOWN).message());
        denied.add(ALICE + " copainmods.nations.found");
        assertEquals("Fondation non autorisée.", quote(ALICE, X, Z).message());
        denied.clear();

        // The first quote that passes every check, after the found node is no longer denied.
        View view = quote(ALICE, X, Z);
        assertFalse(view.failed(), view::message);
        assertEquals("Vérifie le terrain et les frais avant confirmation.", view.message());
        var offer = view.offer();
        assertEquals(List.of(TOWN, slug(), 5000L, "minecraft:overworld [" + X + ", " + Z + "]", "DEVIS"),
            List.of(offer.name(), offer.slug(), offer.fee(), offer.location(), offer.state()));
        // Quoting writes no operation row, so nothing is held yet for Alice.
        assertEquals(List.of(), sql("SELECT status FROM cpn_operations WHERE actor_uuid=?", alice));       // nothing reserved
        // A plain view request returns the same pending offer.
        assertEquals(offer, ask(ALICE, "nation.view").offer());
        View discarded = ask(ALICE, "nation.discard");
        assertEquals("Devis abandonné sans débit.", discarded.message());
        assertNull(discarded.offer());
        // A fresh quote replaces the discarded one; its id is the operation confirmed later.
        founded = quote(ALICE, X, Z).offer().operation();
    }

    @Test @Order(4) void confirmChargesTheFeeClaimsAndApplies() throws Exception {
        // Before the economy is audited, confirming is refused, yet the operation row already
        // moves to PAYMENT_PENDING.
        assertEquals("EvoEconomy audité requis pour les transactions.", ask(ALICE, "nation.confirm", founded).message());
        assertEquals(List.of("PAYMENT_PENDING"), sql("SELECT status FROM cpn_operations WHERE id=?", founded));
        // Afterwards Alice gets 20 000, so confirming must leave 20 000 - 5000 = 15 000 and raise
        // the held fees by 5000.
        BehindAudit.enter(host.server);
        EconomyStorage.get().balances.put(alice.toString(), 20_000L);
        long held = held();

        View view = ask(ALICE, "nation.confirm", founded);
        assertEquals("Implantation fondée : paiement et premier territoire confirmés.", view.message());
        assertEquals(TOWN, view.ownTown());
        assertNull(view.offer());
        assertEquals(15_000L, EconomyStorage.get().balance(alice));
        assertEquals(held + 5000, held());
        ClaimedChunk claim = FTBChunksAPI.api().getManager().getChunk(position(X, Z));
        assertEquals(alice, claim.getTeamData().getTeam().getId());
        // Reads the FTB save file named after Alice's UUID to check that the claim reached disk;
        // list type 10 is the NBT compound tag.
        var saved = SNBT.tryRead(host.server.getWorldPath(LevelResource.ROOT).resolve("ftbchunks/" + alice + ".snbt"));
        assertEquals(X, ((CompoundTag) saved.getCompound("chunks").getList("minecraft:overworld", 10).getFirst()).getInt("x"));
        // The helper joins status and revision with "|", so a single row reads "APPLIED|3".
        assertEquals(List.of("APPLIED|3"), sql("SELECT status,revision FROM cpn_operations WHERE id=?", founded));
        assertEquals(List.of(TOWN + "|" + alice), sql("SELECT m.name,m.mayor_uuid FROM cpn_municipalities m JOIN cpn_citizenships s ON s.municipality_id=m.id WHERE s.player_uuid=?", alice));

        assertEquals(view.message(), ask(ALICE, "nation.confirm", founded).message());                  // a replay charges nothing
        assertEquals(15_000L, EconomyStorage.get().balance(alice));
    }

    /**
     * These admin answers come back through chat later, so they are read with `later`, not `run`.
     */
    @Test @Order(5) void adminReadsTheOperationAndTheTerrain() {
        assertEquals("Opération " + founded + " · APPLIED · acteur " + alice + " · révision 3 · " + TOWN + " · 5000 C$ · minecraft:overworld ["
            + X + ", " + Z + "]", later(ALICE, "/copainnations admin operation " + founded));
        assertEquals("Diagnostic indisponible ou référence inconnue. Aucune donnée modifiée.",
            later(ALICE, "/copainnations admin operation " + UUID.randomUUID()));
        // The terrain diagnostic reads the chunk the player stands in, so Alice is moved before
        // each check; run without a player, it asks for one.
        moveTo(ALICE, X, Z);
        assertEquals(List.of("FTB — minecraft:overworld [" + X + ", " + Z + "] : équipe " + alice + "."), host.run(ALICE, "/copainnations admin terrain"));
        moveTo(ALICE, 0, 0);
        assertEquals(List.of("FTB — minecraft:overworld [0, 0] : aucun claim FTB. Les autres réservations restent à vérifier."),
            host.run(ALICE, "/copainterritories admin terrain"));
        assertEquals(List.of("Ce diagnostic nécessite un joueur présent sur le terrain."), host.run(null, "/copainnations admin terrain"));
    }

    @Test @Order(6) void nationViewPagesTheCivilizations() throws SQLException {
        // Inserts 21 civilizations with random ids, colour i and description "Ligne i", so at
        // least 21 rows exist beyond any cursor.
        try (Connection c = database(); var insert = c.prepareStatement("INSERT INTO cpn_civilizations(id,name,name_key,public_slug,founder_uuid,tier,color_rgb,description,founded_at) VALUES(?,?,?,?,?,'VILLAGE',?,?,0)")) {
            for (int i = 0; i < 21; i++) {
                insert.setString(1, UUID.randomUUID().toString());
                insert.setString(2, "Page " + RUN + " " + i);
                insert.setString(3, "page " + RUN + " " + i);
                insert.setString(4, "p" + RUN + "-" + i);
                insert.setString(5, UUID.randomUUID().toString());
                insert.setInt(6, i);
                insert.setString(7, "Ligne " + i);
                insert.executeUpdate();
            }
        }
        String after = "";
        for (int page = 0; page < 2; page++) {
            // The first page has no cursor; the second passes the previous page's `after`.
            View view = page == 0 ? ask(ALICE, "nation.view") : ask(ALICE, "nation.view", after);
            // Earlier runs' rows remain in the table, so the expected page is rebuilt from the
            // database: up to 21 rows after the cursor in id order, with tier names mapped to
            // their labels.
            List<NationsNetwork.Row> expected = sql("SELECT id,name,tier,description,color_rgb FROM cpn_civilizations WHERE id>? ORDER BY id LIMIT 21", after)
                .stream().map(row -> row.split("\\|")).map(r -> new NationsNetwork.Row(r[0], r[1], CivilizationTier.valueOf(r[2]).label(), r[3], Integer.parseInt(r[4]))).toList();
            // The view shows the first 20 rows; `more` is true exactly when a 21st row exists, and
            // `after` is the last shown id.
            assertEquals(expected.stream().limit(20).toList(), view.rows());
            assertEquals(expected.size() > 20, view.more());
            assertEquals(view.rows().getLast().id(), view.after());
            // The first page must have more, since the 21 inserted rows alone exceed one page.
            assertTrue(page > 0 || view.more());
            after = view.after();
        }
    }

    @Test @Order(7) void aRefusedPaymentWaitsThenCancelsWithoutCharge() throws SQLException {
        // 100 is below the 5000 fee, so Bob's own quote can never be paid.
        EconomyStorage.get().balances.put(bob.toString(), 100L);
        moveTo(BOB, X + 2, Z);
        String taken = ask(BOB, "nation.quote", TOWN, "autre-" + RUN, "00FFFF", "").offer().operation();   // TOWN is Alice's
        // Confirming a quote whose name is taken yields an unconfirmed result and leaves Bob no
        // operation row.
        assertEquals("Résultat non confirmé. Actualise pour reprendre la même opération ; aucun second achat automatique.",
            ask(BOB, "nation.confirm", taken).message());
        assertEquals(List.of(), sql("SELECT status FROM cpn_operations WHERE actor_uuid=?", bob));
        String operation = quote(BOB, X + 2, Z).offer().operation();
        // The refused payment leaves the operation PAYMENT_PENDING; cancelling it then charges
        // nothing, frees the reservation and claims nothing.
        assertEquals("Fondation : solde EvoEconomy insuffisant.", ask(BOB, "nation.confirm", operation).message());
        var offer = ask(BOB, "nation.view").offer();
        assertEquals(List.of(operation, "PAYMENT_PENDING"), List.of(offer.operation(), offer.state()));
        assertEquals("Devis annulé sans débit.", ask(BOB, "nation.cancel", operation).message());
        assertEquals(100L, EconomyStorage.get().balance(bob));
        assertEquals(List.of("CANCELLED"), sql("SELECT status FROM cpn_operations WHERE id=?", operation));
        assertEquals(List.of(), sql("SELECT operation_id FROM cpn_foundation_reservations WHERE operation_id=?", operation));
        assertNull(FTBChunksAPI.api().getManager().getChunk(position(X + 2, Z)));
    }

    @Test @Order(8) void leavingTheChunkAfterPaymentRefundsTheFee() throws SQLException {
        EconomyStorage.get().balances.put(carol.toString(), 10_000L);
        long held = held();
        // Carol starts with 10 000; the confirm is sent without waiting so she can leave before
        // the claim.
        String operation = quote(CAROL, X + 4, Z).offer().operation();
        UUID token = send(CAROL, "nation.confirm", operation);
        // Stops at the first payload or the first balance change, within 2000 rounds of one tick
        // and 5 ms.
        for (int i = 0; i < 2_000 && got.isEmpty() && EconomyStorage.get().balance(carol) == 10_000L; i++) { host.tick(1); sleep(5); }
        assertEquals(5_000L, EconomyStorage.get().balance(carol), () -> got.toString());              // charged: the claim comes next
        // Moving away from chunk X+4 after payment makes the founding abandon itself and refund
        // Carol's 5000.
        moveTo(CAROL, 0, 0);
        assertEquals("Fondation abandonnée : terrain retiré et remboursement confirmé.", reply(token).message());
        assertEquals(10_000L, EconomyStorage.get().balance(carol));
        // The held fees fall back to their value before the quote, and the reservation and claim
        // are both gone.
        assertEquals(held, held());
        assertEquals(List.of("REFUNDED"), sql("SELECT status FROM cpn_operations WHERE id=?", operation));
        assertEquals(List.of(), sql("SELECT operation_id FROM cpn_foundation_reservations WHERE operation_id=?", operation));
        assertNull(FTBChunksAPI.api().getManager().getChunk(position(X + 4, Z)));
    }

    @Test @Order(9) void anUnreadableClaimJournalFreezesThePaidOperationForReview() throws Exception {
        // Chunk X+4 is free again after test 8, so Carol can quote it anew.
        String operation = quote(CAROL, X + 4, Z).offer().operation();
        // A file that does not parse is placed at the claim-journal path for this operation before
        // confirming.
        Path journal = host.server.getWorldPath(LevelResource.ROOT).resolve("copainmods/nations/claims/" + operation + ".json");
        Files.createDirectories(journal.getParent());
        Files.writeString(journal, "{illisible");
        // The fee is taken (10 000 becomes 5000), the operation freezes in REVIEW, and later
        // confirms or cancels neither charge nor refund.
        assertEquals("Sauvegarde du claim non confirmée ; inspection requise.", ask(CAROL, "nation.confirm", operation).message());
        assertEquals(5_000L, EconomyStorage.get().balance(carol));
        assertEquals(List.of("REVIEW"), sql("SELECT status FROM cpn_operations WHERE id=?", operation));
        assertEquals("Opération gelée pour inspection ; aucun nouveau débit autorisé.", ask(CAROL, "nation.confirm", operation).message());
        assertEquals("Opération gelée pour inspection.", ask(CAROL, "nation.cancel", operation).message());
        assertEquals(5_000L, EconomyStorage.get().balance(carol));
        // Only the prefix is checked, because the full line depends on Carol's town name and fee.
        assertTrue(later(ALICE, "/copainnations admin operation " + operation).startsWith("Opération " + operation + " · REVIEW · acteur " + carol));
    }

    @Test @Order(10) void citizensAreInvitedAnswerLeaveAndAreExpelled() throws SQLException {
        var own = ask(ALICE, "nation.members");
        assertEquals(TOWN, own.ownTown());
        assertEquals(List.of(new NationsNetwork.Citizen(alice.toString(), ALICE, true)), own.citizens().members());
        assertTrue(own.citizens().mayor());
        // Refusals for inviting oneself, an unknown name, a caller without a town and a denied
        // manage node.
        assertEquals("Tu ne peux pas t’inviter toi-même.", ask(ALICE, "nation.invite", ALICE).message());
        assertEquals("Joueur non connecté : utilise son UUID complet.", ask(ALICE, "nation.invite", "personne").message());
        assertEquals("Tu n’appartiens à aucune ville.", ask(BOB, "nation.invite", CAROL).message());
        denied.add(ALICE + " copainmods.nations.manage");
        assertEquals("Gestion municipale non autorisée.", ask(ALICE, "nation.invite", BOB).message());
        denied.clear();

        // Each invite returns the id found in Alice's outbox; the same player is invited again
        // after a decline, a revoke and a denied accept.
        String first = invite(BOB);
        var inbox = ask(BOB, "nation.members").citizens().inbox();
        assertEquals(List.of(first + "|" + TOWN + "|" + bob), inbox.stream().map(i -> i.id() + "|" + i.town() + "|" + i.player()).toList());
        assertEquals("Invitation refusée.", ask(BOB, "nation.decline", first).message());
        String second = invite(BOB);
        assertEquals("Invitation révoquée.", ask(ALICE, "nation.revoke", second).message());
        // A revoked invitation can no longer be accepted.
        assertEquals("Invitation expirée ou déjà traitée. Actualise la liste.", ask(BOB, "nation.accept", second).message());
        String third = invite(BOB);
        denied.add(BOB + " copainmods.nations.citizenship");
        assertEquals("Citoyenneté non autorisée.", ask(BOB, "nation.accept", third).message());
        denied.clear();
        View welcome = ask(BOB, "nation.accept", third);
        assertEquals("Bienvenue à " + TOWN + ". Les accès aux terrains restent gérés par FTB Teams.", welcome.message());
        assertEquals(TOWN, welcome.ownTown());
        // The expected members are sorted by id, the order the view is compared in.
        var members = new ArrayList<>(List.of(new NationsNetwork.Citizen(alice.toString(), ALICE, true), new NationsNetwork.Citizen(bob.toString(), BOB, false)));
        members.sort(Comparator.comparing(NationsNetwork.Citizen::id));
        assertEquals(members, ask(ALICE, "nation.members").citizens().members());

        assertEquals("Ce joueur est déjà citoyen d’une ville.", ask(ALICE, "nation.invite", BOB).message());
        assertEquals("Seul le dirigeant de cette ville peut expulser un citoyen.", ask(BOB, "nation.expel", alice.toString()).message());
        // The mayor cannot leave, and leaving needs the exact word CONFIRMER; "oui" only asks for
        // confirmation.
        assertEquals("Le dirigeant doit transmettre son mandat avant de quitter la ville.", ask(ALICE, "nation.leave", "CONFIRMER").message());
        assertEquals("Confirme le départ de la ville.", ask(BOB, "nation.leave", "oui").message());
        String removed = "Citoyenneté retirée. Biens et accès FTB conservés ; les accès se gèrent séparément dans FTB Teams.";
        assertEquals(removed, ask(ALICE, "nation.expel", bob.toString()).message());
        assertEquals(List.of(alice.toString()), ask(ALICE, "nation.members").citizens().members().stream().map(NationsNetwork.Citizen::id).toList());
        // Bob is invited and accepts again, this time leaving on his own, which gives the same
        // removal message as an expulsion.
        ask(BOB, "nation.accept", invite(BOB));
        assertEquals(removed, ask(BOB, "nation.leave", "CONFIRMER").message());
        assertEquals("", ask(BOB, "nation.members").ownTown());

        // Sixteen invites to random UUIDs reach the limit, so the seventeenth is refused and the
        // outbox holds 16.
        for (int i = 0; i < 16; i++) invite(UUID.randomUUID().toString());
        assertEquals("Limite de 16 invitations actives atteinte.", ask(ALICE, "nation.invite", UUID.randomUUID().toString()).message());
        assertEquals(16, ask(ALICE, "nation.members").citizens().outbox().size());
        List<String> events = sql("SELECT e.action FROM cpn_membership_events e JOIN cpn_citizenships s ON s.municipality_id=e.municipality_id"
            + " WHERE s.player_uuid=? ORDER BY e.occurred_at", alice);
        // Four invitations, four answers and two removals give these 10 events; with the 16 extra
        // invites the town logged 10 + 16 = 26.
        assertEquals(List.of("INVITE", "DECLINE", "INVITE", "REVOKE", "INVITE", "ACCEPT", "EXPEL", "INVITE", "ACCEPT", "LEAVE"), events.subList(0, 10));
        assertEquals(26, events.size());
    }

    @Test @Order(11) void territoriesCompareTheTownsChunksWithFtb() {
        // Alice's founded chunk is listed as CONFIRMED while her team still holds it in FTB.
        Territory expected = new Territory("minecraft:overworld", X, Z, alice.toString(), "CONFIRMED");
        View view = open(ALICE, "/nation territoires");
        assertEquals("État FTB vérifié à l’actualisation. Aucun terrain modifié.", view.message());
        assertEquals(List.of(expected), view.territories().chunks());
        assertEquals(TOWN, view.ownTown());
        var manager = FTBChunksAPI.api().getManager();
        ((ChunkTeamDataImpl) manager.getChunk(position(X, Z)).getTeamData()).unclaim(host.server.createCommandSourceStack(), position(X, Z), false, true);
        assertEquals("UNCLAIMED", ask(ALICE, "nation.territories").territories().chunks().getFirst().status());
        manager.getOrCreateData(FTBTeamsAPI.api().getManager().getTeamForPlayer(host.player(CAROL)).orElseThrow())
            .claim(host.server.createCommandSourceStack(), position(X, Z), false);
        assertEquals("CHANGED", ask(ALICE, "nation.territories").territories().chunks().getFirst().status());
        // Re-confirming the applied founding now reports the changed terrain and charges nothing;
        // Alice still has 15 000.
        assertEquals("Le terrain a changé depuis cette opération ; aucune modification automatique.", ask(ALICE, "nation.confirm", founded).message());
        assertEquals(15_000L, EconomyStorage.get().balance(alice));
    }

    // ---- helpers ----

    /** Makes {@code name} the player the local client plays as, once both request throttles (4 ticks, 200 ms) have passed. */
    static void play(String name) {
        // Switches the client's player through the dev host console.
        host.console("as " + name);
        // Waits until 250 ms after that player's last request; for example, last = 1000 and now =
        // 1100 gives a 150 ms sleep.
        long wait = last.getOrDefault(name, 0L) + 250 - System.currentTimeMillis();
        if (wait > 0) sleep(wait);
        // Five ticks clear the 4-tick throttle, and emptying `got` keeps older payloads from
        // matching the next request.
        host.tick(5);
        got.clear();
    }

    /** Sends a {@code nation.*} request from the client, as NationsScreen does. */
    static UUID send(String name, String action, String... args) {
        play(name);
        // The random token is how `ask` and `reply` match the answer to this request among other
        // payloads.
        UUID token = UUID.randomUUID();
        PacketDistributor.sendToServer(new Messages.Request(token, action, List.of(args)));
        // Recorded after sending, so the next `play` for this player waits from the moment of the
        // request.
        last.put(name, System.currentTimeMillis());
        return token;
    }

    /**
     * Sends the request, waits for the view carrying its token, and requires that it does not open
     * the screen.
     */
    static View ask(String name, String action, String... args) {
        UUID token = send(name, action, args);
        Got answer = await(view -> view.token().equals(token.toString()));
        assertFalse(answer.open());
        return answer.view();
    }

    /**
     * Waits for an answer to a token from `send`, for requests whose reply arrives after other
     * steps, without checking the open flag.
     */
    static View reply(UUID token) { return await(view -> view.token().equals(token.toString())).view(); }

    /** Runs a command that opens the Nations screen: the view the client received with {@code open}, and the screen shown. */
    static View open(String name, String command) {
        play(name);
        host.run(name, command);
        last.put(name, System.currentTimeMillis());
        // Any payload matches, since `play` has just emptied `got` and the command's view is the
        // first to arrive.
        Got answer = await(view -> true);
        assertTrue(answer.open());
        assertInstanceOf(NationsScreen.class, Minecraft.getInstance().screen);
        return answer.view();
    }

    /**
     * Scans everything received so far, then ticks once and sleeps 5 ms, for up to 2000 rounds;
     * `fail` throws, so its return value is never used.
     */
    static Got await(Predicate<View> which) {
        for (int i = 0; i < 2_000; i++) {
            for (Got answer : got) if (which.test(answer.view())) return answer;
            host.tick(1);
            sleep(5);
        }
        return fail("no Nations view received");
    }

    /** Alice's quote is for TOWN, the others' for a town of their own name. */
    static View quote(String name, int x, int z) {
        moveTo(name, x, z);
        // Alice's colour carries a leading "#", while the others use bare hex digits.
        return name.equals(ALICE) ? ask(name, "nation.quote", TOWN, slug(), "#2E8B57", "Au bord de l’eau")
            : ask(name, "nation.quote", "Ville " + name, "v-" + name, "00FFFF", "");
    }

    static String invite(String player) {
        View view = ask(ALICE, "nation.invite", player);
        assertEquals("Invitation envoyée pour sept jours. Le joueur doit l’accepter dans Citoyens.", view.message());
        // Matches the outbox entry by player id or by name, so invitations by UUID string and by
        // name are both found.
        return view.citizens().outbox().stream().filter(i -> i.player().equals(player) || i.playerName().equals(player))
            .map(Invitation::id).findFirst().orElseThrow();
    }

    /** Runs a command whose answer comes back from the SQL worker: the first line the player is sent afterwards. */
    static String later(String name, String command) {
        // Remembers how many chat lines the player had, then waits up to 2000 rounds for one more;
        // if none comes, `get` throws.
        var chat = host.player(name).chat;
        int seen = chat.size();
        host.run(name, command);
        for (int i = 0; i < 2_000 && chat.size() == seen; i++) { host.tick(1); sleep(5); }
        return chat.get(seen).getString();
    }

    static void moveTo(String name, int chunkX, int chunkZ) {
        // Teleports to the centre of the chunk at y 64; chunk -1000 gives block x -15992.
        host.player(name).teleportTo(host.server.overworld(), chunkX * 16 + 8, 64, chunkZ * 16 + 8, Set.of(), 0, 0);
    }

    static ChunkDimPos position(int x, int z) { return new ChunkDimPos(Level.OVERWORLD, x, z); }

    static String slug() { return "cite-" + RUN; }

    /**
     * The Nations fees currently held by the commerce state; the tests compare it before and after
     * payments and refunds.
     */
    static long held() { return CommerceService.get(host.server).state().nations.heldFees; }

    /**
     * Opens a new connection from the environment variables on every call; callers close it.
     */
    static Connection database() throws SQLException { return NationsDatabaseSettings.fromEnvironment(System.getenv()).open(); }

    static List<String> sql(String query, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = database(); var q = c.prepareStatement(query)) {
            // Every parameter is bound as its string form, so UUIDs can be passed directly.
            for (int i = 0; i < params.length; i++) q.setString(i + 1, params[i].toString());
            try (var r = q.executeQuery()) {
                while (r.next()) {
                    List<String> row = new ArrayList<>();
                    // Columns are joined with "|" in select order, and a null column appears as
                    // "null".
                    for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) row.add(r.getString(i));
                    rows.add(String.join("|", row));
                }
            }
        }
        return rows;
    }

    static void sleep(long millis) {
        // Restores the interrupt flag rather than throwing, so the polling loops simply go on.
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
