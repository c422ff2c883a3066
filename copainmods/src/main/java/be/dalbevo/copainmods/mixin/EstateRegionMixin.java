/*
 * Blocks changes to owner, tenant, sale price, rent and status on EstateMod regions that
 * CopainMods manages. It cancels each setter at its start, so the region keeps its old value.
 */
package be.dalbevo.copainmods.mixin;

import be.dalbevo.copainmods.estate.EstateService;

import com.example.estatemod.region.Region;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.example.estatemod.region.Region", remap = false)
public abstract class EstateRegionMixin {
    /**
     * A region is locked only while it is managed and the PROJECTING flag reads false, so
     * CopainMods' own writes made with that flag set still go through.
     */
    private boolean copainmods$locked() {
        return !EstateService.PROJECTING.get() && EstateService.managed(((Region)(Object)this).id());
    }

    @Inject(method = {"setOwner", "setTenant"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void copainmods$owner(UUID value, CallbackInfo ci) {
        if (copainmods$locked()) ci.cancel();
    }

    @Inject(method = {"setSalePrice", "setRentAmount"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void copainmods$price(double value, CallbackInfo ci) {
        if (copainmods$locked()) ci.cancel();
    }

    @Inject(method = "setStatus", at = @At("HEAD"), cancellable = true, remap = false)
    private void copainmods$status(Region.Status value, CallbackInfo ci) {
        if (copainmods$locked()) ci.cancel();
    }
}
