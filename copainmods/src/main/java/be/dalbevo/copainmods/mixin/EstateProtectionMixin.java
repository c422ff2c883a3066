/*
 * Hooks EstateMod's protection handler, when that class is present, so CopainMods can override its
 * decisions. On the server, right-clicks on the property board block skip the handler entirely.
 * Build and interact checks on regions that CopainMods tracks are answered from CopainMods' estate
 * state instead of EstateMod's rules.
 */
package be.dalbevo.copainmods.mixin;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceBlocks;
import be.dalbevo.copainmods.estate.EstateService;
import be.dalbevo.copainmods.estate.EstateState;

import com.example.estatemod.region.Region;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.example.estatemod.event.ProtectionHandler", remap = false)
public abstract class EstateProtectionMixin {
    @Inject(method = "onRightClickBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void copainmods$publicBoard(PlayerInteractEvent.RightClickBlock event, CallbackInfo callback) {
        // Only server-side events are filtered, so on the client the handler runs as usual.
        if (!event.getLevel().isClientSide
                && event.getLevel().getBlockState(event.getPos()).is(CommerceBlocks.PROPERTY_BOARD.get())) {
            callback.cancel();
        }
    }

    @Inject(method = {"canBuild", "canInteract"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void copainmods$managed(Player player, Region region, CallbackInfoReturnable<Boolean> result) {
        if (!(player instanceof ServerPlayer p) || !CopainMods.ready(p.server)) return;
        EstateState state = EstateService.state(p.server);
        // Scans every tracked property for one whose id equals the region id's string form; with
        // no match, EstateMod's own check runs.
        EstateState.Property property = state.properties.values().stream()
                .filter(r -> r.id().equals(region.id().toString())).findFirst().orElse(null);
        // Permission level 3 or higher always grants access; otherwise the property decides from
        // the player's UUID string and the current time in milliseconds.
        if (property != null) result.setReturnValue(p.hasPermissions(3)
                || property.allowed(p.getStringUUID(), System.currentTimeMillis()));
    }
}
