/*
 * Tests /sell, /limite, price reloading and the server catalogue on a DevHost entered behind the
 * audit, with bob as a player and alice as the operator. A /sell quote removes nothing until it is
 * confirmed, either by the CONFIRMER chat button clicked through PlayerVerbs.chatClick or by /sell
 * confirmer. REFUSER drops the quote and keeps the items. Config edits under the FML config
 * directory take effect only after /sell recharger, which needs the admin permission.
 */
package be.dalbevo.copainmods.commerce;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.testing.BehindAudit;

import devhost.DevHost;
import devhost.PlayerVerbs;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /sell with its clickable quote, /limite, the price reload and export, and the server catalogue, behind the audit. */
class SellTest {
    @TempDir Path dir;
    DevHost host;

    @BeforeEach void start() throws ReflectiveOperationException {
        host = DevHost.start(dir);
        BehindAudit.enter(host.server);
        host.join("bob", false);
        host.join("alice", true);
    }

    @AfterEach void stop() { host.stop(); }

    long balance(String name) { return EconomyStorage.get().balance(host.player(name).getUUID()); }
    /**
     * Counts the main-hand stack, which is where the given items end up in these tests.
     */
    int held(String name) { return host.player(name).getMainHandItem().getCount(); }

    @Test void quoteConfirmedByItsButtonThenLimits() {
        host.give("bob", "minecraft:raw_iron", 5);
        // Five raw iron are quoted at +10 C$, 2 C$ each at the shipped prices.
        assertEquals(List.of("Vendre 5 objet(s), 1 pile(s) : +10 C$. Confirme sous 60 secondes.\n[ CONFIRMER ]  [ REFUSER ]"), host.run("bob", "/sell"));
        assertEquals(5, held("bob"));
        assertEquals(List.of("Vente confirmée : 5 objet(s), +10 C$ sur EvoEconomy."), PlayerVerbs.chatClick(host, host.player("bob"), "CONFIRMER"));
        assertEquals(0, held("bob"));
        assertEquals(10, balance("bob"));
        // Bob's sales for the day are kept in sellPlayers, and /limite reports them against the 25
        // 000 cap.
        assertEquals(10, CommerceService.get(host.server).state().sellPlayers.get(host.player("bob").getStringUUID()));
        // Confirming again replays the same receipt without paying twice, so the balance stays at
        // 10.
        assertEquals(List.of("Vente confirmée : 5 objet(s), +10 C$ sur EvoEconomy."), host.run("bob", "/sell confirmer"), "a replay answers its receipt");
        assertEquals(10, balance("bob"));
        // The figures use a narrow no-break space as the thousands separator, and the remainder is
        // 25 000 - 10 = 24 990.
        assertEquals(List.of("Ventes du jour : 10 / 25\u202f000 C$. Restant : 24\u202f990 C$. Renouvellement à minuit UTC."), host.run("bob", "/limite"));
    }

    @Test void refusedQuoteKeepsTheItemsAndProtectedItemsAreKept() {
        host.give("bob", "minecraft:raw_iron", 5);
        host.run("bob", "/sell 2");
        assertEquals(List.of("Vente refusée. Aucun objet retiré."), PlayerVerbs.chatClick(host, host.player("bob"), "REFUSER"));
        assertEquals(5, held("bob"));
        assertEquals(0, balance("bob"));
        // Emptying the first slot removes the raw iron, so the shop counter given next is what
        // /sell refuses.
        host.player("bob").getInventory().items.set(0, ItemStack.EMPTY);
        host.give("bob", "copainmods:shop_counter", 1);
        assertEquals(List.of("Cet objet ne peut pas être racheté."), host.run("bob", "/sell"));
    }

    @Test void reloadedPricesAndCapsApplyAndTheCatalogueIsExported() throws Exception {
        host.run("bob", "/limite");
        Path config = FMLPaths.CONFIGDIR.get().resolve("copainmods-sell.json");
        // The cap drops to 12 C$. At 2 C$ per raw iron, 7 items (14 C$) exceed the budget, and
        // /sell hand fits the quantity to 6 items for 12 C$.
        Files.writeString(config, Files.readString(config).replace("\"playerDailyCap\": 25000", "\"playerDailyCap\": 12"));
        assertEquals(List.of("Permission refusée : copainmods.commerce.admin"), host.run("bob", "/sell recharger"));
        assertEquals(List.of("Tarifs /sell rechargés. Les devis et le catalogue sont actualisés."), host.run("alice", "/sell recharger"));
        host.give("bob", "minecraft:raw_iron", 10);
        assertEquals(List.of("Budget disponible : 12 C$. Utilise /sell hand pour adapter la quantité."), host.run("bob", "/sell 7"));
        assertTrue(host.run("bob", "/sell hand").getFirst().startsWith("Vendre 6 objet(s), 1 pile(s) : +12 C$."));
        String export = host.run("alice", "/sell catalogue").getFirst();
        assertTrue(export.endsWith(" objets chargés exportés vers config/copainmods-sell-catalog.json. Ce rapport ne modifie pas les prix."), export);
        // The exported file lists raw iron among the loaded items.
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("copainmods-sell-catalog.json")).contains("\"minecraft:raw_iron\""));
    }

    @Test void serverCatalogueBuyAtTheShownPrice() {
        EconomyStorage.get().balances.put(host.player("bob").getStringUUID(), 1_000L);
        long price = ServerShop.catalog(host.server).stream().filter(o -> o.id().equals("minecraft:oak_log")).findFirst().orElseThrow().price();
        // A price one above the catalogue price is refused as a changed tariff; only the exact
        // shown price buys.
        assertEquals(List.of("Le tarif a changé. Rouvre /shop."), host.run("bob", "/copainmods:catalogue acheter minecraft:oak_log 2 " + (price + 1)));
        assertEquals(List.of("Achat confirmé : " + 2 * price + " C$. Récupère tes blocs dans /livraisons."),
                host.run("bob", "/copainmods:catalogue acheter minecraft:oak_log 2 " + price));
        assertEquals(1_000 - 2 * price, balance("bob"));
        // The bought logs are not handed over directly: a mailbox parcel holds the 2 logs, with
        // the server catalogue as its reason.
        var parcel = CommerceService.get(host.server).state().mailbox.values().iterator().next();
        assertEquals("Catalogue serveur", parcel.reason());
        assertEquals(2, parcel.count());
    }
}
