/*
 * Replaces the vanilla whitelist command: registration is redirected to WhitelistCommands and the
 * vanilla registration is cancelled, so the dispatcher never receives the vanilla version of the
 * command.
 */
package be.dalbevo.copainmods.mixin;

import be.dalbevo.copainmods.whitelist.WhitelistCommands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.WhitelistCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WhitelistCommand.class)
public abstract class WhitelistCommandMixin {
    @Inject(method = "register", at = @At("HEAD"), cancellable = true)
    private static void copainmods$register(CommandDispatcher<CommandSourceStack> dispatcher, CallbackInfo callback) {
        WhitelistCommands.register(dispatcher);
        callback.cancel();
    }
}
