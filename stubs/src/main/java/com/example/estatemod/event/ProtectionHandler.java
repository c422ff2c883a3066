// Small working replacement of EstateMod's com.example.estatemod.event.ProtectionHandler (its methods are mixin targets): owners, and tenants as the flags allow, build and use blocks in a region.
package com.example.estatemod.event;

import com.example.estatemod.data.RegionData;
import com.example.estatemod.region.Region;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ProtectionHandler {
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Region region = regionAt(event.getEntity(), event.getLevel(), event.getPos());
        if (region != null && !canInteract(event.getEntity(), region)) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        Region region = event.getLevel() instanceof Level level ? regionAt(event.getPlayer(), level, event.getPos()) : null;
        if (region != null && !canBuild(event.getPlayer(), region)) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        Region region = event.getEntity() instanceof Player player && event.getLevel() instanceof Level level ? regionAt(player, level, event.getPos()) : null;
        if (region != null && !canBuild((Player) event.getEntity(), region)) event.setCanceled(true);
    }

    public boolean canBuild(Player player, Region region) {
        return player.hasPermissions(2) || player.getUUID().equals(region.owner())
                || region.flags().tenantCanBuild && player.getUUID().equals(region.tenant());
    }

    public boolean canInteract(Player player, Region region) {
        return player.hasPermissions(2) || player.getUUID().equals(region.owner())
                || region.flags().tenantCanInteract && player.getUUID().equals(region.tenant());
    }

    private static Region regionAt(Player player, Level level, BlockPos pos) {
        return level.isClientSide || !(player instanceof ServerPlayer p) ? null : RegionData.get(p.server).at(level.dimension(), pos);
    }
}
