/*
 * Provides the block for power equipment. Each placed block carries a PowerDevice block entity and
 * an ACTIVE state flag that starts true. On the server, a player who places it becomes the
 * device's owner. Right-clicking opens the device menu for players the device lets view it, and
 * shows a private-equipment message to anyone else. When the block is replaced by a different
 * block, the device id is forgotten in the PowerLines registry and PowerChunks is told to rebuild
 * its plan.
 */
package be.dalbevo.copainmods.power;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Block of every CopainPower equipment; its block entity is a PowerDevice. */
public class PowerBlock extends Block implements EntityBlock {
    /**
     * Because createBlockStateDefinition adds this property, it is part of every state of this
     * block and of its subclasses.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public final PowerKind kind;

    public PowerBlock(PowerKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // The super constructor has already built the state definition with ACTIVE, so the default
        // can set it here.
        registerDefaultState(defaultBlockState().setValue(ACTIVE, true));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(ACTIVE); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new PowerDevice(pos, state); }

    // The placer becomes the owner: only way an equipment joins a network.
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs on the server only. A non-player placer, or a missing block entity, leaves the
        // device without an owner.
        if (!level.isClientSide && placer instanceof Player player && level.getBlockEntity(pos) instanceof PowerDevice d) d.assign(player.getUUID());
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof PowerDevice d) {
            // The position is written into the open-menu buffer so the client menu can find the
            // same block entity.
            if (d.canView(sp)) sp.openMenu(d, buf -> buf.writeBlockPos(pos));
            else sp.displayClientMessage(Component.literal("Équipement électrique privé : propriétaire ou client requis."), true);
        }
        // This returns success even when the block entity is not a PowerDevice, so the click is
        // still consumed.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    // Removal (not unloading) drops the endpoint; the block entity re-records it when removed, so forget comes after.
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // The device must be read before super.onRemove, which clears the block entity. A state
        // change within the same block, such as toggling ACTIVE, keeps state.is(next.getBlock())
        // true and is not treated as a removal.
        PowerDevice removed = !state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof PowerDevice d ? d : null;
        super.onRemove(state, level, pos, next, moved);
        if (removed != null && level instanceof ServerLevel server) {
            PowerLines.get(server.getServer()).forget(removed.deviceId());
            // A removed endpoint can change which chunks must stay loaded, so the plan is marked
            // dirty.
            PowerChunks.changed(server.getServer());
        }
    }
}
