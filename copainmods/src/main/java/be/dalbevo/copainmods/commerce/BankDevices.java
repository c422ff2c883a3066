/*
 * Gives the bank devices their server-side behaviour. Placement is routed to BankingService and
 * use to CommerceNetwork or BankingService.doorAccess. A refusal thrown as
 * IllegalArgumentException reaches the player through CommerceBlocks.attempt. Device reuses
 * FacingMachineBlock for facing and outline, keyed by its type string, while VaultDoor reuses the
 * vanilla door with its own open rule. CommerceBlocks reads TYPES to register one block and block
 * item per entry, so a type added to that list is also registered.
 */
package be.dalbevo.copainmods.commerce;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.BlockHitResult;

/** The seven bank devices: placing one records its installer, using one opens the branch page; the vault door opens only for its bank. */
public final class BankDevices {
    /** Registry paths, which are also the device types of BankingState. */
    static final List<String> TYPES = List.of("bank_teller", "banker_terminal", "bank_vault_door", "cash_drawer", "card_terminal", "bank_deposit_safe", "bank_sign");

    /**
     * True for both block classes here, so one check covers every bank device, the vault door
     * included.
     */
    public static boolean isDevice(Block block) { return block instanceof Device || block instanceof VaultDoor; }

    public static class Device extends CommerceBlocks.FacingMachineBlock {
        public Device(String type, BlockBehaviour.Properties properties) { super(type, properties); }

        /**
         * The parent call runs FacingMachineBlock's own placement switch, which falls to its empty
         * default for these type ids. The installer record is then made only on the server, under
         * the block's type id.
         */
        @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            if (!level.isClientSide && placer instanceof ServerPlayer p) CommerceBlocks.attempt(p, () -> BankingService.placed(p, pos, id));
        }

        @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Clients do nothing here; the server opens the branch page keyed by
            // BankingService.key for this position.
            if (player instanceof ServerPlayer p) CommerceBlocks.attempt(p, () -> CommerceNetwork.open(p, "bankoffice", BankingService.key(p, pos)));
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server, even after a
            // refusal, so the click is always consumed.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    /** Iron-like door of a bank vault: only BankingService.doorAccess opens it, neither hands of others nor redstone. */
    public static class VaultDoor extends DoorBlock {
        public VaultDoor(BlockBehaviour.Properties properties) { super(BlockSetType.IRON, properties); }

        @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            if (!level.isClientSide && placer instanceof ServerPlayer p) CommerceBlocks.attempt(p, () -> BankingService.placed(p, pos, "bank_vault_door"));
        }

        @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (player instanceof ServerPlayer p) CommerceBlocks.attempt(p, () -> {
                // The toggle happens only after the access check. A refusal throws, attempt turns
                // it into a chat message, and the door keeps its state.
                if (!BankingService.doorAccess(p, pos)) throw new IllegalArgumentException("Porte de coffre verrouillée : direction de la banque requise.");
                setOpen(p, level, state, pos, !isOpen(state));
            });
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        /**
         * Left empty so that neighbour updates, redstone included, never change the door's open
         * state.
         */
        @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moved) { }
    }

    private BankDevices() {
    }
}
