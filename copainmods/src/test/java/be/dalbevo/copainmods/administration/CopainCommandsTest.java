/*
 * Drives every /copain command group on one shared server as an op player and two ordinary ones,
 * checking each reply and then the service's state snapshot. The tests run in @Order sequence, and
 * each builds on what the earlier ones left. The catalog test funds players, creates companies and
 * stores their ids in the static map. The refusal test aims at those records, and the compaction
 * test reuses them after a restart. Replies are read as strings through the host, through a
 * console source of a chosen permission level, or by wrapping the network client receiver. A
 * swapped clock lets election phases pass without waiting.
 */
package be.dalbevo.copainmods.administration;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceOperations;
import be.dalbevo.copainmods.common.Domain;
import be.dalbevo.copainmods.companies.CompanyService;
import be.dalbevo.copainmods.government.CivicService;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.network.Network;
import be.dalbevo.copainmods.permissions.ServerPermissions;
import be.dalbevo.copainmods.testing.BehindAudit;

import com.example.estatemod.data.RegionData;
import com.example.estatemod.region.Region;
import com.example.estatemod.region.RegionFlags;

import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /copain commands on one server behind the integration audit, as alice (op), bob and carol use them; the tests run
 * in order on the state the catalog test builds.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CopainCommandsTest {
    /**
     * Static so that one world directory outlives all the ordered tests and the restart in the
     * last test reopens the same files.
     */
    @TempDir static Path dir;
    static DevHost host;
    static UUID alice, bob, carol;
    /**
     * Ids of records made in the catalog test, under short keys, for the refusal test and the
     * restarted server.
     */
    static final Map<String, UUID> ids = new HashMap<>();
    static Later later;

    /** The civic service's clock, moved forward so that an election's phases pass. */
    static final class Later extends Clock {
        /**
         * Offset added to real time; raising it between commands moves the service into later
         * phases, 25 hours ahead for voting and 73 for the close in the catalog test.
         */
        long hours;
        /**
         * Swaps the service's clock field by reflection; the returned instance is the one whose
         * hours the tests then move.
         */
        static Later install(CivicService service) throws ReflectiveOperationException {
            var field = CompanyService.class.getDeclaredField("clock");
            // The field is not reachable from this package, so access checks are turned off first;
            // without this, set throws IllegalAccessException.
            field.setAccessible(true);
            Later clock = new Later();
            field.set(service, clock);
            return clock;
        }
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        /**
         * Zone changes are ignored: time is always reported in UTC with the same offset kept.
         */
        @Override public Clock withZone(ZoneId zone) { return this; }
        /**
         * Read from the real clock on each call, so time keeps moving; with hours at 73 the
         * instant is the current time plus 73 hours.
         */
        @Override public Instant instant() { return Instant.now().plus(Duration.ofHours(hours)); }
    }

    @BeforeAll static void start() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        // Puts the server behind the integration audit before anyone joins; the bank link and
        // payment replies below rely on it, and the restart in the last test skips it.
        BehindAudit.enter(host.server);
        // Only alice joins with true, as op; each join registers an identity, which is where the
        // admin test's three operations, three citizens and three audit rows come from.
        for (String name : List.of("alice", "bob", "carol")) host.join(name, name.equals("alice"));
        alice = host.player("alice").getUUID(); bob = host.player("bob").getUUID(); carol = host.player("carol").getUUID();
        // Installed once the service exists; hours start at zero, so the admin test runs at real
        // time.
        later = Later.install(service());
    }

    @AfterAll static void stop() { host.stop(); }

    static CivicService service() { return CopainMods.service(host.server); }

    /** Runs an action command that must be recorded; returns the id it answered. */
    static UUID ok(String who, String command) {
        // Demands exactly one reply of the form "Enregistré : <uuid> ; ..." and parses the id
        // between the prefix and the first " ; "; a refusal or a second line fails with the
        // command and the reply in the message.
        List<String> reply = host.run(who, command);
        assertTrue(reply.size() == 1 && reply.getFirst().startsWith("Enregistré : "), command + " → " + reply);
        return UUID.fromString(reply.getFirst().substring("Enregistré : ".length(), reply.getFirst().indexOf(" ; ")));
    }

    /** The command was not offered to that source: the parser stopped on it. */
    static void assertHidden(List<String> reply) {
        // The command parser echoes an unknown or unpermitted command with the <--[HERE] marker,
        // so one such line means the node was never offered to this source, not that the service
        // refused it.
        assertTrue(reply.size() == 1 && reply.getFirst().contains("<--[HERE]"), reply::toString);
    }

    /**
     * Runs a command from a new source at the given permission level, named Server, at the base
     * source's position and level, collecting every message it sends in order.
     */
    static List<String> console(int level, String command) {
        List<String> replies = new ArrayList<>();
        CommandSourceStack base = host.server.createCommandSourceStack();
        host.server.getCommands().performPrefixedCommand(new CommandSourceStack(message -> replies.add(message.getString()),
                base.getPosition(), base.getLevel(), level, "Server", host.server, null), command);
        return replies;
    }

    /** The catalog actions listed by /copain help, as ids. */
    static Set<String> helped(List<String> help) {
        // Skips the header and turns each "/copain <group> <verb> ..." line into group.verb from
        // its second and third space-separated words; "/copain company deposit <company> <amount>
        // — ..." gives company.deposit.
        return help.stream().skip(1).map(line -> line.split(" ")[1] + "." + line.split(" ")[2]).collect(Collectors.toSet());
    }

    /**
     * Runs up to the next tick that is a multiple of 200, where elections close: from tick 450 it
     * runs 150 ticks; from exactly 400 it runs a full 200.
     */
    static void tickToElectionClose() { host.tick(200 - host.server.getTickCount() % 200); }

    @Test @Order(1) void adminCommandsAnswerAdminsAndRefuseOthers() {
        String integrations = String.join("\n", host.run("bob", "/copain integrations"));
        // bob is not op, yet integrations and permissions still answer him.
        assertTrue(integrations.contains("\nPermissions : ") && integrations.contains("ftbteams: 2101.1.4"), integrations);
        List<String> permissions = host.run("bob", "/copain permissions");
        assertTrue(permissions.getFirst().startsWith("Permissions : "), permissions::toString);
        // After its header, the reply must list the permission nodes one per line, in the same
        // order as the nodes list.
        assertEquals(ServerPermissions.nodes(), permissions.subList(1, permissions.size()));
        assertTrue(permissions.contains("copainmods.storage.compact"));

        assertEquals(List.of("Schéma 3 ; révision 3 ; opérations 3 ; citoyens 3 ; élections 0 ; dossiers 0"), host.run("alice", "/copain admin"));
        List<String> audit = host.run("alice", "/copain audit");
        assertEquals(3, audit.size());
        for (int i = 0; i < 3; i++) {
            UUID who = List.of(alice, bob, carol).get(i);
            // Audit rows follow join order, each a self-registration whose actor and target are
            // the same player.
            assertTrue(audit.get(i).endsWith(" identity.register acteur=" + who + " cible=" + who), audit.get(i));
        }
        assertEquals(List.of("Cohérence de l'état chargé vérifiée. Aucune donnée modifiée ; les corruptions disque nécessitent une restauration de sauvegarde."),
                host.run("alice", "/copain repair"));
        assertEquals(List.of("Registre public | \nEntreprises enregistrées : 0\nEntreprises actives : 0\nEmplois acceptés actifs : 0"
                + "\nÉtablissements déclarés : 0\nCitoyens : 3\nRèglements adoptés : 0\nLes ventes, la masse monétaire et les budgets encaissés ne sont pas observés."),
                host.run("bob", "/copain statistics"));
        // A level 4 console reaches statistics, but the view needs a player, so it gets one
        // refusal line instead of the figures.
        assertEquals(List.of("Cette vue privée nécessite un joueur connecté."), console(4, "/copain statistics"));

        // Without copainmods.admin / audit / storage.compact (op level 3) the commands are not offered; the console needs level 4.
        for (String command : List.of("/copain admin", "/copain audit", "/copain repair", "/copain storage compact")) {
            assertHidden(host.run("bob", command));
            // storage compact is left out of the level 3 console check because the next line shows
            // even level 4 is not offered it.
            if (!command.contains("storage")) assertHidden(console(3, command));
        }
        // Unlike the other admin commands, compaction is hidden from the level 4 console too; a
        // player runs it in the last test.
        assertHidden(console(4, "/copain storage compact"));
        assertEquals(host.run("alice", "/copain admin"), console(4, "/copain admin"));
        assertEquals(3, console(4, "/copain audit").size());
        // A level 3 console sees only the help header; level 4 gets one line per catalog action
        // after it.
        assertEquals(1, console(3, "/copain help").size());
        assertEquals(1 + ActionCatalog.all().size(), console(4, "/copain help").size());
    }

    @Test @Order(2) void catalogActionsRunAsCommands() {
        // Balances are written straight into the economy store before alice and bob create
        // companies with 250000 each.
        EconomyStorage.get().balances.put(alice.toString(), 1_000_000L);
        EconomyStorage.get().balances.put(bob.toString(), 300_000L);
        UUID a = ok("alice", "/copain company create \"Acme\" \"Forge\" \"Industrie\" 250000");
        UUID b = ok("bob", "/copain company create \"Beta\" \"Bois\" \"Commerce\" 250000");
        ok("alice", "/copain company update %s \"Acme SA\" \"Forge fine\" \"Industrie\"".formatted(a));
        // The colour goes in as #RRGGBB and the empty last argument; the final snapshot shows them
        // as 0x112233 and null.
        ok("alice", "/copain company brand %s HOLDING INDUSTRY \"#112233\" \"\"".formatted(a));

        // The admin-only actions: not offered to bob, whose help lists all the others.
        Set<String> adminOnly = helped(host.run("alice", "/copain help"));
        adminOnly.removeAll(helped(host.run("bob", "/copain help")));
        assertEquals(Set.of("identity.citizenship", "election.open", "election.suspend", "government.appoint", "justice.assign"), adminOnly);
        // Hidden, not refused: the parser stops before the service sees it.
        assertHidden(host.run("bob", "/copain election open \"Coup\""));
        // Citizenship is revoked, then restored, so the final snapshot still shows bob as a
        // citizen.
        ok("alice", "/copain identity citizenship %s false \"Enquête\"".formatted(bob));
        ok("alice", "/copain identity citizenship %s true \"Levée\"".formatted(bob));

        // Elections: the automatic close (every 200 ticks) makes bob mayor, who may then appoint without the admin level.
        UUID election = ok("alice", "/copain election open \"Municipales\"");
        ok("alice", "/copain election suspend %s true \"Contrôle\"".formatted(election));
        ok("alice", "/copain election suspend %s false \"Reprise\"".formatted(election));
        ok("bob", "/copain election candidate %s \"Des parcs\"".formatted(election));
        // The clock jumps 25 hours before the votes and 73 before the close, as the election's
        // phases require.
        later.hours = 25;
        ok("alice", "/copain election vote %s %s".formatted(election, bob));
        ok("carol", "/copain election vote %s %s".formatted(election, bob));
        later.hours = 73;
        // The clock jump alone does not close the election; the close waits for the 200-tick
        // boundary.
        tickToElectionClose();
        assertEquals(bob, service().snapshot().government.mayor());
        // bob gains the appoint action from his mandate, without any op level.
        assertTrue(helped(host.run("bob", "/copain help")).contains("government.appoint"));
        ok("bob", "/copain government appoint %s conseiller \"Adjointe\"".formatted(alice));
        UUID law = ok("bob", "/copain government propose \"Horaires\" \"Ouverture à 8h\"");
        // Yes votes from bob and alice bring the law to PASSED, as asserted below.
        ok("bob", "/copain government vote %s true".formatted(law));
        ok("alice", "/copain government vote %s true".formatted(law));
        ok("bob", "/copain government project \"Parc\" \"Un parc au port\" 5000");

        // The case runs its whole path: opened against bob, judge carol assigned by the admin,
        // evidence from bob, decision and archive by the judge, then appeal, ending APPEALED.
        UUID legal = ok("alice", "/copain justice open %s \"Clôture\" \"Haie trop haute\"".formatted(bob));
        ok("alice", "/copain justice assign %s %s \"Impartiale\"".formatted(legal, carol));
        ok("bob", "/copain justice evidence %s \"Photo\"".formatted(legal));
        ok("carol", "/copain justice decide %s \"Non-lieu\"".formatted(legal));
        ok("carol", "/copain justice archive %s".formatted(legal));
        ok("alice", "/copain justice appeal %s \"Recours\"".formatted(legal));

        // carol is offered a job at 100 with period 24; a period of 0 is refused in the next test.
        UUID job = ok("alice", "/copain employment propose %s %s \"Forgeron\" 100 24".formatted(a, carol));
        ok("carol", "/copain employment accept " + job);
        ok("alice", "/copain company role %s %s ACCOUNTANT".formatted(a, carol));
        // carol receives 1000 shares, leaving alice 9000 in the final snapshot.
        UUID shares = ok("alice", "/copain shares offer %s %s 1000".formatted(a, carol));
        ok("carol", "/copain shares accept " + shares);
        // The deadline is an instant string 30 days ahead; "demain" fails to parse in the refusal
        // test.
        UUID contract = ok("alice", "/copain contract create %s %s \"Livraison\" 500 \"%s\"".formatted(a, b, Instant.now().plus(Duration.ofDays(30))));
        // The contract alternates between alice, on the issuing side, and bob, on the counterparty
        // side, through four statuses, ending VALIDATED.
        for (String[] step : new String[][] {{"alice", "PUBLISHED"}, {"bob", "ACCEPTED"}, {"alice", "DELIVERED"}, {"bob", "VALIDATED"}})
            ok(step[0], "/copain contract transition %s %s".formatted(contract, step[1]));
        // carol, made ACCOUNTANT above, issues the invoice.
        UUID invoice = ok("carol", "/copain invoice issue " + contract);
        // Paying is refused even behind the audit, so the invoice stays unpaid.
        assertEquals(List.of("Refus : Paiement indisponible : aucun transfert atomique, durable et idempotent vérifié dans EvoEconomy."),
                host.run("bob", "/copain invoice pay " + invoice));
        // Behind the audit, the director's EvoEconomy account is linked and the Banque section shows it.
        assertEquals(a, ok("alice", "/copain account link " + a));
        assertTrue(shown(host.player("alice"), "Banque").contains("Acme SA | %s\nCompte personnel associé : %s\nCette liaison ne délègue aucun droit de débit.".formatted(a, alice)));

        // An owned parcel of 16 by 21 by 16 blocks is added straight to the region data, so
        // property link has an owned region of alice's to point at.
        Region parcel = new Region(UUID.randomUUID(), "Atelier", Level.OVERWORLD, new BlockPos(1000, 60, 1000), new BlockPos(1015, 80, 1015), RegionFlags.defaults());
        parcel.setOwner(alice);
        parcel.setStatus(Region.Status.OWNED);
        RegionData.get(host.server).add(parcel);
        UUID link = ok("alice", "/copain property link %s %s \"Atelier\"".formatted(a, parcel.id()));
        // The establishment names the property link id, not the region id; the update switches it
        // to USINE with alice, matching the final assertion.
        UUID shop = ok("alice", "/copain business create %s %s \"Forge du port\" MAGASIN %s".formatted(a, link, carol));
        ok("alice", "/copain business update %s \"Forge du port\" USINE %s".formatted(shop, alice));
        // Unlinking after the establishment exists keeps the property record but leaves it invalid
        // in the snapshot.
        ok("alice", "/copain property unlink " + link);

        ok("alice", "/copain employment end " + job);
        // The first offer is cancelled before a second is made; carol approves and accepts the
        // second, after which alice is ASSOCIATE and carol DIRECTOR.
        UUID first = ok("alice", "/copain leadership offer %s %s".formatted(a, carol));
        ok("alice", "/copain leadership cancel " + first);
        UUID second = ok("alice", "/copain leadership offer %s %s".formatted(a, carol));
        ok("carol", "/copain leadership approve " + second);
        ok("carol", "/copain leadership accept " + second);

        // The dissolution guard: refused while the company holds funds.
        UUID g = ok("alice", "/copain company create \"Gamma\" \"Courte vie\" \"Commerce\" 250000");
        ok("alice", "/copain company deposit %s 10".formatted(g));
        assertEquals(List.of("Refus : Ferme la banque et restitue ses fonds avant de dissoudre la société."), host.run("alice", "/copain company dissolve " + g));
        ok("alice", "/copain company withdraw %s 10".formatted(g));
        // Dissolution is recorded only once the 10 deposited have been withdrawn.
        ok("alice", "/copain company dissolve " + g);
        // Map.of takes at most ten pairs; the tenth, h, is a fresh company left alive for the
        // dissolution check after the restart.
        ids.putAll(Map.of("a", a, "b", b, "contract", contract, "election", election, "law", law, "legal", legal, "link", link, "shop", shop,
                "parcel", parcel.id(), "h", ok("alice", "/copain company create \"Delta\" \"Réserve\" \"Commerce\" 250000")));

        // One snapshot checks together everything the commands above left behind.
        Domain.State s = service().snapshot();
        assertTrue(s.identities.get(bob).citizen());
        assertEquals(new Domain.CompanyProfile(a, Domain.CompanyKind.HOLDING, Domain.CompanyEmblem.INDUSTRY, 0x112233, null), s.companyProfiles.get(a));
        assertEquals("Acme SA", s.companies.get(a).name());
        assertEquals(Map.of(alice, Domain.Role.ASSOCIATE, carol, Domain.Role.DIRECTOR), s.companies.get(a).members());
        assertEquals(Map.of(alice, 9000, carol, 1000), s.shares.get(a));
        assertTrue(s.employment.get(job).ended());
        assertEquals(Domain.ContractStatus.VALIDATED, s.contracts.get(contract).status());
        assertEquals(contract, s.invoices.get(invoice).contract());
        assertEquals(new Domain.Establishment(shop, a, link, "Forge du port", Domain.EstablishmentType.USINE, alice), s.establishments.get(shop));
        assertFalse(s.properties.get(link).valid());
        assertEquals(bob, s.elections.get(election).winner());
        assertEquals(Map.of(alice, "conseiller"), s.government.council());
        assertEquals("PASSED", s.laws.get(law).status());
        assertEquals(List.of("Parc"), s.projects.values().stream().map(Domain.PublicProject::title).toList());
        assertEquals("APPEALED", s.cases.get(legal).status());
        assertFalse(s.companies.get(g).active());
    }

    @Test @Order(3) void badArgumentsAreRefused() {
        // none is a random id matching no record, used where the service must answer "Référence
        // introuvable."
        String a = ids.get("a").toString(), none = UUID.randomUUID().toString();
        // Insertion order makes the commands run in the order written, so the first failing one is
        // the one reported.
        Map<String, String> refusals = new LinkedHashMap<>();
        refusals.put("company update " + a + " \"\" \"Forge\" \"Industrie\"", "Texte invalide (1 à 48 caractères).");
        refusals.put("company brand " + a + " HOLDING INDUSTRY \"bleu\" \"\"", "Couleur au format #RRGGBB requise.");
        // Parse errors reach the player as the Java exception message after "Refus : ", such as
        // Enum.valueOf's "No enum constant" text.
        refusals.put("company role " + a + " " + bob + " PATRON", "No enum constant be.dalbevo.copainmods.common.Domain.Role.PATRON");
        refusals.put("company dissolve x", "Invalid UUID string: x");
        refusals.put("shares offer " + a + " " + bob + " \"1%\"", "For input string: \"1%\"");
        refusals.put("shares accept " + none, "Référence introuvable.");
        refusals.put("leadership offer " + a + " x", "Invalid UUID string: x");
        for (String verb : List.of("approve", "accept", "cancel")) refusals.put("leadership " + verb + " " + none, "Référence introuvable.");
        refusals.put("employment propose " + a + " " + bob + " \"Forgeron\" 100 0", "Période entre une heure et un an requise.");
        refusals.put("employment accept " + none, "Référence introuvable.");
        refusals.put("employment end " + none, "Référence introuvable.");
        refusals.put("contract create " + a + " " + ids.get("b") + " \"Livraison\" 500 \"demain\"", "Text 'demain' could not be parsed at index 0");
        refusals.put("contract transition " + ids.get("contract") + " FINI", "No enum constant be.dalbevo.copainmods.common.Domain.ContractStatus.FINI");
        refusals.put("invoice issue " + none, "Référence introuvable.");
        refusals.put("invoice pay " + none, "Référence introuvable.");
        refusals.put("account link x", "Invalid UUID string: x");
        refusals.put("property link " + a + " " + ids.get("parcel") + " \"\"", "Texte invalide (1 à 64 caractères).");
        refusals.put("property unlink " + none, "Référence introuvable.");
        refusals.put("business create " + a + " " + ids.get("link") + " \"Kiosque\" KIOSQUE " + carol, "No enum constant be.dalbevo.copainmods.common.Domain.EstablishmentType.KIOSQUE");
        refusals.put("business update " + ids.get("shop") + " \"\" USINE " + carol, "Texte invalide (1 à 64 caractères).");
        refusals.put("identity register \"\"", "Texte invalide (1 à 48 caractères).");
        refusals.put("identity citizenship " + bob + " oui \"Motif\"", "Utiliser true ou false.");
        refusals.put("election open \"\"", "Texte invalide (1 à 256 caractères).");
        refusals.put("election suspend " + ids.get("election") + " oui \"Motif\"", "Utiliser true ou false.");
        refusals.put("election candidate " + ids.get("election") + " \"\"", "Texte invalide (1 à 256 caractères).");
        refusals.put("election vote " + ids.get("election") + " x", "Invalid UUID string: x");
        refusals.put("government appoint " + carol + " maire \"Motif\"", "Rôle : adjoint, conseiller, trésorier ou retirer.");
        refusals.put("government propose \"\" \"Texte\"", "Texte invalide (1 à 64 caractères).");
        refusals.put("government vote " + ids.get("law") + " oui", "Utiliser true ou false.");
        refusals.put("government project \"Parc\" \"Un parc\" 0", "Montant hors limites.");
        refusals.put("justice open x \"Objet\" \"Description\"", "Invalid UUID string: x");
        refusals.put("justice assign " + ids.get("legal") + " x \"Motif\"", "Invalid UUID string: x");
        for (String verb : List.of("evidence", "decide", "appeal")) refusals.put("justice " + verb + " " + ids.get("legal") + " \"\"", "Texte invalide (1 à 256 caractères).");
        refusals.put("justice archive " + none, "Référence introuvable.");
        // Every command must be refused without writing: the revision read here must match the one
        // read after all of them.
        long revision = service().snapshot().revision;
        refusals.forEach((command, refusal) -> assertEquals(List.of("Refus : " + refusal), host.run("alice", "/copain " + command), command));
        assertEquals(revision, service().snapshot().revision);
        // Every catalog action is in the table but the company creation and finance ones (commerce's).
        assertEquals(ActionCatalog.all().stream().map(ActionCatalog.Action::id).filter(id -> !id.matches("company\\.(create|deposit|withdraw|pay|craft)"))
                .collect(Collectors.toSet()), refusals.keySet().stream().map(c -> c.split(" ")[0] + "." + c.split(" ")[1]).collect(Collectors.toSet()));
    }

    /** What /copain prints for a section, row by row. */
    static List<String> shown(ServerPlayer player, String section) {
        // Page 0 of the section, with an empty search, exactly as the server would send it to the
        // client.
        Messages.View view = Network.view(player, section, 0, "");
        // Each row prints as "label | id", a line break, then its detail; the list is copied so
        // the footer can be appended.
        List<String> lines = new ArrayList<>(view.rows().stream().map(row -> row.label() + " | " + row.id() + "\n" + row.detail()).toList());
        // When the section has more rows than the page, the command adds this fixed footer, so the
        // comparison covers it too.
        if (view.more()) lines.add("Suite dans /copain menu. Recherche et pagination disponibles dans l'interface.");
        return lines;
    }

    @Test @Order(4) void groupsAndTheirAliasesShowTheirSection() {
        // shares and leadership both map to Associés; the view is built once per section.
        Map<String, String> sections = Map.ofEntries(Map.entry("shares", "Associés"), Map.entry("leadership", "Associés"),
                Map.entry("employment", "Emplois"), Map.entry("contract", "Contrats"), Map.entry("invoice", "Factures"),
                Map.entry("account", "Banque"), Map.entry("property", "Propriétés"), Map.entry("business", "Commerces"),
                Map.entry("identity", "Profil"), Map.entry("election", "Élections"), Map.entry("government", "Mairie"), Map.entry("justice", "Justice"));
        Map<String, List<String>> views = new HashMap<>();
        sections.forEach((group, section) -> {
            // The expected rows come from the network view, and each group must print them both
            // bare and with list.
            List<String> shown = views.computeIfAbsent(section, name -> shown(host.player("carol"), name));
            assertEquals(shown, host.run("carol", "/copain " + group), group);
            assertEquals(shown, host.run("carol", "/copain " + group + " list"), group);
        });
        // As many distinct row lists as sections, so no two sections print the same rows.
        assertEquals(views.size(), Set.copyOf(views.values()).size(), "each section shows its own rows");
        // Each alias must print exactly what its group prints, bare and with list.
        Map.of("entreprise", "company", "contrat", "contract", "mairie", "government", "elections", "election", "emploi", "employment")
                .forEach((alias, group) -> {
                    assertEquals(host.run("carol", "/copain " + group), host.run("carol", "/copain " + alias), alias);
                    assertEquals(host.run("carol", "/copain " + group + " list"), host.run("carol", "/copain " + alias + " list"), alias);
                });
        // carol is not offered election open through the alias either.
        assertHidden(host.run("carol", "/copain elections open \"Coup\""));
    }

    static void request(String action, String... args) {
        // Sends a request packet as the client would, tagged with the commerce operation id; it
        // acts for the player named in the preceding host "as" command.
        PacketDistributor.sendToServer(new Messages.Request(CommerceOperations.id(), action, List.of(args)));
    }

    @Test @Order(5) void networkRequestsWaitFourTicks() {
        List<Messages.View> views = new ArrayList<>();
        // Wraps the receiver so every view the server sends is recorded and still passed on; the
        // finally restores it even if a request throws.
        BiConsumer<Messages.View, Boolean> client = Network.clientReceiver;
        Network.clientReceiver = (view, open) -> { views.add(view); client.accept(view, open); };
        try {
            host.console("as alice");
            // Two requests in one tick: the first view answers with an empty message, the second
            // is told to wait.
            request("view", "Profil", "0");
            request("view", "Profil", "0");
            // Three ticks are too few, so the registration is still answered with the wait
            // message.
            host.tick(3);
            request("identity.register", "Alice Martin");
            // The fourth tick after the first request ends the wait, and the same registration is
            // recorded.
            host.tick(1);
            request("identity.register", "Alice Martin");
            host.tick(4);
            // bob is not op, so the citizenship request is refused for its node, not for timing.
            host.console("as bob");
            request("identity.citizenship", alice.toString(), "false", "Coup");
        } finally {
            Network.clientReceiver = client;
        }
        String wait = "Veuillez patienter avant une nouvelle action.";
        assertEquals(List.of("", wait, wait, "Enregistré : " + alice, "Refus : Permission refusée : copainmods.identity.citizenship"),
                views.stream().map(Messages.View::message).toList());
        // Wait replies come with the Entreprises section; the refusal comes with Citoyens.
        assertEquals(List.of("Profil", "Entreprises", "Entreprises", "Profil", "Citoyens"), views.stream().map(Messages.View::section).toList());
        assertEquals("Alice Martin", service().snapshot().identities.get(alice).rpName());
        // alice stays a citizen because bob's request was refused.
        assertTrue(service().snapshot().identities.get(alice).citizen());
    }

    @Test @Order(6) void storageCompactionKeepsTheStateAcrossARestart() throws IOException, IllegalAccessException {
        Path journal = host.server.getWorldPath(LevelResource.ROOT).resolve("copainmods/state.cpmj");
        // The journal bytes before compaction, compared below with the archive that compaction
        // writes.
        byte[] before = Files.readAllBytes(journal);
        Domain.State state = service().snapshot();
        List<String> audit = host.run("alice", "/copain audit");
        // Twenty audit entries from the earlier tests, the last being alice's registration over
        // the network.
        assertEquals(20, audit.size());
        assertTrue(audit.getLast().startsWith(state.audit.getLast().id() + " identity.register acteur=" + alice), audit.getLast());

        assertEquals(List.of("Journal compacté ; archive préalable conservée, reçus et audit préservés."), host.run("alice", "/copain storage compact"));
        ByteBuffer after = ByteBuffer.wrap(Files.readAllBytes(journal));
        // After compaction the file starts with a frame marker; the second int must equal the file
        // size minus 40, which holds only when that single frame fills the file.
        assertEquals(0x43504D43, after.getInt(), "a checkpoint frame");
        assertEquals(after.capacity() - 40, after.getInt(), "one frame only");
        List<Path> archives;
        try (var files = Files.list(journal.getParent())) {
            // The archive name carries the revision at compaction; exactly one must match, holding
            // the old journal byte for byte.
            archives = files.filter(p -> p.getFileName().toString().startsWith("state.cpmj.archive-r" + state.revision + "-")).toList();
        }
        assertEquals(1, archives.size());
        assertArrayEquals(before, Files.readAllBytes(archives.getFirst()));

        // Restarted without the audited economy: the same state, and the guard refuses dissolution while EvoEconomy's data exists.
        host.stop();
        // Restarted on the same directory without entering the audit, so the economy integration
        // is not verified.
        host = DevHost.start(dir);
        host.join("alice", true);
        Domain.State reloaded = service().snapshot();
        // Every public field of the state is compared after reload, one field at a time.
        for (var field : Domain.State.class.getFields()) assertEquals(field.get(state), field.get(reloaded), field.getName());
        assertEquals(audit, host.run("alice", "/copain audit"));
        // Without the audit, linking is refused for want of a verified read integration.
        assertEquals(List.of("Refus : Intégration de lecture vérifiée requise."), host.run("alice", "/copain account link " + ids.get("h")));
        String dissolve = "/copain company dissolve " + ids.get("h");
        assertEquals(List.of("Refus : Ferme la banque et restitue ses fonds avant de dissoudre la société."), host.run("alice", dissolve));
        // Deleting EvoEconomy's data file is what lets the same dissolve command be recorded.
        Files.delete(host.server.getWorldPath(LevelResource.ROOT).resolve("evoeconomy/economy.json"));
        ok("alice", dissolve);
    }
}
