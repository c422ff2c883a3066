/*
 * Plays the essentials commands on one server shared by tests run in @Order sequence. Each test
 * relies on what earlier ones left behind: bob's homes and position, alice's spawn and warps,
 * cooldowns still running. Delays are counted in ticks at 20 per second: 60 ticks cover bob's 3 s
 * warm-up, 600 his 30 s cooldown, 100 the 5 s gap between requests or message bursts. Immediate
 * replies come from host.run; messages that arrive later are read from the player's chat through
 * last(). The last test restarts the server with an edited config to check what persists.
 */
package be.dalbevo.copainmods.essentials;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;

import devhost.DevHost;
import devhost.PlayerVerbs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Essentials as alice (op: no warm-up, no cooldown) and bob (default nodes: 3 s warm-up, 30 s cooldown) play it, in order on one server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EssentialsTest {
    /**
     * Shared reply for any destination judged unsafe or obstructed.
     */
    static final String DANGER = "Destination dangereuse ou obstruée. Replacer le point sur un sol stable.";
    @TempDir static Path dir;
    static DevHost host;

    @BeforeAll static void start() {
        host = DevHost.start(dir);
        host.join("alice", true);
        host.join("bob", false);
    }

    @AfterAll static void stop() { host.stop(); }

    static List<String> as(String who, String command) { return host.run(who, command); }
    static ServerPlayer p(String who) { return host.player(who); }
    static String last(String who) { return p(who).chat.getLast().getString(); }
    static void at(String who, double x, double z) { host.tp(who, x, 64, z); }
    /**
     * Compares an exact position with y fixed at 64, the ground height every test teleports to.
     */
    static void assertAt(String who, double x, double z) { assertEquals(new Vec3(x, 64, z), p(who).position()); }
    /** Past bob's teleport cooldown (30 s). */
    static void rested() { host.tick(600); }
    /** A command the player may not run, in any form: nothing done. */
    static void refused(String who, String... commands) {
        // A refusal of any wording passes. The check only fails when a line reports success
        // ("Effectué") or a teleport, and the failing command is given as the assertion message.
        for (String c : commands) assertTrue(as(who, c).stream().noneMatch(l -> l.startsWith("Effectué") || l.startsWith("Téléportation")), c);
    }

    @Test @Order(1) void loginIsOnSolidGroundWhereTheDefaultSpawnLeads() {
        ServerLevel level = host.server.overworld();
        assertAt("bob", 0.5, 0.5);
        // The block under bob must have a sturdy top face, which is what "solid ground" means
        // here.
        assertTrue(level.getBlockState(p("bob").blockPosition().below()).isFaceSturdy(level, p("bob").blockPosition().below(), Direction.UP));
        at("bob", 5.5, 5.5);
        // From 5.5 5.5, /spawn waits 60 ticks (3 s) before moving bob back to 0.5 0.5.
        assertEquals(List.of("Téléportation dans 3 s. Ne bougez pas ; les dégâts l'annulent."), as("bob", "/spawn"));
        host.tick(60);
        assertAt("bob", 0.5, 0.5);
    }

    @Test @Order(2) void threeFormsTheReplyAliasAndTheNodes() {
        // The subcommand, the namespaced command and the short alias give the same reply. An empty
        // list prints just "Homes : ".
        for (String form : List.of("/copain essentials homes", "/copainmods:homes", "/homes")) assertEquals(List.of("Homes : "), as("bob", form));
        assertEquals(List.of("Aucun correspondant connecté."), as("bob", "/r salut"));
        List<String> bobs = as("bob", "/copain essentials");
        // The help lists 19 commands bob may use, each with its permission node. The time commands
        // only appear for alice.
        assertEquals(19, bobs.size());
        assertTrue(bobs.contains("/copain essentials tpa — copainmods.essentials.tpa"), bobs::toString);
        assertTrue(as("alice", "/copain essentials").contains("/copain essentials day — copainmods.essentials.time"));
        // Game mode commands are refused in every form, so bob stays in survival.
        refused("bob", "/copain essentials gmc", "/copainmods:gmc", "/gmc", "/copain essentials night", "/rain");
        assertEquals(GameType.SURVIVAL, p("bob").gameMode.getGameModeForPlayer());
    }

    @Test @Order(3) void shortAliasOnlyWhenTheNameIsFree() {
        CommandDispatcher<CommandSourceStack> d = new CommandDispatcher<>();
        // The vanilla-style tp and r are registered first. Registering the essentials commands
        // must leave them untouched: no children are added.
        d.register(Commands.literal("tp").executes(c -> 1));
        d.register(Commands.literal("r").executes(c -> 1));
        EssentialsCommands.register(new RegisterCommandsEvent(d));
        assertTrue(d.getRoot().getChild("tp").getChildren().isEmpty());
        assertTrue(d.getRoot().getChild("r").getChildren().isEmpty());
        // The clash is avoided by the namespaced copainmods:tp. msg, free in this dispatcher,
        // still gets its short alias.
        assertNotNull(d.getRoot().getChild("copainmods:tp").getChild("arguments"));
        assertNotNull(d.getRoot().getChild("msg").getChild("arguments"));
    }

    @Test @Order(4) void homesWithWarmUpCooldownAndBack() {
        rested();
        // Names are stored lowercased: "Base" is listed as "base" and "/home BASE" finds it.
        assertEquals(List.of("Effectué : sethome"), as("bob", "/sethome Base"));
        at("bob", 4.5, 4.5);
        as("bob", "/sethome b");
        at("bob", 8.5, 8.5);
        as("bob", "/sethome c");
        // Three homes is bob's limit. The fourth is refused, as is a name with a character outside
        // the allowed set.
        assertEquals(List.of("Limite de homes : 3"), as("bob", "/sethome d"));
        assertEquals(List.of("Nom : 1 à 32 lettres, chiffres, _ ou -."), as("bob", "/sethome no!"));
        assertEquals(List.of("Homes : base, b, c"), as("bob", "/homes"));
        as("bob", "/home BASE");
        // After 59 ticks bob is still at 8.5 8.5; the 60th tick completes the 3 s warm-up.
        host.tick(59);
        assertAt("bob", 8.5, 8.5);
        host.tick(1);
        assertAt("bob", 0.5, 0.5);
        assertEquals("Téléportation effectuée.", last("bob"));
        // The finished teleport starts the 30 s cooldown, so the next one is refused until
        // rested().
        assertEquals(List.of("Téléportation en recharge."), as("bob", "/home b"));
        rested();
        as("bob", "/back");
        host.tick(60);
        // /back returns bob to 8.5 8.5, where he stood before /home.
        assertAt("bob", 8.5, 8.5);
        assertEquals(List.of("Effectué : delhome"), as("bob", "/delhome c"));
        assertEquals(List.of("Home introuvable."), as("bob", "/home c"));
        for (int i = 0; i < 4; i++) assertEquals(List.of("Effectué : sethome"), as("alice", "/sethome h" + i)); // essentials.homes.unlimited
    }

    @Test @Order(5) void movingOrTakingDamageCancelsTheWarmUp() {
        rested();
        as("bob", "/home base");
        // A one-block step followed by a single tick is enough to cancel the warm-up.
        at("bob", 9.5, 8.5);
        host.tick(1);
        assertEquals("Téléportation annulée : déplacement ou changement d'état.", last("bob"));
        as("bob", "/home base");
        assertEquals("(damage) health 19.0", PlayerVerbs.hurt(p("bob"), 1, false));
        assertEquals("Téléportation annulée : dégâts reçus.", last("bob"));
        host.tick(60);
        // Neither cancelled attempt moves bob, so he stays where at() put him.
        assertAt("bob", 9.5, 8.5);
    }

    @Test @Order(6) void destinationsAreCheckedBeforeAndAfterTheWarmUp() {
        // alice, an op, has no warm-up, so each check answers at once. y 400 is out of bounds; 100
        // is in the air and 63 is inside the ground, both given DANGER.
        assertEquals(List.of("Destination hors limites."), as("alice", "/tppos 5 400 5"));
        assertEquals(List.of(DANGER), as("alice", "/tppos 5 100 5"));
        assertEquals(List.of(DANGER), as("alice", "/tppos 5 63 5"));
        host.setBlock("minecraft:magma_block", 7, 63, 7);
        // A magma block under the feet also gives DANGER. A wither rose at the destination gets
        // its own message.
        assertEquals(List.of(DANGER), as("alice", "/tppos 7 64 7"));
        host.setBlock("minecraft:wither_rose", 9, 64, 9);
        assertEquals(List.of("Bloc dangereux à destination."), as("alice", "/tppos 9 64 9"));
        // No rested() is needed here, because the two warm-ups cancelled in the previous test
        // started no cooldown. The bush placed during the warm-up is found by the second check
        // when the warm-up ends, and bob stays at 9.5 8.5.
        as("bob", "/home b");
        host.setBlock("minecraft:sweet_berry_bush", 4, 64, 4);
        host.tick(60);
        assertEquals("Bloc dangereux à destination.", last("bob"));
        assertAt("bob", 9.5, 8.5);
        // Clears the bush so 4 64 4 is usable by later tests.
        host.setBlock("minecraft:air", 4, 64, 4);
    }

    @Test @Order(7) void spawnAndWarps() {
        at("alice", 20.5, 20.5);
        // /setspawn records alice's position, so bob's /spawn now lands at 20.5 20.5.
        assertEquals(List.of("Effectué : setspawn"), as("alice", "/setspawn"));
        rested();
        as("bob", "/spawn");
        host.tick(60);
        assertAt("bob", 20.5, 20.5);
        at("alice", 30.5, 30.5);
        // Warp names are lowercased too: "Shop" is listed as "shop" and "/warp SHOP" finds it.
        assertEquals(List.of("Effectué : setwarp"), as("alice", "/setwarp Shop"));
        assertEquals(List.of("Warps : shop"), as("bob", "/warps"));
        rested();
        as("bob", "/warp SHOP");
        host.tick(60);
        assertAt("bob", 30.5, 30.5);
        refused("bob", "/setwarp x", "/delwarp shop", "/setspawn");
        assertEquals(List.of("Effectué : delwarp"), as("alice", "/delwarp shop"));
        assertEquals(List.of("Warp introuvable."), as("bob", "/warp shop"));
    }

    @Test @Order(8) void teleportRequests() {
        rested();
        at("alice", 40.5, 40.5);
        assertEquals(List.of("Effectué : tpa"), as("bob", "/tpa alice"));
        assertEquals("bob souhaite venir à vous. /copain essentials tpaccept bob ou /copain essentials tpdeny bob", last("alice"));
        // A second request while one is pending is refused with a pointer to tpacancel.
        assertEquals(List.of("Annuler la demande précédente avec /copain essentials tpacancel."), as("bob", "/tpa alice"));
        assertEquals(List.of("Demande acceptée."), as("alice", "/tpaccept"));
        host.tick(60);
        assertAt("bob", 40.5, 40.5);
        // The request was sent 60 ticks earlier. Another 40 make up the 100 ticks (5 s) required
        // between requests.
        assertEquals(List.of("Attendre 5 secondes entre les demandes."), as("bob", "/tpahere alice"));
        host.tick(40);
        as("bob", "/tpahere alice");
        assertEquals("bob souhaite vous faire venir à lui. /copain essentials tpaccept bob ou /copain essentials tpdeny bob", last("alice"));
        as("alice", "/tpdeny bob");
        assertEquals("Demande refusée.", last("bob"));
        assertEquals(List.of("Demandes refusées"), as("alice", "/tptoggle"));
        // Waits out the 5 s gap since the /tpahere above so that only the toggle explains the
        // refusal.
        host.tick(100);
        assertEquals(List.of("Ce joueur refuse les demandes."), as("bob", "/tpa alice"));
        assertEquals(List.of("Demandes autorisées"), as("alice", "/tptoggle"));
        as("bob", "/tpa alice");
        // A pending request expires after 1200 ticks (60 s). After it, and after tpacancel, alice
        // has 0 active requests.
        host.tick(1200);
        assertEquals("Demande de téléportation expirée.", last("bob"));
        assertEquals(List.of("Précisez le joueur : 0 demande(s) active(s)."), as("alice", "/tpaccept"));
        as("bob", "/tpa alice");
        assertEquals(List.of("Effectué : tpacancel"), as("bob", "/tpacancel"));
        assertEquals(List.of("Précisez le joueur : 0 demande(s) active(s)."), as("alice", "/tpaccept"));
        host.tick(100);
        at("bob", 50.5, 50.5);
        as("bob", "/tpahere alice");
        // alice, an op, is moved at once with no warm-up. She gets the teleport line before the
        // acceptance line.
        assertEquals(List.of("Téléportation effectuée.", "Demande acceptée."), as("alice", "/tpaccept bob"));
        assertAt("alice", 50.5, 50.5);
    }

    @Test @Order(9) void backReturnsToWhereThePlayerDied() {
        at("bob", 60.5, 60.5);
        // A hit of 40 kills bob. He respawns at 0.5 0.5, not at the /setspawn point from test 7.
        assertTrue(PlayerVerbs.hurt(p("bob"), 40, false).startsWith("(damage) died; respawned"));
        assertAt("bob", 0.5, 0.5);
        rested();
        as("bob", "/back");
        host.tick(60);
        // /back after death returns to the death spot, 60.5 60.5.
        assertAt("bob", 60.5, 60.5);
    }

    @Test @Order(10) void adminTeleportsAndGameModes() {
        at("bob", 12.5, 12.5);
        // Admin teleports are immediate for alice. The same forms are refused to bob.
        assertEquals(List.of("Téléportation effectuée."), as("alice", "/copainmods:tp bob"));
        assertAt("alice", 12.5, 12.5);
        at("alice", 14.5, 14.5);
        as("alice", "/tphere bob");
        assertAt("bob", 14.5, 14.5);
        as("alice", "/tppos 16.5 64 16.5");
        assertAt("alice", 16.5, 16.5);
        refused("bob", "/copainmods:tp alice", "/tphere alice", "/tppos 1 64 1", "/gms alice");
        assertEquals(List.of("Mode de jeu : creative", "Effectué : gmc"), as("alice", "/gmc"));
        as("alice", "/gma bob");
        assertEquals(GameType.ADVENTURE, p("bob").gameMode.getGameModeForPlayer());
        as("alice", "/gmsp bob");
        assertEquals(GameType.SPECTATOR, p("bob").gameMode.getGameModeForPlayer());
        as("alice", "/gms bob");
        // /gms with no target changes alice's own mode; with a target it changes bob's.
        as("alice", "/gms");
        assertEquals(GameType.SURVIVAL, p("bob").gameMode.getGameModeForPlayer());
        assertEquals(GameType.SURVIVAL, p("alice").gameMode.getGameModeForPlayer());
    }

    @Test @Order(11) void flyAndGodLastWhileTheGranterMayGrantThem() {
        as("alice", "/fly bob");
        // Granting flight both sets mayfly and stores the copainmods_fly flag in bob's persistent
        // data.
        assertTrue(p("bob").getAbilities().mayfly && p("bob").getPersistentData().getBoolean("copainmods_fly"));
        refused("bob", "/speed 2");
        as("alice", "/fly");
        assertEquals(List.of("Effectué : speed"), as("alice", "/speed 2"));
        // Speed 2 gives a flying speed of 0.1, twice the 0.05 restored after the deop below. 9 is
        // outside the 0.1 to 5 range.
        assertEquals(0.1F, p("alice").getAbilities().getFlyingSpeed(), 1e-6);
        assertEquals(List.of("Vitesse de vol : 0.1 à 5 (1 = normale)."), as("alice", "/speed 9"));
        assertEquals(List.of(), as("alice", "/god bob"));
        assertEquals("God activé pour cette session.", last("bob"));
        // With god on, a hit is cancelled unless the last argument to hurt is true.
        assertEquals("(damage) cancelled", PlayerVerbs.hurt(p("bob"), 5, false));
        assertTrue(PlayerVerbs.hurt(p("bob"), 1, true).startsWith("(damage) health"));
        // After alice loses op, 20 ticks are enough to strip her flight and speed, and bob's
        // flight, stored flag and god.
        p("alice").permissionLevel = 0; // deopped
        host.tick(20);
        assertFalse(p("bob").getAbilities().mayfly || p("alice").getAbilities().mayfly || p("bob").getPersistentData().contains("copainmods_fly"));
        assertEquals(0.05F, p("alice").getAbilities().getFlyingSpeed(), 1e-6);
        assertTrue(PlayerVerbs.hurt(p("bob"), 1, false).startsWith("(damage) health"));
        p("alice").permissionLevel = 4;
        as("alice", "/fly bob");
        as("alice", "/god bob");
        // Granter leaving also revokes the flight and god she gave bob.
        host.leave("alice");
        assertFalse(p("bob").getAbilities().mayfly);
        assertEquals("Vol désactivé.", last("bob"));
        assertTrue(PlayerVerbs.hurt(p("bob"), 1, false).startsWith("(damage) health"));
        host.join("alice", true);
        as("alice", "/gmc");
        // In creative, the game mode already grants flight, so /fly is refused. /gms restores
        // survival for the tests that follow.
        assertEquals(List.of("Vol déjà géré par le mode de jeu ou un autre mod."), as("alice", "/fly"));
        as("alice", "/gms");
    }

    @Test @Order(12) void healFeedRepair() {
        ServerPlayer bob = p("bob");
        bob.setHealth(4);
        bob.setRemainingFireTicks(100);
        bob.getFoodData().setFoodLevel(2);
        refused("bob", "/heal", "/feed");
        assertEquals(List.of("Effectué : heal"), as("alice", "/heal bob"));
        assertEquals(List.of("Effectué : feed"), as("alice", "/feed bob"));
        // Heal restores health to 20 and clears fire; feed sets food and saturation to 20.
        assertEquals(List.of(20F, 0, 20, 20F), List.of(bob.getHealth(), bob.getRemainingFireTicks(), bob.getFoodData().getFoodLevel(), bob.getFoodData().getSaturationLevel()));
        var inventory = p("alice").getInventory();
        // A plain item with durability 250 and 90 damage is repaired to 0. An empty main hand is
        // refused.
        ItemStack pick = new ItemStack(new Item(new Item.Properties().durability(250)));
        pick.setDamageValue(90);
        inventory.items.set(inventory.selected, pick);
        assertEquals(List.of("Effectué : repair"), as("alice", "/repair"));
        assertEquals(0, pick.getDamageValue());
        inventory.items.set(inventory.selected, ItemStack.EMPTY);
        assertEquals(List.of("Tenir un objet réparable en main principale."), as("alice", "/repair"));
    }

    @Test @Order(13) void timeAndWeather() {
        ServerLevel level = host.server.overworld();
        as("alice", "/night");
        // /night sets day time to 13000 and /day to 1000.
        assertEquals(13000, level.getDayTime());
        as("alice", "/day");
        assertEquals(1000, level.getDayTime());
        as("alice", "/thunder");
        assertTrue(level.isRaining() && level.isThundering());
        as("alice", "/sun");
        assertFalse(level.isRaining());
        as("alice", "/rain");
        assertTrue(level.isRaining() && !level.isThundering());
        refused("bob", "/night", "/sun");
        // bob's refused /night leaves the time at 1000.
        assertEquals(1000, level.getDayTime());
    }

    @Test @Order(14) void broadcastAndPrivateMessagesWithTheirLimits() {
        // The sender gets the announcement plus the success line, and bob gets the announcement.
        assertEquals(List.of("[Annonce de alice] Bonjour à tous", "Effectué : broadcast"), as("alice", "/broadcast Bonjour à tous"));
        assertEquals("[Annonce de alice] Bonjour à tous", last("bob"));
        // Text with a section-sign formatting code is rejected under the same message as overlong
        // text, even though it is short.
        assertEquals(List.of("Annonce invalide (256 caractères maximum)."), as("alice", "/broadcast §cRouge"));
        refused("bob", "/broadcast x");
        assertEquals(List.of("[MP à alice] salut"), as("bob", "/msg alice salut"));
        assertEquals("[MP de bob] salut", last("alice"));
        assertEquals(List.of("[MP à bob] ça va ?"), as("alice", "/r ça va ?"));
        assertEquals("[MP de alice] ça va ?", last("bob"));
        // 257 characters is one over the limit. A message refused for length does not count toward
        // the rate limit.
        assertEquals(List.of("Message invalide (256 caractères maximum)."), as("bob", "/copainmods:reply " + "x".repeat(257)));
        for (int i = 2; i <= 5; i++) assertEquals(List.of("[MP à alice] " + i), as("bob", "/copain essentials reply " + i));
        // salut plus messages 2 to 5 make five within 5 s, so the sixth is refused. After 100
        // ticks it goes through.
        assertEquals(List.of("Messages trop rapides : 5 messages par 5 secondes."), as("bob", "/msg alice 6"));
        host.tick(100);
        assertEquals(List.of("[MP à alice] 6"), as("bob", "/msg alice 6"));
        // /ignore toggles. While bob is ignored, messages are blocked in both directions,
        // including alice's replies.
        assertEquals(List.of("bob : ignoré"), as("alice", "/ignore bob"));
        assertEquals(List.of("Messages bloqués."), as("bob", "/msg alice hé"));
        assertEquals(List.of("Messages bloqués."), as("alice", "/r hé"));
        assertEquals(List.of("bob : autorisé"), as("alice", "/ignore bob"));
    }

    @Test @Order(15) void craftAndEnderChestMenus() {
        ServerPlayer bob = p("bob");
        as("bob", "/craft");
        assertInstanceOf(CraftingMenu.class, bob.containerMenu);
        assertEquals("Établi", bob.menuTitle.getString());
        as("bob", "/enderchest");
        // The chest menu is backed by bob's own ender chest inventory, not by a copy.
        assertSame(bob.getEnderChestInventory(), assertInstanceOf(ChestMenu.class, bob.containerMenu).getContainer());
        assertEquals("Coffre de l'End", bob.menuTitle.getString());
    }

    @Test @Order(16) void dataSurvivesARestartAndShortAliasesFollowTheConfig() throws IOException {
        at("alice", 70.5, 70.5);
        // Ignoring bob here turns it back on after test 14 cleared it. Stopping the server must
        // write copainmods_essentials.dat.
        as("alice", "/setwarp keep");
        as("alice", "/tptoggle");
        as("alice", "/ignore bob");
        host.stop();
        assertTrue(Files.exists(dir.resolve("world/data/copainmods_essentials.dat")));
        Path config = dir.resolve("world/serverconfig/copainmods-server.toml");
        // Turns short aliases off before the restart, so only namespaced and subcommand forms are
        // registered afterwards.
        Files.writeString(config, Files.readString(config).replace("shortAliases = true", "shortAliases = false"));
        host = DevHost.start(dir);
        host.join("alice", true);
        host.join("bob", false);
        // Home c was deleted in test 4, leaving base and b.
        assertEquals(List.of("Homes : base, b"), as("bob", "/copainmods:homes"));
        assertEquals(List.of("Warps : keep"), as("bob", "/copain essentials warps"));
        assertEquals(List.of("Ce joueur refuse les demandes."), as("bob", "/copainmods:tpa alice"));
        assertEquals(List.of("Messages bloqués."), as("bob", "/copainmods:msg alice hé"));
        // The saved back point is 12.5 64 12.5, where /tphere took bob from in test 10, with yaw
        // and pitch 0.
        assertEquals(new EssentialsData.Place("minecraft:overworld", 12.5, 64, 12.5, 0, 0), EssentialsService.get(host.server).data.back.get(p("bob").getUUID()));
        // With short aliases off, /homes no longer reaches the homes command.
        assertFalse(as("bob", "/homes").getFirst().startsWith("Homes"));
        as("bob", "/copainmods:spawn");
        host.tick(60);
        // The spawn set in test 7 survives the restart.
        assertAt("bob", 20.5, 20.5);
    }
}
