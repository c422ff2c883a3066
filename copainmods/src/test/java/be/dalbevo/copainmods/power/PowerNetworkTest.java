/*
 * Plays CopainPower through one dev host shared by all ten tests. The tests run in @Order order
 * because each builds on the world the earlier ones left: blocks placed in one test are reused,
 * renamed or broken in later ones. The nested Hub acts as the local client: it sets which player
 * the console acts as, sends hub requests as the screens do, and reads back the last view
 * received. at() and device() convert between block positions and the decimal scope strings those
 * requests use. The last test restarts the host on the same directory to check what is persisted
 * and how an edited config is read.
 */
package be.dalbevo.copainmods.power;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommerceOperations;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.power.client.PowerScreen;
import be.dalbevo.copainmods.testing.HubViews;

import devhost.ClientVerbs;
import devhost.DevHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** CopainPower in the dev host as its players use it: alice builds, bob is another player, root an operator; one world, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PowerNetworkTest {
    /**
     * Static, because the host and its world outlive single tests.
     */
    @TempDir static Path dir;
    static DevHost host;
    static Hub hub;
    /**
     * line is the Quartier Nord line created in test 2 and used through test 10.
     */
    static UUID alice, line;
    /**
     * INJECTION and TERMINAL sit in the row test 2 builds on z = 2; METER is placed by test 5.
     */
    static final String INJECTION = at(-1, 64, 2), TERMINAL = at(2, 64, 2), METER = at(0, 64, 5);

    /** The hub as the local client uses it: requests sent as its screens send them, the views it receives. */
    static final class Hub {
        /**
         * Not final: after the restart in test 10, the same Hub is pointed at the new host.
         */
        DevHost host;
        /**
         * Collects every view the client receives until close().
         */
        final HubViews views = HubViews.pages();

        Hub(DevHost host) { this.host = host; }
        void close() { views.close(); }
        CommerceNetwork.View send(String who, UUID operation, String kind, List<String> args) {
            // The console "as" command chooses the player whose client sends the request.
            host.console("as " + who);
            // Clearing first means the view returned below arrived after this request.
            views.clear();
            PacketDistributor.sendToServer(new Messages.Request(operation, kind, args));
            host.tick(5); // past the request throttle
            return views.getLast();
        }
        CommerceNetwork.View page(String who, String page, String scope) { return page(who, page, scope, ""); }
        /**
         * The request arguments are page, "0", search and scope, in that order.
         */
        CommerceNetwork.View page(String who, String page, String scope, String search) { return send(who, CommerceOperations.id(), "hub.view", List.of(page, "0", search, scope)); }
        String act(String who, String page, String action, String... args) { return act(who, CommerceOperations.id(), page, action, args); }
        String act(String who, UUID operation, String page, String action, String... args) {
            // An action's result is the message of the view sent back for it.
            return send(who, operation, "hub.action", Stream.concat(Stream.of(page, action), Stream.of(args)).toList()).message();
        }
        /**
         * A shortcut for actions on the powerlines page.
         */
        String line(String who, String action, String... args) { return act(who, "powerlines", action, args); }
        /** What the player reads using a block (the dev host's FE machines tell their count). */
        long fe(String who, int x, int y, int z) {
            // Only the digits of the last reply are kept, so a count written with spaces, such as
            // "12 000 FE", reads 12000.
            String said = host.use(who, x, y, z).getLast();
            return Long.parseLong(said.replaceAll("\\D", ""));
        }
        void place(String who, int x, int y, int z, String... ids) {
            // x grows by one for each id, so the blocks form a row eastwards. Ids without a
            // namespace get "copainmods:power_", so "battery" becomes "copainmods:power_battery".
            for (String id : ids) host.place(who, id.contains(":") ? id : "copainmods:power_" + id, x++, y, z);
        }
        /**
         * The inverse of at(): the scope is a BlockPos packed into a long.
         */
        PowerDevice device(String scope) { return (PowerDevice) host.server.overworld().getBlockEntity(BlockPos.of(Long.parseLong(scope))); }
        PowerMenu menu(String who, String scope) {
            BlockPos pos = BlockPos.of(Long.parseLong(scope));
            // Using the block opens its menu, and the player's open container is then cast to
            // PowerMenu.
            host.use(who, pos.getX(), pos.getY(), pos.getZ());
            return (PowerMenu) host.player(who).containerMenu;
        }
    }

    /**
     * at(0, 64, 2) gives the decimal text of that position's packed long, the form every scope
     * takes.
     */
    static String at(int x, int y, int z) { return Long.toString(new BlockPos(x, y, z).asLong()); }
    static List<String> titles(CommerceNetwork.View view) { return view.entries().stream().map(CommerceNetwork.Entry::title).toList(); }

    @BeforeAll static void start() {
        host = DevHost.start(dir);
        hub = new Hub(host);
        host.join("bob", false);
        // root joins as an operator, and bob and alice as plain players.
        host.join("root", true);
        host.join("alice", false);
        alice = host.player("alice").getUUID();
    }

    @AfterAll static void stop() { hub.close(); host.stop(); }

    @Test @Order(1) void everyDeviceIsAnItemThatPlacesABlockItsPlacerOwns() {
        PowerKind[] kinds = PowerKind.values();
        for (int i = 0; i < kinds.length; i++) {
            host.give("alice", "copainmods:" + kinds[i].id, 1);
            // Kinds are placed two blocks apart on z = 20, the first at x = -14 and the second at
            // -12, the two blocks test 8 breaks.
            hub.place("alice", 2 * i - 14, 64, 20, "copainmods:" + kinds[i].id);
            var device = (PowerDevice) host.server.overworld().getBlockEntity(new BlockPos(2 * i - 14, 64, 20));
            assertEquals(kinds[i], device.kind);
            assertEquals(alice, device.owner());
            // Only CABLE kinds use PowerCableBlock.
            assertEquals(kinds[i].role == PowerKind.Role.CABLE, device.getBlockState().getBlock() instanceof PowerCableBlock);
        }
    }

    @Test @Order(2) void aLineCarriesTheSourcesEnergyToTheConsumerBesideADirectTerminal() {
        // The row on z = 2 has the source at -2, the injection at -1, cables at 0 and 1, the
        // terminal at 2 and the consumer at 3.
        hub.place("alice", -2, 64, 2, "devhost:fe_source", "injection_basic", "copper_cable", "copper_cable", "terminal_home", "devhost:fe_consumer");
        var cable = host.server.overworld().getBlockState(new BlockPos(0, 64, 2));
        // The first cable connects on both its west and east sides.
        assertTrue(cable.getValue(PowerCableBlock.SIDES.get(Direction.WEST)) && cable.getValue(PowerCableBlock.SIDES.get(Direction.EAST)));
        line = CommerceOperations.id();
        // The client chooses the line id as the operation id, so later steps can refer to the
        // line.
        assertEquals("Ligne Quartier Nord créée et raccordée à cette station d’injection.", hub.act("alice", line, "powerlines", "line.create", INJECTION, "Quartier Nord"));
        assertTrue(hub.line("alice", "line.attach", TERMINAL, line.toString()).startsWith("Ligne choisie : Quartier Nord. Ligne Quartier Nord : En service · 1 injection(s)"));
        host.tick(20);
        // The terminal starts in distribution mode, in which the consumer beside it gets nothing
        // until line.mode false.
        assertEquals(0, hub.fe("alice", 3, 64, 2), "a distribution terminal feeds no machine");
        assertEquals("Équipement mis à jour.", hub.line("alice", "line.mode", TERMINAL, "false"));
        host.tick(20);
        long received = hub.fe("alice", 3, 64, 2);
        assertTrue(received > 0);
        PowerMenu menu = hub.menu("alice", TERMINAL);
        assertInstanceOf(PowerScreen.class, Minecraft.getInstance().screen);
        // Slot 2 of the menu shows the same FE count the consumer reports.
        assertEquals(received, menu.amount(2));
        assertEquals(2, menu.number(46), "supplied");
        NumberFormat kwh = NumberFormat.getNumberInstance(Locale.FRANCE);
        kwh.setMinimumFractionDigits(1);
        kwh.setMaximumFractionDigits(3);
        // FE are converted at 3 600 000 per kWh and printed the French way with one to three
        // decimals, so 7 200 FE reads "0,002 kWh".
        assertTrue(ClientVerbs.screen(null).getLast().contains("Livré aujourd’hui | " + kwh.format(received / 3_600_000d) + " kWh"));
    }

    @Test @Order(3) void aDistributionTerminalFeedsOnlyTheSmartMetersOfItsLineCabledToIt() {
        // Alice moves next to the new row, because devices farther than 6 blocks away are refused.
        host.tp("alice", 0, 64, -2);
        // The row on z = -4 has the injection at -1, the terminal at 0, a cable at 1, the smart
        // meter at 2 and the consumer at 3.
        hub.place("alice", -2, 64, -4, "devhost:fe_source", "injection_basic", "terminal_home", "copper_cable", "smart_meter", "devhost:fe_consumer");
        UUID bati = CommerceOperations.id();
        hub.act("alice", bati, "powerlines", "line.create", at(-1, 64, -4), "Bâtiments");
        hub.line("alice", "line.attach", at(0, 64, -4), bati.toString());
        host.tick(20);
        // The smart meter is cabled to the terminal but not yet attached to its line.
        assertEquals(0, hub.fe("alice", 3, 64, -4), "a smart meter off the line gets nothing");
        hub.line("alice", "line.attach", at(2, 64, -4), bati.toString());
        host.tick(20);
        assertTrue(hub.fe("alice", 3, 64, -4) > 0);
        PowerMenu terminal = hub.menu("alice", at(0, 64, -4));
        // Menu numbers 62 and 63, named by the messages, give distribution mode and one smart
        // meter reached.
        assertEquals(1, terminal.number(62), "distribution");
        assertEquals(1, terminal.number(63), "one smart meter reached");
        // Button 7 makes the server send a view listing the reached smart meter, which arrives
        // after one tick.
        assertTrue(terminal.clickMenuButton(host.player("alice"), 7));
        host.tick(1);
        assertTrue(titles(hub.views.getLast()).contains("Compteur intelligent de bâtiment"), titles(hub.views.getLast())::toString);
        // Alice moves back to the middle, near the z = 2 row.
        host.tp("alice", 0, 64, 0);
    }

    @Test @Order(4) void batteriesStoreAndFeedThroughTransformersAndABreakerCutsThePath() {
        host.tp("alice", 0, 64, 6);
        // The row on z = 8 has the injection at -1, a transformer at 0, a breaker at 1, the
        // terminal at 2 and the consumer at 3. The battery sits at 0, 64, 9, beside the
        // transformer.
        hub.place("alice", -2, 64, 8, "devhost:fe_source", "injection_basic", "transformer", "breaker", "terminal_home", "devhost:fe_consumer");
        hub.place("alice", 0, 64, 9, "battery");
        hub.line("alice", "line.mode", at(2, 64, 8), "false");
        host.tick(20);
        // After 20 ticks the battery holds some charge and the consumer has received energy.
        long charged = hub.device(at(0, 64, 9)).buffer.stored();
        assertTrue(charged > 0 && hub.fe("alice", 3, 64, 8) > 0);
        // Switching the injection off leaves the battery as the only supply.
        hub.line("alice", "line.deviceState", at(-1, 64, 8), "false");
        long before = hub.fe("alice", 3, 64, 8);
        host.tick(20);
        assertTrue(hub.fe("alice", 3, 64, 8) > before, "the battery feeds the terminal once the injection is off");
        assertTrue(hub.device(at(0, 64, 9)).buffer.stored() < charged);
        PowerMenu breaker = hub.menu("alice", at(1, 64, 8));
        // Button 0 switches the breaker, and its ACTIVE property turns false.
        assertTrue(breaker.clickMenuButton(host.player("alice"), 0));
        assertFalse(hub.device(at(1, 64, 8)).getBlockState().getValue(PowerBlock.ACTIVE));
        before = hub.fe("alice", 3, 64, 8);
        host.tick(20);
        assertEquals(before, hub.fe("alice", 3, 64, 8), "a breaker off cuts the circuit");
        host.tp("alice", 0, 64, 0);
    }

    @Test @Order(5) void lineActionsChangeTheSavedLineAndTheDevice() {
        hub.place("alice", 0, 64, 5, "meter");
        PowerLines data = PowerLines.get(host.server);
        PowerDevice terminal = hub.device(TERMINAL);
        String id = line.toString();
        assertTrue(hub.line("alice", "line.attach", METER, id).contains("contrôle collectif"));
        // The line now records the meter's device id as its collective meter.
        assertEquals(hub.device(METER).deviceId(), data.find(line).meter());
        hub.line("alice", "line.deviceState", METER, "false");
        // With its collective meter off, the line is listed out of service and delivers nothing.
        assertTrue(titles(hub.page("alice", "powerlines", "network||alerts")).contains("Quartier Nord · Hors service · contrôle collectif absent"));
        long before = hub.fe("alice", 3, 64, 2);
        host.tick(10);
        assertEquals(before, hub.fe("alice", 3, 64, 2), "the line waits for its collective meter");
        assertEquals("Ligne mise à jour.", hub.line("alice", "line.unmeter", TERMINAL, id));
        // unmeter clears the line's collective meter.
        assertNull(data.find(line).meter());
        hub.line("alice", "line.subscription", TERMINAL, "40");
        // 40 kW is 40 × 3 600 000 FE an hour, which is 40 000 FE a second, or 2 000 FE a tick at
        // 20 ticks a second.
        assertEquals(2000, terminal.subscription(), "40 kW at 3 600 000 FE/kWh, one tick a cycle");
        hub.line("alice", "line.rate", TERMINAL, id, "100");
        hub.line("alice", "line.rename", TERMINAL, id, "Quartier Sud");
        hub.line("alice", "line.usage", TERMINAL, id, "Résidentiel");
        hub.line("alice", "line.state", TERMINAL, id, "false");
        // The saved record reflects the new name, the usage and the switched-off state.
        assertEquals(new PowerLines.Line(line, alice, "Quartier Sud", false, 5000, null, "Résidentiel", null), data.find(line));
        assertTrue(titles(hub.page("alice", "powerlines", TERMINAL + "|" + id + "|")).contains("Quartier Sud · Coupée"));
        // The line is switched back on, because later tests expect it in service.
        hub.line("alice", "line.state", TERMINAL, id, "true");
        // A building name needs a smart meter: it is refused on the home terminal and accepted on
        // the smart meter at 2, 64, -4.
        assertEquals("Refus : Compteur de bâtiment requis.", hub.line("alice", "line.building", TERMINAL, "Résidence A"));
        hub.line("alice", "line.building", at(2, 64, -4), "Résidence A");
        hub.line("alice", "line.profile", at(2, 64, -4), "COMMERCE");
        assertEquals("Résidence A", hub.device(at(2, 64, -4)).building());
        assertEquals("COMMERCE", hub.device(at(2, 64, -4)).profile());
        assertEquals("Ligne mise à jour.", hub.line("alice", "line.detach", TERMINAL, id));
        assertTrue(terminal.lines().isEmpty());
        // The terminal is attached again, because later tests expect Quartier Nord on it.
        hub.line("alice", "line.attach", TERMINAL, id);
        // bob's request is refused with the distance message.
        assertEquals("Refus : Équipement inaccessible : rapproche-toi à moins de 6 blocs.", hub.line("bob", "line.detach", TERMINAL, id));
        UUID spare = CommerceOperations.id();
        // A line created on the network scope has no station attached.
        assertEquals("Ligne Réserve créée : raccorde maintenant une station.", hub.act("alice", spare, "powerlines", "line.create", "network", "Réserve"));
        hub.line("alice", "line.delete", "network", spare.toString());
        assertNull(data.find(spare));
        // After the spare line is deleted, the terminal is still attached only to Quartier Nord,
        // now renamed.
        assertEquals(Set.of(line), terminal.lines());
    }

    @Test @Order(6) void theNetworkViewListsTheSuppliersDevicesClientsAlertsAndBills() {
        var network = hub.page("alice", "powerlines", "network");
        // The supplier view counts two lines, Quartier Sud and Bâtiments, because the spare one
        // was deleted.
        assertEquals(List.of("Bornes et stations", "Clients et bâtiments", "Alertes réseau", "Facturation", "Vue fournisseur · 2 lignes"), titles(network).subList(0, 5));
        // The loading-limit alert is absent for now; test 10 brings it by lowering maxPerOwner.
        assertFalse(titles(network).contains("Limite de chargement atteinte"));
        // With the search text "câble", the devices section lists five entries.
        assertEquals(5, titles(hub.page("alice", "powerlines", "network||devices", "câble")).size(), "the five cables placed");
        assertEquals(List.of(), titles(hub.page("alice", "powerlines", "network||devices", "compteur intelligent")), "smart meters are clients");
        // The clients section lists the smart meter and the building name given in test 5.
        assertEquals(List.of("Retour au réseau fournisseur", "Compteur intelligent de bâtiment", "Résidence A"), titles(hub.page("alice", "powerlines", "network||clients")));
        // No bill exists yet, since no contract is made in this class.
        assertEquals(List.of("Retour au réseau fournisseur", "Aucune entrée enregistrée"), titles(hub.page("alice", "powerlines", "network||billing")));
    }

    @Test @Order(7) void theDeviceMenuButtons() {
        PowerDevice terminal = hub.device(TERMINAL);
        PowerMenu menu = hub.menu("alice", TERMINAL);
        var player = host.player("alice");
        assertTrue(menu.clickMenuButton(player, 1));
        // Button 1 sets a client other than alice, and a second press picks a different one.
        UUID first = terminal.client();
        assertTrue(menu.clickMenuButton(player, 1));
        assertNotEquals(first, terminal.client());
        assertNotEquals(alice, terminal.client());
        assertEquals(terminal.client(), menu.client(), "slots 24-32");
        // Button 2 clears the client.
        assertTrue(menu.clickMenuButton(player, 2));
        assertNull(terminal.client());
        assertFalse(menu.clickMenuButton(player, 4), "no contract page while commerce refuses");
        assertTrue(menu.clickMenuButton(player, 8));
        // Button 8 sends the terminal's settings view, whose scope is TERMINAL + "||settings".
        assertEquals(TERMINAL + "||settings", hub.views.getLast().scope());
        // bob is neither owner nor client, so he cannot use the terminal.
        assertEquals(List.of("(action bar) Équipement électrique privé : propriétaire ou client requis."), host.use("bob", 2, 64, 2));
    }

    @Test @Order(8) void onlyTheOwnerOrAnOperatorBreaksADeviceAndItsRecordGoes() {
        BlockPos pos = new BlockPos(-14, 64, 20);
        // At -14, 64, 20 stands the first PowerKind placed in test 1.
        UUID id = hub.device(at(-14, 64, 20)).deviceId();
        // 100 ticks let the device appear among the endpoints before it is broken.
        host.tick(100);
        assertTrue(PowerLines.get(host.server).endpoints().stream().anyMatch(e -> e.id().equals(id)));
        assertEquals(List.of("(action bar) Équipement électrique protégé : propriétaire requis."), host.breakBlock("bob", pos.getX(), pos.getY(), pos.getZ()));
        assertInstanceOf(PowerDevice.class, host.server.overworld().getBlockEntity(pos));
        host.breakBlock("alice", pos.getX(), pos.getY(), pos.getZ());
        // root, an operator, breaks alice's second device at -12.
        host.breakBlock("root", -12, 64, 20);
        assertNull(host.server.overworld().getBlockEntity(pos));
        assertTrue(host.server.overworld().getBlockState(new BlockPos(-12, 64, 20)).isAir());
        // Breaking the block removes the device's endpoint record.
        assertTrue(PowerLines.get(host.server).endpoints().stream().noneMatch(e -> e.id().equals(id)));
    }

    @Test @Order(9) void powerCommands() {
        host.console("as alice");
        hub.views.clear();
        // For a player, /copainpower opens the network view instead of replying with text.
        host.run("alice", "/copainpower");
        assertEquals("network", hub.views.getLast().scope());
        assertEquals(List.of("Commande réservée aux joueurs. Console : /copainmods:power statut"), host.run(null, "/copainpower"));
        // alice's statut reply does not begin with the status header that root gets below.
        assertFalse(host.run("alice", "/copainpower statut").getFirst().startsWith("CopainPower"));
        List<String> status = host.run("root", "/copainmods:power statut");
        // The operator's namespaced command reports the simulation and each line with its owner.
        assertTrue(status.getFirst().startsWith("CopainPower : simulation active · "), status::toString);
        assertTrue(status.contains("Quartier Sud (alice) : En service · 1 injection(s)"), status::toString);
    }

    @Test @Order(10) void aRestartKeepsLinesDevicesAndReadsTheConfig() throws Exception {
        // The server config written by the first start.
        Path toml = dir.resolve("world/serverconfig/copainpower-server.toml");
        String config = Files.readString(toml);
        // These are the values the earlier tests ran with, including fePerKwh, which the kWh check
        // relied on.
        assertTrue(config.contains("intervalTicks = 1") && config.contains("fePerKwh = 3600000") && config.contains("maxPerOwner = 16"), config);
        PowerDevice before = hub.device(TERMINAL);
        long delivered = before.delivered(), stored = before.buffer.stored();
        host.stop();
        // The config is rewritten while the host is stopped, so the next start reads maxPerOwner =
        // 1.
        Files.writeString(toml, config.replace("maxPerOwner = 16", "maxPerOwner = 1"));
        host = DevHost.start(dir);
        host.join("alice", false);
        // Hub keeps its own host reference, so it must be pointed at the restarted host.
        hub.host = host;
        PowerDevice after = hub.device(TERMINAL);
        // The block entity is a new object loaded from disk, not the old one.
        assertNotSame(before, after);
        // The id, owner, delivered count, stored charge, lines, direct mode and the 2000 FE
        // subscription all survive the restart.
        assertEquals(List.of(before.deviceId(), alice, delivered, stored, Set.of(line), false, 2000),
                List.of(after.deviceId(), after.owner(), after.delivered(), after.buffer.stored(), after.lines(), after.distribution(), after.subscription()));
        assertEquals("Quartier Sud", PowerLines.get(host.server).find(line).name());
        long received = hub.fe("alice", 3, 64, 2);
        host.tick(20);
        assertTrue(hub.fe("alice", 3, 64, 2) > received, "energy flows again");
        // With maxPerOwner now 1, the network page shows the loading-limit alert that test 6 did
        // not.
        assertTrue(titles(hub.page("alice", "powerlines", "network")).contains("Limite de chargement atteinte"));
    }
}
