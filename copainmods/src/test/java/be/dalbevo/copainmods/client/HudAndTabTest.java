/*
 * Checks the client HUD and TAB list against a dev host. The server pushes HUD layers after a
 * hundred ticks, /hud toggles them, and leaving clears the client's HUD state. Once the server's
 * data arrives, the TAB list pages with the mouse wheel, and the editor screen writes its config
 * file under the test directory. The last test reads bundled textures and the en_us language file
 * to check image sizes and key names. ScoreboardConfig is a shared instance, so the TAB test
 * restores what it changes in a finally block.
 */
package be.dalbevo.copainmods.client;

import static be.dalbevo.copainmods.client.HubScreenTest.shown;
import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.client.scoreboard.ScoreboardClientData;
import be.dalbevo.copainmods.client.scoreboard.ScoreboardConfig;
import be.dalbevo.copainmods.commerce.CommercePersistence;

import com.google.gson.JsonObject;

import devhost.ClientVerbs;
import devhost.DevHost;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD layer fed by the server, the TAB list that replaces the vanilla one, the HUD editor and the client's resources. */
class HudAndTabTest {
    @TempDir Path dir;
    DevHost host;

    @AfterEach void stop() { host.stop(); }

    /**
     * Returns the first line of the HUD dump: "layers: " followed by the layer texts joined by
     * bars, or "layers: " alone when the HUD is hidden.
     */
    static String layers() { return ClientVerbs.hud(null).getFirst(); }
    /**
     * A non-null scroll applies one wheel step first. The first output line then says whether the
     * list or the hotbar took it.
     */
    String tab(Double scroll) { return String.join("\n", ClientVerbs.tab(host, scroll, null)); }

    @Test void hudIsFedEveryHundredTicksHiddenByHudAndClearedOnDisconnect() {
        host = DevHost.start(dir);
        host.join("alice", false);
        // After a hundred ticks the first push has arrived. The line pairs each label with its
        // value, shows the balance as unavailable in this setup and counts one player online.
        host.tick(100);
        assertEquals("layers: alice | Rôle | Citoyen | Argent | Indisponible | Métier | 6 métiers actifs | Niveau | 1 (0/60) | En ligne | 1 | /menu • /hud",
                layers());
        // /hud answers with a message and hides the layers. The second call shows them again.
        assertEquals("Affichage du HUD modifié.", host.run("alice", "/hud").getFirst());
        assertEquals("layers: ", layers());
        host.run("alice", "/hud");
        assertTrue(layers().startsWith("layers: alice"));
        // After leaving, one tick is enough for the client's current HUD and the scoreboard roster
        // to be empty.
        host.leave("alice");
        host.tick(1);
        assertNull(CoupaingsHud.current);
        assertTrue(ScoreboardClientData.roster.isEmpty());
    }

    @Test void tabListPagesWithTheWheelAndTheEditorSavesItsFile() throws IOException {
        host = DevHost.start(dir);
        // Seven players online at five rows in a single column need ceil(7/5) = 2 pages.
        for (int i = 1; i <= 6; i++) host.join("joueur" + i, false);
        host.join("alice", false);
        // Before the server's first HUD push the vanilla list is shown, and the wheel still scrolls the hotbar.
        String vanilla = tab(-1.0);
        assertTrue(vanilla.startsWith("wheel -1.0: scrolls the hotbar\nlayers: ") && vanilla.contains("joueur6") && !vanilla.contains("SERVEUR"), vanilla);
        host.tick(100);
        ScoreboardConfig config = ScoreboardConfig.get();
        // The saved values are put back in finally, so later tests see the config as it was before
        // this one.
        int rows = config.tabRows, columns = config.tabColumns;
        float scale = config.scale;
        config.tabRows = 5;
        config.tabColumns = 1;
        try {
            assertTrue(tab(null).contains("SERVEUR SURVIE | 1.21.1 · ATM10 | 7 en ligne"), tab(null));
            assertTrue(tab(null).contains("Page 1/2 · TAB + molette"));
            // Wheel down (−1.0) goes to the next page and is consumed by the list. Wheel up (1.0)
            // goes back to page 1.
            String next = tab(-1.0);
            assertTrue(next.startsWith("wheel -1.0: taken by the tab list") && next.contains("Page 2/2"), next);
            assertTrue(tab(1.0).contains("Page 1/2"));
            host.run("alice", "/hudedit");
            assertTrue(shown().startsWith("ScoreboardEditorScreen"), shown());
            ClientVerbs.esc(host);
            // The editor saves its file on each click, so the JSON can be read right after the
            // size and TAB buttons.
            host.run("alice", "/hud editer");
            ClientVerbs.click(host, "Taille +");
            ClientVerbs.click(host, "TAB : personnalisé");
            JsonObject saved = CommercePersistence.JSON.fromJson(Files.readString(dir.resolve("config/copainmods-hud.json")), JsonObject.class);
            // Size up adds 0.05 capped at 1.5: 1.0 becomes 1.05, and 1.48 becomes 1.5.
            assertEquals(Math.min(1.5f, scale + 0.05f), saved.get("scale").getAsFloat(), 1e-4);
            assertFalse(saved.get("tabEnabled").getAsBoolean());
            assertTrue(shown().contains("button \"TAB : vanilla\""), shown());
            ClientVerbs.esc(host);
            // With the custom list off, TAB shows the vanilla list of player names again.
            assertFalse(tab(null).contains("SERVEUR SURVIE"));
            assertTrue(tab(null).contains("joueur6"));
        } finally {
            config.tabRows = rows;
            config.tabColumns = columns;
            config.scale = scale;
            config.tabEnabled = true;
        }
    }

    @Test void placeholderTexturesAtTheirSizesAndKeyNamesInTheLang() throws IOException {
        host = DevHost.start(dir);
        // Maps each texture name to its expected height. Those at 32 are square and the rest are
        // 320 wide.
        for (var texture : Map.of("header", 144, "footer", 80, "section", 100, "role", 32, "money", 32, "job", 32, "level", 32,
                "online", 32, "gem", 32).entrySet()) {
            try (InputStream in = getClass().getResourceAsStream("/assets/copainmods/textures/gui/society/" + texture.getKey() + ".png")) {
                BufferedImage image = ImageIO.read(in);
                assertEquals(texture.getValue() == 32 ? 32 : 320, image.getWidth(), texture.getKey());
                assertEquals((int) texture.getValue(), image.getHeight(), texture.getKey());
            }
        }
        JsonObject lang;
        try (InputStream in = getClass().getResourceAsStream("/assets/copainmods/lang/en_us.json")) {
            lang = CommercePersistence.JSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        int keys = 0;
        // Counts the key mappings whose name has the mod's prefix. Exactly one is expected, and
        // both its name and its category must be keys in the lang file.
        for (KeyMapping key : Minecraft.getInstance().options.keyMappings) if (key.getName().startsWith("key.copainmods")) {
            keys++;
            assertTrue(lang.has(key.getName()) && lang.has(key.getCategory()), key.getName());
        }
        assertEquals(1, keys);
    }
}
