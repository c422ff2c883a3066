package be.dalbevo.copainmods.power;

import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommercePersistence;
import be.dalbevo.copainmods.network.Messages;
import devhost.DevHost;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PowerScratchTest {
    @TempDir Path dir;
    static List<CommerceNetwork.View> views = new ArrayList<>();
    DevHost host;

    CommerceNetwork.View send(String who, String kind, List<String> args) {
        host.console("as " + who);
        UUID op = views.isEmpty() || views.getLast().operation() == null || views.getLast().operation().isBlank() ? be.dalbevo.copainmods.commerce.CommerceOperations.id() : UUID.fromString(views.getLast().operation());
        views.clear();
        PacketDistributor.sendToServer(new Messages.Request(op, kind, args));
        host.tick(5);
        var v = views.getLast();
        System.out.println("VIEW " + v.title() + " | " + v.message() + " rows=" + v.entries().stream().map(e -> e.id() + ":" + e.title() + "{" + e.detail() + "}" + e.action() + e.args()).toList());
        return v;
    }
    String act(String who, String action, String... args) { return send(who, "hub.action", Stream.concat(Stream.of("powerlines", action), Stream.of(args)).toList()).message(); }
    CommerceNetwork.View page(String who, String page, String scope) { return send(who, "hub.view", List.of(page, "0", "", scope)); }
    static String at(int x, int y, int z) { return Long.toString(new BlockPos(x, y, z).asLong()); }
    void place(String who, String id, int x, int y, int z) { host.place(who, id.contains(":") ? id : "copainmods:power_" + id, x, y, z); }

    @Test void restart() throws Exception {
        host = DevHost.start(dir);
        var client = CommerceNetwork.receiver;
        CommerceNetwork.receiver = p -> { views.add(CommercePersistence.JSON.fromJson(p.json(), CommerceNetwork.View.class)); client.accept(p); };
        host.join("alice", false);
        UUID alice = host.player("alice").getUUID();
        place("alice", "devhost:fe_source", -2, 64, 2); place("alice", "injection_basic", -1, 64, 2);
        place("alice", "meter", 0, 64, 2);
        place("alice", "terminal_home", 1, 64, 2); place("alice", "devhost:fe_consumer", 2, 64, 2);
        place("alice", "terminal_home", 40, 64, 2);
        page("alice", "powerlines", at(-1, 64, 2));
        act("alice", "line.create", at(-1, 64, 2), "Quartier Nord");
        UUID line = PowerLines.get(host.server).owned(alice).iterator().next().id();
        act("alice", "line.attach", at(1, 64, 2), line.toString());
        act("alice", "line.attach", at(0, 64, 2), line.toString());
        act("alice", "line.mode", at(1, 64, 2), "false");
        act("alice", "line.deviceState", at(0, 64, 2), "false");
        host.tick(20);
        System.out.println(host.use("alice", 2, 64, 2));
        System.out.println(host.run("alice", "/copainpower"));
        page("alice", "powerlines", "network||alerts");
        act("alice", "line.deviceState", at(0, 64, 2), "true");
        host.tick(20);
        System.out.println(host.use("alice", 2, 64, 2));
        host.tp("alice", 40, 64, 0);
        act("alice", "line.attach", at(40, 64, 2), line.toString());
        page("alice", "powerlines", "network");
        host.tp("alice", 0, 64, 0);
        host.stop();
        host = DevHost.start(dir);
        host.join("alice", false);
        System.out.println(host.use("alice", 2, 64, 2));
        host.tick(20);
        System.out.println(host.use("alice", 2, 64, 2));
        host.use("alice", 1, 64, 2); var m = (PowerMenu) host.player("alice").containerMenu;
        System.out.println("delivered " + m.amount(2) + " stored " + m.amount(0) + " state " + m.number(46) + " owner " + m.number(47));
        page("alice", "powerlines", at(1, 64, 2));
        System.out.println(java.nio.file.Files.readString(dir.resolve("world/serverconfig/copainpower-server.toml")));
        host.stop();
    }

    @Test void billing() throws Exception {
        host = DevHost.start(dir);
        be.dalbevo.copainmods.testing.BehindAudit.enter(host.server);
        var client = CommerceNetwork.receiver;
        CommerceNetwork.receiver = p -> { views.add(CommercePersistence.JSON.fromJson(p.json(), CommerceNetwork.View.class)); client.accept(p); };
        host.join("bob", false); host.join("alice", false);
        UUID alice = host.player("alice").getUUID(), bob = host.player("bob").getUUID();
        fr.evocraft.evoeconomy.data.EconomyStorage.get().balances.put(alice.toString(), 300_000L);
        fr.evocraft.evoeconomy.data.EconomyStorage.get().balances.put(bob.toString(), 10L);
        String reply = host.run("alice", "/copain company create \"Volt\" \"Réseau\" \"Énergie\" 250000").getFirst();
        System.out.println(reply);
        UUID company = UUID.fromString(reply.substring("Enregistré : ".length(), reply.indexOf(" ; ")));
        place("alice", "devhost:fe_source", -2, 64, 2); place("alice", "injection_basic", -1, 64, 2);
        place("alice", "terminal_home", 1, 64, 2); place("alice", "devhost:fe_consumer", 2, 64, 2);
        act("alice", "line.create", at(-1, 64, 2), "Quartier Nord");
        UUID line = PowerLines.get(host.server).owned(alice).iterator().next().id();
        act("alice", "line.attach", at(1, 64, 2), line.toString());
        act("alice", "line.mode", at(1, 64, 2), "false");
        act("alice", "line.company", at(1, 64, 2), line.toString(), company.toString());
        page("alice", "powercontract", at(1, 64, 2));
        System.out.println(send("alice", "hub.action", List.of("powercontract", "power.offer", at(1, 64, 2), company.toString(), "bob", "3600")).message());
        System.out.println("alice break " + host.breakBlock("alice", 1, 64, 2));
        host.tick(30);
        System.out.println(host.use("alice", 2, 64, 2));
        page("bob", "powercontract", at(1, 64, 2));
        System.out.println(send("bob", "hub.action", List.of("powercontract", "power.accept", at(1, 64, 2))).message());
        host.tick(200);
        System.out.println(host.use("alice", 2, 64, 2));
        System.out.println("bob " + fr.evocraft.evoeconomy.data.EconomyStorage.get().balance(bob));
        page("bob", "powercontract", at(1, 64, 2));
        host.tick(100);
        System.out.println(host.use("alice", 2, 64, 2));
        fr.evocraft.evoeconomy.data.EconomyStorage.get().balances.put(bob.toString(), 100000L);
        System.out.println(send("bob", "hub.action", List.of("powercontract", "power.pay", at(1, 64, 2))).message());
        host.tick(100);
        System.out.println(host.use("alice", 2, 64, 2));
        System.out.println("bob " + fr.evocraft.evoeconomy.data.EconomyStorage.get().balance(bob));
        page("alice", "powerlines", "network");
        page("alice", "powerlines", "network||billing");
        System.out.println(send("bob", "hub.action", List.of("powercontract", "power.close", at(1, 64, 2))).message());
        host.stop();
    }

    @Test void explore() {
        host = DevHost.start(dir);
        var client = CommerceNetwork.receiver;
        CommerceNetwork.receiver = p -> { views.add(CommercePersistence.JSON.fromJson(p.json(), CommerceNetwork.View.class)); client.accept(p); };
        host.join("bob", false); host.join("root", true); host.join("alice", false);
        // smart meter path at z=2
        place("alice", "devhost:fe_source", -2, 64, 2); place("alice", "injection_basic", -1, 64, 2);
        place("alice", "terminal_home", 1, 64, 2); place("alice", "copper_cable", 2, 64, 2); place("alice", "smart_meter", 3, 64, 2); place("alice", "devhost:fe_consumer", 4, 64, 2);
        act("alice", "line.create", at(-1, 64, 2), "Quartier Nord");
        UUID line = PowerLines.get(host.server).owned(host.player("alice").getUUID()).iterator().next().id();
        act("alice", "line.attach", at(1, 64, 2), line.toString());
        act("alice", "line.attach", at(3, 64, 2), line.toString());
        host.tick(20);
        System.out.println(host.use("alice", 4, 64, 2));
        page("alice", "powerlines", at(1, 64, 2) + "||meters");
        // battery + transformer + breaker grid at z=-3
        place("alice", "devhost:fe_source", -2, 64, -3); place("alice", "injection_basic", -1, 64, -3); place("alice", "transformer", 0, 64, -3);
        place("alice", "battery", 0, 64, -4);
        place("alice", "breaker", 1, 64, -3); place("alice", "terminal_home", 2, 64, -3); place("alice", "devhost:fe_consumer", 3, 64, -3);
        act("alice", "line.mode", at(2, 64, -3), "false");
        host.tick(20);
        System.out.println(host.use("alice", 3, 64, -3));
        host.use("alice", 0, 64, -4); var m = (PowerMenu) host.player("alice").containerMenu;
        System.out.println("battery stored " + m.amount(0) + " state " + m.number(46));
        host.use("alice", 1, 64, -3); m = (PowerMenu) host.player("alice").containerMenu;
        System.out.println("breaker toggle " + m.clickMenuButton(host.player("alice"), 0) + " enabled " + m.number(1));
        host.tick(20);
        System.out.println(host.use("alice", 3, 64, -3));
        host.tick(20);
        System.out.println(host.use("alice", 3, 64, -3));
        // guard
        System.out.println("bob break " + host.breakBlock("bob", 2, 64, -3));
        System.out.println("root break " + host.breakBlock("root", 2, 64, -3));
        System.out.println("endpoints " + PowerLines.get(host.server).endpoints().size());
        page("alice", "powerlines", "network");
        page("alice", "powerlines", "network||devices");
        page("alice", "powerlines", "network||clients");
        page("alice", "powerlines", "network||alerts");
        page("alice", "powerlines", "network||billing");
        host.use("alice", 1, 64, 2); m = (PowerMenu) host.player("alice").containerMenu;
        for (int b : new int[]{1, 2, 4, 5, 7, 8}) { System.out.println("button " + b + " " + m.clickMenuButton(host.player("alice"), b) + " client " + m.client()); host.tick(1); System.out.println(views.isEmpty() ? "-" : views.getLast().title() + " " + views.getLast().scope()); }
        System.out.println(host.run("root", "/copainpower statut"));
        host.stop();
    }
}
