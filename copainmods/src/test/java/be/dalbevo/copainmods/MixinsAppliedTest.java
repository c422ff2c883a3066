/*
 * Checks that the mixins are really applied at runtime. Each target class must carry a MixinMerged
 * method from the expected mixin. The tests then exercise the resulting behaviour: a fixed window
 * title, extra command nodes registered alongside the whitelist command, and economy storage
 * loading and saving through the commerce journal. The storage test expects a failure on an
 * unreadable journal, a successful load with no journal, and a failed save with a bare "{}"
 * journal.
 */
package be.dalbevo.copainmods;

import static org.junit.jupiter.api.Assertions.*;

import be.dalbevo.copainmods.commerce.AtomicBundle;

import com.example.estatemod.event.ProtectionHandler;
import com.example.estatemod.region.Region;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.WhitelistCommand;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** Not in be.dalbevo.copainmods.mixin: Mixin reserves the mixin package for mixins. The tests run with the dev host's agent (-javaagent: the stubs jar): copainmods.mixins.json is applied by the real Mixin runtime. */
class MixinsAppliedTest {
    @TempDir Path dir;

    @Test void everyMixinIsMergedIntoItsTarget() {
        // Each target class is paired with the simple name of the mixin expected to merge into it.
        Map<Class<?>, String> targets = Map.of(Window.class, "WindowBrandingMixin", WhitelistCommand.class, "WhitelistCommandMixin",
                ServerLoginPacketListenerImpl.class, "ServerLoginWhitelistMixin", ProtectionHandler.class, "EstateProtectionMixin",
                Region.class, "EstateRegionMixin", EconomyStorage.class, "EvoStorageMixin");
        // Mixin marks each merged method with MixinMerged, naming its mixin class. One such method
        // per target is enough to pass.
        targets.forEach((target, mixin) -> assertTrue(Arrays.stream(target.getDeclaredMethods())
                .map(m -> m.getAnnotation(MixinMerged.class))
                .anyMatch(merged -> merged != null && merged.mixin().equals("be.dalbevo.copainmods.mixin." + mixin)), mixin));
    }

    @Test void windowTitleIsBranded() {
        Window window = new Window(854, 480);
        // Whatever title is set, getTitle must return the fixed branded string.
        window.setTitle("Minecraft* 1.21.1");
        assertEquals("Les Coupaings — ATM10", window.getTitle());
    }

    @Test void vanillaWhitelistRegistrationGivesCopainModsCommands() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Only the vanilla register call runs. The extra site child and the copain whitelist node
        // must come from the mixin.
        WhitelistCommand.register(dispatcher);
        assertNotNull(dispatcher.getRoot().getChild("whitelist").getChild("site"));
        assertNotNull(dispatcher.getRoot().getChild("copain").getChild("whitelist"));
    }

    @Test void evoEconomyLoadAndSaveGoThroughCommercePersistence() throws IOException {
        MinecraftServer server = new MinecraftServer(dir, List.of(), true);
        // The journal path is derived from the world root; its folder is created because the
        // temporary folder starts empty.
        Path journal = AtomicBundle.journal(server.getWorldPath(LevelResource.ROOT));
        Files.createDirectories(journal.getParent());
        // An unreadable journal must make the load refuse to start with an IllegalStateException.
        Files.writeString(journal, "pas un journal");
        assertEquals("Reprise économique impossible; démarrage refusé",
                assertThrows(IllegalStateException.class, () -> EconomyStorage.load(server)).getMessage());
        // With no journal present, the load must succeed.
        Files.delete(journal);
        EconomyStorage.load(server);
        // With a bare "{}" journal present, the save must throw an UncheckedIOException reporting
        // an unconfirmed save.
        Files.writeString(journal, "{}");
        assertEquals("Sauvegarde EvoEconomy non confirmée",
                assertThrows(UncheckedIOException.class, () -> EconomyStorage.get().save()).getMessage());
    }
}
