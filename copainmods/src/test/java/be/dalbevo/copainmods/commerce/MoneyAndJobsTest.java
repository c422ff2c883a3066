/*
 * Exercises the money and jobs commands on a DevHost server, with bob as a plain player and alice
 * as the operator whose screen the local client shows. start() chooses whether the server is
 * entered behind the audit. Balances are read from EconomyStorage, and job counters from the
 * commerce state's jobProgress, keyed "<uuid>:<job>". Job pay is credited only when a 100-tick
 * batch runs, so the tests tick before checking balances. The last test runs without the audit and
 * expects each listed money, shop and job command to answer with the refusal.
 */
package be.dalbevo.copainmods.commerce;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.client.screens.HubScreen;
import be.dalbevo.copainmods.testing.BehindAudit;

import com.google.gson.JsonParser;

import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Money commands and jobs: choosing one, and the pay for what JobsEvents hears, in batches every 100 ticks. */
class MoneyAndJobsTest {
    /**
     * The exact reply expected from commerce commands when the audit has not been entered.
     */
    static final String REFUSAL = "EvoEconomy audité requis pour les transactions.";
    @TempDir Path dir;
    DevHost host;

    @AfterEach void stop() { host.stop(); }

    /** bob (player) then alice (op, the local client's player), behind the audit unless {@code audited} is false. */
    void start(boolean audited) throws ReflectiveOperationException {
        host = DevHost.start(dir);
        if (audited) BehindAudit.enter(host.server);
        host.join("bob", false);
        host.join("alice", true);
        // Bob stands near the origin, where the job tests place and break blocks.
        host.tp("bob", 0.5, 64, 0.5);
    }

    long balance(String name) { return EconomyStorage.get().balance(host.player(name).getUUID()); }
    String bob() { return host.player("bob").getStringUUID(); }
    MarketState state() { return CommerceService.get(host.server).state(); }
    /** The hub page the local client shows (alice's), as the server sent it. */
    static CommerceNetwork.View view() throws ReflectiveOperationException {
        // The shown page is read from HubScreen's private view field by reflection. This fails
        // unless the current screen is a HubScreen.
        var field = HubScreen.class.getDeclaredField("view");
        field.setAccessible(true);
        return (CommerceNetwork.View) field.get(Minecraft.getInstance().screen);
    }
    /**
     * A job never touched has no entry, so its action count reads as zero.
     */
    long actions(String job) { var p = state().jobProgress.get(bob() + ":" + job); return p == null ? 0 : p.actions(); }

    @Test void moneyBalanceAdminAdjustmentsAndTransfers() throws Exception {
        start(true);
        EconomyStorage.get().balances.put(host.player("alice").getStringUUID(), 1_000L);
        List<String> wallet = host.run("alice", "/monney");
        assertEquals("Ton solde EvoEconomy : 1000 crédits. /pay <joueur> <montant>", wallet.getFirst());
        assertEquals("Mon portefeuille", view().title());
        assertEquals(List.of("Ajustement EvoEconomy confirmé et journalisé."), host.run("alice", "/monney give bob 500"));
        host.run("alice", "/eco take bob 200");
        // Worked numbers: bob gets 500 and loses 200, leaving 300.
        assertEquals(300, balance("bob"));
        assertEquals(List.of("Permission refusée : copainmods.commerce.admin"), host.run("bob", "/monney give bob 500"));
        assertEquals(List.of("Virement confirmé : 100 à alice."), host.run("bob", "/pay alice 100"));
        assertEquals(List.of("Virement confirmé : 50 à alice."), host.run("bob", "/monney pay alice 50"));
        // After paying 100 and 50, bob holds 150, so 151 is refused and both balances stay as they
        // are.
        assertEquals(List.of("Solde EvoEconomy insuffisant."), host.run("bob", "/pay alice 151"));
        assertEquals(List.of("Choisis un autre joueur connecté."), host.run("bob", "/pay bob 1"));
        assertEquals(List.of("Montant entier requis entre 1 et 1000000000."), host.run("bob", "/pay alice 0"));
        // Bob has 300 - 100 - 50 = 150, and alice has 1000 + 100 + 50 = 1150.
        assertEquals(150, balance("bob"));
        assertEquals(1_150, balance("alice"));
        // The balance is also read back from the world's evoeconomy/economy.json, so the test
        // checks what was written to disk.
        var saved = JsonParser.parseString(Files.readString(host.server.getWorldPath(LevelResource.ROOT)
                .resolve("evoeconomy/economy.json"))).getAsJsonObject().getAsJsonObject("balances");
        assertEquals(150, saved.get(bob()).getAsLong());
    }

    @Test void jobsChooseAndQuit() throws Exception {
        start(true);
        host.run("alice", "/jobs");
        assertEquals("Les métiers", view().title());
        assertEquals(List.of("Métier principal : Mineur."), host.run("bob", "/jobs mineur"));
        assertEquals("mineur", state().professions.get(bob()).job());
        assertEquals(List.of("Métier principal : Pêcheur."), host.run("bob", "/metier choisir pecheur"));
        assertEquals(List.of("Métier principal : aucun."), host.run("bob", "/jobs quitter"));
        assertEquals("aucun", state().professions.get(bob()).job());
        assertTrue(host.run("bob", "/jobs pilote").getFirst().startsWith("Métiers : "));
    }

