/*
 * Takes over EvoEconomy's storage persistence: commerce data is recovered before every storage
 * load, and every save is handed to CommercePersistence with the storage object and its file path.
 */
package be.dalbevo.copainmods.mixin;

import be.dalbevo.copainmods.commerce.CommercePersistence;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "fr.evocraft.evoeconomy.data.EconomyStorage", remap = false)
public abstract class EvoStorageMixin {
    @Shadow private transient Path file;

    @Inject(method = "load", at = @At("HEAD"))
    private static void copainmods$recover(MinecraftServer server, CallbackInfo ci) {
        CommercePersistence.recover(server);
    }

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void copainmods$save(CallbackInfo ci) {
        CommercePersistence.save(this, file);
        // Cancelling after the delegate returns means EvoEconomy's own save body never runs.
        ci.cancel();
    }
}
