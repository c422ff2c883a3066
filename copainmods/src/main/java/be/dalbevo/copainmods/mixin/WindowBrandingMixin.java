/*
 * Forces the client window title to a fixed branding string, ignoring whatever title the game
 * passes to setTitle.
 */
package be.dalbevo.copainmods.mixin;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Window.class)
public abstract class WindowBrandingMixin {
    @ModifyVariable(method = "setTitle", at = @At("HEAD"), argsOnly = true)
    private String copainmods$title(String original) {
        return "Les Coupaings — ATM10";
    }
}