    @Test void jobPayForNaturalBlocksCropsFishingHuntingAndBuilding() throws Exception {
        start(true);
        host.setBlock("minecraft:iron_ore", 3, 63, 0);
        host.breakBlock("bob", 3, 63, 0);                          // natural ore: mineur
        host.place("bob", "minecraft:iron_ore", 5, 64, 0);          // a new position: batisseur
        host.breakBlock("bob", 5, 64, 0);                          // placed ore: nothing
        host.setBlock("minecraft:iron_ore", 5, 64, 0);
        host.breakBlock("bob", 5, 64, 0);                          // the broken one freed its position: mineur
        host.setBlock("minecraft:oak_log", 7, 64, 0);
        host.push(6, 64, 0, Direction.EAST);                       // a pushed log counts as placed
        host.breakBlock("bob", 8, 64, 0);
        host.setBlock("minecraft:oak_log", 9, 64, 2);
        host.breakBlock("bob", 9, 64, 2);                          // natural log: bucheron
        host.setBlock("minecraft:wheat[age=7]", 1, 64, 3);
        host.setBlock("minecraft:wheat", 2, 64, 3);
        host.breakBlock("bob", 1, 64, 3);                          // mature crop: fermier
        host.breakBlock("bob", 2, 64, 3);                          // young crop: nothing
        host.fish("bob");                                          // pecheur, paid double
        host.kill("bob", "minecraft:zombie");                      // chasseur, paid double
        host.kill("bob", "minecraft:cow");                         // not a monster: nothing
        // Seven counted actions give 9 in the next batch: two for mineur, one each for bucheron,
        // fermier, pecheur, chasseur and batisseur, with fishing and hunting counting double.
        assertEquals(0, balance("bob"), "paid only in the next batch");
        host.tick(100);
        assertEquals(9, balance("bob"));
        assertEquals(2, actions("mineur"));
        for (String job : List.of("bucheron", "fermier", "pecheur", "chasseur", "batisseur")) assertEquals(1, actions(job), job);
        host.player("bob").setGameMode(GameType.CREATIVE);
        host.setBlock("minecraft:iron_ore", 3, 63, 5);
        host.breakBlock("bob", 3, 63, 5);
        host.tick(100);
        assertEquals(9, balance("bob"), "creative play earns nothing");
    }

    @Test void dailyCapAndQuests() throws Exception {
        start(true);
        Path shops = FMLPaths.CONFIGDIR.get().resolve("copainmods-shops.json");
        // The config text must contain "dailyJobCap": 250 exactly, or the replace changes nothing
        // and the cap stays at 250 after the reload.
        Files.writeString(shops, Files.readString(shops).replace("\"dailyJobCap\": 250", "\"dailyJobCap\": 40"));
        assertEquals(List.of("Catalogue rechargé. Le stock reste global au cycle courant."), host.run("alice", "/shop admin reload"));
        for (int x = 0; x < 32; x++) host.place("bob", "minecraft:oak_log", x, 64, 6);
        host.tick(100);
        assertEquals(40, balance("bob"), "30 for the actions within the cap, 10 for the first quest (32 actions)");
        assertEquals(1, state().jobProgress.get(bob() + ":batisseur").quests());
        // With the cap reached, four more placements still count as actions (32 + 4 = 36) but pay
        // nothing.
        for (int x = 0; x < 4; x++) host.place("bob", "minecraft:oak_log", x, 64, 7);
        host.tick(100);
        assertEquals(40, balance("bob"), "the daily cap is reached");
        assertEquals(36, actions("batisseur"));
    }

    @Test void commerceAnswersTheAuditsRefusalInTheDevHost() throws Exception {
        start(false);
        // Each listed command, including the admin ones run by the operator alice, must answer
        // with exactly the refusal and nothing else.
        for (String command : List.of("/monney", "/monney give bob 5", "/pay bob 5", "/monney pay bob 5", "/jobs mineur",
                "/shop vendre 5 1", "/shop acheter x", "/shop stock x 1", "/shop retirer x", "/shop fermer x", "/shop admin pierre 1",
                "/hdv vendre 5 1", "/hdv acheter x", "/livraisons recuperer x", "/sell", "/sell hand", "/limite"))
            assertEquals(List.of(REFUSAL), host.run("alice", command), command);
        // The price comes from the live catalogue, so the catalogue command passes its price check
        // and meets only the refusal.
        long price = ServerShop.catalog(host.server).stream().filter(o -> o.id().equals("minecraft:oak_log")).findFirst().orElseThrow().price();
        assertEquals(List.of(REFUSAL), host.run("alice", "/copainmods:catalogue acheter minecraft:oak_log 1 " + price));
        // Placing a shop counter gives two replies and leaves air at its position, as the next
        // check confirms.
        assertEquals(List.of(REFUSAL, "Permission de comptoir ou EvoEconomy indisponible."), host.place("bob", "copainmods:shop_counter", 2, 64, 0));
        assertTrue(host.server.overworld().getBlockState(new BlockPos(2, 64, 0)).isAir());
        // Mining natural ore without the audit pays nothing, even after a full batch.
        host.setBlock("minecraft:iron_ore", 3, 63, 0);
        host.breakBlock("bob", 3, 63, 0);
        host.tick(100);
        assertEquals(0, balance("bob"));
    }
}
