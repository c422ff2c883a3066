/*
 * Drives a development server through DevHost to exercise player shop counters, the HDV auction
 * listing, the admin shop and the Livraisons mailbox. Assertions check the French replies,
 * MarketState contents and the EconomyStorage balances. Each test calls start() itself, so one
 * test can stop the host and start it again on the same temporary directory to read back saved
 * data. Helpers read live state through CommerceService and take offer ids from the creation
 * message.
 */
package be.dalbevo.copainmods.commerce;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.testing.BehindAudit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import devhost.DevHost;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player shops on counters, the HDV, the admin shop and deliveries, behind the audit. */
class ShopsTest {
    /**
     * Key format used by MarketState.counters: the dimension id followed by BlockPos.asLong of 2
     * 64 0, the block where counterOffer places alice's counter.
     */
    static final String COUNTER = "minecraft:overworld:" + new BlockPos(2, 64, 0).asLong();
    /**
     * A fresh directory per test holds the world and evoeconomy/economy.json, so a restart inside
     * one test reloads what the first run saved.
     */
    @TempDir Path dir;
    DevHost host;

    /**
     * Relies on host being set, which is why every test begins by calling start().
     */
    @AfterEach void stop() { host.stop(); }

    /** bob (player, 1000 credits) then alice (op, the local client's player), both at 0 64 0. */
    void start() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        host.join("bob", false);
        host.join("alice", true);
        // Standing at 0.5 64 0.5 puts alice within reach of the counter at 2 64 0; the refusal at
        // the end of the first test names a limit of 6 blocks.
        host.tp("alice", 0.5, 64, 0.5);
        host.tp("bob", 0.5, 64, 1.5);
        // Written straight into storage after the join, so every balance assertion counts down
        // from 1000: 985 after a 15-credit purchase, 700 after a 300-credit one.
        EconomyStorage.get().balances.put(uuid("bob"), 1_000L);
    }

    String uuid(String name) { return host.player(name).getStringUUID(); }
    long balance(String name) { return EconomyStorage.get().balance(host.player(name).getUUID()); }
    MarketState state() { return CommerceService.get(host.server).state(); }
    int held(String name) { return host.player(name).getMainHandItem().getCount(); }
    /**
     * Takes the first reply line and returns the text between the prefix and the first " · ":
     * "Offre créée : X · …" gives X. A line without " · " makes substring throw, which fails the
     * test.
     */
    static String id(List<String> created) { String s = created.getFirst(); return s.substring("Offre créée : ".length(), s.indexOf(" · ")); }
    /**
     * Returns the first parcel for that owner in the order the mailbox map yields them.
     * orElseThrow fails the test when the player has none.
     */
    MarketState.Parcel parcel(String name) { return state().mailbox.values().stream().filter(p -> p.owner().equals(uuid(name))).findFirst().orElseThrow(); }

    /** alice's counter at 2 64 0 offering 4 cobblestone at 5 each; returns the offer id. */
    String counterOffer() {
        // The assertion below checks that placing the block alone registers a counter owned by
        // alice under the COUNTER key.
        host.place("alice", "copainmods:shop_counter", 2, 64, 0);
        assertEquals(uuid("alice"), state().counters.get(COUNTER).owner());
        host.give("alice", "minecraft:cobblestone", 10);
        // /shop vendre acts on the counter alice targets, so she must look at it first. Ten
        // cobblestone given minus 4 offered leaves 6 in hand.
        host.look("alice", 2, 64, 0);
        return id(host.run("alice", "/shop vendre 5 4"));
    }

    @Test void counterShopSellStockBuyClaimWithdrawClose() throws Exception {
        start();
        String offer = counterOffer();
        assertEquals(6, held("alice"));
        // Adds 2 units from alice's hand to the offer: 4 + 2 gives the stock of 6 asserted next.
        assertEquals(List.of("Stock ajouté."), host.run("alice", "/shop stock " + offer + " 2"));
        assertEquals(6, state().offers.get(offer).stock());
        host.use("alice", 2, 64, 0);
        // Opening the counter shows entries in this order: the counter key, "new", the offer, then
        // its stock entry.
        assertEquals(List.of(COUNTER, "new", offer, offer + "stock"), MoneyAndJobsTest.view().entries().stream().map(CommerceNetwork.Entry::id).toList());
        // Three units at 5 cost 15, moved from bob (1000 to 985) to alice (0 to 15). The goods go
        // to bob's mailbox, not his hand.
        assertEquals(List.of("Achat confirmé : 15. Récupère ton lot dans Livraisons."), host.run("bob", "/shop acheter " + offer + " 3"));
        assertEquals(985, balance("bob"));
        assertEquals(15, balance("alice"));
        assertEquals(List.of("Lot récupéré dans ton inventaire."), host.run("bob", "/livraisons recuperer " + parcel("bob").id()));
        assertTrue(host.player("bob").getInventory().items.getFirst().is(Items.COBBLESTONE));
        assertEquals(3, held("bob"));
        // Only the seller may withdraw. After alice does, the unsold 6 − 3 = 3 units become her
        // parcel.
        assertEquals(List.of("Seul le vendeur peut retirer cette offre."), host.run("bob", "/shop retirer " + offer));
        assertEquals(List.of("Offre retirée ; objets disponibles dans Livraisons."), host.run("alice", "/shop retirer " + offer));
        assertEquals(3, parcel("alice").count());
        assertEquals(List.of("Comptoir fermé. Son stock est dans les livraisons du propriétaire."), host.run("alice", "/shop fermer " + COUNTER));
        assertFalse(state().counters.containsKey(COUNTER));
        // Once the counter is closed, alice no longer targets a counter she owns, so selling is
        // refused.
        assertEquals(List.of("Vise un comptoir qui t'appartient à moins de 6 blocs."), host.run("alice", "/shop vendre 5 1"));
    }

    @Test void breakingACounterClosesItOnlyForItsOwner() throws Exception {
        start();
        String offer = counterOffer();
        // A break by someone other than the owner is refused and leaves the counter registered.
        assertEquals(List.of("Ce bloc bancaire ou commercial appartient à un autre joueur."), host.breakBlock("bob", 2, 64, 0));
        assertTrue(state().counters.containsKey(COUNTER));
        // The owner's break clears the block, the counter and its offer. The whole stock of 4
        // comes back as a parcel tagged with the closing reason.
        host.breakBlock("alice", 2, 64, 0);
        assertTrue(host.server.overworld().getBlockState(new BlockPos(2, 64, 0)).isAir());
        assertFalse(state().counters.containsKey(COUNTER));
        assertFalse(state().offers.containsKey(offer));
        assertEquals("Fermeture de comptoir", parcel("alice").reason());
        assertEquals(4, parcel("alice").count());
    }

    @Test void atMostEightCounters() throws Exception {
        start();
        // Eight counters at x 0 to 7 reach the limit.
        for (int x = 0; x < 8; x++) host.place("bob", "copainmods:shop_counter", x, 64, 4);
        // The ninth placement yields the limit message twice, the block stays air and the count
        // stays at 8.
        assertEquals(List.of("Maximum 8 comptoirs.", "Maximum 8 comptoirs."), host.place("bob", "copainmods:shop_counter", 8, 64, 4));
        assertTrue(host.server.overworld().getBlockState(new BlockPos(8, 64, 4)).isAir());
        assertEquals(8, state().counters.size());
    }

    @Test void hdvLotIsBoughtWholeAndAnExpiredLotGoesBackByMaintenance() throws Exception {
        start();
        host.give("alice", "minecraft:raw_iron", 3);
        // Three raw iron given, a lot of 2 listed at 7. From the later price of 14 and parcel
        // count of 2, the arguments read as price then quantity.
        String lot = id(host.run("alice", "/hdv vendre 7 2"));
        host.run("alice", "/hdv");
        assertEquals(List.of("new", lot), MoneyAndJobsTest.view().entries().stream().map(CommerceNetwork.Entry::id).toList());
        MarketState.Offer saved = state().offers.get(lot);
        // HDV offers carry an empty counter field, unlike counter offers.
        assertEquals("", saved.counter());
        // Expiry is 48 hours after listing, with a one-minute margin for the time spent reaching
        // this line.
        assertEquals(48 * 3_600_000L, saved.expires() - System.currentTimeMillis(), 60_000);
        // Asking for 1 still buys the whole lot: 2 × 7 = 14, and the parcel holds 2.
        assertEquals(List.of("Achat confirmé : 14. Récupère ton lot dans Livraisons."), host.run("bob", "/hdv acheter " + lot + " 1"));
        assertEquals(2, parcel("bob").count());
        // Lists the third iron alone. The server is then stopped so its saved JSON can be edited.
        String late = id(host.run("alice", "/hdv vendre 9 1"));
        host.stop();
        Path economy = dir.resolve("world").resolve("evoeconomy/economy.json");
        JsonObject doc = JsonParser.parseString(Files.readString(economy)).getAsJsonObject();
        // Sets this lot's expiry to 1 ms after the epoch, long past, so the next maintenance
        // treats it as expired.
        doc.getAsJsonObject("copainmodsCommerce").getAsJsonObject("offers").getAsJsonObject(late).addProperty("expires", 1);
        Files.writeString(economy, doc.toString());
        // The second start() also runs bob's balance reset and the joins again. The 100 ticks give
        // maintenance time to return the lot to alice's mailbox.
        start();
        host.tick(100);
        assertFalse(state().offers.containsKey(late));
        assertEquals("Expiration de l’offre HDV", parcel("alice").reason());
    }

    @Test void adminShopBuyStockAndReload() throws Exception {
        start();
        host.run("alice", "/shop admin");
        assertEquals("La réserve administrative", MoneyAndJobsTest.view().title());
        // Three "pierre" cost 300, so 100 each, taking bob from 1000 to 700.
        assertEquals(List.of("Achat admin confirmé : 300. Lot disponible dans Livraisons."), host.run("bob", "/shop admin pierre 3"));
        assertEquals(700, balance("bob"));
        assertEquals("Boutique administrative", parcel("bob").reason());
        assertEquals(List.of("Stock admin insuffisant. Réassort toutes les 20 minutes."), host.run("bob", "/shop admin diamant 3"));
        // Reload needs the named permission node, which bob lacks.
        assertEquals(List.of("Permission refusée : copainmods.commerce.admin"), host.run("bob", "/shop admin reload"));
        Path shops = FMLPaths.CONFIGDIR.get().resolve("copainmods-shops.json");
        // Rewrites every entry whose text is exactly "price": 100, to 40 in the config file. Only
        // alice's reload below makes the new price take effect.
        Files.writeString(shops, Files.readString(shops).replace("\"price\": 100,", "\"price\": 40,"));
        host.run("alice", "/shop admin reload");
        assertEquals(List.of("Achat admin confirmé : 40. Lot disponible dans Livraisons."), host.run("bob", "/shop admin pierre 1"));
        host.run("alice", "/livraisons");
        assertEquals("Mes livraisons", MoneyAndJobsTest.view().title());
        // alice can open Livraisons but not claim a parcel that belongs to bob.
        assertEquals(List.of("Livraison indisponible."), host.run("alice", "/livraisons recuperer " + parcel("bob").id()));
    }
}
